/*
 * Robolectric tests on a tall 400x1600dp screen drive the app from its menu through two features.
 * The park map's spinner filters the map markers, and tapping a marker starts a detail activity
 * whose extras carry place ids. The race news feed holds a gallery row whose tapped photo opens a
 * gallery activity at that same photo. Before each test the broadcast setup of FashionJobsTest
 * runs. The package-visible helpers find and titles search a view tree depth-first and turn
 * markers into "title/snippet" strings.
 */
package com.symenix.android.ateneoblueeagles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.melvoto.android.core.R;
import com.melvoto.android.core.fragment.winterwonderland.GoogleMapFragmentww;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The winterwonderland map and detail, the doverspeedway news feed and its photo gallery. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class WinterDoverJobsTest
{
    /**
     * Runs before each test, reusing FashionJobsTest's setup through a new instance of that class.
     */
    @Before
    public void freshBroadcasts() throws Exception
    {
        new FashionJobsTest().freshBroadcasts();
    }

    @Test
    public void parkMapShowsPlacesByCategoryAndInfoWindowOpensDetail() throws Exception
    {
        Activity main = AppHost.launch();
        FashionJobsTest.menu(main, "Park Map");
        Activity map = AppHost.follow(main, 8000);
        // If several fragments match, the loop keeps the last one; if none does, fragment stays
        // null and the next line throws a NullPointerException.
        GoogleMapFragmentww fragment = null;
        for (Fragment f : ((FragmentActivity) map).getSupportFragmentManager().getFragments())
        {
            if (f instanceof GoogleMapFragmentww)
            {
                fragment = (GoogleMapFragmentww) f;
            }
        }
        GoogleMap gmap = ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.mapFragment)).getMap();
        Spinner spinner = (Spinner) fragment.getView().findViewById(R.id.event_filter_spinner);
        // the filter's second entry shows every place of the maps feed, the third its attractions
        spinner.setSelection(1);
        // Idling after each selection lets the filter's marker updates run before the markers are
        // read.
        AppHost.idle(2000);
        List<String> all = titles(gmap);
        // containsAll allows extra markers; the whole list is the failure message, so a failure
        // shows what the map did show.
        assertTrue(all.toString(), all.containsAll(Arrays.asList("Main Arena/Box Offices", "Food Court/Food and Drink", "Fan Zone Stage/Attractions")));
        spinner.setSelection(2);
        AppHost.idle(2000);
        List<String> attractions = titles(gmap);
        // The attractions filter must keep the attraction and drop both other categories, not just
        // add markers.
        assertTrue(attractions.toString(), attractions.contains("Fan Zone Stage/Attractions") && !attractions.contains("Main Arena/Box Offices")
                && !attractions.contains("Food Court/Food and Drink"));
        // the info window opens the detail pages of the places that the shown markers refer to, at this one
        gmap.clickMarker("Fan Zone Stage");
        // getNextStartedActivity removes the intent from the shadow's queue, so it yields the
        // activity started by the marker click.
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.melvoto.android.core.activity.winterwonderland.DetailActivity", detail.getComponent().getClassName());
        int[] ids = detail.getIntArrayExtra("data");
        // data2 is an index into the data array; a missing extra gives -1 and an
        // ArrayIndexOutOfBoundsException. Example: ids {2303} with data2 0 passes.
        assertEquals(2303, ids[detail.getIntExtra("data2", -1)]);
        assertEquals(1, ids.length);
        // one load asked the server for the maps feed once
        assertEquals(1, CrossCuttingJobsTest.count(CrossCuttingJobsTest.logs("SERVICE_HELPER"), "/feed/maps/"));
    }

    @Test
    public void raceNewsShowsFeedAndPhotoOpensGalleryAtIt() throws Exception
    {
        Activity main = AppHost.launch();
        FashionJobsTest.menu(main, "Race News");
        Activity news = AppHost.follow(main, 8000);
        AppHost.idle(2000);
        assertEquals("Race News", news.getTitle().toString());
        // Only the first visible ListView in depth-first order is used.
        ListView list = find(news.getWindow().getDecorView(), ListView.class);
        // Only laid-out children are searched below, so the list is scrolled to position 4 to get
        // the gallery row laid out.
        list.setSelection(4);
        AppHost.idle(500);
        // getChildCount covers the rows now on screen, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++)
        {
            ViewPager pager = (ViewPager) list.getChildAt(i).findViewById(R.id.galleryPager);
            if (pager != null)
            {
                // the gallery row of the news feed, in the Dover layout: its second photo opens the gallery there
                assertTrue(FashionJobsTest.texts(list.getChildAt(i)).contains("Photo gallery: Homecoming night"));
                assertEquals(3, pager.getAdapter().getCount());
                // getChildAt(1) is the pager's second child view, which the test treats as the
                // page at item 1 that it just selected.
                pager.setCurrentItem(1);
                AppHost.idle(300);
                pager.getChildAt(1).performClick();
                Activity gallery = AppHost.follow(news, 5000);
                assertEquals("com.melvoto.android.core.activity.doverspeedway.FeedGalleryDoverActivity", gallery.getClass().getName());
                ViewPager photos = (ViewPager) gallery.findViewById(R.id.pager);
                assertEquals(3, photos.getAdapter().getCount());
                // The gallery must open on the photo that was tapped, index 1, not on the first
                // one.
                assertEquals(1, photos.getCurrentItem());
                // The test ends at the first row that holds a galleryPager.
                return;
            }
        }
        // Reached only when no on-screen row has a galleryPager.
        throw new AssertionError("no gallery row");
    }

    /**
     * The unchecked cast is safe in practice because pClass.isInstance guards it.
     */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View pView, Class<T> pClass)
    {
        // A matching view that is not VISIBLE is skipped, but if it is a ViewGroup its children
        // are still searched, since each view's own visibility is the only one checked.
        if (pClass.isInstance(pView) && pView.getVisibility() == View.VISIBLE)
        {
            return (T) pView;
        }
        if (pView instanceof android.view.ViewGroup)
        {
            for (int i = 0; i < ((android.view.ViewGroup) pView).getChildCount(); i++)
            {
                T found = find(((android.view.ViewGroup) pView).getChildAt(i), pClass);
                if (found != null)
                {
                    return found;
                }
            }
        }
        // null means no visible view of the class was found in the whole tree.
        return null;
    }

    static List<String> titles(GoogleMap pMap)
    {
        List<String> titles = new ArrayList<String>();
        for (Marker marker : pMap.getMarkers())
        {
            // String concatenation turns a null title or snippet into the text "null".
            titles.add(marker.getTitle() + "/" + marker.getSnippet());
        }
        return titles;
    }
}
