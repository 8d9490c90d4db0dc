/*
 * Defines the table and column names of the app's local SQLite database and owns the one helper
 * that creates it and moves it between schema versions 1 and 6. Callers use the static getters,
 * which build a single DatabaseHelper on first use and return its open database. Opening that
 * database is what makes the platform run onCreate, onUpgrade or onDowngrade. A fresh install gets
 * all seven tables in their current layout. Upgrades and downgrades pick a method for the exact
 * stored and target version pair and rebuild tables by drop and create, so rows in a rebuilt table
 * are lost. Every CREATE statement comes from getCreateTableQuery, which maps a table name or an
 * older-layout key to its SQL.
 */
package com.melvoto.android.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.symenix.android.base.util.Logger;

public class DatabaseManager {
	/**
	 * File name handed to SQLiteOpenHelper; the platform keeps the database under this name in the
	 * app's database directory.
	 */
	private static final String DATABASE_NAME = "core.db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file on open. onUpgrade has no
	 * case above 6, so raising this without adding cases changes no tables, yet the new number is
	 * still recorded.
	 */
	private static final int DATABASE_VERSION = 6;
	
	/**
	 * These are the names tables really have at runtime; the helper's older-layout keys also
	 * produce tables under these same names.
	 */
	public static final String TABLE_NAME_USER_FEED = "user_feed";
	public static final String TABLE_NAME_DYNAMICFEED = "dynamic_feed";
	public static final String TABLE_NAME_TEAMSTATS = "team_stats";
	public static final String TABLE_NAME_REWARDS = "rewards";
	public static final String TABLE_NAME_REWARD_HISTORY = "reward_history";
	public static final String TABLE_NAME_ADS = "ads";
	public static final String TABLE_NAME_AD_REPORTS = "ad_reports";
	
	/**
	 * Column names of user_feed; the table allows each (user_id, item_id, item_type) triple at
	 * most once.
	 */
	public interface TABLE_USER_FEED {
		String ID="_id";
		String USER_ID="user_id";
		String ITEM_ID="item_id";
		String ITEM_TYPE="item_type";
		String ITEM_DATA_STR="item_data_str";
		String ITEM_DATA_INT="item_data_int";
		String ITEM_DATE = "item_date";
		String ITEM_DATE_MS = "item_date_ms";
		
		String REC_CREATED_DATE="rec_created_date";
		String REC_UPDATED_DATE="rec_updated_date";
		String REC_STATUS="rec_status";
		
	}
	
	/**
	 * Column names of dynamic_feed across all its layouts. title, sub_title and the four
	 * feed_item_date columns are absent from the oldest layout, and the six feed_sort columns
	 * exist only in the current one, so queries that name them fail against an older schema.
	 */
	public interface TABLE_DYNAMIC_FEED{
		String ID="_id";
		String FEED_NAME="feed_name";
		String FEED_ITEM_ID="feed_item_id";
		String MODEL_DEFINITION_ID="model_def_id";
		String SOURCE_TYPE="source_type";
		String SOURCE="source";
		String GROUP_TYPE="group_type";
		String CONTENT_TYPE="content_type";
		String TARGETS="targets";
		String STARTDATE = "start_date";
		String STARTDATEMILLIS = "start_date_ms";
		String ENDDATE = "end_date";
		String MODIFIED_DATE = "modified_date";
		String MODIFIED_DATE_MILLIS = "modified_date_ms";
		String JSON = "json";
		String REC_CREATED_DATE="rec_created_date";
		String REC_UPDATED_DATE="rec_updated_date";
		String REC_STATUS="rec_status";
		
		String FEED_ITEM_TITLE="title";
		String FEED_ITEM_SUB_TITLE="sub_title";
		String FEED_ITEM_DATE_1_MILLIS="feed_item_date_1_ms";
		String FEED_ITEM_DATE_2_MILLIS="feed_item_date_2_ms";
		String FEED_ITEM_DATE_3_MILLIS="feed_item_date_3_ms";
		String FEED_ITEM_DATE_4_MILLIS="feed_item_date_4_ms";
		
		String FEED_SORT_DATE_1_MILLIS="feed_sort_date_1_ms";
		String FEED_SORT_DATE_2_MILLIS="feed_sort_date_2_ms";
		String FEED_SORT_TEXT_1="feed_sort_text_1";
		String FEED_SORT_TEXT_2="feed_sort_text_2";
		String FEED_SORT_NUMBER_1="feed_sort_number_1";
		String FEED_SORT_NUMBER_2="feed_sort_number_2";
	}
	
	/**
	 * Columns of team_stats; this table has no rec_* bookkeeping columns, and date_updated has no
	 * default, so it stays null unless a writer sets it.
	 */
	public interface TABLE_STATS_DATA {
		String ID="_id";
		String LASTUPDATE = "date_updated";
		String DATATYPE="data_type";
		String DATAID="data_id";
		String VALIDTIME="valid_time";
		
		String JSON="json";
	}
	
	/**
	 * Columns of rewards; reward_id is UNIQUE, so a second row with the same non-null reward_id is
	 * rejected.
	 */
	public interface TABLE_REWARDS {
		String ID = "_id";
		String REWARD_ID = "reward_id";
		
		String TITLE = "title"; 
		String SUBTITLE = "subtitle"; 
		
		String POINTS = "points";
		String VALIDITY = "validity";
		String SPONSOR = "sponsor";
		String TARGETS = "targets";
		String START_DATE = "start_date";
		
		String IMAGE_FILENAME = "image_file";
		String THUMB_FILENAME = "thumb_file";
		
		String MODIFIED_DATE = "modified_date";
		String MODIFIED_DATE_MILLIS = "modified_date_ms";
		
		String END_DATE = "end_date";
		String END_DATE_MILLIS = "end_date_ms";
		
		String REC_CREATED_DATE="rec_created_date";
		String REC_UPDATED_DATE="rec_updated_date";
		String REC_STATUS="rec_status";
		
		String PROMO_CODE = "promo_code";
	}

