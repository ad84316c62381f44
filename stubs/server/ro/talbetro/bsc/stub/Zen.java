package ro.talbetro.bsc.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

/**
 * The stand-in's Zen parking API under api/ and the backend's zen/payments and zen/pay.
 * The API takes the Bearer token that the backend's zen/ call (Home) gave the app user and
 * answers 401 to any other. Lot 18 ("zen_lot") has a price policy and spots; each user has at
 * most one session ("zen_sessions") moving reserved (1) → access (2, maneuvering) → parked
 * (2, isCarParked) → finished, when it moves to "zen_history" with its costs. Times are epoch
 * seconds of this machine's clock; a session's state follows from its stored start times.
 * Dues ("zen_payments") stay unpaid until a test's own call pays them ({@link StubServer#payForTest}).
 */
class Zen {

    interface Call {
        Object call(JSONObject user, JSONObject lot, long now) throws Exception;
    }

    static void register(StubServer s) {
        s.zen.put("users/getcurrentsession", auth(s, (u, lot, now) -> view(s, session(s, u), now)));
        s.zen.put("users/setautoprolongue", req -> auth(s, (u, lot, now) -> {
            JSONObject session = session(s, u);
            if (session != null) {
                session.put("autoProlongue", req.json.optBoolean("AutoProlongueValue"));
            }
            return view(s, session, now);
        }).handle(req));
        s.zen.put("users/getparkinghistory/fromindex/", req -> auth(s, (u, lot, now) -> {
            JSONArray rows = new JSONArray();
            JSONArray history = s.array("zen_history");
            for (int i = history.length() - 1; i >= 0; i--) {
                if (history.getJSONObject(i).optInt("user_id") == u.optInt("user_id")) {
                    rows.put(history.getJSONObject(i));
                }
            }
            JSONArray page = new JSONArray();
            for (int i = Integer.parseInt(req.path); i < rows.length() && page.length() < 20; i++) {
                page.put(rows.get(i));
            }
            return page;
        }).handle(req));
        s.zen.put("parkinglots/active/", spotCall(s, (u, lot, spot, now) -> lot(s, lot, spot)));
        s.zen.put("parkinglots/reserve/", spotCall(s, (u, lot, spot, now) -> {
            if (session(s, u) != null || taken(s, spot)) {
                return StubServer.Res.status(409, "{\"message\":\"The spot is not free\"}");
            }
            JSONObject session = new JSONObject().put("user_id", u.optInt("user_id")).put("status", 1)
                    .put("parkingLotId", lot.optInt("id")).put("parkingSpotId", spot.optInt("id"))
                    .put("reservationStartTime", now).put("parkingStartTime", 0)
                    .put("autoProlongue", false).put("chargedReservationFee", false).put("isCarParked", false);
            s.array("zen_sessions").put(session);
            return current(s, session, now);
        }));
        s.zen.put("parkinglots/access/", spotCall(s, (u, lot, spot, now) -> {
            JSONObject session = session(s, u);
            boolean own = session != null && session.optInt("parkingSpotId") == spot.optInt("id");
            if (session != null && (!own || session.optInt("status") != 1) || !own && taken(s, spot)) {
                return StubServer.Res.status(409, "{\"message\":\"The spot is not free\"}");
            }
            if (session == null) {
                session = new JSONObject().put("user_id", u.optInt("user_id")).put("parkingLotId", lot.optInt("id"))
                        .put("parkingSpotId", spot.optInt("id")).put("reservationStartTime", 0).put("parkingStartTime", 0)
                        .put("autoProlongue", false).put("chargedReservationFee", false).put("isCarParked", false);
                s.array("zen_sessions").put(session);
            }
            session.put("status", 2).put("accessTime", now).put("parkingStartTime", now);
            return current(s, session, now);
        }));
        s.zen.put("parkinglots/occupy/", spotCall(s, (u, lot, spot, now) -> {
            JSONObject session = own(s, u, spot, 2);
            if (session == null) {
                return StubServer.Res.status(409, "{\"message\":\"No access on this spot\"}");
            }
            session.put("isCarParked", true);
            return current(s, session, now);
        }));
        s.zen.put("parkinglots/cancelReservation/", spotCall(s, (u, lot, spot, now) -> end(s, lot, own(s, u, spot, 1), now)));
        s.zen.put("parkinglots/finishParking/", spotCall(s, (u, lot, spot, now) -> end(s, lot, own(s, u, spot, 2), now)));
        s.zen.put("parkinglots/", req -> auth(s, (u, lot, now) ->
                req.path.equals(lot.optString("id")) ? lot(s, lot, null) : null).handle(req));
        s.backend.put("zen/payments", req -> Account.withUser(s, req, user -> payments(s, user)));
        s.backend.put("zen/pay", req -> payPage(s, req));
    }

