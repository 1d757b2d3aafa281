package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;

import com.telvenia.radiospazioblu.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.un4seen.bass.BASS;

import org.junit.Test;

/** Jobs 5, 6 and 8: live audio through PlayService and BASS, now playing, level meter */
public class LiveAudioTest extends AppTestBase {

    @Test
    public void autoplayPlaysStreamShowsSongAndMovesMeter() {
        launch();
        // autoplay presses play 250 ms after BASS init; the system starts PlayService
        assertTrue(waitFor(() -> state() == BASS.BASS_ACTIVE_PLAYING, 8000));
        assertTrue(PlayFragment.serviceRunning);
        ProgressBar left = activity.findViewById(R.id.db_level_progress_bar_left);
        assertTrue(waitFor(() -> left.getProgress() > 0, 5000));
        assertTrue(waitFor(() -> PlayFragment.currentSong != null, 8000));
        System.out.println("now " + text(R.id.play_artist_text_view) + " / " + text(R.id.play_title_text_view) + " cover " + PlayFragment.currentCover);
        assertTrue(waitFor(() -> PlayFragment.currentCover != null, 8000));
        assertEquals(PlayFragment.currentSong.title, text(R.id.play_artist_text_view));
        assertEquals(PlayFragment.currentSong.artist, text(R.id.play_title_text_view));
    }
}
