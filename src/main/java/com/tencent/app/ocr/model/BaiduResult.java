/*
 * Gson fills data from the reply's words_result member, with its type set by the caller's T.
 */
package com.tencent.app.ocr.model;

import com.google.gson.annotations.SerializedName;

/**
 * 百度 OCR/翻译应答，结果在 words_result 中
 */
public class BaiduResult<T> {
    @SerializedName("words_result")
    private T data;

    public T getData() {
        return data;
    }
}
