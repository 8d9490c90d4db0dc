package com.melvoto.android.core.sal.stats;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.GsonBuilder;
import com.symenix.android.base.util.JsonDateSerializer;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.bll.StatsManager;
import com.melvoto.android.core.db.DatabaseManager;
import com.melvoto.android.core.db.DatabaseManager.TABLE_STATS_DATA;

import java.util.Date;

/**
 * Loads one kind of stats data for a stats fragment: TeamInfo as TeamInfo, Schedule as a
 * GamesList, Player as PlayerStats. The data is read from the team_stats table, where StatsManager
 * caches each answer of the stats service (one row per data type and data id, valid until the
 * row's valid_time). A missing or stale row makes the loader nudge StatsManager, whose update
 * broadcast for that type and id then makes the loader read the table again. A loader with a
 * refresh interval also reads the table again each time the interval has passed while it is
 * started, so that data the stats service changes (the live game) is followed.
 */
public class TeamStatsLoader<T> extends AsyncTaskLoader<T> {
    private final String mLogTag = "TEAMSTATS_LOADER";

    private final int mLoaderId;
    private final StatsRequestType mDataType;
    private final String mDataId;
    private final boolean mNeedMeta;
    private final int mRefresh;

    private T mData;
    private BroadcastReceiver mUpdateReceiver;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            onContentChanged();
        }
    };

    /**
     * @param loaderId - id of the loader, for logging
     * @param dataType - kind of data to load
     * @param dataId - id of the data (e.g. the player id); null when the kind needs none
     * @param needMeta - true to have the stats MetaData loaded too
     * @param refresh - seconds between reloads while the loader is started; 0 for none
     */
    public TeamStatsLoader(Context context, int loaderId, StatsRequestType dataType, String dataId,
            Boolean needMeta, int refresh) {
        super(context);
        mLoaderId = loaderId;
        mDataType = dataType;
        mDataId = dataId;
        mNeedMeta = (needMeta != null && needMeta);
        mRefresh = refresh;
    }

    @Override
    public T loadInBackground() {
        Logger.d(mLogTag, String.format("Loading %s[%s]. Loader ID:%d. Refresh:%d", mDataType, mDataId, mLoaderId, mRefresh));

        if (mNeedMeta) {
            // Reads the cached MetaData into StatsManager, or starts its load.
            StatsManager.Instance.GetStatMetaData();
        }

        T data = null;
        boolean fresh = false;
        String id = StatsManager.toDbId(mDataId);
        Class<?> dataClass = getDataClass(mDataType);

        SQLiteDatabase db = DatabaseManager.getReadableDatabase(getContext());
        Cursor cursor = db.query(DatabaseManager.TABLE_NAME_TEAMSTATS,
                new String[] { TABLE_STATS_DATA.JSON, TABLE_STATS_DATA.VALIDTIME },
                TABLE_STATS_DATA.DATATYPE + "=? AND " + TABLE_STATS_DATA.DATAID + "=?",
                new String[] { mDataType.toString(), id }, null, null, null);
        try {
            if (cursor.moveToFirst() && dataClass != null) {
                data = parse(cursor.getString(0), dataClass);
                fresh = cursor.getLong(1) > System.currentTimeMillis();
            }
        } finally {
            cursor.close();
        }

        if (!fresh) {
            StatsManager.Instance.nudgeRefresh(mDataType, mDataId);
        }
        return data;
    }

    @Override
    public void deliverResult(T data) {
        if (isReset()) {
            return;
        }
        mData = data;
        if (isStarted()) {
            super.deliverResult(data);
            if (mRefresh > 0) {
                mHandler.removeCallbacks(mRefreshRunnable);
                mHandler.postDelayed(mRefreshRunnable, mRefresh * 1000L);
            }
        }
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }
        registerReceiver();
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
        mHandler.removeCallbacks(mRefreshRunnable);
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        mData = null;
        unregisterReceiver();
    }

    /**
     * Model class of each kind of data the loader serves; null for the others.
     */
    private static Class<?> getDataClass(StatsRequestType dataType) {
        Class<?> dataClass = null;
        switch (dataType) {
            case TeamInfo:
                dataClass = TeamInfo.class;
                break;
            case Schedule:
                dataClass = GamesList.class;
                break;
            case Player:
                dataClass = PlayerStats.class;
                break;
            case MetaData:
                dataClass = StatsMetaData.class;
                break;
            case GameState:
                dataClass = GameBase.class;
                break;
        }
        return dataClass;
    }

    @SuppressWarnings("unchecked")
    private T parse(String json, Class<?> dataClass) {
        T result = null;
        try {
            result = (T) new GsonBuilder()
                    .registerTypeAdapter(Date.class, new JsonDateSerializer(false))
                    .create()
                    .fromJson(json, dataClass);
        } catch (Exception ex) {
            Logger.e(mLogTag, String.format("Error - invalid %s data.", dataClass.getSimpleName()));
            Logger.logException(mLogTag, ex);
        }
        return result;
    }

    /**
     * StatsManager's update broadcasts (new data from the server, or a fresh cache) for this
     * loader's own type and id reload the data from the table; so does new MetaData for a loader
     * that needs it, and for player stats, whose columns it names.
     */
    private void registerReceiver() {
        if (mUpdateReceiver == null) {
            mUpdateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String type = intent.getStringExtra(StatsManager.EXTRA_DATA_TYPE);
                    if ((mDataType.toString().equals(type) && StatsManager.toDbId(mDataId).equals(intent.getStringExtra(StatsManager.EXTRA_DATA_ID)))
                            || ((mNeedMeta || mDataType == StatsRequestType.Player) && StatsRequestType.MetaData.toString().equals(type))) {
                        onContentChanged();
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(StatsManager.TEAMSTATS_ACTION_UPDATE_FINISHED_NET);
            filter.addAction(StatsManager.TEAMSTATS_ACTION_UPDATE_FINISHED_DB);
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mUpdateReceiver, filter);
        }
    }

    private void unregisterReceiver() {
        if (mUpdateReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mUpdateReceiver);
            mUpdateReceiver = null;
        }
    }
}
