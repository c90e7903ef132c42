/*
 * Keeps app settings in a private SharedPreferences file, stores model objects as Gson JSON
 * strings, and derives login state, VIP state and service base URLs from them. init must run
 * before any other call, because every getter and setter uses the prefs field it sets, and url
 * also needs the stored context.
 */
package app.scanner.common.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.tencent.app.ocr.R;
import com.tencent.app.ocr.model.UserInfo;
import com.tencent.app.ocr.model.UserPackage;

/**
 * 应用设置：SharedPreferences "app_settings"，对象以 Gson 存储
 */
public class AppSettings {
    private static final Gson GSON = new Gson();
    /**
     * The application context is kept instead of the passed one, so no Activity is held for the
     * life of the process.
     */
    private static Context context;
    private static SharedPreferences prefs;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
        prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    private static void put(String key, String value) {
        // apply writes to disk in the background, while readers see the new value at once.
        prefs.edit().putString(key, value).apply();
    }

    public static String getChannel() {
        return prefs.getString("channel", null);
    }

    public static void setChannel(String channel) {
        put("channel", channel);
    }

    public static boolean isPrivacyAgreed() {
        return prefs.getBoolean("privacy_agreed", false);
    }

    public static void setPrivacyAgreed(boolean agreed) {
        prefs.edit().putBoolean("privacy_agreed", agreed).apply();
    }

    /** 百度 OCR access token */
    public static void setAccessToken(String token) {
        put("access_token", token);
    }

    public static String getAccessToken() {
        return prefs.getString("access_token", null);
    }

    /** 登录 token */
    public static void saveToken(String token) {
        put("token", token);
    }

    public static String getToken() {
        return prefs.getString("token", null);
    }

    public static void saveUser(UserInfo user) {
        put("user", GSON.toJson(user));
    }

    public static UserInfo getUserInfo() {
        // With no saved user the string is null and Gson returns null, which isLogin reads as
        // signed out.
        return GSON.fromJson(prefs.getString("user", null), UserInfo.class);
    }

    public static boolean isLogin() {
        return getUserInfo() != null;
    }

    public static void saveUserPackage(UserPackage userPackage) {
        put("user_package", GSON.toJson(userPackage));
    }

    /** 已购套餐永久有效(-1)或尚未到期 */
    public static boolean isVip() {
        // Expiry is stored in seconds and scaled to milliseconds for the clock check, so a stored
        // 100 means 100000 ms. A value of -1 means it never expires, and no stored package means
        // not VIP.
        UserPackage p = GSON.fromJson(prefs.getString("user_package", null), UserPackage.class);
        return p != null && (p.getExpiresTime() == -1
                || p.getExpiresTime() * 1000L > System.currentTimeMillis());
    }

    public static String getApiBaseUrl() {
        return url("api_base_url", R.string.api_base_url);
    }

    public static void setApiBaseUrl(String url) {
        put("api_base_url", url);
    }

    public static String getOcrBaseUrl() {
        return url("ocr_base_url", R.string.ocr_base_url);
    }

    public static void setOcrBaseUrl(String url) {
        put("ocr_base_url", url);
    }

    /** 存储的地址或默认资源，总以 '/' 结尾 */
    private static String url(String key, int defaultRes) {
        String url = prefs.getString(key, null);
        if (url == null) {
            url = context.getString(defaultRes);
        }
        // A stored or default value of "host/api" becomes "host/api/", so callers append paths
        // without a leading slash.
        return url.endsWith("/") ? url : url + "/";
    }
}
