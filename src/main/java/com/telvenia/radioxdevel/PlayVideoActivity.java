/*
 * Plays a video channel fullscreen in a VideoView that starts itself once prepared and toggles on
 * tap. On leaving, it records in static state whether the video was playing, so PlayFragment can
 * read it after this activity is gone.
 */
package com.telvenia.radioxdevel;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.VideoView;

import com.telvenia.radioxdevel.model.ChannelInfo;

/** Fullscreen player of the video channel passed as extra "VideoLive" */
public class PlayVideoActivity extends AppCompatActivity {
    /** Whether the video was playing when this activity was left; null when there is no result */
    private static Boolean videoMode;
    /**
     * This class sets it true in onResume; any clearing is left to setActive callers.
     */
    private static Boolean active = false;
    private VideoView videoView;

    public static Boolean getVideoMode() {
        return videoMode;
    }

    public static void setVideoMode(Boolean mode) {
        videoMode = mode;
    }

    public static void setActive(Boolean value) {
        active = value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // The extra must hold a ChannelInfo; its streamUrl is the stream that plays.
        ChannelInfo channel = (ChannelInfo) getIntent().getSerializableExtra("VideoLive");
        videoView = new VideoView(this);
        setContentView(videoView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Playback waits for preparation, which setVideoURI below triggers, so this listener must
        // be set before that call.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.start();
            }
        });
        // A tap toggles play and pause
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                } else {
                    videoView.start();
                }
            }
        });
        videoView.setVideoURI(Uri.parse(channel.streamUrl));
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    /** Leaves whether the video was playing, for PlayFragment.onResume */
    @Override
    protected void onPause() {
        // isPlaying is read before stopPlayback, since afterwards the view no longer reports
        // playing; videoMode stays null until the first pause.
        videoMode = videoView.isPlaying();
        videoView.stopPlayback();
        super.onPause();
    }
}
