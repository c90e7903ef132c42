/*
 * Lets the user collect images into an ordered grid and turn them into one PDF. Paths chosen in
 * the gallery picker go into selectedPaths. The inner adapter shows that list with one extra add
 * cell at the end, and the drag helper and the delete buttons reorder or shrink the list in place.
 * On confirm, the list goes to a background task that writes a timestamped PDF, and an action
 * sheet then offers to open or share it. The storage permission request in onCreate opens the
 * picker as soon as it is granted.
 */
package com.tencent.app.ocr.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.gyf.immersionbar.ImmersionBar;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.tencent.app.ocr.R;

import com.bumptech.glide.Glide;
import com.dialog.sheet.ActionSheetDialog;
import com.tbruyelle.rxpermissions3.RxPermissions;
import com.widget.loading.LoadingDialog;

import app.ocr.common.core.util.AppUtils;
import app.ocr.common.core.util.FileUtils;
import app.ocr.common.core.util.PdfGenerator;
import app.ocr.common.core.util.PictureImageEngine;
import app.scanner.common.core.util.AppSettings;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 图片转PDF
 */
public class PicToPDFActivity extends AppCompatActivity {

  /**
   * Created when the activity is constructed so that onCreate can use it for its request; the
   * result comes back through onPermissionResult.
   */
  public final RxPermissions permissions = new RxPermissions(this);
  /**
   * Ordered image paths shared by the adapter, the drag callback, the delete handler and PDF
   * generation; PdfGenerator receives them in this order.
   */
  public final List<String> selectedPaths = new ArrayList<>();
  public TextView titleView;
  public PhotoAdapter adapter;
  /**
   * Held in a field so the open and share handlers can dismiss the sheet they were launched from.
   */
  public ActionSheetDialog dialog;

  // 长按可拖动Item
  public final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {

    // 让Item转化为可拖拽的样式
    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
      Log.e("hsjkkk", "getMovementFlags()");
      // Grid layouts allow dragging in all four directions, other layouts only up and down; the
      // swipe flags are zero, so items cannot be swiped away.
      return makeMovementFlags(recyclerView.getLayoutManager() instanceof GridLayoutManager ?
          ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT :
          ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    // 是否允许拖拽
    @Override
    public boolean isLongPressDragEnabled() {
      Log.e("hsjkkk", "isLongPressDragEnabled()");
      return true;
    }

    // 当用户拖拽一个item进入到另一个item时，会回调到该方法，需要在这里进行一个数据交换。
    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
      Log.e("hsjkkk", "onMove()");
      //得到当拖拽的viewHolder的Position

      int fromPosition = viewHolder.getAdapterPosition();
      int toPosition = target.getAdapterPosition();
      // The last adapter position is the add cell, which has no entry in selectedPaths, so a move
      // from it or onto it is refused.
      if (fromPosition == selectedPaths.size() || toPosition == selectedPaths.size()) {
        return false;
      }

      // Adjacent swaps carry the dragged path one step at a time, e.g. moving from 0 to 2 swaps
      // (0,1) and then (1,2), so A,B,C becomes B,C,A instead of only exchanging the two ends.
      if (fromPosition < toPosition) {
        // 顺序调换
        for (int i = fromPosition; i < toPosition; i++) {
          Collections.swap(selectedPaths, i, i + 1);
        }
      } else {
        // 逆序调换
        for (int i = fromPosition; i > toPosition; i--) {
          Collections.swap(selectedPaths, i, i - 1);
        }
      }
      adapter.notifyItemMoved(fromPosition, toPosition);
      // notifyItemMoved only animates the move, and the cells still show the numbers they were
      // bound with, so a full rebind is posted 200 ms later to renumber them.
      recyclerView.postDelayed(this::refreshAdapter, 200);
      return true;
    }

    // 移动结束后延迟刷新整个列表，更新序号
    private void refreshAdapter() {
      adapter.notifyDataSetChanged();
    }

    // 滑动完成时调用
    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
      Log.e("hsjkkk", "拖拽完成 方向" + i);
    }

