/*
 * Shows the rewards section as a swipeable ViewPager with a tab strip. The order and set of pages
 * come from the my_rewards_pages string array, and each entry is matched case-insensitively
 * against four page keys to pick its fragment, tab title, ad destination and analytics event. A
 * launch URI, on create or on a new intent, can select a page through the lower-cased key.
 * Selecting a page re-registers ads and records a page view when config enables them, and when a
 * scroll settles the keyboard is hidden. The promo page reports through onPromoRedeemed, and its
 * QR scan runs with request code 1, whose result is passed back to it.
 */
package com.symenix.android.sports.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.util.IntentUri;
import com.symenix.android.sports.R;
import com.symenix.android.sports.fragment.RewardHistoryFragment;
import com.symenix.android.sports.fragment.RewardsFragment;
import com.symenix.android.sports.fragment.RewardsRedeemPromoFragment;
import com.melvoto.android.core.activity.BaseActivity;
import com.melvoto.android.core.activity.QRScannerActivity;
import com.melvoto.android.core.analytics.AnalyticsEvent;
import com.melvoto.android.core.bll.AnalyticsManager;
import com.melvoto.android.core.fragment.WebViewFragment;
import com.melvoto.android.core.interfaces.AdDestination;
import com.melvoto.android.core.interfaces.AdPosition;
import com.melvoto.android.core.sal.rewards.Account;

public class RewardsTabStripActivity extends BaseActivity implements RewardsRedeemPromoFragment.RedeemPromoListener
{
   private PagerTabStrip mTabStrip;
   private ViewPager mPager;
   private PagerAdapter mPagerAdapter;
   /**
    * Page keys in display order, loaded in onCreate. Every pager position indexes this array, so
    * all position-based helpers and the adapter need it to be set first.
    */
   private String[] mPagesArr;

   /**
    * Each key is compared case-insensitively with the array entries, and its lower-case form is
    * the URI segment matched in activateAppropriatePage.
    */
   private final String REWARDS_PAGE = "Rewards";
   private final String ENTER_CODE_PAGE = "EnterCode";
   private final String HISTORY_PAGE = "History";
   private final String WEB_VIEW_PAGE = "WebView";

   @Override
   protected void onCreate( Bundle savedInstanceState )
   {
      // Window features must be requested before any content view is set, so this comes before
      // super.onCreate and the layout call.
      requestWindowFeature( Window.FEATURE_INDETERMINATE_PROGRESS ); // Show progress indicator in action bar
      super.onCreate( savedInstanceState );

      setContentViewWithNavigationMenu( R.layout.activity_rewards_tab_strip );

      // Loaded before the adapter is created, because getCount, getItem and getPageTitle all read
      // it.
      mPagesArr = getResources().getStringArray( R.array.my_rewards_pages );

      mPager = (ViewPager) findViewById( R.id.pager );
      mPagerAdapter = new ScreenSlidePagerAdapter( getSupportFragmentManager() );
      mPager.setAdapter( mPagerAdapter );

      mTabStrip = (PagerTabStrip) findViewById( R.id.pager_tab_strip );
      mTabStrip.setTabIndicatorColor( getResources().getColor( R.color.view_pager_active_tab_strip_font_color ) );
      mTabStrip.setTextSpacing( getResources().getDimensionPixelSize( R.dimen.view_pager_tab_strip_spacing ) );

      mPager.setOnPageChangeListener( getPageChangeListener() );

      // Runs after the listener is attached, so moving to a deep-linked page also goes through
      // onPageSelected for ads and analytics.
      activateAppropriatePage();
   }

