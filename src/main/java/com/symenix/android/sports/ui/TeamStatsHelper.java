/*
 * Fills the team stats page for TeamStatsFragment. The fragment calls create, which keeps the
 * activity and the adapter that the rows need. bindView finds the header views and attaches the
 * adapter to the list. Each updateUI finds the app's team in the standings, builds label and value
 * rows for the sport, and fills the header and the list. Rows are pairs of label and value held by
 * StatsAdapter, which draws each one as a two-line item.
 */
package com.symenix.android.sports.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.symenix.android.base.helper.WidgetHelper;
import com.symenix.android.sports.R;
import com.symenix.android.sports.fragment.TeamStatsFragment;
import com.melvoto.android.core.bll.ImageManager;
import com.melvoto.android.core.bll.StatsManager;
import com.melvoto.android.core.sal.stats.Standing;
import com.melvoto.android.core.sal.stats.TeamInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills the team stats page: the team's logo, name and conference/division, and its season record
 * from the standings of the team info, one stat per row. Baseball shows wins, losses, percentage,
 * games behind, streak and last 10; other sports show games played, wins, losses, overtime losses,
 * shootout losses and points. Unknown values (-1) are left out.
 */
public class TeamStatsHelper
{
   private final TeamStatsFragment mFragment;
   /**
    * Set in create; row labels and row inflation both need it.
    */
   private FragmentActivity mActivity;
   private StatsAdapter mAdapter;

   private NetworkImageView mTeamLogo;
   private TextView mTeamName;
   private TextView mTeamGroup;

   /**
    * @param fragment The team stats page this helper fills.
    */
   public TeamStatsHelper( TeamStatsFragment fragment )
   {
      mFragment = fragment;
   }

   /**
    * Called from the fragment's onCreate.
    */
   public void create( FragmentActivity activity, Bundle savedInstanceState )
   {
      // savedInstanceState is not used here.
      mActivity = activity;
      mAdapter = new StatsAdapter();
   }

   /**
    * Binds the views of the fragment_teamstats layout.
    */
   public void bindView( View view )
   {
      mTeamLogo = (NetworkImageView) view.findViewById( R.id.teamStatsLogo );
      mTeamName = (TextView) view.findViewById( R.id.teamStatsName );
      mTeamGroup = (TextView) view.findViewById( R.id.teamStatsGroup );

      ListView list = (ListView) view.findViewById( R.id.teamStatsList );
      // A layout without the list still gets its header filled.
      if( list != null )
      {
         list.setAdapter( mAdapter );
      }
   }

   /**
    * Shows the team's stats; null clears them.
    */
   public void updateUI( TeamInfo teamInfo )
   {
      Standing team = getTeamStanding( teamInfo );
      List<String[]> rows = new ArrayList<String[]>();

      // No team or no activity gives no rows, so the list is emptied.
      if( team != null && mActivity != null )
      {
         // The choice comes from the fragment, so one helper serves both sets of rows.
         if( mFragment.isBaseballApp() )
         {
            addRow( rows, R.string.team_standings_wins, team.won );
            addRow( rows, R.string.team_standings_losses, team.lost );
            addRow( rows, R.string.team_standings_percent, team.per );
            // String.valueOf always yields text, so this row is added whenever the team is found.
            addRow( rows, R.string.team_standings_games_behind, String.valueOf( team.dgb ) );
            addRow( rows, R.string.team_standings_streak, team.streak );
            addRow( rows, R.string.team_standings_last_10, team.L10 );
         }
         else
         {
            addRow( rows, R.string.team_standings_games_played, team.games );
            addRow( rows, R.string.team_standings_wins, team.won );
            addRow( rows, R.string.team_standings_losses, team.lost );
            addRow( rows, R.string.team_standings_overtime_losses, team.otlosses );
            addRow( rows, R.string.team_standings_shootout_losses, team.solosses );
            addRow( rows, R.string.team_standings_points, team.points );
         }
      }

      // Each view is checked because updateUI can run before bindView.
      if( mTeamName != null )
      {
         WidgetHelper.setSafeText( mTeamName, team == null ? "" : team.teamName );
      }
      if( mTeamGroup != null )
      {
         WidgetHelper.setSafeText( mTeamGroup, team == null ? "" : getGroupName( team ) );
      }
      if( mTeamLogo != null )
      {
         mTeamLogo.setVisibility( team == null ? View.INVISIBLE : View.VISIBLE );
         if( team != null )
         {
            ImageManager.Instance.setNetworkViewImage( team.teamLogo, mTeamLogo );
         }
      }

      // The adapter is null until create has run.
      if( mAdapter != null )
      {
         mAdapter.dataChanged( rows );
      }
   }

   /**
    * @return the standing of this app's team; null when the team info has none.
    */
   private Standing getTeamStanding( TeamInfo teamInfo )
   {
      if( teamInfo != null && teamInfo.standings != null )
      {
         String myTeamId = StatsManager.Instance.getTeamid();
         for( Standing standing : teamInfo.standings )
         {
            if( standing != null && standing.teamId != null && standing.teamId.equals( myTeamId ) )
            {
               return standing;
            }
         }
      }
      return null;
   }

   private String getGroupName( Standing team )
   {
      if( team.confName == null )
      {
         // "East" and "Atlantic" give "East - Atlantic"; with only one of them set, that name
         // alone is shown, and with neither the result is "".
         return team.divName == null ? "" : team.divName;
      }
      return team.divName == null ? team.confName : team.confName + " - " + team.divName;
   }

   private void addRow( List<String[]> rows, int labelResId, int value )
   {
      // -1 marks an unknown value and is skipped, while 0 is shown; 0 overtime losses still gives
      // a row with "0".
      if( value != -1 )
      {
         addRow( rows, labelResId, String.valueOf( value ) );
      }
   }

   private void addRow( List<String[]> rows, int labelResId, String value )
   {
      // Skips null and empty text; the label is resolved only for rows that are kept.
      if( value != null && !value.isEmpty() )
      {
         // Each row is {label, value}, and getView reads index 0 and index 1.
         rows.add( new String[] { mActivity.getString( labelResId ), value } );
      }
   }

   /**
    * One row per stat: its name and its value.
    */
   private class StatsAdapter extends BaseAdapter
   {
      private List<String[]> mRows = new ArrayList<String[]>();

      public void dataChanged( List<String[]> rows )
      {
         // The list is held as given; updateUI builds a new one on each call.
         mRows = rows;
         notifyDataSetChanged();
      }

      @Override
      public int getCount()
      {
         return mRows.size();
      }

      @Override
      public Object getItem( int position )
      {
         return mRows.get( position );
      }

      @Override
      public long getItemId( int position )
      {
         return position;
      }

      @Override
      public View getView( int position, View convertView, ViewGroup parent )
      {
         View row = convertView;
         if( row == null )
         {
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            row = inflater.inflate( android.R.layout.simple_list_item_2, parent, false );
         }

         String[] stat = mRows.get( position );
         ( (TextView) row.findViewById( android.R.id.text1 ) ).setText( stat[ 0 ] );
         ( (TextView) row.findViewById( android.R.id.text2 ) ).setText( stat[ 1 ] );

         return row;
      }
   }
}
