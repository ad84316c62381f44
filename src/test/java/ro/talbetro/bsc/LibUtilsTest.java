/*
 * Tests the shared helpers: JsonUtils getters and their fallbacks, putValue and shuffle, the
 * cinema DateUtils parsing and formatting in the applied time zone, the UTC birthday DateUtils in
 * app.util2, and NumberFormatter output.
 */
package ro.talbetro.bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.DateUtils;
import app.util.NumberFormatter;
import app.util2.JsonUtils;

/** JsonUtils reading, the two DateUtils and NumberFormatter output. */
@RunWith(RobolectricTestRunner.class)
public class LibUtilsTest {

    @Test
    public void jsonGettersReadValuesAndFallBackOnMissingNullOrWrongType() throws Exception {
        // The fixture has one key for each type, so every getter is tried on a hit, a JSON null, a
        // missing key, a null object and a wrong type.
        JSONObject json = new JSONObject("{\"s\":\"text\",\"n\":null,\"i\":\"7\",\"b\":true,\"f\":1.5,"
                + "\"o\":{\"k\":1},\"a\":[1,\"x\"]}");
        assertEquals("text", JsonUtils.getString(json, "s"));
        assertEquals("", JsonUtils.getString(json, "n"));
        assertEquals("", JsonUtils.getString(json, "missing"));
        assertEquals("", JsonUtils.getString(null, "s"));
        // The string "7" is read as the int 7.
        assertEquals(7, JsonUtils.getInt(json, "i"));
        assertEquals(0, JsonUtils.getInt(null, "i"));
        assertTrue(JsonUtils.getBoolean(json, "b"));
        assertFalse(JsonUtils.getBoolean(null, "b"));
        assertEquals(1.5f, JsonUtils.getFloat(json, "f"), 0);
        // A missing float gives NaN, but a null object gives 0, so the two cases have different
        // defaults.
        assertTrue(Float.isNaN(JsonUtils.getFloat(json, "missing")));
        assertEquals(0f, JsonUtils.getFloat(null, "f"), 0);
        assertEquals(1, JsonUtils.getJsonObject(json, "o").optInt("k"));
        // A getter for the wrong container type returns null instead of coercing.
        assertNull(JsonUtils.getJsonObject(json, "a"));
        JSONArray array = JsonUtils.getJsonArray(json, "a");
        assertEquals(2, array.length());
        assertNull(JsonUtils.getJsonArray(json, "o"));
        assertNull(JsonUtils.getJsonArray(null, "a"));
        assertEquals("x", JsonUtils.getItem(array, 1));
        // An index past the end gives null.
        assertNull(JsonUtils.getItem(array, 2));
    }

