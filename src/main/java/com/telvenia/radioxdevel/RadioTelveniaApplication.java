/*
 * Application object that loads the shipped config.json into a static AppConfig at start and keeps
 * one lazily made Volley queue for GET requests. Other classes reach the config, the application
 * context and the network helpers through its static methods, which work only after onCreate has
 * set the instance.
 */
package com.telvenia.radioxdevel;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.telvenia.radioxdevel.model.AppConfig;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Holds process-wide statics: the parsed config, the running instance and the request queue.
 */
public class RadioTelveniaApplication extends Application {
    private static AppConfig appConfig;
    private static RadioTelveniaApplication instance;
    private static RequestQueue requestQueue;

    /** Reads the shipped config; the config stays null when it is missing or unreadable */
    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so getContext works for anything that runs after onCreate.
        instance = this;
        try (InputStream in = getAssets().open("config.json")) {
            // The "\\A" delimiter makes the whole stream one token; an empty file throws
            // NoSuchElementException, which the catch turns into a null config.
            String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            appConfig = new AppConfig(this, new JSONObject(text));
        } catch (Exception e) {
            Log.e("RadioTelveniaApplication", e.toString());
            appConfig = null;
        }
    }

    public static AppConfig getAppConfig() {
        return appConfig;
    }

    /** The application context */
    public static Context getContext() {
        return instance.getApplicationContext();
    }

    /** The one Volley queue, made on first use */
    private static RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getContext());
        }
        return requestQueue;
    }

    /**
     * A GET with no body; Volley delivers the parsed object or the error to the listeners on the
     * main thread.
     */
    public static void requestJson(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        getRequestQueue().add(new JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener));
    }

    public static void requestString(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        getRequestQueue().add(new StringRequest(Request.Method.GET, url, listener, errorListener));
    }
}
