package com.telvenia.radioxdevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.squareup.picasso.Picasso;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.fragments.PlayerHolder;
import com.un4seen.bass.BASS;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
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
    }

    @After
    public void closeActivity() {
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        BASS.BASS_Free();
        // a new process would start without this test's receivers, image loads and requests
        try {
            clearStatic(LocalBroadcastManager.class, "mInstance");
            Picasso picasso = (Picasso) clearStatic(Picasso.class, "singleton");
            if (picasso != null) {
                picasso.shutdown();
            }
            RequestQueue queue = (RequestQueue) clearStatic(RadioTelveniaApplication.class, "requestQueue");
            if (queue != null) {
                queue.stop();
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object clearStatic(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(null);
        field.set(null, null);
        return value;
    }

    /** Installs the shipped config as edited by the test, as the application would have loaded it */
    protected static void installConfig(Consumer<JSONObject> edit) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (InputStream in = context.getAssets().open("config.json")) {
            JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            edit.accept(json);
            setConfig(new AppConfig(context, json));
        }
    }

    protected static void setConfig(AppConfig config) throws Exception {
        Field field = RadioTelveniaApplication.class.getDeclaredField("appConfig");
        field.setAccessible(true);
        field.set(null, config);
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
