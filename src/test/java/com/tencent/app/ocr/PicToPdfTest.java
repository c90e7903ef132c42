/*
 * Tests PicToPDFActivity, which keeps picked pictures in a numbered grid ending in a + cell and
 * writes them, in grid order, into one PDF for VIP users. Picker results go straight to
 * onActivityResult as LocalMedia built by pic. Each file is a small bitmap followed by a given
 * number of megabytes of padding, so each row's size label is predictable. Dragging is driven
 * through the ItemTouchHelper callback, read by reflection, and holders are looked up after the
 * main looper has run.
 */
package com.tencent.app.ocr;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.PictureSelectorActivity;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.tencent.app.ocr.ui.OpenVipActivity;
import com.tencent.app.ocr.ui.PicToPDFActivity;
import com.tencent.app.ocr.ui.PicToPDFActivity.PhotoAdapter.PhotoViewHolder;
import com.tom_roush.pdfbox.pdmodel.PDDocument;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import app.ocr.common.core.util.AppUtils;

/** Pictures to PDF: picker, numbered grid, drag, delete, one PDF for VIPs. */
public class PicToPdfTest extends AppTest {

    @Test
    public void picturesBecomeOnePdfInListOrder() throws Exception {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        PicToPDFActivity a = start(PicToPDFActivity.class);
        pickerOpens();
        // Each row reads number and size in MB: a.jpg with 1 MB of padding shows 1.00M. b.webp has
        // no padding, and its bitmap alone rounds to 0.00M.
        pick(a, pic("a.jpg", 100, 1), pic("b.webp", 200, 0));
        assertEquals("1 1.00M", row(a, 0));
        assertEquals("2 0.00M", row(a, 1));
        BitmapFactory.Options o = new BitmapFactory.Options();
        // The WebP pick is stored as a JPEG copy, so the second selected path decodes as
        // image/jpeg.
        BitmapFactory.decodeFile(a.selectedPaths.get(1), o);
        assertEquals("image/jpeg", o.outMimeType);
        a.onOKClick(null);
        assertEquals(app.getString(R.string.open_vip_tip), ShadowToast.getTextOfLatestToast());
        assertEquals(OpenVipActivity.class.getName(), nextStarted().getComponent().getClassName());
        phoneLogin("13800000701");
        buyVip();
        // After the two pictures, position 2 is the + cell, which opens the picker again.
        assertEquals("+", holder(a, 2).numView.getText());
        Thread.sleep(800);
        holder(a, 2).itemView.performClick();
        pickerOpens();
        pick(a, pic("c.jpg", 300, 3));
        assertEquals("3 3.00M", row(a, 2));
        a.onOKClick(null);
        waitFor(() -> a.dialog != null);
        // The PDF has one page per picture, each as wide as its bitmap: 100, 200 and 300 points,
        // in list order.
        try (PDDocument d = PDDocument.load(AppUtils.getPdfDir().listFiles((f, n) -> n.endsWith(".pdf"))[0])) {
            assertEquals(3, d.getNumberOfPages());
            for (int i = 0; i < 3; i++) {
                assertEquals(100 * (i + 1), d.getPage(i).getMediaBox().getWidth(), 0);
            }
        }
        clickInDialog("打开PDF文件");
        assertEquals("application/pdf", nextStarted().getType());
    }

    @Test
    public void dragAndDeleteRenumber() throws Exception {
        PicToPDFActivity a = start(PicToPDFActivity.class);
        pick(a, pic("a.jpg", 10, 1), pic("b.jpg", 10, 2), pic("c.jpg", 10, 3));
        // The callback sits in a private field of ItemTouchHelper, so it is read by reflection to
        // call onMove directly.
        Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
        f.setAccessible(true);
        ItemTouchHelper.Callback drag = (ItemTouchHelper.Callback) f.get(a.itemTouchHelper);
        RecyclerView list = a.findViewById(R.id.recyclerview);
        // Moving onto position 3, the + cell, is refused. Moving the first picture to position 2
        // shifts the others up, leaving sizes 2, 3, 1 numbered 1 to 3.
        assertFalse(drag.onMove(list, holder(a, 0), holder(a, 3)));
        assertTrue(drag.onMove(list, holder(a, 0), holder(a, 2)));
        assertEquals("1 2.00M", row(a, 0));
        assertEquals("2 3.00M", row(a, 1));
        assertEquals("3 1.00M", row(a, 2));
        // Deleting the first row renumbers the rest from 1.
        holder(a, 0).deleteView.performClick();
        assertEquals("1 3.00M", row(a, 0));
        assertEquals("2 1.00M", row(a, 1));
    }

    private static void pickerOpens() {
        assertEquals(PictureSelectorActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    private static void pick(PicToPDFActivity a, LocalMedia... media) {
        // Wraps the media as a picker result under CHOOSE_REQUEST, with RESULT_OK.
        a.onActivityResult(PictureConfig.CHOOSE_REQUEST, Activity.RESULT_OK, PictureSelector.putIntentResult(new ArrayList<>(Arrays.asList(media))));
    }

    private LocalMedia pic(String name, int w, int mb) throws Exception {
        // Writes a w×50 bitmap as JPEG, or as lossy WebP for a .webp name, then mb << 20 zero
        // bytes, so mb = 3 adds 3 MB.
        File file = new File(app.getFilesDir(), name);
        boolean webp = name.endsWith("webp");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(w, 50, Bitmap.Config.RGB_565)
                    .compress(webp ? Bitmap.CompressFormat.WEBP_LOSSY : Bitmap.CompressFormat.JPEG, 90, out);
            out.write(new byte[mb << 20]);
        }
        LocalMedia media = new LocalMedia();
        media.setPath(file.getPath());
        media.setRealPath(file.getPath());
        media.setMimeType(webp ? "image/webp" : "image/jpeg");
        return media;
    }

    private static PhotoViewHolder holder(PicToPDFActivity a, int i) {
        // Running 300 ms of main-looper time lets the grid lay out before the holder at i is
        // looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return (PhotoViewHolder) ((RecyclerView) a.findViewById(R.id.recyclerview)).findViewHolderForAdapterPosition(i);
    }

    private static String row(PicToPDFActivity a, int i) {
        PhotoViewHolder h = holder(a, i);
        return h.numView.getText() + " " + h.sizeView.getText();
    }
}
