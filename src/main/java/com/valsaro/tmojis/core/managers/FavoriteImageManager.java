/*
 * Keeps favourite sticker paths as one JSON array string in private SharedPreferences. Each call
 * parses the whole list afresh and each change writes it back with apply(), so no in-memory copy
 * has to be kept in sync. addFavorite puts the path at index 0, which gives most-recent-first
 * order.
 */
package com.valsaro.tmojis.core.managers;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Favourite stickers by path, stored, the most recently used first.
 */
public class FavoriteImageManager {

    private static final String PREFS_NAME = "tmojis_favorites";
    private static final String KEY_PATHS = "paths";

    private final SharedPreferences prefs;

    public FavoriteImageManager(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public List<String> getFavorites() {
        List<String> paths = new ArrayList<>();
        try {
            // A missing key reads as "[]", giving an empty list.
            JSONArray array = new JSONArray(prefs.getString(KEY_PATHS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                paths.add(array.getString(i));
            }
        } catch (JSONException e) {
            // unreadable: no favourites
        }
        return paths;
    }

    public boolean isFavorite(String path) {
        return getFavorites().contains(path);
    }

    /**
     * Adds the sticker, or moves it, to the front.
     */
    public void addFavorite(String path) {
        List<String> paths = getFavorites();
        // remove(Object) drops the first equal entry, so re-adding moves a path rather than
        // duplicating it.
        paths.remove(path);
        paths.add(0, path);
        save(paths);
    }

    public void removeFavorite(String path) {
        List<String> paths = getFavorites();
        paths.remove(path);
        save(paths);
    }

    private void save(List<String> paths) {
        prefs.edit().putString(KEY_PATHS, new JSONArray(paths).toString()).apply();
    }
}
