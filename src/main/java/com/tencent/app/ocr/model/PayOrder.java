/*
 * Pairs a new order number with the WeChat parameters needed to pay for it.
 */
package com.tencent.app.ocr.model;

/**
 * 新建的订单及其微信支付参数
 */
public class PayOrder {
    private String orderNo;

    private WechatPayInfo content;

    public WechatPayInfo getContent() {
        return content;
    }
}
