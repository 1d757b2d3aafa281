/*
 * Checks sharing from the player. With nothing playing, the station name and app page link are
 * shared. With a song, the shared text is a short link whose redirect leads to the song's share
 * page. The shortener's answer handler is also fed directly: it shares a returned link and starts
 * nothing on an error. shared() reads the text from inside the chooser intent, waiting because the
 * song link arrives asynchronously.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.android.volley.Response;
import com.telvenia.radiospazioblu.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.model.ContentItem;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The station is shared with its link, a song as a short link that leads to its share page */
public class ShareTest extends AppTestBase {

    @Test
    public void sharesStationThenSongShortLink() throws Exception {
        // Autoplay is stored as off before launch, so the first share happens with no song and
        // shares the station.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.sp_key_settings_autoplay), false).commit();
        launch();
        activity.findViewById(R.id.play_share_button).performClick();
        assertEquals(activity.getString(R.string.share_msg_1) + " Telvenia Live\nhttp://127.0.0.1:18765/pages/app.html", shared());
        activity.findViewById(R.id.play_play_pause_button).performClick();
        assertTrue(waitFor(() -> PlayFragment.currentSong != null, 15000));
        ContentItem song = PlayFragment.currentSong;
        activity.findViewById(R.id.play_share_button).performClick();
        // The shared text is the short link itself. Following it by hand, without redirects, shows
        // the 302 to the share page with id 400 and the song's title, artist and cover
        // URL-encoded.
        HttpURLConnection link = (HttpURLConnection) new URL(shared()).openConnection();
        link.setInstanceFollowRedirects(false);
        assertEquals(302, link.getResponseCode());
        assertEquals("http://127.0.0.1:18765/share?id=400&title=" + URLEncoder.encode(song.title, "UTF-8") + "&artist="
                + URLEncoder.encode(song.artist, "UTF-8") + "&cover=" + URLEncoder.encode(song.coverUrl, "UTF-8"), link.getHeaderField("Location"));
    }

    @Test
    public void shortenerAnswerGivesLinkOrNothing() {
        launch();
        // Takes the player's private Volley listener by reflection and calls it with sample
        // answers.
        Response.Listener<String> answer = ReflectionHelpers.getField(player(), "shareResponse");
        answer.onResponse("{\"shortUrl\":\"http:\\/\\/127.0.0.1:18765\\/s\\/7\"}");
        assertEquals("http://127.0.0.1:18765/s/7", shared());
        answer.onResponse("{\"error\":400}");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Waits for the chooser and returns the text of the intent wrapped inside it; the one-element
     * array lets the lambda keep the intent it found.
     */
    private String shared() {
        Intent[] chooser = new Intent[1];
        assertTrue(waitFor(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null, 8000));
        return ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }
}
