/*
 * Extends the shared main activity by supplying the team and schedule-calendar fragments for their
 * IDs; every other ID is resolved by the base class.
 */
package com.symenix.android.sports.activity;

import android.support.v4.app.Fragment;

import com.symenix.android.sports.fragment.ScheduleCalendarFragment;
import com.symenix.android.sports.fragment.TeamFragment;
import com.melvoto.android.core.activity.MainActivity;

public class SportsMainActivity extends MainActivity
{

    @Override
    protected Fragment getFragmentFromID( int fragmentID, int tabBarHeight )
    {
        Fragment fmt;
        switch ( fragmentID )
        {
            case TEAM_FRAGMENT:
                // Only the team fragment is given the tab bar height.
                fmt = new TeamFragment( tabBarHeight );
                break;

            case SCHEDULE_CALENDAR_FRAGMENT:
                fmt = new ScheduleCalendarFragment();
                break;

            default:
                fmt = super.getFragmentFromID(fragmentID, tabBarHeight);
                break;
        }
        return fmt;
    }
}
