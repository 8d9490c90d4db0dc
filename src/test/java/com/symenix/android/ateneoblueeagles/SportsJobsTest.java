package com.symenix.android.ateneoblueeagles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CalendarView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvoto.android.core.R;
import com.symenix.android.base.config.Config;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Schedule, calendar, live score card and the stats cache, from the app's start against the stand-in's team data. */
@RunWith(RobolectricTestRunner.class)
public class SportsJobsTest
{
    @After
    public void tearDown() throws Exception
    {
        settle();
    }

    @Test
    public void scheduleListsScoresAndDatesAndBuysTickets() throws Exception
    {
        Activity main = tab(AppHost.launch(), "Schedule");
        ListView list = (ListView) main.findViewById(R.id.listView);
        List<String> past = row(list, "Red Hawks", "University Gym");
        assertTrue(past.toString(), past.contains("88") && past.contains("84") && past.toString().contains("Final, "));
        List<String> next = row(list, "@ Green Rams (8)");
        assertTrue(next.toString(), next.toString().matches(".*\\w{3}, \\w{3} \\d{1,2} \\d{1,2}:\\d{2} [AP]M.*"));

        View buy = find(list, "Buy Tickets", true);
        buy.performClick();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals("ateneoblueeagles://browser", browser.getDataString());
        assertTrue(browser.getStringExtra("WEBLINK"), browser.getStringExtra("WEBLINK").endsWith("/pages/tickets/G1006"));
        assertEquals("com.melvoto.android.core.activity.WebViewActivity", AppHost.follow(main, 5000).getClass().getName());
    }

    /** Config 1003 and 1004 let the buy button show for home and away games; past games never have one. */
    @Test
    public void buyButtonFollowsHomeAndAwayConfig() throws Exception
    {
        Activity main = tab(AppHost.launch(), "Schedule");
        ListView list = (ListView) main.findViewById(R.id.listView);
        setConfig(1003, "true", 1004, "false");
        assertEquals(View.GONE, buyButton(list, "@ Green Rams (8)"));
        assertEquals(View.VISIBLE, buyButton(list, "vs Purple Stallions (6)"));
        assertEquals(View.GONE, buyButton(list, "University Gym"));
        setConfig(1003, "false", 1004, "true");
        assertEquals(View.VISIBLE, buyButton(list, "@ Green Rams (8)"));
        assertEquals(View.GONE, buyButton(list, "vs Purple Stallions (6)"));
    }

    @Test
    public void calendarListsTheGamesOfThePickedDay() throws Exception
    {
        // the phone in the stand-in's time zone, so that its day and the games' days agree at any hour
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Manila"));
        try
        {
            calendarOpensOnTheNextGameAndListsThePickedDay();
        }
        finally
        {
            java.util.TimeZone.setDefault(zone);
        }
    }

    private void calendarOpensOnTheNextGameAndListsThePickedDay() throws Exception
    {
        Activity main = tab(AppHost.launch(), "Calendar");
        // opens on the day of the next game
        assertTrue(AppHost.texts(main).toString(), AppHost.texts(main).contains("@ Green Rams (8)"));
        Calendar day = Calendar.getInstance();
        pickDay(main, day);
        assertTrue(AppHost.texts(main).toString(), AppHost.texts(main).contains("No games on this day."));
        // the last game: yesterday at 19:30 in the stand-in's time zone
        Calendar game = Calendar.getInstance(java.util.TimeZone.getTimeZone("Asia/Manila"));
        game.add(Calendar.DAY_OF_MONTH, -1);
        game.set(Calendar.HOUR_OF_DAY, 19);
        game.set(Calendar.MINUTE, 30);
        day.setTimeInMillis(game.getTimeInMillis());
        pickDay(main, day);
        List<String> texts = AppHost.texts(main);
        assertTrue(texts.toString(), texts.contains("Red Hawks") && texts.contains("88") && texts.contains("84"));
    }

