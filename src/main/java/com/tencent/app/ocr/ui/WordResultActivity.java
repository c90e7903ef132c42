package com.tencent.app.ocr.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gyf.immersionbar.ImmersionBar;
import com.luck.picture.lib.photoview.PhotoView;
import com.tencent.app.ocr.R;
import com.tencent.app.ocr.TheApplication;
import com.tencent.app.ocr.model.BaiduResult;
import com.tencent.app.ocr.model.DocWords;
import com.tencent.app.ocr.model.TransResult;
import com.tencent.app.ocr.model.TransWord;

import com.dialog.sheet.ActionSheetDialog;
import com.scanner.app.core.api.OcrClient;
import com.scanner.app.core.util.FileUtils;
import com.scanner.app.core.util.PdfUtils;
import com.scanner.app.core.util.StorageUtils;
import com.widget.loading.LoadingDialog;

import d.a.a.a.d.d_2;
import d.a.a.a.d.e_2;
import d.a.a.a.d.g_2;
import d.a.a.a.d.h_2;
import d.a.a.a.d.l;
import d.a.a.a.d.m;

import e.a.a.a.b.b;
import e.a.a.b.i_2;
import e.a.a.b.q;
import e.a.a.b.s;
import e.a.a.e.f_2;

import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Shows the text recognized from one image and lets the user copy, proofread, translate or export
 * it. The "type" extra picks the recognizer and the "path" extra names the image file. Both are
 * read once in onCreate.
 */
public class WordResultActivity extends AppCompatActivity {

    public OcrClient ocrClient = new OcrClient();
    public String recognitionType;
    public String imagePath;
    public EditText resultText;
    public PhotoView photoView;
    public ActionSheetDialog actionDialog;

    /**
     * Joins each entry's word with a trailing newline, so entries "a", "b", "c" give "a\nb\nc\n".
     * A null data list leaves the text field as it was. The loading dialog is hidden before the
     * loop, so it closes even if building the text throws.
     */
    private void showDocAnalysisResult(LoadingDialog loadingDialog, BaiduResult<List<DocWords>> result) throws Throwable {
        loadingDialog.hideLoading();
        if (result.getData() != null) {
            StringBuilder builder = new StringBuilder();
            for (DocWords docWords : result.getData()) {
                builder.append(docWords.getWords().getWord());
                builder.append("\n");
            }
            resultText.setText(builder.toString());
        }
    }

    /**
     * Joins words the same way as showDocAnalysisResult, for the form recognizer's result.
     */
    private void showFormResult(LoadingDialog loadingDialog, BaiduResult<List<DocWords>> result) throws Throwable {
        loadingDialog.hideLoading();
        if (result.getData() != null) {
            StringBuilder builder = new StringBuilder();
            for (DocWords docWords : result.getData()) {
                builder.append(docWords.getWords().getWord());
                builder.append("\n");
            }
            resultText.setText(builder.toString());
        }
    }

    /**
     * Only the source text of each translated word is shown here. The translations themselves are
     * shown by WordTranslateActivity.
     */
    private void showPicTransResult(LoadingDialog loadingDialog, BaiduResult<TransResult> result) throws Throwable {
        loadingDialog.hideLoading();
        if (result.getData() != null) {
            StringBuilder builder = new StringBuilder();
            for (TransWord transWord : result.getData().getWordList()) {
                builder.append(transWord.getSrc());
                builder.append("\n");
            }
            resultText.setText(builder.toString());
        }
    }

