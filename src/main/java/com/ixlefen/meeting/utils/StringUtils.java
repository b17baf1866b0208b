/*
 * Null checks for strings; isBlank also treats whitespace-only text as blank.
 */
package com.ixlefen.meeting.utils;

public class StringUtils {
	public static boolean isBlank(String string) {
		return string == null || string.trim().length() == 0;
	}
	
	public static boolean isEmpty(String string) {
		return string == null || string.length() == 0;
	}
}
