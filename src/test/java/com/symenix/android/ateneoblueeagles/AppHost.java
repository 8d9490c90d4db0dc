package com.symenix.android.ateneoblueeagles;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import server.StubServer;

/**
 * The host's part of a start, as a phone would do it: starts the back-end stand-in, fires the launcher intent
 * from the manifest, runs the main looper and starts each activity that the app asks for until the main screen
 * shows, opens the deep link given as -Dopen=scheme://host..., and prints the screen. Run with
 * mvn -B test -Dtest=AppHost [-Dopen=...]. The job tests use its static methods.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost
{
    private static StubServer sServer;
    private static Activity sCurrent;

    @Test
    public void start() throws Exception
    {
        Activity main = launch();
        print(main);
        String open = System.getProperty("open");
        if (open != null && !open.isEmpty())
        {
            print(open(open));
        }
    }

    /** The back-end stand-in, started once in this JVM. */
    public static synchronized StubServer server()
    {
        if (sServer == null)
        {
            sServer = StubServer.start(Integer.getInteger("server.port", 8089));
        }
        return sServer;
    }

    /** Fires the launcher intent and follows the app until the main screen (or any screen past start-up) shows. */
    public static Activity launch() throws Exception
    {
        server();
        if (Boolean.getBoolean("log"))
        {
            ShadowLog.stream = System.out;
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        sCurrent = start(launcher);
        Activity startup = sCurrent;
        return follow(startup, 30000);
    }

    /** Opens a link with ACTION_VIEW, as the system would, and follows the app from there. */
    public static Activity open(String pUri) throws Exception
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pUri)).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity opened = start(intent);
        return follow(opened, 5000);
    }

    /** Starts the activity that an intent resolves to, through its life cycle up to resumed. */
    public static Activity start(Intent pIntent) throws Exception
    {
        Intent intent = new Intent(pIntent);
        if (intent.getComponent() == null)
        {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info == null)
            {
                throw new IllegalStateException("No activity for " + pIntent);
            }
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        sCurrent = Robolectric.buildActivity(cls, intent).setup().get();
        idle(200);
        return sCurrent;
    }

    /**
     * Runs the main looper for up to pMillis and starts each activity that the app asks for; returns the last
     * screen started, once it has stayed for a while with nothing more asked.
     */
    public static Activity follow(Activity pFrom, long pMillis) throws Exception
    {
        Activity current = pFrom;
        long end = System.currentTimeMillis() + pMillis;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end)
        {
            idle(50);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null)
            {
                if (next.getComponent() == null && RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, 0) == null)
                {
                    System.out.println("[host] outside the app: " + next);
                    continue;
                }
                current = start(next);
                quietSince = System.currentTimeMillis();
            }
            else if (current != pFrom && !current.isFinishing() && System.currentTimeMillis() - quietSince > 1500)
            {
                break;
            }
        }
        sCurrent = current;
        return current;
    }

    /** Runs the main looper, letting background threads answer, for about pMillis. */
    public static void idle(long pMillis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + pMillis;
        do
        {
            // the looper's clock moves with real time, so that delayed posts and timers come due
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts that show on the screen (and on a dialog over it). */
    public static List<String> texts(Activity pActivity)
    {
        List<String> texts = new ArrayList<String>();
        collect(pActivity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
        {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View pView, List<String> pTexts)
    {
        if (pView == null || pView.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (pView instanceof TextView)
        {
            CharSequence text = ((TextView) pView).getText();
            if (text != null && text.toString().trim().length() > 0)
            {
                pTexts.add(text.toString().trim());
            }
        }
        if (pView instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) pView;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                collect(group.getChildAt(i), pTexts);
            }
        }
    }

    /** Prints the screen: activity, title, visible texts. */
    public static void print(Activity pActivity)
    {
        System.out.println("[screen] " + pActivity.getClass().getName());
        System.out.println("[title] " + pActivity.getTitle());
        for (String text : texts(pActivity))
        {
            System.out.println("[text] " + text.replace('\n', ' '));
        }
    }
}
