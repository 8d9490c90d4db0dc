/*
 * Shows a team's roster as swipeable pages, one PlayerStatsFragment per player, built from
 * TeamInfo that the StatsBaseFragment loader requests under the PlayerStats loader id.
 * onCreateView wires the pager to the adapter, starts the load and works out which player to open,
 * from the fragment arguments or else from the hosting activity's intent. When team data comes in,
 * updateUI hands it to the adapter and moves to that player's page. The adapter and this fragment
 * share no state beyond the TeamInfo set through setData. onBackPressed lets back presses walk to
 * earlier pages before the host handles them.
 */
package com.symenix.android.sports.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.symenix.android.sports.R;
import com.melvoto.android.core.fragment.StatsBaseFragment;
import com.melvoto.android.core.sal.stats.StatsRequestType;
import com.melvoto.android.core.sal.stats.TeamInfo;
import com.melvoto.android.core.sal.stats.TeamPlayer;

public class PlayerSliderFragment extends StatsBaseFragment<TeamInfo> {
    private ScreenSlidePagerAdapter mPagerAdapter;
    private ViewPager mPager;
    /**
     * Id of the player whose page should be selected once roster data arrives; it stays null or
     * empty when neither the arguments nor the intent supply one, and the pager then opens on the
     * first page.
     */
    private String mPlayerId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter uses this fragment's child fragment manager, so the player pages are added
        // as child fragments.
        mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View container1 = inflater.inflate(
                R.layout.fragment_slider, container, false);
        mPager = (ViewPager) container1.findViewById(R.id.pager);
        mPager.setAdapter(mPagerAdapter);

        initLoader(LoaderID.PlayerStats.getValue(), StatsRequestType.TeamInfo);

        Bundle args = getArguments();

        // The fragment arguments take precedence; the activity's intent extras are read only when
        // the arguments give no id or an empty one.
        if (args != null)
            mPlayerId = getArguments().getString("playerId");
        if (TextUtils.isEmpty(mPlayerId)) {
            args = getActivity().getIntent().getExtras();
            if (args != null)
                mPlayerId = args.getString("playerId");
        }

        return container1;
    }

    /**
     * Moves back one page and returns true while the pager is past its first page; on page 0, or
     * before onCreateView has set the pager, it returns false so the caller handles back itself.
     */
    public boolean onBackPressed() {
        if (mPager != null) {
            if (mPager.getCurrentItem() != 0) {
                mPager.setCurrentItem(mPager.getCurrentItem() - 1);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void updateUI(TeamInfo data) {
        if (data != null) {
            mPagerAdapter.setData(data);
            // The count is refreshed before setCurrentItem so that the pager knows how many pages
            // exist when the selected position is applied.
            mPagerAdapter.notifyDataSetChanged();

            // selPos ends as the roster index of the matching player: roster ids [12, 34, 56] with
            // mPlayerId "34" give 1. When no entry matches it ends at the roster size, one past
            // the last index.
            int selPos = 0;
            if (data.roster != null) {
                for (TeamPlayer tp : data.roster) {
                    if (tp.playerId.equals(mPlayerId))
                        break;
                    ++selPos;
                }
            }

            mPager.setCurrentItem(selPos, true);
            mPager.invalidate();
        } else {
            // With no data the adapter count drops to 0 and the pager goes back to position 0.
            mPagerAdapter.setData(null);
            mPagerAdapter.notifyDataSetChanged();
            mPager.setCurrentItem(0, true);
        }
    }

    /**
     * Pager adapter that creates a {@link PlayerStatsFragment} page for each player in the roster.
     */
    private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
        /**
         * Team data set by updateUI; while it or its roster is null the pager has no pages.
         */
        private TeamInfo mTeamInfo;

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setData(TeamInfo tiData) {
            mTeamInfo = tiData;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment frag = null;
            // A missing roster or a position past its end yields no fragment.
            if ((mTeamInfo != null) && (mTeamInfo.roster != null) && (position < mTeamInfo.roster.size())) {
                frag = new PlayerStatsFragment();
                Bundle args = new Bundle();
                // PlayerStatsFragment reads this "playerId" argument before it falls back to the
                // activity's intent.
                args.putString("playerId", mTeamInfo.roster.get(position).playerId);
                frag.setArguments(args);
            }
            return frag;
        }

        @Override
        public int getCount() {
            return ((mTeamInfo != null) && (mTeamInfo.roster != null)) ? mTeamInfo.roster.size() : 0;
        }
    }
}
