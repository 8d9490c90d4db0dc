package com.symenix.android.sports.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import com.symenix.android.sports.R;
import com.symenix.android.sports.fragment.PlayerSliderFragment;
import com.melvoto.android.core.activity.BaseActivity;
import com.melvoto.android.core.interfaces.AdDestination;
import com.melvoto.android.core.interfaces.AdPosition;

/**
 * Player stats screen: pages through the team's players with their bio and stats, opening on the
 * player whose id is in the "playerId" extra. Back steps to the previous player before it leaves.
 */
public class PlayerStatsActivity extends BaseActivity
{
   private PlayerSliderFragment mSliderFragment;

   @Override
   protected void onCreate( Bundle savedInstanceState )
   {
      // The player pages show their loading state in the action bar; the feature must be
      // requested before any content is set.
      requestWindowFeature( Window.FEATURE_INDETERMINATE_PROGRESS );
      super.onCreate( savedInstanceState );

      setContentViewWithUp( R.layout.activity_fragment_host );

      if( savedInstanceState == null )
      {
         mSliderFragment = new PlayerSliderFragment();
         // The slider reads "playerId" from its arguments.
         mSliderFragment.setArguments( getIntent().getExtras() );
         getSupportFragmentManager().beginTransaction().add( R.id.fragmentContainter, mSliderFragment ).commit();
      }
      else
      {
         mSliderFragment = (PlayerSliderFragment) getSupportFragmentManager().findFragmentById( R.id.fragmentContainter );
      }
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      registerForAds( AdDestination.TeamRoster, AdPosition.Bottom );
   }

   @Override
   public void onBackPressed()
   {
      if( mSliderFragment == null || !mSliderFragment.onBackPressed() )
      {
         super.onBackPressed();
      }
   }

   @Override
   public boolean onOptionsItemSelected( MenuItem item )
   {
      // Up returns to the roster that opened this screen.
      if( item.getItemId() == android.R.id.home )
      {
         finish();
         return true;
      }
      return super.onOptionsItemSelected( item );
   }
}
