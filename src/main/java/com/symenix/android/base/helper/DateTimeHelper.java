/*
 * Static helpers that convert between Date values and strings. Machine formats (wire, database,
 * change count and signup) go through getFormat: a java.text SimpleDateFormat with Locale.US,
 * built for each call, with an optional time zone. Display strings go through format: an ICU
 * SimpleDateFormat with the caller's locale, and with the given time zone or else the device's.
 * Database and change count stamps are written and read in UTC. The signup and log strings and
 * formatted cloud dates use the device's zone, while a parsed cloud date takes its offset from the
 * string itself.
 */
package com.symenix.android.base.helper;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/*===========================================================================
DateTimeHelper class.  Date formats of the cloud services, the local
database, the signup screens and the display.
===========================================================================*/
public class DateTimeHelper
{
    /*=======================================================================
    Formats
    =======================================================================*/
    private static final String CLOUD_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";      // wire dates
    private static final String DB_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";               // SQLite, UTC
    private static final String CHANGECOUNT_DATE_FORMAT = "yyyyMMddHHmmss";           // UTC
    private static final String SIGNUP_DATE_FORMAT = "MM/dd/yyyy";
    private static final String SIGNUP_DATE_FORMAT_EUROPE = "dd/MM/yyyy";
    private static final String TIME_FORMAT = "h:mm a";
    private static final String DAY_TIME_FORMAT_LONG = "EEEE, MMMM d, h:mm a";
    /**
     * A region ID rather than a fixed offset, so daylight-saving changes are applied.
     */
    private static final String NYFW_TIME_ZONE = "America/New_York";
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /*=======================================================================
    Cloud dates
    =======================================================================*/
    public static Date parseCloudDate(String pDate) throws ParseException
    {
        // XXX accepts an offset such as "+02:00" or "Z", so the result is the absolute instant
        // whatever the device's zone.
        return getFormat(CLOUD_DATE_FORMAT, null).parse(pDate);
    }

    public static String formatCloudDate(Date pDate) throws ParseException
    {
        // The offset written is the device's at that instant, for example "-05:00", or "Z" when
        // that offset is zero.
        return getFormat(CLOUD_DATE_FORMAT, null).format(pDate);
    }

    /*=======================================================================
    Cloud date of birth to the signup format
    =======================================================================*/
    public static String formatCloudSignupDate(String pCloudDate) throws ParseException
    {
        // a user without a date of birth (e.g. signed up with Facebook) has none to format
        if (pCloudDate == null)
        {
            return null;
        }
        // The result is the calendar day in the device's zone, which is not always the day written
        // in the cloud string with its own offset.
        return getFormat(SIGNUP_DATE_FORMAT, null).format(parseCloudDate(pCloudDate));
    }

    /*=======================================================================
    Signup dates: US MM/dd/yyyy (sent to the server), Europe dd/MM/yyyy
    =======================================================================*/
    public static Date getSignupDate(String pDate) throws ParseException
    {
        // SimpleDateFormat is lenient by default, so an out-of-range field rolls over rather than
        // failing; for example, month 13 becomes January of the following year.
        return getFormat(SIGNUP_DATE_FORMAT, null).parse(pDate);
    }

    public static String getSignupDateStr(Calendar pCalendar)
    {
        // Only the Calendar's instant is used, and it is formatted in the device's zone, not the
        // Calendar's own.
        return getFormat(SIGNUP_DATE_FORMAT, null).format(pCalendar.getTime());
    }

    public static String getSignupDateStrEurope(Calendar pCalendar)
    {
        return getFormat(SIGNUP_DATE_FORMAT_EUROPE, null).format(pCalendar.getTime());
    }

    public static String getUStoEuropeSignupDateStr(String pDate) throws ParseException
    {
        // Parses with the US order and writes with the European order; for example, "03/07/yyyy"
        // becomes "07/03/yyyy".
        return getFormat(SIGNUP_DATE_FORMAT_EUROPE, null).format(getSignupDate(pDate));
    }

