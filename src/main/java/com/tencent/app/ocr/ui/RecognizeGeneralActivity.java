/*
 * Shows the image whose path arrives in the intent and sends it straight to the Baidu OCR accurate
 * recognition call, joining the recognised words into resultText. The retry button runs
 * recognition again, and the word button forwards the image path and the current text to
 * WordResultActivity.
 */
package com.tencent.app.ocr.ui;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.app.ocr.R;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.GeneralParams;
import com.baidu.ocr.sdk.model.GeneralResult;
import com.baidu.ocr.sdk.model.WordSimple;

import java.io.File;

/**
 * 通用识别
 */
public class RecognizeGeneralActivity extends AppCompatActivity {

  public String imagePath;
  public String resultText;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_recognize_general);
    imagePath = getIntent().getStringExtra("path");
    showImage();
    recognize();
  }

  public final void applyResult(GeneralResult result) {

  }

  /**
   * resultText is set only in the success callback; until the first success it stays null. A
   * failure is shown in a toast.
   */
  public final void recognize() {
    GeneralParams req = new GeneralParams();
    // Asks the service to detect the text direction as well.
    req.setDetectDirection(true);
    req.setImageFile(new File(imagePath));
    OCR.getInstance(this)
        .recognizeAccurate(req, new OnResultListener<GeneralResult>() {
          @Override
          public void onError(OCRError error) {
            error.printStackTrace();
            Toast.makeText(RecognizeGeneralActivity.this, "识别失败，请重试！", Toast.LENGTH_SHORT).show();
          }

          @Override
          public void onResult(GeneralResult result) {
            StringBuilder builder = new StringBuilder();
            for (WordSimple item : result.getWordList()) {
              // The texts are joined one per line, leaving a trailing newline.
              builder.append(item.getWords()).append("\n");
            }
            resultText = builder.toString();
            // Logs the raw JSON response next to the joined text.
            Log.d("识别结果", result.getJsonRes());
            applyResult(result);
          }
        });
  }

  public final void showImage() {
    ((ImageView) findViewById(R.id.pic)).setImageBitmap(BitmapFactory.decodeFile(imagePath));
  }

  /**
   * A later success overwrites resultText, and a failure only shows a toast, so the previous text
   * is kept.
   */
  public void onAgainClick(View view) {
    recognize();
  }

  public void onBackPress(View view) {
    finish();
  }

  public void onRepealClick(View view) {
    finish();
  }

  /**
   * Forwards whatever text is held at the moment of the tap, so tapping before a callback arrives
   * passes the earlier result, if there is one.
   */
  public void onWordClick(View view) {
    Intent intent = new Intent(this, WordResultActivity.class);
    intent.putExtra("path", imagePath);
    intent.putExtra("resultWord", resultText);
    startActivity(intent);
  }
}
