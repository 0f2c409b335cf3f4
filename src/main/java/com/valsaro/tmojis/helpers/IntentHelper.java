/*
 * Builds and fires intents: the app's own screens through start(), the store page, the
 * overlay-consent check before the sticker service, camera and gallery picks, and image shares to
 * one chosen app. Files leave the app only as content Uris from StreamProvider under
 * FILE_PROVIDER_AUTHORITY, paired with grant flags. That lets the receiving app read them, or for
 * the camera write them, without direct file access.
 */
package com.valsaro.tmojis.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;

import com.commonsware.cwac.provider.StreamProvider;
import com.valsaro.tmojis.main.TMobileApplication;
import com.valsaro.tmojis.model.ImageFile;
import com.valsaro.tmojis.ui.activities.HomeActivity;
import com.valsaro.tmojis.ui.activities.ImageEditActivity;
import com.valsaro.tmojis.ui.activities.MoreActivity;
import com.valsaro.tmojis.ui.activities.MoreInfoActivity;
import com.valsaro.tmojis.ui.activities.SettingsActivity;
import com.valsaro.tmojis.ui.activities.TakePhotoActivity;
import com.valsaro.tmojis.ui.activities.TutorialActivity;

import java.io.File;

/**
 * Starts the app's screens and the intents it hands to other apps.
 */
public abstract class IntentHelper {

    /**
     * Both createCameraIntent and shareImage build their content Uris under this authority.
     */
    public static final String FILE_PROVIDER_AUTHORITY = "com.valsaro.tmojis.fileprovider";

    private static void start(Context context, Class<?> screen) {
        Intent intent = new Intent(context, screen);
        // A non-Activity context, such as a service or the application, needs
        // FLAG_ACTIVITY_NEW_TASK to start an activity; an Activity starts it in its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void startTutorial(Context context) {
        start(context, TutorialActivity.class);
    }

    public static void startSettings(Context context) {
        start(context, SettingsActivity.class);
    }

    public static void openHome(Context context) {
        start(context, HomeActivity.class);
    }

    public static void startMoreInfo(Context context) {
        start(context, MoreActivity.class);
    }

    public static void startPhotobomb(Context context) {
        start(context, TakePhotoActivity.class);
    }

    public static void openUrl(Context context, String url) {
        // Unlike start(), this adds no FLAG_ACTIVITY_NEW_TASK, so callers pass an Activity; the
        // URL travels to the in-app MoreInfoActivity under the MORE_INFO_URL_EXTRA key.
        Intent intent = new Intent(context, MoreInfoActivity.class);
        intent.putExtra("MORE_INFO_URL_EXTRA", url);
        context.startActivity(intent);
    }

    /**
     * The app's page in the store app, or on the store's web site where no store app is there.
     */
    public static void openAppStore(Context context) {
        String packageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Drawing over other apps needs the user's consent first; with it, the sticker service starts
     * and is remembered as switched on.
     */
    public static void startSendStickers(Activity activity) {
        // Overlay consent is a runtime setting from API 23; below that it is granted at install
        // and the service starts directly. Without consent, only the settings screen opens and
        // nothing starts, so this has to be called again after the user returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity)) {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())));
        } else {
            TMobileApplication.startEmojiService(activity);
            // The preference is stored only on the branch that actually starts the service.
            PreferenceHelper.setServicePref(activity, true);
        }
    }

    public static void returnPhotoUri(Activity activity, Uri imageUri) {
        Intent intent = new Intent(activity, ImageEditActivity.class);
        intent.putExtra("extra_image_uri", imageUri);
        activity.startActivity(intent);
        // finish() drops the picking screen, so pressing back in the editor does not return to it.
        activity.finish();
    }

    /**
     * The camera writes the full-size photo into the given file through the app's provider.
     */
    public static Intent createCameraIntent(File output) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, StreamProvider.getUriForFile(FILE_PROVIDER_AUTHORITY, output));
        // The camera app needs write access to fill the Uri; read is granted alongside it.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public static Intent createGalleryIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        return intent;
    }

    /**
     * Sends the image to one app by ACTION_SEND with a content Uri the app may read.
     */
    public static void shareImage(Context context, ImageFile imageFile, String packageName, boolean sendAnalytics) {
        File file = imageFile.getFile();
        // The extension sets the MIME type: "Smile.PNG" gives image/png, "a.gif" gives image/gif,
        // and "a.jpg" gives image/jpeg, the registered subtype.
        String extension = FileUtils.getFileExtension(file.getName()).toLowerCase();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/" + (extension.equals("jpg") ? "jpeg" : extension));
        intent.putExtra(Intent.EXTRA_STREAM, StreamProvider.getUriForFile(FILE_PROVIDER_AUTHORITY, file));
        // setPackage limits the intent to that one app; if the app has no matching activity,
        // startActivity throws ActivityNotFoundException.
        intent.setPackage(packageName);
        // NEW_TASK lets the share start from a non-Activity context such as the sticker service;
        // the read grant lets the target open the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // Usage is logged only once startActivity has returned without throwing.
        if (sendAnalytics) {
            AnalyticsHelper.logStickerUsage(context, imageFile);
        }
    }
}
