/*
 * Shrinks a PDF by re-encoding each image placed directly in a page's resources as a JPEG at the
 * given quality. The result is saved to dest, and src is left as it was when the two paths differ.
 */
package com.pdftools.app.common.util;

import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.pdmodel.graphics.PDXObject;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.File;
import java.io.IOException;

/**
 * PDF 压缩：每页的图片以给定 JPEG 质量重新编码，其余内容不变
 */
public class PdfCompressor {
    private final String src;
    private final String dest;
    private final int quality;

    /** @param quality JPEG 质量 0-100 */
    public PdfCompressor(String src, String dest, int quality) {
        this.src = src;
        this.dest = dest;
        this.quality = quality;
    }

    public void compress() throws IOException {
        try (PDDocument document = PDDocument.load(new File(src))) {
            for (PDPage page : document.getPages()) {
                PDResources resources = page.getResources();
                // A page without resources has no images to re-encode.
                if (resources == null) {
                    continue;
                }
                for (COSName name : resources.getXObjectNames()) {
                    PDXObject object = resources.getXObject(name);
                    // Only image XObjects are replaced; forms, other XObjects and any images
                    // nested inside forms are left alone.
                    if (object instanceof PDImageXObject) {
                        // Quality is turned into the 0 to 1 scale that JPEGFactory takes, so 75
                        // becomes 0.75.
                        PDImageXObject jpeg = JPEGFactory.createFromImage(document,
                                ((PDImageXObject) object).getImage(), quality / 100f);
                        resources.put(name, jpeg);
                    }
                }
            }
            document.save(dest);
        }
    }
}
