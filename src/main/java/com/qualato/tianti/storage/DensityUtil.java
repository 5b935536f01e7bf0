package com.qualato.tianti.storage;

import android.content.Context;

/**
 * Converts dp and sp sizes to pixels for the given context's display.
 */
public class DensityUtil {
    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel: 10 dp at density 1.5 gives 15, 3 dp gives 5 (4.5 + 0.5).
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int spToPx(Context context, float sp) {
        // scaledDensity also follows the user's font size setting, so text sizes grow with it.
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }
}
