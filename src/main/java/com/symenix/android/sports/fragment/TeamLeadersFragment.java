/*
 * Works out the leader of each stat from the stats of the roster players. The team info loader
 * delivers the roster to updateUI, which records each player and starts one player stats loader
 * per numeric id, remembering which player each loader id belongs to. Each finished load stores or
 * drops that player's stats, then updateLeaders recomputes every lead: the highest numeric value
 * per stat name, passed to LeadersAdapter. The list grows as loads come in, and a tap passes the
 * leader's player id to PlayerStatsActivity.
 */
package com.symenix.android.sports.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.symenix.android.sports.R;
import com.symenix.android.sports.activity.PlayerStatsActivity;
import com.melvoto.android.core.fragment.StatsBaseFragment;
import com.melvoto.android.core.sal.stats.PlayerStats;
import com.melvoto.android.core.sal.stats.StatEntry;
import com.melvoto.android.core.sal.stats.StatsRequestType;
import com.melvoto.android.core.sal.stats.TeamInfo;
import com.melvoto.android.core.sal.stats.TeamPlayer;
import com.melvoto.android.core.sal.stats.TeamStatsLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Team leaders: for each stat of the team's players, the player with the highest season value.
 * The roster comes from the team info, like the roster page; each player's stats are loaded as on
 * the player stats page. A tapped leader opens that player's stats.
 */
public class TeamLeadersFragment extends StatsBaseFragment<TeamInfo> implements AdapterView.OnItemClickListener
{
   private LeadersAdapter mAdapter;
   private TextView mEmptyView;
   /**
    * One callbacks object serves all player loaders and tells them apart by loader id.
    */
   private final PlayerStatsCallbacks mPlayerStatsCallbacks = new PlayerStatsCallbacks();

   /**
    * Roster players by id, and the stats loaded so far by player id.
    */
   private final Map<String, TeamPlayer> mPlayers = new HashMap<String, TeamPlayer>();
   /**
    * Filled by finished loads; a player counts in updateLeaders only when present in both maps.
    */
   private final Map<String, PlayerStats> mPlayerStats = new HashMap<String, PlayerStats>();
   /**
    * Maps a loader id back to its player id, the reverse of the sum in updateUI; the loader
    * callbacks use it to know whose stats they handle.
    */
   private final SparseArray<String> mLoaderPlayerIds = new SparseArray<String>();

   public TeamLeadersFragment()
   {
      mLogTag = "TEAM_LEADERS_FRAGMENT";
   }

