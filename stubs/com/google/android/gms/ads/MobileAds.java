// Stand-in for the Google Mobile Ads service (no ad server here).
package com.google.android.gms.ads;

import android.content.Context;

/** Entry point of the ad service. */
public class MobileAds {
    /** Initialises the ad service; nothing to do without an ad server. */
    public static void initialize(Context context, String appId) {
    }
}
