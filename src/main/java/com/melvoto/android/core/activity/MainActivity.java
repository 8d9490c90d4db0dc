/*
 * Hosts one content fragment per tab, choosing it by mapping the tab index to a fragment ID from
 * resource arrays and building that fragment, plus an optional live score fragment, in fragment
 * transactions. onCreate prepares the intent's game extras and loads the index-aligned per-tab
 * arrays. It then picks tab 0 or the tab named by a launch URI, and starts a prompt chain that
 * runs location, then push notifications, then Bluetooth, each step passing to the next once it
 * finishes or is skipped. Tab clicks replace the fragment, gate some tabs behind sign-in, and
 * refresh the title, ad registration and tab-view analytics, all of which read mActiveTab. List
 * scroll deltas go to the registered quick-return fragment unless the tab bar is locked.
 */
package com.melvoto.android.core.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.util.IntentUri;
import com.symenix.android.base.util.Logger;
import com.google.android.gms.maps.model.LatLng;
import com.melvoto.android.core.R;
import com.melvoto.android.core.analytics.AnalyticsEvent;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.bll.AnalyticsManager;
import com.melvoto.android.core.bll.AuthManager;
import com.melvoto.android.core.interfaces.LoginState;
import com.melvoto.android.core.bll.GameStateManager;
import com.melvoto.android.core.bll.GeoManager;
import com.melvoto.android.core.bll.PermissionHelper;
import com.melvoto.android.core.bll.PushNotificationManager;
import com.melvoto.android.core.bll.RunOnce;
import com.melvoto.android.core.db.PreferencesManager;
import com.melvoto.android.core.development.DevelopmentActivity;
import com.melvoto.android.core.fragment.DoverNewsFeedFragment;
import com.melvoto.android.core.fragment.EventFeedListFragment;
import com.melvoto.android.core.fragment.ExhibitorFeedFragment;
import com.melvoto.android.core.fragment.GoogleMapFragment;
import com.melvoto.android.core.fragment.LiveScoreFragment;
import com.melvoto.android.core.fragment.NewsFeedFragment;
import com.melvoto.android.core.fragment.QuickReturnFragment;
import com.melvoto.android.core.fragment.ScheduleListFragment;
import com.melvoto.android.core.fragment.SocialFeedFragment;
import com.melvoto.android.core.fragment.TabbarFragment;
import com.melvoto.android.core.fragment.WebViewFragment;
import com.melvoto.android.core.fragment.cuisine.CuisineFragment;
import com.melvoto.android.core.fragment.cuisine.EventScheduleFeedFragment;
import com.melvoto.android.core.fragment.cuisine.MyPlannerFragmentWinter;
import com.melvoto.android.core.fragment.fashion.ScheduleFeedListFragment;
import com.melvoto.android.core.fragment.winterwonderland.GoogleMapFragmentww;
import com.melvoto.android.core.interfaces.AdDestination;
import com.melvoto.android.core.interfaces.AdPosition;
import com.melvoto.android.core.interfaces.IListGridHost;
import com.melvoto.android.core.interfaces.InstagramCallback;
import com.melvoto.android.core.interfaces.TwitterCallback;
import com.melvoto.android.core.sal.stats.GameStatusType;
import com.melvoto.android.core.ui.GameLayoutHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Main activity that holds all of the fragments for each tab
 */
