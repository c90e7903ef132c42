/*
 * Tests the PDF list screen, which reads file paths from a content provider, splits them into four
 * tabs by folder, and compresses or converts the tapped PDF for VIP users. Media plays the media
 * provider: open stores the paths in its static files array, registers it under the "media"
 * authority, grants storage permission and builds the activity. Test files are zero-filled with a
 * fixed modification time, so the size and date columns are predictable. samplePdf writes a
 * two-page PDF, one image page and one text page, for compress and convert to act on. Results are
 * read from AppUtils.getOutputDir, which must hold exactly one file.
 */
package com.tencent.app.ocr;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.app.ocr.ui.OpenVipActivity;
import com.tencent.app.ocr.ui.SearchFileActivity;
import com.tencent.app.ocr.ui.SearchFileActivity.MyFragment.FileAdapter.FileViewHolder;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.ocr.common.core.util.AppUtils;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

/** The PDF list (SearchFileActivity), compress and PDF to Word. */
public class PdfFilesTest extends AppTest {

    /** MediaStore's files table. */
    public static class Media extends ContentProvider {
        /**
         * These paths are returned by every query. open sets them before the provider is
         * registered.
         */
        static String[] files;
        public boolean onCreate() { return true; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String w, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String w, String[] a) { return 0; }

        public Cursor query(Uri u, String[] p, String w, String[] a, String o) {
            // Builds a cursor with the requested columns and one single-value row per path,
            // ignoring any selection or order. A projection with more than one column therefore
            // makes addRow throw.
            MatrixCursor cursor = new MatrixCursor(p);
            for (String f : files) {
                cursor.addRow(new Object[]{f});
            }
            return cursor;
        }
    }

    private Bitmap picture;
    private ActivityController<SearchFileActivity> screen;

