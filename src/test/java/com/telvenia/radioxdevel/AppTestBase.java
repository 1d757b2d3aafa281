package com.telvenia.radioxdevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.fragments.PlayerHolder;
import com.un4seen.bass.BASS;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stationstub.StationServer;

/** Starts the stub station server and launches MainActivity as the app starts */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @BeforeClass
    public static void startServer() {
        try {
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
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @After
    public void closeActivity() {
        Picasso picasso = Picasso.with(RuntimeEnvironment.getApplication());
        Map<Object, ?> loading = ReflectionHelpers.getField(picasso, "targetToAction");
        for (Object target : new ArrayList<>(loading.keySet())) {
            if (target instanceof Target) {
                picasso.cancelRequest((Target) target);
            }
        }
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        BASS.BASS_Free();
    }

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(300);
        return activity;
    }

    protected PlayFragment player() {
        return (PlayFragment) activity.getFragmentAt(MainActivity.playerTabIndex);
    }

    /** Lets the main looper and real threads run for about ms milliseconds */
    protected void idle(long ms) {
        waitFor(() -> false, ms);
    }

    /** Runs the main looper, advancing its clock with real time, until the condition holds */
    protected boolean waitFor(BooleanSupplier condition, long ms) {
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

    /** Does what the system does with a started service: creates it and hands it the intent */
    @SuppressWarnings("unchecked")
    protected void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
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
        return BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());
    }
}
