/*
 * Shows team statistics by handing all inflating and rendering to a TeamStatsHelper bound to the
 * fragment's view. updateUI caches the latest TeamInfo and forwards it to the helper only once
 * setUserVisibleHint(true) has been seen. That hint also forwards the cached value, which is still
 * null if no data has come yet.
 */
package com.symenix.android.sports.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.symenix.android.sports.R;
import com.symenix.android.sports.ui.TeamStatsHelper;
import com.melvoto.android.core.fragment.StatsBaseFragment;
import com.melvoto.android.core.sal.stats.StatsRequestType;
import com.melvoto.android.core.sal.stats.TeamInfo;

public class TeamStatsFragment extends StatsBaseFragment<TeamInfo> {
	/**
	 * onCreate replaces this helper with a new one and calls create on it, so the instance built
	 * here is discarded there.
	 */
	private TeamStatsHelper mTeamStatsHelper = new TeamStatsHelper(this);
	/**
	 * Only ever set to true, so after the first visible hint every updateUI reaches the helper.
	 */
	private boolean isVisibleToUser = false;
	private TeamInfo teamInfo;
	
	public TeamStatsFragment() {
		mLogTag = "TEAM_STATS_FRAGMENT";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		mTeamStatsHelper = new TeamStatsHelper(this);
		mTeamStatsHelper.create(getActivity(), savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		initLoader(StatsBaseFragment.LoaderID.TeamStats.getValue(), StatsRequestType.TeamInfo, null, true);

		View view = inflater.inflate(R.layout.fragment_teamstats, container, false);
		mTeamStatsHelper.bindView(view);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

    @Override
    protected void updateUI(TeamInfo ti) {
    	teamInfo=ti;
        if(isVisibleToUser){
        	mTeamStatsHelper.updateUI(teamInfo);
			}
        }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
      if (isVisibleToUser) {
  		this.isVisibleToUser=isVisibleToUser;
  		mTeamStatsHelper.updateUI(teamInfo);
      }
      }
}
