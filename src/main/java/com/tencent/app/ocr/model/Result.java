/*
 * Only a code of 1 passes isSuccess; any other value fails, including the default 0 when the JSON
 * has no code.
 */
package com.tencent.app.ocr.model;

/**
 * 后端接口的统一应答：code 为 1 表示成功
 */
public class Result<T> {
    private int code;

    private String msg;

    private T data;

    public boolean isSuccess() {
        return code == 1;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
