// Stand-in for SmartCropper (not served; its edge detector is native OpenCV code).
package me.pqpo.smartcropperlib;

import android.content.Context;

public final class SmartCropper {
    private SmartCropper() {
    }

    /** The real one loads the native edge model; the stand-in has none, so nothing to load. */
    public static void buildImageDetector(Context context) {
    }
}
