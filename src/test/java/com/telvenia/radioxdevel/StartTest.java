/*
 * Launches MainActivity with the shipped configuration and checks the first screen. It prints the
 * toolbar title, each tab's icon and fragment, and the play bar and player labels before and after
 * autoplay finds a cover, then asserts the tab count, the selected tab, the title and the colours.
 * Two further tests show that a missing configuration finishes the activity, and that the menu,
 * chart and media sections in the configuration decide the version type and the tabs.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TabLayout;
import android.widget.ProgressBar;

import com.telvenia.radiospazioblu.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.un4seen.bass.BASS;

import org.junit.Test;

/** The app starts with the shipped config; prints what the screen shows */
public class StartTest extends AppTestBase {

    @Test
    public void startsWithShippedConfigAndPrintsScreen() {
        launch();
        TabLayout tabs = activity.findViewById(R.id.tbl);
        System.out.println("Toolbar title: " + text(R.id.main_textview_title));
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // getCreatedFromResId gives the drawable resource the tab icon was inflated from,
            // which is printed by its entry name.
            int icon = shadowOf(tabs.getTabAt(i).getIcon()).getCreatedFromResId();
            System.out.println("Tab " + i + ": icon " + activity.getResources().getResourceEntryName(icon)
                    + ", " + activity.getFragmentAt(i).getClass().getSimpleName()
                    + (tabs.getSelectedTabPosition() == i ? " (selected)" : ""));
        }
        printPlayer();
        // autoplay: once the stream plays and its song is looked up, the screen changes again
        waitFor(() -> PlayFragment.currentCover != null, 20000);
        // The result of waitFor above is not asserted, so a cover that never arrives shows only in
        // this printout, not as a failure.
        System.out.println("Stream: " + (state() == BASS.BASS_ACTIVE_PLAYING ? "playing" : "state " + state())
                + ", meter " + ((ProgressBar) activity.findViewById(R.id.db_level_progress_bar_left)).getProgress() + "/1000"
                + ", cover " + (PlayFragment.currentSong == null ? "none" : PlayFragment.currentSong.coverUrl));
        printPlayer();

        assertEquals(5, tabs.getTabCount());
        assertEquals(MainActivity.playerTabIndex, tabs.getSelectedTabPosition());
        // nothing is playing yet, so the player tab shows the radio name
        assertEquals("Radio Telvenia", text(R.id.main_textview_title));
        // The cast assumes a plain colour background on the toolbar; any other drawable fails the
        // test with a ClassCastException.
        assertEquals(0xFF1565C0, ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
        assertTrue(activity.findViewById(R.id.container).getBackground() != null);
    }

    private void printPlayer() {
        System.out.println("Play bar: " + text(R.id.playbar_artist_text_view) + " / " + text(R.id.playbar_title_text_view)
                + (visible(R.id.play_bar_view) ? "" : " (hidden on the player tab)"));
        System.out.println("Player: " + text(R.id.play_artist_text_view) + " / " + text(R.id.play_title_text_view));
    }

    @Test
    public void withoutConfigTheActivityFinishes() throws Exception {
        setConfig(null);
        launch();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void configSectionsDecideTheTabLayout() throws Exception {
        // Each case lists the sections to keep and the expected version type: "menu chart" removes
        // media and expects "chart", and "" removes all three and gets "basic", the same as "chart
        // media".
        String[][] cases = {{"menu chart media", "pro"}, {"menu chart", "chart"}, {"menu", "menu"}, {"media", "media"},
                {"menu media", "menu_3nd_media"}, {"chart media", "basic"}, {"", "basic"}};
        for (String[] c : cases) {
            installConfig(json -> {
                for (String section : new String[]{"menu", "chart", "media"}) {
                    if (!c[0].contains(section)) {
                        json.remove(section);
                    }
                }
            });
            // The kept sections are the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], MainActivity.getAppVersionType());
        }
        // This launch uses the last configuration installed, with every section removed, which
        // leaves only the player and settings tabs.
        launch();
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.tbl)).getTabCount());
        assertEquals(0, MainActivity.playerTabIndex);
        assertEquals(1, MainActivity.settingsTabIndex);
    }
}
