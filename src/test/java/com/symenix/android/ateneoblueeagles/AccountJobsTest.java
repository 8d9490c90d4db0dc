/*
 * Drives the app's sign-in, sign-up, password-reset and profile screens from a real launch, with
 * AppHost starting each activity the app asks for and running the main looper between steps. Small
 * helpers tap views, drawer rows, tabs and dialog buttons, then idle or follow so that queued work
 * and background calls finish before the next assertion. Outcomes are checked on screen, through
 * the AuthManager and UserManager singletons, and by posting straight to the local test server to
 * read back what it stored. The tests share those singletons and the server, so each one starts
 * from its own launch.
 */
package com.symenix.android.ateneoblueeagles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.melvoto.android.core.R;
import com.melvoto.android.core.bll.AuthManager;
import com.melvoto.android.core.bll.UserManager;
import com.melvoto.android.core.ui.NavMenuItem;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The account jobs from the app's start: forced sign-in, Skip, Facebook, e-mail sign-in, sign-up, forgot password, profile. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest
{
    /**
     * Compared against getClass().getName(), so it must be the fully qualified class name; the
     * other screens are checked by simple name through name().
     */
    static final String MAIN = "com.symenix.android.sports.activity.SportsMainActivity";

    /**
     * Simple class name, e.g. "LoginActivity", used to check which screen AppHost.follow ended on.
     */
    static String name(Activity pActivity)
    {
        return pActivity.getClass().getSimpleName();
    }

    /** Taps a button of the latest ErrorDialog. */
    static void dialogButton(boolean pPositive) throws Exception
    {
        // Asserting the dialog is showing keeps the test from tapping one that was already
        // dismissed. The 300 ms idle lets the click's posted work run before the caller checks the
        // result.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(pPositive ? R.id.btnPositive : R.id.btnNegative).performClick();
        AppHost.idle(300);
    }

    /** Taps a view and follows the app to the screen it opens. */
    static Activity tap(Activity pActivity, int pId) throws Exception
    {
        // follow runs the looper for up to 10 s and returns the last activity started once it has
        // been quiet for 1.5 s. If the tap starts nothing, it waits out the full 10 s and returns
        // pActivity itself.
        pActivity.findViewById(pId).performClick();
        return AppHost.follow(pActivity, 10000);
    }

    static void type(Activity pActivity, int pId, String pText)
    {
        ((EditText) pActivity.findViewById(pId)).setText(pText);
    }

    static String error(Activity pActivity, int pId)
    {
        // Null when the field shows no error, so a test can tell "no error" apart from an error
        // text.
        CharSequence error = ((EditText) pActivity.findViewById(pId)).getError();
        return error == null ? null : error.toString();
    }

    static String text(Activity pActivity, int pId)
    {
        return ((EditText) pActivity.findViewById(pId)).getText().toString();
    }

    /** Swipes the left menu open and returns its list. */
    static ListView openMenu(Activity pActivity) throws Exception
    {
        ((DrawerLayout) pActivity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        // Opening without animation and then idling lets the drawer's list adapter fill before it
        // is read.
        AppHost.idle(300);
        return (ListView) pActivity.findViewById(R.id.leftnavemenu).findViewById(android.R.id.list);
    }

    /** The index of the menu item with that title, -1 when not shown. */
    static int menuIndex(ListView pList, String pTitle)
    {
        ListAdapter adapter = pList.getAdapter();
        // Exact, case-sensitive match on the row title.
        for (int i = 0; i < adapter.getCount(); i++)
        {
            if (pTitle.equals(((NavMenuItem) adapter.getItem(i)).title))
            {
                return i;
            }
        }
        return -1;
    }

    /** Taps a row of the left menu. */
    static void tapMenu(ListView pList, String pTitle) throws Exception
    {
        int i = menuIndex(pList, pTitle);
        // The title is the assertion message, so a missing menu entry is reported by name.
        assertTrue(pTitle, i >= 0);
        // The row view is built fresh from the adapter, with the position doubling as the item id,
        // so the click reaches the list's item listener even if that row is not laid out.
        pList.performItemClick(pList.getAdapter().getView(i, null, pList), i, i);
        AppHost.idle(300);
    }

    /** Taps the tab at that index of the main screen. */
    static void tapTab(Activity pMain, int pIndex) throws Exception
    {
        ((ViewGroup) pMain.findViewById(R.id.tabbar)).getChildAt(pIndex).performClick();
        // Half a second lets the tab's fragment change and its first loads run.
        AppHost.idle(500);
    }

    /** From the start to the sign-in landing: the Social tab asks the anonymous user to sign in. */
    static Activity landing() throws Exception
    {
        Activity main = AppHost.launch();
        tapTab(main, 4);
        assertTrue(AppHost.texts(main).contains("Please sign in to see this page."));
        // The prompt's positive button makes the app ask for the landing screen, which follow
        // starts within 5 s.
        dialogButton(true);
        Activity landing = AppHost.follow(main, 5000);
        assertEquals("SignInLandingActivity", name(landing));
        return landing;
    }

    /** A call to the stand-in server, as another client would make it; answers the body. */
    static String post(String pPath, String pJson) throws Exception
    {
        // Talks HTTP directly, bypassing the app, so a test can read back what the server stored.
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:8089" + pPath).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/json");
        OutputStream out = con.getOutputStream();
        out.write(pJson.getBytes("UTF-8"));
        out.close();
        // A status of 400 or above makes getInputStream throw, so error answers are read from the
        // error stream. The caller gets the body either way and has to inspect it.
        InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
        // The \A delimiter makes the whole stream a single token; an empty body gives "".
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    static String login(String pEmail, String pPassword) throws Exception
    {
        // Signs in as another client would, so a body holding the stored fields proves what the
        // server saved.
        return post("/auth/user/login", "{\"authSource\":65536,\"email\":\"" + pEmail + "\",\"password\":\"" + pPassword + "\"}");
    }

    @Test
    public void gatedMenuItemSignsInByEmailAndOpensTheAskedScreenWithTheAnonymousData() throws Exception
    {
        Activity main = AppHost.launch();
        // A fresh launch leaves an anonymous session, which these tests expect as login state 2.
        // State 1 is asserted after a real sign-in and 0 after sign-out.
        assertEquals(2, AuthManager.Instance.getLoginState());
        // Kept to show below that the e-mail sign-in switches to a different user id.
        String anonymousId = AuthManager.Instance.getUserId();
        // the anonymous user's planner item (as the event lists add it)
        assertTrue(UserManager.Instance.addToMyShows(4242));

        // My Profile is gated like the tab, so the drawer tap raises the sign-in prompt instead of
        // opening the screen.
        tapMenu(openMenu(main), "My Profile");
        assertTrue(AppHost.texts(main).contains("Please sign in to use this feature."));
        dialogButton(true);
        Activity landing = AppHost.follow(main, 5000);
        Activity login = tap(landing, R.id.btn_login);
        assertEquals("LoginActivity", name(login));

        // an empty field is refused before any call
        type(login, R.id.email, "coach@example.com");
        login.findViewById(R.id.sign_in_button).performClick();
        AppHost.idle(1000);
        assertEquals("This field is required", error(login, R.id.password));
        // Still state 2: the empty field stopped the sign-in before any call was made.
        assertEquals(2, AuthManager.Instance.getLoginState());
        // a wrong password, an unknown e-mail
        type(login, R.id.password, "wrong1");
        login.findViewById(R.id.sign_in_button).performClick();
        // Two seconds give the server call time to answer and its error time to be set on the
        // field.
        AppHost.idle(2000);
        // A wrong password is reported on the password field, while the unknown e-mail below is
        // reported on the e-mail field.
        assertEquals("The e-mail or password is incorrect.", error(login, R.id.password));
        type(login, R.id.email, "nobody@example.com");
        login.findViewById(R.id.sign_in_button).performClick();
        AppHost.idle(2000);
        assertEquals("No account was found for this e-mail address.", error(login, R.id.email));

        type(login, R.id.email, "coach@example.com");
        type(login, R.id.password, "whistle9");
        // Sign-in ends on the screen that was asked for before it, the profile, not on the main
        // screen.
        Activity profile = tap(login, R.id.sign_in_button);
        assertEquals("MyProfileActivity", name(profile));
        assertEquals(1, AuthManager.Instance.getLoginState());
        assertEquals("Carla", text(profile, R.id.fname));
        // The user id differs, yet show 4242 is still in the planner: the anonymous data was
        // carried into the signed-in account.
        assertNotEquals(anonymousId, AuthManager.Instance.getUserId());
        assertTrue(UserManager.Instance.getMyShows().contains(4242));
    }

    @Test
    public void skipSignsInAnonymously() throws Exception
    {
        Activity landing = landing();
        // Skip returns to the main screen and leaves the anonymous session in place.
        Activity main = tap(landing, R.id.btn_skip);
        assertEquals(MAIN, main.getClass().getName());
        assertEquals(2, AuthManager.Instance.getLoginState());
    }

    @Test
    public void facebookSignInLinksTheAnonymousAccountAndSignsInAgainAfterSignOut() throws Exception
    {
        Activity landing = landing();
        String anonymousId = AuthManager.Instance.getUserId();
        // The rl_connect_fb button signs in through the social provider and keeps the anonymous
        // user id, so the account is linked rather than replaced. Auth source 1 is what the test
        // expects from this path.
        Activity main = tap(landing, R.id.rl_connect_fb);
        assertEquals(MAIN, main.getClass().getName());
        assertEquals(1, AuthManager.Instance.getLoginState());
        assertEquals(1, AuthManager.Instance.getAuthSource());
        assertEquals(anonymousId, AuthManager.Instance.getUserId());

        tapMenu(openMenu(main), "My Profile");
        Activity profile = AppHost.follow(main, 5000);
        assertEquals("MyProfileActivity", name(profile));
        // Sign-out asks for confirmation; after the positive button the app opens the landing
        // screen with login state 0.
        profile.findViewById(R.id.sign_out_button).performClick();
        AppHost.idle(500);
        dialogButton(true);
        landing = AppHost.follow(profile, 5000);
        assertEquals("SignInLandingActivity", name(landing));
        assertEquals(0, AuthManager.Instance.getLoginState());

        // Connecting again after sign-out gives the same user id, so the link outlived the
        // sign-out.
        main = tap(landing, R.id.rl_connect_fb);
        assertEquals(MAIN, main.getClass().getName());
        assertEquals(1, AuthManager.Instance.getLoginState());
        assertEquals(anonymousId, AuthManager.Instance.getUserId());
    }

    @Test
    public void createAccountReusesTheAnonymousAccountAndRefusesTakenOrMissingFields() throws Exception
    {
        Activity landing = landing();
        String anonymousId = AuthManager.Instance.getUserId();
        Activity create = tap(landing, R.id.rl_connect_email);
        assertEquals("CreateAccountActivity", name(create));

        // a missing required field (the date of birth) is refused
        type(create, R.id.email, "newfan@example.com");
        type(create, R.id.password, "secret77");
        // E-mail and password are filled but the date of birth is not, so the required check fires
        // on dob before any call.
        create.findViewById(R.id.create_account_button).performClick();
        AppHost.idle(500);
        assertEquals("This field is required", error(create, R.id.dob));

        create.findViewById(R.id.dob).performClick();
        AppHost.idle(300);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based: 4 is May, which the field shows as 05/14/1990 in month/day/year
        // order.
        picker.updateDate(1990, 4, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(300);
        assertEquals("05/14/1990", text(create, R.id.dob));

        // an e-mail already taken
        type(create, R.id.email, "fan@example.com");
        create.findViewById(R.id.create_account_button).performClick();
        AppHost.idle(2000);
        // The taken-address error is set only after the server answers, hence the 2 s idle above.
        assertEquals("This e-mail address is already registered.", error(create, R.id.email));

        type(create, R.id.email, "newfan@example.com");
        // The first name is set just before the final submit so that its value can be read back
        // from the server.
        type(create, R.id.fname, "Nina");
        Activity main = tap(create, R.id.create_account_button);
        assertEquals(MAIN, main.getClass().getName());
        assertEquals(1, AuthManager.Instance.getLoginState());
        // Sign-up keeps the anonymous user id: the existing account is upgraded, not a new one
        // made.
        assertEquals(anonymousId, AuthManager.Instance.getUserId());
        // Logging in over HTTP with the new credentials proves that the account and its first name
        // reached the server.
        String answer = login("newfan@example.com", "secret77");
        assertTrue(answer, answer.contains("\"firstName\":\"Nina\""));
    }

    @Test
    public void forgotPasswordFromTheEmailSignIn() throws Exception
    {
        Activity login = tap(landing(), R.id.btn_login);
        type(login, R.id.email, "nobody@example.com");
        Activity forgot = tap(login, R.id.forgot_password);
        assertEquals("ForgotPasswordActivity", name(forgot));
        // The e-mail typed on the sign-in screen is carried into the reset screen.
        assertEquals("nobody@example.com", text(forgot, R.id.email));
        forgot.findViewById(R.id.forgot_password_button).performClick();
        AppHost.idle(2000);
        assertEquals("No account was found for this e-mail address.", error(forgot, R.id.email));

        type(forgot, R.id.email, "fan@example.com");
        forgot.findViewById(R.id.forgot_password_button).performClick();
        AppHost.idle(2000);
        assertTrue(AppHost.texts(forgot).contains("An e-mail with instructions to reset your password has been sent."));
        dialogButton(true);
        // Confirming the success dialog closes the reset screen.
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void myProfileSavesAChangeOnTheServerAndSignsOut() throws Exception
    {
        Activity login = tap(landing(), R.id.btn_login);
        type(login, R.id.email, "fan@example.com");
        type(login, R.id.password, "eagles123");
        // Here sign-in ends on the main screen, which the next steps use.
        Activity main = tap(login, R.id.sign_in_button);
        // signed in, the gated tab opens at once
        tapTab(main, 4);
        assertEquals("SocialFeedFragment", NavigationJobsTest.fragment(main));
        tapMenu(openMenu(main), "My Profile");
        Activity profile = AppHost.follow(main, 5000);
        assertEquals("MyProfileActivity", name(profile));
        assertEquals("fan@example.com", text(profile, R.id.email));
        assertEquals("Cruz", text(profile, R.id.lname));
        // the server's date of birth, read in its wire format
        assertEquals("05/14/1995", text(profile, R.id.dob));
        // No ParseException under the AUTH_MGR tag shows that the date was parsed, not just shown
        // as raw text.
        assertFalse(CrossCuttingJobsTest.logs("AUTH_MGR").contains("ParseException"));

        // a new password typed and then cancelled is not sent with the next save
        shadowOf(profile).clickMenuItem(R.id.menu_edit);
        type(profile, R.id.password, "newpass1");
        shadowOf(profile).clickMenuItem(R.id.menu_cancel);
        shadowOf(profile).clickMenuItem(R.id.menu_edit);
        type(profile, R.id.lname, "Cruz-Reyes");
        // the app asks for 10 to 15 digits
        type(profile, R.id.phone, "5550100123");
        // Accept saves the last name and the 10-digit phone; the cancelled password must not go
        // with them.
        shadowOf(profile).clickMenuItem(R.id.menu_accept);
        AppHost.idle(2000);
        assertTrue(AppHost.texts(profile).contains("Your profile has been updated."));
        dialogButton(true);
        // The old password still logs in and returns the new last name, so the change was saved
        // and the cancelled password was not.
        String answer = login("fan@example.com", "eagles123");
        assertTrue(answer, answer.contains("\"lastName\":\"Cruz-Reyes\""));

        profile.findViewById(R.id.sign_out_button).performClick();
        AppHost.idle(500);
        // Sign-out shows its own dialog here; its positive button lets the app open the landing
        // screen.
        assertTrue(AppHost.texts(profile).contains("You have been signed out."));
        dialogButton(true);
        Activity landing = AppHost.follow(profile, 5000);
        assertEquals("SignInLandingActivity", name(landing));
        assertEquals(0, AuthManager.Instance.getLoginState());
    }
}
