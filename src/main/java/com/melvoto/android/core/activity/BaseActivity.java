/*
 * Base activity that every screen of the app extends to get shared start-up, styling, ad,
 * broadcast and sign-in behaviour. onCreate re-initializes the application if needed, applies bar
 * colours and title from intent extras, creates the native ad helper when config allows, loads the
 * last stored game event id and adds a headless game-state fragment. A local broadcast receiver is
 * live only between onResume and onPause. It sends forced-auth broadcasts to the sign-in landing
 * page and turns new game events into persisted event ids and full-screen ad requests. LoginTask
 * prepares or clears the user off the main thread, then starts the next screen or the landing
 * page. Subclasses tune this through the supportAds, allowTitleChange and monitorLiveScorecard
 * hooks.
 */
package com.melvoto.android.core.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.util.IntentUri;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.R;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.bll.ActivityAdHelper;
import com.melvoto.android.core.bll.AnalyticsManager;
import com.melvoto.android.core.bll.AuthManager;
import com.melvoto.android.core.interfaces.LoginState;
import com.melvoto.android.core.bll.GameStateManager;
import com.melvoto.android.core.bll.StatsManager;
import com.melvoto.android.core.bll.UserManager;
import com.melvoto.android.core.db.PreferencesManager;
import com.melvoto.android.core.fragment.GameStateBgFragment;
import com.melvoto.android.core.fragment.StatsBaseFragment;
import com.melvoto.android.core.interfaces.AdDestination;
import com.melvoto.android.core.interfaces.AdPosition;
import com.melvoto.android.core.interfaces.AdType;
import com.melvoto.android.core.interfaces.AppEvent;

/**
 * This is the base activity class that derived activities must inherit from. The base
 * activity provides some common functionality needed by all activities.
 */
public abstract class BaseActivity extends ActionBarActivity {

    /**
     * Distinct public integer codes running from 1 to 22, with UNKNOWN_FRAGMENT as the -1 value
     * outside that range.
     */
    public static final int NEWS_FEED_FRAGMENT   = 1;
    public static final int TEAM_FRAGMENT        = 2;
    public static final int SCHEDULE_LIST_FRAGMENT= 3;
    public static final int SCHEDULE_CALENDAR_FRAGMENT = 4;
    public static final int INTERACT_FRAGMENT= 5;
    public static final int CUISINE_FRAGMENT= 6;
    public static final int EVENT_SCHEDULE_FEED_FRAGMENT = 7;
    public static final int RESTAURANT_FEED_FRAGMENT= 8;
    public static final int CHEF_FEED_FRAGMENT= 9;
    public static final int RECIPE_FEED_FRAGMENT= 10;
    public static final int WEB_VIEW_FRAGMENT = 11;
    public static final int GOOGLE_MAP_FRAGMENT = 12;
    public static final int WEB_VIEW_2_FRAGMENT = 13;
    public static final int SCHEDULE_FEED_LIST_FRAGMENT = 14;
    public static final int MY_SHOWS_LIST_FRAGMENT = 15;
    public static final int APP_LAUNCH = 16;
    public static final int EXHIBITORS_FRAGMENT = 17;
    public static final int EVENT_FEED_LIST_FRAGMENT = 18;
    public static final int MY_PLANNER_LIST_FRAGMENT = 19;
    public static final int MY_PLANNER_LIST_FRAGMENT_WINTER = 20;
    public static final int MAP_PLANNER_WW = 21;
    public static final int DOVER_NEWS_FEED_FRAGMENT = 22;
    public static final int UNKNOWN_FRAGMENT     = -1;
    /**
     * Intent extra keys. EXTRA_NEXT_INTENT holds a Parcelable Intent to open after sign-in;
     * navigateToLandingPage writes it, and the receiver and LoginTask read it. The two colour keys
     * hold strings that onCreate passes to Color.parseColor.
     */
    public static final String EXTRA_DATA  = "data";
    public static final String EXTRA_DATA2  = "data2";
    public static final String EXTRA_DATA3  = "data3";
    public static final String EXTRA_DATA4  = "data4";
    public static final String EXTRA_TITLE  = "TITLE";
    public static final String EXTRA_WEBLINK  = "WEBLINK";
    public static final String EXTRA_WEBDATA  = "WEBDATA";
    public static final String EXTRA_WEBFORK  = "WEBFORK";
    public static final String EXTRA_PARENT_ACTIVITY = "parentactivity";
    public static final String EXTRA_NEXT_INTENT = "nextintent";
    public static final String EXTRA_ACTION_BAR_BG_COLOR = "abBgColor";
    public static final String EXTRA_STATUS_BAR_BG_COLOR = "sbBgColor";
    public static final String EXTRA_IS_FEED_GALLERY_CONTENT = "isFeedGalleryContent";
    public static final String EXTRA_PARCEL = "parceldata";
    public static final String EXTRA_IS_FEATURE = "isafeatureitem";
    /**
     * Created in onCreate, registered in every onResume and unregistered in every onPause, so
     * broadcasts only reach a resumed activity.
     */
    protected BaseActivityReceiver mReceiver;