    interface SpotCall {
        Object call(JSONObject user, JSONObject lot, JSONObject spot, long now) throws Exception;
    }

    /** Calls on ".../{lot}/spot/{spot}": the spot of lot 18 or 404. */
    static StubServer.Handler spotCall(StubServer s, SpotCall call) {
        return req -> auth(s, (u, lot, now) -> {
            String[] parts = req.path.split("/");
            if (parts.length != 3 || !parts[0].equals(lot.optString("id"))) {
                return null;
            }
            JSONObject spot = spot(lot, parts[2]);
            return spot == null ? null : call.call(u, lot, spot, now);
        }).handle(req);
    }

    /** The user whose zen_token the Bearer header carries, or 401; sessions are brought up to now first. */
    static StubServer.Handler auth(StubServer s, Call call) {
        return req -> {
            String header = req.headers.getOrDefault("authorization", "");
            JSONObject user = header.startsWith("Bearer ") ? s.find("users", "zen_token", header.substring(7)) : null;
            if (user == null || header.substring(7).isEmpty()) {
                return StubServer.Res.status(401, "{\"message\":\"Authorization has been denied for this request.\"}");
            }
            long now = System.currentTimeMillis() / 1000;
            JSONObject lot = s.data.getJSONObject("zen_lot");
            advance(s, lot, now);
            return call.call(user, lot, now);
        };
    }

    /**
     * A free reservation ends after the lot's free minutes, unless auto-extend is on: then the
     * reservation price is charged once for the paid minutes. Access that is not parked within
     * two minutes ends too.
     */
    static void advance(StubServer s, JSONObject lot, long now) throws Exception {
        JSONArray sessions = s.array("zen_sessions");
        for (int i = sessions.length() - 1; i >= 0; i--) {
            JSONObject session = sessions.getJSONObject(i);
            long held = now - session.optLong("reservationStartTime");
            long free = lot.optLong("reservationFreeDuration") * 60;
            if (session.optInt("status") == 1) {
                if (held >= free && session.optBoolean("autoProlongue") && !session.optBoolean("chargedReservationFee")) {
                    session.put("chargedReservationFee", true);
                }
                long limit = free + (session.optBoolean("chargedReservationFee") ? lot.optLong("reservationPaidDuration") * 60 : 0);
                if (held >= limit) {
                    end(s, lot, session, session.optLong("reservationStartTime") + limit);
                }
            } else if (session.optInt("status") == 2 && !session.optBoolean("isCarParked")
                    && now - session.optLong("accessTime") > 120) {
                end(s, lot, session, now);
            }
        }
    }

    /** Finishes the session: a history row with the reservation's and the parking's costs. */
    static Object end(StubServer s, JSONObject lot, JSONObject session, long now) throws Exception {
        if (session == null) {
            return StubServer.Res.status(409, "{\"message\":\"No such session on this spot\"}");
        }
        JSONArray sessions = s.array("zen_sessions");
        for (int i = 0; i < sessions.length(); i++) {
            if (sessions.get(i) == session) {
                sessions.remove(i);
                break;
            }
        }
        JSONArray history = s.array("zen_history");
        int id = 1;
        for (int i = 0; i < history.length(); i++) {
            id = Math.max(id, history.getJSONObject(i).optInt("id") + 1);
        }
        long reserved = session.optLong("reservationStartTime");
        long parked = session.optLong("parkingStartTime");
        long reservationEnd = reserved == 0 ? 0 : parked != 0 ? parked : session.has("accessTime") ? session.getLong("accessTime") : now;
        history.put(new JSONObject().put("id", id).put("user_id", session.optInt("user_id"))
                .put("parkingLotId", lot.optInt("id")).put("parkingLotName", lot.optString("name"))
                .put("reservationStartTime", reserved).put("reservationEndTime", reservationEnd)
                .put("reservationCost", session.optBoolean("chargedReservationFee") ? lot.optDouble("reservationPrice") : 0)
                .put("parkingStartTime", parked).put("parkingEndTime", parked == 0 ? 0 : now)
                .put("parkingCost", !session.optBoolean("isCarParked") ? 0 : fee(lot.getJSONObject("parkingPricePolicy"), now - parked))
                .put("parkingVoucherDuration", 0));
        return current(s, null, now);
    }

