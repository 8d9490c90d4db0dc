package com.melvoto.android.core.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.config.ConfigLoader;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.R;
import com.melvoto.android.core.analytics.AnalyticsEvent;
import com.melvoto.android.core.bll.AnalyticsManager;
import com.melvoto.android.core.bll.GameStateManager;
import com.melvoto.android.core.config.fragment.sports.ScheduleListFragmentConfig;
import com.melvoto.android.core.interfaces.IListGridHost;
import com.melvoto.android.core.sal.stats.GameBase;
import com.melvoto.android.core.sal.stats.GameStatusType;
import com.melvoto.android.core.sal.stats.GamesList;
import com.melvoto.android.core.sal.stats.StatsRequestType;
import com.melvoto.android.core.ui.GameLayoutHelper;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Shows a team schedule sorted by game time, with a header row before each new month, and scrolls
 * to the most recent game that is not in the future. List scroll deltas are passed to the host
 * activity.
 */
public class ScheduleListFragment extends StatsBaseFragment<GamesList> implements View.OnClickListener, AbsListView.OnScrollListener {

	private ScheduleAdapter mAdapter; 
	private IListGridHost mListGridHost;
	private GameStateReceiver mReceiver;
	private ListView mListView;
	private int mMoveToPosition = 0;
	
	// For scroll reporting to the list grid host
	// We need to replicate the scrolling logic so we know what to report to the grid
	float mOldTopY    = 0;
	View mOldTopView = null;
	
