package com.zentetix.miacore.components.favorites;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The favorites of a MIAFavorites component, kept in the app's private preferences under its
 * storage path, so that they outlive the app; an item is known by the value of its uniqueness
 * field.
 */
class FavoritesStorage {

    private final SharedPreferences preferences;
    private final String storagePath;
    private final String uniquenessField;

    FavoritesStorage(Context context, String storagePath, String uniquenessField) {
        preferences = context.getSharedPreferences("favorites", Context.MODE_PRIVATE);
        this.storagePath = storagePath;
        this.uniquenessField = uniquenessField;
    }

    /**
     * The items, oldest first; an empty array when there are none.
     */
    JSONArray getFavorites() {
        try {
            return new JSONArray(preferences.getString(storagePath, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    boolean isFavoriteById(String id) {
        return getFavoriteById(id) != null;
    }

    /**
     * The item whose uniqueness field is id, or null.
     */
    JSONObject getFavoriteById(String id) {
        JSONArray favorites = getFavorites();
        for (int i = 0; i < favorites.length(); i++) {
            JSONObject item = favorites.optJSONObject(i);
            if (item != null && item.optString(uniquenessField).equals(id)) return item;
        }
        return null;
    }

    void addFavorite(JSONObject item) {
        save(getFavorites().put(item));
    }

    void removeFavoriteById(String id) {
        JSONArray favorites = getFavorites();
        JSONArray kept = new JSONArray();
        for (int i = 0; i < favorites.length(); i++) {
            JSONObject item = favorites.optJSONObject(i);
            if (item == null || !item.optString(uniquenessField).equals(id)) kept.put(favorites.opt(i));
        }
        save(kept);
    }

    /**
     * Removes the items with the same uniqueness value as item; nothing for null.
     */
    void removeFavoriteByObject(JSONObject item) {
        if (item != null) removeFavoriteById(item.optString(uniquenessField));
    }

    private void save(JSONArray favorites) {
        preferences.edit().putString(storagePath, favorites.toString()).apply();
    }
}
