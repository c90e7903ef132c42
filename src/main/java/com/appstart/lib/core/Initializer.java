/*
 * Sets up PDFBox's resources and the WeChat API once at startup; getWxApi returns null until init
 * has run.
 */
package com.appstart.lib.core;

import android.app.Application;

import com.tencent.app.ocr.R;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

/**
 * 启动时初始化 PDF 库与微信
 */
public class Initializer {
    private static IWXAPI wxApi;

    public static void init(Application app) {
        PDFBoxResourceLoader.init(app);
        String appId = app.getString(R.string.weixin_appid);
        // The true flag asks the SDK to check the app's signature, and the app id comes from
        // resources.
        wxApi = WXAPIFactory.createWXAPI(app, appId, true);
        wxApi.registerApp(appId);
    }

    public static IWXAPI getWxApi() {
        return wxApi;
    }
}
