/*
 * Talks to the app's back end through one shared OkHttp client. Each public method names an
 * endpoint path, the Result payload type and any form fields, then hands them to call, which
 * builds the request, sends it and parses the JSON reply with Gson. The base URL and sign-in token
 * are read from AppSettings on every subscription, so a change made there applies to the next
 * call.
 */
package com.ocr.app.core.api;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.app.ocr.model.Data;
import com.tencent.app.ocr.model.Order;
import com.tencent.app.ocr.model.Package;
import com.tencent.app.ocr.model.PayOrder;
import com.tencent.app.ocr.model.Result;

import app.scanner.common.core.util.AppSettings;
import io.reactivex.rxjava3.core.Flowable;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

/**
 * The app's back end (sign-in and billing). Every call is cold: the blocking request runs on the
 * scheduler the caller subscribes on. A non-2xx answer ends in an IOException.
 */
public class ApiService {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Gson GSON = new Gson();

    public Flowable<Result<Data>> wxLogin(String code) {
        return call("api/user/wxlogin", Data.class, "code", code);
    }

    public Flowable<Result<Data>> phoneLogin(String mobile, String code) {
        return call("api/user/mobilelogin", Data.class, "mobile", mobile, "captcha", code);
    }

    public Flowable<Result<Object>> sendSmsCode(String mobile, String event) {
        return call("api/sms/send", Object.class, "mobile", mobile, "event", event);
    }

    public Flowable<Result<Data>> getUserPackages() {
        return call("api/user/packages", Data.class);
    }

    public Flowable<Result<List<Package>>> getPackages() {
        // A generic list payload needs a Type built with TypeToken, since List<Package>.class
        // cannot be written.
        return call("api/package/list", TypeToken.getParameterized(List.class, Package.class).getType());
    }

    public Flowable<Result<PayOrder>> createOrder(int packageId) {
        return call("api/order/create", PayOrder.class, "package_id", String.valueOf(packageId));
    }

    public Flowable<Result<Data>> getUserData() {
        return call("api/user/info", Data.class);
    }

    public Flowable<Result<List<Order>>> getOrders() {
        return call("api/order/list", TypeToken.getParameterized(List.class, Order.class).getType());
    }

    /**
     * POSTs the form (name, value pairs) when one is given, otherwise GETs.
     */
    private <T> Flowable<Result<T>> call(String path, Type dataType, String... form) {
        // Wraps the payload type so Gson parses the whole envelope; for example, Data becomes
        // Result<Data>.
        Type type = TypeToken.getParameterized(Result.class, dataType).getType();
        return Flowable.fromCallable(() -> {
            // The base URL always ends with '/', so the paths here carry no leading slash.
            Request.Builder request = new Request.Builder().url(AppSettings.getApiBaseUrl() + path);
            String token = AppSettings.getToken();
            // The token header is added only once a sign-in token has been saved, so calls made
            // before sign-in go without it.
            if (token != null) {
                request.header("token", token);
            }
            // form holds name, value pairs and must have an even length. For example, ("mobile",
            // m, "captcha", c) adds two fields and makes the request a POST.
            if (form.length > 0) {
                FormBody.Builder body = new FormBody.Builder();
                for (int i = 0; i < form.length; i += 2) {
                    body.add(form[i], form[i + 1]);
                }
                request.post(body.build());
            }
            // Closing the response frees the connection, and the body is read in full before that
            // happens.
            try (Response response = CLIENT.newCall(request.build()).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                return GSON.fromJson(response.body().string(), type);
            }
        });
    }
}
