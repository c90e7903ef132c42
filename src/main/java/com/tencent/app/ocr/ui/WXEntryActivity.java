/*
 * Receives results from the Open SDK by intent, passes sign-in and payment responses to
 * WxRespHandler, and closes after each request or response. The IWXAPI is created once in onCreate
 * from the app id resource, and onNewIntent reuses it for intents delivered to a running instance.
 */
package com.tencent.app.ocr.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pdftools.app.common.util.WxRespHandler;
import com.tencent.app.ocr.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    public IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = WXAPIFactory.createWXAPI(this, getString(R.string.weixin_appid));

        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Keeps getIntent in step with the latest delivery before it is handled.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    /**
     * Incoming requests are not acted on; the activity just closes.
     */
    @Override
    public void onReq(BaseReq baseReq) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Sign-in answers go to the auth handler and payment answers to the pay handler; any
        // other type just finishes.
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            WxRespHandler.onAuthResp(resp);
        } else if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            WxRespHandler.onPayResp(resp);
        }
        finish();
    }
}
