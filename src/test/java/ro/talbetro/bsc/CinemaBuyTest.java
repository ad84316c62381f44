/*
 * Runs one full purchase through the app against StubServer. User 102 opens show 41002, takes one
 * Regular and one Premium ticket, picks seats A1 and D6, gives an email and a member card, and
 * lands on the payment web view. A card posted through that page does not settle the booking;
 * StubServer's payForTest does. The return page is then loaded twice, and the test checks that the
 * booking is sent to the ticketing endpoint only once. The final checks cover the stored booking,
 * the ticketing record, and a seat row as another customer's map reports it.
 */
package ro.talbetro.bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;

import app.state.AppState;
import ro.talbetro.bsc.run.AppDriver;

/** Buy tickets with a member card, pay on the card page, and get paid seats. */
public class CinemaBuyTest extends CinemaFlow {

    @Test
    public void purchaseIsPaidOnTheCardPageAndSellsTheSeats() throws Exception {
        AppDriver app = openShow(openCinema(102), "Dune: Part Two Dolby", "41002");
        startBooking(app, "actionBuy");
        app.tickets("Regular", 1);
        app.tickets("Premium", 1);
        // The total is the sum of the two ticket prices as StubServer quotes them.
        assertEquals("85.00 LEI", text(app, "reserveTicketsTotal"));
        chooseSeats(app);
        app.seat("A1");
        app.seat("D6");
        app.tap("reserveFinishOrder");
        // The summary names the chosen seats in the app's own row and seat wording, in the order
        // they were picked.
        assertTrue(app.screen(), app.waitForText("Rând A, Loc 1, Rând D, Loc 6"));
        app.type("email", "dan@example.com").type("memberCardNumber", "6001000067890").tap("reserveFinishOrder");
        assertTrue(app.screen(), app.waitUntil(10, () -> app.find("paymentWebView") != null));

        // a card posted to the page is not charged; the test's own call pays as the card processor
        WebView page = (WebView) app.find("paymentWebView");
        String url = shadowOf(page).getLastLoadedUrl();
        // The payment page address is the server origin plus the id of the booking the app has
        // just created.
        assertEquals(server().origin() + "/payment/cinema/" + AppState.bookingState.id, url);
        app.browse(page, url, "GET", null);
        app.pay("4111 1111 1111 1111", "12/30");
        // Even after a card is posted through the page, the page still asks for payment, the
        // booking stays pending, and no booking number is shown yet.
        assertTrue(AppDriver.http("GET", url, null, null).contains("lei to pay"));
        JSONObject booking = server().find("cinema_bookings", "id", AppState.bookingState.id);
        assertEquals("pending", booking.getString("status"));
        assertNull(app.find("bookingNo"));
        server().payForTest(url);
        // This log size marks where the new entries start, so the count below only sees calls made
        // after payment.
        long before = server().log.size();
        app.browse(page, url, "GET", null);
        // the return page loads once more (a reload): the payment is finished once
        app.browse(page, server().origin() + "/payment/response?booking=" + AppState.bookingState.id + "&status=paid", "GET", null);

        assertTrue(app.screen(), app.waitUntil(10, () -> app.find("bookingNo") != null));
        // waitUntil returns false if the condition never holds within 2 seconds. The assertion
        // fails if the two loads of the return page led to a second POST /Vista/post.
        assertFalse(app.waitUntil(2, () -> server().log.stream().skip(before).filter("POST /Vista/post"::equals).count() > 1));
        assertEquals(app.current().getString(R.string.cinema_movie_pay4_info), text(app, "thanks_payment"));
        assertNull(app.find("reserveCancelOrder"));
        JSONObject vista = server().find("vista_bookings", "booking_number", text(app, "bookingNo"));
        // A purchase is recorded with mode 0, while a reservation (CinemaReserveTest) is recorded
        // with mode 1.
        assertEquals(0, vista.getInt("mode"));
        assertEquals("M00102", vista.getString("member_id"));
        // booking was fetched while it read pending, and it now reads paid, so StubServer updates
        // the same object in place.
        assertEquals("paid", booking.getString("status"));
        assertEquals("6001000067890", booking.getString("ge_card_number"));
        assertEquals(vista.getString("booking_id"), booking.getString("booking_id"));
        // This is row 0 of area 1 for ticket type 0011: every one of its six seats reads 1 (sold).
        assertEquals("111111", row("41002", "0011", 1, 0));
    }
}
