/*
 * Tests the house banners served by the local station server: their rotation times, their click
 * targets and the logo space they take. A second group of tests checks that a missing URL, an
 * empty list, an answer of the wrong shape or a failed request each make the app request an ad
 * instead, and that the failed ad load leaves nothing shown.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import com.telvenia.radiospazioblu.R;


import org.json.JSONException;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Banners from the station's banner JSON, else the ads stand-in */
public class BannerTest extends AppTestBase {

    private int logoHeight() {
        return activity.findViewById(R.id.logo_radio).getLayoutParams().height;
    }

    /**
     * Clicks the banner and returns the data URI of the activity the click started, or null when
     * it started none.
     */
    private Uri clickBanner() {
        activity.findViewById(R.id.banner_imageview).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getData();
    }

    @Test
    public void bannersRotateWithTheirDurationsAndOpenTheirLinks() {
        launch();
        ImageView banner = activity.findViewById(R.id.banner_imageview);
        // The first banner image loads from the server, so up to 8 s are allowed for it.
        assertTrue(waitFor(() -> banner.getDrawable() != null, 8000));
        assertTrue(visible(R.id.banner_imageview));
        // The logo shrinks by the banner height from the cover dimension, with up to 1 pixel of
        // rounding allowed.
        assertEquals(activity.getResources().getDimension(R.dimen.play_cover_dimen) - MainActivity.bannerHeight, logoHeight(), 1);
        Uri offer = Uri.parse("http://127.0.0.1:18765/pages/offer.html"), site = Uri.parse("http://127.0.0.1:18765/pages/site.html");
        // Rotation is timed, so the test polls the click target until each banner in turn is
        // showing.
        assertTrue(waitFor(() -> offer.equals(clickBanner()), 20000));
        assertTrue(waitFor(() -> site.equals(clickBanner()), 8000));
        // a duration of 0 keeps the second banner for the config's 8 s
        idle(3000);
        assertEquals(site, clickBanner());
        // the rotation ends with the activity
        controller.pause().stop().destroy();
        // The test expects bannerLock to be free within 9 s once the activity is destroyed.
        assertTrue(waitFor(() -> activity.bannerLock.tryLock(), 9000));
    }

    /** Without banners the app asks the ads stand-in, whose failed load hides it */
    private void adsAskedFor(String url) throws Exception {
        installConfig(json -> {
            try {
                // With a null URL, put drops the "bannerUrl" key, so the config has no banner URL
                // at all.
                json.put("appId", "app").put("bannerUrl", url == null ? null : "http://127.0.0.1:18765" + url);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        });
        launch();
        // A listener set on the ad view shows that an ad load was requested.
        assertTrue(waitFor(() -> ReflectionHelpers.getField(activity.findViewById(R.id.adView), "adListener") != null, 5000));
        // The ad load fails, so neither the ad view nor the banner is visible and adLoaded stays
        // false.
        assertTrue(!visible(R.id.adView) && !visible(R.id.banner_imageview) && !activity.adLoaded);
    }

    @Test
    public void noBannerUrlFallsBackToAds() throws Exception {
        adsAskedFor(null);
    }

    @Test
    public void emptyBannerListFallsBackToAds() throws Exception {
        adsAskedFor("/banner-empty.json");
    }

    @Test
    public void malformedBannerAnswerFallsBackToAds() throws Exception {
        // Answers with JSON that has no "banners" array, which makes the banner parse fail.
        adsAskedFor("/schedule/tv.json");
    }

    @Test
    public void bannerErrorFallsBackToAds() throws Exception {
        // This path makes the request fail with an error.
        adsAskedFor("/missing.json");
    }
}
