/*
 * Sends images and text to Baidu's OCR and translation REST endpoints and maps their JSON replies
 * into model types. Each public method picks a path, a precomputed Gson Type and its inputs, then
 * passes them to call. call builds a form POST, adds the access token from AppSettings as a query
 * parameter, and checks both the HTTP status and the error_code field before parsing. The base URL
 * and token are read on every subscription.
 */
package com.scanner.app.core.api;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.tencent.app.ocr.model.BaiduResult;
import com.tencent.app.ocr.model.DocWords;
import com.tencent.app.ocr.model.IDCardInfo;
import com.tencent.app.ocr.model.TransResult;

import app.scanner.common.core.util.AppSettings;
import io.reactivex.rxjava3.core.Observable;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSource;
import okio.Okio;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

/**
 * Baidu's OCR and translation REST calls. Every call is cold and blocks on the scheduler it is
 * subscribed on. An answer carrying "error_code" ends in an IOException with its "error_msg".
 */
public class OcrClient {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Gson GSON = new Gson();
    /**
     * Nested generic types such as BaiduResult<List<DocWords>> are built once with TypeToken,
     * since Gson cannot take them from a class literal.
     */
    private static final Type DOC_WORDS = TypeToken.getParameterized(BaiduResult.class,
            TypeToken.getParameterized(List.class, DocWords.class).getType()).getType();
    private static final Type TRANS = TypeToken.getParameterized(BaiduResult.class, TransResult.class).getType();

    public Observable<BaiduResult<List<DocWords>>> analyzeOfficeDocument(String imagePath) {
        return call("rest/2.0/ocr/v1/doc_analysis_office", DOC_WORDS, imagePath);
    }

    public Observable<BaiduResult<List<DocWords>>> recognizeForm(String imagePath) {
        return call("rest/2.0/ocr/v1/form", DOC_WORDS, imagePath);
    }

    public Observable<BaiduResult<TransResult>> translatePicture(String from, String to, String imagePath) {
        return call("rest/2.0/mt/pictrans/v1", TRANS, imagePath, "from", from, "to", to);
    }

    public Observable<BaiduResult<TransResult>> translateText(String from, String to, String text) {
        // No image path is passed here, so the request carries only the q, from and to fields.
        return call("rest/2.0/mt/texttrans/v1", TRANS, null, "q", text, "from", from, "to", to);
    }

    public Observable<IDCardInfo> detectIdCard(String imagePath) {
        return call("rest/2.0/ocr/v1/idcard_detect", IDCardInfo.class, imagePath);
    }

    /**
     * POSTs the form (name, value pairs), plus the image file Base64-encoded when a path is given.
     */
    private <T> Observable<T> call(String path, Type type, String imagePath, String... form) {
        return Observable.fromCallable(() -> {
            FormBody.Builder body = new FormBody.Builder();
            if (imagePath != null) {
                // The whole file is read into memory and sent as one Base64 string under "image".
                // NO_WRAP keeps line breaks out of that form value.
                try (BufferedSource source = Okio.buffer(Okio.source(new File(imagePath)))) {
                    body.add("image", Base64.encodeToString(source.readByteArray(), Base64.NO_WRAP));
                }
            }
            // form holds name, value pairs and must have an even length.
            for (int i = 0; i < form.length; i += 2) {
                body.add(form[i], form[i + 1]);
            }
            HttpUrl url = HttpUrl.get(AppSettings.getOcrBaseUrl() + path).newBuilder()
                    .addQueryParameter("access_token", AppSettings.getAccessToken())
                    .build();
            try (Response response = CLIENT.newCall(new Request.Builder().url(url).post(body.build()).build()).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                // The body is parsed once as a tree so error_code can be checked, and the same
                // tree is then mapped to the target type.
                JsonObject json = JsonParser.parseString(response.body().string()).getAsJsonObject();
                if (json.has("error_code")) {
                    throw new IOException(json.get("error_msg").getAsString());
                }
                return GSON.fromJson(json, type);
            }
        });
    }
}
