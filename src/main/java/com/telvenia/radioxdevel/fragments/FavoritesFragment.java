/*
 * Lists the stored favourites with the base list's rows, and adds a selection mode entered through
 * MainActivity on a long press. In selection mode rows switch to check boxes, clicks only check or
 * uncheck them, and the remove button deletes every checked record, then leaves the mode and
 * reloads.
 */
package com.telvenia.radioxdevel.fragments;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.model.ContentItem;
import com.telvenia.radiospazioblu.R;

import java.util.ArrayList;

/** The favourite songs; a long press enters selection mode, where checked records can be removed */
public class FavoritesFragment extends ChartListFragment {
    public static final String TAG = "FavoritesFragment";
    /**
     * Chooses the row layout in refresh and blocks the normal click.
     */
    private boolean selectionMode;
    private View removeButton;

    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    @Override
    ArrayList<ContentItem> loadItems() {
        return ContentItem.getFavorites(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        listView.setOnItemLongClickListener((parent, row, position, id) -> {
            ((MainActivity) getActivity()).onFavoriteRecordLongClick(row);
            return true;
        });
        removeButton = view.findViewById(R.id.remove_button);
        removeButton.setOnClickListener(v -> {
            // Holds positions checked in the list, matched to items by index.
            SparseBooleanArray checked = listView.getCheckedItemPositions();
            for (int i = 0; i < items.size(); i++) {
                if (checked.get(i)) {
                    items.get(i).removeFavorite(getContext());
                }
            }
            // Leaving the mode reloads the list, so removed records disappear.
            setSelectionMode(false);
        });
        return view;
    }

    /** Reloads the favourites */
    public void refresh() {
        showItems(selectionMode ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_2);
    }

    /** Shows or hides the check boxes and the remove button */
    public void setSelectionMode(Boolean on) {
        selectionMode = on;
        // Cleared before the mode changes so old checks do not carry into the next selection.
        listView.clearChoices();
        listView.setChoiceMode(on ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
        removeButton.setVisibility(on ? View.VISIBLE : View.GONE);
        refresh();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In selection mode the list's choice mode already toggles the check, so nothing is
        // opened.
        if (!selectionMode) {
            super.onItemClick(parent, view, position, id);
        }
    }
}
