package com.pdftools.app.common.util;

import com.tencent.mm.opensdk.modelbase.BaseResp;

import io.reactivex.rxjava3.core.ObservableEmitter;

/**
 * Hands WeChat's answers (from WXEntryActivity) to the call waiting for them, one per kind.
 */
public class WxRespHandler {
    private static volatile ObservableEmitter<BaseResp> authEmitter;
    private static volatile ObservableEmitter<BaseResp> payEmitter;

    /** Makes the emitter wait for the next auth answer, replacing any earlier one. */
    public static void awaitAuth(ObservableEmitter<BaseResp> emitter) {
        authEmitter = emitter;
    }

    /** Makes the emitter wait for the next pay answer, replacing any earlier one. */
    public static void awaitPay(ObservableEmitter<BaseResp> emitter) {
        payEmitter = emitter;
    }

    public static void onAuthResp(BaseResp resp) {
        complete(authEmitter, resp);
        authEmitter = null;
    }

    public static void onPayResp(BaseResp resp) {
        complete(payEmitter, resp);
        payEmitter = null;
    }

    private static void complete(ObservableEmitter<BaseResp> emitter, BaseResp resp) {
        if (emitter != null) {
            emitter.onNext(resp);
            emitter.onComplete();
        }
    }
}