   @Override
   public void onCreate( Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );
      mAdapter = new LeadersAdapter();
      setHasOptionsMenu( true );
   }

   @Override
   public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
   {
      View rootView = inflater.inflate( R.layout.fragment_team_leaders, container, false );

      ListView list = (ListView) rootView.findViewById( R.id.teamLeaders );
      mEmptyView = (TextView) rootView.findViewById( R.id.teamLeadersEmpty );
      list.setEmptyView( mEmptyView );
      list.setAdapter( mAdapter );
      list.setOnItemClickListener( this );

      initLoader( LoaderID.TeamLeaders.getValue(), StatsRequestType.TeamInfo );

      return rootView;
   }

   @Override
   protected void updateUI( TeamInfo data )
   {
      // Without a roster or an activity there is nothing to start, and the leads already shown
      // stay.
      if( data == null || data.roster == null || getActivity() == null )
      {
         return;
      }

      LoaderManager loaderMgr = getLoaderManager();
      for( TeamPlayer player : data.roster )
      {
         if( player == null || TextUtils.isEmpty( player.playerId ) )
         {
            continue;
         }

         // Non-numeric ids are kept here too, but they never get stats, so they never lead.
         mPlayers.put( player.playerId, player );
         try
         {
            // The same loader ids as the player stats page: one per player.
            int loaderId = LoaderID.PlayerStatsBase.getValue() + Integer.parseInt( player.playerId );
            // Recorded before initLoader because onCreateLoader reads it to build the request;
            // player id "23", for example, gets loader id PlayerStatsBase plus 23.
            mLoaderPlayerIds.put( loaderId, player.playerId );
            // initLoader reuses a loader that already has this id, so a repeated roster does not
            // start a second load for the same player.
            loaderMgr.initLoader( loaderId, null, mPlayerStatsCallbacks );
         }
         catch( NumberFormatException e )
         {
            // Only numeric player ids have stats.
         }
      }
   }

   @Override
   public void onItemClick( AdapterView<?> parent, View view, int position, long id )
   {
      // Rows are leaders in adapter order, so the position gives the leader directly.
      Leader leader = (Leader) mAdapter.getItem( position );
      Intent intent = new Intent( getActivity(), PlayerStatsActivity.class );
      intent.putExtra( "playerId", leader.player.playerId );
      startActivity( intent );
   }

   /**
    * Finds the leader of each stat among the stats loaded so far. Stats keep the order in which
    * they first appear; values that are not numbers are passed over.
    */
   private void updateLeaders()
   {
      Map<String, Leader> leaders = new LinkedHashMap<String, Leader>();

      // The leads are rebuilt from scratch on each call, so a player whose stats were removed
      // drops out of every lead.
      for( Map.Entry<String, PlayerStats> entry : mPlayerStats.entrySet() )
      {
         TeamPlayer player = mPlayers.get( entry.getKey() );
         PlayerStats stats = entry.getValue();
         if( player == null || stats == null || stats.stats == null )
         {
            continue;
         }

         for( StatEntry stat : stats.stats )
         {
            // A null entry gives a null value and is skipped here, which is why stat.desc is read
            // only after this check.
            Double value = parseValue( stat == null ? null : stat.val );
            if( value == null || TextUtils.isEmpty( stat.desc ) )
            {
               continue;
            }

            Leader leader = leaders.get( stat.desc );
            // Only a strictly greater value takes over, so on a tie the player met first keeps the
            // lead; "25" then "31" for the same stat leaves 31 in front.
            if( leader == null || value > leader.value )
            {
               // The original text is kept for display, so "45.5%" is shown as written while 45.5
               // is what gets compared.
               leaders.put( stat.desc, new Leader( stat.desc, stat.val, value, player ) );
            }
         }
      }

      mAdapter.dataChanged( new ArrayList<Leader>( leaders.values() ) );
   }

   /**
    * @return the number in the text (a trailing "%" is allowed); null when there is none.
    */
   private Double parseValue( String text )
   {
      if( TextUtils.isEmpty( text ) )
      {
         return null;
      }
      try
      {
         // " 45.5% " becomes 45.5, while "3-2" or "-" fail to parse and give null.
         return Double.valueOf( text.trim().replace( "%", "" ) );
      }
      catch( NumberFormatException e )
      {
         return null;
      }
   }

   /**
    * Loads the stats of one player of the roster.
    */
   private class PlayerStatsCallbacks implements LoaderManager.LoaderCallbacks<PlayerStats>
   {
      @Override
      public Loader<PlayerStats> onCreateLoader( int id, Bundle args )
      {
         // The player id comes from mLoaderPlayerIds, which updateUI fills before it starts the
         // loader.
         return new TeamStatsLoader<PlayerStats>( getActivity(), id, StatsRequestType.Player, mLoaderPlayerIds.get( id ), false, 0 );
      }

      @Override
      public void onLoadFinished( Loader<PlayerStats> loader, PlayerStats data )
      {
         String playerId = mLoaderPlayerIds.get( loader.getId() );
         // A loader id this fragment never recorded is ignored.
         if( playerId == null )
         {
            return;
         }
         if( data != null )
         {
            mPlayerStats.put( playerId, data );
         }
         else
         {
            // A null result drops any stats kept for the player, so the player stops counting.
            mPlayerStats.remove( playerId );
         }
         updateLeaders();
      }

      @Override
      public void onLoaderReset( Loader<PlayerStats> loader )
      {
         // Drops the player's stats so no lead rests on data the loader no longer holds.
         mPlayerStats.remove( mLoaderPlayerIds.get( loader.getId() ) );
         updateLeaders();
      }
   }

   /**
    * The leading player of one stat.
    */
   private static class Leader
   {
      final String statName;
      final String valueText;
      final double value;
      final TeamPlayer player;

      Leader( String statName, String valueText, double value, TeamPlayer player )
      {
         this.statName = statName;
         this.valueText = valueText;
         this.value = value;
         this.player = player;
      }
   }

   /**
    * One row per stat: the stat and its value, and the leading player.
    */
   private class LeadersAdapter extends BaseAdapter
   {
      private List<Leader> mLeaders = new ArrayList<Leader>();

      public void dataChanged( List<Leader> leaders )
      {
         mLeaders = leaders;
         notifyDataSetChanged();
      }

      @Override
      public int getCount()
      {
         return mLeaders.size();
      }

      @Override
      public Object getItem( int position )
      {
         return mLeaders.get( position );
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
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            // A built-in two-line row: the stat on the first line, the player on the second.
            row = inflater.inflate( android.R.layout.simple_list_item_2, parent, false );
         }

         // The first line reads like "Points: 42" and the second like "#9 First Last"; the number
         // part is left out when empty, and trim removes the spaces left by missing names.
         Leader leader = mLeaders.get( position );
         TeamPlayer player = leader.player;
         ( (TextView) row.findViewById( android.R.id.text1 ) ).setText(
               String.format( "%s: %s", leader.statName, leader.valueText ) );
         ( (TextView) row.findViewById( android.R.id.text2 ) ).setText(
               String.format( "%s%s %s", TextUtils.isEmpty( player.num ) ? "" : "#" + player.num + " ",
                              player.fname == null ? "" : player.fname, player.lname == null ? "" : player.lname ).trim() );

         return row;
      }
   }
}
