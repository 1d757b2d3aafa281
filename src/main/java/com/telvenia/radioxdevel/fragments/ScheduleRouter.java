/*
 * Maps a schedule entry to the fragment that shows it.
 */
package com.telvenia.radioxdevel.fragments;

import android.support.v4.app.Fragment;

import com.telvenia.radioxdevel.model.ContentItem;
import com.telvenia.radioxdevel.model.ScheduleEntry;

/** Picks the fragment that shows a scheduled program */
public class ScheduleRouter {
    /** A content page with the program's title and time range (the day is not needed) */
    public static Fragment create(ScheduleEntry entry, String dayKey) {
        // For example startTime "08:00" and endTime "10:00" give the text "08:00 - 10:00" under
        // the program title.
        return ContentFragment.newInstance(ContentItem.SongInfoBuilder
                .of(entry.programTitle, entry.startTime + " - " + entry.endTime).build(), false);
    }
}
