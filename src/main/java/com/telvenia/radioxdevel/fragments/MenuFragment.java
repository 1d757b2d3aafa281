/*
 * Menu list that joins four config sections into one list and sends the "Podcast" entry to a
 * ChannelListFragment of the config's feeds. That list replaces this one inside the menu tab's
 * container, so back returns here.
 */
package com.telvenia.radioxdevel.fragments;

import android.view.View;
import android.widget.AdapterView;

import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.model.ContentItem;
import com.telvenia.radiospazioblu.R;

import java.util.ArrayList;
import java.util.Arrays;

/** The menu tab's root list: menu config, links, pages and extras; a podcast entry opens the podcasts */
public class MenuFragment extends ChartListFragment {
    public static MenuFragment newInstance() {
        return new MenuFragment();
    }

    @Override
    ArrayList<ContentItem> loadItems() {
        AppConfig config = RadioTelveniaApplication.getAppConfig();
        ArrayList<ContentItem> all = new ArrayList<>();
        // Order fixes row order: config entries first, extras last; missing sections are skipped.
        for (ArrayList<ContentItem> section : Arrays.asList(config.getMenuConfig(), config.getMenuLinks(),
                config.getMenuPages(), config.getMenuExtras())) {
            if (section != null) {
                all.addAll(section);
            }
        }
        return all;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if ("Podcast".equals(items.get(position).type)) {
            // This fragment sits in the menu tab's child manager, so getFragmentManager swaps
            // within menu_wrapper_anchor, and the back-stack entry lets back return to the menu.
            getFragmentManager().beginTransaction()
                    .replace(R.id.menu_wrapper_anchor, ChannelListFragment.newInstance(
                            RadioTelveniaApplication.getAppConfig().getMenuFeeds()), ChannelListFragment.TAG)
                    .addToBackStack(ChannelListFragment.TAG).commit();
        } else {
            super.onItemClick(parent, view, position, id);
        }
    }
}
