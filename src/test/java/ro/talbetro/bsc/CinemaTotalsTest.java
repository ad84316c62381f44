package ro.talbetro.bsc;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

import ro.talbetro.bsc.run.AppDriver;

/** The ticket totals: at most six tickets, and the member discount by level, Dolby title and premium tickets. */
public class CinemaTotalsTest extends CinemaFlow {

    /** The user (a copy at the level given) opens the tickets of the show and takes the tickets. */
    static AppDriver tickets(AppDriver app, int level, String title, String sessionId, String premium) throws Exception {
        while (!(app.current() instanceof MainActivity)) {
            app.back();
        }
        login(new JSONObject(user(101).toString()).put("user_id", 200 + level).put("current_level", level));
        startBooking(openShow(app, title, sessionId), "actionReserve");
        app.tickets("Regular", 2);
        return app.tickets(premium, 1);
    }

    static void assertTotals(AppDriver app, String total, String discount, String withDiscount) {
        assertEquals(total, text(app, "reserveTicketsTotal"));
        assertEquals(discount, text(app, "reserveTicketsDiscount"));
        assertEquals(withDiscount, text(app, "reserveTicketsTotalWithDiscount"));
    }

    @Test
    public void totalsAndDiscountsFollowTheLevelTheTitleAndThePremiumTickets() throws Exception {
        AppDriver app = openCinema(102);
        // level 1: no discount; a seventh ticket is refused, minus takes one off
        tickets(app, 1, "Dune: Part Two Dolby", "41003", "Premium");
        assertTotals(app, "120.00 LEI", "", "");
        app.tickets("Regular", 4);
        assertEquals("225.00 LEI", text(app, "reserveTicketsTotal"));
        app.tickets("Premium", -1);
        assertEquals("175.00 LEI", text(app, "reserveTicketsTotal"));

        // level 2: 5 lei off at most 2 tickets of a Dolby title, nothing elsewhere
        tickets(app, 2, "Dune: Part Two Dolby", "41003", "Premium");
        assertTotals(app, "120.00 LEI", "10.00 LEI", "110.00 LEI");
        tickets(app, 2, "Paddington in Peru", "41006", "Premium Sofa");
        assertTotals(app, "105.00 LEI", "", "");

        // level 3: 10 lei off premium tickets elsewhere
        tickets(app, 3, "Paddington in Peru", "41006", "Premium Sofa");
        assertTotals(app, "105.00 LEI", "10.00 LEI", "95.00 LEI");

        // level 4 on a Dolby title: 12.50 off the premium ticket and 7.50 off each of the 3 tickets
        tickets(app, 4, "Dune: Part Two Dolby", "41003", "Premium");
        assertTotals(app, "120.00 LEI", "35.00 LEI", "85.00 LEI");
    }
}
