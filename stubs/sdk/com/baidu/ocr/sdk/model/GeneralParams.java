// Stand-in for the Baidu OCR Android SDK (not served): parameters of recognizeAccurate.
package com.baidu.ocr.sdk.model;

import java.io.File;

public class GeneralParams {
    private File imageFile;

    /** Accepted for the callers; the stand-in does not turn the picture. */
    public void setDetectDirection(boolean detectDirection) {
    }

    public File getImageFile() {
        return imageFile;
    }

    public void setImageFile(File imageFile) {
        this.imageFile = imageFile;
    }
}
