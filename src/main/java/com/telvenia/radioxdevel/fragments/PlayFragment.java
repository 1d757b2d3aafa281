/*
 * Drives the player screen for live audio channels, podcasts and live video: audio runs through
 * BASS on one static stream handle, video through a reused VideoView, and static now-playing
 * fields (title, subtitle, song, cover) are shared with the nested PlayService and other screens.
 * A play request goes from onPlayPauseClicked either to startPlayService, whose onStartCommand
 * calls back into playStream, or straight to playStream, which opens or resumes the stream on a
 * worker thread through StreamOpener. BASS sync callbacks then drive the progressTimer poll and
 * metadata reads. Metadata leads to Volley song lookups, Picasso cover loads and finally the logo
 * turn in animateLogo. initBass must run before any stream is opened, because progressTimer is
 * only built there, and onResume redraws the views from the static state each time the fragment
 * returns.
 */
package com.telvenia.radioxdevel.fragments;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.un4seen.bass.BASS;
import com.telvenia.radiospazioblu.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.MainCallbacks;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.model.ChannelInfo;
import com.telvenia.radioxdevel.model.ContentItem;
import com.telvenia.radioxdevel.model.ScheduleEntry;
import com.telvenia.radioxdevel.utils.DeviceUtils;
import com.telvenia.radioxdevel.utils.LogoRotateAnimation;
import com.telvenia.radioxdevel.utils.OrientationManager;
import com.telvenia.radioxdevel.utils.OrientationManager.OrientationListener;
import com.telvenia.radioxdevel.utils.SecureHttpClient;
import com.telvenia.radioxdevel.utils.UrlBuilder;

import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HttpsURLConnection;

import jp.wasabeef.blurry.Blurry;

