/*
 * Robolectric tests that drive the app's main screen: start-up with the stub server stopped, the
 * bottom tabs, deep links by host, and the left drawer menu. Most steps go through helpers shared
 * from AccountJobsTest and AppHost. Checks read three things: the simple class name of the
 * fragment in the container, the action bar title, and the next activity intent recorded by the
 * application shadow. The menu test signs in partway through, so its later steps rely on the order
 * in which it runs.
 */
package com.symenix.android.ateneoblueeagles;

import static com.symenix.android.ateneoblueeagles.AccountJobsTest.dialogButton;
import static com.symenix.android.ateneoblueeagles.AccountJobsTest.menuIndex;
import static com.symenix.android.ateneoblueeagles.AccountJobsTest.name;
import static com.symenix.android.ateneoblueeagles.AccountJobsTest.openMenu;
import static com.symenix.android.ateneoblueeagles.AccountJobsTest.tap;
import static com.symenix.android.ateneoblueeagles.AccountJobsTest.tapMenu;
import static com.symenix.android.ateneoblueeagles.AccountJobsTest.tapTab;
import static com.symenix.android.ateneoblueeagles.AccountJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melvoto.android.core.R;
import com.melvoto.android.core.ui.NavMenuItem;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

/** Start-up with the server down, the tabs, the deep links of the tabs, the left menu. */
@RunWith(RobolectricTestRunner.class)
public class NavigationJobsTest
{
    /**
     * Returns the simple class name of the fragment attached to the container. If no fragment is
     * attached, the chained call throws NullPointerException.
     */
    static String fragment(Activity pMain)
    {
        return ((AppCompatActivity) pMain).getSupportFragmentManager().findFragmentById(R.id.fragmentContainter).getClass().getSimpleName();
    }

    static String title(Activity pMain)
    {
        // String.valueOf turns a null title into the text "null" instead of throwing, so a missing
        // title fails assertEquals as a mismatch.
        return String.valueOf(((AppCompatActivity) pMain).getSupportActionBar().getTitle());
    }

    /** The intent of the next screen asked for, started or not. */
    static Intent next()
    {
        // The application shadow's queue gives up each started intent once. Each call therefore
        // takes the next intent, and it returns null when no screen was asked for since the last
        // read.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Runs the drawer's slide to its end, as frames would. */
    static boolean settledOpen(Activity pActivity) throws Exception
    {
        // The drawer's slide advances only when computeScroll is called, which normally happens
        // each frame.
        DrawerLayout drawer = (DrawerLayout) pActivity.findViewById(R.id.drawer_layout);
        // Fifty rounds of computeScroll with idling in between let the slide reach its end before
        // the open state is read. Reading the state straight after a tap could still see the
        // drawer as open.
        for (int i = 0; i < 50; i++)
        {
            drawer.computeScroll();
            AppHost.idle(20);
        }
        return drawer.isDrawerOpen(Gravity.START);
    }

    @Test
    public void serverDownShowsTheNetworkErrorAndCloses() throws Exception
    {
        // With the server stopped, start-up cannot reach it. The finally block starts a stub on
        // port 8089 again even when an assertion fails, so later tests still have a server.
        AppHost.server().stop();
        try
        {
            // Builds the same launcher intent the system sends, limited to this app's package, so
            // start-up runs from the entry screen.
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity startup = AppHost.start(launcher);
            // Polls for up to 40 seconds of wall-clock time until a dialog is showing. If none
            // appears, the loop ends and the text checks fail, printing the collected texts as the
            // message.
            long end = System.currentTimeMillis() + 40000;
            while (System.currentTimeMillis() < end && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()))
            {
                AppHost.idle(200);
            }
            List<String> texts = AppHost.texts(startup);
            assertTrue(texts.toString(), texts.contains("Network Error"));
            assertTrue(texts.toString(), texts.contains("No network connection. Please check your connection and try again."));
            dialogButton(true);
            // Confirming the network error must close the start-up screen and must not ask for any
            // further screen.
            assertTrue(startup.isFinishing());
            assertNull(next());
        }
        finally
        {
            StubServer.start(8089);
        }
    }

