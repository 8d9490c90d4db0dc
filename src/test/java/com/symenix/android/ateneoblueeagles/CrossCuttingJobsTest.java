/*
 * Runs the app from launch and checks work that cuts across screens: in-feed, banner and
 * full-screen ads with the view, click and close reports the server records, analytics events sent
 * to the configured tracker, and push permission, topic tags, delivery and opening. Ad outcomes
 * are read back from the server's ad-report listing, analytics from the event lists the SDK
 * classes expose, and push from UAirship's PushManager and Robolectric's notification shadow.
 * Helpers at the end find drawer rows, feed rows and setting switches by walking view trees.
 * answerLocationThenPush resets the run-once prompts so that each push test starts like a fresh
 * install, since the tests share process-wide singletons and one server.
 */
package com.symenix.android.ateneoblueeagles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.util.SparseArray;

import androidx.test.platform.app.InstrumentationRegistry;

import com.flurry.android.FlurryAgent;
import com.melvoto.android.core.R;
import com.melvoto.android.core.activity.AdFullScreenDialog;
import com.melvoto.android.core.bll.AnalyticsManager;
import com.melvoto.android.core.bll.RunOnce;
import com.melvoto.android.core.fragment.NavigationMenuFragment;
import com.melvoto.android.core.ui.NavMenuItem;
import com.segment.android.Analytics;
import com.symenix.android.base.config.Config;
import com.urbanairship.UAirship;
import com.urbanairship.push.BaseIntentReceiver;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushMessage;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Ads, analytics and push, run from the app's start against the stand-in server and SDK stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CrossCuttingJobsTest
{
    @Test
    public void adsShowInFeedAndAsBannerAndTheirViewsClicksAndClosesAreReported() throws Exception
    {
        Activity main = AppHost.launch();
        // in feed: the server's InFeed ad at the configured first position (FeedAdStartPos 3)
        ListView feed = feedList(main);
        // row() lays the list out before reading position 3, so the ad row exists as a view;
        // feedList only returns a list with more than 3 rows.
        View adRow = row(feed, 3);
        // the list comes to rest with the ad on screen (the system's scroll-state callback)
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments())
        {
            // Only fragments that are scroll listeners are called; 0 is the platform's idle scroll
            // state.
            if (f instanceof AbsListView.OnScrollListener)
            {
                ((AbsListView.OnScrollListener) f).onScrollStateChanged(feed, 0);
            }
        }
        // 3.5 s keeps the ad in view past the 3 s that the later view report depends on.
        AppHost.idle(3500);
        // The click carries the list's own item id for position 3, as a real tap would.
        feed.performItemClick(adRow, 3, feed.getItemIdAtPosition(3));
        // the system pauses the main screen under the ad's page
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        // The ad's page opens as WebViewActivity, with the ad link in its WEBLINK extra.
        Activity web = AppHost.follow(main, 5000);
        assertEquals("WebViewActivity", web.getClass().getSimpleName());
        assertTrue(web.getIntent().getStringExtra("WEBLINK"), web.getIntent().getStringExtra("WEBLINK").endsWith("/promo/jerseys"));
        // The test expects action 1 after a click, 2 after a view and 3 after a close; reports()
        // drops spaces, so these fragments match without whitespace.
        assertTrue(reports(), reports().contains("\"adId\":402,\"action\":1"));
        // seen for more than 3 s, then left: its view and close are reported
        assertTrue(reports(), reports().contains("\"adId\":402,\"action\":2"));
        assertTrue(reports(), reports().contains("\"adId\":402,\"action\":3"));

        // banner: the Standings screen shows the server's banner for "Standings"; a tap opens its page
        Activity standings = menu(main, "Standings");
        // The banner image must exist on the Standings layout; the idle then lets its view report
        // reach the server.
        View banner = standings.findViewById(R.id.adBannerImage);
        assertNotNull(banner);
        AppHost.idle(1000);
        assertTrue(reports(), reports().contains("\"adId\":401,\"action\":2"));
        banner.performClick();
        web = AppHost.follow(standings, 5000);
        assertTrue(web.getIntent().getStringExtra("WEBLINK"), web.getIntent().getStringExtra("WEBLINK").endsWith("/promo/season-tickets"));
        assertTrue(reports(), reports().contains("\"adId\":401,\"action\":1"));

        // analytics: screen views and events went to Flurry, events with properties to the Google Analytics tracker
        assertTrue(FlurryAgent.getEvents().toString(), FlurryAgent.getEvents().toString().contains("VIEW_TAB_NEWS"));
        assertTrue(FlurryAgent.getEvents().toString(), FlurryAgent.getEvents().toString().contains("AD_CLICK"));
        // The default tracker keeps the hits it sent, so the click event's category can be
        // searched in their text.
        String hits = AnalyticsManager.Instance.getDefaultTracker(main).getHits().toString();
        assertTrue(hits, hits.contains("category=AD_CLICK"));
    }

    /**
     * The live game followed on the server, with the user on the team's roster (the main screen's News tab turns ads off):
     * its start shows the GameStart full-screen ad once, a score change the ScoreChange ad.
     */
    @Test
    public void liveGameStartAndScoreChangeShowTheirFullScreenAds() throws Exception
    {
        // the screens of earlier tests in this JVM are cut off from the app's broadcasts
        SportsJobsTest.settle();
        SportsJobsTest.tapRow(SportsJobsTest.tab(AppHost.launch(), "Team"), "Roster");
        // Counted before the game starts, so the last assertion can check that the GameStart ad
        // was reported only once more.
        int views = count(reports(), "\"adId\":403,\"action\":2");
        // Creates a live game on the server; the returned string is then used as the game's path
        // for the update and delete calls.
        String game = SportsJobsTest.admin("POST", "next", "{\"gameStatus\":\"HasStarted\",\"homeScore\":0,\"awayScore\":0,\"period\":1,\"clock\":\"10:00\"}");
        try
        {
            // fullScreenAd waits for the view report before returning, so the close report always
            // follows it.
            fullScreenAd(403).findViewById(R.id.adFullScreenClose).performClick();
            AppHost.idle(1000);
            assertTrue(reports(), reports().contains("\"adId\":403,\"action\":3"));
            // A score change from 0-0 to 2-0 is expected to bring up the other full-screen ad,
            // 407.
            SportsJobsTest.admin("POST", game, "{\"gameStatus\":\"HasStarted\",\"homeScore\":2,\"awayScore\":0,\"period\":1,\"clock\":\"09:31\"}");
            assertTrue(fullScreenAd(407).isShowing());
            // Exactly one more 403 view than before: the start ad did not show again on the score
            // update.
            assertEquals(reports(), views + 1, count(reports(), "\"adId\":403,\"action\":2"));
        }
        finally
        {
            // Deleting the game in finally keeps later tests in this JVM from seeing a live game,
            // even when an assertion fails.
            SportsJobsTest.admin("DELETE", game, null);
        }
    }

    /** Waits, while the game state is followed, for the full-screen ad's view report and returns its dialog. */
    private static Dialog fullScreenAd(int pAdId) throws Exception
    {
        // Polls up to 80 times; each pass idles 500 ms plus the 300 ms inside reports(), so the
        // wait ends near 64 s at most.
        for (int i = 0; i < 80 && !reports().contains("\"adId\":" + pAdId + ",\"action\":2"); i++)
        {
            AppHost.idle(500);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(reports(), reports().contains("\"adId\":" + pAdId + ",\"action\":2"));
        // A missing report or a different latest dialog fails with the reports or the dialog as
        // the message.
        assertTrue(String.valueOf(dialog), dialog instanceof AdFullScreenDialog && dialog.isShowing());
        return dialog;
    }

    static int count(String pText, String pPart)
    {
        // The -1 limit keeps trailing empty strings, so a match at the very end counts: "xAxA"
        // split on "A" gives 3 parts, count 2, where the default limit would give 1. quote() makes
        // the part literal rather than a regex.
        return pText.split(java.util.regex.Pattern.quote(pPart), -1).length - 1;
    }

    @Test
    public void withSegmentChosenInConfigEventsGoToSegmentInsteadOfFlurry() throws Exception
    {
        Activity main = AppHost.launch();
        // config 1011 chooses Segment, read by the analytics init that the start runs
        SparseArray<String> segment = new SparseArray<String>();
        segment.put(1011, "true");
        Config.Instance.loadAppConfig(segment);
        AnalyticsManager.Instance.init(RuntimeEnvironment.getApplication());
        // Taken after the re-init and before any new screen, so any later Flurry event would
        // change it.
        int flurry = FlurryAgent.getEvents().size();
        // Starting a new main activity sends its screen-view event again under the new choice.
        main = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), main.getClass()));
        menu(main, "Standings");
        String events = Analytics.getEvents().toString();
        assertTrue(events, events.contains("VIEW_TAB_NEWS") && events.contains("ACTION_NAV_CLICK {itemName=Standings}"));
        // An unchanged Flurry count proves the new events went only to Segment.
        assertEquals(FlurryAgent.getEvents().toString(), flurry, FlurryAgent.getEvents().size());
    }

    @Test
    public void acceptingThePushPromptTurnsPushOnWithAllTopicTagsAndEachTopicSwitchTogglesItsTag() throws Exception
    {
        Activity main = answerLocationThenPush(true);
        PushManager push = UAirship.shared().getPushManager();
        assertTrue(push.getUserNotificationsEnabled());
        // Accepting the prompt subscribes to all four topic tags at once.
        assertEquals(new java.util.HashSet<String>(Arrays.asList("news", "game_alerts", "scores", "offers")), push.getTags());

        // topics: the Alert Topics list (GenericListActivity) and Notifications (SettingsActivity)
        Activity topics = menu(main, "Alert Topics");
        assertEquals("GenericListActivity", topics.getClass().getSimpleName());
        // Each switch changes its tag at once on click, with no save step.
        CompoundButton scores = topicSwitch(topics, "Scores");
        assertTrue(scores.isChecked());
        scores.performClick();
        assertFalse(push.getTags().contains("scores"));
        scores.performClick();
        assertTrue(push.getTags().contains("scores"));

        Activity settings = menu(topics, "Notifications");
        assertEquals("SettingsActivity", settings.getClass().getSimpleName());
        // All four were on after accepting, so one tap each turns every tag off.
        for (String topic : new String[] {"Team news", "Game alerts", "Scores", "Offers and rewards"})
        {
            topicSwitch(settings, topic).performClick();
        }
        // removing the last tag turns user notifications off
        assertTrue(push.getTags().toString(), push.getTags().isEmpty());
        assertFalse(push.getUserNotificationsEnabled());
        // Turning one topic back on turns user notifications on again with just that tag.
        topicSwitch(settings, "Team news").performClick();
        assertEquals(Collections.singleton("news"), push.getTags());
        assertTrue(push.getUserNotificationsEnabled());
    }

    @Test
    public void decliningThePushPromptLeavesPushOffAndAReceivedPushIsNotShown() throws Exception
    {
        answerLocationThenPush(false);
        PushManager push = UAirship.shared().getPushManager();
        assertFalse(push.getUserNotificationsEnabled());
        assertTrue(push.getTags() == null || push.getTags().isEmpty());
        Bundle payload = new Bundle();
        payload.putString(PushMessage.EXTRA_ALERT, "Tip-off in 10 minutes");
        // The test expects -1 from deliverPush while user notifications are off, and the
        // notification manager stays empty.
        assertEquals(-1, push.deliverPush(payload));
        assertTrue(shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void aReceivedPushIsLoggedAndShownAndOpeningItOpensItsItemOrTheNewsFeed() throws Exception
    {
        Activity main = answerLocationThenPush(true);
        PushManager push = UAirship.shared().getPushManager();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Bundle payload = new Bundle();
        payload.putString(PushMessage.EXTRA_ALERT, "Tip-off in 10 minutes");
        // The id and modelDefinitionID extras name the item that opening the push should show, and
        // they appear in the receiver's log line.
        payload.putString("id", "77");
        payload.putString("modelDefinitionID", "1001");
        // Kept so the test can check that this notification was removed once the next push
        // arrived.
        int first = push.deliverPush(payload);
        AppHost.idle(300);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertTrue(logs("PUSH_NOTIFICATION_RECEIVER").contains("Received push message: id:77, modelDefId:1001"));
        // the next push clears the one shown before
        payload.putString("id", "1102");
        int second = push.deliverPush(payload);
        AppHost.idle(300);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals(null, shadowOf(nm).getNotification(first));

        // opened while the app runs: its news item opens as a tap on it in the news feed would
        assertTrue(push.openNotification(second));
        Activity item = AppHost.follow(main, 15000);
        assertTrue(FlurryAgent.getEvents().toString(), FlurryAgent.getEvents().toString().contains("PUSH"));
        assertEquals("WebViewActivity", item.getClass().getSimpleName());
        assertTrue(item.getIntent().getStringExtra("WEBLINK"), item.getIntent().getStringExtra("WEBLINK").endsWith("/news/1102"));

        // an item that the feed doesn't hold: the main screen on the news feed
        payload.putString("id", "424242");
        assertTrue(push.openNotification(push.deliverPush(payload)));
        Activity news = AppHost.follow(item, 15000);
        assertEquals(AccountJobsTest.MAIN, news.getClass().getName());
        assertEquals("NewsFeedFragment", NavigationJobsTest.fragment(news));
        assertFalse(news.isFinishing());
    }

    @Test
    public void aPushOpenedWhileTheAppIsNotRunningOpensItsItemOnceStartUpIsDone() throws Exception
    {
        AppHost.server();
        Intent opened = new Intent(BaseIntentReceiver.ACTION_NOTIFICATION_OPENED).setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("id", "1102").putExtra("modelDefinitionID", "1001").putExtra(BaseIntentReceiver.EXTRA_NOTIFICATION_ID, 1001);
        // The opened-notification broadcast is sent before any activity exists, as when the app is
        // not running.
        RuntimeEnvironment.getApplication().sendBroadcast(opened);
        AppHost.idle(300);
        // the push service starts the launcher screen with the push; the splash shows while the app starts
        Activity startup = AppHost.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // main_layout shows on the start-up screen while the app starts.
        assertNotNull(startup.findViewById(R.id.main_layout));
        // 40 s cover start-up plus the hop to the pushed item.
        Activity item = AppHost.follow(startup, 40000);
        assertEquals("WebViewActivity", item.getClass().getSimpleName());
        assertTrue(item.getIntent().getStringExtra("WEBLINK"), item.getIntent().getStringExtra("WEBLINK").endsWith("/news/1102"));
    }

    // ---- helpers

    /** Starts the app, grants the location permission it asks for and answers the push prompt that follows. */
    static Activity answerLocationThenPush(boolean pAllow) throws Exception
    {
        // a fresh install: the run-once marks are cached in the process that the test methods share
        RunOnce.NotificationsPrompt.resetHasRun();
        RunOnce.GeoLocationsPrompt.resetHasRun();
        Activity main = AppHost.launch();
        // Granting in the shadow application and then calling onRequestPermissionsResult together
        // play the system's answer, since Robolectric shows no permission dialog; 2 is the request
        // code passed to the activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(2, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        AppHost.idle(300);
        // The push prompt appears only after the location answer; its text is asserted before a
        // button is tapped.
        assertTrue(AppHost.texts(main).toString(), AppHost.texts(main).contains("Blue Eagles Would Like to Send You Notifications"));
        // These button ids come from the base module's R, not the core R used elsewhere in the
        // tests.
        ShadowDialog.getLatestDialog().findViewById(pAllow ? com.symenix.android.base.R.id.btnPositive : com.symenix.android.base.R.id.btnNegative).performClick();
        AppHost.idle(300);
        return main;
    }

    static String logs(String pTag)
    {
        // Joins every message logged under the tag, one per line; gives an empty string when the
        // tag has none.
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(pTag))
        {
            sb.append(item.msg).append('\n');
        }
        return sb.toString();
    }

    static CompoundButton topicSwitch(Activity pActivity, String pTitle)
    {
        List<ListView> lists = new ArrayList<ListView>();
        collect(pActivity.findViewById(R.id.switchList), ListView.class, lists);
        // The first ListView under switchList holds the topic rows.
        ListView list = lists.get(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            // row() lays the list out, so rows past the first few are built too.
            View row = row(list, i);
            if (pTitle.equals(((TextView) row.findViewById(R.id.txtTitle)).getText().toString()))
            {
                return (CompoundButton) row.findViewById(R.id.swSetting);
            }
        }
        // Thrown when no row's title matches, naming the missing title.
        throw new AssertionError("No switch " + pTitle);
    }

    /** The ad reports that the server received. */
    static String reports() throws Exception
    {
        // Idles first so that reports the app is still sending reach the server before the listing
        // is read.
        AppHost.idle(300);
        try (InputStream in = new URL("http://localhost:8089/admin/adreports").openStream(); Scanner s = new Scanner(in, "UTF-8"))
        {
            // Spaces are removed so fragments like "adId":402,"action":1 match whatever spacing
            // the server uses.
            return s.useDelimiter("\\A").next().replace(" ", "");
        }
    }

    /** Clicks the left-menu item with that title, as a user would in the drawer, and follows the app. */
    static Activity menu(Activity pActivity, String pTitle) throws Exception
    {
        tap(pActivity, pTitle);
        // If the tap starts no activity, follow waits the full 8 s and returns pActivity itself.
        return AppHost.follow(pActivity, 8000);
    }

    /** Clicks the left-menu item with that title in the opened drawer. */
    static void tap(Activity pActivity, String pTitle) throws Exception
    {
        // Found by the leftnavemenu fragment id, so this works from any activity that hosts the
        // drawer.
        NavigationMenuFragment nav = (NavigationMenuFragment) ((FragmentActivity) pActivity).getSupportFragmentManager()
                .findFragmentById(R.id.leftnavemenu);
        ((DrawerLayout) pActivity.findViewById(R.id.drawer_layout))
                .openDrawer(Gravity.START, false);
        // The idle lets the drawer's list fill after opening without animation.
        AppHost.idle(200);
        ListView list = nav.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            Object item = list.getAdapter().getItem(i);
            // Rows whose item is not a NavMenuItem are passed over.
            if (item instanceof NavMenuItem && pTitle.equals(((NavMenuItem) item).title))
            {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("No menu item " + pTitle);
    }

    static ListView feedList(Activity pActivity)
    {
        List<ListView> lists = new ArrayList<ListView>();
        collect(pActivity.getWindow().getDecorView(), ListView.class, lists);
        for (ListView list : lists)
        {
            // More than 3 rows makes position 3 valid for the ad row; a NavMenuItem as the first
            // item marks the drawer's list, which is skipped.
            if (list.getAdapter() != null && list.getAdapter().getCount() > 3 && !(list.getAdapter().getItem(0) instanceof NavMenuItem))
            {
                return list;
            }
        }
        throw new AssertionError("No feed list");
    }

    static View row(ListView pList, int pPos)
    {
        // Measuring at 480x4000 and laying out makes the list create child views for the rows that
        // fit, so they can be read like on-screen rows.
        pList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        pList.layout(0, 0, 480, 4000);
        // Children are indexed from the first visible position: position 3 with first visible 0 is
        // child 3.
        View row = pList.getChildAt(pPos - pList.getFirstVisiblePosition());
        // A row outside the laid-out range is built by the adapter, with no view to reuse.
        return row != null ? row : pList.getAdapter().getView(pPos, null, pList);
    }

    static <T> void collect(View pView, Class<T> pClass, List<T> pOut)
    {
        // Depth-first, with the view checked before its children, so outer matches come first in
        // pOut.
        if (pClass.isInstance(pView))
        {
            pOut.add(pClass.cast(pView));
        }
        if (pView instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++)
            {
                collect(((ViewGroup) pView).getChildAt(i), pClass, pOut);
            }
        }
    }
}
