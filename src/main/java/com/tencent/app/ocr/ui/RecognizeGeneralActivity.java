package com.tencent.app.ocr.ui;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.app.ocr.R;

import d.a.a.a.b;
import d.a.a.a.c.a;
import d.a.a.a.d.d_2;
import d.a.a.a.d.e_2;
import d.a.a.a.d.l;
import d.a.a.a.d.m;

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
    // This one path is shown, sent for recognition, and passed on to WordResultActivity.
    imagePath = getIntent().getStringExtra("path");
    showImage();
    recognize();
  }

  public final void applyResult(e_2 result) {

  }

  /**
   * resultText is set only in the success callback; until the first success it stays null.
   */
  public final void recognize() {
    d_2 req = new d_2();
    req.e(true);
    req.f(new File(imagePath));
    d.a.a.a.a.d(this)
        .k(req, new b<e_2>() {
          @Override
          public void a(a error) {
          }

          @Override
          public void b(e_2 result) {
            StringBuilder builder = new StringBuilder();
            for (m item : result.d()) {
              // Each item is cast to l, and its text is joined one per line, leaving a trailing
              // newline.
              builder.append(((l) item).a()).append("\n");
            }
            resultText = builder.toString();
            Log.d("识别结果", result.a());
            applyResult(result);
          }
        });
  }

  public final void showImage() {
    ((ImageView) findViewById(R.id.pic)).setImageBitmap(BitmapFactory.decodeFile(imagePath));
  }

  public void onAgainClick(View view) {
    // Repeats recognition on the same image; a success replaces resultText.
    recognize();
  }

  public void onBackPress(View view) {
    finish();
  }

  public void onRepealClick(View view) {
    finish();
  }

  public void onWordClick(View view) {
    Intent intent = new Intent(this, WordResultActivity.class);
    intent.putExtra("path", imagePath);
    // This may be null if recognition has not yet succeeded.
    intent.putExtra("resultWord", resultText);
    startActivity(intent);
  }
}