    /*=======================================================================
    Database dates (yyyy-MM-dd HH:mm:ss in UTC, as SQLite's CURRENT_TIMESTAMP)
    =======================================================================*/
    public static Date getSqliteDate(String pDate) throws ParseException
    {
        // The text is taken as UTC, so a stored "12:00:00" is noon UTC, not noon on the device.
        return getFormat(DB_DATE_FORMAT, UTC).parse(pDate);
    }

    public static String getDBModifiedTimestamp()
    {
        // The current instant written in UTC, in the same form the database stores.
        return getFormat(DB_DATE_FORMAT, UTC).format(new Date());
    }

    public static String getServerModifiedTimestamp(Date pDate)
    {
        return getFormat(DB_DATE_FORMAT, UTC).format(pDate);
    }

    /*=======================================================================
    Stored modified date to the change count request format (yyyyMMddHHmmss)
    =======================================================================*/
    public static String getServerChangecountTimestamp(String pDate) throws ParseException
    {
        // Both the parse and the format use UTC, so the digits do not shift; a stored time of
        // "14:05:09" ends in "140509".
        return getFormat(CHANGECOUNT_DATE_FORMAT, UTC).format(getSqliteDate(pDate));
    }

    /*=======================================================================
    Local time stamp of a time in milliseconds (for the log)
    =======================================================================*/
    public static String getLocalTimestamp(long pTime)
    {
        // Same pattern as the database stamps but in the device's zone, so these strings do not
        // line up with the stored UTC values.
        return getFormat(DB_DATE_FORMAT, null).format(new Date(pTime));
    }

    /*=======================================================================
    Event times: start (pStartFormat), separator, end (pEndFormat)
    =======================================================================*/
    public static String getEventScheduleTime(Date pStart, Date pEnd, String pStartFormat, String pEndFormat, String pSeparator)
    {
        // With no start there is nothing to show; with no end, the start is shown alone without a
        // separator.
        if (pStart == null) return "";
        String sTime = format(pStart, pStartFormat, Locale.getDefault(), null);
        if (pEnd != null)
        {
            sTime = sTime + pSeparator + format(pEnd, pEndFormat, Locale.getDefault(), null);
        }
        return sTime;
    }

    public static String getEventScheduleTimeStr(Date pStart, Date pEnd)
    {
        // In an English locale, a 9:00 to 10:30 event gives "9:00 AM - 10:30 AM".
        return getEventScheduleTime(pStart, pEnd, TIME_FORMAT, TIME_FORMAT, " - ");
    }

    public static String getEventScheduleTimeStrLong(Date pStart, Date pEnd)
    {
        // The start carries the weekday and month, and the end shows only its time.
        return getEventScheduleTime(pStart, pEnd, DAY_TIME_FORMAT_LONG, TIME_FORMAT, " - ");
    }

    public static String getEventDayStr(long pTime, TimeZone pTimeZone, String pFormat)
    {
        // A null pTimeZone falls back to the device's zone inside format.
        return format(new Date(pTime), pFormat, Locale.getDefault(), pTimeZone);
    }