public class MainActivity extends BaseActivity
                          implements QuickReturnFragment.QuickReturnHost, IListGridHost, TabbarFragment.TabbarHost, TwitterCallback, InstagramCallback
{
    //these must be in the same order as the tab icons for the tabs to show the appropriate fragment.
    private int[] mFragmentIDArr;

    /**
     * Fragment IDs whose tabs start the location permission step when they become active;
     * launchLocDialogForFragment compares the active tab's ID against every entry.
     */
    private int[] mFragmentIDArrWithLocation;
    /**
     * Passed unchanged to PermissionHelper when requesting the location runtime permission on
     * Android M and later.
     */
    private boolean locationPermission;
    /**
     * Passed to PermissionHelper when requesting the contact permission after location is granted.
     */
    private boolean contactPermission;

    /**
     * Tab indices, not fragment IDs, that require a signed-in user; launchTabNeedsLogin
     * bounds-checks each entry against mFragmentIDArr before using it as an index.
     */
    private int[] mAuthorizationTabs;
    /**
     * Fragment IDs whose tabs keep the tab bar from reacting to list scrolling; onCreate copies
     * them into mHashLocked for lookup.
     */
    private int[] mTabBarLocked;
    /**
     * Analytics event names indexed by tab position; left null when analytics are off, in which
     * case recordViewAnalytics never reads it.
     */
    private String[] mAnalyticsArr;
    /**
     * Action bar titles indexed by tab position; must have at least as many entries as
     * mFragmentIDArr or the title lookups throw.
     */
    private String[] mFragmentTitleArr;

    /**
     * Only one quick-return fragment is tracked at a time; the latest registration replaces the
     * previous one.
     */
    private QuickReturnFragment mQuickReturnFragment;
    private TabbarFragment mTabbar;

    /**
     * Index of the selected tab, shared by every per-tab array lookup (IDs, titles, analytics) and
     * by the ad and location logic.
     */
    private int mActiveTab = 0;
    /**
     * Full-size layout params anchored above the bottom banner container, applied when a banner
     * broadcast says an ad is present.
     */
    private RelativeLayout.LayoutParams mParmsAdd;
    /**
     * Full-size layout params with no ABOVE rule, applied when a broadcast says no banner is
     * shown.
     */
    private RelativeLayout.LayoutParams mParmsRemove;
    private FrameLayout BottomBannerFragContainer;

    /**
     * True while the active tab's fragment ID is in mHashLocked; onListScrollChanged then stops
     * forwarding scroll deltas.
     */
    private boolean bTabBarLocked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before any content is added, so this has to run before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        // Make sure the intent carries the game id and game status before any fragment reads it
        Intent intent = getPreppedIntent();
        // Storing the prepped intent back lets later getIntent() calls, such as the event
        // fragments copying extras into their arguments, see gameId and gameStatusType.
        setIntent(intent);

        setContentViewWithNavigationMenu(R.layout.activity_main);

        // Get ID & title array - order matters here!
        mFragmentIDArr         = getResources().getIntArray(R.array.main_activity_tabs);
        // These arrays are read by index with mFragmentIDArr, so each tab's entries must share a
        // position across them.
        mFragmentIDArrWithLocation = getResources().getIntArray(R.array.main_activity_tabs_location);
        mFragmentTitleArr      = getResources().getStringArray(R.array.main_activity_title_for_tabs);
        mAuthorizationTabs = getResources().getIntArray(R.array.main_activity_tabs_authorization);
        mTabBarLocked = getResources().getIntArray(R.array.main_activity_tabs_Lock);


        // Built once here and reused by the banner receiver, so broadcasts only swap params
        // instead of creating them.
        mParmsAdd = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mParmsAdd.addRule(RelativeLayout.ABOVE, R.id.BottomBannerFragContainer);

        mParmsRemove = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // removeRule exists only from API 17; these params never had ABOVE added, so on older
        // devices they already lack the rule and the call is skipped.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1){
            mParmsRemove.removeRule(RelativeLayout.ABOVE);
        }

        // We only want to actually load this array from resources if we have analytics turned on ...
        if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
           mAnalyticsArr = getResources().getStringArray(R.array.main_activity_tab_analytic_events);
        }

        // The tab bar comes from the layout and is used unchecked below for setActiveTab and
        // getHeight, so the layout must contain R.id.tabbar.
        mTabbar = (TabbarFragment) getSupportFragmentManager().findFragmentById(R.id.tabbar);
        IntentUri tempUri = getIntentUri();

        // Only a URI that launched the activity changes the starting tab; otherwise mActiveTab
        // stays 0.
        if (tempUri != null && tempUri.toString() != null && tempUri.launchedByUri())
        {
            final int id = getFragmentIDLaunchUri(tempUri);
            // Falls back to tab 0 when the URI name is unrecognized or the target tab needs
            // sign-in while logged out; an ID missing from mFragmentIDArr also yields 0 through
            // getTabIndexFromFragmentID.
            mActiveTab = (id == UNKNOWN_FRAGMENT || launchTabNeedsLogin(id)) ? 0 : getTabIndexFromFragmentID(id);
            mTabbar.setActiveTab(mActiveTab);
        }

        // Values are always true; only containsKey is consulted, so the map works as a set of
        // locked fragment IDs.
        mHashLocked = new HashMap<>();
        if (mTabBarLocked != null) {
            for(int i : mTabBarLocked)
                mHashLocked.put(i, true);
        }

        // Tapping the root layout brings the tab bar back
        final View rootView = findViewById(R.id.rootLayout);
        if (rootView != null) {
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTabbar();
                }
            });
        }

        // On recreation the fragment manager restores the previous fragments, so adding again here
        // would stack a second content fragment.
        if (savedInstanceState == null)
        {
            Fragment frag = null;
            // Unlike the tab choice above, this check does not require launchedByUri, so any
            // intent URI with text is parsed here; getFragmentIDLaunchUri runs again inside
            // getFragmentFromLaunchUri.
            if (tempUri != null && tempUri.toString() != null && !launchTabNeedsLogin(getFragmentIDLaunchUri(tempUri)))
            {
                frag = getFragmentFromLaunchUri(tempUri);
            }

            // getFragmentFromID() returns null for IDs it has no case for, such as 2, 4 or 16 from a
            // launch URI. mFragmentIDArr[0] must be an ID it handles, or add() receives null.
            if (frag == null)
            {
                frag = getFragmentFromID(mFragmentIDArr[0], mTabbar.getHeight());
            }

            // The content fragment and the live score fragment go in one transaction so both
            // appear together.
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.add(R.id.fragmentContainter, frag);
            setupLiveScoreFragment(trans, mActiveTab);

            trans.commit();
        }

        // With geolocation enabled the chain starts at the location step, which itself moves on to
        // push notifications; otherwise it starts at push notifications, which leads on to
        // Bluetooth.
        if (Config.Instance.getConfigBoolVal(ConfigValue.GeoLocationsSupported)) {
            launchLocDialogForFragment();
        } else {
            if (Config.Instance.getConfigBoolVal(ConfigValue.PushNotificationsSupported))
                requestPushNotificationPermissions();
        }

        // Keyed by tab index, matching how onTabClicked looks it up; built after the launch
        // checks, which read mAuthorizationTabs directly instead.
        mAuthorizationTabMap = new HashMap<>();
        if(mAuthorizationTabs!=null)
        {
            for(int i : mAuthorizationTabs)
                mAuthorizationTabMap.put(i, true);
        }
    }

    /**
     * Decides whether the active tab needs location access by checking its fragment ID against
     * mFragmentIDArrWithLocation; tabs that do not need it skip straight to the push notification
     * step.
     */
    private void launchLocDialogForFragment() {
        boolean req = false;
        for (int s : mFragmentIDArrWithLocation) {
            if (s == mFragmentIDArr[mActiveTab])
                req = true;
        }

        if (req) {
            // From Android M the system runtime permission is requested and its answer arrives in
            // onRequestPermissionsResult; older versions show the in-app consent dialog instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PermissionHelper.Instance.onRequestLocationPermission(this, locationPermission);
            } else {
                requestGeoLocationPermissions();
            }
        } else {
            requestPushNotificationPermissions();
        }

        // Runs on every call, including tab switches through onTabClicked: once the user accepted
        // the in-app location dialog, the stored flag re-enables GeoManager.
        Boolean condition = PreferencesManager.Instance.retrieveValue(Boolean.class, "permission", "proximityServices", false);
        if (condition)
            GeoManager.Instance.enable();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        try
        {
            // Wrapped so a missing action bar or a titles array shorter than the tab list is
            // logged instead of crashing resume.
            getSupportActionBar().setTitle(mFragmentTitleArr[mActiveTab]);
        }
        catch(Exception ex)
        {
            Logger.logException(ex);
        }

        // Paired with unregisterFromAds in onPause so ads are only registered while the activity
        // is in the foreground.
        registerForAds();
        recordViewAnalytics();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        unregisterFromAds();
    }

    /*
     * Make sure to recreate the activity on new intents so the right view gets loaded
     * */
    @Override
    protected void onNewIntent(Intent intent)
    {
        // Relaunching makes onCreate run again on the new intent, so getPreppedIntent, the launch
        // URI tab choice and the first fragment are all recomputed.
        super.onNewIntent(intent);
        finish();
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        boolean bCreated = false;
        // Returning false keeps the options menu hidden, so the development entry only exists in
        // developer mode.
        if (Config.Instance.getConfigBoolVal(ConfigValue.DeveloperMode))
        {
            getMenuInflater().inflate(R.menu.main, menu);
            bCreated = true;
        }
        return bCreated;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean bHandled = false;
        int id = item.getItemId();
        // Anything other than the development item falls through to the base class, which may
        // handle navigation items.
        if (id == R.id.action_development)
        {
            Intent developmentIntent = new Intent(this, DevelopmentActivity.class);
            startActivity(developmentIntent);
            bHandled = true;
        }

        if (!bHandled)
            bHandled = super.onOptionsItemSelected(item);

        return bHandled;
    }

    // ****************************************************************
    // QuickReturnHost interface Methods
    // ****************************************************************

    /*
     * QuickReturnHost Interface method
     * */
    @Override
    public void registerFragment(QuickReturnFragment f)
    {
        // Stores a single reference; a second registration replaces the first.
        mQuickReturnFragment = f;
    }

    /*
     * QuickReturnHost Interface method
     */
    @Override
    public void unregisterFragment(QuickReturnFragment f)
    {
        // Clears the slot whatever fragment is passed, so unregistering any fragment drops the
        // current one.
        mQuickReturnFragment = null;
    }

    /*
     * QuickReturnHost Interface method
     */
    @Override
    public void onQuickReturnScrollChanged(float delta)
    {
        // Scroll deltas are dropped while no quick-return fragment is registered.
        if (mQuickReturnFragment != null)
        {
            mQuickReturnFragment.onQuickReturnScrollChanged(delta);
        }
    }

    // ****************************************************************
    // IListGridHost interface Methods
    // ****************************************************************

    /*
     * IListGridHost Interface method
     */
    @Override
    public void onListScrollChanged(float delta)
    {
        // Forwarding requires both that the config does not lock the tab bar globally and that the
        // current tab is not in the locked set.
        if (!Config.Instance.getConfigBoolVal(ConfigValue.LockedTabbar))
        {
            if ((mQuickReturnFragment != null) && (!bTabBarLocked))
            {
                mQuickReturnFragment.onQuickReturnScrollChanged(delta);
            }
        }
    }

    /*
     * IListGridHost Interface method
     */
    @Override
    public void onEmptyContentClicked()
    {
        // Called when the user taps an empty content region
        showTabbar();
    }

    // ****************************************************************
    // TabbarHost Interface Methods
    // ****************************************************************

    @Override
    public void onTabClicked(View v, int newIndex)
    {
        // Tapping the already active tab does nothing, so the existing fragment is not rebuilt.
        if (newIndex != mActiveTab){
            Fragment frag;
            FragmentTransaction trans;
            int fragmentID = mFragmentIDArr[newIndex];

            // Locking follows the fragment ID of the tapped tab, not its position, because
            // mHashLocked holds fragment IDs.
            if(mHashLocked.containsKey(fragmentID))
                bTabBarLocked = true;
            else
                bTabBarLocked = false;

            // Tabs needing authorization go through ensureLogin, which either prompts for sign-in
            // or performs the same swap as the branch below.
            if(mAuthorizationTabMap.containsKey(newIndex)){
                ensureLogin(v, fragmentID, newIndex);
            } else {
                frag = getFragmentFromID(fragmentID, mTabbar.getHeight());

                // replace removes whatever fragment is in the container, so only one content
                // fragment is ever attached there.
                trans = getSupportFragmentManager().beginTransaction();
                trans.replace(R.id.fragmentContainter, frag);
                setupLiveScoreFragment(trans, newIndex);
                // commit throws IllegalStateException once the activity has saved its state; the
                // tab index, title and ads are updated only after a successful commit.
                try {
                    trans.commit();
                    mActiveTab = newIndex;
                    getSupportActionBar().setTitle(mFragmentTitleArr[newIndex]);
                    registerForAds();
                    recordViewAnalytics();
                    // Switching to a tab listed in mFragmentIDArrWithLocation starts the location
                    // step again; the RunOnce flags keep already answered in-app prompts from
                    // showing twice.
                    launchLocDialogForFragment();
                } catch (java.lang.IllegalStateException ex) {
                    // WARNING: This will keep the new tab from being displayed properly but will prevent the crash
                    Logger.d("IllegalStateException in MainActivity while committing Fragment transaction.");
                }
            }
        }
    }

    /**
     * Callback URL used after a user authenticates with Twitter
     */
    @Override
    public String getTwitterCallbackUrl()
    {
        return String.format("%s://mainfeedtwittercallback", Config.Instance.getConfigStrVal(ConfigValue.AppScheme));
    }

    /**
     * Callback URL used after a user authenticates with Instagram
     */
    @Override
    public String getInstagramCallbackUrl()
    {
        return String.format("%s://mainfeedinstagramcallback", Config.Instance.getConfigStrVal(ConfigValue.AppScheme));
    }

    public void gotoGame() {
    }

    // ****************************************************************
    // Protected / Private Helper Methods
    // ****************************************************************

    protected Fragment getFragmentFromID(int fragmentID, int tabBarHeight)
    {
        Fragment frag = null;

        switch(fragmentID)
        {
            case NEWS_FEED_FRAGMENT:
                frag = new NewsFeedFragment();
                break;

            case DOVER_NEWS_FEED_FRAGMENT:
                frag = new DoverNewsFeedFragment();
                break;

            case SCHEDULE_LIST_FRAGMENT:
                frag = new ScheduleListFragment();
                break;
            case SCHEDULE_FEED_LIST_FRAGMENT:
                // These two constructors receive the tab bar height so their layouts can account
                // for it.
                frag = new ScheduleFeedListFragment(tabBarHeight);
                break;

            case CUISINE_FRAGMENT:
                frag = new CuisineFragment(tabBarHeight);
                break;

            case EVENT_SCHEDULE_FEED_FRAGMENT:
               EventScheduleFeedFragment eventFrag = new EventScheduleFeedFragment();

                frag = eventFrag;
                // The event fragments receive the whole intent bundle, including gameId and
                // gameStatusType written by getPreppedIntent.
                Intent i = this.getIntent();
                if (i != null && i.getExtras() != null)
                    eventFrag.setArguments(i.getExtras());
                break;
            case EVENT_FEED_LIST_FRAGMENT:
                EventFeedListFragment event = new EventFeedListFragment();

                frag = event;
                // Java switch cases share one scope, so the variable declared in the previous case
                // is reassigned here.
                i = this.getIntent();
                if (i != null && i.getExtras() != null)
                    event.setArguments(i.getExtras());
                break;

            case MY_SHOWS_LIST_FRAGMENT:
            // All three planner IDs open the same winter planner fragment.
            case MY_PLANNER_LIST_FRAGMENT:
            case MY_PLANNER_LIST_FRAGMENT_WINTER:
                frag = new MyPlannerFragmentWinter();
                break;


            case WEB_VIEW_FRAGMENT:
            case WEB_VIEW_2_FRAGMENT:
                WebViewFragment wv = new WebViewFragment();
                // The ID value 11 selects the first web view URL resource; every other ID reaching
                // this case selects the second.
                String url = getResources().getString(
                        fragmentID == 11 ?
                                R.string.web_view_tab_url : R.string.web_view_2_tab_url);
                // An empty URL resource leaves the web view without a URL and without the fork
                // setting.
                if(!TextUtils.isEmpty(url))
                {
                    wv.setUrl(url);
                    // fork on URL overrides unless the extras set WEBFORK to true
                    boolean openInFork = false;
                    // Links open outside the web view by default; only an explicit WEBFORK extra
                    // set to true turns that off.
                    if (getIntent().hasExtra("WEBFORK")) {
                        openInFork = getIntent().getBooleanExtra("WEBFORK", false);
                    }
                    if (!openInFork) {
                        wv.forkOnUrlOverride();
                    }
                }


                frag = wv;
                break;

            case GOOGLE_MAP_FRAGMENT:
                GoogleMapFragment gm = new GoogleMapFragment();
                String lat = getResources().getString(R.string.map_tab_lat);
                String lng = getResources().getString(R.string.map_tab_lng);
                // Both coordinates must be non-empty to set a location; a non-numeric value makes
                // parseDouble throw NumberFormatException.
                if(!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng))
                {
                    gm.setMapLocation(new LatLng(Double.parseDouble(lat), Double.parseDouble(lng)));
                }
                frag = gm;
                break;

            case INTERACT_FRAGMENT:
                frag = new SocialFeedFragment();
                break;

            case EXHIBITORS_FRAGMENT:
                frag = new ExhibitorFeedFragment();
                break;

            case MAP_PLANNER_WW:
                frag = new GoogleMapFragmentww();
                break;


        }

        return frag;
    }

    /*
     * all gameID info goes into gameStatusType and other info that does NOT belong in gameStatusType goes into a separate key and value
     * ==> we do not have to search for that random,separate key, or have to think about it.
    * */
    private Intent getPreppedIntent() {

        // The activity's own intent is modified in place, so every extra added here is visible
        // through getIntent.
        Intent intent = this.getIntent();

        GameStatusType gameStatusType;

        // An intent that already names a game keeps it and derives the status from the intent;
        // otherwise the live game state supplies both.
        if (intent.hasExtra("gameId")) {
            gameStatusType = GameLayoutHelper.getGameStatusFromIntent(intent);
        }
        else {
            gameStatusType = GameStateManager.Instance.getGameStatus();
            intent.putExtra("gameId", GameStateManager.Instance.GetLiveGameId());   // this may be nonsense, if there is no live game
        }
        // The status is stored as the enum ordinal, so readers must map it back through
        // GameStatusType.values() and reordering the enum changes its meaning.
        intent.putExtra("gameStatusType", gameStatusType.ordinal());

        return intent;
    }

    /*
     * Adds or removes the live score fragment for the given tab
     * */
    private void setupLiveScoreFragment(FragmentTransaction trans, int activeTab)
    {
        // When the live scorecard is not supported the transaction is left untouched.
        if (supportLiveScorecard())
        {
            Fragment liveScoreFragment = getSupportFragmentManager().findFragmentById(R.id.fragLiveScore);
            if (shouldShowLiveScorecard(activeTab)) {
                if (liveScoreFragment == null) {
                    LiveScoreFragment live = new LiveScoreFragment();
                    trans.add(R.id.fragLiveScore,live);
                }
            }
            else{
                if (liveScoreFragment != null) {
                    trans.remove(liveScoreFragment);
                }
            }
        }
    }

    /*
     * only authorized users are allowed select the auth required fragment.
     * */
    private int ensureLogin(final View v, int fragmentID, int newIndex) {

        // Returns the login state read at entry; onTabClicked ignores the value.
        int result = AuthManager.Instance.getLoginState();

        // Signed-out users see a dialog and the tab does not change; no retry follows sign-in, so
        // the tab must be tapped again.
        if(LoginState.LoggedIn != AuthManager.Instance.getLoginState()){
            ErrorDialog errDialog = new ErrorDialog(MainActivity.this, new ErrorDialog.ErrorDialogListener() {
                @Override
                public void onDismissed(ErrorDialog.ErrorDialogButton buttonClicked) {
                    if(buttonClicked == ErrorDialog.ErrorDialogButton.Positive){
                        // A local broadcast asks the auth flow to start; the result does not
                        // return to this method.
                        CoreApplication.getInstance().localBroadcast(new Intent(AuthManager.ACTION_FORCE_AUTH));
                    } else if (buttonClicked == ErrorDialog.ErrorDialogButton.Negative) {
                        // Cancelling clears the tapped tab's selected state so it does not look
                        // active.
                        v.setSelected(false);
                    }
                }
            });
            errDialog.setValues(R.string.Sign_In, R.string.sign_in_prompt_for_special_tab, R.string.Sign_In, R.string.cancel);
            errDialog.show();

        } else {
            // Mirrors the non-authorized branch of onTabClicked except that it does not start the
            // location step.
            Fragment frag = getFragmentFromID(fragmentID, mTabbar.getHeight());


            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.replace(R.id.fragmentContainter, frag);
            setupLiveScoreFragment(trans, newIndex);
            try {
                trans.commit();
                mActiveTab = newIndex;
                getSupportActionBar().setTitle(mFragmentTitleArr[newIndex]);
                registerForAds();
                recordViewAnalytics();
            } catch (java.lang.IllegalStateException ex) {
                // WARNING: This will keep the new tab from being displayed properly but will prevent the crash
                Logger.d("IllegalStateException in MainActivity while committing Fragment transaction.");
            }
        }
        return result;
    }

    /**
     * Converts a tab index to its fragment ID before the ID-based live score check.
     */
    private boolean shouldShowLiveScorecard(int selectedTab)
    {
        int fragmentID = mFragmentIDArr[selectedTab];
        return showLiveScoreForFragment(fragmentID);
    }

    private void requestGeoLocationPermissions() {
        // The in-app dialog appears at most once: either answer or a later grant marks
        // GeoLocationsPrompt as run.
        if (Config.Instance.getConfigBoolVal(ConfigValue.GeoLocationsSupported) && !RunOnce.GeoLocationsPrompt.hasRun()) {
            ErrorDialog errorDlg = new ErrorDialog(MainActivity.this, new ErrorDialog.ErrorDialogListener() {
                @Override
                public void onDismissed(ErrorDialog.ErrorDialogButton buttonClicked) {
                    if (buttonClicked == ErrorDialog.ErrorDialogButton.Positive) {

                        // The stored flag lets launchLocDialogForFragment turn GeoManager on again
                        // on later runs.
                        PreferencesManager.Instance.storeKeyValue(Boolean.class, "permission", "proximityServices", true);
                        GePermissions();
                    } else {
                        RunOnce.GeoLocationsPrompt.setHasRun();
                        requestPushNotificationPermissions();
                    }
                }
            });

            errorDlg.setValues(getString(R.string.geo_location_permissions_title),
                    getString(R.string.geo_location_permissions_body),
                    getString(R.string.geo_location_permissions_enable_button_text),
                    getString(R.string.geo_location_permissions_cancel_button_text));

            // The body text is rendered as HTML.
            errorDlg.isHtml(true);
            errorDlg.show();
        } else {
            requestPushNotificationPermissions();
        }
    }

    /**
     * Shared by the in-app dialog's accept button and a granted runtime location permission:
     * enables geolocation, marks the prompt run and continues to the push notification step.
     */
    private void GePermissions()
    {
        GeoManager.Instance.enable();

        if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported))
            AnalyticsManager.Instance.recordEvent(AnalyticsEvent.ACTION_GEO_LOCATIONS_DECLINED);

        RunOnce.GeoLocationsPrompt.setHasRun();

        requestPushNotificationPermissions();
    }

    /**
     * When usingLemonSDK() is true nothing is shown; the prompt is marked as run and
     * checkBluetoothPrompt() is called.
     */
    private void requestPushNotificationPermissions()
    {
        // Every branch ends in checkBluetoothPrompt, the dialog branch only after the dialog is
        // dismissed.
        if (Config.Instance.getConfigBoolVal(ConfigValue.PushNotificationsSupported) &&
            !RunOnce.NotificationsPrompt.hasRun())
        {
            // The prompt is only shown when the Lemon SDK is not in use
            boolean bShowNotificationsPrompt = !CoreApplication.getInstance().usingLemonSDK();

            if (bShowNotificationsPrompt)
            {
                ErrorDialog errorDlg = new ErrorDialog(MainActivity.this, new ErrorDialog.ErrorDialogListener()
                {
                    @Override
                    public void onDismissed(ErrorDialog.ErrorDialogButton buttonClicked) {
                        if (buttonClicked == ErrorDialog.ErrorDialogButton.Positive) {
                            // Call for push notifications permissions adds all tags
                            PushNotificationManager.Instance.addAllTags( MainActivity.this );
                        }

                        // The analytics event distinguishes accepted from declined by which button
                        // closed the dialog.
                        if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported))
                            AnalyticsManager.Instance.recordEvent(
                                                                  (buttonClicked == ErrorDialog.ErrorDialogButton.Positive) ?
                                                                          AnalyticsEvent.ACTION_PUSH_NOTIFICATIONS_ACCEPTED :
                                                                          AnalyticsEvent.ACTION_PUSH_NOTIFICATIONS_DECLINED
                            );
                        RunOnce.NotificationsPrompt.setHasRun();

                        checkBluetoothPrompt();
                    }
                });

                // The title resource is a format string that receives the app name.
                errorDlg.setValues(
                        String.format(getResources().getString(R.string.allow_push_notifications_title),
                                      Config.Instance.getConfigStrVal(ConfigValue.AppName)),
                        getString(R.string.allow_push_notifications_text),
                        getString(R.string.allow_push_notifications_allow_button_text),
                        getString(R.string.allow_push_notifications_dont_allow_button_text));

                errorDlg.show();
            }
            else
            {
                RunOnce.NotificationsPrompt.setHasRun();
                checkBluetoothPrompt();
            }
        }
        else
        {
            checkBluetoothPrompt();     // Try to prompt for the bluetooth permission
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // permissions and grantResults are parallel arrays, so index i pairs a permission with its
        // result.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int grandResult = grantResults[i];
            if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                // A granted location permission may also trigger the contact permission request,
                // then hands off to GePermissions and stops processing further results.
                if (grandResult == PackageManager.PERMISSION_GRANTED) {
                    if (Config.Instance.getConfigBoolVal(ConfigValue.LemonMobileSupported)) {
                        PermissionHelper.Instance.onRequestContactPermission(MainActivity.this, contactPermission);
                    }
                    GePermissions();
                    return;
                } else {
                    // A denied location permission skips the geolocation setup and continues the
                    // chain at the push notification step.
                    requestPushNotificationPermissions();
                }
            }

            if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
                if (grandResult == PackageManager.PERMISSION_GRANTED) {
                    break;
                }
            }
        }

    }

    private void checkBluetoothPrompt() {

        // Shown at most once per app process, only when the Lemon SDK is in use and geolocation is
        // enabled; devices without a Bluetooth adapter get nothing.
        if (!CoreApplication.getInstance().hasBluetoothPromptBeenShown())
        {
            if ((CoreApplication.getInstance().usingLemonSDK() ) &&     // We're using Lemon SDK functionality that requires Bluetooth
                (GeoManager.Instance.isEnabled())                   )   // The user has approved location permissions
            {
                int counter = 0;

                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter != null) {
                    // With Bluetooth on, 4 is stored as 5 below, so the next check with Bluetooth
                    // off shows the prompt at once.
                    if (bluetoothAdapter.isEnabled()) {
                        counter = 4;
                    }
                    else {
                        counter = PreferencesManager.Instance.retrieveValue( Integer.class,
                                                                             "Settings",
                                                                             "BluetoothPromptCounter",
                                                                             5 );     // 5 will immediately show the prompt
                    }

                    // Example: after a prompt the counter is stored as 0; later checks with
                    // Bluetooth off store 1, 2, 3, 4 and 5, and the sixth reads 5 and prompts
                    // again.
                    boolean bShowPrompt = ( ( !bluetoothAdapter.isEnabled() )   &&
                                            ( counter == 5 )                        );       // Prompt right away first time

                    counter = (bShowPrompt) ? 0: counter + 1;

                    PreferencesManager.Instance.storeKeyValue( Integer.class, "Settings", "BluetoothPromptCounter", counter);

                    if (bShowPrompt) {
                        // Show bluetooth prompt
                        CoreApplication.getInstance().bluetoothPromptShown();       // Show the prompt one time while app is in memory
                        ErrorDialog errorDlg = new ErrorDialog(MainActivity.this, new ErrorDialog.ErrorDialogListener() {
                            @Override
                            public void onDismissed(ErrorDialog.ErrorDialogButton buttonClicked) {
                                if (buttonClicked == ErrorDialog.ErrorDialogButton.Positive)
                                {
                                    // Positive opens the system Bluetooth settings; a device
                                    // without that screen throws ActivityNotFoundException, which
                                    // is logged.
                                    Intent intentOpenBluetoothSettings = new Intent();
                                    intentOpenBluetoothSettings.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                                    try
                                    {
                                        MainActivity.this.startActivity(intentOpenBluetoothSettings);
                                    }
                                    catch (ActivityNotFoundException ex)
                                    {
                                        Logger.e("Error launching Bluetooth settings activity");
                                    }
                                }
                            }
                        } );

                        errorDlg.setValues( getString(R.string.bluetooth_off_title),
                                            getString(R.string.bluetooth_off_text),
                                            getString(R.string.bluetooth_off_turn_on_now),
                                            getString(R.string.bluetooth_off_cancel));
                        errorDlg.show();
                    }
                }
            }
        }
    }

    /**
     * Chooses the ad slot from the active tab's fragment ID; team and schedule list tabs leave the
     * current registration as it is, and unlisted IDs unregister.
     */
    private void registerForAds()
    {
        int fragmentID = mFragmentIDArr[mActiveTab];
        switch (fragmentID)
        {
            case TEAM_FRAGMENT:
            case SCHEDULE_LIST_FRAGMENT:
                break;

            case SCHEDULE_CALENDAR_FRAGMENT:
                registerForAds(AdDestination.Calendar, AdPosition.Bottom);
                break;

            case CUISINE_FRAGMENT:
                registerForAds(AdDestination.CuisineFeed, AdPosition.Bottom);
                break;

            case EVENT_SCHEDULE_FEED_FRAGMENT:
            case EVENT_FEED_LIST_FRAGMENT:
                registerForAds(AdDestination.EventScheduleFeed, AdPosition.Bottom);
                break;

            default:
                unregisterFromAds();
                break;
        }
    }

    private void recordViewAnalytics()
    {
        // Logs a VIEW_TAB event with the tab name as suffix, e.g. a title of "Live Scores" becomes
        // "_LIVE_SCORES" when no analytics array is loaded.
        if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported))
        {
            // We don't always have a value in the array for events. If so, use the fragment title.
            String tempStr = ( (mAnalyticsArr != null) && (mAnalyticsArr.length != 0) ) ?   mAnalyticsArr[mActiveTab] :
                                                                                            mFragmentTitleArr[mActiveTab].toUpperCase();
            // Only spaces are replaced; names taken from the analytics array keep their own case.
            tempStr = tempStr.replace(' ', '_');

            AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_TAB, "_" + tempStr);
        }
    }

    /**
     * Set of locked fragment IDs, filled from mTabBarLocked in onCreate.
     */
    private Map<Integer, Boolean> mHashLocked;
    /**
     * Set of tab indices that need sign-in, filled from mAuthorizationTabs in onCreate.
     */
    private Map<Integer, Boolean> mAuthorizationTabMap;

    private boolean launchTabNeedsLogin(int fragmentID)
    {
        // Signed-in users, or a config without authorization tabs, never need login for a launch
        // target.
        if (mAuthorizationTabs == null || LoginState.LoggedIn == AuthManager.Instance.getLoginState())
            return false;
        for (int tab : mAuthorizationTabs)
        {
            // Example: entries {3}, mFragmentIDArr[3] equal to the URI's ID and a signed-out user
            // give true, so onCreate opens tab 0 instead.
            if (tab >= 0 && tab < mFragmentIDArr.length && mFragmentIDArr[tab] == fragmentID)
                return true;
        }
        return false;
    }

    private Fragment getFragmentFromLaunchUri(IntentUri intentUri)
    {
        // Parses the URI name again and builds a fragment with the tab bar height; unknown names
        // yield null.
        int fragmentID = getFragmentIDLaunchUri(intentUri);

        return getFragmentFromID(fragmentID, mTabbar.getHeight());
    }

    // Maps the part of the launch URI after "//" to a fragment ID, -1 when unknown
    private int getFragmentIDLaunchUri(IntentUri intentUri)
    {
        String fragID = intentUri.toString().toLowerCase().split("//")[1];
        int fragmentID = UNKNOWN_FRAGMENT;

        // "home" maps to the news feed; names with extra path parts, such as "schedule/x", match
        // nothing and stay unknown.
        if (!fragID.equalsIgnoreCase("home"))
        {
            if (fragID.equalsIgnoreCase("team"))
            {
                fragmentID = TEAM_FRAGMENT;
            }
            else if (fragID.equalsIgnoreCase("cuisine"))
            {
                fragmentID = CUISINE_FRAGMENT;
            }
            else if (fragID.equalsIgnoreCase("shedulelisthockey") ||  fragID.equalsIgnoreCase("schedule"))
            {
                fragmentID = SCHEDULE_LIST_FRAGMENT;
            }
            else if (fragID.equalsIgnoreCase("schedulelistcuisine"))
            {
                fragmentID = EVENT_SCHEDULE_FEED_FRAGMENT;
            }
            else if (fragID.equalsIgnoreCase("schedulelistfashion"))
            {
                fragmentID = SCHEDULE_FEED_LIST_FRAGMENT;
            }
            else if (fragID.equalsIgnoreCase("eventfeedlist"))
            {
                fragmentID = EVENT_FEED_LIST_FRAGMENT;
            }
            else if (fragID.equalsIgnoreCase("myshows"))
            {
                fragmentID = MY_SHOWS_LIST_FRAGMENT;
            }
            else if (fragID.equalsIgnoreCase("myplanner"))
            {
                fragmentID = MY_PLANNER_LIST_FRAGMENT;
            }
            else if (fragID.equalsIgnoreCase("myplannerwinter"))
            {
                fragmentID = MY_PLANNER_LIST_FRAGMENT_WINTER;
            }
            else if (fragID.equalsIgnoreCase("calendar"))
            {
                fragmentID = SCHEDULE_CALENDAR_FRAGMENT;
            }
            else if (fragID.equalsIgnoreCase("interact") || (fragID.equalsIgnoreCase("social")))
            {
                fragmentID = INTERACT_FRAGMENT;
            }
            else if (fragID.equalsIgnoreCase("tab_webview_2"))
            {
                fragmentID = WEB_VIEW_2_FRAGMENT;
            }
            else if (fragID.equalsIgnoreCase("tab_webview"))
            {
                fragmentID = WEB_VIEW_FRAGMENT;
            }
            else if (fragID.equalsIgnoreCase("exhibitors"))
            {
                fragmentID = EXHIBITORS_FRAGMENT;
            }
            else if (fragID.equalsIgnoreCase("tab_map"))
            {
                fragmentID = GOOGLE_MAP_FRAGMENT;
            }
            else if (fragID.equalsIgnoreCase("launch_app"))
            {
                fragmentID = APP_LAUNCH;
            }
            else if (fragID.equalsIgnoreCase("map_ww")){
                fragmentID = MAP_PLANNER_WW;
            } else if (fragID.equalsIgnoreCase("dover_feed_list")){
                fragmentID = DOVER_NEWS_FEED_FRAGMENT;
            }
        }
        else
        {
            fragmentID = NEWS_FEED_FRAGMENT;
        }
        return fragmentID;
    }

    /**
     * Same mapping as the two-argument overload but reads the tab bar height itself; it has no
     * planner cases other than the winter one and sets no map location.
     */
    private Fragment getFragmentFromID(int fragmentID)
    {
        Fragment frag = null;
        switch(fragmentID)
        {
            case NEWS_FEED_FRAGMENT:
                frag = new NewsFeedFragment();
                break;

            case SCHEDULE_LIST_FRAGMENT:
                frag = new ScheduleListFragment();
                break;
            case SCHEDULE_FEED_LIST_FRAGMENT:
                frag = new ScheduleFeedListFragment(mTabbar.getHeight());
                break;
            case CUISINE_FRAGMENT:
                frag = new CuisineFragment(mTabbar.getHeight());
                break;

            case EVENT_SCHEDULE_FEED_FRAGMENT:
                EventScheduleFeedFragment eventFrag = new EventScheduleFeedFragment();

                frag = eventFrag;
                Intent i = this.getIntent();
                if (i != null && i.getExtras() != null)
                    eventFrag.setArguments(i.getExtras());
                break;
            case EVENT_FEED_LIST_FRAGMENT:
                EventFeedListFragment event = new EventFeedListFragment();

                frag = event;
                i = this.getIntent();
                if (i != null && i.getExtras() != null)
                    event.setArguments(i.getExtras());
                break;

            case MY_PLANNER_LIST_FRAGMENT_WINTER:
                frag = new MyPlannerFragmentWinter();
                break;


            case WEB_VIEW_FRAGMENT:
            case WEB_VIEW_2_FRAGMENT:
                WebViewFragment wv = new WebViewFragment();
                // As in the other overload, the value 11 selects the first web view URL and any
                // other ID the second.
                String url = getResources().getString(fragmentID == 11 ?
                        R.string.web_view_tab_url : R.string.web_view_2_tab_url);
                if(!TextUtils.isEmpty(url))
                {
                    wv.setUrl(url);
                    boolean WEBFORK = false;
                    if (getIntent().hasExtra("WEBFORK")) WEBFORK = getIntent().getBooleanExtra("WEBFORK", false);
                    if (!WEBFORK) wv.forkOnUrlOverride();
                }
                frag = wv;
                break;

            case GOOGLE_MAP_FRAGMENT:
                GoogleMapFragment gm = new GoogleMapFragment();
                String lat = getResources().getString(R.string.map_tab_lat);
                String lng = getResources().getString(R.string.map_tab_lng);
                if(!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng))
                {
                }
                frag = gm;
                break;

            case INTERACT_FRAGMENT:
                frag = new SocialFeedFragment();
                break;

            case EXHIBITORS_FRAGMENT:
                frag = new ExhibitorFeedFragment();
                break;

            case MAP_PLANNER_WW:
                frag = new GoogleMapFragmentww();
                break;

            case DOVER_NEWS_FEED_FRAGMENT:
                frag = new DoverNewsFeedFragment();
                break;

            default :
                break;
        }
        return frag;
    }



    /**
     * Returns the first position holding the ID; an ID that is absent also returns 0, the same as
     * a match at tab 0.
     */
    private int getTabIndexFromFragmentID(int id)
    {
        int tabIndex = 0;

        for (int i = 0; i < mFragmentIDArr.length; i++)
        {
            if (mFragmentIDArr[i] == id)
            {
                tabIndex = i;
                break;
            }
        }
        return tabIndex;
    }

    /**
     * The live scorecard shows on every fragment ID not listed here, for example the news feed,
     * the social feed and the second web view.
     */
    private boolean showLiveScoreForFragment(int fragmentID)
    {
        boolean addForScorecard = false;

        switch (fragmentID)
        {
            case TEAM_FRAGMENT:
            case SCHEDULE_LIST_FRAGMENT:
            case SCHEDULE_CALENDAR_FRAGMENT:
            case CUISINE_FRAGMENT:
            case EVENT_SCHEDULE_FEED_FRAGMENT:
            case WEB_VIEW_FRAGMENT:
            case GOOGLE_MAP_FRAGMENT:
            case SCHEDULE_FEED_LIST_FRAGMENT:
            case MY_SHOWS_LIST_FRAGMENT:
            case EXHIBITORS_FRAGMENT:
            case EVENT_FEED_LIST_FRAGMENT:
            case MY_PLANNER_LIST_FRAGMENT:
            case MY_PLANNER_LIST_FRAGMENT_WINTER:
            case MAP_PLANNER_WW:
                break;
            default:
                addForScorecard = true;
                break;
        }

        return addForScorecard;
    }

    @Override
    public void showTabbar()
    {
        // Guarded because the root view and empty content callbacks can arrive while no tab bar
        // was found.
        if (mTabbar!=null)
            mTabbar.show();
    }

    /**
     * Receiver that resizes the bottom banner container when a local broadcast reports whether a
     * banner ad is shown.
     */
    BroadcastReceiver mAdsReceiver;

    /**
     * Creates the receiver and registers it with the app-wide LocalBroadcastManager, so only
     * broadcasts sent within this process reach it.
     */
    private void registerAdsReceivers()
    {
        mAdsReceiver = new BroadcastReceiver()
        {

            @Override
            public void onReceive(Context context, Intent intent)
            {
                String tempAction = intent.getAction();

                // The yes action applies the params anchored above the banner; the no action
                // applies the params without that rule; other actions are ignored.
                if ("com.symenix.android.core.adsReceivers.YesBannerADS".equals(tempAction))
                {
                    BottomBannerFragContainer.setLayoutParams(mParmsAdd);
                }
                else if ("com.symenix.android.core.adsReceivers.NoBannerADS".equals(tempAction))
                {
                    BottomBannerFragContainer.setLayoutParams(mParmsRemove);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.symenix.android.core.adsReceivers.YesBannerADS");
        filter.addAction("com.symenix.android.core.adsReceivers.NoBannerADS");
        // Registered through the application context, so the registration is not tied to this
        // activity's own context.
        LocalBroadcastManager.getInstance(CoreApplication.getInstance().getApplicationContext())
                .registerReceiver(mAdsReceiver, filter);
    }

}
