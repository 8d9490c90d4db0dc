package com.melvoto.android.core.bll;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.helper.DateTimeHelper;
import com.symenix.android.base.util.JsonDateSerializer;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.db.DatabaseManager;
import com.melvoto.android.core.fragment.StatsBaseFragment;
import com.melvoto.android.core.interfaces.OperationDataListener;
import com.melvoto.android.core.sal.ServiceResponse;
import com.melvoto.android.core.sal.stats.GameBase;
import com.melvoto.android.core.sal.stats.GameStatusType;
import com.melvoto.android.core.sal.stats.Standing;
import com.melvoto.android.core.sal.stats.StatsDataService;
import com.melvoto.android.core.sal.stats.StatsMetaData;
import com.melvoto.android.core.sal.stats.StatsRequestType;
import com.melvoto.android.core.sal.stats.TeamInfo;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the team's stats fresh. Each refresh asks the stats service for one request type (and data
 * id), caches the answer's data as JSON in the team_stats table, one row per type and id, and
 * broadcasts its progress with the TEAMSTATS_ACTION_* actions. A cached row is fresh for
 * MAX_AGE, a game state row for GAME_STATE_MAX_AGE_SEC. The game state (live or next game) and the
 * stats metadata are also kept in memory.
 * Nothing is requested while the app has no stats source (config 18 SportType).
 */
public enum StatsManager {
	Instance;

	/**
	 * Built when the enum loads, so CoreApplication must already exist.
	 */
	private static final String PACKAGE = CoreApplication.getInstance().getAppPackageName();
	public static final String TEAMSTATS_ACTION_UPDATING = PACKAGE + ".TEAMSTATS_ACTION_UPDATING";
	public static final String TEAMSTATS_ACTION_UPDATE_ERROR = PACKAGE + ".TEAMSTATS_ACTION_UPDATE_ERROR";
	/** A refresh was answered from the cache, which was still fresh. **/
	public static final String TEAMSTATS_ACTION_UPDATE_FINISHED_DB = PACKAGE + ".TEAMSTATS_ACTION_UPDATE_FINISHED_DB";
	/** A refresh was answered by the stats service; the cache holds the new data. **/
	public static final String TEAMSTATS_ACTION_UPDATE_FINISHED_NET = PACKAGE + ".TEAMSTATS_ACTION_UPDATE_FINISHED_NET";
	/** Extras of each broadcast: the request type, and its data id ("" for none). **/
	public static final String EXTRA_DATA_TYPE = "dataType";
	public static final String EXTRA_DATA_ID = "dataId";

	/**
	 * 3 * 60 * 1000 = 180000 ms, three minutes, as for a feed nudge.
	 */
	private static final long MAX_AGE = 3 * 60 * 1000;

	/**
	 * The game state changes while a game is played, so it is fresh for 15 seconds only.
	 */
	public static final int GAME_STATE_MAX_AGE_SEC = 15;

	/**
	 * The answer of any request type; data is kept as JSON and parsed by whoever reads it.
	 */
	private static class StatsDataResponse extends ServiceResponse {
		JsonElement data;
	}

	private final String mLogTag = "STATS_MGR";
	private final Set<String> mPendingRequests = new HashSet<String>();
	private GameBase mGameState;
	private StatsMetaData mMetaData;
	private String mTeamId;

	/**
	 * The stats source named by config 18, ignoring case; None when unset or unknown.
	 */
	public StatsBaseFragment.StatsSource getStatsSource() {
		String sport = Config.Instance.getConfigStrVal(ConfigValue.SportType);
		for (StatsBaseFragment.StatsSource src : StatsBaseFragment.StatsSource.values()) {
			if (src.name().equalsIgnoreCase(sport)) {
				return src;
			}
		}
		return StatsBaseFragment.StatsSource.None;
	}

