/*
 * Holds one channel entry of the config together with a logo bitmap that the caller has already
 * loaded. The constructor throws unless the entry has a type and a name; every other key is
 * optional.
 */
package com.telvenia.radioxdevel.model;

import android.graphics.Bitmap;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/** A live channel of the config (type AudioLive or VideoLive) */
public class ChannelInfo implements Serializable {
    public String type, name, streamUrl, scheduleUrl;
    public boolean favoritable;
    /**
     * Transient, so serialization leaves the bitmap out, and a deserialized copy returns null from
     * getLogo.
     */
    private transient Bitmap logo;

    public ChannelInfo(JSONObject json, Bitmap logo) throws JSONException {
        type = json.getString("type");
        name = json.getString("name");
        streamUrl = json.optString("streamUrl", null);
        scheduleUrl = json.optString("scheduleUrl", null);
        // Without the key, a channel is not favoritable.
        favoritable = json.optBoolean("favoritable");
        this.logo = logo;
    }

    public Bitmap getLogo() {
        return logo;
    }
}
