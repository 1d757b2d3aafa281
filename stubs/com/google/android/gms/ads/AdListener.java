// Stand-in for the Google Mobile Ads service (no ad server here).
package com.google.android.gms.ads;

/** Receives the outcome of an ad load. */
public abstract class AdListener {
    /** Called when an ad has loaded. */
    public void onAdLoaded() {
    }

    /** Called when an ad load failed with the given error code. */
    public void onAdFailedToLoad(int errorCode) {
    }
}
