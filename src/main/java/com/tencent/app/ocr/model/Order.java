/*
 * Read-only order record whose getters expose the title, paid status, amount in fen and three
 * timestamps in seconds.
 */
package com.tencent.app.ocr.model;

/**
 * 订单
 */
public class Order {
    private String orderNo;

    private String title;

    // 1 已支付
    private int status;

    // 金额（分）
    private int amount;

    // 时间均为秒
    private long createTime;

    private long updateTime;

    // -1 表示永久
    private long expiresTime;

    public String getTitle() {
        return title;
    }

    public int getStatus() {
        return status;
    }

    public int getAmount() {
        return amount;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    /**
     * Check for -1 before treating this as a time, because the permanent marker is not a real
     * timestamp.
     */
    public long getExpiresTime() {
        return expiresTime;
    }
}
