/*
 * Drives the camera screen. Once the camera and storage permissions are granted, it binds a
 * back-camera preview and a still-capture use case to this activity's lifecycle, then routes each
 * captured or gallery-picked photo by the current mode. The mode comes first from the "index"
 * extra and then from the horizontal Gallery of tabTitles, which also receives the preview's
 * touches. Modes 0 to 5 scale the photo down with compressImage and open EditActivity with a
 * recognition type chosen by the mode. Mode 6 steps through intro, front and back panels in
 * cardView, then builds a PDF from both sides off the main thread and offers to open or share it.
 * Modes listed in batchTypes instead collect paths into batchPaths, shown in a horizontal
 * RecyclerView.
 */
package com.tencent.app.ocr.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.flyco.tablayout.SegmentTabLayout;
import com.google.common.util.concurrent.ListenableFuture;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.tbruyelle.rxpermissions3.RxPermissions;
import com.tencent.app.ocr.R;
import com.dialog.sheet.ActionSheetDialog;
import com.widget.loading.LoadingDialog;

import app.ocr.common.core.service.IdCardDetector;
import app.ocr.common.core.util.AppUtils;
import app.scanner.common.core.util.AppSettings;
import app.ocr.common.core.util.FileUtils;
import app.ocr.common.core.util.PdfGenerator;
import app.ocr.common.core.util.PictureImageEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

