package com.valsaro.tmojis.helpers;

import android.content.Context;
import android.os.Build;

/**
 * Platform-version and screen checks.
 */
public abstract class DeviceHelper {

    /** Overlays must use TYPE_APPLICATION_OVERLAY from Oreo on. */
    public static boolean isOreoOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /** MEDIA_INFO_VIDEO_RENDERING_START exists from API 17. */
    public static boolean supportsRenderInfo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /** From Oreo on an overlay cannot cover the soft keyboard, so the icon hides while it shows. */
    public static boolean shouldHideIcon() {
        return isOreoOrNewer();
    }

    /** View.isAttachedToWindow, which guards the removal, exists from API 19. */
    public static boolean shouldRemoveKeyboard() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * From Lollipop MR1 the process list names only the app itself, so other apps are found by
     * scanning the processes.
     */
    public static boolean shouldScanProcesses() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /** On Lollipop the running-task list is closed, but processes still report their state. */
    public static boolean shouldCheckProcessState() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
