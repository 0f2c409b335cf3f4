/*
 * Robolectric unit tests for small library pieces. They cover log levels under the shared tag, the
 * LRU cache's size check, a Parcelable creator built from a loader-aware ParcelCreator, the
 * Android Q check, and decoding a sticker file into a placed Sticker. The static list seen records
 * what P's creator receives, so the parcel test can check the order of calls.
 */
package com.valsaro.tmojis;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;

import com.valsaro.tmojis.helpers.LogHelper;
import com.valsaro.tmojis.ui.photosorter.PhotoSticker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.logging.Logger;
import app.sticker.Sticker;
import app.sticker.StickerFactory;
import cache.LruCache;
import config.LogTag;
import parcel.ParcelCreator;
import parcel.ParcelableCreators;
import parcel.VersionCompat;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * Static, so it outlives a single test; the parcel test clears it before use.
     */
    static final List<Object> seen = new ArrayList<>();

    public static class P implements Parcelable {
        /**
         * Each callback records its argument before building P, which shows which path Parcel took
         * and with what loader.
         */
        public static final Parcelable.Creator CREATOR = ParcelableCreators.creatorOf(new ParcelCreator() {
            public Object createFromParcel(Parcel p, ClassLoader l) { seen.add(l); return new P(); }
            public Object[] newArray(int n) { seen.add(n); return new P[n]; }
        });
        public int describeContents() { return 0; }
        public void writeToParcel(Parcel p, int f) {}
    }

    /**
     * Fails on a level mismatch before the caller compares the message; i counts only entries
     * under LogTag.tag.
     */
    private static String log(int i, int level) {
        ShadowLog.LogItem item = ShadowLog.getLogsForTag(LogTag.tag).get(i);
        assertEquals(level, item.type);
        return item.msg;
    }

    @Test
    public void logging() {
        ShadowLog.clear();
        // Debug entries are dropped until verbose is on, so "hidden" must not be among the four
        // entries counted below.
        LogHelper.log(LibraryTest.class, "hidden");
        Logger.setVerbose(true);
        LogHelper.log(LibraryTest.class, "shown");
        Logger.setVerbose(false);
        LogHelper.logInfo(LibraryTest.class, "info");
        // The percent sign comes through unchanged, so the message is not used as a format string.
        Logger.warn("100% sure");
        LogHelper.logError(LibraryTest.class, "boom");
        assertEquals(4, ShadowLog.getLogsForTag(LogTag.tag).size());
        assertEquals("LibraryTest: shown", log(0, Log.DEBUG));
        assertEquals("LibraryTest: info", log(1, Log.INFO));
        assertEquals("100% sure", log(2, Log.WARN));
        // Error entries hold the message, then a stack trace whose exception repeats the same
        // message.
        assertTrue(log(3, Log.ERROR).startsWith("LibraryTest: boom\njava.lang.Exception: LibraryTest: boom\n"));
    }

    @Test
    public void lruCacheRefusesNoSizeAndNamesItsSize() {
        // A size of zero is refused, and toString reports the maximum size.
        assertThrows(IllegalArgumentException.class, () -> new LruCache(0));
        assertEquals("LruCache[maxSize=1]", new LruCache(1).toString());
    }

    @Test
    public void parcelCreatorHandsOnLoaderAndCount() {
        Parcel p = Parcel.obtain();
        p.writeTypedArray(new P[]{new P(), new P()}, 0);
        p.writeParcelable(new P(), 0);
        p.setDataPosition(0);
        ClassLoader loader = getClass().getClassLoader();
        seen.clear();
        assertEquals(2, p.createTypedArray(P.CREATOR).length);
        assertTrue(p.readParcelable(loader) instanceof P);
        // createTypedArray calls newArray(2), then createFromParcel once per element with a null
        // loader; readParcelable passes the given loader, hence 2, null, null, loader.
        assertEquals(Arrays.asList(2, null, null, loader), seen);
    }

    @Test
    public void versionCheckIsTrueFromQ() {
        for (int sdk : new int[]{28, 29, Build.VERSION.SDK_INT}) {
            // SDK_INT is overwritten to check both sides of level 29 and the runner's own level.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            assertEquals(sdk >= 29, VersionCompat.isQOrLater());
        }
    }

    @Test
    public void stickerFileDecodesAtXhdpiCentredAtScaleOne() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "s.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Sticker s = ((PhotoSticker) StickerFactory.createSticker(file.getPath())).getTransform();
        // The 100-pixel PNG comes back 200 pixels wide, so the decoded bitmap is scaled for
        // density rather than kept at its file size.
        assertEquals(200, ((BitmapDrawable) s.getDrawable()).getBitmap().getWidth());
        // Each entry under /proc/self/fd links to a file the process holds open, so none may
        // resolve to the sticker's path.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(file.getCanonicalPath(), fd.getCanonicalPath()); // the file is closed
        }
        DisplayMetrics m = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        // A new sticker starts centred on the display at unit scale on both axes.
        assertEquals(m.widthPixels / 2, s.getCenterX(), 0);
        assertEquals(m.heightPixels / 2, s.getCenterY(), 0);
        assertEquals(1, s.getScaleX(), 0);
        assertEquals(1, s.getScaleY(), 0);

        ShadowLog.clear();
        // The extra x names a file that does not exist; createSticker logs an error naming
        // createDrawable instead of throwing.
        StickerFactory.createSticker(file.getPath() + "x");
        assertTrue(log(0, Log.ERROR).contains("StickerFactory.createDrawable"));
    }
}
