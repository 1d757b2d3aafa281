/*
 * Parses the shipped JSON into the station config. The constructor loads the theme, the asset
 * images, the channels and the menu, chart and media lists up front. The other getters read the
 * kept JSONObject on demand, returning null, 0 or false for missing keys. Only "theme" and
 * "channels" are required; without either the constructor throws.
 */
package com.telvenia.radioxdevel.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The station's configuration, read from the shipped JSON file */
public class AppConfig {
    public static class AppInfo {
        public String shareLink;
    }

    /**
     * Filled only when "appInfo" is present; otherwise shareLink stays null.
     */
    public AppInfo appInfo = new AppInfo();
    /**
     * Kept whole for the getters that read on demand.
     */
    private final JSONObject json;
    private final ThemeConfig themeConfig;
    private final ArrayList<ChannelInfo> channels = new ArrayList<>();
    /**
     * Each is null when its key is absent or its asset cannot be read.
     */
    private final Bitmap backgroundImage, defaultLogo, defaultCover, videoCardImage;
    /**
     * Each is null when its key is absent, which callers must allow for.
     */
    private final ArrayList<ContentItem> menuConfig, menuLinks, menuPages, menuFeeds, menuExtras, chartConfig, mediaConfig;

    public AppConfig(Context context, JSONObject json) throws JSONException {
        this.json = json;
        // getJSONObject throws JSONException when "theme" is missing, which aborts the whole
        // config.
        themeConfig = new ThemeConfig(json.getJSONObject("theme"));
        JSONObject info = json.optJSONObject("appInfo");
        if (info != null) {
            appInfo.shareLink = info.optString("shareLink", null);
        }
        JSONObject images = json.optJSONObject("images");
        backgroundImage = loadImage(context, images, "background");
        defaultLogo = loadImage(context, images, "defaultLogo");
        defaultCover = loadImage(context, images, "defaultCover");
        videoCardImage = loadImage(context, images, "videoCard");
        // Required: getJSONArray throws when "channels" is absent.
        JSONArray list = json.getJSONArray("channels");
        for (int i = 0; i < list.length(); i++) {
            JSONObject channel = list.getJSONObject(i);
            // Each channel names its own logo asset, loaded the same way as the shared images.
            channels.add(new ChannelInfo(channel, loadImage(context, channel, "logo")));
        }
        // optJSONObject gives null for a missing "menu", and items then returns null for every
        // section.
        JSONObject menu = json.optJSONObject("menu");
        menuConfig = items(menu, "config");
        menuLinks = items(menu, "links");
        menuPages = items(menu, "pages");
        menuFeeds = items(menu, "feeds");
        menuExtras = items(menu, "extras");
        chartConfig = items(json, "chart");
        mediaConfig = items(json, "media");
    }

    /** The asset image named under key, null when the key is absent or the file is missing */
    private static Bitmap loadImage(Context context, JSONObject json, String key) {
        String path = json != null ? json.optString(key, null) : null;
        if (path == null) {
            return null;
        }
        try (InputStream in = context.getAssets().open(path)) {
            // decodeStream returns null for data it cannot decode, so a bad file also yields null.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    /** The list items under key, null when the key is absent */
    private static ArrayList<ContentItem> items(JSONObject json, String key) throws JSONException {
        JSONArray array = json != null ? json.optJSONArray(key) : null;
        if (array == null) {
            return null;
        }
        ArrayList<ContentItem> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // getJSONObject throws when an element is not an object, which aborts the config.
            items.add(ContentItem.fromJson(array.getJSONObject(i)));
        }
        return items;
    }

    private String service(String key) {
        JSONObject services = json.optJSONObject("services");
        // Null when there is no "services" object or it lacks the key.
        return services != null ? services.optString(key, null) : null;
    }

    public ThemeConfig getThemeConfig() { return themeConfig; }

    public String getRadioName() { return json.optString("radioName", null); }

    public String getRadioDescription() { return json.optString("radioDescription", null); }

    public String getStationName() { return json.optString("stationName", null); }

    public String getSelectorTitle() { return json.optString("selectorTitle", null); }

    public String getMailAddress() { return json.optString("mail", null); }

    public String getBannerUrl() { return json.optString("bannerUrl", null); }

    /** Seconds a banner shows when its own duration is 0 */
    public Integer getBannerDuration() { return json.optInt("bannerDuration", 10); }

    public String getAppId() { return json.optString("appId", null); }

    /**
     * optBoolean gives false when the key is absent.
     */
    public Boolean isNotificationEnabled() { return json.optBoolean("notificationEnabled"); }

    public Boolean isFavoritesEnabled() { return json.optBoolean("favoritesEnabled"); }

    /**
     * Depends on the channel chosen by "currentChannel".
     */
    public Boolean isAudioLive() { return "AudioLive".equals(getCurrentChannel().type); }

    public ArrayList<ChannelInfo> getChannels() { return channels; }

    public ArrayList<ChannelInfo> getAudioChannels() { return channelsOfType("AudioLive"); }

    private ArrayList<ChannelInfo> channelsOfType(String type) {
        // A new list on each call, in config order.
        ArrayList<ChannelInfo> result = new ArrayList<>();
        for (ChannelInfo channel : channels) {
            if (type.equals(channel.type)) {
                result.add(channel);
            }
        }
        return result;
    }

    /**
     * "currentChannel" must index into channels; absent, it is 0, the first channel.
     */
    public ChannelInfo getCurrentChannel() { return channels.get(json.optInt("currentChannel", 0)); }

    public Bitmap getBackgroundImage() { return backgroundImage; }

    public Bitmap getDefaultLogo() { return defaultLogo; }

    public Bitmap getDefaultCover() { return defaultCover; }

    public Bitmap getVideoCardImage() { return videoCardImage; }

    public ArrayList<ContentItem> getMenuConfig() { return menuConfig; }

    public ArrayList<ContentItem> getMenuLinks() { return menuLinks; }

    public ArrayList<ContentItem> getMenuPages() { return menuPages; }

    public ArrayList<ContentItem> getMenuFeeds() { return menuFeeds; }

    public ArrayList<ContentItem> getMenuExtras() { return menuExtras; }

    public ArrayList<ContentItem> getChartConfig() { return chartConfig; }

    public ArrayList<ContentItem> getMediaConfig() { return mediaConfig; }

    /** True when the config's feature list names the feature */
    public boolean hasFeature(String feature) {
        JSONArray features = json.optJSONArray("features");
        // With no "features" array the loop never runs and the result is false.
        for (int i = 0; features != null && i < features.length(); i++) {
            if (feature.equals(features.optString(i))) {
                return true;
            }
        }
        return false;
    }

    public String getSongInfoUrl() { return service("songInfo"); }

    public String getShareUrl() { return service("share"); }

    public String getShortenerUrl() { return service("shortener"); }
}
