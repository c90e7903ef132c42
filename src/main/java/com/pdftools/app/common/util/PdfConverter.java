/*
 * Extracts a PDF's text with PDFBox and writes it as an RTF file with one paragraph per line.
 * Everything outside ASCII is escaped, so the file is pure ASCII.
 */
package com.pdftools.app.common.util;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * PDF 转 Word：提取文字，写成 Word 可打开的 RTF，每行一段
 */
public class PdfConverter {
    public static void pdfToWord(String src, String dest) throws IOException {
        String text;
        try (PDDocument document = PDDocument.load(new File(src))) {
            text = new PDFTextStripper().getText(document);
        }
        StringBuilder rtf = new StringBuilder(
                "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0\\fnil\\fcharset134 SimSun;}}\\f0\\fs24\n");
        // The pattern splits on both CRLF and LF line endings.
        for (String line : text.split("\r?\n")) {
            for (char c : line.toCharArray()) {
                // Backslash and braces are RTF control characters, so they are escaped to show
                // literally.
                if (c == '\\' || c == '{' || c == '}') {
                    rtf.append('\\').append(c);
                } else if (c == '\t') {
                    rtf.append("\\tab ");
                } else if (c < 0x80) {
                    rtf.append(c);
                } else {
                    // RTF 的 \\uN 取有符号 16 位值，'?' 为不支持 Unicode 时的替代字符
                    rtf.append("\\u").append((int) (short) c).append('?');
                }
            }
            rtf.append("\\par\n");
        }
        rtf.append('}');
        try (FileOutputStream out = new FileOutputStream(dest)) {
            out.write(rtf.toString().getBytes(StandardCharsets.US_ASCII));
        }
    }
}