import org.apache.commons.text.StringEscapeUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayFragment extends Fragment implements OrientationListener {

    public final static String LOG_TAG = "PlayFragment";
    /**
     * Static, so every instance and PlayService see it: startChannel sets it true for a VideoLive
     * channel and false for an audio one, and onResume and the schedule refresh loop branch on it.
     */
    public static Boolean videoEnabled = false;
    public static Boolean pendingPlay = false;
    /**
     * Set by startVideo just before a video start and cleared when the prepared player starts, on
     * a player error, or by the delayed step in toggleVideoPlayback; while it is true a tap on the
     * video does not start another load.
     */
    public static Boolean videoRestart = false;
    public final static Integer blurSampling = 1;
    /**
     * Last cover handed to setLogoBitmap; null means the default logo and cover are shown.
     * onResume redraws the logo, play-bar logo and blurred background from it, so it outlives the
     * view.
     */
    public static Bitmap currentCover = null;
    public static Bitmap defaultLogo = null;
    /**
     * currentTitle holds the channel name or the podcast label and currentSubtitle the station
     * name; they are the fallbacks whenever song data lacks a title or artist, and shareSong
     * compares against them to tell real song data from these defaults.
     */
    public static String currentSubtitle = "";
    public static String currentTitle = "";
    /**
     * Song now playing, set from the song-info response or built from the podcast in
     * refreshPodcastView; null while nothing is known, which also turns the logo click and the
     * favourite toggle into no-ops.
     */
    public static ContentItem currentSong;
    /**
     * True once PlayService.onStartCommand has run; onPlayPauseClicked then calls playStream
     * directly instead of starting the service again. stopAll clears it.
     */
    public static Boolean serviceRunning = false;
    /**
     * Raised when play is requested or buffering is shown, lowered by showPlayingState and
     * showStoppedState. While raised, onPlayPauseClicked treats the stream as playing, so a second
     * tap during a slow connect stops it instead of opening a second stream.
     */
    public static Boolean starting = false;
    /**
     * BASS handle of the current stream, 0 while none has been opened or the last open failed;
     * only openStream writes it, inside openLock.
     */
    private static int streamHandle;
    /**
     * Tag put on logoImage while the default logo is shown, so animateLogo can skip turning the
     * logo again when the cover is still null.
     */
    private final String logoTag = "radioLogoTag";
    public AppCompatImageView logoImage;
    public AppCompatImageButton heartButton;
    public MainCallbacks activityListener;
    /**
     * Set when a skip or channel switch interrupts running playback; the next onResume uses it to
     * start playback again and then clears it instead of running the progress refresh.
     */
    public Boolean skipRefresh = false;
    /**
     * Debounce flag for skipPodcast, cleared by a delayed task; switchingChannel does the same for
     * skipChannelDelayed with a fixed 1.5 s window.
     */
    public Boolean switching = false;
    public Boolean switchingChannel = false;
    /**
     * Held by the podcast progress thread for the whole time it polls; skipPodcast only probes it
     * with tryLock to learn whether such a loop is running.
     */
    public Lock playLock = new ReentrantLock();
    /**
     * Lets one schedule refresh loop run at a time; a second startScheduleRefresh thread fails
     * tryLock and ends at once.
     */
    public Lock timerLock = new ReentrantLock();
    Object openLock = new Object(); // sync openStream threads
    /**
     * Incremented under openLock by each openStream call; a call whose number is no longer the
     * latest when its connect returns frees its handle instead of storing it in streamHandle.
     */
    int openGeneration;
    /**
     * Blurred background drawable saved in onPause and put back in onResume, so the old blur shows
     * while a new one is computed asynchronously.
     */
    Drawable savedBackground;
    /**
     * Bound to the looper of the thread that builds the fragment; progressTimer and the stall sync
     * post onto it, so the timer body runs on that thread and not on BASS threads.
     */
    Handler handler = new Handler();
    /**
     * Tells loadCurrentState to reload the channel's texts, stream URL and logo; set when a new
     * audio channel is chosen and cleared once the reload has run.
     */
    private Boolean logoReloadPending = false;
    private String streamUrl;
    private ChannelInfo currentChannel, currentVideoChannel;
    private Bitmap defaultCover = null;
    /**
     * Programs per weekday key as produced by todayKey, refilled whole by scheduleResponse; empty
     * until the first schedule arrives.
     */
    private Map<String, ArrayList<ScheduleEntry>> schedule = new HashMap<>();

    private FrameLayout videoFrameLayout, audioSupLayout, podcastSupLayout;
    private CardView videoProgressCard, videoCard, logoRadioCard;
    LinearLayout videoLayout, audioLayout;
    private AppCompatImageButton videoChannelButton, videoShareButton, videoVolumeButton, videoFullscreenButton, videoPlayPauseButton;
    private AppCompatImageButton shareButton, radioButton, playPauseButton;
    private ProgressBar videoCardProgress, videoCircleProgress, circleProgress;
    private AppCompatTextView titleText, artistText, videoTitle, videoDateRange;
    private CardView backToLiveCard;
    private AppCompatTextView backToLiveText;
    private AppCompatImageButton prevButton, podcastPlayPause, nextButton, podcastListButton;

    private AppCompatTextView timerPosText, timerLengthText;
    private AppCompatSeekBar volumeSeekBar, podcastSeekBar;
    private AppCompatImageButton volumeButton, playbarPlayPause, playbarVolume;
    private View rootView;
    private TextView playbarArtist, playbarTitle;
    private AppCompatImageView playbarLogo;
    private ProgressBar podcastProgress, playbarProgress;
    private AppCompatTextView mainTitle;
    private Drawable logoDrawable;
    private VideoView videoView;
    MediaPlayer mediaPlayer;
    private LinearLayout videoTitleLayout;
    LinearLayout podcastBottomLayout;
    LinearLayout audioBottomLayout;

    /**
     * Uptime in milliseconds of the last volume change; the hide thread in showVolumeBar waits
     * until 3 s after it, so each change pushes the hiding back.
     */
    private long lastVolumeChange;
    private Boolean volumeHiding = false;
    /**
     * Keeps the marquee thread looping; onDestroyView clears it and the thread returns at its next
     * check.
     */
    private Boolean marqueeRunning = false;
    /**
     * Guards setLogoBitmap against re-entry while animateLogo runs; onPause and a successful
     * stream open also reset it.
     */
    private Boolean logoRotating = false;
    /**
     * Raised for 500 ms after each updateStreamMeta call; metadata events in that window are
     * dropped, so at most one song lookup starts per window.
     */
    private Boolean metaFetching = false;
    private Boolean creatingView = true;
    private Boolean logoDelayed = false;
    /**
     * Keeps at most one delayed video reset from toggleVideoPlayback pending.
     */
    private Boolean videoRetryPending = false;
    /**
     * Poll step built in initBass and posted on handler; it reposts itself only while the channel
     * is neither playing nor stopped.
     */
    Runnable progressTimer;
    /**
     * Number of consecutive 50 ms polls that found the channel neither playing nor stopped; past
     * 200, about 10 s, the stream is reopened.
     */
    double stallCount;

    /**
     * Set by stopProgressTimer; the podcast progress loop checks it once per second and ends.
     */
    private Boolean progressStopped = false;
    /**
     * True while the user drags the podcast bar, so updatePosition does not move the thumb under
     * the finger.
     */
    private Boolean seeking = false;

    //////////////////////////////////////////////////////////////////////

    public PlayFragment() {
        // Required empty public constructor
    }

    public static int getStreamHandle() {
        return streamHandle;
    }

    /**
     * Podcast mode is defined only by PlayerHolder.currentPodcast being set; clearPodcast is what
     * ends it.
     */
    public static Boolean isPodcastMode() {
        return PlayerHolder.currentPodcast != null;
    }

    public static Boolean isVideoEnabled() {
        return videoEnabled;
    }

    public static PlayFragment newInstance() {
        return new PlayFragment();
    }

    /**
     * Uses the same notification id as PlayService.startForeground, so it removes that
     * notification once the service is stopped.
     */
    public static void cancelNotification(Context c) {
        NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(Integer.valueOf("400"));
    }

    //////////////////////////////////////////////////////////////////////

    void setLogoBitmap(Bitmap bitmap) {

        // Cover updates end here, null meaning the default logo. The bitmap is stored before
        // animating so onResume can redraw it. logoRotating is cleared in finally as soon as
        // animateLogo returns, which is once the animation has been started, not when it ends; the
        // else branch therefore runs only for a call made while animateLogo itself is executing,
        // and then just refreshes the texts.
        scheduleTitleRefresh();
        Log.d(LOG_TAG, "rotateLogo 1a");

        currentCover = bitmap;

        if (!logoRotating) {
            Log.d(LOG_TAG, "rotateLogo b");

            logoRotating = true;
            try {
                animateLogo(bitmap);
            } finally {
                Log.d(LOG_TAG, "rotateLogo 8b finally");
                logoRotating = false;
            }
        } else {
            Log.d(LOG_TAG, "rotateLogo 2 don't turn");
            updateNowPlaying();
        }
    }

    /**
     * Stops the current item and, after delay, moves PlayerHolder.podcastIndex by offset and lets
     * the activity rebuild the tabs. skipRefresh is set when the caller asks for continued
     * playback or the stream was playing, so the next onResume starts the new item. Does nothing
     * without a podcast list.
     */
    private void skipPodcastItem(final int offset, final boolean switching, long delay) {
        if (PlayerHolder.podcastList != null) {
            skipRefresh = switching || (BASS.BASS_ChannelIsActive(streamHandle) == BASS.BASS_ACTIVE_PLAYING);
            stopPlayback();

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    PlayerHolder.podcastIndex += offset;
                    // Wrap-around: with 5 items, index 4 plus 1 gives 5, past the end, so it
                    // becomes 0; index 0 minus 1 gives -1 and becomes 4. Any overshoot lands on
                    // the opposite end, not on the modular position.
                    if (PlayerHolder.podcastIndex > PlayerHolder.podcastList.size() - 1) {
                        PlayerHolder.podcastIndex = 0;
                    } else if (PlayerHolder.podcastIndex < 0) {
                        PlayerHolder.podcastIndex = PlayerHolder.podcastList.size() - 1;
                    }
                    Log.d(LOG_TAG, "sPodcastIndex " + PlayerHolder.podcastIndex);
                    PlayerHolder.currentPodcast = PlayerHolder.podcastList.get(PlayerHolder.podcastIndex);
                    activityListener.refreshTabs();
                }
            }, delay);
        }
    }

    /**
     * Two paths. A VideoLive channel stops audio and the service, swaps to the video layout,
     * fetches the schedule and, when play is true, loads the URL into a reused VideoView whose
     * listeners drive the card states. Any other type is acted on only when it differs from
     * currentChannel: now-playing state is reset, playback stopped and the tabs rebuilt, with
     * logoReloadPending marking the channel's logo and texts for the next loadCurrentState.
     */
    private void startChannel(ChannelInfo channel, Boolean play) {
        if (channel.type.equals("VideoLive")) {
            stopAll();
            stopVideo();
            setVideoEnabled(true);
            videoLayout.setVisibility(View.VISIBLE);
            audioLayout.setVisibility(View.GONE);
            videoProgressCard.setVisibility(View.VISIBLE);
            videoCardProgress.setVisibility(View.VISIBLE);
            // 16:9 height from the current width: a 640 px wide card gets 640 × 0.5625 = 360 px.
            // The width is whatever the last layout gave, 0 before the first one.
            videoProgressCard.getLayoutParams().height = (int) (videoProgressCard.getWidth() * 0.5625);
            videoCard.setVisibility(View.INVISIBLE);
            refreshVideoVolumeIcon();
            // Clearing currentChannel makes a later audio selection count as a change in the other
            // branch.
            currentChannel = null;
            currentVideoChannel = channel;

            refreshVideoSchedule();

            if (defaultCover == null) {
                defaultCover = RadioTelveniaApplication.getAppConfig().getDefaultCover();
            }
            try {
                Blurry.with(getActivity()).radius(50).sampling(blurSampling).async().from(defaultCover)
                        .into(rootView.findViewById(R.id.logo_bg));
            } catch (Exception | OutOfMemoryError e) {
                Log.e(LOG_TAG, e.toString());
            }

            currentTitle = currentVideoChannel.name;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mainTitle.setText(currentTitle);
                }
            }, 50L);

            // Without play the card only shows the paused state and the schedule; no player is
            // created.
            if (!play) {
                showVideoPaused();
                return;
            }

            String url = channel.streamUrl;
            final LinearLayout videoViewLayout = rootView.findViewById(R.id.play_video_view);
            // Created once and reused across channels; stopVideo detaches it from its container,
            // so it is added back below on every start.
            if (videoView == null) {
                videoView = new VideoView(getContext()) {
                    @Override
                    public boolean canPause() {
                        return true;
                    }

                    @Override
                    public void setVideoURI(Uri uri) {
                        super.setVideoURI(uri);
                        try {
                            // load(null, null) yields an empty key store of the default type,
                            // which is handed to SecureHttpClient after the URI is set; any
                            // failure here is only printed and the video load goes on.
                            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                            keyStore.load(null, null);
                            SecureHttpClient httpClient = new SecureHttpClient(keyStore);
                            httpClient.apply();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
            }
            videoViewLayout.removeAllViews();
            videoViewLayout.addView(videoView);

            // Returning true marks the error handled, so VideoView shows no dialog of its own; the
            // connection hint is added only when the device is offline, and videoRestart is
            // cleared so the next tap starts again.
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.d(LOG_TAG, "mVideoView onError ");
                    String message = getString(R.string.cant_play_error_msg) + "\n\n" +
                            (DeviceUtils.isOnline(getContext()) ? "" : getString(R.string.splash_dialog_check_connection_msg));
                    showError(message);

                    stopVideo();

                    videoRestart = false;

                    return true;
                }
            });

            videoView.setVideoURI(Uri.parse(url));

            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Kept for stopVideo and toggleVideoPlayback; it stays null until the first
                    // prepare, and stopVideo releases and clears it.
                    mediaPlayer = mp;

                    if (play) {
                        videoRestart = false;
                        showVideoBuffering();
                        mp.start();
                    } else {
                        showVideoPaused();
                    }
                }
            });

            // Maps player events to card states: rendering start and buffering end show the
            // playing card, buffering start the spinner. When the video stops rendering it is
            // restarted if the device is online, otherwise stopped with an error. The MEDIA_ERROR
            // codes are only logged, and returning false leaves the default handling in place.
            videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {
                        Log.d(LOG_TAG, "setOnInfoListener MEDIA_INFO_VIDEO_RENDERING_START");
                        showVideoPlaying();
                    }
                    if (MediaPlayer.MEDIA_INFO_BUFFERING_START == what) // == 701
                    {
                        Log.d(LOG_TAG, "setOnInfoListener MEDIA_INFO_BUFFERING_START");
                        showVideoBuffering();
                    }
                    if (MediaPlayer.MEDIA_INFO_BUFFERING_END == what) // == 702
                    {
                        Log.d(LOG_TAG, "setOnInfoListener MEDIA_INFO_BUFFERING_END");
                        showVideoPlaying();
                    }
                    if (MediaPlayer.MEDIA_INFO_VIDEO_NOT_PLAYING == what) {
                        Log.d(LOG_TAG, "setOnInfoListener MEDIA_INFO_VIDEO_NOT_PLAYING");
                        if (DeviceUtils.isOnline(getContext())) {
                            stopVideo();
                            startVideo();
                        } else {
                            String message = getString(R.string.cant_play_error_msg) + "\n\n" +
                                    getString(R.string.splash_dialog_check_connection_msg);
                            showError(message);
                            stopVideo();
                        }
                    }
                    if (MediaPlayer.MEDIA_ERROR_TIMED_OUT == what) {
                        Log.d(LOG_TAG, "setOnInfoListener MEDIA_ERROR_TIMED_OUT");
                    }
                    if (MediaPlayer.MEDIA_ERROR_IO == what) {
                        Log.d(LOG_TAG, "setOnInfoListener MEDIA_ERROR_IO");
                    }
                    if (MediaPlayer.MEDIA_ERROR_SERVER_DIED == what) {
                        Log.d(LOG_TAG, "setOnInfoListener MEDIA_ERROR_SERVER_DIED");
                    }
                    if (MediaPlayer.MEDIA_ERROR_MALFORMED == what) {
                        Log.d(LOG_TAG, "setOnInfoListener MEDIA_ERROR_MALFORMED");
                    }
                    return false;
                }
            });

        } else {
            if (!channel.equals(currentChannel)) {
                setVideoEnabled(false);
                videoLayout.setVisibility(View.INVISIBLE);
                audioLayout.setVisibility(View.VISIBLE);
                videoProgressCard.setVisibility(View.VISIBLE);
                videoCardProgress.setVisibility(View.VISIBLE);
                videoCard.setVisibility(View.INVISIBLE);
                currentChannel = channel;
                currentSong = null;
                PlayFragment.currentCover = null;
                currentVideoChannel = null;
                logoReloadPending = true;
                // Remembers whether anything was playing, so the onResume that follows the tab
                // rebuild restarts playback on the new channel; it has to be read before stopVideo
                // and stopPlayback below end that playback.
                skipRefresh = BASS.BASS_ChannelIsActive(streamHandle) == BASS.BASS_ACTIVE_PLAYING || isVideoPlaying();
                stopVideo();
                stopPlayback();

                activityListener.refreshTabs();
            }
        }
    }

    /**
     * Only a VideoLive channel is accepted; it becomes the current video channel and is started
     * with playback, other types are ignored.
     */
    public void setVideoChannel(ChannelInfo channel) {
        if (channel.type.equals("VideoLive")) {
            currentVideoChannel = channel;
            startVideo();
        }
    }

    /**
     * Shows the searching text in both title views, then asks the song-info service by artist and
     * title; songResponse or songError take over when the reply arrives.
     */
    private void requestSongInfo(String artist, String title) {
        titleText.setText(R.string.buffering_msg_looking_for);
        playbarTitle.setText(R.string.buffering_msg_looking_for);
        String url = UrlBuilder.songInfoUrl(artist, title);
        Log.d(LOG_TAG, "GetUrl " + url);
        RadioTelveniaApplication.requestJson(url, songResponse, songError);
    }

    /**
     * Finds and wires every view of the player and of the activity's play bar, so the host
     * activity's views must already exist. It then loads the channel or podcast state and
     * initialises BASS last, because initBass can touch the views through its error path.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_play, container, false);

        logoRadioCard = rootView.findViewById(R.id.logo_radio_card_view);
        logoRadioCard.setCardElevation(0);
        audioLayout = rootView.findViewById(R.id.play_audio_layout);
        audioSupLayout = rootView.findViewById(R.id.play_audio_sup_layout);
        audioBottomLayout = rootView.findViewById(R.id.play_audio_bottom_layout);
        podcastSupLayout = rootView.findViewById(R.id.play_podcast_sup_layout);
        podcastBottomLayout = rootView.findViewById(R.id.play_podcast_bottom_layout);

        videoLayout = rootView.findViewById(R.id.play_video_layout);
        // Initial choice from the config; further down the audio layout is made visible again, and
        // startChannel later switches layouts per channel type.
        if (RadioTelveniaApplication.getAppConfig().isAudioLive()) {
            audioLayout.setVisibility(View.VISIBLE);
            videoLayout.setVisibility(View.INVISIBLE);
        } else {
            audioLayout.setVisibility(View.INVISIBLE);
            videoLayout.setVisibility(View.VISIBLE);
        }
        creatingView = true;

        // The title lives in the activity's layout, not the fragment's, and startChannel writes
        // the video channel name into it.
        mainTitle = getActivity().findViewById(R.id.main_textview_title);

        videoFrameLayout = rootView.findViewById(R.id.play_video_frame_layout);
        videoProgressCard = rootView.findViewById(R.id.play_video_progress_card_view);
        videoCard = rootView.findViewById(R.id.play_video_card_view);
        videoCardProgress = rootView.findViewById(R.id.play_video_card_progress_bar);
        videoTitleLayout = rootView.findViewById(R.id.play_video_title_layout);
        // Opens the schedule detail for the program airing now; nothing happens before the
        // schedule has loaded or when no entry covers the current minute.
        videoTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
             ScheduleEntry program = currentProgram();
             if (activityListener != null && program != null) {
                 activityListener.showFragment(ScheduleRouter.create(program, todayKey()));
             }
            }
        });
        videoTitle = rootView.findViewById(R.id.play_video_title);
        videoDateRange = rootView.findViewById(R.id.play_video_date_range);

        // Touching the video area toggles playback; returning false leaves the event unconsumed.
        videoFrameLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                toggleVideoPlayback();
                return false;
            }
        });

        videoShareButton = rootView.findViewById(R.id.play_video_share_button);
        videoShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTitle();
            }
        });

        videoChannelButton = rootView.findViewById(R.id.play_video_channel_button);

        // With one channel or none there is nothing to choose, so the picker button is hidden.
        if (RadioTelveniaApplication.getAppConfig().getChannels().size() <= 1) {
            videoChannelButton.setVisibility(View.INVISIBLE);
        }

        videoChannelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChannelDialog(v);
            }
        });

        videoPlayPauseButton = rootView.findViewById(R.id.play_video_play_pause_button);
        videoPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleVideoPlayback();
            }
        });

        videoCircleProgress = rootView.findViewById(R.id.play_video_circle_progress_bar);

        videoFullscreenButton = rootView.findViewById(R.id.play_video_fullscreen_button);
        videoFullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openVideoFullscreen();
            }
        });

        videoVolumeButton = rootView.findViewById(R.id.play_video_volume_button);
        videoVolumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleVideoVolume();
            }
        });

        shareButton = rootView.findViewById(R.id.play_share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareSong();
            }
        });

        radioButton = rootView.findViewById(R.id.play_radio_button);
        // Same rule as the video picker button: hidden with fewer than two channels.
        if (RadioTelveniaApplication.getAppConfig().getChannels().size() <= 1) {
            radioButton.setVisibility(View.INVISIBLE);
        }
        radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChannelDialog(v);
            }
        });

        logoImage = rootView.findViewById(R.id.logo_radio);
        logoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the content screen for the current song; with a null song the click does
                // nothing.
                if (currentSong != null) {
                    activityListener.openContent(currentSong, false);
                }
            }
        });

        // Phones shrink the logo by the banner height through resizeLogo; tablets size it in
        // adjustCoverSize instead.
        if (!activityListener.isTablet()) {
            resetLogoSize();
        }

        artistText = rootView.findViewById(R.id.play_artist_text_view);
        titleText = rootView.findViewById(R.id.play_title_text_view);

        heartButton = rootView.findViewById(R.id.play_heart_button);
        heartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFavorite();
            }
        });

        playPauseButton = rootView.findViewById(R.id.play_play_pause_button);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause();
            }
        });

        circleProgress = rootView.findViewById(R.id.play_circle_progress_bar);
        MainActivity.setIndeterminateTint(circleProgress, MainActivity.tabBarColor);
        circleProgress.setVisibility(View.GONE);

        volumeButton = rootView.findViewById(R.id.play_volume_button);
        // The host must be MainActivity, since volume state and icons live there; the cast throws
        // otherwise.
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.updateVolumeIcon(volumeButton);
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVolume();
            }
        });

        Log.d(LOG_TAG, "sCurVolume " + MainActivity.currentVolume);
        volumeSeekBar = rootView.findViewById(R.id.play_volume_seek_bar);
        volumeSeekBar.setMax(MainActivity.maxVolume);
        volumeSeekBar.setProgress(MainActivity.currentVolume);
        // Each progress change, from the user or from setProgress in showVolumeBar, is written to
        // the music stream with no flags, so the system volume panel stays hidden. Updating
        // lastVolumeChange pushes the auto-hide of the bar back by 3 s.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (creatingView && !MainActivity.isBasicVersion()) {
                    Log.d(LOG_TAG, "sCurVolume setStreamVolume mCreatingView " + i);
                    creatingView = false;
                }
                MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, i, 0);
                Log.d(LOG_TAG, "sCurVolume setStreamVolume " + i);
                lastVolumeChange = SystemClock.uptimeMillis();
                MainActivity.currentVolume = i;
                ((MainActivity) getActivity()).refreshVolumeIcon();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Play-bar views belong to the activity; they get the same tint and the same play/pause
        // handler as the fragment's main button.
        playbarPlayPause = getActivity().findViewById(R.id.playbar_play_pause_button);
        playbarPlayPause.setColorFilter(MainActivity.buttonTintColor, PorterDuff.Mode.SRC_IN);
        playbarProgress = getActivity().findViewById(R.id.playbar_circle_progress_bar);
        MainActivity.setIndeterminateTint(playbarProgress, MainActivity.tabBarColor);
        playbarVolume = getActivity().findViewById(R.id.playbar_volume_button);
        playbarVolume.setColorFilter(MainActivity.buttonTintColor, PorterDuff.Mode.SRC_IN);

        playbarArtist = getActivity().findViewById(R.id.playbar_artist_text_view);
        playbarArtist.setTextColor(MainActivity.buttonTintColor);
        playbarTitle = getActivity().findViewById(R.id.playbar_title_text_view);
        playbarTitle.setTextColor(MainActivity.buttonTintColor);
        playbarLogo = getActivity().findViewById(R.id.playbar_logo);

        playbarPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause();
            }
        });

        Log.d(LOG_TAG, "onCreateView1");

        // Forces the audio layout on; loadCurrentState and startChannel switch to video where
        // needed.
        audioLayout.setVisibility(View.VISIBLE);
        videoLayout.setVisibility(View.INVISIBLE);

        podcastListButton = rootView.findViewById(R.id.play_podcast_list_button);
        backToLiveCard = rootView.findViewById(R.id.play_podcast_back_to_live_cardview);
        backToLiveText = rootView.findViewById(R.id.play_podcast_back_to_live_textview);
        podcastSeekBar = rootView.findViewById(R.id.play_podcast_slider_seek_bar);
        prevButton = rootView.findViewById(R.id.play_podcast_prev_button);
        podcastPlayPause = rootView.findViewById(R.id.play_podcast_play_pause_button);
        podcastProgress = rootView.findViewById(R.id.play_podcast_circle_progress_bar);
        nextButton = rootView.findViewById(R.id.play_podcast_next_button);
        timerPosText = rootView.findViewById(R.id.play_podcast_timer_pos);
        timerLengthText = rootView.findViewById(R.id.play_podcast_timer_length);

        podcastListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMenuFragment();
            }
        });

        backToLiveText.setText(R.string.podcast_back_to_live);
        // Returns to the live channel from the config; selectChannel clears podcast mode first.
        backToLiveCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectChannel(RadioTelveniaApplication.getAppConfig().getCurrentChannel());
            }
        });

        podcastProgress.setVisibility(View.GONE);
        podcastPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause();
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPreviousOrRestart();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipTrack(1);
            }
        });

        // Podcast mode swaps the top and bottom control sets and hides the second text line.
        if (isPodcastMode()) {
            audioSupLayout.setVisibility(View.GONE);
            audioBottomLayout.setVisibility(View.GONE);
            podcastSupLayout.setVisibility(View.VISIBLE);
            podcastBottomLayout.setVisibility(View.VISIBLE);
            artistText.setVisibility(View.GONE);
        } else {
            audioSupLayout.setVisibility(View.VISIBLE);
            audioBottomLayout.setVisibility(View.VISIBLE);
            podcastSupLayout.setVisibility(View.GONE);
            podcastBottomLayout.setVisibility(View.GONE);
            artistText.setVisibility(View.VISIBLE);
        }

        // Bar units are seconds, since updateLength sets the max to the length in seconds. The
        // time label follows the thumb while dragging, but the stream moves only on release, by
        // converting seconds to a byte position. A BASS_ERROR_POSITION failure shows a snackbar;
        // other failures are only logged. seeking keeps updatePosition from moving the thumb
        // during the drag.
        podcastSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                timerPosText.setText(DateUtils.formatElapsedTime(i));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                long pos = BASS.BASS_ChannelSeconds2Bytes(streamHandle, seekBar.getProgress());
                Log.d(LOG_TAG, "onProgressChanged1 " + streamHandle + " " + ((double) seekBar.getProgress()) + " " + pos);
                boolean success = BASS.BASS_ChannelSetPosition(streamHandle, pos, BASS.BASS_POS_BYTE);
                Log.d(LOG_TAG, "onProgressChanged2 " + success);
                if (success) {
                    Log.d(LOG_TAG, "onProgressChanged3a " + success);
                } else if (BASS.BASS_ErrorGetCode() == BASS.BASS_ERROR_POSITION) {
                    Snackbar.make(rootView, R.string.podcast_no_position_snack_error_msg, Snackbar.LENGTH_SHORT)
                            .setAction("Action", null).show();
                }
                seeking = false;
            }
        });

        // With audio-live the state loads at once; otherwise it is posted to the root view's queue
        // and runs after this method has returned the view.
        if (RadioTelveniaApplication.getAppConfig().isAudioLive()) {
            loadCurrentState();
        } else {
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    loadCurrentState();
                }
            });
        }

        initBass();

        return rootView;
    }

    /**
     * Rebuilds the now-playing state from static and config data. Podcast mode clears both
     * channels and takes the URL from the podcast. Audio-live picks the config channel the first
     * time and reloads texts, URL and logo only while logoReloadPending is set. Otherwise
     * selectChannel starts the configured video channel.
     */
    private void loadCurrentState() {
        AppConfig appConfig = RadioTelveniaApplication.getAppConfig();
        if (isPodcastMode()) {
            currentChannel = null;
            currentVideoChannel = null;
            currentSubtitle = appConfig.getStationName();
            currentTitle = getString(R.string.podcast);
            streamUrl = PlayerHolder.currentPodcast.streamUrl;

            defaultLogo = appConfig.getDefaultLogo();
            defaultCover = appConfig.getDefaultCover();
            logoDrawable = new BitmapDrawable(getResources(), defaultLogo);

            if (activityListener.isPaused()) {
                Log.d(LOG_TAG, "onCreateView3");
                // When the activity reports itself paused, onResume is called directly to mirror
                // the playback state and images into the new views.
                onResume();
            }
        } else {
            if (appConfig.isAudioLive()) {
                if (currentChannel == null) {
                    currentChannel = appConfig.getCurrentChannel();
                    logoReloadPending = true;
                }

                if (logoReloadPending) {
                    logoReloadPending = false;

                    currentSubtitle = appConfig.getStationName();
                    // A channel name of the literal text "null" keeps the previous title.
                    if (!currentChannel.name.equals("null")) {
                        currentTitle = currentChannel.name;
                    }
                    streamUrl = currentChannel.streamUrl;
                    defaultLogo = currentChannel.getLogo();
                    defaultCover = appConfig.getDefaultCover();

                    logoDrawable = new BitmapDrawable(getResources(), defaultLogo);
                    logoImage.setImageDrawable(logoDrawable);

                    updateNowPlaying();

                    if (!currentChannel.favoritable) {
                        heartButton.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                selectChannel(appConfig.getCurrentChannel());
            }
        }
    }

    /**
     * A null offset means the activity's banner height. When the feature or app id applies, the
     * square logo loses the offset on both sides: a 300 px cover dimension with a 50 px banner
     * gives 250 × 250. Otherwise the size is left unchanged.
     */
    public void resizeLogo(Integer bannerOffset) {

        if (bannerOffset == null) {
            bannerOffset = MainActivity.bannerHeight;
        }

        if (activityListener.hasFeature("resizeLogoForBanner") ||
                activityListener.hasAppId()) {
            logoImage.getLayoutParams().height = (int) getResources().getDimension(R.dimen.play_cover_dimen) - bannerOffset;
            logoImage.getLayoutParams().width = (int) getResources().getDimension(R.dimen.play_cover_dimen) - bannerOffset;
        }
    }

    /**
     * Three cases: a playing video is stopped; a start still in progress (videoRestart) is shown
     * paused and reset 1.5 s later by at most one pending task; anything else starts the current
     * video channel.
     */
    public void toggleVideoPlayback() {
        if (videoView != null && mediaPlayer != null && videoView.isPlaying()) {
            stopVideo();
        } else if (videoRestart) {
            showVideoPaused();

            if (!videoRetryPending) {
                videoRetryPending = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            videoRestart = false;
                            stopVideo();
                        } finally {
                            videoRetryPending = false;
                        }
                    }
                }, 1500L);
            }
        } else {
            startVideo();
        }
    }

    /**
     * Song data is shared only when artist and title are non-empty, differ from the fallbacks and
     * the song allows sharing; the text from UrlBuilder is Base64-encoded and sent to be
     * shortened, and shareResponse opens the chooser. Otherwise, when a channel title exists, a
     * plain text share of it with the app link opens at once. With neither, nothing happens.
     */
    private void shareSong() {

        if (currentSong != null && !currentSong.artist.equals("") && !currentSong.artist.equals(currentSubtitle) &&
                !currentSong.title.equals("") && !currentSong.title.equals(currentTitle) && currentSong.shareable) {

            String msg = UrlBuilder.shareUrl("400", currentSong.title,
                    currentSong.artist, currentSong.coverUrl);
            msg = Base64.encodeToString(msg.getBytes(), Base64.DEFAULT);
            requestShareUrl(msg);

        } else if (!currentTitle.equals("") && !currentTitle.equals("null")) {
            String msg = getString(R.string.share_msg_1);
            String title = currentTitle;
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, msg + " " + title + "\n" +
                    RadioTelveniaApplication.getAppConfig().appInfo.shareLink);
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_msg)));
        }
    }

    /**
     * Shares the channel title with the app's share link; an empty title or the literal "null"
     * shares nothing.
     */
    private void shareTitle() {

        if (currentTitle.equals("") || currentTitle.equals("null")) {
            return;
        }

        String msg = getString(R.string.share_msg_4);
        String title = currentTitle;

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, msg + " " + title + "\n" +
                RadioTelveniaApplication.getAppConfig().appInfo.shareLink);
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_msg)));
    }

    /**
     * Ends podcast mode by clearing the shared podcast state and the song built from it.
     */
    private void clearPodcast() {
        PlayerHolder.currentPodcast = null;
        PlayerHolder.podcastList = null;
        PlayerHolder.podcastIndex = null;
        currentSong = null;
    }

    /**
     * Passing true makes the volume button hide the bar when it is already visible.
     */
    private void showVolume() {
        showVolumeBar(true);
    }

    /**
     * Within the first 2 s of an item, or when stopped, goes back one item; later, restarts the
     * current one. At 1.5 s it skips to the previous item, at 45 s it seeks to 0 and resets the
     * bar.
     */
    public void playPreviousOrRestart() {
        if (BASS.BASS_ChannelIsActive(streamHandle) == BASS.BASS_ACTIVE_STOPPED ||
                BASS.BASS_ChannelBytes2Seconds(streamHandle,
                        BASS.BASS_ChannelGetPosition(streamHandle, BASS.BASS_POS_BYTE)) < 2) {
            skipTrack(-1);
        } else {
            podcastSeekBar.setProgress(0);
            BASS.BASS_ChannelSetPosition(streamHandle, 0, BASS.BASS_POS_BYTE);
        }
    }

    /**
     * With autoplay on, 250 ms after BASS initialisation, a stopped or paused channel gets a
     * play/pause toggle, which starts playback.
     */
    private void autoResumeCheck() {
        if (activityListener.isAutoPlayEnabled()) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    int active = BASS.BASS_ChannelIsActive(streamHandle);
                    if (active == BASS.BASS_ACTIVE_STOPPED || active == BASS.BASS_ACTIVE_PAUSED) {
                        togglePlayPause();
                    }
                }
            }, 250);
        }
    }

    /**
     * Builds a song from the current podcast, labelled as podcast, and loads its image through
     * Picasso into coverCallback; an empty or "null" URL leaves the logo as it is.
     */
    private void refreshPodcastView() {
        Log.d(LOG_TAG, "refreshPodcastView1");
        if (isPodcastMode()) {
            currentSong = ContentItem.SongInfoBuilder.of(getString(R.string.podcast), PlayerHolder.currentPodcast.artist)
                    .withImageUrl(PlayerHolder.currentPodcast.imageUrl).build();
            if (currentSong != null && !currentSong.coverUrl.equals("") && !currentSong.coverUrl.equals("null")) {
                Log.d(LOG_TAG, "refreshPodcastView2");
                Picasso.with(getContext()).load(currentSong.coverUrl).into(coverCallback);
            }
        }
    }

    /**
     * Muted output is lifted to step 2 so a play request is audible; any nonzero volume is left
     * alone.
     */
    public void raiseVolumeIfMuted() {
        if (MainActivity.currentVolume == 0) {
            MainActivity.currentVolume = 2;
            MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.currentVolume, 0);
            ((MainActivity) getActivity()).refreshVolumeIcon();
        }
    }

    /**
     * Writes now-playing text to the fragment and play bar: the song's title goes to artistText
     * and playbarArtist, its artist to titleText and playbarTitle, each falling back to
     * currentTitle or currentSubtitle when null. Deselecting the views stops their marquee until
     * startMarquee selects them again. The heart follows the song's favourite flag and the
     * notification is refreshed.
     */
    private void updateNowPlaying() {

        String title = null, artist = null;
        if (currentSong != null) {
            try {
                title = currentSong.title;
                artist = currentSong.artist;
            } catch (NullPointerException e) {
                Log.e(LOG_TAG, e.toString());
            }
        }
        if (title == null) {
            title = currentTitle;
        }
        if (artist == null) {
            artist = currentSubtitle;
        }
        artistText.setText(title);
        playbarArtist.setText(title);
        titleText.setText(artist);
        playbarTitle.setText(artist);

        artistText.setSelected(false);
        titleText.setSelected(false);
        playbarArtist.setSelected(false);
        playbarTitle.setSelected(false);

        if (currentSong != null && currentSong.isFavorite()) {
            heartButton.setImageResource(R.drawable.ic_ms_heart_filled);
        } else {
            heartButton.setImageResource(R.drawable.ic_ms_heart);
        }

        activityListener.updateNotification();
    }

    /**
     * 3 s after a cover change, if the text still shows the buffering message, the now-playing
     * text is restored; once the fragment is detached, nothing is. logoDelayed keeps only one
     * check pending.
     */
    private void scheduleTitleRefresh() {
        if (!logoDelayed) {
            logoDelayed = true;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isAdded() && artistText.getText().toString().contains(getString(R.string.buffering_check))) {
                            updateNowPlaying();
                        }
                    } finally {
                        logoDelayed = false;
                    }
                }
            }, 3000L);
        }
    }

    /**
     * Runs one background thread that, after 10 s, loops: select the four text views so their
     * marquee scrolls, wait 30 s, deselect them, and select again right away. It ends when
     * marqueeRunning is cleared, the sleep is interrupted, or getActivity is null on the deselect
     * step.
     */
    private void startMarquee() {
        artistText.setSelected(false);
        titleText.setSelected(false);
        playbarArtist.setSelected(false);
        playbarTitle.setSelected(false);

        if (!marqueeRunning) {
            marqueeRunning = true;
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(10000);
                        while (true) {
                            if (!marqueeRunning) {
                                return;
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    artistText.setSelected(true);
                                    titleText.setSelected(true);
                                    playbarArtist.setSelected(true);
                                    playbarTitle.setSelected(true);
                                }
                            });

                            Thread.sleep(30000);

                            try {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        artistText.setSelected(false);
                                        titleText.setSelected(false);
                                        playbarArtist.setSelected(false);
                                        playbarTitle.setSelected(false);
                                    }
                                });
                            } catch (NullPointerException e) {
                                Log.e(LOG_TAG, e.toString());
                                marqueeRunning = false;
                                return;
                            }
                        }
                    } catch (InterruptedException e) {
                        Log.e(LOG_TAG, e.toString());
                        marqueeRunning = false;
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Podcast only. The thread that wins playLock sets the length once and then updates the
     * position every second while the channel plays and progressStopped is false; a thread that
     * finds the lock held only refreshes the length, since a loop is already polling.
     */
    public void startProgressTimer() {
        if (!isPodcastMode()) {
            return;
        }

        progressStopped = false;
        Runnable t = new Runnable() {
            public void run() {
                if (playLock.tryLock()) {
                    try {
                        updateLength();
                        do {
                            updatePosition();
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                Log.e(LOG_TAG, e.toString());
                            }
                        } while ((BASS.BASS_ChannelIsActive(streamHandle) == (BASS.BASS_ACTIVE_PLAYING)) &&
                                (progressStopped == false));
                    } finally {
                        playLock.unlock();
                    }
                } else {
                    updateLength();
                }
            }
        };
        new Thread(t).start();
    }

    /**
     * The loop notices this after its current 1 s sleep, so it ends at most about a second later.
     */
    public void stopProgressTimer() {
        progressStopped = true;
    }

    /**
     * Only tablets without the feature flag are resized. Landscape uses the landscape cover size
     * and 75% of the smallest width for the video cards; portrait uses the portrait size and the
     * smallest width minus 32 dp. For 600 dp: landscape cards get dpToPx(600) × 0.75, portrait
     * dpToPx(568). The progress card's 16:9 height uses its width from the last layout.
     */
    private void adjustCoverSize() {
        if (activityListener.isTablet() && !activityListener.hasFeature("checkTabletVideoPlayerGraphic")) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int playCoverDimenLand = getActivity().getResources().getDimensionPixelSize(R.dimen.play_cover_dimen_land);
                logoImage.getLayoutParams().height = playCoverDimenLand;
                logoImage.getLayoutParams().width = playCoverDimenLand;
                videoCard.getLayoutParams().width = (int) (DeviceUtils.dpToPx(getContext(),
                        getResources().getConfiguration().smallestScreenWidthDp) * 0.75);
                videoProgressCard.getLayoutParams().width = (int) (DeviceUtils.dpToPx(getContext(),
                        getResources().getConfiguration().smallestScreenWidthDp) * 0.75);
            } else {
                int playCoverDimen = getActivity().getResources().getDimensionPixelSize(R.dimen.play_cover_dimen);
                logoImage.getLayoutParams().height = playCoverDimen;
                logoImage.getLayoutParams().width = playCoverDimen;
                videoCard.getLayoutParams().width = DeviceUtils.dpToPx(getContext(),
                        getResources().getConfiguration().smallestScreenWidthDp - 32);
                videoProgressCard.getLayoutParams().width = DeviceUtils.dpToPx(getContext(),
                        getResources().getConfiguration().smallestScreenWidthDp - 32);
            }
            videoProgressCard.getLayoutParams().height = (int) (videoProgressCard.getWidth() * 0.5625);
        }
    }

    /**
     * The paused card shows the configured video image.
     */
    private void updateVideoCover() {
        Bitmap bitmap = RadioTelveniaApplication.getAppConfig().getVideoCardImage();
        AppCompatImageView logo = rootView.findViewById(R.id.play_video_card_imageview);
        logo.setImageBitmap(bitmap);
    }

    /**
     * Non-forced, so a schedule younger than 15 minutes is reused.
     */
    private void refreshVideoSchedule() {
        fetchSchedule(false);
    }

    /**
     * timerLock.tryLock allows one schedule loop at a time. The loop refreshes the program at once
     * and then every 10 s. It ends on the first tick after video mode is switched off or the
     * fragment is detached, at most about 10 s later; a detached fragment starts none.
     */
    private void startScheduleRefresh() {
        if (!isVideoEnabled() || !isAdded()) {
            return;
        }

        Runnable t = new Runnable() {
            public void run() {
                if (timerLock.tryLock()) {
                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateProgram();
                            }
                        });
                        do {
                            try {
                                Thread.sleep(10000);
                            } catch (InterruptedException e) {
                                Log.e(LOG_TAG, e.toString());
                            }
                            if (!isAdded()) {
                                break;
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateProgram();
                                }
                            });
                        } while (isVideoEnabled());
                    } finally {
                        timerLock.unlock();
                    }
                }
            }
        };
        new Thread(t).start();
    }

    /**
     * Leaves the texts unchanged when no program covers the current minute.
     */
    private void updateProgram() {
        ScheduleEntry program = currentProgram();
        if (program != null) {
            videoTitle.setText(program.programTitle);
            videoDateRange.setText(
                    getString(R.string.video_planning_date_range, program.startTime, program.endTime)
            );
        }
    }

    /**
     * Compares zero-padded HH:mm strings, which sort like times: at 14:05 an entry from 14:00 to
     * 15:00 matches. Both ends are inclusive, so at 15:00 the first of two adjoining entries in
     * list order wins. An entry ending earlier than it starts, such as 23:00 to 01:00, matches no
     * time of day.
     */
    private ScheduleEntry currentProgram() {
        if (!schedule.isEmpty()) {
            List<ScheduleEntry> programs = schedule.get(todayKey());
            String now = new SimpleDateFormat("HH:mm", Locale.ITALY).format(Calendar.getInstance().getTime());
            for (ScheduleEntry program : programs) {
                String start = program.startTime;
                String end = program.endTime;
                if ((now.compareTo(start) >= 0) && (now.compareTo(end) <= 0)) {
                    return program;
                }
            }
        }
        return null;
    }

    /**
     * Maps the device's weekday to the schedule's three-letter keys; Monday falls to the default
     * case.
     */
    private String todayKey() {
        String today;
        switch (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
            case Calendar.TUESDAY:
                today = "tue";
                break;
            case Calendar.WEDNESDAY:
                today = "wed";
                break;
            case Calendar.THURSDAY:
                today = "thu";
                break;
            case Calendar.FRIDAY:
                today = "fri";
                break;
            case Calendar.SATURDAY:
                today = "sat";
                break;
            case Calendar.SUNDAY:
                today = "sun";
                break;
            default:
                today = "mon";
                break;
        }
        return today;
    }

    /**
     * The host must implement MainCallbacks; attaching elsewhere throws.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainCallbacks) {
            activityListener = (MainCallbacks) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement MainCallbacks");
        }
    }

    public void togglePlayPause() {
        onPlayPauseClicked(false);
    }

    /**
     * Any state other than stopped or paused, or a start in progress, counts as active: a podcast
     * is paused to keep its position, a live stream is stopped. Otherwise starting is raised
     * first, and playback goes through playStream when the service already runs, or through the
     * service, whose onStartCommand calls playStream.
     */
    public void onPlayPauseClicked(Boolean raiseVolume) {
        int active = BASS.BASS_ChannelIsActive(streamHandle);

        Log.d(LOG_TAG, "onClickPlayPauseButton");
        if ((active != BASS.BASS_ACTIVE_STOPPED && active != BASS.BASS_ACTIVE_PAUSED) || starting) { // playing, or still starting
            if (isPodcastMode()) {
                Log.d(LOG_TAG, "onClickPlayPauseButton 2a stop");
                pausePlayback();
            } else {
                Log.d(LOG_TAG, "onClickPlayPauseButton 2b pause");
                stopPlayback();
            }
        } else {
            starting = true;
            if (serviceRunning) {
                Log.d(LOG_TAG, "onClickPlayPauseButton 1a play");
                playStream();
            } else {
                Log.d(LOG_TAG, "onClickPlayPauseButton 1b playservice");
                startPlayService();
            }
            if (raiseVolume) {
                raiseVolumeIfMuted();
            }
        }
    }


    public void toggleFavorite() {
        toggleFavorite(true);
    }

    /**
     * Tries addFavorite first; when it returns false, removeFavorite is tried, and the heart and
     * optional snackbar follow whichever returned true. The activity's notification and favourites
     * list are refreshed even if neither did.
     */
    public void toggleFavorite(Boolean notify) {
        if (currentSong != null) {
            if (currentSong.addFavorite(getContext())) {
                heartButton.setImageResource(R.drawable.ic_ms_heart_filled);
                if (notify) {
                    showFavoriteSnack(true);
                }
            } else if (currentSong.removeFavorite(getContext())) {
                heartButton.setImageResource(R.drawable.ic_ms_heart);
                if (notify) {
                    showFavoriteSnack(false);
                }
            }
            activityListener.updateNotification();
            activityListener.refreshFavoriteFragment();
        }
    }

    /**
     * The action jumps to the settings tab and scrolls the list there to the top; a
     * NullPointerException from a missing fragment is logged.
     */
    private void showFavoriteSnack(Boolean added) {
        Snackbar snackbar = Snackbar.make(rootView,
                added ? R.string.added_favorites_snack_msg : R.string.removed_favorites_snack_msg,
                Snackbar.LENGTH_SHORT);

        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_launcher, 0, 0, 0);
        textView.setCompoundDrawablePadding(getResources().getDimensionPixelOffset(R.dimen.snackbar_icon_padding));
        textView.setGravity(Gravity.CENTER_VERTICAL);

        snackbar.setAction(R.string.goto_favorites_snack_msg, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activityListener.setCurrentTab(MainActivity.settingsTabIndex);
                try {
                    PlaylistFragment favFragment = (PlaylistFragment) activityListener.getFragmentAt(MainActivity.settingsTabIndex);
                    favFragment.scrollToItem(0);
                } catch (NullPointerException e) {
                    Log.e(LOG_TAG, e.toString());
                }
            }
        });
        snackbar.show();
    }

    /**
     * Started from a worker thread; the service's onStartCommand then calls playStream on the
     * player tab's fragment.
     */
    public void startPlayService() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Context context = getContext();
                Intent intent = new Intent(context, PlayService.class);
                context.startService(intent);
            }
        }).start();
    }

    /**
     * Kept in a field because Picasso holds targets weakly; a target held only in a local could be
     * collected before the image arrives. Success and failure both end in setLogoBitmap, null
     * standing for the default logo.
     */
    private Target coverCallback = new Target() {

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            Log.d(LOG_TAG, "coverUrl 3a");
            if (bitmap != null) {
                Log.d(LOG_TAG, "coverUrl 3b");
                setLogoBitmap(bitmap);
            } else {
                setLogoBitmap(null);
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            setLogoBitmap(null);
            Log.d(LOG_TAG, "coverUrl 3c failded " + errorDrawable);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            Log.d(LOG_TAG, "coverUrl 3d");
        }
    };

    /**
     * Runs on a worker thread, since opening a URL stream blocks: a stopped channel gets a new
     * stream, a paused one is resumed, and a playing or stalled one is left untouched.
     */
    public void playStream() {
        final String url = String.valueOf(streamUrl);
        if (url != null) {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    int active = BASS.BASS_ChannelIsActive(streamHandle);

                    Log.d(LOG_TAG, "onClickPlayPauseButton 3");
                    StreamOpener opener = new StreamOpener(url);
                    if (active == BASS.BASS_ACTIVE_STOPPED) {
                        Log.d(LOG_TAG, "onClickPlayPauseButton 3a openPlay");
                        opener.openStream();
                    } else if (active == BASS.BASS_ACTIVE_PAUSED) {
                        Log.d(LOG_TAG, "onClickPlayPauseButton 3b openResume");
                        opener.resumeStream();
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Stops meter and progress updates, stops the BASS channel, resets the buttons on the UI
     * thread and tells PlayService to leave the foreground.
     */
    public void stopPlayback() {
        activityListener.stopMeterThread();
        stopProgressTimer();
        BASS.BASS_ChannelStop(streamHandle);

        showStoppedState();

        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.telvenia.radiospazioblu.playservice").setAction("com.telvenia.radiospazioblu.stopforeground"));
    }

    /**
     * Same as stopPlayback but pauses, keeping the position, so the next playStream resumes the
     * same handle instead of reopening the URL.
     */
    public void pausePlayback() {
        activityListener.stopMeterThread();
        stopProgressTimer();
        BASS.BASS_ChannelPause(streamHandle);

        showStoppedState();

        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.telvenia.radiospazioblu.playservice").setAction("com.telvenia.radiospazioblu.stopforeground"));
    }

    /**
     * Also stops PlayService and removes its notification; clearing serviceRunning makes the next
     * play go through the service again.
     */
    public void stopAll() {
        stopPlayback();
        serviceRunning = false;
        getContext().stopService(new Intent(getContext(), PlayService.class));
        cancelNotification(getContext());
    }

    /**
     * Touches views directly, so it must run on the UI thread; progressTimer and onResume call it
     * there.
     */
    public void showPlayingState() {
        starting = false;
        playPauseButton.setVisibility(View.VISIBLE);
        playPauseButton.setImageResource(R.drawable.ic_ms_pause);
        circleProgress.setVisibility(View.GONE);
        podcastPlayPause.setVisibility(View.VISIBLE);
        podcastPlayPause.setImageResource(R.drawable.ic_ms_pause);
        podcastProgress.setVisibility(View.GONE);
        playbarPlayPause.setVisibility(View.VISIBLE);
        playbarPlayPause.setImageResource(R.drawable.ic_ms_pause);
        playbarProgress.setVisibility(View.GONE);

        activityListener.updateNotification();
    }

    /**
     * Safe to call from any thread: the views are updated and starting is cleared on the UI
     * thread, after a buffering look that an opener posted before, and a NullPointerException
     * from missing views is logged.
     */
    public void showStoppedState() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                starting = false;
                try {
                    playPauseButton.setVisibility(View.VISIBLE);
                    playPauseButton.setImageResource(R.drawable.ic_ms_play);
                    circleProgress.setVisibility(View.GONE);
                    podcastPlayPause.setVisibility(View.VISIBLE);
                    podcastPlayPause.setImageResource(R.drawable.ic_ms_play);
                    podcastProgress.setVisibility(View.GONE);
                    playbarPlayPause.setVisibility(View.VISIBLE);
                    playbarPlayPause.setImageResource(R.drawable.ic_ms_play);
                    playbarProgress.setVisibility(View.GONE);
                    updateNowPlaying();
                } catch (NullPointerException e) {
                    Log.e(LOG_TAG, e.toString());
                }

                activityListener.updateNotification();
            }
        });
    }

    /**
     * Only for audio-live or podcast. Opens the default output device (-1) at 44100 Hz. On
     * failure, error code 14 is only logged, other codes show an error and the stopped state, and
     * both return before the plugins are loaded and progressTimer is built. Success also runs the
     * autoplay check.
     */
    public void initBass() {

        Log.d(LOG_TAG, "step50");
        if (!RadioTelveniaApplication.getAppConfig().isAudioLive() && !isPodcastMode()) {
            return;
        }
        Log.d(LOG_TAG, "step51");

        // initialize default output device
        Log.d(LOG_TAG, "step1 Init1");
        if (!BASS.BASS_Init(-1, 44100, 0x20000)) {
            int errorcode = BASS.BASS_ErrorGetCode();
            if (errorcode == 14) {
                Log.d(LOG_TAG, "step1 error 14: already");
            } else {
                String message = getString(R.string.cant_initialize_error_msg) + "\n\n" +
                        getString(R.string.splash_dialog_check_connection_msg);
                showError(message);
                showStoppedState();
            }
            return;
        }

        Log.d(LOG_TAG, "step1 Init2");

        // Lets BASS_StreamCreateURL follow playlist URLs to the stream they list.
        BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PLAYLIST, 1);
        BASS.BASS_SetConfig(60, 0);

        //load BASSHLS plugin
        BASS.BASS_PluginLoad("libbasshls.so", 0);

        //load BASSSSL plugin
        BASS.BASS_PluginLoad("libbass_ssl.so", 0);

        // The plugin loads above ignore their return value, so a plugin that fails to load is not
        // reported here.
        Log.d(LOG_TAG, "step60");
        autoResumeCheck();

        // One check per post. Stopped resets the buttons and the stall count; playing shows the
        // playing state, refreshes podcast or stream metadata, and the poll ends. Any other state
        // shows the buffering percentage and reposts itself every 50 ms; after 200 reposts, about
        // 10 s, the stream is stopped and opened again.
        progressTimer = new Runnable() {
            public void run() {

                int ac = BASS.BASS_ChannelIsActive(streamHandle);
                if (ac == BASS.BASS_ACTIVE_STOPPED) {
                    Log.d(LOG_TAG, "mtimer step2 " + ac);
                    showStoppedState();
                    stallCount = 0;
                } else if (ac == BASS.BASS_ACTIVE_PLAYING) {
                    Log.d(LOG_TAG, "mtimer step3 " + ac);
                    showPlayingState();
                    stallCount = 0;
                    Log.d(LOG_TAG, "dometa 1");
                    if (isPodcastMode()) {
                        refreshPodcastView();
                    } else {
                        updateStreamMeta();
                    }
                } else {
                    Log.d(LOG_TAG, "mtimer step4a buffering active " + ac);
                    // The state is read again because it may have changed since the first read.
                    if (BASS.BASS_ChannelIsActive(streamHandle) != BASS.BASS_ACTIVE_PLAYING) {
                        Log.d(LOG_TAG, "mtimer step4b buffering active " + ac);
                        showBuffering(true);
                    }
                    stallCount++;
                    Log.d(LOG_TAG, "mtimer step4c mStallCount " + stallCount);
                    if (stallCount <= 200) {
                        handler.postDelayed(progressTimer, 50);
                    } else {
                        stallCount = 0;
                        stopPlayback();
                        playStream();
                    }
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Reads the stream's tags in order: ICY metadata, then OGG comments, then the HLS segment tag,
     * and asks the song service about the artist and title found. metaFetching drops repeat calls
     * for 500 ms. Non-favouritable channels also schedule the title check.
     */
    void updateStreamMeta() {
        if (currentChannel != null && !currentChannel.favoritable) {
            scheduleTitleRefresh();
        }
        if (metaFetching) {
            return;
        }
        metaFetching = true;

        String artist = null, title = null;
        String meta = (String) BASS.BASS_ChannelGetTags(streamHandle, BASS.BASS_TAG_META);
        if (meta != null) {
            // ICY metadata: StreamTitle='artist - title';
            int pos = meta.indexOf("StreamTitle='");
            // Example: StreamTitle='Artist - Song'; gives artist "Artist" and title "Song"; 13 is
            // the length of the marker. Without " - " or the closing "'; " a substring bound is
            // -1, the exception is caught and currentTitle and currentSubtitle are sent instead.
            if (pos >= 0) {
                pos += 13;
                String rawArtist, rawTitle;
                try {
                    rawArtist = meta.substring(pos, meta.indexOf(" - ", pos));
                    rawTitle = meta.substring(meta.indexOf(" - ") + 3, meta.indexOf("';", pos));
                } catch (StringIndexOutOfBoundsException e) {
                    rawArtist = currentTitle;
                    rawTitle = currentSubtitle;
                    Log.e(LOG_TAG, e.toString());
                }
                artist = StringEscapeUtils.unescapeHtml4(rawArtist);
                title = StringEscapeUtils.unescapeHtml4(rawTitle);
            } else {
                artist = currentTitle;
                title = currentSubtitle;
            }
            requestSongInfo(artist, title);
        } else {
            String[] data = (String[]) BASS.BASS_ChannelGetTags(streamHandle, BASS.BASS_TAG_OGG);
            if (data == null) {
                // HLS segment info tag
                String extInf = (String) BASS.BASS_ChannelGetTags(streamHandle, 81920);
                if (extInf != null) {
                    // The text after the first comma becomes the title. A comma at index 0, or no
                    // comma at all, triggers no lookup.
                    int pos = extInf.indexOf(',');
                    if (pos > 0) {
                        requestSongInfo(currentTitle, StringEscapeUtils.unescapeHtml4(extInf.substring(pos + 1)));
                    }
                }
            } else {
                // Matches artist= and title= comments case-insensitively; a later comment of the
                // same kind overrides an earlier one, and missing ones fall back to currentTitle
                // and currentSubtitle.
                for (int a = 0; a < data.length; a++) {
                    if (data[a].regionMatches(true, 0, "artist=", 0, 7)) {
                        artist = data[a].substring(7);
                    } else if (data[a].regionMatches(true, 0, "title=", 0, 6)) {
                        title = data[a].substring(6);
                    }
                }
                if (title != null) {
                    title = StringEscapeUtils.unescapeHtml4(title);
                } else {
                    title = currentSubtitle;
                }
                if (artist != null) {
                    artist = StringEscapeUtils.unescapeHtml4(artist);
                } else {
                    artist = currentTitle;
                }
                requestSongInfo(artist, title);
            }
        }
        // The flag is lowered from a Handler on the calling thread's looper, 500 ms after the
        // call.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                metaFetching = false;
            }
        }, 500L);
    }

    /**
     * Runs on a BASS thread, so the refresh is moved to the UI thread; requireNonNull throws there
     * if the fragment has no activity.
     */
    BASS.SYNCPROC metaSync = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int syncHandle, int channel, int data, Object user) {
            Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(LOG_TAG, "dometa 2");
                    if (isPodcastMode()) {
                        refreshPodcastView();
                    } else {
                        updateStreamMeta();
                    }
                }
            });
        }
    };

    /**
     * For BASS_SYNC_STALL, data 0 means playback stalled; polling through progressTimer starts 100
     * ms later and continues until the channel plays or stops. Other data values are ignored.
     */
    BASS.SYNCPROC stallSync = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int syncHandle, int channel, int data, Object user) {

            Log.d(LOG_TAG, "mtimer step5a");
            if (data == 0) {
                Log.d(LOG_TAG, "mtimer step5b");
                handler.postDelayed(progressTimer, 100);
            }
        }
    };

    /**
     * Fires when the download of the stream ends. For a live channel, playStream is called, which
     * reopens the URL once the channel has stopped and does nothing while it still plays; podcasts
     * are left to finish.
     */
    BASS.SYNCPROC downloadSync = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int syncHandle, int channel, int data, Object user) {
            Log.d(LOG_TAG, "mtimer step7a");
            if (data == 0) {
                Log.d(LOG_TAG, "mtimer step7b");
                if (!isPodcastMode()) {
                    playStream();
                }
            }
        }
    };

    /**
     * At the end of a podcast item the next one plays with switching set, so skipRefresh keeps
     * playback going; a live stream ending just stops.
     */
    BASS.SYNCPROC endSync = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int syncHandle, int channel, int data, Object user) {
            Log.d(LOG_TAG, "mtimer step6");
            Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isPodcastMode()) {
                        Log.d(LOG_TAG, "mtimer step6a");
                        skipPodcast(1, true);
                    } else {
                        Log.d(LOG_TAG, "mtimer step6b");
                        stopPlayback();
                    }
                }
            });
        }
    };

    /**
     * Does nothing without a current video channel.
     */
    public void startVideo() {
        if (currentVideoChannel != null) {
            videoRestart = true;
            startChannel(currentVideoChannel, true);
            showVideoBuffering();
        }
    }

    /**
     * Stops a playing player, empties the container so the VideoView detaches, then releases the
     * player; the paused card is shown whenever a VideoView exists, even with no player.
     */
    public void stopVideo() {
        if (videoView != null) {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }

                final LinearLayout videoViewLayout = rootView.findViewById(R.id.play_video_view);
                videoViewLayout.removeAllViews();
                mediaPlayer.release();
                mediaPlayer = null;
            }

            showVideoPaused();
        }
    }

    /**
     * One of three card states: playing hides the progress card and shows the video card with a
     * pause icon; paused shows the progress card with the video image and a play icon; buffering
     * shows the progress card with both spinners.
     */
    public void showVideoPlaying() {
        videoProgressCard.setVisibility(View.INVISIBLE);
        videoCard.setVisibility(View.VISIBLE);
        videoPlayPauseButton.setVisibility(View.VISIBLE);
        videoPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
        videoCircleProgress.setVisibility(View.INVISIBLE);
        videoCardProgress.setVisibility(View.VISIBLE);
    }

    public void showVideoPaused() {
        videoProgressCard.setVisibility(View.VISIBLE);
        videoCard.setVisibility(View.INVISIBLE);
        videoPlayPauseButton.setVisibility(View.VISIBLE);
        videoPlayPauseButton.setImageResource(R.drawable.ic_ms_play);
        videoCircleProgress.setVisibility(View.INVISIBLE);
        videoCardProgress.setVisibility(View.INVISIBLE);
        updateVideoCover();
    }

    public void showVideoBuffering() {
        videoProgressCard.setVisibility(View.VISIBLE);
        videoCard.setVisibility(View.INVISIBLE);
        videoPlayPauseButton.setVisibility(View.VISIBLE);
        videoPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
        videoCircleProgress.setVisibility(View.VISIBLE);
        videoCardProgress.setVisibility(View.VISIBLE);
    }

    /**
     * The inline player is released first and the fullscreen activity started 250 ms later, with
     * the channel passed under the VideoLive key.
     */
    public void openVideoFullscreen() {
        if (currentVideoChannel != null) {
            stopVideo();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getActivity(), PlayVideoActivity.class);
                    intent.putExtra("VideoLive", currentVideoChannel);
                    startActivity(intent);
                }
            }, 250L);
        }
    }

    public Boolean isVideoPlaying() {
        return videoView != null && videoView.isPlaying();
    }

    /**
     * Mute toggle: 7 becomes 0 with 7 saved, and the next call restores 7. The new level is
     * applied to the music stream at once.
     */
    public void toggleVideoVolume() {
        if (MainActivity.currentVolume != 0) {
            MainActivity.savedVolume = MainActivity.currentVolume;
            MainActivity.currentVolume = 0;
        } else {
            MainActivity.currentVolume = MainActivity.savedVolume;
        }
        MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.currentVolume, 0);

        refreshVideoVolumeIcon();
    }

    /**
     * Two icons: muted at 0 or less, full otherwise.
     */
    public void refreshVideoVolumeIcon() {
        Log.d(LOG_TAG, "refreshVideoVolumeGraphic " + MainActivity.currentVolume);
        AppCompatImageButton videoVolumeButton = rootView.findViewById(R.id.play_video_volume_button);
        videoVolumeButton.setImageResource(
                (MainActivity.currentVolume <= 0)
                        ? R.drawable.ic_volume_0_24dp : R.drawable.ic_volume_3_24dp
        );
    }

    /**
     * Skips the turn when nothing would change: a null bitmap while the default logo is tagged, or
     * a bitmap equal to the one shown, only refresh the texts. A visible play bar gets its logo at
     * once. With the activity paused the images are set without animation. Otherwise the card
     * turns and the images swap at 70% of the animation, 700 ms into a 1000 ms turn, and the texts
     * refresh at its end.
     */
    void animateLogo(final Bitmap bitmap) {
        if (bitmap == null) {
            if (logoImage.getTag() != null && logoImage.getTag().equals(logoTag)) {
                Log.d(LOG_TAG, "rotateLogo 3 don't turn");
                updateNowPlaying();
                return;
            }
        } else {
            try {
                // A missing drawable throws NullPointerException, which is printed, and the
                // animation goes on.
                Bitmap current = ((BitmapDrawable) logoImage.getDrawable()).getBitmap();
                if (current.equals(bitmap)) {
                    Log.d(LOG_TAG, "rotateLogo 4 don't turn");
                    updateNowPlaying();
                    return;
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        Log.d(LOG_TAG, "rotateLogo 5");

        LinearLayout playBarLayout = getActivity().findViewById(R.id.play_bar_view);
        if (playBarLayout.getVisibility() == View.VISIBLE) {
            Log.d(LOG_TAG, "rotateLogo 5b");
            updateNowPlaying();
            if (playbarLogo != null) {
                if (bitmap != null) {
                    playbarLogo.setImageBitmap(bitmap);
                } else {
                    playbarLogo.setImageBitmap(defaultLogo);
                }
            }
        }

        if (this.activityListener.isPaused()) {
            Log.d(LOG_TAG, "rotateLogo appIsInPause 1");
            if (bitmap != null) {
                Log.d(LOG_TAG, "rotateLogo appIsInPause 2");
                logoImage.setImageBitmap(bitmap);
            } else {
                Log.d(LOG_TAG, "rotateLogo appIsInPause 3");
                logoImage.setImageBitmap(defaultLogo);
            }
            updateNowPlaying();
            return;
        }

        final Animation animation = new LogoRotateAnimation();
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // swap the images while the logo is turned away
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppCompatImageView bg = rootView.findViewById(R.id.logo_bg);
                        if (bitmap != null) {
                            logoImage.setImageBitmap(bitmap);
                            // The tag records which image is shown, the bitmap itself or logoTag
                            // for the default, which the checks at the top of this method read.
                            logoImage.setTag(bitmap);
                            playbarLogo.setImageBitmap(bitmap);
                            try {
                                Blurry.with(getActivity()).radius(50).sampling(blurSampling).async().from(bitmap)
                                        .into(bg);
                            } catch (Exception | OutOfMemoryError e) {
                                Log.e(LOG_TAG, e.toString());
                            }
                            Log.d(LOG_TAG, "rotateLogo 6 bitmap not null");
                        } else {
                            logoImage.setImageBitmap(defaultLogo);
                            logoImage.setTag(logoTag);
                            playbarLogo.setImageBitmap(defaultLogo);
                            try {
                                Blurry.with(getActivity()).radius(50).sampling(blurSampling).async().from(defaultCover)
                                        .into(bg);
                            } catch (Exception | OutOfMemoryError e) {
                                Log.e(LOG_TAG, e.toString());
                            }
                            Log.d(LOG_TAG, "rotateLogo 7 bitmap null");
                        }
                    }
                }, (long) (animation.getDuration() * 0.7));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.d(LOG_TAG, "rotateLogo 8a end");
                updateNowPlaying();
            }
        });

        logoRadioCard.startAnimation(animation);
    }

    /**
     * Lists channel names in config order, so the clicked index maps straight back to the channel
     * list; the dividers use the toolbar colour.
     */
    public void showChannelDialog(View view) {
        final ArrayList<ChannelInfo> channels = RadioTelveniaApplication.getAppConfig().getChannels();

        List<String> names = new ArrayList<>();
        for (ChannelInfo channel : channels) {
            names.add(channel.name);
        }
        String[] items = names.toArray(new String[names.size()]);

        String selector_title = RadioTelveniaApplication.getAppConfig().getSelectorTitle();
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
        builder.setTitle(selector_title)
                .setIcon(R.mipmap.ic_launcher)
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        selectChannel(channels.get(which));
                    }
                });

        AlertDialog alertDialog = builder.create();
        ListView listView = alertDialog.getListView();
        listView.setDivider(new ColorDrawable(MainActivity.toolbarColor));
        listView.setDividerHeight(2);
        alertDialog.show();
    }

    /**
     * Switches to the menu tab and pushes the podcast list over its anchor with a back-stack
     * entry, so Back returns to the menu.
     */
    private void openMenuFragment() {
        activityListener.setCurrentTab(MainActivity.menuTabIndex);
        ((MenuListFragment) activityListener.getFragmentAt(MainActivity.menuTabIndex)).getChildFragmentManager().beginTransaction()
                .replace(R.id.menu_wrapper_anchor, ChannelListFragment.newInstance(PlayerHolder.podcastList),
                        ChannelListFragment.TAG)
                .addToBackStack(ChannelListFragment.TAG).commit();
    }

    /**
     * Leaves podcast mode first, showing the default logo. A different audio channel starts,
     * playing only when autoplay is on; a different video channel starts playing with autoplay, or
     * otherwise is only shown paused. A null channel, or one already current, changes nothing
     * else.
     */
    private void selectChannel(ChannelInfo channel) {
        if (channel != null) {
            if (isPodcastMode()) {
                clearPodcast();
                setLogoBitmap(null);
            }

            if (channel.type.equals("AudioLive") && !channel.equals(currentChannel)) {
                startChannel(channel, activityListener.isAutoPlayEnabled());
            } else if (channel.type.equals("VideoLive") && !channel.equals(currentVideoChannel)) {
                if (activityListener.isAutoPlayEnabled()) {
                    setVideoChannel(channel);
                } else {
                    startChannel(channel, false);
                }
            }
        }
    }

    /**
     * The marquee thread sees the cleared flag at its next check and returns.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        marqueeRunning = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // activityListener stays null from here until the next onAttach.
        activityListener = null;
    }

    /**
     * Logs the message with the last BASS error code, then shows the dialog on the UI thread, so
     * it can be called from the opener's worker thread.
     */
    void showError(String message) {
        String logMessage = String.format(getString(R.string.error_code_log_msg),
                message, BASS.BASS_ErrorGetCode());
        Log.e(LOG_TAG, logMessage);
        Objects.requireNonNull(getActivity()).runOnUiThread(new ErrorRunnable(this, message));
    }


    public void resetLogoSize() {
        resizeLogo(null);
    }

    public void skipTrack(int offset) {
        skipPodcast(offset, false);
    }

    /**
     * Ignored while a previous skip is still settling. If playLock is free no progress loop runs
     * and the switch happens at once; otherwise it waits 1100 ms, longer than one 1000 ms sleep of
     * that loop, so the loop can see the stop. switching clears delay + 1500 ms later: after 1500
     * ms or 2600 ms.
     */
    public void skipPodcast(int offset, boolean switching) {
        if (!this.switching) {
            long delay;
            if (playLock.tryLock()) {
                delay = 0L;
                playLock.unlock();
            } else {
                delay = 1100L;
            }
            try {
                this.switching = true;
                skipPodcastItem(offset, switching, delay);
            } finally {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PlayFragment.this.switching = false;
                    }
                }, delay + 1500L);
            }
        }
    }

    /**
     * Drops channel skips within 1.5 s of the last one.
     */
    public void skipChannelDelayed(int offset) {
        if (!switchingChannel) {
            try {
                switchingChannel = true;
                skipChannel(offset);
            } finally {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        switchingChannel = false;
                    }
                }, 1500L);
            }
        }
    }

    /**
     * Only for a live audio channel with at least two audio channels; the current one is found by
     * equals and the index wraps: with 3 channels index 2 plus 1 becomes 0, index 0 minus 1
     * becomes 2. If the current channel is not in the list nothing happens.
     */
    private void skipChannel(int offset) {
        if (isPodcastMode() || currentChannel == null || !currentChannel.type.equals("AudioLive")) {
            return;
        }
        ArrayList<ChannelInfo> channels = RadioTelveniaApplication.getAppConfig().getAudioChannels();
        if (channels.size() > 1) {
            for (int i = 0; i < channels.size(); i++) {
                if (currentChannel.equals(channels.get(i))) {
                    if (offset > 0) {
                        i += offset;
                        if (i > channels.size() - 1) {
                            i = 0;
                        }
                    } else {
                        i += offset;
                        if (i < 0) {
                            i = channels.size() - 1;
                        }
                    }
                    selectChannel(channels.get(i));
                    break;
                }
            }
        }
    }

    /**
     * Refreshes the bar from the activity's volume. A hidden bar is shown, and one thread hides it
     * once 3 s pass with no change, polling every 250 ms; volumeHiding keeps it to one thread. A
     * visible bar is hidden when alwaysHide is true.
     */
    public void showVolumeBar(Boolean alwaysHide) {
        volumeSeekBar.setMax(MainActivity.maxVolume);
        volumeSeekBar.setProgress(MainActivity.currentVolume);

        if (volumeSeekBar.getVisibility() == View.INVISIBLE) {
            // scheduled checking (or rescheduling)
            volumeSeekBar.setVisibility(View.VISIBLE);
            lastVolumeChange = SystemClock.uptimeMillis();

            if (volumeHiding) {
                return;
            }
            volumeHiding = true;
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        while (SystemClock.uptimeMillis() < lastVolumeChange + 3000L) {
                            sleep(250);
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                volumeSeekBar.setVisibility(View.INVISIBLE);
                            }
                        });
                    } catch (InterruptedException e) {
                        Log.e(LOG_TAG, e.toString());
                    } finally {
                        volumeHiding = false;
                    }
                }
            };
            thread.start();
        } else if (alwaysHide) {
            volumeSeekBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Toggles mute with the saved level like toggleVideoVolume, closes the play-bar volume area in
     * favour of the info area and hides the fragment's bar.
     */
    public void hidePlaybarVolume() {
        if (MainActivity.currentVolume != 0) {
            MainActivity.savedVolume = MainActivity.currentVolume;
            MainActivity.currentVolume = 0;
        } else {
            MainActivity.currentVolume = MainActivity.savedVolume;
        }
        LinearLayout playbarVolumeLayout = getActivity().findViewById(R.id.playbar_volume_layout);
        playbarVolumeLayout.setVisibility(View.GONE);
        LinearLayout playbarInfoLayout = getActivity().findViewById(R.id.playbar_info_layout);
        playbarInfoLayout.setVisibility(View.VISIBLE);
        volumeSeekBar.setVisibility(View.INVISIBLE);
        MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.currentVolume, 0);

        ((MainActivity) getActivity()).refreshVolumeIcon();
    }

    /**
     * Shows spinners and pause icons on all three controls and raises starting. With showValue the
     * text shows 100 minus the value read from BASS: a reading of 30 shows 70. When the title line
     * still shows the searching text, the completed message replaces the percentage.
     */
    public void showBuffering(Boolean showValue) {
        starting = true;

        circleProgress.setVisibility(View.VISIBLE);
        playPauseButton.setVisibility(View.VISIBLE);
        playPauseButton.setImageResource(R.drawable.ic_ms_pause);
        podcastProgress.setVisibility(View.VISIBLE);
        podcastPlayPause.setVisibility(View.VISIBLE);
        podcastPlayPause.setImageResource(R.drawable.ic_ms_pause);
        playbarProgress.setVisibility(View.VISIBLE);
        playbarPlayPause.setVisibility(View.VISIBLE);
        playbarPlayPause.setImageResource(R.drawable.ic_ms_pause);
        if (showValue) {// show percentage
            // 9: buffering progress in percent
            int progress = 100 - (int) BASS.BASS_StreamGetFilePosition(streamHandle, 9);
            artistText.setText(String.format(getString(R.string.buffering_msg), progress));
            playbarArtist.setText(String.format(getString(R.string.buffering_msg), progress));
            if (titleText.getText().toString().contains(getString(R.string.buffering_msg_looking_for))) {
                artistText.setText(R.string.buffering_completed);
                playbarArtist.setText(R.string.buffering_completed);
            }
        }
    }

    /**
     * Turning to landscape (90 or 270) while a video plays on the visible player tab opens
     * fullscreen; other angles are only logged.
     */
    @Override
    public void onOrientationChanged(int orientationAngle) {
        switch (orientationAngle) {
            case 90:
            case 270:
                Log.d(LOG_TAG, "onOrientationChange landscape " + orientationAngle);
                if (isVideoPlaying() && activityListener.getCurrentPageIndex() == MainActivity.playerTabIndex &&
                        activityListener.getViewPager().getVisibility() == View.VISIBLE) {
                    openVideoFullscreen();
                }
                break;
            default:
                Log.d(LOG_TAG, "onOrientationChange portrait " + orientationAngle);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Tablets re-fit the cover and video cards to the new orientation.
        adjustCoverSize();
    }

    /**
     * One per playStream call, holding its URL; both methods run on that call's worker thread,
     * post the buffering look to the UI thread, and end with playback, syncs and the foreground
     * broadcast, or with an error and stopPlayback.
     */
    public class StreamOpener {

        String url;

        StreamOpener(String url) {
            this.url = url;
        }

        /**
         * The generation number is taken before the blocking connect and checked after it, so of
         * several overlapping opens only the newest keeps its handle.
         */
        public void openStream() {
            int gen;
            synchronized (openLock) {
                gen = ++openGeneration;
            }
            // Close any open streams
            BASS.BASS_StreamFree(streamHandle);

            // Posted before the connect so the spinner shows while BASS_StreamCreateURL blocks.
            Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showBuffering(false);
                }
            });

            Log.d(LOG_TAG, "OpenUrl step12 " + url);
            final int h;

            // Podcasts are opened without BASS_STREAM_BLOCK so they can be seeked through the bar;
            // live streams use it, downloading in small pieces that cannot be seeked. gen travels
            // as the user value.
            h = BASS.BASS_StreamCreateURL(url, 0, isPodcastMode() ?
                    (BASS.BASS_STREAM_STATUS | BASS.BASS_STREAM_AUTOFREE) :
                    (BASS.BASS_STREAM_BLOCK | BASS.BASS_STREAM_STATUS | BASS.BASS_STREAM_AUTOFREE),
                    PlayFragment.this.downloadProc, gen); // open URL

            synchronized (openLock) {
                // Example: two quick play taps make opens 1 and 2; if open 1 connects after open 2
                // started, 1 ≠ 2 and its handle is freed here.
                if (gen != openGeneration) {
                    if (h != 0) {
                        // another open has happened, so free this stream
                        BASS.BASS_StreamFree(h);
                    }
                    return;
                }
                streamHandle = h;
            }

            BASS.BASS_CHANNELINFO channelInfo = new BASS.BASS_CHANNELINFO();
            BASS.BASS_ChannelGetInfo(streamHandle, channelInfo);

            // A 0 handle means the open failed; the message points at the station being offline
            // when the device is online, and at the connection otherwise.
            if (streamHandle == 0) {
                String message = getString(R.string.cant_play_error_msg) + "\n\n" +
                        (DeviceUtils.isOnline(getContext()) ? getString(R.string.radio_offline_msg) :
                                getString(R.string.splash_dialog_check_connection_msg));
                showError(message);
                stopPlayback();
            } else {
                // progressTimer gets its first check 100 ms later, and the syncs below route
                // metadata, stall, end and download events to their handlers.
                handler.postDelayed(progressTimer, 100);

                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_META, 0, metaSync, 0); // update on meta change
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_OGG_CHANGE, 0, metaSync, 0); // update on OGG tag change
                BASS.BASS_ChannelSetSync(streamHandle, 66304, 0, metaSync, 0); // update on HLS segment change
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_STALL, 0, stallSync, 0);
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_END, 0, endSync, 0);
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_DOWNLOAD, 0, downloadSync, 0);
                BASS.BASS_ChannelPlay(streamHandle, false);
                // A new stream lets the next cover update animate again.
                logoRotating = false;

                activityListener.startMeterThread();
                startProgressTimer();

                // PlayService's receiver moves the service to the foreground with the activity's
                // notification.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.telvenia.radiospazioblu.playservice").setAction("com.telvenia.radiospazioblu.startforeground"));
            }
        }

        /**
         * Continues the paused handle from its position, since BASS_ChannelPlay with restart false
         * does not rewind; a 0 handle reports an error as openStream does.
         */
        public void resumeStream() {
            Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showBuffering(false);
                }
            });

            Log.d(LOG_TAG, "OpenUrl step12 " + url);
            BASS.BASS_CHANNELINFO channelInfo = new BASS.BASS_CHANNELINFO();
            BASS.BASS_ChannelGetInfo(streamHandle, channelInfo);

            if (streamHandle == 0) {
                String message = getString(R.string.cant_play_error_msg) + "\n\n" +
                        (DeviceUtils.isOnline(getContext()) ? getString(R.string.radio_offline_msg) :
                                getString(R.string.splash_dialog_check_connection_msg));
                showError(message);
                stopPlayback();
            } else {
                handler.postDelayed(progressTimer, 100);

                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_META, 0, metaSync, 0); // update on meta change
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_OGG_CHANGE, 0, metaSync, 0); // update on OGG tag change
                BASS.BASS_ChannelSetSync(streamHandle, 66304, 0, metaSync, 0); // update on HLS segment change
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_STALL, 0, stallSync, 0);
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_END, 0, endSync, 0);
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_DOWNLOAD, 0, downloadSync, 0);
                BASS.BASS_ChannelPlay(streamHandle, false);
                logoRotating = false;

                activityListener.startMeterThread();
                startProgressTimer();

                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.telvenia.radiospazioblu.playservice").setAction("com.telvenia.radiospazioblu.startforeground"));
            }
        }
    }

    /**
     * Receives the downloaded data passed to it and does nothing with it.
     */
    BASS.DOWNLOADPROC downloadProc = new BASS.DOWNLOADPROC() {
        @Override
        public void DOWNLOADPROC(ByteBuffer buffer, int length, Object user) {
        }
    };

    /**
     * Length in whole seconds, "--:--" when BASS reports 0 or less; the seek bar max is set to the
     * same seconds, so bar positions are seconds.
     */
    private void updateLength() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long len = BASS.BASS_ChannelGetLength(streamHandle, BASS.BASS_POS_BYTE);
                long sec = (long) BASS.BASS_ChannelBytes2Seconds(streamHandle, len);
                String value = sec > 0 ? DateUtils.formatElapsedTime(sec) : "--:--";
                timerLengthText.setText(value);
                podcastSeekBar.setMax((int) sec);
            }
        });
    }

    /**
     * Moves the bar to the played seconds unless the user is dragging it.
     */
    private void updatePosition() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long pos = BASS.BASS_ChannelGetPosition(streamHandle, BASS.BASS_POS_BYTE);
                long sec = (long) BASS.BASS_ChannelBytes2Seconds(streamHandle, pos);
                if (!seeking) {
                    podcastSeekBar.setProgress((int) sec);
                }
            }
        });
    }

    public static void setVideoEnabled(Boolean videoEnabled) {
        PlayFragment.videoEnabled = videoEnabled;
    }

    /**
     * Registers for orientation changes until onPause. For video, PlayVideoActivity.getVideoMode
     * is a one-shot signal: null means no choice was made, so autoplay decides; a value starts or
     * stops the video and is reset to null. For audio-live or podcast, the buttons mirror the BASS
     * state, a pending skipRefresh restarts playback, volume is re-read, and logo and blur are
     * redrawn from currentCover or the defaults.
     */
    @Override
    public void onResume() {
        super.onResume();

        OrientationManager.getInstance().addListener(this);

        Log.d(LOG_TAG, "onCreateView2");

        final ScrollView scrollView = rootView.findViewById(R.id.play_scroll_view);
        if(scrollView != null) {
            scrollView.post(new Runnable()
            {
                public void run()
                {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }

        if (isVideoEnabled()) {
            Boolean videoMode = PlayVideoActivity.getVideoMode();
            if (videoMode == null) {
                Log.d(LOG_TAG, "isVideoModeEnabled 1");
                if (activityListener.isAutoPlayEnabled()) {
                    Log.d(LOG_TAG, "isVideoModeEnabled 1b");
                    startVideo();
                } else {
                    Log.d(LOG_TAG, "isVideoModeEnabled 1c");
                    stopVideo();
                }
            } else {
                Log.d(LOG_TAG, "isVideoModeEnabled 2");
                if (videoMode) {
                    Log.d(LOG_TAG, "isVideoModeEnabled 2b");
                    startVideo();
                } else {
                    Log.d(LOG_TAG, "isVideoModeEnabled 2c");
                    stopVideo();
                }
                PlayVideoActivity.setVideoMode(null);
            }
            adjustCoverSize();
        } else {
            adjustCoverSize();

            if (!RadioTelveniaApplication.getAppConfig().isAudioLive() && !isPodcastMode()) {
                return;
            }
            int active = BASS.BASS_ChannelIsActive(streamHandle);

            // skipRefresh with a stopped or paused channel means a switch interrupted playback, so
            // it is started again.
            if (skipRefresh && (active == BASS.BASS_ACTIVE_STOPPED || active == BASS.BASS_ACTIVE_PAUSED)) // stopped or paused before
            {
                togglePlayPause();
            }

            if (active == BASS.BASS_ACTIVE_PLAYING) {
                showPlayingState();
            } else if (active == BASS.BASS_ACTIVE_STALLED) {
                showBuffering(false);
            } else {
                showStoppedState();
            }

            // Re-read from the system, since the volume may have changed while the fragment was
            // away.
            MainActivity.currentVolume = Objects.requireNonNull(MainActivity.audioManager).getStreamVolume(AudioManager.STREAM_MUSIC);
            ((MainActivity) getActivity()).refreshVolumeIcon();

            updateNowPlaying();
            startMarquee();

            // The saved blur covers the wait until the asynchronous blur below replaces it.
            if (savedBackground != null) {
                final AppCompatImageView bg = rootView.findViewById(R.id.logo_bg);
                bg.setImageDrawable(savedBackground);
            }

            if (currentCover != null) {
                try {
                    Blurry.with(getActivity()).radius(50).sampling(blurSampling).async().from(currentCover)
                            .into(rootView.findViewById(R.id.logo_bg));
                } catch (Exception | OutOfMemoryError e) {
                    Log.e(LOG_TAG, e.toString());
                }
                logoImage.setImageBitmap(currentCover);
                logoImage.setTag(currentCover);
                playbarLogo.setImageBitmap(currentCover);
            } else {
                try {
                    Blurry.with(getActivity()).radius(50).sampling(blurSampling).async().from(defaultCover)
                            .into(rootView.findViewById(R.id.logo_bg));
                } catch (Exception | OutOfMemoryError e) {
                    Log.e(LOG_TAG, e.toString());
                }
                logoImage.setImageBitmap(defaultLogo);
                logoImage.setTag(logoTag);
                playbarLogo.setImageBitmap(defaultLogo);
            }

            // After a switch the progress timer and podcast cover are skipped once, since the
            // restarted stream starts them from openStream and progressTimer; the flag is then
            // consumed.
            if (!skipRefresh) {
                startProgressTimer();
                refreshPodcastView();
            } else {
                skipRefresh = false;
            }
        }
    }

    /**
     * Requests the schedule when none is loaded, when forced, when never fetched, or after 15
     * minutes (15 × 60 × 1000 = 900000 ms of uptime); scheduleResponse then starts the refresh
     * loop. Otherwise the loop starts on the schedule already held. The time is stored even when
     * the channel has no schedule URL.
     */
    private void fetchSchedule(Boolean forceReload) {

        long time = SystemClock.uptimeMillis();
        if (schedule.isEmpty() || forceReload ||
                lastScheduleFetch == null || time > (lastScheduleFetch + 15 * 60 * 1000)) {
            lastScheduleFetch = time;

            if (currentVideoChannel != null) {
                String url = currentVideoChannel.scheduleUrl;
                if (url != null && !url.equals("") && !url.equals("null")) {
                    Log.d(LOG_TAG, "GetUrl " + url);
                    RadioTelveniaApplication.requestJson(url, scheduleResponse, shareError);
                }
            }
        } else {
            startScheduleRefresh();
        }
    }

    /**
     * Static, so the 15-minute window is shared by all fragment instances, while schedule itself
     * belongs to each instance.
     */
    private static Long lastScheduleFetch;

    /**
     * Sends the encoded share text to the shortener; the reply goes to shareResponse.
     */
    private void requestShareUrl(String originalUrl) {
        String url = UrlBuilder.shortUrl(originalUrl);
        Log.d(LOG_TAG, "GetUrl " + url);
        RadioTelveniaApplication.requestString(url, shareResponse, shareError);
    }

    /**
     * Releases the inline video, ends the progress loop and saves the blurred background for
     * onResume; audio keeps playing.
     */
    @Override
    public void onPause() {
        stopVideo();
        stopProgressTimer();
        savedBackground = ((AppCompatImageView) rootView.findViewById(R.id.logo_bg)).getDrawable();
        logoRotating = false;

        super.onPause();

        OrientationManager.getInstance().removeListener(this);
    }

    /**
     * Releases the BASS device and its streams, so the next initBass opens the device afresh.
     */
    @Override
    public void onDestroy() {
        BASS.BASS_Free();
        super.onDestroy();
    }

    ////////////////////////////////////////////////////////////////////////////////////

    private Response.Listener<JSONObject> scheduleResponse = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.d(LOG_TAG, "Get Response " + response.toString());
            try {
                // The map is cleared before parsing, so a parse error leaves it empty and the next
                // fetchSchedule requests it again.
                schedule.clear();
                schedule.putAll(ScheduleEntry.parseAll(response));
                startScheduleRefresh();
            } catch (JSONException e) {
                Log.e(LOG_TAG, e.toString());
            }
        }
    };

    private Response.Listener<JSONObject> songResponse = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.d(LOG_TAG, "Get Response " + response.toString());
            try {
                // A cover URL of the literal text "null" means none; the default logo is shown
                // then, and also when no song could be parsed.
                currentSong = ContentItem.fromJson(response);

                if (currentSong != null) {
                    String url = currentSong.coverUrl;
                    Log.d(LOG_TAG, "coverUrl song " + currentSong);
                    Log.d(LOG_TAG, "coverUrl 1 " + url);
                    if (!url.equals("null")) {
                        Log.d(LOG_TAG, "coverUrl 2");
                        Picasso.with(getContext()).load(url).into(coverCallback);
                    } else {
                        Log.d(LOG_TAG, "no coverUrl 1");
                        setLogoBitmap(null);
                    }
                } else {
                    Log.d(LOG_TAG, "no coverUrl 2");
                    setLogoBitmap(null);
                }
            } catch (NullPointerException | JSONException e) {
                Log.e(LOG_TAG, e.toString());
                Log.d(LOG_TAG, "no coverUrl 4");
                currentSong = null;
                setLogoBitmap(null);
            }
        }
    };

    private Response.ErrorListener songError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                Log.d(LOG_TAG, getString(R.string.connection_error_msg) + " " + error.toString());
                setLogoBitmap(null);
            } catch (NullPointerException e) {
                Log.e(LOG_TAG, e.toString());
            }
        }
    };

    // Volley Response
    private Response.Listener<String> shareResponse = new Response.Listener<String>() {
        @Override
        public void onResponse(String s) {
            // Cuts the short URL out of the JSON text by hand: 11 is the length of the shortUrl":"
            // marker, and backslashes are removed to undo escaped slashes, so a\/b becomes a/b.
            // Any failure is logged and no chooser opens.
            try {
                Log.d(LOG_TAG, "Get Response " + s.toString());
                int start = s.indexOf("shortUrl\":\"") + 11;
                s = s.substring(start, s.indexOf("\"}", start)).replaceAll("\\\\", "");
                Log.d(LOG_TAG, "shareBody " + s);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_msg)));
            } catch (Exception er) {
                Log.e(LOG_TAG, er.toString());
            }
        }
    };

    // Volley Error
    private Response.ErrorListener shareError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Also used for schedule requests; errors are only logged.
            try {
                Log.d(LOG_TAG, getString(R.string.connection_error_msg) + " " + error.toString());
            } catch (NullPointerException e) {
                Log.e(LOG_TAG, e.toString());
            }
        }
    };

    /**
     * Shows a message dialog that only its cancel button closes.
     */
    class ErrorRunnable implements Runnable {

        String msg;
        PlayFragment fragment;

        ErrorRunnable(PlayFragment fragment, String msg) {
            this.fragment = fragment;
            this.msg = msg;
        }

        @Override
        public void run() {
            new AlertDialog.Builder(fragment.getContext())
                    .setMessage(msg)
                    .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }

    class IdleRunnable implements Runnable {

        Object payload;

        IdleRunnable(Object payload) {
            this.payload = payload;
        }

        @Override
        public void run() {
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////

    public static class PlayService extends Service {

        /**
         * Looked up at each use, from the player tab of the activity now shown. All playback
         * goes through that fragment.
         */
        PlayFragment playFragment() {
            return (PlayFragment) ((MainActivity)
                    MainActivity.getActivity()).getFragmentAt(MainActivity.playerTabIndex);
        }

        /**
         * Not bindable; the service is only started and stopped, and all playback goes through the
         * player fragment.
         */
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // The intent is not read, so a restart after START_STICKY, which delivers a null
            // intent, takes the same path; the player tab's fragment must exist then.
            serviceRunning = true;

            playFragment().playStream();

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.telvenia.radiospazioblu.startforeground");
            intentFilter.addAction("com.telvenia.radiospazioblu.stopforeground");
            // A later start replaces the registration instead of adding another.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver);
            LocalBroadcastManager.getInstance(this).registerReceiver(stateReceiver, intentFilter);

            return START_STICKY;
        }

        final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // From API 24 the notification stays shown and is detached from the service; older
                // versions remove it.
                if (intent.getAction().equals("com.telvenia.radiospazioblu.stopforeground")) {
                    if (Build.VERSION.SDK_INT >= 24)
                        stopForeground(Service.STOP_FOREGROUND_DETACH);
                    else
                        stopForeground(true);
                } else if (intent.getAction().equals("com.telvenia.radiospazioblu.startforeground")) {
                    // Same id as cancelNotification; the notification is built by the player
                    // fragment's activity listener.
                    startForeground(Integer.valueOf("400"),
                            playFragment().activityListener.buildNotification());
                }
            }
        };

        @Override
        public void onDestroy() {
            // Unregisters so the receiver does not outlive the service.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver);
            super.onDestroy();
        }
    }
}
