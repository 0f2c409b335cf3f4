/*
 * Shows a dialog that previews one image file (its path and two flags come from the fragment
 * arguments), lets the user scale it with a seek bar, and shares it to an app picked from a row of
 * icons. onCreate reads the arguments, then onCreateDialog builds the views through initViews,
 * where a one-time layout listener records the preview's full size as the baseline for scaling.
 * Dragging the bar only resizes the preview view; releasing it queues a file resize on the
 * single-thread executor, whose result lands in stickerFile and is shown back on the main thread.
 * shareWithApp then picks between the original path and that resized file, so stickerFile is
 * written by the worker thread and read by the click handler.
 */
package share.sticker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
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
import com.valsaro.tmojis.model.ImageFile;
import tasks.ImageLoadTask;
import tasks.ImageResizeTask;
import callbacks.ConfigCallback;
import errors.LoadError;
import adapters.AppIconAdapter;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SendImageDialogFragment extends DialogFragment implements SeekBar.OnSeekBarChangeListener {

    private String imagePath = null;
    private boolean saveToFavs = true;
    private boolean sendAnalytics = true;

    /**
     * Both stay -1 until the first layout pass, and onProgressChanged does nothing while they do.
     */
    private int imageWidth = -1;
    private int imageHeight = -1;

    private ImageView stickerImageView;
    /**
     * Latest resize result; stays null until a resize finishes, and a resize that throws leaves
     * the previous result in place.
     */
    private ImageFile stickerFile;
    private FavoriteImageManager favoriteManager;
    private ExecutorService executor;
    private Bitmap bitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Needs the arguments bundle to be set; a missing boolean key reads as false.
        imagePath = args.getString("imagePath");
        saveToFavs = args.getBoolean("save_to_favs");
        sendAnalytics = args.getBoolean("send_analytics");

        favoriteManager = new FavoriteImageManager(getActivity());
        // One thread, so resizes end in the order they were asked for and the last one stays.
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A resize already asked for still ends; then the thread stops.
        executor.shutdown();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_send_image_dialog, null);

        builder.setView(view)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SendImageDialogFragment.this.getDialog().dismiss();
                    }
                });


        // Views are wired before create() so the dialog shows an already-filled layout.
        initViews(view);

        return builder.create();
    }

    private void initViews(View view) {
        stickerImageView = view.findViewById(R.id.share_sticker_image_view);

        ViewTreeObserver viewTreeObserver = stickerImageView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removing the listener first makes this run on one layout pass only, so
                        // later layout changes made by the seek bar don't overwrite the baseline.
                        stickerImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        // The full size is captured once and every scale multiplies this same
                        // baseline, never the already-shrunk size.
                        if(imageHeight == -1 && imageWidth == -1) {
                            imageWidth = stickerImageView.getWidth();
                            imageHeight = stickerImageView.getHeight();
                        }
                    }
                });

        final SeekBar bar = view.findViewById(R.id.seekBar);
        bar.setOnSeekBarChangeListener(this);
        bitmap = BitmapFactory.decodeFile(imagePath);
        String extension = FileUtils.getFileExtension(imagePath);
        stickerImageView.setImageBitmap(bitmap);

        // Takes the text after the last separator; with no separator, lastIndexOf gives -1 and the
        // whole path is used.
        String fileName = imagePath.substring(imagePath.lastIndexOf(File.separator) + 1);
        StickerStorage storage = new StickerStorage(getContext());
        // A positive value means a size was stored for this image in its pack; anything else falls
        // back to the general preference.
        float coefficient = storage.getCoefficient(getPackName(), fileName);

        if (coefficient > 0) {
            // Inverse of the mapping in onProgressChanged, e.g. a stored 0.65 gives round(1000 *
            // 0.35 / 7) = 50 and 1.0 gives 100.
            int progress = Math.round(1000 * (coefficient - 0.3f) / 7);
            bar.setProgress(progress);
        } else {
            int defaultProgress = PreferenceHelper.getStickerSize(getContext());
            bar.setProgress(defaultProgress);
        }

        // GIFs get no bar and no resize, so stickerFile stays null and sharing sends the original
        // path.
        if (extension.equalsIgnoreCase("gif")) {
            bar.setVisibility(View.GONE);
        } else {
            bar.setVisibility(View.VISIBLE);
            // Runs one resize at the starting progress so a resized file can exist before the user
            // touches the bar.
            onStopTrackingTouch(bar);
        }

        RecyclerView iconsRecyclerView = view.findViewById(R.id.app_icons_recycler_view);
        iconsRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1, GridLayoutManager.HORIZONTAL, false));
        iconsRecyclerView.setHasFixedSize(true);
        iconsRecyclerView.setAdapter(new AppIconAdapter(getActivity(),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String packageName = (String) view.getTag();
                        shareWithApp(packageName);
                    }
                }));

        TextView labelGetMore = view.findViewById(R.id.label_get_more);
        labelGetMore.setVisibility(View.GONE);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // setProgress in initViews also lands here before layout, when the size is still -1, so
        // the guard skips it.
        if (imageHeight > 0 || imageWidth > 0) {
            stickerImageView.setImageBitmap(bitmap);
            // Maps progress 0..100 to a scale of 0.3..1.0
            float coefficient = progress / 100.0f * 0.7f + 0.3f;
            // E.g. a 400 px baseline at progress 50 gives 0.65 and a 260 px tall view.
            int myHeight = (int) (imageHeight * coefficient);
            int myWidth = (int) (imageWidth * coefficient);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(myWidth, myHeight);
            layoutParams.gravity = Gravity.CENTER;
            stickerImageView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The progress is read on the main thread and captured, so the queued task uses the value
        // at release time.
        final int progress = seekBar.getProgress();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The task gets the raw fraction progress / 100, e.g. 50 gives 0.5.
                    stickerFile = new ImageResizeTask(imagePath, progress / 100.0f, null).call();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Views may only be changed on the main thread, so the result is handed to the
                // main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (stickerFile != null && stickerFile.getFile() != null) {
                            File file = stickerFile.getFile();

                            // The view goes back to its full baseline size because the scale now
                            // lives in the resized image itself.
                            stickerImageView.getLayoutParams().height = imageHeight;
                            stickerImageView.getLayoutParams().width = imageWidth;
                            stickerImageView.requestLayout();

                            // The image is shown through a content URI built from the provider
                            // authority rather than a raw file path.
                            Uri uri = StreamProvider.getUriForFile(IntentHelper.FILE_PROVIDER_AUTHORITY, file);
                            stickerImageView.setImageURI(uri);
                        }
                    }
                });
            }
        });
    }

    private void shareWithApp(String packageName) {
        File image = new File(imagePath);
        // A missing file is only logged and the dialog stays open.
        if (image.exists()) {
            if (saveToFavs) {
                favoriteManager.addFavorite(imagePath);
            }
            String extension = FileUtils.getFileExtension(imagePath);
            // No resize result (GIF, or no resize done yet) sends the original path; a non-GIF for
            // an app that ImageTypes does not accept is passed through ImageLoadTask first;
            // otherwise the resized file is shared directly.
            if (stickerFile == null) {
                sendImagePath(packageName);
            } else if (!ImageTypes.isSupported(packageName)
                    && !extension.equalsIgnoreCase("gif")) {
                sendStickerFile(stickerFile, packageName);
            } else {
                IntentHelper.shareImage(getActivity(), stickerFile, packageName, sendAnalytics);
                dismiss();
            }
        } else {
            Log.e("SendImageDialogFragment", "File does not exist!");
        }
    }

    /**
     * Either callback closes the dialog; on error nothing is shared.
     */
    private void sendStickerFile(final ImageFile result, final String packageName) {

        new ImageLoadTask(result, new ConfigCallback() {
            @Override
            public void onError(LoadError error) {
                dismiss();
            }

            @Override
            public void onSuccess(Object loaded) {
                ImageFile image = (ImageFile) loaded;

                LogHelper.log(SendImageDialogFragment.class, "app: " + packageName);

                IntentHelper.shareImage(getActivity(), image, packageName, sendAnalytics);
                dismiss();
            }
        }).execute();
    }

    private void sendImagePath(final String packageName) {

        // Unlike sendStickerFile, this load starts from the original path and is given the target
        // package name.
        new ImageLoadTask(imagePath, packageName, new ConfigCallback() {
            @Override
            public void onError(LoadError error) {
                dismiss();
            }

            @Override
            public void onSuccess(Object loaded) {
                ImageFile image = (ImageFile) loaded;

                LogHelper.log(SendImageDialogFragment.class, "app: " + packageName);

                IntentHelper.shareImage(getActivity(), image, packageName, sendAnalytics);
                dismiss();
            }
        }).execute();
    }

    /**
     * The first path segment below the packs folder is taken as the pack name; the null branch is
     * reached only when split yields no elements, such as a remainder made only of separators.
     */
    private String getPackName() {
        String[] parts = splitImagePackPath();
        if (parts.length >= 1) {
            return parts[0];
        } else {
            return null;
        }
    }

    private String[] splitImagePackPath() {
        String stickersPath = ImagePacksManager.getPacksDirectory(TMobileApplication.getInstance())
                + File.separator
                + "imagePacks" + File.separator;
        // E.g. ".../imagePacks/cats/a.png" becomes "cats/a.png", which splits into "cats" and
        // "a.png"; a path outside that folder is left unchanged, so its own first segment is
        // returned instead.
        String subStringName = imagePath.replace(stickersPath, "");
        return subStringName.split(File.separator);
    }
}
