/*
 * Copies the theme keys of a config object into string fields. Nothing is parsed or checked here:
 * colours stay as their text, and the caller decides what a missing value means.
 */
package com.telvenia.radioxdevel.model;

import org.json.JSONObject;

/** The theme colours ("#RRGGBB") and status bar style of the config */
public class ThemeConfig {
    public String toolbarColor, toolbarTextColor, primaryTextColor, accentColor, dividerColor, tabBarColor,
            selectedTabColor, playBarColor, buttonTintColor, meterBackgroundColor, meterBarColor,
            highlightColor, secondaryColor, statusBarStyle, bannerColor;

    /**
     * Never throws. Every key is optional, and each missing key leaves its field null rather than
     * empty. A value that is not a string, such as a number, is kept as its string form.
     */
    public ThemeConfig(JSONObject json) {
        toolbarColor = json.optString("toolbarColor", null);
        toolbarTextColor = json.optString("toolbarTextColor", null);
        primaryTextColor = json.optString("primaryTextColor", null);
        accentColor = json.optString("accentColor", null);
        dividerColor = json.optString("dividerColor", null);
        tabBarColor = json.optString("tabBarColor", null);
        selectedTabColor = json.optString("selectedTabColor", null);
        playBarColor = json.optString("playBarColor", null);
        buttonTintColor = json.optString("buttonTintColor", null);
        meterBackgroundColor = json.optString("meterBackgroundColor", null);
        meterBarColor = json.optString("meterBarColor", null);
        highlightColor = json.optString("highlightColor", null);
        secondaryColor = json.optString("secondaryColor", null);
        statusBarStyle = json.optString("statusBarStyle", null);
        bannerColor = json.optString("bannerColor", null);
    }
}
