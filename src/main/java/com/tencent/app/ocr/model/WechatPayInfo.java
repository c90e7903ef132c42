/*
 * Read-only set of WeChat App payment parameters. Each @SerializedName maps a lowercase JSON key
 * onto a camel-case field, so renaming a field leaves parsing unchanged.
 */
package com.tencent.app.ocr.model;

import com.google.gson.annotations.SerializedName;

/**
 * 微信支付参数，JSON 键与微信 App 支付的参数名一致
 */
public class WechatPayInfo {
    @SerializedName("appid")
    private String appId;

    @SerializedName("partnerid")
    private String partnerId;

    @SerializedName("prepayid")
    private String prepayId;

    /**
     * The JSON key package is a Java keyword, so the field needs another name and the annotation
     * carries the real key.
     */
    @SerializedName("package")
    private String packageValue;

    @SerializedName("noncestr")
    private String nonceStr;

    /**
     * The timestamp is kept as a String, exactly as received, rather than parsed as a number.
     */
    @SerializedName("timestamp")
    private String timeStamp;

    @SerializedName("sign")
    private String sign;

    public String getAppId() {
        return appId;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public String getPrepayId() {
        return prepayId;
    }

    public String getPackageValue() {
        return packageValue;
    }

    public String getNonceStr() {
        return nonceStr;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getSign() {
        return sign;
    }
}
