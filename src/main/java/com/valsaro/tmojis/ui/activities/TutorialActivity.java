package com.valsaro.tmojis.ui.activities;

import android.os.Bundle;

import com.valsaro.tmojis.R;
import com.valsaro.tmojis.ui.activities.abs.BaseActivity;

import dialogs.TutorialDialogFragment;

/**
 * Only hosts the tutorial dialog; the activity finishes right after showing it.
 */
public class TutorialActivity extends BaseActivity {
    @Override
    protected void onCreate( final Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_tutorial );

        // s() is used as it stands to obtain the manager for the dialog.
        new TutorialDialogFragment().show( s(), "TUTORIAL_DIALOG_TAG" );
        finish();
    }
}
