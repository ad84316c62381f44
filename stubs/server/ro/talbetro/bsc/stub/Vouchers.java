package ro.talbetro.bsc.stub;

import org.json.JSONObject;

/**
 * The stand-in's gift cards and card orders. Cards ("gift_cards") keep their number, balance,
 * validity texts and dates, transactions, whether an e-mail is required and the e-mail saved;
 * orders ("gift_card_orders") are recorded and get a page to continue on.
 */
class Vouchers {

    static void register(StubServer s) {
        s.backend.put("e_vouchers/interrogate_card", req -> interrogate(s, req));
        s.backend.put("e_voucher/interrogate/email", req -> saveEmail(s, req));
        s.backend.put("e_voucher/order", req -> order(s, req));
        s.backend.put("gift_card_order/*", req -> orderPage(s, req));
    }

    static JSONObject card(StubServer s, StubServer.Req req) {
        return s.find("gift_cards", "card_number", req.param("card_number", "").trim());
    }

    /** The card's data; an e-mail is asked for only while the card needs one and has none. */
    static Object interrogate(StubServer s, StubServer.Req req) throws Exception {
        JSONObject card = card(s, req);
        if (card == null) {
            return StubServer.error("card_number", "The card " + req.param("card_number", "") + " does not exist");
        }
        JSONObject data = new JSONObject(card.toString());
        data.remove("email");
        data.remove("email_required");
        data.put("email_is_required", card.optBoolean("email_required") && card.optString("email").isEmpty());
        return StubServer.ok().put("data", data);
    }

    static boolean isEmail(String email) {
        return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    static Object saveEmail(StubServer s, StubServer.Req req) throws Exception {
        JSONObject card = card(s, req);
        String email = req.param("email", "").trim();
        if (card == null) {
            return StubServer.error("card_number", "The card " + req.param("card_number", "") + " does not exist");
        }
        if (!isEmail(email)) {
            return StubServer.error("email", "The e-mail " + email + " is not valid");
        }
        card.put("email", email);
        return StubServer.ok();
    }

    /** Records the order; the e-mail counts as confirmed when an account has it. */
    static Object order(StubServer s, StubServer.Req req) throws Exception {
        String first = req.param("first_name", "").trim();
        String last = req.param("last_name", "").trim();
        String email = req.param("email", "").trim();
        if (first.length() < 2 || last.length() < 2) {
            return StubServer.error("name", "Please give your first and last name");
        }
        if (!isEmail(email)) {
            return StubServer.error("email", "The e-mail " + email + " is not valid");
        }
        int id = s.array("gift_card_orders").length() + 1;
        JSONObject user = s.user(req);
        s.array("gift_card_orders").put(new JSONObject().put("order_id", id).put("first_name", first)
                .put("last_name", last).put("email", email).put("user_id", user == null ? 0 : user.optInt("user_id")));
        int confirmed = s.find("users", "email", email) != null ? 1 : 0;
        return StubServer.ok().put("data", new JSONObject().put("order_id", id)
                .put("email_is_confirmed", confirmed).put("continue_url", "{base}gift_card_order/" + id));
    }

    /** The page the continue link opens: the recorded order. */
    static Object orderPage(StubServer s, StubServer.Req req) throws Exception {
        JSONObject order = s.find("gift_card_orders", "order_id", req.path.substring(req.path.lastIndexOf('/') + 1));
        if (order == null) {
            return StubServer.Res.status(404, "{}");
        }
        return StubServer.Res.html("<h1>Gift card order " + order.optInt("order_id") + "</h1><p>"
                + order.optString("first_name") + " " + order.optString("last_name") + ", " + order.optString("email") + "</p>");
    }
}
