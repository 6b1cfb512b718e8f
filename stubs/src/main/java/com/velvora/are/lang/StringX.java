/* Part of the stand-in for the absent com.velvora.are runtime: string helpers. */
package com.velvora.are.lang;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class StringX {
	private static final String[] DATE_FORMATS = { "yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd",
			"yyyy-MM-dd", "yyyyMMdd" };

	private StringX() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/** True for a null element or one whose value is null or an empty string. */
	public static boolean isEmpty(DataElement e) {
		return e == null || e.isNull() || e.getString().isEmpty();
	}

	/** True for null or blank. */
	public static boolean isSpace(String s) {
		return s == null || s.isBlank();
	}

	/** Strips white space, full-width blanks included, from both ends. */
	public static String trimAll(String s) {
		return s == null ? null : s.strip();
	}

	/**
	 * Outer { } are dropped; the text is split on ";" when it holds one, else on ","; a single
	 * item that holds blanks is split on blanks; items are trimmed.
	 */
	public static String[] parseArray(String s) {
		if (s == null) return new String[0];
		s = s.strip();
		if (s.startsWith("{") && s.endsWith("}")) s = s.substring(1, s.length() - 1).strip();
		if (s.isEmpty()) return new String[0];
		String[] items = s.split(s.indexOf(';') >= 0 ? ";" : ",", -1);
		if (items.length == 1) items = s.split("\\s+");
		for (int i = 0; i < items.length; i++) {
			items[i] = items[i].strip();
		}
		return items;
	}

	/**
	 * Reads yyyy/MM/dd, yyyy-MM-dd or yyyyMMdd, optionally followed by HH:mm:ss; null when the
	 * text is none of them.
	 */
	public static Date parseDate(String s) {
		if (s == null) return null;
		String t = s.strip();
		for (String f : DATE_FORMATS) {
			SimpleDateFormat sdf = new SimpleDateFormat(f);
			sdf.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = sdf.parse(t, pos);
			if (d != null && pos.getIndex() == t.length()) return d;
		}
		return null;
	}
}
