/*
 * Presents team information as a ViewPager with a tab strip; the pages and their order come from
 * the team_info_pages string array. Each entry is matched case-insensitively to one of four page
 * keys to choose its fragment, tab title, ad destination and analytics event. A launch URI, on
 * create or on a new intent, selects a page through fixed segment words. Selecting a page
 * re-registers the bottom ad and records a page view when config enables them, while resume and
 * pause register and unregister ads for the current page.
 */
package com.symenix.android.sports.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.Window;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.util.IntentUri;
import com.symenix.android.sports.R;
import com.symenix.android.sports.fragment.TeamLeadersFragment;
import com.symenix.android.sports.fragment.TeamRosterFragment;
import com.symenix.android.sports.fragment.TeamStandingsFragment;
import com.symenix.android.sports.fragment.TeamStatsFragment;
import com.melvoto.android.core.activity.BaseActivity;
import com.melvoto.android.core.analytics.AnalyticsEvent;
import com.melvoto.android.core.bll.AnalyticsManager;
import com.melvoto.android.core.interfaces.AdDestination;
import com.melvoto.android.core.interfaces.AdPosition;

public class TeamTabStripActivity extends BaseActivity
{
   PagerTabStrip mTabStrip;
   private ViewPager mPager;
   private PagerAdapter mPagerAdapter;
   /**
    * Page keys in display order, loaded in onCreate. Pager positions index this array, so it must
    * be set before the adapter is used.
    */
   private String[] mPagesArr;

   /**
    * Keys are compared case-insensitively with the array entries; URI matching in setActiveTab
    * uses separate words such as "leaders" and "stats", not these keys.
    */
   private final String ROSTER_PAGE = "Roster";
   private final String TEAM_LEADERS_PAGE = "TeamLeaders";
   private final String TEAM_STATS_PAGE = "TeamStats";
   private final String STANDINGS_PAGE = "Standings";

   @Override
   protected void onCreate( Bundle savedInstanceState )
   {
      // Window features must be requested before any content view is set, so this comes before
      // super.onCreate and the layout call.
      requestWindowFeature( Window.FEATURE_INDETERMINATE_PROGRESS ); // Show progress indicator in action bar
      super.onCreate( savedInstanceState );

      setContentViewWithNavigationMenu( R.layout.activity_team_tab_strip );

      // Loaded before the adapter is created, because its count, titles and fragments read this
      // array.
      mPagesArr = getResources().getStringArray( R.array.team_info_pages );

      mPager = (ViewPager) findViewById( R.id.pager );
      mPagerAdapter = new ScreenSlidePagerAdapter( getSupportFragmentManager() );
      mPager.setAdapter( mPagerAdapter );

      mTabStrip = (PagerTabStrip) findViewById( R.id.pager_tab_strip );
      mTabStrip.setTabIndicatorColor( getResources().getColor( R.color.view_pager_active_tab_strip_font_color ) );
      mTabStrip.setTextSpacing( getResources().getDimensionPixelSize( R.dimen.view_pager_tab_strip_spacing ) );

      mPager.setOnPageChangeListener( getPageChangeListener() );

      // Runs after the listener is attached, so a deep-linked page change also registers ads and
      // records analytics.
      setActiveTab();
   }

   @Override
   protected void onNewIntent( Intent intent )
   {
      super.onNewIntent( intent );
      // A new intent reaching the existing instance only re-runs tab selection on the current
      // pager.
      setActiveTab();
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      // Ads are registered for the page current on resume, because onPageSelected fires only when
      // the page changes.
      registerForAds( getPageAdDestination( mPager.getCurrentItem() ), AdPosition.Bottom );
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // This pairs with the registration in onResume, so ads are dropped while the activity is
      // paused.
      unregisterFromAds();
   }