	/**
	 * Static, so the config is loaded once and then shared by every instance of this fragment.
	 */
	private static ScheduleListFragmentConfig mConfig;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mConfig == null)
			mConfig = ConfigLoader.getConfigObject(getActivity(), R.raw.fragment_schedule_config, ScheduleListFragmentConfig.class);
		
		mReceiver = new GameStateReceiver();
		mAdapter = new ScheduleAdapter(getActivity(), null, this);
	}
	
	@Override
	public void onAttach (Activity activity) {
		try {
			// If the activity does not implement IListGridHost, this only logs. mListGridHost
			// stays null and scroll deltas are dropped.
			mListGridHost = (IListGridHost) activity;
		} catch (ClassCastException e) {
			Logger.d("Hosting activity should implement IListGridHost to return the list's callbacks.");
		}
		super.onAttach(activity);
	}
	
	@Override
	public void onDetach () {
		mListGridHost = null;
		super.onDetach();
	}
	
	@Override
	public void onResume() {
		// This is a separate receiver from the stats receiver the base class registers in its own
		// onResume.
		registerReceivers();
		super.onResume();
	}
	
	@Override
	public void onPause() {
		unregisterReceivers();
		super.onPause();
	}

	@Override
	protected void updateUI(GamesList gl) {
		if (gl != null) {
			GamesList list = processGamesList(gl);
			mAdapter.dataChanged(list);
		} else {
			mAdapter.dataChanged(null);
		}
	}
		
	private GamesList processGamesList(GamesList games) {
		if (games != null) {
			// Games with a null entry or a null time sort ahead of timed games. Two untimed games
			// compare equal.
			Collections.sort(games, new Comparator<GameBase>() {
				  public int compare(GameBase g1, GameBase g2) {
					  int res = 0;
					  if (g1 != null && g1.gameTimeUtc != null) {
						  if (g2 != null && g2.gameTimeUtc != null)
							  res = g1.gameTimeUtc.compareTo(g2.gameTimeUtc);
						  else 
							  res = 1;
					  } else {
						  if (g2 != null && g2.gameTimeUtc != null)
							  res = -1;
						  else 
							  res = 0;
					  }
					  return res;
				  }
				});
			
			
			// Add in the month header columns
			// We'll track the month to see when we need to insert a new one
			int currentMonth = -1;
			// set up calendar for today time stamp
			Calendar todayCalendar = Calendar.getInstance();
			GameBase game;
			for (int i = 0; i < games.size(); i++) {
				game = games.get(i);
				
				// getActivity() is only usable while the fragment is attached, so status updates
				// are skipped otherwise.
				if (isAdded())
					GameLayoutHelper.updateGameStatus(getActivity(), game, 2);
				
				// A header inserted in this pass sits at index i and is stepped over by i++, so a
				// Header met here was already in the list. Stopping avoids a second set of month
				// headers.
				if (game.gameStatusType == GameStatusType.Header) {
					break;
				}

				if (game.gameTimeUtc == null)
					continue;

				Calendar gameCalendar = Calendar.getInstance();
				gameCalendar.setTime(game.gameTimeUtc);
				
				// Is this game in a new month? Add a separation header
				if (currentMonth != gameCalendar.get(Calendar.MONTH)) {
					currentMonth = gameCalendar.get(Calendar.MONTH);
					
					GameBase sepGame = new GameBase();
					sepGame.gameId = "0";
					sepGame.gameStatus = GameStatusType.Header.toString();
					sepGame.gameStatusType = GameStatusType.Header;
					sepGame.gameTimeUtc = game.gameTimeUtc;
					// The game shifts to i + 1 and is visited again on the next iteration. Its
					// month now matches currentMonth, so it gets no second header.
					games.add(i, sepGame);
				}									
			}
			
			// With config flag 513 on, games that have started are removed before the scroll position
			// is chosen.
			if (Config.Instance.getConfigBoolVal(ConfigValue.DisableLiveScorecard))
				  games = suppressLiveGame(games);
			
			// Once more through to determine the spot in the list
			// where to scroll down to
			for (int i = 0; i < games.size(); i++) {
				game = games.get(i);
				Calendar gameCalendar;
				// skip over header
				if (game.gameStatusType == GameStatusType.Header) {
					// do nothing
				} else if (game.gameTimeUtc != null) {
					gameCalendar = Calendar.getInstance();
					gameCalendar.setTime(game.gameTimeUtc);
					// check if game time is after today's time
					// if not after, then set this to move/scroll-to position
					if (!gameCalendar.after(todayCalendar)) {
						mMoveToPosition = i;
					}
				}
			}
		}
		
		return games;
	}
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View theView = inflater.inflate(R.layout.fragment_schedule_list, container, false);

		mListView = (ListView)theView.findViewById(R.id.listView);
		
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(this);
		
		// The loader ID must not clash with IDs used by other fragments, because the base class
		// uses the activity's LoaderManager.
		initLoader(LoaderID.TeamSchedule.getValue(), StatsRequestType.Schedule);
		
		return theView;
	}

	public void onScrollStateChanged (AbsListView view, int scrollState) {
		return;
	}
	
	public void onScroll (AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		computeScroll(view);
	}
	
	private boolean computeScroll(AbsListView listView) {
		float dY  = 0;
		boolean retVal = false;
		
		// ListView scroll reporter.
		View topChild = listView.getChildAt(0);
		// The list may have no children yet, for example before layout or when it is empty.
		if (topChild != null) {
			
			// Grab the Y values
			float newTopY = topChild.getTop();
			
			// A delta is only meaningful while the same view stays on top. When the top view
			// changes, only its position is recorded, and no delta is sent for that frame.
			if (topChild == mOldTopView) {
				if (mOldTopY != newTopY) {
					// A positive delta means the content moved up. Example: top goes from -10 to
					// -25, so dY = 15.
					dY = mOldTopY - newTopY;
					if (mListGridHost != null) 
						mListGridHost.onListScrollChanged(dY);
				}
			} else {
				mOldTopView = topChild;
			}
			mOldTopY = newTopY;
			
			if (dY > 0) 
				retVal = true;
		}
		return retVal;
	}

	@Override
	public void onClick(View v) {
		// Clicks arrive from the row or the buy button. getView tags both with the same
		// ViewHolder.
		GameLayoutHelper.ViewHolder vh = (GameLayoutHelper.ViewHolder)v.getTag();
		if (vh != null) {
			if (vh.gameStatusType == GameStatusType.Future) {
				if (!TextUtils.isEmpty(vh.ticketMasterId)) {
					if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported))					
						AnalyticsManager.Instance.recordEvent(AnalyticsEvent.ACTION_SCHEDULE_BUY);
					
		    		Intent i = new Intent(Intent.ACTION_VIEW);
		    		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    		i.setData(Uri.parse(String.format("%s://browser", Config.Instance.getConfigStrVal(ConfigValue.AppScheme))));
		    		i.putExtra("WEBLINK", vh.ticketMasterId);
		    		i.putExtra("TITLE", getResources().getString(R.string.title_browser_buy_tickets));
		    		startActivity(i);
				}
			}
		}
	}
	
	private class GameStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			GameBase game = GameStateManager.Instance.getCurrentGameState();
			// The whole list is redrawn because getView swaps in the current game state for
			// started games.
			if (game != null && mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	private void registerReceivers() {
		final IntentFilter intents = new IntentFilter();
		intents.addAction(GameStateManager.GAME_STATE_UPDATE);

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver( mReceiver, intents);
	}

	private void unregisterReceivers() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
	}
	
	// Removes games that have already started from the list
	private GamesList suppressLiveGame(GamesList gamesList) {
		if (gamesList != null) {
			Iterator<GameBase> itr = gamesList.iterator();
			while (itr.hasNext()) {
				GameBase game = itr.next();
				if (game != null && game.gameStatusType == GameStatusType.HasStarted) {
					itr.remove();
				}
			}
		}
		return gamesList;
	}
	
	public class ScheduleAdapter extends BaseAdapter {
		private Context ctx;
		private List<GameBase> datalist;
		private View.OnClickListener mClickListener;
		public ScheduleAdapter(Context context, List<GameBase> data, View.OnClickListener listItemClickListener ) {
			datalist = data;
			ctx = context;
			mClickListener = listItemClickListener;
		}
		
		public void dataChanged(List<GameBase> data) {
			datalist = data;
			notifyDataSetChanged();
			// move to position after updating UI with the
			// latest data set.
			if (mListView != null) {
				// Posting delays the scroll until the list has laid out the new data. setSelection
				// then snaps to the exact row.
				mListView.post(new Runnable() { 
		    		@Override
		    		public void run() {
		    			mListView.smoothScrollToPosition(mMoveToPosition);
		    			mListView.setSelection(mMoveToPosition);
		    		}
		    	});
			}			
		}
		

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
 			if (datalist != null) {
				GameBase game = datalist.get(position);
				if (game != null) {
					// Rows can reach this point without a status. Setting it first lets the layout
					// and view type be chosen correctly.
					if ( game.gameStatusType == null) {
						if (isAdded())
							GameLayoutHelper.updateGameStatus(getActivity(), game, 2);
					}
					
					// If we don't have a view, build a new one
					if (v == null) {
				        LayoutInflater vi = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				        int layout = GameLayoutHelper.getLayoutForGame(game.gameStatusType, 2);
				        // Inflating only when convertView is null works because view types are
				        // keyed by status. A recycled view therefore always uses this status's
				        // layout.
				        v = vi.inflate(layout, null);
					} 
					
					// Try to get the view holder. 
					// If we don't have a holder, make one
					// and add it to the view.
					GameLayoutHelper.ViewHolder holder = (GameLayoutHelper.ViewHolder)v.getTag();
					if (holder == null) {
						holder = GameLayoutHelper.buildViewHolder(v, mClickListener, false);
						// kinda hacky. don't have any way when I'm passing the OnClick for the view to get a pointer back
						// to the view holder (to know which game it was for). So, I'll cheat and use the buy button's tag.
						holder.gameStatusType = game.gameStatusType;
						if (holder.buyBtn != null)
							holder.buyBtn.setTag(holder);
						v.setTag(holder);
					}
					
					holder.gameId = game.gameId;
					// Holders are reused across rows, so these fields are set on every bind and
					// not only when the holder is created.
					holder.gameStatusType = game.gameStatusType;
					
					// Try to get the latest game info
					GameBase currentGame = null;
					// Only a started game is replaced by the live state, and only if that state is
					// non-null.
					if (game.gameStatusType == GameStatusType.HasStarted) {
						currentGame = GameStateManager.Instance.getCurrentGameState();
						if (currentGame != null)
							game = currentGame;
					} 
					
					GameLayoutHelper.updateDisplayFields(getActivity(), holder, mStatsSrc, game, true, GameLayoutHelper.FooterType.Schedule, 2, mConfig.shouldShowBgTeamThumb(), mConfig.getFutureGameDateFormat());
				}
			}
 			return v;
		}
		
		
		
		@Override
		public int getCount() {
			return (datalist != null) ? datalist.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return (datalist != null && position >= 0 && position < datalist.size()) ? datalist.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// The position is used as the ID, so IDs are not stable when the list changes.
			return (datalist != null && position >= 0 && position < datalist.size()) ? (long)position : 0;
		}
		
		// Methods to support different types of cells	
		@Override
		public int getViewTypeCount() {
			// One type for each game status type 
			return GameStatusType.values().length;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Ordinals run from 0 to values().length - 1, within getViewTypeCount. A null status
			// falls back to 0.
			int retVal = 0;

			if (datalist != null) {
				GameBase game = datalist.get(position);
				if (game != null) {
					if (game.gameStatusType != null) 
						retVal = game.gameStatusType.ordinal();
				}
			}
			return retVal;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Month header rows cannot be selected or clicked.
			return (getItemViewType(position) == GameStatusType.Header.ordinal()) ? false : true;
		}
	}
}
