/*
 * Turns a raw XML resource into a list of ConfigEntry objects, one per Entry element, each with
 * its id, its default value and any Env overrides keyed by environment name. parse opens the
 * stream and checks the root element, then hands the parser to readEntries, which walks events
 * until the root's end tag or the end of the document.
 */
package com.symenix.android.base.util;

import android.content.Context;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/*===========================================================================
ConfigParser class.  Reads the entries of a raw XML configuration file:
<Root>
  <Entry id="101" value="default">
    <Env name="local" value="override"/>
  </Entry>
</Root>
===========================================================================*/
public class ConfigParser
{
    /*=======================================================================
    One configuration entry with its per-environment overrides
    =======================================================================*/
    public static class ConfigEntry
    {
        public int id;
        public String defaultValue;
        public Map<String, String> envEntries;   // null when the entry has no Env
    }

    /*=======================================================================
    Parses the raw resource; its root element must be pRootElementName
    =======================================================================*/
    public List<ConfigEntry> parse(Context pContext, int pRawResId, String pRootElementName) throws XmlPullParserException, IOException
    {
        InputStream stream = pContext.getResources().openRawResource(pRawResId);
        try
        {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser detect it from the XML declaration.
            parser.setInput(stream, null);
            // nextTag skips the prolog and whitespace to the first start tag; require then throws
            // unless that tag is named pRootElementName.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, pRootElementName);
            return readEntries(parser, pRootElementName);
        }
        finally
        {
            // Runs even when parsing throws, so the stream is closed on every path.
            stream.close();
        }
    }

    /*=======================================================================
    Reads the Entry elements below the root
    =======================================================================*/
    private List<ConfigEntry> readEntries(XmlPullParser pParser, String pRootElementName) throws XmlPullParserException, IOException
    {
        List<ConfigEntry> arrEntries = new ArrayList<ConfigEntry>();
        ConfigEntry entry = null;
        // Starts at the event after the root's start tag; elements other than Entry and Env are
        // passed over.
        int nEvent = pParser.next();
        while (nEvent != XmlPullParser.END_DOCUMENT)
        {
            if (nEvent == XmlPullParser.START_TAG)
            {
                if ("Entry".equals(pParser.getName()))
                {
                    entry = new ConfigEntry();
                    try
                    {
                        // A missing id gives null, which parseInt rejects just like non-numeric
                        // text, so both become an XmlPullParserException that carries the parser
                        // position.
                        entry.id = Integer.parseInt(pParser.getAttributeValue(null, "id"));
                    }
                    catch (NumberFormatException e)
                    {
                        throw new XmlPullParserException("Invalid entry id", pParser, e);
                    }
                    // Null when the attribute is absent.
                    entry.defaultValue = pParser.getAttributeValue(null, "value");
                    arrEntries.add(entry);
                }
                else if ("Env".equals(pParser.getName()) && entry != null)
                {
                    // The map is made only for the first Env, so envEntries stays null for entries
                    // without one; a repeated name keeps the later value.
                    if (entry.envEntries == null) entry.envEntries = new HashMap<String, String>();
                    entry.envEntries.put(pParser.getAttributeValue(null, "name"), pParser.getAttributeValue(null, "value"));
                }
            }
            else if (nEvent == XmlPullParser.END_TAG)
            {
                // Clearing entry after its end tag makes any Env outside an Entry be ignored; the
                // root's end tag stops the loop before trailing content is read.
                if ("Entry".equals(pParser.getName())) entry = null;
                else if (pRootElementName.equals(pParser.getName())) break;
            }
            nEvent = pParser.next();
        }
        return arrEntries;
    }
}
