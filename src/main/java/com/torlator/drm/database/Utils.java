/*
 * Cursor readers that look up a column by name on the current row and return null when its value
 * is SQL NULL, otherwise the typed value. Callers that unbox the Long results must handle that
 * null themselves.
 */
package com.torlator.drm.database;

import android.database.Cursor;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

final class Utils {

	private Utils() {

	}

	public static Long getLongOrNull(Cursor c, String column) {
		int index = c.getColumnIndex(column);
		if (c.isNull(index)) {
			return null;
		}
		return Long.valueOf(c.getLong(index));
	}

	public static String getString(Cursor c, String column) {
		int index = c.getColumnIndex(column);
		if (c.isNull(index)) {
			return null;
		}
		return c.getString(index);
	}

	/**
	 * Text that fails to parse is logged as a warning and read as the current time, so a bad
	 * stored date does not stop a row from loading.
	 */
	public static Date getDate(Cursor c, String column, DateFormat format) {
		int index = c.getColumnIndex(column);
		if (c.isNull(index)) {
			return null;
		}
		Date publicationDate;
		try {
			publicationDate = format.parse(c.getString(index));
		} catch (ParseException e) {
			Log.w("torlator.drm", "Unable to parse date, returning current time: "
					+ c.getString(index), e);
			publicationDate = Calendar.getInstance().getTime();
		}
		return publicationDate;
	}

	public static byte[] getBlob(Cursor cur, String column) {
		int index = cur.getColumnIndex(column);
		if (cur.isNull(index)) {
			return null;
		}
		return cur.getBlob(index);
	}
}
