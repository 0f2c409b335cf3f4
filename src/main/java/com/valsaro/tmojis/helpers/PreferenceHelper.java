/*
 * Keeps the app's flags and settings in one private SharedPreferences file, with a static getter
 * and setter for each key. A getter returns a default when its key was never written: false for
 * every flag and 50 for the sticker size. A setter writes with apply(), which updates the
 * in-memory values at once and saves to disk in the background, so a read right after a write
 * already sees the new value.
 */
package com.valsaro.tmojis.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings and flags.
 */
public abstract class PreferenceHelper {

    /**
     * Every getter and setter shares this one file name, so renaming it would make every stored
     * setting read back as its default.
     */
    private static final String PREFS_NAME = "tmojis_preferences";
    /**
     * Renaming a key leaves the old value unread in the file, and that setting falls back to its
     * default.
     */
    private static final String KEY_SENDER_ID_REGISTERED = "sender_id_registered";
    private static final String KEY_PUSH_ENABLED = "push_enabled";
    private static final String KEY_STICKER_SIZE = "sticker_size";
    private static final String KEY_SERVICE = "service_enabled";
    private static final String KEY_SAVE_ON_SHARE = "save_on_share";
    private static final String KEY_DO_NOT_SELL = "do_not_sell";
    private static final String KEY_UPDATE_DIALOG_SHOWN = "update_dialog_shown";

    /** The size setting (0..100) before the user changes it. */
    private static final int DEFAULT_STICKER_SIZE = 50;

    /**
     * Private mode keeps the file to this app. The platform returns the same instance for the same
     * name, so opening it on each access does not reload the file.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isSenderIdRegistered(Context context) {
        return prefs(context).getBoolean(KEY_SENDER_ID_REGISTERED, false);
    }

    public static void setSenderIdRegistered(Context context, boolean registered) {
        prefs(context).edit().putBoolean(KEY_SENDER_ID_REGISTERED, registered).apply();
    }

    public static void setPushEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_PUSH_ENABLED, enabled).apply();
    }

    /**
     * The sticker-size setting, 0..100; the send views start their size bar from it.
     */
    public static int getStickerSize(Context context) {
        // The value comes back exactly as stored, with no range check, so callers must keep it
        // within 0..100 when they save it.
        return prefs(context).getInt(KEY_STICKER_SIZE, DEFAULT_STICKER_SIZE);
    }

    public static void setStickerSize(Context context, int size) {
        prefs(context).edit().putInt(KEY_STICKER_SIZE, size).apply();
    }

    /**
     * Whether the sticker service over other apps is switched on.
     */
    public static boolean getServicePref(Context context) {
        return prefs(context).getBoolean(KEY_SERVICE, false);
    }

    public static void setServicePref(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_SERVICE, enabled).apply();
    }

    /**
     * Whether a shared photo is also saved to the gallery.
     */
    public static boolean isShareSaveEnabled(Context context) {
        return prefs(context).getBoolean(KEY_SAVE_ON_SHARE, false);
    }

    public static void setSavePref(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_SAVE_ON_SHARE, enabled).apply();
    }

    /**
     * The do-not-sell opt-out: while set, analytics events go to the log only.
     */
    public static boolean isLogDirectly(Context context) {
        // This reads the same key that setDoNotSell writes; true means the user has opted out.
        return prefs(context).getBoolean(KEY_DO_NOT_SELL, false);
    }

    public static void setDoNotSell(Context context, boolean optOut) {
        prefs(context).edit().putBoolean(KEY_DO_NOT_SELL, optOut).apply();
    }

    public static boolean isUpdateDialogShown(Context context) {
        return prefs(context).getBoolean(KEY_UPDATE_DIALOG_SHOWN, false);
    }

    public static void setUpdateDialogShown(Context context, boolean shown) {
        prefs(context).edit().putBoolean(KEY_UPDATE_DIALOG_SHOWN, shown).apply();
    }
}
