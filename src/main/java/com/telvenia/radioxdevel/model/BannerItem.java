/*
 * Turns the "banners" array of a JSON answer into a list of BannerItem in the array's order. Each
 * banner needs an image URL, while its link and duration may be left out.
 */
package com.telvenia.radioxdevel.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A house banner: image, link and seconds shown (0 = config default) */
public class BannerItem {
    public String link, imageUrl;
    public int duration;

    /**
     * Any problem fails the whole parse with a JSONException: no "banners" array, an element that
     * is not an object, or an element without "imageUrl". No partial list is returned.
     */
    public static ArrayList<BannerItem> fromJson(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("banners");
        ArrayList<BannerItem> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            BannerItem item = new BannerItem();
            // Without a "link" key the field stays null rather than empty.
            item.link = o.optString("link", null);
            item.imageUrl = o.getString("imageUrl");
            item.duration = o.optInt("duration", 0);
            items.add(item);
        }
        return items;
    }
}
