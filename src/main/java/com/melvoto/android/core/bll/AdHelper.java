package com.melvoto.android.core.bll;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.interfaces.AdDestination;
import com.melvoto.android.core.interfaces.AdPosition;
import com.melvoto.android.core.interfaces.AdType;
import com.melvoto.android.core.sal.ads.Ad;

import java.util.List;

/**
 * A generic helper class for working with Ads.
 * Every Android object (e.g., Activity, Adapter) that needs to handle displaying Ads
 * can use this helper to subscribe to Ad updates and timely (re)display ads.
 */
public class AdHelper
{
  /**
   * Rotation uses 0 and is handled by the default branch, so any unknown code also broadcasts a
   * rotation.
   */
  private final int AD_ROTATION_MSG_CODE = 0;
  private final int AD_REFRESH_MSG_CODE = 1;

  // Internal callback for receiving ad update notifications.
  protected AdManager.Callback mAdCB;

  /** Ad support */
  protected AdDestination mAdDestination;
  protected AdPosition mAdPosition;
  private List<Ad> mAds;
  private AdHandler mAdHandler;

  /**
   * Constructor
   */
  public AdHelper()
  { super(); }

  /**
   * Initializes this object.
   */
  public void init()
  {
    // Create the Ad Handler
    mAdHandler = new AdHandler();
  }

  /**
   * Registers this helper to the Ad Manager in order to receive ad stream information for a specific
   * place/spot. The ads will be filtered to include only those assigned to this place/spot.
   * @param destination Specifies usually the activity for which the Ad is been marked.
   */
  public void registerForAds(AdDestination destination, AdPosition adPosition)
  {
    // init() must run first, because mAdHandler is created there. An existing registration is
    // always dropped, so every call resubscribes and restarts the refresh timer.
    mAdPosition = adPosition;

    // Unregister if necessary
    if ((mAdCB != null) || (mAdDestination != destination))
    { unregisterFromAds(); }

    // Get a fresh list
    if (mAdCB == null)
    {
      // Remember the new destination we want ads for
      mAdDestination = destination;

      // Create the callback
      mAdCB = new AdManager.Callback()
      {
        @Override
        public void availableAds(List<Ad> ads)
        {
          Logger.d("ADS",
              String.format("Received [%d] %s ads from Ad Manager",
                  (ads == null) ? 0 : ads.size(),
                  (mAdDestination == null) ? mAdPosition : mAdDestination));

          updateAds(ads);
        }
      };

      // Update the list of available ads
      AdManager.Instance.registerForAds(mAdDestination, mAdCB);

      // Schedule a periodic update of ad data
      scheduleAdRefresh();
    }
  } /* registerForAds */

  /** Unregisters this object from receiving ad updates. */
  public void unregisterFromAds()
  {
    // Stop receiving updates
    if (mAdCB != null)
    {
      AdManager.Instance.unregisterFromAds(mAdDestination, mAdCB);
      mAdCB = null;
      // The destination is cleared only when a callback existed, which is what lets the next
      // registerForAds subscribe.
      mAdDestination = null;

      // Remove any pending messages
      mAdHandler.removeMessages(AD_ROTATION_MSG_CODE);
      mAdHandler.removeMessages(AD_REFRESH_MSG_CODE);

      mAds = null;

      Logger.d("ADS", "Stopped ad rotation.");
    }
  } /* unregisterFromAds */

  /**
   * Returns a reference to an Ad found at this location.
   * @param index zero based index requested.
   * @param adType
   * @return A reference to an Ad or null if no Ad is found.
   */
  public Ad getAdForPos(int index, AdType adType)
  {
    // Positions cycle through matching ads. With 2 matching ads, index 4 counts 1 and 2 on the
    // first pass, 3 and 4 on the second, and 5 on the third, returning the first ad. When nothing
    // matches, the loop ends after one pass and returns null.
    if (mAds != null)
    {
      // Index starts from 1
      index++;

      boolean firstTime = true;
      int foundAdAtPos = 0;

      // Make multiple passes over the list, counting on from the previous pass,
      // until the requested position is reached.
      while ((firstTime) || (foundAdAtPos > 0))
      {
        firstTime = false;

        // Now, loop
        for (Ad ad : mAds)
        {
          // Check if this is the ad we want for this position
          if (ad.isAdType(adType))
          {
            foundAdAtPos++;

            // Are we there yet?
            if (foundAdAtPos == index)
            { return ad; }
          }
        }
      }
    }
    return null;
  } /* getAdForPos */

