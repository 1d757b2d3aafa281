/*
 * Media tab container that hosts MediaFragment as the root of its own child fragment stack.
 */
package com.telvenia.radioxdevel.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvenia.radiospazioblu.R;

/** The media tab: a container whose stack starts with MediaFragment */
public class MediaListFragment extends Fragment {
    public static MediaListFragment newInstance() {
        return new MediaListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same setup as the menu tab, with the media layout and anchor.
        return MenuListFragment.createTab(this, inflater, container, R.layout.fragment_media_list, R.id.media_wrapper_anchor, MediaFragment.newInstance());
    }
}
