/*
 * Editing screen that loads a picture from a URI in the launching intent, rotates it by the
 * orientation read for that URI, and lets the user place stickers over it before exporting.
 * onCreate decodes the image, records its size, rotates it and picks the scale type and container
 * size; the size fields then drive the crop in renderEditedBitmap. Stickers arrive through the
 * keyboard callback into addImage, which places them on the sorter view, logs usage in the
 * background and stores them as favourites. Tapping share renders the container into a bitmap and
 * hands it to a background save task whose result opens the send dialog.
 */
package com.valsaro.tmojis.ui.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import app.sticker.StickerActionListener;
import app.sticker.StickerFactory;
import com.valsaro.tmojis.R;
import com.valsaro.tmojis.core.managers.FavoriteImageManager;
import com.valsaro.tmojis.helpers.AnalyticsHelper;
import com.valsaro.tmojis.helpers.DeviceHelper;
import com.valsaro.tmojis.helpers.LogHelper;
import com.valsaro.tmojis.helpers.PreferenceHelper;
import com.valsaro.tmojis.helpers.UriUtils;
import com.valsaro.tmojis.model.ImageFile;
import com.valsaro.tmojis.ui.activities.abs.BaseActivity;
import com.valsaro.tmojis.ui.photosorter.PhotoElement;
import com.valsaro.tmojis.ui.photosorter.PhotoSorterView;
import com.valsaro.tmojis.ui.views.KeyboardView;

import tasks.ImageLoadTask;
import tasks.ImageSaveTask;
import callbacks.ConfigCallback;
import errors.LoadError;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

public class ImageEditActivity extends BaseActivity implements StickerActionListener, KeyboardView.KeyboardCallback, View.OnClickListener {

    private ImageView imageView;
    private Button addButton;
    private Button shareButton;
    private Button removeButton;
    /**
     * Index of the sticker most recently added or reported by the sticker view; removeLastImage
     * removes the item at this index and then decrements it.
     */
    private int selectedIndex;
    private FrameLayout rootContainer;
    private PhotoSorterView photoSorterView;
    private KeyboardView keyboardView;
    /**
     * While these stay at Integer.MAX_VALUE, as when loading fails, the Math.min calls in
     * renderEditedBitmap yield the image view's own size.
     */
    private int imageHeight = Integer.MAX_VALUE;
    private int imageWidth = Integer.MAX_VALUE;
    private FavoriteImageManager imageManager;

    /**
     * Reads the rotation in degrees for the URI, builds a rotated bitmap with a filtering matrix,
     * then picks the layout from the device type, the stored width and height and the rotation.
     * When called from onCreate the size fields still hold the size before rotation.
     */
    private Bitmap rotateBitmap(final Bitmap bitmap, final Uri uri) {

        int rotation = 0;
        // From Android 7 (N) the orientation is read through a read-only descriptor; older
        // versions pass the URI to the helper. An IOException leaves the rotation at 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ParcelFileDescriptor parcelFileDescriptor;
            try {
                parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                rotation = UriUtils.getOrientationFromDescriptor(fileDescriptor);
                parcelFileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            rotation = UriUtils.getOrientation(this, uri);
        }
        Matrix m = new Matrix();
        m.postRotate(rotation);
        // For 90 or 270 degrees the width and height swap, e.g. a 4000x3000 source becomes
        // 3000x4000.
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);

        // Phones showing an image at 0 or 180 degrees that is wider than the screen get
        // CENTER_INSIDE in a wrap-content container, e.g. a 4000-pixel-wide photo on a
        // 1080-pixel-wide screen.
        if (!DeviceHelper.isTablet(getApplicationContext()) && imageWidth > DeviceHelper.getScreenWidth(getApplicationContext()) && (rotation == 0 || rotation == 180)) {
            // isTablet = false && imageWidth > screenWidth && (No Rotation || Rotation = 180);
            applyImageLayout(true, true);
        } else if ((DeviceHelper.isTablet(getApplicationContext()) && (rotation == 0 || rotation == 180)) || (imageWidth > imageHeight)) {
            // isTablet = true &&  (No Rotation || Rotation = 180) || imageWidth > imageHeight
            applyImageLayout(true, false);
        } else {
            // Remaining case: the stored width does not exceed the height and, on a tablet, the
            // rotation is other than 0 or 180; on a phone, either such a rotation or a width
            // within the screen. These fill the container with CENTER_CROP.
            applyImageLayout(false, false);
        }

