/*
 * load() scans getPacksDirectory()/imagePacks on the calling thread. Each subfolder holding at
 * least one image becomes an ImagePack named after the folder, with its first image as both
 * preview paths. The new list replaces the old one whole, and then the listener, if set, is told.
 * getPacks returns the current list itself, which is empty until load() runs.
 */
package com.valsaro.tmojis.core.managers;

import android.content.Context;

import com.valsaro.tmojis.model.ImagePack;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The sticker packs on disk: each folder of getPacksDirectory()/imagePacks is a pack, its image
 * files are the stickers, in name order.
 */
public class ImagePacksManager {

    public interface PacksListener {
        void onPacksLoaded();
    }

    private final Context context;
    private PacksListener packsListener;
    private List<ImagePack> packs = new ArrayList<>();

    public ImagePacksManager(Context context) {
        this.context = context;
    }

    public static File getPacksDirectory(Context context) {
        return context.getFilesDir();
    }

    public void setPacksListener(PacksListener listener) {
        this.packsListener = listener;
    }

    public List<ImagePack> getPacks() {
        return packs;
    }

    /**
     * Reads the packs and reports them before returning, so a keyboard opened right after
     * load() already has them.
     */
    public void load() {
        List<ImagePack> loaded = new ArrayList<>();
        // listFiles returns null when the folder is missing or unreadable, which leaves no packs.
        File[] folders = new File(getPacksDirectory(context), "imagePacks").listFiles();
        if (folders != null) {
            // Files sort by path name, lexicographically, so packs come in folder-name order.
            Arrays.sort(folders);
            for (File folder : folders) {
                List<String> paths = imagePaths(folder);
                // Folders with no matching images are skipped; so are plain files in imagePacks
                // such as sticker_sizes.json, because listFiles on a file returns null and gives
                // an empty list.
                if (!paths.isEmpty()) {
                    ImagePack pack = new ImagePack(paths);
                    pack.setGroupingID(folder.getName());
                    pack.setPreviewImagePath(paths.get(0));
                    pack.setSelectedPreviewImagePath(paths.get(0));
                    loaded.add(pack);
                }
            }
        }
        packs = loaded;
        if (packsListener != null) {
            packsListener.onPacksLoaded();
        }
    }

    private static List<String> imagePaths(File folder) {
        List<String> paths = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                // Lower-casing first makes the match ignore case: "Smile.JPG" and "a.jpeg" pass,
                // while "a.bmp" does not; matches() has to cover the whole name.
                if (file.getName().toLowerCase().matches(".*\\.(png|jpe?g|gif|webp)")) {
                    paths.add(file.getAbsolutePath());
                }
            }
        }
        return paths;
    }
}
