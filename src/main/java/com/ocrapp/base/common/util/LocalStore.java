/*
 * Holds the app's internal files folder as the storage root; init must run before load or before
 * any AppUtils folder getter.
 */
package com.ocrapp.base.common.util;

import android.content.Context;

import java.io.File;

import app.ocr.common.core.util.AppUtils;

/**
 * 本地存储根目录（应用 files 目录）
 */
public class LocalStore {
    private static File root;

    public static void init(Context context) {
        root = context.getFilesDir();
    }

    /** 创建应用的所有目录 */
    public static void load() {
        // Each getter creates its folder if it is absent.
        AppUtils.getImageDir();
        AppUtils.getPdfDir();
        AppUtils.getExportDir();
        AppUtils.getOutputDir();
        AppUtils.getCacheDir();
        AppUtils.getTempDir();
    }

    public static File getRoot() {
        return root;
    }
}
