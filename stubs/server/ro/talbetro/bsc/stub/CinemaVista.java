package ro.talbetro.bsc.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's cinema ticketing API (reached through the backend's Vista/get|post envelope):
 * ticket types per session, seat maps built from the screen's rows ("C" chair, "L"/"M"/"R" sofa
 * pieces, "." no seat) with real availability, orders held per UserSessionId for five minutes
 * from their last stamp, payment into bookings (1 reserved, 0 paid) whose seats are sold, booking
 * cancellation that frees them, and the loyalty card lookup. Seats are named by row letter and
 * number ("B5"); a session's "sold" and "blocked" seats come from the seed.
 */
public class CinemaVista {

    static final long HOLD_MILLIS = 5 * 60 * 1000;
    static final String CINEMA = "1191";

    static void register(StubServer s) {
        s.vista.put("/RESTData.svc/cinemas/*", req -> ticketTypes(s, req));
        s.vista.put("/RESTTicketing.svc/order/tickets", req -> orderTickets(s, req));
        s.vista.put("/RESTTicketing.svc/order/seats", req -> orderSeats(s, req));
        s.vista.put("/RESTTicketing.svc/order/payment", req -> payment(s, req));
        s.vista.put("/RESTTicketing.svc/order/continue", req -> touch(s, req));
        s.vista.put("/RESTTicketing.svc/order/cancel", req -> {
            release(s, req.param("UserSessionId", ""));
            return result(0);
        });
        s.vista.put("/RESTBooking.svc/booking/cancel", req -> cancelBooking(s, req));
        s.vista.put("/RESTLoyalty.svc/Id", req -> {
            JSONObject card = s.find("cinema_loyalty_cards", "card", req.param("MemberCardNumber", "").trim());
            return card == null ? result(5).put("ErrorDescription", "Unknown card") : result(0).put("MemberId", card.getString("member_id"));
        });
    }

    static JSONObject result(int code) throws Exception {
        return new JSONObject().put("Result", code);
    }

    // ---------------------------------------------------------------- seats

    static JSONObject screen(StubServer s, JSONObject show) {
        return s.find("cinema_screens", "number", show.optInt("screen"));
    }

    /** Every seat of the show: {area, category, row, col, type, label "B5", rowName, number}. */
    public static List<JSONObject> seats(StubServer s, JSONObject show) throws Exception {
        List<JSONObject> seats = new ArrayList<>();
        JSONArray areas = screen(s, show).getJSONArray("areas");
        char rowName = 'A';
        for (int a = 0; a < areas.length(); a++) {
            JSONObject area = areas.getJSONObject(a);
            JSONArray rows = area.getJSONArray("rows");
            for (int r = 0; r < rows.length(); r++, rowName++) {
                String row = rows.getString(r);
                for (int c = 0, number = 0; c < row.length(); c++) {
                    int type = "CLMR".indexOf(row.charAt(c));
                    if (type >= 0) {
                        number++;
                        seats.add(new JSONObject().put("area", area.getInt("number")).put("category", area.getString("category"))
                                .put("row", r).put("col", c).put("type", type).put("rowName", String.valueOf(rowName))
                                .put("number", number).put("label", rowName + "" + number));
                    }
                }
            }
        }
        return seats;
    }

    static boolean same(JSONObject a, JSONObject b) {
        return a.optInt("area") == b.optInt("area") && a.optInt("row") == b.optInt("row") && a.optInt("col") == b.optInt("col");
    }

    static boolean contains(JSONArray list, JSONObject seat) {
        for (int i = 0; list != null && i < list.length(); i++) {
            Object item = list.opt(i);
            if (item instanceof String ? item.equals(seat.optString("label")) : same((JSONObject) item, seat)) {
                return true;
            }
        }
        return false;
    }

    /** 3 blocked, 1 sold or held by another order, 0 free. */
    static int status(StubServer s, JSONObject show, JSONObject seat, String userSessionId) {
        if (contains(show.optJSONArray("blocked"), seat)) {
            return 3;
        }
        if (contains(show.optJSONArray("sold"), seat)) {
            return 1;
        }
        JSONArray bookings = s.array("vista_bookings");
        for (int i = 0; i < bookings.length(); i++) {
            JSONObject booking = bookings.optJSONObject(i);
            if (booking.optString("session_id").equals(show.optString("session_id"))
                    && !booking.optBoolean("canceled") && contains(booking.optJSONArray("seats"), seat)) {
                return 1;
            }
        }
        JSONArray orders = s.array("vista_orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.optJSONObject(i);
            if (order.optString("session_id").equals(show.optString("session_id"))
                    && !order.optString("user_session_id").equals(userSessionId) && contains(order.optJSONArray("seats"), seat)) {
                return 1;
            }
        }
        return 0;
    }