    /** Every started charge unit is paid at the price per parking unit, never below the minimum. */
    static double fee(JSONObject policy, long seconds) {
        long unit = policy.optLong("chargeTimeUnitInMinutes") * 60;
        long blocks = (seconds + unit - 1) / unit;
        return Math.max(blocks * unit * policy.optDouble("price") / (policy.optLong("parkingTimeUnitInMinutes") * 60),
                policy.optDouble("minimumCharge"));
    }

    static JSONObject session(StubServer s, JSONObject user) {
        return s.find("zen_sessions", "user_id", user.optInt("user_id"));
    }

    /** The user's session on this spot in the given status, or null. */
    static JSONObject own(StubServer s, JSONObject user, JSONObject spot, int status) {
        JSONObject session = session(s, user);
        return session != null && session.optInt("parkingSpotId") == spot.optInt("id")
                && session.optInt("status") == status ? session : null;
    }

    static boolean taken(StubServer s, JSONObject spot) {
        return s.find("zen_sessions", "parkingSpotId", spot.optInt("id")) != null;
    }

    static JSONObject spot(JSONObject lot, String id) {
        JSONArray spots = lot.optJSONArray("spots");
        for (int i = 0; i < spots.length(); i++) {
            if (spots.optJSONObject(i).optString("id").equals(id)) {
                return spots.optJSONObject(i);
            }
        }
        return null;
    }

    /** The session as the app reads it; no session is status 0. allTechOK is the spot's sensor state. */
    static JSONObject view(StubServer s, JSONObject session, long now) throws Exception {
        JSONObject view = session == null ? new JSONObject().put("status", 0).put("parkingSpotId", 0)
                : new JSONObject(session.toString());
        JSONObject spot = spot(s.data.getJSONObject("zen_lot"), view.optString("parkingSpotId"));
        return view.put("serverTime", now).put("allTechOK", spot == null || spot.optBoolean("techOK", true));
    }

    static JSONObject current(StubServer s, JSONObject session, long now) throws Exception {
        return new JSONObject().put("currentSession", view(s, session, now));
    }

    /** The lot with its free spots, or with the one spot asked for (the user's own). */
    static JSONObject lot(StubServer s, JSONObject lot, JSONObject only) throws Exception {
        JSONObject answer = new JSONObject(lot.toString());
        JSONArray spots = new JSONArray();
        JSONArray all = lot.getJSONArray("spots");
        for (int i = 0; i < all.length(); i++) {
            JSONObject spot = all.getJSONObject(i);
            boolean taken = taken(s, spot);
            if (only == null ? !taken : spot == only) {
                spots.put(new JSONObject(spot.toString()).put("status", taken ? 1 : 0));
            }
        }
        return answer.put("spots", spots).put("totalSpots", all.length())
                .put("availableSpots", only == null ? spots.length() : 0);
    }

    /** "error" true means a payment is due (the app's reading); its message names the sum. */
    static Object payments(StubServer s, JSONObject user) throws Exception {
        double due = due(s, user);
        return due == 0 ? StubServer.ok() : new JSONObject().put("error", true)
                .put("message", String.format(Locale.US, "You have %.2f RON to pay for parking.", due))
                .put("button_pay", "Pay now").put("button_not_now", "Not now");
    }

    static double due(StubServer s, JSONObject user) {
        double due = 0;
        JSONArray payments = s.array("zen_payments");
        for (int i = 0; i < payments.length(); i++) {
            JSONObject payment = payments.optJSONObject(i);
            if (payment.optInt("user_id") == user.optInt("user_id") && !payment.optBoolean("paid")) {
                due += payment.optDouble("amount");
            }
        }
        return due;
    }

    /** The payment page: what is due and unpaid, with a card form that takes no money; a test's own call pays the dues. */
    static Object payPage(StubServer s, StubServer.Req req) throws Exception {
        JSONObject user = s.user(req);
        if (user != null && req.paid) {
            JSONArray payments = s.array("zen_payments");
            for (int i = 0; i < payments.length(); i++) {
                if (payments.getJSONObject(i).optInt("user_id") == user.optInt("user_id")) {
                    payments.getJSONObject(i).put("paid", true);
                }
            }
        }
        double due = user == null ? 0 : due(s, user);
        return StubServer.Res.html("<html><body><h1>Parking payment</h1>" + (user == null ? "<p>Please log in first</p>"
                : due == 0 ? "<p>Nothing to pay</p>"
                : String.format(Locale.US, "<p>Amount due: %.2f RON</p><p>Status: unpaid</p>", due)
                + "<form method=\"post\" action=\"" + s.origin() + req.path + "?uuid=" + req.param("uuid")
                + "\"><input name=\"card\"><button>Pay</button></form>") + "</body></html>");
    }
}
