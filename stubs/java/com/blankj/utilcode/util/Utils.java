// Stand-in for com.blankj.utilcode.util.Utils (AndroidUtilCode; the served 1.30.7 needs AndroidX resources
// that aapt cannot build beside the support libraries 28): the running Application, found as the library
// finds it when init() was not called.
package com.blankj.utilcode.util;

import android.app.Application;

public final class Utils {
    private static Application app;

    public static Application getApp() {
        if (app == null) {
            try {
                Class<?> activityThread = Class.forName("android.app.ActivityThread");
                app = (Application) activityThread.getMethod("currentApplication").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new NullPointerException("u should init first");
            }
            if (app == null) throw new NullPointerException("u should init first");
        }
        return app;
    }
}
