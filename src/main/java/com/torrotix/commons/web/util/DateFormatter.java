package com.torrotix.commons.web.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats dates for display: "2024-03-05", "2024-03-05 14:05 CET", and relative times such as
 * "5 minutes ago" or "in 2 days". DateParser reads the absolute forms back. A null date gives an
 * empty string, as the standard formatDate tag prints nothing for a null value.
 */
public class DateFormatter {

    /**
     * Locale.US keeps weekday and zone names English on any server; DateTimeFormatter is
     * immutable, so these static instances serve every thread.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.US);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm z", Locale.US);
    private static final DateTimeFormatter DATE_WITH_TIME =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm z", Locale.US);
    private static final DateTimeFormatter WEEKDAY = DateTimeFormatter.ofPattern("EEEE", Locale.US);

    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    /**
     * Approximate: 31 days counts as 1 month, and 365 days as 1 year.
     */
    private static final long MONTH = 30 * DAY;
    private static final long YEAR = 365 * DAY;

    /**
     * Largest first, and index for index with UNIT_NAMES; the loop depends on both.
     */
    private static final long[] UNIT_MILLIS = { YEAR, MONTH, DAY, HOUR, MINUTE, SECOND };
    private static final String[] UNIT_NAMES = { "year", "month", "day", "hour", "minute", "second" };

    private DateFormatter() {
    }

    /**
     * The date alone, in the server's time zone, e.g. "2024-03-05".
     */
    public static String formatDate(Date date) {
        if (date == null) {
            return "";
        }
        return DATE.withZone(ZoneId.systemDefault()).format(toInstant(date));
    }

    /**
     * Date and time in the given time zone id, e.g. "2024-03-05 14:05 CET". A null time zone means
     * the server's; an unknown id falls back to GMT, as TimeZone.getTimeZone does.
     */
    public static String formatDateWithTime(Date date, String timeZone) {
        if (date == null) {
            return "";
        }
        return DATE_WITH_TIME.withZone(toZoneId(timeZone)).format(toInstant(date));
    }

    /**
     * Like {@link #formatDateWithTime(Date, String)}, but a date in the last recentDays calendar
     * days names the day instead of giving the date: "Today 14:05 CET" for today, the weekday
     * ("Tuesday 09:30 CET") for the days before. Older and future dates are written in full.
     * With recentDays 7 every named weekday is unambiguous.
     */
    public static String formatDateWithTime(Date date, String timeZone, int recentDays) {
        if (date == null) {
            return "";
        }
        ZoneId zone = toZoneId(timeZone);
        Instant instant = toInstant(date);
        // Calendar days in the given zone: 23:59 yesterday is one day ago though a minute has
        // passed. Future dates give a negative count.
        long daysAgo = ChronoUnit.DAYS.between(instant.atZone(zone).toLocalDate(), LocalDate.now(zone));

        // recentDays 0 or less turns off all naming, including "Today".
        if (daysAgo == 0 && recentDays > 0) {
            return "Today " + TIME.withZone(zone).format(instant);
        }
        if (daysAgo > 0 && daysAgo < recentDays) {
            return WEEKDAY.withZone(zone).format(instant) + " " + TIME.withZone(zone).format(instant);
        }
        return DATE_WITH_TIME.withZone(zone).format(instant);
    }

    /**
     * The distance to now in its largest whole unit, e.g. "5 minutes ago", "1 day ago",
     * "in 3 hours"; under a minute gives "just now".
     */
    public static String formatRelativeTime(Date date) {
        return formatRelative(date, 1, MINUTE);
    }

    /**
     * The distance to now in its two largest units, down to seconds, e.g. "1 hour 5 minutes ago",
     * "42 seconds ago", "in 2 days 3 hours"; under a second gives "just now".
     */
    public static String formatRelativeFineTime(Date date) {
        return formatRelative(date, 2, SECOND);
    }

    private static String formatRelative(Date date, int maxUnits, long smallestUnit) {
        if (date == null) {
            return "";
        }
        long diff = System.currentTimeMillis() - date.getTime();
        long remaining = Math.abs(diff);

        StringBuilder text = new StringBuilder();
        int used = 0;
        // Units below smallestUnit are never shown: 90 seconds gives "1 minute" coarse, "1 minute
        // 30 seconds" fine.
        for (int i = 0; i < UNIT_MILLIS.length && used < maxUnits && UNIT_MILLIS[i] >= smallestUnit; i++) {
            long count = remaining / UNIT_MILLIS[i];
            if (count > 0) {
                if (used > 0) {
                    text.append(' ');
                }
                text.append(count).append(' ').append(UNIT_NAMES[i]);
                if (count != 1) {
                    text.append('s');
                }
                // The remainder goes to the next smaller unit: 90 minutes is 1 hour, then 30
                // minutes.
                remaining -= count * UNIT_MILLIS[i];
                used++;
            }
            else if (used > 0) {
                // Only adjacent units are combined: "2 days", never "2 days 5 minutes".
                break;
            }
        }

        // Below the smallest unit gives "just now" in either direction, past or future.
        if (used == 0) {
            return "just now";
        }
        return diff >= 0 ? text + " ago" : "in " + text;
    }

    /**
     * java.sql.Date does not support toInstant, so the instant is built from the milliseconds.
     */
    private static Instant toInstant(Date date) {
        return Instant.ofEpochMilli(date.getTime());
    }

    private static ZoneId toZoneId(String timeZone) {
        // Only null means the server's zone; any unknown id gives GMT.
        return timeZone == null ? ZoneId.systemDefault() : TimeZone.getTimeZone(timeZone).toZoneId();
    }
}
