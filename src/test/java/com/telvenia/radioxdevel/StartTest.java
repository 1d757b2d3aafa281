package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TabLayout;

import com.telvenia.radiospazioblu.R;

import org.junit.Test;

/** Job 1: the app starts with the shipped config; prints what the screen shows */
public class StartTest extends AppTestBase {

    @Test
    public void startsWithShippedConfigAndPrintsScreen() {
        launch();
        TabLayout tabs = activity.findViewById(R.id.tbl);
        System.out.println("Toolbar title: " + text(R.id.main_textview_title));
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab " + i + ": " + activity.getFragmentAt(i).getClass().getSimpleName()
                    + (tabs.getSelectedTabPosition() == i ? " (selected)" : ""));
        }
        System.out.println("Play bar: " + text(R.id.playbar_artist_text_view) + " / " + text(R.id.playbar_title_text_view)
                + (visible(R.id.play_bar_view) ? "" : " (hidden on the player tab)"));
        System.out.println("Player: " + text(R.id.play_artist_text_view) + " / " + text(R.id.play_title_text_view));

        assertEquals(5, tabs.getTabCount());
        assertEquals(MainActivity.playerTabIndex, tabs.getSelectedTabPosition());
        // nothing is playing yet, so the player tab shows the radio name
        assertEquals("Radio Telvenia", text(R.id.main_textview_title));
        assertEquals(0xFF1565C0, ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
        assertTrue(activity.findViewById(R.id.container).getBackground() != null);
    }

    @Test
    public void withoutConfigTheActivityFinishes() throws Exception {
        setConfig(null);
        launch();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void configSectionsDecideTheTabLayout() throws Exception {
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
            assertEquals(c[0], c[1], MainActivity.getAppVersionType());
        }
        launch();
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.tbl)).getTabCount());
        assertEquals(0, MainActivity.playerTabIndex);
        assertEquals(1, MainActivity.settingsTabIndex);
    }
}
