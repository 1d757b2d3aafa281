/*
 * Checks that the heart marks the current song as a favourite, that the snackbar's action leads to
 * the settings tab, and that the favourite survives a full activity restart. It then checks that
 * the favourites list drops the song either through the heart or through selection mode and
 * removal. The song is held by reference before the restart and compared only by title afterwards,
 * because the new activity rebuilds its list from the stored favourites.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.widget.ListView;

import com.telvenia.radiospazioblu.R;
import com.telvenia.radioxdevel.fragments.FavoritesFragment;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.model.ContentItem;
import com.un4seen.bass.BASS;

import org.junit.Test;

/** The heart keeps the song as a favourite, the snackbar, the favourites list and its selection mode */
public class FavoritesTest extends AppTestBase {

    @Test
    public void heartKeepsSongAndListRemovesIt() {
        launch();
        assertTrue(waitFor(() -> PlayFragment.currentSong != null, 15000));
        // Playback is stopped and left to settle first, so the song that gets hearted is the one
        // compared after the restart.
        click(R.id.play_play_pause_button);
        assertTrue(waitFor(() -> state() == BASS.BASS_ACTIVE_STOPPED, 5000));
        idle(1000);
        ContentItem song = PlayFragment.currentSong;
        click(R.id.play_heart_button);
        assertTrue(song.isFavorite());
        assertTrue(waitFor(() -> activity.findViewById(R.id.snackbar_action) != null, 3000));
        // The snackbar's action switches the pager to the settings tab.
        click(R.id.snackbar_action);
        idle(300);
        assertEquals(MainActivity.settingsTabIndex, activity.getViewPager().getCurrentItem());
        // Flips the stored autoplay setting before the activity is torn down.
        click(R.id.autoplay_switch);
        // the player's title check runs 3 s after the last cover change, before the restart
        idle(3500);
        // Destroys the activity through the Robolectric controller, so the next launch builds a
        // fresh one that reads the favourites back from storage.
        controller.pause().stop().destroy();
        launch();
        ((TabLayout) activity.findViewById(R.id.tbl)).getTabAt(MainActivity.settingsTabIndex).select();
        idle(300);
        click(R.id.favorites_button);
        idle(500);
        FavoritesFragment favorites = (FavoritesFragment) activity.getSupportFragmentManager().findFragmentByTag(FavoritesFragment.TAG);
        ListView list = favorites.getView().findViewById(R.id.item_list);
        assertEquals(song.title, ((ContentItem) list.getItemAtPosition(0)).title);
        // On the favourites page the heart toggles: the first click removes the song from the list
        // and the second puts it back.
        click(R.id.play_heart_button);
        assertEquals(0, list.getCount());
        click(R.id.play_heart_button);
        assertEquals(1, list.getCount());
        // A long click enters selection mode, the plain click selects row 0, and the remove button
        // deletes the selection both from the list and from the stored favourites.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        list.performItemClick(null, 0, 0);
        favorites.getView().findViewById(R.id.remove_button).performClick();
        assertEquals(0, list.getCount());
        assertTrue(ContentItem.getFavorites(activity).isEmpty());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }
}
