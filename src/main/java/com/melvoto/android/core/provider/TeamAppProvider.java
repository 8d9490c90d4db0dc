/*
 * Generic content provider that maps a URI's first path segment to a table and runs insert, bulk
 * insert, update, delete and query against it. getContentUri builds those URIs from a loader id
 * through getLoaderTable, and getUriTable reverses the mapping by quoting the first segment as an
 * SQL identifier. Queries ending in /count or /lastmodified are rewritten to raw SQL by
 * getRawQuery; any other query goes through the normal query path with the caller's arguments.
 * Each write notifies the request URI, and query registers that URI on the cursor so loaders
 * refresh.
 */
package com.melvoto.android.core.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;

import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.db.DatabaseManager;
import com.melvoto.android.core.fragment.StatsBaseFragment;

/**
 * Container for making database calls, inserting and retrieving data for any table in the database.
 */
public class TeamAppProvider extends ContentProvider {

	private final String mLogTag = "TEAMAPP_PROVIDER";
	public static final String AUTHORITY = CoreApplication.getInstance().getApplicationContext().getPackageName() + ".teamappprovider";

	public static Uri getContentUri(StatsBaseFragment.LoaderID loader) {
		// content://{authority}/{tablename}
		return Uri.withAppendedPath(Uri.parse(getAuthority()), getLoaderTable(loader));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// -1 is returned when the delete throws, whereas update returns 0 in that case.
		int result = -1;
		try {
			SQLiteDatabase db = DatabaseManager.getWritableDatabase(getContext());
			String tableName = getUriTable(uri);
			result = db.delete(tableName, selection, selectionArgs);
			// Notifies even when no rows matched.
			getContext().getContentResolver().notifyChange(uri, null);
		}
		catch (SQLiteException e) {
			Logger.e(mLogTag, "Exception deleting record.");
			Logger.logException(mLogTag, e);
		}
		return result;
	}

	@Override
	public String getType(Uri uri) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri retVal = null;
		String tableName = getUriTable(uri);
		SQLiteDatabase db = DatabaseManager.getWritableDatabase(getContext());
		try {
			// insertOrThrow raises constraint failures as SQLiteException, which this method turns
			// into a null return.
			db.insertOrThrow(tableName, null, values);
			getContext().getContentResolver().notifyChange(uri, null);
			retVal = uri;
		}
		catch (SQLiteException e) {
			Logger.e(mLogTag, "Exception inserting record.");
			Logger.logException(mLogTag, e);
		}
		return retVal;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int count=0;
		String tableName = getUriTable(uri);
			SQLiteDatabase db = DatabaseManager.getWritableDatabase(getContext());
			db.beginTransaction();
			try {
				int inserted = 0;
				// Per-row failures are logged and skipped, so the count covers only the rows that
				// went in.
				for (ContentValues cv : values) {
					try {
						db.insertOrThrow(tableName, null, cv);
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
			cursor = getCursor(uri, projection, selection, selectionArgs, sortOrder);
			// Registering the request URI lets later notifyChange calls on the same URI trigger
			// reloads.
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		} catch (SQLiteException e) {
			Logger.e(mLogTag, "Exception while executing query.");
			Logger.logException(mLogTag, e);
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String tableName = getUriTable(uri);
		int result = 0;
		SQLiteDatabase db = DatabaseManager.getWritableDatabase(getContext());
		try {
			result = db.update(tableName, values, selection, selectionArgs);
			// Notifies even when zero rows were updated.
			getContext().getContentResolver().notifyChange(uri, null);
		}
		catch (SQLiteException e) {
			e.printStackTrace();
		}
		return result;
	}

	private Cursor getCursor(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor;
		SQLiteDatabase db = DatabaseManager.getReadableDatabase(getContext());
		// The raw query will only be run if it is not empty, otherwise query will be run
		String strSelect = getRawQuery(uri, projection, selection, selectionArgs, sortOrder);
		if (TextUtils.isEmpty(strSelect)) {
			String tableName = getUriTable(uri);
			cursor = db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
		} else {
			// The caller's projection, selection and sortOrder are not used in this branch.
			cursor = db.rawQuery(strSelect, selectionArgs);
		}
		return cursor;
	}

	private String getUriTable(Uri uri) {
		String path = uri.getPath();
		// A path /rewards/count splits into "", "rewards" and "count", so index 1 is the table
		// name.
		String[] segs = path == null ? null : path.split("/");
		String result = null;
		if (segs != null) {
			result = quoteIdentifier(segs[1]);
		}
		return result;
	}

	private static String quoteIdentifier(String name) {
		// Doubles any embedded quote and wraps the name in double quotes, so ads becomes "ads" and
		// a"b becomes "a""b".
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	private String getRawQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String selectQuery = null;
		String uriStr = uri.toString().toLowerCase();
		// Case-insensitive suffix test on the whole URI; for example, .../ads/count gives SELECT
		// COUNT(*) FROM "ads".
		if (uriStr.endsWith("/count")) {
			selectQuery = String.format("SELECT COUNT(*) FROM %s", getUriTable(uri));
		} else if (uriStr.endsWith("/lastmodified")) {
			String table = getUriTable(uri);
			// Both branches choose modified_date, so every table is ordered by that column.
			String col = (table.equalsIgnoreCase("ads") ? "modified_date" : "modified_date");
			// Returns only the single newest modified_date value.
			selectQuery = String.format("SELECT %s FROM %s ORDER BY %s DESC LIMIT 1", col, table, col);
		}
		return selectQuery;
	}

	private static String getLoaderTable(StatsBaseFragment.LoaderID loader) {
		// Any loader not listed below falls through to the ads table.
		String table = "ads";	// Default
		switch (loader) {
			case AdReports:
				table = "ad_reports";
				break;
			case MyRewardsHistory:
				table = "reward_history";
				break;
			case MyRewardsList:
				table = "rewards";
				break;
			// These loader ids all share the dynamic_feed table, the same one ListProvider serves.
			case DesignerEvent:
			case DesignerFeed:
			case Designer:
			case ChefFeed:
			case RestaurantFeed:
			case RecipeFeed:
			case EventScheduleFeed:
			case TalentFeed:
			case Feature:
			case Exhibitor:
				table = "dynamic_feed";
				break;
			case UserFeed:
				table = "user_feed";
		}
		return table;
	}

	private static String getAuthority() {
		return String.format("content://%s.teamappprovider", CoreApplication.getInstance().getApplicationContext().getPackageName());
	}
}
