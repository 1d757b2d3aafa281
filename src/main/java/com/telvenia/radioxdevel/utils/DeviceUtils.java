/*
 * Device helpers for checking the network state and converting density-independent pixels to
 * pixels.
 */
package com.telvenia.radioxdevel.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DeviceUtils {
    /** True when the active network is connected */
    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network both count as offline, so no null
        // reaches isConnected.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel. At density 1.5, 3 dp gives 4.5 and rounds to 5; at density
        // 2, 16 dp gives 32.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
