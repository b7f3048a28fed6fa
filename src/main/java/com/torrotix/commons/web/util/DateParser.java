package com.torrotix.commons.web.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Reads a date filter value: milliseconds since the epoch, an ISO-8601 date or date-time, or the
 * "2024-03-05 14:05 CET" form that DateFormatter writes. A value without a zone is taken in the
 * server's time zone, and a date alone means the start of that day.
 */
public class DateParser {

    /**
     * Tried in order; a formatter must consume the whole text, so a date alone fails the first
     * three and reaches ISO_LOCAL_DATE.
     */
    private static final List<DateTimeFormatter> FORMATS = Arrays.asList(
        DateTimeFormatter.ISO_OFFSET_DATE_TIME,                           // 2024-03-05T14:05:00+01:00, ...Z
        DateTimeFormatter.ISO_LOCAL_DATE_TIME,                            // 2024-03-05T14:05[:00[.123]]
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm[:ss][ z]", Locale.US), // 2024-03-05 14:05 CET
        DateTimeFormatter.ISO_LOCAL_DATE);                                // 2024-03-05

    /**
     * @throws IllegalArgumentException if the value is null or in none of the accepted forms.
     */
    public Date parseDate(String value) {
        if (value == null) {
            throw new IllegalArgumentException("No date given");
        }
        String text = value.trim();

        // Checked before the formats, so any run of digits is epoch milliseconds: "20240305" is a
        // moment in 1970, not a date.
        if (text.matches("-?\\d+")) {
            // Long.parseLong throws NumberFormatException, an IllegalArgumentException, on overflow.
            return new Date(Long.parseLong(text));
        }

        for (DateTimeFormatter format : FORMATS) {
            try {
                TemporalAccessor parsed =
                    format.parseBest(text, ZonedDateTime::from, LocalDateTime::from, LocalDate::from);
                return new Date(toInstant(parsed).toEpochMilli());
            }
            catch (DateTimeParseException e) {
                // try the next form
            }
        }

        throw new IllegalArgumentException("Unparseable date: " + value);
    }

    private static Instant toInstant(TemporalAccessor parsed) {
        if (parsed instanceof ZonedDateTime) {
            return ((ZonedDateTime) parsed).toInstant();
        }
        else if (parsed instanceof LocalDateTime) {
            // No zone given: the server's zone decides the instant.
            return ((LocalDateTime) parsed).atZone(ZoneId.systemDefault()).toInstant();
        }
        else {
            return ((LocalDate) parsed).atStartOfDay(ZoneId.systemDefault()).toInstant();
        }
    }
}
