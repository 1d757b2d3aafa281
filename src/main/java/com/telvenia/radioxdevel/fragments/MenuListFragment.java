/*
 * Menu tab container that hosts MenuFragment as the root of its own child fragment stack. Its
 * static createTab serves both this tab and the media tab.
 */
package com.telvenia.radioxdevel.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvenia.radiospazioblu.R;

/** The menu tab: a container whose stack starts with MenuFragment */
public class MenuListFragment extends Fragment {
    public static MenuListFragment newInstance() {
        return new MenuListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createTab(this, inflater, container, R.layout.fragment_menu_list, R.id.menu_wrapper_anchor, MenuFragment.newInstance());
    }

    /** Inflates a tab's layout; the first time, adds the root list to the anchor as one back-stack entry */
    static View createTab(Fragment tab, LayoutInflater inflater, ViewGroup container, int layout, int anchor, Fragment root) {
        View view = inflater.inflate(layout, container, false);
        FragmentManager manager = tab.getChildFragmentManager();
        // The child manager keeps its fragments when the view is recreated, so the root is added
        // only when the anchor is empty.
        if (manager.findFragmentById(anchor) == null) {
            // The root is itself a back-stack entry, so popping the stack all the way down removes
            // it as well.
            manager.beginTransaction().add(anchor, root).addToBackStack(null).commit();
        }
        return view;
    }
}
