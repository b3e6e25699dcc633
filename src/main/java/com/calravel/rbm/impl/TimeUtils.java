/*
 * Date and time helpers: factories for the text formats used across the app, parsing of 12-hour
 * clock strings onto a given day, rounding to quarter hours, range arithmetic, zone shifting and
 * millisecond duration builders. The parsing methods turn ParseException into
 * IllegalArgumentException, so callers need no checked handling. Most Calendar work runs in the
 * device's default time zone.
 */
package com.calravel.rbm.impl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class TimeUtils {
	/**
	 * One second in milliseconds; the duration builders chain from it, so hours(2) = 2 * 60 * 60 *
	 * 1000 = 7,200,000.
	 */
	public static final long DURATION_SEC = 1 * 1000;

	private TimeUtils() {
	}

	/**
	 * Every format getter builds a new SimpleDateFormat on each call, so no instance is shared
	 * between callers or threads; SimpleDateFormat holds mutable state while it formats and
	 * parses.
	 */
	public static SimpleDateFormat getTimeFormat() {
		return new SimpleDateFormat("hh:mm:ss a", Locale.US);
	}

	public static SimpleDateFormat getScheduleTimeFormat() {
		return new SimpleDateFormat("yyyyMMdd hh:mm:ss a", Locale.US);
	}

	public static SimpleDateFormat getDateFormat() {
		return new SimpleDateFormat("yyyyMMdd");
	}

	public static SimpleDateFormat getAirDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd");
	}
	
	public static SimpleDateFormat getHttpDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	}

	public static SimpleDateFormat getTimeServiceDateTimeFormat() {
		return new SimpleDateFormat("hh:mm:ss a, MMMMM dd, yyyy");
	}

	public static SimpleDateFormat getSettingsDateTimeFormat() {
		return new SimpleDateFormat();
	}

	public static SimpleDateFormat getSegmentDateFormat() {
		return new SimpleDateFormat("MMMM d, yyyy");
	}

	public static SimpleDateFormat getSearchDateFormat() {
		return new SimpleDateFormat("MM/dd/yy");
	}

	public static SimpleDateFormat getProgramDetailsDateFormat() {
		return new SimpleDateFormat("EEEE MMM d, yyyy");
	}

	public static SimpleDateFormat getTableHeaderTimeFormat() {
		return new SimpleDateFormat("hh:mma");
	}

	public static SimpleDateFormat getAlarmTimeFormat() {
		return new SimpleDateFormat("hh : mm a");
	}

	public static SimpleDateFormat getCurrentTimeFormat() {
		return new SimpleDateFormat("hh:mm a");
	}

	public static Date toTime(String time) {
		try {
			return getTimeFormat().parse(time);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Invalid time string", e);
		}
	}

	/**
	 * Places a 12-hour clock string such as "09:30:00 PM" on the calendar day of date by joining
	 * that day as yyyyMMdd with the time and parsing the result. With checkNextDay, a result of
	 * exactly 00:00 moves one day forward, so an end time of "12:00:00 AM" means the midnight that
	 * closes the day.
	 */
	public static Date toDate(String time, Date date, boolean checkNextDay) {
		try {
			Calendar c = Calendar.getInstance(TimeZone.getDefault());
			String dateAndTime = getDateFormat().format(date) + " " + time;
			c.setTime(getScheduleTimeFormat().parse(dateAndTime));
			if (checkNextDay && c.get(Calendar.HOUR_OF_DAY) == 0
					&& c.get(Calendar.MINUTE) == 0) {
				c.add(Calendar.DATE, 1);
			}
			return c.getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException("Invalid time string", e);
		}
	}

	public static String getOnlyDate(Date date) {
		return getDateFormat().format(date);
	}

	/**
	 * Rounds to a quarter hour: a remainder of up to 10 minutes rounds down, and 11 to 14 rounds
	 * up. At 9:52 the remainder is 7, giving 9:45. At 9:56 the remainder is 11, giving 45 + 15 =
	 * 60 minutes, which the lenient Calendar rolls over to 10:00.
	 */
	public static Date normalizeDate(Date date) {
		Calendar c = Calendar.getInstance(TimeZone.getDefault());
		c.setTime(date);
		int d = 15;
		int mins = c.get(Calendar.MINUTE);
		int rawmins = mins % d;
		int newmins = mins - rawmins;
		int plusmins = rawmins > 10 ? d : 0;
		c.set(Calendar.MINUTE, newmins + plusmins);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/**
	 * Whole minutes, truncated. A negative difference gets one day added, so the end is read as
	 * falling on the next day: 23:00 to 01:00 of the same day is -22 h, plus 24 h gives 2 h, which
	 * returns 120.
	 */
	public static int getRangeInMinutes(Date startDate, Date endDate) {
		int diff = (int) (endDate.getTime() - startDate.getTime());
		if (diff < 0) {
			diff += 24 * 3600 * 1000;
		}
		diff = (diff - diff % 1000) / 1000;
		diff = (diff - diff % 60) / 60;
		return diff;
	}

	/**
	 * Rounds up: 90 minutes is 1.5 and returns 2, while exactly 60 minutes returns 1.
	 */
	public static int getRangeInHours(Date startDate, Date endDate) {
		return (int) Math.ceil(((int) (endDate.getTime() - startDate.getTime()))
				/ (60d * 60d * 1000d));
	}

	/**
	 * Counts whole units since the epoch, each one truncating the next smaller unit. The
	 * Calendar's zone does not change getTimeInMillis, so the device zone has no effect on the
	 * result.
	 */
	public static long getCurrentTimeInDays() {
		long h = getCurrentTimeInHours();
		h -= h % 24;
		long d = h / 24;
		return d;
	}

	public static long getCurrentTimeInHours() {
		long m = getCurrentTimeInMinutes();
		m -= m % 60;
		long h = m / 60;
		return h;
	}

	public static long getCurrentTimeInMinutes() {
		long s = getCurrentTimeInSeconds();
		s -= s % 60;
		long m = s / 60;
		return m;
	}

	public static long getCurrentTimeInSeconds() {
		long ms = Calendar.getInstance(TimeZone.getDefault())
				.getTimeInMillis();
		ms -= ms % 1000;
		long s = ms / 1000;
		return s;
	}

	public static String getHttpDate(Date date) {
		return getHttpDateFormat().format(date);
	}

	public static Date getHttpDate(String date) {
		try {
			// A "Z" UTC designator is rewritten as an explicit zero offset before it is parsed by
			// the pattern's Z field.
			return getHttpDateFormat().parse(date.replace("Z", "+00:00"));
		} catch (ParseException e) {
			throw new IllegalArgumentException("Invalid time string", e);
		}
	}

	public static TimeZone getTimeZone(String timeZone) {
		return TimeZone.getTimeZone(timeZone);
	}

	/**
	 * Shifts the instant by the target zone's offset minus the default zone's offset, so
	 * formatting the result in the default zone shows the target zone's wall-clock time. With the
	 * device at UTC and a zone at UTC-5, the instant moves back five hours. The result is
	 * therefore a different moment.
	 */
	public static Date getLocalTime(Date date, String timeZone) {
		Calendar calendar = Calendar.getInstance(getTimeZone(timeZone));
		calendar.setTime(date);
		int defaultOffset = TimeZone.getDefault().getOffset(date.getTime());
		int timeZoneOffset = getTimeZone(timeZone).getOffset(date.getTime());
		calendar.add(Calendar.MILLISECOND, timeZoneOffset - defaultOffset);
		return calendar.getTime();
	}

	/**
	 * Unlike getLocalTime, this keeps the same instant and changes only the zone used to read its
	 * fields; Joda throws IllegalArgumentException for an unknown zone ID.
	 */
	public static org.joda.time.DateTime getLocalTime2(
			org.joda.time.DateTime date, String timeZone) {
		DateTimeZone zone = DateTimeZone.forID(timeZone);
		return date.withZone(zone);
	}

	/**
	 * The fields of date are read in its own zone, while now is taken in the default zone.
	 */
	public static boolean isToday(DateTime date){
		DateTime now = DateTime.now();
		return date.getYear() == now.getYear() &&
				date.getDayOfYear() == now.getDayOfYear();
	}

	public static long pastFrom(long time) {
		return System.currentTimeMillis() - time;
	}

	public static long seconds(int seconds) {
		return seconds * DURATION_SEC;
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
	 * A null bound counts as open, so (null, null) is always true; both comparisons are strict.
	 */
	public static boolean isNowInInterval(DateTime start, DateTime end) {
		return (start == null || start.isBeforeNow()) && (end == null || end.isAfterNow());
	}
}
