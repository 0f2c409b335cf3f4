/*
 * Starts EmojiService on receipt of a broadcast, but only when the saved service preference is on.
 */
package com.valsaro.tmojis.main.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valsaro.tmojis.helpers.PreferenceHelper;
import com.valsaro.tmojis.main.TMobileApplication;

/**
 * BroadcastReceiver to start EmojiService.
 */
public class BootCompleteBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // start EmojiService if it's enabled
        if (PreferenceHelper.getServicePref(context)) {
            // The static helper sends an explicit intent, so no check is made here for a service
            // that is already running.
            TMobileApplication.startEmojiService(context);
        }
    }
}
