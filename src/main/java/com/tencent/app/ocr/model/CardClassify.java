/*
 * Holds one document-type guess: where it was found in the image and how confident the match is.
 */
package com.tencent.app.ocr.model;

import com.baidu.ocr.sdk.model.Location;

/**
 * 票证类型概率
 */
public class CardClassify {
    // 检测到票证类型的坐标
    private Location location;

    // 可信度
    private double probability;

    public Location getLocation() {
        return location;
    }

    public double getProbability() {
        return probability;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setProbability(double probability) {
        this.probability = probability;
    }

    @Override
    public String toString() {
        // Prints probability before location, e.g. CardClassify{probability=0.98, location=...}.
        return "CardClassify{" +
                "probability=" + probability +
                ", location=" + location +
                '}';
    }
}
