// Stand-in for the Baidu OCR Android SDK (not served): one recognised line (Gson key words).
package com.baidu.ocr.sdk.model;

public class WordSimple {
    private String words;

    public String getWords() {
        return words;
    }

    public void setWords(String words) {
        this.words = words;
    }
}