        return result;
    }

    /**
     * Decodes the full image through a read-only descriptor; data that is not an image throws.
     */
    private Bitmap loadBitmap(final Uri uri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor =
                getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        // The descriptor is closed before the null check, so a failed decode does not leave it
        // open.
        parcelFileDescriptor.close();
        if (image == null) {
            throw new IOException("Not an image: " + uri);
        }
        return image;
    }

    /**
     * Sets the image scale type and the root container size, e.g. (true, true) gives CENTER_INSIDE
     * in a container wrapped to its content, (false, false) CENTER_CROP in a container filling its
     * parent. renderEditedBitmap reads the scale type back to decide whether to crop.
     */
    private void applyImageLayout(final boolean centerInside, final boolean rootWrapContent) {
        imageView.setScaleType(centerInside ? ImageView.ScaleType.CENTER_INSIDE : ImageView.ScaleType.CENTER_CROP);
        rootContainer.setLayoutParams((rootWrapContent ? new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                : new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)));
    }

    /**
     * Adds a sticker from a file path: logs its usage in the background when the file exists,
     * places it on the sorter view, updates the share label, stores it as a favourite and selects
     * it. The sticker is still placed when the file is missing; only the usage logging is skipped.
     */
    public void addImage(String source) {
        File file = new File(source);
        if (file.exists()) {
            // The load task reports an ImageFile on success, which goes to analytics; load errors
            // are ignored.
            new ImageLoadTask(source, new ConfigCallback() {
                @Override
                public void onSuccess(Object result) {
                    logUsage((ImageFile) result);
                }

                @Override
                public void onError(LoadError error) {

                }

                public void logUsage(ImageFile imageFile) {
                    AnalyticsHelper.logStickerUsage(ImageEditActivity.this.getApplicationContext(), imageFile);
                }
            }).execute();
        } else {
            Log.e("", "File does not exist!");
        }

        final PhotoElement photoElement = StickerFactory.createSticker(source);

        photoSorterView.addImage(photoElement);
        // The share-save string is used whenever that preference is on, since at least one sticker
        // now exists.
        shareButton.setText(PreferenceHelper.isShareSaveEnabled(this) ?
                getString(R.string.button_share_save) :
                getString(R.string.button_share));

        imageManager.addFavorite(source);

        // Selects the new item at count minus one, so a following remove takes it out; e.g. with
        // three stickers it becomes index 2.
        onStickerAction(photoSorterView.getItemsCount() - 1);
    }

    /**
     * Removes the sticker at selectedIndex and moves the selection one back; once none are left it
     * hides the remove button and resets the share label.
     */
    public void removeLastImage() {
        if (photoSorterView == null) {
            return;
        }
        // E.g. with stickers at 0, 1 and 2 and index 2 selected, two calls remove index 2 and then
        // index 1.
        if (photoSorterView.getItemsCount() > 0) {
            photoSorterView.removeImage(selectedIndex);
            selectedIndex--;
        }
        if (photoSorterView.getItemsCount() == 0) {
            removeButton.setVisibility(View.GONE);
            shareButton.setText(getString(R.string.button_share));
        }
    }

    @Override
    public void onTouch(final MotionEvent event) {
    }

    @Override
    public void onStickerAction(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    /**
     * Draws the whole root container into a new ARGB bitmap with the last-sticker highlight turned
     * off, then turns it back on. For CENTER_INSIDE the result is cut to a centred rectangle of
     * the shown image size, capped by the image view's size; otherwise the full container bitmap
     * is returned.
     */
    public Bitmap renderEditedBitmap() {
        photoSorterView.setHighlightLast(false);

        // E.g. a 1500x1000 image in a 1080x1920 image view gives a crop of 1080 wide by 1000 high.
        int croppedHeight = Math.min(imageHeight, this.imageView.getHeight());
        int croppedWidth = Math.min(imageWidth, this.imageView.getWidth());

        int actualHeight;

        if (imageView.getScaleType() == ScaleType.CENTER_CROP) {
            actualHeight = croppedHeight;
        } else {
            actualHeight = imageHeight;
        }

        Bitmap bitmap = Bitmap.createBitmap(rootContainer.getWidth(), rootContainer.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        rootContainer.draw(canvas);
        rootContainer.setDrawingCacheEnabled(false);

        if (imageView.getScaleType() == ScaleType.CENTER_INSIDE) {
            // Centres the crop in the container, e.g. a 1080x1920 container and a 1080x1000 crop
            // give x 0 and y 460.
            int x = rootContainer.getWidth() / 2 - croppedWidth / 2;
            int y = rootContainer.getHeight() / 2 - croppedHeight / 2;
            // The highlight is restored on both return paths.
            photoSorterView.setHighlightLast(true);
            return Bitmap.createBitmap(bitmap, x, y, croppedWidth, croppedHeight);
        }

        photoSorterView.setHighlightLast(true);
        return bitmap;
    }

    /**
     * The add button is hidden while the sticker keyboard is shown and made visible again when it
     * is hidden.
     */
    @Override
    public void onShown() {
        addButton.setVisibility(View.GONE);
    }

    @Override
    public void onHidden() {
        addButton.setVisibility(View.VISIBLE);
    }

    /**
     * A chosen sticker is added, and the remove button appears since at least one item now exists.
     */
    @Override
    public void onStickerSelected(final String path) {
        addImage(path);
        if (removeButton.getVisibility() == View.GONE) {
            removeButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == addButton) {
            keyboardView.showAnimated(true);
        } else if (v == removeButton) {
            removeLastImage();
        } else if (v == shareButton) {
            // The button stays disabled and the loading dialog stays up until the save task calls
            // back with either result, so a second export cannot start meanwhile.
            shareButton.setEnabled(false);
            loadingDialog.show();

            // Rendered here, before the task starts, from the views as they stand at the tap.
            Bitmap bitmap = renderEditedBitmap();

            // The share-save preference is passed to the task; on success the result string is
            // logged and handed to the send dialog.
            new ImageSaveTask(bitmap, PreferenceHelper.isShareSaveEnabled(this), new ConfigCallback() {
                public void handleResult(String result) {
                    LogHelper.logWarning(getClass(), result);
                    showSendImageDialog(result, false, false);
                    shareButton.setEnabled(true);
                    dismissDialog(loadingDialog);
                }

                @Override
                public void onSuccess(Object result) {
                    handleResult((String) result);
                }

                @Override
                public void onError(LoadError error) {
                    // On failure the button is re-enabled and the dialog closed, with only a
                    // warning logged.
                    shareButton.setEnabled(true);
                    dismissDialog(loadingDialog);
                    LogHelper.logWarning(getClass(), error.getMessage());
                }
            }).execute();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_edit);
        rootContainer = findViewById(R.id.root_container);
        photoSorterView = findViewById(R.id.view_photo_sorter);
        imageView = findViewById(R.id.image);
        keyboardView = findViewById(R.id.view_keyboard);
        imageManager = new FavoriteImageManager(this);
        addButton = findViewById(R.id.button_add);
        removeButton = findViewById(R.id.button_remove);
        shareButton = findViewById(R.id.button_share);

        shareButton.setText(PreferenceHelper.isShareSaveEnabled(this) ?
                getString(R.string.button_share_save) :
                getString(R.string.button_share));
        removeButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        keyboardView.setVisibility(View.GONE);
        keyboardView.setKeyboardCallback(this);
        keyboardView.showAnimated(true);
        photoSorterView.setListener(this);

        if (photoSorterView.getItemsCount() == 0) {
            removeButton.setVisibility(View.GONE);
        }

        // The image URI comes from the extra_image_uri intent extra; if loading throws, the error
        // is logged and the image view stays empty with the sizes at Integer.MAX_VALUE.
        Uri imageUri = getIntent().getParcelableExtra("extra_image_uri");

        try {
            Bitmap bitmap = loadBitmap(imageUri);
            // The size is taken before rotation. rotateBitmap's layout choice relies on these
            // values; after it they hold the size shown, which the export crops to.
            imageHeight = bitmap.getHeight();
            imageWidth = bitmap.getWidth();
            bitmap = rotateBitmap(bitmap, imageUri);
            imageHeight = bitmap.getHeight();
            imageWidth = bitmap.getWidth();
            imageView.setImageBitmap(bitmap);
        } catch (IOException e) {
            LogHelper.logError(ImageEditActivity.class, e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (photoSorterView != null) {
            photoSorterView.setHighlightLast(true);
        }

        // The share-save label is used only when the preference is on and at least one sticker
        // exists, so a preference changed elsewhere shows on return.
        shareButton.setText(PreferenceHelper.isShareSaveEnabled(this) &&
                photoSorterView.getItemsCount() > 0 ?
                getString(R.string.button_share_save) :
                getString(R.string.button_share));
    }
}
