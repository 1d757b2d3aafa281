/*
 * Takes the notification's button actions as service start commands and sends each one to the
 * player tab, the PlayFragment at MainActivity.playerTabIndex. When there is no running activity,
 * no action or no player tab, the command is dropped. The service stops itself after every
 * command, so it never stays running between presses.
 */
package com.telvenia.radioxdevel;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.fragments.PlayerHolder;

/** Handles the notification's actions (on the main thread) through the player tab */
public class NotificationIntentService extends Service {
    /**
     * Actions are matched as this prefix plus favorite, play, volume, prev or next; any other
     * action falls to the default case and does nothing.
     */
    private static final String PREFIX = "com.telvenia.radiospazioblu.";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Null when no MainActivity is running, and then the action is ignored.
        MainActivity activity = (MainActivity) MainActivity.getActivity();
        String action = intent != null ? intent.getAction() : null;
        if (activity != null && action != null) {
            PlayFragment playFragment = (PlayFragment) activity.getFragmentAt(MainActivity.playerTabIndex);
            if (playFragment != null) {
                handleAction(playFragment, action);
            }
        }
        // Always reached, whether or not the action was handled; START_NOT_STICKY keeps the system
        // from restarting the service with a null intent.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void handleAction(PlayFragment playFragment, String action) {
        switch (action) {
            case PREFIX + "favorite":
                playFragment.toggleFavorite(false);
                break;
            case PREFIX + "play":
                playFragment.onPlayPauseClicked(true);
                break;
            case PREFIX + "volume":
                playFragment.hidePlaybarVolume();
                break;
            case PREFIX + "prev":
                skip(playFragment, -1);
                break;
            case PREFIX + "next":
                skip(playFragment, 1);
                break;
            default:
                break;
        }
    }

    /** As the media buttons: tracks with a player (unless switching), else channels (unless switching) */
    private void skip(PlayFragment playFragment, int offset) {
        if (PlayerHolder.player != null) {
            // While a track switch is in progress, a second skip is ignored rather than queued.
            if (!playFragment.switching) {
                if (offset < 0) {
                    playFragment.playPreviousOrRestart();
                } else {
                    // Any positive offset moves one track forward; the offset's size is used only
                    // for channel skips below.
                    playFragment.skipTrack(1);
                }
            }
        } else if (!playFragment.switchingChannel) {
            playFragment.skipChannelDelayed(offset);
        }
    }
}
