package com.symenix.android.ateneoblueeagles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** The event and cuisine screens, reached from the left menu's links and the links the app shows. */
@RunWith(RobolectricTestRunner.class)
public class EventJobsTest
{
    @Test
    public void cuisineTilesOpenTheirLinks() throws Exception
    {
        AppHost.launch();
        Activity cuisine = AppHost.open("ateneoblueeagles://cuisine");
        String[] links = cuisine.getResources().getStringArray(R.array.cuisine_fragment_launch_intents);
        int[] tiles = { R.id.rlContent1, R.id.rlContent2, R.id.rlContent3 };
        for (int i = 0; i < tiles.length; i++)
        {
            cuisine.findViewById(tiles[i]).performClick();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(links[i], next.getDataString());
        }
    }

    @Test
    public void scheduleShowsEventsBySessionFiltersAndOpensEvent() throws Exception
    {
        AppHost.launch();
        Activity cuisine = AppHost.open("ateneoblueeagles://cuisine");
        cuisine.findViewById(R.id.rlContent1).performClick();
        Activity sched = AppHost.follow(cuisine, 10000);
        ListView list = (ListView) sched.findViewById(R.id.teamRoster);
        System.out.println("[rows] " + rows(list));
        sched.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.action_filter));
        AppHost.idle(1000);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView sessions = (ListView) popup.getContentView().findViewById(R.id.lvFilter);
        System.out.println("[sessions] " + rows(sessions));
        tap(sessions, 2);
        AppHost.idle(1500);
        System.out.println("[rows] " + rows(list));
        tap(list, 0);
        Activity event = AppHost.follow(sched, 8000);
        AppHost.print(event);
    }

    @Test
    public void eventListOpensRowsAndAddsToPlanner() throws Exception
    {
        AppHost.launch();
        Activity cuisine = AppHost.open("ateneoblueeagles://cuisine");
        cuisine.findViewById(R.id.rlContent3).performClick();
        Activity feed = AppHost.follow(cuisine, 10000);
        ListView list = (ListView) feed.findViewById(R.id.scheduleList);
        System.out.println("[rows] " + rows(list));
        ((Spinner) feed.findViewById(R.id.event_filter_spinner)).setSelection(1);
        AppHost.idle(2000);
        System.out.println("[rows] " + rows(list));
        View row = list.getAdapter().getView(1, null, list);
        row.findViewById(R.id.icon).performClick();
        AppHost.idle(1000);
        System.out.println("[dialog] " + AppHost.texts(feed));
        tap(list, 1);
        Activity event = AppHost.follow(feed, 8000);
        AppHost.print(event);
        ((ViewPager) event.findViewById(R.id.pager)).setCurrentItem(2);
        AppHost.idle(1000);
        AppHost.print(event);
    }

    @Test
    public void exhibitorsAndPlanner() throws Exception
    {
        AppHost.launch();
        Activity cuisine = AppHost.open("ateneoblueeagles://cuisine");
        cuisine.findViewById(R.id.rlContent2).performClick();
        Activity ex = AppHost.follow(cuisine, 10000);
        AppHost.print(ex);
        Activity planner = AppHost.open("ateneoblueeagles://myplannerwinter");
        AppHost.print(planner);
    }

    /** The texts of each row of a list, as its adapter makes them. */
    static List<String> rows(ListView pList)
    {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = pList.getAdapter();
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
        pList.performItemClick(row, pPosition, pList.getAdapter().getItemId(pPosition));
    }

    private static void collect(View pView, List<String> pTexts)
    {
        if (pView.getVisibility() != View.VISIBLE)
        {
            return;
        }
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
