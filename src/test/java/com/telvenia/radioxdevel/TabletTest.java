/*
 * Runs MainActivity on a landscape tablet configuration. It checks that no orientation is
 * requested right after create and that portrait is requested once the banner shows. It also
 * checks that the cover size and the video card widths follow a switch to portrait.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.View;

import com.telvenia.radiospazioblu.R;
import com.telvenia.radioxdevel.utils.DeviceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A tablet starts without the phone portrait lock (rotating banners then hold it); cover and video card follow orientation */
public class TabletTest extends AppTestBase {

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletCoverAndVideoCardFollowOrientation() {
        // The activity is built step by step rather than through launch, so the requested
        // orientation can be read between create and start.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        controller.start().postCreate(null).resume().visible();
        assertSizes(R.dimen.play_cover_dimen_land, 450);
        assertTrue(waitFor(() -> visible(R.id.banner_imageview), 5000));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // "+port" puts the portrait qualifier over the current landscape one, and
        // configurationChange delivers the new configuration to the activity.
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertSizes(R.dimen.play_cover_dimen, 600 - 32);
    }

    /**
     * cover is a dimension resource and card is a width in dp. The logo must be a square with the
     * cover as its side, and both video cards must be card dp wide in pixels.
     */
    private void assertSizes(int cover, int card) {
        View logo = activity.findViewById(R.id.logo_radio);
        int side = activity.getResources().getDimensionPixelSize(cover);
        assertEquals(side, logo.getLayoutParams().width);
        assertEquals(side, logo.getLayoutParams().height);
        int px = DeviceUtils.dpToPx(activity, card);
        assertEquals(px, activity.findViewById(R.id.play_video_card_view).getLayoutParams().width);
        assertEquals(px, activity.findViewById(R.id.play_video_progress_card_view).getLayoutParams().width);
    }
}
