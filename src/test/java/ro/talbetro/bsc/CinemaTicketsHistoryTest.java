/*
 * Walks a logged-in user's ticket history through the app and then checks the server's records.
 * Logged out, the button shows a login-required message. After logging in as user 101, the test
 * compares the list's order and flags, opens a past booking and an upcoming one, and cancels the
 * upcoming one. titles() turns the list's BookingSummary items into one string, so order, section
 * header and flags are checked in a single assertion.
 */
package ro.talbetro.bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import app.cinema.BookingSummary;
import ro.talbetro.bsc.run.AppDriver;

/** My tickets (login required), upcoming before old ones, details with the barcode, cancel. */
public class CinemaTicketsHistoryTest extends CinemaFlow {

    /** The seeded bookings as listed (other tests may add their own). */
    static String titles(AppDriver app) {
        // Each kept item becomes "title (past) (canceled); ", with "| " before the item flagged
        // firstPast, for example "Dune: Part Two Dolby; | La Traviata (live) (past); ".
        StringBuilder out = new StringBuilder();
        ListView list = (ListView) app.find("list");
        for (int i = 0; i < list.getCount(); i++) {
            BookingSummary item = (BookingSummary) list.getItemAtPosition(i);
            // Ids above 5 are skipped so bookings made by other tests against the same server
            // don't change the expected string; a non-numeric id would throw here.
            if (Integer.parseInt(item.id) > 5) {
                continue;
            }
            out.append(item.firstPast ? "| " : "").append(item.title).append(item.past ? " (past)" : "").append(item.canceled ? " (canceled)" : "").append("; ");
        }
        return out.toString();
    }

    @Test
    public void myTicketsListsUpcomingFirstShowsTheBarcodeAndCancelsAReservation() throws Exception {
        // With user 0 the history button only shows the login-required text, which is checked on
        // the current screen without waiting.
        AppDriver app = openCinema(0);
        app.tap("myTicketsBtn");
        assertTrue(app.screen(), app.screen().contains(app.current().getString(R.string.cinema_tickets_history_login_required_msg)));
        app.back();

        login(user(101));
        app.tap("myTicketsBtn");
        assertTrue(app.screen(), app.waitForText("La Traviata (live)"));
        // the pending booking is left out, the other user's too; the old ones come under their header
        assertEquals("Dune: Part Two Dolby; | La Traviata (live) (past); Dune: Part Two Dolby (canceled); ", titles(app));
        assertEquals(View.VISIBLE, app.find("bookingDateF").getVisibility());
        assertTrue(app.screen().contains("tag_green_text_view: Sala 2 Dolby"));

        // The past booking opens with its booking number but without a cancel button.
        app.tap("La Traviata (live)");
        assertTrue(app.screen(), app.waitForText("229001"));
        assertNull(app.find("bookingCancelOrder"));
        app.back();

        app.tap("Dune: Part Two Dolby");
        assertTrue(app.screen(), app.waitForText("229002"));
        String screen = app.screen();
        assertTrue(screen, screen.contains("bookingId: WB00902") && screen.contains("bookingHour: 20:30"));
        assertTrue(screen, screen.contains("bookingTickets: 1 x Adult (B3)\n1 x Adult (B4)") && screen.contains("bookingPrice: 70.00 LEI"));
        assertTrue(screen, screen.contains("bookingBarcode: 11912290021"));
        // The detail screen fetches the barcode image from the server, and the path in the server
        // log is built from the barcode shown.
        assertTrue(app.waitUntil(10, () -> server().log.contains("GET /cinema/barcode/11912290021.png")));

        app.tap("bookingCancelOrder").tap(app.current().getString(R.string.q_yes));
        // Waiting for the detail view to disappear and the list to start with the past header
        // confirms that no upcoming booking is left after the cancel.
        assertTrue(app.screen(), app.waitUntil(10, () -> app.find("bookingNo") == null && titles(app).startsWith("| ")));
        assertEquals("| La Traviata (live) (past); Dune: Part Two Dolby (canceled); Dune: Part Two Dolby (canceled); ", titles(app));
        // The server must agree with the screen: the cinema booking is marked canceled, the helper
        // row reports the session's seats as all zero, and the vista booking carries the canceled
        // flag.
        assertEquals("canceled", server().find("cinema_bookings", "id", 2).getString("status"));
        assertEquals("00000000", row("41003", "0011", 0, 1));
        assertTrue(server().find("vista_bookings", "booking_number", "229002").getBoolean("canceled"));
    }
}
