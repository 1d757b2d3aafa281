/*
 * Keeps one process-wide orientation sensor listener and passes orientation changes, snapped to
 * right angles, to registered listeners. The sensor is enabled whenever a listener is added and
 * disabled once the last one is removed.
 */
package com.telvenia.radioxdevel.utils;

import android.view.OrientationEventListener;

import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.util.ArrayList;

/** Follows the device orientation and tells its listeners 0/90/180/270 when that changes */
public class OrientationManager {
    public interface OrientationListener {
        void onOrientationChanged(int angle);
    }

    /**
     * Created lazily without synchronisation, so getInstance is meant to be called from a single
     * thread.
     */
    private static OrientationManager instance;
    private final ArrayList<OrientationListener> listeners = new ArrayList<>();
    private final OrientationEventListener sensorListener;
    /**
     * Starts at -1 so the first known reading always notifies. The value is kept after the sensor
     * is disabled, so a later listener hears nothing until the angle actually changes.
     */
    private int angle = -1;

    private OrientationManager() {
        sensorListener = new OrientationEventListener(RadioTelveniaApplication.getContext()) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                // Rounds to the nearest quarter turn. For example, 300 gives 3.33 and rounds to 3,
                // so 270; 359 gives 3.99 and rounds to 4, and % 4 makes that 0.
                int nearest = Math.round(orientation / 90f) % 4 * 90;
                if (nearest != angle) {
                    angle = nearest;
                    // Iterates over a copy, so a listener may add or remove listeners during the
                    // callback without breaking the loop.
                    for (OrientationListener listener : new ArrayList<>(listeners)) {
                        listener.onOrientationChanged(nearest);
                    }
                }
            }
        };
    }

    public static OrientationManager getInstance() {
        if (instance == null) {
            instance = new OrientationManager();
        }
        return instance;
    }

    public void addListener(OrientationListener listener) {
        // Duplicates are ignored, so each listener is told once per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        // Enabling happens on every add, even for a listener that is already registered.
        sensorListener.enable();
    }

    public void removeListener(OrientationListener listener) {
        listeners.remove(listener);
        // Only an empty list turns the sensor off, so removing an unknown listener leaves it
        // running for the others.
        if (listeners.isEmpty()) {
            sensorListener.disable();
        }
    }
}
