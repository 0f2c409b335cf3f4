/*
 * Compresses the given bitmap to a PNG named by the current millisecond in the "photos" output
 * folder. When asked, it also inserts the bitmap into the device gallery through MediaStore. It
 * returns the PNG's absolute path as the task result, and a failed write or a refused gallery
 * insert comes out of call() as an IOException.
 */
package tasks;

import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.valsaro.tmojis.main.TMobileApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import callbacks.ConfigCallback;

/**
 * Writes the edited photo into the app's cache, and into the gallery when asked; reports the
 * cached file's path.
 */
public class ImageSaveTask extends BackgroundTask<String> {

    private final Bitmap bitmap;
    private final boolean saveToGallery;

    public ImageSaveTask(Bitmap bitmap, boolean saveToGallery, ConfigCallback callback) {
        super(callback);
        this.bitmap = bitmap;
        this.saveToGallery = saveToGallery;
    }

    @Override
    public String call() throws IOException {
        String name = "photo_" + System.currentTimeMillis();
        File out = ImageLoadTask.outputFile("photos", name + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality of 100 has no effect. The stream closes when the try
            // block ends, before any gallery insert.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        // insertImage returns null when the gallery does not take the image; the PNG in the cache
        // is already written by then.
        if (saveToGallery && MediaStore.Images.Media.insertImage(
                TMobileApplication.getInstance().getContentResolver(), bitmap, name, null) == null) {
            throw new IOException("the gallery did not take " + name);
        }
        return out.getAbsolutePath();
    }
}
