/*
 * Runs device-level flows of the app under Robolectric, each starting from AppHost.launch or from
 * CrossCuttingJobsTest.answerLocationThenPush. The geo test creates GeoService by hand from the
 * intent the app recorded. It then drives place visits through PlaceManager and reads GeoManager's
 * targets and the SERVICE_HELPER log to see which feed path was requested. The other tests cover
 * the inbox notification after a config switch, the development screen's buttons, the partner app
 * item with and without the package present, the wallet's sign-in chain and a places list fed a
 * simulated GPS fix. The helpers lastFeedCall and click read the service log and press buttons by
 * their label.
 */
package com.symenix.android.ateneoblueeagles;

import static com.symenix.android.ateneoblueeagles.CrossCuttingJobsTest.answerLocationThenPush;
import static com.symenix.android.ateneoblueeagles.CrossCuttingJobsTest.logs;
import static com.symenix.android.ateneoblueeagles.CrossCuttingJobsTest.menu;
import static com.symenix.android.ateneoblueeagles.CrossCuttingJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.util.SparseArray;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.appetizeapp.android.EditPaymentProfileActivity;
import com.appetizeapp.android.data.User;
import com.gimbal.android.PlaceManager;
import com.melvoto.android.core.R;
import com.melvoto.android.core.bll.GeoManager;
import com.melvoto.android.core.receivers.BootCompletedReceiver;
import com.melvoto.android.core.services.GeoService;
import com.symenix.android.base.config.Config;
import com.zoscomm.zda.client.api.ZDAClassFactory;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Geo, boot, inbox, development screen, partner app, wallet and Facebook places, run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest
{
    @Test
    public void enteringAndLeavingAGimbalPlaceRetargetsTheFeedsAndBootStartsGeoService() throws Exception
    {
        Activity main = answerLocationThenPush(true);
        Application app = RuntimeEnvironment.getApplication();
        // the system runs the service that the app started
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GeoService.class.getName(), service.getComponent().getClassName());
        // Robolectric does not run a started service on its own, so the service is built from the
        // recorded intent and taken through create and startCommand; without this none of its
        // start code runs.
        Robolectric.buildService(GeoService.class, service).create().startCommand(0, 1);

        // The visit carries "synergyid" "12", and the next checks expect the long 12 among the geo
        // targets and "12" in the latest main feed call.
        PlaceManager.getInstance().startVisit("Arena", Collections.singletonMap("synergyid", "12"));
        AppHost.idle(3000);
        assertTrue(String.valueOf(GeoManager.Instance.getGeoTargets()), GeoManager.Instance.getGeoTargets().contains(12L));
        assertTrue(logs("SERVICE_HELPER"), lastFeedCall().contains("12"));

        PlaceManager.getInstance().endVisit("Arena");
        AppHost.idle(3000);
        // Ending the visit must drop the target; the refresh that follows issues a feed call whose
        // segment after mainfeed is empty, which is matched by the double slash.
        assertFalse(GeoManager.Instance.getGeoTargets().contains(12L));
        // the next feed call, a refresh by the user, no longer carries it
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_refresh));
        AppHost.idle(1000);
        assertTrue(lastFeedCall(), lastFeedCall().contains("/feed/feed/mainfeed//"));

        // boot: the boot broadcast starts GeoService
        while (shadowOf(app).getNextStartedService() != null)
        {
        }
        // The empty loop above drains every recorded service start, so getNextStartedService below
        // sees only the start this broadcast causes.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootCompletedReceiver.class));
        AppHost.idle(200);
        assertEquals(GeoService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void withTheLemonSdkANewInboxMessagePostsANotificationThatOpensTheInboxOnIt() throws Exception
    {
        Activity main = AppHost.launch();
        // the Lemon SDK on, as config 1012 says
        SparseArray<String> lemon = new SparseArray<String>();
        lemon.put(1012, "true");
        // loadAppConfig takes config values keyed by id; only this one key is set here.
        Config.Instance.loadAppConfig(lemon);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Request code 2 with a granted result goes through the activity's own permission
        // callback, after which ZDA_HELPER must log that location updates are on.
        main.onRequestPermissionsResult(2, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        AppHost.idle(500);
        assertTrue(logs("ZDA_HELPER"), logs("ZDA_HELPER").contains("Turning on location updates"));

        // deliverMessage returns a guid that the inbox intent must carry back; the notification is
        // expected under id 1.
        String guid = ZDAClassFactory.getEventService(main).deliverMessage(null, "Halftime deal at the juice bar", "20% off");
        AppHost.idle(300);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(1);
        assertNotNull(notification);
        // getSavedIntent reads the intent wrapped in the PendingIntent, so starting it stands for
        // a tap on the notification.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        Activity inbox = AppHost.start(tapped);
        assertEquals("InboxActivity", inbox.getClass().getSimpleName());
        assertEquals(guid, inbox.getIntent().getStringExtra("guid"));
        assertTrue(AppHost.texts(inbox).toString(), AppHost.texts(inbox).toString().contains("Halftime deal at the juice bar"));
        // opening the inbox clears the notification
        assertEquals(null, shadowOf(nm).getNotification(1));
    }

    @Test
    public void theDevelopmentScreenFromTheMenuRunsEachAction() throws Exception
    {
        // a fresh process: the database helper is kept in a static field that the test methods share
        java.lang.reflect.Field helper = com.melvoto.android.core.db.DatabaseManager.class.getDeclaredField("mDbHelper");
        // setAccessible lets the test write the field whatever its access; null is passed as the
        // target because the field is static.
        helper.setAccessible(true);
        helper.set(null, null);
        Activity main = AppHost.launch();
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_development));
        Activity dev = AppHost.follow(main, 3000);
        assertEquals("DevelopmentActivity", dev.getClass().getSimpleName());

        // click matches the label exactly. The expected toast has two spaces, and the feed call
        // must also post notification 1234.
        click(dev, "Test Feed and Map Calls");
        AppHost.idle(2000);
        assertTrue(logs("SERVICE_HELPER"), logs("SERVICE_HELPER").contains("/feed/feed/mainfeed/"));
        assertEquals("Get  feed successful", ShadowToast.getTextOfLatestToast());
        NotificationManager nm = (NotificationManager) dev.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(1234));

        assertTrue(dev.findViewById(R.id.btn_development_gimbal).performClick());
        assertTrue(dev.findViewById(R.id.btn_development_facebook_login).performClick());
        assertTrue(dev.findViewById(R.id.btn_development_twitter_login).performClick());
        AppHost.idle(300);
        // Copy Database is pressed only after external storage is reported mounted; its toast must
        // start with "Copied DB to:".
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        click(dev, "Copy Database");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Copied DB to:"));

        // anonymous: the login test signs out and opens the login screen
        click(dev, "Sign In");
        Activity login = AppHost.follow(dev, 5000);
        assertEquals("LoginActivity", login.getClass().getSimpleName());
    }

    @Test
    public void thePartnerAppItemLaunchesTheAppWhenInstalledElseOpensItsWebLink() throws Exception
    {
        Activity main = AppHost.launch();
        // This tap is CrossCuttingJobsTest's tap by activity and label. With no partner package
        // known, it must start an ACTION_VIEW to the store page.
        tap(main, "Partner App");
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.partner", web.getDataString());

        // installed: its launcher activity starts
        ComponentName partner = new ComponentName("com.example.partner", "com.example.partner.Main");
        // Registering the component with a MAIN/LAUNCHER filter on the shadow package manager
        // makes it resolve as an installed launcher activity, so the second tap starts it instead.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(partner);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(partner, filter);
        tap(main, "Partner App");
        Intent launched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.example.partner", launched.getComponent().getPackageName());
    }

    @Test
    public void theWalletAsksAnonymousUsersToSignInAndSendsSignedInUsersWithNoCardToAddOne() throws Exception
    {
        Activity main = AppHost.launch();
        Activity wallet = menu(main, "My Wallet");
        assertEquals("MyWalletActivity", wallet.getClass().getSimpleName());
        // While anonymous, the wallet button raises a dialog whose positive button leads to the
        // sign-in landing.
        wallet.findViewById(R.id.button).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.symenix.android.base.R.id.btnPositive).performClick();
        Activity landing = AppHost.follow(wallet, 5000);
        assertEquals("SignInLandingActivity", landing.getClass().getSimpleName());

        landing.findViewById(R.id.btn_login).performClick();
        Activity login = AppHost.follow(landing, 5000);
        ((EditText) login.findViewById(R.id.email)).setText("fan@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("eagles123");
        login.findViewById(R.id.sign_in_button).performClick();
        Activity next = AppHost.follow(login, 10000);
        // The sign-in state is checked through main's context, since it is held app-wide rather
        // than by the login screen.
        assertTrue(User.isUserLogged(main));
        assertTrue(logs("AppetizeUser"), logs("AppetizeUser").contains(" succeeded"));
        // signed in with Appetize too; with no card on file the user is sent on to add one, and so from the wallet later
        assertEquals(EditPaymentProfileActivity.class, next.getClass());
        // A new main activity is started from main's class to reach the wallet again after the
        // sign-in chain.
        wallet = menu(AppHost.start(new Intent(main, main.getClass())), "My Wallet");
        assertTrue(AppHost.texts(wallet).contains(wallet.getString(R.string.my_wallet_signed_out_status)));
        wallet.findViewById(R.id.button).performClick();
        assertEquals(EditPaymentProfileActivity.class, AppHost.follow(wallet, 3000).getClass());

        // a profile change reaches Appetize too
        Activity profile = menu(wallet, "My Profile");
        // Edit and then accept on the profile menu; the saved change must produce an "update
        // succeeded" line in the AppetizeUser log.
        assertTrue(shadowOf(profile).clickMenuItem(R.id.menu_edit));
        ((EditText) profile.findViewById(R.id.zip)).setText("1109");
        ((EditText) profile.findViewById(R.id.phone)).setText("09171234567");
        assertTrue(shadowOf(profile).clickMenuItem(R.id.menu_accept));
        AppHost.idle(2000);
        assertTrue(logs("AppetizeUser"), logs("AppetizeUser").contains("update succeeded"));
    }

    @Test
    public void placesNearTheDeviceShowOnTheMapAndAPickedPlacesStatusIsPosted() throws Exception
    {
        Activity main = AppHost.launch();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(14.6397);
        here.setLongitude(121.0781);
        // The fix carries the current time, and the GPS provider is enabled before
        // simulateLocation delivers it.
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);

        Activity places = menu(main, "Places Nearby");
        assertEquals("FacebookPlacesOfInterestActivity", places.getClass().getSimpleName());
        AppHost.idle(1000);
        assertTrue(AppHost.texts(places).toString(), AppHost.texts(places).contains("Corner Coffee House"));
        ListView list = (ListView) places.findViewById(R.id.placesList);
        // The row view for position 0 comes from CrossCuttingJobsTest.row, and 0 is passed as its
        // id.
        list.performItemClick(CrossCuttingJobsTest.row(list, 0), 0, 0);
        Activity status = AppHost.follow(places, 5000);
        assertEquals("FacebookStatusActivity", status.getClass().getSimpleName());
        assertTrue(AppHost.texts(status).contains("Corner Coffee House"));
        ((EditText) status.findViewById(R.id.statusMessage)).setText("At the game!");
        status.findViewById(R.id.statusPost).performClick();
        AppHost.idle(1000);
        assertEquals(status.getString(R.string.facebook_status_posted), ShadowToast.getTextOfLatestToast());
        // Posting the status also finishes the status screen.
        assertTrue(status.isFinishing());
    }

    // ---- helpers

    static String lastFeedCall()
    {
        // Scans the SERVICE_HELPER log line by line and keeps the last line holding the main feed
        // path. It returns an empty string if there is none, so a caller's contains check fails
        // and shows the log.
        String last = "";
        for (String line : logs("SERVICE_HELPER").split("\n"))
        {
            if (line.contains("/feed/feed/mainfeed/"))
            {
                last = line;
            }
        }
        return last;
    }

    static void click(Activity pActivity, String pText)
    {
        // Collects every Button under the decor view and presses the first whose text equals pText
        // exactly. contentEquals compares against the CharSequence directly. If no button matches,
        // an AssertionError naming the label is thrown.
        java.util.List<Button> buttons = new java.util.ArrayList<Button>();
        CrossCuttingJobsTest.collect(pActivity.getWindow().getDecorView(), Button.class, buttons);
        for (Button button : buttons)
        {
            if (pText.contentEquals(button.getText()))
            {
                button.performClick();
                return;
            }
        }
        throw new AssertionError("No button " + pText);
    }
}
