/*
 * Builds fresh SimpleDateFormat parsers for the app's fixed date and time patterns, and converts
 * between strings, Date, Calendar and Joda DateTime values. Each formatter getter returns a new
 * instance, so callers never share one parser's mutable state. The parsing helpers wrap
 * ParseException in IllegalArgumentException. The range and current-time helpers produce whole
 * units by dropping the remainder before dividing, and the duration helpers turn unit counts into
 * milliseconds.
 */
package com.calravel.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Utility class to get parsers of date/time for specific formats.
 */
public class TimeUtils {
    /**
     * The private constructor means no instance is ever created; every member is static.
     */
    private TimeUtils() {
    }

    /**
     * Twelve-hour clock with an AM/PM marker, e.g. "03:15:00 PM". Locale.US keeps the marker as
     * AM/PM whatever the device language is.
     */
    public static SimpleDateFormat getTimeFormat() {
        return new SimpleDateFormat("hh:mm:ss a", Locale.US);
    }

    public static SimpleDateFormat getScheduleTimeFormat() {
        // Joins getDateFormat's pattern and getTimeFormat's pattern with one space; toDate builds
        // its input string in exactly this layout.
        return new SimpleDateFormat("yyyyMMdd hh:mm:ss a", Locale.US);
    }

    public static SimpleDateFormat getDateFormat() {
        // Compact date such as 20111026. Like the other getters that pass no Locale, it uses the
        // default locale and the default time zone.
        return new SimpleDateFormat("yyyyMMdd");
    }

