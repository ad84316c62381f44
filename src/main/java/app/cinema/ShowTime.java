/*
 * One screening of a movie, filled in by MovieDetails from a schedule entry.
 */
package app.cinema;

import java.util.Date;

public class ShowTime {
    public int id = 0, dayOfWeek = -1, seatsAvailable = 0, screenNumber = 0;
    public String sessionId = "", dateText = "", screenName = "";
    public Date date = new Date();
}
