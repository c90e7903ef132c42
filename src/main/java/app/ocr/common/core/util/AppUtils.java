/*
 * Resolves the app's working folders under the LocalStore root and creates each one on demand, so
 * LocalStore.init must have run first.
 */
package app.ocr.common.core.util;

import com.ocrapp.base.common.util.LocalStore;

import java.io.File;

/**
 * 应用目录，均在 LocalStore 根目录下，取用时创建
 */
public class AppUtils {
    /**
     * Calls mkdirs on every lookup and returns the File whatever mkdirs reports, so a folder that
     * already exists is simply reused.
     */
    private static File dir(String name) {
        File dir = new File(LocalStore.getRoot(), name);
        dir.mkdirs();
        return dir;
    }

    public static File getImageDir() {
        return dir("images");
    }

    public static File getPdfDir() {
        return dir("pdf");
    }

    public static File getExportDir() {
        return dir("export");
    }

    public static File getOutputDir() {
        return dir("output");
    }

    public static File getCacheDir() {
        return dir("cache");
    }

    public static File getTempDir() {
        return dir("temp");
    }
}
