/*
 * Holds the per-line translations, read from the JSON key word_list rather than from the field
 * name.
 */
package com.tencent.app.ocr.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 翻译结果
 */
public class TransResult {
    @SerializedName("word_list")
    private List<TransWord> wordList;

    public List<TransWord> getWordList() {
        return wordList;
    }
}
