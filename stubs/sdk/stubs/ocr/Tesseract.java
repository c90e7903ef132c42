// Stand-in helper for the OCR SDK and cloud stand-ins: hands recognition on to the tesseract command line.
package stubs.ocr;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Tesseract {

    /** One text line with its box in image pixels. */
    public static final class Line {
        public final String text;
        public final int left, top, width, height;

        Line(String text, int[] box) {
            this.text = text;
            left = box[0];
            top = box[1];
            width = box[2];
            height = box[3];
        }
    }

    private Tesseract() {
    }

    /** Runs `tesseract IMAGE stdout -l chi_sim+eng tsv` and returns the non-empty lines in reading order. */
    public static List<Line> lines(File image) throws IOException {
        ProcessBuilder pb = new ProcessBuilder("tesseract", image.getPath(), "stdout", "-l", "chi_sim+eng", "tsv");
        pb.environment().put("OMP_THREAD_LIMIT", "1");
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // stderr holds a few lines at most, so reading it after stdout cannot block
        String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        int code;
        try {
            code = p.waitFor();
        } catch (InterruptedException e) {
            p.destroy();
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("tesseract interrupted");
        }
        if (code != 0) {
            throw new IOException("tesseract failed (" + code + "): " + err.trim());
        }
        // TSV columns: level page block par line word left top width height conf text
        Map<String, int[]> boxes = new LinkedHashMap<>();
        Map<String, StringBuilder> texts = new HashMap<>();
        for (String row : out.split("\n")) {
            String[] c = row.split("\t", -1);
            if (c.length < 12 || !(c[0].equals("4") || c[0].equals("5"))) {
                continue;
            }
            String key = c[1] + "." + c[2] + "." + c[3] + "." + c[4];
            if (c[0].equals("4")) {
                boxes.put(key, new int[]{Integer.parseInt(c[6]), Integer.parseInt(c[7]),
                        Integer.parseInt(c[8]), Integer.parseInt(c[9])});
                texts.put(key, new StringBuilder());
                continue;
            }
            String word = c[11].trim();
            StringBuilder sb = texts.get(key);
            if (word.isEmpty() || Float.parseFloat(c[10]) < 0 || sb == null) {
                continue;
            }
            if (sb.length() > 0 && !cjk(sb.codePointBefore(sb.length())) && !cjk(word.codePointAt(0))) {
                sb.append(' ');
            }
            sb.append(word);
        }
        List<Line> lines = new ArrayList<>();
        for (Map.Entry<String, int[]> e : boxes.entrySet()) {
            String text = texts.get(e.getKey()).toString();
            if (!text.isEmpty()) {
                lines.add(new Line(text, e.getValue()));
            }
        }
        return lines;
    }

    /** Chinese characters and CJK/full-width punctuation: joined to their neighbours without a space. */
    private static boolean cjk(int cp) {
        Character.UnicodeBlock b = Character.UnicodeBlock.of(cp);
        return Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN
                || b == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || b == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
    }
}
