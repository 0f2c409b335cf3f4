/*
 * Shows a full-screen splash, waits 3 seconds, then fetches remote config and shows a progress
 * view. When the config arrives, or 10 seconds after a fetch error, markReady sets configReady,
 * and proceedIfReady either opens home or first shows an update dialog decided by ConfigHelper.
 * proceedIfReady also runs on every onResume, so returning from the app store checks again. A
 * result for request code 123 sends the user to the tutorial instead.
 */
package com.valsaro.tmojis.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.parse.ParseAnalytics;
import com.parse.ParseConfig;
import com.valsaro.tmojis.R;
import com.valsaro.tmojis.helpers.ConfigHelper;
import com.valsaro.tmojis.helpers.IntentHelper;
import com.valsaro.tmojis.helpers.PreferenceHelper;
import com.valsaro.tmojis.ui.activities.abs.BaseActivity;

import callbacks.ConfigCallback;
import errors.LoadError;
import tasks.ConfigFetchTask;
import tasks.StartupTask;

public class SplashActivity extends BaseActivity {

    /**
     * Stays null when the fetch fails, so shouldShowUpdate is then called with null.
     */
    private ParseConfig config;
    private View progressView;
    private boolean pendingStart = false;
    /**
     * Set only by markReady; until then proceedIfReady, including the call from onResume, does
     * nothing.
     */
    private boolean configReady = false;

    private void markReady()
    {
        configReady = true;
        proceedIfReady();
    }

    private void proceedIfReady()
    {
        if (isFinishing()) return;

        if (configReady) {
            if (ConfigHelper.shouldShowUpdate(getApplicationContext(), config)) {
                showUpdateDialogWithListener(config, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Negative opens the store and keeps this screen open, so onResume runs
                        // the check again on return. Positive goes home and closes the splash.
                        // Either choice records the dialog as shown.
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            IntentHelper.openAppStore(SplashActivity.this);
                        } else if (which == DialogInterface.BUTTON_POSITIVE) {
                            IntentHelper.openHome(SplashActivity.this);
                            finish();
                        }
                        PreferenceHelper.setUpdateDialogShown(getApplicationContext(), true);
                    }
                });
            } else {
                IntentHelper.openHome(this);
                finish();
            }
        }
    }

    private void fetchConfig()
    {
        new ConfigFetchTask(new ConfigCallback<ParseConfig>() {
            @Override
            public void onError(LoadError error) {
                // On error a StartupTask is started, and after a 10000 ms delay the flow continues
                // with config still null.
                new StartupTask().start();
                // proceed after a delay even when the config could not be loaded
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            markReady();
                        }
                    }
                }, 10000);
            }

            @Override
            public void onSuccess(ParseConfig r) {
                config = r;
                markReady();
            }
        }).execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result for request 123 opens the tutorial and closes the splash, whatever the result
        // code.
        if (requestCode == 123) {
            IntentHelper.startTutorial(this);
            finish();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which comes later in this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        ParseAnalytics.trackAppOpenedInBackground(getIntent());

        setContentView(R.layout.activity_splash);

        progressView = findViewById(R.id.progress);
        // Wait for 3 seconds before loading the config and showing progress
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A screen destroyed for a configuration change is not finishing; its new
                // instance goes on instead.
                if (!isFinishing() && !isDestroyed()) {
                    fetchConfig();
                    progressView.setVisibility(View.VISIBLE);
                    // Removing the running callback does not stop this run; it only drops any
                    // other pending post of the same runnable.
                    handler.removeCallbacks(this);
                }
            }
        }, 3000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets the flow continue after returning from the app store; before configReady is set
        // this call does nothing.
        proceedIfReady();
    }
}
