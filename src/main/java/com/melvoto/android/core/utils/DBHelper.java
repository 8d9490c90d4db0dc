package com.melvoto.android.core.utils;

import android.database.Cursor;
import android.net.Uri;

import com.melvoto.android.core.app.CoreApplication;

/**
 * Single-value queries through the content providers. The provider decides what the URI means,
 * for example ListProvider's "count/{group}" and "lastmodified/{group}" paths; the value is read
 * from the first column of the first row.
 */
public class DBHelper {

	/**
	 * Row count answered by a "count" URI, or 0 when the query gives no row or fails.
	 */
	public static int getTableCount(Uri uri) {
		int count = 0;
		Cursor cursor = query(uri);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					count = cursor.getInt(0);
				}
			}
			finally {
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * Newest modified_date text answered by a "lastmodified" URI, or null when the table holds no
	 * row or the query fails.
	 */
	public static String getLastModifiedTimestamp(Uri uri) {
		String timestamp = null;
		Cursor cursor = query(uri);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					timestamp = cursor.getString(0);
				}
			}
			finally {
				cursor.close();
			}
		}
		return timestamp;
	}

	/**
	 * The providers answer null when the query fails.
	 */
	private static Cursor query(Uri uri) {
		return CoreApplication.getInstance().getApplicationContext().getContentResolver().query(uri, null, null, null, null);
	}
}
