/*
 * Mutable wrapper around a map from a string key to a list of stickers with coefficients; the map
 * is stored and returned as the same instance.
 */
package com.valsaro.tmojis.model;

import java.util.HashMap;
import java.util.List;

public class StickerMap {

    private HashMap<String, List<StickerWithSize>> stickers;

    public StickerMap(HashMap<String, List<StickerWithSize>> stickers) {
        this.stickers = stickers;
    }

    public HashMap<String, List<StickerWithSize>> getStickers() {
        return stickers;
    }

    public void setStickers(HashMap<String, List<StickerWithSize>> stickers) {
        this.stickers = stickers;
    }
}