    static int freeSeats(StubServer s, JSONObject show, String category, String userSessionId) throws Exception {
        purge(s);
        int free = 0;
        for (JSONObject seat : seats(s, show)) {
            if ((category == null || category.equals(seat.getString("category"))) && status(s, show, seat, userSessionId) == 0) {
                free++;
            }
        }
        return free;
    }

    static JSONObject layout(StubServer s, JSONObject show, String userSessionId) throws Exception {
        JSONArray areas = new JSONArray();
        JSONArray seeds = screen(s, show).getJSONArray("areas");
        List<JSONObject> seats = seats(s, show);
        for (int a = 0; a < seeds.length(); a++) {
            JSONObject seed = seeds.getJSONObject(a);
            JSONArray rows = new JSONArray();
            int columns = 0;
            for (int r = 0; r < seed.getJSONArray("rows").length(); r++) {
                JSONArray rowSeats = new JSONArray();
                String name = "";
                for (JSONObject seat : seats) {
                    if (seat.getInt("area") == seed.getInt("number") && seat.getInt("row") == r) {
                        name = seat.getString("rowName");
                        rowSeats.put(new JSONObject().put("Id", String.valueOf(seat.getInt("number")))
                                .put("Position", new JSONObject().put("AreaNumber", seed.getInt("number")).put("RowIndex", r).put("ColumnIndex", seat.getInt("col")))
                                .put("SeatStyle", seat.getInt("type")).put("Status", status(s, show, seat, userSessionId)));
                    }
                }
                columns = Math.max(columns, seed.getJSONArray("rows").getString(r).length());
                rows.put(new JSONObject().put("PhysicalName", name).put("Seats", rowSeats));
            }
            areas.put(new JSONObject().put("Number", seed.getInt("number")).put("AreaCategoryCode", seed.getString("category"))
                    .put("Top", seed.getDouble("top")).put("Left", seed.getDouble("left")).put("Width", seed.getDouble("width"))
                    .put("Height", seed.getDouble("height")).put("ColumnCount", columns).put("RowCount", rows.length())
                    .put("WideSpacing", seed.optBoolean("wide")).put("Rows", rows));
        }
        return new JSONObject().put("Areas", areas);
    }

    // ---------------------------------------------------------------- orders

    /** Drops the orders whose five minutes ran out; their seats are free again. */
    static void purge(StubServer s) {
        JSONArray orders = s.array("vista_orders");
        for (int i = orders.length() - 1; i >= 0; i--) {
            if (orders.optJSONObject(i).optLong("held_at") + HOLD_MILLIS < System.currentTimeMillis()) {
                orders.remove(i);
            }
        }
    }

    static JSONObject order(StubServer s, String userSessionId) {
        purge(s);
        return userSessionId.isEmpty() ? null : s.find("vista_orders", "user_session_id", userSessionId);
    }

    static void release(StubServer s, String userSessionId) {
        JSONArray orders = s.array("vista_orders");
        for (int i = orders.length() - 1; i >= 0; i--) {
            if (orders.optJSONObject(i).optString("user_session_id").equals(userSessionId)) {
                orders.remove(i);
            }
        }
    }

    static JSONObject ticketType(StubServer s, JSONObject show, String code) throws Exception {
        JSONArray types = screen(s, show).getJSONArray("tickets");
        for (int i = 0; i < types.length(); i++) {
            if (types.getJSONObject(i).getString("TicketTypeCode").equals(code)) {
                return types.getJSONObject(i);
            }
        }
        return null;
    }

    /** Seats one ticket of the type takes: the package's persons, else 1. */
    static int persons(JSONObject type) {
        JSONObject content = type.optJSONObject("PackageContent");
        JSONArray tickets = content == null ? null : content.optJSONArray("Tickets");
        int persons = 0;
        for (int i = 0; tickets != null && i < tickets.length(); i++) {
            persons += tickets.optJSONObject(i).optInt("Quantity");
        }
        return Math.max(1, persons);
    }

    static Object ticketTypes(StubServer s, StubServer.Req req) throws Exception {
        String[] parts = req.path.split("/");
        JSONObject show = parts.length > 5 && parts[3].equals(CINEMA) ? s.find("cinema_sessions", "session_id", parts[5]) : null;
        return show == null ? result(1).put("Tickets", new JSONArray())
                : new JSONObject().put("ResponseCode", 0).put("Tickets", screen(s, show).getJSONArray("tickets"));
    }

