package ro.talbetro.bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.state.AppState;
import ro.talbetro.bsc.run.AppDriver;

/** Issue 10, job 5: buy tickets with a member card, pay on the card page, and get paid seats. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class CinemaBuyTest {

    @Test
    public void purchaseIsPaidOnTheCardPageAndSellsTheSeats() throws Exception {
        AppDriver app = CinemaFlow.openShow(CinemaFlow.openCinema(102), "Dune: Part Two Dolby", "41002");
        CinemaFlow.startBooking(app, "actionBuy");
        CinemaFlow.tickets(app, "Adult", 1);
        CinemaFlow.tickets(app, "Premium", 1);
        assertEquals("85.00 LEI", CinemaFlow.text(app, "reserveTicketsTotal"));
        CinemaFlow.chooseSeats(app);
        CinemaFlow.seat(app, 0, 0, 0);
        CinemaFlow.seat(app, 1, 0, 5);
        app.tap("reserveFinishOrder");
        assertTrue(app.screen(), app.waitForText("Rând A, Loc 1, Rând D, Loc 6"));
        app.type("email", "dan@example.com").type("memberCardNumber", "6001000067890").tap("reserveFinishOrder");
        assertTrue(app.screen(), app.waitUntil(10, () -> app.find("paymentWebView") != null));

        // the card page stays unpaid until it gets a valid card
        WebView page = (WebView) app.find("paymentWebView");
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals(CinemaFlow.server().origin() + "/payment/cinema/" + AppState.bookingState.id, url);
        CinemaFlow.browse(app, page, url);
        JSONObject booking = CinemaFlow.server().find("cinema_bookings", "id", AppState.bookingState.id);
        assertEquals("pending", booking.getString("status"));
        assertTrue(CinemaFlow.http("POST", url, "card=4111111111111112&expiry=12/30", "application/x-www-form-urlencoded").contains("declined"));
        assertNull(app.find("bookingNo"));
        CinemaFlow.http("POST", url, "card=4111 1111 1111 1111&expiry=12/30", "application/x-www-form-urlencoded");
        CinemaFlow.browse(app, page, url);

        assertTrue(app.screen(), app.waitUntil(10, () -> app.find("bookingNo") != null));
        assertEquals(app.current().getString(R.string.cinema_movie_pay4_info), CinemaFlow.text(app, "thanks_payment"));
        assertNull(app.find("reserveCancelOrder"));
        JSONObject vista = CinemaFlow.server().find("vista_bookings", "booking_number", CinemaFlow.text(app, "bookingNo"));
        assertEquals(0, vista.getInt("mode"));
        assertEquals("M00102", vista.getString("member_id"));
        assertEquals("paid", booking.getString("status"));
        assertEquals("6001000067890", booking.getString("ge_card_number"));
        assertEquals(vista.getString("booking_id"), booking.getString("booking_id"));
        assertEquals("111111", CinemaFlow.row("41002", "0011", 1, 0));
        assertFalse(CinemaFlow.server().log.isEmpty());
    }
}
