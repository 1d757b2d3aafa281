/*
 * Base list fragment: loadItems supplies the items, showItems binds them into a ListView with
 * title and artist rows, and onItemClick sends a link to the browser or opens other items as
 * content. The subclasses override loadItems, onItemClick, or both, and use items to map a clicked
 * position back to its item.
 */
package com.telvenia.radioxdevel.fragments;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.MainCallbacks;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.ContentItem;
import com.telvenia.radiospazioblu.R;

import java.util.ArrayList;

/** The chart tab: lists the chart items; also the base of the other item lists */
public class ChartListFragment extends Fragment implements AdapterView.OnItemClickListener {
    ListView listView;
    /**
     * Replaced on every showItems; click positions index into it, so it must be the list the
     * adapter shows.
     */
    ArrayList<ContentItem> items;

    public static ChartListFragment newInstance() {
        return new ChartListFragment();
    }

    /** The items to list */
    ArrayList<ContentItem> loadItems() {
        // May be null when the config has no "chart" list; showItems then shows an empty list.
        return RadioTelveniaApplication.getAppConfig().getChartConfig();
    }

    MainCallbacks callbacks() {
        // The host activity must implement MainCallbacks or this cast fails.
        return (MainCallbacks) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        listView = view.findViewById(R.id.item_list);
        listView.setOnItemClickListener(this);
        listView.setDivider(new ColorDrawable(MainActivity.dividerColor));
        listView.setDividerHeight(2);
        // Two-line rows by default; FavoritesFragment swaps in a check-box layout.
        showItems(android.R.layout.simple_list_item_2);
        return view;
    }

    /** Reloads the items into the list, one row (title, artist when the row has a second line) each */
    void showItems(int rowLayout) {
        items = loadItems();
        if (items == null) {
            items = new ArrayList<>();
        }
        // text1 is passed so the base adapter finds its text view; getView then overwrites the
        // text it sets with the item's title.
        listView.setAdapter(new ArrayAdapter<ContentItem>(getContext(), rowLayout, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                TextView title = row.findViewById(android.R.id.text1);
                title.setText(getItem(position).title);
                title.setTextColor(MainActivity.primaryTextColor);
                TextView artist = row.findViewById(android.R.id.text2);
                // Single-line layouts such as simple_list_item_multiple_choice have no text2, so
                // the artist line is skipped there.
                if (artist != null) {
                    artist.setText(getItem(position).artist);
                    artist.setTextColor(MainActivity.primaryTextColor);
                }
                return row;
            }
        });
    }

    /** A link opens in the browser, anything else as content */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ContentItem item = items.get(position);
        // Compared this way round so an item with a null type opens as content.
        if ("Link".equals(item.type)) {
            callbacks().openLink(item.streamUrl);
        } else {
            callbacks().openContent(item, false);
        }
    }
}