    @Test
    public void liveScoreCardFollowsTheServer() throws Exception
    {
        String game = admin("POST", "next", "{\"gameStatus\":\"HasStarted\",\"homeScore\":41,\"awayScore\":38,\"period\":2,\"clock\":\"03:12\",\"gameStatusStr\":\"Q2 03:12\"}");
        try
        {
            Activity main = AppHost.launch();
            View card = main.findViewById(R.id.fragLiveScore);
            // a cached game state is fresh for 15 seconds, then the card asks again
            assertTrue(texts(card).toString(), waitFor(card, "41", 40000));
            List<String> texts = texts(card);
            assertTrue(texts.toString(), texts.contains("38") && texts.contains("03:12") && texts.contains("Q2")
                    && texts.contains("Green Rams") && texts.contains("Blue Eagles") && !texts.contains("HasStarted"));
            admin("POST", game, "{\"gameStatus\":\"HasStarted\",\"homeScore\":44,\"awayScore\":38,\"period\":3,\"clock\":\"09:40\",\"gameStatusStr\":\"Q3 09:40\"}");
            assertTrue(texts(card).toString(), waitFor(card, "44", 40000));
            assertTrue(texts(card).toString(), texts(card).contains("Q3") && texts(card).contains("09:40"));
        }
        finally
        {
            admin("DELETE", game, null);
        }
    }

    @Test
    public void liveScoreCardBuysTicketsForTheNextGame() throws Exception
    {
        Activity main = AppHost.launch();
        View card = main.findViewById(R.id.fragLiveScore);
        assertTrue(waitFor(card, "@ Green Rams (8)", 40000));
        card.findViewById(R.id.btnBuy).performClick();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertNotNull(browser);
        assertTrue(browser.getStringExtra("WEBLINK"), browser.getStringExtra("WEBLINK").endsWith("/pages/tickets/G1006"));
    }

    /** A second visit within the valid time shows the cached stats: a change on the server is not fetched. */
    @Test
    public void secondVisitShowsCachedStats() throws Exception
    {
        Activity main = tab(AppHost.launch(), "Team");
        assertTrue(AppHost.texts(main).toString(), AppHost.texts(main).contains("6-2"));
        // the next game ends in a loss: the server now answers 6-3
        String game = admin("POST", "next", "{\"gameStatus\":\"Final\",\"homeScore\":80,\"awayScore\":70}");
        try
        {
            // the team stats page loads the team info anew, from the cache
            Activity team = tapRow(main, "Stats");
            AppHost.idle(3000);
            List<String> stats = texts(team.findViewById(R.id.teamStatsList));
            assertTrue(stats.toString(), stats.containsAll(java.util.Arrays.asList("GP", "8", "L", "2")));
        }
        finally
        {
            admin("DELETE", game, null);
        }
    }

    /*======================================================================
     * Helpers, shared with TeamJobsTest
     *======================================================================*/

