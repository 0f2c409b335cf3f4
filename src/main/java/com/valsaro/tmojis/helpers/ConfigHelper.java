package com.valsaro.tmojis.helpers;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;

import com.parse.ParseConfig;

/**
 * Update offers read from the Parse config: an update is on offer when the config's
 * androidVersionCode is above the app's own versionCode.
 */
public abstract class ConfigHelper {

    public static final String VERSION_KEY = "androidVersionCode";

    public static boolean isUpdateRequired(Context context, ParseConfig config) {
        if (config == null) {
            return false;
        }
        try {
            long versionCode = PackageInfoCompat.getLongVersionCode(
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
            return config.getLong(VERSION_KEY, 0) > versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogHelper.logException(ConfigHelper.class, "isUpdateRequired", e);
            return false;
        }
    }

    /**
     * The update dialog is offered once: not again after either of its buttons was pressed.
     */
    public static boolean shouldShowUpdate(Context context, ParseConfig config) {
        return isUpdateRequired(context, config) && !PreferenceHelper.isUpdateDialogShown(context);
    }
}
