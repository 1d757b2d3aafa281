/*
 * Static podcast state that ChannelListFragment fills in, and a player reference that the
 * notification service checks before skipping.
 */
package com.telvenia.radioxdevel.fragments;

import com.telvenia.radioxdevel.model.ContentItem;

import java.util.ArrayList;

/** Holds the podcast being played (podcast mode) and a player object nothing here sets */
public class PlayerHolder {
    public static Object player;
    public static ArrayList<ContentItem> podcastList;
    public static Integer podcastIndex;
    public static ContentItem currentPodcast;
}
