/*
 * Read-only bought package; the VIP tests build one from JSON that holds only expiresTime.
 */
package com.tencent.app.ocr.model;

/**
 * 用户已购套餐
 */
public class UserPackage {
    private int packageId;

    private String title;

    // 到期时间（秒），-1 表示永久
    private int expiresTime;

    public int getExpiresTime() {
        return expiresTime;
    }
}
