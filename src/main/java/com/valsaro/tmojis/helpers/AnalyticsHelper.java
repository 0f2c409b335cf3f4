/*
 * Builds named event Bundles for keyboard opens, sticker sends and video ad taps, and routes each
 * one through logEvent. The public static logDirectly switch decides, per event, whether it goes
 * to the application's analytics instance or only to the log.
 */
package com.valsaro.tmojis.helpers;

import android.content.Context;
import android.os.Bundle;

import com.valsaro.tmojis.main.TMobileApplication;
import com.valsaro.tmojis.model.ImageFile;

/**
 * Usage events. While logDirectly is set (the do-not-sell opt-out), events only go to the log.
 */
public abstract class AnalyticsHelper {

    public static boolean logDirectly = false;

    /**
     * logDirectly is read on each call, so changing it affects the very next event.
     */
    private static void logEvent(String name, Bundle params) {
        if (logDirectly) {
            LogHelper.logInfo(AnalyticsHelper.class, name + " " + params);
        } else {
            TMobileApplication.getInstance().getAnalytics().logEvent(name, params);
        }
    }

    public static void logKeyboardOpened(Context context) {
        logEvent("keyboard_opened", new Bundle());
    }

    public static void logStickerUsage(Context context, ImageFile imageFile) {
        Bundle params = new Bundle();
        params.putString("brand", imageFile.getBrand());
        params.putString("pack_id", imageFile.getPackId());
        // Only the file name is sent, not the full path.
        params.putString("sticker", imageFile.getFile().getName());
        logEvent("sticker_used", params);
    }

    public static void logVideoAdTap(Context context, String packageName, String clickUrl) {
        Bundle params = new Bundle();
        params.putString("pack", packageName);
        params.putString("url", clickUrl);
        logEvent("video_ad_tap", params);
    }
}
