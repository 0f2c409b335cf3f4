/*
 * Dialog panel that previews one sticker, lets the user choose its size with a seek bar, and sends
 * it to an app picked from a row of app icons. setImagePath() is the entry point: it decodes a
 * preview, restores the stored size or the default, and starts a resize for non-GIF images. While
 * the bar is dragged only the preview view is scaled; the real resize runs on a single-thread
 * executor when dragging stops, and its result becomes imageFile and the preview. Sending records
 * the image as a favorite and shares it through IntentHelper, directly or after an ImageLoadTask.
 */
package com.valsaro.tmojis.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.commonsware.cwac.provider.StreamProvider;
import com.valsaro.tmojis.R;
import com.valsaro.tmojis.core.managers.FavoriteImageManager;
import com.valsaro.tmojis.core.managers.ImagePacksManager;
import com.valsaro.tmojis.core.managers.StickerStorage;
import com.valsaro.tmojis.helpers.FileUtils;
import com.valsaro.tmojis.helpers.IntentHelper;
import com.valsaro.tmojis.helpers.LogHelper;
import com.valsaro.tmojis.helpers.PreferenceHelper;
import com.valsaro.tmojis.helpers.ImageTypes;
import com.valsaro.tmojis.main.TMobileApplication;
import com.valsaro.tmojis.model.FreeImage;
import com.valsaro.tmojis.model.ImageFile;

import lookup.ImagePackLookup;

import tasks.ImageLoadTask;
import tasks.ImageResizeTask;

import callbacks.ConfigCallback;
import loading.LoadTask;

import errors.LoadError;

