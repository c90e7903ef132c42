/*
 * Shows a list of tappable text rows pinned to the bottom of the screen, built step by step
 * through Builder. Tapping a row only runs that row's listener, so a listener must close the
 * dialog itself if the dialog should close.
 */
package com.dialog.sheet;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部弹出的选项列表，每项点击调用其监听器
 */
public class ActionSheetDialog extends Dialog {
    private ActionSheetDialog(Context context, List<TextView> items) {
        super(context);
        // The title feature must be dropped before setContentView, because Android rejects feature
        // requests once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (TextView item : items) {
            layout.addView(item);
        }
        setContentView(layout);
        // The white background replaces the default dialog frame, and MATCH_PARENT makes the sheet
        // span the full width.
        Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.white);
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static class Builder {
        private final Context context;
        private final List<TextView> items = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addItem(String text, View.OnClickListener listener) {
            // Sixteen dp converted to pixels, so at density 2.0 each side gets 32 pixels.
            int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
            TextView item = new TextView(context);
            item.setText(text);
            item.setTextSize(16);
            item.setTextColor(Color.BLACK);
            item.setGravity(Gravity.CENTER);
            item.setPadding(padding, padding, padding, padding);
            item.setOnClickListener(listener);
            items.add(item);
            return this;
        }

        /**
         * Rows appear in the order addItem was called.
         */
        public ActionSheetDialog build() {
            return new ActionSheetDialog(context, items);
        }
    }
}
