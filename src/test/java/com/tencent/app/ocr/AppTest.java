package com.tencent.app.ocr;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.FileProvider;

import com.tencent.app.ocr.ui.LoginPhoneActivity;
import com.tencent.app.ocr.ui.OpenVipActivity;
import com.tencent.app.ocr.ui.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.scanner.common.core.util.AppSettings;
import stubs.server.BackendServer;
import stubs.server.OcrCloudServer;

/**
 * Base of the app's tests: the app as the system starts it, with the back-end and OCR-cloud
 * stand-ins on loopback and the app's base-address settings pointed at them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static BackendServer backend;
    protected static OcrCloudServer cloud;
    protected TheApplication app;

    @Before
    public void startApp() throws IOException {
        if (backend == null) {
            backend = BackendServer.start();
            cloud = OcrCloudServer.start();
        }
        app = (TheApplication) RuntimeEnvironment.getApplication();
        AppSettings.setApiBaseUrl(backend.url());
        AppSettings.setOcrBaseUrl(cloud.url());
    }

    /** The process ends between two tests: CameraX's per-process configuration and the activity list go with it. */
    @After
    public void endProcess() throws Exception {
        ProcessCameraProvider.shutdown().get();
        TheApplication.activities.clear();
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Runs the main looper until the condition holds (background work and network included). */
    protected static void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached in time");
    }

    /** Requests the app has sent to WeChat so far (the WeChat SDK logs each one). */
    protected static long weChatRequests() {
        return ShadowLog.getLogs().stream().filter(log -> log.msg.startsWith("sendReq")).count();
    }

    /** Logs in by phone as a user does, reading the code the back end sent. */
    protected LoginPhoneActivity phoneLogin(String phone) {
        LoginPhoneActivity login = start(LoginPhoneActivity.class);
        ((EditText) login.findViewById(R.id.phone)).setText(phone);
        login.onCodeGetClick(null);
        waitFor(() -> backend.sentCode(phone) != null);
        ((EditText) login.findViewById(R.id.code)).setText(backend.sentCode(phone));
        ((CheckBox) login.findViewById(R.id.checkbox)).setChecked(true);
        login.onPhoneLoginClick(null);
        waitFor(login::isFinishing);
        return login;
    }

    /** Buys the first package as a user does: WeChat pays, the back end grants it. */
    protected OpenVipActivity buyVip() {
        OpenVipActivity vip = start(OpenVipActivity.class);
        waitFor(() -> !vip.packages.isEmpty());
        long sent = weChatRequests();
        vip.onPayClick(null);
        waitFor(() -> weChatRequests() > sent);
        backend.payLatestOrder();
        PayResp paid = new PayResp();
        paid.errCode = BaseResp.ErrCode.ERR_OK;
        answerFromWeChat(paid);
        waitFor(vip::isFinishing);
        return vip;
    }

    /** WeChat's part: its answer handed to the app's WeChat entry the way WeChat sends it. */
    protected void answerFromWeChat(BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = app.getPackageName() + ".wxapi.WXEntryActivity";
        args.token = "com.tencent.mm.openapi.token";
        args.content = "weixin://sendresp?appid=" + app.getString(R.string.weixin_appid);
        args.bundle = bundle;
        MMessageActV2.send(app, args);
        Intent intent = nextStarted().putExtra("wx_token_key", args.token);
        Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
    }

    /** A JPEG of printed black lines on white, for the recognizers to read. */
    protected File textImage(String name, String... lines) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(1000, 120 * lines.length + 80, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(64);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], 40, 120 * (i + 1), paint);
        }
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Clicks the view that shows the text, inside the latest dialog. */
    protected static void clickInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = find(dialog.getWindow().getDecorView(), text);
        if (view == null) {
            fail("no \"" + text + "\" in the dialog");
        }
        view.performClick();
    }

    protected static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** FileProvider caches its roots statically, but each test has its own files folder. */
    @After
    public void forgetFileRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
