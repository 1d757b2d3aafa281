/*
 * Lists the podcasts it was given as an argument and, on a choice, stops what the player plays,
 * stores the chosen episode and its list in PlayerHolder, and switches to the player tab. The
 * player tab then reads PlayerHolder to play the episode.
 */
package com.telvenia.radioxdevel.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.model.ContentItem;
import com.un4seen.bass.BASS;

import java.util.ArrayList;

/** The podcast list; choosing one starts podcast mode on the player tab */
public class ChannelListFragment extends ChartListFragment {
    public static final String TAG = "ChannelListFragment";

    public static ChannelListFragment newInstance(ArrayList<ContentItem> podcasts) {
        ChannelListFragment fragment = new ChannelListFragment();
        Bundle args = new Bundle();
        // Kept in the arguments so the list survives recreation; loadItems reads it back under the
        // same key.
        args.putSerializable(TAG, podcasts);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressWarnings("unchecked")
    @Override
    ArrayList<ContentItem> loadItems() {
        return (ArrayList<ContentItem>) getArguments().getSerializable(TAG);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Like a podcast skip: what plays stops, and the player starts the episode when it was playing
        PlayFragment player = (PlayFragment) callbacks().getFragmentAt(MainActivity.playerTabIndex);
        // Read before stopPlayback, since after stopping the stream is no longer playing.
        player.skipRefresh = BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle()) == BASS.BASS_ACTIVE_PLAYING;
        player.stopPlayback();
        // The podcast state is stored before the tab switch so the player finds it when the tabs
        // refresh.
        PlayerHolder.podcastList = items;
        PlayerHolder.podcastIndex = position;
        PlayerHolder.currentPodcast = items.get(position);
        callbacks().setCurrentTab(MainActivity.playerTabIndex);
        callbacks().refreshTabs();
    }
}
