package ro.talbetro.bsc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.TimeZone;

import app.cinema.ShowTime;
import app.core.Preferences;
import app.state.AppState;
import app.util.DateUtils;
import ro.talbetro.bsc.run.AppDriver;
import ro.talbetro.bsc.stub.StubServer;

/**
 * The cinema tests' base: a device in Bucharest with a tall screen, and the steps the tests
 * share: the cinema tab, a show, the booking's first steps and other customers' calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public abstract class CinemaFlow {

    @Rule
    public final InBucharest device = new InBucharest();

    static StubServer server() {
        try {
            return AppDriver.server();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Logs the user in by a session of the stand-in (null logs out). */
    static void login(JSONObject user) {
        Preferences.setSessionToken(user == null ? null : server().newSession(user));
    }

    static JSONObject user(int id) {
        return server().find("users", "user_id", id);
    }

    static class InBucharest extends ExternalResource {
        private TimeZone before;

        @Override
        protected void before() {
            before = TimeZone.getDefault();
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Bucharest"));
        }

        @Override
        protected void after() {
            TimeZone.setDefault(before);
        }
    }

    /** The app starts with no filters set, logs the user in (0: none) and opens the cinema tab. */
    static AppDriver openCinema(int userId) throws Exception {
        AppState.filterType = AppState.filterGenre = AppState.filterDay = AppState.filterHours = AppState.filterSummary = null;
        AppDriver app = AppDriver.start();
        app.tap(app.current().getString(R.string.q_no));
        login(userId == 0 ? null : user(userId));
        app.tap("tab_button_cinema");
        assertTrue(app.screen(), app.waitForText("Paddington in Peru"));
        return app;
    }

    /** Opens the movie's details and the show of the session: its day tile, then its hour chip. */
    static AppDriver openShow(AppDriver app, String title, String sessionId) throws Exception {
        app.tap(title);
        assertTrue(app.screen(), app.waitForText("@Sala"));
        return show(app, sessionId);
    }

    static AppDriver show(AppDriver app, String sessionId) {
        ShowTime show = null;
        for (ShowTime candidate : AppState.currentMovie.schedule) {
            show = candidate.sessionId.equals(sessionId) ? candidate : show;
        }
        assertNotNull(sessionId, show);
        return app.tap(DateUtils.formatDayMonth(show.date)).tap(DateUtils.formatHourMinute(show.date));
    }

    /** From a show's action dialog: reserve (or buy) and wait for the ticket types. */
    static AppDriver startBooking(AppDriver app, String action) {
        app.tap(action);
        assertTrue(app.screen(), app.waitUntil(10, () -> app.screen().contains("reserveTicketsTotal")
                && AppState.ticketList != null && AppState.ticketList.getTicketCount() > 0));
        return app;
    }

    static String text(AppDriver app, String id) {
        return ((TextView) app.find(id)).getText().toString();
    }

    /** "Choose places": the order's tickets go out and the seat map opens. */
    static AppDriver chooseSeats(AppDriver app) {
        app.tap("reserveChoosePlaces");
        assertTrue(app.screen(), app.waitUntil(10, () -> app.find("reserveSeatsContainer") != null));
        return app;
    }

    /** Another customer's (or the cinema desk's) call to the ticketing API through the backend's envelope. */
    static JSONObject vista(String path, JSONObject data) throws Exception {
        return new JSONObject(AppDriver.http("POST", server().origin() + "/Vista/post",
                new JSONObject().put("data", data).put("url", path).toString(), "application/json"));
    }

    /** The statuses of a row's seats as another customer's seat map shows them (0 free, 1 sold). */
    static String row(String sessionId, String ticketType, int area, int row) throws Exception {
        JSONObject order = new JSONObject().put("CinemaId", "1191").put("SessionId", sessionId).put("UserSessionId", "OTHER")
                .put("TicketTypes", new org.json.JSONArray().put(new JSONObject().put("TicketTypeCode", ticketType).put("Qty", 1)));
        JSONObject answer = vista("/RESTTicketing.svc/order/tickets", order);
        vista("/RESTTicketing.svc/order/cancel", new JSONObject().put("UserSessionId", "OTHER"));
        org.json.JSONArray seats = answer.getJSONObject("SeatLayoutData").getJSONArray("Areas").getJSONObject(area)
                .getJSONArray("Rows").getJSONObject(row).getJSONArray("Seats");
        StringBuilder statuses = new StringBuilder();
        for (int i = 0; i < seats.length(); i++) {
            statuses.append(seats.getJSONObject(i).getInt("Status"));
        }
        return statuses.toString();
    }
}
