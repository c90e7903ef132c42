/*
 * Writes bitmaps and text to files, and hands files to other apps through FileProvider content
 * URIs, either to view them or to share them.
 */
package app.ocr.common.core.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * 文件保存、打开与分享
 */
public class FileUtils {
    /** 以 JPEG 保存图片 */
    public static void saveBitmap(Bitmap bitmap, String path) throws IOException {
        // Any file already at path is overwritten. A false result from compress at quality 95
        // becomes an IOException, and the stream is closed either way.
        try (FileOutputStream out = new FileOutputStream(path)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                throw new IOException("JPEG encoding failed: " + path);
            }
        }
    }

    /**
     * Replaces the file's contents with the text encoded as UTF-8.
     */
    public static void writeText(String path, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The authority is the package name plus ".fileprovider". It must match the app's declared
     * FileProvider, or getUriForFile throws.
     */
    private static Uri uri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public static void openFile(Context context, File file, String mime) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri(context, file), mime);
        // The read grant lets the viewing app open the content URI. NEW_TASK allows the call from
        // a context that is not an Activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void shareFile(Context context, File file, String mime) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mime);
        intent.putExtra(Intent.EXTRA_STREAM, uri(context, file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, "分享");
        // The chooser is the intent that gets started, so it carries NEW_TASK, while the inner
        // send intent carries the read grant.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
