/*
 * Shows the configured radio name, description and default logo in the shared content layout.
 */
package com.telvenia.radioxdevel.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radiospazioblu.R;

/** The station's name, description and logo */
public class InfoFragment extends Fragment {
    public static InfoFragment newInstance() {
        return new InfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppConfig config = RadioTelveniaApplication.getAppConfig();
        View view = ContentFragment.inflateContent(inflater, container, config.getRadioName(), config.getRadioDescription());
        ((ImageView) view.findViewById(R.id.content_image)).setImageBitmap(config.getDefaultLogo());
        return view;
    }
}
