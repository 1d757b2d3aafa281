/*
 * Drives the video channel on MainActivity. It picks "Telvenia TV" from the channel dialog and
 * feeds the VideoView a ShadowMediaPlayer-prepared player and a rendering-start event. It then
 * checks the spinner and the frame, the program for the current time, the volume and play/pause
 * buttons, the fullscreen PlayVideoActivity and the program panel. The first test ends by
 * destroying the activity while watching for uncaught exceptions; the second injects a schedule to
 * check which program counts as current.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.VideoView;

import com.telvenia.radiospazioblu.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.model.ChannelInfo;
import com.telvenia.radioxdevel.model.ScheduleEntry;
import com.telvenia.radioxdevel.utils.OrientationManager;

import java.time.LocalTime;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The video channel plays, shows its program, opens fullscreen and applies its result */
public class VideoLiveTest extends AppTestBase {
    static final String URL = "http://127.0.0.1:18765/video/tv.mp4";

    @Test
    public void videoChannelPlaysShowsProgramAndGoesFullscreen() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // Clearing the static singleton lets the next use build a new OrientationManager, which
        // can then find the accelerometer added just above.
        ReflectionHelpers.setStaticField(OrientationManager.class, "instance", null);
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // 5 is the level the mute toggle must bring back on its second click below.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        launch();
        activity.findViewById(R.id.play_radio_button).performClick();
        ListView channels = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < channels.getCount(); i++) {
            if ("Telvenia TV".equals(channels.getItemAtPosition(i))) {
                channels.performItemClick(null, i, i);
            }
        }
        idle(300);
        assertTrue(visible(R.id.play_video_layout));
        // Right after the channel is chosen only the spinner shows; the frame appears once play
        // signals that rendering has started.
        assertLook(false, true);
        VideoView video = (VideoView) ((ViewGroup) activity.findViewById(R.id.play_video_view)).getChildAt(0);
        play(video);
        assertLook(true, false);
        // program gives the title and range of the half-day slot that holds the current time; the
        // text may take up to 8 s to appear.
        assertTrue(waitFor(() -> text(R.id.play_video_title).equals(program()[0])
                && text(R.id.play_video_date_range).equals(program()[1]), 8000));

        activity.findViewById(R.id.play_video_volume_button).performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.findViewById(R.id.play_video_volume_button).performClick();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        activity.findViewById(R.id.play_video_play_pause_button).performClick();
        assertLook(false, false);
        activity.findViewById(R.id.play_video_play_pause_button).performClick();
        assertLook(false, true);
        play(video);

        // A reading with gravity along the x axis, as from a device held sideways, must start the
        // fullscreen player.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {-9.8f, 0, 0}).setTimestamp(1).build());
        Intent fullscreen = nextStarted();
        assertEquals("Telvenia TV", ((ChannelInfo) fullscreen.getSerializableExtra("VideoLive")).name);
        // The main activity is paused as it would be behind the fullscreen one, and it is resumed
        // only after that one is destroyed.
        controller.pause();
        ActivityController<PlayVideoActivity> player = Robolectric.buildActivity(PlayVideoActivity.class, fullscreen).setup();
        VideoView full = (VideoView) ((ViewGroup) player.get().findViewById(android.R.id.content)).getChildAt(0);
        prepared(full);
        assertTrue(full.isPlaying());
        full.performClick();
        player.pause().stop().destroy();
        controller.resume();
        idle(300);
        // Back on the main screen after the fullscreen player has closed, neither frame nor
        // spinner shows and no video mode remains set.
        assertLook(false, false);
        assertNull(PlayVideoActivity.getVideoMode());

        activity.findViewById(R.id.play_video_fullscreen_button).performClick();
        assertEquals(PlayVideoActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Tapping the program title opens the panel at main_anchor_point with the current
        // program's title.
        activity.findViewById(R.id.play_video_title_layout).performClick();
        idle(500);
        assertTrue(visible(R.id.main_anchor_point));
        assertEquals(program()[0], text(R.id.content_title));

        // closed in video mode: the program refresh ends at its next tick without throwing
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Any exception that escapes a thread lands in thrown; the previous handler is put back in
        // the finally block.
        Throwable[] thrown = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
        // The fragment is taken before the activity is destroyed, so its lock can still be reached
        // afterwards.
        PlayFragment playFragment = player();
        controller.pause().stop().destroy();
        try {
            // tryLock succeeds once the refresh no longer holds timerLock. The extra 200 ms idle
            // then lets a late tick run before thrown is checked.
            assertTrue(waitFor(() -> playFragment.timerLock.tryLock(), 11000));
            idle(200);
            assertNull(thrown[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    // Rule: the current program is the first range holding now, bounds included; a reversed range never holds
    @Test
    public void currentProgramIsTheFirstInclusiveRangeHoldingNow() throws Exception {
        launch();
        // %tR gives 24-hour HH:mm. At 09:30, Exact spans 09:30 - 09:30, Reversed (12:00 - 11:59)
        // holds nothing, and AllDay also holds but comes after Exact.
        String now = String.format("%tR", LocalTime.now());
        String day = "[{title:Reversed,start:'12:00',end:'11:59'},{title:Exact,start:'" + now + "',end:'" + now
                + "'},{title:AllDay,start:'00:00',end:'23:59'}]";
        JSONObject json = new JSONObject();
        for (String key : "mon tue wed thu fri sat sun".split(" ")) {
            json.put(key, new JSONArray(day));
        }
        // The fragment's private schedule map gets the parsed days through a raw cast, which
        // replaces any entries with the same keys.
        Map<String, ?> schedule = ReflectionHelpers.getField(player(), "schedule");
        schedule.putAll((Map) ScheduleEntry.parseAll(json));
        activity.findViewById(R.id.play_video_title_layout).performClick();
        idle(500);
        assertEquals("Exact", text(R.id.content_title));
        assertEquals(now + " - " + now, text(R.id.content_artist));
    }

    private static String[] program() {
        // Zero-padded HH:mm strings compare like the times they show, for example "09:59" <
        // "12:00", so the morning slot is chosen before noon.
        return String.format("%tR", LocalTime.now()).compareTo("12:00") < 0
                ? new String[] {"Morning Show", "00:00 - 11:59"} : new String[] {"Evening Show", "12:00 - 23:59"};
    }

    /**
     * Imitates a player reaching its first frame: it prepares and starts the VideoView, then calls
     * the VideoView's private info listener with MEDIA_INFO_VIDEO_RENDERING_START.
     */
    private void play(VideoView video) throws Exception {
        MediaPlayer mp = prepared(video);
        video.start();
        ((MediaPlayer.OnInfoListener) ReflectionHelpers.getField(video, "mOnInfoListener"))
                .onInfo(mp, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
    }

    /**
     * Registers 60 s of media with no preparation delay under URL, prepares a separate MediaPlayer
     * on it and hands that player to the VideoView's prepared listener.
     */
    private MediaPlayer prepared(VideoView video) throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(URL);
        mp.prepare();
        shadowOf(video).getOnPreparedListener().onPrepared(mp);
        return mp;
    }

    /**
     * getNextStartedActivity consumes each started intent, so it is polled for up to 3 s; the
     * array carries the value out of the lambda.
     */
    private Intent nextStarted() {
        Intent[] next = new Intent[1];
        assertTrue(waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 3000));
        return next[0];
    }

    private void assertLook(boolean frame, boolean spinner) {
        assertEquals(frame, visible(R.id.play_video_card_view));
        assertEquals(spinner, visible(R.id.play_video_circle_progress_bar));
    }
}
