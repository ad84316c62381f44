package app.cinema;

import java.util.ArrayList;
import java.util.Date;

public class BookingSummary {
    public String id = "", title = "", subtitle = "", thumb = "";
    public String bookingNumber = "";
    /**
     * Starts null, while the strings start empty.
     */
    public Date date;
    public boolean paid = false, canceled = false, used = false;
    public ArrayList<String> tickets = new ArrayList<String>();
}