   @Override
   public boolean onCreateOptionsMenu( Menu menu )
   {
      // The menu is inflated only in developer mode; returning false means Android shows no menu.
      boolean bRet = false;
      if( Config.Instance.getConfigBoolVal( ConfigValue.DeveloperMode ) )
      {
         bRet = true;
         // Inflate the menu; this adds items to the action bar if it is present.
         getMenuInflater().inflate( R.menu.main, menu );
      }
      return bRet;
   }

   @Override
   public void onBackPressed()
   {
      if( mPager.getCurrentItem() == 0 )
      {
         // If the user is currently looking at the first step, allow the system to handle the
         // Back button. This calls finish() on this activity and pops the back stack.
         super.onBackPressed();
      }
      else
      {
         // Otherwise, select the previous step.
         mPager.setCurrentItem( mPager.getCurrentItem() - 1 );
      }
   }

   @Override
   protected boolean allowTitleChange()
   {
      return false;
   }

   private void setActiveTab()
   {
      IntentUri intentUri = getIntentUri();

      if( intentUri != null && intentUri.launchedByUri() )
      {
         String pageName = null;

         // Segments are tested in this order, so a URI with both "leaders" and "stats" opens
         // TeamLeaders.
         if( intentUri.containsSegment( "leaders" ) )
         {
            pageName = TEAM_LEADERS_PAGE;
         }
         else if( intentUri.containsSegment( "stats" ) )
         {
            pageName = TEAM_STATS_PAGE;
         }
         else if( intentUri.containsSegment( "standings" ) )
         {
            pageName = STANDINGS_PAGE;
         }
         else if( intentUri.containsSegment( "roster" ) )
         {
            pageName = ROSTER_PAGE;
         }

         if( pageName != null )
         {
            int newPos = getPagePosition( pageName );
            // The pager is moved only when the target differs from the current page; a key missing
            // from the array resolves to position 0.
            if( mPager.getCurrentItem() != newPos )
            {
               mPager.setCurrentItem( newPos );
            }
         }
      }

   }


   private String getPageName( int position )
   {
      // An array entry that matches no key gets an empty tab title.
      String sRet ="";
      int resID = getTitleForPage( mPagesArr[ position ] );
      if( resID != 0 )
      {
         sRet = getString( resID );
      }
      return sRet;
   }

   private Fragment getPageFragment( int position )
   {
      return getFragmentForPage( mPagesArr[ position ] );
   }

   private int getPageCount()
   {
      return mPagesArr.length;
   }

   private int getPagePosition( String page )
   {
      // This is a case-insensitive linear search. A missing key returns 0, the first page; for
      // example, "Standings" in {"Roster","TeamStats"} gives 0.
      for( int i = 0; i < mPagesArr.length; i++ )
      {
         if( mPagesArr[ i ].compareToIgnoreCase( page ) == 0 )
         {
            return i;
         }
      }
      return 0;

   }

   private AdDestination getPageAdDestination( int position )
   {
      return getAdDestinationForPage( mPagesArr[ position ] );
   }

   private AnalyticsEvent getPageAnalyticsEvent( int position )
   {
      return getAnalyticsEventForPage( mPagesArr[ position ] );
   }

   /**
    * FragmentPagerAdapter keeps the fragments it creates in the fragment manager, so getItem runs
    * only for a page without an existing fragment.
    */
   private class ScreenSlidePagerAdapter extends FragmentPagerAdapter
   {
      public ScreenSlidePagerAdapter( FragmentManager fm )
      {
         super( fm );
      }

      @Override
      public CharSequence getPageTitle( int position )
      {
         return getPageName( position );
      }

      @Override
      public Fragment getItem( int position )
      {
         return getPageFragment( position );
      }

      @Override
      public int getCount()
      {
         return getPageCount();
      }
   }

