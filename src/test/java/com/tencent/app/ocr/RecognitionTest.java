/*
 * Tests that run the recognition, translation and export screens under Robolectric and check what
 * each one shows, copies, starts or writes. Each test builds a picture of two text lines with
 * textImage, opens a screen with extras, and uses waitFor to wait for the background work to
 * finish. It then checks the screen's fields, the clipboard, the next started intent, exported
 * files or the latest toast. The helpers clip and export are used by several tests, and export
 * follows the same menu, sheet and intent path for both the result and the translate screens.
 */
package com.tencent.app.ocr;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.app.ocr.ui.*;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import app.ocr.common.core.util.AppUtils;
import app.scanner.common.core.util.AppSettings;

/** Recognition, export, translation and general recognition, each from its picture or text to the screen. */
public class RecognitionTest extends AppTest {
    /**
     * Expected text recognised from the two-line pictures: each line ends with a newline, the last
     * one included, so the assertions also match the trailing "\n".
     */
    private static final String TEXT = "Hello world\nGood morning\n";

    private String clip() {
        // Reads the first item of the primary clip, which throws NullPointerException if nothing
        // has been copied yet, so call it only after a copy click.
        return app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Exports through the menu item, then hands the file on through the sheet's item; returns the file. */
    private File export(Activity screen, int button, String item, String handOn, String mime) {
        screen.findViewById(button).performClick();
        clickInDialog(item);
        // The hand-on item is not in the latest dialog right after the format is chosen, so the
        // test polls until it appears before clicking it.
        waitFor(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), handOn) != null);
        clickInDialog(handOn);
        Intent intent = nextStarted();
        // Sharing may arrive wrapped in a chooser intent, so the test unwraps it to check the type
        // and uri of the inner intent.
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(mime, intent.getType());
        // Opening a file carries the uri as data, while sharing puts it in EXTRA_STREAM, so either
        // one is accepted.
        Uri uri = intent.getData() != null ? intent.getData() : intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // Drops the first seven characters of the uri path and resolves the rest under
        // getFilesDir(); the next assertion checks that this lands in the export folder.
        File file = new File(app.getFilesDir(), uri.getPath().substring(7));
        assertEquals(AppUtils.getExportDir(), file.getParentFile());
        return file;
    }

    @Test
    public void recognizesEachTypeAndActsOnTheText() throws Exception {
        Activity first = start(MainActivity.class);
        File picture = textImage("text.jpg", "Hello world", "Good morning");
        WordResultActivity result = null;
        // Each type opens a fresh result screen on the same picture, passes the type as the
        // assertion message so a failure names it, and keeps the last screen for the actions that
        // follow.
        for (String type : new String[]{"accurate", "handwriting", "doc_analysis_office", "form", "pictrans"}) {
            WordResultActivity screen = start(WordResultActivity.class, new Intent(app, WordResultActivity.class)
                    .putExtra("type", type).putExtra("path", picture.getPath()));
            waitFor(() -> screen.resultText.length() > 0);
            assertEquals(type, TEXT, screen.resultText.getText().toString());
            // After the text appears, the latest dialog must be closed, so a progress dialog that
            // stays open fails the test.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            result = screen;
        }
        // Replacing the recognised text shows that copy and translate act on the edited field, not
        // on the text recognised earlier.
        result.resultText.setText("Good night");
        result.findViewById(R.id.copy).performClick();
        assertEquals("Good night", clip());
        TextView proofread = result.findViewById(R.id.proofread);
        // Proofreading toggles: the first click shows the photo and changes the label to the
        // cancel wording, and the second click hides the photo and restores the label.
        proofread.performClick();
        assertTrue(result.photoView.isShown());
        assertEquals("取消校对", proofread.getText().toString());
        proofread.performClick();
        assertFalse(result.photoView.isShown());
        assertEquals("校对", proofread.getText().toString());
        result.findViewById(R.id.translate).performClick();
        Intent translate = nextStarted();
        assertEquals(WordTranslateActivity.class.getName(), translate.getComponent().getClassName());
        assertEquals("Good night", translate.getStringExtra("resultWord"));
        result.findViewById(R.id.home).performClick();
        // Home finishes only the result screen; the MainActivity started first stays open.
        assertTrue(result.isFinishing());
        assertFalse(first.isFinishing());
    }

    @Test
    public void exportsCurrentTextAsPdfOrTxtAndHandsItOn() throws Exception {
        WordResultActivity result = start(WordResultActivity.class,
                new Intent(app, WordResultActivity.class).putExtra("resultWord", "text"));
        // The screen was opened with "text", but the export must use the field's current content,
        // and the mixed Chinese and Latin text must come back out of both the PDF and the TXT.
        result.resultText.setText("你好 world");
        File pdf = export(result, R.id.export, "导出为PDF文件", "分享文件", "application/pdf");
        try (PDDocument document = PDDocument.load(pdf)) {
            assertEquals("你好 world", new PDFTextStripper().getText(document).trim());
        }
        File txt = export(result, R.id.export, "导出为TXT文件", "打开文件", "text/plain");
        assertEquals("你好 world", Files.readString(txt.toPath()));

        WordTranslateActivity translate = start(WordTranslateActivity.class);
        translate.originalText.setText("Hello");
        translate.resultText.setText("你好");
        txt = export(translate, R.id.resultExport, "导出为TXT文件", "打开文件", "text/plain");
        assertEquals("你好", Files.readString(txt.toPath()));
        File folder = AppUtils.getExportDir();
        // Empties and deletes the export folder, then creates a plain file under its name, so no
        // export can write there; both screens must then show their failure toasts.
        for (File file : folder.listFiles()) {
            assertTrue(file.delete());
        }
        assertTrue(folder.delete() && folder.createNewFile());
        translate.findViewById(R.id.resultExport).performClick();
        clickInDialog("导出为PDF文件");
        waitFor(() -> "导出PDF文件失败，请重试！".equals(ShadowToast.getTextOfLatestToast()));
        result.findViewById(R.id.export).performClick();
        clickInDialog("导出为TXT文件");
        waitFor(() -> "导出TXT文件失败，请重试！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void translatesPictureOnOpenAndTypedTextOnClick() throws Exception {
        File picture = textImage("trans.jpg", "Hello world", "Good morning");
        waitFor(() -> AppSettings.getAccessToken() != null);
        // from and to are spinner positions, and the assertions below check that the screen
        // selected them from the extras.
        WordTranslateActivity pictrans = start(WordTranslateActivity.class, new Intent(app, WordTranslateActivity.class)
                .putExtra("type", "pictrans").putExtra("path", picture.getPath()).putExtra("from", 2).putExtra("to", 3));
        waitFor(() -> pictrans.resultText.length() > 0);
        assertEquals(2, pictrans.fromSpinner.getSelectedItemPosition());
        assertEquals(3, pictrans.toSpinner.getSelectedItemPosition());
        assertEquals(TEXT, pictrans.originalText.getText().toString());
        // Each recognised line is translated on its own and keeps its trailing newline.
        assertEquals("[kor] Hello world\n[kor] Good morning\n", pictrans.resultText.getText().toString());
        pictrans.findViewById(R.id.originalCopy).performClick();
        assertEquals(TEXT, clip());
        pictrans.findViewById(R.id.resultCopy).performClick();
        assertEquals(pictrans.resultText.getText().toString(), clip());

        WordTranslateActivity text = start(WordTranslateActivity.class,
                new Intent(app, WordTranslateActivity.class).putExtra("resultWord", "Good night\nSee you"));
        // For typed text nothing is translated until the translate button is clicked, and the
        // original text stays as it was passed in.
        text.toSpinner.setSelection(1);
        text.findViewById(R.id.translate).performClick();
        waitFor(() -> text.resultText.length() > 0);
        assertEquals("Good night\nSee you", text.originalText.getText().toString());
        assertEquals("[en] Good night\n[en] See you\n", text.resultText.getText().toString());
    }

    @Test
    public void generalRecognitionPassesItsTextToTheResultScreen() throws Exception {
        File picture = textImage("general.jpg", "Hello world", "Good morning");
        RecognizeGeneralActivity general = start(RecognizeGeneralActivity.class,
                new Intent(app, RecognizeGeneralActivity.class).putExtra("path", picture.getPath()));
        ImageView shown = general.findViewById(R.id.pic);
        assertEquals(1000, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
        waitFor(() -> general.resultText != null);
        assertEquals(TEXT, general.resultText);
        // Clearing resultText makes the next wait see a new recognition from "again" rather than
        // the old result.
        general.resultText = null;
        general.findViewById(R.id.again).performClick();
        waitFor(() -> general.resultText != null);
        general.findViewById(R.id.word).performClick();
        // Counting the shown dialogs before and after opening the result screen shows that the
        // screen took the text from the intent and opened no new dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        WordResultActivity result = start(WordResultActivity.class, nextStarted());
        assertEquals(TEXT, result.resultText.getText().toString());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // A path to a file that does not exist must end in the recognition failure toast.
        start(RecognizeGeneralActivity.class,
                new Intent(app, RecognizeGeneralActivity.class).putExtra("path", app.getFilesDir() + "/missing.jpg"));
        waitFor(() -> "识别失败，请重试！".equals(ShadowToast.getTextOfLatestToast()));
    }
}
