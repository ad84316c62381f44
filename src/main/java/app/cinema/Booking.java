/*
 * Holds one booking parsed from a JSON response: parseBooking copies header fields from the "item"
 * object and payment, barcode and ticket fields from its "options" object, then hands that same
 * options object to parseTickets. Fields keep their defaults for any part of the JSON that is
 * absent.
 */
package app.cinema;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.DateUtils;
import app.util.Logger;

public class Booking {
    public String id = "", title = "", subtitle = "", thumb = "";
    public String bookingNumber = "", bookingId = "";
    public double totalPrice = 0;
    public Date bookingDate;
    public String barcode = "", barcodeUrl = "";
    public boolean paid = false, canceled = false;
    public ArrayList<String> tickets = new ArrayList<String>();

    /**
     * Appends one readable line per ticket entry. For quantity "2", type "Adult", seat_row_id "F"
     * and seat_number "12" it produces "2 x Adult (F12)". Entries are added to the existing list,
     * so parsing twice duplicates them.
     */
    private void parseTickets(JSONObject result) {
        try {
            JSONArray tickets = result.optJSONArray("tickets");
            if (tickets == null) {
                return;
            }
            for (int ii = 0, length = tickets.length(); ii < length; ii++) {
                // A non-object entry yields null here, so the next call throws; the catch then
                // ends the loop and keeps the lines already added.
                JSONObject ticket = tickets.optJSONObject(ii);
                this.tickets.add(
                    ticket.optString("quantity", "") + " x " + ticket.optString("type", "") +
                    " (" + ticket.optString("seat_row_id", "") + ticket.optString("seat_number", "") + ")"
                );
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void parseBooking(JSONObject result) {
        try {
            JSONObject options;
            JSONObject item = result.optJSONObject("item");
            if (item == null) {
                return;
            }
            Logger.logJson(item);
            this.id = item.optString("id", "");
            this.title = item.optString("title", "");
            this.subtitle = item.optString("subtitle", "");
            this.thumb = item.optString("thumb", "");
            options = item.optJSONObject("options");
            // Without options the booking keeps only its header fields; price, date, flags and
            // tickets stay at their defaults.
            if (options == null) {
                return;
            }
            this.bookingNumber = options.optString("booking_number", "");
            this.bookingId = options.optString("booking_id", "");
            this.bookingDate = DateUtils.parseDateTime(options.optString("booking_date", "").trim());
            this.totalPrice = options.optDouble("total_price", 0);
            this.barcode = options.optString("barcode", "");
            this.barcodeUrl = options.optString("barcode_url", "");
            this.paid = options.optBoolean("paid", false);
            this.canceled = options.optBoolean("canceled", false);
            parseTickets(options);
        } catch (Exception e) { e.printStackTrace(); }
    }

}
