/*
 * Tests the event list, event and exhibitor detail, the planner and the exhibitors list, and holds
 * the row, pager and sign-in helpers that CuisineJobsTest and EventDetailJobsTest import. The
 * planner test moves from anonymous to signed in, then adds and removes shows through a row's icon
 * and the planner's action image. After each step it checks the server's raw myshows property
 * through myShows. The helpers build row views by calling the adapter's getView directly, so they
 * reach every row, not only those laid out on screen.
 */
package com.symenix.android.ateneoblueeagles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.melvoto.android.core.bll.AuthManager;

/** The event list, event and exhibitor detail, my planner and the exhibitors list, reached from the cuisine landing. */
@RunWith(RobolectricTestRunner.class)
public class EventJobsTest
{
    @Test
    public void eventListOpensRowsAddsToPlannerAndPlannerRemoves() throws Exception
    {
        AppHost.launch();
        // Category index 1 of the filter spinner holds the events used here.
        Activity feed = eventList(1);
        ListView list = (ListView) feed.findViewById(R.id.scheduleList);
        int row = find(list, "Cooking demo");
        tap(list, row);
        Activity event = AppHost.follow(feed, 8000);
        ViewPager pager = (ViewPager) event.findViewById(R.id.pager);
        assertTrue(page(pager).toString(), page(pager).contains("Cooking demo: game-day grill"));
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        AppHost.idle(500);
        assertTrue(page(pager).toString(), page(pager).contains("Alumni shoot-around"));
        // Finishing the detail brings the event list back in front for the icon clicks below.
        event.finish();

        // anonymous: asked to sign in
        list.getAdapter().getView(row, null, list).findViewById(R.id.icon).performClick();
        AppHost.idle(500);
        assertTrue(AppHost.texts(feed).contains("Please sign in to save shows to your list."));
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Sign In");
        Activity landing = AppHost.follow(feed, 5000);
        assertEquals("SignInLandingActivity", landing.getClass().getSimpleName());
        // signIn returns the activity reached after sign-in, which must host the planner fragment.
        // The show ids below are matched as substrings of the server's raw body.
        assertEquals("MyPlannerFragmentWinter", NavigationJobsTest.fragment(signIn(landing)));
        assertTrue(myShows(), myShows().contains("2001") && !myShows().contains("2005"));

        // signed in: added to my shows on the server
        feed = eventList(1);
        list = (ListView) feed.findViewById(R.id.scheduleList);
        list.getAdapter().getView(find(list, "Autograph"), null, list).findViewById(R.id.icon).performClick();
        AppHost.idle(1500);
        assertTrue(myShows(), myShows().contains("2005"));

        // the planner shows the saved shows; a swipe action removes one, on the server too
        Activity planner = AppHost.open("ateneoblueeagles://myplannerwinter");
        ListView saved = (ListView) planner.findViewById(R.id.listView);
        assertTrue(rows(saved).toString(), find(saved, "Opening tip-off") >= 0);
        int autograph = find(saved, "Autograph session");
        // actionImage1 on a planner row is the remove action; the change must reach the server
        // too.
        saved.getAdapter().getView(autograph, null, saved).findViewById(R.id.actionImage1).performClick();
        AppHost.idle(1500);
        assertTrue(rows(saved).toString(), !rows(saved).toString().contains("Autograph session"));
        assertTrue(myShows(), myShows().contains("2001") && !myShows().contains("2005"));

        // the icon of a saved show takes it off the list
        feed = eventList(1);
        list = (ListView) feed.findViewById(R.id.scheduleList);
        // On a show already saved, the icon takes it off the list.
        list.getAdapter().getView(find(list, "Opening tip-off"), null, list).findViewById(R.id.icon).performClick();
        AppHost.idle(1500);
        assertTrue(myShows(), !myShows().contains("2001") && myShows().contains("2003"));
    }

    @Test
    public void exhibitorsOpenTheirLinksAndDetail() throws Exception
    {
        AppHost.launch();
        Activity cuisine = AppHost.open("ateneoblueeagles://cuisine");
        // The second landing tile leads to the exhibitors list.
        cuisine.findViewById(R.id.rlContent2).performClick();
        Activity exhibitors = AppHost.follow(cuisine, 10000);
        ListView list = (ListView) exhibitors.findViewById(R.id.teamRoster);
        tap(list, find(list, "Hoops Academy"));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("ateneoblueeagles://browser", next.getDataString());
        assertEquals("http://localhost:8089/pages/exhibitors/2102", next.getStringExtra("WEBLINK"));

        // Category index 2 of the event list shows exhibitors.
        Activity feed = eventList(2);
        list = (ListView) feed.findViewById(R.id.scheduleList);
        tap(list, find(list, "Fresh Juice Bar"));
        Activity detail = AppHost.follow(feed, 8000);
        assertEquals("ExhibitorActivity", detail.getClass().getSimpleName());
        // it opens at the tapped exhibitor, with its web link and map button
        ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
        assertTrue(page(pager).toString(), page(pager).contains("Fresh Juice Bar") && page(pager).contains("Cold-pressed juices."));
        View shown = ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
        assertEquals(View.VISIBLE, shown.findViewById(R.id.webButton).getVisibility());
        assertEquals(View.VISIBLE, shown.findViewById(R.id.mapButton).getVisibility());

        // a swipe moves to the next exhibitor
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        AppHost.idle(500);
        assertTrue(page(pager).toString(), page(pager).contains("Hoops Academy"));
    }