    @Test
    public void tabsOpenTheirFragmentsAndTheGatedTabAsksToSignIn() throws Exception
    {
        Activity main = AppHost.launch();
        assertEquals("News", title(main));
        assertEquals("NewsFeedFragment", fragment(main));
        // Each pair holds a tab's expected title and its fragment class. The pairs are for tabs 1
        // to 3, since tab 0 (News) is already shown at launch.
        String[][] tabs = { { "Team", "TeamFragment" }, { "Schedule", "ScheduleListFragment" }, { "Calendar", "ScheduleCalendarFragment" } };
        for (int i = 0; i < tabs.length; i++)
        {
            tapTab(main, i + 1);
            assertEquals(tabs[i][0], title(main));
            assertEquals(tabs[i][0], tabs[i][1], fragment(main));
        }
        // Social needs a signed-in user: Cancel stays, Sign In opens the landing
        tapTab(main, 4);
        assertTrue(AppHost.texts(main).contains("Please sign in to see this page."));
        // Declining the sign-in prompt leaves the previous tab in place, so the title and fragment
        // still read Calendar.
        dialogButton(false);
        assertEquals("Calendar", title(main));
        assertEquals("ScheduleCalendarFragment", fragment(main));
        tapTab(main, 4);
        dialogButton(true);
        assertEquals("SignInLandingActivity", name(AppHost.follow(main, 5000)));
    }

