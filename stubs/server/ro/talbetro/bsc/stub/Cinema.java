/*
 * At startup, register turns each "cinema_sessions" entry into a concrete "date" stamp in
 * Bucharest time and copies that stamp into each "cinema_bookings" entry as "booking_date", found
 * by session_id, before mapping backend paths to handlers. Those handlers read and change the same
 * shared JSON arrays in place. The movie list and the movie details both take a movie's sessions
 * from today on through shows. book creates a booking as pending, payPage adds its "payment" entry
 * once a paid request reaches it, and only then may book set "paid"; cancel refuses a paid
 * booking. benefit subtracts the benefit seats of this month's bookings that are not canceled.
 */
package ro.talbetro.bsc.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * The stand-in's cinema: the backend's movie list, filters, movie details, member benefit and
 * bookings (get_movies2 ... cancel_movie_booking2), the card payment page of a purchase and the
 * barcode images; the ticketing API behind Vista/get|post is in {@link CinemaVista}. Show times
 * are in Europe/Bucharest and fixed at start from "cinema_sessions": "day" + "time" (days from
 * today) or "in_minutes" from now, so today always has shows.
 */
class Cinema {

    static final ZoneId BUCHAREST = ZoneId.of("Europe/Bucharest");
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);

    static void register(StubServer s) throws Exception {
        LocalDateTime now = LocalDateTime.now(BUCHAREST);
        JSONArray sessions = s.array("cinema_sessions");
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject session = sessions.getJSONObject(i);
            LocalDateTime start = session.has("in_minutes")
                    ? now.plusMinutes(session.getInt("in_minutes")).truncatedTo(ChronoUnit.MINUTES)
                    : LocalDate.now(BUCHAREST).plusDays(session.getInt("day")).atTime(LocalTime.parse(session.getString("time")));
            // minutes ending in 2 or 7, so a show from now never meets a fixed time of the same day
            start = session.has("in_minutes") ? start.plusMinutes((7 - start.getMinute() % 5) % 5) : start;
            session.put("date", STAMP.format(start));
        }
        JSONArray bookings = s.array("cinema_bookings");
        for (int i = 0; i < bookings.length(); i++) {
            JSONObject booking = bookings.getJSONObject(i);
            booking.put("booking_date", s.find("cinema_sessions", "session_id", booking.getString("session_id")).getString("date"));
        }
        s.backend.put("get_movies2", req -> movies(s, req));
        s.backend.put("get_movies_filters2", req -> filters(s));
        s.backend.put("get_movie2", req -> movie(s, req));
        s.backend.put("get_benefit_seats2", req -> Account.withUser(s, req, user -> benefit(s, user)));
        s.backend.put("book_movie2", req -> Account.withUser(s, req, user -> book(s, req, user)));
        s.backend.put("get_movie_bookings2", req -> Account.withUser(s, req, user -> bookings(s, user)));
        s.backend.put("get_movie_booking2", req -> Account.withUser(s, req, user -> booking(s, req, user)));
        s.backend.put("cancel_movie_booking2", req -> Account.withUser(s, req, user -> cancel(s, req, user)));
        s.backend.put("payment/cinema/*", req -> payPage(s, req));
        s.backend.put("payment/response", req -> Scans.page("Payment complete", "You can return to the app."));
        s.backend.put("cinema/barcode/*", req -> barcode(Scans.last(req.path).replace(".png", "")));
        CinemaVista.register(s);
    }

    static String today() {
        return LocalDate.now(BUCHAREST).toString();
    }

    /** The movie's shows from today on, in time order. */
    static JSONArray shows(StubServer s, int movieId) {
        java.util.List<JSONObject> shows = new java.util.ArrayList<>();
        JSONArray sessions = s.array("cinema_sessions");
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject session = sessions.optJSONObject(i);
            if (session.optInt("movie_id") == movieId && session.optString("date").compareTo(today()) >= 0) {
                shows.add(session);
            }
        }
        shows.sort((a, b) -> a.optString("date").compareTo(b.optString("date")));
        return new JSONArray(shows);
    }

    /** Movies with a show matching every filter given (type, genre, day, hours key as a date prefix). */
    static Object movies(StubServer s, StubServer.Req req) throws Exception {
        JSONArray items = new JSONArray();
        JSONArray movies = s.array("cinema_movies");
        for (int i = 0; i < movies.length(); i++) {
            JSONObject movie = movies.getJSONObject(i);
            if (!req.param("type", movie.optString("type")).equals(movie.optString("type"))
                    || !req.param("genre", movie.optString("genre")).equals(movie.optString("genre"))) {
                continue;
            }
            JSONArray schedule = new JSONArray();
            JSONArray shows = shows(s, movie.getInt("id"));
            for (int j = 0; j < shows.length(); j++) {
                String date = shows.getJSONObject(j).getString("date");
                if (date.startsWith(req.param("day", "")) && date.startsWith(req.param("hours", ""))) {
                    schedule.put(new JSONObject().put("date", date));
                }
            }
            if (schedule.length() > 0) {
                items.put(new JSONObject().put("id", String.valueOf(movie.getInt("id"))).put("vista_id", movie.optString("vista_id"))
                        .put("title", movie.optString("title")).put("subtitle", movie.optString("subtitle"))
                        .put("thumb", movie.optString("thumb")).put("tags", movie.optJSONArray("tags")).put("schedule", schedule));
            }
        }
        return items.length() == 0 ? StubServer.error("items", "No movies or shows match your filters")
                : Home.items(items);
    }

    /** Types, genres by type, the next three days and today's hour ranges; "default" means no filter. */
    static Object filters(StubServer s) throws Exception {
        JSONArray days = new JSONArray().put(new JSONObject().put("key", "default").put("label", "Any day"));
        for (int d = 0; d < 3; d++) {
            LocalDate day = LocalDate.now(BUCHAREST).plusDays(d);
            days.put(new JSONObject().put("key", day.toString()).put("label", d == 0 ? "Today" : d == 1 ? "Tomorrow"
                    : day.getDayOfWeek().getDisplayName(java.time.format.TextStyle.FULL, Locale.US)));
        }
        JSONArray hours = new JSONArray().put(new JSONObject().put("key", "default").put("label", "Any hour"));
        JSONArray ranges = s.array("cinema_hours");
        for (int i = 0; i < ranges.length(); i++) {
            JSONObject range = ranges.getJSONObject(i);
            hours.put(new JSONObject().put("key", today() + range.getString("key")).put("label", "Today " + range.getString("label")));
        }
        JSONObject genres = s.data.getJSONObject("cinema_genres");
        return StubServer.ok().put("type", s.array("cinema_types")).put("genre", new JSONArray().put(genres))
                .put("day", days).put("hours", hours);
    }

    static Object movie(StubServer s, StubServer.Req req) throws Exception {
        JSONObject movie = s.find("cinema_movies", "id", req.param("id", ""));
        if (movie == null) {
            return StubServer.error("id", "This movie is no longer showing");
        }
        JSONArray schedule = new JSONArray();
        JSONArray shows = shows(s, movie.getInt("id"));
        for (int i = 0; i < shows.length(); i++) {
            JSONObject show = shows.getJSONObject(i);
            JSONObject screen = s.find("cinema_screens", "number", show.getInt("screen"));
            LocalDateTime date = LocalDateTime.parse(show.getString("date"), STAMP);
            schedule.put(new JSONObject().put("id", show.getInt("id")).put("session_id", show.getString("session_id"))
                    .put("date", show.getString("date")).put("day_of_week", date.getDayOfWeek().getValue())
                    .put("seats_available", CinemaVista.freeSeats(s, show, null, null))
                    .put("screen_number", screen.getInt("number")).put("screen_name", screen.getString("name")));
        }
        JSONObject people = new JSONObject().put("director", movie.optString("director")).put("actors", movie.optJSONArray("actors"));
        JSONObject item = new JSONObject(movie, new String[]{"id", "vista_id", "title", "subtitle", "thumb", "description",
                "description_short", "booking_closing_time"})
                .put("options", new JSONObject().put("trailer", movie.optString("trailer")).put("people", people))
                .put("schedule", schedule);
        return StubServer.ok().put("item", item);
    }

    /** The user's level benefit; "seats" is what is left after the benefit seats of live bookings this month. */
    static Object benefit(StubServer s, JSONObject user) throws Exception {
        int level = Math.max(1, user.optInt("current_level", 1));
        JSONObject benefit = s.find("cinema_benefits", "level", level);
        int used = 0;
        JSONArray bookings = s.array("cinema_bookings");
        for (int i = 0; i < bookings.length(); i++) {
            JSONObject booking = bookings.getJSONObject(i);
            if (booking.optInt("user_id") == user.optInt("user_id") && !"canceled".equals(booking.optString("status"))
                    && booking.optString("created").startsWith(today().substring(0, 7))) {
                used += booking.optInt("benefit_seats");
            }
        }
        return StubServer.ok().put("user_level", level).put("seats", Math.max(0, benefit.optInt("seats") - used))
                .put("dolby_discount", benefit.optDouble("dolby_discount")).put("premium_discount", benefit.optDouble("premium_discount"));
    }

    static final String[] BOOKING_FIELDS = {"total_price", "benefit_seats", "ge_card_number", "movie_id", "booking_number",
            "barcode", "booking_id", "benefit_discount", "booking_date", "client_id", "session_id", "email",
            "vista_transaction_number", "tickets"};

    /**
     * Without "id" a new booking of the user (pending, with its card payment page); with "id" the
     * booking gets the ticketing numbers: "to_be_paid" for a reservation, else it must be paid.
     */
    static Object book(StubServer s, StubServer.Req req, JSONObject user) throws Exception {
        JSONArray bookings = s.array("cinema_bookings");
        JSONObject booking;
        if (req.param("id", "0").equals("0")) {
            if (s.find("cinema_sessions", "session_id", req.param("session_id", "")) == null) {
                return StubServer.error("session_id", "Unknown show");
            }
            booking = new JSONObject().put("id", bookings.length() + 1).put("user_id", user.optInt("user_id"))
                    .put("status", "pending").put("created", LocalDateTime.now(BUCHAREST).format(STAMP));
            bookings.put(booking);
        } else {
            booking = s.find("cinema_bookings", "id", req.param("id"));
            if (booking == null || booking.optInt("user_id") != user.optInt("user_id")) {
                return StubServer.error("id", "Unknown booking");
            }
            String status = req.param("status", "paid");
            if (status.equals("paid") && !booking.has("payment")) {
                return StubServer.error("payment", "The payment for this booking was not received");
            }
            booking.put("status", status);
        }
        for (String field : BOOKING_FIELDS) {
            if (req.json.has(field)) {
                booking.put(field, req.json.get(field));
            }
        }
        return StubServer.ok().put("data", new JSONObject().put("booking_id", booking.getInt("id"))
                .put("status", booking.getString("status")).put("payment_url", "{base}payment/cinema/" + booking.getInt("id")));
    }

    static JSONObject summary(StubServer s, JSONObject booking) throws Exception {
        JSONObject movie = s.find("cinema_movies", "id", booking.optString("movie_id"));
        JSONObject show = s.find("cinema_sessions", "session_id", booking.optString("session_id"));
        JSONObject screen = s.find("cinema_screens", "number", show.optInt("screen"));
        LocalDateTime date = LocalDateTime.parse(booking.optString("booking_date"), STAMP);
        JSONArray tickets = booking.optJSONArray("tickets");
        return new JSONObject().put("id", String.valueOf(booking.getInt("id"))).put("title", movie.optString("title"))
                .put("subtitle", movie.optString("subtitle")).put("thumb", movie.optString("thumb"))
                .put("tags", new JSONArray().put(screen.optString("name")).put((tickets == null ? 0 : tickets.length()) + " tickets"))
                .put("options", new JSONObject().put("booking_date", booking.optString("booking_date"))
                        .put("booking_datef", date.format(DateTimeFormatter.ofPattern("EEE dd.MM HH:mm", Locale.US)))
                        .put("status", booking.optString("status")).put("canceled", "canceled".equals(booking.optString("status"))));
    }

    static Object bookings(StubServer s, JSONObject user) throws Exception {
        JSONArray items = new JSONArray();
        JSONArray bookings = s.array("cinema_bookings");
        for (int i = 0; i < bookings.length(); i++) {
            JSONObject booking = bookings.getJSONObject(i);
            if (booking.optInt("user_id") == user.optInt("user_id")) {
                items.put(summary(s, booking));
            }
        }
        return Home.items(items);
    }

    static JSONObject own(StubServer s, StubServer.Req req, JSONObject user) {
        JSONObject booking = s.find("cinema_bookings", "id", req.param("id", ""));
        return booking == null || booking.optInt("user_id") != user.optInt("user_id") ? null : booking;
    }

    static Object booking(StubServer s, StubServer.Req req, JSONObject user) throws Exception {
        JSONObject booking = own(s, req, user);
        if (booking == null) {
            return StubServer.error("id", "Unknown booking");
        }
        JSONObject item = summary(s, booking);
        item.getJSONObject("options").put("booking_number", booking.optString("booking_number"))
                .put("booking_id", booking.optString("booking_id")).put("total_price", booking.optDouble("total_price", 0))
                .put("barcode", booking.optString("barcode")).put("barcode_url", "{base}cinema/barcode/" + booking.optString("barcode") + ".png")
                .put("paid", "paid".equals(booking.optString("status"))).put("tickets", booking.optJSONArray("tickets"));
        return StubServer.ok().put("item", item);
    }

    /** Cancels an unpaid booking; its seats are freed by the ticketing API's booking/cancel. */
    static Object cancel(StubServer s, StubServer.Req req, JSONObject user) throws Exception {
        JSONObject booking = own(s, req, user);
        if (booking == null) {
            return StubServer.error("id", "Unknown booking");
        }
        if ("paid".equals(booking.optString("status"))) {
            return StubServer.error("id", "A paid booking can not be cancelled");
        }
        booking.put("status", "canceled");
        return StubServer.ok().put("message", "Your booking was cancelled");
    }

    /**
     * The card payment page of a booking: unpaid it shows its form, and a posted card is not
     * charged (the stand-in takes no money); once a test's own call paid it
     * ({@link StubServer#payForTest}), it sends the browser to {base}payment/response.
     */
    static Object payPage(StubServer s, StubServer.Req req) throws Exception {
        JSONObject booking = s.find("cinema_bookings", "id", Scans.last(req.path));
        if (booking == null) {
            return null;
        }
        if (req.paid && !booking.has("payment")) {
            booking.put("payment", new JSONObject().put("amount", booking.optString("total_price")));
        }
        if (booking.has("payment")) {
            String back = s.origin() + "/payment/response?booking=" + booking.getInt("id") + "&status=paid";
            return StubServer.Res.html("<html><head><meta http-equiv=\"refresh\" content=\"0;url=" + back + "\"></head>"
                    + "<body>Paid. <a href=\"" + back + "\">Continue</a></body></html>");
        }
        String error = "POST".equals(req.method) ? "<p>The card was not charged.</p>" : "";
        return Scans.page("Card payment", "Booking " + booking.getInt("id") + ": " + booking.optString("total_price") + " lei to pay"
                + error + "<form method=\"post\"><input name=\"card\"><input name=\"expiry\" placeholder=\"MM/YY\"><button>Pay</button></form>");
    }

    /** A PNG of the code: per digit a wide or narrow black bar and a gap, from its bits. */
    static Object barcode(String code) throws Exception {
        BufferedImage image = new BufferedImage(8 + code.length() * 16, 40, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), 40);
        g.setColor(java.awt.Color.BLACK);
        int x = 4;
        for (char c : code.toCharArray()) {
            for (int bit = 0; bit < 4; bit++) {
                int width = (c >> bit & 1) == 1 ? 3 : 1;
                g.fillRect(x, 2, width, 36);
                x += width + 1;
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new StubServer.Res(200, "image/png", png.toByteArray());
    }
}
