package com.symenix.android.ateneoblueeagles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: launcher intent, server config, anonymous sign-in, main screen with its tabs and the news feed. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest
{
    @Test
    public void launcherOpensMainScreenWithTabsAndNewsFeed() throws Exception
    {
        Activity main = AppHost.launch();
        assertEquals("com.symenix.android.sports.activity.SportsMainActivity", main.getClass().getName());
        List<String> texts = AppHost.texts(main);
        assertTrue(texts.toString(), texts.contains("Schedule"));
        // the first item of the stand-in server's mainfeed
        assertTrue(texts.toString(), texts.contains("Blue Eagles edge Red Hawks in overtime"));
    }
}
