// Stand-in for the Google Mobile Ads service (no ad server here).
package com.google.android.gms.ads;

/** An ad request. */
public class AdRequest {
    /** Builds an ad request. */
    public static class Builder {
        /** Returns the request. */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
