/*
 * Plays a podcast chosen from the menu and checks podcast mode. It covers the podcast layouts
 * replacing the live ones, the length and position timers, seeking within the track and past its
 * end, the automatic move to the next episode, prev/next wrapping over three episodes, the list
 * button, and returning to live. The helpers find menu rows by title, drive the seek bar through
 * its change listener, and retry a skip button until the wanted episode is current.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.widget.ListView;
import android.widget.SeekBar;

import com.telvenia.radiospazioblu.R;
import com.telvenia.radioxdevel.fragments.ChannelListFragment;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.fragments.PlayerHolder;
import com.telvenia.radioxdevel.model.ContentItem;
import com.un4seen.bass.BASS;

import java.io.File;

import org.junit.Test;

/** A podcast from the menu plays in podcast mode: seek, end, prev/next with wrap, list, back to live */
public class PodcastTest extends AppTestBase {

    @Test
    public void podcastFromMenuPlaysSeeksSkipsAndGoesBackToLive() {
        launch();
        ((TabLayout) activity.findViewById(R.id.tbl)).getTabAt(MainActivity.menuTabIndex).select();
        idle(300);
        choose("Podcasts");
        choose("Episode 1");
        assertTrue(waitFor(() -> state() == BASS.BASS_ACTIVE_PLAYING && visible(R.id.play_podcast_sup_layout), 8000));
        assertTrue(visible(R.id.play_podcast_bottom_layout));
        assertFalse(visible(R.id.play_audio_sup_layout));
        // Computes the WAV length in seconds: bytes minus the 44-byte header, over 22050 × 4 bytes
        // per second. For example, 441,044 bytes gives 441,000 / 88,200 = 5 s.
        long seconds = (new File("stubs/station-data/podcasts/ep1.wav").length() - 44) / (22050 * 4);
        assertTrue(waitFor(() -> text(R.id.play_podcast_timer_length).equals(DateUtils.formatElapsedTime(seconds)), 5000));
        SeekBar bar = activity.findViewById(R.id.play_podcast_slider_seek_bar);
        // The seek bar counts whole seconds, so its max equals the length.
        assertEquals(seconds, bar.getMax());
        assertTrue(waitFor(() -> bar.getProgress() >= 1, 5000));
        assertEquals(DateUtils.formatElapsedTime(bar.getProgress()), text(R.id.play_podcast_timer_pos));

        // Seeks to 2 s before the end and reads BASS's byte position, converted to seconds, to
        // confirm the jump.
        seek(bar, (int) seconds - 2);
        int h = PlayFragment.getStreamHandle();
        assertTrue(BASS.BASS_ChannelBytes2Seconds(h, BASS.BASS_ChannelGetPosition(h, BASS.BASS_POS_BYTE)) >= seconds - 2);
        // Raising the max to 60 lets the bar go past the real length, so seeking to 30 s fails and
        // shows the no-position snackbar.
        bar.setMax(60);
        seek(bar, 30);
        idle(300);
        assertEquals(activity.getString(R.string.podcast_no_position_snack_error_msg), text(R.id.snackbar_text));

        // After the late seek the episode runs out and the next one, Episode 2, starts by itself.
        assertTrue(waitFor(() -> "Episode 2".equals(PlayerHolder.currentPodcast.title)
                && state() == BASS.BASS_ACTIVE_PLAYING, 10000));
        // Pauses first, then checks wrapping: next goes 2→3→1 and prev goes 1→3.
        activity.findViewById(R.id.play_podcast_play_pause_button).performClick();
        press(R.id.play_podcast_next_button, "Episode 3");
        press(R.id.play_podcast_next_button, "Episode 1");
        press(R.id.play_podcast_prev_button, "Episode 3");

        // The list button must switch to the menu tab and push a new episode list, not reuse the
        // one already shown.
        Fragment before = menuTop();
        activity.findViewById(R.id.play_podcast_list_button).performClick();
        idle(300);
        assertEquals(MainActivity.menuTabIndex, ((TabLayout) activity.findViewById(R.id.tbl)).getSelectedTabPosition());
        assertTrue(menuTop() instanceof ChannelListFragment);
        assertNotSame(before, menuTop());

        ((TabLayout) activity.findViewById(R.id.tbl)).getTabAt(MainActivity.playerTabIndex).select();
        idle(300);
        // Back to live clears currentPodcast, restores the live layout, and puts the channel name
        // back in the title.
        activity.findViewById(R.id.play_podcast_back_to_live_cardview).performClick();
        assertTrue(waitFor(() -> visible(R.id.play_audio_sup_layout), 5000));
        assertFalse(visible(R.id.play_podcast_sup_layout));
        assertNull(PlayerHolder.currentPodcast);
        assertEquals("Telvenia Live", text(R.id.main_textview_title));
    }

    private Fragment menuTop() {
        return activity.getFragmentAt(MainActivity.menuTabIndex).getChildFragmentManager().findFragmentById(R.id.menu_wrapper_anchor);
    }

    /**
     * Clicks every row whose title matches, passing its position as the id, then idles so the page
     * or playback can change.
     */
    private void choose(String title) {
        ListView list = menuTop().getView().findViewById(R.id.item_list);
        for (int i = 0; i < list.getCount(); i++) {
            if (((ContentItem) list.getItemAtPosition(i)).title.equals(title)) {
                list.performItemClick(null, i, i);
            }
        }
        idle(300);
    }

    /**
     * The player reacts through the change listener, so the start and stop tracking callbacks are
     * called after the progress is set.
     */
    private void seek(SeekBar bar, int second) {
        bar.setProgress(second);
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /**
     * On each poll of waitFor it clicks only while the current podcast differs from the wanted
     * one, so one skip that lands is not followed by another.
     */
    private void press(int button, String title) {
        assertTrue(waitFor(() -> {
            if (!title.equals(PlayerHolder.currentPodcast.title)) {
                activity.findViewById(button).performClick();
            }
            return title.equals(PlayerHolder.currentPodcast.title);
        }, 10000));
    }
}
