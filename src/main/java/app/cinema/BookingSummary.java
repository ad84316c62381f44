/*
 * Plain holder for the list-row view of a booking, with date and past/canceled flags and tags.
 */
package app.cinema;

import java.util.ArrayList;
import java.util.Date;

public class BookingSummary {
    public String id = "", title = "", subtitle = "", thumb = "";
    public String dateText = "";
    public Date date;
    public boolean canceled = false, past = false, firstPast = false;
    public ArrayList<String> tags = new ArrayList<String>();
}
