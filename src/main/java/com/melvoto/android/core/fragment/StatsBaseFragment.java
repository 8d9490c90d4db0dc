/*
 * Feeds typed stats data from a TeamStatsLoader into updateUI, which subclasses override to draw
 * it. A subclass calls initLoader, which saves the request in fields and also packs it into a
 * Bundle; onCreateLoader builds the loader from that Bundle, or from the saved fields when there
 * is none. Each load result is kept in mData and passed to updateUI, and onResume passes it again
 * so a resumed screen redraws the last result. While resumed, a local broadcast receiver tracks
 * whether stats are updating and shows that in the activity's progress spinner.
 */
package com.melvoto.android.core.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.R;
import com.melvoto.android.core.bll.StatsManager;
import com.melvoto.android.core.sal.stats.StatsMetaData;
import com.melvoto.android.core.sal.stats.StatsRequestType;
import com.melvoto.android.core.sal.stats.TeamStatsLoader;

public class StatsBaseFragment<T> extends Fragment implements LoaderManager.LoaderCallbacks<T> {
	protected String mLogTag = "STAT_BASE_FRAGMENT";
	private FeedReceiver mStatsReceiver;
	public enum StatsSource { None, ALPB, ECHL, GWL, NBA, NHL, NLL, OHL, PBA, QMJHL, SPHL, WHL, WSHL }
	protected StatsSource mStatsSrc = StatsSource.None;
	/**
	 * Set true by the updating broadcast and false by the error or finished broadcasts.
	 */
	private boolean mStatsUpdating;
	