    @Test
    public void eachTabHostOpensItsFragment() throws Exception
    {
        AppHost.launch();
        // Each pair is a link host, matched exactly as spelled, and the fragment it must show.
        // Several hosts share a fragment; for example, myshows, myplanner and myplannerwinter all
        // give MyPlannerFragmentWinter.
        String[][] hosts = { { "home", "NewsFeedFragment" }, { "team", "TeamFragment" }, { "schedule", "ScheduleListFragment" },
                { "shedulelisthockey", "ScheduleListFragment" }, { "calendar", "ScheduleCalendarFragment" },
                // the social tab needs a signed-in user: a signed-out user's link to it opens the first tab
                { "interact", "NewsFeedFragment" }, { "social", "NewsFeedFragment" }, { "cuisine", "CuisineFragment" },
                { "schedulelistfashion", "ScheduleFeedListFragment" },
                { "eventfeedlist", "EventFeedListFragment" }, { "myplannerwinter", "MyPlannerFragmentWinter" },
                { "tab_webview", "WebViewFragment" }, { "tab_webview_2", "WebViewFragment" }, { "tab_map", "GoogleMapFragment" },
                { "exhibitors", "ExhibitorFeedFragment" }, { "map_ww", "GoogleMapFragmentww" }, { "dover_feed_list", "DoverNewsFeedFragment" },
                { "myshows", "MyPlannerFragmentWinter" }, { "myplanner", "MyPlannerFragmentWinter" },
                // a host without a fragment of its own opens the first tab
                { "launch_app", "NewsFeedFragment" } };
        for (String[] host : hosts)
        {
            // The host itself is the assertion message, so a failure names the link that broke.
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ateneoblueeagles://" + host[0])).setPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity main = AppHost.start(link);
            assertEquals(host[0], AccountJobsTest.MAIN, main.getClass().getName());
            assertEquals(host[0], host[1], fragment(main));
        }
        // The same link without setPackage must still resolve, and the schedule host must also set
        // the Schedule title.
        assertEquals("Schedule", title(AppHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("ateneoblueeagles://schedule")))));
    }

    @Test
    public void leftMenuShowsItsStylesOpensTargetsAndGatesByLoginState() throws Exception
    {
        Activity main = AppHost.launch();
        ListView menu = openMenu(main);
        // styles: every row builds in its style's layout; the branding header with its subtitle, the version footer
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
        {
            // Passing a null convertView makes every row inflate anew in the layout of its style.
            assertTrue(menu.getAdapter().getView(i, null, menu) != null);
        }
        View branding = menu.getAdapter().getView(menuIndex(menu, "Home"), null, menu);
        assertEquals("News and scores", ((TextView) branding.findViewById(R.id.sub_title)).getText().toString());
        // Comparing the found view's id with R.id.title proves the Team Info row has that view; a
        // missing view throws instead.
        assertEquals(R.id.title, ((TextView) menu.getAdapter().getView(menuIndex(menu, "Team Info"), null, menu).findViewById(R.id.title)).getId());
        // A result above zero means the version footer is present and is not the first row.
        assertTrue(menuIndex(menu, "Version 1.0") > 0);

        // close_nav only closes
        tapMenu(menu, "Team");
        // The drawer's slide is run to its end first, so an animation still in progress is not
        // read as open.
        assertFalse(settledOpen(main));
        assertNull(next());

        // a target opens with the item's title
        menu = openMenu(main);
        tapMenu(menu, "Team Info");
        Intent team = next();
        assertEquals("ateneoblueeagles://teaminfo/roster", team.getDataString());
        assertEquals("Team Info", team.getStringExtra("TITLE"));
        // Resolves the intent through the package manager. The greedy pattern strips everything up
        // to the last dot, so a name like a.b.TeamTabStripActivity becomes TeamTabStripActivity.
        assertEquals("TeamTabStripActivity", RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(team, 0).activityInfo.name.replaceAll(".*\\.", ""));
        // the plain activities' menu (NavMenuFragment) on the Inbox screen
        tapMenu(openMenu(main), "Inbox");
        // Starts the Inbox screen from the recorded intent so that its own menu, a different
        // fragment, can be tested.
        Activity inbox = AppHost.start(next());
        assertEquals("InboxActivity", name(inbox));
        tapMenu(openMenu(inbox), "Standings");
        assertEquals("ateneoblueeagles://teaminfo/standings", next().getDataString());
        // a cell of a tiled row
        menu = openMenu(main);
        int tiles = 0;
        // Moves to the position of the first row styled TiledItem.
        while (((NavMenuItem) menu.getAdapter().getItem(tiles)).getStyle() != NavMenuItem.NavMenuItemStyle.TiledItem)
        {
            tiles++;
        }
        // Clicks the second cell of that tiled row, then idles so the click handler can ask for
        // its screen.
        menu.getAdapter().getView(tiles, null, menu).findViewById(R.id.llContent2).performClick();
        AppHost.idle(300);
        assertEquals("ateneoblueeagles://tab_map", next().getDataString());

        // gated items ask the anonymous user to sign in, each with its text
        menu = openMenu(main);
        tapMenu(menu, "My Rewards");
        assertTrue(AppHost.texts(main).contains("Please sign in to see your rewards."));
        dialogButton(false);
        // Cancel must not ask for any screen.
        assertNull(next());
        menu = openMenu(main);
        // The Sign In item is listed only while the user is anonymous.
        assertTrue(menuIndex(menu, "Sign In") > 0);
        tapMenu(menu, "Sign In");
        assertTrue(AppHost.texts(main).contains("Please sign in to use this feature."));
        dialogButton(true);
        Activity login = tap(AppHost.follow(main, 5000), R.id.btn_login);
        type(login, R.id.email, "fan@example.com");
        type(login, R.id.password, "eagles123");
        Activity profile = tap(login, R.id.sign_in_button);
        assertEquals("MyProfileActivity", name(profile));

        // signed in: the anonymous-only item is hidden, the gated one opens at once
        menu = openMenu(profile);
        // A result of -1 from menuIndex means the row is not in the menu.
        assertEquals(-1, menuIndex(menu, "Sign In"));
        tapMenu(menu, "Members Page");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may be an earlier, already dismissed one, so only a dialog that is
        // still showing counts as a prompt.
        assertTrue(dialog == null || !dialog.isShowing());
        assertEquals("ateneoblueeagles://tab_webview_2", next().getDataString());
    }
}
