/*
 * Small colour helpers: one scales the brightness of a packed ARGB colour, the other tints a
 * progress bar's progress and background layers.
 */
package com.telvenia.radioxdevel.utils;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.widget.ProgressBar;

public class ColorUtils {
    /** Multiplies red, green and blue by factor (clamped to 0..255), keeping alpha */
    public static int adjustBrightness(int color, float factor) {
        return Color.argb(Color.alpha(color), scale(Color.red(color), factor),
                scale(Color.green(color), factor), scale(Color.blue(color), factor));
    }

    private static int scale(int component, float factor) {
        // The product is truncated, then clamped. For example, 200 by 1.5 gives 300 and becomes
        // 255; 101 by 0.5 gives 50.5 and becomes 50; a negative factor gives 0.
        return Math.max(0, Math.min(255, (int) (component * factor)));
    }

    /** Tints a horizontal progress bar's progress and background */
    public static void tintProgressBar(ProgressBar bar, int progressColor, int backgroundColor) {
        bar.setProgressTintList(ColorStateList.valueOf(progressColor));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(backgroundColor));
    }
}