    // 当长按触发Item并选中要拖拽的item时，会回调到该方法，可以在这里做动画
    @Override
    public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
      super.onSelectedChanged(viewHolder, actionState);
      Log.e("hsjkkk", "onSelectedChanged()");
      // When the drag ends, the holder passed in can be null, so returning here avoids
      // dereferencing it; clearView resets the highlight instead.
      if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
        return;
      }
      viewHolder.itemView.setBackgroundColor(Color.LTGRAY);
    }

    // 当手指松开清除拖拽状态的Item时会回调到该方法，可以在这里做动画。
    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
      super.clearView(recyclerView, viewHolder);
      Log.e("hsjkkk", "clearView()");
      viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
    }
  });

  private void onBackClick(View view) {
    finish();
  }

  /**
   * Receives one combined result for both storage permissions; when they are granted, the picker
   * opens right away.
   */
  private void onPermissionResult(Boolean granted) throws Throwable {
    if (granted) {
      openPicker();
    } else {
      Toast.makeText(this, "未授权权限，部分功能不能使用", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Each pick is limited to ten images and shows no camera entry; the results arrive in
   * onActivityResult under CHOOSE_REQUEST, and each new pick appends to the existing list.
   */
  public final void openPicker() {
    PictureSelector.create(this)
        .themeStyle(R.style.picture_white_style)
        .maxSelectNum(10)
        .isCamera(false)
        .imageEngine(PictureImageEngine.getInstance())
        .forResult(PictureConfig.CHOOSE_REQUEST);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == RESULT_OK && requestCode == PictureConfig.CHOOSE_REQUEST) {
      List<LocalMedia> medias = PictureSelector.obtainMultipleResult(data);
      if (medias == null || medias.isEmpty()) {
        return;
      }

      for (LocalMedia media : medias) {
        String path = media.getRealPath();
        // WebP images are decoded and saved as JPEG files in the PDF directory, and the new path
        // replaces the original one; if saving throws, that image is skipped.
        if ("image/webp".equalsIgnoreCase(media.getMimeType())) {
          Bitmap bmp = BitmapFactory.decodeFile(path);
          try {
            @SuppressLint("SimpleDateFormat") SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
            // 同一秒内转换多张图片时用序号区分文件名
            path = AppUtils.getPdfDir() + "/" + df.format(new Date()) + "_" + selectedPaths.size() + ".jpg";
            FileUtils.saveBitmap(bmp, path);
          } catch (Exception e) {
            e.printStackTrace();
            continue;
          }
        }
        // The title count and the grid are refreshed after each added path, not once per batch.
        selectedPaths.add(path);
        titleView.setText("图片转PDF(" + selectedPaths.size() + ")");
        adapter.notifyDataSetChanged();
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ImmersionBar.with(this).statusBarDarkFont(true).fitsSystemWindows(true).init();
    setContentView(R.layout.activity_pic_to_pdf);
    findViewById(R.id.back).setOnClickListener(this::onBackClick);
    titleView = findViewById(R.id.title);
    titleView.setText("图片转PDF");
    RecyclerView recyclerView = findViewById(R.id.recyclerview);
    recyclerView.setLayoutManager(new GridLayoutManager(this, 3, RecyclerView.VERTICAL, false));
    recyclerView.setAdapter(adapter = new PhotoAdapter());
    itemTouchHelper.attachToRecyclerView(recyclerView);
    permissions.request(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    ).subscribe(this::onPermissionResult);
  }

  public void onOKClick(View view) {
    // PDF generation requires the VIP flag; other users get a tip and are sent to OpenVipActivity
    // instead.
    if (!AppSettings.isVip()) {
      Toast.makeText(this, R.string.open_vip_tip, Toast.LENGTH_SHORT).show();
      startActivity(new Intent(this, OpenVipActivity.class));
      return;
    }

    LoadingDialog progressDialog = new LoadingDialog(this);
    progressDialog.show();
    // The error path dismisses the dialog and shows a failure toast.
    Observable.create(this::generatePdf)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(file -> onPdfCreated(progressDialog, file),
            throwable -> {
              progressDialog.dismiss();
              throwable.printStackTrace();
              Toast.makeText(this, "生成PDF文件失败，请重试！", Toast.LENGTH_SHORT).show();
            });
  }

  private void onPdfCreated(LoadingDialog progressDialog, File file) throws Throwable {
    progressDialog.dismiss();
    showPdfDialog(file);
  }

  /**
   * Runs on the io scheduler. It creates the timestamped file, lets PdfGenerator write every
   * selected path into it, and then emits the file to the main-thread callback. A file that
   * already has the same name, down to the second, is reused. Exceptions thrown here reach the
   * error handler in onOKClick.
   */
  private void generatePdf(ObservableEmitter<File> emitter) throws Throwable {
    @SuppressLint("SimpleDateFormat") SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
    File file = new File(AppUtils.getPdfDir(), df.format(new Date()) + ".pdf");
    if (!file.exists()) {
      file.createNewFile();
    }
    new PdfGenerator().createPdf(selectedPaths, file.getPath());
    emitter.onNext(file);
  }

  /**
   * Both actions capture the same file, and each one dismisses the dialog held in the field before
   * it acts.
   */
  public final void showPdfDialog(File f) {
    ActionSheetDialog.Builder builder = new ActionSheetDialog.Builder(this);
    builder.addItem("打开PDF文件", v -> openPdf(f, v));
    builder.addItem("分享PDF文件", v -> sharePdf(f, v));
    dialog = builder.build();
    dialog.show();
  }

  private void openPdf(File f, View v) {
    dialog.dismiss();
    FileUtils.openFile(this, f, "application/pdf");
  }

  private void sharePdf(File f, View v) {
    dialog.dismiss();
    FileUtils.shareFile(this, f, "application/pdf");
  }

  /**
   * Shows one cell per selected path plus a trailing add cell, so the item count is the list size
   * plus one.
   */
  public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {

    @NonNull
    @Override
    public PhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      return new PhotoViewHolder(getLayoutInflater().inflate(R.layout.item_pic_to_pdf, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PhotoViewHolder holder, int position) {
      // The add cell hides the size and delete views and clears the image, because a recycled
      // holder may still carry a photo's state.
      if (position == selectedPaths.size()) {
        holder.deleteView.setVisibility(View.GONE);
        holder.sizeView.setVisibility(View.GONE);
        holder.numView.setText("+");
        holder.picView.setImageResource(0);
        holder.itemView.setOnClickListener(this::onAddClick);
        return;
      }

      // Removes any add-cell click listener left on a recycled holder.
      holder.itemView.setOnClickListener(null);
      String path = selectedPaths.get(position);
      File file = new File(path);
      Glide.with(holder.itemView).load(path).into(holder.picView);
      holder.numView.setText(String.valueOf(position + 1));
      holder.sizeView.setVisibility(View.VISIBLE);
      // Shown in mebibytes with two decimals, e.g. 2,621,440 bytes / 1,048,576 = 2.50M.
      holder.sizeView.setText(String.format("%.2f", file.length() / 1048576F) + "M");
      holder.deleteView.setVisibility(View.VISIBLE);
      // The position is captured when the cell is bound, so it relies on the full rebinds after
      // deletes and drags to stay in step with the list.
      holder.deleteView.setOnClickListener(v -> onDeleteClick(position, v));
    }

    @Override
    public int getItemCount() {
      return selectedPaths.size() + 1;
    }

    private void onDeleteClick(int position, View view) {
      // Removes by index; the full refresh then renumbers the remaining cells and moves the add
      // cell up.
      selectedPaths.remove(position);
      titleView.setText("图片转PDF(" + selectedPaths.size() + ")");
      notifyDataSetChanged();
    }

    private void onAddClick(View view) {
      openPicker();
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder {
      public final ImageView picView;
      public final TextView numView;
      public final TextView sizeView;
      public final View deleteView;

      public PhotoViewHolder(@NonNull View itemView) {
        super(itemView);
        picView = itemView.findViewById(R.id.pic);
        numView = itemView.findViewById(R.id.num);
        sizeView = itemView.findViewById(R.id.size);
        deleteView = itemView.findViewById(R.id.delete);
      }
    }
  }
}