import adapters.AppIconAdapter;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SendStickerView extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
    private ImageView imageView;
    private ExecutorService executor;
    private TextView packLabel;

    /**
     * Null until setImagePath(); sendSticker() does nothing while it is empty.
     */
    private String imagePath;
    /**
     * Result of the latest resize. It is written on the executor thread and read on the main
     * thread, and is reset to null for each new path.
     */
    private ImageFile imageFile;

    private SeekBar seekBar;
    private Bitmap bitmap;
    /**
     * -1 means not measured yet; the first layout stores the preview's size here as the base for
     * all scaling.
     */
    private int imageWidth = -1;
    private int imageHeight = -1;
    private FavoriteImageManager favorites;

    public SendStickerView(Context context) {
        super(context);
        View.inflate(getContext(), R.layout.service_fragment_send_image_dialog, this);
        initViews();
    }

    private void hide() {
        setVisibility(GONE);
    }

    private void initViews() {
        favorites = new FavoriteImageManager(getContext());
        imageView = (ImageView) findViewById(R.id.share_sticker_image_view);
        imageView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself on the first layout, so the base size is
                        // captured only once.
                        imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        if (imageHeight == -1 && imageWidth == -1) {
                            imageWidth = imageView.getWidth();
                            imageHeight = imageView.getHeight();
                        }
                    }
                });

        // One thread, so resizes end in the order they were asked for and the last one stays.
        executor = Executors.newSingleThreadExecutor();
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);

        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        RecyclerView iconsRecyclerView = (RecyclerView) findViewById(R.id.app_icons_recycler_view);
        // A single horizontal row of app icons.
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 1, GridLayoutManager.HORIZONTAL, false);
        iconsRecyclerView.setLayoutManager(layoutManager);
        iconsRecyclerView.setHasFixedSize(true);
        iconsRecyclerView.setAdapter(new AppIconAdapter(getContext(),
                new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is read as the target app's package name.
                String appPackage = (String) view.getTag();
                sendSticker(appPackage);
            }
        }));
        packLabel = (TextView) findViewById(R.id.label_get_more);
        packLabel.setVisibility(GONE);
    }

    /**
     * Records the image as a favorite, then shares it. Without a resized file it loads the image
     * from its path for the target package. With a resized file it shares directly when the
     * package passes ImageTypes.isSupported or the file is a GIF, and otherwise loads from that
     * file first. The panel hides after a share or a load error.
     */
    private void sendSticker(final String appPackage) {
        if(!TextUtils.isEmpty(imagePath)) {
            File imageFilePath = new File(imagePath);
            if(imageFilePath.exists()) {
                // Added as a favorite before sharing, so it stays one even if the share fails.
                favorites.addFavorite(imagePath);
                LoadTask task = null;
                if(imageFile == null) {
                    ConfigCallback callback = new ConfigCallback() {
                        @Override
                        public void onSuccess(Object data) {
                            shareFile((ImageFile)data);
                        }

                        @Override
                        public void onError(LoadError error) {
                            hide();
                        }

                        public void shareFile(ImageFile file) {
                            IntentHelper.shareImage(getContext(), file, appPackage, true);
                            hide();
                        }
                    };
                    task = new ImageLoadTask(imagePath, appPackage, callback);
                }
                else {
                    String extension = FileUtils.getFileExtension(imagePath);
                    // The GIF check uses the original path's extension, not the resized file's.
                    if (ImageTypes.isSupported(appPackage) || extension.equalsIgnoreCase("gif")) {
                        IntentHelper.shareImage(getContext(), imageFile, appPackage, true);
                        hide();
                        return;
                    } else {
                        ConfigCallback callback = new ConfigCallback() {
                            @Override
                            public void onSuccess(Object data) {
                                shareFile((ImageFile)data);
                            }

                            @Override
                            public void onError(LoadError error) {
                                hide();
                            }

                            public void shareFile(ImageFile file) {
                                IntentHelper.shareImage(getContext(), file, appPackage, true);
                                hide();
                            }
                        };
                        task = new ImageLoadTask(imageFile, callback);
                    }
                }
                // Every branch that reaches this line has assigned task, because the direct-share
                // branch returns.
                task.execute();
            }
            else {
                // A missing file is only logged, and the dialog stays open.
                LogHelper.log(this.getClass(), "File does not exist!");
            }
        }
    }

    private void updatePackLabel() {
        FreeImage image = null;
        if(!TextUtils.isEmpty(imagePath)) {
            // The text after the last separator, so "/a/b/cat.png" gives "cat.png"; a path ending
            // in a separator gives an empty name and leaves the label hidden.
            String fileName = imagePath.substring(imagePath.lastIndexOf(File.separator) + 1);
            if(!TextUtils.isEmpty(fileName)) {
                image = ImagePackLookup.findImage(getContext(), fileName);
                if (image != null) {
                    packLabel.setText(String.format(Locale.US, getContext().getString(R.string.label_get_more), image.getPackName()));
                }
            }
        }
        // Visible only when the lookup found the image.
        packLabel.setVisibility(image == null ? GONE : VISIBLE);
    }

    public SendStickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(getContext(), R.layout.service_fragment_send_image_dialog, this);
        initViews();
    }

    public SendStickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View.inflate(getContext(), R.layout.service_fragment_send_image_dialog, this);
        initViews();
    }

    /**
     * First segment of the path below the packs directory: ".../imagePacks/brand/x.png" gives
     * "brand". An absolute path outside that directory is left unchanged, and "/a/b" splits to "",
     * "a", "b", so the result is "".
     */
    private String getBrandString() {
        String result = null;
        String[] splits = getSplitPath();
        if(splits.length >= 1) {
            result = splits[0];
        }
        return result;
    }

    private String[] getSplitPath() {
        String start = ImagePacksManager.getPacksDirectory(TMobileApplication.getInstance())
                + File.separator + "imagePacks" + File.separator;
        // Removes every occurrence of the prefix, not only a leading one.
        String path = imagePath.replace(start, "");
        return path.split(File.separator);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Scales the preview between 30% and 100% of the base size: progress 0 gives 0.3, 100
        // gives 1.0, and 50 gives 0.65, so a 400 px base becomes 260. Setting the decoded bitmap
        // again replaces any resized image shown earlier.
        if(imageHeight > 0 || imageWidth > 0) {
            imageView.setImageBitmap(bitmap);
            float percentValue = (progress / 100.0f * 0.7f) + 0.3f;
            int newHeight = (int)(imageHeight * percentValue);
            int newWidth = (int)(imageWidth * percentValue);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(newWidth, newHeight);
            params.gravity = Gravity.CENTER;
            imageView.setLayoutParams(params);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Progress is read on the main thread before being handed to the executor.
        final int progress = seekBar.getProgress();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // On failure imageFile keeps its old value, so the preview may show an earlier
                    // resize of this sticker.
                    imageFile = new ImageResizeTask(imagePath, progress / 100f, null).call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // View changes are posted to the main looper, because this code runs on the
                // executor thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if(imageFile != null && imageFile.getFile() != null) {
                            File file = imageFile.getFile();
                            // Restores the base size, undoing any preview scaling done by
                            // onProgressChanged.
                            SendStickerView.this.imageView.getLayoutParams().height = imageHeight;
                            SendStickerView.this.imageView.getLayoutParams().width = imageWidth;
                            SendStickerView.this.imageView.requestLayout();
                            // The resized file is shown through a StreamProvider URI under
                            // IntentHelper's authority.
                            Uri imageUri = StreamProvider.getUriForFile(IntentHelper.FILE_PROVIDER_AUTHORITY, file);
                            SendStickerView.this.imageView.setImageURI(imageUri);
                        }
                    }
                });
            }
        });
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
        // Cleared so a resize made for the previous path is never sent with this one.
        imageFile = null;
        // BitmapFactory returns null when the file cannot be decoded, and the preview then shows
        // nothing.
        bitmap = BitmapFactory.decodeFile(imagePath);
        imageView.setImageBitmap(bitmap);
        String fileName = imagePath.substring(imagePath.lastIndexOf(File.separator) + 1);
        // A stored coefficient for this pack segment and file name takes precedence; a value of 0
        // or below means none is stored.
        float coeff = new StickerStorage(getContext()).getCoefficient(getBrandString(), fileName);
        if(coeff > 0) {
            // inverse of (progress / 100) * 0.7 + 0.3 = coeff
            int value = Math.round((coeff - 0.3f) * 1000.0f / 7.0f);
            // Example: a coeff of 0.65 gives 0.35 × 1000 / 7 = 50.
            seekBar.setProgress(value);
        }
        else {
            seekBar.setProgress(PreferenceHelper.getStickerSize(getContext()));
        }
        String extension = FileUtils.getFileExtension(imagePath);
        // GIFs hide the size bar and start no resize. Other images resize at once to the restored
        // progress, so imageFile is normally ready before sending. setProgress also fires
        // onProgressChanged when the value changes.
        if (seekBar != null) {
            if (extension.equalsIgnoreCase("gif")) {
                seekBar.setVisibility(GONE);
            } else {
                seekBar.setVisibility(VISIBLE);
                onStopTrackingTouch(seekBar);
            }
        }
        // Runs last, once imagePath holds the new value.
        updatePackLabel();
    }
}
