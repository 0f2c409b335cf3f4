/*
 * Supplies the common base for the app's activities: a loading dialog created in onCreate, helpers
 * that add dialog fragments or show the image-sending dialog, and an update check. Each restart
 * fetches the remote config in the background. When the config helper says an update should be
 * offered, a confirm dialog can send the user to the app store and records that it was shown. It
 * also keeps the application's emoji flag true only while the activity is resumed.
 */
package com.valsaro.tmojis.ui.activities.abs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.parse.ParseConfig;
import com.valsaro.tmojis.R;
import com.valsaro.tmojis.helpers.ConfigHelper;
import com.valsaro.tmojis.helpers.DialogUtils;
import com.valsaro.tmojis.helpers.IntentHelper;
import com.valsaro.tmojis.helpers.PreferenceHelper;
import com.valsaro.tmojis.main.TMobileApplication;
import tasks.ConfigFetchTask;
import callbacks.ConfigCallback;
import errors.LoadError;
import fragments.BaseDialogFragment;
import share.sticker.SendImageDialogFragment;
import dialogs.LoadingDialog;

public class BaseActivity extends AppCompatActivity {
    /**
     * Created in onCreate, so it is null before that call.
     */
    protected Dialog loadingDialog;

    /**
     * The fragment's simple class name is used as its tag, so two fragments of the same class
     * added here share one tag.
     */
    public void showFragment(BaseDialogFragment dialog, int container) {
        beginFragmentTransaction()
                .add(container , dialog, dialog.getClass().getSimpleName())
                .commit();
    }

    protected void checkForUpdates() {
        // A failed fetch is ignored and no prompt appears; on success the result is cast to
        // ParseConfig, so the task must deliver one.
        ConfigFetchTask task = new ConfigFetchTask(new ConfigCallback() {
            @Override
            public void onError(LoadError error) {
            }

            public void handleConfig(ParseConfig config) {
                if (ConfigHelper.shouldShowUpdate(getApplicationContext(), config)) {
                    showUpdateDialog(config);
                }

            }

            @Override
            public void onSuccess(Object result) {
                handleConfig((ParseConfig) result);
            }
        });
        task.execute();
    }

    public FragmentTransaction beginFragmentTransaction() {
        return this.getSupportFragmentManager().beginTransaction();
    }

    protected void dismissDialog(Dialog dialog) {
        DialogUtils.dismiss(dialog);
    }

    protected void showUpdateDialog(ParseConfig config) {
        DialogUtils.showConfirmDialog(this, config.getString("androidUpdateMessage"), R.string.button_later, R.string.button_download, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the negative button opens the store, but a press on either button marks the
                // dialog as shown.
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    IntentHelper.openAppStore(BaseActivity.this);
                }

                PreferenceHelper.setUpdateDialogShown(getApplicationContext(), true);
            }
        });
    }

    /**
     * Shows the same dialog as above, but the caller's listener decides what each button does, and
     * nothing here marks the dialog as shown.
     */
    protected void showUpdateDialogWithListener(ParseConfig config, DialogInterface.OnClickListener listener) {
        DialogUtils.showConfirmDialog(this, config.getString("androidUpdateMessage"), R.string.button_later, R.string.button_download, listener);
    }

    protected void showSendImageDialog(String imagePath, boolean saveToFavs, boolean sendAnalytics) {
        SendImageDialogFragment fragment = new SendImageDialogFragment();
        Bundle args = new Bundle();
        // Bundle keys that carry the image path and the two flags to the fragment.
        args.putString("imagePath", imagePath);
        args.putBoolean("save_to_favs", saveToFavs);
        args.putBoolean("send_analytics", sendAnalytics);
        fragment.setArguments(args);
        fragment.show(this.getSupportFragmentManager(), "SendImageDialogFragment");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.loadingDialog = new LoadingDialog(this);
    }

    @Override
    protected void onPause() {
        TMobileApplication.getInstance().emojiEnabled = false;
        super.onPause();
    }

    @Override
    protected void onRestart() {
        // The check runs on each return from the stopped state, not on first creation.
        super.onRestart();
        checkForUpdates();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TMobileApplication.getInstance().emojiEnabled = true;
    }
}
