/*
 * Checks the playback notification, posted with id 400. Its texts and cover must follow the
 * current song; its actions handle favourites, channel skips, play/pause and muting; its content
 * tap reopens MainActivity through NotificationPlayerActivity; and the media session carries the
 * song's metadata. actionsWith rebuilds the notification after a config change, which shows how
 * the set of actions depends on favourites being enabled and on the number of channels.
 */
package com.telvenia.radioxdevel;

import static android.content.Context.AUDIO_SERVICE;
import static android.content.Context.NOTIFICATION_SERVICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.getStaticField;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.model.ContentItem;
import com.un4seen.bass.BASS;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The notification and its actions, tapping it, media buttons, Bluetooth metadata */
public class NotificationTest extends AppTestBase {

    @Test
    public void notificationActionsWorkAndMediaButtonsPlay() throws Exception {
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        launch();
        // Waits for a cover and for the notification to catch up with the current song, which
        // shows the artist as its title and the song title as its text.
        assertTrue(waitFor(() -> PlayFragment.currentCover != null && PlayFragment.currentSong.artist.equals(notification().extras.getString(Notification.EXTRA_TITLE)), 20000));
        Notification n = notification();
        assertEquals(PlayFragment.currentSong.title, n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(n.getLargeIcon() != null);
        // Five actions in the order favor, prev, play, next, vol, with action 2 (play) shown in
        // the compact view.
        assertEquals("favor prev play next vol |2", actions(n));

        n.actions[2].actionIntent.send();
        assertTrue(waitFor(() -> state() == BASS.BASS_ACTIVE_STOPPED, 5000));
        ContentItem song = PlayFragment.currentSong;
        n.actions[0].actionIntent.send();
        assertTrue(waitFor(song::isFavorite, 3000));
        // Turns A2DP on before muting, and the media session's private metadata is then read by
        // reflection to compare title and artist with the song.
        MainActivity.audioManager.setBluetoothA2dpOn(true);
        n.actions[4].actionIntent.send();
        assertTrue(waitFor(() -> MainActivity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0, 3000));
        MediaSessionCompat session = getStaticField(MainActivity.class, "mediaSession");
        MediaMetadataCompat meta = getField(getField(session, "mImpl"), "mMetadata");
        assertEquals(song.title + "/" + song.artist, meta.getString(MediaMetadataCompat.METADATA_KEY_TITLE) + "/" + meta.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        // Next moves to the second channel and prev goes back to the first, each waited on through
        // currentTitle.
        n.actions[3].actionIntent.send();
        assertTrue(waitFor(() -> PlayFragment.currentTitle.equals("Telvenia Ogg"), 5000));
        idle(1700);
        n.actions[1].actionIntent.send();
        assertTrue(waitFor(() -> PlayFragment.currentTitle.equals("Telvenia Live"), 5000));

        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(waitFor(() -> state() == BASS.BASS_ACTIVE_PLAYING, 8000));

        // Tapping the notification starts NotificationPlayerActivity, which forwards to
        // MainActivity and finishes itself.
        n.contentIntent.send();
        Intent tap = shadowOf(activity.getApplication()).getNextStartedActivity();
        Activity opener = Robolectric.buildActivity(NotificationPlayerActivity.class, tap).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(opener).getNextStartedActivity().getComponent().getClassName());
        assertTrue(opener.isFinishing());
    }

    @Test
    public void notificationActionsFollowFavouritesAndChannels() throws Exception {
        launch();
        assertEquals("play vol |0", actionsWith(false, true));
        assertEquals("favor play vol |1", actionsWith(true, true));
        assertEquals("prev play next vol |1", actionsWith(false, false));
    }

    /**
     * Installs the changed config and builds a fresh notification from it. With oneChannel set,
     * the channels array is cut to its first entry.
     */
    private String actionsWith(boolean favorites, boolean oneChannel) throws Exception {
        installConfig(json -> {
            try {
                json.put("favoritesEnabled", favorites);
                if (oneChannel) {
                    json.put("channels", new JSONArray().put(json.getJSONArray("channels").get(0)));
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        });
        return actions(activity.buildNotification());
    }

    private Notification notification() {
        return shadowOf((NotificationManager) activity.getSystemService(NOTIFICATION_SERVICE)).getNotification(400);
    }

    /**
     * Joins the action titles, each followed by a space, then adds | and the first compact index;
     * favor, play and vol give "favor play vol |1".
     */
    private static String actions(Notification n) {
        String s = "";
        for (Notification.Action a : n.actions) {
            s += a.title + " ";
        }
        return s + "|" + n.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS)[0];
    }
}
