/*
 * Drives CaptureActivity and EditActivity the way a user would, on the AppTest base that starts
 * the app and its back-end services. Pictures come from textImage and reach CaptureActivity
 * through pick, which hands over a gallery result by calling onActivityResult directly. One test
 * runs with no camera device and another registers a back camera through the camera shadows. The
 * ID-card and editor tests log in and buy VIP midway, so the same action is shown refused and then
 * allowed.
 */
package com.tencent.app.ocr;

import static android.hardware.camera2.CameraCharacteristics.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;
import android.view.View;
import android.widget.Gallery;

import androidx.camera.core.TorchState;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.PictureSelectorActivity;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.tencent.app.ocr.ui.*;
import com.tom_roush.pdfbox.pdmodel.PDDocument;

import org.junit.Test;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.ocr.common.core.util.AppUtils;

/** Capture (with and without a camera device), the ID card flow and the editor. */
public class CaptureEditTest extends AppTest {
    /**
     * Camera plus both storage permissions; the first test denies all three and later grants them
     * so CaptureActivity gets past its request.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Opens capture with an index and type 1 in the intent; in these tests index 0 starts on the
     * tabbed capture screen, 1 is used for the torch, and 6 starts the ID-card panels.
     */
    private CaptureActivity capture(int index) {
        return start(CaptureActivity.class, new Intent(app, CaptureActivity.class).putExtra("index", index).putExtra("type", 1));
    }

    /** The gallery picker's answer, as it delivers it on Android 10 and later (path a content URI). */
    private static void pick(CaptureActivity capture, File file) {
        LocalMedia media = new LocalMedia();
        // The path is a content URI while realPath names the actual file, so the activity is given
        // both forms at once.
        media.setPath("content://media/external/images/media/" + file.getName());
        media.setRealPath(file.getPath());
        media.setMimeType("image/jpeg");
        // Skips the picker screen and passes the selector's own result intent, with CHOOSE_REQUEST
        // and RESULT_OK selecting the picked-image handling.
        capture.onActivityResult(PictureConfig.CHOOSE_REQUEST, Activity.RESULT_OK, PictureSelector.putIntentResult(new ArrayList<>(List.of(media))));
    }

    /**
     * Class name of the next started activity; if none was started, nextStarted returns null and
     * this throws NullPointerException.
     */
    private static String started() {
        return nextStarted().getComponent().getClassName();
    }

    /**
     * The bitmap the crop view currently shows, read to check sizes after rotating.
     */
    private static Bitmap shown(EditActivity edit) {
        return ((BitmapDrawable) edit.cropView.getDrawable()).getBitmap();
    }