	/**
	 * The stats id of the app's team: the standing whose team name or abbreviation is config 19
	 * (StatsTeamName), in the cached team info. Null until the team info has been loaded (a missing
	 * team info is requested).
	 */
	public synchronized String getTeamid() {
		if (mTeamId == null) {
			TeamInfo info = readCache(StatsRequestType.TeamInfo, null, TeamInfo.class);
			String teamName = Config.Instance.getConfigStrVal(ConfigValue.StatsTeamName);
			if (info == null) {
				refresh(StatsRequestType.TeamInfo, null, false);
			}
			else if (info.standings != null && !TextUtils.isEmpty(teamName)) {
				for (Standing sd : info.standings) {
					if (teamName.equalsIgnoreCase(sd.teamName) || teamName.equalsIgnoreCase(sd.teamAbbr)) {
						mTeamId = sd.teamId;
						break;
					}
				}
			}
		}
		return mTeamId;
	}

	/**
	 * Status of the current game state (the live game, or the next one); NoGame while none is known.
	 */
	public GameStatusType GetGameStatus() {
		GameBase game = getGameState();
		return (game == null) ? GameStatusType.NoGame : GameStatusType.fromStr(game.gameStatus);
	}

	/**
	 * Id of the current game state's game, which is the next game when none is live; null while
	 * none is known.
	 */
	public String GetLiveGameId() {
		GameBase game = getGameState();
		return (game == null) ? null : game.gameId;
	}

	/**
	 * The player stats columns; null until first loaded. A stale copy is refreshed in the background.
	 */
	public synchronized StatsMetaData GetStatMetaData() {
		if (mMetaData == null) {
			mMetaData = readCache(StatsRequestType.MetaData, null, StatsMetaData.class);
		}
		refresh(StatsRequestType.MetaData, null, false);
		return mMetaData;
	}

	/**
	 * Refreshes one request type from the stats service unless its cached row is still fresh (then
	 * FINISHED_DB is broadcast) or the same refresh is already running.
	 * @param dataId The request's parameter, e.g. a player id; null for none.
	 */
	public void nudgeRefresh(StatsRequestType type, String dataId) {
		refresh(type, dataId, true);
	}

	/**
	 * @param reportFresh Whether a refresh answered by the fresh cache is broadcast.
	 */
	private void refresh(final StatsRequestType type, final String dataId, boolean reportFresh) {
		if (getStatsSource() == StatsBaseFragment.StatsSource.None) {
			return;
		}

		final String key = type + "/" + toDbId(dataId);
		synchronized (this) {
			if (mPendingRequests.contains(key)) {
				return;
			}
			if (getCacheValidTime(type, dataId) > System.currentTimeMillis()) {
				if (reportFresh)
					broadcast(TEAMSTATS_ACTION_UPDATE_FINISHED_DB, type, dataId);
				return;
			}
			mPendingRequests.add(key);
		}

		Logger.d(mLogTag, String.format("Refreshing stats [%s]", key));
		broadcast(TEAMSTATS_ACTION_UPDATING, type, dataId);

		StatsDataService.Instance.makeStatsServiceCall(StatsDataResponse.class, type, dataId, null, new OperationDataListener<StatsDataResponse>() {
			@Override
			public void onOperationComplete(int errorCode, String errorMsg, StatsDataResponse result) {
				synchronized (StatsManager.this) {
					mPendingRequests.remove(key);
				}
				if (errorCode == 0 && result != null && result.data != null && !result.data.isJsonNull()) {
					onDataLoaded(type, dataId, result.data.toString());
					broadcast(TEAMSTATS_ACTION_UPDATE_FINISHED_NET, type, dataId);
				}
				else {
					Logger.e(mLogTag, String.format("Error %d refreshing stats [%s]: %s", errorCode, key, errorMsg));
					broadcast(TEAMSTATS_ACTION_UPDATE_ERROR, type, dataId);
				}
			}
		});
	}

	/**
	 * The game state, read from the cache the first time; a stale one is refreshed.
	 */
	private synchronized GameBase getGameState() {
		if (getStatsSource() == StatsBaseFragment.StatsSource.None) {
			return null;
		}
		if (mGameState == null) {
			mGameState = readCache(StatsRequestType.GameState, null, GameBase.class);
		}
		refresh(StatsRequestType.GameState, null, false);
		return mGameState;
	}

