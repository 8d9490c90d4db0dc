/*
 * Drives the app's social tab through Robolectric, from sign-in to the actions on each item.
 * signIn goes from the tab's prompt through the landing and login screens back to the main screen.
 * social reopens the tab to get its list, and press clicks a named button on the row showing a
 * given text and then runs the looper. Outgoing intents are taken from the shadow application's
 * queue. signInAtBrowser fetches the requested page itself, without following redirects, and opens
 * the 302 Location in the app so the pending action can finish. Each result is read from the
 * latest toast, so every toast assertion must follow right after the action that raises it.
 */
package com.symenix.android.ateneoblueeagles;

import static com.symenix.android.ateneoblueeagles.FeedJobsTest.id;
import static com.symenix.android.ateneoblueeagles.FeedJobsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The social tab and its actions: share, Twitter retweet/favourite/reply and Instagram like through their stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest
{
    /**
     * These titles locate the tweet row and the photo row, and the tweet's title is also the share
     * subject checked below.
     */
    private static final String TWEET = "Final: Blue Eagles 88, Red Hawks 84 (OT). What a finish!";
    private static final String PHOTO = "Locker room celebration after the overtime win";

    @Test
    public void socialFeedShowsSourcesSharesAndActsOnTwitterAndInstagram() throws Exception
    {
        // signIn leaves the social tab already open, and social clicks it again so the list is
        // taken from the screen now in front.
        Activity main = signIn(AppHost.launch());
        ListView list = social(main);
        // each item in its source's layout: its source icon and its source's actions
        assertShown(row(list, TWEET), "ivSource btnShare btnRetweet btnReply btnStar", "btnFavorite btnLike");
        // The photo row has no btnLike but does show btnFavorite, which is the button the
        // Instagram like below presses.
        assertShown(row(list, PHOTO), "ivSource btnShare btnFavorite", "btnRetweet btnReply btnStar");
        // This third row offers only share and its source icon, with neither retweet nor
        // favourite.
        assertShown(row(list, "Thank you for a sold-out homecoming night!"), "ivSource btnShare", "btnRetweet btnFavorite");

        // share sends the item's URL and title
        row(list, TWEET).findViewById(id(main, "btnShare")).performClick();
        // The click starts a chooser, and the ACTION_SEND intent itself travels inside it as
        // EXTRA_INTENT; getNextStartedActivity also takes the chooser off the queue.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the item's page under /pages/social on the local server, not the
        // tweet's own text.
        assertEquals("http://localhost:8089/pages/social/tw/810000000000000001", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(TWEET, share.getStringExtra(Intent.EXTRA_SUBJECT));

        // retweet: first the Twitter sign-in in the browser, whose callback link brings the app back to finish it
        row(list, TWEET).findViewById(id(main, "btnRetweet")).performClick();
        // The callback link is opened as a new activity, so main is replaced and the list must be
        // fetched again from it.
        main = signInAtBrowser();
        assertEquals("Retweet successful.", ShadowToast.getTextOfLatestToast());
        list = social(main);
        // On a tweet row the favourite action sits on btnStar, not btnFavorite.
        press(list, TWEET, "btnStar");
        assertEquals("Successfully added status to favorites.", ShadowToast.getTextOfLatestToast());
        press(list, TWEET, "btnReply");
        Dialog reply = ShadowDialog.getLatestDialog();
        ((EditText) reply.findViewById(id(main, "etStatus"))).setText("What a game!");
        reply.findViewById(id(main, "btnTweet")).performClick();
        // The reply is posted after the click returns, so the looper must run before the toast can
        // be read.
        AppHost.idle(3000);
        assertEquals("Successfully replied to status.", ShadowToast.getTextOfLatestToast());
        // the stand-in refuses a second retweet of the same status
        press(list, TWEET, "btnRetweet");
        assertEquals("You have already retweeted this status.", ShadowToast.getTextOfLatestToast());

        // Instagram like, after its sign-in callback
        press(list, PHOTO, "btnFavorite");
        // Its returned activity is not needed, because no more rows are used after this.
        signInAtBrowser();
        assertEquals("Successfully liked photo on Instagram", ShadowToast.getTextOfLatestToast());
    }

    /** Signs in from the social tab's prompt with a seeded account; returns the main screen. */
    static Activity signIn(Activity pMain) throws Exception
    {
        // With no one signed in, the social tab raises a dialog whose positive button starts the
        // sign-in.
        tab(pMain, "Social");
        ShadowDialog.getLatestDialog().findViewById(id(pMain, "btnPositive")).performClick();
        // Each step gives AppHost.follow a time budget in milliseconds and carries on with the
        // activity it returns; the final login step gets the largest budget, 15000.
        Activity landing = AppHost.follow(pMain, 5000);
        landing.findViewById(id(landing, "btn_login")).performClick();
        Activity login = AppHost.follow(landing, 5000);
        ((EditText) login.findViewById(id(login, "email"))).setText("fan@example.com");
        ((EditText) login.findViewById(id(login, "password"))).setText("eagles123");
        login.findViewById(id(login, "sign_in_button")).performClick();
        return AppHost.follow(login, 15000);
    }

    /**
     * Clicks every tabbar child whose text equals pTitle. Each child is cast to TextView, so a
     * child of another type would throw a ClassCastException. When no title matches, nothing is
     * clicked and the method only idles.
     */
    static void tab(Activity pMain, String pTitle) throws Exception
    {
        ViewGroup tabs = (ViewGroup) pMain.findViewById(id(pMain, "tabbar"));
        for (int i = 0; i < tabs.getChildCount(); i++)
        {
            if (pTitle.equals(((TextView) tabs.getChildAt(i)).getText().toString()))
            {
                tabs.getChildAt(i).performClick();
            }
        }
        // Gives the tab's screen time to load before callers read its views.
        AppHost.idle(2000);
    }

    static ListView social(Activity pMain) throws Exception
    {
        tab(pMain, "Social");
        return (ListView) pMain.findViewById(android.R.id.list);
    }

    static void press(ListView pList, String pRow, String pButton) throws Exception
    {
        // The button id is resolved through the list's context because this helper is not given
        // the activity.
        row(pList, pRow).findViewById(id(pList.getContext(), pButton)).performClick();
        AppHost.idle(3000);
    }

    /** The browser part of a sign-in: opens the page the app asked for and follows its redirect back into the app. */
    static Activity signInAtBrowser() throws Exception
    {
        // Runs the looper first so the click's work has started the browser intent before the
        // queue is read.
        AppHost.idle(2000);
        Intent browse = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A null intent means the action did not ask for a sign-in.
        assertNotNull(browse);
        HttpURLConnection c = (HttpURLConnection) new URL(browse.getDataString()).openConnection();
        // Redirects are turned off so the 302 and its Location header, the app's callback link,
        // can be read here instead of being followed.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        Activity back = AppHost.open(c.getHeaderField("Location"));
        AppHost.idle(3000);
        return back;
    }

    /**
     * pShown and pHidden hold space-separated id names. Anything other than VISIBLE counts as
     * hidden, so both GONE and INVISIBLE pass. A name missing from the row makes findViewById
     * return null, which fails the test.
     */
    static void assertShown(View pRow, String pShown, String pHidden)
    {
        for (String name : pShown.split(" "))
        {
            assertEquals(name, View.VISIBLE, pRow.findViewById(id(pRow.getContext(), name)).getVisibility());
        }
        for (String name : pHidden.split(" "))
        {
            assertTrue(name, pRow.findViewById(id(pRow.getContext(), name)).getVisibility() != View.VISIBLE);
        }
    }
}
