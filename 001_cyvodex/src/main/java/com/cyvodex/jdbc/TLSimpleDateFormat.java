/*
 * Wraps one SimpleDateFormat so threads can share it: every call locks the wrapper, because
 * SimpleDateFormat keeps mutable parsing state of its own.
 */
package com.cyvodex.jdbc;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** A SimpleDateFormat that may be shared between threads. */
class TLSimpleDateFormat {
	private final SimpleDateFormat format;

	TLSimpleDateFormat(String pattern) {
		format = new SimpleDateFormat(pattern);
	}

	synchronized Date parse(String text) throws ParseException {
		return format.parse(text);
	}

	synchronized String format(Date date) {
		return format.format(date);
	}

	synchronized void setCalendar(Calendar calendar) {
		// A clone is stored, so later changes to the caller's Calendar never reach the shared
		// format.
		format.setCalendar((Calendar) calendar.clone());
	}
}
