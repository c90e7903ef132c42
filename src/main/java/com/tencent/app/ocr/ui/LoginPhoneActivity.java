/*
 * Logs the user in with a phone number and an SMS code. onCodeGetClick validates the number, asks
 * ApiService to send a code, and starts a 60-second countdown on the request button.
 * onPhoneLoginClick checks the privacy checkbox, the number and the code, then logs in, saves
 * token and user, fetches the user's packages and saves the chosen package. Requests run on the IO
 * scheduler and callbacks on the main thread, where the loading dialog is dismissed, a toast is
 * shown, and a successful login closes the login screens.
 */
package com.tencent.app.ocr.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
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
import app.scanner.common.core.util.PhoneValidator;
import com.ocr.app.core.api.ApiService;
import com.widget.loading.LoadingDialog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;

public class LoginPhoneActivity extends AppCompatActivity {

    public CheckBox agreeCheckBox;
    public EditText phoneInput;
    public EditText codeInput;
    public TextView codeButton;
    /**
     * Seconds left before another code can be requested; only startCountdown and its runnable
     * change it.
     */
    public int countdownSeconds = 60;

    public ApiService api = new ApiService();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this)
                .statusBarDarkFont(true)
                .fitsSystemWindows(true)
                .init();
        setContentView(R.layout.activity_login_phone);
        findViewById(R.id.back).setOnClickListener(v -> onBackClick(v));

        agreeCheckBox = findViewById(R.id.checkbox);
        phoneInput = findViewById(R.id.phone);
        codeInput = findViewById(R.id.code);
        codeButton = findViewById(R.id.codeGet);
    }

    /**
     * Checks run in order (privacy consent, phone format, non-empty code), and the first one that
     * fails shows its toast and stops before any request.
     */
    public void onPhoneLoginClick(View view) {
        if (!agreeCheckBox.isChecked()) {
            Toast.makeText(this, "请您阅读并同意隐私政策", Toast.LENGTH_SHORT).show();
            return;
        }
        String phone = phoneInput.getText().toString();
        if (!PhoneValidator.isValid(phone)) {
            Toast.makeText(this, "手机号不符合规则", Toast.LENGTH_SHORT).show();
            return;
        }
        String code = codeInput.getText().toString();
        if (TextUtils.isEmpty(code)) {
            Toast.makeText(this, "短信验证码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        LoadingDialog dialog = new LoadingDialog(this);
        dialog.show();
        // A result that is not a success is thrown inside map, so it reaches onLoginError like a
        // network failure would.
        api.phoneLogin(phone, code)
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
                            // Same choice as at login by WeChat: a -1 expiry wins at once,
                            // otherwise the largest expiry above 0. If neither exists, null is
                            // saved.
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
                .subscribe(result -> onLoginSuccess(dialog, result),
                        e -> onLoginError(dialog, e));
    }

    private Flowable<Result<Data>> fetchPackages(UserInfo userInfo) throws Throwable {
        return api.getUserPackages();
    }

    /**
     * Only the phone format is checked here; privacy consent is not needed to request a code.
     */
    public void onCodeGetClick(View view) {
        String phone = phoneInput.getText().toString();
        if (!PhoneValidator.isValid(phone)) {
            Toast.makeText(this, "手机号不符合规则", Toast.LENGTH_SHORT).show();
            return;
        }
        LoadingDialog dialog = new LoadingDialog(this);
        dialog.show();
        // Sends the code request for this number with the fixed "mobilelogin" argument.
        api.sendSmsCode(phone, "mobilelogin")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onCodeSent(dialog, result),
                        e -> onCodeError(dialog, e));
    }

    /**
     * Throwing from the success consumer makes RxJava 3's subscriber pass the exception to
     * onCodeError, which dismisses the dialog and shows the error toast.
     */
    private void onCodeSent(LoadingDialog dialog, Result<Object> result) throws Throwable {
        if (!result.isSuccess()) {
            throw new Exception("网络错误，请重试");
        }
        dialog.dismiss();
        Toast.makeText(this, "短信验证码发送成功，请注意查收", Toast.LENGTH_SHORT).show();
        startCountdown();
    }

    private void onCodeError(LoadingDialog dialog, Throwable e) throws Throwable {
        dialog.dismiss();
        Toast.makeText(this, "网络错误，请重试", Toast.LENGTH_SHORT).show();
    }

    public void onPrivacyClick(View view) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("title", "隐私政策");
        intent.putExtra("url", getString(R.string.privacy_url));
        startActivity(intent);
    }

    private void onBackClick(View v) {
        finish();
    }

    private void onLoginSuccess(LoadingDialog dialog, Result<Data> result) throws Throwable {
        // result is the package lookup's. The login itself succeeded and is saved, so a failed
        // lookup still ends the login.
        dialog.dismiss();
        Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
        TheApplication.finishLoginActivities();
    }

    /**
     * Every failure in the login chain, whether a rejected login, a network error or a failed
     * package fetch, shows the same code-error toast.
     */
    private void onLoginError(LoadingDialog dialog, Throwable e) throws Throwable {
        dialog.dismiss();
        Toast.makeText(this, "短信验证码错误", Toast.LENGTH_LONG).show();
    }

    // Disables the code button and counts down once per second before re-enabling it
    public final void startCountdown() {
        // Reset to 60 on each run. The first tick, one second later, shows "59s", and the tick
        // that brings the count to 0 re-enables the button. The button is therefore disabled for
        // 60 seconds and shows 59s down to 1s.
        countdownSeconds = 60;
        codeButton.setEnabled(false);
        // Posting to the button's own queue runs each tick on the main thread, so the view can be
        // updated directly. The runnable re-posts itself through this until the count ends.
        codeButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                countdownSeconds--;
                if (countdownSeconds <= 0) {
                    codeButton.setEnabled(true);
                    codeButton.setText("获取验证码");
                } else {
                    codeButton.setText(countdownSeconds + "s");
                    codeButton.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }
}