    /**
     * A new order for the user session (replacing its earlier one): the ticket types and counts;
     * "Not enough seats" (Result 3) when a category has fewer free seats than its tickets need.
     * TicketRemovals without TicketTypes drops the order and its seats.
     */
    static Object orderTickets(StubServer s, StubServer.Req req) throws Exception {
        String userSessionId = req.param("UserSessionId", "");
        release(s, userSessionId);
        if (req.json.has("TicketRemovals") && !req.json.has("TicketTypes")) {
            return result(0);
        }
        JSONObject show = s.find("cinema_sessions", "session_id", req.param("SessionId", ""));
        if (!CINEMA.equals(req.param("CinemaId")) || show == null || userSessionId.isEmpty()) {
            return result(1).put("ErrorDescription", "Unknown session");
        }
        if (LocalDateTime.parse(show.getString("date"), Cinema.STAMP).isBefore(LocalDateTime.now(Cinema.BUCHAREST))) {
            return result(2).put("ErrorDescription", "The session is no longer on sale");
        }
        JSONArray types = req.json.optJSONArray("TicketTypes");
        JSONArray tickets = new JSONArray();
        Map<String, Integer> needed = new LinkedHashMap<>();
        for (int i = 0; types != null && i < types.length(); i++) {
            JSONObject type = ticketType(s, show, types.getJSONObject(i).optString("TicketTypeCode"));
            int qty = types.getJSONObject(i).optInt("Qty");
            if (type == null || qty < 1) {
                return result(1).put("ErrorDescription", "Unknown ticket type");
            }
            needed.merge(type.getString("AreaCategoryCode"), qty * persons(type), Integer::sum);
            tickets.put(new JSONObject().put("code", type.getString("TicketTypeCode")).put("qty", qty));
        }
        for (Map.Entry<String, Integer> category : needed.entrySet()) {
            if (freeSeats(s, show, category.getKey(), userSessionId) < category.getValue()) {
                return result(3).put("ErrorDescription", "Not enough seats");
            }
        }
        if (needed.isEmpty()) {
            return result(1).put("ErrorDescription", "No tickets");
        }
        JSONObject order = new JSONObject().put("user_session_id", userSessionId).put("session_id", show.getString("session_id"))
                .put("tickets", tickets).put("seats", new JSONArray()).put("held_at", System.currentTimeMillis());
        s.array("vista_orders").put(order);
        return result(0).put("Order", orderJson(s, show, order)).put("SeatLayoutData", layout(s, show, userSessionId));
    }

    /** The order's total and, once seats are chosen, one ticket per seat, in ticket order by category. */
    static JSONObject orderJson(StubServer s, JSONObject show, JSONObject order) throws Exception {
        int total = 0;
        JSONArray tickets = new JSONArray();
        List<JSONObject> seats = new ArrayList<>();
        for (int i = 0; i < order.getJSONArray("seats").length(); i++) {
            seats.add(order.getJSONArray("seats").getJSONObject(i));
        }
        JSONArray ordered = order.getJSONArray("tickets");
        for (int i = 0; i < ordered.length(); i++) {
            JSONObject type = ticketType(s, show, ordered.getJSONObject(i).getString("code"));
            int qty = ordered.getJSONObject(i).getInt("qty"), persons = persons(type), price = type.getInt("PriceInCents");
            total += qty * price;
            for (int n = 0; n < qty * persons; n++) {
                JSONObject seat = null;
                for (JSONObject candidate : seats) {
                    if (candidate.getString("category").equals(type.getString("AreaCategoryCode"))) {
                        seat = candidate;
                        break;
                    }
                }
                if (seat == null) {
                    break;
                }
                seats.remove(seat);
                tickets.put(new JSONObject().put("SeatData", "Rând " + seat.getString("rowName") + ", Loc " + seat.getInt("number"))
                        .put("Description", type.getString("Description")).put("AltDescription", type.getString("DescriptionAlt"))
                        .put("SeatNumber", String.valueOf(seat.getInt("number"))).put("SeatRowId", seat.getString("rowName"))
                        .put("PriceCents", price / persons + (n % persons == 0 ? price % persons : 0)));
            }
        }
        return new JSONObject().put("UserSessionId", order.getString("user_session_id")).put("TotalValueCents", total)
                .put("Sessions", new JSONArray().put(new JSONObject().put("SessionId", Integer.parseInt(show.getString("session_id")))
                        .put("Tickets", tickets)));
    }

