/*
 * Drives the login, VIP purchase and order screens end to end under Robolectric. WeChat is played
 * by handing hand-built SendAuth and PayResp answers to answerFromWeChat, and the server by
 * backend. Each test starts activities, clicks views by id, and checks toasts, SharedPreferences
 * and AppSettings, using waitFor for work that finishes asynchronously. The private helpers build
 * on one another: pay opens OpenVipActivity and sends a pay request, and buy adds marking the
 * latest order paid and answering success. card and row flatten several TextViews into one
 * pipe-separated string, so a whole item is compared in a single assertion.
 */
package com.tencent.app.ocr;

import static com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.pdftools.app.common.util.WxRespHandler;
import com.tencent.app.ocr.model.Order;
import com.tencent.app.ocr.ui.*;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import app.scanner.common.core.util.AppSettings;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.observers.TestObserver;

/** WeChat and phone login, Open VIP with WeChat Pay, orders and WeChat's callbacks. */
public class LoginVipOrdersTest extends AppTest {

    @Test
    public void weChatLoginStoresUserAndClosesLoginScreens() {
        LoginActivity a = start(LoginActivity.class);
        // The request count is taken before any click, so the next assertion can show that an
        // unconsented click sends nothing to WeChat.
        long sent = weChatRequests();
        click(a, R.id.wxLogin);
        toast("请您阅读并同意隐私政策");
        assertEquals(sent, weChatRequests());
        click(a, R.id.privacy);
        assertEquals(app.getString(R.string.privacy_url), nextStarted().getStringExtra("url"));
        click(a, R.id.phoneLogin);
        assertEquals(LoginPhoneActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Only after the privacy checkbox is ticked does the WeChat button send a request, raising
        // the count by exactly one.
        click(a, R.id.checkbox);
        click(a, R.id.wxLogin);
        assertEquals(sent + 1, weChatRequests());
        // An ERR_OK answer carrying a code completes the login: the screen finishes, a toast is
        // shown, and the token and nickname are stored.
        answerFromWeChat(auth(ERR_OK, "wx1"));
        waitFor(a::isFinishing);
        toast("微信登录成功");
        assertNotNull(AppSettings.getToken());
        assertEquals("微信用户", AppSettings.getUserInfo().getNickname());
    }

    @Test
    public void weChatLoginFailuresShowToast() {
        LoginActivity a = start(LoginActivity.class);
        click(a, R.id.checkbox);
        // A user cancel, a denied auth and an ERR_OK answer with an empty code must all end in the
        // same failure toast.
        BaseResp[] answers = {auth(ERR_USER_CANCEL, null), auth(ERR_AUTH_DENIED, null), auth(ERR_OK, "")};
        for (int i = 0; i < answers.length; i++) {
            click(a, R.id.wxLogin);
            answerFromWeChat(answers[i]);
            // n is copied because the lambda needs an effectively final value. Waiting for the
            // toast count to reach i + 1 makes sure this round's toast is checked, not the
            // previous one.
            int n = i + 1;
            waitFor(() -> ShadowToast.shownToastCount() == n);
            toast("微信登录失败");
        }
        // None of the three answers may finish the screen or log the user in.
        assertFalse(a.isFinishing() || AppSettings.isLogin());
    }

    @Test
    public void phoneLoginChecksSendsCountsDownAndLogsIn() {
        // The first login screen stays open underneath, so the test can check that a successful
        // phone login finishes it too.
        LoginActivity first = start(LoginActivity.class);
        LoginPhoneActivity a = start(LoginPhoneActivity.class);
        String phone = "13900000002";
        // Ten digits is one short of the eleven-digit number, so the phone check fails and no code
        // is sent.
        type(a, R.id.phone, "1390000000");
        click(a, R.id.codeGet);
        toast("手机号不符合规则");
        assertNull(backend.sentCode("1390000000"));
        type(a, R.id.phone, phone);
        click(a, R.id.codeGet);
        waitFor(() -> !a.codeButton.isEnabled());
        toast("短信验证码发送成功，请注意查收");
        // After each simulated second the disabled button reads 59s, 58s and so on down to 1s.
        // After the sixtieth second it shows its original label again and is enabled.
        for (int s = 59; s >= 0; s--) {
            shadowOf(a.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(s > 0 ? s + "s" : "获取验证码", a.codeButton.getText().toString());
            assertEquals(s == 0, a.codeButton.isEnabled());
        }
        // Login checks run in order: privacy consent, then phone format, then an empty code, then
        // the code against the backend. Each step therefore fixes only the error the previous
        // toast named.
        type(a, R.id.phone, "1390000000");
        click(a, R.id.login);
        toast("请您阅读并同意隐私政策");
        click(a, R.id.checkbox);
        click(a, R.id.login);
        toast("手机号不符合规则");
        type(a, R.id.phone, phone);
        click(a, R.id.login);
        toast("短信验证码不能为空");
        String code = backend.sentCode(phone);
        // Appending a digit makes a code the backend rejects, and the user must stay logged out.
        type(a, R.id.code, code + "9");
        click(a, R.id.login);
        waitFor(() -> "短信验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(AppSettings.isLogin());
        type(a, R.id.code, code);
        click(a, R.id.login);
        waitFor(a::isFinishing);
        assertTrue(first.isFinishing());
        assertNotNull(AppSettings.getToken());
        // The nickname is the phone number with its middle four digits masked, so 13900000002
        // becomes 139****0002.
        assertEquals("139****0002", AppSettings.getUserInfo().getNickname());
    }

    @Test
    public void bestPackageIsStoredOnPurchaseAndLogin() {
        // The stored package is the best one the account owns, not the latest one bought. Card i
        // stores packageId i + 1, so buying cards 1 then 0 leaves 2, and buying 0 then 2 leaves 3.
        // Logging in again restores each account's own best package.
        weChatLogin("best");
        buy(1);
        buy(0);
        assertEquals(2, storedPackage());
        phoneLogin("13900000003");
        buy(0);
        buy(2);
        assertEquals(3, storedPackage());
        weChatLogin("best");
        assertEquals(2, storedPackage());
        phoneLogin("13900000003");
        assertEquals(3, storedPackage());
    }

    @Test
    public void openVipListsPaysPollsAndShowsVip() {
        OpenVipActivity v = start(OpenVipActivity.class);
        waitFor(() -> v.packageList.getChildCount() == 3);
        // Each card reads title|per-month price|current price|original price. The yearly card's
        // per-month price is 99 / 12 = 8.25.
        assertEquals("月度会员|￥18/月|现价：￥18|原价：￥30", card(v, 0));
        assertEquals("年度会员|￥8.25/月|现价：￥99|原价：￥216", card(v, 1));
        assertEquals("永久会员|￥0/月|现价：￥198|原价：￥398", card(v, 2));
        // The selected card's title is orange. The first card is selected on load, and clicking
        // another moves the highlight away from it.
        int orange = app.getColor(android.R.color.holo_orange_dark);
        assertEquals(orange, title(v, 0).getCurrentTextColor());
        v.packageList.getChildAt(1).performClick();
        assertEquals(orange, title(v, 1).getCurrentTextColor());
        assertNotEquals(orange, title(v, 0).getCurrentTextColor());
        // Paying while logged out opens the login screen instead of paying.
        click(v, R.id.pay);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        phoneLogin("13900000004");
        OpenVipActivity paying = pay(1);
        // A successful WeChat answer alone does not open VIP: after 1.5 seconds the screen is
        // still open and the user is not VIP. Only after the backend marks the order paid does the
        // screen finish with the success toast.
        answerFromWeChat(payResp(ERR_OK));
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);
        assertFalse(paying.isFinishing() || AppSettings.isVip());
        backend.payLatestOrder();
        waitFor(paying::isFinishing);
        toast("恭喜您，VIP已开通！");
        assertEquals(2, storedPackage());
        MainActivity main = start(MainActivity.class);
        HomeFragment home = fragment(main, HomeFragment.class);
        MineFragment mine = fragment(main, MineFragment.class);
        // Once the user is VIP, the home banner's first item is the VIP image, and the mine tab
        // shows the VIP icon and hides the open-VIP entry.
        assertEquals(R.mipmap.home_banner_vip_normal, (int) home.bannerAdapter.getRealData(0));
        assertEquals(View.VISIBLE, mine.vipIconView.getVisibility());
        assertEquals(View.GONE, mine.openVipLayout.getVisibility());
    }

    @Test
    public void openVipAndOrdersShowNetworkError() throws Exception {
        // Binding port 0 and then closing the socket yields a local port with nothing listening,
        // so every API call fails to connect.
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        AppSettings.setApiBaseUrl("http://localhost:" + port + "/");
        start(OpenVipActivity.class);
        waitFor(() -> "网络错误".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        start(OrderActivity.class);
        waitFor(() -> "网络错误".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void ordersShowPaidAndUnpaid() {
        phoneLogin("13900000005");
        // A paid monthly order comes first, then a paid permanent one, then a monthly order whose
        // payment is cancelled. The list shows them newest first.
        buyVip();
        buy(2);
        OpenVipActivity v = pay(0);
        answerFromWeChat(payResp(ERR_USER_CANCEL));
        waitFor(() -> "支付已取消".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(v.isFinishing());
        OrderActivity o = start(OrderActivity.class);
        waitFor(() -> o.recyclerView.getChildCount() == 3);
        Order u = o.orders.get(0), p = o.orders.get(1), m = o.orders.get(2);
        // An unpaid order shows -- in place of its paid and expiry times.
        assertEquals("月度会员|未支付|￥18.0|" + date(u.getCreateTime()) + "|--|--", row(o, 0));
        assertEquals("永久会员|已支付|￥198.0|" + date(p.getCreateTime()) + "|" + date(p.getUpdateTime()) + "|永久", row(o, 1));
        // A monthly order expires 30 days after it was paid: 30 * 86400 = 2,592,000 seconds added
        // to the paid time. The permanent order shows a fixed label instead.
        assertEquals("月度会员|已支付|￥18.0|" + date(m.getCreateTime()) + "|" + date(m.getUpdateTime()) + "|"
                + date(m.getUpdateTime() + 30 * 86400), row(o, 2));
    }

    @Test
    public void weChatCallbacksReachTheirHandlerAndFinish() {
        // test() subscribes at once, so a waiter for auth and one for pay are both registered
        // before any answer arrives.
        TestObserver<BaseResp> auth = Observable.create(WxRespHandler::awaitAuth).test();
        TestObserver<BaseResp> pay = Observable.create(WxRespHandler::awaitPay).test();
        // A share answer reaches neither waiter, and a pay answer reaches only the pay waiter, so
        // auth stays empty until its own answer comes.
        answerFromWeChat(new SendMessageToWX.Resp());
        answerFromWeChat(payResp(ERR_COMM));
        auth.assertEmpty();
        assertEquals(ERR_COMM, pay.values().get(0).errCode);
        answerFromWeChat(auth(ERR_OK, "c"));
        assertEquals("c", ((SendAuth.Resp) auth.values().get(0)).code);
        // Each of the three answers leaves a finishing WXEntryActivity in the tracked list.
        assertEquals(3, TheApplication.activities.stream()
                .filter(x -> x instanceof WXEntryActivity && x.isFinishing()).count());
    }

    /**
     * The same auth code logs into the same account, which lets
     * bestPackageIsStoredOnPurchaseAndLogin return to it.
     */
    private void weChatLogin(String code) {
        LoginActivity a = start(LoginActivity.class);
        click(a, R.id.checkbox);
        click(a, R.id.wxLogin);
        answerFromWeChat(auth(ERR_OK, code));
        waitFor(a::isFinishing);
    }

    /** Picks a card, pays; returns once the pay request went to WeChat. */
    private OpenVipActivity pay(int card) {
        OpenVipActivity v = start(OpenVipActivity.class);
        // Waiting for all three cards makes sure the package list has loaded before a card is
        // clicked.
        waitFor(() -> v.packageList.getChildCount() == 3);
        v.packageList.getChildAt(card).performClick();
        long sent = weChatRequests();
        click(v, R.id.pay);
        waitFor(() -> weChatRequests() > sent);
        return v;
    }

    private void buy(int card) {
        OpenVipActivity v = pay(card);
        // The order is marked paid before the WeChat success answer, so the screen can finish
        // right after the answer.
        backend.payLatestOrder();
        answerFromWeChat(payResp(ERR_OK));
        waitFor(v::isFinishing);
    }

    private int storedPackage() {
        // Reads the user_package JSON from the app_settings preferences and returns its packageId.
        String json = app.getSharedPreferences("app_settings", 0).getString("user_package", null);
        return JsonParser.parseString(json).getAsJsonObject().get("packageId").getAsInt();
    }

    /**
     * A null or empty code combined with the error code drives the login failure paths.
     */
    private static SendAuth.Resp auth(int err, String code) {
        SendAuth.Resp r = new SendAuth.Resp();
        r.errCode = err;
        r.code = code;
        return r;
    }

    private static PayResp payResp(int err) {
        PayResp r = new PayResp();
        r.errCode = err;
        return r;
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Compares against the latest toast at once, without waiting, so it must follow a step whose
     * toast is already shown.
     */
    private static void toast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private static <T> T fragment(MainActivity m, Class<T> type) {
        // Returns the first attached fragment of the given class; get() throws if MainActivity
        // holds none.
        return type.cast(m.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get());
    }

    private static TextView title(OpenVipActivity v, int i) {
        return v.packageList.getChildAt(i).findViewById(R.id.title);
    }

    private static String card(OpenVipActivity v, int i) {
        View c = v.packageList.getChildAt(i);
        return texts(c, R.id.title, R.id.month, R.id.price, R.id.originalPrice);
    }

    private static String row(OrderActivity o, int i) {
        View r = o.recyclerView.findViewHolderForAdapterPosition(i).itemView;
        return texts(r, R.id.title, R.id.status, R.id.amount, R.id.createTime, R.id.updateTime, R.id.expiresTime);
    }

    private static String texts(View root, int... ids) {
        StringBuilder s = new StringBuilder();
        for (int id : ids) {
            // A separator goes before every text except the first, so title, status and amount
            // give 月度会员|未支付|￥18.0.
            s.append(s.length() > 0 ? "|" : "").append(((TextView) root.findViewById(id)).getText());
        }
        return s.toString();
    }

    private static String date(long seconds) {
        // Order times are in epoch seconds, so they are scaled to milliseconds and formatted in
        // the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(seconds * 1000));
    }
}
