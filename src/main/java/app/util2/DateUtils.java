/*
 * Converts between Date values and text or picker input. Parsing and formatting use UTC, while
 * picker dates are built in the default time zone.
 */
package app.util2;

import android.widget.DatePicker;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    public static Date getDateFromPicker(DatePicker picker) {
        // Calendar.getInstance starts at the current moment, so the returned Date keeps the
        // current time of day; only year, month and day are replaced.
        Calendar calendar = Calendar.getInstance();
        // DatePicker months are zero-based like Calendar's.
        calendar.set(Calendar.YEAR, picker.getYear());
        calendar.set(Calendar.MONTH, picker.getMonth());
        calendar.set(Calendar.DAY_OF_MONTH, picker.getDayOfMonth());
        return calendar.getTime();
    }

    // Every pattern is tried in turn; the last one that parses determines the result, and the
    // date-only pattern is tried only when none with a time parsed
    public static Date parseDate(String value) {
        // Returns null when no pattern matches. Example: a value with a T separator and seconds
        // fails the first pattern at the colon after the minutes, parses with the second, fails
        // the third at the T, and skips the fourth because date is already set.
        TimeZone utc = TimeZone.getTimeZone("UTC");
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm\'Z\'");
        format.setTimeZone(utc);
        Date date = null;
        try {
            date = format.parse(value);
        } catch(ParseException ignored) {
        } finally {
            format = new SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss");
            format.setTimeZone(utc);
            try {
                date = format.parse(value);
            } catch(ParseException ignored) {
            } finally {
                format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                format.setTimeZone(utc);
                try {
                    date = format.parse(value);
                } catch(ParseException ignored) {
                } finally {
                    // A date-only value fails all three earlier patterns and leaves date null, so
                    // it reaches this one and is read as UTC midnight.
                    format = new SimpleDateFormat("yyyy-MM-dd");
                    format.setTimeZone(utc);
                    try {
                        if (date == null)
                            date = format.parse(value);
                    } catch(ParseException ignored) {
                    }
                }
            }
        }
        return date;
    }

    public static String formatDayMonthYear(Date date) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("dd-MM-yyyy");
        df.setTimeZone(tz);
        return df.format(date);
    }

    public static String formatDate(Date date, boolean dashes) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // dashes true gives year-month-day joined by hyphens; false gives the eight digits run
        // together.
        DateFormat df = new SimpleDateFormat(dashes ? "yyyy-MM-dd" : "yyyyMMdd", Locale.getDefault());
        df.setTimeZone(tz);
        return df.format(date);
    }
}