	private synchronized void onDataLoaded(StatsRequestType type, String dataId, String json) {
		writeCache(type, dataId, json);
		switch (type) {
			case GameState:
				mGameState = getGson().fromJson(json, GameBase.class);
				break;
			case MetaData:
				mMetaData = getGson().fromJson(json, StatsMetaData.class);
				break;
			case TeamInfo:
				// Found again from the new standings on the next getTeamid()
				mTeamId = null;
				break;
			default:
				break;
		}
	}

	//region team_stats cache
	private <T> T readCache(StatsRequestType type, String dataId, Class<T> cls) {
		T result = null;
		SQLiteDatabase db = DatabaseManager.getReadableDatabase(CoreApplication.getInstance().getApplicationContext());
		Cursor cursor = db.query(DatabaseManager.TABLE_NAME_TEAMSTATS, new String[] {DatabaseManager.TABLE_STATS_DATA.JSON},
				"data_type=? AND data_id=?", new String[] {type.toString(), toDbId(dataId)}, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				result = getGson().fromJson(cursor.getString(0), cls);
			}
		}
		catch (Exception e) {
			Logger.logException(mLogTag, e);
		}
		finally {
			cursor.close();
		}
		return result;
	}

	/**
	 * Time (ms) until which the cached row is fresh; 0 when there is none.
	 */
	private long getCacheValidTime(StatsRequestType type, String dataId) {
		long validTime = 0;
		SQLiteDatabase db = DatabaseManager.getReadableDatabase(CoreApplication.getInstance().getApplicationContext());
		Cursor cursor = db.query(DatabaseManager.TABLE_NAME_TEAMSTATS, new String[] {DatabaseManager.TABLE_STATS_DATA.VALIDTIME},
				"data_type=? AND data_id=?", new String[] {type.toString(), toDbId(dataId)}, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				validTime = cursor.getLong(0);
			}
		}
		finally {
			cursor.close();
		}
		return validTime;
	}

	private void writeCache(StatsRequestType type, String dataId, String json) {
		SQLiteDatabase db = DatabaseManager.getWritableDatabase(CoreApplication.getInstance().getApplicationContext());
		String[] args = new String[] {type.toString(), toDbId(dataId)};
		ContentValues values = new ContentValues();
		values.put(DatabaseManager.TABLE_STATS_DATA.DATATYPE, args[0]);
		values.put(DatabaseManager.TABLE_STATS_DATA.DATAID, args[1]);
		values.put(DatabaseManager.TABLE_STATS_DATA.LASTUPDATE, DateTimeHelper.getDBModifiedTimestamp());
		values.put(DatabaseManager.TABLE_STATS_DATA.VALIDTIME, System.currentTimeMillis() + (type == StatsRequestType.GameState ? GAME_STATE_MAX_AGE_SEC * 1000L : MAX_AGE));
		values.put(DatabaseManager.TABLE_STATS_DATA.JSON, json);

		db.beginTransaction();
		try {
			db.delete(DatabaseManager.TABLE_NAME_TEAMSTATS, "data_type=? AND data_id=?", args);
			db.insert(DatabaseManager.TABLE_NAME_TEAMSTATS, null, values);
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
	}

	/**
	 * A request without data id is stored under "".
	 */
	public static String toDbId(String dataId) {
		return (dataId == null) ? "" : dataId;
	}
	//endregion

	private Gson getGson() {
		return new GsonBuilder().registerTypeAdapter(Date.class, new JsonDateSerializer(false)).create();
	}

	private void broadcast(String action, StatsRequestType type, String dataId) {
		CoreApplication.getInstance().localBroadcast(new Intent(action).putExtra(EXTRA_DATA_TYPE, type.toString()).putExtra(EXTRA_DATA_ID, toDbId(dataId)));
	}
}