   private Fragment getFragmentForPage( String fragmentName )
   {
      // Each call builds a new fragment, and an unknown key yields null.
      Fragment fmt = null;
      if( fragmentName.compareToIgnoreCase( ROSTER_PAGE ) == 0 )
      {
         fmt = new TeamRosterFragment();
      }
      else if( fragmentName.compareToIgnoreCase( TEAM_LEADERS_PAGE ) == 0 )
      {
         fmt = new TeamLeadersFragment();
      }
      else if( fragmentName.compareToIgnoreCase( TEAM_STATS_PAGE ) == 0 )
      {
         fmt = new TeamStatsFragment();
      }
      else if( fragmentName.compareToIgnoreCase( STANDINGS_PAGE ) == 0 )
      {
         fmt = new TeamStandingsFragment();
      }
      return fmt;
   }

   private int getTitleForPage( String pageName )
   {
      int resID = 0;
      if( pageName.compareToIgnoreCase( ROSTER_PAGE ) == 0 )
      {
         resID = R.string.title_fragment_team_roster;
      }
      else if( pageName.compareToIgnoreCase( TEAM_LEADERS_PAGE ) == 0 )
      {
         resID = R.string.title_fragment_team_leaders;
      }
      else if( pageName.compareToIgnoreCase( TEAM_STATS_PAGE ) == 0 )
      {
         resID = R.string.title_fragment_team_stats;
      }
      else if( pageName.compareToIgnoreCase( STANDINGS_PAGE ) == 0 )
      {
         resID = R.string.title_fragment_team_standings;
      }
      return resID;
   }

   private AdDestination getAdDestinationForPage( String pageName )
   {
      // Each team page has its own ad destination; unknown keys return null.
      AdDestination adDest = null;
      if( pageName.compareToIgnoreCase( ROSTER_PAGE ) == 0 )
      {
         adDest = AdDestination.TeamRoster;
      }
      else if( pageName.compareToIgnoreCase( TEAM_LEADERS_PAGE ) == 0 )
      {
         adDest = AdDestination.TeamLeaders;
      }
      else if( pageName.compareToIgnoreCase( TEAM_STATS_PAGE ) == 0 )
      {
         adDest = AdDestination.TeamStats;
      }
      else if( pageName.compareToIgnoreCase( STANDINGS_PAGE ) == 0 )
      {
         adDest = AdDestination.TeamStandings;
      }
      return adDest;
   }

   private AnalyticsEvent getAnalyticsEventForPage( String pageName )
   {
      // Each key maps to its own view event; unknown keys return null.
      AnalyticsEvent adDest = null;
      if( pageName.compareToIgnoreCase( ROSTER_PAGE ) == 0 )
      {
         adDest = AnalyticsEvent.VIEW_TEAM_ROSTER;
      }
      else if( pageName.compareToIgnoreCase( TEAM_LEADERS_PAGE ) == 0 )
      {
         adDest = AnalyticsEvent.VIEW_TEAM_LEADERS;
      }
      else if( pageName.compareToIgnoreCase( TEAM_STATS_PAGE ) == 0 )
      {
         adDest = AnalyticsEvent.VIEW_TEAM_STATS;
      }
      else if( pageName.compareToIgnoreCase( STANDINGS_PAGE ) == 0 )
      {
         adDest = AnalyticsEvent.VIEW_TEAM_STANDINGS;
      }
      return adDest;

   }

   private ViewPager.OnPageChangeListener getPageChangeListener()
   {
      return new ViewPager.OnPageChangeListener()
      {
         @Override
         public void onPageSelected( int position )
         {
            // The bottom ad follows the newly selected page only when native ads are enabled in
            // config.
            if( Config.Instance.getConfigBoolVal( ConfigValue.NativeAdsSupported ) )
            {
               //****************************//
               //***** AD registration  *****//
               //****************************//
               TeamTabStripActivity.this.registerForAds( getPageAdDestination( position ), AdPosition.Bottom );
            }

            // A page-view event is recorded on each page change when analytics are enabled.
            if( Config.Instance.getConfigBoolVal( ConfigValue.AnalyticsSupported ) )
            {
               AnalyticsManager.Instance.recordEvent( getPageAnalyticsEvent( position ) );
            }
         }

         @Override
         public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels )
         {
         }

         @Override
         public void onPageScrollStateChanged( int state )
         {
         }
      };
   }
}
