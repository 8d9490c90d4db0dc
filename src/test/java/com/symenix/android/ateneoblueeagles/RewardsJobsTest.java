/*
 * Robolectric tests of the rewards hub, a pager activity. Its pages, as the links select them, are
 * position 0 for the reward list, 1 for entering a promo code, 2 for history and 3 for the web
 * page. Each test first signs in through the menu's sign-in gate using signedInHub, then reaches
 * pages by deep link or by setting the pager. Points are checked on screen and also on the server,
 * by calling the account endpoint with the current auth token. Dialogs, camera permission and
 * scanner results are simulated through the Robolectric shadows; the dialog helpers read the
 * latest dialog's message view.
 */
package com.symenix.android.ateneoblueeagles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvoto.android.core.R;
import com.melvoto.android.core.bll.AuthManager;
import com.melvoto.android.core.ui.NavMenuItem;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Rewards: the hub behind the sign-in gate, the listing, redeeming a reward, promo codes, history, web page. */
@RunWith(RobolectricTestRunner.class)
public class RewardsJobsTest
{
    @Test
    public void anonymousIsAskedToSignInThenHubListsRewardsAndPointsAndOpensPagesByLink() throws Exception
    {
        Activity hub = signedInHub();
        assertEquals(0, pager(hub).getCurrentItem());
        // Waits until page 0 shows the server's balance. The third text on that page must then be
        // the total-earned line.
        List<String> texts = shows(hub, 0, String.valueOf(points()));
        assertTrue(texts.toString(), texts.get(2).endsWith(" Total Points Earned"));
        // every current reward with its points, fewest points first; the ended one is not offered
        List<String> rows = rows(hub, 0);
        // Five rows, ordered by points, so the first row is the 80-point reward and the last is
        // the 5000-point one.
        assertEquals(rows.toString(), 5, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("80 pts Free fan-zone photo print Expires 20"));
        assertTrue(rows.get(4), rows.get(4).startsWith("5000 pts Meet the team"));

        Activity web = AppHost.open("ateneoblueeagles://myrewards/webview");
        // The webview link must select page 3, whose WebView loads the local rewards page.
        assertEquals(3, pager(web).getCurrentItem());
        WebView view = (WebView) find(page(web, 3).getView(), WebView.class);
        assertEquals("http://localhost:8089/pages/rewards.html", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void redeemRewardByTypedOrScannedVendorCode() throws Exception
    {
        Activity hub = signedInHub();
        // The balance is taken from the server before redeeming, so every later figure is relative
        // to it.
        int before = points();
        row(hub, 0, "Signed team poster").performClick();
        Activity redeem = AppHost.follow(hub, 5000);
        assertTrue(AppHost.texts(redeem).contains("600 points to redeem"));
        // The 600-point reward is refused for lack of points. That screen is then finished so the
        // next reward can be opened from the hub.
        assertEquals("You do not have enough points for this reward.", redeem(redeem, "3333"));
        dismiss();
        redeem.finish();

        row(hub, 0, "Free fan-zone photo print").performClick();
        redeem = AppHost.follow(hub, 5000);
        type(redeem, R.id.vendorPassword, "a");
        // A single typed character is not enough, so Redeem stays disabled.
        assertFalse(redeem.findViewById(R.id.btnRedeem).isEnabled());
        assertEquals("The vendor code is incorrect.", redeem(redeem, "9999"));
        dismiss();
        // A wrong vendor code leaves the redeem screen open so the user can try again.
        assertFalse(redeem.isFinishing());

        // the first scan asks for the camera; once allowed, the scanned code redeems the reward
        redeem.findViewById(R.id.btnScan).performClick();
        allowCamera(redeem);
        scan(redeem, "2222");
        List<String> texts = AppHost.texts(redeem);
        // A balance of, say, 200 before must read "Points Available: 120" after the 80-point
        // reward.
        assertTrue(texts.toString(), texts.contains("Reward Redeemed") && texts.contains("Points Available: " + (before - 80)));
        dismiss();
        assertTrue(redeem.isFinishing());
        assertEquals(before - 80, points());
        // Opening the rewards link again must show the reduced balance on page 0.
        shows(AppHost.open("ateneoblueeagles://myrewards/rewards"), 0, String.valueOf(before - 80));
    }

    @Test
    public void promoCodeAddsPointsAndShowsUnknownUsedOrEmpty() throws Exception
    {
        signedInHub();
        int before = points();
        Activity hub = AppHost.open("ateneoblueeagles://myrewards/entercode");
        assertEquals(1, pager(hub).getCurrentItem());
        View submit = page(hub, 1).getView().findViewById(R.id.btnSubmit);
        // Input that is only spaces leaves Submit disabled.
        type(page(hub, 1).getView(), R.id.etInput, "   ");
        assertFalse(submit.isEnabled());

        // An unknown code keeps page 1 in place. A valid code adds its points and switches to page
        // 0, and reusing it is refused.
        assertEquals("That promo code was not found.", promo(hub, "NOPE-99"));
        assertEquals(1, pager(hub).getCurrentItem());
        assertEquals("25 pts", promo(hub, "WELCOME25"));
        assertEquals(before + 25, points());
        assertEquals(0, pager(hub).getCurrentItem());
        shows(hub, 0, String.valueOf(before + 25));
        assertEquals("That promo code has already been redeemed.", promo(hub, "WELCOME25"));

        // a scanned code, after the camera is allowed
        page(hub, 1).getView().findViewById(R.id.btnScan).performClick();
        allowCamera(hub);
        scan(hub, "EAGLES100");
        assertTrue(AppHost.texts(hub).contains("100 pts"));
        // The two codes together add 25 + 100 = 125 points to the starting balance.
        assertEquals(before + 125, points());
    }

    @Test
    public void historyListsRedemptionsNewestFirstWithDates() throws Exception
    {
        signedInHub();
        Activity hub = AppHost.open("ateneoblueeagles://myrewards/history");
        assertEquals(2, pager(hub).getCurrentItem());
        List<String> rows = rows(hub, 2);
        // The trailing space in each prefix stops it from matching a longer title.
        int hotdog = indexOf(rows, "Redeemed Free courtside hot dog ");
        int opener = indexOf(rows, "Redeemed OPENER ");
        // Newest first: the later redemption, the hot dog, must come before the OPENER code.
        assertTrue(rows.toString(), hotdog >= 0 && opener > hotdog);
        // The date must be an ISO-8601 UTC timestamp followed by the points spent, for example
        // "...T10:15:00Z - 150 pts".
        assertTrue(rows.get(hotdog), rows.get(hotdog).matches("Redeemed Free courtside hot dog \\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ - 150 pts"));
        shows(hub, 2, "Points Redeemed");
    }

    // ---- helpers ----

    /** From the start, as an anonymous user: the menu's My Rewards, the sign-in prompt, sign-in with e-mail. */
    static Activity signedInHub() throws Exception
    {
        // Dismissing the sign-in prompt presses its positive button, which leads to the landing
        // screen. Sign-in can take up to 15000 to reach the hub.
        Activity main = AppHost.launch();
        menu(main, "My Rewards");
        assertTrue(AppHost.texts(main).contains("Please sign in to see your rewards."));
        dismiss();
        Activity landing = AppHost.follow(main, 5000);
        landing.findViewById(R.id.btn_login).performClick();
        Activity login = AppHost.follow(landing, 5000);
        type(login, R.id.email, "fan@example.com");
        type(login, R.id.password, "eagles123");
        login.findViewById(R.id.sign_in_button).performClick();
        Activity hub = AppHost.follow(login, 15000);
        assertEquals("com.symenix.android.sports.activity.RewardsTabStripActivity", hub.getClass().getName());
        return hub;
    }

    /** Opens the left menu and taps the item of that title. */
    static void menu(Activity pActivity, String pTitle) throws Exception
    {
        ((DrawerLayout) pActivity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The drawer is opened without animation, then idled so its menu list is ready.
        AppHost.idle(500);
        // The left menu is the ListFragment in the leftnavemenu container.
        ListView list = ((ListFragment) ((FragmentActivity) pActivity).getSupportFragmentManager().findFragmentById(R.id.leftnavemenu)).getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            View row = adapter.getView(i, null, list);
            // Matches on the NavMenuItem stored as the row's tag, not on its visible text. Rows
            // without such a tag are skipped.
            if (row.getTag() instanceof NavMenuItem && pTitle.equals(((NavMenuItem) row.getTag()).title))
            {
                // performItemClick goes through the list's item click listener, just as a real tap
                // would.
                list.performItemClick(row, i, adapter.getItemId(i));
                AppHost.idle(300);
                return;
            }
        }
        throw new AssertionError("No menu item " + pTitle);
    }

    /** Types the vendor code, taps Redeem and answers the message shown. */
    private static String redeem(Activity pRedeem, String pCode) throws Exception
    {
        type(pRedeem, R.id.vendorPassword, pCode);
        pRedeem.findViewById(R.id.btnRedeem).performClick();
        return message(pRedeem);
    }

    /** Types a promo code on the Enter Code page, taps Submit and answers the message shown, dismissing it. */
    private static String promo(Activity pHub, String pCode) throws Exception
    {
        // The pager is set to page 1 first, because a successful code moves it to page 0.
        pager(pHub).setCurrentItem(1);
        AppHost.idle(300);
        type(page(pHub, 1).getView(), R.id.etInput, pCode);
        page(pHub, 1).getView().findViewById(R.id.btnSubmit).performClick();
        String msg = message(pHub);
        dismiss();
        // Waits so that the page switch and the balance reload after a success have settled.
        AppHost.idle(1000);
        return msg;
    }

    /** The user allows the camera that the activity asked for; the system answers with the request's code. */
    private static void allowCamera(Activity pActivity)
    {
        // The last permission the activity asked for must be the camera.
        ShadowActivity.PermissionsRequest request = shadowOf(pActivity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // The grant is recorded in the shadow before the result is delivered, so later permission
        // checks also succeed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        pActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    }

    /** The scanner that pFrom opened: the code is entered there and handed back as the scanner's result. */
    private static void scan(Activity pFrom, String pCode) throws Exception
    {
        Activity scanner = AppHost.follow(pFrom, 5000);
        assertEquals("com.melvoto.android.core.activity.QRScannerActivity", scanner.getClass().getName());
        type(scanner, R.id.qrCode, pCode);
        scanner.findViewById(R.id.qrSubmit).performClick();
        assertTrue(scanner.isFinishing());
        // Feeds the finished scanner's result code and intent back to pFrom as an activity result.
        shadowOf(pFrom).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // Waits for the dialog that the scanned code produces; its text is left for the caller to
        // read.
        message(pFrom);
    }

    /** Waits for a dialog and answers its message. */
    private static String message(Activity pActivity) throws Exception
    {
        // Up to 100 rounds of idling. If no dialog is showing by then, the latest dialog is read
        // anyway and may be an old one or null.
        for (int i = 0; i < 100 && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()); i++)
        {
            AppHost.idle(100);
        }
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString();
    }

    private static void dismiss() throws Exception
    {
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        AppHost.idle(300);
    }

    private static void type(Activity pActivity, int pId, String pText)
    {
        // Searches the whole window, so fields inside fragments are found too.
        type(pActivity.getWindow().getDecorView(), pId, pText);
    }

    private static void type(View pRoot, int pId, String pText)
    {
        ((EditText) pRoot.findViewById(pId)).setText(pText);
    }

    private static ViewPager pager(Activity pHub)
    {
        return (ViewPager) pHub.findViewById(R.id.pager);
    }

    /** Waits until the page shows the text; answers the page's texts. */
    private static List<String> shows(Activity pHub, int pPosition, String pText) throws Exception
    {
        List<String> texts = texts(page(pHub, pPosition).getView());
        for (int i = 0; i < 100 && !texts.contains(pText); i++)
        {
            AppHost.idle(100);
            texts = texts(page(pHub, pPosition).getView());
        }
        assertTrue(pText + " in " + texts, texts.contains(pText));
        return texts;
    }

    private static Fragment page(Activity pHub, int pPosition)
    {
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>". The result
        // is null for a page that has not been created yet.
        return ((FragmentActivity) pHub).getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pPosition);
    }

    /** The texts of each list row of a page, joined by spaces. */
    private static List<String> rows(Activity pHub, int pPosition) throws Exception
    {
        ListView list = (ListView) page(pHub, pPosition).getView().findViewById(R.id.listRewards);
        // Waits until the list has rows beyond its headers, then idles once more so the rows can
        // fill in.
        for (int i = 0; i < 100 && list.getAdapter().getCount() <= list.getHeaderViewsCount(); i++)
        {
            AppHost.idle(100);
        }
        AppHost.idle(1000);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            // A row reads, for example, "80 pts Free fan-zone photo print Expires 20...".
            rows.add(String.join(" ", texts(list.getAdapter().getView(i, null, list))));
        }
        return rows;
    }

    private static View row(Activity pHub, int pPosition, String pTitle) throws Exception
    {
        ListView list = (ListView) page(pHub, pPosition).getView().findViewById(R.id.listRewards);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            View row = list.getAdapter().getView(i, null, list);
            // The title must equal one whole trimmed text of the row.
            if (texts(row).contains(pTitle))
            {
                return row;
            }
        }
        throw new AssertionError("No row " + pTitle);
    }

