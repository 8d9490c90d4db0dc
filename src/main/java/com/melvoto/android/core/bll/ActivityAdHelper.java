package com.melvoto.android.core.bll;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.helper.HttpHelper;
import com.symenix.android.base.helper.StringHelper;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.R;
import com.melvoto.android.core.activity.AdFullScreenDialog;
import com.melvoto.android.core.activity.WebViewActivity;
import com.melvoto.android.core.analytics.AnalyticsEvent;
import com.melvoto.android.core.analytics.AnalyticsEventProperty;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.config.ServerConfig;
import com.melvoto.android.core.fragment.AdBannerFragment;
import com.melvoto.android.core.interfaces.AdAction;
import com.melvoto.android.core.interfaces.AdDestination;
import com.melvoto.android.core.interfaces.AdPosition;
import com.melvoto.android.core.interfaces.AdType;
import com.melvoto.android.core.sal.ads.Ad;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A helper class for displaying Ads in the Activity.
 * This class is used to display both banner and full screen ads.
 *
 */
public class ActivityAdHelper
{
  /**
   * Message codes for mAdHandler. Rotation uses 0 and is handled by the default branch, so any
   * code other than 1 also runs a banner rotation.
   */
  private final int AD_ROTATION_MSG_CODE = 0;
  private final int DISPLAY_FULL_SCREEN_AD_MSG_CODE = 1;

  // Broadcast actions for turning the banner ad display on and off
  public static final String AD_DISPLAY_ON = "com.symenix.android.core.adsReceivers.YesBannerADS";
  public static final String AD_DISPLAY_OFF = "com.symenix.android.core.adsReceivers.NoBannerADS";

  // Reference to the activity
  protected FragmentActivity mActivity;

  // Callback for the BLL layer
  protected AdManager.Callback mAdBannerCB;
  protected AdManager.Callback mAdFullScreenCB;

  /** Ad support */
  protected AdDestination mAdDestination;
  protected AdPosition mAdPosition;
  protected AdType[] mAdTypes;
  private Ad mCurrentBannerAd;
  private Ad mCurrentFullScreenAd;
  /**
   * The list from the Ad Manager is kept by reference and sorted in place each time a banner is
   * picked.
   */
  private List<Ad> mBannerAds;
  private List<Ad> mFullScreenAds;
  private AdBannerFragment mBannerFragment;
  private AdHandler mAdHandler;

  /**
   * Constructor
   */
  public ActivityAdHelper(FragmentActivity act)
  {
    // The Handler binds to the Looper of the thread running this constructor, so build this helper
    // on the UI thread. Fragment changes, dialogs and intents all run from that handler.
    super();

    // Save refrence to the activity
    this.mActivity = act;

    // Create the Ad Handler
    mAdHandler = new AdHandler();
  }

  /**
   * Registers this activity to the ad manager in order to receive to ad information for a specific
   * place.
   * @param destination Specifies usually the activity for which the Ad is been marked.
   */
  public void registerForAds(AdDestination destination, AdPosition adPosition)
  {
    // The position is stored before unregistering. Any close report sent while unregistering
    // therefore carries the new position and a null destination. The unregister check is true
    // whenever a callback exists, so every call drops the old subscription and starts a fresh one,
    // with no current banner.
    mAdPosition = adPosition;

    // Unregister if necessary
    if ((mAdBannerCB != null) || (mAdDestination != destination))
    { unregisterFromBannerAds(); }

    // Get a fresh list
    if (mAdBannerCB == null)
    {
      // Remember the new destination we want ads for
      mAdDestination = destination;

      // Create the callback
      mAdBannerCB = new AdManager.Callback()
      {
        @Override
        public void availableAds(List<Ad> ads)
        {
          Logger.d("ADS",
              String.format("Received [%d] %s ads from Ad Manager",
                  (ads == null) ? 0 : ads.size(),
                  (mAdDestination == null) ? mAdPosition : mAdDestination));

          // A new list replaces the old one. Rotation only starts from here when no banner is
          // currently shown.
          displayAdBanners(ads);
        }
      };

      // Update the list of available ads
      AdManager.Instance.registerForAds(mAdDestination, mAdBannerCB);
    }
  } /* registerForAds */

