/*
 * Lays plain text onto A4 pages as a PDF. wrap breaks the text into lines that fit the printable
 * width, and writePdf places them top-down, starting a new page when the next baseline would fall
 * below the bottom margin. drawLine prints each line as runs of one font each. width and drawLine
 * both ask fontFor which font can show each character, and it caches the answer per character, so
 * measuring and drawing agree.
 */
package com.scanner.app.core.util;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 文字写成 A4 PDF：自动换行、分页。中文用 DroidSansFallbackFull（资源 fonts/），
 * 该字体没有的字符（如拉丁字母）用 Helvetica，都没有的显示为 '?'
 */
public class PdfUtils {
    private static final float MARGIN = 50;
    private static final float FONT_SIZE = 12;
    private static final float LEADING = 18;

    private final PDFont cjkFont;
    /**
     * A per-character cache in which a stored null means no font has the character, so that
     * character is not probed again.
     */
    private final Map<String, PDFont> fonts = new HashMap<>();

    private PdfUtils(PDFont cjkFont) {
        this.cjkFont = cjkFont;
    }

    public static void writePdf(String path, String text) throws IOException {
        try (PDDocument document = new PDDocument();
             InputStream font = PDFBoxResourceLoader.getStream("fonts/DroidSansFallbackFull.ttf")) {
            PdfUtils writer = new PdfUtils(PDType0Font.load(document, font));
            PDRectangle a4 = PDRectangle.A4;
            // The printable width is A4's 595.28 points less two 50-point margins, which is about
            // 495 points.
            List<String> lines = writer.wrap(text, a4.getWidth() - 2 * MARGIN);
            PDPageContentStream content = null;
            float y = 0;
            for (String line : lines) {
                // A page starts at y = 841.89 - 50 - 12 = 779.89 and drops 18 points per line. y
                // falls below 50 after 41 lines, so each page holds 41 lines.
                if (content == null || y < MARGIN) {
                    if (content != null) {
                        content.close();
                    }
                    PDPage page = new PDPage(a4);
                    document.addPage(page);
                    content = new PDPageContentStream(document, page);
                    y = a4.getHeight() - MARGIN - FONT_SIZE;
                }
                writer.drawLine(content, line, y);
                y -= LEADING;
            }
            // wrap returns at least one line even for empty text, so content is set by this point
            // and the document has at least one page.
            content.close();
            document.save(path);
        }
    }

    /** 按宽度把文字折成行；拉丁单词尽量在空格处断开 */
    private List<String> wrap(String text, float maxWidth) throws IOException {
        List<String> lines = new ArrayList<>();
        // Tabs become four spaces, and the limit -1 keeps trailing empty strings, so blank lines
        // and a final newline survive as empty lines.
        for (String paragraph : text.replace("\r", "").replace("\t", "    ").split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < paragraph.length(); ) {
                int cp = paragraph.codePointAt(i);
                String ch = paragraph.substring(i, i + Character.charCount(cp));
                i += ch.length();
                if (line.length() > 0 && width(line + ch) > maxWidth) {
                    int space = line.lastIndexOf(" ");
                    // For a non-space character below 0x2E80, the line is cut at its last space (a
                    // space at index 0 does not count) and the word after that space carries over.
                    // Otherwise the whole line is flushed, and a space that caused the break is
                    // dropped.
                    if (cp != ' ' && cp < 0x2E80 && space > 0) {
                        lines.add(line.substring(0, space));
                        line.delete(0, space + 1);
                    } else {
                        lines.add(line.toString());
                        line.setLength(0);
                        if (cp == ' ') {
                            continue;
                        }
                    }
                }
                line.append(ch);
            }
            lines.add(line.toString());
        }
        return lines;
    }

    private void drawLine(PDPageContentStream content, String line, float y) throws IOException {
        content.beginText();
        content.newLineAtOffset(MARGIN, y);
        PDFont current = null;
        StringBuilder run = new StringBuilder();
        for (int i = 0; i < line.length(); ) {
            String ch = line.substring(i, i + Character.charCount(line.codePointAt(i)));
            i += ch.length();
            PDFont font = fontFor(ch);
            if (font == null) {
                font = PDType1Font.HELVETICA;
                ch = "?";
            }
            // Consecutive characters in the same font are shown together, so setFont is called
            // only when the font changes.
            if (font != current && run.length() > 0) {
                content.setFont(current, FONT_SIZE);
                content.showText(run.toString());
                run.setLength(0);
            }
            current = font;
            run.append(ch);
        }
        if (run.length() > 0) {
            content.setFont(current, FONT_SIZE);
            content.showText(run.toString());
        }
        content.endText();
    }

    private float width(CharSequence text) throws IOException {
        float width = 0;
        String s = text.toString();
        for (int i = 0; i < s.length(); ) {
            String ch = s.substring(i, i + Character.charCount(s.codePointAt(i)));
            i += ch.length();
            PDFont font = fontFor(ch);
            width += font == null ? PDType1Font.HELVETICA.getStringWidth("?") : font.getStringWidth(ch);
        }
        // Glyph widths are in thousandths of an em, so a width of 500 at size 12 gives 6 points.
        return width / 1000 * FONT_SIZE;
    }

    /** 能显示该字符的字体，没有则为 null */
    private PDFont fontFor(String ch) {
        if (!fonts.containsKey(ch)) {
            PDFont found = null;
            // The CJK font is tried first, so a character that both fonts have uses it; a throw
            // from encode means that font lacks the character.
            for (PDFont font : new PDFont[]{cjkFont, PDType1Font.HELVETICA}) {
                try {
                    font.encode(ch);
                    found = font;
                    break;
                } catch (IllegalArgumentException | IOException e) {
                    // 该字体没有这个字符
                }
            }
            fonts.put(ch, found);
        }
        return fonts.get(ch);
    }
}
