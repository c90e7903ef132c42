/*
 * Read-only pair of source text src and its translation dst.
 */
package com.tencent.app.ocr.model;

/**
 * 一行原文及其译文
 */
public class TransWord {
    private String src;

    private String dst;

    public String getSrc() {
        return src;
    }

    public String getDst() {
        return dst;
    }
}
