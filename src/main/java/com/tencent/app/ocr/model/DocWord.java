/*
 * Holds one recognised text line and its box; with Gson, the box is read from the words_location
 * key and the text from the word key.
 */
package com.tencent.app.ocr.model;

import com.google.gson.annotations.SerializedName;

import com.baidu.ocr.sdk.model.Location;

/**
 * 文字行
 */
public class DocWord {
    // 文字行位置
    @SerializedName("words_location")
    private Location location;

    // 文字行内容
    private String word;

    public Location getLocation() {
        return location;
    }

    public String getWord() {
        return word;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setWord(String word) {
        this.word = word;
    }
}
