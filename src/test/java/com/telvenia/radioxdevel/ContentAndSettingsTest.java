/*
 * Drives the app through Robolectric to check three things: the logo, menu, media and chart lists
 * open in-app pages or outside links; the config's theme colours reach a page, a list row, its
 * divider and a settings text; and the settings switches are stored and change what runs.
 * Launching, installing the config, idling and reading the BASS state come from AppTestBase. Each
 * page is closed with the back button before the next tap, so the main anchor holds a single
 * overlay whenever it is looked up.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvenia.radiospazioblu.R;
import com.telvenia.radioxdevel.fragments.ContentFragment;
import com.telvenia.radioxdevel.fragments.FavoritesFragment;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.un4seen.bass.BASS;

import org.json.JSONException;
import org.junit.Test;

/** Content pages and links, settings */
public class ContentAndSettingsTest extends AppTestBase {

    /**
     * Idles first so a pending fragment transaction has committed, then returns whatever fragment
     * now sits in the main anchor, where both content pages and the favourites list are placed.
     */
    private Fragment overlay() {
        idle(300);
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_anchor_point);
    }

    /**
     * Selects the tab, then finds the fragment holding the list. On the chart tab the page itself
     * is that fragment; on the menu and media tabs the list is a child in the menu or media
     * wrapper anchor.
     */
    private void tapItem(int tab, int position) {
        ((TabLayout) activity.findViewById(R.id.tbl)).getTabAt(tab).select();
        idle(300);
        Fragment page = activity.getFragmentAt(tab);
        Fragment list = tab == MainActivity.chartTabIndex ? page : page.getChildFragmentManager().findFragmentById(
                tab == MainActivity.menuTabIndex ? R.id.menu_wrapper_anchor : R.id.media_wrapper_anchor);
        ListView view = list.getView().findViewById(R.id.item_list);
        // The position is passed as both position and row id, so tapItem(menuTabIndex, 2) clicks
        // row 2 with id 2.
        view.performItemClick(view, position, position);
        idle(300);
    }

    @Test
    public void logoMenuMediaAndChartOpenPagesAndLinks() throws Exception {
        // The colours go in before launch so the later checks compare against known values.
        // JSONException is checked, so it is rethrown unchecked from inside the lambda.
        installConfig(json -> {
            try {
                json.getJSONObject("theme").put("primaryTextColor", "#311B92").put("dividerColor", "#9E9E9E");
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        });
        launch();
        // Waits up to 10 s because the logo's page shows the current song, which exists only once
        // the stream has given a title.
        assertTrue(waitFor(() -> PlayFragment.currentSong != null, 10000));
        // the song of the tap: the stream may move on while the page opens
        String song = PlayFragment.currentSong.title;
        // The logo opens a content page titled with the song playing at the time of the tap.
        activity.findViewById(R.id.logo_radio).performClick();
        assertTrue(overlay() instanceof ContentFragment);
        assertEquals(song, text(R.id.content_title));
        activity.findViewById(R.id.back_imagebutton).performClick();

        // Menu row 1 is an in-app page, while row 2 below is a link: it opens no overlay and shows
        // up as a started activity carrying the page URL.
        tapItem(MainActivity.menuTabIndex, 1);
        assertEquals("About us", text(R.id.content_title));
        activity.findViewById(R.id.back_imagebutton).performClick();
        tapItem(MainActivity.menuTabIndex, 2);
        assertEquals(Uri.parse("http://127.0.0.1:18765/pages/site.html"), shadowOf(activity).getNextStartedActivity().getData());
        tapItem(MainActivity.mediaTabIndex, 0);
        assertEquals("Studio tour", text(R.id.content_title));
        activity.findViewById(R.id.back_imagebutton).performClick();
        // Chart row 1 opens a page that shows both the title and the artist.
        tapItem(MainActivity.chartTabIndex, 1);
        assertEquals("Paper Boats", text(R.id.content_title));
        assertEquals("Mira Sol", text(R.id.content_artist));
        // a page, a list row and its divider, and a settings text take the config's colours
        int textColor = Color.parseColor("#311B92");
        assertEquals(textColor, ((TextView) activity.findViewById(R.id.content_title)).getCurrentTextColor());
        ListView chart = activity.getFragmentAt(MainActivity.chartTabIndex).getView().findViewById(R.id.item_list);
        // Passing null as convertView makes the adapter build a fresh row, so the colour checked
        // is the one the adapter applies, not that of a row already on screen.
        assertEquals(textColor, ((TextView) chart.getAdapter().getView(1, null, chart).findViewById(android.R.id.text1)).getCurrentTextColor());
        assertEquals(Color.parseColor("#9E9E9E"), ((ColorDrawable) chart.getDivider()).getColor());
        assertEquals(textColor, ((TextView) activity.findViewById(R.id.autoplay_switch)).getCurrentTextColor());
    }

    /**
     * Turns both switches off and checks three places: the stored preference, the activity's
     * getters, and the meter, which must fall to 0 while BASS keeps playing.
     */
    @Test
    public void settingsSwitchesPersistAndTakeEffect() {
        launch();
        ProgressBar meter = activity.findViewById(R.id.db_level_progress_bar_left);
        // The meter must have moved above 0 first; otherwise a reading of 0 later would prove
        // nothing.
        assertTrue(waitFor(() -> state() == BASS.BASS_ACTIVE_PLAYING && meter.getProgress() > 0, 8000));
        ((TabLayout) activity.findViewById(R.id.tbl)).getTabAt(MainActivity.settingsTabIndex).select();
        idle(300);
        ((CompoundButton) activity.findViewById(R.id.autoplay_switch)).setChecked(false);
        ((CompoundButton) activity.findViewById(R.id.meter_switch)).setChecked(false);
        // The default passed here is true, so reading false shows that the switch wrote the key.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean(activity.getString(R.string.sp_key_settings_autoplay), true));
        assertFalse(activity.isAutoPlayEnabled());
        assertFalse(activity.isMeterEnabled());
        // the meter stops at rest while the stream plays on
        assertTrue(waitFor(() -> meter.getProgress() == 0, 3000));
        // Checks again a second later, because a meter that was still being fed would rise above 0
        // within that time.
        idle(1000);
        assertEquals(0, meter.getProgress());
        assertEquals(BASS.BASS_ACTIVE_PLAYING, state());
        // The favourites button on the settings tab opens its list as an overlay in the main
        // anchor.
        activity.findViewById(R.id.favorites_button).performClick();
        assertTrue(overlay() instanceof FavoritesFragment);
    }
}
