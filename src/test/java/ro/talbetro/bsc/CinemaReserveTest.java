/*
 * Walks through a reservation of show 41006 for user 101: ticket types and total, leaving the seat
 * map and coming back, a drag and a tap beside the seats that must select nothing, seats C1 to C3,
 * and the saved booking. It then checks that a finished booking ignores the countdown, and that
 * cancelling it frees the seats on the server.
 */
package ro.talbetro.bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import app.booking.SeatRow;
import app.state.AppState;
import ro.talbetro.bsc.run.AppDriver;

/** Reserve tickets and seats, pay at the cinema, and cancel from the final screen. */
public class CinemaReserveTest extends CinemaFlow {

    @Test
    public void reservationHoldsTheSeatsUntilItIsCancelled() throws Exception {
        AppDriver app = openShow(openCinema(101), "Paddington in Peru", "41006");
        startBooking(app, "actionReserve");
        String screen = app.screen();
        assertTrue(screen, screen.contains("Premium Sofa") && screen.contains("Couple sofa") && screen.contains("80.00 LEI"));
        // Partner member tickets are not offered for this show.
        assertFalse(screen, screen.contains("Partner member"));
        app.tickets("Regular", 2);
        app.tickets("Child", 1);
        // Two Regular tickets and one Child ticket add up to 80.00.
        assertEquals("80.00 LEI", text(app, "reserveTicketsTotal"));

        // back from the seat map the order's tickets are dropped; then the seats are chosen again
        chooseSeats(app).back();
        // Leaving the seat map cancels the server order for this session.
        assertTrue(app.waitUntil(10, () -> server().find("vista_orders", "user_session_id",
                AppState.bookingState.userSessionId) == null));
        chooseSeats(app);
        // a press on C1 that drags the map, then a tap on the map beside the seats: no seat is chosen
        List<SeatRow> rows = AppState.order.areas.get(0).rows;
        // The container holds the seats row by row. Skipping the seats of rows 0 and 1 reaches the
        // first seat of row 2, which is C1.
        View seat = ((ViewGroup) app.find("reserveSeatsContainer")).getChildAt(rows.get(0).seats.size() + rows.get(1).seats.size());
        View mapView = app.find("reserveSeatsContainerHSV");
        View.OnTouchListener map = shadowOf(mapView).getOnTouchListener();
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        shadowOf(seat).getOnTouchListener().onTouch(seat, down);
        // The same down event goes to the seat first and then to the map, the way a real press
        // reaches both.
        map.onTouch(mapView, down);
        long pressed = System.currentTimeMillis();
        // More than 150 ms of real time passes between the press and the move.
        assertTrue(app.waitUntil(1, () -> System.currentTimeMillis() - pressed > 150));
        // The move shifts x from 1 to 40, a 39-pixel drag across the map.
        map.onTouch(mapView, MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_MOVE, 40, 1, 0));
        map.onTouch(mapView, MotionEvent.obtain(now, now + 250, MotionEvent.ACTION_UP, 40, 1, 0));
        // A second down and up at the same point, 50 ms apart, is a tap on the map beside the
        // seats.
        map.onTouch(mapView, MotionEvent.obtain(now + 300, now + 300, MotionEvent.ACTION_DOWN, 1, 1, 0));
        map.onTouch(mapView, MotionEvent.obtain(now + 300, now + 350, MotionEvent.ACTION_UP, 1, 1, 0));
        // Running the main looper's pending work makes any selection that was posted take effect
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rows.get(2).seats.get(0).selected);
        for (int column = 0; column < 3; column++) {
            app.seat(0, 2, column);
        }
        app.tap("reserveFinishOrder");
        assertTrue(app.screen(), app.waitForText("Rând C, Loc 1, Rând C, Loc 2, Rând C, Loc 3"));
        assertEquals("80.00 LEI", text(app, "totalPrice"));
        // held for this order, as another customer's map shows (C9 and C10 were sold before)
        assertEquals("1110000011", row("41006", "0001", 0, 2));

        app.type("email", "ana@example.com").tap("reserveFinishOrder");
        assertTrue(app.screen(), app.waitUntil(10, () -> app.screen().contains("bookingNo: 23")));
        String number = text(app, "bookingNo");
        JSONObject vista = server().find("vista_bookings", "booking_number", number);
        assertEquals(1, vista.getInt("mode"));
        assertEquals(vista.getString("booking_id"), text(app, "bookingId"));
        JSONObject booking = server().find("cinema_bookings", "id", AppState.bookingState.id);
        assertEquals("to_be_paid", booking.getString("status"));
        assertEquals(number, booking.getString("booking_number"));
        // The barcode is the cinema id 1191 used in row, then the booking number, then 1.
        assertEquals("1191" + number + "1", booking.getString("barcode"));
        assertEquals(3, booking.getJSONArray("tickets").length());
        assertEquals("80.00", booking.getString("total_price"));

        // a finished booking never expires behind the final screen
        AppState.bookingState.reservationStart -= 5 * 60 * 1000;
        // Waiting 1.5 seconds lets the countdown tick at least once after the start time has been
        // moved back by five minutes.
        app.waitFor(1.5);
        assertTrue(app.screen(), app.find("bookingNo") != null && app.find("homeBtn") == null);

        // Cancel asks for confirmation, and the app's yes string confirms it.
        app.tap("reserveCancelOrder").tap(app.current().getString(R.string.q_yes));
        assertTrue(app.waitUntil(10, () -> app.current() instanceof MainActivity));
        // vista and booking were fetched before the cancel and now read canceled, so StubServer
        // changes them in place.
        assertTrue(vista.getBoolean("canceled"));
        assertEquals("canceled", booking.getString("status"));
        // C1 to C3 are free again, and C9 and C10 are still sold.
        assertEquals("0000000011", row("41006", "0001", 0, 2));
    }
}
