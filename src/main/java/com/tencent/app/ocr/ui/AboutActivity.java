/*
 * Shows the about screen with a coloured status bar, a back button that closes it, and the app
 * version name.
 */
package com.tencent.app.ocr.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.ImmersionBar;
import com.ocrapp.base.common.util.AppInfoUtils;
import com.tencent.app.ocr.R;

/**
 * 关于
 */
public class AboutActivity extends AppCompatActivity {
    private void onBackClick(View view) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById; the version name shown below comes from
        // AppInfoUtils, which the application initialises at startup.
        setContentView(R.layout.activity_about);
        // 沉浸式状态栏
        ImmersionBar.with(this).statusBarColor(R.color.bg_blue)
                .fitsSystemWindows(true).init();
        // 返回
        findViewById(R.id.back).setOnClickListener(view -> {
            onBackClick(view);
        });
        // 显示版本
        ((TextView)findViewById(R.id.version)).setText(AppInfoUtils.getVersionName());
    }
}
