/*
 * Media list: the base list fed from the config's "media" items.
 */
package com.telvenia.radioxdevel.fragments;

import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.ContentItem;

import java.util.ArrayList;

/** The media tab's root list: the media items */
public class MediaFragment extends ChartListFragment {
    public static MediaFragment newInstance() {
        return new MediaFragment();
    }

    @Override
    ArrayList<ContentItem> loadItems() {
        // Null when the config has no "media" list; the list then shows empty.
        return RadioTelveniaApplication.getAppConfig().getMediaConfig();
    }
}
