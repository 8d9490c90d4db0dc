/*
 * Converts between java.util.Date and JSON strings in an ISO 8601 form with seconds and a
 * colon-separated offset, as a Gson type adapter. Each call builds its own formatter. The
 * constructor's flag only picks the zone used when writing, since a parsed string carries its own
 * offset.
 */
package com.symenix.android.base.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/*===========================================================================
JsonDateSerializer class.  Reads and writes Gson dates in the cloud format
yyyy-MM-dd'T'HH:mm:ssXXX (e.g. 2016-05-01T19:30:00-04:00).
===========================================================================*/
public class JsonDateSerializer implements JsonSerializer<Date>, JsonDeserializer<Date>
{
    /**
     * XXX writes the offset as -04:00, or Z for a zero offset, and parsing needs such an offset to
     * be present.
     */
    private static final String CLOUD_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";

    /*=======================================================================
    Written dates are in UTC when true, in the local time zone otherwise
    =======================================================================*/
    private boolean mUtc;

    /*=======================================================================
    Constructor
    =======================================================================*/
    public JsonDateSerializer(boolean pUtc)
    {
        mUtc = pUtc;
    }

    /*=======================================================================
    Date to JSON
    =======================================================================*/
    @Override
    public JsonElement serialize(Date pDate, Type pType, JsonSerializationContext pContext)
    {
        // With mUtc true, 2016-05-01T19:30:00-04:00 read in is written back as
        // 2016-05-01T23:30:00Z; with false, the device's default zone is used.
        return new JsonPrimitive(getFormat().format(pDate));
    }

    /*=======================================================================
    JSON to Date; an empty string gives null
    =======================================================================*/
    @Override
    public Date deserialize(JsonElement pJson, Type pType, JsonDeserializationContext pContext) throws JsonParseException
    {
        String sDate = pJson.getAsString();
        // An empty string becomes a null Date instead of a parse error.
        if (sDate.length() == 0) return null;
        try
        {
            return getFormat().parse(sDate);
        }
        catch (ParseException e)
        {
            // Wrapping makes Gson report the bad date as its own JsonParseException, with the
            // original cause kept.
            throw new JsonParseException(e);
        }
    }

    /*=======================================================================
    A new format each time (SimpleDateFormat is not thread safe)
    =======================================================================*/
    private SimpleDateFormat getFormat()
    {
        // Locale.US keeps digits and symbols ASCII whatever the device locale is.
        SimpleDateFormat format = new SimpleDateFormat(CLOUD_DATE_FORMAT, Locale.US);
        if (mUtc) format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
