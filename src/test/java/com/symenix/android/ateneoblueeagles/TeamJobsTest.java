/*
 * Drives the team screens through Robolectric from a fresh launch, reusing the SportsJobsTest
 * helpers: tab, tapRow, row and texts. tapRow clicks the list row that shows a text and returns
 * the activity that follows. The team pager is checked by page index, and the link test pins these
 * as 0 roster, 1 leaders, 2 stats and 3 standings. Lists are read through their adapters' getView,
 * so rows outside the laid-out area still count. After each test, settle lets pending answers land
 * and clears LocalBroadcastManager's instance, so this test's screens stop receiving the next
 * test's broadcasts.
 */
package com.symenix.android.ateneoblueeagles;

import static com.symenix.android.ateneoblueeagles.SportsJobsTest.row;
import static com.symenix.android.ateneoblueeagles.SportsJobsTest.tab;
import static com.symenix.android.ateneoblueeagles.SportsJobsTest.tapRow;
import static com.symenix.android.ateneoblueeagles.SportsJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.ListView;

import com.android.volley.toolbox.NetworkImageView;
import com.melvoto.android.core.R;
import com.melvoto.android.core.bll.StatsManager;
import com.melvoto.android.core.sal.stats.StatsRequestType;
import com.symenix.android.base.config.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The team tab and its pages, player stats and the team directory, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class TeamJobsTest
{
    @After
    public void tearDown() throws Exception
    {
        SportsJobsTest.settle();
    }

    @Test
    public void teamTabShowsTheTeamAndOpensItsRoster() throws Exception
    {
        Activity main = tab(AppHost.launch(), "Team");
        List<String> texts = AppHost.texts(main);
        // The tab's summary shows the record 6-2 and the four entries that the later tapRow calls
        // pick from.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Blue Eagles", "6-2", "Roster", "Leaders", "Stats", "Standings")));
        Activity team = tapRow(main, "Roster");
        // Entering the pager through Roster lands it on page 0.
        assertEquals(0, pager(team).getCurrentItem());
        List<String> player = row((ListView) team.findViewById(R.id.teamRoster), "Tomas Villar");
        assertTrue(player.toString(), player.containsAll(Arrays.asList("7", "G", "6-1", "176 lbs")));
    }

    /** The menu's links open the team pager on their segment; the other segments of the link pick theirs. */
    @Test
    public void teamInfoLinkOpensItsSegment() throws Exception
    {
        Activity main = AppHost.launch();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        AppHost.idle(500);
        // The menu's Standings entry lands the pager on page 3, the last segment.
        Activity team = tapRow(main, "Standings");
        assertEquals(3, pager(team).getCurrentItem());
        // Each teaminfo link opens its own activity, and the link's last path segment chooses the
        // starting page.
        assertEquals(1, pager(AppHost.open("ateneoblueeagles://teaminfo/leaders")).getCurrentItem());
        assertEquals(2, pager(AppHost.open("ateneoblueeagles://teaminfo/stats")).getCurrentItem());
        assertEquals(0, pager(AppHost.open("ateneoblueeagles://teaminfo/roster")).getCurrentItem());
    }

    @Test
    public void rosterTapOpensPlayerStatsWithMetadataColumnsAndSwipes() throws Exception
    {
        Activity team = tapRow(tab(AppHost.launch(), "Team"), "Roster");
        Activity stats = tapRow(team, "Tomas Villar");
        ViewPager pager = (ViewPager) stats.findViewById(R.id.pager);
        List<String> page = page(stats, pager);
        // the metadata's columns: first, then the last three from the right
        assertTrue(page.toString(), page.containsAll(Arrays.asList("#7 Tomas Villar", "Makati", "Stat", "Last game", "Career", "Season")));
        assertTrue(page.toString(), page.indexOf("Last game") < page.indexOf("Season"));
        // Takes the label and the three texts after it, which are the Points values in the page's
        // column order.
        List<String> points = page.subList(page.indexOf("Points"), page.indexOf("Points") + 4);
        assertEquals(Arrays.asList("Points", "19", "13.8", "15.2"), points);
        // Moving the pager one page forward shows the next player in the roster.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        AppHost.idle(1500);
        assertTrue(page(stats, pager).toString(), page(stats, pager).contains("#11 Nico Aldana"));
        // a game-state refresh leaves the swiped-to player in place
        StatsManager.Instance.nudgeRefresh(StatsRequestType.GameState, null);
        AppHost.idle(2000);
        assertTrue(page(stats, pager).toString(), page(stats, pager).contains("#11 Nico Aldana"));
        // instantiateItem is used here to reach the fragment for the current position.
        Fragment shown = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        // The player image is loaded from the local server's players image path.
        assertEquals("http://localhost:8089/images/players/3002_75.png", ((NetworkImageView) shown.getView().findViewById(R.id.playerImage)).getImageURL());
    }

    @Test
    public void leadersShowTheTeamsLeadingPlayers() throws Exception
    {
        Activity team = tapRow(tab(AppHost.launch(), "Team"), "Leaders");
        AppHost.idle(2000);
        // This idle gives the leaders list time to fill before it is read.
        List<String> leaders = texts(team.findViewById(R.id.teamLeaders));
        assertTrue(leaders.toString(), leaders.containsAll(Arrays.asList("Points: 15.2", "#7 Tomas Villar", "Rebounds: 9.6", "#23 Paolo Serrano")));
    }

    /** Team stats; standings sorted on the client by division and seed where config 509 says so, else as served. */
    @Test
    public void statsAndStandingsMarkTheTeam() throws Exception
    {
        Activity main = tab(AppHost.launch(), "Team");
        Activity team = tapRow(main, "Stats");
        // rows flattens the list, so each stat comes out as a label followed by its value; GP 8
        // matches W 6 plus L 2.
        List<String> stats = rows((ListView) team.findViewById(R.id.teamStatsList));
        assertEquals(Arrays.asList("GP", "8", "W", "6", "L", "2", "PTS", "14"), stats);
        // Switching to page 3 in the same activity shows the standings.
        pager(team).setCurrentItem(3);
        AppHost.idle(1500);
        ListView standings = (ListView) team.findViewById(R.id.teamStandings);
        // With config 509 at its default, groups come North then South, and each group starts with
        // its title.
        assertEquals(Arrays.asList("North", "Blue Eagles*", "Red Hawks", "Golden Lions", "Gray Wolves",
                "South", "Orange Tigers", "Silver Falcons", "Purple Stallions", "Green Rams"), standings(standings));

        // Setting 509 to false turns client sorting off.
        SparseArray<String> noSort = new SparseArray<String>();
        noSort.put(509, "false");
        Config.Instance.loadAppConfig(noSort);
        // A new standings screen is opened so its adapter is built under the changed config. The
        // served order then starts with South.
        team = tapRow(main, "Standings");
        List<String> served = standings((ListView) team.findViewById(R.id.teamStandings));
        assertEquals(Arrays.asList("South", "Orange Tigers", "North", "Blue Eagles*", "Red Hawks", "Golden Lions"), served.subList(0, 6));
    }

    /** Teams, a team's players, a player's card; a second visit within the valid time shows the cached players. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    public void teamDirectoryOpensPlayersAndTheirCards() throws Exception
    {
        // The tall screen qualifier on this test leaves room for more laid-out rows, since
        // tapRow's search walks only the views actually laid out.
        Activity main = AppHost.launch();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        AppHost.idle(500);
        Activity teams = tapRow(main, "Teams");
        AppHost.idle(2000);
        List<String> texts = rows((ListView) teams.findViewById(R.id.scheduleList));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Blue Eagles", "Blue Eagles Juniors", "Lady Eagles")));
        Activity players = tapRow(teams, "Blue Eagles");
        assertEquals("Blue Eagles", players.getTitle().toString());
        assertTrue(AppHost.texts(players).toString(), AppHost.texts(players).containsAll(Arrays.asList("Tomas Villar", "Jun Dizon")));
        Activity card = tapRow(players, "Tomas Villar");
        assertTrue(AppHost.texts(card).toString(), AppHost.texts(card).containsAll(Arrays.asList("Tomas Villar", "Guard, team captain.", "#7 | 22 yrs | 6'1\" | 176 lbs")));

        // Adds a player to the team through the server's admin path; the returned id is not
        // needed.
        SportsJobsTest.admin("POST", "feed/players/add", "{\"title\":\"Rookie Reyes\",\"modelDefinitionID\":1044,\"targetIDs\":[2901],\"jerseyNumber\":\"99\"}", false);
        players = tapRow(teams, "Blue Eagles");
        AppHost.idle(2000);
        // The reopened list still lacks the new player because the players fetched earlier are
        // shown from the cache.
        assertFalse(AppHost.texts(players).toString(), AppHost.texts(players).contains("Rookie Reyes"));
    }

    /** The texts of all the list's rows, as its adapter makes them. */
    private static List<String> rows(ListView pList)
    {
        // Each row's texts are appended in order, giving one flat list; getView is called with a
        // null convertView, so every row is built fresh.
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < pList.getAdapter().getCount(); i++)
        {
            out.addAll(texts(pList.getAdapter().getView(i, null, pList)));
        }
        return out;
    }

    private static ViewPager pager(Activity pActivity)
    {
        return (ViewPager) pActivity.findViewById(R.id.pager);
    }

    /** The texts of the pager's current page. */
    private static List<String> page(Activity pActivity, ViewPager pPager)
    {
        // instantiateItem gives the fragment for the current position, and finishUpdate commits
        // any pending fragment transaction so that its view exists before it is read.
        Fragment page = (Fragment) pPager.getAdapter().instantiateItem(pPager, pPager.getCurrentItem());
        pPager.getAdapter().finishUpdate(pPager);
        return texts(page.getView());
    }

    /** Group titles and team names in list order; the app's own team marked with '*'. */
    private static List<String> standings(ListView pList)
    {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < pList.getAdapter().getCount(); i++)
        {
            List<String> row = texts(pList.getAdapter().getView(i, null, pList));
            // item view types: 0 group title, 1 column heads, 2 team, 3 the app's team
            int type = pList.getAdapter().getItemViewType(i);
            // Column-head rows, type 1, are left out.
            if (type == 0 || type == 2 || type == 3)
            {
                // A group title contributes its only text. A team row contributes its second text,
                // with '*' added for type 3, so the app's team row gives "Blue Eagles*".
                out.add(type == 0 ? row.get(0) : row.get(1) + (type == 3 ? "*" : ""));
            }
        }
        return out;
    }
}