    // Native ads
    ActivityAdHelper mNativeAdHelper;

    // Shared Prefs
    private final static String PREF_KEY_LAST_GAME_EVENT_ID = "last_game_event_id";
    /**
     * Fixed file and key names, so every instance of every subclass reads and writes the same
     * stored last event id through PreferencesManager.
     */
    private final static String mPrefFile = "Settings";

    /**
     * mIntentUri wraps the latest intent and is replaced in onNewIntent. mLastEventId caches the
     * stored event id and is null when none has been saved.
     */
    private IntentUri mIntentUri;
    private String mLastEventId;

    //------------------------------------------------------------------------
    public void onAdClick(View view) {
        // Public and View-taking, which fits a layout android:onClick handler. It does nothing
        // when the ad helper was never created.
        if(mNativeAdHelper != null) {
            mNativeAdHelper.onAdBannerClick();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored process can recreate this activity before the application has initialized, so
        // initialization is retried once here.
        if (!CoreApplication.getInstance().isInitialized()) {
            // The system may restore the application and restart the activity without the
            // application having been initialized, so re-initialize it here.
            CoreApplication.getInstance().initialize();

            // Recheck to see if re-initialization succeeded,
            if (!CoreApplication.getInstance().isInitialized()) {
                // Well this is not good, just display an error prompt and exit the activity.
                Toast toast = Toast.makeText(this, CoreApplication.getInstance().getInitError(), Toast.LENGTH_LONG);
                toast.show();

                // And exiting the entry activity
                this.finish();
            }
        }

        // Must exist before onResume registers it with LocalBroadcastManager.
        mReceiver = new BaseActivityReceiver();

        if(Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
            AnalyticsManager.Instance.activityCreated(this);
        }

        // Colour extras go through setActionBarColor and setStatusBarColor, which log and skip
        // unparsable strings instead of throwing.
        Intent intent = getIntent();
        if(intent != null) {
            if(intent.hasExtra(EXTRA_ACTION_BAR_BG_COLOR))
                setActionBarColor(intent.getStringExtra(EXTRA_ACTION_BAR_BG_COLOR));
            if(intent.hasExtra(EXTRA_STATUS_BAR_BG_COLOR))
                setStatusBarColor(intent.getStringExtra(EXTRA_STATUS_BAR_BG_COLOR));
            // Subclasses that manage their own title return false from allowTitleChange so
            // EXTRA_TITLE is ignored.
            if(allowTitleChange() && intent.hasExtra(EXTRA_TITLE)) {
                setTitle(intent.getStringExtra(BaseActivity.EXTRA_TITLE));
            }
        }

        mIntentUri = new IntentUri(getIntent());

        // mNativeAdHelper stays null when either check fails, and every ad method below checks for
        // null before use.
        if(Config.Instance.getConfigBoolVal(ConfigValue.NativeAdsSupported) && supportAds()) {
            mNativeAdHelper = new ActivityAdHelper(this);
        }

        // Loaded here because the receiver compares incoming ids against mLastEventId, and it
        // cannot receive anything before onResume.
        loadLastEventId();

        // The tag lookup stops a second GameStateBgFragment being added when the fragment manager
        // restores the first after recreation. The fragment has no view and gets the live game id
        // as its "gameId" argument.
        if(supportLiveScorecard() && monitorLiveScorecard()
                && getSupportFragmentManager().findFragmentByTag("GameStateBgFragment") == null) {
            // Listen to game state updates
            Fragment fragment = new GameStateBgFragment();
            Bundle bundle = new Bundle();
            bundle.putString("gameId", GameStateManager.Instance.GetLiveGameId());
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(fragment, "GameStateBgFragment").commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only the IntentUri follows the new intent. getIntent() still returns the original, which
        // onCreate's extras and LoginTask read, unless a subclass calls setIntent.
        mIntentUri = new IntentUri(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Pairs with activityStopped in onStop, and both sit behind the same config flag.
        if(Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
            AnalyticsManager.Instance.activityStarted(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if(Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
            AnalyticsManager.Instance.activityStopped(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registering here and unregistering in onPause keeps registrations balanced across
        // repeated resume and pause cycles.
        registerReceivers();

        if(Config.Instance.getConfigBoolVal(ConfigValue.NativeAdsSupported) && supportAds()) {
            if(mNativeAdHelper != null) {
                // Only full-screen ads are requested on resume. Placement-specific ads go through
                // registerForAds(destination, position).
                AdType[] adTypes = { AdType.FullScreen };
                mNativeAdHelper.registerForAds(adTypes);
            }
        }

    }

    @Override
    protected void onPause() {
        // Unregisters before super.onPause so no broadcast is handled while the activity is
        // pausing.
        unregisterReceivers();

        if(Config.Instance.getConfigBoolVal(ConfigValue.NativeAdsSupported) && supportAds())
        {
            if(mNativeAdHelper != null)
                mNativeAdHelper.unregisterFromAds();
        }

        super.onPause();
    }

    //------------------------------------------------------------------------
    // Able to get score for live game
    protected boolean supportLiveScorecard() {
        // True only when live scorecards are not disabled in config and the stats source is not
        // None. onCreate also needs monitorLiveScorecard before adding the game-state fragment.
        return ((!Config.Instance.getConfigBoolVal(ConfigValue.DisableLiveScorecard)) && (StatsManager.Instance.getStatsSource() != StatsBaseFragment.StatsSource.None));
    }

    /**
     * Hook for subclasses that can show live scores but should not start the background game-state
     * fragment.
     */
    protected boolean monitorLiveScorecard() {
        return true;
    }

    //------------------------------------------------------------------------
    protected void setContentViewWithNavigationMenu(int layoutResId) {
        // Wraps the screen in the navigation menu layout. The ViewStub with id stubactivitybody in
        // left_navigation_menu is replaced by layoutResId's content.
        setContentView(R.layout.left_navigation_menu);
        ViewStub stub = (ViewStub) findViewById(R.id.stubactivitybody);
        stub.setLayoutResource(layoutResId);
        stub.inflate();
    }

    //------------------------------------------------------------------------
    protected void setContentViewWithUp(int layoutResId) {
        // Assumes the theme provides a support action bar, since getSupportActionBar() is used
        // without a null check.
        setContentView(layoutResId);
        // Enable and set "up" button on actionbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    //------------------------------------------------------------------------
    protected void setActionBarColor(String actionBarBgColor) {
        // Extract color params
        try {
            // Color.parseColor accepts strings such as "#FF0000" or "#80FF0000" and throws
            // IllegalArgumentException otherwise. The catch logs that failure and leaves the bar
            // unchanged.
            int actionBarColor = Color.parseColor(actionBarBgColor);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(actionBarColor));
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    //------------------------------------------------------------------------
    protected void setStatusBarColor(String statusBarColor)
    {
        // Extract color params
        try {
            // Window.setStatusBarColor exists from API 21, so older devices keep their default
            // bar. The colour only shows once translucency is cleared and system bar backgrounds
            // are drawn.
            if (Build.VERSION.SDK_INT >= 21) {
                int statusBarcolor = Color.parseColor(statusBarColor);
                Window window = this.getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(statusBarcolor);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    //------------------------------------------------------------------------
    protected boolean allowTitleChange()
    {
        return true;
    }

    //------------------------------------------------------------------------
    private void registerReceivers() {
        // Listens for the forced-auth action plus the five game events. LocalBroadcastManager
        // delivers only broadcasts sent within this process.
        IntentFilter filter;

        // Register receiver.
        filter = new IntentFilter();
        filter.addAction(AuthManager.ACTION_FORCE_AUTH);
        filter.addAction(AppEvent.GAME_START);
        filter.addAction(AppEvent.GAME_END);
        filter.addAction(AppEvent.PERIOD_START);
        filter.addAction(AppEvent.PERIOD_END);
        filter.addAction(AppEvent.SCORE_CHANGE);
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }

    //------------------------------------------------------------------------
    protected void unregisterReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    //------------------------------------------------------------------------
    protected void handleUserLogin() {
        // login=true makes the task prepare the user and then open the redirect target in
        // onPostExecute.
        LoginTask loginTask;

        loginTask = new LoginTask(this, true);
        loginTask.execute();
    }

    //------------------------------------------------------------------------
    public void handleUserLogout() {
        LoginTask loginTask;

        // login=false makes the task clear the user and then open the landing page.
        loginTask = new LoginTask(this, false);
        loginTask.execute();
    }

    //------------------------------------------------------------------------
    protected void navigateToLandingPage() {
        // Opens the landing page with no follow-up intent.
        navigateToLandingPage(null);
    }

    //------------------------------------------------------------------------
    protected void navigateToLandingPage(Intent nextIntent) {
        // Launch the landing page.
        Intent intent = new Intent(this, SignInLandingActivity.class);

        // Clear activity stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // NEW_TASK with CLEAR_TASK empties the task so the landing page becomes its root. finish()
        // then also ends this activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (nextIntent != null) {
            // Carried along so that a LoginTask run from the launched activity can read it from
            // getIntent() as its redirect target.
            intent.putExtra(EXTRA_NEXT_INTENT, nextIntent);
        }

        startActivity(intent);
        finish();
    }

    //------------------------------------------------------------------------
    protected boolean supportAds() {
        return true;
    }

    //------------------------------------------------------------------------
    protected void registerForAds(AdDestination destination, AdPosition position) {
        // Checks only the config flag, not supportAds. When supportAds is false the helper is null
        // and the call does nothing.
        if(Config.Instance.getConfigBoolVal(ConfigValue.NativeAdsSupported)) {
            if(mNativeAdHelper != null) {
                mNativeAdHelper.registerForAds(destination, position);
            }
        }
    }

    //------------------------------------------------------------------------
    protected void unregisterFromAds() {
        if(Config.Instance.getConfigBoolVal(ConfigValue.NativeAdsSupported)) {
            if(mNativeAdHelper != null) {
                mNativeAdHelper.unregisterFromAds();
            }
        }
    }

    //------------------------------------------------------------------------
    protected void onAppEvent(String eventType, String eventId) {
        // Default reaction to a new game event, reached only from the receiver. eventType is the
        // label from getAppEventFromIntentAction.
        if(Config.Instance.getConfigBoolVal(ConfigValue.NativeAdsSupported)) {
            if(mNativeAdHelper != null) {
                mNativeAdHelper.scheduleFullScreenAd(eventType, eventId);
            }
        }
    }

    //------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Bubble down option selection.
        Fragment fragment;

        // With a left navigation menu fragment present, the item is forwarded to it and super
        // still runs. Without one, the home button navigates up.
        fragment = getSupportFragmentManager().findFragmentById(R.id.leftnavemenu);
        if (fragment != null) {
            fragment.onOptionsItemSelected(item);
        } else {
            switch (item.getItemId()) {
                case android.R.id.home:
                    // navigateUpFromSameTask goes to the parent activity declared for this
                    // activity in the manifest.
                    NavUtils.navigateUpFromSameTask(this);
                    return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    public IntentUri getIntentUri() {
        return mIntentUri;
    }

    /**
     * Maps an action to an event label, ignoring case. For example, an action equal to
     * AppEvent.GAME_END gives "GameEnd", and unmatched actions give null. action must be non-null
     * because compareToIgnoreCase is called with it as the argument.
     */
    private String getAppEventFromIntentAction(String action) {
        String appEvent;

        if (AppEvent.GAME_START.compareToIgnoreCase(action) == 0) {
            appEvent = "GameStart";
        } else if (AppEvent.GAME_END.compareToIgnoreCase(action) == 0) {
            appEvent = "GameEnd";
        } else if (AppEvent.PERIOD_START.compareToIgnoreCase(action) == 0) {
            appEvent = "PeriodStart";
        } else if (AppEvent.PERIOD_END.compareToIgnoreCase(action) == 0) {
            appEvent = "PeriodEnd";
        } else if (AppEvent.SCORE_CHANGE.compareToIgnoreCase(action) == 0) {
            appEvent = "ScoreChange";
        } else {
            appEvent = null;
        }

        return(appEvent);
    }

    private void loadLastEventId()
    {
        // Falls back to null when no id has been stored yet.
        mLastEventId = PreferencesManager.Instance.retrieveValue(String.class, mPrefFile, PREF_KEY_LAST_GAME_EVENT_ID, null);
    }

    private void saveEvent(String eventId)
    {
        // Writes only when the value changes, comparing case-sensitively. With "A" stored, saving
        // "A" writes nothing while "B" writes "B". Saving null over a stored id writes null, and
        // null over null writes nothing.
        boolean storeNeeded = true;

        if(eventId == null) {
            if(mLastEventId == null) {
                storeNeeded = false;
            }
        }
        else if((mLastEventId != null) && (eventId.compareTo(mLastEventId) == 0)) {
            storeNeeded = false;
        }

        if(storeNeeded)
        {
            mLastEventId = eventId;
            PreferencesManager.Instance.storeKeyValue(String.class, mPrefFile, PREF_KEY_LAST_GAME_EVENT_ID, mLastEventId);
        }
    }

    //------------------------------------------------------------------------
    private class BaseActivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // nextIntent may be null, in which case the landing page opens without a follow-up
            // intent.
            if (AuthManager.ACTION_FORCE_AUTH.equals(action)) {
                Intent nextIntent;

                nextIntent = intent.getParcelableExtra(EXTRA_NEXT_INTENT);
                navigateToLandingPage(nextIntent);
            }
            else if(AppEvent.GAME_START.equalsIgnoreCase(action)
                       || AppEvent.GAME_END.equalsIgnoreCase(action)
                       || AppEvent.PERIOD_START.equalsIgnoreCase(action)
                       || AppEvent.PERIOD_END.equalsIgnoreCase(action)
                       || AppEvent.SCORE_CHANGE.equalsIgnoreCase(action)) {
                // Events without an "EventID" extra are ignored. An id equal to the stored one,
                // ignoring case, is skipped, so one event triggers onAppEvent at most once, even
                // across restarts, because the id is persisted.
                String eventId = intent.getStringExtra("EventID");
                if(eventId != null) {
                    if((mLastEventId == null) || (mLastEventId.compareToIgnoreCase(eventId) != 0)) {
                        // Saved before onAppEvent so mLastEventId already holds this id while the
                        // ad is scheduled.
                        saveEvent(eventId);
                        onAppEvent(getAppEventFromIntentAction(action), eventId);
                    }
                }
            }
        }
    }

    //------------------------------------------------------------------------
    public class LoginTask extends AsyncTask<Void, Void, Intent> {
        /**
         * Non-static inner class that relies on the outer activity's getIntent, startActivity,
         * finish and getPackageManager.
         */
        Context mContext;
        boolean mLogin;

        public LoginTask(Context context, boolean login) {
            mContext = context;
            mLogin = login;
        }

        @Override
        protected Intent doInBackground(Void... params) {
            Intent intent;
            String anonUserId;

            intent = null;

            // AsyncTask runs on pooled threads, so this name stays on the thread after the task
            // ends.
            Thread.currentThread().setName("BaseActivityLoginAsyncTask");

            if (mLogin) {
                // Prepare user.
                UserManager.Instance.initUser();

                // A non-empty anonymous id means data gathered before sign-in is transferred to
                // the signed-in user.
                anonUserId = AuthManager.Instance.getAnonymousUserId();
                if (!TextUtils.isEmpty(anonUserId)) {
                    UserManager.Instance.transferUsersData(anonUserId);
                }

                // Do redirection.
                if (getIntent() != null) {
                    // The redirect target comes from this activity's launching intent, as placed
                    // there by navigateToLandingPage.
                    intent = getIntent().getParcelableExtra(EXTRA_NEXT_INTENT);
                }

                // Falls back to the main activity when there is no target, it fails
                // qualifyNextIntent, or it does not resolve to an exported activity. For example,
                // a "myprofile" target while logged out opens the main activity.
                if ((intent == null) || !qualifyNextIntent(intent) || !resolvesToExportedActivity(intent)) {
                    // Nothing handled, will navigate to default activity.
                    intent = new Intent(mContext, CoreApplication.getInstance().getMainActivity());
                }

                // The next intent must not carry URI permission grants.
                intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));

                // Make sure that we clean up all activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Together with the URI grant flags cleared just above, these flags start the
                // target in a fresh, cleared task so no earlier screen stays behind it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else {
                // Logout returns a null intent, which onPostExecute ignores in this branch.
                UserManager.Instance.clearUser();
            }

            return (intent);
        }

        @Override
        protected void onPostExecute(Intent intent) {
            if (mLogin) {
                try {
                    // Runs on the main thread. If no activity handles the intent, the main
                    // activity opens instead, and this activity finishes either way.
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    Logger.w("The intent (" + intent.toString() + ") could not be " +
                            "handled by any activity.");
                    startActivity(new Intent(mContext, CoreApplication.getInstance().getMainActivity()));
                }

                // Launch the activity and finish this activity.
                finish();
            } else {
                // The landing page clears the task and finishes this activity.
                navigateToLandingPage();
            }
        }

        private boolean resolvesToExportedActivity(Intent intent) {
            // resolveActivity returns null when nothing matches. Requiring exported means a target
            // pointing at any non-exported activity, this app's own included, falls back to the
            // main activity.
            ResolveInfo info = getPackageManager().resolveActivity(intent, 0);
            return (info != null) && (info.activityInfo != null) && info.activityInfo.exported;
        }

        private boolean qualifyNextIntent(Intent intent) {
            boolean qualified;
            String host;
            IntentUri intentUri;

            // A next intent with the 'myprofile' host only qualifies when logged in.
            qualified = true;
            // A target with no host always qualifies. The host match ignores case, so "MyProfile"
            // is treated like "myprofile" and qualifies only in the LoggedIn state.
            intentUri = new IntentUri(intent);
            host = intentUri.getHost();
            if (host != null) {
                if ("myprofile".compareToIgnoreCase(host) == 0) {
                    if (AuthManager.Instance.getLoginState() == LoginState.LoggedIn) {
                        // It qualifies.
                        qualified = true;
                    } else {
                        // It does not qualify.
                        qualified = false;
                    }
                }
            }

            return (qualified);
        }
    }
}
