package com.symenix.android.ateneoblueeagles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.melvoto.android.core.activity.AdFullScreenDialog;
import com.melvoto.android.core.bll.AnalyticsManager;
import com.melvoto.android.core.fragment.NavigationMenuFragment;
import com.melvoto.android.core.interfaces.AppEvent;
import com.melvoto.android.core.ui.NavMenuItem;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Ads, analytics and push, run from the app's start against the stand-in server and SDK stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CrossCuttingJobsTest
{
    @Test
    public void adsShowInFeedAsBannerAndFullScreenAndTheirViewsClicksAndClosesAreReported() throws Exception
    {
        Activity main = AppHost.launch();
        // in feed: the server's InFeed ad at the configured first position (FeedAdStartPos 3)
        ListView feed = feedList(main);
        View adRow = row(feed, 3);
        feed.performItemClick(adRow, 3, feed.getItemIdAtPosition(3));
        Activity web = AppHost.follow(main, 5000);
        assertEquals("WebViewActivity", web.getClass().getSimpleName());
        assertTrue(web.getIntent().getStringExtra("WEBLINK"), web.getIntent().getStringExtra("WEBLINK").endsWith("/promo/jerseys"));
        assertTrue(reports(), reports().contains("\"adId\":402,\"action\":1"));

        // banner: the Standings screen shows the server's banner for "Standings"; a tap opens its page
        Activity standings = menu(main, "Standings");
        View banner = standings.findViewById(com.melvoto.android.core.R.id.adBannerImage);
        assertNotNull(banner);
        AppHost.idle(1000);
        assertTrue(reports(), reports().contains("\"adId\":401,\"action\":2"));
        banner.performClick();
        web = AppHost.follow(standings, 5000);
        assertTrue(web.getIntent().getStringExtra("WEBLINK"), web.getIntent().getStringExtra("WEBLINK").endsWith("/promo/season-tickets"));
        assertTrue(reports(), reports().contains("\"adId\":401,\"action\":1"));

        // full screen: a game event shows the FullScreen ad for it; closing it is reported
        Activity again = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), main.getClass()));
        LocalBroadcastManager.getInstance(again).sendBroadcast(new Intent(AppEvent.GAME_START).putExtra("EventID", "g1"));
        AppHost.idle(1000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), dialog instanceof AdFullScreenDialog && dialog.isShowing());
        dialog.findViewById(com.melvoto.android.core.R.id.adFullScreenClose).performClick();
        AppHost.idle(1000);
        assertTrue(reports(), reports().contains("\"adId\":403,\"action\":3"));
        // analytics: Flurry and the Google Analytics tracker got the ad events
        assertTrue(FlurryAgent.getEvents().toString(), FlurryAgent.getEvents().toString().contains("AD_CLICK"));
        boolean gaHit = false;
        for (Map<String, String> hit : AnalyticsManager.Instance.getDefaultTracker(main).getHits())
        {
            gaHit |= hit.toString().contains("AD_CLICK");
        }
        assertTrue(AnalyticsManager.Instance.getDefaultTracker(main).getHits().toString(), gaHit);
    }

    // ---- helpers

    static String get(String pPath) throws Exception
    {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:8089" + pPath).openConnection();
        try (InputStream in = conn.getInputStream(); Scanner s = new Scanner(in, "UTF-8"))
        {
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }

    static String reports() throws Exception
    {
        AppHost.idle(300);
        return get("/admin/adreports").replace(" ", "");
    }

    /** Clicks the left-menu item with that title, as a user would in the drawer, and follows the app. */
    static Activity menu(Activity pActivity, String pTitle) throws Exception
    {
        NavigationMenuFragment nav = (NavigationMenuFragment) ((FragmentActivity) pActivity).getSupportFragmentManager()
                .findFragmentById(com.melvoto.android.core.R.id.leftnavemenu);
        ((android.support.v4.widget.DrawerLayout) pActivity.findViewById(com.melvoto.android.core.R.id.drawer_layout))
                .openDrawer(android.view.Gravity.START, false);
        AppHost.idle(200);
        ListView list = nav.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof NavMenuItem && pTitle.equals(((NavMenuItem) item).title))
            {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return AppHost.follow(pActivity, 8000);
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
            if (list.getAdapter() != null && list.getAdapter().getCount() > 3 && !(list.getAdapter().getItem(0) instanceof NavMenuItem))
            {
                return list;
            }
        }
        throw new AssertionError("No feed list");
    }

    static View row(ListView pList, int pPos)
    {
        pList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        pList.layout(0, 0, 480, 4000);
        View row = pList.getChildAt(pPos - pList.getFirstVisiblePosition());
        return row != null ? row : pList.getAdapter().getView(pPos, null, pList);
    }

    static <T> void collect(View pView, Class<T> pClass, List<T> pOut)
    {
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