    private static int indexOf(List<String> pRows, String pStart)
    {
        for (int i = 0; i < pRows.size(); i++)
        {
            if (pRows.get(i).startsWith(pStart))
            {
                return i;
            }
        }
        return -1;
    }

    /** The points available of the signed-in user, as the server has them. */
    private static int points() throws Exception
    {
        // Reads the account straight from the stub server, sending the token of the signed-in user
        // in the Token header.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + AppHost.server().getPort() + "/rewards/account").openConnection();
        c.setRequestProperty("Token", AuthManager.Instance.getAuthToken());
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8"))
        {
            // The \A delimiter makes the whole response body a single token.
            String body = s.useDelimiter("\\A").next();
            // The (?s) flag lets .* cross line breaks, so the whole body is replaced by the
            // digits. For example, {"totalPointsAvailable":120,...} gives 120. If the key is
            // absent, parseInt gets the whole body and throws.
            return Integer.parseInt(body.replaceAll("(?s).*\"totalPointsAvailable\":(\\d+).*", "$1"));
        }
    }

    static List<String> texts(View pView)
    {
        List<String> texts = new ArrayList<String>();
        // Keeps only TextViews that are visible and not empty, trimmed, collected depth-first in
        // child order.
        if (pView instanceof TextView && pView.getVisibility() == View.VISIBLE && ((TextView) pView).getText().length() > 0)
        {
            texts.add(((TextView) pView).getText().toString().trim());
        }
        for (int i = 0; pView instanceof ViewGroup && i < ((ViewGroup) pView).getChildCount(); i++)
        {
            texts.addAll(texts(((ViewGroup) pView).getChildAt(i)));
        }
        return texts;
    }

    /**
     * Depth-first search that returns the first view of the class, or null when there is none.
     */
    static View find(View pView, Class<?> pClass)
    {
        if (pClass.isInstance(pView))
        {
            return pView;
        }
        for (int i = 0; pView instanceof ViewGroup && i < ((ViewGroup) pView).getChildCount(); i++)
        {
            View v = find(((ViewGroup) pView).getChildAt(i), pClass);
            if (v != null)
            {
                return v;
            }
        }
        return null;
    }
}
