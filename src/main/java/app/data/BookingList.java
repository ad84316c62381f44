/*
 * Turns the "items" array of a JSON response into BookingSummary objects and keeps them in one
 * list that callers read by index or as a whole. loadBookings parses each entry and drops pending
 * ones. It splits the rest into a past group and an upcoming group, sorts each by date and appends
 * upcoming before past. parseTags fills each item's tags along the way. Nothing is cleared between
 * loads, so clear must run first when the list is to be replaced.
 */
package app.data;

import app.cinema.BookingSummary;

import app.util.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds bookings with upcoming ones first and past ones after, each group sorted by date.
 */
public class BookingList {

    private final ArrayList<BookingSummary> bookings = new ArrayList<>();

    public BookingList() {

    }

    public void clear() {

        bookings.clear();
    }

    /**
     * Returns null rather than throwing for an index outside 0..size-1, such as -1 or size().
     */
    public BookingSummary getBooking(int i) {

        if(i >= 0 && i < bookings.size()) {
            return bookings.get(i);
        }
        return null;
    }

    /**
     * Hands out the live list, so changes made by the caller show up in getBooking and in later
     * loads.
     */
    public ArrayList<BookingSummary> getBookings() {

        return bookings;
    }

    /**
     * Tags are stored in item.tags, and blank tags are dropped.
     */
    private void parseTags(JSONObject json, BookingSummary item) {

        JSONArray jsonArray = json.optJSONArray("tags");
        if(jsonArray == null) {
            return;
        }
        String tag;
        int length = jsonArray.length();
        for(int i = 0; i < length; i++) {
            tag = jsonArray.optString(i, "").trim();
            if(tag.length() > 0) {
                item.tags.add(tag);
            }
        }
    }

    public void loadBookings(JSONObject jsonObject) {

        // Any exception, such as a missing "options" object, is printed and the rest of the load
        // is abandoned. Items are only appended at the very end, so bookings is then left as it
        // was.
        try {
            JSONArray jsonArray = jsonObject.optJSONArray("items");
            if(jsonArray == null) {
                return;
            }
            ArrayList<BookingSummary> pastBookings = new ArrayList<>();
            ArrayList<BookingSummary> upcomingBookings = new ArrayList<>();
            JSONObject jsonItem;
            JSONObject jsonOptions;
            BookingSummary item;
            int length = jsonArray.length();
            // One reference time serves the whole loop, so every item is judged against the same
            // moment.
            Date today = new Date();
            for(int i = 0; i < length; i++) {
                jsonItem = jsonArray.optJSONObject(i);
                item = new BookingSummary();
                item.id = jsonItem.optString("id", "");
                item.title = jsonItem.optString("title", "");
                item.subtitle = jsonItem.optString("subtitle", "");
                item.thumb = jsonItem.optString("thumb", "");

                jsonOptions = jsonItem.optJSONObject("options");
                item.date = DateUtils.parseDateTime(
                        jsonOptions.optString("booking_date", ""));
                item.dateText = jsonOptions.optString("booking_datef", "");
                // The status is trimmed first, so " Pending " also matches. The entry is then
                // skipped before its canceled flag, past flag or tags are read.
                boolean pending = jsonOptions.optString("status", "")
                        .trim().toLowerCase().equalsIgnoreCase("pending");
                if (pending) {
                    continue;
                }
                item.canceled = jsonOptions.optBoolean("canceled", false);
                // set once the booking date lies in the past
                if (today.compareTo(item.date) <= 0) {
                    // A booking dated exactly now or later is not past.
                    item.past = false;
                } else {
                    item.past = true;
                }
                parseTags(jsonItem, item);

                // A booking counts as past when its date has passed or it is canceled. Everything
                // else counts as upcoming.
                if(item.past || item.canceled) {
                    pastBookings.add(item);
                } else {
                    upcomingBookings.add(item);
                }
            }
            // Ascending order, so the oldest date comes first within each group.
            Collections.sort(pastBookings, new Comparator<BookingSummary>() {
                @Override
                public int compare(BookingSummary t1, BookingSummary t2) {
                    return t1.date != null && t2.date != null ?
                            t1.date.compareTo(t2.date) : -1;
                }
            });
            Collections.sort(upcomingBookings, new Comparator<BookingSummary>() {
                @Override
                public int compare(BookingSummary t1, BookingSummary t2) {
                    return t1.date != null && t2.date != null ?
                            t1.date.compareTo(t2.date) : -1;
                }
            });
            // Marks the earliest past booking, which is why this runs after sorting.
            if(pastBookings.size() > 0) {
                pastBookings.get(0).firstPast = true;
            }
            // Upcoming bookings go first and past or canceled ones after, which gives the order
            // the class documents.
            bookings.addAll(upcomingBookings);
            bookings.addAll(pastBookings);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