    /**
     * The app's singletons live on into the next test of this JVM, and so do this test's screens: the
     * answers under way are let land, and the screens' receivers are cut off from the next test's
     * broadcasts.
     */
    static void settle() throws Exception
    {
        AppHost.idle(1500);
        Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Clicks the tab titled pTitle and lets its screen load. */
    static Activity tab(Activity pMain, String pTitle) throws Exception
    {
        find(pMain.findViewById(R.id.tabbar), pTitle, false).performClick();
        AppHost.idle(3000);
        return pMain;
    }

    /** Taps the row of pList (or any list under pRoot) that shows pText, and follows the app. */
    static Activity tapRow(Activity pFrom, String pText) throws Exception
    {
        View v = find(pFrom.getWindow().getDecorView(), pText, true);
        while (!(v.getParent() instanceof AdapterView))
        {
            v = (View) v.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int pos = list.getPositionForView(v);
        list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        return AppHost.follow(pFrom, 6000);
    }

    /** The first view showing pText, under an AdapterView when pInList. */
    static View find(View pRoot, String pText, boolean pInList)
    {
        View found = find(pRoot, pText, pInList, false);
        assertNotNull("no " + pText + " in " + texts(pRoot), found);
        return found;
    }

    private static View find(View pView, String pText, boolean pInList, boolean pUnder)
    {
        if (pView.getVisibility() != View.VISIBLE)
        {
            return null;
        }
        pUnder = pUnder || pView instanceof AdapterView;
        if ((pUnder || !pInList) && pView instanceof TextView && pText.equals(((TextView) pView).getText().toString().trim()))
        {
            return pView;
        }
        if (pView instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++)
            {
                View f = find(((ViewGroup) pView).getChildAt(i), pText, pInList, pUnder);
                if (f != null)
                {
                    return f;
                }
            }
        }
        return null;
    }

    static List<String> texts(View pView)
    {
        List<String> out = new ArrayList<String>();
        collect(pView, out);
        return out;
    }

    private static void collect(View pView, List<String> pOut)
    {
        if (pView.getVisibility() == View.VISIBLE)
        {
            if (pView instanceof TextView && ((TextView) pView).getText().toString().trim().length() > 0)
            {
                pOut.add(((TextView) pView).getText().toString().trim());
            }
            for (int i = 0; pView instanceof ViewGroup && i < ((ViewGroup) pView).getChildCount(); i++)
            {
                collect(((ViewGroup) pView).getChildAt(i), pOut);
            }
        }
    }

    /** Runs the app until pView shows pText; false when it does not within pMillis. */
    static boolean waitFor(View pView, String pText, long pMillis) throws Exception
    {
        long end = System.currentTimeMillis() + pMillis;
        while (!texts(pView).contains(pText) && System.currentTimeMillis() < end)
        {
            AppHost.idle(250);
        }
        return texts(pView).contains(pText);
    }

    /** The row view that the list's adapter makes for the item showing all of pTexts. */
    static View rowView(AdapterView<?> pList, String... pTexts)
    {
        for (int i = 0; i < pList.getAdapter().getCount(); i++)
        {
            View row = pList.getAdapter().getView(i, null, (ViewGroup) pList);
            if (texts(row).containsAll(java.util.Arrays.asList(pTexts)))
            {
                return row;
            }
        }
        throw new AssertionError("no row with " + java.util.Arrays.toString(pTexts));
    }

    static List<String> row(AdapterView<?> pList, String... pTexts)
    {
        return texts(rowView(pList, pTexts));
    }

    private static int buyButton(ListView pList, String pText)
    {
        View buy = rowView(pList, pText).findViewById(R.id.btnBuy);
        return buy == null ? View.GONE : buy.getVisibility();
    }

    private static void setConfig(Object... pIdsAndValues)
    {
        SparseArray<String> values = new SparseArray<String>();
        for (int i = 0; i < pIdsAndValues.length; i += 2)
        {
            values.put((Integer) pIdsAndValues[i], (String) pIdsAndValues[i + 1]);
        }
        Config.Instance.loadAppConfig(values);
    }

    /** A tap on a day of the calendar, as its date listener gets it. */
    private static void pickDay(Activity pMain, Calendar pDay) throws Exception
    {
        CalendarView calendar = (CalendarView) pMain.findViewById(R.id.scheduleCalendar);
        Field delegate = CalendarView.class.getDeclaredField("mDelegate");
        delegate.setAccessible(true);
        Object d = delegate.get(calendar);
        Field listener = d.getClass().getDeclaredField("mOnDateChangeListener");
        listener.setAccessible(true);
        ((CalendarView.OnDateChangeListener) listener.get(d)).onSelectedDayChange(calendar,
                pDay.get(Calendar.YEAR), pDay.get(Calendar.MONTH), pDay.get(Calendar.DAY_OF_MONTH));
        AppHost.idle(300);
    }

    /** Calls the stand-in's game admin hook; answers the game's id. */
    static String admin(String pMethod, String pGame, String pBody) throws Exception
    {
        return admin(pMethod, "game/" + pGame, pBody, true);
    }

    static String admin(String pMethod, String pPath, String pBody, boolean pGame) throws Exception
    {
        AppHost.server();
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8089/admin/" + pPath).openConnection();
        c.setRequestMethod(pMethod);
        if (pBody != null)
        {
            c.setDoOutput(true);
            c.getOutputStream().write(pBody.getBytes("UTF-8"));
        }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream())
        {
            String answer = new String(in.readAllBytes(), "UTF-8");
            return answer.replaceFirst("(?s).*\"gameId\":\"([^\"]+)\".*", "$1");
        }
    }
}
