// Stand-in for the Android Image Cropper library's crop view (com.theartofdev.edmodo.cropper):
// IxbeNia only passes its Guidelines value to the crop screen, so only that enum is here.
// Own code written from IxbeNia's calls.
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    private CropImageView() {
    }

    /** Whether the crop screen draws guide lines; the stand-in crop screen draws none. */
    public enum Guidelines {
        /**
         * Only ON here; the library also has OFF and ON_TOUCH.
         */
        ON
    }
}