    public static SimpleDateFormat getAirDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    /**
     * @return the formatter for date-times like <code>2011-10-26T15:35:00+0000</code>
     */
    public static SimpleDateFormat getHttpDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    }

    public static SimpleDateFormat getTimeServiceDateTimeFormat() {
        // Five M letters select the full month name, e.g. "03:15:00 PM, October 26, 2011" in an
        // English locale.
        return new SimpleDateFormat("hh:mm:ss a, MMMMM dd, yyyy");
    }

    public static SimpleDateFormat getSettingsDateTimeFormat() {
        // With no pattern given, the formatter uses the default locale's short date-and-time
        // style.
        return new SimpleDateFormat();
    }

    public static SimpleDateFormat getSegmentDateFormat() {
        // A single d prints the day without a leading zero, e.g. "October 5, 2011".
        return new SimpleDateFormat("MMMM d, yyyy");
    }

    public static SimpleDateFormat getSearchDateFormat() {
        return new SimpleDateFormat("MM/dd/yy");
    }

    public static SimpleDateFormat getProgramDetailsDateFormat() {
        // Full weekday name and abbreviated month, e.g. "Wednesday Oct 26, 2011" in an English
        // locale.
        return new SimpleDateFormat("EEEE MMM d, yyyy");
    }

    public static SimpleDateFormat getTableHeaderTimeFormat() {
        // Has no space before the marker, e.g. "03:15PM".
        return new SimpleDateFormat("hh:mma");
    }

    public static SimpleDateFormat getAlarmTimeFormat() {
        // Has literal spaces around the colon, e.g. "03 : 15 PM".
        return new SimpleDateFormat("hh : mm a");
    }

    public static SimpleDateFormat getCurrentTimeFormat() {
        return new SimpleDateFormat("hh:mm a");
    }

    /**
     * The pattern has no date fields, so the parsed Date falls on 1 January 1970 in the default
     * zone, at the given clock time.
     */
    public static Date toTime(String time) {
        Date parsedTime;
        try {
            SimpleDateFormat format = getTimeFormat();
            parsedTime = format.parse(time);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid time string", e);
        }
        return parsedTime;
    }

    /**
     * Formats date's day as yyyyMMdd, appends time, and parses the pair as one local date-time,
     * e.g. 20111026 + "12:00:00 AM". When isStub is set and the result is exactly midnight (hour
     * and minute both 0, seconds not checked), it moves one day forward, so that example yields
     * the start of 27 October.
     */
    public static Date toDate(String time, Date date, boolean isStub) {
        try {
            Calendar parsedDate = Calendar.getInstance(TimeZone.getDefault());

            String dateString = getDateFormat().format(date);
            String dateTimeString = dateString + " " + time;
            SimpleDateFormat format = getScheduleTimeFormat();
            Date parsedDateTime = format.parse(dateTimeString);

            parsedDate.setTime(parsedDateTime);

            if (isStub) {
                if (parsedDate.get(Calendar.HOUR_OF_DAY) == 0
                        && parsedDate.get(Calendar.MINUTE) == 0) {
                    // Calendar.add carries into the month and the year, so 31 December moves to 1
                    // January.
                    parsedDate.add(Calendar.DATE, 1);
                }
            }

            return parsedDate.getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid time string", e);
        }
    }

    public static String getOnlyDate(Date date) {
        return getDateFormat().format(date);
    }

    /**
     * Rounds to a quarter hour, and rounds up only when more than 10 minutes past a mark: 12:40
     * becomes 12:30 (remainder 10) and 12:41 becomes 12:45. For 12:56 the minute is set to 60,
     * which the lenient default Calendar carries to 13:00. Seconds and milliseconds are always
     * zeroed.
     */
    public static Date normalizeDate(Date date) {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTime(date);

        int minutes = calendar.get(Calendar.MINUTE);
        int minutesAbandoned = minutes % 15;
        minutes -= minutesAbandoned;
        if (minutesAbandoned > 10) {
            minutes += 15;
        }

        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    /**
     * Returns whole minutes, truncated. A negative difference gets one day added, so two clock
     * times across midnight still give the forward span: from 23:30 to 00:15 on the same date is
     * -1395 minutes, plus 1440, giving 45.
     */
    public static int getRangeInMinutes(Date from, Date to) {
        final long DAY_MILLISECONDS = 24 * 60 * 60 * 1000;
        int rangeInMilliseconds = (int) (to.getTime() - from.getTime());
        if (rangeInMilliseconds < 0) {
            rangeInMilliseconds += DAY_MILLISECONDS;
        }
        // Subtracting the remainder before dividing truncates as plain integer division would:
        // 125999 ms gives 125 s, which gives 2 minutes.
        int rangeInSeconds = (rangeInMilliseconds - rangeInMilliseconds % 1000) / 1000;
        return (rangeInSeconds - rangeInSeconds % 60) / 60;
    }

    /**
     * Rounds up to whole hours with no day wrap: 61 minutes gives 2 and exactly 60 gives 1.
     * Negative spans round toward zero, so -90 minutes gives -1.
     */
    public static int getRangeInHours(Date from, Date to) {
        int rangeInMilliseconds = (int) (to.getTime() - from.getTime());
        return (int)Math.ceil(rangeInMilliseconds / (60.0 * 60.0 * 1000));
    }

    /**
     * Each level truncates the level below it, down to seconds from the epoch.
     */
    public static long getCurrentTimeInDays() {
        long hours = getCurrentTimeInHours();
        return (hours - hours % 24) / 24;
    }

    public static long getCurrentTimeInHours() {
        long minutes = getCurrentTimeInMinutes();
        return (minutes - minutes % 60) / 60;
    }

    public static long getCurrentTimeInMinutes() {
        long seconds = getCurrentTimeInSeconds();
        return (seconds - seconds % 60) / 60;
    }

    public static long getCurrentTimeInSeconds() {
        // getTimeInMillis does not depend on the Calendar's zone, so these counts are measured
        // from the epoch in UTC, not from local midnight.
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        long milliseconds = calendar.getTimeInMillis();
        return (milliseconds - milliseconds % 1000) / 1000;
    }

    public static String getHttpDate(Date date) {
        SimpleDateFormat format = getHttpDateFormat();
        return format.format(date);
    }

    public static Date getHttpDate(String date) {
        Date parsedDate;
        try {
            // Any "Z" in the string, such as the trailing one in 2011-10-26T15:35:00Z, is replaced
            // by "+00:00" before parsing.
            String correctDate = date.replace("Z", "+00:00");
            SimpleDateFormat format = getHttpDateFormat();
            parsedDate = format.parse(correctDate);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid time string", e);
        }

        return parsedDate;
    }

    /**
     * TimeZone.getTimeZone returns GMT for an id it does not recognise, rather than failing.
     */
    public static TimeZone getTimeZone(String id) {
        return TimeZone.getTimeZone(id);
    }

    /**
     * Shifts the instant by the named zone's offset minus the default zone's offset, both taken at
     * that instant. Formatting the result in the default zone then shows the named zone's
     * wall-clock time. For example, with a default of UTC+2 and a named zone at UTC-5, the instant
     * moves back 7 hours.
     */
    public static Date getLocalTime(Date time, String id) {

        Calendar calendar = Calendar.getInstance(getTimeZone(id));
        calendar.setTime(time);
        int defaultOffset = TimeZone.getDefault().getOffset(time.getTime());
        int offset = getTimeZone(id).getOffset(time.getTime());
        calendar.add(Calendar.MILLISECOND, offset - defaultOffset);
        return calendar.getTime();
    }

    /**
     * One second in milliseconds, the base unit for the duration helpers below.
     */
    public static final long DURATION_SEC = 1000;

    /**
     * DURATION_SEC is long, so every step multiplies in long: days(30) gives 2,592,000,000, which
     * is beyond int range.
     */
    public static long seconds(int seconds) {
        return seconds * TimeUtils.DURATION_SEC;
    }

    public static long minutes(int minutes) {
        return minutes * seconds(60);
    }

    public static long hours(int hours) {
        return hours * minutes(60);
    }

    public static long days(int days) {
        return days * hours(24);
    }

    /**
     * Compares year and day-of-year using each value's own zone: now is in the default zone, and
     * dateTime is read in whatever zone it carries, without conversion.
     */
    public static boolean isToday(DateTime dateTime) {
        DateTime now = DateTime.now();

        if (dateTime.getYear() != now.getYear()) {
            return false;
        }

        int dayOfYear = dateTime.getDayOfYear();
        int currentDayOfYear = now.getDayOfYear();

        return dayOfYear == currentDayOfYear;
    }

    /**
     * Milliseconds elapsed on the wall clock; negative if startTimeMillis is in the future.
     */
    public static long pastFrom(long startTimeMillis) {
        long currentTimeMillis = System.currentTimeMillis();
        return currentTimeMillis - startTimeMillis;
    }


    /**
     * Keeps the same instant in the named zone. Unlike getTimeZone, DateTimeZone.forID throws
     * IllegalArgumentException for an unknown id.
     */
    public static DateTime getLocalTime2(DateTime dateTime, String timeZoneId) {
        return dateTime.withZone(DateTimeZone.forID(timeZoneId));
    }

    /**
     * A null bound leaves that side open, so two nulls give true. Otherwise now must be strictly
     * after beginTime and strictly before endTime.
     */
    public static boolean isNowInInterval(DateTime beginTime, DateTime endTime) {
        boolean result = true;

        if (beginTime != null) {
            result = beginTime.isBeforeNow();
        }

        if (endTime != null) {
            result = result && endTime.isAfterNow();
        }

        return result;
    }
}
