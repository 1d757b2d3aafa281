/*
 * Settings tab: two switches kept in step with their shared preferences, and a favourites button
 * shown only when the config enables favourites. The meter switch also starts or stops the meter
 * thread through the activity, and scrollToItem lets the activity bring a row into view.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.MainCallbacks;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radiospazioblu.R;

/** The settings tab: autoplay and meter switches and the way to the favourites */
public class PlaylistFragment extends Fragment {
    private ScrollView scrollView;

    public static PlaylistFragment newInstance() {
        return new PlaylistFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playlist, container, false);
        scrollView = view.findViewById(R.id.settings_scroll);
        // The last argument marks the meter switch, whose changes also start or stop the meter
        // thread.
        bindSwitch(view.findViewById(R.id.autoplay_switch), R.string.sp_key_settings_autoplay, false);
        bindSwitch(view.findViewById(R.id.meter_switch), R.string.sp_key_settings_meter, true);
        View favorites = view.findViewById(R.id.favorites_button);
        favorites.setVisibility(RadioTelveniaApplication.getAppConfig().isFavoritesEnabled() ? View.VISIBLE : View.GONE);
        // The favourites list is shown through the activity rather than inside this tab.
        favorites.setOnClickListener(v -> ((MainCallbacks) getActivity()).showFragment(FavoritesFragment.newInstance()));
        return view;
    }

    /** Keeps a switch and its preference (default on) in step; the meter one also starts or stops the meter */
    private void bindSwitch(SwitchCompat switchView, int keyId, final boolean meter) {
        switchView.setTextColor(MainActivity.primaryTextColor);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        final String key = getString(keyId);
        // An unset key reads as on, matching a fresh install.
        switchView.setChecked(preferences.getBoolean(key, true));
        switchView.setOnCheckedChangeListener((button, checked) -> {
            // apply() writes asynchronously, but later reads in this process already see the new
            // value.
            preferences.edit().putBoolean(key, checked).apply();
            if (meter) {
                MainCallbacks callbacks = (MainCallbacks) getActivity();
                if (checked) {
                    callbacks.startMeterThread();
                } else {
                    callbacks.stopMeterThread();
                }
            }
        });
    }

    /** Scrolls to the given row of the settings */
    public void scrollToItem(int position) {
        // position indexes the direct children of the scroll view's single child; for example 0
        // scrolls back to the top row.
        scrollView.smoothScrollTo(0, ((ViewGroup) scrollView.getChildAt(0)).getChildAt(position).getTop());
    }
}
