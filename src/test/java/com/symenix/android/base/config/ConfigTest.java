/*
 * Tests Config.Instance.load, first against the app's own raw files and then against contexts
 * where one raw file's text is swapped. The first test checks that the active environment's entry
 * overrides the default and that values from the other files are read. The second feeds three bad
 * inputs and expects each to throw: an environment file without a matching entry gives an
 * IOException, while malformed XML and a non-numeric id give an XmlPullParserException. replacing
 * wraps the application so that only the chosen raw id returns the given XML.
 */
package com.symenix.android.base.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.symenix.android.base.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParserException;

/** The configuration job: Config reads the three raw files and applies the environment's overrides. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest
{
    @Test
    public void loadsRawFilesAndEnvironmentOverrideWins() throws Exception
    {
        // Loads from the real application context, so every raw file is the app's own.
        Config.Instance.load(RuntimeEnvironment.getApplication());
        // core_config: default 4, Env "dev" (named in app_env) 1
        assertEquals(1, Config.Instance.getConfigIntVal(ConfigValue.AppEnvironment));
        assertEquals("http://localhost:8089/config", Config.Instance.getConfigStrVal(ConfigValue.ConfigSvcUrl));
        // app_config
        assertEquals("ateneoblueeagles", Config.Instance.getConfigStrVal(ConfigValue.AppScheme));
    }

    @Test
    public void missingEnvironmentEntryAndMalformedXmlAreRefused() throws Exception
    {
        // Each case has its own try block, so each is checked against a fresh load; fail throws an
        // AssertionError, which these catch blocks do not catch.
        try
        {
            Config.Instance.load(replacing(R.raw.app_env, "<ApplicationEnvironment><Entry id=\"1\" value=\"dev\"/></ApplicationEnvironment>"));
            fail("no environment entry");
        }
        catch (IOException expected)
        {
        }
        try
        {
            // The Entry element is never closed and a stray </Env> closes it, which the pull
            // parser must reject.
            Config.Instance.load(replacing(R.raw.core_config, "<CoreConfiguration><Entry id=\"101\" value=\"x\"></Env></CoreConfiguration>"));
            fail("malformed XML");
        }
        catch (XmlPullParserException expected)
        {
        }
        try
        {
            // The id must parse as a number; "one" must raise an XmlPullParserException rather
            // than a NumberFormatException.
            Config.Instance.load(replacing(R.raw.app_config, "<ApplicationConfiguration><Entry id=\"one\" value=\"x\"/></ApplicationConfiguration>"));
            fail("id that is no number");
        }
        catch (XmlPullParserException expected)
        {
        }
    }

    /** The app's context, with one raw resource's text replaced. */
    private static Context replacing(final int pRawId, final String pXml)
    {
        final Context base = RuntimeEnvironment.getApplication();
        final Resources res = base.getResources();
        // Built on the app's own assets, metrics and configuration, so every lookup except the
        // overridden one behaves as in the app.
        final Resources replaced = new Resources(base.getAssets(), res.getDisplayMetrics(), res.getConfiguration())
        {
            @Override
            public InputStream openRawResource(int pId)
            {
                // Each call returns a new stream over the whole text, so repeated opens of the
                // replaced file each read it from the start.
                return (pId == pRawId) ? new ByteArrayInputStream(pXml.getBytes()) : res.openRawResource(pId);
            }
        };
        // The wrapper hands every other call to the application and changes only getResources.
        return new ContextWrapper(base)
        {
            @Override
            public Resources getResources()
            {
                return replaced;
            }
        };
    }
}