  /**
   * Registers this activity to the ad manager in order to receive to ad information for specific Ad types.
   * @param adTypes Ad types for which we want to get Ads.
   */
  public void registerForAds(AdType[] adTypes)
  {
    // Unregister if necessary
    if ((mAdTypes != null) && (mAdTypes.length != 0))
    { unregisterFromFullScreenAds(); }

    // Get a fresh list
    if (mAdFullScreenCB == null)
    {
      // Remember the new ad types we want ads for
      mAdTypes = adTypes;

      // Create the callback
      mAdFullScreenCB = new AdManager.Callback()
      {
        @Override
        public void availableAds(List<Ad> ads)
        {
          Logger.d("ADS",
              String.format("Received [%d] ads from Ad Manager for ad types[%s].",
                  (ads == null) ? 0 : ads.size(), StringHelper.getCSV(mAdTypes)));

          // Full screen ads are only stored here. Nothing is displayed until scheduleFullScreenAd
          // queues a request.
          mFullScreenAds = ads;
        }
      };

      // Update the list of available ads
      AdManager.Instance.registerForAds(adTypes, mAdFullScreenCB);
    }
  } /* registerForAds */

  /** Unregisters this object from receiving ad updates for
   * both regular and full screen ads.
   */
  public void unregisterFromAds()
  {
    // Banner and full screen subscriptions are independent; each call does nothing if that side is
    // not registered.
    unregisterFromBannerAds();
    unregisterFromFullScreenAds();
  } /* unregisterFromAds */

  /**
   * Schedules a full screen ad to be displayed in the near future.
   * If a full screen ad is already scheduled for display, then it will skip over this
   * request.
   * @param eventName The name of the event for which this full screen ad has been registered.
   * @param eventId A possible ID related to this event.
   */
  public void scheduleFullScreenAd(String eventName, String eventId)
  {
    Message msg = new Message();
    msg.what = DISPLAY_FULL_SCREEN_AD_MSG_CODE;

    // Only the message code is checked, so at most one full screen request is pending. A request
    // arriving while another is pending is dropped, along with its event name and ID.
    if (mAdHandler.hasMessages(msg.what))
    {
      // Do not schedule the display of a full screen ad because
      // one is already scheduled.
      Logger.d("ADS", "Already has display of full screen ad scheduled");
    }
    else
    {
      Logger.d("ADS", "Scheduling full screen ad rotation in 50 milliseconds.");

      // Queue the message on the handler
      Bundle bundle = new Bundle();

      // Add the parameters to the message bundle
      bundle.putString("EventName", eventName);
      bundle.putString("EventID", eventId);
      msg.setData(bundle);

      // The short delay moves the display onto the handler's thread after the caller returns.
      mAdHandler.sendMessageDelayed(msg, 50);
    }
  } /* scheduleFullScreenAd */

