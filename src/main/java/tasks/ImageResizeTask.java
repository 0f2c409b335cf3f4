/*
 * Decodes a sticker, scales it with filtering, and writes it as a PNG to the cache's resized
 * folder. It returns an ImageFile that keeps the source's brand and pack id.
 * ImageLoadTask.identify supplies the existence check and the pack names, and
 * ImageLoadTask.outputFile supplies the folder.
 */
package tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.valsaro.tmojis.model.ImageFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import callbacks.ConfigCallback;

/**
 * Writes a copy of the sticker scaled to 0.3 + 0.7 × fraction of its size, the scale the send
 * views' size bar previews.
 */
public class ImageResizeTask extends BackgroundTask<ImageFile> {

    private final String path;
    private final float fraction;

    public ImageResizeTask(String path, float fraction, ConfigCallback callback) {
        super(callback);
        this.path = path;
        this.fraction = fraction;
    }

    @Override
    public ImageFile call() throws IOException {
        // Identifying the file first makes a missing path fail with FileNotFoundException before
        // any decoding.
        ImageFile source = ImageLoadTask.identify(path);
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            throw new IOException("not an image: " + path);
        }
        // Example: a fraction of 0 gives 0.3, 0.5 gives 0.65 and 1 gives full size, so a 200 × 100
        // sticker at 0.5 becomes 130 × 65. The fraction is not clamped, so a value above 1
        // enlarges the image.
        float scale = 0.3f + 0.7f * fraction;
        // Each side is kept at least 1 pixel, because createScaledBitmap rejects a size of 0. For
        // example, a 1-pixel side at scale 0.3 rounds to 0 and is raised to 1.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // PNG keeps transparency. The last extension is swapped, so "a.gif" is written as "a.png".
        String name = source.getFile().getName().replaceFirst("\\.[^.]*$", "") + ".png";
        File out = ImageLoadTask.outputFile("resized", name);
        try (FileOutputStream stream = new FileOutputStream(out)) {
            scaled.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return new ImageFile(source.getBrand(), source.getPackId(), out);
    }
}
