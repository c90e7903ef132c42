/*
 * Read-only user record; its getters expose the token for requests and the nickname and avatar for
 * display.
 */
package com.tencent.app.ocr.model;

/**
 * 登录用户
 */
public class UserInfo {
    private int id;

    // 登录令牌，请求头 token
    private String token;

    private String nickname;

    // 头像地址
    private String avatar;

    public String getToken() {
        return token;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }
}
