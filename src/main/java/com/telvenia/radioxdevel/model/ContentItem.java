/*
 * Builds content items from JSON or from song info, and keeps the user's favourites in the default
 * shared preferences. The favourites are one JSON array string under a single key. Every add or
 * remove reloads that array, changes it and writes all of it back. Entries are matched by title
 * and artist only. An item is serializable, so it can be passed along whole.
 */
package com.telvenia.radioxdevel.model;

import android.content.Context;
import android.preference.PreferenceManager;

import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A song, list item (menu, media, chart, podcast) or favourite */
public class ContentItem implements Serializable {
    private static final String FAVORITES_KEY = "favorites";
    public String title, artist, coverUrl, imageUrl, streamUrl, type = "Song";
    /**
     * A Boolean object, not a primitive, so it can stay null when the JSON has no "openable" key,
     * as fromJson shows.
     */
    public Boolean openable;
    public boolean shareable = true;

    /** Builds a song from its info */
    public static class SongInfoBuilder {
        private final ContentItem item = new ContentItem();

        public static SongInfoBuilder of(String title, String artist) {
            SongInfoBuilder builder = new SongInfoBuilder();
            builder.item.title = title;
            builder.item.artist = artist;
            return builder;
        }

        public SongInfoBuilder withImageUrl(String url) {
            item.imageUrl = url;
            return this;
        }

        public ContentItem build() {
            // The cover mirrors the image URL, or is empty when none was given. For example,
            // of("T", "A").build() gives coverUrl "".
            item.coverUrl = item.imageUrl != null ? item.imageUrl : "";
            return item;
        }
    }

    /** Reads a song-info answer or a list item; the title is required */
    public static ContentItem fromJson(JSONObject json) throws JSONException {
        ContentItem item = new ContentItem();
        item.title = json.getString("title");
        item.artist = json.optString("artist", "");
        item.coverUrl = json.optString("coverUrl", "null");
        item.imageUrl = json.optString("imageUrl", null);
        item.streamUrl = json.optString("streamUrl", null);
        item.type = json.optString("type", "Song");
        // Absent gives null, not false, so "not stated" stays apart from an explicit false.
        item.openable = json.has("openable") ? json.getBoolean("openable") : null;
        item.shareable = json.optBoolean("shareable", true);
        return item;
    }

    private JSONObject toJson() throws JSONException {
        // With org.json, putting a null value drops the key. So a null imageUrl, streamUrl or
        // openable is not stored at all, and fromJson reads it back as null again.
        return new JSONObject().put("title", title).put("artist", artist).put("coverUrl", coverUrl)
                .put("imageUrl", imageUrl).put("streamUrl", streamUrl).put("type", type)
                .put("openable", openable).put("shareable", shareable);
    }

    private static JSONArray loadFavorites(Context context) {
        try {
            // A missing value gives the empty array "[]". A stored string that does not parse
            // gives an empty array as well, and the next add or remove then overwrites it.
            return new JSONArray(PreferenceManager.getDefaultSharedPreferences(context).getString(FAVORITES_KEY, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * apply() writes in the background, but the in-memory preferences change at once, so a
     * following loadFavorites already sees the new array.
     */
    private static void saveFavorites(Context context, JSONArray favorites) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(FAVORITES_KEY, favorites.toString()).apply();
    }

    /** The index of this song (same title and artist) among the favourites, -1 when absent */
    private int indexIn(JSONArray favorites) {
        for (int i = 0; i < favorites.length(); i++) {
            JSONObject o = favorites.optJSONObject(i);
            // Non-object elements are skipped. A record without "title" or "artist" reads as null
            // here, so it matches only an item whose own field is null.
            if (o != null && Objects.equals(title, o.optString("title", null)) && Objects.equals(artist, o.optString("artist", null))) {
                return i;
            }
        }
        return -1;
    }

    public boolean isFavorite() {
        // Uses the application context, not a caller's, because it takes no parameter.
        return indexIn(loadFavorites(RadioTelveniaApplication.getContext())) >= 0;
    }

    /** Adds this song to the favourites; false when it is already one */
    public boolean addFavorite(Context context) {
        JSONArray favorites = loadFavorites(context);
        // This duplicate check is what keeps each title and artist pair at most once in the stored
        // array.
        if (indexIn(favorites) >= 0) {
            return false;
        }
        try {
            favorites.put(toJson());
        } catch (JSONException e) {
            return false;
        }
        saveFavorites(context, favorites);
        return true;
    }

    /** Removes this song from the favourites; false when it is not one */
    public boolean removeFavorite(Context context) {
        JSONArray favorites = loadFavorites(context);
        int index = indexIn(favorites);
        if (index < 0) {
            return false;
        }
        // Removes only the first match. Because addFavorite never stores duplicates, that is the
        // only one.
        favorites.remove(index);
        saveFavorites(context, favorites);
        return true;
    }

    public static ArrayList<ContentItem> getFavorites(Context context) {
        JSONArray favorites = loadFavorites(context);
        ArrayList<ContentItem> items = new ArrayList<>();
        for (int i = 0; i < favorites.length(); i++) {
            try {
                // fromJson needs a title, so a stored record without one throws and is skipped, as
                // is a non-object element.
                items.add(fromJson(favorites.getJSONObject(i)));
            } catch (JSONException e) {
                // skip a broken record
            }
        }
        return items;
    }
}
