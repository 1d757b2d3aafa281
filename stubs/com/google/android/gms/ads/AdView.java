// Stand-in for the Google Mobile Ads service (no ad server here).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A banner ad view; with no ad server every load fails with a network error. */
public class AdView extends FrameLayout {
    /** Network error code, as reported to the listener. */
    private static final int ERROR_CODE_NETWORK_ERROR = 2;

    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the listener told of load outcomes. */
    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /** Loads an ad: there is no ad server, so the load fails. */
    public void loadAd(AdRequest request) {
        if (adListener != null) {
            // The failure reaches the listener inside loadAd; the real SDK reports load outcomes
            // asynchronously.
            adListener.onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR);
        }
    }
}
