// Stand-in for pub.devrel.easypermissions.AfterPermissionGranted (EasyPermissions; the served 3.0.0 needs
// AndroidX resources that aapt cannot build beside the support libraries 28): marks the method to run
// again once the permissions of that request code are all granted.
package pub.devrel.easypermissions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AfterPermissionGranted {
    int value();
}
