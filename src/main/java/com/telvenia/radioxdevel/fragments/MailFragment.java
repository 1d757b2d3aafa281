/*
 * Form for a subject and message that hands both to an email app, addressed to the "mail" value in
 * the config.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radiospazioblu.R;

/** A message to the station's address, sent through the mail app */
public class MailFragment extends Fragment {
    public static MailFragment newInstance() {
        return new MailFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mail, container, false);
        final EditText subject = view.findViewById(R.id.mail_subject);
        final EditText message = view.findViewById(R.id.mail_message);
        subject.setTextColor(MainActivity.primaryTextColor);
        message.setTextColor(MainActivity.primaryTextColor);
        view.findViewById(R.id.mail_send).setOnClickListener(v -> {
            // ACTION_SENDTO with a mailto URI limits the chooser to email apps; the subject and
            // text are read at the moment of the press.
            Intent intent = new Intent(Intent.ACTION_SENDTO,
                    Uri.parse("mailto:" + RadioTelveniaApplication.getAppConfig().getMailAddress()));
            intent.putExtra(Intent.EXTRA_SUBJECT, subject.getText().toString());
            intent.putExtra(Intent.EXTRA_TEXT, message.getText().toString());
            startActivity(intent);
        });
        return view;
    }
}
