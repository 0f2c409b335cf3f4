package com.valsaro.tmojis.ui.activities;

import android.os.Bundle;

import com.valsaro.tmojis.R;
import com.valsaro.tmojis.ui.activities.abs.BaseActivity;

import dialogs.TutorialDialogFragment;

/**
 * Only hosts the tutorial dialog; the dialog finishes the activity when it is closed.
 */
public class TutorialActivity extends BaseActivity {
    @Override
    protected void onCreate( final Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_tutorial );

        new TutorialDialogFragment().show( getSupportFragmentManager(), "TUTORIAL_DIALOG_TAG" );
    }
}
