/*
 * Robolectric tests of the overlay sticker service and its foreground-app poller. Each test writes
 * packs as PNG files under imagePacks/packA and registers share targets with the package manager.
 * It then starts EmojiService and drives its overlay windows with synthetic touches and clicks,
 * reading results from started activities, toasts and analytics logs. The test class is itself the
 * poller's listener and records each report in heard. Waiting combines virtual looper time with
 * real sleeps, since resizing and process lookup run off the main thread. SDK_INT is changed per
 * case and restored, and the service destroyed, after each test.
 */
package com.valsaro.tmojis;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.*;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Application;
import android.content.*;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.view.WindowManager.LayoutParams;
import android.widget.*;

import androidx.core.content.FileProvider;

import com.parse.ParseConfig;
import com.valsaro.tmojis.core.managers.FavoriteImageManager;
import com.valsaro.tmojis.helpers.IntentHelper;
import com.valsaro.tmojis.helpers.PreferenceHelper;
import com.valsaro.tmojis.main.TMobileApplication;
import com.valsaro.tmojis.main.service.EmojiService;
import com.valsaro.tmojis.ui.activities.HomeActivity;
import com.valsaro.tmojis.ui.activities.SettingsActivity;
import com.valsaro.tmojis.ui.views.SendStickerView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import foreground.ForegroundAppPoller;
import session.SessionManager;