    /** Opens the event list from the cuisine landing and picks a category. */
    static Activity eventList(int pCategory) throws Exception
    {
        // The third tile opens the event list. After setSelection, an idle lets the list reload
        // for the picked category before it is returned.
        Activity cuisine = AppHost.open("ateneoblueeagles://cuisine");
        cuisine.findViewById(R.id.rlContent3).performClick();
        Activity feed = AppHost.follow(cuisine, 10000);
        ((Spinner) feed.findViewById(R.id.event_filter_spinner)).setSelection(pCategory);
        AppHost.idle(2000);
        return feed;
    }

    /** Signs in as the seeded fan from the sign-in landing page. */
    static Activity signIn(Activity pLanding) throws Exception
    {
        pLanding.findViewById(R.id.btn_login).performClick();
        Activity login = AppHost.follow(pLanding, 5000);
        ((EditText) login.findViewById(R.id.email)).setText("fan@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("eagles123");
        login.findViewById(R.id.sign_in_button).performClick();
        return AppHost.follow(login, 10000);
    }

    /** The user's saved shows on the server. */
    static String myShows() throws Exception
    {
        // The URL uses the port of AppHost's server and sends the current auth token in the Token
        // header.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + AppHost.server().getPort() + "/user/user/property/myshows").openConnection();
        c.setRequestProperty("Token", AuthManager.Instance.getAuthToken());
        // For a status of 400 or above the error stream is read instead, so the body comes back
        // either way.
        try (Scanner in = new Scanner(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8"))
        {
            // The \A delimiter makes the whole stream one token; an empty body would make next()
            // throw NoSuchElementException.
            return in.useDelimiter("\\A").next();
        }
    }

    /** The texts of the pager's current page. */
    static List<String> page(ViewPager pPager)
    {
        Fragment f = (Fragment) pPager.getAdapter().instantiateItem(pPager, pPager.getCurrentItem());
        List<String> texts = new ArrayList<String>();
        collect(f.getView(), texts);
        return texts;
    }

    /** The position of the first row whose texts hold the text. */
    static int find(ListView pList, String pText)
    {
        // Throws instead of returning -1, so order comparisons in callers run only when every text
        // is present.
        List<String> rows = rows(pList);
        for (int i = 0; i < rows.size(); i++)
        {
            if (rows.get(i).contains(pText))
            {
                return i;
            }
        }
        throw new AssertionError(pText + " not in " + rows);
    }

    /** Clicks the view that shows the text. */
    static boolean click(View pView, String pText)
    {
        // Depth-first search: only a clickable TextView whose whole text equals pText is pressed.
        // Its performClick result is returned, and the first match stops the search.
        if (pView instanceof TextView && pText.equals(((TextView) pView).getText().toString()) && pView.isClickable())
        {
            return pView.performClick();
        }
        if (pView instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++)
            {
                if (click(((ViewGroup) pView).getChildAt(i), pText))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /** The texts of each row of a list, as its adapter makes them. */
    static List<String> rows(ListView pList)
    {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = pList.getAdapter();
        // A null adapter yields an empty list. Each row's texts are joined with " | ", which find
        // searches with contains.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
        {
            List<String> texts = new ArrayList<String>();
            collect(adapter.getView(i, null, pList), texts);
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    /** Taps a row of a list. */
    static void tap(ListView pList, int pPosition)
    {
        View row = pList.getAdapter().getView(pPosition, null, pList);
        // The adapter's item id is passed so the list's item listener gets the same position and
        // id as from a real tap.
        pList.performItemClick(row, pPosition, pList.getAdapter().getItemId(pPosition));
    }

    private static void collect(View pView, List<String> pTexts)
    {
        // Views that are not VISIBLE are skipped along with all their children.
        if (pView.getVisibility() != View.VISIBLE)
        {
            return;
        }
        // Texts are trimmed, and blank ones are left out.
        if (pView instanceof TextView && ((TextView) pView).getText().toString().trim().length() > 0)
        {
            pTexts.add(((TextView) pView).getText().toString().trim());
        }
        if (pView instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++)
            {
                collect(((ViewGroup) pView).getChildAt(i), pTexts);
            }
        }
    }
}