    /*=======================================================================
    Are both dates on the same day in the time zone?
    =======================================================================*/
    public static boolean isSameDay(Date pDate1, Date pDate2, TimeZone pTimeZone)
    {
        // Both calendars use the same zone, so 23:30 and 00:30 local time compare as different
        // days even if they fall on one day in UTC.
        Calendar cal1 = Calendar.getInstance(pTimeZone);
        cal1.setTime(pDate1);
        Calendar cal2 = Calendar.getInstance(pTimeZone);
        cal2.setTime(pDate2);
        // The year is checked as well because DAY_OF_YEAR repeats every year.
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    /*=======================================================================
    Fashion week schedule: short date, and times in New York time
    =======================================================================*/
    public static String getShortDateTimeString(Date pDate)
    {
        return format(pDate, "EEE, MMM d", Locale.getDefault(), null);
    }

    public static String getServerModifiedTimesNYFW(Date pDate)
    {
        // Shows New York wall time whatever the device's zone; an instant of 17:00 UTC reads "1:00
        // PM" under daylight time (UTC-4) and "12:00 PM" in winter (UTC-5).
        return format(pDate, TIME_FORMAT, Locale.getDefault(), TimeZone.getTimeZone(NYFW_TIME_ZONE));
    }

    /*=======================================================================
    Tweet date
    =======================================================================*/
    public static String getTwitterDate(long pTime)
    {
        // pTime is milliseconds since the epoch, shown in the device's zone and locale.
        return format(new Date(pTime), "MMM d, h:mm a", Locale.getDefault(), null);
    }

    /*=======================================================================
    Relative times: "2 hours ago", "In 3 days"
    =======================================================================*/
    public static String getPastTimeSpanString(Context pContext, Date pDate)
    {
        // A minute is the smallest unit shown; dates before now read as "ago" and dates after now
        // read as "In ...".
        return DateUtils.getRelativeTimeSpanString(pDate.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public static String getStartsInDateTimeString(Context pContext, Date pDate)
    {
        return DateUtils.getRelativeTimeSpanString(pDate.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /*=======================================================================
    Game dates
    =======================================================================*/
    public static String getDateTimeString(Date pDate, Locale pLocale)
    {
        // pLocale sets the language of the day and month names; the time zone is always the
        // device's.
        return format(pDate, "EEE, MMM d, h:mm a", pLocale, null);
    }

    public static String getMonthOfYear(Date pDate, Locale pLocale)
    {
        return format(pDate, "MMM", pLocale, null);
    }

    public static String getDayOfMonth(Date pDate, Locale pLocale)
    {
        return format(pDate, "d", pLocale, null);
    }

    public static String getDayOfWeek(Date pDate, Locale pLocale)
    {
        return format(pDate, "EEE", pLocale, null);
    }

    /*=======================================================================
    Full date and time; pFormat when given, else the day, date and time
    in the device's 12/24 hour setting
    =======================================================================*/
    public static String getFullDateTimeString(Context pContext, Date pDate, Locale pLocale, String pFormat)
    {
        String sFormat = pFormat;
        if (TextUtils.isEmpty(sFormat))
        {
            // Used for null and empty pFormat alike; with the 24-hour setting, 3 pm shows as
            // "15:00" rather than "3:00 PM".
            sFormat = android.text.format.DateFormat.is24HourFormat(pContext) ? "EEEE, MMMM d, yyyy HH:mm" : "EEEE, MMMM d, yyyy h:mm a";
        }
        return format(pDate, sFormat, pLocale, null);
    }

    /*=======================================================================
    Schedule section header
    =======================================================================*/
    public static String getScheduleHeader(Date pDate, TimeZone pTimeZone, Locale pLocale, String pFormat)
    {
        return format(pDate, pFormat, pLocale, pTimeZone);
    }

    /*=======================================================================
    Machine formats (a new instance each time: SimpleDateFormat is not
    thread safe); pTimeZone null = the device's
    =======================================================================*/
    private static SimpleDateFormat getFormat(String pFormat, TimeZone pTimeZone)
    {
        // Locale.US keeps ASCII digits and English month and AM/PM names whatever the device's
        // locale.
        SimpleDateFormat format = new SimpleDateFormat(pFormat, Locale.US);
        if (pTimeZone != null) format.setTimeZone(pTimeZone);
        return format;
    }

    /*=======================================================================
    Display formats.  ICU's formatter takes every Android pattern letter
    (e.g. the stand-alone "cccc"); pTimeZone null = the device's
    =======================================================================*/
    private static String format(Date pDate, String pFormat, Locale pLocale, TimeZone pTimeZone)
    {
        android.icu.text.SimpleDateFormat format = new android.icu.text.SimpleDateFormat(pFormat, pLocale);
        // The default zone is read on each call, so a change to the device's zone applies to the
        // next string.
        TimeZone timeZone = (pTimeZone != null) ? pTimeZone : TimeZone.getDefault();
        // The zone is handed to ICU by its ID, because the ICU formatter takes its own TimeZone
        // type.
        format.setTimeZone(android.icu.util.TimeZone.getTimeZone(timeZone.getID()));
        return format.format(pDate);
    }
}