/** The overlay sticker service, on packs, share targets and foreground apps made here. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest implements ForegroundAppPoller.Listener {
    /**
     * The runner's real level, kept so tearDown can restore it after tests fake older releases.
     */
    private static final int SDK = Build.VERSION.SDK_INT;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
    /**
     * The poller's reports in order: package names, "lost", and null when onForegroundChanged
     * passes it.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Set by startService and destroyed in tearDown; tests that destroy it themselves set it to
     * null so it is not destroyed twice.
     */
    private ServiceController<EmojiService> service;

    @Before
    public void newProcess() {
        // each test has a new app and folders: drop the old ones kept in static fields; install
        // the provider as Android does at process start
        setStaticField(SessionManager.class, "instance", null);
        ((Map<?, ?>) getStaticField(FileProvider.class, "sCache")).clear();
        app.getContentResolver().acquireContentProviderClient(IntentHelper.FILE_PROVIDER_AUTHORITY).close();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        // Restores SDK_INT even when a test failed midway, so later tests see the real level.
        sdk(SDK);
    }

    private static void sdk(int level) {
        setStaticField(Build.VERSION.class, "SDK_INT", level);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Allows 400 rounds of 50 ms, about 20 s; idle(0) runs only main-looper work that is already
     * due, not later delayed posts.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue(i < 400);
            idle(0);
            Thread.sleep(50);
        }
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call checks a new SEND for the
     * given package and MIME type.
     */
    private Intent sent(String pkg, String type) throws InterruptedException {
        Intent[] intent = new Intent[1];
        await(() -> (intent[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND, intent[0].getAction());
        assertEquals(pkg, intent[0].getPackage());
        assertEquals(type, intent[0].getType());
        return intent[0];
    }

    /**
     * Writes a blank size-by-size PNG into packA, creating the folders first; the keyboard's first
     * pack comes from there.
     */
    private File sticker(String name, int size) throws Exception {
        File file = new File(app.getFilesDir(), "imagePacks/packA/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private void shareTargets(String... pkgs) {
        for (int i = 0; i < pkgs.length; i++) {
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"),
                    ShadowResolveInfo.newResolveInfo(pkgs[i], pkgs[i], "S" + i));
        }
    }

    private void startService() {
        service = Robolectric.buildService(EmojiService.class).create();
    }

    /** The service's windows: keyboard probe, icon, keyboard, send view. */
    private List<View> windows() {
        // The shadow returns views in the order they were added, which is what lets window(i) pick
        // a window by position.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private View window(int index) {
        return windows().get(index);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event at view-local coordinates, with down time and event time both set
        // to now.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void tap(View view) {
        // Down and up at the same point makes a tap, not a drag; the 350 ms idle then lets the
        // tap's delayed work run.
        touch(view, MotionEvent.ACTION_DOWN, 60, 90);
        touch(view, MotionEvent.ACTION_UP, 60, 90);
        idle(350);
    }

    private void choose(int index) {
        // Opens the keyboard from the icon and clicks the first pack. It lets 20 ms pass so the
        // pack's images bind, then clicks the sticker at index.
        tap(window(1));
        ((ViewGroup) window(2).findViewById(R.id.packs_layout)).getChildAt(0).performClick();
        idle(20);
        ((ViewGroup) window(2).findViewById(R.id.images_recycler_view)).getChildAt(index).performClick();
    }

    /**
     * The listener callbacks only record reports; the poller test compares the whole list at the
     * end.
     */
    public void onForegroundChanged(String pkg) {
        heard.add(pkg);
    }

    public void onForegroundLost() {
        heard.add("lost");
    }

    private static void assertService(Intent intent) {
        assertEquals(EmojiService.class.getName(), intent.getComponent().getClassName());
    }

    /**
     * An event counts as logged when any message under the analytics tag starts with its name.
     */
    private static boolean logged(String event) {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith(event));
    }

    @Test
    public void homeButtonSettingsBoxAndBootStartTheServiceAsAllowed() {
        View button = Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.send_stickers_button);
        // Without the overlay permission, the button opens the system overlay settings for this
        // package, and a boot broadcast starts nothing.
        ShadowSettings.setCanDrawOverlays(false);
        button.performClick();
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", ask.getAction());
        assertEquals("package:com.valsaro.tmojis", ask.getDataString());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        assertNull(shadowOf(app).getNextStartedService());

        // With the permission, both the button and the boot broadcast start EmojiService.
        ShadowSettings.setCanDrawOverlays(true);
        button.performClick();
        assertService(shadowOf(app).getNextStartedService());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        assertService(shadowOf(app).getNextStartedService());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBox box = settings.findViewById(R.id.service_checkbox);
        box.performClick(); // asks for storage first
        // The first click only requests storage access under request code 204; the service starts
        // only after that permission is granted.
        assertEquals(204, shadowOf(settings).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_IMAGES");
        box.performClick();
        assertService(shadowOf(app).getNextStartedService());
        // The third click unchecks the box: the service stops and the saved preference turns
        // false.
        box.performClick();
        assertService(shadowOf(app).getNextStoppedService());
        assertFalse(PreferenceHelper.getServicePref(app));
    }

    @Test
    public void serviceIconDragsOpensTheKeyboardAndHidesForTheSoftKeyboard() throws Exception {
        // older than the server's androidVersionCode (1): an update is on offer
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(0);
        startService();
        // All four windows use the application overlay type, which draws above other apps.
        for (int i = 0; i < 4; i++) {
            assertEquals(LayoutParams.TYPE_APPLICATION_OVERLAY, ((LayoutParams) window(i).getLayoutParams()).type);
        }
        View probe = window(0);
        View icon = window(1);
        View keyboard = window(2);
        assertEquals(VISIBLE, icon.getVisibility());

        // A move of 50 right and 80 down ends with the window at x 50, y 130, and a drag does not
        // open the keyboard.
        touch(icon, MotionEvent.ACTION_DOWN, 10, 10);
        touch(icon, MotionEvent.ACTION_MOVE, 60, 90);
        touch(icon, MotionEvent.ACTION_UP, 60, 90);
        LayoutParams position = (LayoutParams) icon.getLayoutParams();
        assertEquals(50, position.x);
        assertEquals(130, position.y);
        idle(350);
        assertEquals(GONE, keyboard.getVisibility());

        // A tap opens the keyboard and hides the icon. Because the version code is 0, it also
        // toasts the config's update message.
        tap(icon);
        assertEquals(VISIBLE, keyboard.getVisibility());
        assertEquals(GONE, icon.getVisibility());
        assertTrue(logged("keyboard_opened"));
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(ParseConfig.getCurrentConfig().getString("androidUpdateMessage"), ShadowToast.getTextOfLatestToast());
        // Back on the keyboard window closes it and shows the icon again once the delay has run.
        keyboard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(300);
        assertEquals(GONE, keyboard.getVisibility());
        assertEquals(VISIBLE, icon.getVisibility());

        // the soft keyboard takes half the screen's height from the probe, then gives it back
        LayoutParams height = (LayoutParams) probe.getLayoutParams();
        // A positive height such as 235 means the soft keyboard is up and hides the icon;
        // MATCH_PARENT is negative, so the icon shows again.
        for (int h : new int[]{235, LayoutParams.MATCH_PARENT}) {
            height.height = h;
            app.getSystemService(WindowManager.class).updateViewLayout(probe, height);
            idle(20);
            assertEquals(h > 0 ? GONE : VISIBLE, icon.getVisibility());
        }

        service.destroy();
        service = null;
        // Destroying the service removes every window it had added.
        assertTrue(windows().isEmpty());

        // without the overlay permission no window is added, and the service still stops
        WindowManager windowManager = app.getSystemService(WindowManager.class);
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService(Context.WINDOW_SERVICE,
                Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WindowManager.class}, (proxy, method, args) -> {
                    // Every addView fails as it would without the permission, and all other calls
                    // go to the real manager; start and destroy must still not throw.
                    if (method.getName().equals("addView")) {
                        throw new WindowManager.BadTokenException("permission denied for window type");
                    }
                    return method.invoke(windowManager, args);
                }));
        startService();
        service.destroy();
        service = null;
    }

    /**
     * A foreground-importance process for com.whatsapp; callers vary only processState.
     */
    private static RunningAppProcessInfo process(int state) {
        RunningAppProcessInfo info = new RunningAppProcessInfo("com.whatsapp", 1, new String[]{"com.whatsapp"});
        info.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        info.processState = state; // 2 is the top state
        return info;
    }

    @Test
    public void stickerChosenInTheKeyboardIsSharedToTheAppInFront() throws Exception {
        File sticker = sticker("a.png", 100);
        new File(sticker.getParent(), "b.png").mkdir(); // listed as a sticker, not a file
        shareTargets("com.whatsapp");
        ((TMobileApplication) app).emojiEnabled = true; // a screen of the app is in front
        sdk(Build.VERSION_CODES.LOLLIPOP); // the watcher reads the process states
        startService();
        View icon = window(1);
        // The icon starts hidden and shows 500 ms after the poller finds WhatsApp, a share target,
        // in the top state.
        assertEquals(GONE, icon.getVisibility());

        shadowOf(am).setProcesses(List.of(process(2)));
        idle(500);
        assertEquals(VISIBLE, icon.getVisibility());
        // With WhatsApp in front, choosing a sticker shares its FileProvider URI straight to it as
        // PNG and puts it first among favourites.
        choose(0);
        assertEquals("content://com.valsaro.tmojis.fileprovider/files/imagePacks/packA/a.png",
                sent("com.whatsapp", "image/png").getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertEquals(sticker.getPath(), new FavoriteImageManager(app).getFavorites().get(0));

        // b.png is a folder, so sharing it fails and the share error toast appears.
        choose(1);
        await(() -> app.getString(R.string.share_sticker_error).equals(ShadowToast.getTextOfLatestToast()));

        // A state other than 2 is not top, so the poller reports the app gone and the icon hides.
        shadowOf(am).setProcesses(List.of(process(10)));
        idle(500);
        assertEquals(GONE, icon.getVisibility());
        choose(0); // no app to share to any more: nothing is sent
        Thread.sleep(200);
        idle(0);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Taps the app's icon once the preview shows the resized sticker. */
    private Uri send(SendStickerView view, String pkg, String type) throws Exception {
        ImageView preview = view.findViewById(R.id.share_sticker_image_view);
        // The first drawable is the unsized sticker; waiting for it to be replaced ensures
        // resizing ended before the icon is tapped.
        Object unsized = preview.getDrawable();
        await(() -> preview.getDrawable() != unsized);
        // Share icons are tagged with their package names.
        view.findViewById(R.id.app_icons_recycler_view).findViewWithTag(pkg).performClick();
        Intent sent = sent(pkg, type);
        assertEquals(GONE, view.getVisibility());
        return sent.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void sendViewSizesTheStickerAndSharesItToTheAppTapped() throws Exception {
        File a = sticker("a.png", 100);
        sticker("b.png", 2000);
        sticker("c.png", 100);
        // The empty GIF sorts after the three PNGs and is chosen below as index 3.
        new File(a.getParent(), "g.gif").createNewFile();
        // a.png's coefficient of 0.65 turns its 100-pixel image into the 65 pixels checked below;
        // c.png has no entry and takes the saved size of 80.
        Files.write(new File(app.getFilesDir(), "imagePacks/sticker_sizes.json").toPath(),
                "{\"stickers\": {\"packA\": [{\"stickerName\": \"a.png\", \"coefficient\": 0.65}]}}".getBytes());
        PreferenceHelper.setStickerSize(app, 80);
        shareTargets("com.whatsapp", "com.other.app");
        startService();
        SendStickerView view = (SendStickerView) window(3);
        SeekBar bar = view.findViewById(R.id.seekBar);
        TextView label = view.findViewById(R.id.label_get_more);

        choose(1); // a big sticker, still being resized when the next one is chosen
        choose(0); // no app in front: the send view opens with the sticker
        Thread.sleep(2000); // both resizes end
        assertEquals(VISIBLE, view.getVisibility());
        assertEquals(50, bar.getProgress());
        // The label names the pack the sticker came from.
        assertEquals("Get more from packA", label.getText().toString());
        assertEquals(VISIBLE, label.getVisibility());
        Uri stream = send(view, "com.whatsapp", "image/png");
        // WhatsApp receives the resized PNG from the cache's resized folder, not the pack file.
        assertEquals("/cache/resized/a.png", stream.getPath());
        assertEquals(65, BitmapFactory.decodeFile(app.getCacheDir() + "/resized/a.png").getWidth());
        assertEquals(a.getPath(), new FavoriteImageManager(app).getFavorites().get(0));
        assertTrue(logged("sticker_used"));

        choose(2); // the size setting; a JPEG copy for this app
        assertEquals(80, bar.getProgress());
        // The other app receives a JPEG copy of c.png in the share folder, with the extension
        // changed to .jpg.
        stream = send(view, "com.other.app", "image/jpeg");
        assertEquals("/cache/share/c.jpg", stream.getPath());

        choose(3);
        // A GIF is not resized, so the size bar hides and the tap shares the file in the pack.
        assertEquals(GONE, bar.getVisibility());
        view.findViewById(R.id.app_icons_recycler_view).findViewWithTag("com.whatsapp").performClick();
        assertEquals("/files/imagePacks/packA/g.gif", // the GIF itself, not the sticker before it
                ((Uri) sent("com.whatsapp", "image/gif").getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        view.setImagePath(app.getCacheDir() + "/share/c.jpg"); // in no pack
        assertEquals(GONE, label.getVisibility());
        // Cancel hides the send view without sending anything.
        view.findViewById(R.id.button_cancel).performClick();
        assertEquals(GONE, view.getVisibility());
    }

    @Test
    public void pollerReportsAnAllowedAppInFrontAndGoneInEachBranch() throws Exception {
        // Photos with two share activities
        shareTargets("com.whatsapp", "com.android.nfc", "com.google.android.apps.photos", "com.google.android.apps.photos");
        // The poller reports to this test and queues its next run on a main-looper handler.
        Handler handler = new Handler(Looper.getMainLooper());
        ForegroundAppPoller poller = new ForegroundAppPoller(app, handler, this);

        sdk(Build.VERSION_CODES.KITKAT); // the top task names the app in front
        // WhatsApp is reported and Photos yields lost; NFC and the empty task list after it add
        // nothing, since the app in front is already lost.
        for (String top : new String[]{"com.whatsapp", "com.google.android.apps.photos", "com.android.nfc"}) {
            RunningTaskInfo task = new RunningTaskInfo();
            task.topActivity = new ComponentName(top, "Main");
            shadowOf(am).setTasks(List.of(task));
            poller.run();
        }
        shadowOf(am).setTasks(List.of()); // no task: none in front
        poller.run();

        sdk(Build.VERSION_CODES.LOLLIPOP); // the process in the top state names it
        // The repeated top state adds no report, and state 10 reports lost.
        for (int state : new int[]{2, 2, 10}) {
            shadowOf(am).setProcesses(List.of(process(state)));
            poller.run();
        }

        // the scan: none at once, then android-processes reads /proc; no process here has a
        // /data/data/<name> folder, so it finds no app
        sdk(SDK);
        // Removes the run queued by earlier polls, so the check below sees only what the scan
        // posts.
        handler.removeCallbacks(poller);
        // Runs the lookup's background work on the calling thread; idle(0) then delivers its
        // result on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        poller.run();
        idle(0);
        assertTrue(handler.hasMessagesOrCallbacks()); // the scan again in 500 ms
        // the lookup's result where it finds app processes
        Class<?> lookup = Class.forName("foreground.ForegroundAppPoller$ProcessLookupTask");
        // Each call stands for a lookup that found these processes: NFC plus WhatsApp reports
        // WhatsApp, the same list again adds nothing, and NFC alone reports lost.
        for (String[] pkgs : new String[][]{{"com.android.nfc", "com.whatsapp"}, {"com.android.nfc", "com.whatsapp"}, {"com.android.nfc"}}) {
            callInstanceMethod(callConstructor(lookup, from(ForegroundAppPoller.class, poller),
                    from(Runnable.class, poller)), "onPostExecute", from(String[].class, pkgs));
        }
        // top task, process state, scan, lookup result
        assertEquals(Arrays.asList("com.whatsapp", "lost", "com.whatsapp", "lost", null, "com.whatsapp", "lost"), heard);
    }
}