    @Test
    public void listsPdfsInFourTabs() throws Exception {
        SearchFileActivity d = start(SearchFileActivity.class, type("compress"));
        PermissionsRequest r = shadowOf(d).getLastRequestedPermission();
        // Denying both requested permissions shows the warning toast.
        d.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[]{-1, -1});
        toast("未授权权限，部分功能不能使用");
        // 3 << 20 is 3 MB and 1 << 19 is 512 KB. The WeChat and QQ folders fill the second and
        // third tabs, and the remaining file falls into the fourth.
        String wx = file("com.tencent.mm/w.pdf", 3 << 20), qq = file("com.tencent.mobileqq/q.pdf", 1 << 19),
                other = file("o.pdf", 2048);
        SearchFileActivity a = open("compress", wx, qq, other);
        assertEquals("PDF压缩", a.titleView.getText().toString());
        // The first tab holds every file, in the order other, qq, wx.
        assertEquals(List.of(other, qq, wx), a.fragments.get(0).files);
        assertEquals(List.of(wx), a.fragments.get(1).files);
        assertEquals(List.of(qq), a.fragments.get(2).files);
        assertEquals(List.of(other), a.fragments.get(3).files);
        // Sizes are shown in binary units with two decimals: 524288 bytes is 512.00KB, and 3145728
        // bytes is 3.00MB.
        assertEquals("q.pdf 512.00KB 2024-03-05", row(a, 1));
        assertEquals("w.pdf 3.00MB 2024-03-05", row(a, 2));
        // After recreate the list loads again and shows the same rows.
        SearchFileActivity recreated = screen.recreate().get();
        waitFor(() -> !recreated.fragments.get(0).files.isEmpty());
        assertEquals("q.pdf 512.00KB 2024-03-05", row(recreated, 1));
    }

    @Test
    public void compressesPdfForVip() throws Exception {
        SearchFileActivity a = open("compress", file("bad.pdf", 9), samplePdf());
        // Before VIP, a tap only shows the open-VIP tip and opens the purchase screen.
        item(a, 0).itemView.performClick();
        toast(app.getString(R.string.open_vip_tip));
        assertEquals(OpenVipActivity.class.getName(), nextStarted().getComponent().getClassName());
        phoneLogin("13800000702");
        buyVip();
        item(a, 0).itemView.performClick();
        toast("PDF文件压缩完成");
        try (PDDocument d = PDDocument.load(output("pdf"))) {
            // The Im1 image in the output must have the same length as the original picture
            // re-encoded as JPEG at quality 0.6.
            assertEquals(JPEGFactory.createFromImage(d, picture, 0.6f).getCOSObject().getLength(),
                    d.getPage(0).getResources().getXObject(COSName.getPDFName("Im1")).getCOSObject().getLength());
        }
        clickInDialog("分享PDF文件");
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());
        // Row 1 holds the 9-byte file of zeros, which ends in the failure toast.
        item(a, 1).itemView.performClick();
        toast("PDF文件压缩失败，请重试！");
        // Deleting the earlier output lets the next run leave exactly one file for the count
        // below.
        assertTrue(output("pdf").delete());
        List<Throwable> errors = new ArrayList<>();
        // Errors that reach RxJava's global handler are collected; destroying the screen
        // mid-compression must add none.
        RxJavaPlugins.setErrorHandler(errors::add);
        item(a, 0).itemView.performClick();
        // The screen is destroyed while compression runs, yet the job still writes its single
        // output file.
        screen.pause().stop().destroy();
        waitFor(() -> AppUtils.getOutputDir().listFiles().length == 1);
        // The sleep and the idle give any late callback time to run before the error handler is
        // reset.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        RxJavaPlugins.reset();
        assertEquals(List.of(), errors);
    }

    @Test
    public void convertsPdfToWordForVip() throws Exception {
        phoneLogin("13800000703");
        buyVip();
        // The user is already VIP here, so the first tap converts at once.
        SearchFileActivity a = open("pdf_to_word", file("bad.pdf", 9), samplePdf());
        assertEquals("PDF转Word", a.titleView.getText().toString());
        item(a, 0).itemView.performClick();
        toast("PDF转Word完成");
        // The Word output is checked only for the text on the sample's second page.
        assertTrue(new String(Files.readAllBytes(output("doc").toPath())).contains("Hello PDF"));
        clickInDialog("打开Word文件");
        assertEquals("application/msword", nextStarted().getType());
        item(a, 1).itemView.performClick();
        toast("PDF文件转换失败，请重试！");
    }

    private Intent type(String type) {
        // The type extra picks the tool: "compress" or "pdf_to_word", which also sets the screen
        // title.
        return new Intent(app, SearchFileActivity.class).putExtra("type", type);
    }

    private SearchFileActivity open(String type, String... files) {
        Media.files = files;
        Robolectric.setupContentProvider(Media.class, "media");
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        screen = Robolectric.buildActivity(SearchFileActivity.class, type(type)).setup();
        SearchFileActivity a = screen.get();
        // A filled first tab means the provider query and the split into tabs have finished.
        waitFor(() -> !a.fragments.get(0).files.isEmpty());
        return a;
    }

    private String file(String name, int length) throws Exception {
        // Creates a zero-filled file of the given length under the files directory, making
        // subfolders as needed.
        File f = new File(app.getFilesDir(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[length]);
        // A fixed modification time keeps the date column stable.
        f.setLastModified(1709640000000L);
        return f.getPath();
    }

    private String samplePdf() throws Exception {
        // The picture is kept in a field so compressesPdfForVip can re-encode it for comparison.
        picture = BitmapFactory.decodeFile(textImage("t.jpg", "Picture").getPath());
        String path = app.getFilesDir() + "/s.pdf";
        try (PDDocument d = new PDDocument()) {
            PDPage page = new PDPage();
            d.addPage(page);
            try (PDPageContentStream c = new PDPageContentStream(d, page)) {
                // Page one holds the picture as a lossless image, and page two holds the text
                // Hello PDF.
                c.drawImage(LosslessFactory.createFromImage(d, picture), 0, 0);
            }
            d.addPage(page = new PDPage());
            try (PDPageContentStream c = new PDPageContentStream(d, page)) {
                c.beginText();
                c.setFont(PDType1Font.HELVETICA, 12);
                c.newLineAtOffset(50, 700);
                c.showText("Hello PDF");
                c.endText();
            }
            d.save(path);
        }
        return path;
    }

    private static File output(String ext) {
        // Exactly one output file must exist. Its name is s, then 14 digits, then the extension.
        File[] files = AppUtils.getOutputDir().listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("s\\d{14}\\." + ext));
        return files[0];
    }

    private static void toast(String text) {
        // Waits until the latest toast has this text, since compression and conversion finish in
        // the background.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static FileViewHolder item(SearchFileActivity a, int i) {
        // Running 300 ms of main-looper time lets the list lay out before the holder at i is
        // looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        RecyclerView list = a.fragments.get(0).getView().findViewById(R.id.recyclerview);
        return (FileViewHolder) list.findViewHolderForAdapterPosition(i);
    }

    private static String row(SearchFileActivity a, int i) {
        FileViewHolder h = item(a, i);
        return h.nameView.getText() + " " + h.sizeView.getText() + " " + h.dateView.getText();
    }
}
