// Stand-in for the Android-Image-Cropper library's CropImageView: only its option enums are used
// (the stand-in crop runs in CropImageActivity without an interactive view).
package com.theartofdev.edmodo.cropper;

public final class CropImageView {
    private CropImageView() {}

    public enum CropShape { RECTANGLE, OVAL }

    public enum Guidelines { ON }
}