    /**
     * The file name is the current time in the formatter's pattern plus ".pdf". Two exports within
     * the same second therefore get the same name.
     */
    private void writePdfFile(SimpleDateFormat formatter, s<File> emitter) throws Throwable {
        File pdfFile = new File(StorageUtils.getExportDir(), formatter.format(new Date()) + ".pdf");
        // The text is read from the field when the write runs, so any proofreading edits are
        // exported.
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

    private void writeTxtFile(SimpleDateFormat formatter, s<File> emitter) throws Throwable {
        File txtFile = new File(StorageUtils.getExportDir(), formatter.format(new Date()) + ".txt");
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
     * The menu is dismissed before the write starts. A successful write opens a second menu with
     * options for the new file, and a failure shows a toast.
     */
    private void exportToPdf(SimpleDateFormat formatter, View v) {
        actionDialog.dismiss();
        q.<File>create(emitter -> writePdfFile(formatter, emitter))
                .observeOn(b.b())
                .subscribeOn(e.a.a.k.a.b())
                .subscribe(
                        pdfFile -> onPdfWritten(pdfFile),
                        err -> onPdfError(err));
    }

    /**
     * Same flow as exportToPdf, but writes plain text and uses the "text/plain" type.
     */
    private void exportToTxt(SimpleDateFormat formatter, View v) {
        actionDialog.dismiss();
        q.<File>create(emitter -> writeTxtFile(formatter, emitter))
                .observeOn(b.b())
                .subscribeOn(e.a.a.k.a.b())
                .subscribe(
                        txtFile -> onTxtWritten(txtFile),
                        err -> onTxtError(err));
    }

    private void shareFile(File file, String fileType, View v) {
        actionDialog.dismiss();
        FileUtils.share(WordResultActivity.this, file, fileType);
    }

    private void openFile(File file, String fileType, View v) {
        actionDialog.dismiss();
        FileUtils.open(WordResultActivity.this, file, fileType);
    }

    /**
     * The new dialog replaces actionDialog. Its open and share items therefore dismiss this
     * dialog, not the export menu that led here.
     */
    public final void showFileOptions(File file, String fileType) {
        ActionSheetDialog.Builder dialogBuilder = new ActionSheetDialog.Builder(this);
        dialogBuilder.addItem("打开文件", v -> openFile(file, fileType, v));
        dialogBuilder.addItem("分享文件", v -> shareFile(file, fileType, v));
        actionDialog = dialogBuilder.build();
        actionDialog.show();
    }

    /**
     * Starts the recognizer chosen by recognitionType. The loading dialog stays up until that
     * branch's success or error callback hides it. recognitionType must not be null, because a
     * switch on a null String throws. A type matching no case starts no request and leaves the
     * dialog showing.
     */
    public final void startRecognition() {
        LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.showLoading();
        i_2 observable;
        f_2<BaiduResult> consumer;
        f_2<Throwable> errConsumer;
        switch (recognitionType) {
            case "accurate":
                d_2 request = new d_2();
                request.e(true);
                request.f(new File(imagePath));
                d.a.a.a.a.d(this).k(request, new d.a.a.a.b<e_2>() {
                    @Override
                    public void a(d.a.a.a.c.a e) {
                        e.printStackTrace();
                        loadingDialog.hideLoading();
                    }

                    @Override
                    public void b(e_2 result) {
                        // Each item from result.d() is cast to l before its text is taken. An item
                        // of any other type throws ClassCastException.
                        Log.d("recognize", "recognizeAccurate::" + result.a());
                        loadingDialog.hideLoading();
                        StringBuilder builder = new StringBuilder();
                        for (m wordSimple : result.d()) {
                            builder.append(((l) wordSimple).a());
                            builder.append("\n");
                        }
                        WordResultActivity.getResultText(WordResultActivity.this).setText(builder.toString());
                    }
                });
                break;
            case "doc_analysis_office":
                observable = ocrClient.analyzeOfficeDocument(
                        imagePath).y(e.a.a.k.a.b()).m(b.b());
                consumer = (BaiduResult result) -> showDocAnalysisResult(loadingDialog, result);
                errConsumer = (Throwable err) -> {
                    loadingDialog.hideLoading();
                    err.printStackTrace();
                };
                observable.u(consumer, errConsumer);
                break;
            case "form":
                observable = ocrClient.recognizeForm(imagePath).y(e.a.a.k.a.b()).m(b.b());
                consumer = (BaiduResult result) -> showFormResult(loadingDialog, result);
                errConsumer = (Throwable err) -> {
                    loadingDialog.hideLoading();
                    err.printStackTrace();
                };
                observable.u(consumer, errConsumer);
                break;
            case "handwriting":
                g_2 request2 = new g_2();
                request2.e("detect_direction", "true");
                request2.d(new File(imagePath));
                d.a.a.a.a.d(this).m(request2, new d.a.a.a.b<h_2>() {
                    @Override
                    public void a(d.a.a.a.c.a e) {
                        loadingDialog.hideLoading();
                    }

                    @Override
                    public void b(h_2 result) {
                        loadingDialog.hideLoading();
                        Log.d("recognize", "recognizeHandwriting::" + result.a());
                        // The raw response string is parsed again with Gson. The anonymous
                        // TypeToken subclass keeps the generic element type that erasure would
                        // otherwise drop. A null data list leaves the text field unchanged.
                        Type jsonType = new TypeToken<BaiduResult<List<l>>>() {
                        }.getType();
                        BaiduResult<List<l>> resultBean = new Gson().fromJson(result.a(), jsonType);
                        if (resultBean.getData() != null) {
                            StringBuilder builder = new StringBuilder();
                            for (l wordSimple : resultBean.getData()) {
                                builder.append(wordSimple.a());
                                builder.append("\n");
                            }
                            WordResultActivity.getResultText(WordResultActivity.this).setText(builder.toString());
                        }
                    }
                });
                break;
            case "pictrans":
                // Empty from and to values are sent here. The language choice is made later in
                // WordTranslateActivity.
                observable = ocrClient.translatePicture(
                        "", "", imagePath).y(e.a.a.k.a.b()).m(b.b());
                consumer = (BaiduResult result) -> showPicTransResult(loadingDialog, result);
                errConsumer = (Throwable err) -> {
                    loadingDialog.hideLoading();
                    err.printStackTrace();
                };
                observable.u(consumer, errConsumer);
                break;
        }
    }

    /**
     * Must run after setContentView so the views exist. decodeFile returns null for a missing or
     * undecodable file, and the view then shows no image.
     */
    public final void initViews() {
        resultText = findViewById(R.id.text);
        photoView = findViewById(R.id.pic);
        photoView.setScaleType(ImageView.ScaleType.CENTER);
        photoView.setImageBitmap(BitmapFactory.decodeFile(imagePath));
    }

    // Lets the anonymous recognition listeners reach the result field.
    public static EditText getResultText(WordResultActivity that) {
        return that.resultText;
    }

    public void goHome(View view) {
        TheApplication.finishOtherActivities();
    }

    public void onCopyClick(View v) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("识别结果", resultText.getText().toString());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this).statusBarDarkFont(true).fitsSystemWindows(true).init();
        // These extras are read before initViews and startRecognition, which both use them.
        recognitionType = getIntent().getStringExtra("type");
        imagePath = getIntent().getStringExtra("path");
        setContentView(R.layout.activity_word_result);
        findViewById(R.id.back).setOnClickListener(v -> onBackClick(v));
        initViews();
        startRecognition();
    }

