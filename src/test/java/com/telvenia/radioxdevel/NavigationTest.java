/*
 * Checks how the tabs, the toolbar overlays and the back key move around the app. It covers tab
 * tinting and the page title, the play bar hiding on the player tab, and reselecting a tab to
 * return to its root. It also checks the exit dialog's three answers while playing, and going home
 * when nothing plays. The helpers send back as a raw key event and idle afterwards, so fragment
 * and tab changes have settled before the next lookup.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.ListView;

import com.telvenia.radiospazioblu.R;
import com.telvenia.radioxdevel.fragments.ChannelListFragment;
import com.telvenia.radioxdevel.fragments.InfoFragment;
import com.telvenia.radioxdevel.fragments.MailFragment;
import com.telvenia.radioxdevel.fragments.MenuFragment;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.un4seen.bass.BASS;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Tabs, back, toolbar overlays */
public class NavigationTest extends AppTestBase {

    /**
     * The top fragment of the menu tab's own back stack, held in its wrapper anchor.
     */
    private Fragment menuTop() {
        return activity.getFragmentAt(MainActivity.menuTabIndex).getChildFragmentManager().findFragmentById(R.id.menu_wrapper_anchor);
    }

    /**
     * Reads the player's private logoDelayed flag by reflection; the tests treat it as true while
     * the delayed title check is queued.
     */
    private boolean titleCheckPending() {
        return ReflectionHelpers.getField(player(), "logoDelayed");
    }

    /**
     * Calls onKeyDown directly with a back key-down event rather than dispatching it through the
     * window.
     */
    private void back() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(300);
    }

    /**
     * On the player tab while playing, back opens the exit dialog; this presses one of that
     * dialog's buttons.
     */
    private void exitDialogButton(int which) {
        back();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle(100);
    }

    @Test
    public void tabsTintTitleAndPlayBarAndReselectUnwinds() {
        launch();
        TabLayout tabs = activity.findViewById(R.id.tbl);
        tabs.getTabAt(MainActivity.menuTabIndex).select();
        idle(500);
        assertEquals("Menu", text(R.id.main_textview_title));
        // The play bar shows on tabs other than the player tab and hides again on the player tab,
        // as checked at the end.
        assertTrue(visible(R.id.play_bar_view));
        // The selected tab's icon is tinted with selectedTabColor and the others light grey, both
        // with SRC_IN.
        assertEquals(new PorterDuffColorFilter(MainActivity.selectedTabColor, PorterDuff.Mode.SRC_IN),
                tabs.getTabAt(MainActivity.menuTabIndex).getIcon().getColorFilter());
        assertEquals(new PorterDuffColorFilter(activity.getResources().getColor(R.color.light_grey), PorterDuff.Mode.SRC_IN),
                tabs.getTabAt(MainActivity.playerTabIndex).getIcon().getColorFilter());
        // the podcasts entry goes one page deeper; reselecting the tab brings the root back
        ListView list = menuTop().getView().findViewById(R.id.item_list);
        list.performItemClick(list, 0, 0);
        idle(300);
        assertTrue(menuTop() instanceof ChannelListFragment);
        tabs.getTabAt(MainActivity.menuTabIndex).select();
        idle(300);
        assertTrue(menuTop() instanceof MenuFragment);
        tabs.getTabAt(MainActivity.playerTabIndex).select();
        idle(500);
        assertFalse(visible(R.id.play_bar_view));
    }

    @Test
    public void backUnwindsOverlaysAndTabsThenAsksBeforeLeavingWhilePlaying() throws Exception {
        launch();
        assertTrue(waitFor(() -> state() == BASS.BASS_ACTIVE_PLAYING, 8000));
        activity.findViewById(R.id.info_imagebutton).performClick();
        idle(300);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_anchor_point) instanceof InfoFragment);
        assertTrue(visible(R.id.back_imagebutton));
        activity.findViewById(R.id.back_imagebutton).performClick();
        idle(300);
        assertTrue(visible(R.id.pager));
        assertFalse(visible(R.id.back_imagebutton));

        ((TabLayout) activity.findViewById(R.id.tbl)).getTabAt(MainActivity.menuTabIndex).select();
        idle(300);
        ListView list = menuTop().getView().findViewById(R.id.item_list);
        list.performItemClick(list, 0, 0);
        idle(300);
        // The first back pops the podcasts subpage; the second leaves the menu tab for the player
        // tab.
        back();
        assertTrue(menuTop() instanceof MenuFragment);
        back();
        assertEquals(MainActivity.playerTabIndex, activity.getCurrentPageIndex());

        // The negative answer dismisses the dialog and leaves the activity running.
        exitDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        // Background right after a cover change, then the system closes the activity: the title check throws nothing
        assertTrue(waitFor(() -> !titleCheckPending(), 5000) && waitFor(this::titleCheckPending, 20000));
        // The neutral answer sends the app home without finishing it. The controller then destroys
        // the activity while the title check is still queued, and the 3.5 s idle lets that check
        // run against the destroyed activity.
        exitDialogButton(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        controller.pause().stop().destroy();
        idle(3500);
        // opened again, it plays through the service still running; OK stops the radio and the service
        launch();
        assertTrue(waitFor(() -> state() == BASS.BASS_ACTIVE_PLAYING, 8000));
        // The positive answer finishes the activity and stops both playback and PlayService.
        exitDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(BASS.BASS_ACTIVE_STOPPED, state());
        assertFalse(PlayFragment.serviceRunning);
        controller.pause().stop().destroy();

        // opened again in the same process: it plays, its notification's play action and the media buttons reach it
        launch();
        assertTrue(waitFor(() -> state() == BASS.BASS_ACTIVE_PLAYING, 8000));
        // The notification with id 400 is posted again after the relaunch, and action index 2 is
        // play/pause in the order favor, prev, play, next, vol.
        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(400).actions[2].actionIntent.send();
        assertTrue(waitFor(() -> state() == BASS.BASS_ACTIVE_STOPPED, 3000));
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(waitFor(() -> state() == BASS.BASS_ACTIVE_PLAYING, 8000));
    }

    @Test
    public void backOnThePlayerTabGoesHomeWhileNothingPlays() {
        // Autoplay is stored as off before launch so nothing plays; back on the player tab then
        // goes home directly, with no dialog and without finishing.
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.sp_key_settings_autoplay), false).commit();
        launch();
        back();
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
    }

    /**
     * The mail overlay's send button starts a SENDTO intent to the station address, and the info
     * overlay shows the station name as its title.
     */
    @Test
    public void mailAndInfoButtonsOpenOverlays() {
        launch();
        activity.findViewById(R.id.mail_imagebutton).performClick();
        idle(300);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_anchor_point) instanceof MailFragment);
        activity.findViewById(R.id.mail_send).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:studio@telvenia.example"), mail.getData());
        activity.findViewById(R.id.info_imagebutton).performClick();
        idle(300);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_anchor_point) instanceof InfoFragment);
        assertEquals("Radio Telvenia", text(R.id.content_title));
    }
}
