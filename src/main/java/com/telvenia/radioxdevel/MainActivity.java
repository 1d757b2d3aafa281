/*
 * Runs the app's single main screen. It builds a tabbed ViewPager whose set of tabs comes from the
 * loaded configuration: getAppVersionType picks a layout, assignTabIndices maps it to static tab
 * positions, and SectionsPagerAdapter creates one fragment per position. Pages pushed over the
 * tabs go into a separate overlay container that replaces the pager until navigateBack unwinds it.
 * Playback state is read from PlayFragment's static fields and the BASS stream handle, then pushed
 * to the media session, the notification and Bluetooth metadata. The bottom play bar carries a
 * volume panel and a level meter, and a banner rotation or an AdMob banner fills the ad slot.
 * onCreate must set the tab indices and theme colors before it builds views or the adapter,
 * because both read those static fields.
 */
package com.telvenia.radioxdevel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.un4seen.bass.BASS;
import com.telvenia.radiospazioblu.R;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.model.BannerItem;
import com.telvenia.radioxdevel.model.ContentItem;
import com.telvenia.radioxdevel.model.ThemeConfig;
import com.telvenia.radioxdevel.fragments.ChartListFragment;
import com.telvenia.radioxdevel.fragments.ContentFragment;
import com.telvenia.radioxdevel.fragments.FavoritesFragment;
import com.telvenia.radioxdevel.fragments.InfoFragment;
import com.telvenia.radioxdevel.fragments.MailFragment;
import com.telvenia.radioxdevel.fragments.MediaFragment;
import com.telvenia.radioxdevel.fragments.MediaListFragment;
import com.telvenia.radioxdevel.fragments.MenuFragment;
import com.telvenia.radioxdevel.fragments.MenuListFragment;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.fragments.PlayerHolder;
import com.telvenia.radioxdevel.fragments.PlaylistFragment;
import com.telvenia.radioxdevel.utils.ColorUtils;
import com.telvenia.radioxdevel.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MainCallbacks, so the overridden methods below (tab switching, content display,
 * notification, meter and configuration queries) are the activity's side of that interface.
 */
public class MainActivity extends AppCompatActivity implements MainCallbacks {
    public static final String TAG = MainActivity.class.getSimpleName();

    /** The application theme colors */
    public static int toolbarColor;
    /**
     * Not read from the theme: applyThemeColors derives it from toolbarColor scaled by 0.80
     * through ColorUtils.adjustBrightness, and onCreate paints the status bar with it.
     */
    public static int statusBarColor;
    public static int toolbarTextColor;
    public static int primaryTextColor;
    public static int accentColor;
    public static int dividerColor;
    public static int tabBarColor;
    public static int selectedTabColor;
    public static int playBarColor;
    public static int buttonTintColor;
    public static int meterBackgroundColor;
    public static int meterBarColor;
    public static int highlightColor;
    /**
     * Derived in applyThemeColors as highlightColor scaled by 1.5 rather than parsed from the
     * theme.
     */
    public static int highlightLightColor;
    public static int secondaryColor;
    public static int bannerColor;
    /**
     * Derived in applyThemeColors as bannerColor scaled by 2.0.
     */
    public static int bannerLightColor;

    /** The pager adapter that provides a fragment for each tab. */
    private FragmentPagerAdapter pagerAdapter;

    /** The {@link ViewPager} that will host the section contents. */
    private ViewPager viewPager;

    /** The container of the audio level meter */
    private LinearLayout meterView;

    /** The left channel level meter */
    private ProgressBar leftMeterBar;

    /** The right channel level meter */
    private ProgressBar rightMeterBar;

    /** Main play bar */
    private LinearLayout playBar;

    /** A container for the small volume control panel in the bottom */
    private LinearLayout volumeLayout;
    /**
     * Shares the play bar slot with volumeLayout: showVolumeBar, hidePlayBar and the hide timer
     * always switch one to VISIBLE and the other to GONE together.
     */
    private LinearLayout infoLayout;

    /** The last time the volume was changed */
    private long lastVolumeChangeTime;

    /** The seek bar to control the radio volume */
    private AppCompatSeekBar volumeSeekBar;

    /** The button to open the small volume seek bar */
    private AppCompatImageButton volumeButton;

    /** The main activity tabs */
    private TabLayout tabLayout;

    /**
     * Receives the toolbar title from updateTitle, which picks the text from the selected tab
     * index.
     */
    private TextView titleTextView;
    /**
     * Shown while an overlay page is open, or while the menu or media tab shows a page deeper than
     * its root list. Hidden again when the overlay closes or a tab is selected.
     */
    private AppCompatImageButton backButton;
    private AppCompatImageButton mailButton;
    private AppCompatImageButton infoButton;
    private Toolbar toolbar;
    /**
     * Container for overlay fragments placed by showContent. Every toggle in this class sets it
     * VISIBLE exactly when viewPager is GONE, and navigateBack uses the pager's visibility to tell
     * overlay mode apart.
     */
    private FrameLayout anchorPointLayout;

    /**
     * Pager positions of each tab. The defaults match the full five-tab layout, and
     * assignTabIndices rewrites them. A value of -1 marks an absent tab, which no pager position
     * can equal. Settings is always the last position, because getCount returns settingsTabIndex +
     * 1.
     */
    public static int menuTabIndex = 0;
    public static int mediaTabIndex = 1;
    public static int playerTabIndex = 2;
    public static int chartTabIndex = 3;
    public static int settingsTabIndex = 4;

    /**
     * Set once, when the class loads, from the default playerTabIndex of 2. assignTabIndices does
     * not update it, and onCreate opens playerTabIndex directly.
     */
    public static Integer defaultTab = playerTabIndex;

    /**
     * Pixel height given to the banner image view. loadBanner computes it before any banner or ad
     * is requested.
     */
    public static int bannerHeight;
    /**
     * Filled from the banner JSON by responseListener and read by the rotation thread in
     * startBannerTurnover. A non-empty list makes hasBannerItems true, which blocks the AdMob
     * path.
     */
    private List<BannerItem> bannerItems = new ArrayList<>();
    /**
     * Held for the whole life of a meter loop. startMeterThread uses tryLock, so a second thread
     * started while one is running returns at once instead of driving the same progress bars.
     */
    Lock meterLock = new ReentrantLock();
    /**
     * Same single-runner guard as meterLock, here for the banner rotation thread.
     */
    Lock bannerLock = new ReentrantLock();
    /**
     * Link of the banner image currently being loaded. It is promoted to bannerLink only when the
     * bitmap arrives, so a tap always opens the link that belongs to the image on screen.
     */
    private String bannerPendingLink;
    private String bannerLink;
    /**
     * Lets updateTabIcons attach the tab selection listener only once, although it runs on every
     * initTabs and refreshTabs call.
     */
    private Boolean tabListenerAttached = false;
    /**
     * Set true by the AdMob listener when an ad arrives and false when loading fails.
     */
    public Boolean adLoaded = false;

    private AdView adView;
    private Context appContext;
    private SharedPreferences preferences;
    /**
     * Fallbacks for isAutoPlayEnabled and isMeterEnabled when the user has never saved these
     * preferences.
     */
    private static final Boolean autoPlayDefault = true;
    private static final Boolean meterDefault = true;
    /**
     * Set to the newest instance in onCreate and returned by getActivity. The static media session
     * callback uses it to reach whichever activity is current.
     */
    private static AppCompatActivity activeActivity;

    /**
     * Static and refreshed by onCreate. updateBluetoothMetadata re-fetches it if it is null.
     */
    public static AudioManager audioManager;
    /**
     * Stream volume bookkeeping for STREAM_MUSIC. maxVolume bounds the seek bar, currentVolume
     * drives the volume icons and the notification, and savedVolume is the level used when
     * unmuting.
     */
    public static Integer maxVolume, currentVolume, savedVolume;

    /**
     * Prevents showVolumeBar from starting a second hide thread while one is already waiting.
     */
    private Boolean volumeHideScheduled = false;
    /**
     * Set by stopMeterThread and checked by the meter loop on every fifth sample.
     */
    private Boolean meterStopped = false;

    /**
     * Tracks onPause/onResume so callers of isPaused can tell whether the activity is in the
     * foreground.
     */
    private Boolean paused = false;

