/*
 * Parses a JSON list of ticket types into SeatCount objects and answers lookups by area category.
 * loadTickets reads each ticket, picks its description by app language and sums any package
 * contents into packageCount through parsePackageTickets. It keeps only tickets that are neither
 * third-party member nor redemption tickets. computeTotals then sets each ticket's total and
 * clears held, and the find methods use total and held to choose a ticket. Tickets stay in JSON
 * order, and every find method returns the first match in that order.
 */
package app.data;

import app.cinema.PackageTicket;
import app.cinema.SeatCount;

import app.core.Preferences;

import app.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TicketList {

    /**
     * The order is that of the JSON array. displaySequence is stored on each ticket but not used
     * to sort here.
     */
    private final ArrayList<SeatCount> tickets = new ArrayList<>();

    public TicketList() {

    }

    /**
     * Call this after loadTickets and before any find method. It resets held to 0 on every ticket.
     * A ticket with packageCount 3 and quantity 2 gets total 6. A ticket with packageCount 0 gets
     * total equal to quantity.
     */
    public void computeTotals() {

        SeatCount ticket;
        int count = tickets.size();
        for(int i = 0; i < count; i++) {
            ticket = tickets.get(i);
            ticket.held = 0;
            ticket.total = ticket.packageCount > 0
                    ? ticket.packageCount * ticket.quantity
                    : ticket.quantity;

            // Logs held and total for each ticket, for example "0 6" for packageCount 3 and
            // quantity 2.
            Logger.log(ticket.held + " " + ticket.total);
        }
    }

    private void parsePackageTickets(JSONObject jsonObject, SeatCount ticket) {

        JSONObject packageContent = jsonObject.optJSONObject("PackageContent");
        if(packageContent == null) {
            return;
        }
        JSONArray jsonArray = packageContent.optJSONArray("Tickets");
        if(jsonArray == null) {
            return;
        }
        PackageTicket packageTicket;
        JSONObject jsonTicket;
        int length = jsonArray.length();
        for(int i = 0; i < length; i++) {
            jsonTicket = jsonArray.optJSONObject(i);
            packageTicket = new PackageTicket();
            packageTicket.descriptionAlt = jsonTicket.optString("DescriptionAlt", "");
            packageTicket.description = jsonTicket.optString("Description", "");
            packageTicket.quantity = jsonTicket.optInt("Quantity", 0);
            packageTicket.ticketTypeCode = jsonTicket.optString("TicketTypeCode", "");

            ticket.packageContent.tickets.add(packageTicket);
            // Each entry's Quantity is added to packageCount, so entries of 2 and 1 add 3. A
            // missing Quantity adds 0.
            ticket.packageCount += packageTicket.quantity;
        }
    }

    public void loadTickets(JSONObject jsonObject) {

        try {
            // Read once per load, so a language change only takes effect on the next loadTickets
            // call.
            boolean ro = Preferences.isRomanianLanguage();

            JSONArray jsonArray = jsonObject.optJSONArray("Tickets");
            if(jsonArray == null) {
                return;
            }
            JSONObject json;
            SeatCount ticket;
            int length = jsonArray.length();
            for(int i = 0; i < length; i++) {
                json = jsonArray.optJSONObject(i);
                ticket = new SeatCount();
                ticket.category = json.optString("AreaCategoryCode", "");

                // The preferred field is tried first, and the other one is the fallback when it is
                // blank after trimming. A ticket with only one description filled still gets a
                // text.
                if(ro) {
                    ticket.description = json.optString("DescriptionAlt", "").trim();
                    if(ticket.description.length() == 0) {
                        ticket.description = json.optString("Description", "").trim();
                    }
                } else {
                    ticket.description = json.optString("Description", "").trim();
                    if(ticket.description.length() == 0) {
                        ticket.description = json.optString("DescriptionAlt", "").trim();
                    }
                }
                ticket.displaySequence = json.optInt("DisplaySequence", 0);
                ticket.isPackageTicket = json.optBoolean("IsPackageTicket", false);

                parsePackageTickets(json, ticket);

                ticket.priceInCents = json.optInt("PriceInCents", 0);
                ticket.ticketTypeCode = json.optString("TicketTypeCode", "");

                // Such tickets are parsed in full but never added, so no getter or find method can
                // return them.
                boolean thirdPartyTicket = json.optBoolean("IsThirdPartyMemberTicket", false)
                        || json.optBoolean("IsRedemptionTicket", false);
                if(!thirdPartyTicket) {
                    tickets.add(ticket);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public SeatCount getTicket(int i) {

        if(i >= 0 && i < tickets.size()) {
            return tickets.get(i);
        }
        return null;
    }

    public int getTicketCount() {

        return tickets.size();
    }

    public SeatCount findByCategory(String category) {

        if(category == null) {
            return null;
        }
        SeatCount ticket;
        int count = tickets.size();
        for(int i = 0; i < count; i++) {
            ticket = tickets.get(i);
            // Matches only tickets with a positive total, as set by computeTotals, and compares
            // the category ignoring case.
            if(ticket.total > 0 && ticket.category.equalsIgnoreCase(category)) {
                return ticket;
            }
        }
        return null;
    }

    public SeatCount findHeld(String category) {

        if(category == null) {
            return null;
        }
        SeatCount ticket;
        int count = tickets.size();
        for(int i = 0; i < count; i++) {
            ticket = tickets.get(i);
            // Matches a ticket that has some seats held but not more than its total, for example
            // held 2 of total 6.
            if(ticket.total > 0 && ticket.held > 0 && ticket.held <= ticket.total &&
                    ticket.category.equalsIgnoreCase(category)) {
                return ticket;
            }
        }
        return null;
    }

    public SeatCount findAvailable(String category) {

        if(category == null) {
            return null;
        }
        SeatCount ticket;
        int count = tickets.size();
        for(int i = 0; i < count; i++) {
            ticket = tickets.get(i);
            // Matches while at least one seat remains unheld. After computeTotals sets held to 0,
            // any ticket with a total of 1 or more qualifies.
            if(ticket.held < ticket.total && ticket.category.equalsIgnoreCase(category)) {
                return ticket;
            }
        }
        return null;
    }
}