    @Test
    public void captureFollowsModesAndOpensPickedPictureInEditor() throws Exception {
        CaptureActivity denied = capture(0);
        ShadowActivity.PermissionsRequest request = shadowOf(denied).getLastRequestedPermission();
        // -1 is PERMISSION_DENIED for each of the three requested permissions.
        denied.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, -1, -1});
        assertEquals("未授权权限，部分功能不能使用", ShadowToast.getTextOfLatestToast());
        // Denial stops before the camera provider is requested, so the future stays null.
        assertNull(denied.cameraProviderFuture);

        shadowOf(app).grantPermissions(PERMISSIONS);
        // Drops intents from the denied run so the nextStarted checks below see only this run's
        // starts.
        shadowOf(app).clearNextStartedActivities();
        CaptureActivity capture = capture(0);
        waitFor(() -> capture.cameraProvider != null);
        // With no camera device, the provider becomes ready but nothing is bound.
        assertNull(capture.camera);
        capture.findViewById(R.id.light).performClick();
        capture.findViewById(R.id.capture).performClick();
        // Without a bound camera, the light and shutter buttons change nothing and open no editor.
        assertFalse(capture.torchOn);
        assertNull(nextStarted());
        // Index 0 opens on the second tab; the next line clicks the tab labelled 印刷体 through its
        // text view's grandparent, which is the view that takes the click.
        assertEquals(1, capture.tabLayout.getCurrentTab());
        ((View) find(capture.tabLayout, "印刷体").getParent().getParent()).performClick();
        File picture = textImage("page.jpg", "Hello world");
        // The size is kept to prove afterwards that picking copies the picture and leaves the
        // original unchanged.
        long size = picture.length();
        Gallery strip = capture.findViewById(R.id.galleryView);
        // Expected type extra for each strip position: 0 is accurate, 1 to 3 share
        // doc_analysis_office, 4 is form and 5 is pictrans.
        String[] types = {"accurate", "doc_analysis_office", "doc_analysis_office", "doc_analysis_office", "form", "pictrans"};
        for (int mode = 0; mode < types.length; mode++) {
            strip.setSelection(mode);
            int expected = mode;
            // The mode follows the selection only once the event is processed, so wait for it;
            // expected is a final copy so the lambda can capture it.
            waitFor(() -> capture.mode == expected);
            // The tab bar is visible only in mode 0 and hidden in every other mode.
            assertEquals(mode == 0, capture.tabLayout.getVisibility() == View.VISIBLE);
            pick(capture, picture);
            Intent edit = nextStarted();
            assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
            assertEquals(types[mode], edit.getStringExtra("type"));
            File copy = new File(edit.getStringExtra("path"));
            assertEquals(AppUtils.getImageDir(), copy.getParentFile());
            // Each pick yields a copy in the app image folder that is still 1000 pixels wide, as
            // textImage drew it.
            assertEquals(1000, BitmapFactory.decodeFile(copy.getPath()).getWidth());
        }
        // The source file keeps its original size after all six picks.
        assertEquals(size, picture.length());
    }

    @Test
    public void cameraIsBoundWhereOneExistsAndTorchToggles() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics camera = shadowOf(characteristics);
        // One back-facing camera with a flash unit and 320x240 outputs is enough for CameraX to
        // bind.
        camera.set(LENS_FACING, LENS_FACING_BACK);
        camera.set(SENSOR_ORIENTATION, 90);
        camera.set(INFO_SUPPORTED_HARDWARE_LEVEL, INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        camera.set(FLASH_INFO_AVAILABLE, true);
        camera.set(SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x22, new Size(320, 240)).addOutputSize(0x21, new Size(320, 240)).build());
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", characteristics);
        shadowOf(app).grantPermissions(PERMISSIONS);
        CaptureActivity capture = capture(1);
        // With a camera present, the provider binds one, unlike the earlier test where camera
        // stays null.
        waitFor(() -> capture.camera != null);
        capture.findViewById(R.id.light).performClick();
        // Torch state changes arrive asynchronously, so each click is followed by a wait for the
        // new state.
        waitFor(() -> capture.camera.getCameraInfo().getTorchState().getValue() == TorchState.ON);
        capture.findViewById(R.id.light).performClick();
        waitFor(() -> capture.camera.getCameraInfo().getTorchState().getValue() == TorchState.OFF);
    }

    @Test
    public void idCardNeedsVipThenMakesPdfOfBothCards() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        CaptureActivity capture = capture(6);
        // waitFor idles the looper until the first ID-card panel is shown.
        waitFor(() -> capture.findViewById(R.id.idcardFirst).isShown());
        capture.findViewById(R.id.gallery).performClick();
        // Without VIP, the gallery button shows only the open-VIP tip and starts nothing.
        assertEquals(app.getString(R.string.open_vip_tip), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        phoneLogin("13800000006");
        buyVip();
        // Login and purchase both start activities; clearing them keeps those starts out of the
        // checks below.
        shadowOf(app).clearNextStartedActivities();
        pick(capture, textImage("early.jpg", "PICKED BEFORE THE START"));
        // A picture picked before the start button is pressed is ignored: no loading dialog
        // appears.
        assertNull(capture.loadingDialog);
        capture.findViewById(R.id.makeIdcard).performClick();
        assertTrue(capture.findViewById(R.id.idcardFont).isShown());
        capture.findViewById(R.id.gallery).performClick();
        // With VIP, the gallery button now opens the picker.
        assertEquals(PictureSelectorActivity.class.getName(), started());
        pick(capture, textImage("front.jpg", "FRONT SIDE OF THE CARD"));
        // The front picture moves the panel on to the back side.
        assertTrue(capture.findViewById(R.id.idcardBack).isShown());
        pick(capture, textImage("back.jpg", "BACK SIDE OF THE CARD"));
        // waitFor idles the looper until the options dialog exists, which happens after the back
        // picture is handled.
        waitFor(() -> capture.optionsDialog != null);
        clickInDialog("打开文件");
        Intent open = nextStarted();
        assertEquals("application/pdf", open.getType());
        // substring(7) drops the first seven characters of the URI path, leaving a path relative
        // to the files folder.
        File pdf = new File(app.getFilesDir(), open.getData().getPath().substring(7));
        assertEquals(AppUtils.getPdfDir(), pdf.getParentFile());
        try (PDDocument document = PDDocument.load(pdf)) {
            assertEquals(2, document.getNumberOfPages());
            // The first page is narrower than 1000 points, below the 1000-pixel width of the
            // pictures.
            assertTrue(document.getPage(0).getMediaBox().getWidth() < 1000);
        }
        // When the PDF is done, the flow returns to the first panel, ready for another card.
        assertTrue(capture.findViewById(R.id.idcardFirst).isShown());

        capture.findViewById(R.id.makeIdcard).performClick();
        // textImage with no lines draws a blank 1000x80 picture, since the height is 120 * 0 + 80.
        pick(capture, textImage("blank.jpg"));
        pick(capture, textImage("blank.jpg"));
        waitFor(() -> "身份证照片不清晰，请重新拍照".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void editorRotatesCropsAndScansBehindVip() throws Exception {
        File picture = textImage("edit.jpg", "Hello world");
        Intent intent = new Intent(app, EditActivity.class).putExtra("path", picture.getPath());
        EditActivity edit = start(EditActivity.class, new Intent(intent).putExtra("type", "accurate"));
        // One line gives a 1000x200 picture (120 + 80 high), so the shown bitmap starts 1000 wide.
        assertEquals(1000, shown(edit).getWidth());
        edit.findViewById(R.id.rightRotate).performClick();
        // A right quarter turn swaps the sides: 1000x200 becomes 200x1000.
        assertEquals(200, shown(edit).getWidth());
        edit.findViewById(R.id.leftRotate).performClick();
        edit.findViewById(R.id.leftRotate).performClick();
        // Left twice after right: 200x1000 goes to 1000x200, then back to 200x1000, so the height
        // is 1000.
        assertEquals(1000, shown(edit).getHeight());
        edit.findViewById(R.id.auto).performClick();
        // Auto crop over the 200x1000 picture keeps the full height of 1000.
        assertEquals(1000, edit.cropView.crop().getHeight());
        edit.findViewById(R.id.scan).performClick();
        // Without VIP, scan shows the tip, opens the purchase screen and keeps the editor open.
        assertEquals(app.getString(R.string.open_vip_tip), ShadowToast.getTextOfLatestToast());
        assertEquals(OpenVipActivity.class.getName(), started());
        assertFalse(edit.isFinishing());

        phoneLogin("13800000016");
        buyVip();
        shadowOf(app).clearNextStartedActivities();
        edit.findViewById(R.id.scan).performClick();
        // With VIP, scan finishes the editor and opens the word result screen with the same type.
        assertTrue(edit.isFinishing());
        Intent result = nextStarted();
        assertEquals(WordResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("accurate", result.getStringExtra("type"));
        // The saved picture is 200 wide, the rotated and cropped width.
        assertEquals(200, BitmapFactory.decodeFile(result.getStringExtra("path")).getWidth());

        EditActivity pictrans = start(EditActivity.class, new Intent(intent).putExtra("type", "pictrans"));
        // In pictrans mode, the language panel replaces the title.
        assertTrue(pictrans.findViewById(R.id.pictrans).isShown());
        assertFalse(pictrans.findViewById(R.id.title).isShown());
        pictrans.fromSpinner.setSelection(2);
        pictrans.toSpinner.setSelection(3);
        pictrans.findViewById(R.id.scan).performClick();
        Intent translate = nextStarted();
        assertEquals(WordTranslateActivity.class.getName(), translate.getComponent().getClassName());
        // Spinner positions 2 and 3 arrive as the from and to extras; the 0 default applies only
        // when an extra is missing.
        assertEquals(2, translate.getIntExtra("from", 0));
        assertEquals(3, translate.getIntExtra("to", 0));
    }
}
