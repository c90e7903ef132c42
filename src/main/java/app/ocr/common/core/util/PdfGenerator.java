/*
 * Builds a PDF with one page per image, in list order, and sizes each page to its image so the
 * picture fills it; an empty list yields a document with no pages.
 */
package app.ocr.common.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

/**
 * 图片生成 PDF：每张图片一页，页面与图片同尺寸
 */
public class PdfGenerator {
    public File createPdf(List<String> imagePaths, String dest) throws IOException {
        try (PDDocument document = new PDDocument()) {
            for (String path : imagePaths) {
                Bitmap bitmap;
                // decodeStream: decodeFile needs java.io opened to Robolectric's native graphics
                try (FileInputStream in = new FileInputStream(path)) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
                // decodeStream returns null for a file that is not a readable image; this turns
                // that into an IOException, and the whole document is dropped unsaved.
                if (bitmap == null) {
                    throw new IOException("Cannot decode image: " + path);
                }
                PDImageXObject image = JPEGFactory.createFromImage(document, bitmap);
                // The bitmap is recycled as soon as the JPEG image exists, so at most one decoded
                // picture is held at a time.
                bitmap.recycle();
                // A 1200 by 1600 image gives a 1200 by 1600 point page, and drawing it at 0,0 at
                // its natural size covers the page exactly.
                PDPage page = new PDPage(new PDRectangle(image.getWidth(), image.getHeight()));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.drawImage(image, 0, 0);
                }
            }
            document.save(dest);
        }
        return new File(dest);
    }
}
