/*
 * Plays the station through PlayService and BASS from a local server on port 18765, then checks
 * what the screen shows: the play and pause icons, the level meter, the now-playing texts, the
 * buffering text on a stalled stream and the error dialogs for a stream that will not open.
 * streamFrom rewrites the first channel's stream URL, so each test picks a server path that
 * behaves a given way. It must run before launch so the app reads the changed config.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvenia.radiospazioblu.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.un4seen.bass.BASS;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Live audio through PlayService and BASS, now playing, level meter */
public class LiveAudioTest extends AppTestBase {

    /**
     * Compares icons by the resource id the button's drawable was created from, read through
     * Robolectric's shadow.
     */
    private int icon(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void streamFrom(String path) throws Exception {
        installConfig(json -> {
            try {
                json.getJSONArray("channels").getJSONObject(0).put("streamUrl", "http://127.0.0.1:18765" + path);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void autoplayPlaysStreamShowsSongMovesMeterAndPlayPauseStops() {
        launch();
        // autoplay presses play 250 ms after BASS init; the system starts PlayService
        assertTrue(waitFor(() -> state() == BASS.BASS_ACTIVE_PLAYING, 8000));
        // This static flag tells whether PlayService is up; it is checked once playback has begun.
        assertTrue(PlayFragment.serviceRunning);
        assertEquals(R.drawable.ic_ms_pause, icon(R.id.play_play_pause_button));
        ProgressBar left = activity.findViewById(R.id.db_level_progress_bar_left);
        assertTrue(waitFor(() -> left.getProgress() > 0, 5000));
        // the stream's ICY title is looked up in the catalogue, whose cover replaces the logo
        assertTrue(waitFor(() -> PlayFragment.currentCover != null, 20000));
        // These checks pin the current mapping: the view named for the artist shows the song's
        // title, and the view named for the title shows its artist.
        assertEquals(PlayFragment.currentSong.title, text(R.id.play_artist_text_view));
        assertEquals(PlayFragment.currentSong.artist, text(R.id.play_title_text_view));
        assertEquals(PlayFragment.currentSong.title, text(R.id.playbar_artist_text_view));

        activity.findViewById(R.id.play_play_pause_button).performClick();
        // Stopping must also bring the meter back to 0 within 3 s.
        assertTrue(waitFor(() -> state() == BASS.BASS_ACTIVE_STOPPED && left.getProgress() == 0, 3000));
        assertEquals(R.drawable.ic_ms_play, icon(R.id.play_play_pause_button));
        ((TabLayout) activity.findViewById(R.id.tbl)).getTabAt(MainActivity.menuTabIndex).select();
        activity.findViewById(R.id.playbar_play_pause_button).performClick();
        assertTrue(waitFor(() -> state() == BASS.BASS_ACTIVE_PLAYING, 8000));
        assertEquals(R.drawable.ic_ms_pause, icon(R.id.playbar_play_pause_button));
    }

    @Test
    public void stalledStreamShowsBufferingAndReconnectsAfterTenSeconds() throws Exception {
        // The /stall path sends a stream that stops delivering data after it starts.
        streamFrom("/stall");
        launch();
        assertTrue(waitFor(() -> state() == BASS.BASS_ACTIVE_PLAYING, 8000));
        // This handle is kept so that a different, nonzero handle later shows that a new stream
        // was opened.
        int handle = PlayFragment.getStreamHandle();
        // While no data arrives, the artist view shows the buffering percentage.
        assertTrue(waitFor(() -> text(R.id.play_artist_text_view).equals("Buffering 0%"), 8000));
        // Waits up to 20 s, which covers the ten-second stall before the reconnect.
        assertTrue(waitFor(() -> PlayFragment.getStreamHandle() != handle, 20000));
        assertNotEquals(0, PlayFragment.getStreamHandle());
    }

    @Test
    public void unopenableStreamShowsStationOfflineOrNoConnection() throws Exception {
        // The /missing path cannot be opened, so the first autoplay attempt ends in a dialog
        // instead of playback.
        streamFrom("/missing");
        launch();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null, 8000));
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        // With a network present, the message is the play error and the offline text, separated by
        // a blank line.
        assertEquals(activity.getString(R.string.cant_play_error_msg) + "\n\n" + activity.getString(R.string.radio_offline_msg), message);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // Once no network is active, the same play attempt ends with a message closing on the
        // check-connection text.
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.findViewById(R.id.play_play_pause_button).performClick();
        assertTrue(waitFor(() -> ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText()
                .toString().endsWith(activity.getString(R.string.splash_dialog_check_connection_msg)), 8000));
    }
}
