/*
 * Shows the app's team in a header and lists the team pages, each of which opens
 * TeamTabStripActivity. onCreate reads the page names, and onCreateView turns them into titles,
 * fills the list and starts the team info loader. The loader's result reaches updateUI, which
 * fills the header from the team's own standing. A click maps the page name at that position to a
 * URI segment and starts the activity with it. mPagesArr and the titles share one order, so a list
 * position indexes both.
 */
package com.symenix.android.sports.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.helper.WidgetHelper;
import com.symenix.android.sports.R;
import com.symenix.android.sports.activity.TeamTabStripActivity;
import com.melvoto.android.core.bll.ImageManager;
import com.melvoto.android.core.bll.StatsManager;
import com.melvoto.android.core.fragment.StatsBaseFragment;
import com.melvoto.android.core.sal.stats.Standing;
import com.melvoto.android.core.sal.stats.StatsRequestType;
import com.melvoto.android.core.sal.stats.TeamInfo;

/**
 * The team tab: the team's logo, name and record, and one entry per team page of team_info_pages
 * (roster, team leaders, team stats, standings). An entry opens TeamTabStripActivity on that page.
 */
public class TeamFragment extends StatsBaseFragment<TeamInfo> implements AdapterView.OnItemClickListener
{
   /**
    * Pages of team_info_pages and the URI segments that open them in TeamTabStripActivity.
    */
   private static final String[][] PAGE_SEGMENTS = {
         { "Roster", "roster" },
         { "TeamLeaders", "leaders" },
         { "TeamStats", "stats" },
         { "Standings", "standings" } };

   /**
    * Height of the tab bar; the list keeps this much room at its end so its last entry can scroll
    * clear of the tabs.
    */
   private int mTabBarHeight;
   /**
    * Page names in list order; both the titles and the clicks index into this array.
    */
   private String[] mPagesArr;

   private NetworkImageView mTeamLogo;
   private TextView mTeamName;
   private TextView mTeamRecord;

   /**
    * Leaves mTabBarHeight at 0, so the list gets no extra room at its end.
    */
   public TeamFragment()
   {
      mLogTag = "TEAM_FRAGMENT";
   }

   /**
    * @param tabBarHeight The height of the bottom tab bar.
    */
   public TeamFragment( int tabBarHeight )
   {
      this();
      mTabBarHeight = tabBarHeight;
   }

   @Override
   public void onCreate( Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );
      mPagesArr = getResources().getStringArray( R.array.team_info_pages );
   }

   @Override
   public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
   {
      View rootView = inflater.inflate( R.layout.fragment_team, container, false );

      mTeamLogo = (NetworkImageView) rootView.findViewById( R.id.teamLogo );
      mTeamName = (TextView) rootView.findViewById( R.id.teamName );
      mTeamRecord = (TextView) rootView.findViewById( R.id.teamRecord );

      String[] titles = new String[ mPagesArr.length ];
      for( int i = 0; i < mPagesArr.length; i++ )
      {
         int resID = getTitleForPage( mPagesArr[ i ] );
         // A page with no known title is listed under its raw name from the array.
         titles[ i ] = ( resID == 0 ) ? mPagesArr[ i ] : getString( resID );
      }

      ListView list = (ListView) rootView.findViewById( R.id.teamPages );
      list.setAdapter( new ArrayAdapter<String>( getActivity(), android.R.layout.simple_list_item_1, titles ) );
      list.setOnItemClickListener( this );
      // Adds the tab bar height to the layout's bottom padding; with clipToPadding off, rows still
      // scroll through that area, and the last row can come to rest above the tabs.
      list.setPadding( list.getPaddingLeft(), list.getPaddingTop(), list.getPaddingRight(), list.getPaddingBottom() + mTabBarHeight );
      list.setClipToPadding( false );

      initLoader( LoaderID.TeamSummary.getValue(), StatsRequestType.TeamInfo );

      return rootView;
   }

   @Override
   protected void updateUI( TeamInfo data )
   {
      // There is nothing to fill until onCreateView has bound the views.
      if( mTeamName == null )
      {
         return;
      }

      Standing team = null;
      if( data != null && data.standings != null )
      {
         // The team's own standing is found by matching its id among all standings; with no match
         // the header is cleared.
         String myTeamId = StatsManager.Instance.getTeamid();
         for( Standing standing : data.standings )
         {
            if( standing != null && standing.teamId != null && standing.teamId.equals( myTeamId ) )
            {
               team = standing;
               break;
            }
         }
      }

      if( team == null )
      {
         WidgetHelper.setSafeText( mTeamName, "" );
         WidgetHelper.setSafeText( mTeamRecord, "" );
         // INVISIBLE rather than GONE, so the name and record keep their place in the layout.
         mTeamLogo.setVisibility( View.INVISIBLE );
      }
      else
      {
         WidgetHelper.setSafeText( mTeamName, team.teamName );
         WidgetHelper.setSafeText( mTeamRecord, getRecord( team ) );
         mTeamLogo.setVisibility( View.VISIBLE );
         ImageManager.Instance.setNetworkViewImage( team.teamLogo, mTeamLogo );
      }
   }

   @Override
   public void onItemClick( AdapterView<?> parent, View view, int position, long id )
   {
      // A page with no segment does nothing on click.
      String segment = getSegmentForPage( mPagesArr[ position ] );
      if( segment != null )
      {
         Intent intent = new Intent( getActivity(), TeamTabStripActivity.class );
         // For example, TeamLeaders opens "<scheme>://teaminfo/leaders".
         intent.setData( Uri.parse( String.format( "%s://teaminfo/%s", Config.Instance.getConfigStrVal( ConfigValue.AppScheme ), segment ) ) );
         startActivity( intent );
      }
   }

   /**
    * The record as wins-losses, with overtime losses for sports other than baseball, e.g. "12-5-2".
    */
   private String getRecord( Standing team )
   {
      // -1 marks an unknown count, and if either count is unknown no record is shown.
      if( team.won == -1 || team.lost == -1 )
      {
         return "";
      }
      String record = team.won + "-" + team.lost;
      // Baseball shows only wins and losses, as in "12-5"; other sports add overtime losses only
      // when there are more than zero, so 12, 5 and 0 give "12-5".
      if( !isBaseballApp() && team.otlosses > 0 )
      {
         record += "-" + team.otlosses;
      }
      return record;
   }

   private String getSegmentForPage( String pageName )
   {
      for( String[] pageSegment : PAGE_SEGMENTS )
      {
         // The match ignores case, so "roster" in the array still maps to "roster".
         if( pageSegment[ 0 ].compareToIgnoreCase( pageName ) == 0 )
         {
            return pageSegment[ 1 ];
         }
      }
      return null;
   }

   private int getTitleForPage( String pageName )
   {
      int resID = 0;
      if( pageName.compareToIgnoreCase( "Roster" ) == 0 )
      {
         resID = R.string.title_fragment_team_roster;
      }
      else if( pageName.compareToIgnoreCase( "TeamLeaders" ) == 0 )
      {
         resID = R.string.title_fragment_team_leaders;
      }
      else if( pageName.compareToIgnoreCase( "TeamStats" ) == 0 )
      {
         resID = R.string.title_fragment_team_stats;
      }
      else if( pageName.compareToIgnoreCase( "Standings" ) == 0 )
      {
         resID = R.string.title_fragment_team_standings;
      }
      // Returns 0 when the name matches none of these, and onCreateView reads 0 as no title.
      return resID;
   }
}
