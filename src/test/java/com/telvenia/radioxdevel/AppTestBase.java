/*
 * Base class for the Robolectric app tests. Before each class it starts the local station server
 * on port 18765, and before each test it resets the static player state. After each test it tears
 * down the activity and the process-wide singletons. Tests call installConfig when they need a
 * changed config, then launch, then drive the looper with idle or waitFor. waitFor also plays the
 * system's part in starting and stopping services, so the services the app starts really run
 * during the wait.
 */
package com.telvenia.radioxdevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.fragments.PlayerHolder;
import com.un4seen.bass.BASS;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.function.Consumer;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import stationstub.StationServer;

/** Starts the stub station server and launches MainActivity as the app starts */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @BeforeClass
    public static void startServer() {
        try {
            // 18765 matches the port in the URLs the tests expect, such as the banner links.
            StationServer.start(18765);
        } catch (Exception alreadyRunning) {
            // a server of an earlier test class is serving
        }
    }

    @Before
    public void resetStatics() {
        PlayFragment.serviceRunning = false;
        PlayFragment.starting = false;
        PlayFragment.currentSong = null;
        PlayFragment.currentCover = null;
        PlayFragment.currentTitle = "";
        PlayFragment.setVideoEnabled(false);
        PlayerHolder.podcastList = null;
        PlayerHolder.podcastIndex = null;
        PlayerHolder.currentPodcast = null;
        PlayVideoActivity.setVideoMode(null);
        ReflectionHelpers.setStaticField(MainActivity.class, "mediaSession", null);
    }

    @After
    public void closeActivity() {
        // Skips a test that never launched, and one that destroyed its activity itself, as
        // BannerTest does.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // Frees the BASS audio library so the next test starts it afresh, with no stream left
        // playing.
        BASS.BASS_Free();
        // a new process would start without this test's receivers, image loads and requests
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Picasso picasso = ReflectionHelpers.getStaticField(Picasso.class, "singleton");
        if (picasso != null) {
            // Cancels every pending image load, so that no callback from this test lands in the
            // next test's views.
            Map<Object, ?> loads = ReflectionHelpers.getField(picasso, "targetToAction");
            for (Object target : new ArrayList<>(loads.keySet())) {
                picasso.cancelRequest((Target) target);
            }
            ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        }
        RequestQueue queue = ReflectionHelpers.getStaticField(RadioTelveniaApplication.class, "requestQueue");
        if (queue != null) {
            // Stops the Volley queue's threads before dropping it, so the next launch builds a
            // fresh queue.
            queue.stop();
            ReflectionHelpers.setStaticField(RadioTelveniaApplication.class, "requestQueue", null);
        }
    }

    /** Installs the shipped config as edited by the test, as the application would have loaded it */
    protected static void installConfig(Consumer<JSONObject> edit) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (InputStream in = context.getAssets().open("config.json")) {
            // The "\\A" delimiter makes the Scanner return the whole stream as one token, which is
            // the full file text.
            JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            edit.accept(json);
            setConfig(new AppConfig(context, json));
        }
    }

    protected static void setConfig(AppConfig config) {
        ReflectionHelpers.setStaticField(RadioTelveniaApplication.class, "appConfig", config);
    }

    protected MainActivity launch() {
        // setup() drives the activity through create, start and resume. The short idle then lets
        // the first posted work and network replies arrive.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(300);
        return activity;
    }

    /** Hands a media button press to the app's media session, as the system does */
    protected void mediaButton(int keyCode) {
        MediaSessionCompat session = ReflectionHelpers.getStaticField(MainActivity.class, "mediaSession");
        // Goes through two private "mCallback" fields to reach the platform MediaSession callback,
        // so the press takes the same path as one from the system.
        MediaSession.Callback callback = ReflectionHelpers.getField(ReflectionHelpers.getField(session.getMediaSession(), "mCallback"), "mCallback");
        // Only a key-down event is sent.
        callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
    }

    protected PlayFragment player() {
        return (PlayFragment) activity.getFragmentAt(MainActivity.playerTabIndex);
    }

    /** Lets the main looper and real threads run for about ms milliseconds */
    protected void idle(long ms) {
        // A condition that never holds makes waitFor run its full time.
        waitFor(() -> false, ms);
    }

    /** Runs the main looper, advancing its clock with real time, until the condition holds */
    protected boolean waitFor(BooleanSupplier condition, long ms) {
        // Each round moves the looper clock 50 ms and sleeps 50 ms of real time, so background
        // threads and the server keep up with the looper. With ms 300 there are 6 rounds, and the
        // condition is checked once more at the end.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            runStartedServices();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return condition.getAsBoolean();
    }

    /** Does what the system does with a stopped service (destroys it) and a started one (creates it and hands it the intent) */
    @SuppressWarnings("unchecked")
    protected void runStartedServices() {
        Intent intent;
        // Stops are handled before starts. A service stopped and started again in the same round
        // is therefore destroyed first and then built anew.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // Each started intent builds a fresh controller, runs onCreate and onStartCommand
                // with flags 0 and start id 1, and files it by class name so a later stop can find
                // it.
                services.put(type.getName(), Robolectric.buildService(type, intent).create().startCommand(0, 1));
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected int state() {
        // Returns a BASS state such as BASS_ACTIVE_PLAYING for the player's current stream handle.
        return BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());
    }
}
