/*
 * Sets up the app process: it tracks live activities in a shared static list, loads settings and
 * stored data, starts crash reporting, analytics, image detection and camera config, and fetches
 * an OCR access token in the background. The lifecycle callbacks keep the list current, and the
 * static helpers read that list to close login screens or every screen but the oldest. Settings
 * are initialised before the channel, privacy flag and VIP checks read them, so onCreate keeps
 * that order.
 */
package com.tencent.app.ocr;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.camera2.Camera2Config;

import com.appstart.lib.core.Initializer;
import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.ocrapp.base.common.util.AppInfoUtils;
import com.ocrapp.base.common.util.LocalStore;
import com.tencent.app.ocr.ui.LoginActivity;
import com.tencent.app.ocr.ui.LoginPhoneActivity;
import com.tencent.app.ocr.ui.OpenVipActivity;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.umeng.commonsdk.UMConfigure;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.camerax.config.CameraXConfigProvider;
import app.scanner.common.core.util.AppSettings;
import me.pqpo.smartcropperlib.SmartCropper;

/**
 * Application
 * 应用程序
 */
public class TheApplication extends Application {
    /**
     * Entries are in creation order, so index 0 is the oldest activity still alive; it is not
     * synchronised, and the lifecycle callbacks that change it run on the main thread.
     */
    public static final List<Activity> activities = new ArrayList<>();

    public final ActivityLifecycleCallbacks lifecycleCallbacks = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            // Appending keeps the list in creation order.
            getActivities().add(activity);
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
            // Removal happens only at destroy, so an activity that has called finish() stays in
            // the list until the system destroys it.
            getActivities().remove(activity);
        }
    };

    /**
     * 返回所有 Activity
     *
     * @return 所有的 Activity
     */
    public static List<Activity> getActivities() {
        return activities;
    }

    /**
     * 关闭登录页面
     */
    public static void finishLoginActivities() {
        for (int i = 0; i < activities.size(); i++) {
            Activity activity = activities.get(i);
            // Because && binds tighter than ||, login screens are always finished, but the VIP
            // screen only once the user is VIP.
            if (activity instanceof LoginPhoneActivity || activity instanceof LoginActivity
                    || activity instanceof OpenVipActivity && AppSettings.isVip()) {
                activity.finish();
            }
        }
    }

    /**
     * 关闭其它页面
     */
    public static void finishOtherActivities() {
        for (int i = 0; i < activities.size(); i++) {
            // Skipping index 0 keeps the oldest live activity; with [Main, Detail, Login], only
            // Detail and Login are finished, and since finish() does not remove entries at once,
            // indexes stay stable during the loop.
            if (i != 0) {
                Activity activity = activities.get(i);
                activity.finish();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registered first so every activity created after this point is tracked.
        registerActivityLifecycleCallbacks(lifecycleCallbacks);
        AppInfoUtils.init(this);
        AppSettings.init(this);
        // The channel is read from manifest metadata only while none is stored; later launches
        // reuse the saved value.
        if (AppSettings.getChannel() == null) {
            // 获取渠道信息
            String ch = AppInfoUtils.getMetaData("CHANNEL");
            // 设置渠道号
            AppSettings.setChannel(ch);
        }
        // 预初始化统计
        UMConfigure.preInit(this, getString(R.string.umeng_appkey), AppSettings.getChannel());
        // 允许OTA
        Beta.autoCheckUpgrade = true;
        // 捕获异常
        Bugly.init(this, getString(R.string.bugly_appid), false);
        // 初始化百度AI
        initBaiduAuth();
        // init must run before load.
        LocalStore.init(this);
        LocalStore.load();
        // 初始化图像识别库
        SmartCropper.buildImageDetector(this);
        // 配置相机（每个进程一次）
        new CameraXConfigProvider(Camera2Config.defaultConfig()).getCameraXConfig();
        // Analytics is pre-initialised on every launch above, but full init waits until privacy
        // consent is recorded.
        if (AppSettings.isPrivacyAgreed()) {
            // 初始化第三方服务
            UMConfigure.init(this, getString(R.string.umeng_appkey), AppSettings.getChannel(),
                    0, null);
        }

        Initializer.init(this);
    }

    /**
     * 初始化百度授权，带有重试逻辑
     */
    public final void initBaiduAuth() {
        // Each failed authorisation makes retryWhen wait 3 seconds and resubscribe, calling
        // authorizeBaidu again with no retry limit; two failures then a success store the token
        // after about 6 seconds plus request time.
        Observable.<AccessToken>create(emitter -> authorizeBaidu(emitter))
                .retryWhen(errors -> errors.flatMap(error -> Observable.timer(3, TimeUnit.SECONDS)))
                .subscribe(result -> {
                    Log.d("Log", result.getAccessToken());
                    AppSettings.setAccessToken(result.getAccessToken());
                });
    }

    /**
     * 百度AI授权
     *
     * @param emitter 发射器
     */
    private void authorizeBaidu(@NonNull final ObservableEmitter<AccessToken> emitter) {
        // 百度AI授权
        OCR.getInstance(this)
                .initAccessTokenWithAkSk(new OnResultListener<AccessToken>() {
                    @Override
                    public void onError(OCRError error) {
                        error.printStackTrace();
                        // Emitting the error is what triggers the delayed retry in initBaiduAuth.
                        emitter.onError(error);
                    }

                    @Override
                    public void onResult(AccessToken result) {
                        // Only onNext is sent; the stream is never completed.
                        emitter.onNext(result);
                    }
                }, this, getString(R.string.baidu_appkey),
                        getString(R.string.baidu_secretkey));
    }
}