  /**
   * Clicks are ignored when no banner is showing. The analytics event depends on config flag 1010,
   * the same flag that gates the banner show event.
   */
  public void onAdBannerClick()
  {
    if (mCurrentBannerAd == null)
    { Logger.d("ADS", "Error - Banner ad object is null. Cannot respond to click event."); }
    else
    {
      if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported))
      {
        Map<AnalyticsEventProperty, String> map = new HashMap<>();
        map.put(AnalyticsEventProperty.adid, String.valueOf(mCurrentBannerAd.getId()));
        AnalyticsManager.Instance.recordEvent(AnalyticsEvent.AD_CLICK, map);
      }
      handleBannerAdClick(mCurrentBannerAd);
    }
  } /* onAdBannerClick */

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
        case DISPLAY_FULL_SCREEN_AD_MSG_CODE:
        {
          if ((mFullScreenAds == null) ||
              (mFullScreenAds.isEmpty()) )
          { Logger.d("ADS", "Available fulls screen ad list is empty - cannot display a full screen ad."); }
          else
          {
            Bundle bundle = msg.getData();

            // The event name is required to match an ad; the event ID may be null.
            if ((bundle == null) ||
                (TextUtils.isEmpty(bundle.getString("EventName"))))
            { Logger.e("ADS", "Error - event name is not available to determine next Full Screen Ad."); }
            else
            {
              // Determine which ad to display
              String eventName = bundle.getString("EventName");
              String eventId = bundle.getString("EventID");

              displayNextFullScreenAd(eventName, eventId);
            }
          }
        }
        break;

        default:
        {
          // No rotation is scheduled from this branch, so banner rotation stops once the list is
          // empty.
          if ((mBannerAds == null) ||
              (mBannerAds.isEmpty()) )
          {
            Logger.d("ADS", "Available ad banner list is empty. Stopping banner rotation.");
            removeBannerFragment();
            mCurrentBannerAd = null;
          }
          else
          { displayNextAdBanner(); }
        }
        break;
      }

      super.handleMessage(msg);
    } /* handleMessage */
  } /* AdHandler */

  /**
   * Removes any pointers to the Ad Manager callbacks.
   */
  protected void unregisterFromBannerAds()
  {
    // Stop receiving updates
    if (mAdBannerCB != null)
    {
      // Fragment removal and cancelling the pending rotation only happen when a destination is
      // set. The fields below are cleared either way.
      if (mAdDestination != null)
      {
        AdManager.Instance.unregisterFromAds(mAdDestination, mAdBannerCB);
        mAdDestination = null;

        // Remove the next ad rotation command
        mAdHandler.removeMessages(AD_ROTATION_MSG_CODE);

        // remove ourself from the display
        removeBannerFragment();
      }

      // Cleanup
      mAdBannerCB = null;
      mCurrentBannerAd = null;
      mBannerAds = null;

      Logger.d("ADS", "Stopped ad Banners.");
    }
  } /* unregisterFromBannerAds */

  /**
   * Removes from the AdManager the subscription of available full screen ads for this activity.
   */
  protected void unregisterFromFullScreenAds()
  {
    // Stop receiving updates
    if (mAdFullScreenCB != null)
    {
      AdManager.Instance.unregisterFromAds(mAdTypes, mAdFullScreenCB);
      mAdTypes = null;

      // Remove the display ad command
      mAdHandler.removeMessages(DISPLAY_FULL_SCREEN_AD_MSG_CODE);

      // Cleanup
      mAdFullScreenCB = null;
      mCurrentFullScreenAd = null;
      mFullScreenAds = null;

      Logger.d("ADS", "Stopped full screen Ads.");
    }
  } /* unregisterFromFullScreenAds */

  /**
   * Handles clicking on an Ad
   * @param ad The Ad clicked
   */
  protected void handleBannerAdClick(Ad ad)
  {
    // Get the ad's URL
    String adUrl = ad.getAdUrl();

    // Check if we have an URL
    if (TextUtils.isEmpty(adUrl))
    { Logger.e("ADS", "Error - The Ad's URL is not valid"); }
    else
    {
      // report the click to server
      AdManager.Instance.reportAdActivity(
          ad.getId(),
          AdAction.Click,
          null,
          (mAdDestination == null) ? null : mAdDestination.toString(),
          (mAdPosition == null) ? null : mAdPosition.toString());

      // The click has already been reported to the server at this point, whether or not anything
      // opens below. Type matching ignores case, and any type other than video or image opens as a
      // web page.
      String adType = ad.getAdUrlType();

      // Video
      if ("video".equalsIgnoreCase(adType))
      {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(adUrl), "video/*");
        try
        { mActivity.startActivity(intent); }
        catch (ActivityNotFoundException e)
        {
          Toast.makeText(mActivity, "Unable to play this video", Toast.LENGTH_SHORT).show();
        }
      }
      else if ("image".equalsIgnoreCase(adType))
      { CoreApplication.getInstance().launchImageGallery(mActivity, 3, adUrl, null); }
      else
      {
        // WebPage
        try
        {
          String fixedUrl = HttpHelper.getValidUrl(
              adUrl,
              ServerManager.Instance.getConfigStr(ServerConfig.ContentPagesBaseUrl));

          // A null result means no usable URL, and the click opens nothing.
          if (fixedUrl == null)
          { Logger.e("ADS", "Invalid URL for Ad content"); }
          else
          {
            Intent intent = new Intent(mActivity, WebViewActivity.class);
            intent.putExtra("WEBLINK", fixedUrl);
            // The TITLE extra is a fixed localized label, set only when the ad has a title. The
            // ad's own title text is not passed.
            if (ad.getTitle() != null)
            { intent.putExtra("TITLE", mActivity.getString(R.string.Advertisement)); }

            // Open the web view
            mActivity.startActivity(intent);
          }
        }
        catch (Exception e)
        { Logger.e("ADS", "Exception generating Ad content url"); }
      }
    }
  } /* handleBannerAdClick */

  /**
   * Called internally when a new list of ads become available.
   */
  private void displayAdBanners( List<Ad> ads )
  {
    // A null or empty list leaves the current banner and any pending rotation unchanged.
    mBannerAds = ads;

    if ((mBannerAds != null) &&
        (!mBannerAds.isEmpty()))
    { startBannerRotation(); }
  } /* displayAdBanners */

  /**
   * Displays the banner fragment and start rotation of ads.
   */
  private void startBannerRotation()
  {
    // When a banner is already up, the new list is used at the next scheduled rotation.
    if (mCurrentBannerAd == null)
    { displayNextAdBanner(); }
  } /* startBannerRotation */

  /**
   * Displays the next banner to the screen and
   * schedules the appearance of the next one based
   * on Config settings.
   * It also removes the Banner Fragment (if present) if there are no ads
   * available.
   */
  private void displayNextAdBanner()
  {
    // Report that the current banner has been closed
    reportBannerClose();

    // Set the next time the current banner should be shown
    setAdNextShowTime(mCurrentBannerAd);

    // Determine which banner to use next
    mCurrentBannerAd = getNextAdBanner();

    // Check if we have a banner
    if (mCurrentBannerAd == null)
    {
      Logger.d("ADS", "No banner ads available for this screen.");
      // Remove the Fragment container from view
      removeBannerFragment();
    }
    else
    {
      // Make sure the banner fragment is shown
      addBannerFragment();

      // This analytics event depends on config flag 1010, the same flag checked in
      // onAdBannerClick.
      if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported))
      {
        Map<AnalyticsEventProperty, String> map = new HashMap<>();
        map.put(AnalyticsEventProperty.adid, String.valueOf(mCurrentBannerAd.getId()));
        AnalyticsManager.Instance.recordEvent(AnalyticsEvent.AD_BANNER_SHOW, map);
      }

      // Set the banner image
      mBannerFragment.setBanner(mCurrentBannerAd.getBannerImage());

      // Report this ad to the server
      AdManager.Instance.reportAdActivity(
          mCurrentBannerAd.getId(),
          AdAction.View,
          null,
          (mAdDestination == null) ? null : mAdDestination.toString(),
          (mAdPosition == null) ? null : mAdPosition.toString());

      // Set the last time this ad was displayed
      mCurrentBannerAd.setLastShowTimestamp( System.currentTimeMillis() );
    }

    // The close report and next-show time above must run before mCurrentBannerAd is replaced,
    // because both act on the outgoing banner. Rotation is rescheduled even when no banner
    // qualified, so ads still waiting on their next-show time are retried later.
    scheduleAdRotation( getAdRotationPeriod() );

  } /* displayNextAdBanner */

  /**
   * Add the banner fragment to the host activity and make it visible on the UI.
   */
  private void addBannerFragment()
  {
    // The fragment is added once and reused for later banners. Top uses the top container; every
    // other position, including null, uses the bottom one.
    if (mBannerFragment == null)
    {
      // Create the fragment
      mBannerFragment = new AdBannerFragment();
      mActivity.getSupportFragmentManager().beginTransaction()
          .add(   ((mAdPosition == AdPosition.Top) ? (R.id.TopBannerFragContainer) : (R.id.BottomBannerFragContainer)),
              mBannerFragment).commit();
    }
  } /* addBannerFragment */

  /**
   * Removes the fragment containing the banner from the host activity.
   */
  private void removeBannerFragment()
  {
    // This reports a close for the current banner but does not clear mCurrentBannerAd.
    reportBannerClose();

    if (mBannerFragment != null)
    {
      mActivity.getSupportFragmentManager().beginTransaction().remove(mBannerFragment ).commit();
      mBannerFragment = null;
    }
  } /* removeBannerFragment */

  /**
   * Returns how often this activity's banner should rotate.
   */
  private int getAdRotationPeriod()
  {
    // For now, return the config value
    return Config.Instance.getConfigIntVal(ConfigValue.NativeAdBannerDisplaySec);
  } /* getAdRotationPeriod */

  /**
   * Reports to the server that the current visible banner has been closed.
   */
  private void reportBannerClose()
  {
    if  (mCurrentBannerAd != null)
    {
      // Report to Ad Manager
      AdManager.Instance.reportAdActivity(
          mCurrentBannerAd.getId(),
          AdAction.Close,
          null,
          (mAdDestination == null) ? null : mAdDestination.toString(),
          (mAdPosition == null) ? null : mAdPosition.toString());
    }
  } /* reportBannerClose */

  /**
   * Returns a reference to the next banner ad that can be displayed.
   * @return A reference to an {@link Ad} or null (if not available).
   */
  private Ad getNextAdBanner()
  {
    Ad ret = null;

    if (mBannerAds != null)
    {
      // Sort the list of available banners
      Collections.sort(mBannerAds, getComparator());

      // Current time
      long currTime = System.currentTimeMillis();

      // Now, loop
      for (Ad ad : mBannerAds)
      {
        // Check if this ad could be used for a banner type
        if ((ad != null) &&
            (ad.isBannerAd()) &&
            (ad.getNextShowTimestamp() <= currTime) &&
            (ad.getBannerImage() != null))
        {
          // After sorting, this is the least recently shown banner that has an image and whose
          // next-show time has passed. It is null when none qualifies.
          ret = ad;
          break;
        }
      }
    }

    return ret;
  } /* getNextAdBanner */

  /**
   * Schedules the rotation of the next banner.
   * @param secondsFromNow How many seconds from now the ad should be rotated.
   */
  private void scheduleAdRotation(int secondsFromNow)
  {
    Message msg = new Message();
    msg.what = AD_ROTATION_MSG_CODE;

    // Only the code is checked, so at most one rotation is pending and a later request does not
    // move it.
    if (mAdHandler.hasMessages(msg.what))
    {
      // Do not schedule the next rotation because
      // one is already scheduled.
      Logger.d("ADS", "Already has ad rotation scheduled");
    }
    else
    {
      Logger.d("ADS", String.format("Scheduling ad rotation in %d seconds.", secondsFromNow));
      // Seconds are converted to milliseconds, e.g. 30 becomes 30000.
      mAdHandler.sendMessageDelayed(msg, secondsFromNow * 1000);
    }
  } /* scheduleAdRotation */

  /**
   * Returns the next available Ad that has not expired and should be displayed
   * on the screen, based on its frequency.
   * This method will loop through the list or available ads, check if it is full screen
   * and then make sure it is not expired and it was marked to be displayed next.
   * @return A reference to the {@link Ad} to display or null if no ads is found available.
   */
  private Ad getNextFullScreenAd(String eventName)
  {
    Ad ret = null;

    if (mFullScreenAds != null)
    {
      // Sort the list of available Ads
      Collections.sort(mFullScreenAds, getComparator());

      // Current time
      long currTime = System.currentTimeMillis();

      // Now, loop
      for (Ad ad : mFullScreenAds)
      {
        // Find the first ad that is marked as full screen.
        if ((ad != null) &&
            (ad.isFullScreenAd()) &&
            (ad.getNextShowTimestamp() <= currTime) &&
            (ad.getFullScreenImage() != null))
        {
          // Only return this ad if the event name matches
          String[] events = ad.getEvents();
          // Ads with no event list never match, and neither does a null event name. Matching
          // ignores case and skips blank entries.
          if ((events != null) &&
              (eventName != null))
          {
            boolean eventNameInArray = false;
            for (String en : events)
            {
              if ((TextUtils.isEmpty(en) == false) &&
                  (en.compareToIgnoreCase(eventName) == 0) )
              {
                eventNameInArray = true;
                break;
              }
            }

            if (eventNameInArray)
            {
              ret = ad;
              break;
            }
          }
        }
      }
    }
    return ret;
  } /* getNextFullScreenAd */

  /**
   * Displays the next available full screen ad on the screen.
   * If no ad is available, will not display anything.
   * Once displayed, will mark the ad as having been displayed at the current time.
   * The actual display of a time is frequency dependent.
   */
  private void displayNextFullScreenAd(String eventName, String eventID)
  {
    // Determine which full screen ad to display
    mCurrentFullScreenAd = getNextFullScreenAd(eventName);

    // Found an ad?
    if ((mCurrentFullScreenAd == null) ||
        (mCurrentFullScreenAd.getFullScreenImage() == null) ||
        (TextUtils.isEmpty(mCurrentFullScreenAd.getFullScreenImage().path)))
    { Logger.d("ADS", String.format("No full screen ad currently available for event [%s].", eventName)); }
    else
    {
      // Display this to the screen
      try
      {
        // An IOException here leaves the dialog unshown and the ad is not counted as shown.
        String filepath = ImageManager.Instance.getDensitySpecUrl( mCurrentFullScreenAd.getFullScreenImage().path );

        // Save the last time this was showed
        mCurrentFullScreenAd.setLastShowTimestamp( System.currentTimeMillis() );

        // Report this ad to the server
        AdManager.Instance.reportAdActivity(
            mCurrentFullScreenAd.getId(),
            AdAction.View,
            eventName,
            null,
            null);

        // Set the next time this ad can display
        setAdNextShowTime(mCurrentFullScreenAd);

        AdFullScreenDialog dlg = new AdFullScreenDialog(
            mActivity,
            filepath,
            mCurrentFullScreenAd.getId(),
            eventName);
        dlg.show();
      } catch (IOException e) {
        Logger.e("ADS", "Error - unable to resolve the full screen ad image path.");
      }
    }
  } /* displayNextFullScreenAd */

  /**
   * Sets when this ad can be shown again, based on its frequency.
   * Then saves the changes to the Database.
   */
  private void setAdNextShowTime(Ad ad)
  {
    // Check if the ad is available
    if (ad != null)
    {
      // Determine the next time this ad can be shown
      long futureTime = 0;

      // Frequency is in minutes, e.g. "15" gives 900000 ms. An empty or non-numeric value leaves
      // 0, making the ad eligible again immediately.
      if (TextUtils.isEmpty(ad.getFrequency()) == false)
      {
        // The frequency is in minutes. Let's convert that to milliseconds
        try
        { futureTime = Integer.parseInt(ad.getFrequency()) * 60L * 1000L; }
        catch (NumberFormatException e) {}
      }
      // Save this amount of time to the current time
      futureTime += System.currentTimeMillis();
      ad.setNextShowTimestamp( futureTime );

      // This runs for every banner replaced and every full screen ad shown, so each rotation
      // writes to storage.
      AdManager.Instance.saveAd(ad);
    }
  } /* setAdNextShowTime */

  /**
   * Returns a comparator used for sorting Ads based on their last show time.
   * @return and implementation of {@link java.util.Comparator }
   */
  private Comparator<Ad> getComparator()
  {
    // Create the Comparator that compares one object to another
    Comparator<Ad> ret = new Comparator<Ad>()
    {
      // Ascending order puts the least recently shown ad first, which spreads displays across ads.
      @Override
      public int compare(Ad object1, Ad object2)
      {
        // We compare the objects based on the last time they were shown
        return Long.compare(object1.getLastShowTimestamp(), object2.getLastShowTimestamp());
      }
    };
    return ret;
  } /* getComparator */
} /* ActivityAdHelper */
