/*
 * Looks in each pack folder under imagePacks for a file with the given name. It describes the
 * first match as a FreeImage, using that pack folder's name and the file's last-modified date.
 */
package lookup;

import android.content.Context;

import com.valsaro.tmojis.core.managers.ImagePacksManager;
import com.valsaro.tmojis.model.FreeImage;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

/**
 * Finds which pack on disk holds a sticker file.
 */
public abstract class ImagePackLookup {

    public static FreeImage findImage(Context context, String fileName) {
        File[] packs = new File(ImagePacksManager.getPacksDirectory(context), "imagePacks").listFiles();
        if (packs != null) {
            // Sorting by path fixes which pack wins when several hold the same file name: the
            // first in path order.
            Arrays.sort(packs);
            for (File pack : packs) {
                File image = new File(pack, fileName);
                if (pack.isDirectory() && image.isFile()) {
                    return new FreeImage(fileName, pack.getName(), new Date(image.lastModified()));
                }
            }
        }
        // The result is null when the imagePacks folder is missing or unreadable (listFiles gives
        // null), or when no pack folder holds the file.
        return null;
    }
}
