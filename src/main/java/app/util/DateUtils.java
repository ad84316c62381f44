/*
 * Shared date and time formatting and parsing, with fixed patterns under the US locale and
 * Romanian month abbreviations. Every formatter is created once in the static block, and
 * applyTimeZone then moves all of them to Bucharest time. Until that call they use the device
 * default zone. Methods turn null or failing input into an empty string, null or a default value
 * instead of throwing. The day-of-week, month-name and same-day helpers work through their own
 * formatter or Calendar, so the time zone switch does not reach them.
 */
package app.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    private static SimpleDateFormat isoDateTimeFormat;
    private static SimpleDateFormat shortDateFormat;
    private static SimpleDateFormat isoMillisFormat;
    private static SimpleDateFormat isoDateFormat;

    private static SimpleDateFormat dotDateFormat;
    private static SimpleDateFormat dayMonthFormat;
    private static SimpleDateFormat compactDateFormat;

    private static SimpleDateFormat hourMinuteFormat;

    private static SimpleDateFormat hmsFormat;
    private static SimpleDateFormat hmsAltFormat;

    private static SimpleDateFormat dateHourMinuteFormat;
    private static SimpleDateFormat dateTimeFormat;

    private static SimpleDateFormat dayMonthTimeFormat;

    private static String[] monthNames;

    /**
     * Guards applyTimeZone so the zone is set only once.
     */
    private static boolean timeZoneApplied;


    /**
     * Durations of an hour or more show whole hours only, so 3725 gives "1h". Shorter ones give
     * minutes and zero-padded seconds, so 125 gives "2:05".
     */
    public static String formatDuration(int timeSec) {
        String result = "";
        try {
            if (timeSec >= (60 * 60)) {

                int hours = timeSec / (60 * 60);
                result = hours + "h";

            } else {

                int secondsOnly = (timeSec % 60);
                int minutes = timeSec / 60;

                String prefix = ((secondsOnly < 10) ? "0" : "");

                result = minutes + ":" + prefix + secondsOnly;

            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Builds "day month year" from the Calendar fields in the default zone. Calendar.MONTH counts
     * from 0, so month index 2 picks "mar".
     */
    public static String formatRomanianDate(Date date) {
        String result = "";
        if (date == null) return result;

        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);

            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int year = cal.get(Calendar.YEAR);

            String monthName = (monthNames[month]);

            result = day + " " + monthName + " " + year;

        } catch (Exception ex) {
        }

        return result;
    }

    public static String formatHourMinute(Date date) {
        String result = "";
        if (date == null) return result;

        try {
            result = (hourMinuteFormat.format(date));
        } catch (Exception ex) {
        }
        return result;
    }

    public static String formatDayMonth(Date d) {
        String result = "";
        if (d == null) return result;

        try {
            result = (dayMonthFormat.format(d));
        } catch (Exception ex) {
        }
        return result;
    }

    public static String formatIsoDate(Date d) {
        String result = "";
        if (d == null) return result;

        try {
            result = (isoDateFormat.format(d));
        } catch (Exception ex) {
        }
        return result;
    }

    public static String formatDotDate(Date d) {
        String result = "";
        if (d == null) return result;

        try {
            result = (dotDateFormat.format(d));
        } catch (Exception ex) {
        }
        return result;
    }

    public static String formatDayOfWeek(Date date) {
        if (date == null) return "";

        String result = "";
        try {
            // A new formatter on each call, so the shared time zone setting does not apply here.
            result = (new SimpleDateFormat("EE", Locale.US).format(date));
        } catch (Exception ex) {
        }
        return result;
    }


    /**
     * The difference is truncated toward zero, so a date 90 seconds ahead gives 1 and past dates
     * give negative values. A null date throws inside the try, and the method returns 0.
     */
    public static int minutesUntil(Date date) {
        int result = 0;
        try {
            Date now = new Date();

            long nowMs = now.getTime();
            long dateMs = date.getTime();
            // The result is cast to int after dividing down to minutes.
            result = (int) ((dateMs - nowMs) / 1000L / 60L); // both times are in milliseconds
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }


    static {
        Locale locale = Locale.US;


        isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", locale);
        isoMillisFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", locale);
        shortDateFormat = new SimpleDateFormat("MM/dd/yy", locale);
        isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", locale);

        dotDateFormat = new SimpleDateFormat("dd.MM.yyyy", locale);
        dayMonthFormat = new SimpleDateFormat("dd.MM", locale);

        compactDateFormat = new SimpleDateFormat("yyyyMMdd", locale);


        hourMinuteFormat = new SimpleDateFormat("HH:mm", locale);
        hmsFormat = new SimpleDateFormat("HH:mm:ss", locale);
        hmsAltFormat = new SimpleDateFormat("HH:mm:ss", locale);

        dateHourMinuteFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm", locale);
        dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);

        dayMonthTimeFormat = new SimpleDateFormat("dd.MM HH:mm", locale);

        // Indexed by Calendar.MONTH, 0 to 11, so the order must stay January first.
        monthNames = new String[]{
                "ian",
                "feb",
                "mar",
                "apr",
                "mai",
                "iun",
                "iul",
                "aug",
                "sept",
                "oct",
                "noi",
                "dec"};
    }


    public static void applyTimeZone() {
        try {
            if (timeZoneApplied) return;

            // One zone object is shared by all the stored formatters. formatDayOfWeek builds its
            // own formatter and is left out.
            TimeZone roTimeZone = TimeZone.getTimeZone("Europe/Bucharest");

            isoDateTimeFormat.setTimeZone(roTimeZone);
            isoMillisFormat.setTimeZone(roTimeZone);
            shortDateFormat.setTimeZone(roTimeZone);
            isoDateFormat.setTimeZone(roTimeZone);

            dotDateFormat.setTimeZone(roTimeZone);
            dayMonthFormat.setTimeZone(roTimeZone);

            compactDateFormat.setTimeZone(roTimeZone);

            hourMinuteFormat.setTimeZone(roTimeZone);
            hmsFormat.setTimeZone(roTimeZone);
            hmsAltFormat.setTimeZone(roTimeZone);

            dateHourMinuteFormat.setTimeZone(roTimeZone);
            dateTimeFormat.setTimeZone(roTimeZone);

            dayMonthTimeFormat.setTimeZone(roTimeZone);

            timeZoneApplied = true;

        } catch (Exception ex) {
        }
    }

    /**
     * Changing the space to 'T' lets "yyyy-MM-dd HH:mm:ss" text parse with the ISO pattern. Text
     * that still fails to parse returns null.
     */
    public static Date parseDateTime(String datum) {
        Date date = null;
        if (datum == null) return date;

        try {
            String source = datum.replace(' ', 'T');
            date = isoDateTimeFormat.parse(source);
        } catch (Exception e) {
        }
        return date;
    }

    /**
     * Trimmed first so padding around "yyyy-MM-dd" does not break the parse; failure returns null.
     */
    public static Date parseDate(String datum) {
        Date date = null;
        if (datum == null) return date;

        try {
            String source = datum.trim();
            date = isoDateFormat.parse(source);
        } catch (Exception e) {
        }
        return date;
    }

    /**
     * Same day means the same year and day-of-year in the device default zone. A null argument
     * makes setTime throw, which is caught, so the result is false.
     */
    public static boolean isSameDay(Date firstDate, Date secondDate) {
        boolean result = false;
        try {
            final Calendar firstDateCalendar = Calendar.getInstance();
            firstDateCalendar.setTime(firstDate);

            final Calendar secondDateCalendar = Calendar.getInstance();
            secondDateCalendar.setTime(secondDate);

            if (firstDateCalendar.get(Calendar.YEAR) ==
                    secondDateCalendar.get(Calendar.YEAR)
                    && firstDateCalendar.get(Calendar.DAY_OF_YEAR) ==
                    secondDateCalendar.get(Calendar.DAY_OF_YEAR)) {
                result = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }
}
