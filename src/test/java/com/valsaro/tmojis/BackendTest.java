/*
 * Robolectric tests that run the app against a live local Parse Server. rest() reads and writes
 * server state directly with the master key, and offerVersion sets the version fields in the
 * config that the update checks read. waitFor polls a condition while draining the main looper,
 * because Parse work finishes on its own threads in real time. The tests cover the installation
 * saved at start, the update dialog on splash and home with its once-only flag, the keyboard's
 * update toast, and push broadcasts turned into notifications. After each test the offer drops
 * back to version 1, which the splash test treats as no update.
 */
package com.valsaro.tmojis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseInstallation;
import com.valsaro.tmojis.helpers.ImageTypes;
import com.valsaro.tmojis.helpers.PreferenceHelper;
import com.valsaro.tmojis.main.service.EmojiService;
import com.valsaro.tmojis.ui.activities.HomeActivity;
import com.valsaro.tmojis.ui.activities.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The backend jobs against the local Parse Server that run.sh starts.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    private static final String SERVER = "http://127.0.0.1:1337/parse/";
    private final Context app = RuntimeEnvironment.getApplication();

    /** Calls the server's REST API with the master key; returns the answer. */
    private static String rest(String method, String path, String body) throws Exception {
        // path is appended to SERVER, which already ends in a slash, so callers pass names such as
        // "config" or "installations?where=..." without one.
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "tmojisAppId");
        c.setRequestProperty("X-Parse-Master-Key", "tmojisMasterKey");
        // A body switches the connection to output and is sent as UTF-8 JSON; GET calls pass null
        // and send nothing.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // HttpURLConnection throws from getInputStream on an error status, so a failed call
        // surfaces as an exception rather than as an error body.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void offerVersion(int versionCode) throws Exception {
        // With versionCode 2 the message becomes "Version 2 is out", the exact text the dialog and
        // toast assertions compare against.
        rest("PUT", "config", "{\"params\":{\"androidVersionCode\":" + versionCode
                + ",\"androidUpdateMessage\":\"Version " + versionCode + " is out\"}}");
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 30 s of wall time; each round runs main-looper work already queued, then
        // sleeps 50 ms so background threads can progress.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The condition is checked once more after the loop, so one that turned true on the last
        // round still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    @After
    public void noUpdateOffered() throws Exception {
        // Runs after failed tests too, so a version-2 offer can never leak into the next test's
        // splash.
        offerVersion(1);
    }

    @Test
    public void appStartSavesTheInstallationWithSenderIdAndChannel() throws Exception {
        // The where filter also requires the channel, so the query matches only once the app has
        // saved both the installation and its subscription.
        String id = ParseInstallation.getCurrentInstallation().getInstallationId();
        String where = URLEncoder.encode("{\"installationId\":\"" + id + "\",\"channels\":{\"$in\":[\"tmobile_channel\"]}}", "UTF-8");
        String[] found = new String[1];
        // Request errors are kept as text instead of thrown, so the loop keeps polling until the
        // saved row carries GCMSenderId or time runs out.
        waitFor(() -> {
            try {
                found[0] = rest("GET", "installations?where=" + where, null);
            } catch (Exception e) {
                found[0] = e.toString();
            }
            return found[0].contains("GCMSenderId");
        });
        // The server's answer is the failure message, so a wrong sender id shows what was actually
        // stored.
        assertTrue(found[0], found[0].contains("\"GCMSenderId\":\"574120871533\""));
        assertTrue(PreferenceHelper.isSenderIdRegistered(app));
        // push_enabled is read with a default of true, so this passes only if the app explicitly
        // wrote false.
        assertFalse(app.getSharedPreferences("tmojis_preferences", 0).getBoolean("push_enabled", true));
        assertTrue(ImageLoader.getInstance().isInited());
        assertTrue(ImageTypes.isSupported("com.whatsapp"));
    }

    private AlertDialog splashUpdateDialog(ActivityController<SplashActivity> splash) throws Exception {
        // Advances 3 s of looper time for the splash's delayed work, then waits in real time,
        // since the dialog can only appear after background work ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void splashOffersTheUpdateOrMovesOnToHome() throws Exception {
        // no update on offer: home opens
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // With version 1 on offer no dialog opens; peek leaves the intent in place for
        // getNextStartedActivity below.
        waitFor(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        assertNull(ShadowDialog.getLatestDialog());

        // "download" opens the store page and leaves the splash open
        offerVersion(2);
        ActivityController<SplashActivity> second = Robolectric.buildActivity(SplashActivity.class).setup();
        AlertDialog dialog = splashUpdateDialog(second);
        assertEquals("Version 2 is out", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(second.get()).getNextStartedActivity();
        assertEquals("market://details?id=com.valsaro.tmojis", store.getDataString());
        assertFalse(second.get().isFinishing());
        // This flag is what lets the third splash below go straight home although version 2 is
        // still on offer.
        assertTrue(PreferenceHelper.isUpdateDialogShown(app));

        // once shown, not again
        ActivityController<SplashActivity> third = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> shadowOf(third.get()).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(third.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laterOnTheSplashOffersOpensHome() throws Exception {
        offerVersion(2);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The positive button moves on to home and finishes the splash, and it still records that
        // the dialog was shown.
        splashUpdateDialog(splash).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HomeActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        assertTrue(PreferenceHelper.isUpdateDialogShown(app));
    }

    @Test
    public void backInTheAppOffersTheUpdateOnce() throws Exception {
        offerVersion(2);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // A full pause, stop, restart and resume cycle stands for coming back to the app, which is
        // where this test expects the offer.
        home.pause().stop().restart().start().resume();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceHelper.isUpdateDialogShown(app));
        // Clearing the dialog record lets the null check below tell whether a second dialog
        // appeared.
        ShadowDialog.reset();

        home.pause().stop().restart().start().resume();
        // The real-time sleep gives background config work time to finish before the looper is
        // drained; with the flag set, no dialog may follow.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void shownOverlayKeyboardToastsARequiredUpdate() throws Exception {
        offerVersion(2);
        EmojiService service = Robolectric.buildService(EmojiService.class).create().get();
        // onShown is called directly, as when the keyboard overlay appears; the update is then
        // announced as a toast carrying the config message.
        service.onShown();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Version 2 is out", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushWithAnAlertPostsANotificationThatOpensHome() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // An empty payload and the literal text null both carry no alert, so neither may post a
        // notification.
        for (String data : new String[]{"", "null"}) {
            app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                    .putExtra("com.parse.Data", data));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // The OPEN broadcast must start no activity, as checked below; only the RECEIVE with an
        // alert produces the notification.
        app.sendBroadcast(new Intent("com.parse.push.intent.OPEN").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", "{\"alert\":\"New stickers!\"}"));
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", "{\"alert\":\"New stickers!\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The alert's notification uses the app's channel and name, cancels itself on tap and
        // carries a content intent for HomeActivity.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("tmobile_channel", notification.getChannelId());
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        assertEquals("New stickers!", shadowOf(notification).getContentText());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(HomeActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