  /**
   * This is a one-shot timer. The handler only broadcasts and does not reschedule, so call this
   * again after each rotation to keep rotating. Calling it restarts the delay from now.
   */
  public void startInFeedAdRotation()
  {
    int secondsFromNow = getAdRotationPeriod();

    Message msg = new Message();
    msg.what = AD_ROTATION_MSG_CODE;

    // Remove any existing messages
    mAdHandler.removeMessages(msg.what);

    Logger.d("ADS", String.format("InFeed AD will be rotated in %d seconds.", secondsFromNow));
    mAdHandler.sendMessageDelayed(msg, secondsFromNow * 1000);
  } /* startInFeedAdRotation */

  public void stopInFeedAdRotation()
  {
    // Remove any pending messages
    mAdHandler.removeMessages(AD_ROTATION_MSG_CODE);

    Logger.d("ADS", "Stopped InFeed AD rotation.");
  } /* stopInFeedAdRotation */

  /**
   * A helper class used for synchronizing view or event callbacks
   * onto the UI thread.
   */
  private class AdHandler extends Handler
  {
    @Override
    public void handleMessage(Message msg)
    {
      switch(msg.what)
      {
        // Rescheduling first keeps the refresh repeating every key-507 period until
        // unregisterFromAds removes it.
        case AD_REFRESH_MSG_CODE:
        {
          // Reschedule the next update check
          scheduleAdRefresh();

          // Check for any updates in our ads data
          AdManager.Instance.checkForAdUpdates();
        }
        break;

        default:
        {
          // Let listeners know the in-feed ad should rotate
          broadcastRotation();
        }
        break;
      }

      super.handleMessage(msg);
    } /* handleMessage */
  } /* AdHandler */

  /**
   * Called internally when a new list of Ads become available.
   */
  protected void updateAds( List<Ad> ads )
  {
    // ADS_UPDATED is broadcast even for a null or empty list, so receivers must handle getAdForPos
    // returning null.
    mAds = ads;

    // let the UI know that we have new Ads
    broadcastUpdate();
  } /* updateAds */

  /**
   * Schedules a periodic refresh of the Ad related data.
   */
  private void scheduleAdRefresh()
  {
    Message msg = new Message();
    msg.what = AD_REFRESH_MSG_CODE;

    // The config value is used as seconds, e.g. 300 gives a 300000 ms delay.
    int secondsFromNow = Config.Instance.getConfigIntVal(ConfigValue.NativeAdsServerRefreshSec);

    // At most one refresh stays pending. Calling again pushes it back a full period instead of
    // adding a second one.
    if (mAdHandler.hasMessages(msg.what))
    {
      // Replace the refresh that is already scheduled.
      mAdHandler.removeMessages(msg.what);
      Logger.d("ADS", String.format(
          "Rescheduling an ad refresh for the feed. Next ad refresh in %d seconds.",
          secondsFromNow));
    }
    else
    {
      Logger.d("ADS", String.format(
          "Scheduling an ad refresh for the feed. Next ad refresh in %d seconds.",
          secondsFromNow));
    }
    mAdHandler.sendMessageDelayed(msg, secondsFromNow * 1000);
  } /* scheduleAdRefresh */

  /**
   * Returns how often this activity's Ads should rotate.
   */
  private int getAdRotationPeriod()
  {
    int frequency;

    // Top and Bottom share key 504, InFeed uses 505, and any other position, including null, uses
    // 506.
    if ( (mAdPosition == AdPosition.Top) ||
        (mAdPosition == AdPosition.Bottom))
    {
      // Global frequency for all ads on top and bottom
      frequency = Config.Instance.getConfigIntVal(ConfigValue.NativeAdBannerDisplaySec);
    }
    else if (mAdPosition == AdPosition.InFeed)
    {
      frequency = Config.Instance.getConfigIntVal(ConfigValue.NativeAdInFeedDisplaySec);
    }
    else {
      frequency = Config.Instance.getConfigIntVal(ConfigValue.NativeAdFullScreenDisplaySec);
    }

    return frequency;
  } /* getAdRotationPeriod */

  /**
   * Broadcast the message indicating there are new ad updates.
   */
  private void broadcastUpdate()
  {
    // Send out the ad update broadcast
    Intent intent = new Intent(AdManager.ADS_UPDATED);
    CoreApplication.getInstance().localBroadcast(intent);
  } /* broadcastUpdate */

  /**
   * Broadcast the message indicating there is a need to rotate ads.
   */
  private void broadcastRotation()
  {
    // Send out the ad rotation broadcast
    Intent intent = new Intent(AdManager.ROTATE_IN_FEED_AD);
    CoreApplication.getInstance().localBroadcast(intent);
  } /* broadcastRotation */

} /* AdHelper */
