package com.valsaro.tmojis.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Which apps receive shared images, and which of them take a sticker file as it is (transparent
 * PNG or GIF); the others get a copy prepared for them (ImageLoadTask).
 */
public abstract class ImageTypes {

    private static final Set<String> takesFileAsIs = new HashSet<>();

    public static void init() {
        takesFileAsIs.clear();
        takesFileAsIs.add("com.whatsapp");
        takesFileAsIs.add("org.telegram.messenger");
        takesFileAsIs.add("com.facebook.orca");
        takesFileAsIs.add("com.google.android.apps.messaging");
        takesFileAsIs.add("com.samsung.android.messaging");
    }

    public static boolean isSupported(String packageName) {
        return takesFileAsIs.contains(packageName);
    }

    public static List<ResolveInfo> getResolveInfos(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        return context.getPackageManager().queryIntentActivities(intent, 0);
    }
}
