/*
 * Hosts the home and mine pages in a ViewPager kept in step with a TabLayout of custom tab views.
 * The status bar font is dark on the home page and light on the mine page. While the privacy flag
 * is unset, onCreate shows a privacy dialog that cannot be cancelled. Disagreeing exits the
 * process; agreeing saves the flag and initializes the SDK configured by UMConfigure. Once the
 * flag is saved, onCreate skips the dialog and requests storage read and write permissions.
 */
package com.tencent.app.ocr.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.gyf.immersionbar.ImmersionBar;
import com.tencent.app.ocr.R;
import com.umeng.commonsdk.UMConfigure;

import com.tbruyelle.rxpermissions3.RxPermissions;
import app.scanner.common.core.util.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Created in a field initializer, so it already exists when onCreate requests permissions.
     */
    public final RxPermissions permissions = new RxPermissions(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this)
                .statusBarDarkFont(true)
                .init();
        setContentView(R.layout.activity_main);

        List<Fragment> fragmentList = new ArrayList<>();
        fragmentList.add(HomeFragment.newInstance());
        fragmentList.add(MineFragment.newInstance());

        ViewPager viewPager = findViewById(R.id.viewPager);
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the fragment of the page being shown.
        // HomeFragment.onResume therefore runs each time the home page becomes current, which is
        // when it refreshes its banner.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

            @Override
            public int getCount() {
                return fragmentList.size();
            }

            @NonNull
            @Override
            public Fragment getItem(int position) {
                return fragmentList.get(position);
            }
        });
        TabLayout tabLayout = findViewById(R.id.tab);

        // Tabs are added in the same order as fragmentList, because a single position indexes
        // both: 0 is home, 1 is mine.
        tabLayout.addTab(tabLayout.newTab().setCustomView(createTabView(R.string.home, R.drawable.tab_item_home)));
        tabLayout.addTab(tabLayout.newTab().setCustomView(createTabView(R.string.mine, R.drawable.tab_item_mine)));
        // Selecting a tab moves the pager, and onPageSelected below selects the matching tab, so
        // swipes and taps stay in step.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                tabLayout.selectTab(tabLayout.getTabAt(position));
                // Any position other than 0 and 1 leaves the status bar unchanged.
                switch (position) {
                    case 0:
                        ImmersionBar.with(MainActivity.this).statusBarDarkFont(true).init();
                        break;
                    case 1:
                        ImmersionBar.with(MainActivity.this).statusBarDarkFont(false).init();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Storage permissions are only requested after the privacy policy was accepted
        if (AppSettings.isPrivacyAgreed()) {
            // subscribe() is called with no handlers, so whether the user grants the permissions
            // is not acted on here.
            permissions.request(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            ).subscribe();
        } else {
            showPrivacyDialog();
        }
    }

    public View createTabView(int strId, int iconId) {
        // Inflated without a parent; the tab takes the view once it is set as its custom view.
        View view = getLayoutInflater().inflate(R.layout.activity_main_tab_item, null);
        ImageView imageView = view.findViewById(R.id.icon);
        imageView.setImageResource(iconId);

        TextView textView = view.findViewById(R.id.text);
        textView.setText(strId);

        return view;
    }

    public final void showPrivacyDialog() {
        View contentView = getLayoutInflater().inflate(R.layout.dialog_privacy, null);
        TextView privacyView = contentView.findViewById(R.id.privacy);
        String url = getString(R.string.privacy_url);
        // The privacy string resource is formatted with the app name and the policy URL. Each span
        // below starts where its link text first appears in that string and runs a fixed number of
        // characters, or url.length() for the app's own policy, so those texts must be present in
        // the resource.
        String content = getString(R.string.privacy, getString(R.string.app_name), url);
        SpannableStringBuilder builder = new SpannableStringBuilder(content);
        builder.setSpan(new LinkSpan("友盟隐私权政策", "https://www.umeng.com/page/policy"), content.indexOf("https://www.umeng.com/page/policy"), content.indexOf("https://www.umeng.com/page/policy") + 33, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new LinkSpan("穿山甲隐私权政策", "https://www.pangle.cn/terms/compliance-guide"), content.indexOf("https://www.pangle.cn/terms/compliance-guide"), content.indexOf("https://www.pangle.cn/terms/compliance-guide") + 44, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new LinkSpan("腾讯bugly隐私权政策", "https://bugly.qq.com/v2/index"), content.indexOf("https://bugly.qq.com/v2/index"), content.indexOf("https://bugly.qq.com/v2/index") + 29, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new LinkSpan(getString(R.string.privacy_title), url), content.indexOf(url), content.indexOf(url) + url.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacyView.setText(builder);
        privacyView.setMovementMethod(LinkMovementMethod.getInstance());
        Dialog dialog = new Dialog(this);
        // Only agree or disagree closes the dialog.
        dialog.setCancelable(false);
        dialog.setContentView(contentView);
        dialog.show();

        // Disagreeing ends the whole process with System.exit(0), so the app cannot be used
        // without agreement.
        View disagreeView = contentView.findViewById(R.id.disagree);
        disagreeView.setOnClickListener(v -> {
            dialog.dismiss();
            System.exit(0);
        });

        View agreeView = contentView.findViewById(R.id.agress);
        agreeView.setOnClickListener(v -> onPrivacyAgreed(dialog, v));
    }

    /**
     * Saving the flag makes later launches skip the dialog. The SDK is initialized here for the
     * current run, with the app key from resources and the channel from AppSettings.
     */
    private void onPrivacyAgreed(Dialog dialog, View v) {
        dialog.dismiss();
        AppSettings.setPrivacyAgreed(true);
        UMConfigure.init(getApplication(), getString(R.string.umeng_appkey), AppSettings.getChannel(), 0, null);
    }

    /**
     * Each span opens WebViewActivity with its own title and URL, and is drawn in a fixed dark
     * blue without underline.
     */
    public class LinkSpan extends ClickableSpan {
        public String title;
        public String url;

        public LinkSpan(String title, String url) {
            this.title = title;
            this.url = url;
        }

        @Override
        public void onClick(@NonNull View widget) {
            Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("url", url);
            startActivity(intent);
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(Color.parseColor("#002FA7"));
            ds.setUnderlineText(false);
        }
    }

}
