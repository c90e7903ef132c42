/*
 * Checks application start-up, the main screen and TheApplication's helpers that finish several
 * screens at once. The first test relaunches the process in place by unhooking the lifecycle
 * callbacks, shutting down the camera provider and calling onCreate again. This shows that the
 * stored channel survives a relaunch and that the analytics SDK's full init only follows privacy
 * consent. The other tests drive the tab and pager pair, the privacy dialog's links and agree
 * button, and check which open activities each finish helper closes.
 */
package com.tencent.app.ocr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.tencent.app.ocr.ui.*;
import com.umeng.commonsdk.UMConfigure;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.scanner.common.core.util.AppSettings;

/** App start, the main screen with its privacy dialog, and closing screens in bulk. */
public class MainScreenTest extends AppTest {

    @Test
    public void appStartTracksActivitiesStoresSettingsAndStartsServices() throws Exception {
        // Start-up fetches an access token asynchronously, so the test waits for it before
        // checking the default channel and the images directory.
        waitFor(() -> AppSettings.getAccessToken() != null);
        assertEquals("official", AppSettings.getChannel());
        assertTrue(new File(app.getFilesDir(), "images").isDirectory());
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
        // Created activities join TheApplication.activities and leave it when destroyed.
        assertTrue(TheApplication.activities.contains(about.get()));
        about.destroy();
        assertFalse(TheApplication.activities.contains(about.get()));
        // The UMConfigure counters record calls. A relaunch without consent pre-initialises with
        // the stored channel but skips the full init; once consent is stored, the next relaunch
        // runs it.
        int pre = UMConfigure.preInitCount, init = UMConfigure.initCount;
        AppSettings.setChannel("store");
        relaunch();
        assertEquals("store", AppSettings.getChannel());
        assertEquals("store", UMConfigure.lastChannel);
        assertEquals(pre + 1, UMConfigure.preInitCount);
        assertEquals(init, UMConfigure.initCount);
        AppSettings.setPrivacyAgreed(true);
        relaunch();
        assertEquals(init + 1, UMConfigure.initCount);
    }

    /** The next launch of the process: settings kept, everything else set up anew. */
    private void relaunch() throws Exception {
        // Unregistering the old callbacks leaves the new onCreate's registration as the only one,
        // and shutting down the camera provider lets it be set up again.
        app.unregisterActivityLifecycleCallbacks(app.lifecycleCallbacks);
        ProcessCameraProvider.shutdown().get();
        app.onCreate();
    }

    @Test
    public void tabsAndPagerInStepPrivacyLinksOpenPagesAndAgreeSticks() {
        int init = UMConfigure.initCount;
        MainActivity main = start(MainActivity.class);
        ViewPager pager = main.findViewById(R.id.viewPager);
        TabLayout tabs = main.findViewById(R.id.tab);
        // Selecting a tab moves the pager, and moving the pager selects the matching tab.
        tabs.getTabAt(1).view.performClick();
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertEquals(0, tabs.getSelectedTabPosition());
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView privacy = dialog.findViewById(R.id.privacy);
        Spanned text = (Spanned) privacy.getText();
        // The four links each open WebViewActivity, with the link's own visible text passed as the
        // url.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(4, links.length);
        for (ClickableSpan link : links) {
            link.onClick(privacy);
            Intent page = nextStarted();
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString(),
                    page.getStringExtra("url"));
        }
        // Agreeing closes the dialog, stores consent and runs the full SDK init exactly once.
        clickInDialog("同意");
        assertFalse(dialog.isShowing());
        assertTrue(AppSettings.isPrivacyAgreed());
        assertEquals(init + 1, UMConfigure.initCount);
        // A MainActivity created after consent shows no new dialog, since the latest one is still
        // the old one. It asks for storage permission instead.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).create().get();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(again).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void finishLoginActivitiesAndFinishOtherActivities() {
        MainActivity main = start(MainActivity.class);
        AboutActivity about = start(AboutActivity.class);
        LoginActivity login = start(LoginActivity.class);
        LoginPhoneActivity phone = start(LoginPhoneActivity.class);
        OpenVipActivity vip = start(OpenVipActivity.class);
        // Before purchase, finishLoginActivities closes only the two login screens.
        // OpenVipActivity, the about screen and the main screen stay open.
        TheApplication.finishLoginActivities();
        assertTrue(login.isFinishing() && phone.isFinishing());
        assertFalse(vip.isFinishing() || about.isFinishing() || main.isFinishing());
        phoneLogin("13512345005");
        buyVip();
        assertFalse(vip.isFinishing());
        // Once the account is VIP, the same call also closes OpenVipActivity.
        TheApplication.finishLoginActivities();
        assertTrue(vip.isFinishing());
        assertFalse(about.isFinishing());
        // finishOtherActivities closes everything except the main screen.
        TheApplication.finishOtherActivities();
        assertTrue(about.isFinishing());
        assertFalse(main.isFinishing());
    }
}
