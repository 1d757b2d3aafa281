/*
 * Builds the page for a single item from its serialized argument: title and artist text, then an
 * image loaded by Picasso when the item has a usable URL. The static inflateContent is shared with
 * InfoFragment, so both pages use the same layout and text colours.
 */
package com.telvenia.radioxdevel.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.model.ContentItem;
import com.telvenia.radiospazioblu.R;

/** Shows an item: title, artist line and image */
public class ContentFragment extends Fragment {
    private static final String ARG_ITEM = "item";

    /** isNews is accepted from the callers; items show the same either way */
    public static ContentFragment newInstance(ContentItem item, Boolean isNews) {
        ContentFragment fragment = new ContentFragment();
        Bundle args = new Bundle();
        // Only the item is stored; isNews is not kept.
        args.putSerializable(ARG_ITEM, item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ContentItem item = (ContentItem) getArguments().getSerializable(ARG_ITEM);
        View view = inflateContent(inflater, container, item.title, item.artist);
        // imageUrl wins; coverUrl is the fallback, and with neither usable the image view stays
        // empty.
        String url = usable(item.imageUrl) ? item.imageUrl : item.coverUrl;
        if (usable(url)) {
            Picasso.with(getContext()).load(url).into((ImageView) view.findViewById(R.id.content_image));
        }
        return view;
    }

    private static boolean usable(String url) {
        // The text "null" counts as absent, since org.json's optString returns "null" for a JSON
        // null value.
        return url != null && !url.isEmpty() && !url.equals("null");
    }

    /** Inflates the content layout with its title and text */
    static View inflateContent(LayoutInflater inflater, ViewGroup container, String title, String text) {
        View view = inflater.inflate(R.layout.fragment_content, container, false);
        ((TextView) view.findViewById(R.id.content_title)).setText(title);
        ((TextView) view.findViewById(R.id.content_artist)).setText(text);
        // Both text views take the theme's primary text colour.
        for (int id : new int[]{R.id.content_title, R.id.content_artist}) {
            ((TextView) view.findViewById(id)).setTextColor(MainActivity.primaryTextColor);
        }
        return view;
    }
}