public class CaptureActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Mode labels, indexed by mode. Index 0 is the mode with the print/handwriting sub-tabs, 1 to
     * 5 map to recognition types in startEdit, and 6 is the ID card flow.
     */
    public static final String[] tabTitles = {"文字识别", "数字识别", "文件扫描", "文档识别", "表格识别", "拍照翻译", "证件扫描"};
    /**
     * Modes in this list collect several pictures into batchPaths instead of going straight to
     * editing; the picker also allows up to 10 selections for them.
     */
    public static final List<Integer> batchTypes = Arrays.asList();

    /**
     * Built at field initialisation with this activity, which RxPermissions needs before the
     * activity is started.
     */
    public final RxPermissions permissions = new RxPermissions(this);
    public SegmentTabLayout tabLayout;
    /**
     * Current mode index into tabTitles. It is read by the gallery adapter, the click handlers,
     * onActivityResult and startEdit, so it must be set before any of them run.
     */
    public int mode;
    public PreviewView previewView;
    public ImageCapture imageCapture;
    public Camera camera;
    public ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    public ProcessCameraProvider cameraProvider;
    public Executor cameraExecutor;
    /**
     * Mirrors the torch state last sent to the camera; it is flipped before each enableTorch call.
     */
    public boolean torchOn = false;

    public View batchView;
    /**
     * Paths in display order. The adapter numbers rows from this list, and duplicates from the
     * picker are skipped.
     */
    public List<String> batchPaths = new ArrayList<>();
    public final RecyclerView.Adapter<PictureViewHolder> batchAdapter = new RecyclerView.Adapter<PictureViewHolder>() {

        // Because notifyDataSetChanged rebinds every row, each delete listener's captured position
        // is refreshed after a removal, so the next delete still hits the right index.
        private void removePicture(int position, View v) {
            batchPaths.remove(position);
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(@NonNull PictureViewHolder holder, int position) {
            // Loads the path with 12px rounded corners; the badge shows a 1-based number, so
            // position 0 reads "1".
            Glide.with(holder.itemView).load(batchPaths.get(position)).apply(RequestOptions.bitmapTransform(new RoundedCorners(12))).into(holder.image);
            holder.num.setText(String.valueOf(position + 1));
            holder.delete.setOnClickListener(v -> removePicture(position, v));
        }

        @NonNull
        @Override
        public PictureViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new PictureViewHolder(getLayoutInflater().inflate(R.layout.item_capture_picture, parent, false));
        }

        @Override
        public int getItemCount() {
            return batchPaths.size();
        }
    };

    /**
     * Builds a new TextView for every position without reusing convertView, so the style always
     * reflects the current mode.
     */
    public final BaseAdapter galleryAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public String getItem(int position) {
            return tabTitles[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv = new TextView(CaptureActivity.this);
            tv.setText(getItem(position));
            tv.setGravity(Gravity.CENTER);
            tv.setLayoutParams(new Gallery.LayoutParams(getResources().getDimensionPixelSize(R.dimen.gallery_cell_width), getResources().getDimensionPixelSize(R.dimen.gallery_cell_height)));
            // The selected mode is drawn blue at 22sp and all others gray at 14sp;
            // notifyDataSetChanged in onItemSelected restyles the cells.
            tv.setTextColor(mode == position ? Color.rgb(0, 47, 167) : Color.GRAY);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, (mode == position) ? 22 : 14);
            return tv;
        }
    };
    /**
     * Set in order by the ID card steps: front first, then back. generateIdCardPdf reads both.
     */
    public String frontImagePath;
    public String backImagePath;
    public LoadingDialog loadingDialog;
    public ActionSheetDialog optionsDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to mode 0 when the caller passes no "index" extra.
        mode = getIntent().getIntExtra("index", 0);
        setContentView(R.layout.activity_capture);
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
        }
    }

    /**
     * Wires the views, then requests permissions last, so camera binding starts only once
     * previewView is assigned.
     */
    public final void initViews() {
        findViewById(R.id.back).setOnClickListener(this::onBackClick);
        tabLayout = findViewById(R.id.segment);
        // Tab 0 maps to the "accurate" type and tab 1 to "handwriting" in startEdit.
        tabLayout.setTabData(new String[]{"印刷体", "手写体"});
        tabLayout.setIndicatorCornerRadius(10);
        tabLayout.setTextSelectColor(Color.WHITE);
        tabLayout.setTextUnselectColor(Color.parseColor("#007AFF"));
        tabLayout.setIndicatorColor(Color.parseColor("#007AFF"));
        tabLayout.setDividerColor(Color.parseColor("#007AFF"));
        // The sub-tabs apply only to mode 0, and the "type" extra picks the starting tab there.
        tabLayout.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
        if (mode == 0) {
            tabLayout.setCurrentTab(getIntent().getIntExtra("type", 0));
        }
        batchView = findViewById(R.id.batchView);
        RecyclerView batchGallery = findViewById(R.id.batchGallery);
        batchGallery.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        batchGallery.setAdapter(batchAdapter);
        findViewById(R.id.gallery).setOnClickListener(this);
        findViewById(R.id.capture).setOnClickListener(this);
        findViewById(R.id.light).setOnClickListener(this);

        Gallery gallery = findViewById(R.id.galleryView);
        gallery.setAdapter(this.galleryAdapter);
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selecting a cell is the only way mode changes after onCreate; every
                // mode-dependent view is updated here.
                mode = position;
                galleryAdapter.notifyDataSetChanged();
                tabLayout.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
                // The batch strip shows only for batch modes that already hold pictures.
                batchView.setVisibility(batchTypes.contains(mode) && !batchPaths.isEmpty() ? View.VISIBLE : View.GONE);
                // Entering mode 6 always resets the card flow to the intro panel, which discards a
                // half-finished front/back sequence.
                if (mode != 6) {
                    findViewById(R.id.cardView).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.cardView).setVisibility(View.VISIBLE);
                    findViewById(R.id.idcardFirst).setVisibility(View.VISIBLE);
                    findViewById(R.id.idcardFont).setVisibility(View.GONE);
                    findViewById(R.id.idcardBack).setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Aligns the gallery with the mode from the intent. This can fire onItemSelected, which
        // re-applies the same visibility rules.
        gallery.setSelection(mode);
        previewView = findViewById(R.id.preview);
        previewView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Forwards preview gestures to the gallery, so swiping across the camera image
                // changes the mode. Returning true consumes the touch on the preview.
                gallery.onTouchEvent(event);
                return true;
            }
        });
        requestPermissions();
    }

    /**
     * RxPermissions emits a single boolean that is true only when all three permissions are
     * granted.
     */
    public final void requestPermissions() {
        permissions
                .request(Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(this::onPermissionResult);
    }

    /**
     * On denial the camera is never bound, so imageCapture and camera stay null and the capture
     * and light buttons do nothing.
     */
    private void onPermissionResult(boolean granted) throws Throwable {
        if (granted) {
            // The provider is fetched asynchronously; the listener runs initCamera on the main
            // thread once the future completes.
            cameraProviderFuture = ProcessCameraProvider.getInstance(this);
            cameraExecutor = ContextCompat.getMainExecutor(this);
            cameraProviderFuture.addListener(() -> initCamera(), cameraExecutor);
        } else {
            Toast.makeText(this, "未授权权限，部分功能不能使用", Toast.LENGTH_SHORT).show();
        }
    }

    private void initCamera() {
        try {
            // The listener runs only after the future completes, so get() does not wait. If it
            // throws, imageCapture and camera stay null, the capture and light buttons do
            // nothing, and a toast tells the user.
            cameraProvider = cameraProviderFuture.get();
            bindCameraUseCases(cameraProvider);
        } catch (ExecutionException | InterruptedException | IllegalArgumentException e) {
            imageCapture = null;
            Toast.makeText(this, "相机启动失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Binds the preview and the capture use case together to this activity's lifecycle, so CameraX
     * starts and stops them with it.
     */
    public void bindCameraUseCases(@NonNull ProcessCameraProvider cameraProvider) {
        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();
        // Minimize-latency mode favours shutter speed over image quality.
        imageCapture = new ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .build();
        // The returned Camera is kept for torch control.
        camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture);
    }

    /**
     * Mode 6 is gated on AppSettings.isVip for both picking and capturing; the other modes are
     * not.
     */
    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.gallery) {
            if (mode != 6 || AppSettings.isVip()) {
                PictureSelector.create(this)
                        .themeStyle(R.style.picture_white_style)
                        .maxSelectNum(batchTypes.contains(mode) ? 10 : 1)// 最大图片选择数量
                        .isCamera(false)
                        .imageEngine(PictureImageEngine.getInstance())
                        .forResult(PictureConfig.CHOOSE_REQUEST);
            } else {
                Toast.makeText(this, R.string.open_vip_tip, Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.capture) {
            if (mode != 6 || AppSettings.isVip()) {
                if (imageCapture != null) {
                    // Plays the shutter sound and releases the player when the sound finishes, so
                    // each press creates its own player.
                    MediaPlayer player = MediaPlayer.create(this, R.raw.capture);
                    player.setOnCompletionListener(MediaPlayer::release);
                    player.start();
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                    File directory = AppUtils.getImageDir();
                    // Names the file from a second-resolution timestamp inside the app's image
                    // directory.
                    File photoFile = new File(directory, format.format(new Date()) + ".jpg");
                    ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(photoFile).build();
                    // Callbacks run on cameraExecutor, which is the main executor, so views can be
                    // touched directly in onImageSaved.
                    imageCapture.takePicture(outputFileOptions, cameraExecutor, new ImageCapture.OnImageSavedCallback() {
                        @Override
                        public void onError(@NonNull ImageCaptureException exception) {
                            exception.printStackTrace();
                            runOnUiThread(() -> showCaptureError());
                        }

                        @Override
                        public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
                            // Captured files are rotated 90 degrees only on devices whose
                            // Build.MANUFACTURER matches the one string checked here; everywhere
                            // else the rotation is 0.
                            int rotation = 0;
                            if (Build.MANUFACTURER.toLowerCase().contains("Xiaomi".toLowerCase())) {
                                rotation = 90;
                            }
                            // Compresses the capture in place (source and destination are the same
                            // file); on failure the flow stops and no mode-specific step runs.
                            if (!compressImage(photoFile, photoFile, rotation)) {
                                showCaptureError();
                                return;
                            }
                            // Batch captures only add to the strip; the path is not sent on from
                            // here.
                            if (batchTypes.contains(mode)) {
                                batchPaths.add(photoFile.getPath());
                                batchView.setVisibility(View.VISIBLE);
                                batchAdapter.notifyDataSetChanged();
                            } else {
                                // The non-batch modes 0 to 5 go to editing with the compressed
                                // file.
                                if (mode != 6) {
                                    startEdit(photoFile.getPath());
                                } else {
                                    // ID card mode: the first shot is the front side, the second the back side
                                    if (findViewById(R.id.idcardFont).getVisibility() == View.VISIBLE) {
                                        frontImagePath = photoFile.getPath();
                                        findViewById(R.id.idcardFont).setVisibility(View.GONE);
                                        findViewById(R.id.idcardBack).setVisibility(View.VISIBLE);
                                    } else if (findViewById(R.id.idcardBack).getVisibility() == View.VISIBLE) {
                                        backImagePath = photoFile.getPath();
                                        // Runs only after both sides have been taken, since the
                                        // back step is reachable only from the front step. A shot
                                        // taken at the intro step is not used.
                                        generateIdCardPdf();
                                    }
                                }
                            }
                        }
                    });
                }
            } else {
                Toast.makeText(this, R.string.open_vip_tip, Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.light) {
            if (camera != null) {
                // Flips the flag first, so the first press turns the torch on.
                torchOn = !torchOn;
                camera.getCameraControl().enableTorch(torchOn);
            }
        }
    }

    /**
     * Detection and PDF writing run on the IO scheduler and the result is delivered on the main
     * thread; the loading dialog stays up until either callback dismisses it.
     */
    public final void generateIdCardPdf() {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        new IdCardDetector().detect(frontImagePath, backImagePath)
                .map(images -> {
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                    File file = new File(AppUtils.getPdfDir(), format.format(new Date()) + ".pdf");
                    // The PDF is named by the current second in the PDF directory; the file is
                    // created empty before PdfGenerator writes to its path.
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    return new PdfGenerator().createPdf(images, file.getPath());
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onIdCardPdfReady, this::onPdfError);
    }

    /**
     * Resets the card flow to the intro panel so the next ID card starts over, then offers the
     * PDF.
     */
    private void onIdCardPdfReady(File file) throws Throwable {
        loadingDialog.dismiss();
        findViewById(R.id.cardView).setVisibility(View.VISIBLE);
        findViewById(R.id.idcardFirst).setVisibility(View.VISIBLE);
        findViewById(R.id.idcardFont).setVisibility(View.GONE);
        findViewById(R.id.idcardBack).setVisibility(View.GONE);
        showPdfOptions(file, "application/pdf");
    }

    /**
     * Any failure in detection or PDF writing lands here, and the user is asked to retake the
     * photos; the stored paths are kept.
     */
    private void onPdfError(Throwable throwable) throws Throwable {
        loadingDialog.dismiss();
        throwable.printStackTrace();
        Toast.makeText(this, "身份证照片不清晰，请重新拍照", Toast.LENGTH_SHORT).show();
    }

    /**
     * Moves the ID card flow from the intro panel to the front step, the only step from which a
     * capture or pick is used as the front side.
     */
    public void onMakeIdcardClick(View view) {
        findViewById(R.id.idcardFirst).setVisibility(View.GONE);
        findViewById(R.id.idcardFont).setVisibility(View.VISIBLE);
    }

    public void goBatchEdit(View v) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful picker results are handled. Cancelling the picker changes
        // nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == PictureConfig.CHOOSE_REQUEST) {
                // An empty or null selection falls through without any change.
                List<LocalMedia> list = PictureSelector.obtainMultipleResult(data);
                if (list != null && !list.isEmpty()) {
                    if (batchTypes.contains(mode)) {
                        for (LocalMedia localMedia : list) {
                            // Skips paths already in the strip, so picking the same image twice
                            // keeps one entry.
                            if (!batchPaths.contains(localMedia.getPath())) {
                                batchPaths.add(localMedia.getPath());
                            }
                        }
                        if (batchPaths.isEmpty()) {
                            batchView.setVisibility(View.GONE);
                        } else {
                            batchView.setVisibility(View.VISIBLE);
                            batchAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // Picked images are copied through compressImage into a new timestamped
                        // file with no rotation, so the original file is left as it is.
                        if (mode != 6) {
                            Log.d("MyTest", "path=" + list.get(0).getRealPath());
                            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                            File directory = AppUtils.getImageDir();
                            File photoFile = new File(directory, format.format(new Date()) + ".jpg");
                            if (compressImage(new File(list.get(0).getRealPath()), photoFile, 0)) {
                                startEdit(photoFile.getPath());
                            } else {
                                Toast.makeText(this, "图片读取失败，请重试", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Mode 6 uses the picked file's own path without compression and
                            // follows the same front-then-back order as capture.
                            if (findViewById(R.id.idcardFont).getVisibility() == View.VISIBLE) {
                                frontImagePath = list.get(0).getRealPath();
                                findViewById(R.id.idcardFont).setVisibility(View.GONE);
                                findViewById(R.id.idcardBack).setVisibility(View.VISIBLE);
                            } else if (findViewById(R.id.idcardBack).getVisibility() == View.VISIBLE) {
                                // A picture picked at the intro step is not used.
                                backImagePath = list.get(0).getRealPath();
                                generateIdCardPdf();
                            }
                        }
                    }
                }
            }
        }
    }

    private void showCaptureError() {
        Toast.makeText(this, "拍照失败，请重试", Toast.LENGTH_SHORT).show();
    }

    private void onBackClick(View v) {
        finish();
    }

    /**
     * Maps mode to the "type" extra. For example, mode 0 with the second sub-tab gives
     * "handwriting", and modes 1, 2 and 3 all give "doc_analysis_office"; any other mode leaves
     * type null.
     */
    public final void startEdit(String path) {
        Intent intent = new Intent(this, EditActivity.class);
        intent.putExtra("path", path);
        String type = null;
        switch (mode) {
            case 0:
                type = tabLayout.getCurrentTab() == 0 ? "accurate" : "handwriting";
                break;
            case 1:
            case 2:
            case 3:
                type = "doc_analysis_office";
                break;
            case 4:
                type = "form";
                break;
            case 5:
                type = "pictrans";
                break;
        }
        intent.putExtra("type", type);
        startActivity(intent);
    }

    // Downsamples the image to fit 720x1280, rotates it if needed and writes it as JPEG to destFile;
    // false when the image can't be decoded or written
    public final boolean compressImage(File originFile, File destFile, int rotated) {
        FileOutputStream outputStream = null;
        try {
            // The first decode only reads the dimensions into options; the flag is cleared so the
            // second decode produces pixels.
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(originFile.getPath(), options);
            options.inJustDecodeBounds = false;
            int w = options.outWidth;
            int h = options.outHeight;
            int ww = 720;
            int hh = 1280;
            int be = 1;
            // Picks a sample factor from the longer side against 720x1280. For a 3000x4000
            // portrait photo it takes the second branch: 4000/1280 = 3.125, truncated to 3. Square
            // images match neither branch and keep 1.
            if (w > h && w > ww) {
                be = (int) (w / (float) ww);
            } else if (w < h && h > hh) {
                be = (int) (h / (float) hh);
            }
            // Truncation gives 0 when the side is under twice the limit or the bounds could not be
            // read (outWidth/outHeight -1); this clamps it back to 1.
            if (be <= 0)
                be = 1;
            options.inSampleSize = be;
            // Returns null for an unreadable file; the following bitmap call then throws, and the
            // catch returns false.
            Bitmap bitmap = BitmapFactory.decodeFile(originFile.getPath(), options);
            destFile.deleteOnExit();
            // Rotation makes a new bitmap with filtering; a 90-degree turn swaps the output width
            // and height.
            if (rotated != 0) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                Matrix matrix = new Matrix();
                matrix.postRotate(rotated);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            }
            // Writes JPEG at quality 100 over whatever destFile holds, which is why the capture
            // path can pass the same file as source and target.
            outputStream = new FileOutputStream(destFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Closes the stream again if an exception skipped the close in the try block.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps the dialog in optionsDialog so each item's handler can dismiss it before opening or
     * sharing the file.
     */
    public final void showPdfOptions(final File file, final String type) {
        ActionSheetDialog.Builder builder = new ActionSheetDialog.Builder(this);
        builder.addItem("打开文件", v -> openPdf(file, type, v));
        builder.addItem("分享文件", v -> sharePdf(file, type, v));
        optionsDialog = builder.build();
        optionsDialog.show();
    }

    private void openPdf(File file, String type, View v) {
        optionsDialog.dismiss();
        FileUtils.openFile(this, file, type);
    }

    private void sharePdf(File file, String type, View v) {
        optionsDialog.dismiss();
        FileUtils.shareFile(this, file, type);
    }

    /**
     * Holds the thumbnail, number badge and delete control looked up from item_capture_picture.
     */
    public static class PictureViewHolder extends RecyclerView.ViewHolder {

        public ImageView image;
        public TextView num;
        public View delete;

        public PictureViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            num = itemView.findViewById(R.id.num);
            delete = itemView.findViewById(R.id.delete);
        }
    }
}