    /** Holds the chosen seats: each must be free (else Result 8) and each category filled exactly. */
    static Object orderSeats(StubServer s, StubServer.Req req) throws Exception {
        JSONObject order = order(s, req.param("UserSessionId", ""));
        if (order == null || !order.getString("session_id").equals(req.param("SessionId", ""))) {
            return result(1).put("ErrorDescription", "No order for this session");
        }
        JSONObject show = s.find("cinema_sessions", "session_id", order.getString("session_id"));
        List<JSONObject> all = seats(s, show);
        JSONArray chosen = new JSONArray();
        Map<String, Integer> counts = new LinkedHashMap<>();
        JSONArray selected = req.json.optJSONArray("SelectedSeats");
        for (int i = 0; selected != null && i < selected.length(); i++) {
            JSONObject pick = selected.getJSONObject(i);
            JSONObject seat = null;
            for (JSONObject candidate : all) {
                if (candidate.getInt("area") == pick.optInt("AreaNumber") && candidate.getInt("row") == pick.optInt("RowIndex")
                        && candidate.getInt("col") == pick.optInt("ColumnIndex")
                        && candidate.getString("category").equals(pick.optString("AreaCategoryCode"))) {
                    seat = candidate;
                }
            }
            if (seat == null || contains(chosen, seat)) {
                return result(1).put("ErrorDescription", "Unknown seat");
            }
            if (status(s, show, seat, order.getString("user_session_id")) != 0) {
                return result(8).put("ErrorDescription", "Seat " + seat.getString("label") + " is already sold");
            }
            chosen.put(seat);
            counts.merge(seat.getString("category"), 1, Integer::sum);
        }
        Map<String, Integer> needed = new LinkedHashMap<>();
        JSONArray tickets = order.getJSONArray("tickets");
        for (int i = 0; i < tickets.length(); i++) {
            JSONObject type = ticketType(s, show, tickets.getJSONObject(i).getString("code"));
            needed.merge(type.getString("AreaCategoryCode"), tickets.getJSONObject(i).getInt("qty") * persons(type), Integer::sum);
        }
        if (!counts.equals(needed)) {
            return result(1).put("ErrorDescription", "The seats do not match the tickets");
        }
        order.put("seats", chosen).put("held_at", System.currentTimeMillis());
        return result(0).put("Order", orderJson(s, show, order));
    }

    static Object touch(StubServer s, StubServer.Req req) throws Exception {
        JSONObject order = order(s, req.param("UserSessionId", ""));
        if (order == null) {
            return result(1).put("ErrorDescription", "The order expired");
        }
        order.put("held_at", System.currentTimeMillis());
        return result(0);
    }

    /**
     * Completes the order with seats: the payment must be its total; BookingMode 1 reserves the
     * seats (paid at the cinema), 0 sells them paid. The print stream carries the barcode.
     */
    static Object payment(StubServer s, StubServer.Req req) throws Exception {
        JSONObject order = order(s, req.param("UserSessionId", ""));
        if (order == null || order.getJSONArray("seats").length() == 0) {
            return result(1).put("ErrorDescription", "The order expired");
        }
        JSONObject show = s.find("cinema_sessions", "session_id", order.getString("session_id"));
        JSONObject json = orderJson(s, show, order);
        JSONObject info = req.json.optJSONObject("PaymentInfo");
        if (info == null || info.optInt("PaymentValueCents", -1) != json.getInt("TotalValueCents")) {
            return result(1).put("ErrorDescription", "The payment does not match the order total");
        }
        JSONArray bookings = s.array("vista_bookings");
        int n = bookings.length() + 1;
        String number = String.valueOf(230000 + n);
        JSONObject booking = new JSONObject().put("booking_number", number).put("booking_id", String.format("WB%05d", n))
                .put("trans_number", String.valueOf(900000 + n)).put("barcode", CINEMA + number + req.param("BookingMode", "0"))
                .put("session_id", show.getString("session_id")).put("seats", order.getJSONArray("seats"))
                .put("mode", req.json.optInt("BookingMode")).put("total_cents", json.getInt("TotalValueCents"))
                .put("email", req.param("CustomerEmail", "")).put("member_id", req.param("OptionalMemberId", ""));
        bookings.put(booking);
        release(s, order.getString("user_session_id"));
        StringBuilder print = new StringBuilder("CINEMA " + CINEMA + " BOOKING " + number + "~bcdBooking=" + booking.getString("barcode") + "~");
        JSONArray tickets = json.getJSONArray("Sessions").getJSONObject(0).getJSONArray("Tickets");
        for (int i = 0; i < tickets.length(); i++) {
            print.append(tickets.getJSONObject(i).getString("SeatData")).append('~');
        }
        return result(0).put("VistaBookingNumber", number).put("VistaBookingId", booking.getString("booking_id"))
                .put("VistaTransNumber", booking.getString("trans_number")).put("PrintStream", print.toString());
    }

    /** Cancels a reservation by its number and frees its seats; paid bookings are refunded at the cinema only. */
    static Object cancelBooking(StubServer s, StubServer.Req req) throws Exception {
        JSONObject booking = s.find("vista_bookings", "booking_number", req.param("BookingNumber", ""));
        if (booking == null || !CINEMA.equals(req.param("CinemaId"))) {
            return result(1).put("ErrorDescription", "Unknown booking");
        }
        if (booking.getInt("mode") == 0) {
            return result(2).put("ErrorDescription", "Paid bookings are refunded at the cinema");
        }
        booking.put("canceled", true);
        return result(0);
    }
}
