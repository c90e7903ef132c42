/*
 * Read-only package description with an id, a display order and three prices, all held as floats.
 */
package com.tencent.app.ocr.model;

/**
 * 可购买的 VIP 套餐
 */
public class Package {
    private int id;

    private String title;

    // 排序值，小的在前
    private int sort;

    // 每月价格
    private float monthPrice;

    /**
     * Prices are float, so compare them with a tolerance rather than == and format them before
     * display.
     */
    private float price;

    private float originalPrice;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getSort() {
        return sort;
    }

    public float getMonthPrice() {
        return monthPrice;
    }

    public float getPrice() {
        return price;
    }

    public float getOriginalPrice() {
        return originalPrice;
    }
}
