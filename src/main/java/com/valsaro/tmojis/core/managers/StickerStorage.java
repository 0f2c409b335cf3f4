/*
 * Reads imagePacks/sticker_sizes.json once, in the constructor, with Gson into a StickerMap, and
 * answers coefficient lookups from it. A missing, unreadable or malformed file leaves the map
 * null, and every lookup then returns 0 instead of failing.
 */
package com.valsaro.tmojis.core.managers;

import android.content.Context;

import com.google.gson.Gson;
import com.valsaro.tmojis.helpers.LogHelper;
import com.valsaro.tmojis.model.StickerMap;
import com.valsaro.tmojis.model.StickerWithSize;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.List;

/**
 * Size coefficients shipped with the packs: imagePacks/sticker_sizes.json, a StickerMap of pack
 * name to its stickers' names and coefficients.
 */
public class StickerStorage {

    private final StickerMap stickerMap;

    public StickerStorage(Context context) {
        File file = new File(new File(ImagePacksManager.getPacksDirectory(context), "imagePacks"), "sticker_sizes.json");
        StickerMap map = null;
        if (file.exists()) {
            try (Reader reader = new FileReader(file)) {
                map = new Gson().fromJson(reader, StickerMap.class);
            } catch (IOException | RuntimeException e) {
                LogHelper.logException(StickerStorage.class, "read", e);
            }
        }
        stickerMap = map;
    }

    /**
     * The stored coefficient of the sticker, 0 when none is stored.
     */
    public float getCoefficient(String pack, String fileName) {
        if (stickerMap == null || stickerMap.getStickers() == null) {
            return 0;
        }
        // The pack key must match exactly; within the pack the first entry whose name equals
        // fileName wins.
        List<StickerWithSize> stickers = stickerMap.getStickers().get(pack);
        if (stickers != null) {
            for (StickerWithSize sticker : stickers) {
                if (fileName.equals(sticker.getStickerName())) {
                    return sticker.getCoefficient();
                }
            }
        }
        return 0;
    }
}
