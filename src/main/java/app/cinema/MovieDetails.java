/*
 * Parses one movie from a JSON response: parseItem fills the descriptive fields from "item", the
 * trailer, director and actors from its nested "options.people", then parseSchedule builds
 * ShowTime entries from the item's "schedule" array. Lists and the actors string grow on each call
 * rather than being reset.
 */
package app.cinema;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.DateUtils;
import app.util.Logger;

public class MovieDetails {
    public String id = "", vistaId = "", title = "", subtitle = "", thumb = "", description = "", shortDescription = "";
    public String director = "", actors = "", trailer = "";
    public ArrayList<ShowTime> schedule = new ArrayList<ShowTime>();
    /**
     * selectedIndex starts at -1 and is never set by the parsing here.
     */
    public int selectedIndex = -1, bookingClosingTime = 0;

    private void parseSchedule(JSONObject item) {
        try {
            JSONArray list = item.optJSONArray("schedule");
            if (list == null) {
                return;
            }
            // The item parameter is reused below to hold each schedule entry in turn.
            ShowTime showTime;
            for (int ii = 0, length = list.length(); ii < length; ii++) {
                item = list.optJSONObject(ii);
                showTime = new ShowTime();
                showTime.id = item.optInt("id", 0);
                showTime.sessionId = item.optString("session_id", "");
                showTime.dateText = item.optString("date", "").trim();
                showTime.date = DateUtils.parseDateTime(showTime.dateText);
                showTime.dayOfWeek = item.optInt("day_of_week", 0);
                showTime.seatsAvailable = item.optInt("seats_available", 0);
                showTime.screenNumber = item.optInt("screen_number", 0);
                showTime.screenName = item.optString("screen_name", "");
                // A missing id defaults to 0, so entries without a positive id are dropped from
                // the schedule.
                if (showTime.id > 0) {
                    schedule.add(showTime);
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void parseItem(JSONObject result) {
        try {
            JSONObject object = result.optJSONObject("item"), options;
            if (object == null) {
                return;
            }
            id = object.optString("id", "");
            vistaId = object.optString("vista_id", "");
            title = object.optString("title", "");
            subtitle = object.optString("subtitle", "");
            thumb = object.optString("thumb", "");
            description = object.optString("description", "");
            shortDescription = object.optString("description_short", "");
            bookingClosingTime = object.optInt("booking_closing_time", 0);
            Logger.log("bookingClosingTime = " + bookingClosingTime);
            options = object.optJSONObject("options");
            // Missing options or people only skip the trailer, director and actors; the schedule
            // is still parsed.
            if (options != null) {
                trailer = options.optString("trailer", "");
                JSONObject people = options.optJSONObject("people");
                if (people != null) {
                    director = people.optString("director", "");
                    JSONArray actors = people.optJSONArray("actors");
                    if (actors != null) {
                        for (int ii = 0, length = actors.length(); ii < length; ii++) {
                            // Joins names with ", ", e.g. ["A", "B"] gives "A, B"; since it
                            // appends to the current value, a second parse extends the string.
                            this.actors += (ii == 0 ? "" : ", ") + actors.optString(ii);
                        }
                    }
                }
            }
            // The schedule is read from the item itself, not from its options.
            parseSchedule(object);
        } catch (Exception e) { e.printStackTrace(); }
    }

}
