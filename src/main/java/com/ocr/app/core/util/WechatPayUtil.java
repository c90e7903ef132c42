/*
 * Starts WeChat Pay with the signed fields from the back end, and turns WeChat's later answer into
 * one emitted value or an error.
 */
package com.ocr.app.core.util;

import com.appstart.lib.core.Initializer;
import com.pdftools.app.common.util.WxRespHandler;
import com.tencent.app.ocr.model.WechatPayInfo;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;

import io.reactivex.rxjava3.core.Observable;

/**
 * WeChat Pay for an order created by the back end.
 */
public class WechatPayUtil {

    /**
     * Emits WeChat's pay answer when it is paid, an error otherwise.
     */
    public static Observable<BaseResp> pay(WechatPayInfo info) {
        return Observable.<BaseResp>create(emitter -> {
            // The emitter is registered before the request goes out, so an answer that comes back
            // quickly still finds it. Nothing is emitted until WxRespHandler receives the pay
            // answer.
            WxRespHandler.awaitPay(emitter);
            PayReq req = new PayReq();
            req.appId = info.getAppId();
            req.partnerId = info.getPartnerId();
            req.prepayId = info.getPrepayId();
            req.packageValue = info.getPackageValue();
            req.nonceStr = info.getNonceStr();
            req.timeStamp = info.getTimeStamp();
            req.sign = info.getSign();
            Initializer.getWxApi().sendReq(req);
        }).map(resp -> {
            // A cancel and any other non-OK code end in different error messages.
            if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                throw new Exception("支付已取消");
            } else if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
                throw new Exception("支付失败");
            }
            return resp;
        });
    }
}
