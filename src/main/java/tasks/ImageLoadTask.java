/*
 * Turns a sticker path into an ImageFile named by its pack, or converts it for sharing, on a
 * worker thread through BackgroundTask. call() chooses the route. A given ImageFile is always
 * converted. A path is first identified, then returned unchanged when no app is named, when
 * ImageTypes supports that app, or when the file is a GIF; otherwise it is converted. Conversion
 * decodes the image, paints it over white and writes a JPEG to the cache's share folder.
 * ImageResizeTask reuses identify and outputFile.
 */
package tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import com.valsaro.tmojis.core.managers.ImagePacksManager;
import com.valsaro.tmojis.helpers.FileUtils;
import com.valsaro.tmojis.helpers.ImageTypes;
import com.valsaro.tmojis.main.TMobileApplication;
import com.valsaro.tmojis.model.ImageFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import callbacks.ConfigCallback;

/**
 * Loads a sticker file as an ImageFile (brand = its pack). Apps that do not take the file as it
 * is get a copy prepared for them: flattened onto white and written as JPEG.
 */
public class ImageLoadTask extends BackgroundTask<ImageFile> {

    private final String path;
    private final String appPackage;
    /**
     * Each public constructor sets exactly one of path and imageFile; appPackage may stay null.
     */
    private final ImageFile imageFile;

    public ImageLoadTask(String path, ConfigCallback callback) {
        this(path, null, null, callback);
    }

    public ImageLoadTask(String path, String appPackage, ConfigCallback callback) {
        this(path, appPackage, null, callback);
    }

    public ImageLoadTask(ImageFile imageFile, ConfigCallback callback) {
        this(null, null, imageFile, callback);
    }

    private ImageLoadTask(String path, String appPackage, ImageFile imageFile, ConfigCallback callback) {
        super(callback);
        this.path = path;
        this.appPackage = appPackage;
        this.imageFile = imageFile;
    }

    @Override
    public ImageFile call() throws IOException {
        if (imageFile != null) {
            return prepareForSharing(imageFile);
        }
        ImageFile loaded = identify(path);
        // A null package ends the check before ImageTypes is asked. The extension test ignores
        // case, so ".GIF" also skips conversion.
        if (appPackage == null || ImageTypes.isSupported(appPackage)
                || FileUtils.getFileExtension(path).equalsIgnoreCase("gif")) {
            return loaded;
        }
        return prepareForSharing(loaded);
    }

    /**
     * The pack is the first folder below imagePacks; a file elsewhere has no brand.
     */
    static ImageFile identify(String path) throws FileNotFoundException {
        File file = new File(path);
        if (!file.isFile()) {
            // A missing path, or one that names a folder, fails here, and BackgroundTask reports
            // it as a LoadError.
            throw new FileNotFoundException(path);
        }
        String packs = new File(ImagePacksManager.getPacksDirectory(TMobileApplication.getInstance()), "imagePacks")
                .getAbsolutePath() + File.separator;
        String brand = null;
        if (file.getAbsolutePath().startsWith(packs)) {
            // Example: with packs at /d/imagePacks/, the file /d/imagePacks/cats/set1/a.png gets
            // brand "cats", and its parent folder gives pack id "set1". A file directly in
            // /d/imagePacks/cats/ gets "cats" for both.
            brand = file.getAbsolutePath().substring(packs.length()).split(File.separator)[0];
        }
        return new ImageFile(brand, file.getParentFile().getName(), file);
    }

    private static ImageFile prepareForSharing(ImageFile source) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(source.getFile().getAbsolutePath());
        if (bitmap == null) {
            throw new IOException("not an image: " + source.getFile());
        }
        // The new bitmap matches the source size and is filled white first, so transparent pixels
        // turn white in the JPEG, which has no alpha channel.
        Bitmap flat = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(flat);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        // Only the last extension is replaced: "smile.face.png" becomes "smile.face.jpg", and a
        // name without a dot gains ".jpg".
        String name = source.getFile().getName().replaceFirst("\\.[^.]*$", "") + ".jpg";
        File out = outputFile("share", name);
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // JPEG quality is 95 of 100. try-with-resources closes the stream even if compress
            // throws.
            flat.compress(Bitmap.CompressFormat.JPEG, 95, stream);
        }
        return new ImageFile(source.getBrand(), source.getPackId(), out);
    }

    /**
     * A file in the named folder of the app's cache.
     */
    static File outputFile(String folder, String name) throws IOException {
        File dir = FileUtils.getCacheFile(TMobileApplication.getInstance(), folder);
        // An existing folder skips mkdirs. If the folder cannot be created, the task stops with an
        // IOException.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return new File(dir, name);
    }
}
