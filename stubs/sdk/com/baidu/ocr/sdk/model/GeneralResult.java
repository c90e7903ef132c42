// Stand-in for the Baidu OCR Android SDK (not served): answer of recognizeAccurate, raw JSON plus its lines.
package com.baidu.ocr.sdk.model;

import java.util.List;

public class GeneralResult extends OcrResponseResult {
    private final List<WordSimple> wordList;

    public GeneralResult(String jsonRes, List<WordSimple> wordList) {
        super(jsonRes);
        this.wordList = wordList;
    }

    /** The lines; each item is a {@link Word}. */
    public List<WordSimple> getWordList() {
        return wordList;
    }
}
