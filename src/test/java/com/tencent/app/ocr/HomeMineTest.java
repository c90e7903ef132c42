/*
 * Checks both tabs of the main screen, the About page and the web page. The Home test clicks each
 * entry and compares a short form of the started intent. It then shows the banner switching once
 * the user buys VIP. The Mine test walks the logged-out, logged-in and VIP layouts and the cache
 * clean-up.
 */
package com.tencent.app.ocr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tencent.app.ocr.ui.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.ocr.common.core.util.AppUtils;

/** The Home and Mine tabs of the main screen, and the About and web pages. */
public class HomeMineTest extends AppTest {

    @Test
    public void homeEntriesOpenTheirScreensAndBannerFollowsVip() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        View home = page(main.get(), 0).getView();
        int[] ids = {R.id.hot_word, R.id.hot_write, R.id.hot_scan, R.id.hot_more, R.id.hot_pictopdf,
                R.id.other_morescan, R.id.other_excel, R.id.other_translate, R.id.other_card,
                R.id.other_pdftoword, R.id.other_pdfcompress};
        // Each entry reads as the class name without .ui. and Activity, then the index extra or
        // -1, then the type extra or null; for example, hot_scan gives Capture 2 null.
        String[] opened = {"Capture 0 0", "Capture 0 1", "Capture 2 null", "Capture 1 null", "PicToPDF -1 null",
                "Capture 3 null", "Capture 4 null", "Capture 5 null", "Capture 6 null",
                "SearchFile -1 pdf_to_word", "SearchFile -1 compress"};
        for (int i = 0; i < ids.length; i++) {
            home.findViewById(ids[i]).performClick();
            Intent intent = nextStarted();
            Bundle extras = intent.getExtras();
            // The short class name starts with .ui. here, so the regex strips it together with the
            // Activity suffix.
            assertEquals(opened[i], intent.getComponent().getShortClassName().replaceAll("\\.ui\\.|Activity", "")
                    + " " + intent.getIntExtra("index", -1) + " " + (extras == null ? null : extras.get("type")));
        }
        // Before VIP, the banner shows the open-VIP picture and opens the purchase screen.
        assertEquals(R.mipmap.home_banner_openvip, picture(home));
        banner(home).performClick();
        assertEquals(OpenVipActivity.class.getName(), nextStarted().getComponent().getClassName());
        phoneLogin("13512345006");
        buyVip();
        // Pause then resume makes the home page show the VIP banner, as the next assertion checks.
        main.pause().resume();
        assertEquals(R.mipmap.home_banner_vip_normal, picture(home));
        shadowOf(app).clearNextStartedActivities();
        banner(home).performClick();
        // With VIP, the banner click starts nothing.
        assertNull(nextStarted());
        // A new MainActivity shows the VIP banner straight away, so VIP state outlives the screen
        // that bought it.
        View again = page(start(MainActivity.class), 0).getView();
        assertEquals(R.mipmap.home_banner_vip_normal, picture(again));
    }

    private static Fragment page(MainActivity main, int position) {
        return ((FragmentPagerAdapter) ((ViewPager) main.findViewById(R.id.viewPager)).getAdapter()).getItem(position);
    }

    private static ImageView banner(View home) {
        // The banner image is not there at once, so waitFor idles the looper until the page has
        // it.
        waitFor(() -> home.findViewById(R.id.image) != null);
        return home.findViewById(R.id.image);
    }

    private static int picture(View home) {
        // Robolectric records which resource a drawable came from, which identifies the banner
        // picture shown.
        return shadowOf(banner(home).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void mineShowsLoginStateOpensEntriesAndCleans() throws Exception {
        MainActivity main = start(MainActivity.class);
        ViewPager pager = main.findViewById(R.id.viewPager);
        pager.setCurrentItem(1);
        MineFragment mine = (MineFragment) page(main, 1);
        // Argument order: logged-out block, user block, VIP badge, open-VIP block.
        assertShown(mine, View.VISIBLE, View.GONE, View.GONE, View.VISIBLE);
        int[] ids = {R.id.openVip, R.id.unlogin, R.id.order, R.id.about, R.id.privacy};
        Class<?>[] opened = {OpenVipActivity.class, LoginActivity.class, OrderActivity.class,
                AboutActivity.class, WebViewActivity.class};
        Intent intent = null;
        for (int i = 0; i < ids.length; i++) {
            mine.getView().findViewById(ids[i]).performClick();
            intent = nextStarted();
            assertEquals(opened[i].getName(), intent.getComponent().getClassName());
        }
        // After the loop, intent holds the last start, the privacy page, whose url extra must be
        // the privacy_url string.
        assertEquals(app.getString(R.string.privacy_url), intent.getStringExtra("url"));
        phoneLogin("13612345006");
        // Switching away and back makes Mine show the new login state.
        pager.setCurrentItem(0);
        pager.setCurrentItem(1);
        assertShown(mine, View.GONE, View.VISIBLE, View.GONE, View.VISIBLE);
        // The phone number is masked: its middle four digits become stars.
        assertEquals("136****5006", mine.usernameView.getText().toString());
        assertEquals(R.mipmap.mine_portrait_login, shadowOf(mine.portraitView.getDrawable()).getCreatedFromResId());
        buyVip();
        pager.setCurrentItem(0);
        pager.setCurrentItem(1);
        // With VIP, the badge appears and the open-VIP block hides.
        assertShown(mine, View.GONE, View.VISIBLE, View.VISIBLE, View.GONE);
        File cache = AppUtils.getCacheDir(), temp = AppUtils.getTempDir();
        assertTrue(new File(cache, "a.jpg").createNewFile() && new File(temp, "b.jpg").createNewFile());
        mine.getView().findViewById(R.id.clean).performClick();
        waitFor(() -> "清理完成".equals(ShadowToast.getTextOfLatestToast()));
        // Clean must leave both the cache and temp folders empty.
        assertEquals(0, cache.list().length + temp.list().length);
    }

    private static void assertShown(MineFragment mine, int unlogin, int user, int vipBadge, int openVip) {
        assertArrayEquals(new int[]{unlogin, user, vipBadge, openVip}, new int[]{mine.unloginView.getVisibility(),
                mine.userInfoView.getVisibility(), mine.vipIconView.getVisibility(), mine.openVipLayout.getVisibility()});
    }

    @Test
    public void aboutShowsVersionName() {
        AboutActivity about = start(AboutActivity.class);
        assertEquals("1.0.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void webPageShowsTitleLoadsAddressAndBackCloses() {
        WebViewActivity web = start(WebViewActivity.class, new Intent(app, WebViewActivity.class)
                .putExtra("title", "条款").putExtra("url", "https://www.example.com/terms.html"));
        assertEquals("条款", ((TextView) web.findViewById(R.id.title)).getText().toString());
        WebView view = web.findViewById(R.id.webView);
        // Robolectric's WebView shadow records the last loadUrl argument, which lets the test
        // check the address without a network.
        assertEquals("https://www.example.com/terms.html", shadowOf(view).getLastLoadedUrl());
        web.findViewById(R.id.back).performClick();
        assertTrue(web.isFinishing());
    }
}
