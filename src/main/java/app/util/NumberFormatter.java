/*
 * Number-to-text helpers that use English formatting, with comma grouping and a dot for decimals.
 * Sentinel inputs come out as a placeholder, and text is parsed back with a fallback value.
 */
package app.util;

import java.text.NumberFormat;
import java.util.Locale;

public class NumberFormatter {
    public static String formatLong(long value) {
        return formatLongOr(value, "-");
    }

    public static String formatLongOr(long value, String orResult) {
        String result = "-";
        // Long.MIN_VALUE marks a missing value and returns the caller's placeholder.
        if (value == Long.MIN_VALUE) return orResult;

        NumberFormat f = NumberFormat.getInstance(Locale.ENGLISH);

        f.setMaximumFractionDigits(0);
        f.setMinimumFractionDigits(0);
        // Whole numbers with grouping, so 1234567 gives "1,234,567".
        result = f.format(value);
        return result;
    }

    public static String formatMoney(double value) {
        String result = "-";
        // Double.MIN_VALUE is the placeholder sentinel here and gives "-".
        if (value == Double.MIN_VALUE) return result;

        NumberFormat f = NumberFormat.getInstance(Locale.ENGLISH);
        f.setMaximumFractionDigits(2);
        f.setMinimumFractionDigits(2);
        // Always two decimals with grouping, so 1234.5 gives "1,234.50".
        result = f.format(value);
        return result;
    }

    public static String formatCurrency(double value) {
        // Same text as formatMoney, with " LEI" added, so the sentinel gives "- LEI".
        return formatMoney(value) + " LEI";
    }

    public static String formatDecimal(double value, int decimalPrecision) {
        String result = "-";
        if (value == Double.MIN_VALUE) return result;

        NumberFormat f = NumberFormat.getInstance(Locale.ENGLISH);
        // No grouping, and exactly decimalPrecision digits, so 1234.5678 with 2 gives "1234.57".
        f.setGroupingUsed(false);
        f.setMaximumFractionDigits(decimalPrecision);
        f.setMinimumFractionDigits(decimalPrecision);
        result = f.format(value);
        return result;
    }

    public static double parseDoubleOr(String strValue, double defaultValue) {
        try {
            // Text that is not a number returns defaultValue.
            return Double.parseDouble(strValue);
        } catch (NumberFormatException ex) {
        }
        return defaultValue;
    }

}
