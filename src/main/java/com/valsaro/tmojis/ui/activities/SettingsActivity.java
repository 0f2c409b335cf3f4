/*
 * Lets the user change settings: a sticker size saved on every edit, a save-on-share checkbox, and
 * a checkbox that starts or stops the emoji service. Storage permission gates the service
 * checkbox. Without it, the box is unchecked and permission is requested, and a granted
 * REQUEST_STORAGE result restores both boxes from values read in onCreate. The toolbar's photo
 * button starts the photo flow, needing storage permission only below Android 13 (TIRAMISU). It
 * also shows the app version, hides the settings menu on tablets, and hides the settings item in
 * the options menu.
 */
package com.valsaro.tmojis.ui.activities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.valsaro.tmojis.R;
import com.valsaro.tmojis.helpers.DeviceHelper;
import com.valsaro.tmojis.helpers.IntentHelper;
import com.valsaro.tmojis.helpers.NumberRangeFilter;
import com.valsaro.tmojis.helpers.PreferenceHelper;
import com.valsaro.tmojis.helpers.PermissionHelper;
import com.valsaro.tmojis.main.TMobileApplication;
import com.valsaro.tmojis.ui.activities.abs.AbsActionBarActivity;
import com.valsaro.tmojis.ui.widgets.NumericEditText;

public class SettingsActivity extends AbsActionBarActivity implements TextWatcher, View.OnClickListener {

    /**
     * The three flags are read once in onCreate; the permission result handler reuses them rather
     * than reading preferences again.
     */
    private boolean servicePref;
    private boolean savePref;
    private boolean serviceRunning;
    private NumericEditText sizeInput;

    @Override
    public void afterTextChanged(Editable inputText) {
        // Empty text, such as a cleared field, is not saved. Otherwise the parsed number is stored
        // on each change, e.g. typing 4 then 2 saves 4 and then 42.
        if (inputText.toString().length() > 0) {
            PreferenceHelper.setStickerSize(getApplicationContext(),
                    Integer.parseInt(sizeInput.getText().toString()));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    /**
     * Writes the box's new state straight to preferences, with no permission check, unlike the
     * service box.
     */
    public void checkBoxSaveUpdate(View view) {
        CheckBox checkBox = (CheckBox) view;
        PreferenceHelper.setSavePref(getApplicationContext(), checkBox.isChecked());
    }

    public void checkBoxUpdate(View view) {
        final CheckBox serviceCheckBox = (CheckBox) view;
        // Without permission the tap is undone, and neither the service nor the stored preference
        // changes.
        if (!PermissionHelper.hasStoragePermission(this)) {
            PermissionHelper.requestStoragePermission(this);
            serviceCheckBox.setChecked(false);
        } else {
            // The service is started or stopped first, and then the preference is stored to match
            // the box.
            if (serviceCheckBox.isChecked()) {
                TMobileApplication.startEmojiService(getApplicationContext());
            } else {
                TMobileApplication.stopEmojiService(getApplicationContext());
            }
            PreferenceHelper.setServicePref(getApplicationContext(), serviceCheckBox.isChecked());
        }
    }

    @Override
    public void onClick(View view) {
        // On API 33 and above the permission check is skipped entirely; below it, the photo flow
        // waits for the REQUEST_PHOTO result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || PermissionHelper.hasStoragePermission(this)) {
            IntentHelper.startPhotobomb(this);
        } else {
            PermissionHelper.requestPermission(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        servicePref = PreferenceHelper.getServicePref(getApplicationContext());
        savePref = PreferenceHelper.isShareSaveEnabled(getApplicationContext());
        // The service box shows checked only when both the preference and the running state are
        // true.
        serviceRunning = TMobileApplication.isEmojiServiceRunning(getApplicationContext());
        // Used only to fill the size field; later edits go straight to preferences through
        // afterTextChanged.
        final int stickerSize = PreferenceHelper.getStickerSize(getApplicationContext());

        View settingsMenu = findViewById(R.id.settings_menu);
        if (DeviceHelper.isTablet(this)){
            settingsMenu.setVisibility(View.GONE);
        }

        CheckBox checkBoxSave = (CheckBox) findViewById(R.id.save_checkbox);
        CheckBox checkBox = (CheckBox) findViewById(R.id.service_checkbox);
        Toolbar toolbar = (Toolbar) findViewById(R.id.setting_toolbar_actionbar);
        this.sizeInput = (NumericEditText) findViewById(R.id.sticker_size_value);
        this.sizeInput.setText(String.valueOf(stickerSize));
        // The range filter is set after the initial setText, so it applies to the user's edits and
        // not to the stored value.
        this.sizeInput.setFilters(new InputFilter[]{ new NumberRangeFilter("0", "100")});
        this.sizeInput.addTextChangedListener(this);
        // Consumes only the Enter key-down, hiding the keyboard. Saving already happened in
        // afterTextChanged, so Enter saves nothing. Returning false lets all other keys, and the
        // Enter key-up, reach the field.
        this.sizeInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Hide the soft keyboard
                    if (v != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    return true;
                }
                return false;
            }
        });

        if (toolbar != null) {
            ImageView buttonExt = (ImageView) toolbar.findViewById(R.id.button_photo_ext);
            buttonExt.setOnClickListener(this);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
        }

        if (checkBoxSave != null) {
            checkBoxSave.setChecked(savePref);
        }

        // Without permission the box keeps its layout default; the REQUEST_STORAGE handler sets it
        // once permission is granted.
        if (checkBox != null && PermissionHelper.hasStoragePermission(this)) {
            checkBox.setChecked(servicePref && serviceRunning);
        }
        TextView settingsAppVersion = (TextView) findViewById(R.id.settings_version_app);
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            // Shows the version string after the localized label, e.g. "Version 1.2" if the label
            // is "Version".
            settingsAppVersion.setText(String.format("%s %s", getString(R.string.version_text), versionName));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(SettingsActivity.class.getSimpleName(), e.getMessage());
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The superclass builds the menu; this screen hides its settings item and returns true so
        // the rest still shows.
        menu.findItem(R.id.action_settings).setVisible(false);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // REQUEST_STORAGE comes from checkBoxUpdate, REQUEST_PHOTO from onClick.
        switch (requestCode) {
            case PermissionHelper.REQUEST_STORAGE: {
                // Both boxes are reset from the onCreate values, so the service box is checked
                // only if the service was both enabled and running when the screen opened.
                boolean storagePermission = PermissionHelper.allGranted(grantResults);

                if (storagePermission) {
                    CheckBox checkBox = (CheckBox) findViewById(R.id.service_checkbox);
                    CheckBox checkBoxSave = (CheckBox) findViewById(R.id.save_checkbox);

                    checkBox.setChecked(servicePref && serviceRunning);
                    checkBoxSave.setChecked(savePref);


                }
                break;
            }
            // Once granted, the photo flow that onClick could not start is started here.
            case PermissionHelper.REQUEST_PHOTO: {
                boolean storagePermission = PermissionHelper.allGranted(grantResults);

                if (storagePermission) {
                    IntentHelper.startPhotobomb(this);
                }
                break;
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }
}
