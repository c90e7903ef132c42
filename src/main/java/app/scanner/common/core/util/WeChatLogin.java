package app.scanner.common.core.util;

import com.appstart.lib.core.Initializer;
import com.pdftools.app.common.util.WxRespHandler;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import io.reactivex.rxjava3.core.Observable;

/**
 * WeChat sign-in: asks WeChat for an auth code.
 */
public class WeChatLogin {

    /**
     * Emits the code of WeChat's auth answer, or an error when the user denied or cancelled.
     */
    public static Observable<String> authorize() {
        return Observable.<BaseResp>create(emitter -> {
            WxRespHandler.awaitAuth(emitter);
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            Initializer.getWxApi().sendReq(req);
        }).map(resp -> {
            if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
                throw new Exception("微信授权失败");
            }
            return ((SendAuth.Resp) resp).code;
        });
    }
}
