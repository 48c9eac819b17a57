package com.zenronex.library.util;

public class DateUtil {
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	/**
	 * Whole days from one time to another, in ms since the epoch; negative when to is earlier.
	 */
	public static int daysBetween(long from, long to) {
		return (int) ((to - from) / DAY_MILLIS);
	}

	/**
	 * Whole seconds from one time to another, in ms since the epoch; negative when to is earlier.
	 */
	public static long secondsBetween(long from, long to) {
		return (to - from) / 1000;
	}
}
