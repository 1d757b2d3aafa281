/*
 * Tests channel switching against the local station. The picker dialog lists the three audio
 * channels and the video channel in config order. Media next and previous cycle through the audio
 * channels only, wrapping at both ends. A second test checks that tags from each audio stream
 * produce the expected current song.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.ListView;

import com.telvenia.radiospazioblu.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.un4seen.bass.BASS;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The channel picker switches audio and video channels, media next/previous wrap through the audio ones */
public class ChannelsTest extends AppTestBase {

    @Test
    public void pickerSwitchesChannelsAndMediaButtonsWrap() {
        launch();
        // Playback starts by itself after launch, so the test first waits for the default channel
        // to play.
        assertTrue(waitFor(() -> state() == BASS.BASS_ACTIVE_PLAYING, 10000));
        assertTrue(visible(R.id.play_radio_button));
        ListView list = picker();
        String names = "";
        for (int i = 0; i < list.getCount(); i++) {
            names += list.getItemAtPosition(i) + ",";
        }
        assertEquals("Telvenia Live,Telvenia Ogg,Telvenia HLS,Telvenia TV,", names);
        // Index 1 is "Telvenia Ogg". The view argument may be null because only the list's click
        // listener is exercised.
        list.performItemClick(null, 1, 0);
        assertTrue(waitFor(() -> PlayFragment.currentTitle.equals("Telvenia Ogg") && state() == BASS.BASS_ACTIVE_PLAYING, 10000));
        switchTo(KeyEvent.KEYCODE_MEDIA_PREVIOUS, "Telvenia Live");
        // Previous from the first audio channel wraps to the last audio one, HLS, and skips the
        // video channel TV.
        switchTo(KeyEvent.KEYCODE_MEDIA_PREVIOUS, "Telvenia HLS");
        // Next from HLS wraps back to Live.
        switchTo(KeyEvent.KEYCODE_MEDIA_NEXT, "Telvenia Live");
        picker().performItemClick(null, 3, 0);
        assertTrue(waitFor(() -> PlayFragment.isVideoEnabled() && visible(R.id.play_video_layout), 5000));
        // Picking the video channel stops the audio stream.
        assertEquals(BASS.BASS_ACTIVE_STOPPED, state());
        // in video mode media next has no audio channel to skip
        idle(1700);
        mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        idle(300);
        // The press leaves video mode unchanged.
        assertTrue(PlayFragment.isVideoEnabled() && visible(R.id.play_video_layout));
        activity.findViewById(R.id.play_video_share_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The shared text is the message string, a space, the channel name, a newline, then the
        // share page URL.
        assertEquals(activity.getString(R.string.share_msg_4) + " Telvenia TV\nhttp://127.0.0.1:18765/pages/app.html",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void streamTagsGiveSongLookup() throws Exception {
        // The path is relative to the test's working directory and points at the stub station's
        // track list.
        JSONArray tracks = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/station-data/tracks.json"))));
        Set<String> songs = new HashSet<>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            // A track without an artist gives an empty artist, so its key starts with " - ".
            songs.add(track.optString("artist") + " - " + track.getString("title"));
        }
        launch();
        // The first stream tags come from the track list.
        assertTrue(waitFor(() -> songs.contains(lookup()), 20000));
        // Up to 60 s are allowed for the station name to appear as the artist.
        assertTrue(waitFor(() -> "Telvenia Live - Telvenia FM".equals(lookup()), 60000));
        switchTo(KeyEvent.KEYCODE_MEDIA_NEXT, "Telvenia Ogg");
        assertTrue(waitFor(() -> songs.contains(lookup()), 20000));
        switchTo(KeyEvent.KEYCODE_MEDIA_NEXT, "Telvenia HLS");
        // The HLS lookup starts with the 15 characters "Telvenia HLS - ", and the rest must be one
        // of the known tracks.
        assertTrue(waitFor(() -> lookup() != null && lookup().startsWith("Telvenia HLS - ") && songs.contains(lookup().substring(15)), 30000));
    }

    private ListView picker() {
        activity.findViewById(R.id.play_radio_button).performClick();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private void switchTo(int keyCode, String channel) {
        // Waits 1.7 s before each press, as the video-mode press above also does.
        idle(1700);
        mediaButton(keyCode);
        assertTrue(waitFor(() -> PlayFragment.currentTitle.equals(channel) && state() == BASS.BASS_ACTIVE_PLAYING, 10000));
    }

    private static String lookup() {
        // Null while no song is known. Otherwise the result is "artist - title", the same form as
        // the keys built from the track list.
        return PlayFragment.currentSong == null ? null : PlayFragment.currentSong.artist + " - " + PlayFragment.currentSong.title;
    }
}
