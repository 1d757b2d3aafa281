/*
 * Checks how MainActivity ties the music stream volume to its controls: the mute toggle, the play
 * bar's volume button and seek bar, the player's seek bar and the hardware volume keys. It also
 * checks that the volume icons follow the level everywhere. After each step the level is read back
 * from AudioManager.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.support.design.widget.TabLayout;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.telvenia.radiospazioblu.R;

import org.junit.Test;

/** Volume bars, keys, icons and the mute toggle */
public class VolumeTest extends AppTestBase {

    /**
     * Returns the resource id the ImageView's drawable was inflated from, to compare with the
     * expected level icon.
     */
    private int icon(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void volumeBarsKeysIconsAndMute() {
        launch();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // the device starts at 0: the mute toggle unmutes to a level, then mutes again
        activity.findViewById(R.id.play_video_volume_button).performClick();
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.findViewById(R.id.play_video_volume_button).performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        ((TabLayout) activity.findViewById(R.id.tbl)).getTabAt(MainActivity.menuTabIndex).select();
        idle(300);
        // On the menu tab, the volume button swaps the play bar's info row for its volume row.
        activity.findViewById(R.id.playbar_volume_button).performClick();
        assertTrue(visible(R.id.playbar_volume_layout));
        assertFalse(visible(R.id.playbar_info_layout));
        ((SeekBar) activity.findViewById(R.id.playbar_volume_seek_bar)).setProgress(0);
        // A level set from a seek bar reaches the stream at once, and both the play bar icon and
        // the player icon follow it.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_volume_0_24dp, icon(R.id.playbar_volume_button));
        assertEquals(R.drawable.ic_volume_0_24dp, icon(R.id.play_volume_button));
        // hidden 3 s after the last change
        assertTrue(waitFor(() -> !visible(R.id.playbar_volume_layout), 5000));
        assertTrue(visible(R.id.playbar_info_layout));

        // a volume key steps once: the app consumes it, so the system does not step again
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // From 0 a single step gives 1, and the icon shows the lowest non-zero level.
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_volume_1_24dp, icon(R.id.playbar_volume_button));
        ((SeekBar) activity.findViewById(R.id.play_volume_seek_bar)).setProgress(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        // The player screen's seek bar, set to the maximum, changes the play bar icon as well.
        assertEquals(R.drawable.ic_volume_3_24dp, icon(R.id.playbar_volume_button));
        ((TabLayout) activity.findViewById(R.id.tbl)).getTabAt(MainActivity.playerTabIndex).select();
        idle(300);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        // One step down from the maximum; the top icon still shows at this level, as the restore
        // check below expects.
        int level = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - 1;
        assertEquals(level, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(visible(R.id.play_volume_seek_bar));

        // the mute toggle keeps the level and restores it
        activity.findViewById(R.id.play_video_volume_button).performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_volume_0_24dp, icon(R.id.play_video_volume_button));
        activity.findViewById(R.id.play_video_volume_button).performClick();
        // Unmuting brings back the level held before muting, not the fixed 2 used when the device
        // started at 0.
        assertEquals(level, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_volume_3_24dp, icon(R.id.play_video_volume_button));
    }
}
