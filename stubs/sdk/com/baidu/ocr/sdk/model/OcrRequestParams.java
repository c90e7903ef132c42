// Stand-in for the Baidu OCR Android SDK (not served): parameters of recognizeHandwriting.
package com.baidu.ocr.sdk.model;

import java.io.File;

public class OcrRequestParams {
    private File imageFile;

    /** Accepted for the callers (e.g. detect_direction); the stand-in has no options. */
    public void putParam(String key, String value) {
    }

    public File getImageFile() {
        return imageFile;
    }

    public void setImageFile(File imageFile) {
        this.imageFile = imageFile;
    }
}
