/*
 * Formats epoch milliseconds as a local date-time string and durations as day/hour/minute/second
 * text, returning a fixed placeholder for unknown values.
 */
package com.calrilix.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

	public static String formatDateTime(long time) {
		// Zero means unknown and returns the placeholder instead of formatting the epoch start.
		if (time == 0) {
			return "未知";
		}
		Date date = new Date(time);
		// SimpleDateFormat is created per call and uses the default time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format.format(date);
	}

	public static String formatDuration(long duration) {
		StringBuilder sb = new StringBuilder();
		// Each unit appears only when the larger ones are non-zero: 90061000 ms gives 1 day, 1
		// hour, 1 minute, 1 second, while 5000 ms gives only 5 seconds.
		long second = duration / 1000;
		long minute = second / 60;
		if (minute > 0) {
			long hour = minute / 60;
			if (hour > 0) {
				long day = hour / 24;
				if (day > 0) {
					// More than 9999 days returns the placeholder instead of a duration.
					if (day > 9999) {
						return "未知";
					}
					sb.append(day).append("天");
				}
				sb.append(hour % 24).append("时");
			}
			sb.append(minute % 60).append("分");
		}
		sb.append(second % 60).append("秒");
		return sb.toString();
	}
}
