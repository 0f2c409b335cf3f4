/*
 * Robolectric tests for the app's other screens: home, tutorial, more, the web info page with its
 * options menu, settings and the video ad. Each tap is driven through the activity's own views,
 * menu or dialog. Helpers reduce the started intent to a short string, either the simple class
 * name plus any page URL or the action plus its data, so each tap needs only one assertEquals.
 * Tests read and write preferences and the static AnalyticsHelper.logDirectly flag, and the flag
 * is reset after each test.
 */
package com.valsaro.tmojis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.valsaro.tmojis.helpers.AnalyticsHelper;
import com.valsaro.tmojis.helpers.PreferenceHelper;
import com.valsaro.tmojis.ui.activities.HomeActivity;
import com.valsaro.tmojis.ui.activities.MoreActivity;
import com.valsaro.tmojis.ui.activities.MoreInfoActivity;
import com.valsaro.tmojis.ui.activities.SettingsActivity;
import com.valsaro.tmojis.ui.activities.TutorialActivity;
import com.valsaro.tmojis.ui.activities.VideoAdsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

/** The screen jobs, each driven through its activity's own views and menu. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Expected page URLs carried in MORE_INFO_URL_EXTRA by the FAQ, privacy notice, privacy centre
     * and do-not-sell entries; NOTICE extends CENTRE.
     */
    private static final String FAQ = "https://www.studio.example/services-faq/";
    private static final String CENTRE = "https://www.carrier.example/privacy-center";
    private static final String NOTICE = CENTRE + "/privacy-notices/carrier-privacy-notice";
    private static final String DNS = "https://www.carrier.example/dns?Site=NoSell_Web&Origin_URL=https://www.partner.example&LocaldoNotSellSetting=DoNotSell";
    /**
     * The prefixes that next() produces for an info page and for an implicit view intent.
     */
    private static final String PAGE = "MoreInfoActivity ";
    private static final String VIEW = Intent.ACTION_VIEW + " ";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * logDirectly is static, so a value set by one test would otherwise carry into later tests in
     * the same run.
     */
    @After
    public void resetOptOut() {
        AnalyticsHelper.logDirectly = false;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen started: its class and page URL, or action and data. */
    private static String next(Activity a) {
        // Consumes the next started intent, so each call sees a new one or null.
        Intent i = shadowOf(a).getNextStartedActivity();
        if (i == null) {
            return null;
        }
        String url = i.getStringExtra("MORE_INFO_URL_EXTRA");
        // An implicit intent has no component and yields "action data". An explicit one yields its
        // class name with the package stripped, so
        // "com.valsaro.tmojis.ui.activities.TutorialActivity" becomes "TutorialActivity", plus a
        // space and the URL extra when set.
        return i.getComponent() == null ? i.getAction() + " " + i.getDataString()
                : i.getComponent().getClassName().replaceAll(".*\\.", "") + (url == null ? "" : " " + url);
    }

    private static String click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
        return next(a);
    }

    private static String pick(Activity a, Menu menu, int id) {
        // performIdentifierAction returns false when no enabled item has that id, so the assert
        // catches a missing menu entry.
        assertTrue(menu.performIdentifierAction(id, 0));
        idle();
        return next(a);
    }

    private static void accept() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps the up button of the toolbar with the given id. */
    private static void up(Activity a, int toolbar) {
        // The up button is the toolbar's ImageButton child, and every ImageButton found is
        // clicked.
        ViewGroup bar = a.findViewById(toolbar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
    }

    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void homeOpensEachJobAndReadsTheOptOut() {
        // With do-not-sell stored, HomeActivity switches analytics to direct logging on start.
        PreferenceHelper.setDoNotSell(app, true);
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        assertTrue(AnalyticsHelper.logDirectly);
        // Without notification permission the screen asks for it under code 202. Robolectric
        // records the request as a started activity with no data.
        var asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(202, asked.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS + " null", next(home));

        // Without overlay permission, send stickers opens the overlay settings page for this
        // package.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION + " package:" + app.getPackageName(),
                click(home, R.id.send_stickers_button));
        assertEquals("TakePhotoActivity", click(home, R.id.photobomb_button));
        assertEquals("TutorialActivity", click(home, R.id.tutorial_button));
        assertEquals("MoreActivity", click(home, R.id.more_info_layout));
        // Rate us starts nothing until its dialog is accepted, and then opens the store listing.
        assertNull(click(home, R.id.rate_us_layout));
        accept();
        assertEquals(VIEW + "market://details?id=" + app.getPackageName(), next(home));

        String[] storage = {Manifest.permission.READ_MEDIA_IMAGES};
        // Only a grant under code 201 opens the photo picker; a denial under 201 or a grant under
        // 202 starts nothing.
        home.onRequestPermissionsResult(201, storage, new int[]{PackageManager.PERMISSION_DENIED});
        home.onRequestPermissionsResult(202, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(next(home));
        home.onRequestPermissionsResult(201, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("TakePhotoActivity", next(home));

        // overlay allowed: the sticker service starts
        PreferenceHelper.setDoNotSell(app, false);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        home = Robolectric.setupActivity(HomeActivity.class);
        assertFalse(AnalyticsHelper.logDirectly);
        assertNull(shadowOf(home).getLastRequestedPermission());
        assertNull(click(home, R.id.send_stickers_button));
        assertTrue(PreferenceHelper.getServicePref(app));
        assertTrue(shadowOf(app).getNextStartedService().getComponent().getClassName().endsWith("EmojiService"));
    }

    @Test
    public void tutorialShowsItsDialogAndClosingItEndsTheScreen() {
        TutorialActivity tutorial = Robolectric.setupActivity(TutorialActivity.class);
        var dialog = ShadowDialog.getLatestDialog();
        // The tutorial dialog shows as soon as the screen is set up, and the screen finishes only
        // once the dialog is accepted.
        assertTrue(dialog.isShowing());
        assertEquals(tutorial.getString(R.string.tutorial_text),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(tutorial.isFinishing());
        accept();
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void moreOpensSettingsPagesAndHome() {
        MoreActivity more = Robolectric.setupActivity(MoreActivity.class);
        assertEquals("SettingsActivity", click(more, R.id.more_settings_button));
        assertEquals(PAGE + FAQ, click(more, R.id.more_faq_button));
        assertEquals(PAGE + NOTICE, click(more, R.id.more_privacy_button));
        assertEquals(PAGE + CENTRE, click(more, R.id.more_privacy_center_button));
        // The do-not-sell entry also turns on direct logging, both in preferences and in the
        // static flag.
        assertEquals(PAGE + DNS, click(more, R.id.more_dns_button));
        assertTrue(PreferenceHelper.isLogDirectly(app));
        assertTrue(AnalyticsHelper.logDirectly);
        assertFalse(more.isFinishing());
        // Home starts HomeActivity and finishes the more screen.
        assertEquals("HomeActivity", click(more, R.id.action_home));
        assertTrue(more.isFinishing());
    }

    /**
     * Builds the info page for the FAQ URL; backBar chooses the back action bar over the top
     * toolbar, as the later asserts show.
     */
    private MoreInfoActivity page(boolean backBar) {
        MoreInfoActivity page = Robolectric.buildActivity(MoreInfoActivity.class, new Intent(app, MoreInfoActivity.class)
                .putExtra("MORE_INFO_URL_EXTRA", FAQ).putExtra("MORE_INFO_ACTIONBAR_EXTRA", backBar)).setup().get();
        idle();
        return page;
    }

    @Test
    public void webPageLoadsItsUrlOrTheOfflineNotice() {
        MoreInfoActivity page = page(false);
        WebView web = page.findViewById(R.id.web_view);
        var shadow = shadowOf(web);
        assertEquals(FAQ, shadow.getLastLoadedUrl());
        WebSettings ws = web.getSettings();
        assertEquals(WebSettings.PluginState.ON, ws.getPluginState());
        assertTrue(ws.getJavaScriptEnabled());
        assertFalse(ws.getJavaScriptCanOpenWindowsAutomatically());
        assertFalse(ws.supportMultipleWindows());
        assertFalse(ws.supportZoom());
        assertEquals(View.VISIBLE, shown(page, R.id.top_bar));
        assertEquals(View.GONE, shown(page, R.id.more_info_actionbar));

        // A loading dialog shows until the WebViewClient reports the page finished.
        var loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        shadow.getWebViewClient().onPageFinished(web, FAQ);
        assertFalse(loading.isShowing());

        // cancelling the loading dialog closes the page
        page = page(true);
        // Cancelling the loading dialog finishes the page.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertTrue(page.isFinishing());

        // offline: the notice fills the container; the back bar shows and closes the page
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        page = page(true);
        assertEquals(View.GONE, shown(page, R.id.web_view));
        assertEquals(View.GONE, shown(page, R.id.top_bar));
        assertEquals(View.VISIBLE, shown(page, R.id.more_info_actionbar));
        ViewGroup container = page.findViewById(R.id.more_container_id);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(page.getString(R.string.info_offline), ((TextView) container.getChildAt(0)).getText().toString());
        click(page, R.id.more_info_back_button);
        assertTrue(page.isFinishing());
    }

    @Test
    public void optionsMenuOpensEachJob() {
        MoreInfoActivity page = page(false);
        Menu menu = ((Toolbar) page.findViewById(R.id.top_bar)).getMenu();
        assertEquals("TutorialActivity", pick(page, menu, R.id.action_tutorial));
        assertEquals("SettingsActivity", pick(page, menu, R.id.action_settings));
        assertEquals(PAGE + FAQ, pick(page, menu, R.id.action_faq));
        assertEquals(PAGE + NOTICE, pick(page, menu, R.id.action_privacy_notice));
        assertEquals(PAGE + CENTRE, pick(page, menu, R.id.action_privacy_center));
        assertEquals(PAGE + DNS, pick(page, menu, R.id.action_dns));
        assertTrue(PreferenceHelper.isLogDirectly(app));
        assertTrue(AnalyticsHelper.logDirectly);

        // rate us with no store app: the store's web page opens
        String web = "https://play.google.com/store/apps/details?id=" + app.getPackageName();
        // Only the web URL is registered, and checkActivities(true) makes starting an unmatched
        // intent throw. The market intent therefore fails and the page falls back to the web URL.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        shadowOf(app).checkActivities(true);
        assertNull(pick(page, menu, R.id.action_rate_us));
        accept();
        assertEquals(VIEW + web, next(page));

        up(page, R.id.top_bar);
        assertTrue(page.isFinishing());
    }

    @Test
    public void settingsStoresSizeAndSaveAndOpensThePhotoPicker() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        idle();
        EditText size = settings.findViewById(R.id.sticker_size_value);
        // The field starts at the stored default of 50.
        assertEquals("50", size.getText().toString());
        size.getText().clear();
        // Clearing the field leaves the stored size at 50; empty text is not saved.
        assertEquals(50, PreferenceHelper.getStickerSize(app));
        size.getText().append("100");
        assertEquals(100, PreferenceHelper.getStickerSize(app));
        size.getText().append("0");
        size.getText().replace(0, 3, "101");
        // Appending "0" to "100" and replacing it with "101" both leave "100", so values above 100
        // are rejected while 0 is accepted.
        assertEquals("100", size.getText().toString());
        size.getText().replace(0, 3, "0");
        assertEquals(0, PreferenceHelper.getStickerSize(app));

        InputMethodManager imm = settings.getSystemService(InputMethodManager.class);
        imm.showSoftInput(size, 0);
        // Enter is consumed and hides the soft keyboard.
        assertTrue(size.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        assertFalse(shadowOf(imm).isSoftInputVisible());

        // The save checkbox starts nothing and turns share-save on.
        assertNull(click(settings, R.id.save_checkbox));
        assertTrue(PreferenceHelper.isShareSaveEnabled(app));
        assertEquals("TakePhotoActivity", click(settings, R.id.button_photo_ext));
        assertEquals("Version 1.0", ((TextView) settings.findViewById(R.id.settings_version_app)).getText().toString());
        Toolbar bar = settings.findViewById(R.id.setting_toolbar_actionbar);
        // Settings hides its own menu item, while the phone layout shows its menu view.
        assertFalse(bar.getMenu().findItem(R.id.action_settings).isVisible());
        assertEquals(View.VISIBLE, shown(settings, R.id.settings_menu));
        up(settings, R.id.setting_toolbar_actionbar);
        assertTrue(settings.isFinishing());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void settingsOnATabletHidesItsMenuView() {
        // On an sw600dp screen the settings menu view is gone.
        assertEquals(View.GONE, shown(Robolectric.setupActivity(SettingsActivity.class), R.id.settings_menu));
    }

    private VideoAdsActivity ad(String url) {
        // The ad gets its video URL, the FAQ URL as the click target and "pack1" as the pack.
        Intent intent = new Intent(app, VideoAdsActivity.class).putExtra("EXTRA_URL", url)
                .putExtra("EXTRA_CLICK_URL", FAQ).putExtra("EXTRA_PACK", "pack1");
        return Robolectric.buildActivity(VideoAdsActivity.class, intent).setup().get();
    }

    @Test
    public void videoAdPlaysFullScreenAndClosesOnlyOnceComplete() {
        VideoAdsActivity ad = ad("https://ads.example/a.mp4");
        assertTrue((ad.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        ShadowVideoView player = shadowOf((VideoView) ad.findViewById(R.id.video_ads));
        assertEquals("https://ads.example/a.mp4", player.getVideoURIString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        var loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // The loading dialog stays until the player reports it is prepared.
        player.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertFalse(loading.isShowing());

        // Back is ignored, and the close button stays hidden, until playback completes.
        ad.onBackPressed();
        assertFalse(ad.isFinishing());
        assertEquals(View.GONE, shown(ad, R.id.close_ads_button));
        player.getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, shown(ad, R.id.close_ads_button));
        click(ad, R.id.close_ads_button);
        assertTrue(ad.isFinishing());
    }

    @Test
    public void tappingTheAdOpensItsLinkLogsTheTapAndFreesBack() {
        // With a null URL no video is set and no loading dialog shows; back is still ignored.
        VideoAdsActivity ad = ad(null);
        View video = ad.findViewById(R.id.video_ads);
        assertNull(shadowOf((VideoView) video).getVideoURIString());
        assertNull(ShadowDialog.getLatestDialog());
        ad.onBackPressed();
        assertFalse(ad.isFinishing());

        // A single down on the video counts as a tap. It opens the click URL, logs "video_ad_tap"
        // with the pack and the URL, and after it back finishes the screen.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(VIEW + FAQ, next(ad));
        String logged = ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg;
        assertTrue(logged, logged.startsWith("video_ad_tap") && logged.contains("pack1") && logged.contains(FAQ));
        ad.onBackPressed();
        assertTrue(ad.isFinishing());
    }
}