    /**
     * One session for the whole process. It is created lazily, released in onDestroy, and its
     * token is attached to the notification's media style.
     */
    private static MediaSessionCompat mediaSession;
    /**
     * Used by updateNotification to post and replace the player notification.
     */
    private static NotificationManager notificationManager;

    /**
     * Configuration taken from the application object in onCreate. If it is null, the activity
     * finishes before anything else is built.
     */
    private AppConfig appSettings;

    /**
     * Sets up the screen in dependency order. Tab indices come first, because the adapter and tab
     * helpers read them. Theme colors follow, because the views below are tinted from them. The
     * adapter is created before the pager receives it, and the banner or ad is loaded last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // Runs before the null-config check. With no config, getAppVersionType returns an empty
        // string, no version test matches, and the full five-tab indices are kept.
        assignTabIndices();
        // Phones are locked to portrait here. Tablets may still be locked later, by initAdMob or
        // startBannerTurnover, once a banner or ad is shown.
        if (!isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        activeActivity = this;
        appContext = getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        appSettings = RadioTelveniaApplication.getAppConfig();
        // Without configuration none of the setup below can run, so the activity closes and
        // returns immediately.
        if (appSettings == null) {
            finish();
            return;
        }
        // Created before any notification is built, because buildNotification reads the session
        // token for its media style.
        initMediaSession();

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        createNotificationChannel();

        // Must run before the views below are styled: every setBackgroundColor and setColorFilter
        // call reads the static colors it fills.
        applyThemeColors();

        final LinearLayout popupContainer = findViewById(R.id.container);
        // An optional configured background bitmap replaces the container's background. When none
        // is set, the layout's own background stays.
        Bitmap bgImg = appSettings.getBackgroundImage();
        if (bgImg != null) {
            popupContainer.setBackground(new BitmapDrawable(getResources(), bgImg));
        }

        // clear FLAG_TRANSLUCENT_STATUS flag:
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // finally change the color
        window.setStatusBarColor(statusBarColor);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(toolbarColor);
        toolbar.setTitleTextColor(toolbarTextColor);
        toolbar.setSubtitleTextColor(toolbarTextColor);

        titleTextView = findViewById(R.id.main_textview_title);
        titleTextView.setTextColor(toolbarTextColor);

        anchorPointLayout = findViewById(R.id.main_anchor_point);

        backButton = findViewById(R.id.back_imagebutton);
        // SRC_IN keeps the icon's shape and replaces its color, so all toolbar buttons match the
        // configured text color.
        backButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });

        mailButton = findViewById(R.id.mail_imagebutton);
        mailButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        mailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(MailFragment.newInstance());
            }
        });

        infoButton = findViewById(R.id.info_imagebutton);
        infoButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(InfoFragment.newInstance());
            }
        });

        playBar = findViewById(R.id.play_bar_view);
        playBar.setBackgroundColor(playBarColor);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Both values are read from the system once here. Afterwards they are kept in sync through
        // the seek bar listener and onKeyDown.
        maxVolume = Objects.requireNonNull(audioManager).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVolume = Objects.requireNonNull(audioManager).getStreamVolume(AudioManager.STREAM_MUSIC);
        // The level the mute toggles restore when unmuting a device that started at 0
        savedVolume = currentVolume > 0 ? currentVolume : 2;

        volumeLayout = findViewById(R.id.playbar_volume_layout);
        infoLayout = findViewById(R.id.playbar_info_layout);
        volumeSeekBar = findViewById(R.id.playbar_volume_seek_bar);
        // The seek bar spans 0 to the stream's maximum, so one progress step equals one system
        // volume step.
        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(currentVolume);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for programmatic changes as well, since fromUser is ignored. This is how
                // onKeyDown's setProgress reaches the stream: a progress of 8 sets stream volume
                // 8, stores it in currentVolume, restarts the hide timer, and refreshes icons and
                // the notification.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                currentVolume = progress;
                lastVolumeChangeTime = SystemClock.uptimeMillis();
                refreshVolumeIcon();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}

        });

        volumeButton = findViewById(R.id.playbar_volume_button);
        // Sets the button's icon from the initial volume before any change has happened.
        refreshVolumeIcon();
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true makes a second tap close the panel when it is already open.
                showVolumeBar(true);
            }
        });

        meterView = findViewById(R.id.main_meter_view);
        meterView.setBackgroundColor(meterBackgroundColor);

        leftMeterBar = findViewById(R.id.db_level_progress_bar_left);
        // Both meter bars share the configured bar and background colors.
        ColorUtils.tintProgressBar(leftMeterBar, meterBarColor, meterBackgroundColor);
        rightMeterBar = findViewById(R.id.db_level_progress_bar_right);
        ColorUtils.tintProgressBar(rightMeterBar, meterBarColor, meterBackgroundColor);

        // The adapter must exist before setAdapter, and it reads the tab indices set earlier.
        initPagerAdapter();
        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // Keeps every page alive so getFragmentAt(playerTabIndex) finds the PlayFragment from any
        // tab. getCount() returns settingsTabIndex + 1, so the full five-tab layout gets a limit of 4
        // and the two-tab layout a limit of 1.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);

        tabLayout = findViewById(R.id.tbl);
        tabLayout.setBackgroundColor(tabBarColor);
        // Links the tabs to the pager, so the tab count follows the adapter's getCount and
        // selecting a tab moves the pager.
        tabLayout.setupWithViewPager(viewPager);
        // Applies icons with index 0 highlighted and attaches the selection listener.
        // setCurrentTab on the next line then moves to the player tab, and the listener updates
        // the selection.
        initTabs();

        // Open default tab
        setCurrentTab(playerTabIndex);
        // Decides between the custom banner and AdMob once the play bar and pager are in place.
        loadBanner();
    }

    /**
     * Parses every theme color string with Color.parseColor and derives the four scaled colors
     * from them. A malformed color string makes parseColor throw IllegalArgumentException, which
     * aborts onCreate.
     */
    private void applyThemeColors() {
        ThemeConfig theme = appSettings.getThemeConfig();

        toolbarColor = Color.parseColor(theme.toolbarColor);
        statusBarColor = ColorUtils.adjustBrightness(toolbarColor, 0.80f);
        toolbarTextColor = Color.parseColor(theme.toolbarTextColor);
        primaryTextColor = Color.parseColor(theme.primaryTextColor);
        accentColor = Color.parseColor(theme.accentColor);
        dividerColor = Color.parseColor(theme.dividerColor);
        tabBarColor = Color.parseColor(theme.tabBarColor);
        selectedTabColor = Color.parseColor(theme.selectedTabColor);
        playBarColor = Color.parseColor(theme.playBarColor);
        buttonTintColor = Color.parseColor(theme.buttonTintColor);
        meterBackgroundColor = Color.parseColor(theme.meterBackgroundColor);
        meterBarColor = Color.parseColor(theme.meterBarColor);
        highlightColor = Color.parseColor(theme.highlightColor);
        highlightLightColor = ColorUtils.adjustBrightness(highlightColor, 1.5f);
        secondaryColor = Color.parseColor(theme.secondaryColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // "light" clears the light-status-bar flag, so the system draws light icons, suited to
            // a dark toolbar. Any other value sets the flag, which gives dark icons. The flag
            // exists only from API 23.
            MainActivity.setLightStatusBar(this, theme.statusBarStyle.toLowerCase().equals("light"));
        }
        bannerColor = Color.parseColor(theme.bannerColor);
        bannerLightColor = ColorUtils.adjustBrightness(bannerColor, 2.0f);
    }

    /**
     * Sets the banner height to 0.15625 (5/32) of the smallest screen width in pixels. For
     * example, a width that dpToPx turns into 720 px gives a height of 112 px after truncation. A
     * configured banner URL starts the JSON fetch; otherwise AdMob is used.
     */
    private void loadBanner() {
        String url = RadioTelveniaApplication.getAppConfig().getBannerUrl();

        bannerHeight = (int) (DeviceUtils.dpToPx(this, getResources().getConfiguration().smallestScreenWidthDp) * 0.15625);
        if (url != null && !url.equals("")) {
            fetchBannerData();
        } else {
            initAdMob();
        }
    }

