/*
 * Modal spinner dialog built in code: a white vertical layout holding a progress bar and a hidden
 * message line that show(String) reveals.
 */
package com.widget.loading;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载对话框：转圈，可带一行提示文字
 */
public class LoadingDialog extends Dialog {
    private final TextView messageView;

    public LoadingDialog(Context context) {
        super(context);
        // The no-title feature must be requested before setContentView, which is why
        // setContentView comes last.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside taps do not close it, so whoever shows it must call dismiss.
        setCancelable(false);
        // 24 dp in pixels: at density 2.0 this gives 48 px on every side, and the message gets
        // half of that, 24 px, above it.
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundColor(Color.WHITE);
        layout.addView(new ProgressBar(context));
        messageView = new TextView(context);
        messageView.setTextColor(Color.DKGRAY);
        messageView.setPadding(0, padding / 2, 0, 0);
        messageView.setVisibility(View.GONE);
        layout.addView(messageView);
        setContentView(layout);
    }

    /**
     * After this, the message stays visible; a later plain show() keeps the last text.
     */
    public void show(String message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
        show();
    }
}
