/*
 * Logs the user in with an authorization code from WeChatLogin once the privacy checkbox is
 * ticked. The code is exchanged through ApiService for a user, whose token and profile are saved.
 * The user's packages are then fetched and one of them is saved as the current package. Requests
 * run on the IO scheduler and results return on the main thread, where the loading dialog is
 * dismissed and a toast reports the outcome; on success TheApplication closes the login screens.
 */
package com.tencent.app.ocr.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.ImmersionBar;
import com.tencent.app.ocr.R;
import com.tencent.app.ocr.TheApplication;
import com.tencent.app.ocr.model.Data;
import com.tencent.app.ocr.model.Result;
import com.tencent.app.ocr.model.UserInfo;
import com.tencent.app.ocr.model.UserPackage;

import app.scanner.common.core.util.AppSettings;
import app.scanner.common.core.util.WeChatLogin;
import com.ocr.app.core.api.ApiService;
import com.widget.loading.LoadingDialog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;

public class LoginActivity extends AppCompatActivity {

    public CheckBox checkBox;

    public ApiService api = new ApiService();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this)
                .statusBarDarkFont(true)
                .fitsSystemWindows(true)
                .init();
        setContentView(R.layout.activity_login);
        findViewById(R.id.back).setOnClickListener(v -> onBackClick(v));

        checkBox = findViewById(R.id.checkbox);
    }

    private void onBackClick(View v) {
        finish();
    }

    public void onWXLoginClick(View view) {
        // Nothing is requested until the privacy checkbox is ticked.
        if (!checkBox.isChecked()) {
            Toast.makeText(this, "请您阅读并同意隐私政策", Toast.LENGTH_SHORT).show();
            return;
        }
        LoadingDialog dialog = new LoadingDialog(this);
        dialog.show("正在登录...");
        // A failure at any stage (authorization, login or package fetch) ends in onWxLoginError,
        // which also dismisses the dialog.
        WeChatLogin.authorize()
                .flatMap(code -> wxLogin(code))
                .subscribe(result -> onWxLoginSuccess(dialog, result),
                        e -> onWxLoginError(dialog, e));
    }

    /**
     * Throwing inside map turns an unsuccessful login into an error for the subscriber. Token and
     * user are saved before packages are fetched, so a failed package fetch leaves them stored.
     */
    private Observable<Result<Data>> wxLogin(String code) throws Throwable {
        return api.wxLogin(code)
                .map(result -> {
                    if (!result.isSuccess()) throw new Exception("登录失败");
                    UserInfo userInfo = result.getData().getUser();
                    AppSettings.saveToken(userInfo.getToken());
                    AppSettings.saveUser(userInfo);
                    return userInfo;
                })
                .flatMap(userInfo -> fetchPackages(userInfo))
                .doOnNext(result -> {
                    if (result.isSuccess()) {
                        List<UserPackage> userPackageList = ((Data) result.getData()).getPackages();
                        if (userPackageList != null && !userPackageList.isEmpty()) {
                            // A package that never expires (-1) wins, otherwise the one expiring last
                            int maxTime = 0;
                            UserPackage finalUserPackage = null;
                            // For expiry times 100, 300, 200 the loop keeps 300; for 100, -1, 500
                            // it stops at -1. If no time is -1 or above 0, finalUserPackage stays
                            // null and null is saved.
                            for (UserPackage userPackage : userPackageList) {
                                if (userPackage.getExpiresTime() == -1) {
                                    finalUserPackage = userPackage;
                                    break;
                                } else if (userPackage.getExpiresTime() > maxTime) {
                                    finalUserPackage = userPackage;
                                    maxTime = userPackage.getExpiresTime();
                                }
                            }
                            AppSettings.saveUserPackage(finalUserPackage);
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .toObservable();
    }

    /**
     * The userInfo argument only lets this fit flatMap. The throws clause matches RxJava 3's
     * functional interfaces, which may throw any Throwable.
     */
    private Flowable<Result<Data>> fetchPackages(UserInfo userInfo) throws Throwable {
        return api.getUserPackages();
    }

    /**
     * The result here is the package response and is not checked; the login itself already
     * succeeded.
     */
    private void onWxLoginSuccess(LoadingDialog dialog, Result<Data> result) throws Throwable {
        dialog.dismiss();
        Toast.makeText(this, "微信登录成功", Toast.LENGTH_SHORT).show();
        TheApplication.finishLoginActivities();
    }

    private void onWxLoginError(LoadingDialog dialog, Throwable e) throws Throwable {
        dialog.dismiss();
        Toast.makeText(this, "微信登录失败", Toast.LENGTH_SHORT).show();
    }

    public void onPhoneLoginClick(View view) {
        startActivity(new Intent(this, LoginPhoneActivity.class));
    }

    public void onPrivacyClick(View view) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("title", "隐私政策");
        intent.putExtra("url", getString(R.string.privacy_url));
        startActivity(intent);
    }
}