    /**
     * One formatter is shared by both menu items, so the PDF and TXT names follow the same
     * pattern.
     */
    public void onSaveBlackClick(View v) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
        ActionSheetDialog.Builder dialogBuilder = new ActionSheetDialog.Builder(this);
        dialogBuilder.addItem("导出为PDF文件", v1 -> exportToPdf(formatter, v1));
        dialogBuilder.addItem("导出为TXT文件", v1 -> exportToTxt(formatter, v1));
        actionDialog = dialogBuilder.build();
        actionDialog.show();
    }

    /**
     * Sends the current, possibly proofread, text under "resultWord". No "type" extra is set, so
     * the target uses its text-translation path.
     */
    public void onTranslateClick(View v) {
        Intent intent = new Intent(this, WordTranslateActivity.class);
        intent.putExtra("resultWord", resultText.getText().toString());
        startActivity(intent);
    }

    // The tag toggles proofreading mode; the source image is shown while proofreading.
    public void onUnselModifyClick(View v) {
        // The tag must parse as an integer, so the view needs a starting tag; a null tag becomes
        // "null" and throws NumberFormatException. Any non-zero tag is treated as on and switches
        // to 0.
        int tag = Integer.parseInt(String.valueOf(v.getTag()));
        tag = tag == 0 ? 1 : 0;
        ((TextView) v).setText(tag == 0 ? "校对" : "取消校对");
        v.setTag(tag);
        photoView.setVisibility(tag == 0 ? View.GONE : View.VISIBLE);
    }

}
