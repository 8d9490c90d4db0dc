/*
 * Drives the app through its left menu under Robolectric to check two venue list screens and a
 * venue grid screen. Each test launches the app, picks a menu entry, takes the activity that
 * follows, checks its class and views, then taps an item and reads the URL that the opened
 * WebViewActivity loaded. rows and open both offset positions by the list's header count, so item
 * numbers count from the first real row on the plain list and on the parallax one alike. loadedUrl
 * asserts the screen class first and then asks Robolectric's WebView shadow for the last URL it
 * loaded.
 */
package com.symenix.android.ateneoblueeagles;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvoto.android.core.R;
import com.symenix.android.base.customviews.parallaxheaderlistview.ParallaxListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Venue info from the left menu: list, grid and the speedway's list under a parallax header. */
@RunWith(RobolectricTestRunner.class)
public class VenueJobsTest
{
    /**
     * Both list screens must match this list, and it is compared with equals, so a missing, extra
     * or reordered row fails the test.
     */
    private static final List<String> TITLES = Arrays.asList("Arena Map", "Directions", "Seating Chart", "Venue Information");

    @Test
    public void venueListAndGridOpenEachItemsUriOfTheEnvironment() throws Exception
    {
        Activity main = AppHost.launch();
        RewardsJobsTest.menu(main, "Venue");
        Activity list = AppHost.follow(main, 5000);
        assertEquals("com.symenix.android.sports.activity.VenueInfoActivity", list.getClass().getName());
        assertEquals("Venue Info", ((ActionBarActivity) list).getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, list.findViewById(R.id.ivVenue).getVisibility());
        ListView lv = (ListView) list.findViewById(R.id.lvVenue);
        // rows joins each row's text views with a space, so a row with a title and a subtitle
        // would read "Title Subtitle" and no longer match.
        assertEquals(TITLES, rows(lv));
        // the app runs in the dev environment (app_env), so the items open the _dev URIs
        assertEquals("http://localhost:8089/pages/dev/seating.html", open(lv, 2));

        RewardsJobsTest.menu(main, "Venue Guide");
        Activity grid = AppHost.follow(main, 5000);
        assertEquals("Arena Map", ((TextView) grid.findViewById(R.id.venueGridMapTextView)).getText().toString());
        grid.findViewById(R.id.venueInformationSeatingTextView).performClick();
        assertEquals("http://localhost:8089/pages/dev/venue.html", loadedUrl(AppHost.follow(grid, 5000)));
    }

    @Test
    public void speedwayVenueListsItemsUnderParallaxHeader() throws Exception
    {
        Activity main = AppHost.launch();
        RewardsJobsTest.menu(main, "Speedway Venue");
        Activity dover = AppHost.follow(main, 5000);
        assertEquals("com.symenix.android.sports.activity.dover_speedway.DoverVenueInfoActivity", dover.getClass().getName());
        ParallaxListView lv = (ParallaxListView) dover.findViewById(R.id.lvVenue);
        // Exactly one header is expected, which is why rows and open must skip getHeaderViewsCount
        // positions here.
        assertEquals(1, lv.getHeaderViewsCount());
        assertEquals(TITLES, rows(lv));
        assertEquals("http://localhost:8089/pages/dev/directions.html", open(lv, 1));
    }

    /** The item titles of the list, headers left out. */
    private static List<String> rows(ListView pList)
    {
        List<String> rows = new ArrayList<String>();
        // With headers, the ListView's adapter counts them too, so the loop starts after them and
        // still ends at the full count.
        for (int i = pList.getHeaderViewsCount(); i < pList.getAdapter().getCount(); i++)
        {
            // Passing null as convertView builds a fresh row every time, so rows that are not on
            // screen are read as well.
            rows.add(String.join(" ", RewardsJobsTest.texts(pList.getAdapter().getView(i, null, pList))));
        }
        return rows;
    }

    /** Taps the item and answers the page that the opened screen loads. */
    private static String open(ListView pList, int pItem) throws Exception
    {
        // Example: on the speedway list with one header, item 1 becomes adapter position 2.
        int position = pList.getHeaderViewsCount() + pItem;
        // The row is built fresh only to hand performItemClick a view; the id 0 is not checked by
        // the assertions.
        pList.performItemClick(pList.getAdapter().getView(position, null, pList), position, 0);
        // The list's context is taken to be its activity, the one the tapped item navigates away
        // from.
        return loadedUrl(AppHost.follow((Activity) pList.getContext(), 5000));
    }

    private static String loadedUrl(Activity pWeb)
    {
        // Checking the class first makes a wrong screen fail with its name rather than later in
        // the WebView lookup.
        assertEquals("com.melvoto.android.core.activity.WebViewActivity", pWeb.getClass().getName());
        return shadowOf((WebView) RewardsJobsTest.find(pWeb.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
    }
}