   @Override
   protected void onNewIntent( Intent intent )
   {
      super.onNewIntent( intent );
      // A new intent reaching the existing instance only re-runs page selection; the pager and
      // adapter are kept.
      activateAppropriatePage();
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // super runs first; after that only request code 1 is forwarded, and only to fragments that
      // are promo pages.
      super.onActivityResult(requestCode, resultCode, data);
      // The scanner started by onScanClicked answers here; the promo page reads its code.
      for (Fragment page : getSupportFragmentManager().getFragments())
         if (requestCode == 1 && page instanceof RewardsRedeemPromoFragment) page.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   protected void onResume()
   {
      super.onResume();

      final InputMethodManager imm = (InputMethodManager) getSystemService( INPUT_METHOD_SERVICE );

      // Ads follow whichever page is current on resume, because onPageSelected fires only when the
      // page changes.
      registerForAds( getPageAdDestination( mPager.getCurrentItem() ), AdPosition.Bottom );
   }

   @Override
   protected void onPause()
   {
      super.onPause();

      // This pairs with the registration in onResume, so ads are not kept while the activity is
      // paused.
      unregisterFromAds();
   }

   @Override
   public boolean onCreateOptionsMenu( Menu menu )
   {
      // The menu is inflated only in developer mode; returning false tells Android not to show a
      // menu at all.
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
   public boolean onOptionsItemSelected( MenuItem item )
   {
      // Handle item selection
      switch( item.getItemId() )
      {
         // No item is handled here; every selection goes to the base class.
         default:
            return super.onOptionsItemSelected( item );
      }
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
   public void onPromoRedeemed( int appError, String errorMsg, Account accountInfo )
   {
      // On success, reset the adapter so the pages are recreated, then show the rewards page
      if( appError == 0 )
      {
         PagerAdapter pagerAdapter = mPager.getAdapter();
         if( pagerAdapter != null )
         {
            // The same adapter instance is detached and set again rather than replaced, so the
            // page list from mPagesArr stays the same.
            mPager.setAdapter( null );
            mPager.setAdapter( pagerAdapter );
         }

         // If the rewards key is missing from the array, getPagePosition falls back to position 0.
         mPager.setCurrentItem( getPagePosition( REWARDS_PAGE ) );
      }
   }

   private void activateAppropriatePage()
   {
      IntentUri intentUri = getIntentUri();

      // Only URI launches choose a page; an ordinary launch keeps the pager's current page, which
      // starts as the first.
      if( intentUri != null && intentUri.launchedByUri() )
      {
         String pageName = null;

         // Keys are tested in this order, so a URI carrying both "rewards" and "history" segments
         // opens the Rewards page.
         if( intentUri.containsSegment( REWARDS_PAGE.toLowerCase() ) )
         {
            pageName = REWARDS_PAGE;
         }
         else if( intentUri.containsSegment( ENTER_CODE_PAGE.toLowerCase() ) )
         {
            pageName = ENTER_CODE_PAGE;
         }
         else if( intentUri.containsSegment( HISTORY_PAGE.toLowerCase() ) )
         {
            pageName = HISTORY_PAGE;
         }
         else if( intentUri.containsSegment( WEB_VIEW_PAGE.toLowerCase() ) )
         {
            pageName = WEB_VIEW_PAGE;
         }

         // A URI with no recognised segment leaves the current page unchanged.
         if( pageName != null )
         {
            mPager.setCurrentItem( getPagePosition( pageName ) );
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

   /**
    * This is a case-insensitive linear search. A key that is not found returns 0 rather than -1;
    * for example, with {"Rewards","EnterCode","History"}, "WebView" gives 0.
    */
   private int getPagePosition( String page )
   {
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
    * FragmentPagerAdapter keeps the fragments it creates in the fragment manager, so getItem is
    * called only for a page with no existing fragment. The count, titles and fragments all come
    * from mPagesArr.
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

   /**
    * Each call builds a new fragment, and an unknown key yields null. The promo fragment gets this
    * activity as its RedeemPromoListener, which routes results to onPromoRedeemed.
    */
   private Fragment getFragmentForPage( String fragmentName )
   {
      Fragment fmt = null;
      if( fragmentName.compareToIgnoreCase( REWARDS_PAGE ) == 0 )
      {
         fmt = new RewardsFragment();
      }
      else if( fragmentName.compareToIgnoreCase( ENTER_CODE_PAGE ) == 0 )
      {
         fmt = new RewardsRedeemPromoFragment( this );
      }
      else if( fragmentName.compareToIgnoreCase( HISTORY_PAGE ) == 0 )
      {
         fmt = new RewardHistoryFragment();
      }
      else if( fragmentName.compareToIgnoreCase( WEB_VIEW_PAGE ) == 0 )
      {
         WebViewFragment webFmt = new WebViewFragment();
         fmt = webFmt;
         String sURL = getResources().getString( R.string.my_rewards_web_view_url );
         // The web page gets a URL and the override behaviour only when the resource string is
         // non-empty; otherwise it is returned without either.
         if( ! TextUtils.isEmpty( sURL ) )
         {
            webFmt.setUrl( sURL );
            webFmt.forkOnUrlOverride();
         }

      }
      return fmt;
   }

   private int getTitleForPage( String pageName )
   {
      int resID = 0;
      if( pageName.compareToIgnoreCase( REWARDS_PAGE ) == 0 )
      {
         resID = R.string.title_fragment_rewards;
      }
      else if( pageName.compareToIgnoreCase( ENTER_CODE_PAGE ) == 0 )
      {
         resID = R.string.title_fragment_rewards_redeem_promo;
      }
      else if( pageName.compareToIgnoreCase( HISTORY_PAGE ) == 0 )
      {
         resID = R.string.title_fragment_rewards_history;
      }
      else if( pageName.compareToIgnoreCase( WEB_VIEW_PAGE ) == 0 )
      {
         resID = R.string.title_my_rewards_web_view;
      }
      return resID;
   }

   private AdDestination getAdDestinationForPage( String pageName )
   {
      // The three reward pages share MyRewards. WebView and unknown keys return null, which is
      // then passed to registerForAds.
      AdDestination adDest = null;
      if( pageName.compareToIgnoreCase( REWARDS_PAGE ) == 0 )
      {
         adDest = AdDestination.MyRewards;
      }
      else if( pageName.compareToIgnoreCase( ENTER_CODE_PAGE ) == 0 )
      {
         adDest = AdDestination.MyRewards;
      }
      else if( pageName.compareToIgnoreCase( HISTORY_PAGE ) == 0 )
      {
         adDest = AdDestination.MyRewards;
      }
      return adDest;
   }

   private AnalyticsEvent getAnalyticsEventForPage( String pageName )
   {
      // Each key has its own view event; unknown keys return null, and onPageSelected checks for
      // null before recording.
      AnalyticsEvent adDest = null;
      if( pageName.compareToIgnoreCase( REWARDS_PAGE ) == 0 )
      {
         adDest = AnalyticsEvent.VIEW_REWARDS_ALL;
      }
      else if( pageName.compareToIgnoreCase( ENTER_CODE_PAGE ) == 0 )
      {
         adDest = AnalyticsEvent.VIEW_REWARDS_CODE_PAGE;
      }
      else if( pageName.compareToIgnoreCase( HISTORY_PAGE ) == 0 )
      {
         adDest = AnalyticsEvent.VIEW_REWARDS_REDEEMED;
      }
      else if( pageName.compareToIgnoreCase( WEB_VIEW_PAGE ) == 0 )
      {
         adDest = AnalyticsEvent.VIEW_REWARDS_WEB_VIEW;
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
            // The bottom ad is re-registered for the newly selected page only when native ads are
            // enabled in config.
            if( Config.Instance.getConfigBoolVal( ConfigValue.NativeAdsSupported ) )
            {
               final InputMethodManager imm = (InputMethodManager) getSystemService( INPUT_METHOD_SERVICE );
               //****************************//
               //***** AD registration  *****//
               //****************************//
               RewardsTabStripActivity.this.registerForAds( getPageAdDestination( position ), AdPosition.Bottom );
            }

            if( Config.Instance.getConfigBoolVal( ConfigValue.AnalyticsSupported ) )
            {
               //****************************//
               //*** Page View Analytics  ***//
               //****************************//
               AnalyticsEvent analyticsEvent = getPageAnalyticsEvent( position );
               // A page key with no matching event is skipped, not recorded.
               if( analyticsEvent != null )
               {
                  AnalyticsManager.Instance.recordEvent( analyticsEvent );
               }
            }
         }

         @Override
         public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels )
         {
         }

         @Override
         public void onPageScrollStateChanged( int state )
         {
            // Hide the soft keyboard once the pager has settled on a page
            if( state == ViewPager.SCROLL_STATE_IDLE && mPager != null )
            {
               InputMethodManager imm = (InputMethodManager) getSystemService( INPUT_METHOD_SERVICE );

               // Flag 0 hides the keyboard unconditionally; the pager's window token identifies
               // the window, so any focused field there loses the keyboard.
               imm.hideSoftInputFromWindow( mPager.getWindowToken(), 0 );

            }
         }
      };
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode)
      {
         // Only the first grant result is checked, and a grant opens the scanner at once; other
         // request codes fall through unhandled.
         case 0: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               onScanClicked();
            break;
         }
      }
   }

   /**
    * Opens the QR scanner with request code 1. onActivityResult hands the result to the promo page.
    */
   public void onScanClicked()
   {
         Intent intent = new Intent(this, QRScannerActivity.class);
         startActivityForResult(intent, 1);
   }
}