    /**
     * Sends the asynchronous JSON request. Its result arrives later in responseListener or
     * errorListener, and each of them falls back to AdMob when no banner can be shown.
     */
    private void fetchBannerData() {
        String url = RadioTelveniaApplication.getAppConfig().getBannerUrl();

        if (url != null && !url.equals("")) {
            Log.d(TAG, "GetUrl " + url);
            RadioTelveniaApplication.requestJson(url, responseListener, errorListener);
        }
    }

    /**
     * Clears the list before adding, so a repeated response replaces the banners rather than
     * appending. An empty result or a JSONException falls back to AdMob, and any items start the
     * rotation.
     */
    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.d(TAG, "Get Response " + response.toString());
            try {
                // Get the JSON array
                bannerItems.clear();
                bannerItems.addAll(BannerItem.fromJson(response));
                if (bannerItems == null || bannerItems.isEmpty()) {
                    initAdMob();
                } else {
                    startBannerTurnover();
                }
            } catch (JSONException e) {
                initAdMob();
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * A failed banner request falls back to the AdMob banner.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());
                initAdMob();
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Static helper that tints a progress bar's indeterminate drawable. It is not called within
     * this class.
     */
    public static void setIndeterminateTint(ProgressBar bar, int color) {
        bar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Highlights the first tab and attaches the selection listener through updateTabIcons.
     */
    private void initTabs() {
        updateTabIcons(0);
    }

    /**
     * Skipped while PlayFragment reports video mode. Otherwise the bar slides back to its resting
     * position, the meter is pushed down by its own height as the slide starts, and the meter
     * returns to 0 when the slide ends.
     */
    private void showPlayBar() {
        if (PlayFragment.isVideoEnabled()) {
            return;
        }
        playBar.animate()
                .translationY(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        super.onAnimationStart(animator);
                        meterView.animate().translationY(meterView.getHeight());
                        playBar.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        meterView.animate().translationY(0);
                    }
                });
    }

    /**
     * Moves the bar down by twice its height and sets it GONE as the animation starts. It also
     * closes the volume panel, so the bar reappears with the info area showing.
     */
    private void hidePlayBar() {
        playBar.animate()
                .translationY(playBar.getHeight() * 2)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        super.onAnimationStart(animator);
                        meterView.animate().translationY(0);
                        playBar.setVisibility(View.GONE);
                    }
                });
        volumeLayout.setVisibility(View.GONE);
        infoLayout.setVisibility(View.VISIBLE);
    }

    private void initMediaSession() {
        // The session is static; onDestroy releases it, and the next activity builds its own. Its
        // handler looks up the PlayFragment of the activity now shown at press time.
        if (mediaSession == null) {
            // The session tag is the package name, and the callback below handles media button
            // intents only.
            mediaSession = new MediaSessionCompat(this, getPackageName());
            mediaSession.setCallback(new MediaSessionCompat.Callback() {

                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonIntent) {

                    // Only key-down events of media button intents are acted on, so one press
                    // triggers one action rather than separate actions for down and up.
                    if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonIntent.getAction())) {
                        KeyEvent k = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                        if (k != null) {
                            if (k.getAction() == KeyEvent.ACTION_DOWN) {
                                // Resolved through the static activity reference at press time
                                // rather than through this activity, so presses reach the
                                // PlayFragment of the activity currently shown. A null fragment
                                // makes the press do nothing.
                                final PlayFragment playFragment = (PlayFragment)((MainActivity) getActivity()).getFragmentAt(playerTabIndex);
                                if (playFragment != null) {
                                    switch (k.getKeyCode()) {
                                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                                            // Next and previous pick a target. With a track player
                                            // and no switch in progress, they skip a track. With a
                                            // track player that is mid-switch, or no player while
                                            // a channel switch is running, the press is dropped.
                                            // Otherwise they change the channel. Each action is
                                            // posted to the main looper.
                                            if (PlayerHolder.player != null && !playFragment.switching) {
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        playFragment.skipTrack(1);
                                                    }
                                                });
                                                break;
                                            } else if (PlayerHolder.player != null || playFragment.switchingChannel) {
                                                break;
                                            }
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    playFragment.skipChannelDelayed(1);
                                                }
                                            });
                                            break;
                                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    playFragment.onPlayPauseClicked(true);
                                                }
                                            });
                                            break;
                                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                            if (PlayerHolder.player != null && !playFragment.switching) {
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        playFragment.playPreviousOrRestart();
                                                    }
                                                });
                                                break;
                                            } else if (PlayerHolder.player != null || playFragment.switchingChannel) {
                                                break;
                                            }
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    playFragment.skipChannelDelayed(-1);
                                                }
                                            });
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                    // Returns true for every intent, including ignored ones, so the default media
                    // button handling never runs for this session.
                    return true;
                }

            });
            // Handles media buttons and transport controls
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            // Only an active session receives media buttons and transport controls.
            mediaSession.setActive(true);
        }
    }

    /**
     * Lazily restores the audio manager and the session, then publishes metadata only while
     * Bluetooth A2DP output is on.
     */
    private void updateBluetoothMetadata() {
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        if (mediaSession == null) {
            initMediaSession();
        }

        if (audioManager != null && audioManager.isBluetoothA2dpOn()) {
            // With a current song, its artist and title are used. Otherwise the station title and
            // subtitle are. The album line falls back to the radio name when the current title is
            // empty.
            String title = PlayFragment.currentSong != null ? PlayFragment.currentSong.artist : PlayFragment.currentTitle;
            String subtitle = PlayFragment.currentSong != null ? PlayFragment.currentSong.title : PlayFragment.currentSubtitle;
            String album = !PlayFragment.currentTitle.equals("") ? PlayFragment.currentTitle : RadioTelveniaApplication.getAppConfig().getRadioName();

            // The subtitle goes in as the title and the title as the artist, matching the song's
            // title and artist. Duration 0, position -1 and queue id 0 are passed because a live
            // stream has no fixed length.
            updateMediaMetadata(subtitle, title, album, 0, -1, 0);
        }
    }

    /**
     * Creates a notification channel
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            final String channelName = appSettings.getRadioName();
            final String description = appSettings.getRadioDescription();
            final int importance = NotificationManager.IMPORTANCE_LOW;
            // The id "400" must match the channel given to NotificationCompat.Builder and the id
            // parsed in updateNotification. Low importance posts without sound.
            final NotificationChannel channel = new NotificationChannel("400", channelName, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Initializes the ad mob advertising
     */
    private void initAdMob() {
        // Custom banners take precedence, and without an app id no ad is requested at all.
        if (hasBannerItems("initAdMob")) {
            return;
        }

        if (!hasAppId()) {
            return;
        }

        // Tablets are locked to portrait once an ad is shown, just as phones are in onCreate.
        if (isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Initializes the Mobile Ads SDK with the app id from the string resources before the
        // banner view loads.
        MobileAds.initialize(this, getString(R.string.ADMOB_APP_ID));

        adView = findViewById(R.id.adView);
        adView.setVisibility(View.VISIBLE);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.d(TAG, "initAdMob onAdLoaded");
                adView.setVisibility(View.VISIBLE);
                adLoaded = true;
                if (!isTablet()) {
                    PlayFragment playFragment = (PlayFragment)getFragmentAt(playerTabIndex);
                    if (playFragment != null) {
                        playFragment.resetLogoSize();
                    }
                }
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // Code to be executed when an ad request fails.
                Log.d(TAG, "initAdMob onAdFailedToLoad " + errorCode);
                adView.setVisibility(View.GONE);
                adLoaded = false;
                if (!isTablet()) {
                    PlayFragment playFragment = (PlayFragment) getFragmentAt(playerTabIndex);
                    if (playFragment != null) {
                        playFragment.resizeLogo(0);
                    }
                }
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        // Sends one request. The result comes back through the listener above.
        adView.loadAd(adRequest);
    }

    /**
     * Assigns the tab indices based on the application version
     */
    private void assignTabIndices() {
        // Gives consecutive positions from 0 with settings always last, and -1 for absent tabs.
        // For the menu version, menu is 0, player 1 and settings 2, so getCount returns 3. The
        // basic version has only player 0 and settings 1.
        if (isBasicVersion()) {
            menuTabIndex = -1;
            mediaTabIndex = -1;
            playerTabIndex = 0;
            chartTabIndex = -1;
            settingsTabIndex = 1;
        } else if (isMenuVersion()) {
            menuTabIndex = 0;
            mediaTabIndex = -1;
            playerTabIndex = 1;
            chartTabIndex = -1;
            settingsTabIndex = 2;
        } else if (isChartVersion()) {
            menuTabIndex = 0;
            mediaTabIndex = -1;
            playerTabIndex = 1;
            chartTabIndex = 2;
            settingsTabIndex = 3;
        } else if (isMediaVersion()) {
            menuTabIndex = -1;
            mediaTabIndex = 0;
            playerTabIndex = 1;
            chartTabIndex = -1;
            settingsTabIndex = 2;
        } else if (isMenuMediaVersion()) {
            menuTabIndex = 0;
            mediaTabIndex = 1;
            playerTabIndex = 2;
            chartTabIndex = -1;
            settingsTabIndex = 3;
        } else {
            menuTabIndex = 0;
            mediaTabIndex = 1;
            playerTabIndex = 2;
            chartTabIndex = 3;
            settingsTabIndex = 4;
        }
    }

    /**
     * Initialize the pager adapter based on the number of vaild tabs to show
     */
    private void initPagerAdapter() {
        // The adapter's getItem and getCount read the tab indices, so this must run after
        // assignTabIndices.
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
    }

    /**
     * Handles home exit event
     */
    private void handleHomeExit() {
        // Go to the home screen directly when the stream is not playing
        int lastChannelState = BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());
        // When the stream is paused or stopped and not starting, back on the player tab goes
        // straight to the home screen. While something plays, the user picks in a dialog between
        // stopping, cancelling or leaving it running.
        if ((lastChannelState == BASS.BASS_ACTIVE_PAUSED || lastChannelState == BASS.BASS_ACTIVE_STOPPED) && !PlayFragment.starting) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        } else {
            // Show a dialog with the exit options
            showExitDialog();
        }
    }

    /**
     * Show the main exit dialog
     */
    private void showExitDialog() {
        // OK stops all playback in the PlayFragment and finishes the activity. Cancel closes the
        // dialog. The neutral button sends the user home and leaves playback running.
        new AlertDialog.Builder(this)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(R.string.app_name)
                .setMessage(R.string.exit_dialog_msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ((PlayFragment) getFragmentAt(playerTabIndex)).stopAll();
                        finish();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setNeutralButton(R.string.exit_dialog_background_msg, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        startActivity(intent);
                    }
                })
                .create()
                .show();
    }

    /**
     * Navigates to the previous screen or close the application if the user is on the home page
     */
    private void navigateBack() {
        // Overlay mode. Entries in the activity's own stack are unwound first. When
        // getBackStackEntryCount() reaches 1, the overlay is closed by hand and the title and back
        // button are restored for the tab underneath.
        if (viewPager.getVisibility() == View.GONE) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 1) {
                fragmentManager.popBackStack();
            } else {
                viewPager.setVisibility(View.VISIBLE);
                anchorPointLayout.setVisibility(View.GONE);
                updateTitle(viewPager.getCurrentItem());
                backButton.setVisibility(View.GONE);
                // When the overlay closes over the menu or media tab, the back button comes back
                // if that tab's nested stack is showing something other than its root list
                // fragment.
                if (viewPager.getCurrentItem() == menuTabIndex) {
                    Fragment frag = getCurrentFragment().getChildFragmentManager().findFragmentById(R.id.menu_wrapper_anchor);
                    if (frag != null && !(frag instanceof MenuFragment)) {
                        backButton.setVisibility(View.VISIBLE);
                    }
                } else if (viewPager.getCurrentItem() == mediaTabIndex) {
                    Fragment frag = getCurrentFragment().getChildFragmentManager().findFragmentById(R.id.media_wrapper_anchor);
                    if (frag != null && !(frag instanceof MediaFragment)) {
                        backButton.setVisibility(View.VISIBLE);
                    }

                }
                // The player tab has its own controls, so closing an overlay over it hides the
                // play bar that showContent revealed.
                if (getCurrentFragment() instanceof PlayFragment) {
                    hidePlayBar();
                }
            }
            return;
        }

        // Pager mode. The menu and media tabs keep their own child back stacks, which are popped
        // one page at a time. When a tab is already at its root fragment or has at most one entry,
        // or for any other tab, back moves to the player tab, or to the exit flow when already
        // there.
        int currTab = viewPager.getCurrentItem();
        FragmentManager fragmentManager;
        if (currTab == menuTabIndex || currTab == mediaTabIndex) {
            int backstack = R.id.menu_wrapper_anchor;
            if (currTab == mediaTabIndex) {
                backstack = R.id.media_wrapper_anchor;
            }
            Fragment frag = getCurrentFragment().getChildFragmentManager().findFragmentById(backstack);
            if ((frag != null && (frag instanceof MenuFragment || frag instanceof MediaFragment)) || getCurrentFragment().getChildFragmentManager().getBackStackEntryCount() <= 1) {
                showPlayerTabOrHome();
                return;
            }
            fragmentManager = getCurrentFragment().getChildFragmentManager();
        } else {
            showPlayerTabOrHome();
            return;
        }
        fragmentManager.popBackStack();
    }

    private void showPlayerTabOrHome() {
        // Back from another tab first returns to the player tab, and only back on the player tab
        // leads to exiting.
        if (viewPager.getCurrentItem() != playerTabIndex) {
            viewPager.setCurrentItem(playerTabIndex);
        } else {
            handleHomeExit();
        }
    }

    /**
     * Change the current playback state
     *
     * @param state The current playback state of the player
     */
    private void updatePlaybackState(int state, long position) {
        // Only two states are published. Paused offers the Play action at speed 0, and every other
        // state is reported as playing at speed 1 with only the Pause action. The framework state
        // is converted to its compat form for the session.
        PlaybackState.Builder stateBuilder = new PlaybackState.Builder();

        if (PlaybackState.STATE_PAUSED == state) {
            stateBuilder.setActions(PlaybackState.ACTION_PLAY).setState(PlaybackState.STATE_PAUSED, position, 0);
            Log.d(TAG, "mediasession STATE_PAUSED");
        } else {
            stateBuilder.setActions(PlaybackState.ACTION_PAUSE).setState(PlaybackState.STATE_PLAYING, position, 1f);
            Log.d(TAG, "mediasession STATE_PLAYING");
        }

        mediaSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.build()));
    }

    /**
     * Switches the status bar icons between light and dark
     *
     * @param activity The activity to modify
     * @param light True to clear the light status bar flag, false to set it
     */
    private static final void setLightStatusBar(Activity activity, boolean light) {
        // Reads the current system UI flags and changes only the light-status-bar bit, leaving the
        // other flags untouched.
        int systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        activity.getWindow().getDecorView().setSystemUiVisibility(light ? systemUiVisibility & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : systemUiVisibility | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /**
     * Refreshes the panel from the static volume values. When the panel is hidden, it is shown and
     * a background thread polls every 250 ms until 3000 ms pass with no volume change. For
     * example, a change 2000 ms after opening moves the hide to about 5000 ms. With hideNow, a
     * panel that is already open closes at once.
     */
    private void showVolumeBar(final Boolean hideNow) {
        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(currentVolume);
        if (volumeLayout.getVisibility() != View.VISIBLE) {
            volumeLayout.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);
            lastVolumeChangeTime = SystemClock.uptimeMillis();
            if (!volumeHideScheduled) {
                volumeHideScheduled = true;
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            while (SystemClock.uptimeMillis() < lastVolumeChangeTime + 3000) {
                                sleep(250);
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // View changes are posted back to the UI thread because the
                                    // timer runs on its own thread.
                                    volumeLayout.setVisibility(View.GONE);
                                    infoLayout.setVisibility(View.VISIBLE);
                                }
                            });
                            volumeHideScheduled = false;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        } else if (hideNow) {
            volumeLayout.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds session metadata from the given strings. The station logo serves as art and display
     * icon, and the album art is the current cover or else the logo. The playback state is then
     * recomputed from the BASS channel, so metadata and state stay in step.
     */
    private void updateMediaMetadata(String title, String artist, String album, long duration, long position, long queueid) {
        MediaMetadata.Builder metaDataBuilder = new MediaMetadata.Builder().
                putString(MediaMetadata.METADATA_KEY_TITLE, title).
                putString(MediaMetadata.METADATA_KEY_ARTIST, artist).
                putString(MediaMetadata.METADATA_KEY_ALBUM, album);

        // A small bitmap for the metadata.
        if (PlayFragment.defaultLogo != null) {
            metaDataBuilder.
                    putBitmap(MediaMetadata.METADATA_KEY_ART, PlayFragment.defaultLogo).
                    putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, PlayFragment.defaultLogo);
        }
        if (PlayFragment.currentCover != null) {
            metaDataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, PlayFragment.currentCover);
        } else if (PlayFragment.defaultLogo != null) {
            metaDataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, PlayFragment.defaultLogo);
        }

        mediaSession.setMetadata(MediaMetadataCompat.fromMediaMetadata(metaDataBuilder.build()));

        int lastChannelState = BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());
        // Paused and stopped map to STATE_PAUSED. Any other BASS state, such as playing or
        // stalled, maps to STATE_PLAYING.
        int playbackState = (lastChannelState == BASS.BASS_ACTIVE_PAUSED || lastChannelState == BASS.BASS_ACTIVE_STOPPED) ? PlaybackState.STATE_PAUSED : PlaybackState.STATE_PLAYING;
        updatePlaybackState(playbackState, position);
    }

    /**
     * Update the tab icons & color according to the current selected tab
     * @param tabId The selected tab index
     */
    private void updateTabIcons(final int tabId) {
        // Icons are set again on every call because refreshTabs rebuilds the tabs. The selected
        // tab is tinted with selectedTabColor and the rest light grey.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setIcon(getTabIcon(i));
            if (i == tabId) {
                tabLayout.getTabAt(i).getIcon().setColorFilter(selectedTabColor, PorterDuff.Mode.SRC_IN);
            } else {
                tabLayout.getTabAt(i).getIcon().setColorFilter(ContextCompat.getColor(this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
            }
        }

        // The player tab shows its own controls, so the bottom play bar is hidden whenever it is
        // selected here.
        if (tabId == playerTabIndex) {
            playBar.setVisibility(View.GONE);
        }
        updateTitle(tabId);

        // The listener is attached on the first call only. Later calls just refresh the icons and
        // the title.
        if (tabListenerAttached) {
            return;
        }

        tabListenerAttached = true;
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Selecting any tab closes an open overlay by switching back to pager mode.
                if (viewPager.getVisibility() == View.GONE) {
                    viewPager.setVisibility(View.VISIBLE);
                    anchorPointLayout.setVisibility(View.GONE);
                    backButton.setVisibility(View.GONE);
                }

                try {
                    tab.getIcon().setColorFilter(selectedTabColor, PorterDuff.Mode.SRC_IN);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }

                // The play bar is hidden on the player tab and shown on every other tab.
                if (tab.getPosition() == playerTabIndex) {
                    hidePlayBar();
                } else {
                    showPlayBar();
                }
                // Selecting or reselecting the menu or media tab while it shows a nested page pops
                // it back to its root list.
                if (tab.getPosition() == menuTabIndex || tab.getPosition() == mediaTabIndex) {
                    int backstack = R.id.menu_wrapper_anchor;
                    if (tab.getPosition() == mediaTabIndex) {
                        backstack = R.id.media_wrapper_anchor;
                    }

                    FragmentManager fragmentManager = getCurrentFragment().getChildFragmentManager();
                    Fragment frag = fragmentManager.findFragmentById(backstack);
                    if (frag != null && !(frag instanceof MenuFragment) && !(frag instanceof MediaFragment)) {
                        // Calls popBackStack() size − 1 times, leaving one entry. A count of 4 runs
                        // it 3 times, bringing the tab back to its root page.
                        int size = fragmentManager.getBackStackEntryCount();
                        if (size > 1) {
                            for (int i = 1; i < size; ++i) {
                                fragmentManager.popBackStack();
                            }
                        }
                    }
                }
                // Runs after the back-stack reset, so the title matches the tab's root page.
                updateTitle(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                try {
                    tab.getIcon().setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselection repeats the selection logic, so tapping the current tab again also
                // resets its nested stack.
                onTabSelected(tab);
            }
        });
    }

    /**
     * Updates the main toolbar title
     * @param tabId the selected tab id
     */
    private void updateTitle(final int tabId) {
        // Maps a tab index to its title, and an index that matches no tab leaves the title empty.
        // The player tab shows the current station title or falls back to the radio name. The last
        // tab is titled as a user tab only when notifications and favorites are both enabled.
        String title = "";
        if (tabId == menuTabIndex) {
            title = getString(R.string.tab_menu_name);
        } else if (tabId == mediaTabIndex) {
            title = getString(R.string.tab_media_name);
        } else if (tabId == playerTabIndex) {
            if (PlayFragment.currentTitle != null && !PlayFragment.currentTitle.equals("")) {
                title = PlayFragment.currentTitle;
            } else {
                title = appSettings.getRadioName();
            }
        } else if (tabId == chartTabIndex) {
            title = getString(R.string.tab_chart_name);
        } else {
            if (tabId == settingsTabIndex) {
                if (appSettings.isNotificationEnabled() && appSettings.isFavoritesEnabled()) {
                    title = getString(R.string.tab_user_name);
                } else {
                    title = getString(R.string.tab2_name);
                }
            }
        }
        titleTextView.setText(title);
    }

    /**
     * Uses the same tab-to-role mapping as updateTitle. Any position that matches no tab index
     * throws. Positions 0 to getCount() - 1 always match, because assignTabIndices fills them
     * consecutively.
     */
    private int getTabIcon(final int tabId) {
        int result;
        if (tabId == menuTabIndex) {
            result = R.drawable.ic_ms_menu;
        } else if (tabId == mediaTabIndex) {
            result = R.drawable.ic_photo_filter;
        } else if (tabId == playerTabIndex) {
            result = R.drawable.ic_play_circle_outline_white_24dp;
        } else if (tabId == chartTabIndex) {
            result = R.drawable.ic_chart_24dp;
        } else if (tabId == settingsTabIndex) {
            if (appSettings.isNotificationEnabled() && appSettings.isFavoritesEnabled()) {
                result = R.drawable.ic_account_circle_white_24dp;
            } else {
                result = R.drawable.ic_settings_24dp;
            }
        }
        else {
            throw new IllegalArgumentException("No icon id for the given tab id");
        }
        return result;
    }

    /**
     * Returns the instance most recently created, even one that is no longer in front.
     */
    public static AppCompatActivity getActivity() {
        return activeActivity;
    }

    @Override
    public int getCurrentPageIndex() {
        return viewPager.getCurrentItem();
    }

    @Override
    public Boolean hasBannerItems(final String sender) {
        if (bannerItems == null || bannerItems.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Opens a fragment in the overlay. On first entry it removes any leftover overlay fragment and
     * swaps the pager for the anchor. While the overlay is open, a fragment of the same class as
     * the current one is ignored. Otherwise it replaces the content, tagged with its class name.
     * The play bar is shown so playback stays reachable.
     */
    @Override
    public void showContent(Fragment fragment, Boolean addToBackstack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment lastFragment = fragmentManager.findFragmentById(R.id.main_anchor_point);

        if (anchorPointLayout.getVisibility() != View.VISIBLE) {
            if (lastFragment != null) {
                fragmentManager.beginTransaction().remove(lastFragment).commit();
            }
            viewPager.setVisibility(View.GONE);
            anchorPointLayout.setVisibility(View.VISIBLE);
        } else if (lastFragment != null && lastFragment.getClass().equals(fragment.getClass())) {
             // Prevent from adding the same fragment 2 times
            return;
        }

        backButton.setVisibility(View.VISIBLE);
        String tag = fragment.getClass().getSimpleName();
        FragmentTransaction fragTransaction = fragmentManager.beginTransaction().
                setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_bottom).
                replace(R.id.main_anchor_point, fragment, tag);

        // showFragment passes false, so its pages are not added to the back stack. For those,
        // navigateBack sees a count of at most 1 and closes the overlay in a single step.
        if (addToBackstack) {
            fragTransaction.addToBackStack(tag);
        }

        fragTransaction.commit();

        showPlayBar();
    }

    @Override
    public void openContent(ContentItem contentItem, Boolean isNews) {
        // Items explicitly marked not openable, and Podcast items, open nothing. A null openable
        // flag counts as openable.
        if ((contentItem.openable != null && !contentItem.openable) || contentItem.type.equals("Podcast")) {
            return;
        }
        showFragment(ContentFragment.newInstance(contentItem, isNews));
    }

    @Override
    public void showFragment(Fragment fragment) {
        // Overlay pages opened this way replace one another rather than stacking.
        showContent(fragment, false);
    }

    /**
     * Opens a link with a view intent
     * @param link The link to open
     */
    @Override
    public void openLink(String link) {
        // Ignores null, empty and the literal text "null". Otherwise it calls
        // PlayVideoActivity.setActive(false) and hands the URI to a system ACTION_VIEW intent.
        if (link != null && !link.equals("null") && !link.equals("")) {
            PlayVideoActivity.setActive(false);
            Uri uri = Uri.parse(link);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /** Gets a fragment from the adapter at a given position */
    @Override
    public Fragment getFragmentAt(final int position) {
        // Relies on the tag FragmentPagerAdapter gives each page, "android:switcher:" followed by
        // the pager id and the item id, which defaults to the position. The result is null until
        // that page exists, and the offscreen limit set in onCreate keeps every page attached.
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    /**
     * Refreshes the play bar icon and the player tab icon, if present, from currentVolume.
     */
    public void refreshVolumeIcon() {
        updateVolumeIcon(null);
    }

    /**
     * Chooses from three icons: mute at 0 or below, full at maxVolume or above, and a middle icon
     * otherwise. With a maximum of 15, volume 7 shows the middle icon. Without an argument, it
     * looks up the player tab's volume button by id, which may be absent. Finally it rebuilds the
     * notification so its volume icon follows.
     */
    public void updateVolumeIcon(AppCompatImageButton imageButton) {
        if (currentVolume <= 0) {
            Log.d(TAG, "sCurVolume 4 " + currentVolume);
            volumeButton.setImageResource(R.drawable.ic_volume_0_24dp);
        } else if (currentVolume >= maxVolume) {
            volumeButton.setImageResource(R.drawable.ic_volume_3_24dp);
        } else {
            volumeButton.setImageResource(R.drawable.ic_volume_1_24dp);
        }

        if (imageButton == null) {
            imageButton = findViewById(R.id.play_volume_button);
        }
        if (imageButton != null) {
            if (currentVolume <= 0) {
                imageButton.setImageResource(R.drawable.ic_volume_0_24dp);
            } else if (currentVolume >= maxVolume) {
                imageButton.setImageResource(R.drawable.ic_volume_3_24dp);
            } else {
                imageButton.setImageResource(R.drawable.ic_volume_1_24dp);
            }
        }
        updateNotification();
    }

    /**
     * Set the current tab to show
     * @param tabId The index of the tab to show
     */
    @Override
    public void setCurrentTab(final int tabId) {
        // Moving the pager also selects the matching tab, which runs the selection listener.
        viewPager.setCurrentItem(tabId);
    }

    /**
     * Refresh the tabs data and update the visible tabs
     */
    @Override
    public void refreshTabs() {
        // getItemPosition returns POSITION_NONE, so every page is rebuilt. Icons and the title are
        // then reapplied for the current position.
        Objects.requireNonNull(viewPager.getAdapter()).notifyDataSetChanged();
        updateTabIcons(viewPager.getCurrentItem());
    }

    @Override
    public Boolean isAutoPlayEnabled() {
        // Both preferences default to true when they have never been saved.
        return preferences.getBoolean(getString(R.string.sp_key_settings_autoplay), autoPlayDefault);
    }

    @Override
    public Boolean isMeterEnabled() {
        return preferences.getBoolean(getString(R.string.sp_key_settings_meter), meterDefault);
    }


    /**
     * Checks if the application has a set AppId
     * @return True if the app has an AppId provided
     */
    @Override
    public Boolean hasAppId() {
        // Only a null app id counts as missing, so an empty string still enables AdMob.
        if (RadioTelveniaApplication.getAppConfig().getAppId() == null) {
            return false;
        }
        return true;
    }

    @Override
    public Boolean hasFeature(String feature) {
        // Delegates to the configuration, which decides feature support.
        return appSettings.hasFeature(feature);
    }

    /** Checks if this version of the device is a tablet based */
    @Override
    public Boolean isTablet() {
        // Read from a resource boolean, so the answer follows the resource qualifiers of the
        // current configuration.
        Log.d(TAG, "isTablet " + getResources().getBoolean(R.bool.isTablet));
        return getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Builds and posts the notification only when notifications are enabled in the configuration.
     * It then pushes the same data to Bluetooth metadata.
     */
    @Override
    public void updateNotification() {
        if (appSettings.isNotificationEnabled()) {
            Notification notification = buildNotification();

            // Issue the notification.
            notificationManager.notify(Integer.valueOf("400"), notification);

            updateBluetoothMetadata();
        }
    }

    /**
     * Builds the player notification. Tapping the body opens NotificationPlayerActivity. Each
     * button sends its own action string to NotificationIntentService; since the intents differ by
     * action, request code 0 still yields separate pending intents. Icons, text and artwork come
     * from PlayFragment's current static state.
     */
    @Override
    public Notification buildNotification() {
        // Intent that opens the notification player
        Intent notificationIntent = new Intent(getApplicationContext(), NotificationPlayerActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Explicit intent to start the intent service
        Intent favoriteIntent = new Intent(this, NotificationIntentService.class);
        favoriteIntent.setAction("com.telvenia.radiospazioblu.favorite");
        favoriteIntent.putExtra("android.intent.extra.NOTIFICATION_ID", 0);
        PendingIntent pendingFavoriteIntent = PendingIntent.getService(this, 0, favoriteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent playIntent = new Intent(this, NotificationIntentService.class);
        playIntent.setAction("com.telvenia.radiospazioblu.play");
        playIntent.putExtra("android.intent.extra.NOTIFICATION_ID", 0);
        PendingIntent pendingPlayIntent = PendingIntent.getService(this, 0, playIntent, 0);

        Intent volumeIntent = new Intent(this, NotificationIntentService.class);
        volumeIntent.setAction("com.telvenia.radiospazioblu.volume");
        volumeIntent.putExtra("android.intent.extra.NOTIFICATION_ID", 0);
        PendingIntent pendingVolumeIntent = PendingIntent.getService(this, 0, volumeIntent, 0);

        Intent prevIntent = new Intent(this, NotificationIntentService.class);
        prevIntent.setAction("com.telvenia.radiospazioblu.prev");
        prevIntent.putExtra("android.intent.extra.NOTIFICATION_ID", 0);
        PendingIntent pendingPrevIntent = PendingIntent.getService(this, 0, prevIntent, 0);

        Intent nextIntent = new Intent(this, NotificationIntentService.class);
        nextIntent.setAction("com.telvenia.radiospazioblu.next");
        nextIntent.putExtra("android.intent.extra.NOTIFICATION_ID", 0);
        PendingIntent pendingNextIntent = PendingIntent.getService(this, 0, nextIntent, 0);

        // Icons follow the live state. The heart is filled only for a favorite song, the
        // play/pause icon follows the BASS channel, and the volume icon shows mute at exactly 0
        // and full at any other level.
        int lastChannelState = BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());
        int favoriteIconId = PlayFragment.currentSong == null || !PlayFragment.currentSong.isFavorite() ? R.drawable.ic_ms_heart : R.drawable.ic_ms_heart_filled;
        int playIconId = lastChannelState == BASS.BASS_ACTIVE_PAUSED || lastChannelState == BASS.BASS_ACTIVE_STOPPED ? R.drawable.ic_if_notification_play : R.drawable.ic_if_notification_pause;
        int volumeIconId = currentVolume == 0 ? R.drawable.ic_volume_0_24dp : R.drawable.ic_volume_3_24dp;
        String title = PlayFragment.currentSong != null ? PlayFragment.currentSong.artist : PlayFragment.currentTitle;
        String subtitle = PlayFragment.currentSong != null ? PlayFragment.currentSong.title : PlayFragment.currentSubtitle;
        Bitmap artwork = PlayFragment.currentCover != null ? PlayFragment.currentCover : PlayFragment.defaultLogo;

        // The channel id "400" matches the channel registered in createNotificationChannel.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "400")
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.ic_music_note_white_24dp)
                .setColor(toolbarColor)
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setContentText(subtitle)
                .setLargeIcon(artwork);

        int count = 0;
        // Favorite appears only in audio mode (no track player) when favorites are enabled.
        if (PlayerHolder.player == null && RadioTelveniaApplication.getAppConfig().isFavoritesEnabled()) {
            mBuilder.addAction(favoriteIconId, "favor", pendingFavoriteIntent);
            count++;
        }

        // A single play button appears only in audio mode with at most one channel. A track player
        // or several channels get previous, play and next.
        if (PlayerHolder.player == null && RadioTelveniaApplication.getAppConfig().getChannels().size() <= 1) {
            mBuilder.addAction(playIconId, "play", pendingPlayIntent);
        } else {
            mBuilder.addAction(R.drawable.ic_skip_previous_32dp, "prev", pendingPrevIntent)
                    .addAction(playIconId, "play", pendingPlayIntent)
                    .addAction(R.drawable.ic_skip_next_32dp, "next", pendingNextIntent);
            count += 1;
        }

        // The volume button is added only in audio mode.
        if (PlayerHolder.player == null) {
            mBuilder.addAction(volumeIconId, "vol", pendingVolumeIntent);
        }

        // The media style, which links the notification to the session and picks the compact-view
        // action, is applied only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // count holds the position of the play action among the actions added above, so it
            // follows the play button. With favourites shown and a single play button: favor 0,
            // play 1, count 1. With favourites and prev/play/next: favor 0, prev 1, play 2, count
            // 2. Without favourites: 0 for play alone, 1 for the trio.
            final android.support.v4.media.app.NotificationCompat.MediaStyle mediaStyle = new android.support.v4.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(count)
                    .setMediaSession(mediaSession.getSessionToken());
            mBuilder.setStyle(mediaStyle);
        }

        // Build the notification
        Notification notify = mBuilder.build();

        // Clears default sound, vibration and lights, so each update of the notification is
        // silent.
        notify.defaults = 0;

        return notify;
    }

    /**
     * Starts a background loop that drives the stereo level bars. After a 100 ms delay it takes
     * meterLock, or returns if another loop holds it. It waits up to 20 × 250 ms = 5 s for the
     * stream to play, then samples every 100 ms and stops when playback ends or stopMeterThread is
     * called.
     */
    @Override
    public void startMeterThread() {
        if (!isMeterEnabled()) {
            return;
        }

        meterStopped = false;
        Runnable meterRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.e(TAG, e.toString());
                }

                if (!meterLock.tryLock()) {
                    return;
                }
                try {
                    final int channelMeteringTry = 20;
                    int i = 0;
                    while (true) {
                        if (i >= channelMeteringTry) {
                            break;
                        }
                        if (BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle()) != BASS.BASS_ACTIVE_PLAYING) {
                            try {
                                Thread.sleep(250);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }
                        } else {
                            break;
                        }
                        i++;
                    }

                    // The handle is captured once, so this loop keeps metering the same stream
                    // even if the player switches streams.
                    int streamHandle = PlayFragment.getStreamHandle();

                    // Find the progress bar view
                    leftMeterBar = findViewById(R.id.db_level_progress_bar_left);
                    leftMeterBar.setMax(1000);
                    rightMeterBar = findViewById(R.id.db_level_progress_bar_right);
                    rightMeterBar.setMax(1000);
                    double counter = 0;
                    while (true) {
                        // Check every 100ms (10 frames/sec)
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            Log.e(TAG, e.toString());
                        }
                        float[] levels = new float[2];
                        // Reads a 0.02 s stereo level window, giving values from 0 to 1.
                        // Multiplying by 1000 fits the bars' maximum, so a level of 0.5 becomes
                        // progress 500.
                        BASS.BASS_ChannelGetLevelEx(streamHandle, levels, 0.02f, BASS.BASS_LEVEL_STEREO);
                        leftMeterBar.setProgress((int) (levels[0] * 1000));
                        rightMeterBar.setProgress((int) (levels[1] * 1000));

                        counter += 1;

                        // Check whether the stream is still playing every 5 iterations
                        if (counter % 5 == 0) {
                            // Checked every fifth sample, about every 500 ms. If the stream never
                            // started during the 5 s wait, the loop exits at this first check.
                            if (BASS.BASS_ChannelIsActive(streamHandle) != BASS.BASS_ACTIVE_PLAYING || meterStopped) {
                                break;
                            }
                        }
                    }
                    // Bars are zeroed on exit so no stale level stays on screen.
                    leftMeterBar.setProgress(0);
                    rightMeterBar.setProgress(0);
                } finally {
                    meterLock.unlock();
                }
            }
        };

        new Thread(meterRunnable).start();
    }

    @Override
    public void stopMeterThread() {
        // The running loop notices this at its next five-sample check, up to about 500 ms later.
        meterStopped = true;
    }

    /** Starts the banner turnover */
    public void startBannerTurnover() {
        // Nothing starts without banner items. Tablets are locked to portrait, as initAdMob does
        // for ads.
        if (!hasBannerItems("startBannerTurnover")) {
            return;
        }

        if (isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // A tap opens bannerLink, the link of the image currently shown, which may still be the
        // previous one while a new image loads.
        final AppCompatImageView bannerView = findViewById(R.id.banner_imageview);
        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink(bannerLink);
            }
        });
        bannerView.getLayoutParams().height = bannerHeight;

        final Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                // The displayed image and its link are switched together. A failed load keeps both
                // the previous image and the previous link.
                bannerView.setImageBitmap(bitmap);
                bannerLink = bannerPendingLink;
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                // Nothing to do here
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                // Nothing to do here
            }
        };

        // Showing the banner shrinks the room left for the player logo, so phones reset the logo
        // size.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bannerView.setVisibility(View.VISIBLE);
                if (!isTablet()) {
                    PlayFragment playFragment = (PlayFragment)getFragmentAt(playerTabIndex);
                    if (playFragment != null) {
                        playFragment.resetLogoSize();
                    }
                }
            }
        });

        // Duration in seconds used for items whose own duration is 0.
        final Integer defaultDuration = RadioTelveniaApplication.getAppConfig().getBannerDuration();
        Runnable bannerRunnable = new Runnable() {
            @Override
            public void run() {
                // Only one rotation thread runs at a time, because a second caller fails tryLock
                // and returns.
                if (!bannerLock.tryLock()) {
                    return;
                }
                try {
                    // Cycles through the items until the activity is destroyed. Each item's image
                    // load is posted to the UI thread, and the thread sleeps for the item's
                    // duration.
                    while (!isDestroyed()) {
                        for (int i = 0; i < bannerItems.size() && !isDestroyed(); i++) {
                            final int itemIndex = i;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    bannerPendingLink = bannerItems.get(itemIndex).link;
                                    Picasso.with(MainActivity.this)
                                            .load(bannerItems.get(itemIndex).imageUrl)
                                            .into(target);
                                }
                            });
                            // Durations are in seconds. An item duration of 0 with a default of 10
                            // gives 10 × 1000 = 10000 ms before the next item.
                            int duration = bannerItems.get(i).duration != 0 ? bannerItems.get(i).duration : defaultDuration;
                            try {
                                Thread.sleep(duration * 1000);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }
                        }
                        // With one item the image is loaded once and the thread ends. With
                        // several, the rotation repeats until the activity is destroyed.
                        if (bannerItems.size() <= 1) {
                            break;
                        }
                    }
                } finally {
                    bannerLock.unlock();
                }
            }
        };

        new Thread(bannerRunnable).start();
    }

    /**
     * Returns true if the version has only the player view
     * @return True if the version has only the player view
     */
    public static Boolean isBasicVersion() {
        // The five version checks compare getAppVersionType's result with a fixed name. With no
        // configuration the type is empty, so all five return false.
        return getAppVersionType().equals("basic");
    }

    /**
     * Returns true if the version has only the player view and the menu tab
     * @return True if the version has only the player view and the menu tab
     */
    public static Boolean isMenuVersion() {
        return getAppVersionType().equals("menu");
    }

    /**
     * Returns true if the version has only the player view, menu and the chart tabs
     * @return True if the version has only the player view, menu and the chart tabs
     */
    public static Boolean isChartVersion() {
        return getAppVersionType().equals("chart");
    }

    /**
     * Returns true if the version has only the player view, and only the media tab
     * @return True if the version has only the player view, and only the media tab
     */
    public static Boolean isMediaVersion() {
        return getAppVersionType().equals("media");
    }

    /**
     * Returns true if the version has only the player view, menu and the media tab
     * @return True if the version has only the player view, menu and the media tab
     */
    public static Boolean isMenuMediaVersion() {
        return getAppVersionType().equals("menu_3nd_media");
    }

    /**
     * Get the application version
     * @return basic/menu/menu_3nd_media/chart/media/pro
     */
    public static String getAppVersionType() {
        // Derives the layout from which configuration sections exist. Any menu section counts as a
        // menu tab. Menu, chart and media give "pro", and menu with media gives "menu_3nd_media".
        // Combinations without a listed rule, such as chart without menu, become "basic". A null
        // configuration returns the empty string.
        AppConfig config = RadioTelveniaApplication.getAppConfig();
        String type = "";
        if (config != null) {
            // Log each version single parameter used to get the final version
            Boolean menuTab = (config.getMenuConfig() != null || config.getMenuLinks() != null || config.getMenuPages() != null || config.getMenuFeeds() != null || config.getMenuExtras() != null);
            Boolean chartTab = config.getChartConfig() != null;
            Boolean mediaTab = config.getMediaConfig() != null;
            Log.d(TAG, "getAppVersionType tabs: menuTab " + menuTab + ", chartTab " + chartTab + ", mediaTab " + mediaTab);
            if (menuTab && chartTab && mediaTab) {
                type = "pro";
            } else if (menuTab && chartTab && !mediaTab) {
                type = "chart";
            } else if (menuTab && !chartTab && !mediaTab) {
                type = "menu";
            } else if (!menuTab && !chartTab && mediaTab) {
                type = "media";
            } else if (menuTab && !chartTab && mediaTab) {
                type = "menu_3nd_media";
            } else {
                type = "basic";
            }
            Log.d(TAG, "getAppVersionType " + type);
        }
        return type;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are taken over. The new level is the current stream volume plus or minus
        // one. Away from the player tab, the play bar seek bar is set and its panel kept open. On
        // the player tab, the player's own seek bar and panel are used when present. Setting the
        // seek bar's progress writes the stream volume through its listener.
        AppCompatSeekBar seekBar = findViewById(R.id.play_volume_seek_bar);
        int volume;
        Fragment fragment;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                volume = Objects.requireNonNull(audioManager).getStreamVolume(AudioManager.STREAM_MUSIC) + 1;
                currentVolume = volume;
                if (tabLayout.getSelectedTabPosition() != playerTabIndex) {
                    volumeSeekBar.setProgress(volume);
                    showVolumeBar(false);
                    // Refresh volume icon regardless
                    ((PlayFragment) getFragmentAt(playerTabIndex)).refreshVideoVolumeIcon();
                } else {
                    if (seekBar != null) {
                        seekBar.setProgress(volume);
                        fragment = getCurrentFragment();
                        if (fragment instanceof PlayFragment) {
                            ((PlayFragment) fragment).showVolumeBar(false);
                        }
                    }
                    // Refresh volume icon regardless
                    ((PlayFragment) getFragmentAt(playerTabIndex)).refreshVideoVolumeIcon();
                }
                // Consumed: the seek bar has set the volume, so the system must not step it again.
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                volume = Objects.requireNonNull(audioManager).getStreamVolume(AudioManager.STREAM_MUSIC) - 1;
                currentVolume = volume;
                if (tabLayout.getSelectedTabPosition() != playerTabIndex) {
                    volumeSeekBar.setProgress(volume);
                    showVolumeBar(false);
                    // Refresh volume icon regardless
                    ((PlayFragment) getFragmentAt(playerTabIndex)).refreshVideoVolumeIcon();
                } else {
                    if (seekBar != null) {
                        seekBar.setProgress(volume);
                        fragment = getCurrentFragment();
                        if (fragment instanceof PlayFragment) {
                            ((PlayFragment) fragment).showVolumeBar(false);
                        }
                    }
                    // Refresh volume icon regardless
                    ((PlayFragment) getFragmentAt(playerTabIndex)).refreshVideoVolumeIcon();
                }
                return true;
            case KeyEvent.KEYCODE_BACK:
                // Back runs the in-app navigation on key press. The call then falls through to the
                // superclass handler.
                navigateBack();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Returns false without calling super, so long presses get no default handling here.
        return false;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        // Returns false without calling super, so repeated key events get no default handling.
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Returns false without calling super, so the default back handling on key release never
        // runs, and back acts only once, through onKeyDown.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The meter loop is stopped while the activity is in the background.
        paused = true;
        stopMeterThread();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // Restarts metering on resume. If the previous loop has not stopped yet, startMeterThread
        // clears the stop flag so that loop keeps running, and the new thread's tryLock fails and
        // returns.
        startMeterThread();
    }

    @Override
    protected void onDestroy() {
        // The session holds the activity that built it, so it goes with it.
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The superclass has already written fragment state into the bundle. Clearing it means a
        // recreated activity builds fresh pager fragments instead of restoring the old ones.
        outState.clear();
    }

    @Override
    public Boolean isPaused() {
        // Reflects the latest onPause or onResume call.
        return paused;
    }

    @Override
    public void refreshFavoriteFragment() {
        // Finds the favorites fragment by its tag in the activity's fragment manager and refreshes
        // it if found.
        FavoritesFragment favoritesFragment = (FavoritesFragment) getSupportFragmentManager().findFragmentByTag(FavoritesFragment.TAG);
        if (favoritesFragment != null) {
            favoritesFragment.refresh();
        }
    }

    @Override
    public ViewPager getViewPager() {
        return viewPager;
    }

    public Fragment getCurrentFragment() {
        return ((SectionsPagerAdapter) pagerAdapter).getCurrentFragment();
    }

    public void onFavoriteRecordLongClick(View view) {
        // Switches the favorites fragment into selection mode. The lookup is by tag in the
        // activity's fragment manager.
        FavoritesFragment favoritesFragment = (FavoritesFragment) getSupportFragmentManager().findFragmentByTag(FavoritesFragment.TAG);
        favoritesFragment.setSelectionMode(true);
    }

    /**
     * Builds one fragment per pager position from the static tab indices, and records the page the
     * pager treats as primary.
     */
    class SectionsPagerAdapter extends FragmentPagerAdapter {
        private Fragment currentFragment;

        SectionsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * The tabs show icons only
         * @param position The tab position
         * @return an empty title
         */
        @Override
        public CharSequence getPageTitle(int position) {
            // The tabs show icons only, set by updateTabIcons, so every title is empty.
            return "";
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE for every object applies to all pages when
            // notifyDataSetChanged() is called in refreshTabs.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions are matched against the tab indices. Absent tabs have index -1, which no
            // position equals.
            if (position == menuTabIndex) {
                return MenuListFragment.newInstance();
            } else if (position == mediaTabIndex) {
                return MediaListFragment.newInstance();
            } else if (position == playerTabIndex) {
                return PlayFragment.newInstance();
            } else if (position == chartTabIndex) {
                return ChartListFragment.newInstance();
            } else if (position == settingsTabIndex) {
                return PlaylistFragment.newInstance();
            } else {
                // Any position that matches no tab index gets a placeholder labeled position + 1.
                return PlaceholderFragment.newInstance(position + 1);
            }
        }

        @Override
        public int getCount() {
            // Settings is always the last tab, so one more than its index gives the tab count: 5
            // for the full layout and 2 for the basic one.
            return settingsTabIndex + 1;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The pager calls this whenever its primary page changes. The field is null until the
            // first call, so getCurrentFragment can return null before the pager has laid out.
            if (getCurrentFragment() != object) {
                currentFragment = (Fragment) object;
            }
            super.setPrimaryItem(container, position, object);
        }

        Fragment getCurrentFragment() {
            return currentFragment;
        }
    }

    /**
     * Simple page showing a formatted section number. The adapter uses it for positions that match
     * no tab.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * Tag string built from the activity's simple name and the nested class name.
         */
        public static final String FRAGMENT_TAG = MainActivity.class.getSimpleName() + "$PlaceholderFragment";
        private static final String ARG_SECTION_NUMBER = "section_number";

        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.place_holder_fragment_main, container, false);
            final TextView textView = rootView.findViewById(R.id.section_label);
            Bundle bundle = getArguments();
            if (bundle != null) {
                // The text is left empty if the fragment was created without arguments.
                textView.setText(getString(R.string.section_format, bundle.getInt(ARG_SECTION_NUMBER)));
            }
            return rootView;
        }
    }
}
