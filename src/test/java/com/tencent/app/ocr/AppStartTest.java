/*
 * Starts MainActivity through the shared test base and checks the first screen: a pager with two
 * pages and a privacy dialog already showing. The screen is then drawn, with the dialog on top,
 * into a PNG under target so it can be inspected by eye.
 */
package com.tencent.app.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.tencent.app.ocr.ui.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The app starts as the system starts it: TheApplication, then the launcher MainActivity. */
public class AppStartTest extends AppTest {

    @Test
    public void startsToMainScreenWithPrivacyDialog() throws Exception {
        MainActivity main = start(MainActivity.class);
        ViewPager pager = main.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        saveScreen(main.getWindow().getDecorView(), new File("target/main-screen.png"));
    }

    /** The screen as a user sees it, the privacy dialog drawn over it. */
    private static void saveScreen(View root, File file) throws Exception {
        // The bitmap takes the root view's laid-out size, so the activity must be fully set up
        // first or the size is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Centres the dialog: with a 1080-wide root and an 800-wide dialog, x shifts by (1080 -
        // 800) / 2 = 140.
        canvas.translate((root.getWidth() - dialog.getWidth()) / 2f, (root.getHeight() - dialog.getHeight()) / 2f);
        // Alpha 0x66 is 102 of 255, about 40% black, which dims the screen under the dialog;
        // drawARGB fills the whole canvas whatever the translation.
        canvas.drawARGB(0x66, 0, 0, 0);
        dialog.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG quality 100 is ignored by the lossless format but required by the signature.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
