/*
 * Translates text between languages chosen in two spinners and lets the user copy or export the
 * result. onCreate fills the source box from the resultWord extra. For the pictrans type it also
 * selects the passed spinner positions and translates the picture at the path extra right away.
 * Spinner positions index two resource arrays of language values that are sent to OcrClient, and
 * replies arrive on the main thread to fill one or both boxes. Translation subscriptions are kept
 * in a CompositeDisposable that is disposed in onDestroy. Export writes only the translated text.
 */
package com.tencent.app.ocr.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.ImmersionBar;
import com.tencent.app.ocr.R;
import com.tencent.app.ocr.model.BaiduResult;
import com.tencent.app.ocr.model.TransResult;
import com.tencent.app.ocr.model.TransWord;

import com.dialog.sheet.ActionSheetDialog;
import com.scanner.app.core.api.OcrClient;
import app.ocr.common.core.util.AppUtils;
import app.ocr.common.core.util.FileUtils;
import com.scanner.app.core.util.PdfUtils;
import com.widget.loading.LoadingDialog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class WordTranslateActivity extends AppCompatActivity {

    public OcrClient ocrClient = new OcrClient();
    public Spinner fromSpinner, toSpinner;
    public EditText originalText;
    public EditText resultText;
    /**
     * Only the value pictrans changes behavior: with it, onCreate and onTranslateClick translate
     * the picture at the path extra instead of the typed text.
     */
    public String sourceType;
    /**
     * Holds whichever sheet was built last, the export choice or the open/share sheet; both
     * sheets' item handlers dismiss through it.
     */
    public ActionSheetDialog exportDialog;
    /** Translation requests, disposed when the screen is destroyed. */
    public final CompositeDisposable translations = new CompositeDisposable();

    /**
     * Dismisses the sheet, then hands the file and its MIME type to FileUtils.
     */
    private void shareFile(File file, String fileType, View v) {
        exportDialog.dismiss();
        FileUtils.shareFile(this, file, fileType);
    }

    /**
     * Handles the picture translation reply by writing both the recognized source lines and their
     * translations, so the source box is replaced by what the service read from the picture. Both
     * data and word list are checked; if either is null, both boxes keep their text. Two words
     * give two lines in each box, in the same order.
     */
    private void showTranslateResult(LoadingDialog loadingDialog, BaiduResult<TransResult> result) throws Throwable {
        loadingDialog.dismiss();
        if (result.getData() != null && result.getData().getWordList() != null) {
            List<TransWord> wordList = result.getData().getWordList();
            StringBuilder srcBuilder = new StringBuilder();
            StringBuilder dstBuilder = new StringBuilder();
            for (TransWord word : wordList) {
                srcBuilder.append(word.getSrc());
                srcBuilder.append("\n");
                dstBuilder.append(word.getDst());
                dstBuilder.append("\n");
            }
            originalText.setText(srcBuilder.toString());
            resultText.setText(dstBuilder.toString());
        }
    }

    /**
     * Exports only the translated box, in a file named from the current time in the formatter's
     * pattern, inside the export directory.
     */
    private void writePdfFile(SimpleDateFormat formatter, ObservableEmitter<File> emitter) throws Throwable {
        File pdfFile = new File(AppUtils.getExportDir(), formatter.format(new Date()) + ".pdf");
        PdfUtils.writePdf(pdfFile.getPath(), resultText.getText().toString());
        emitter.onNext(pdfFile);
    }

    private void onPdfWritten(File pdfFile) throws Throwable {
        showFileOptions(pdfFile, "application/pdf");
    }

    private void onPdfError(Throwable err) throws Throwable {
        err.printStackTrace();
        Toast.makeText(this, "导出PDF文件失败，请重试！", Toast.LENGTH_SHORT).show();
    }

    /**
     * TXT counterpart of writePdfFile; an exception here reaches onTxtError through create.
     */
    private void writeTxtFile(SimpleDateFormat formatter, ObservableEmitter<File> emitter) throws Throwable {
        File txtFile = new File(AppUtils.getExportDir(), formatter.format(new Date()) + ".txt");
        FileUtils.writeText(txtFile.getPath(), resultText.getText().toString());
        emitter.onNext(txtFile);
    }

    private void onTxtWritten(File txtFile) throws Throwable {
        showFileOptions(txtFile, "text/plain");
    }

    private void onTxtError(Throwable err) throws Throwable {
        err.printStackTrace();
        Toast.makeText(this, "导出TXT文件失败，请重试！", Toast.LENGTH_SHORT).show();
    }

    private void onBackClick(View v) {
        finish();
    }

    /**
     * subscribeOn runs the write on the IO scheduler, and observeOn brings the file or the error
     * to the main thread for the sheet or the toast.
     */
    private void exportToTxt(SimpleDateFormat formatter, View v) {
        exportDialog.dismiss();
        Observable.<File>create(emitter -> writeTxtFile(formatter, emitter))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        txtFile -> onTxtWritten(txtFile),
                        err -> onTxtError(err));
    }

    private void exportToPdf(SimpleDateFormat formatter, View v) {
        exportDialog.dismiss();
        Observable.<File>create(emitter -> writePdfFile(formatter, emitter))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        pdfFile -> onPdfWritten(pdfFile),
                        err -> onPdfError(err));
    }

    /**
     * Handles the text translation reply; only the result box changes, because the source box
     * already holds the typed text.
     */
    private void showTranslateDst(LoadingDialog loadingDialog, BaiduResult<TransResult> result) throws Throwable {
        loadingDialog.dismiss();
        if (result.getData() != null && result.getData().getWordList() != null) {
            StringBuilder dstBuilder = new StringBuilder();
            for (TransWord word : result.getData().getWordList()) {
                dstBuilder.append(word.getDst());
                dstBuilder.append("\n");
            }
            resultText.setText(dstBuilder.toString());
        }
    }

    private void openFile(File file, String fileType, View v) {
        exportDialog.dismiss();
        FileUtils.openFile(this, file, fileType);
    }

    /**
     * The MIME type is application/pdf or text/plain, depending on which export completed.
     */
    public final void showFileOptions(File file, String fileType) {
        ActionSheetDialog.Builder dialogBuilder = new ActionSheetDialog.Builder(this);
        dialogBuilder.addItem("打开文件", v -> openFile(file, fileType, v));
        dialogBuilder.addItem("分享文件", v -> shareFile(file, fileType, v));
        exportDialog = dialogBuilder.build();
        exportDialog.show();
    }

    /**
     * Shows its own loading dialog for each call. The subscription is added to translations so
     * onDestroy can dispose it, after which neither callback runs.
     */
    public final void translatePicture(String fromValue, String toValue, String picPath) {
        LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        translations.add(ocrClient.translatePicture(
                fromValue, toValue, picPath)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        (BaiduResult<TransResult> result) -> showTranslateResult(loadingDialog, result),
                        (Throwable err) -> onTranslateError(loadingDialog, err)));
    }

    /**
     * Shared by both translation paths; the dialog is dismissed before the toast.
     */
    private void onTranslateError(LoadingDialog loadingDialog, Throwable err) {
        loadingDialog.dismiss();
        err.printStackTrace();
        Toast.makeText(this, "翻译失败，请重试！", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing ends pending translation requests, so a late reply cannot write into the views
        // of a destroyed screen.
        translations.dispose();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this).statusBarDarkFont(true).fitsSystemWindows(true).init();
        sourceType = getIntent().getStringExtra("type");
        setContentView(R.layout.activity_word_translate);
        findViewById(R.id.back).setOnClickListener(v -> onBackClick(v));
        fromSpinner = findViewById(R.id.fromSpinner);
        toSpinner = findViewById(R.id.toSpinner);
        originalText = findViewById(R.id.originalText);
        // Null when the screen opens without text; the box then keeps its layout content.
        String word = getIntent().getStringExtra("resultWord");
        if (word != null) {
            originalText.setText(word);
        }
        resultText = findViewById(R.id.resultText);
        if ("pictrans".equals(sourceType)) {
            // "from" and "to" are spinner positions chosen before the picture was taken
            int from = getIntent().getIntExtra("from", 0);
            int to = getIntent().getIntExtra("to", 0);
            // Selecting the passed positions first means a later tap on translate reuses the same
            // languages.
            fromSpinner.setSelection(from);
            toSpinner.setSelection(to);
            // The arrays must line up with the spinner entries; a missing extra gives position 0
            // and so the first value of each array.
            String[] fromValues = getResources().getStringArray(R.array.trans_value_from);
            String[] toValues = getResources().getStringArray(R.array.trans_value_to);
            String fromValue = fromValues[from];
            String toValue = toValues[to];
            translatePicture(fromValue, toValue, getIntent().getStringExtra("path"));
        }
    }

    public void onOriginalCopyClick(View v) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies the source box, which pictrans replies may have replaced.
        ClipData clip = ClipData.newPlainText("识别结果", originalText.getText().toString());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
    }

    public void onResultCopyClick(View v) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies only the translated box.
        ClipData clip = ClipData.newPlainText("翻译结果", resultText.getText().toString());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
    }

    public void onResultExportClick(View v) {
        // One formatter is shared by both items, and the file name is taken at write time.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
        ActionSheetDialog.Builder dialogBuilder = new ActionSheetDialog.Builder(this);
        dialogBuilder.addItem("导出为PDF文件", v1 -> exportToPdf(formatter, v1));
        dialogBuilder.addItem("导出为TXT文件", v1 -> exportToTxt(formatter, v1));
        exportDialog = dialogBuilder.build();
        exportDialog.show();
    }

    /**
     * Reads the spinner positions on each tap, so changed languages apply to the next request. For
     * pictrans the picture is sent again and both boxes are refilled; otherwise the source box's
     * current text is sent and only the result box changes.
     */
    public void onTranslateClick(View v) {
        String fromValue = getResources().getStringArray(R.array.trans_value_from)[fromSpinner.getSelectedItemPosition()];
        String toValue = getResources().getStringArray(R.array.trans_value_to)[toSpinner.getSelectedItemPosition()];
        if ("pictrans".equals(sourceType)) {
            translatePicture(fromValue, toValue, getIntent().getStringExtra("path"));
        } else {
            LoadingDialog loadingDialog = new LoadingDialog(this);
            loadingDialog.show();
            translations.add(ocrClient.translateText(
                    fromValue, toValue, originalText.getText().toString())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            (BaiduResult<TransResult> result) -> showTranslateDst(loadingDialog, result),
                            (Throwable err) -> onTranslateError(loadingDialog, err)));
        }
    }

}