    @Test
    public void jsonPutValueDropsWhatJsonRejectsAndShuffleKeepsEveryElement() throws Exception {
        JSONObject json = new JSONObject();
        JsonUtils.putValue(json, "n", 3);
        // JSONObject refuses NaN, and putValue drops it without throwing, so only "n" is written.
        JsonUtils.putValue(json, "nan", Double.NaN);
        assertEquals("{\"n\":3}", json.toString());

        JSONArray array = new JSONArray();
        for (int i = 0; i < 10; i++) array.put(i);
        // The shuffle works in place and returns the same array; sorting a copy of the values
        // proves nothing was lost or duplicated.
        assertSame(array, JsonUtils.shuffle(array));
        List<Integer> values = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) values.add(array.getInt(i));
        Collections.sort(values);
        assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8, 9]", values.toString());
    }

    @Test
    public void dateTimesAreReadAsBucharestTimeOnceTheZoneIsApplied() {
        // With the zone applied, noon in July reads as 09:00Z (UTC+3) and noon in January as
        // 10:00Z (UTC+2). A fraction after "T" is accepted, a dotted date is not, and parseDate
        // gives local midnight, so 15 January becomes 14T22:00Z.
        DateUtils.applyTimeZone();
        assertEquals(Instant.parse("2025-07-01T09:00:00Z"), DateUtils.parseDateTime("2025-07-01 12:00:00").toInstant());
        assertEquals(Instant.parse("2025-01-15T10:00:00Z"), DateUtils.parseDateTime("2025-01-15T12:00:00.123").toInstant());
        assertNull(DateUtils.parseDateTime("15.01.2025"));
        assertNull(DateUtils.parseDateTime(null));
        assertEquals(Instant.parse("2025-01-14T22:00:00Z"), DateUtils.parseDate("2025-01-15T12:00:00").toInstant());
    }

    @Test
    public void dateFormatsGiveTheDocumentedShapes() {
        DateUtils.applyTimeZone();
        Date d = DateUtils.parseDateTime("2025-03-01 08:05:09");
        assertEquals("01.03.2025", DateUtils.formatDotDate(d));
        assertEquals("01.03", DateUtils.formatDayMonth(d));
        assertEquals("08:05", DateUtils.formatHourMinute(d));
        assertEquals("", DateUtils.formatHourMinute(null));
        Date noon = DateUtils.parseDateTime("2025-03-01 12:00:00");
        // The weekday comes out in English while the long date uses a lower-case Romanian month.
        assertEquals("Sat", DateUtils.formatDayOfWeek(noon));
        assertEquals("1 mar 2025", DateUtils.formatRomanianDate(noon));
        // Durations in seconds: 125 gives minutes and padded seconds "2:05", 59 gives "0:59", and
        // 3725, just over an hour, gives "1h".
        assertEquals("2:05", DateUtils.formatDuration(125));
        assertEquals("0:59", DateUtils.formatDuration(59));
        assertEquals("1h", DateUtils.formatDuration(3725));
    }

    @Test
    public void minutesUntilTruncatesAndSameDayComparesCalendarDays() {
        long now = System.currentTimeMillis();
        // Minutes are cut toward zero: 100 s ahead gives 1, and 300.5 s back gives -5 rather than
        // -6.
        assertEquals(1, DateUtils.minutesUntil(new Date(now + 100_000)));
        assertEquals(-5, DateUtils.minutesUntil(new Date(now - 300_500)));
        assertEquals(0, DateUtils.minutesUntil(null));
        // The deprecated constructor counts years from 1900 and months from 0, so 2 is March, in
        // the default zone.
        Date morning = new Date(2025 - 1900, 2, 1, 8, 0), evening = new Date(2025 - 1900, 2, 1, 23, 0);
        assertTrue(DateUtils.isSameDay(morning, evening));
        assertFalse(DateUtils.isSameDay(morning, new Date(2026 - 1900, 2, 1, 8, 0)));
        assertFalse(DateUtils.isSameDay(morning, null));
    }

    @Test
    public void birthdayDatesRoundTripInUtc() {
        // This second DateUtils works in UTC, so 23:30 keeps 17 May as its day and its instant is
        // 23:30Z.
        Date birthday = app.util2.DateUtils.parseDate("1990-05-17");
        assertEquals("17-05-1990", app.util2.DateUtils.formatDayMonthYear(birthday));
        assertEquals("1990-05-17", app.util2.DateUtils.formatDate(birthday, true));
        assertEquals("19900517", app.util2.DateUtils.formatDate(birthday, false));
        assertEquals("1990-05-17", app.util2.DateUtils.formatDate(app.util2.DateUtils.parseDate("1990-05-17 23:30:00"), true));
        assertEquals(Instant.parse("1990-05-17T23:30:00Z"), app.util2.DateUtils.parseDate("1990-05-17 23:30:00").toInstant());
        assertNull(app.util2.DateUtils.parseDate("17.05.1990"));
    }

    @Test
    public void numbersAreGroupedInEnglishWithFixedDecimals() {
        assertEquals("1,234,567", NumberFormatter.formatLong(1234567));
        // Long.MIN_VALUE marks a missing number and gives "-" or the fallback given; for money the
        // marker is Double.MIN_VALUE.
        assertEquals("-", NumberFormatter.formatLong(Long.MIN_VALUE));
        assertEquals("n/a", NumberFormatter.formatLongOr(Long.MIN_VALUE, "n/a"));
        assertEquals("1,234.50 LEI", NumberFormatter.formatCurrency(1234.5));
        assertEquals("-", NumberFormatter.formatMoney(Double.MIN_VALUE));
        // formatDecimal keeps the digits ungrouped and adds no currency, unlike formatCurrency.
        assertEquals("1234.50", NumberFormatter.formatDecimal(1234.5, 2));
        assertEquals(12.5, NumberFormatter.parseDoubleOr("12.5", 0), 0);
        // Text that doesn't parse returns the fallback.
        assertEquals(3, NumberFormatter.parseDoubleOr("abc", 3), 0);
    }
}
