/*
 * Read-only pair of a user and that user's package list; with no setters, both stay null unless
 * filled reflectively.
 */
package com.tencent.app.ocr.model;

import java.util.List;

/**
 * 登录和用户信息接口的数据：用户及其套餐
 */
public class Data {
    private UserInfo user;

    private List<UserPackage> packages;

    public UserInfo getUser() {
        return user;
    }

    public List<UserPackage> getPackages() {
        return packages;
    }
}
