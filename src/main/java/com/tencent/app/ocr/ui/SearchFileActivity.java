/*
 * Lists PDF files found through the MediaStore on four tabbed pages and lets a VIP user compress a
 * chosen file or convert it to a Word document. Once storage permissions are granted, loadFiles
 * queries the MediaStore off the main thread, both right away and again after the media scan
 * completes, and dispatchFiles splits each resulting path list by path substrings across the
 * per-tab fragments. Each MyFragment keeps its own path list, which its FileAdapter reads on
 * demand, so updateFiles only has to swap the list and notify. The "type" intent extra flows from
 * the activity into every fragment's arguments and decides whether a tap compresses or converts.
 */
package com.tencent.app.ocr.ui;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dialog.sheet.ActionSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.gyf.immersionbar.ImmersionBar;
import com.widget.loading.LoadingDialog;
import com.pdftools.app.common.util.PdfCompressor;
import com.pdftools.app.common.util.PdfConverter;
import com.tbruyelle.rxpermissions3.RxPermissions;
import com.tencent.app.ocr.R;

import app.ocr.common.core.util.AppUtils;
import app.ocr.common.core.util.FileUtils;
import app.scanner.common.core.util.AppSettings;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SearchFileActivity extends AppCompatActivity {

    /**
     * Built in a field initializer, so it exists before onCreate asks for permissions; the answer
     * is delivered to onPermissionResult.
     */
    public final RxPermissions permissions = new RxPermissions(this);
    public TextView titleView;
    /**
     * Passed as the selection arguments of a query with a single "?" placeholder, so it has to
     * hold one value per placeholder; the same array also goes to the media scanner.
     */
    public final String[] mimeTypes = new String[]{"application/pdf"};
    /**
     * Order matters: index 0 shows every file, 1 and 2 keep paths containing a package substring,
     * and 3 keeps the rest, as dispatchFiles assumes.
     */
    public final String[] tabTitles = new String[]{"全部文件", "微信文件", "QQ文件", "其他文件"};
    /**
     * Indexed in step with tabTitles; the pager adapter hands out these instances instead of
     * building fragments itself.
     */
    public final List<MyFragment> fragments = new ArrayList<>();
    /**
     * Read from the "type" extra; "compress" and "pdf_to_word" pick the title, and the same value
     * is forwarded unchanged to every fragment.
     */
    public String fileType;
    /**
     * Held so onDestroy can dispose the query stream, which scanFiles never completes on its own.
     */
    public Disposable filesRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImmersionBar.with(this)
                .statusBarDarkFont(true)
                .fitsSystemWindows(true)
                .init();

        fileType = getIntent().getStringExtra("type");
        setContentView(R.layout.activity_search_file);
        findViewById(R.id.back).setOnClickListener(this::onBackClick);
        titleView = findViewById(R.id.title);
        // Any other value leaves the title as the layout defines it.
        switch (fileType) {
            case "compress":
                titleView.setText("PDF压缩");
                break;
            case "pdf_to_word":
                titleView.setText("PDF转Word");
                break;
        }

        TabLayout tab = findViewById(R.id.tab);
        // Adds one tab and one fragment per title, in the same order. dispatchFiles relies on
        // fragments.get(i) being the page under tabTitles[i]. A recreated activity takes the page
        // that the fragment manager restored under the pager's tag instead of the new one.
        for (int i = 0; i < tabTitles.length; i++) {
            tab.addTab(tab.newTab().setText(tabTitles[i]));

            MyFragment file = new MyFragment();
            Bundle bundle = new Bundle();
            bundle.putString("type", fileType);
            file.setArguments(bundle);
            // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", which
            // is what this lookup rebuilds for position i.
            Fragment restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + i);
            fragments.add(restored != null ? (MyFragment) restored : file);
        }

        ViewPager viewPager = findViewById(R.id.viewPager);
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps only the visible page resumed; the other
        // pages stop at started.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                return fragments.size();
            }

            @NonNull
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Nullable
            @Override
            public CharSequence getPageTitle(int position) {
                return tabTitles[position];
            }
        });
        // setupWithViewPager clears the tabs and rebuilds them from getPageTitle, so the tab
        // labels come from tabTitles through the adapter.
        tab.setupWithViewPager(viewPager);

        // RxPermissions emits true only when both permissions are granted; a single denial yields
        // false.
        permissions.request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(this::onPermissionResult);
    }

    private void onBackClick(View v) {
        finish();
    }

    /**
     * On denial the query never starts, so every tab keeps its initial empty list.
     */
    private void onPermissionResult(Boolean granted) throws Throwable {
        if (granted) {
            //已授权文件读取权限，开始扫描存储文件中的pdf文件
            loadFiles(mimeTypes);
        } else {
            Toast.makeText(this, "未授权权限，部分功能不能使用", Toast.LENGTH_SHORT).show();
        }
    }

    public void loadFiles(String[] mimeTypes) {
        // Each String[] emitted by scanFiles is mapped to a fresh path list; subscribeOn(io) moves
        // the create block off the main thread, and observeOn hands each list to dispatchFiles on
        // the main thread.
        filesRequest = Observable.<String[]>create(emitter -> scanFiles(mimeTypes, emitter))
                .map(new Function<String[], List<String>>() {
                    @Override
                    public List<String> apply(String[] types) throws Exception {
                        List<String> data = new ArrayList<>();
                        Uri contentUri = MediaStore.Files.getContentUri("external");

                        String[] strColumns = new String[]{MediaStore.Files.FileColumns.DATA};
                        // Matches rows whose MIME type equals the bound value and fetches only the
                        // DATA column, so column index 0 below is the file path.
                        Cursor cursor = getContentResolver().query(contentUri, strColumns, MediaStore.Files.FileColumns.MIME_TYPE + " = ? ", types, null);
                        // A null cursor yields an empty list, which is still dispatched and clears
                        // every tab.
                        if (cursor != null) {
                            long st = System.currentTimeMillis();
                            // Walks from the last row back to the first, so the list is the
                            // reverse of the order the provider returns; with no sort order given,
                            // rows A, B, C become C, B, A.
                            if (cursor.moveToLast()) {
                                do {
                                    String path = cursor.getString(0);
                                    Log.d("search", path);
                                    data.add(path);
                                } while (cursor.moveToPrevious());
                            }
                            // Logs the elapsed milliseconds for the cursor walk and the number of
                            // paths collected.
                            Log.d("search", (System.currentTimeMillis() - st) + ",file count=" + data.size());
                            cursor.close();
                        }
                        return data;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::dispatchFiles);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stays null when permission was denied, because loadFiles never ran.
        if (filesRequest != null) {
            filesRequest.dispose();
        }
    }

    /**
     * Emits the MIME types once right away, so the query runs on whatever the MediaStore already
     * holds, and again after each completed scan, so the list is rebuilt once the index is
     * updated. Every emission runs a full query and re-dispatches to all tabs. The emitter is
     * never completed; the stream is disposed when the activity is destroyed.
     */
    private void scanFiles(String[] mimeTypes, ObservableEmitter<String[]> emitter) throws Throwable {
        //通过MediaScannerConnection更新数据库
        MediaScannerConnection.scanFile(this,
                new String[]{Environment.getStorageDirectory().getAbsolutePath()}, mimeTypes, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.d("search", "onScanCompleted::" + path);
                        emitter.onNext(mimeTypes);
                    }
                });
        emitter.onNext(mimeTypes);
    }

    /**
     * Runs on the main thread for every query result, including each re-query after a scan. Tab 0
     * receives the same list object unfiltered while the others get new filtered lists; for
     * /x/com.tencent.mm/a.pdf, /x/com.tencent.mobileqq/b.pdf and /Download/c.pdf, tab 0 gets all
     * three, tab 1 a.pdf, tab 2 b.pdf and tab 3 c.pdf.
     */
    private void dispatchFiles(List<String> files) throws Throwable {
        for (int i = 0; i < fragments.size(); i++) {
            MyFragment fragment = fragments.get(i);
            List<String> fs = new ArrayList<>();
            switch (i) {
                case 1://mm weixin
                    for (String file : files) {
                        if (file.contains("com.tencent.mm")) {
                            fs.add(file);
                        }
                    }
                    break;
                case 2://qq tab
                    for (String file : files) {
                        if (file.contains("com.tencent.mobileqq")) {
                            fs.add(file);
                        }
                    }
                    break;
                // Keeps only paths that contain neither "com.tencent.mm" nor "com.tencent.mobileqq".
                case 3://other
                    for (String file : files) {
                        if (file.contains("com.tencent.mm") || file.contains("com.tencent.mobileqq")) {
                            continue;
                        }
                        fs.add(file);
                    }
                    break;
                // Index 0 lands here; continue skips the shared updateFiles call below, so the
                // empty fs list is never applied to this tab.
                default:
                    fragment.updateFiles(files);
                    continue;
            }
            fragment.updateFiles(fs);
        }
    }

    /**
     * One page of the pager; its list can arrive before or after its view exists, because the
     * adapter reads the files field each time it counts or binds.
     */
    public static class MyFragment extends Fragment {

        public String fileType;
        public FileAdapter adapter;
        /**
         * Replaced, never mutated, by updateFiles; starts empty so the adapter has something to
         * count before the first query returns.
         */
        public List<String> files = new ArrayList<>();
        /** Compress and convert runs; disposed when the fragment is destroyed, so no callback reaches a detached fragment. */
        public final CompositeDisposable fileTasks = new CompositeDisposable();

        /**
         * When called before onCreateView the adapter is still null, and the new list simply shows
         * once the view is built, since the adapter reads this field.
         */
        public void updateFiles(List<String> files) {
            this.files = files;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Requires arguments with "type"; the activity sets them on new fragments, and the
            // framework restores them with a recreated fragment.
            fileType = getArguments().getString("type");
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            fileTasks.dispose();
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_search_file, container, false);
            RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            // A new adapter is made whenever the view is rebuilt, and the field always points at
            // the latest one so updateFiles notifies the list on screen.
            recyclerView.setAdapter(adapter = new FileAdapter());
            return view;
        }

        public class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder> {

            public final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            public ActionSheetDialog dialog;

            @Override
            public int getItemCount() {
                return files.size();
            }

            @Override
            public void onBindViewHolder(@NonNull FileViewHolder holder, int position) {
                File file = new File(files.get(position));
                holder.nameView.setText(file.getName());
                // Shows MB once the integer division reaches 1, i.e. at 1048576 bytes or more,
                // otherwise KB, both with two decimals; 3145728 bytes gives 3.00MB, while 524288
                // bytes gives 0 in the check and shows 512.00KB.
                String size = file.length() / 1048576 > 0 ? String.format("%.2f", file.length() / 1048576f) + "MB" : String.format("%.2f", file.length() / 1024f) + "KB";
                holder.sizeView.setText(size);
                // File.lastModified returns 0 for a file that no longer exists, which formats as
                // the epoch day.
                holder.dateView.setText(df.format(new Date(file.lastModified())));
                holder.itemView.setOnClickListener(v -> onItemClick(position, v));
            }

            /**
             * Users without VIP are sent to OpenVipActivity and nothing else runs. Otherwise only
             * "pdf_to_word" converts; every other type, "compress" included, compresses.
             */
            private void onItemClick(int position, View v) {
                if (!AppSettings.isVip()) {
                    Toast.makeText(getContext(), R.string.open_vip_tip, Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(getContext(), OpenVipActivity.class));
                    return;
                }
                if (fileType.equals("pdf_to_word")) {
                    convertToWord(files.get(position));
                } else {
                    compressPdf(files.get(position));
                }
            }

            @NonNull
            @Override
            public FileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new FileViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_file, parent, false));
            }

            /**
             * Shows a loading dialog, writes a compressed copy into AppUtils.getOutputDir() on an
             * I/O thread, and reports back on the main thread; /x/report.pdf becomes report
             * followed by 14 timestamp digits and .pdf, so repeated runs on the same file a second
             * apart do not collide.
             */
            public final void compressPdf(String path) {
                LoadingDialog loadingDialog = new LoadingDialog(getContext());
                loadingDialog.show();
                // Operator order does not change threading: subscribeOn moves the create block to
                // the I/O pool wherever it sits, and observeOn delivers the callbacks on the main
                // thread. Adding to fileTasks ties the run to this fragment's lifetime.
                fileTasks.add(Observable.<File>create(emitter -> {
                            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                            File f = new File(path);
                            String filename = f.getName().substring(0, f.getName().lastIndexOf("."));
                            File destFile = new File(AppUtils.getOutputDir(), filename + format.format(new Date()) + ".pdf");
                            PdfCompressor compress = new PdfCompressor(path, destFile.getPath(), 60);
                            compress.compress();
                            emitter.onNext(destFile);
                        }).observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(file -> onCompressSuccess(loadingDialog, file), throwable -> onCompressError(loadingDialog, throwable)));
            }

            /**
             * The dialog is dismissed before the action sheet opens, so the sheet is not covered
             * by it.
             */
            private void onCompressSuccess(LoadingDialog loadingDialog, File file) throws Throwable {
                loadingDialog.dismiss();
                Toast.makeText(getContext(), "PDF文件压缩完成", Toast.LENGTH_SHORT).show();
                showPdfOptions(file);
            }

            /**
             * Receives any exception thrown in the create block, from the name handling to the
             * compressor itself; no output is offered.
             */
            private void onCompressError(LoadingDialog loadingDialog, Throwable throwable) throws Throwable {
                throwable.printStackTrace();
                loadingDialog.dismiss();
                Toast.makeText(getContext(), "PDF文件压缩失败，请重试！", Toast.LENGTH_SHORT).show();
            }

            /**
             * Follows the same flow as compressPdf, but names the output .doc and hands it to
             * PdfConverter.pdfToWord.
             */
            public final void convertToWord(String path) {
                LoadingDialog loadingDialog = new LoadingDialog(getContext());
                loadingDialog.show();
                fileTasks.add(Observable.<File>create(emitter -> {
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                    File f = new File(path);
                    String filename = f.getName().substring(0, f.getName().lastIndexOf("."));
                    File destFile = new File(AppUtils.getOutputDir(), filename + format.format(new Date()) + ".doc");
                    // Creates the empty target before conversion, so the converter is given a path
                    // that already exists.
                    if (!destFile.exists()) {
                        destFile.createNewFile();
                    }
                    PdfConverter.pdfToWord(path, destFile.getAbsolutePath());
                    emitter.onNext(destFile);
                })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(file -> onConvertSuccess(loadingDialog, file), throwable -> onConvertError(loadingDialog, throwable)));
            }

            private void onConvertSuccess(LoadingDialog loadingDialog, File file) throws Throwable {
                loadingDialog.dismiss();
                Toast.makeText(getContext(), "PDF转Word完成", Toast.LENGTH_SHORT).show();
                showWordOptions(file);
            }

            /**
             * Like onCompressError, it dismisses the loading dialog and shows a toast, leaving any
             * partly written .doc in place.
             */
            private void onConvertError(LoadingDialog loadingDialog, Throwable throwable) throws Throwable {
                throwable.printStackTrace();
                loadingDialog.dismiss();
                Toast.makeText(getContext(), "PDF文件转换失败，请重试！", Toast.LENGTH_SHORT).show();
            }

            /**
             * Stores the sheet in dialog so the item handlers can dismiss it; because they read
             * the field when tapped, a later sheet replaces the one they close.
             */
            public final void showPdfOptions(File file) {
                ActionSheetDialog.Builder builder = new ActionSheetDialog.Builder(getContext());
                builder.addItem("打开PDF文件", v -> openPdf(file, v));
                builder.addItem("分享PDF文件", v -> sharePdf(file, v));
                dialog = builder.build();
                dialog.show();
            }

            public final void showWordOptions(File file) {
                ActionSheetDialog.Builder builder = new ActionSheetDialog.Builder(getContext());
                builder.addItem("打开Word文件", v -> openWord(file, v));
                builder.addItem("分享Word文件", v -> shareWord(file, v));
                dialog = builder.build();
                dialog.show();
            }

            /**
             * The four item handlers differ only in open versus share and in the MIME type passed
             * to FileUtils, application/pdf or application/msword; each dismisses the sheet first.
             */
            private void openPdf(File file, View v) {
                dialog.dismiss();
                FileUtils.openFile(getContext(), file, "application/pdf");
            }

            private void sharePdf(File file, View v) {
                dialog.dismiss();
                FileUtils.shareFile(getContext(), file, "application/pdf");
            }

            private void openWord(File file, View v) {
                dialog.dismiss();
                FileUtils.openFile(getContext(), file, "application/msword");
            }

            private void shareWord(File file, View v) {
                dialog.dismiss();
                FileUtils.shareFile(getContext(), file, "application/msword");
            }

            /**
             * Looks up the three text views once per holder so onBindViewHolder only sets their
             * text.
             */
            public class FileViewHolder extends RecyclerView.ViewHolder {
                public TextView nameView, sizeView, dateView;

                public FileViewHolder(@NonNull View itemView) {
                    super(itemView);
                    nameView = itemView.findViewById(R.id.name);
                    sizeView = itemView.findViewById(R.id.size);
                    dateView = itemView.findViewById(R.id.date);
                }
            }
        }
    }
}
