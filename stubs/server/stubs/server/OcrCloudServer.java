// Stand-in for the OCR/translation cloud (Baidu OCR REST API) that OcrClient and IdCardDetector call:
// document/form OCR by tesseract, the ID card found as the area that differs from the photo's background,
// translation a plain marker put before the source text.
package stubs.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import stubs.ocr.Tesseract;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OcrCloudServer {
    private final HttpServer server;

    private OcrCloudServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/rest/2.0/ocr/v1/doc_analysis_office", ex -> handle(ex, OcrCloudServer::document));
        server.createContext("/rest/2.0/ocr/v1/form", ex -> handle(ex, OcrCloudServer::document));
        server.createContext("/rest/2.0/ocr/v1/idcard_detect", ex -> handle(ex, OcrCloudServer::idCard));
        server.createContext("/rest/2.0/mt/pictrans/v1", ex -> handle(ex, OcrCloudServer::pictureTranslation));
        server.createContext("/rest/2.0/mt/texttrans/v1", ex -> handle(ex, OcrCloudServer::textTranslation));
        server.start();
    }

    public static OcrCloudServer start() throws IOException {
        return new OcrCloudServer(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("OCR cloud at " + new OcrCloudServer(Integer.parseInt(args[0])).url());
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    private interface Endpoint {
        Map<String, Object> answer(Map<String, String> form) throws IOException;
    }

    /** A refused call: answered as {"error_code", "error_msg"}. */
    private static class ApiError extends IOException {
        final int code;

        ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /**
     * Because this method is synchronized, the stub answers one request at a time across all
     * endpoints, so concurrent callers queue up here instead of being served in parallel.
     */
    private synchronized void handle(HttpExchange ex, Endpoint endpoint) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        try {
            String token = Http.parse(ex.getRequestURI().getRawQuery()).get("access_token");
            // Any non-empty access_token is accepted here, whereas the real service refuses tokens
            // it did not issue or that have expired. Such a refusal comes back as an HTTP 200
            // response with an error_code and error_msg body, not as an HTTP error status.
            if (token == null || token.isEmpty()) throw new ApiError(110, "Access token invalid or no longer valid");
            answer.put("log_id", System.currentTimeMillis());
            answer.putAll(endpoint.answer(Http.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))));
        } catch (IOException e) {
            answer.clear();
            answer.put("error_code", e instanceof ApiError ? ((ApiError) e).code : 282000);
            answer.put("error_msg", e.getMessage());
        }
        Http.sendJson(ex, new Gson().toJson(answer));
    }

    /** The Base64 image of the form, checked to be a picture. */
    private static byte[] image(Map<String, String> form) throws ApiError {
        try {
            byte[] bytes = Base64.getDecoder().decode(form.getOrDefault("image", ""));
            if (ImageIO.read(new ByteArrayInputStream(bytes)) != null) return bytes;
        } catch (IllegalArgumentException | IOException ignored) {
        }
        throw new ApiError(216201, "image format error");
    }

    private static List<Tesseract.Line> lines(byte[] image) throws IOException {
        File file = Files.createTempFile("ocr", ".img").toFile();
        try {
            Files.write(file.toPath(), image);
            return Tesseract.lines(file);
        } finally {
            file.delete();
        }
    }

    private static Map<String, Object> box(int left, int top, int width, int height) {
        Map<String, Object> box = new LinkedHashMap<>();
        box.put("left", left);
        box.put("top", top);
        box.put("width", width);
        box.put("height", height);
        return box;
    }

    private static Map<String, Object> document(Map<String, String> form) throws IOException {
        List<Object> result = new ArrayList<>();
        for (Tesseract.Line line : lines(image(form))) {
            Map<String, Object> word = new LinkedHashMap<>();
            word.put("word", line.text);
            word.put("words_location", box(line.left, line.top, line.width, line.height));
            result.add(Map.of("words", word));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("words_result_num", result.size());
        answer.put("words_result", result);
        return answer;
    }

    /** The card is the bounding box of the pixels that differ clearly from the mean border colour. */
    private static Map<String, Object> idCard(Map<String, String> form) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(image(form)));
        int w = img.getWidth(), h = img.getHeight();
        long[] sum = new long[3];
        int n = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (x != 0 && y != 0 && x != w - 1 && y != h - 1) x = w - 1;
                int rgb = img.getRGB(x, y);
                for (int c = 0; c < 3; c++) sum[c] += (rgb >> (16 - 8 * c)) & 0xff;
                n++;
            }
        }
        int left = w, top = h, right = -1, bottom = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = img.getRGB(x, y);
                for (int c = 0; c < 3; c++) {
                    if (Math.abs(((rgb >> (16 - 8 * c)) & 0xff) - sum[c] / n) > 48) {
                        left = Math.min(left, x);
                        top = Math.min(top, y);
                        right = Math.max(right, x);
                        bottom = Math.max(bottom, y);
                        break;
                    }
                }
            }
        }
        // The card is found only as one bounding box of pixels that differ from the border colour,
        // not by recognising a card. A plain object covering at least a twentieth of the photo
        // counts as a card, and a real card on a background of similar colour is not found.
        if (right < 0 || (right - left + 1) * (bottom - top + 1) < w * h / 20) {
            throw new ApiError(282102, "target detect error");
        }
        Map<String, Object> card = new LinkedHashMap<>();
        card.put("card_type", "idcard");
        card.put("direction", 0);
        card.put("image_status", "normal");
        card.put("card_location", box(left, top, right - left + 1, bottom - top + 1));
        return Map.of("card_info", card);
    }

    private static Map<String, Object> pictureTranslation(Map<String, String> form) throws IOException {
        List<String> src = new ArrayList<>();
        for (Tesseract.Line line : lines(image(form))) src.add(line.text);
        return translation(form, src);
    }

    private static Map<String, Object> textTranslation(Map<String, String> form) {
        List<String> src = new ArrayList<>();
        for (String line : form.getOrDefault("q", "").split("\r?\n")) {
            if (!line.trim().isEmpty()) src.add(line);
        }
        return translation(form, src);
    }

    /** Stand-in translation: the target language marked before the source text. */
    private static Map<String, Object> translation(Map<String, String> form, List<String> src) {
        String to = form.get("to");
        List<Object> words = new ArrayList<>();
        for (String s : src) words.add(Map.of("src", s, "dst", "[" + to + "] " + s));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("from", form.get("from"));
        result.put("to", to);
        result.put("word_list", words);
        return Map.of("words_result", result);
    }
}
