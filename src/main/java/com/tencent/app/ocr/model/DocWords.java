/*
 * Wraps one DocWord under the JSON key words and exposes it read-only.
 */
package com.tencent.app.ocr.model;

/**
 * 文档分析结果中的一项
 */
public class DocWords {
    private DocWord words;

    public DocWord getWords() {
        return words;
    }
}
