/*
 * Tests the five-minute seat hold from both sides. On the app side,
 * AppState.bookingState.reservationStart is moved back and the app's countdown expires. On the
 * server side, the order's held_at is moved back and StubServer frees the seats by itself.
 * holdSeats is the shared setup: it books the given number of Regular tickets for La Traviata,
 * show 41010, in one row, and stops on the email step.
 */
package ro.talbetro.bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.state.AppState;
import ro.talbetro.bsc.run.AppDriver;

/**
 * The five-minute hold. Five minutes passing is played by moving the hold's
 * start back (the app's stamp, or the stand-in's).
 */
public class CinemaExpiryTest extends CinemaFlow {

    /** Reserve screen for the tickets' seats in row of La Traviata tomorrow. */
    static AppDriver holdSeats(int userId, int adults, int row) throws Exception {
        AppDriver app = openShow(openCinema(userId), "La Traviata (live)", "41010");
        startBooking(app, "actionReserve");
        chooseSeats(app.tickets("Regular", adults));
        // The seats are consecutive columns from 0, in area 0 of the given row. For example, 2
        // adults in row 0 take columns 0 and 1.
        for (int column = 0; column < adults; column++) {
            app.seat(0, row, column);
        }
        app.tap("reserveFinishOrder");
        // The email field appears only after the seats are accepted, so the hold is running from
        // this point.
        assertTrue(app.screen(), app.waitUntil(10, () -> app.find("email") != null));
        return app;
    }

    @Test
    public void whenTheCountdownRunsOutTheOrderIsCancelledAndBackIsBlocked() throws Exception {
        AppDriver app = holdSeats(101, 2, 0);
        // The two held seats read as taken (1); the rest of the row is free.
        assertEquals("1100000000", row("41010", "0001", 0, 0));
        // This subtracts 300,000 ms, which is the full five minutes.
        AppState.bookingState.reservationStart -= 5 * 60 * 1000;
        assertTrue(app.screen(), app.waitUntil(3, () -> app.find("homeBtn") != null));
        assertTrue(app.screen().contains(app.current().getString(R.string.cinema_session_expired_msg)));
        // Expiry also cancels the order on the server, so that session's order disappears.
        assertTrue(app.waitUntil(10, () -> server().find("vista_orders", "user_session_id",
                AppState.bookingState.userSessionId) == null));
        assertEquals("0000000000", row("41010", "0001", 0, 0));
        // Back must not leave the expired screen; only homeBtn leads away from it.
        app.back();
        assertNotNull(app.find("homeBtn"));
        app.tap("homeBtn");
        assertTrue(app.current() instanceof MainActivity);
    }

    @Test
    public void theStandInFreesAHoldAfterFiveMinutesAndItCanNoLongerBePaid() throws Exception {
        AppDriver app = holdSeats(102, 1, 2);
        assertEquals("1000000000", row("41010", "0001", 0, 2));
        org.json.JSONObject order = server().find("vista_orders", "user_session_id", AppState.bookingState.userSessionId);
        // held_at is moved back by five minutes plus 1 ms, just past the limit. The very next seat
        // read then finds the seat free, without the app doing anything.
        order.put("held_at", order.getLong("held_at") - 5 * 60 * 1000 - 1);
        assertEquals("0000000000", row("41010", "0001", 0, 2));
        app.type("email", "dan@example.com").tap("reserveFinishOrder");
        assertTrue(app.screen(), app.waitForText(app.current().getString(R.string.cinema_movie_reserve2_generic_save_err)));
        // The save fails, so bookingState.id stays 0 and no booking is created.
        assertEquals(0, AppState.bookingState.id);
    }
}
