/*
 * Shows the account area of the main screen: either a login prompt, or the user's nickname, round
 * avatar and VIP state, as read from AppSettings. The view fields are filled in onCreateView, and
 * updateUserView reads them both then and on every resume. One click listener maps each entry's
 * view id to the activity it opens. The clean entry starts no activity; it empties the cache and
 * temp directories on an IO thread and shows a toast on the main thread. On creation the fragment
 * also asks for the WRITE_SETTINGS permission.
 */
package com.tencent.app.ocr.ui;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.ocr.app.core.api.ApiService;
import com.tencent.app.ocr.R;
import com.tencent.app.ocr.model.UserInfo;

import app.ocr.common.core.util.AppUtils;
import app.scanner.common.core.util.AppSettings;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;

public class MineFragment extends Fragment implements View.OnClickListener {
    private final ApiService api = new ApiService();
    /**
     * These view references are assigned in onCreateView, so updateUserView must not run before
     * the fragment's view has been inflated.
     */
    public View unloginView;
    public View userInfoView;
    public TextView usernameView;
    public ImageView portraitView;
    public View vipIconView;
    public View openVipLayout;


    /**
     * Takes no arguments, so the fragment gets no Bundle.
     */
    public static MineFragment newInstance(){
        return new MineFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_mine, container, false);
        portraitView = root.findViewById(R.id.portrait);
        unloginView = root.findViewById(R.id.unlogin);
        userInfoView = root.findViewById(R.id.userInfo);
        usernameView = root.findViewById(R.id.username);
        vipIconView = root.findViewById(R.id.iconVip);
        openVipLayout = root.findViewById(R.id.openVipLayout);

        // The login prompt panel itself is the click target that opens LoginActivity. The other
        // entries are looked up only to attach this fragment as their listener.
        unloginView.setOnClickListener(this);
        root.findViewById(R.id.openVip).setOnClickListener(this);
        root.findViewById(R.id.order).setOnClickListener(this);
        root.findViewById(R.id.about).setOnClickListener(this);
        root.findViewById(R.id.privacy).setOnClickListener(this);
        root.findViewById(R.id.clean).setOnClickListener(this);

        // Fills the views at once so the first frame shows the right login state.
        updateUserView();
        return root;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every fragment creation and uses request code 111.
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{
                        Manifest.permission.WRITE_SETTINGS
                }, 111);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the refresh so that changes stored in AppSettings while another screen was on
        // top, such as a package saved by OpenVipActivity, appear on return.
        updateUserView();
    }

    /**
     * A null UserInfo selects the logged-out layout, which shows the open-VIP row and resets the
     * portrait. For a logged-in user, isVip decides which one of the VIP icon and the open-VIP row
     * is visible. For example, isVip true shows the icon and hides the row.
     */
    public final void updateUserView() {
        UserInfo userInfo = AppSettings.getUserInfo();
        if (userInfo == null) {
            unloginView.setVisibility(View.VISIBLE);
            userInfoView.setVisibility(View.GONE);
            openVipLayout.setVisibility(View.VISIBLE);
            portraitView.setImageResource(R.mipmap.mine_portrait);
        } else {
            unloginView.setVisibility(View.GONE);
            userInfoView.setVisibility(View.VISIBLE);
            usernameView.setText(userInfo.getNickname());
            // Glide ties the request to this fragment's lifecycle and shows the logged-in
            // placeholder until the avatar has loaded and been cropped to a circle.
            Glide.with(this)
                    .load(userInfo.getAvatar())
                    .placeholder(R.mipmap.mine_portrait_login)
                    .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                    .into(portraitView);
            boolean isVip = AppSettings.isVip();
            vipIconView.setVisibility(isVip ? View.VISIBLE : View.GONE);
            openVipLayout.setVisibility(isVip ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Stays null for the clean entry, so the check at the end starts no activity for it.
        Intent intent = null;
        if (v.getId() == R.id.openVip) {
            intent = new Intent(getContext(), OpenVipActivity.class);
        } else if (v.getId() == R.id.unlogin) {
            intent = new Intent(getContext(), LoginActivity.class);
        } else if (v.getId() == R.id.order) {
            intent = new Intent(getContext(), OrderActivity.class);
        } else if (v.getId() == R.id.privacy) {
            intent = new Intent(getContext(), WebViewActivity.class);
            // Passes the page title and the privacy URL from string resources under the extra keys
            // "title" and "url".
            intent.putExtra("title", "隐私政策");
            intent.putExtra("url", getString(R.string.privacy_url));
        } else if (v.getId() == R.id.about) {
            intent = new Intent(getContext(), AboutActivity.class);
        } else if (v.getId() == R.id.clean) {
            startClean();
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Deletion runs on Schedulers.io, and the toast is posted on the main thread. The error
     * consumer is empty, so a failure ends the stream without any message.
     */
    public final void startClean() {

        Observable.<Boolean>create(emitter -> {
            deleteFiles(AppUtils.getCacheDir());
            deleteFiles(AppUtils.getTempDir());
            emitter.onNext(true);
            emitter.onComplete();
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aBoolean -> {
                    Toast.makeText(getContext(), "清理完成", Toast.LENGTH_SHORT).show();
                }, throwable -> {

                });
    }

    /**
     * Removes only the direct children of a directory; an argument that is not a directory is left
     * untouched. File.delete does not remove a subdirectory that still has content, so such
     * subdirectories and their files stay.
     */
    public final void deleteFiles(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File f : files) {
                f.delete();
            }
        }
    }
}
