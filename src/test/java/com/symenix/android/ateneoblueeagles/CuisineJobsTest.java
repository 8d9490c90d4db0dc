/*
 * Drives the cuisine landing under Robolectric: each tile's click is checked against the launch
 * links kept in resources, and the first tile leads into the event schedule. In the schedule, the
 * options menu opens a session filter popup that narrows the list and then restores it. An event
 * is then opened, and the test waits for its map button before checking the map and calendar
 * intents. Both tests start from AppHost.launch and open the landing by its deep link. They read
 * and tap list rows with helpers imported from EventJobsTest.
 */
package com.symenix.android.ateneoblueeagles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.symenix.android.ateneoblueeagles.EventJobsTest.find;
import static com.symenix.android.ateneoblueeagles.EventJobsTest.rows;
import static com.symenix.android.ateneoblueeagles.EventJobsTest.tap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The cuisine landing and the event schedule, reached from the left menu's link. The tests run in name order: the
 * schedule's map pin lookup is an AsyncTask, which must not queue behind tasks that an earlier test left behind.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class CuisineJobsTest
{
    @Test
    public void tilesOfCuisineLandingOpenTheirLinks() throws Exception
    {
        AppHost.launch();
        Activity cuisine = AppHost.open("ateneoblueeagles://cuisine");
        // The string array and the tiles array are paired by index, so tile i must launch
        // links[i]; a new tile needs an entry in both, in the same order.
        String[] links = cuisine.getResources().getStringArray(R.array.cuisine_fragment_launch_intents);
        int[] tiles = { R.id.rlContent1, R.id.rlContent2, R.id.rlContent3 };
        for (int i = 0; i < tiles.length; i++)
        {
            cuisine.findViewById(tiles[i]).performClick();
            // getNextStartedActivity takes the recorded start off the queue, so each pass of the
            // loop reads the intent its own click produced.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(links[i], next.getDataString());
        }
    }

    @Test
    public void scheduleListsEventsFiltersBySessionAndOpensEvent() throws Exception
    {
        AppHost.launch();
        Activity cuisine = AppHost.open("ateneoblueeagles://cuisine");
        cuisine.findViewById(R.id.rlContent1).performClick();
        Activity sched = AppHost.follow(cuisine, 10000);
        ListView list = (ListView) sched.findViewById(R.id.teamRoster);
        // find returns the first row holding the text and throws if there is none, so these two
        // checks fix the relative order of the three events.
        assertTrue(rows(list).toString(), find(list, "Opening tip-off") < find(list, "Cooking demo"));
        assertTrue(find(list, "Cooking demo") < find(list, "Autograph session"));

        // the filter offers all sessions and each session of the feed; one session leaves its events only
        sched.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.action_filter));
        AppHost.idle(1000);
        ListView sessions = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lvFilter);
        // Position 0 is the all-sessions entry, which is tapped below to bring the list back, so
        // index 2 is a single session expected to hold only the cooking demo.
        assertEquals(rows(sessions).toString(), 6, rows(sessions).size());
        tap(sessions, 2);
        AppHost.idle(1500);
        // The same ListView is read again after the filter; rows rebuilds every row from the
        // adapter, so it reflects the filtered contents.
        assertEquals(rows(list).toString(), 1, rows(list).size());
        assertTrue(rows(list).get(0), rows(list).get(0).contains("Cooking demo: game-day grill"));

        // "All Sessions" brings every event back
        sched.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.action_clear_filter));
        AppHost.idle(1000);
        tap((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lvFilter), 0);
        AppHost.idle(1500);
        assertTrue(rows(list).toString(), find(list, "Autograph session") > find(list, "Opening tip-off"));

        tap(list, find(list, "Cooking demo"));
        Activity event = AppHost.follow(sched, 8000);
        assertEquals("EventActivity", event.getClass().getSimpleName());
        List<String> texts = AppHost.texts(event);
        assertTrue(texts.toString(), texts.contains("Cooking demo: game-day grill"));
        assertTrue(texts.toString(), texts.contains("Grilling tips for tailgates."));

        // its map pin comes from the server and opens the map; the menu adds it to the calendar
        View mapButton = event.findViewById(R.id.mapButton);
        // Up to 100 rounds of AppHost.idle(100), because the button turns visible only after the
        // pin lookup completes; if it never does, the click still runs and the intent checks below
        // fail.
        for (int i = 0; i < 100 && mapButton.getVisibility() != View.VISIBLE; i++)
        {
            AppHost.idle(100);
        }
        mapButton.performClick();
        Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(map.getComponent().getClassName().endsWith(".WebViewActivity"));
        assertEquals("http://localhost:8089/pages/map/food-court", map.getStringExtra("WEBLINK"));
        // The calendar item yields an ACTION_INSERT intent whose title extra must carry the event
        // name.
        event.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.designer_calendar));
        Intent calendar = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertTrue(calendar.getExtras().toString(), calendar.getStringExtra("title").contains("Cooking demo"));
    }
}
