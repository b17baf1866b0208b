/*
 * Turns a span in seconds into short text naming only its largest non-zero unit.
 */
package com.ixlefen.meeting.utils;

import android.app.AlarmManager;
import android.text.format.DateUtils;

import java.util.Date;

public class TimeFormatter {
	/**
	 * Print duration in readable format
	 * 
	 * @param duration
	 * 
	 *            duration in seconds
	 */
	public static String formatDuration(long duration) {
		// Seconds are scaled to milliseconds and split by integer division into days, hours,
		// minutes and seconds: 3725 s leaves 0 days, 1 hour, 2 minutes and 5 seconds, and prints
		// "1 hrs".
		long days = (duration * 1000) / AlarmManager.INTERVAL_DAY;
		duration = (duration * 1000) - (AlarmManager.INTERVAL_DAY * days);

		long hours = duration / AlarmManager.INTERVAL_HOUR;
		duration = duration - (AlarmManager.INTERVAL_HOUR * hours);

		long minutes = duration / DateUtils.MINUTE_IN_MILLIS;
		duration = duration - (DateUtils.MINUTE_IN_MILLIS * minutes);

		long seconds = duration / DateUtils.SECOND_IN_MILLIS;

		String result = "";
		if (days > 0) {
			result = String.format("%d days", days);
		} else if (hours > 0) {
			result = String.format("%d hrs", hours);
		} else if (minutes > 0) {
			result = String.format("%d mins", minutes);
		} else if (seconds >= 0) {
			result = String.format("%d secs", seconds);
		}
		return result;
	}

	public static String formatDurationBetween(Date start, Date end) {
		// An end before start yields a negative span.
		long duration = (end.getTime() - start.getTime()) / 1000;
		return formatDuration(duration);
	}
}
