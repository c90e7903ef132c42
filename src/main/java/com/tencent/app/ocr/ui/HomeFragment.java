/*
 * Builds the home screen: a one-image banner that reflects membership state, and a set of feature
 * tiles that each launch an activity. onCreateView picks the banner image from
 * AppSettings.isVip(), makes this fragment the click listener of every tile, and onClick turns
 * each tile id into an Intent. The isVip field records the state the banner was drawn with.
 * onResume compares it with the live setting and swaps the image only when they differ, so it
 * depends on onCreateView having already created bannerAdapter.
 */
package com.tencent.app.ocr.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.app.ocr.R;
import com.youth.banner.Banner;
import com.youth.banner.adapter.BannerAdapter;
import com.youth.banner.indicator.CircleIndicator;
import com.youth.banner.listener.OnBannerListener;

import app.scanner.common.core.util.AppSettings;

import java.util.Arrays;
import java.util.List;

public class HomeFragment extends Fragment implements View.OnClickListener {

    /**
     * Captured when the fragment is constructed, then updated by onResume whenever it sees the
     * setting change.
     */
    public boolean isVip = AppSettings.isVip();
    public BannerImageAdapter bannerAdapter;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onClick(View v) {
        // Most tiles open CaptureActivity with an "index" extra, so this intent is built first and
        // started at the end; tiles that open other screens start their own Intent and return
        // early. For example, other_excel sends index 4 with no "type", while hot_word and
        // hot_write both send index 0 and differ only in type 0 versus 1.
        Intent intent = new Intent(getContext(), CaptureActivity.class);
        int id = v.getId();
        if (id == R.id.hot_word) {
            intent.putExtra("index", 0);
            intent.putExtra("type", 0);
        } else if (id == R.id.hot_scan) {
            intent.putExtra("index", 2);
        } else if (id == R.id.hot_pictopdf) {
            startActivity(new Intent(getContext(), PicToPDFActivity.class));
            return;
        } else if (id == R.id.hot_more) {
            intent.putExtra("index", 1);
        } else if (id == R.id.hot_write) {
            intent.putExtra("index", 0);
            intent.putExtra("type", 1);
        } else if (id == R.id.other_pdftoword) {
            Intent filesIntent = new Intent(getContext(), SearchFileActivity.class);
            filesIntent.putExtra("type", "pdf_to_word");
            startActivity(filesIntent);
            return;
        } else if (id == R.id.other_excel) {
            intent.putExtra("index", 4);
        } else if (id == R.id.other_translate) {
            intent.putExtra("index", 5);
        } else if (id == R.id.other_morescan) {
            intent.putExtra("index", 3);
        } else if (id == R.id.other_card) {
            intent.putExtra("index", 6);
        } else if (id == R.id.other_pdfcompress) {
            Intent filesIntent = new Intent(getContext(), SearchFileActivity.class);
            filesIntent.putExtra("type", "compress");
            startActivity(filesIntent);
            return;
        } else {
            // A view id not matched above starts nothing.
            return;
        }
        startActivity(intent);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.home_fragment, container, false);

        Banner banner = rootView.findViewById(R.id.banner);
        List<Integer> datas;
        if (isVip) {
            datas = Arrays.asList(R.mipmap.home_banner_vip_normal);
        } else {
            datas = Arrays.asList(R.mipmap.home_banner_openvip);
        }
        bannerAdapter = new BannerImageAdapter(datas);
        banner.setAdapter(bannerAdapter)
                .addBannerLifecycleObserver(this)
                .setIndicator(new CircleIndicator(getContext()));
        // Membership is read again at click time, so a member gets no navigation even if the
        // banner image has not been refreshed yet.
        banner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(Object data, int position) {
                if (!AppSettings.isVip()) {
                    startActivity(new Intent(getContext(), OpenVipActivity.class));
                }
            }
        });

        // Each id must exist in home_fragment, because a null from findViewById would make
        // setOnClickListener throw. An id listed here but not handled in onClick does nothing when
        // tapped.
        int[] ids = {
                R.id.hot_word,
                R.id.hot_scan,
                R.id.hot_pictopdf,
                R.id.hot_more,
                R.id.hot_write,
                R.id.other_pdftoword,
                R.id.other_excel,
                R.id.other_translate,
                R.id.other_morescan,
                R.id.other_card,
                R.id.other_pdfcompress,
        };
        for (int id : ids) {
            View view = rootView.findViewById(id);
            view.setOnClickListener(this);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Swap the banner image when the VIP state changed while the fragment was hidden
        if (AppSettings.isVip() != isVip) {
            isVip = AppSettings.isVip();
            List<Integer> datas;
            if (isVip) {
                datas = Arrays.asList(R.mipmap.home_banner_vip_normal);
            } else {
                datas = Arrays.asList(R.mipmap.home_banner_openvip);
            }
            // Replaces the adapter's one-item list with the image that matches the new state.
            bannerAdapter.setDatas(datas);
        }
    }

    public class BannerImageHolder extends RecyclerView.ViewHolder {

        public ImageView image;

        public BannerImageHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
        }
    }

    /**
     * Each item is a drawable resource id. onCreateHolder inflates item_home_banner through the
     * enclosing fragment's inflater, and onBindView shows that id in the holder's ImageView.
     */
    public class BannerImageAdapter extends BannerAdapter<Integer, BannerImageHolder> {

        public BannerImageAdapter(List<Integer> mDatas) {
            super(mDatas);
        }

        @Override
        public BannerImageHolder onCreateHolder(ViewGroup parent, int viewType) {
            return new BannerImageHolder(getLayoutInflater().inflate(R.layout.item_home_banner, parent, false));
        }

        @Override
        public void onBindView(BannerImageHolder holder, Integer data, int position, int size) {
            holder.image.setImageResource(data);
        }
    }
}
