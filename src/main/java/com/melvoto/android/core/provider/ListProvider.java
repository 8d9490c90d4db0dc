/*
 * Content provider over the single dynamic_feed table: it supports bulk inserts, updates and
 * queries, while delete, insert and getType throw. query switches on the URI text. A path
 * containing /count/ or /lastmodified/ turns the last segment into a group_type filter; otherwise
 * the caller's arguments are passed through. Writes notify the given URI so that cursors
 * registered in query refresh. Two static helpers clear one feed group and fetch the earliest or
 * latest start date directly from the database.
 */
package com.melvoto.android.core.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.bll.FeedManager;
import com.melvoto.android.core.db.DatabaseManager;

public class ListProvider extends ContentProvider {

	private final String mLogTag = "LIST_PROVIDER";
	/**
	 * Built from the application's package name when the class loads, so CoreApplication must
	 * exist first.
	 */
	public static final String AUTHORITY = CoreApplication.getInstance().getApplicationContext().getPackageName() + ".listprovider";

	public static Uri getContentUri() {
		// content://{authority}/{tablename}
		return Uri.withAppendedPath(Uri.parse("content://" + AUTHORITY), "dynamic_feed");
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public String getType(Uri uri) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int count=0;

		SQLiteDatabase db = DatabaseManager.getWritableDatabase(getContext());
		db.beginTransaction();
		try {
			int inserted = 0;
			// Each row is inserted on its own; a failing row is logged and skipped while the rest
			// still commit, so 5 values with 1 failure return 4.
			for (ContentValues cv : values) {
				try {
					db.insertOrThrow("dynamic_feed", null, cv);
					inserted++;
				}
				catch (SQLiteException e) {
					Logger.e(mLogTag, "Exception inserting bulk record.");
					Logger.logException(mLogTag, e);
				}
			}
			db.setTransactionSuccessful();

			getContext().getContentResolver().notifyChange(uri, null);
			count = inserted;

		}
		catch (SQLiteException e) {
			e.printStackTrace();
		}
		finally {
			db.endTransaction();
		}
		return count;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseManager.getReadableDatabase(getContext());
			// Matching is case-insensitive on the whole URI string, and /count/ is tested first.
			String uriStr = uri.toString().toLowerCase();
			if (uriStr.contains("/count/")) {
				String[] projection2 = new String[] {"COUNT(*)"};
				// Example: .../dynamic_feed/count/3 counts the rows whose group_type is 3; the
				// caller's projection, selection and arguments are ignored.
				String[] args = new String[] {uri.getLastPathSegment()};
				selection = String.format("%s=?", "group_type");
				cursor = db.query("dynamic_feed", projection2, selection, args, null, null, null);
			} else if (uriStr.contains("/lastmodified/")) {
				String[] projection2 = new String[] {"modified_date"};
				String sort = "modified_date" + " DESC";
				String[] args = new String[] {uri.getLastPathSegment()};
				selection = String.format("%s=?", "group_type");
				// Descending sort with a limit of 1 returns only the newest modified_date for that
				// group.
				cursor = db.query("dynamic_feed", projection2, selection, args, null, null, sort, "1");
			} else {
				cursor = db.query("dynamic_feed", projection, selection, selectionArgs, null, null, sortOrder);
				// Only this pass-through branch registers a notification URI, so count and
				// lastmodified cursors are not refreshed by notifyChange.
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
			}
		} catch (SQLiteException e) {
			Logger.e(mLogTag, "Exception while executing query.");
			Logger.logException(mLogTag, e);
		}
		// Null when the query threw.
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int result = 0;
		SQLiteDatabase db = DatabaseManager.getWritableDatabase(getContext());
		try {
			result = db.update("dynamic_feed", values, selection, selectionArgs);
			// Observers are notified only when at least one row changed.
			if (result > 0) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
		}
		catch (SQLiteException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static void clearFeedTable(Context ctx, FeedManager.FeedGroupType groupType) {
		SQLiteDatabase db = DatabaseManager.getWritableDatabase(ctx);
		db.beginTransaction();
		try {
			// Deletes only the rows of the given group, matching its integer value as a string.
			db.delete("dynamic_feed", "group_type" + "=?", new String[] {String.valueOf(groupType.getValue())});
			db.setTransactionSuccessful();
			// Notifies the base content URI rather than a group-specific one.
			CoreApplication.getInstance().getApplicationContext().getContentResolver().notifyChange(getContentUri(), null);
		}
		catch (SQLiteException e) {
			e.printStackTrace();
		}
		finally {
			db.endTransaction();
		}
	}

	public static String getTopDatedItem(Context ctx, boolean oldest) {
		SQLiteDatabase db = DatabaseManager.getReadableDatabase(ctx);
		// Sorted by start_date_ms with a limit of 1; oldest=true picks the smallest value,
		// otherwise the largest.
		Cursor cursor = db.query(false, "dynamic_feed", new String[] {"_id", "start_date_ms", "start_date"}, null, null, null, null, "start_date_ms" + (oldest ? " ASC" : " DESC"), "1");
		String result = null;
		try {
			if (cursor.moveToFirst()) {
				// Column 2 is start_date, so the result is that stored string, or null when the
				// table is empty.
				result = cursor.getString(2);
			}
		}
		finally {
			cursor.close();
		}
		return result;
	}
}
