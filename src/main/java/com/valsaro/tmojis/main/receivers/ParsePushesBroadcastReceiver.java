/*
 * Replaces the default Parse push handling. Each push's JSON payload is parsed into a PushModel
 * and shown as a notification whose tap opens HomeActivity directly through a pending intent.
 * onPushReceive reads and parses the payload, and showNotification builds the notification on the
 * "tmobile_channel" channel id. onPushOpen does nothing.
 */
package com.valsaro.tmojis.main.receivers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.parse.ParseAnalytics;
import com.parse.ParsePushBroadcastReceiver;
import com.valsaro.tmojis.R;
import com.valsaro.tmojis.helpers.LogHelper;
import com.valsaro.tmojis.model.PushModel;
import com.valsaro.tmojis.ui.activities.HomeActivity;

import androidx.core.app.NotificationCompat;

public class ParsePushesBroadcastReceiver extends ParsePushBroadcastReceiver {

    /**
     * Builds, registers the channel for, and posts one notification whose text is the push's alert
     * string.
     */
    private void showNotification(Context context, PushModel pushModel) {
        // notification builder: auto cancel, small icon, title and text
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "tmobile_channel")
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_stat_icon_notification)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(pushModel.getAlert())
                        .setAutoCancel(true);
        // add intent to open the app
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(context, HomeActivity.class);
        // Request code 0 with FLAG_ONE_SHOT lets the intent fire only once; FLAG_IMMUTABLE is
        // required for pending intents from Android 12 on.
        builder.setContentIntent(PendingIntent
                .getActivity(context, 0, intent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a notification needs an existing channel with the same id as the
        // builder's; creating a channel that already exists has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(
                            "tmobile_channel",
                            "tmobile",
                            NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(channel);
        }
        // Every push uses id 0, so a new notification replaces the one before it.
        notificationManager.notify(0, builder.build());
    }

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        // KEY_PUSH_DATA holds the raw JSON that Parse delivered; null and empty payloads are
        // skipped below.
        String data = intent.getStringExtra(KEY_PUSH_DATA);
        LogHelper.logInfo(getClass(), "Push received: " + data);

        if (!TextUtils.isEmpty(data)) {
            // Gson returns null when the payload is the JSON literal null, hence the check that
            // follows.
            PushModel pushModel = new Gson().fromJson(data, PushModel.class);
            if (pushModel != null) {
                showNotification(context, pushModel);
                //analytics
                ParseAnalytics.trackAppOpenedInBackground(intent);
            }
        }
    }

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        // do nothing
    }
}
