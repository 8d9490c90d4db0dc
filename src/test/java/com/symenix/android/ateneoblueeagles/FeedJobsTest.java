package com.symenix.android.ateneoblueeagles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** News feed, opening feed items, gallery, in-app browser, web-view tabs and the map tab, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FeedJobsTest
{
    /**
     * The news feed as one run: the host keeps the app's singletons between test methods of a class, so the
     * list's own loads are seen here, in the class's first method (methods run in name order).
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    public void feedListsPagesRefreshesAndOpensItems() throws Exception
    {
        Activity main = AppHost.launch();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        // layouts by model definition: a gallery block gets the gallery layout, a content block the standard one
        assertNotNull(row(list, "Photo gallery: Homecoming night").findViewById(id(main, "leftImage")));
        View article = row(list, "Blue Eagles edge Red Hawks in overtime");
        assertNotNull(article.findViewById(id(main, "ivGradient")));
        assertNull(article.findViewById(id(main, "leftImage")));
        assertFalse(titles(list).contains("Camera: arena entrance"));

        // scrolling loads the next pages until the server's total
        for (int i = 0; i < 8 && !titles(list).contains("Camera: arena entrance"); i++)
        {
            scrollDown(list);
        }
        assertTrue(titles(list).toString(), titles(list).contains("Camera: arena entrance"));
        int count = list.getAdapter().getCount();
        scrollDown(list);
        assertEquals(count, list.getAdapter().getCount());

        // a video asks the system to play it
        Intent open = click(list, "Game highlights: Eagles vs Golden Lions");
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("video/*", open.getType());
        assertEquals("http://localhost:8089/video/highlights-1103.mp4", open.getDataString());

        // pull to refresh reloads the list from the server
        admin("/admin/feed/mainfeed/add", "{\"title\":\"Halftime show\",\"modelDefinitionID\":1001,\"detailsHTML\":\"<p>Halftime lineup</p>\",\"targetIDs\":[0]}");
        admin("/admin/feed/mainfeed/add", "{\"title\":\"Court diagram\",\"modelDefinitionID\":1001,\"detailsURL\":\"arena/court.png\","
                + "\"detailsURLType\":\"image\",\"displayImage\":{\"path\":\"arena/court-thumb.jpg\",\"aspectRatio\":1.5},\"targetIDs\":[0]}");
        admin("/admin/feed/mainfeed/add", "{\"title\":\"Senior night photos\",\"modelDefinitionID\":1002,\"targetIDs\":[0],\"assets\":["
                + "{\"path\":\"gallery/senior-1.jpg\",\"aspectRatio\":1.5},{\"path\":\"gallery/senior-2.jpg\",\"aspectRatio\":1.5},{\"path\":\"gallery/senior-3.jpg\",\"aspectRatio\":1.5}]}");
        SwipeRefreshLayout swipe = pull(main);
        assertTrue(titles(list).toString(), titles(list).contains("Court diagram"));
        assertFalse(swipe.isRefreshing());

        // an article opens the browser on its page, html shows that html, an image opens the gallery
        open = click(list, "Blue Eagles edge Red Hawks in overtime");
        assertEquals("http://localhost:8089/pages/news/1101", open.getStringExtra("WEBLINK"));
        assertEquals("http://localhost:8089/pages/news/1101", shadowOf(webView(AppHost.start(open))).getLastLoadedUrl());
        open = click(list, "Halftime show");
        assertTrue(shadowOf(webView(AppHost.start(open))).getLastLoadData().data.contains("Halftime lineup"));
        ViewPager image = pager(AppHost.start(click(list, "Court diagram")));
        assertEquals(1, image.getAdapter().getCount());
        assertTrue(pageUrl(image, 0), pageUrl(image, 0).startsWith("http://localhost:8089/images/arena/court"));

        // the gallery shows each image of the block, swipes between them, starts at the selected one
        Intent galleryIntent = click(list, "Senior night photos");
        ViewPager gallery = pager(AppHost.start(galleryIntent));
        assertEquals(3, gallery.getAdapter().getCount());
        assertEquals(0, gallery.getCurrentItem());
        drag(gallery, gallery.getWidth() - 10, 10, false);
        AppHost.idle(500);
        assertEquals(1, gallery.getCurrentItem());
        assertTrue(pageUrl(gallery, 1), pageUrl(gallery, 1).startsWith("http://localhost:8089/images/gallery/senior-2"));
        ViewPager selected = pager(AppHost.start(new Intent(galleryIntent).putExtra("GALLERY_SELECTED_POSITION", 2)));
        assertEquals(2, selected.getCurrentItem());

        // a change on the server shows on the next change-count check, once the auto refresh interval (config 205) has
        // passed since the last load; the host's clock moves the check, the feed's own timestamp is set back as much
        Thread.sleep(1100);
        admin("/admin/feed/mainfeed/add", "{\"title\":\"Post-game press conference\",\"modelDefinitionID\":1001,\"detailsHTML\":\"<p>Coach speaks</p>\",\"targetIDs\":[0]}");
        java.lang.reflect.Field updated = com.melvoto.android.core.bll.FeedManager.class.getDeclaredField("mListUpdatedTimestamp");
        updated.setAccessible(true);
        updated.setLong(com.melvoto.android.core.bll.NewsFeedManager.getInstance(), System.currentTimeMillis() - 300000);
        assertFalse(titles(list).contains("Post-game press conference"));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300000));
        AppHost.idle(3000);
        assertTrue(titles(list).toString(), titles(list).contains("Post-game press conference"));
    }

    @Test
    public void inAppBrowserOpensOnLinksExtrasAndNamedHosts() throws Exception
    {
        Activity main = AppHost.launch();
        Activity web = AppHost.open("ateneoblueeagles://browser?weblink=" + Uri.encode("http://localhost:8089/pages/club") + "&title=Club");
        assertEquals("Club", web.getTitle().toString());
        assertEquals("http://localhost:8089/pages/club", shadowOf(webView(web)).getLastLoadedUrl());

        web = AppHost.open("ateneoblueeagles://termsofservice");
        assertEquals("Terms of Service", web.getTitle().toString());
        assertEquals("http://localhost:8089/pages/terms", shadowOf(webView(web)).getLastLoadedUrl());
        assertEquals("http://localhost:8089/pages/privacy", shadowOf(webView(AppHost.open("ateneoblueeagles://privacypolicy"))).getLastLoadedUrl());

        // the left menu's links
        assertEquals("http://localhost:8089/pages/tickets", shadowOf(webView(nav(main, "Buy Tickets"))).getLastLoadedUrl());
        assertEquals("http://localhost:8089/video/live.m3u8", shadowOf(webView(nav(main, "Live Video"))).getLastLoadedUrl());
        assertEquals("http://localhost:8089/pages/eatshop.html", shadowOf(webView(nav(main, "Eat and Shop"))).getLastLoadedUrl());

        // nothing to show: the browser closes
        assertTrue(AppHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("ateneoblueeagles://browser"))).isFinishing());
        // a link that is no web address, or one under another host, is not loaded: the browser closes
        assertTrue(AppHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("ateneoblueeagles://browser?weblink=" + Uri.encode("file:///sdcard/club.html")))).isFinishing());
        assertTrue(AppHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("ateneoblueeagles://club?weblink=" + Uri.encode("http://localhost:8089/pages/club")))
                .setClassName(main, "com.melvoto.android.core.activity.WebViewActivity")).isFinishing());
    }

    @Test
    public void webViewTabsLoadTheirPagesAndForkLinksUnlessWebfork() throws Exception
    {
        Activity main = AppHost.launch();
        Activity tab = nav(main, "Web Page");
        WebView wv = webView(tab);
        assertEquals("http://localhost:8089/pages/tab1.html", shadowOf(wv).getLastLoadedUrl());
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://localhost:8089/pages/rules"));
        Intent fork = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("ateneoblueeagles://browser", fork.getDataString());
        assertEquals("http://localhost:8089/pages/rules", fork.getStringExtra("WEBLINK"));
        assertEquals("http://localhost:8089/pages/rules", shadowOf(webView(AppHost.start(fork))).getLastLoadedUrl());

        Activity tab2 = AppHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("ateneoblueeagles://tab_webview_2")).putExtra("WEBFORK", true));
        wv = webView(tab2);
        assertEquals("http://localhost:8089/pages/tab2.html", shadowOf(wv).getLastLoadedUrl());
        assertFalse(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://localhost:8089/pages/members"));
    }

    @Test
    public void mapTabCentresOnConfiguredPoint() throws Exception
    {
        Activity main = AppHost.launch();
        Activity tab = nav(main, "Map");
        android.support.v4.app.Fragment frag = ((FragmentActivity) tab).getSupportFragmentManager().findFragmentById(id(tab, "fragmentContainter"));
        SupportMapFragment mapFragment = (SupportMapFragment) frag.getChildFragmentManager().findFragmentById(id(tab, "mapFragment"));
        GoogleMap map = mapFragment.getMap();
        LatLng centre = map.getCameraPosition().target;
        assertEquals(14.6394, centre.latitude, 1e-6);
        assertEquals(121.0781, centre.longitude, 1e-6);
        assertFalse(map.getGroundOverlays().isEmpty());
    }

    // ---- helpers: what a user does and sees ----

    static int id(android.content.Context pActivity, String pName)
    {
        return pActivity.getResources().getIdentifier(pName, "id", pActivity.getPackageName());
    }

    static List<String> texts(View pView)
    {
        List<String> out = new ArrayList<String>();
        if (pView instanceof TextView && pView.getVisibility() == View.VISIBLE)
        {
            out.add(((TextView) pView).getText().toString());
        }
        if (pView instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++)
            {
                out.addAll(texts(((ViewGroup) pView).getChildAt(i)));
            }
        }
        return out;
    }

    /** The row showing this text, scrolling down (and so paging) until it shows. */
    static int position(ListView pList, String pText) throws Exception
    {
        for (int k = 0; k < 6; k++)
        {
            for (int i = 0; i < pList.getAdapter().getCount(); i++)
            {
                if (texts(pList.getAdapter().getView(i, null, pList)).contains(pText))
                {
                    return i;
                }
            }
            scrollDown(pList);
        }
        throw new AssertionError("no row " + pText + " in " + titles(pList));
    }

    static View row(ListView pList, String pText) throws Exception
    {
        return pList.getAdapter().getView(position(pList, pText), null, pList);
    }

    static List<String> titles(ListView pList)
    {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < pList.getAdapter().getCount(); i++)
        {
            out.addAll(texts(pList.getAdapter().getView(i, null, pList)));
        }
        return out;
    }

    /** Taps a row of a feed list; returns the intent that the app started. */
    static Intent click(ListView pList, String pText) throws Exception
    {
        int pos = position(pList, pText);
        pList.performItemClick(pList.getAdapter().getView(pos, null, pList), pos, pList.getAdapter().getItemId(pos));
        AppHost.idle(300);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(pText, next);
        return next;
    }

    /** Scrolls a list back a little and then down by a screen, past the feed's throttle (3 s after a load). */
    static void scrollDown(ListView pList) throws Exception
    {
        AppHost.idle(3500);
        drag(pList, 20, 120);
        drag(pList, pList.getHeight() - 20, 20);
        AppHost.idle(2000);
    }

    static void drag(View pView, float pFrom, float pTo) throws Exception
    {
        drag(pView, pFrom, pTo, true);
    }

    /** A finger drag over the view, vertical or horizontal. */
    static void drag(View pView, float pFrom, float pTo, boolean pVertical) throws Exception
    {
        long t = SystemClock.uptimeMillis();
        float c = (pVertical ? pView.getWidth() : pView.getHeight()) / 2f;
        pView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pVertical ? c : pFrom, pVertical ? pFrom : c, 0));
        for (int i = 1; i <= 10; i++)
        {
            float p = pFrom + (pTo - pFrom) * i / 10;
            pView.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * i, MotionEvent.ACTION_MOVE, pVertical ? c : p, pVertical ? p : c, 0));
        }
        pView.dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP, pVertical ? c : pTo, pVertical ? pTo : c, 0));
    }

    /** Pulls the feed list down from its top (past the throttle of the last load); returns the swipe layout. */
    static SwipeRefreshLayout pull(Activity pMain) throws Exception
    {
        AppHost.idle(3500);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) pMain.findViewById(id(pMain, "swiperefresh"));
        ListView list = (ListView) swipe.findViewById(android.R.id.list);
        list.setSelection(0);
        AppHost.idle(500);
        drag(swipe, 40, 340);
        assertTrue(swipe.isRefreshing());
        // the host draws no frames, so the spinner's settle animation is ended as a frame would end it
        for (int i = 0; i < swipe.getChildCount(); i++)
        {
            View child = swipe.getChildAt(i);
            if (child.getAnimation() != null)
            {
                java.lang.reflect.Method end = View.class.getDeclaredMethod("onAnimationEnd");
                end.setAccessible(true);
                end.invoke(child);
            }
        }
        AppHost.idle(3000);
        return swipe;
    }

    /** Opens the left menu and taps the item with this title; returns the screen it leads to. */
    static Activity nav(Activity pMain, String pTitle) throws Exception
    {
        DrawerLayout drawer = (DrawerLayout) pMain.findViewById(id(pMain, "drawer_layout"));
        drawer.openDrawer(GravityCompat.START, false);
        AppHost.idle(300);
        ListView menu = (ListView) pMain.findViewById(id(pMain, "leftnavemenu")).findViewById(android.R.id.list);
        int pos = position(menu, pTitle);
        View item = menu.getAdapter().getView(pos, null, menu);
        View target = find(item, pTitle);
        while (target != item && !target.hasOnClickListeners())
        {
            target = (View) target.getParent();
        }
        if (target.hasOnClickListeners())
        {
            target.performClick();
        }
        else
        {
            menu.performItemClick(item, pos, menu.getAdapter().getItemId(pos));
        }
        return AppHost.follow(pMain, 5000);
    }

    static View find(View pView, String pText)
    {
        if (pView instanceof TextView && pText.equals(((TextView) pView).getText().toString()))
        {
            return pView;
        }
        if (pView instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++)
            {
                View found = find(((ViewGroup) pView).getChildAt(i), pText);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    static WebView webView(Activity pActivity)
    {
        WebView wv = (WebView) pActivity.findViewById(id(pActivity, "webview"));
        assertNotNull(pActivity.toString(), wv);
        return wv;
    }

    static ViewPager pager(Activity pGallery)
    {
        return (ViewPager) pGallery.findViewById(id(pGallery, "pager"));
    }

    /** The image URL that the gallery's page shows. */
    static String pageUrl(ViewPager pPager, int pPage)
    {
        android.support.v4.app.Fragment page = (android.support.v4.app.Fragment) pPager.getAdapter().instantiateItem(pPager, pPage);
        return page.getArguments().getString("IMAGE_URL");
    }

    /** A call to the stand-in server's admin hooks, as its operator would make. */
    static void admin(String pPath, String pJson) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + AppHost.server().getPort() + pPath).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        OutputStream out = c.getOutputStream();
        out.write(pJson.getBytes("UTF-8"));
        out.close();
        assertEquals(200, c.getResponseCode());
    }
}
