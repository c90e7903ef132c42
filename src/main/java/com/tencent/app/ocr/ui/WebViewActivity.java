/*
 * Page viewer set up entirely in onCreate: layout first, then status-bar styling, then the back
 * button, the title and the web view.
 */
package com.tencent.app.ocr.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.ImmersionBar;
import com.tencent.app.ocr.R;

/**
 * 网页：标题取 extra "title"，加载 extra "url"
 */
public class WebViewActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        // ImmersionBar colours the status bar, and fitsSystemWindows pads the layout so content is
        // not drawn under the bar.
        ImmersionBar.with(this).statusBarColor(R.color.bg_blue).fitsSystemWindows(true).init();
        findViewById(R.id.back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));
        WebView webView = findViewById(R.id.webView);
        // 链接在本页内打开
        webView.setWebViewClient(new WebViewClient());
        // JavaScript is turned on so script-driven pages work; loadUrl comes last, after the
        // client and settings are in place.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
