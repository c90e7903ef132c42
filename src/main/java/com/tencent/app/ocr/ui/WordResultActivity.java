/*
 * Shows the text recognized from one image and lets the user proofread, copy, export or translate
 * it. onCreate reads the type and path extras, shows the image, and fills the text box from any
 * passed text. When a type is given, startRecognition sends the image either through the OCR SDK's
 * callback API or through OcrClient's Rx streams. Every branch dismisses the one loading dialog it
 * was given and writes one line per recognized item into resultText. Export writes a file on an IO
 * thread, then offers open or share actions; both sheets are held in the actionDialog field.
 */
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
import app.ocr.common.core.util.AppUtils;
import app.ocr.common.core.util.FileUtils;
import com.scanner.app.core.util.PdfUtils;
import com.widget.loading.LoadingDialog;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.GeneralParams;
import com.baidu.ocr.sdk.model.GeneralResult;
import com.baidu.ocr.sdk.model.OcrRequestParams;
import com.baidu.ocr.sdk.model.OcrResponseResult;
import com.baidu.ocr.sdk.model.Word;
import com.baidu.ocr.sdk.model.WordSimple;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class WordResultActivity extends AppCompatActivity {

    /**
     * Serves the document analysis, form and picture translation cases; the accurate and
     * handwriting cases call the OCR SDK singleton instead.
     */
    public OcrClient ocrClient = new OcrClient();
    /**
     * Chooses the branch in startRecognition from accurate, doc_analysis_office, form, handwriting
     * or pictrans; when null, no recognition is started.
     */
    public String recognitionType;
    public String imagePath;
    public EditText resultText;
    public PhotoView photoView;
    /**
     * Holds whichever action sheet was built last, either the export choice sheet or the
     * open/share sheet; item handlers dismiss through this field, so the sheet that fires must be
     * the one assigned most recently.
     */
    public ActionSheetDialog actionDialog;

    /**
     * Runs on the main thread after the Rx request. The dialog is dismissed before the null check,
     * so it closes even when data is null, and the text box then keeps its current text. Each
     * entry adds its word plus a newline, so two entries give two lines.
     */
    private void showDocAnalysisResult(LoadingDialog loadingDialog, BaiduResult<List<DocWords>> result) throws Throwable {
        loadingDialog.dismiss();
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
     * Builds the text exactly as the document analysis result does: one line per entry's word, and
     * nothing is written when data is null.
     */
    private void showFormResult(LoadingDialog loadingDialog, BaiduResult<List<DocWords>> result) throws Throwable {
        loadingDialog.dismiss();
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
     * Writes only the source side of each translated word, one per line; the translated side is
     * not shown on this screen.
     */
    private void showPicTransResult(LoadingDialog loadingDialog, BaiduResult<TransResult> result) throws Throwable {
        loadingDialog.dismiss();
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
     * Runs inside Observable.create on the IO scheduler. The file sits in the export directory and
     * is named from the current time in the formatter's pattern plus .pdf. An exception thrown
     * here is routed by create to onPdfError instead of onNext.
     */
    private void writePdfFile(SimpleDateFormat formatter, ObservableEmitter<File> emitter) throws Throwable {
        File pdfFile = new File(AppUtils.getExportDir(), formatter.format(new Date()) + ".pdf");
        PdfUtils.writePdf(pdfFile.getPath(), resultText.getText().toString());
        emitter.onNext(pdfFile);
    }

    /**
     * Delivered on the main thread, which the action sheet needs.
     */
    private void onPdfWritten(File pdfFile) throws Throwable {
        showFileOptions(pdfFile, "application/pdf");
    }

    private void onPdfError(Throwable err) throws Throwable {
        err.printStackTrace();
        Toast.makeText(this, "导出PDF文件失败，请重试！", Toast.LENGTH_SHORT).show();
    }

    /**
     * Same flow as writePdfFile, but it writes the box's raw text to a .txt file.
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

    /**
     * Shared error path for every recognition branch, SDK or Rx; the dialog is dismissed before
     * the toast so the screen can be used again.
     */
    private void onRecognitionError(LoadingDialog loadingDialog, Throwable err) {
        loadingDialog.dismiss();
        err.printStackTrace();
        Toast.makeText(this, "识别失败，请重试！", Toast.LENGTH_SHORT).show();
    }

    private void onBackClick(View v) {
        finish();
    }

    /**
     * The choice sheet is dismissed first because showFileOptions later replaces actionDialog with
     * the open/share sheet. subscribeOn runs the create lambda on the IO scheduler, and observeOn
     * delivers the file or the error on the main thread, whatever their order in the chain.
     */
    private void exportToPdf(SimpleDateFormat formatter, View v) {
        actionDialog.dismiss();
        Observable.<File>create(emitter -> writePdfFile(formatter, emitter))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        pdfFile -> onPdfWritten(pdfFile),
                        err -> onPdfError(err));
    }

    /**
     * TXT counterpart of exportToPdf, with the same threading and dismissal order.
     */
    private void exportToTxt(SimpleDateFormat formatter, View v) {
        actionDialog.dismiss();
        Observable.<File>create(emitter -> writeTxtFile(formatter, emitter))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        txtFile -> onTxtWritten(txtFile),
                        err -> onTxtError(err));
    }

    /**
     * Dismisses the sheet, then hands the file and its MIME type to FileUtils.
     */
    private void shareFile(File file, String fileType, View v) {
        actionDialog.dismiss();
        FileUtils.shareFile(this, file, fileType);
    }

    private void openFile(File file, String fileType, View v) {
        actionDialog.dismiss();
        FileUtils.openFile(this, file, fileType);
    }

    /**
     * Receives application/pdf from onPdfWritten and text/plain from onTxtWritten; the two items
     * capture the file and type for the tapped action.
     */
    public final void showFileOptions(File file, String fileType) {
        ActionSheetDialog.Builder dialogBuilder = new ActionSheetDialog.Builder(this);
        dialogBuilder.addItem("打开文件", v -> openFile(file, fileType, v));
        dialogBuilder.addItem("分享文件", v -> shareFile(file, fileType, v));
        actionDialog = dialogBuilder.build();
        actionDialog.show();
    }

    /**
     * Creates one loading dialog per call and hands it to whichever callback finishes the request,
     * which must dismiss it. The switch needs a non-null recognitionType, which is why onCreate
     * checks it before calling.
     */
    public final void startRecognition() {
        LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        switch (recognitionType) {
            case "accurate":
                // Accurate recognition with direction detection; the SDK returns parsed words,
                // which are read through getWordList.
                GeneralParams request = new GeneralParams();
                request.setDetectDirection(true);
                request.setImageFile(new File(imagePath));
                OCR.getInstance(this).recognizeAccurate(request, new OnResultListener<GeneralResult>() {
                    @Override
                    public void onError(OCRError e) {
                        onRecognitionError(loadingDialog, e);
                    }

                    @Override
                    public void onResult(GeneralResult result) {
                        Log.d("recognize", "recognizeAccurate::" + result.getJsonRes());
                        loadingDialog.dismiss();
                        StringBuilder builder = new StringBuilder();
                        for (WordSimple wordSimple : result.getWordList()) {
                            builder.append(wordSimple.getWords());
                            builder.append("\n");
                        }
                        resultText.setText(builder.toString());
                    }
                });
                break;
            case "doc_analysis_office":
                // In the Rx branches the request runs on IO, and the result or error comes back on
                // the main thread, where the dialog and text box are touched.
                ocrClient.analyzeOfficeDocument(
                        imagePath).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(result -> showDocAnalysisResult(loadingDialog, result),
                                err -> onRecognitionError(loadingDialog, err));
                break;
            case "form":
                ocrClient.recognizeForm(imagePath).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(result -> showFormResult(loadingDialog, result),
                                err -> onRecognitionError(loadingDialog, err));
                break;
            case "handwriting":
                // Handwriting uses the generic request params, so the direction flag is a string
                // parameter and the reply is raw JSON that is parsed below.
                OcrRequestParams handwritingRequest = new OcrRequestParams();
                handwritingRequest.putParam("detect_direction", "true");
                handwritingRequest.setImageFile(new File(imagePath));
                OCR.getInstance(this).recognizeHandwriting(handwritingRequest, new OnResultListener<OcrResponseResult>() {
                    @Override
                    public void onError(OCRError e) {
                        onRecognitionError(loadingDialog, e);
                    }

                    @Override
                    public void onResult(OcrResponseResult result) {
                        loadingDialog.dismiss();
                        Log.d("recognize", "recognizeHandwriting::" + result.getJsonRes());
                        // The anonymous TypeToken subclass keeps the full generic type
                        // BaiduResult<List<Word>>, which erasure would otherwise drop, so Gson
                        // builds Word objects for the list elements.
                        Type jsonType = new TypeToken<BaiduResult<List<Word>>>() {
                        }.getType();
                        BaiduResult<List<Word>> resultBean = new Gson().fromJson(result.getJsonRes(), jsonType);
                        // With no data, the text box keeps whatever onCreate put there.
                        if (resultBean.getData() != null) {
                            StringBuilder builder = new StringBuilder();
                            for (Word word : resultBean.getData()) {
                                builder.append(word.getWords());
                                builder.append("\n");
                            }
                            resultText.setText(builder.toString());
                        }
                    }
                });
                break;
            case "pictrans":
                // The reply carries both source and translated words, and showPicTransResult shows
                // only the sources.
                ocrClient.translatePicture(
                        "", "", imagePath).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(result -> showPicTransResult(loadingDialog, result),
                                err -> onRecognitionError(loadingDialog, err));
                break;
        }
    }

    /**
     * Must run after setContentView because it looks up views. It decodes the file at imagePath
     * into the zoomable view, which is centered without scaling.
     */
    public final void initViews() {
        resultText = findViewById(R.id.text);
        photoView = findViewById(R.id.pic);
        photoView.setScaleType(ImageView.ScaleType.CENTER);
        photoView.setImageBitmap(BitmapFactory.decodeFile(imagePath));
    }

    /**
     * Delegates to the application to close the other activities; this method does not call finish
     * itself.
     */
    public void goHome(View view) {
        TheApplication.finishOtherActivities();
    }

    /**
     * Copies the box's current contents, including any proofreading edits.
     */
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
        // Both extras are read before initViews, which decodes imagePath.
        recognitionType = getIntent().getStringExtra("type");
        imagePath = getIntent().getStringExtra("path");
        setContentView(R.layout.activity_word_result);
        findViewById(R.id.back).setOnClickListener(v -> onBackClick(v));
        initViews();
        // Text passed by RecognizeGeneralActivity is shown as is; only a typed start recognizes.
        resultText.setText(getIntent().getStringExtra("resultWord"));
        // Recognition starts last, once resultText exists, because every branch writes into it.
        if (recognitionType != null) {
            startRecognition();
        }
    }

    /**
     * One formatter is shared by both export items. Each file name is taken when the item is
     * tapped and the write runs, not when this sheet opens.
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
     * Passes the current text, edited or not, as the resultWord extra, which WordTranslateActivity
     * places in its original text box.
     */
    public void onTranslateClick(View v) {
        Intent intent = new Intent(this, WordTranslateActivity.class);
        intent.putExtra("resultWord", resultText.getText().toString());
        startActivity(intent);
    }

    // The tag toggles proofreading mode; the source image is shown while proofreading.
    public void onUnselModifyClick(View v) {
        // The tag is read through its string form, so it works both when the layout sets it as
        // text and after this method stores an Integer. For example, tag 0 becomes 1, the button
        // shows the cancel label and the photo becomes visible; tapping again reverses this.
        int tag = Integer.parseInt(String.valueOf(v.getTag()));
        tag = tag == 0 ? 1 : 0;
        ((TextView) v).setText(tag == 0 ? "校对" : "取消校对");
        v.setTag(tag);
        photoView.setVisibility(tag == 0 ? View.GONE : View.VISIBLE);
    }

}
