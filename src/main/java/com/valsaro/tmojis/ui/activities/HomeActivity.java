/*
 * Home screen that routes taps on five views to other screens and dialogs through one click
 * handler. onCreate binds the views, registers the activity as their listener, asks for
 * notification permission on Android 13 and later, and copies the stored opt-out flag into the
 * analytics helper. Opening the photo screen depends on storage permission below Android 13; when
 * it is missing a request is made, and onRequestPermissionsResult opens the screen once allGranted
 * accepts the results.
 */
package com.valsaro.tmojis.ui.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.valsaro.tmojis.R;
import com.valsaro.tmojis.helpers.AnalyticsHelper;
import com.valsaro.tmojis.helpers.DialogUtils;
import com.valsaro.tmojis.helpers.IntentHelper;
import com.valsaro.tmojis.helpers.PermissionHelper;
import com.valsaro.tmojis.helpers.PreferenceHelper;
import com.valsaro.tmojis.ui.activities.abs.BaseActivity;

public class HomeActivity extends BaseActivity implements View.OnClickListener {

    private View sendStickersButton;
    private View photobombButton;
    private View tutorialButton;
    private View moreInfoLayout;
    private View rateUsLayout;

    private void openPhotobomb() {
        // From Android 13 (TIRAMISU) no storage check is made here; below it the screen opens
        // directly only if storage permission is already held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || PermissionHelper.hasStoragePermission(this)) {
            IntentHelper.startPhotobomb(this);
        } else {
            PermissionHelper.requestPermission(this);
        }
    }

    private void openSendStickers() {
        IntentHelper.startSendStickers(this);
    }

    @Override
    public void onClick(final View v) {
        // Views are matched by identity against the references saved in onCreate.
        if (v == sendStickersButton) {
            openSendStickers();
        } else if (v == tutorialButton) {
            IntentHelper.startTutorial(this);
        } else if (v == moreInfoLayout) {
            IntentHelper.startMoreInfo(this);
        } else if (v == rateUsLayout) {
            DialogUtils.showRatingDialog(this);
        } else if (v == photobombButton) {
            openPhotobomb();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        tutorialButton = findViewById(R.id.tutorial_button);
        moreInfoLayout = findViewById(R.id.more_info_layout);
        rateUsLayout = findViewById(R.id.rate_us_layout);
        sendStickersButton = findViewById(R.id.send_stickers_button);
        photobombButton = findViewById(R.id.photobomb_button);

        sendStickersButton.setOnClickListener(this);
        tutorialButton.setOnClickListener(this);
        moreInfoLayout.setOnClickListener(this);
        rateUsLayout.setOnClickListener(this);
        photobombButton.setOnClickListener(this);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            PermissionHelper.requestNotificationPermission(this);
        }

        /** Tracking users opt out **/
        AnalyticsHelper.logDirectly = PreferenceHelper.isLogDirectly(HomeActivity.this);

    }

    /**
     * Only the photo picker's storage request is handled here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denial does nothing further; the user must tap the button again to be asked anew.
        if (requestCode == PermissionHelper.REQUEST_PHOTO) {
            if (PermissionHelper.allGranted(grantResults)) {
                IntentHelper.startPhotobomb(this);
            }
        }
    }
}
