package ro.talbetro.bsc;

import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import ro.talbetro.bsc.run.AppDriver;

/** The rules the seat step rests on: every ticket placed, no lone free seat, seats sold meanwhile, not enough seats. */
public class CinemaSeatRulesTest extends CinemaFlow {

    static AppDriver seatMap(int userId, String title, String sessionId, String ticket, int count) throws Exception {
        AppDriver app = openShow(openCinema(userId), title, sessionId);
        startBooking(app, "actionReserve");
        return app.tickets(ticket, count);
    }

    /** Finish with the seats chosen: the alert with the message, which is then closed. */
    static void refused(AppDriver app, int message) {
        app.tap("reserveFinishOrder");
        assertTrue(app.screen(), app.waitForText(app.current().getString(message)));
        app.back();
    }

    @Test
    public void gapRulesRefuseALoneFreeSeat() throws Exception {
        AppDriver app = chooseSeats(seatMap(101, "Paddington in Peru", "41006", "Regular", 2));
        app.seat(0, 0, 1);
        refused(app, R.string.cinema_movie_reserve2_msg1_err);
        // free A1, your A2, free A3: a lone seat at the row's edge
        app.seat(0, 0, 7);
        refused(app, R.string.cinema_movie_reserve2_msg4_err);
        // your A3 and A5 around a free A4
        app.seat(0, 0, 1);
        app.seat(0, 0, 7);
        app.seat(0, 0, 2);
        app.seat(0, 0, 4);
        refused(app, R.string.cinema_movie_reserve2_msg2_err);
        // your B2 and B3, a free B4 before the sold B5
        app.seat(0, 0, 2);
        app.seat(0, 0, 4);
        app.seat(0, 1, 1);
        app.seat(0, 1, 2);
        refused(app, R.string.cinema_movie_reserve2_msg3_err);
        // B3 and B4 next to the sold seat leave no lone seat
        app.seat(0, 1, 1);
        app.seat(0, 1, 3);
        app.tap("reserveFinishOrder");
        assertTrue(app.screen(), app.waitForText("Rând B, Loc 3, Rând B, Loc 4"));
        app.tap("reserveCancelOrder").tap(app.current().getString(R.string.q_yes));
        assertTrue(app.waitUntil(10, () -> app.current() instanceof MainActivity));
    }

    @Test
    public void aSeatSoldBetweenShowingAndChoosingIsRefused() throws Exception {
        AppDriver app = chooseSeats(seatMap(102, "Dune: Part Two Dolby", "41003", "Regular", 1));
        // another customer takes A8 while the map shows it free
        JSONObject rival = new JSONObject().put("CinemaId", "1191").put("SessionId", "41003").put("UserSessionId", "RIVAL");
        vista("/RESTTicketing.svc/order/tickets", new JSONObject(rival.toString())
                .put("TicketTypes", new JSONArray().put(new JSONObject().put("TicketTypeCode", "0011").put("Qty", 1))));
        vista("/RESTTicketing.svc/order/seats", rival.put("SelectedSeats", new JSONArray().put(new JSONObject()
                .put("AreaCategoryCode", "0000000001").put("AreaNumber", 1).put("RowIndex", 0).put("ColumnIndex", 7))));
        app.seat(0, 0, 7);
        refused(app, R.string.cinema_movie_reserve2_seats_already_sold_err);
        vista("/RESTTicketing.svc/order/cancel", new JSONObject().put("UserSessionId", "RIVAL"));
    }

    @Test
    public void tooFewFreeSeatsForTheTicketsAreRefused() throws Exception {
        // five of the six premium seats were sold before
        AppDriver app = seatMap(102, "Dune: Part Two Dolby", "41002", "Premium", 2);
        app.tap("reserveChoosePlaces");
        assertTrue(app.screen(), app.waitForText(app.current().getString(R.string.cinema_movie_reserve1_not_enough_seats_err)));
    }
}
