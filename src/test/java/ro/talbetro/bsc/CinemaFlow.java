package ro.talbetro.bsc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.booking.Seat;
import app.booking.SeatArea;
import app.cinema.ShowTime;
import app.core.Preferences;
import app.state.AppState;
import app.util.DateUtils;
import ro.talbetro.bsc.run.AppDriver;
import ro.talbetro.bsc.stub.StubServer;

/**
 * The cinema tests' base: a device in Bucharest with a tall screen, and the steps the tests
 * share: the device's taps on ticket rows, seats, spinners and the payment page.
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

    /** Taps the + (or, with a negative count, the -) of the ticket row named so. */
    static AppDriver tickets(AppDriver app, String name, int count) {
        View label = app.find(name);
        assertNotNull(app.screen(), label);
        ViewGroup buttons = (ViewGroup) ((ViewGroup) label.getParent().getParent()).getChildAt(1);
        for (int i = 0; i < Math.abs(count); i++) {
            buttons.getChildAt(count > 0 ? 2 : 0).performClick();
        }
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

    /** A tap on a seat of the map: its view gets the touch first, then the map, as on a device. */
    static AppDriver seat(AppDriver app, int area, int row, int column) {
        int index = 0;
        Seat target = null;
        for (int a = 0; a <= area && target == null; a++) {
            SeatArea seatArea = AppState.order.areas.get(a);
            for (int r = 0; r < seatArea.rows.size() && target == null; r++) {
                for (Seat seat : seatArea.rows.get(r).seats) {
                    if (a == area && r == row && seat.column == column) {
                        target = seat;
                        break;
                    }
                    index++;
                }
            }
        }
        assertNotNull(target);
        View view = ((ViewGroup) app.find("reserveSeatsContainer")).getChildAt(index);
        View container = app.find("reserveSeatsContainerHSV");
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        shadowOf(view).getOnTouchListener().onTouch(view, down);
        shadowOf(container).getOnTouchListener().onTouch(container, down);
        shadowOf(container).getOnTouchListener().onTouch(container, MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        return app.waitFor(0.1);
    }

    /** Picks the spinner entry shown with the text, as a finger on the drop-down does. */
    static AppDriver pick(AppDriver app, String spinnerId, String text) {
        Spinner spinner = (Spinner) app.find(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (text.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                if (spinner.getOnItemSelectedListener() != null) {
                    spinner.getOnItemSelectedListener().onItemSelected(spinner, null, i, i);
                }
                return app.waitFor(0.1);
            }
        }
        throw new AssertionError(text + " not in " + spinnerId);
    }

    /** Another customer's (or the cinema desk's) call to the ticketing API through the backend's envelope. */
    static JSONObject vista(String path, JSONObject data) throws Exception {
        return new JSONObject(http("POST", server().origin() + "/Vista/post",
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

    static String http(String method, String url, String body, String type) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", type);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * The web view as a browser: loads its URL and follows the page's refresh redirects, telling
     * the app's client each page it starts and finishes.
     */
    static void browse(AppDriver app, WebView view, String url) throws Exception {
        WebViewClient client = shadowOf(view).getWebViewClient();
        for (int hop = 0; url != null && hop < 5; hop++) {
            client.onPageStarted(view, url, null);
            String page = http("GET", url, null, null);
            client.onPageFinished(view, url);
            app.waitFor(0.3);
            Matcher refresh = Pattern.compile("http-equiv=\"refresh\" content=\"0;url=([^\"]+)\"").matcher(page);
            url = refresh.find() ? refresh.group(1) : null;
        }
    }
}