	/**
	 * Columns of reward_history; redemption_id is UNIQUE while reward_id is not, so one reward can
	 * appear in many redemption rows.
	 */
	public interface TABLE_REWARD_HISTORY {
		String ID = "_id";
		String USER_ID = "user_id";
		String REDEMPTION_ID = "redemption_id";
		String REWARD_ID = "reward_id";
		
		String POINTS = "points";
		
		String REDEMPTION_DATE = "redemption_date";
		String REDEMPTION_DATE_MILLIS = "redemption_date_ms";
		
        String MODIFIED_DATE = "modified_date";
        String MODIFIED_DATE_MILLIS = "modified_date_ms";
		
		String REC_CREATED_DATE="rec_created_date";
		String REC_UPDATED_DATE="rec_updated_date";
		String REC_STATUS="rec_status";
		
		String REWARD_JSON = "reward_json";
		
		String PROMO_CODE = "promo_code";
	}

	/**
	 * Columns of ads. In the current layout ad_id is only NOT NULL, so several rows may share an
	 * ad_id; the version 2 layout made it UNIQUE instead and allowed null.
	 */
	public interface TABLE_ADS  {
		String ID = "_id";
		
		String AD_ID = "ad_id";
		
		String TARGETS = "targets";
		String SEGMENTS = "segments";
		String PAGES = "pages";
		String EVENTS = "events";
		
		String STARTDATE = "start_date";
		String ENDDATE = "end_date";

		String LAST_SHOW_DATE_MS = "last_show_date_ms";
		String NEXT_SHOW_DATE_MS = "next_show_date_ms";
        String MODIFIED_DATE = "modified_date";
		
		String REC_CREATED_DATE="rec_created_date";
		String REC_UPDATED_DATE="rec_updated_date";
		String REC_STATUS="rec_status";
		
		String JSON = "json";
	}

	/**
	 * Columns of ad_reports; the downgrades to versions 2 and 3 keep this table and its rows, and
	 * only the downgrades to version 1 drop it.
	 */
	public interface TABLE_AD_REPORTS {
		String ID = "_id";
		
		String REPORT_DATA = "report_data";
		
		String REC_CREATED_DATE="rec_created_date";
		String REC_UPDATED_DATE="rec_updated_date";
		String REC_STATUS="rec_status";
	}
	
	public enum DB_REC_STATUS  {
		ready,
		deleted,
		deleting
	}
	
	/**
	 * Shared by both getters; built on the first call to either one and then reused, so the
	 * Context passed on later calls is ignored.
	 */
	private static DatabaseHelper mDbHelper = null;
	
	/**
	 * Opens the database once up front so that any create, upgrade or downgrade work happens here
	 * rather than at the first query; the returned database is not kept.
	 */
	public static void init(Context ctx){
		Logger.d(String.format("Initializing the database manager. DB Version:%d", DATABASE_VERSION));
		getReadableDatabase(ctx);
	}
		
