/*
 * Turns a millisecond duration into days, hours, minutes and seconds, using unit words from the
 * app's string resources. Seconds always appear. A larger unit is added only when its total is
 * above zero, and each lower unit is shown modulo its range.
 */
package com.qualato.tianti.storage;

import com.qualato.tianti.AppResources;
import com.qualato.tianti.core.DHTApplication;

public class TimeFormatter {
    public static String formatDuration(long durationMillis) {
        StringBuilder sb = new StringBuilder();
        long seconds = durationMillis / 1000;
        long minutes = seconds / 60;
        long hour = 0, day = 0;
        // Example: 3,723,000 ms gives 3723 s, 62 min and 1 h, so the text reads 1 hour, 2 minutes,
        // 3 seconds. Once hours are shown, minutes appear even when they are zero.
        if (minutes > 0) {
            hour = minutes / 60;
            if (hour > 0) {
                day = hour / 24;
                if (day > 0) {
                    // Spans longer than 9999 days return the unknown-time text instead of any
                    // numbers.
                    if (day > 9999) {
                        return DHTApplication.getApp().getString(AppResources.StringRes.time_util_unknown);
                    }
                    sb.append(day).append(DHTApplication.getApp().getString(AppResources.StringRes.time_util_day));
                }
                sb.append(hour % 24).append(DHTApplication.getApp().getString(AppResources.StringRes.time_util_hour));
            }
            sb.append(minutes % 60).append(DHTApplication.getApp().getString(AppResources.StringRes.time_util_minute));
        }
        sb.append(seconds % 60).append(DHTApplication.getApp().getString(AppResources.StringRes.time_util_second));
        return sb.toString();
    }
}
