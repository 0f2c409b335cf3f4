/*
 * Lets the user get a photo from the camera or the gallery, then passes the image Uri back both as
 * the activity result and through IntentHelper.returnPhotoUri. Camera shots go to a fixed cache
 * file; request code 101 marks the camera and 102 the gallery. awaitingResult keeps the loading
 * dialog on screen across onResume while the other app is open, and it is cleared when any result
 * arrives.
 */
package com.valsaro.tmojis.ui.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.commonsware.cwac.provider.StreamProvider;
import com.valsaro.tmojis.R;
import com.valsaro.tmojis.helpers.FileUtils;
import com.valsaro.tmojis.helpers.IntentHelper;
import com.valsaro.tmojis.ui.activities.abs.AbsActionBarActivity;

import java.io.File;

public class TakePhotoActivity extends AbsActionBarActivity implements View.OnClickListener {

    /**
     * True from a camera or gallery tap until the matching result comes back.
     */
    private boolean awaitingResult = false;

    /**
     * The same file name is used for every shot, so each capture replaces the last one; the launch
     * and the result each look the file up again by name.
     */
    private File tempPhotoFile() {
        return FileUtils.getCacheFile(this, "photo_temp_cache.jpg");
    }

    private void launchCamera() {
        startActivityForResult(IntentHelper.createCameraIntent(tempPhotoFile()), 101);
    }

    private void launchGallery() {
        startActivityForResult(IntentHelper.createGalleryIntent(), 102);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The dialog and the flag are reset before the result code check, so a cancelled pick
        // clears them too.
        dismissDialog(loadingDialog);
        awaitingResult = false;

        if (resultCode != RESULT_OK) {
            return;
        }

        Uri imageUri = null;

        // An unknown request code leaves imageUri null, and null is still returned.
        switch (requestCode) {
            case 102:
                if (data != null) {
                    imageUri = data.getData();
                }
                break;
            case 101:
                // Prefers a content Uri from the StreamProvider. If that gives null, the thumbnail
                // bitmap in the "data" extra is saved to the same cache file, and as a last resort
                // a plain file Uri of that file is used.
                imageUri = StreamProvider.getUriForFile(IntentHelper.FILE_PROVIDER_AUTHORITY, tempPhotoFile());

                if (imageUri == null) {
                    // attempt to fall-back to thumbnail bitmap
                    if (data != null && data.getExtras() != null && data.getExtras().get("data") != null) {
                        Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                        if (bitmap != null) {
                            imageUri = Uri.fromFile(FileUtils.saveBitmapToFile(this, bitmap, tempPhotoFile()));
                        }
                    }

                    if (imageUri == null) {
                        imageUri = Uri.fromFile(tempPhotoFile());
                    }
                }

                break;
        }

        Intent intent = new Intent();
        intent.setData(imageUri);
        setResult(RESULT_OK, intent);
        IntentHelper.returnPhotoUri(this, imageUri);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_photo_camera) {
            loadingDialog.show();
            awaitingResult = true;
            launchCamera();
        } else if (v.getId() == R.id.button_photo_gallery) {
            loadingDialog.show();
            awaitingResult = true;
            launchGallery();
        } else if (v.getId() == R.id.button_photo_close) {
            onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_photo);
        findViewById(R.id.button_photo_camera).setOnClickListener(this);
        findViewById(R.id.button_photo_gallery).setOnClickListener(this);
        findViewById(R.id.button_photo_close).setOnClickListener(this);

        PackageManager pm = getPackageManager();
        // Devices without a camera hide the camera button, so request 101 is never started there.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            findViewById(R.id.button_photo_camera).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (awaitingResult) {
            loadingDialog.show();
        } else {
            dismissDialog(loadingDialog);
        }
    }
}
