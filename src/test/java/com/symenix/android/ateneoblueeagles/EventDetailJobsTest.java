/*
 * Signs in from the account landing, opens the schedule deep link so the events and their map pins
 * are stored, then opens the planner and taps an event into its detail pager. It checks the
 * current page's texts and its map button's visibility and click, and that moving to the next
 * index shows the next planner event.
 */
package com.symenix.android.ateneoblueeagles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The event detail reached from my planner (EventDoverActivity over SliderActivity). */
@RunWith(RobolectricTestRunner.class)
public class EventDetailJobsTest
{
    @Test
    public void plannerEventShowsFieldsOpensMapPinAndSwipes() throws Exception
    {
        EventJobsTest.signIn(AccountJobsTest.landing());
        // the schedule keeps the events on the phone with their map pins
        AppHost.open("ateneoblueeagles://schedulelistcuisine");
        // The schedule is given time to finish storing its events before the planner reads them.
        AppHost.idle(3000);
        Activity planner = AppHost.open("ateneoblueeagles://myplannerwinter");
        ListView saved = (ListView) planner.findViewById(R.id.listView);
        EventJobsTest.tap(saved, EventJobsTest.find(saved, "Opening tip-off"));
        Activity event = AppHost.follow(planner, 8000);
        assertEquals("EventDoverActivity", event.getClass().getSimpleName());
        AppHost.idle(2000);
        ViewPager pager = (ViewPager) event.findViewById(R.id.pager);
        List<String> texts = EventJobsTest.page(pager);
        assertTrue(texts.toString(), texts.contains("Opening tip-off fan fest") && texts.contains("Music, games and a meet-and-greet before the home opener."));

        // the event's map pin, looked up on the server, opens the map
        View map = ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView().findViewById(R.id.mapButton);
        // instantiateItem on the current index is used to reach the current page's fragment, whose
        // view holds the map button.
        assertEquals(View.VISIBLE, map.getVisibility());
        map.performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Only the string form of the extras is checked, for the map path.
        assertTrue(String.valueOf(next.getExtras()), String.valueOf(next.getExtras()).contains("/pages/map/stage"));

        // a swipe moves to the next event of the planner
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        // The pager needs an idle after setCurrentItem before the new page's view can be read.
        AppHost.idle(500);
        assertTrue(EventJobsTest.page(pager).toString(), EventJobsTest.page(pager).contains("Alumni shoot-around"));
    }
}
