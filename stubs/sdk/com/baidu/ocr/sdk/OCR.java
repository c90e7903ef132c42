// Stand-in for the Baidu OCR Android SDK (not served): a local sign-in, and recognition by tesseract (stubs.ocr.Tesseract).
package com.baidu.ocr.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.sdk.model.GeneralParams;
import com.baidu.ocr.sdk.model.GeneralResult;
import com.baidu.ocr.sdk.model.Location;
import com.baidu.ocr.sdk.model.OcrRequestParams;
import com.baidu.ocr.sdk.model.OcrResponseResult;
import com.baidu.ocr.sdk.model.Word;
import com.baidu.ocr.sdk.model.WordSimple;
import com.google.gson.Gson;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import stubs.ocr.Tesseract;

public class OCR {
    private static final OCR INSTANCE = new OCR();

    public static OCR getInstance(Context context) {
        return INSTANCE;
    }

    /** Answers a token derived from the keys for a non-empty ak and sk, an OCRError otherwise. */
    public void initAccessTokenWithAkSk(OnResultListener<AccessToken> listener, Context context,
                                        String ak, String sk) {
        if (ak == null || ak.isEmpty() || sk == null || sk.isEmpty()) {
            post(() -> listener.onError(new OCRError(283601, "Server authentication error")));
            return;
        }
        try {
            // Builds the token locally from an MD5 of ak+sk plus the current seconds, so any
            // non-empty pair succeeds; the real SDK gets the token from Baidu's auth server, which
            // refuses unknown keys.
            byte[] hash = MessageDigest.getInstance("MD5").digest((ak + sk).getBytes(StandardCharsets.UTF_8));
            String token = "24." + String.format("%032x", new BigInteger(1, hash)) + "."
                    + System.currentTimeMillis() / 1000;
            post(() -> listener.onResult(new AccessToken(token)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void recognizeAccurate(GeneralParams params, OnResultListener<GeneralResult> listener) {
        // Only the image file is read from params, and recognition runs on the local machine
        // instead of on Baidu's cloud service.
        recognize(params.getImageFile(), listener, GeneralResult::new);
    }

    public void recognizeHandwriting(OcrRequestParams params, OnResultListener<OcrResponseResult> listener) {
        recognize(params.getImageFile(), listener, (json, words) -> new OcrResponseResult(json));
    }

    /** Runs tesseract on a background thread and answers on the main thread. */
    private <T> void recognize(File image, OnResultListener<T> listener,
                               BiFunction<String, List<WordSimple>, T> result) {
        new Thread(() -> {
            if (image == null || !image.canRead()) {
                post(() -> listener.onError(new OCRError(216200, "empty image")));
                return;
            }
            List<WordSimple> words = new ArrayList<>();
            try {
                for (Tesseract.Line line : Tesseract.lines(image)) {
                    Location location = new Location();
                    location.setLeft(line.left);
                    location.setTop(line.top);
                    location.setWidth(line.width);
                    location.setHeight(line.height);
                    Word word = new Word();
                    word.setWords(line.text);
                    word.setLocation(location);
                    words.add(word);
                }
            } catch (Exception e) {
                post(() -> listener.onError(new OCRError(216201, "image format error: " + e.getMessage())));
                return;
            }
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("log_id", 1);
            json.put("words_result_num", words.size());
            json.put("words_result", words);
            T answer = result.apply(new Gson().toJson(json), words);
            post(() -> listener.onResult(answer));
        }, "ocr-stand-in").start();
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
