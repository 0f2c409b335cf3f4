/*
 * Robolectric tests that drive the sticker photo editor end to end through its real activities and
 * views. Before each test, the file provider is installed and three sticker images are written
 * into two pack folders, along with a 400x300 green photo in the cache folder. The tests then read
 * those files from disk. The helpers openEditor, grid, back, touch and shareVia wrap the
 * main-looper idling, layout passes and event dispatch that Robolectric needs before views exist
 * or background work lands. Favourites and preferences set within a test are read back later in
 * that same test.
 */
package com.valsaro.tmojis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.commonsware.cwac.provider.StreamProvider;
import com.valsaro.tmojis.core.managers.FavoriteImageManager;
import com.valsaro.tmojis.helpers.PreferenceHelper;
import com.valsaro.tmojis.ui.activities.HomeActivity;
import com.valsaro.tmojis.ui.activities.ImageEditActivity;
import com.valsaro.tmojis.ui.activities.TakePhotoActivity;
import com.valsaro.tmojis.ui.activities.abs.BaseActivity;
import com.valsaro.tmojis.ui.photosorter.PhotoElement;
import com.valsaro.tmojis.ui.photosorter.PhotoSorterView;
import com.valsaro.tmojis.ui.views.KeyboardView;
import share.sticker.SendImageDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The photo editor jobs: take a photo, stickers from disk, put them on the photo, touch, share.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoEditorTest {

    /**
     * The Robolectric application, used as the context for files, preferences, the content
     * resolver and the package manager shadow.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Root of the sticker packs under the app's files folder; each subfolder is one pack, and its
     * name is what the keyboard and the analytics event use.
     */
    private File packs;
    /**
     * The cache file that the camera flow writes through the provider and that the editor tests
     * open, rewritten before every test.
     */
    private File photo;

    /**
     * Writes a solid-colour bitmap, creating parent folders first. A name ending in ".jpg" gets
     * JPEG bytes at quality 100, and any other name, including ".gif", gets PNG bytes.
     */
    static void writePng(File file, int width, int height, int color) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(file.getName().endsWith(".jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Polls the condition for up to 20 seconds, running queued main-looper work and sleeping 20 ms
     * between checks so results posted back from background threads get handled. The final
     * assertTrue fails with "timed out" if the condition never held.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** As the system does for the app's process; FileProvider keeps its roots per process. */
    static void installFileProvider() {
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Clearing the static path cache first makes FileProvider build its roots again for this
        // test's directories. Building StreamProvider then runs its onCreate, so content Uris
        // under its authority resolve through the content resolver.
        Robolectric.buildContentProvider(StreamProvider.class).create();
    }

    /**
     * Runs before each test. Every test starts with an "animals" pack holding two 100x100 images,
     * a "faces" pack holding one 10x10 image named .gif, and a fresh 400x300 photo.
     */
    @Before
    public void packsAndPhoto() throws Exception {
        // The provider must exist before anything asks it for a Uri, such as the camera intent or
        // the editor opened on a content Uri.
        installFileProvider();
        packs = new File(app.getFilesDir(), "imagePacks");
        writePng(new File(packs, "animals/cat.png"), 100, 100, Color.RED);
        writePng(new File(packs, "animals/dog.png"), 100, 100, Color.BLUE);
        writePng(new File(packs, "faces/smile.gif"), 10, 10, Color.YELLOW);
        photo = new File(app.getCacheDir(), "photo_temp_cache.jpg");
        writePng(photo, 400, 300, Color.GREEN);
    }

    /**
     * Starts the editor with the image Uri in "extra_image_uri", then advances the main looper 300
     * ms so the work the editor posts on start has run before the caller asserts.
     */
    private ImageEditActivity openEditor(Uri uri) {
        ImageEditActivity editor = Robolectric.buildActivity(ImageEditActivity.class,
                new Intent(app, ImageEditActivity.class).putExtra("extra_image_uri", uri)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return editor;
    }

    @Test
    public void takePhotoHandsTheCameraOrGalleryPhotoToTheEditor() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Drains the activity that HomeActivity starts during setup, so the next read returns the
        // one the click starts.
        shadowOf(home).getNextStartedActivity();
        home.findViewById(R.id.photobomb_button).performClick();
        assertEquals(TakePhotoActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // camera: it writes the full photo through the provider's content Uri
        TakePhotoActivity picker = Robolectric.buildActivity(TakePhotoActivity.class).setup().get();
        picker.findViewById(R.id.button_photo_camera).performClick();
        Intent camera = shadowOf(picker).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // Five bytes go in through the content Uri and the photo file then measures five bytes,
        // which shows the Uri points at that cache file.
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write("photo".getBytes());
        }
        assertEquals(5, photo.length());
        // RESULT_OK with null data is how the camera reports a photo written to EXTRA_OUTPUT. The
        // picker forwards the same Uri to the editor and finishes itself.
        shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, null);
        Intent edit = shadowOf(picker).getNextStartedActivity();
        assertEquals(ImageEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(output, edit.getParcelableExtra("extra_image_uri"));
        assertTrue(picker.isFinishing());
        // The file now holds only the text "photo", so there is nothing decodable and the editor's
        // ImageView stays empty.
        assertNull(((ImageView) openEditor(output).findViewById(R.id.image)).getDrawable()); // no image in it

        // gallery, and a cancelled pick that returns nothing
        TakePhotoActivity gallery = Robolectric.buildActivity(TakePhotoActivity.class).setup().get();
        gallery.findViewById(R.id.button_photo_gallery).performClick();
        Intent pick = shadowOf(gallery).getNextStartedActivity();
        assertEquals("image/*", pick.getType());
        // A cancelled pick starts nothing; only an OK result with data forwards its Uri unchanged.
        shadowOf(gallery).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(gallery).getNextStartedActivity());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, shadowOf(gallery).getNextStartedActivity().getParcelableExtra("extra_image_uri"));

        // Turning the camera feature off before setup makes the picker hide the camera button.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        TakePhotoActivity noCamera = Robolectric.buildActivity(TakePhotoActivity.class).setup().get();
        assertEquals(View.GONE, noCamera.findViewById(R.id.button_photo_camera).getVisibility());
    }

    /**
     * Measures and lays out the keyboard's grid at 480x240 so the RecyclerView binds and attaches
     * item views; without this, getChildAt returns null. Call it again after every data or
     * configuration change before reading children.
     */
    private static RecyclerView grid(View keyboard) {
        RecyclerView grid = keyboard.findViewById(R.id.images_recycler_view);
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 240);
        return grid;
    }

    @Test
    public void keyboardShowsFavouritesAndPacksFromDisk() throws Exception {
        // Dog is added before cat, so cat is the more recent favourite and must come first in the
        // grid.
        new FavoriteImageManager(app).addFavorite(new File(packs, "animals/dog.png").getPath());
        new FavoriteImageManager(app).addFavorite(new File(packs, "animals/cat.png").getPath());
        ImageEditActivity editor = openEditor(Uri.fromFile(photo));
        KeyboardView keyboard = editor.findViewById(R.id.view_keyboard);
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        LinearLayout tabs = keyboard.findViewById(R.id.packs_layout);
        // Two tabs, matching the two pack folders written in setup.
        assertEquals(2, tabs.getChildCount());
        RecyclerView grid = grid(keyboard);
        // Portrait gives three columns and a landscape configuration drops the grid to one.
        // Dispatching the original configuration back restores three before the grid is laid out
        // again.
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        keyboard.dispatchConfigurationChanged(landscape);
        assertEquals(1, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        keyboard.dispatchConfigurationChanged(app.getResources().getConfiguration());
        grid = grid(keyboard);
        // favourites first, most recent first
        assertEquals(new File(packs, "animals/cat.png").getPath(), grid.getChildAt(0).getTag());

        // long press on a favourite removes it
        grid.getChildAt(0).performLongClick();
        assertEquals("Sticker removed from favourites", ShadowToast.getTextOfLatestToast());
        // The long press removes cat, so two favourites become one.
        assertEquals(1, grid(keyboard).getAdapter().getItemCount());

        // a pack's tab shows its stickers, a GIF through the animated drawable
        tabs.getChildAt(1).performClick();
        grid = grid(keyboard);
        assertEquals(new File(packs, "faces/smile.gif").getPath(), grid.getChildAt(0).getTag());
        // The .gif file is loaded through the GIF library's AnimationDrawable, not a plain bitmap
        // drawable.
        assertTrue(((ImageView) grid.getChildAt(0)).getDrawable() instanceof pl.droidsonroids.gif.AnimationDrawable);
        tabs.getChildAt(0).performClick();
        grid = grid(keyboard);
        // The first tab holds both animals stickers.
        assertEquals(2, grid.getAdapter().getItemCount());

        // a tap on a sticker puts it on the photo and hides the keyboard
        grid.getChildAt(0).performClick();
        // Lets the keyboard hide and the sticker insertion finish before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, keyboard.getVisibility());
        PhotoSorterView sorter = editor.findViewById(R.id.view_photo_sorter);
        assertEquals(1, sorter.getItemsCount());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.button_add).getVisibility());

        // the back key hides it again and the editor stays; with no favourites the empty view shows
        new FavoriteImageManager(app).removeFavorite(new File(packs, "animals/cat.png").getPath());
        new FavoriteImageManager(app).removeFavorite(new File(packs, "animals/dog.png").getPath());
        editor.findViewById(R.id.button_add).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        assertEquals(View.VISIBLE, keyboard.findViewById(R.id.empty_view).getVisibility());
        // The first back only hides the open keyboard. The activity finishes only when back
        // arrives with the keyboard already hidden.
        back(editor);
        assertEquals(View.GONE, keyboard.getVisibility());
        assertFalse(editor.isFinishing());
        back(editor); // a second back closes the editor
        assertTrue(editor.isFinishing());
    }

    /** The back key as Android hands it to the activity's window. */
    private static void back(Activity screen) {
        // A full key press, down then up. The 300 ms idle lets a hide animation run before the
        // caller checks visibility.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * Builds one MotionEvent from x,y pairs, one pointer per pair with ids 0, 1 and so on at full
     * pressure, and returns whether the view consumed it. Four floats give two pointers, and an
     * odd trailing value is dropped by the integer division. For ACTION_POINTER_DOWN the caller
     * packs the pointer index into the action.
     */
    private static boolean touch(View view, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        return view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void editorPutsStickersOnTheRotatedPhotoAndMovesThemByTouch() throws Exception {
        // EXIF orientation 90 on the 400x300 photo makes the editor turn it, so the shown bitmap
        // is 300 wide and 400 tall.
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // Opens the photo through the provider's content Uri rather than a file Uri, covering the
        // content path for decoding and EXIF.
        ImageEditActivity editor = openEditor(StreamProvider.getUriForFile("com.valsaro.tmojis.fileprovider", photo));
        ImageView image = editor.findViewById(R.id.image);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(300, shown.getWidth());
        assertEquals(400, shown.getHeight());
        assertEquals(ImageView.ScaleType.CENTER_INSIDE, image.getScaleType());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.view_keyboard).getVisibility());
        // The keyboard opens on entry, so the first back hides it and the editor stays.
        back(editor); // the keyboard opened on entry hides; the editor stays
        assertEquals(View.GONE, editor.findViewById(R.id.view_keyboard).getVisibility());
        assertFalse(editor.isFinishing());

        String cat = new File(packs, "animals/cat.png").getPath();
        editor.onStickerSelected(cat);
        // Turning save on between the two selections changes the share label to "Share & save".
        // Index 0 of getImages is the first sticker added (bottom) and index 1 the last (top).
        PreferenceHelper.setSavePref(app, true);
        editor.onStickerSelected(new File(packs, "animals/dog.png").getPath());
        PhotoSorterView sorter = editor.findViewById(R.id.view_photo_sorter);
        PhotoElement bottom = sorter.getImages().get(0);
        PhotoElement top = sorter.getImages().get(1);
        // A new sticker is centred horizontally, within one pixel of half the display width.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels / 2, top.getCenterX(), 1);
        // Selecting a sticker records it as a favourite, newest first, so dog sits at 0 and cat at
        // 1.
        assertEquals(cat, new FavoriteImageManager(app).getFavorites().get(1));
        assertEquals("Share & save", ((Button) editor.findViewById(R.id.button_share)).getText().toString());
        // The selection event is logged asynchronously and carries the pack folder name as brand.
        waitFor(() -> ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.contains("brand=animals")));

        // one finger drags the sticker under it; a touch on no sticker moves nothing
        int[] events = {0};
        // The replacement listener still forwards sticker actions to the editor, but it also
        // counts every touch the sorter reports.
        sorter.setListener(new app.sticker.StickerActionListener() {
            @Override
            public void onStickerAction(int index) {
                editor.onStickerAction(index);
            }

            @Override
            public void onTouch(MotionEvent event) {
                events[0]++;
            }
        });
        float x = top.getCenterX(), y = top.getCenterY();
        // A down on the top sticker's centre is consumed, and the move shifts the sticker by the
        // same 50, 30 offset.
        assertTrue(touch(sorter, MotionEvent.ACTION_DOWN, x, y));
        touch(sorter, MotionEvent.ACTION_MOVE, x + 50, y + 30);
        touch(sorter, MotionEvent.ACTION_UP, x + 50, y + 30);
        assertEquals(x + 50, top.getCenterX(), 0.1);
        assertEquals(y + 30, top.getCenterY(), 0.1);
        // A down at (2, 2) hits no sticker and is not consumed.
        assertFalse(touch(sorter, MotionEvent.ACTION_DOWN, 2, 2));
        touch(sorter, MotionEvent.ACTION_UP, 2, 2);

        // the sticker touched comes to the top and is selected; a move past the edge is refused
        touch(sorter, MotionEvent.ACTION_DOWN, x - 40, y - 40);
        assertEquals(bottom, sorter.getImages().get(1));
        // Moving 1000 px left would push its centre off screen, so the move is refused and the
        // centre stays at x.
        touch(sorter, MotionEvent.ACTION_MOVE, x - 1000, y - 40);
        assertEquals(x, bottom.getCenterX(), 0.1);

        // two fingers scale (up to 3) and turn it
        touch(sorter, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 40, y - 40, x + 60, y - 40);
        // The fingers are now 200 px apart, so the distance has doubled and the scale is 2.
        touch(sorter, MotionEvent.ACTION_MOVE, x - 90, y - 40, x + 110, y - 40);
        assertEquals(2, bottom.getScaleX(), 0.01);
        // The pair now lies vertically, still 200 apart: the length is unchanged and the line has
        // turned a quarter turn, giving a rotation of π/2.
        touch(sorter, MotionEvent.ACTION_MOVE, x + 10, y - 140, x + 10, y + 60);
        assertEquals(Math.PI / 2, bottom.getRotation(), 0.01);
        // At 400 px apart the scale would be 4, but it is capped at 3.
        touch(sorter, MotionEvent.ACTION_MOVE, x - 190, y - 40, x + 210, y - 40);
        assertEquals(3, bottom.getScaleX(), 0.01);
        touch(sorter, MotionEvent.ACTION_UP, x + 210, y - 40);
        // Twelve events reached the listener: three for the drag, two for the miss, two for the
        // raise and refused move, and five for the two-finger gesture. Unconsumed touches are
        // reported too.
        assertEquals(12, events[0]);

        // remove takes the selected sticker off and hides itself when none is left
        editor.findViewById(R.id.button_remove).performClick();
        // Remove takes the selected bottom sticker first, leaving the top one alone at index 0.
        assertEquals(top, sorter.getImages().get(0));
        editor.findViewById(R.id.button_remove).performClick();
        assertEquals(0, sorter.getItemsCount());
        assertEquals(View.GONE, editor.findViewById(R.id.button_remove).getVisibility());
        assertEquals("Share", ((Button) editor.findViewById(R.id.button_share)).getText().toString());

        // the export is the photo as it is shown, upright
        editor.findViewById(R.id.button_share).performClick();
        waitFor(() -> editor.getSupportFragmentManager().findFragmentByTag("SendImageDialogFragment") != null);
        // The send dialog's "imagePath" argument names the exported file; 300x400 shows it was
        // written upright.
        Bitmap saved = BitmapFactory.decodeFile(editor.getSupportFragmentManager().findFragmentByTag("SendImageDialogFragment").getArguments().getString("imagePath"));
        assertEquals(300, saved.getWidth());
        assertEquals(400, saved.getHeight());
    }

    /** Shows the send dialog as the editor does, lets its first resize finish, taps the app. */
    private Intent shareVia(ImageEditActivity activity, String path, String target, Consumer<SendImageDialogFragment> beforeTap) throws Exception {
        // showSendImageDialog is not public, so reflection calls it with the path and both flags
        // true.
        Method show = BaseActivity.class.getDeclaredMethod("showSendImageDialog", String.class, boolean.class, boolean.class);
        show.setAccessible(true);
        show.invoke(activity, path, true, true);
        // Idling, a half-second sleep and idling again give the dialog's background resize time to
        // finish and post its result before the icons are read.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        SendImageDialogFragment dialog = (SendImageDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SendImageDialogFragment");
        // beforeTap lets the caller change the dialog or the file. The same wait follows, so any
        // resize it triggers completes before the tap.
        if (beforeTap != null) {
            beforeTap.accept(dialog);
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
        }
        RecyclerView apps = dialog.getDialog().findViewById(R.id.app_icons_recycler_view);
        // The icon list must be measured and laid out before item views exist. Each view's tag is
        // then compared with the target package, and the match is clicked.
        apps.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(96, View.MeasureSpec.EXACTLY));
        apps.layout(0, 0, 480, 96);
        for (int i = 0; i < apps.getChildCount(); i++) {
            if (target.equals(apps.getChildAt(i).getTag())) {
                apps.getChildAt(i).performClick();
            }
        }
        // Polls up to 3 seconds for the share activity and returns null when none starts.
        long deadline = System.currentTimeMillis() + 3000;
        while (shadowOf(activity).peekNextStartedActivity() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void shareSavesThePhotoAndTheSendDialogSharesToTheChosenApp() throws Exception {
        for (String target : new String[]{"com.whatsapp", "com.example.chat"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = target;
            info.activityInfo.name = target + ".Share";
            info.activityInfo.applicationInfo = new ApplicationInfo();
            info.activityInfo.applicationInfo.packageName = target;
            info.nonLocalizedLabel = target;
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), info);
        }
        // The sizes file gives cat.png in the animals pack a coefficient of 0.65.
        try (OutputStream out = new FileOutputStream(new File(packs, "sticker_sizes.json"))) {
            out.write("{\"stickers\":{\"animals\":[{\"stickerName\":\"cat.png\",\"coefficient\":0.65}]}}".getBytes());
        }
        // A sticker size of 80 becomes the seek bar's starting progress, and save on also puts the
        // export into the gallery.
        PreferenceHelper.setStickerSize(app, 80);
        PreferenceHelper.setSavePref(app, true);
        ImageEditActivity editor = openEditor(Uri.fromFile(photo));
        String cat = new File(packs, "animals/cat.png").getPath();
        editor.onStickerSelected(cat);

        // the photo with its stickers is saved, also to the gallery, and the send dialog opens
        editor.findViewById(R.id.button_share).performClick();
        waitFor(() -> editor.getSupportFragmentManager().findFragmentByTag("SendImageDialogFragment") != null);
        SendImageDialogFragment sent = (SendImageDialogFragment) editor.getSupportFragmentManager().findFragmentByTag("SendImageDialogFragment");
        Bitmap saved = BitmapFactory.decodeFile(sent.getArguments().getString("imagePath"));
        // The saved image is as wide as the editor's root container, and exactly one gallery row
        // is added.
        assertEquals(editor.findViewById(R.id.root_container).getWidth(), saved.getWidth());
        try (android.database.Cursor gallery = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(1, gallery.getCount());
        }
        assertEquals(80, ((SeekBar) sent.getDialog().findViewById(R.id.seekBar)).getProgress());
        sent.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing the dialog shuts down its resize executor.
        assertTrue(((ExecutorService) ReflectionHelpers.getField(sent, "executor")).isShutdown());

        // a pack sticker starts from its stored size; an app that does not take the file gets a JPEG copy
        Intent share = shareVia(editor, cat, "com.example.chat", null);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.example.chat", share.getPackage());
        assertEquals("image/jpeg", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The copy is 65 px wide: the 100 px cat scaled by its stored 0.65 coefficient.
        Bitmap copy = BitmapFactory.decodeStream(app.getContentResolver().openInputStream(stream));
        assertEquals(65, copy.getWidth());
        // Sharing records cat as the newest favourite.
        assertEquals(cat, new FavoriteImageManager(app).getFavorites().get(0));

        // releasing the bar resizes the file (0.3 + 0.7 x fraction); a taking app gets it as it is
        share = shareVia(editor, cat, "com.whatsapp", sendDialog -> {
            SeekBar bar = sendDialog.getDialog().findViewById(R.id.seekBar);
            bar.setProgress(100);
            sendDialog.onStopTrackingTouch(bar);
        });
        assertEquals("image/png", share.getType());
        assertEquals(100, BitmapFactory.decodeStream(app.getContentResolver().openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM))).getWidth());

        // a GIF keeps its size and file; a missing file shares nothing
        share = shareVia(editor, new File(packs, "faces/smile.gif").getPath(), "com.example.chat", null);
        assertEquals("image/gif", share.getType());
        // Deleting the file before the tap leaves nothing to send, so no activity starts and
        // shareVia returns null.
        assertNull(shareVia(editor, cat, "com.whatsapp", sendDialog -> new File(cat).delete()));
    }
}