	private StatsRequestType mDataType;
	private String mDataId;
	/**
	 * Left null until initLoader sets it; onLoadFinished reads it as a boolean, so initLoader must
	 * run first.
	 */
	private Boolean mNeedMeta;
	/**
	 * Passed through to TeamStatsLoader; the shorter initLoader overloads pass 0.
	 */
	private int mRefreshOn;
	protected StatsMetaData mMetaData;
	protected T mData;

	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		mStatsReceiver = new FeedReceiver();
		mStatsSrc = StatsManager.Instance.getStatsSource();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		registerReceivers();
		// Redraws with the last delivered result, which is null before any load finishes.
		updateUI(mData);
	}

	@Override
	public void onPause() {
		// The receiver stops listening here, so the spinner is cleared now rather than left on by
		// a finished broadcast that will not arrive.
		unregisterReceivers();
		Activity act = getActivity();
		if (act != null)
			act.setProgressBarIndeterminateVisibility(false);
		super.onPause();
	}

	protected void updateUI(T data) {}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (mStatsUpdating) {
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = false;
		
		if (item.getItemId() == R.id.action_refresh) {
			// The refresh asks for TeamInfo with no id, whatever type this fragment loads.
			StatsManager.Instance.nudgeRefresh(StatsRequestType.TeamInfo, null);
			retVal = true;
		}
		
		return retVal;
	}
	
	@Override
	public Loader<T> onCreateLoader(int id, Bundle args) {
		
		// Copy the data from state to local variables.
		// If we have an args bundle, use that value instead.
		StatsRequestType dataType = mDataType; 
		String dataId = null;
		Boolean needMeta = false;
		int refresh = 0;
		
		// initLoader always builds a non-null Bundle, so the else branch only covers callers that
		// pass null args.
		if (args != null) {
			String dt = args.getString("dataType");
			// A missing or empty dataType keeps mDataType; a name that matches no constant makes
			// valueOf throw IllegalArgumentException.
			if (!TextUtils.isEmpty(dt))
				dataType = StatsRequestType.valueOf(dt);
			dataId = args.getString("dataId");
			// Missing keys read as false and 0.
			needMeta = args.getBoolean("metadata");
			refresh = args.getInt("refresh");
		} else {
			dataType = mDataType;
			dataId = mDataId;
			needMeta = mNeedMeta;
			refresh = mRefreshOn;
		}
		
		Logger.d(mLogTag, String.format("onCreateLoader %s. Loader ID:%d. Refresh:%d", dataType, id, refresh));
		
		TeamStatsLoader<T> ts = new TeamStatsLoader<T>(getActivity(), id, dataType, dataId, needMeta, refresh);
		return ts;
	}

	@Override
	public void onLoadFinished(Loader<T> loader, T data) {
		Logger.d(mLogTag, String.format("onLoadFinished Loader ID:%d. Data is %s", loader.getId(), (data == null) ? "NULL" : "NOT NULL"));
		
		mData = data;
		// Metadata is fetched once and cached in mMetaData; both branches then pass the same data
		// to updateUI.
		if (mNeedMeta) {
			if (mMetaData == null)
				mMetaData = StatsManager.Instance.GetStatMetaData();
			updateUI(mData);
		} else {
			updateUI(mData);
		}
	}

	@Override
	public void onLoaderReset(Loader<T> loader) {
		Logger.d(mLogTag, String.format("onLoaderReset Loader ID:%d.", loader.getId()));
		// Null tells subclasses to clear what they show.
		updateUI(null);
	}

	public boolean isBaseballApp() {
		// Only the ALPB source counts as baseball.
		return (mStatsSrc == StatsSource.ALPB);
	}
	
	protected void initLoader(int loaderID, StatsRequestType type) {
		initLoader(loaderID, type, null, false, 0);
	}
	
	protected void initLoader(int loaderID, StatsRequestType type, String dataID) {
		initLoader(loaderID, type, dataID, false, 0);
	}
	
	protected void initLoader(int loaderID, StatsRequestType type, String dataID, Boolean metadata) {
		initLoader(loaderID, type, dataID, metadata, 0);
	}
	
	/**
	 * Fields are saved first so onCreateLoader can fall back to them.
	 */
	protected void initLoader(int loaderID, StatsRequestType type, String dataID, Boolean metadata, int refresh) {
		// Save this info
		mDataType = type;
		mDataId = dataID;
		mNeedMeta = metadata;
		mRefreshOn = refresh;
		
		Bundle args = new Bundle();
		// type must be non-null, since toString is called on it.
		args.putString("dataType", mDataType.toString());
		if (mDataId != null)
			args.putString("dataId", mDataId);
		args.putBoolean("metadata", mNeedMeta);
		args.putInt("refresh", mRefreshOn);
		
		// Loaders belong to the activity's manager, so loader ids must be unique across all
		// fragments in that activity.
		LoaderManager loaderMgr = getActivity().getSupportLoaderManager();
		Loader<T> loader = loaderMgr.getLoader(loaderID);
		// A reset loader is restarted with the new Bundle; otherwise initLoader reuses a live
		// loader with that id and its old arguments, or creates one.
		if (loader != null && loader.isReset()) {
			Logger.d(mLogTag, String.format("restartLoader invoked for %s. Loader ID:%d.", type, loaderID));
			loaderMgr.restartLoader(loaderID, args, this);
		} else {
			Logger.d(mLogTag, String.format("initLoader invoked for %s. Loader ID:%d.", type, loaderID));
			loaderMgr.initLoader(loaderID, args, this);
		}
	}

	private void registerReceivers() {
		final IntentFilter intents = new IntentFilter();
		intents.addAction(StatsManager.TEAMSTATS_ACTION_UPDATE_ERROR);
		intents.addAction(StatsManager.TEAMSTATS_ACTION_UPDATE_FINISHED_NET);
		intents.addAction(StatsManager.TEAMSTATS_ACTION_UPDATE_FINISHED_DB);
		intents.addAction(StatsManager.TEAMSTATS_ACTION_UPDATING);

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver( mStatsReceiver, intents);
	}

	private void unregisterReceivers() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mStatsReceiver);
	}
	
	private class FeedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (StatsManager.TEAMSTATS_ACTION_UPDATE_ERROR.equals(action)) {
				mStatsUpdating = false;
			} else if (StatsManager.TEAMSTATS_ACTION_UPDATE_FINISHED_DB.equals(action)) {
				mStatsUpdating = false;
			} else if (StatsManager.TEAMSTATS_ACTION_UPDATE_FINISHED_NET.equals(action)) {
				mStatsUpdating = false;
			} else if (StatsManager.TEAMSTATS_ACTION_UPDATING.equals(action)) {
				mStatsUpdating = true;
			} 
			
			// If still attached & reg'd, do additional UI things
			FragmentActivity act = getActivity();
			// getActivity is null once detached, so the UI steps are skipped then.
			if (act != null) {
				act.setProgressBarIndeterminateVisibility(mStatsUpdating);
				// Rebuilds the options menu so onCreateOptionsMenu sees the new mStatsUpdating.
				act.supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Fixed loader ids, one per screen, with each group of screens in its own range.
	 */
	public enum LoaderID {
		// News & Social
		NewsFeed(100),
		SocialFeed(110),
		GameTweetsFeed(120),
		
		// Game Center
		GameState(200),
		GameBoxScore(300),
		GamePlayers(400),
		GamePLayByPlay(500),
		
		// Team Center
		TeamSummary(600),
		TeamLeaders(700),
		TeamRoster(800),
		TeamStandings(900),
		TeamMatchup(1000),
		TeamStats(1100),
		TeamSchedule(1200),
		
		// Player Center
		PlayerStats(1300),
		PlayerComparison(1400),
		
		// My Rewards
		MyRewardsList(2000),
		MyRewardsHistory(2100),

		// Ads
		Ads(2200),
		AdReports(2300),
		
		// Event Group
		EventScheduleFeed(2400),
		Event(2405),
		
		// Exhibitor Group
		ExhibitorFeed(2410),
		Exhibitor(2415),
		
		// Culinary Group
		CuisineFeed(2420),
		RestaurantFeed(2430),
		Restaurant(2435),
		
		// Chef Group
		ChefFeed(2440),
		Chef(2445),
		RecipeFeed(2450),
		Recipe(2455),
		
		// Features
		Feature(2460),
		
		// Fashion Group
		DesignerFeed(2500),
		MyShows(2503),
		Designer(2505),
		DesignerEvent(2510),
		Venue(2515),
		UserFeed(2520),

		WinterWonderlandAttractions(2525),

		// Talent Group
		TalentFeed(2600),
		Talent(2605),

		// Player stat base
		PlayerStatsBase(9000);
		
		private final int id;
		 
		LoaderID(int id) {
			this.id = id;
		}
		
		/**
		 * Used as the loader id handed to initLoader.
		 */
		public int getValue() { 
			return id; 
		}
	}
}
