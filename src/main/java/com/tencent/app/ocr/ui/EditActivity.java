/*
 * Shows the photo from the "path" extra in a cropping view, where the user can rotate it in
 * 90-degree steps or reset the crop to the whole image. Scanning overwrites that same file with
 * the cropped bitmap and forwards to a result screen. The "type" extra decides both the layout,
 * with language spinners for "pictrans", and which activity comes next, and all incoming extras
 * are passed on. Scanning requires VIP status; without it OpenVipActivity opens instead.
 */
package com.tencent.app.ocr.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.ImmersionBar;
import com.tencent.app.ocr.R;

import app.ocr.common.core.util.FileUtils;
import app.scanner.common.core.util.AppSettings;

import java.io.File;
import java.io.IOException;

import me.pqpo.smartcropperlib.view.CropImageView;

public class EditActivity extends AppCompatActivity {

    public Bitmap sourceBitmap;
    public Spinner fromSpinner, toSpinner;
    public CropImageView cropView;
    public String type;
    public String imagePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this).statusBarDarkFont(true).fitsSystemWindows(true).init();
        type = getIntent().getStringExtra("type");
        imagePath = getIntent().getStringExtra("path");
        setContentView(R.layout.activity_edit);
        findViewById(R.id.back).setOnClickListener(this::onBackClick);
        fromSpinner = findViewById(R.id.fromSpinner);
        toSpinner = findViewById(R.id.toSpinner);
        // Only the translation type shows the from/to language spinners in place of the title.
        if ("pictrans".equals(type)) {
            findViewById(R.id.title).setVisibility(View.GONE);
            findViewById(R.id.pictrans).setVisibility(View.VISIBLE);
        }
        cropView = findViewById(R.id.iv_crop);
        // The decoded bitmap is the one rotated and cropped later; the file itself is not changed
        // until onScan.
        sourceBitmap = BitmapFactory.decodeFile(imagePath);
        cropView.setAutoScanEnable(true);
        cropView.setImageToCrop(sourceBitmap);
    }

    private void onBackClick(View v) {
        finish();
    }

    public void onLeftRotate(View view) {
        rotateImage(-90);
    }

    public void onRightRotate(View view) {
        rotateImage(90);
    }

    /**
     * Replaces sourceBitmap with a rotated copy and hands it to the crop view, so rotations add
     * up: two right turns give 180 degrees.
     */
    public final void rotateImage(int rotate) {
        int w = sourceBitmap.getWidth();
        int h = sourceBitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(rotate);
        sourceBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, w, h, matrix, true);
        cropView.setImageToCrop(sourceBitmap);
    }

    public void onAuto(View view) {
        cropView.setFullImgCrop();
    }

    public void onScan(View view) {
        if(!AppSettings.isVip()){
            Toast.makeText(this, R.string.open_vip_tip, Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, OpenVipActivity.class));
            return;
        }
        // Crops from the bitmap currently in the view, which includes any rotations applied.
        Bitmap cropBmp = cropView.crop();
        try {
            File file = new File(imagePath);
            file.deleteOnExit();
            // Saves the crop over the original path, so the next screen reads the cropped image
            // from the same location.
            FileUtils.saveBitmap(cropBmp, imagePath);
            Intent intent;
            switch(type){
                case "pictrans":
                    intent = new Intent(this, WordTranslateActivity.class);
                    intent.putExtra("from", fromSpinner.getSelectedItemPosition());
                    intent.putExtra("to", toSpinner.getSelectedItemPosition());
                    break;
                default:
                    intent = new Intent(this, WordResultActivity.class);
                    break;
            }
            // Copies every incoming extra, "type" included, then sets "path" explicitly. finish()
            // removes this screen from the back stack.
            intent.putExtras(getIntent().getExtras());
            intent.putExtra("path",imagePath);
            startActivity(intent);
            finish();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "图片保存失败，请重试", Toast.LENGTH_SHORT).show();
        }
    }
}
