package com.valsaro.tmojis.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permissions. Request codes: 201 for storage asked by the photo picker, 204 for storage
 * asked by the service setting, 202 for notifications.
 */
public abstract class PermissionHelper {

    public static final int REQUEST_PHOTO = 201;
    public static final int REQUEST_NOTIFICATIONS = 202;
    public static final int REQUEST_STORAGE = 204;

    private static String[] storagePermissions() {
        // Android 13 replaced the storage permission with one per media type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    private static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A request is granted when each of its permissions is; an empty result is a cancelled request.
     */
    public static boolean allGranted(int[] grantResults) {
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted = granted && result == PackageManager.PERMISSION_GRANTED;
        }
        return granted;
    }

    public static boolean hasStoragePermission(Context context) {
        return isGranted(context, storagePermissions()[0]);
    }

    public static void requestStoragePermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, storagePermissions(), REQUEST_STORAGE);
    }

    /**
     * Storage for the photo picker; the result comes back under its own request code.
     */
    public static void requestPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, storagePermissions(), REQUEST_PHOTO);
    }

    public static void requestNotificationPermission(Activity activity) {
        if (!isGranted(activity, Manifest.permission.POST_NOTIFICATIONS)) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
        }
    }
}
