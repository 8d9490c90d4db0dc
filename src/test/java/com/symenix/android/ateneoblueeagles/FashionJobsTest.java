package com.symenix.android.ateneoblueeagles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.melvoto.android.core.R;
import com.melvoto.android.core.ui.NavMenuItem;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The fashion and entertainment screens: show schedule, designer and collection, designer event, venue, talent. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class FashionJobsTest
{
    /**
     * The screens of an earlier test in this JVM stay registered with the support library's local broadcasts (a
     * static of the library that the host does not reset); each test starts without them, as a fresh process would.
     */
    @Before
    public void freshBroadcasts() throws Exception
    {
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void showScheduleByDayAndSortOpensItemsAndAddsToMyShows() throws Exception
    {
        Activity main = AppHost.launch();
        // the first opening makes the one ScheduleFeedManager a type-0 one, which has no model class for the
        // "teams" feed that the team directory needs in the same feed list: its load ends in an error before the
        // finished broadcast that builds the day strip, with the shows stored
        shows(main);
        // back on the schedule: its day strip holds the days of the loaded shows, the first one chosen
        Activity shows = shows(main);
        List<String> days = texts(shows.findViewById(R.id.scheduleSortingList));
        assertEquals(days.toString(), 3, days.size());
        assertEquals(Arrays.asList("Ria Valdez", "Team colours runway", "Marco Lim"), rows(shows));
        ((android.view.ViewGroup) shows.findViewById(R.id.scheduleSortingList)).getChildAt(1).performClick();
        AppHost.idle(1500);
        assertEquals(Arrays.asList("Studio Azul", "Streetwear showcase"), rows(shows));
        // by designer: the designers alone, by name
        ((Spinner) shows.findViewById(R.id.event_filter_spinner)).setSelection(3);
        AppHost.idle(1500);
        assertEquals(Arrays.asList("Marco Lim", "Ria Valdez", "Studio Azul"), rows(shows));
        // an anonymous user's heart asks to sign in; signing in leads back to the app
        ListView list = (ListView) shows.findViewById(R.id.scheduleList);
        list.getChildAt(0).findViewById(R.id.actionImage1).performClick();
        AppHost.idle(500);
        assertTrue(AppHost.texts(shows).contains(shows.getString(R.string.my_shows_login_prompt_text)));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        Activity landing = AppHost.follow(shows, 5000);
        assertEquals("com.melvoto.android.core.activity.SignInLandingActivity", landing.getClass().getName());
        landing.findViewById(R.id.btn_login).performClick();
        Activity login = AppHost.follow(landing, 5000);
        ((EditText) login.findViewById(R.id.email)).setText("fan@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("eagles123");
        login.findViewById(R.id.sign_in_button).performClick();
        Activity next = AppHost.follow(login, 15000);
        // signed in (the server's my shows replace the local ones), a show added to my shows is saved on the server
        shows = shows(next);
        assertEquals("Team colours runway", rows(shows).get(1));
        ((ListView) shows.findViewById(R.id.scheduleList)).getChildAt(1).findViewById(R.id.actionImage1).performClick();
        String server = null;
        for (int i = 0; i < 50 && (server == null || !server.contains("2751")); i++)
        {
            AppHost.idle(100);
            server = myShows();
        }
        assertTrue(server, server.contains("\\\"2751\\\""));
    }

    /** The titles of the schedule's rows on the screen. */
    static List<String> rows(Activity pShows)
    {
        ListView list = (ListView) pShows.findViewById(R.id.scheduleList);
        List<String> rows = new java.util.ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            rows.add(((android.widget.TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return rows;
    }

    /** The fan's my-shows property on the server, read as that user. */
    static String myShows() throws Exception
    {
        String login = http("POST", "/auth/user/login", null, "{\"email\":\"fan@example.com\",\"password\":\"eagles123\"}");
        String token = login.replaceAll("(?s).*\"token\"\\s*:\\s*\"([^\"]+)\".*", "$1");
        return http("GET", "/user/user/property/myshows", token, null);
    }

    static String http(String pMethod, String pPath, String pToken, String pBody) throws Exception
    {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://localhost:8089" + pPath).openConnection();
        c.setRequestMethod(pMethod);
        c.setRequestProperty("Content-Type", "application/json");
        if (pToken != null)
        {
            c.setRequestProperty("Token", pToken);
        }
        if (pBody != null)
        {
            c.setDoOutput(true);
            c.getOutputStream().write(pBody.getBytes("UTF-8"));
        }
        java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    @Test
    public void designerOpensCollectionAndFullSizeGalleryWithShare() throws Exception
    {
        Activity shows = shows(AppHost.launch());
        Activity designer = tap(shows, "Ria Valdez");
        assertEquals("com.melvoto.android.core.activity.fashion.DesignerActivity", designer.getClass().getName());
        List<String> texts = AppHost.texts(designer);
        assertTrue(texts.toString(), texts.contains("Courtside Apparel"));
        designer.findViewById(R.id.llCollections).performClick();
        Activity collection = AppHost.follow(designer, 5000);
        assertEquals("com.melvoto.android.core.activity.fashion.CollectionGalleryActivity", collection.getClass().getName());
        AdapterView<?> grid = (AdapterView<?>) collection.findViewById(R.id.gvDesignerPhotos);
        // the grid's header (galleries 2 and 3) takes the first row of three cells
        grid.performItemClick(grid.getAdapter().getView(4, null, grid), 4, 4);
        Activity gallery = AppHost.follow(collection, 5000);
        assertEquals("com.melvoto.android.core.activity.fashion.GalleryDesignerActivity", gallery.getClass().getName());
        AppHost.idle(1000);
        // the first collection, full size, at the photo tapped; its share sends the photo
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) gallery.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Gallery 1", ((android.support.v7.app.AppCompatActivity) gallery).getSupportActionBar().getTitle());
        pager.getChildAt(1).findViewById(R.id.ivShare).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        // a link gives only the designer's id, with no designer to show: the screen says so and closes
        Activity linked = AppHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("ateneoblueeagles://collectiongallery/2701"))
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        assertTrue(linked.isFinishing());
    }

    @Test
    public void designerEventShowsVenueTimesAndSponsorAndItsVenueOpens() throws Exception
    {
        Activity shows = shows(AppHost.launch());
        Activity event = tap(shows, "Team colours runway");
        assertEquals("com.melvoto.android.core.activity.fashion.DesignerEventActivity", event.getClass().getName());
        List<String> texts = AppHost.texts(event);
        int at = texts.indexOf("Team colours runway");
        assertTrue(texts.toString(), at >= 0);
        assertTrue(texts.get(at + 1), texts.get(at + 1).matches("\\w+day, \\w+ \\d+, 10:00 AM - 12:00 PM"));
        assertEquals(Arrays.asList("Main Arena", "Runway A", "Courtside Apparel"), texts.subList(at + 2, at + 5));

        // the venue opens with its name, address and map pin
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) event.findViewById(R.id.pager);
        ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView()
                .findViewById(R.id.designerEventVenue).performClick();
        Activity venue = AppHost.follow(event, 5000);
        assertEquals("com.melvoto.android.core.activity.fashion.VenueActivity", venue.getClass().getName());
        assertTrue(AppHost.texts(venue).toString(), AppHost.texts(venue).containsAll(Arrays.asList("Main Arena", "Katipunan Avenue", "Quezon City")));
        venue.findViewById(R.id.venueMapButton).performClick();
        Activity map = AppHost.follow(venue, 5000);
        assertEquals("com.melvoto.android.core.activity.winterwonderland.MapActivity", map.getClass().getName());
        assertEquals(14.639, map.getIntent().getDoubleExtra("lat", 0), 1e-6);
        assertEquals(121.078, map.getIntent().getDoubleExtra("long", 0), 1e-6);
    }

    @Test
    public void talentShowsFieldsAndAddsToCalendar() throws Exception
    {
        shows(AppHost.launch());
        Activity talent = AppHost.open("ateneoblueeagles://talent/2851");
        AppHost.idle(1000);
        assertEquals("com.melvoto.android.core.activity.entertainment.TalentActivity", talent.getClass().getName());
        List<String> texts = AppHost.texts(talent);
        assertTrue(texts.toString(), texts.contains("The Pep Band") && texts.contains("Fan Zone Stage"));
        // a talent not in my shows offers adding it; once added, removing it
        assertNotNull(shadowOf(talent).getOptionsMenu().findItem(R.id.designer_add));
        shadowOf(talent).clickMenuItem(R.id.designer_add);
        AppHost.idle(500);
        assertNotNull(shadowOf(talent).getOptionsMenu().findItem(R.id.designer_Remove));
        assertNull(shadowOf(talent).getOptionsMenu().findItem(R.id.designer_add));
        shadowOf(talent).clickMenuItem(R.id.designer_calendar);
        Intent calendar = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getData());
        assertTrue(calendar.getStringExtra(CalendarContract.Events.TITLE), calendar.getStringExtra(CalendarContract.Events.TITLE).contains("The Pep Band"));
        long begin = calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0);
        assertEquals(45 * 60000L, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0) - begin);
        // the event starts when the show does: "@+2d 15:00" in the server's zone
        Calendar show = Calendar.getInstance(TimeZone.getTimeZone("Asia/Manila"));
        show.add(Calendar.DAY_OF_MONTH, 2);
        show.set(show.get(Calendar.YEAR), show.get(Calendar.MONTH), show.get(Calendar.DAY_OF_MONTH), 15, 0, 0);
        show.set(Calendar.MILLISECOND, 0);
        assertEquals(show.getTimeInMillis(), begin);
    }

    // ---- helpers ----

    /** From the main screen: the menu's Fashion Shows, once the schedule has loaded. */
    static Activity shows(Activity pMain) throws Exception
    {
        menu(pMain, "Fashion Shows");
        Activity shows = AppHost.follow(pMain, 8000);
        ListView list = (ListView) shows.findViewById(R.id.scheduleList);
        for (int i = 0; i < 100 && (list == null || list.getAdapter() == null || list.getAdapter().getCount() < 6); i++)
        {
            AppHost.idle(100);
            list = (ListView) shows.findViewById(R.id.scheduleList);
        }
        AppHost.idle(1000);
        return shows;
    }

    /** Taps the schedule row showing that title and follows the app. */
    static Activity tap(Activity pShows, String pTitle) throws Exception
    {
        ListView list = (ListView) pShows.findViewById(R.id.scheduleList);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            View row = list.getAdapter().getView(i, null, list);
            if (AppHost.texts(pShows).size() >= 0 && texts(row).contains(pTitle))
            {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                Activity next = AppHost.follow(pShows, 8000);
                AppHost.idle(1000);
                return next;
            }
        }
        throw new AssertionError("No row " + pTitle);
    }

    static List<String> texts(View pRow)
    {
        List<String> texts = new java.util.ArrayList<String>();
        collect(pRow, texts);
        return texts;
    }

    private static void collect(View pView, List<String> pTexts)
    {
        if (pView instanceof android.widget.TextView && pView.getVisibility() == View.VISIBLE)
        {
            pTexts.add(((android.widget.TextView) pView).getText().toString().trim());
        }
        if (pView instanceof android.view.ViewGroup)
        {
            for (int i = 0; i < ((android.view.ViewGroup) pView).getChildCount(); i++)
            {
                collect(((android.view.ViewGroup) pView).getChildAt(i), pTexts);
            }
        }
    }

    /** Opens the left menu and taps the item of that title. */
    static void menu(Activity pActivity, String pTitle) throws Exception
    {
        ((DrawerLayout) pActivity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        AppHost.idle(500);
        ListView list = ((ListFragment) ((FragmentActivity) pActivity).getSupportFragmentManager().findFragmentById(R.id.leftnavemenu)).getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            View row = adapter.getView(i, null, list);
            if (row.getTag() instanceof NavMenuItem && pTitle.equals(((NavMenuItem) row.getTag()).title))
            {
                list.performItemClick(row, i, adapter.getItemId(i));
                AppHost.idle(300);
                return;
            }
        }
        throw new AssertionError("No menu item " + pTitle);
    }
}
