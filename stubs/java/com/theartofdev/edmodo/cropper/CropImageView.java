// Stand-in for com.theartofdev.edmodo.cropper.CropImageView (Android-Image-Cropper, not served here): only
// its Guidelines setting, which the callers pass to CropImage.
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }
}