	/**
	 * SQLiteOpenHelper caches the database it opens, so repeated calls return the same instance
	 * while it stays open.
	 */
	public static SQLiteDatabase getWritableDatabase(Context ctx) {
		if (mDbHelper == null) {
			mDbHelper = new DatabaseHelper(ctx,
					DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		return mDbHelper.getWritableDatabase();
	}

	/**
	 * Same lazy helper set-up as getWritableDatabase; the platform normally hands back a writable
	 * database here too and falls back to read-only only when it cannot open for writing.
	 */
	public static SQLiteDatabase getReadableDatabase(Context ctx) {
		if (mDbHelper == null) {
			mDbHelper = new DatabaseHelper(ctx,
					DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		return mDbHelper.getReadableDatabase();
	}

	/**
	 * Builds and migrates the schema. The three private names below are only lookup keys for older
	 * layouts in getCreateTableQuery; the SQL they select still creates dynamic_feed or ads, so no
	 * table with these names ever exists.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Key for the dynamic_feed layout of versions 1 to 3: feed_item_id UNIQUE and no title,
		 * sub_title, item-date or sort columns.
		 */
		private final String TABLE_NAME_DYNAMICFEED_DBV1 = "dynamic_feedFromDB_V1";
		/**
		 * Key for the dynamic_feed layout without the feed_sort columns, used by the downgrades
		 * that end at version 4 or 5.
		 */
		private final String TABLE_NAME_DYNAMICFEED_DBV4 = "dynamic_feedFromDB_V4";
		
		/**
		 * Key for the version 2 ads layout with ad_id UNIQUE, used by the 1-to-2 upgrade and the
		 * 3-to-2 downgrade.
		 */
		private final String TABLE_NAME_ADS_DBV2 = "adsFromDB_v2";

		public DatabaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		/**
		 * Runs only when the database file has no version yet and builds every table straight in
		 * its current layout. No migration method runs on a fresh install, so a schema change must
		 * reach both this path, through getCreateTableQuery, and the upgrade paths.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			Logger.d(String.format("Creating the database... DB Version:%d", DATABASE_VERSION));
			
			createTable(db, TABLE_NAME_DYNAMICFEED);
			createTable(db, TABLE_NAME_TEAMSTATS);
			createTable(db, TABLE_NAME_REWARDS);
			createTable(db, TABLE_NAME_REWARD_HISTORY);
			createTable(db, TABLE_NAME_ADS);
			createTable(db, TABLE_NAME_AD_REPORTS);
			createTable(db, TABLE_NAME_USER_FEED);
		}
		
		/**
		 * Called when the stored version is higher than DATABASE_VERSION. Each stored version from
		 * 2 to 6 has a method for every lower target. Chained methods run the inner, smaller step
		 * first and then undo what the higher version added.
		 */
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Logger.d(String.format("A downgrade is required for the database!! Downgrading from New Version[%d] to Old version[%d]", newVersion, oldVersion));
		
			// Dispatch is keyed on oldVersion (the stored, higher version) first, then newVersion.
			// A stored version with no case is refused, as the base class does.
			switch (oldVersion) {
				case 2:
					switch (newVersion) {
					case 1:
						downgradeFromV2ToV1(db);
						break;
					}
					break;
				case 3:
					switch (newVersion) {
					case 1:
						downgradeFromV3ToV1(db);
						break;
					case 2:
						downgradeFromV3ToV2(db);
						break;
					}
					break;
				case 4:
					switch (newVersion) {
					case 1:
						downgradeFromV4ToV1(db);
						break;
					case 2:
						downgradeFromV4ToV2(db);
						break;
					case 3:
						downgradeFromV4ToV3(db);
						break;
					}
					break;
				case 5:
					switch (newVersion) {
					case 1:
						downgradeFromV5ToV1(db);
						break;
					case 2:
						downgradeFromV5ToV2(db);
						break;
					case 3:
						downgradeFromV5ToV3(db);
						break;
					case 4:
						downgradeFromV5ToV4(db);
						break;
					}
					break;
				// Worked example: a version 6 file opened with a target of 2 reaches
				// downgradeFromV6ToV2, which runs 5-to-2, then 4-to-2, then 3-to-2.
				case 6:
					switch (newVersion) {
					case 1:
						downgradeFromV6ToV1(db);
						break;
					case 2:
						downgradeFromV6ToV2(db);
						break;
					case 3:
						downgradeFromV6ToV3(db);
						break;
					case 4:
						downgradeFromV6ToV4(db);
						break;
					case 5:
						downgradeFromV6ToV5(db);
						break;
					}
					break;
				default:
					// With DATABASE_VERSION at 6 this is reached for a stored version of 7 or
					// more; the base class throws, and the exception surfaces from whichever
					// getter opened the database, such as init.
					super.onDowngrade(db, oldVersion, newVersion);
					break;
			}
			
		}
		
		/**
		 * Picks a dedicated method for each (stored, target) pair instead of stepping one version
		 * at a time; several methods handle the tables that differ and then delegate to a shorter
		 * path. Unlisted pairs do nothing.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Logger.d(String.format("An upgrade is required for the database! Upgrading from Old version[%d] to New Version[%d]", oldVersion, newVersion));
			
			switch (oldVersion) {
				case 1:
					switch (newVersion) {
					case 2:
						upgradeFromV1ToV2(db);
						break;
					case 3:
						upgradeFromV1ToV3(db);
						break;
					case 4:
						upgradeFromV1ToV4(db);
						break;
					case 5:
						upgradeFromV1ToV5(db);
						break;
					case 6:
						upgradeFromV1ToV6(db);
						break;
					default:
						break;
					}
					break;
				case 2:
					switch (newVersion) {
					case 3:
						upgradeFromV2ToV3(db);
						break;
					case 4:
						upgradeFromV2ToV4(db);
						break;
					case 5:
						upgradeFromV2ToV5(db);
						break;
					case 6:
						upgradeFromV2ToV6(db);
						break;
					default:
						break;
					}
					break;
				case 3:
					switch (newVersion) {
					case 4:
						upgradeFromV3ToV4(db);
						break;
					case 5:
						upgradeFromV3ToV5(db);
						break;
					case 6:
						upgradeFromV3ToV6(db);
						break;
					default:
						break;
					}
					break;
				case 4:
					switch (newVersion) {
					case 5:
						upgradeFromV4ToV5(db);
						break;
					case 6:
						upgradeFromV4ToV6(db);
						break;
					default:
						break;
					}
					break;
				case 5:
					switch (newVersion) {
					case 6:
						upgradeFromV5ToV6(db);
						break;
					default:
						break;
					}
					break;
				// A stored version of 6 or more never reaches onUpgrade while DATABASE_VERSION is
				// 6, so this branch only matters once the version is raised.
				default:
					break;
			}
		}

		/**
		 * Leaves ads in the version 2 layout, with ad_id UNIQUE, and adds ad_reports; dynamic_feed
		 * and the other tables are untouched.
		 */
		private void upgradeFromV1ToV2(SQLiteDatabase db) {
			//Create TABLE_ADS
			createTable(db, TABLE_NAME_ADS_DBV2);
			
			createTable(db, TABLE_NAME_AD_REPORTS);
		}
		
		/**
		 * Rebuilds ads in the current layout. The drop must come first because the CREATE has no
		 * IF NOT EXISTS and would fail on the existing table; stored ads are lost.
		 */
		private void upgradeFromV2ToV3(SQLiteDatabase db) {
			dropTable(db, TABLE_NAME_ADS);
			
			createTable(db, TABLE_NAME_ADS);
		}
		
		/**
		 * The 2-to-1 downgrade drops both ad tables, so a version 1 file lacks them and they are
		 * created straight in the current layout without a drop.
		 */
		private void upgradeFromV1ToV3(SQLiteDatabase db) {
			//Create TABLE_ADS
			createTable(db, TABLE_NAME_ADS);
			
			createTable(db, TABLE_NAME_AD_REPORTS);
		}
		
		private void upgradeFromV1ToV4(SQLiteDatabase db) {
			//Create TABLE_ADS
			createTable(db, TABLE_NAME_ADS);
			
			createTable(db, TABLE_NAME_AD_REPORTS);
			
			//Modify TABLE_DYNAMIC_FEED
			dropTable(db, TABLE_NAME_DYNAMICFEED);
			
			//Create TABLE_DYNAMIC_FEED with additional columns
			createTable(db, TABLE_NAME_DYNAMICFEED);
		}
		
		/**
		 * A version 2 file already holds ads in the UNIQUE layout, so it is dropped before the
		 * current layout is created; ad_reports keeps its rows. The dynamic_feed rebuild is shared
		 * with the 3-to-4 path.
		 */
		private void upgradeFromV2ToV4(SQLiteDatabase db) {
			//NOTE: do not create a duplicate ads table!
			
			//Modify TABLE_ADS constraints
			dropTable(db, TABLE_NAME_ADS);
			createTable(db, TABLE_NAME_ADS);
			
			upgradeFromV3ToV4(db);
		}
		
		/**
		 * Drops and recreates dynamic_feed, discarding its rows. The name resolves to the latest
		 * layout in getCreateTableQuery, so the result already has the feed_sort columns.
		 */
		private void upgradeFromV3ToV4(SQLiteDatabase db) {
			//Modify TABLE_DYNAMIC_FEED
			dropTable(db, TABLE_NAME_DYNAMICFEED);
			
			//Create TABLE_DYNAMIC_FEED with additional columns
			createTable(db, TABLE_NAME_DYNAMICFEED);
		}
		
		/**
		 * Same steps as upgradeFromV1ToV6: both ad tables created, dynamic_feed rebuilt, user_feed
		 * added.
		 */
		private void upgradeFromV1ToV5(SQLiteDatabase db) {
			//Create TABLE_ADS
			createTable(db, TABLE_NAME_ADS);
			
			createTable(db, TABLE_NAME_AD_REPORTS);
			
			//Modify TABLE_DYNAMIC_FEED
			dropTable(db, TABLE_NAME_DYNAMICFEED);
			
			//Create TABLE_DYNAMIC_FEED with additional columns
			createTable(db, TABLE_NAME_DYNAMICFEED);
			
			createTable(db, TABLE_NAME_USER_FEED);
		}
		
		/**
		 * Ads are rebuilt as in the 2-to-4 path, then the 3-to-5 steps rebuild dynamic_feed and
		 * create user_feed.
		 */
		private void upgradeFromV2ToV5(SQLiteDatabase db) {
			//NOTE: do not create a duplicate ads table!
			
			//Modify TABLE_ADS constraints
			dropTable(db, TABLE_NAME_ADS);
			createTable(db, TABLE_NAME_ADS);
			
			upgradeFromV3ToV5(db);
		}
		
		/**
		 * user_feed first appears in version 5, so a version 3 file must not already contain it,
		 * because this CREATE has no IF NOT EXISTS.
		 */
		private void upgradeFromV3ToV5(SQLiteDatabase db) {
			//Modify TABLE_DYNAMIC_FEED
			dropTable(db, TABLE_NAME_DYNAMICFEED);
			
			//Create TABLE_DYNAMIC_FEED with additional columns
			createTable(db, TABLE_NAME_DYNAMICFEED);
			
			createTable(db, TABLE_NAME_USER_FEED);
		}
		
		/**
		 * dynamic_feed is not touched here, so its rows survive this step.
		 */
		private void upgradeFromV4ToV5(SQLiteDatabase db) {
			createTable(db, TABLE_NAME_USER_FEED);
		}
		
		/**
		 * Creates every table a version 1 file lacks and rebuilds dynamic_feed once; that rebuild
		 * already yields the layout with sort columns, so no separate 5-to-6 step is run.
		 */
		private void upgradeFromV1ToV6(SQLiteDatabase db) {
			//Create TABLE_ADS
			createTable(db, TABLE_NAME_ADS);
			
			createTable(db, TABLE_NAME_AD_REPORTS);
			
			//Modify TABLE_DYNAMIC_FEED
			dropTable(db, TABLE_NAME_DYNAMICFEED);
			
			//Create TABLE_DYNAMIC_FEED with additional columns
			createTable(db, TABLE_NAME_DYNAMICFEED);
			
			createTable(db, TABLE_NAME_USER_FEED);
		}
		
		/**
		 * Worked example: stored 2 and target 6 drops and recreates ads, then 3-to-6 forwards to
		 * 4-to-6, which creates user_feed and, through 5-to-6, rebuilds dynamic_feed.
		 */
		private void upgradeFromV2ToV6(SQLiteDatabase db) {
			//NOTE: do not create a duplicate ads table!
			
			//Modify TABLE_ADS constraints
			dropTable(db, TABLE_NAME_ADS);
			createTable(db, TABLE_NAME_ADS);
			
			upgradeFromV3ToV6(db);
		}
		
		/**
		 * Versions 3 and 4 need the same steps to reach 6, since both end with dynamic_feed
		 * rebuilt and user_feed created.
		 */
		private void upgradeFromV3ToV6(SQLiteDatabase db) {
			upgradeFromV4ToV6(db);
		}
		
		/**
		 * Neither table refers to the other, so the order of the create and the rebuild does not
		 * matter to SQLite.
		 */
		private void upgradeFromV4ToV6(SQLiteDatabase db) {
			createTable(db, TABLE_NAME_USER_FEED);
			
			upgradeFromV5ToV6(db);
		}
		
		/**
		 * The rebuild adds the sort columns, and dynamic_feed is empty afterwards.
		 */
		private void upgradeFromV5ToV6(SQLiteDatabase db) {
			//Modify TABLE_DYNAMIC_FEED, add sort columns
			dropTable(db, TABLE_NAME_DYNAMICFEED);
			
			createTable(db, TABLE_NAME_DYNAMICFEED);
		}
		
		
		
		// ///// DOWNGRADE ROUTINES
		
		private void downgradeFromV6ToV1(SQLiteDatabase db) {
			// Beyond version 5, version 6 only changes the dynamic_feed layout, which the 4-to-1
			// step replaces anyway, so the 5-to-1 path is enough.
			downgradeFromV5ToV1(db);
		}

		/**
		 * Runs the 4-to-1 steps first, then drops user_feed, which first appears in version 5.
		 */
		private void downgradeFromV5ToV1(SQLiteDatabase db) {
			downgradeFromV4ToV1(db);
			
			dropTable(db, TABLE_NAME_USER_FEED);
		}

		/**
		 * The ad tables go first through 3-to-1. Then dynamic_feed is rebuilt in the version 1
		 * layout, with feed_item_id UNIQUE and without the title, sub_title and date columns, and
		 * its rows are lost.
		 */
		private void downgradeFromV4ToV1(SQLiteDatabase db) {
			downgradeFromV3ToV1(db);
			
			dropTable(db, TABLE_NAME_DYNAMICFEED);
			createTable(db, TABLE_NAME_DYNAMICFEED_DBV1);
		}

		/**
		 * Version 3 differs from 2 only in the ads layout, and version 1 has no ad tables at all,
		 * so the 2-to-1 drops cover both cases.
		 */
		private void downgradeFromV3ToV1(SQLiteDatabase db) {
			downgradeFromV2ToV1(db);
		}

		/**
		 * Both drops use IF EXISTS, so this succeeds even if either table is already missing.
		 */
		private void downgradeFromV2ToV1(SQLiteDatabase db) {
			dropTable(db, TABLE_NAME_ADS);
			dropTable(db, TABLE_NAME_AD_REPORTS);
		}

		
		/**
		 * Forwards to 5-to-2; the 4-to-2 step inside it replaces dynamic_feed whether or not it
		 * had sort columns.
		 */
		private void downgradeFromV6ToV2(SQLiteDatabase db) {
			downgradeFromV5ToV2(db);
		}
		
		/**
		 * Ads are reshaped and dynamic_feed rebuilt first, and user_feed is dropped last.
		 */
		private void downgradeFromV5ToV2(SQLiteDatabase db) {
			downgradeFromV4ToV2(db);
			
			dropTable(db, TABLE_NAME_USER_FEED);
		}
		
		/**
		 * Version 2 shares the version 1 dynamic_feed layout, so the same DBV1 key is used here.
		 */
		private void downgradeFromV4ToV2(SQLiteDatabase db) {
			downgradeFromV3ToV2(db);
			
			dropTable(db, TABLE_NAME_DYNAMICFEED);
			createTable(db, TABLE_NAME_DYNAMICFEED_DBV1);
		}

		/**
		 * Rebuilds ads in the version 2 layout with ad_id UNIQUE; existing ad rows are discarded.
		 */
		private void downgradeFromV3ToV2(SQLiteDatabase db) {
			dropTable(db, TABLE_NAME_ADS);
			createTable(db, TABLE_NAME_ADS_DBV2);
			
			//DO NOT drop ad reports, keep them
		}
		

		/**
		 * Forwards to 5-to-3, because the 4-to-3 step inside it replaces dynamic_feed whatever its
		 * current columns.
		 */
		private void downgradeFromV6ToV3(SQLiteDatabase db) {
			downgradeFromV5ToV3(db);
		}
		
		private void downgradeFromV5ToV3(SQLiteDatabase db) {
			downgradeFromV4ToV3(db);
			
			dropTable(db, TABLE_NAME_USER_FEED);
		}
		
		/**
		 * Version 3 still uses the version 1 dynamic_feed layout, so the DBV1 key is used rather
		 * than DBV4.
		 */
		private void downgradeFromV4ToV3(SQLiteDatabase db) {
			dropTable(db, TABLE_NAME_DYNAMICFEED);
			createTable(db, TABLE_NAME_DYNAMICFEED_DBV1);
			
			//DO NOT drop ads or ad reports, keep them
		}
		
		/**
		 * Worked example: stored 6 and target 4 first drops user_feed through 5-to-4, then
		 * replaces dynamic_feed with the layout that lacks the feed_sort columns; ads and
		 * ad_reports keep their rows.
		 */
		private void downgradeFromV6ToV4(SQLiteDatabase db) {
			downgradeFromV5ToV4(db);
			
			dropTable(db, TABLE_NAME_DYNAMICFEED);
			createTable(db, TABLE_NAME_DYNAMICFEED_DBV4);
		}
		
		/**
		 * Versions 4 and 5 share the dynamic_feed layout, so only user_feed is removed, together
		 * with its rows.
		 */
		private void downgradeFromV5ToV4(SQLiteDatabase db) {
			dropTable(db, TABLE_NAME_USER_FEED);
		}
		
		/**
		 * user_feed is kept; only dynamic_feed is rebuilt from the DBV4 key, losing its sort
		 * columns and all its rows.
		 */
		private void downgradeFromV6ToV5(SQLiteDatabase db) {
			dropTable(db, TABLE_NAME_DYNAMICFEED);
			createTable(db, TABLE_NAME_DYNAMICFEED_DBV4);
		}
		

		/**
		 * SQLiteOpenHelper runs onCreate, onUpgrade and onDowngrade inside one transaction, so an
		 * SQL exception from execSQL here rolls back the whole migration and the stored version
		 * stays unchanged.
		 */
		private void createTable(SQLiteDatabase db, String tableName) {
			String query = getCreateTableQuery(tableName);
			Logger.d(String.format("Creating table[%s]. Query[%s]", tableName, query));
			db.execSQL(getCreateTableQuery(tableName));
		}

		/**
		 * IF EXISTS makes the drop a no-op when the table is missing, so it can run on a file that
		 * never had the table.
		 */
		private void dropTable(SQLiteDatabase db, String tableName) {
			String query = String.format("DROP TABLE IF EXISTS %s", tableName);
			Logger.d(String.format("Dropping table[%s]. Query[%s]", tableName, query));
			db.execSQL(query);
		}

		// Creates the query to create the given database table
		private String getCreateTableQuery(String tableName) {
			// Names are matched with compareToIgnoreCase, so names that differ only in case select
			// the same layout. A name it does not know gets an error log and a null result; every
			// caller in this class passes one of the ten known names.
			String tableCreate = null;
			// Current dynamic_feed layout: feed_item_id is NOT NULL but not UNIQUE, so the same
			// item may appear in several rows.
			if (TABLE_NAME_DYNAMICFEED.compareToIgnoreCase(tableName) == 0) {
				tableCreate = "CREATE TABLE "
					+ TABLE_NAME_DYNAMICFEED
					+ " ("
					+ TABLE_DYNAMIC_FEED.ID+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ TABLE_DYNAMIC_FEED.FEED_NAME + " TEXT,"
					+ TABLE_DYNAMIC_FEED.FEED_ITEM_ID + " INTEGER NOT NULL, "

					+ TABLE_DYNAMIC_FEED.FEED_ITEM_TITLE + " TEXT, "
					+ TABLE_DYNAMIC_FEED.FEED_ITEM_SUB_TITLE + " TEXT, "
					+ TABLE_DYNAMIC_FEED.CONTENT_TYPE + " INTEGER, "
					+ TABLE_DYNAMIC_FEED.MODEL_DEFINITION_ID + " INTEGER, "
					+ TABLE_DYNAMIC_FEED.TARGETS + " TEXT, "

					+ TABLE_DYNAMIC_FEED.STARTDATE + " TEXT,"
					+ TABLE_DYNAMIC_FEED.STARTDATEMILLIS + " INTEGER,"
					+ TABLE_DYNAMIC_FEED.ENDDATE + " TEXT,"

					+ TABLE_DYNAMIC_FEED.MODIFIED_DATE + " TEXT,"
					+ TABLE_DYNAMIC_FEED.MODIFIED_DATE_MILLIS + " INTEGER,"

					+ TABLE_DYNAMIC_FEED.FEED_ITEM_DATE_1_MILLIS + " INTEGER,"
					+ TABLE_DYNAMIC_FEED.FEED_ITEM_DATE_2_MILLIS + " INTEGER,"
					+ TABLE_DYNAMIC_FEED.FEED_ITEM_DATE_3_MILLIS + " INTEGER,"
					+ TABLE_DYNAMIC_FEED.FEED_ITEM_DATE_4_MILLIS + " INTEGER,"
					
					+ TABLE_DYNAMIC_FEED.FEED_SORT_DATE_1_MILLIS + " INTEGER,"
					+ TABLE_DYNAMIC_FEED.FEED_SORT_DATE_2_MILLIS + " INTEGER,"
					+ TABLE_DYNAMIC_FEED.FEED_SORT_TEXT_1 + " TEXT,"
					+ TABLE_DYNAMIC_FEED.FEED_SORT_TEXT_2 + " TEXT,"
					+ TABLE_DYNAMIC_FEED.FEED_SORT_NUMBER_1 + " INTEGER,"
					+ TABLE_DYNAMIC_FEED.FEED_SORT_NUMBER_2 + " INTEGER,"
					
					+ TABLE_DYNAMIC_FEED.GROUP_TYPE + " INTEGER,"
					+ TABLE_DYNAMIC_FEED.SOURCE_TYPE + " INTEGER,"
					+ TABLE_DYNAMIC_FEED.SOURCE + " TEXT,"
					+ TABLE_DYNAMIC_FEED.JSON + " TEXT,"
					
					+ TABLE_DYNAMIC_FEED.REC_UPDATED_DATE + " DATETIME DEFAULT CURRENT_TIMESTAMP," + TABLE_DYNAMIC_FEED.REC_CREATED_DATE + " DATETIME DEFAULT CURRENT_TIMESTAMP,"
					+ TABLE_DYNAMIC_FEED.REC_STATUS + " TEXT" + ")";
			} else if (TABLE_NAME_DYNAMICFEED_DBV4.compareToIgnoreCase(tableName) == 0) {
				// Layout for versions 4 and 5: the current columns minus the six feed_sort
				// columns, still created under the dynamic_feed name.
				tableCreate = "CREATE TABLE "
					+ TABLE_NAME_DYNAMICFEED
					+ " ("
					+ TABLE_DYNAMIC_FEED.ID+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ TABLE_DYNAMIC_FEED.FEED_NAME + " TEXT,"
					+ TABLE_DYNAMIC_FEED.FEED_ITEM_ID + " INTEGER NOT NULL, "

					+ TABLE_DYNAMIC_FEED.FEED_ITEM_TITLE + " TEXT, "
					+ TABLE_DYNAMIC_FEED.FEED_ITEM_SUB_TITLE + " TEXT, "
					+ TABLE_DYNAMIC_FEED.CONTENT_TYPE + " INTEGER, "
					+ TABLE_DYNAMIC_FEED.MODEL_DEFINITION_ID + " INTEGER, "
					+ TABLE_DYNAMIC_FEED.TARGETS + " TEXT, "

					+ TABLE_DYNAMIC_FEED.STARTDATE + " TEXT,"
					+ TABLE_DYNAMIC_FEED.STARTDATEMILLIS + " INTEGER,"
					+ TABLE_DYNAMIC_FEED.ENDDATE + " TEXT,"

					+ TABLE_DYNAMIC_FEED.MODIFIED_DATE + " TEXT,"
					+ TABLE_DYNAMIC_FEED.MODIFIED_DATE_MILLIS + " INTEGER,"

					+ TABLE_DYNAMIC_FEED.FEED_ITEM_DATE_1_MILLIS + " INTEGER,"
					+ TABLE_DYNAMIC_FEED.FEED_ITEM_DATE_2_MILLIS + " INTEGER,"
					+ TABLE_DYNAMIC_FEED.FEED_ITEM_DATE_3_MILLIS + " INTEGER,"
					+ TABLE_DYNAMIC_FEED.FEED_ITEM_DATE_4_MILLIS + " INTEGER,"
					
					+ TABLE_DYNAMIC_FEED.GROUP_TYPE + " INTEGER,"
					+ TABLE_DYNAMIC_FEED.SOURCE_TYPE + " INTEGER,"
					+ TABLE_DYNAMIC_FEED.SOURCE + " TEXT,"
					+ TABLE_DYNAMIC_FEED.JSON + " TEXT,"
					
					+ TABLE_DYNAMIC_FEED.REC_UPDATED_DATE + " DATETIME DEFAULT CURRENT_TIMESTAMP," + TABLE_DYNAMIC_FEED.REC_CREATED_DATE + " DATETIME DEFAULT CURRENT_TIMESTAMP,"
					+ TABLE_DYNAMIC_FEED.REC_STATUS + " TEXT" + ")";
			} else if (TABLE_NAME_DYNAMICFEED_DBV1.compareToIgnoreCase(tableName) == 0) {
				// Layout for versions 1 to 3: feed_item_id is UNIQUE, so a second row with the
				// same item id is rejected, and the title, sub_title and four item-date columns
				// are absent.
				tableCreate = "CREATE TABLE "
						+ TABLE_NAME_DYNAMICFEED
						+ " ("
						+ TABLE_DYNAMIC_FEED.ID+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ TABLE_DYNAMIC_FEED.FEED_NAME + " TEXT,"
						+ TABLE_DYNAMIC_FEED.FEED_ITEM_ID + " INTEGER UNIQUE, "
						
						+ TABLE_DYNAMIC_FEED.CONTENT_TYPE + " INTEGER, "
						+ TABLE_DYNAMIC_FEED.MODEL_DEFINITION_ID + " INTEGER, "
						+ TABLE_DYNAMIC_FEED.TARGETS + " TEXT, "

						+ TABLE_DYNAMIC_FEED.STARTDATE + " TEXT,"
						+ TABLE_DYNAMIC_FEED.STARTDATEMILLIS + " INTEGER,"
						+ TABLE_DYNAMIC_FEED.ENDDATE + " TEXT,"

						+ TABLE_DYNAMIC_FEED.MODIFIED_DATE + " TEXT,"
						+ TABLE_DYNAMIC_FEED.MODIFIED_DATE_MILLIS + " INTEGER,"
						
						+ TABLE_DYNAMIC_FEED.GROUP_TYPE + " INTEGER,"
						+ TABLE_DYNAMIC_FEED.SOURCE_TYPE + " INTEGER,"
						+ TABLE_DYNAMIC_FEED.SOURCE + " TEXT,"
						+ TABLE_DYNAMIC_FEED.JSON + " TEXT,"
						
						+ TABLE_DYNAMIC_FEED.REC_UPDATED_DATE + " DATETIME DEFAULT CURRENT_TIMESTAMP," + TABLE_DYNAMIC_FEED.REC_CREATED_DATE + " DATETIME DEFAULT CURRENT_TIMESTAMP,"
						+ TABLE_DYNAMIC_FEED.REC_STATUS + " TEXT" + ")";
			} else if (TABLE_NAME_TEAMSTATS.compareToIgnoreCase(tableName) == 0) {
				tableCreate = "CREATE TABLE "
					+ TABLE_NAME_TEAMSTATS
					+ " ("
					+ TABLE_STATS_DATA.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ TABLE_STATS_DATA.DATATYPE + " TEXT, "
					+ TABLE_STATS_DATA.DATAID + " TEXT, "
					+ TABLE_STATS_DATA.LASTUPDATE + " DATETIME, "
					+ TABLE_STATS_DATA.VALIDTIME + " INTEGER, "
					+ TABLE_STATS_DATA.JSON + " TEXT"
					+ ")";
			} else if (TABLE_NAME_REWARDS.compareToIgnoreCase(tableName) == 0) {
				// The rec_* date columns default to SQLite's CURRENT_TIMESTAMP, a UTC text value
				// filled in on insert; an update does not change rec_updated_date unless the
				// writer sets it.
				tableCreate = "CREATE TABLE "
					+ TABLE_NAME_REWARDS
					+ " ("
					+ TABLE_REWARDS.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ TABLE_REWARDS.REWARD_ID + " INTEGER UNIQUE, "
						
					+ TABLE_REWARDS.TITLE + " TEXT, "
					+ TABLE_REWARDS.SUBTITLE + " TEXT, "
					+ TABLE_REWARDS.VALIDITY + " INTEGER, "
					+ TABLE_REWARDS.REC_STATUS + " TEXT,"

					+ TABLE_REWARDS.POINTS + " INTEGER,"
					+ TABLE_REWARDS.SPONSOR + " TEXT,"
					+ TABLE_REWARDS.TARGETS + " TEXT, "
					
					+ TABLE_REWARDS.IMAGE_FILENAME + " TEXT,"
					+ TABLE_REWARDS.THUMB_FILENAME + " TEXT,"
					
					+ TABLE_REWARDS.END_DATE + " TEXT,"
					+ TABLE_REWARDS.END_DATE_MILLIS + " INTEGER,"
					+ TABLE_REWARDS.START_DATE + " TEXT,"
					
					+ TABLE_REWARDS.MODIFIED_DATE + " TEXT,"
					+ TABLE_REWARDS.MODIFIED_DATE_MILLIS + " INTEGER,"
					
					+ TABLE_REWARDS.REC_UPDATED_DATE + " DATETIME DEFAULT CURRENT_TIMESTAMP," + TABLE_REWARDS.REC_CREATED_DATE + " DATETIME DEFAULT CURRENT_TIMESTAMP,"
					+ TABLE_REWARDS.PROMO_CODE + " TEXT)";
			} else if (TABLE_NAME_REWARD_HISTORY.compareToIgnoreCase(tableName) == 0) {
				tableCreate = "CREATE TABLE "
					+ TABLE_NAME_REWARD_HISTORY
					+ " ("
					+ TABLE_REWARD_HISTORY.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ TABLE_REWARD_HISTORY.USER_ID + " TEXT,"
					+ TABLE_REWARD_HISTORY.REDEMPTION_ID + " INTEGER UNIQUE, "
					+ TABLE_REWARD_HISTORY.REWARD_ID + " INTEGER, "

					+ TABLE_REWARD_HISTORY.POINTS + " INTEGER, "
					+ TABLE_REWARD_HISTORY.REC_STATUS + " TEXT,"
					
					+ TABLE_REWARD_HISTORY.REDEMPTION_DATE +" TEXT,"
					+ TABLE_REWARD_HISTORY.REDEMPTION_DATE_MILLIS + " INTEGER,"
					
					+ TABLE_REWARD_HISTORY.MODIFIED_DATE + " TEXT,"
					+ TABLE_REWARD_HISTORY.MODIFIED_DATE_MILLIS + " INTEGER,"
					
					+ TABLE_REWARD_HISTORY.REWARD_JSON + " TEXT,"
					
					+ TABLE_REWARD_HISTORY.REC_UPDATED_DATE + " DATETIME DEFAULT CURRENT_TIMESTAMP," + TABLE_REWARD_HISTORY.REC_CREATED_DATE + " DATETIME DEFAULT CURRENT_TIMESTAMP,"
					+ TABLE_REWARD_HISTORY.PROMO_CODE + " TEXT)";
			} else if (TABLE_NAME_ADS.compareToIgnoreCase(tableName) == 0) {
				// Current ads layout, used on fresh installs and by every upgrade that ends at
				// version 3 or later.
				tableCreate = "CREATE TABLE "
					+ TABLE_NAME_ADS
					+ " ("
					+ TABLE_ADS.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ TABLE_ADS.AD_ID + " INTEGER NOT NULL, "

					+ TABLE_ADS.TARGETS + " TEXT, "
					+ TABLE_ADS.SEGMENTS + " TEXT, "
					+ TABLE_ADS.PAGES + " TEXT, "
					+ TABLE_ADS.EVENTS + " TEXT, "
					+ TABLE_ADS.REC_STATUS + " TEXT,"
					
					+ TABLE_ADS.STARTDATE +" TEXT,"
					+ TABLE_ADS.ENDDATE + " TEXT,"
					+ TABLE_ADS.MODIFIED_DATE + " TEXT,"
					
					+ TABLE_ADS.JSON + " TEXT,"
					+ TABLE_ADS.LAST_SHOW_DATE_MS + " INTEGER,"
					+ TABLE_ADS.NEXT_SHOW_DATE_MS + " INTEGER,"
					
					+ TABLE_ADS.REC_UPDATED_DATE + " DATETIME DEFAULT CURRENT_TIMESTAMP," + TABLE_ADS.REC_CREATED_DATE + " DATETIME DEFAULT CURRENT_TIMESTAMP"
					+ ")";
			} else if (TABLE_NAME_ADS_DBV2.compareToIgnoreCase(tableName) == 0) {
				// Version 2 ads layout: the same columns, but ad_id is UNIQUE instead of NOT NULL.
				tableCreate = "CREATE TABLE "
						+ TABLE_NAME_ADS
						+ " ("
						+ TABLE_ADS.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ TABLE_ADS.AD_ID + " INTEGER UNIQUE, "

						+ TABLE_ADS.TARGETS + " TEXT, "
						+ TABLE_ADS.SEGMENTS + " TEXT, "
						+ TABLE_ADS.PAGES + " TEXT, "
						+ TABLE_ADS.EVENTS + " TEXT, "
						+ TABLE_ADS.REC_STATUS + " TEXT,"
						
						+ TABLE_ADS.STARTDATE +" TEXT,"
						+ TABLE_ADS.ENDDATE + " TEXT,"
						+ TABLE_ADS.MODIFIED_DATE + " TEXT,"
						
						+ TABLE_ADS.JSON + " TEXT,"
						+ TABLE_ADS.LAST_SHOW_DATE_MS + " INTEGER,"
						+ TABLE_ADS.NEXT_SHOW_DATE_MS + " INTEGER,"
						
						+ TABLE_ADS.REC_UPDATED_DATE + " DATETIME DEFAULT CURRENT_TIMESTAMP," + TABLE_ADS.REC_CREATED_DATE + " DATETIME DEFAULT CURRENT_TIMESTAMP"
						+ ")";
			} else if (TABLE_NAME_AD_REPORTS.compareToIgnoreCase(tableName) == 0) {
				tableCreate = "CREATE TABLE "
					+ TABLE_NAME_AD_REPORTS
					+ " ("
					+ TABLE_AD_REPORTS.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "

					+ TABLE_AD_REPORTS.REPORT_DATA + " TEXT, "
					
					+ TABLE_AD_REPORTS.REC_UPDATED_DATE + " DATETIME DEFAULT CURRENT_TIMESTAMP," + TABLE_AD_REPORTS.REC_CREATED_DATE + " DATETIME DEFAULT CURRENT_TIMESTAMP,"
					+ TABLE_AD_REPORTS.REC_STATUS + " TEXT"
					+ ")";
			} else if (TABLE_NAME_USER_FEED.compareToIgnoreCase(tableName) == 0) {
				// Inserting a duplicate (user_id, item_id, item_type) fails under ON CONFLICT
				// FAIL, which stops that statement but keeps changes it already made and does not
				// roll back an open transaction. SQLite treats nulls as distinct, so rows with a
				// null in any of the three columns never collide.
				tableCreate = "CREATE TABLE "
						+ TABLE_NAME_USER_FEED
						+ " ("
						+ TABLE_USER_FEED.ID+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ TABLE_USER_FEED.USER_ID+ " TEXT,"
						+ TABLE_USER_FEED.ITEM_ID + " INTEGER, "
						+ TABLE_USER_FEED.ITEM_TYPE + " INTEGER, "
						
						+ TABLE_USER_FEED.ITEM_DATA_STR + " TEXT,"
						+ TABLE_USER_FEED.ITEM_DATA_INT + " INTEGER, "
						
						+ TABLE_USER_FEED.ITEM_DATE + " TEXT, "
						+ TABLE_USER_FEED.ITEM_DATE_MS + " INTEGER,"
						
						+ TABLE_USER_FEED.REC_CREATED_DATE + " DATETIME DEFAULT CURRENT_TIMESTAMP,"  + TABLE_USER_FEED.REC_UPDATED_DATE + " DATETIME DEFAULT CURRENT_TIMESTAMP,"
						+ TABLE_USER_FEED.REC_STATUS + " TEXT, "
						+ "UNIQUE(" + TABLE_USER_FEED.USER_ID + "," + TABLE_USER_FEED.ITEM_ID + "," + TABLE_USER_FEED.ITEM_TYPE + ") ON CONFLICT FAIL" 
						+ ")";
			} else {
				// The caller still receives null in this case.
				Logger.e(String.format("Error - unrecognized table name [%s] to create a table", tableName));
			}
			
			return tableCreate;
		}
	}
}
