package ro.talbetro.bsc.stub;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The stand-in's promo codes, receipts and parking tickets. A receipt is read from the photo the
 * app uploads: the code printed on it (QR, decoded with zxing) carries
 * "store=S01;no=0457;total=154.50"; points follow "receipt_rule". A parking ticket's fee follows
 * "parking_rule" from its entry time; its payment page stays unpaid until a test's own call pays it.
 */
class Scans {

    static void register(StubServer s) throws Exception {
        // the seed says how long each car has been in; the entry time is counted from the start
        JSONArray tickets = s.array("parking_tickets");
        for (int i = 0; i < tickets.length(); i++) {
            JSONObject ticket = tickets.getJSONObject(i);
            if (!ticket.has("entry_time")) {
                ticket.put("entry_time", System.currentTimeMillis() - ticket.optLong("parked_minutes") * 60_000);
            }
        }
        s.backend.put("scan_barcode", req -> Account.withUser(s, req, user -> promoCode(s, req)));
        s.backend.put("promo/*", req -> promoPage(s, req));
        s.backend.put("upload_receipt", req -> Account.withUser(s, req, user -> uploadReceipt(s, req, user)));
        s.backend.put("receipts/dispute", req -> Account.withUser(s, req, user -> dispute(s, req, user)));
        s.backend.put("discounts/*", req -> discountsPage(s));
        s.backend.put("parking/scan", req -> Account.withUser(s, req, user -> parkingScan(s, req)));
        s.backend.put("parking/pay/*", req -> payPage(s, req));
        s.backend.put("parking/validation/*", req -> validationPage(s, req));
        s.backend.put("payment/get_gdpr_option", req -> gdpr(s, req, false));
        s.backend.put("payment/set_gdpr_option", req -> gdpr(s, req, true));
    }

    // ---------------------------------------------------------------- promo codes

    static Object promoCode(StubServer s, StubServer.Req req) throws Exception {
        String code = req.param("code", "").trim();
        if (s.find("promo_codes", "code", code) == null) {
            return StubServer.error("code", "The code " + code + " is not a promotion of the mall");
        }
        return StubServer.ok().put("callback_url", "{base}promo/" + code);
    }

    static Object promoPage(StubServer s, StubServer.Req req) {
        JSONObject promo = s.find("promo_codes", "code", last(req.path));
        return promo == null ? null : page(promo.optString("title"), "Valid until " + promo.optString("until"));
    }

    // ---------------------------------------------------------------- receipts

    /** Reads the code on the receipt photo and awards points, or answers 0 points and why. */
    static Object uploadReceipt(StubServer s, StubServer.Req req, JSONObject user) throws Exception {
        byte[] image = req.files.get("image");
        Map<String, String> fields = readReceipt(image);
        JSONObject store = s.find("receipt_stores", "store", fields.get("store"));
        if (fields.get("no") == null || !fields.getOrDefault("total", "").matches("\\d+(\\.\\d+)?")) {
            return refused("The receipt could not be read. Take the photo again, with the code in sight");
        }
        if (store == null) {
            return refused("The receipt is not from a store of the mall");
        }
        JSONArray receipts = s.array("receipts");
        for (int i = 0; i < receipts.length(); i++) {
            JSONObject seen = receipts.getJSONObject(i);
            if (seen.optString("store").equals(fields.get("store")) && seen.optString("number").equals(fields.get("no"))) {
                return refused("This receipt was already scanned");
            }
        }
        JSONObject rule = s.data.getJSONObject("receipt_rule");
        double total = Double.parseDouble(fields.get("total"));
        if (total < rule.optDouble("min_total")) {
            return refused("Receipts of at least " + rule.optInt("min_total") + " lei get points");
        }
        int points = (int) (total / rule.optDouble("lei_per_point"));
        int id = receipts.length() + 1;
        receipts.put(new JSONObject().put("receipt_id", id).put("user_id", user.optInt("user_id"))
                .put("store", fields.get("store")).put("number", fields.get("no")).put("total", total)
                .put("points", points).put("image", Base64.getEncoder().encodeToString(image)).put("disputed", false));
        user.put("total_points", user.optInt("total_points") + points);
        JSONArray history = s.array("points_history");
        history.put(new JSONObject().put("id", history.length() + 1).put("type", 12).put("user_id", user.optInt("user_id"))
                .put("points", points).put("title", "Receipt " + fields.get("no") + " from " + store.optString("name"))
                .put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())));
        return StubServer.ok().put("points", points).put("receipt_id", id)
                .put("message", "You received " + points + " points");
    }

    /** The key=value pairs of the code printed on the receipt; none when no code is found. */
    static Map<String, String> readReceipt(byte[] bytes) {
        Map<String, String> fields = new HashMap<>();
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            int w = image.getWidth(), h = image.getHeight();
            RGBLuminanceSource source = new RGBLuminanceSource(w, h, image.getRGB(0, 0, w, h, null, 0, w));
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
            for (String pair : text.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        } catch (Exception unreadable) {
            // no image, not an image, or no code on it
        }
        return fields;
    }

    static JSONObject refused(String message) throws Exception {
        return StubServer.ok().put("points", 0).put("message", message);
    }

    /** Records a dispute of one of the user's receipts, once. */
    static Object dispute(StubServer s, StubServer.Req req, JSONObject user) throws Exception {
        JSONObject receipt = s.find("receipts", "receipt_id", req.param("receipt_id", ""));
        if (receipt == null || receipt.optInt("user_id") != user.optInt("user_id")) {
            return StubServer.error("receipt_id", "Unknown receipt");
        }
        if (receipt.optBoolean("disputed")) {
            return refused("Receipt #" + receipt.optInt("receipt_id") + " is already disputed");
        }
        receipt.put("disputed", true);
        s.array("receipt_disputes").put(new JSONObject().put("receipt_id", receipt.optInt("receipt_id"))
                .put("user_id", user.optInt("user_id")));
        return refused("Your dispute of receipt #" + receipt.optInt("receipt_id") + " was registered; we answer by e-mail");
    }

    static Object discountsPage(StubServer s) throws Exception {
        JSONObject rule = s.data.getJSONObject("receipt_rule");
        StringBuilder stores = new StringBuilder();
        JSONArray list = s.array("receipt_stores");
        for (int i = 0; i < list.length(); i++) {
            stores.append(i == 0 ? "" : ", ").append(list.getJSONObject(i).optString("name"));
        }
        return page("Points allocation", "One point for every " + rule.optInt("lei_per_point") + " lei on a receipt of at least "
                + rule.optInt("min_total") + " lei from: " + stores);
    }

    // ---------------------------------------------------------------- parking

    static Object parkingScan(StubServer s, StubServer.Req req) throws Exception {
        String barcode = req.param("barcode", "");
        JSONObject ticket = s.find("parking_tickets", "barcode", barcode);
        if (ticket == null) {
            return StubServer.error("barcode", "The ticket " + barcode + " is not a parking ticket of the mall");
        }
        JSONObject rule = s.data.getJSONObject("parking_rule");
        long minutes = (System.currentTimeMillis() - ticket.getLong("entry_time")) / 60_000;
        double charge = fee(s, ticket) - ticket.optDouble("paid");
        String since = new SimpleDateFormat("HH:mm", Locale.US).format(new Date(ticket.getLong("entry_time")));
        JSONObject data = new JSONObject().put("charge", Math.max(0, charge));
        if (charge > 0) {
            data.put("free_hours", "The first " + rule.optInt("free_hours") + " hours are free")
                    .put("time_parked", "Parked since " + since + ": " + minutes / 60 + " h " + minutes % 60 + " min")
                    .put("time_payed", String.format(Locale.US, "Paid: %.2f lei", ticket.optDouble("paid")))
                    .put("you_have_to_pay", String.format(Locale.US, "To pay: %.2f lei", charge))
                    .put("charge_message", rule.optInt("lei_per_hour") + " lei for each hour started after the free hours")
                    .put("pay_button", String.format(Locale.US, "Pay %.2f lei", charge))
                    .put("payment_url", "{base}parking/pay/" + barcode);
        } else {
            data.put("message", "<b>Nothing to pay</b><br>Parked since " + since + ". Leave within "
                    + rule.optInt("exit_minutes") + " minutes.")
                    .put("button_text", "Validate ticket")
                    .put("validation_url", "{base}parking/validation/" + barcode);
        }
        return StubServer.ok().put("data", data);
    }

    /** The whole fee of the ticket: each hour started after the free hours. */
    static double fee(StubServer s, JSONObject ticket) throws Exception {
        JSONObject rule = s.data.getJSONObject("parking_rule");
        long minutes = (System.currentTimeMillis() - ticket.getLong("entry_time")) / 60_000;
        long hours = Math.max(0, (minutes + 59) / 60 - rule.optInt("free_hours"));
        return hours * rule.optDouble("lei_per_hour");
    }

    /** The payment page: its form takes no money; a test's own call ({@link StubServer#payForTest}) pays the fee owed. */
    static Object payPage(StubServer s, StubServer.Req req) throws Exception {
        String barcode = last(req.path);
        JSONObject ticket = s.find("parking_tickets", "barcode", barcode);
        if (ticket == null) {
            return null;
        }
        double due = fee(s, ticket) - ticket.optDouble("paid");
        if (req.paid && due > 0) {
            ticket.put("paid", ticket.optDouble("paid") + due);
            s.array("parking_payments").put(new JSONObject().put("barcode", barcode).put("amount", due));
            due = 0;
        }
        String form = due > 0 ? "<form method=\"post\"><input name=\"card\"><button>Pay</button></form>" : "";
        return page(due > 0 ? "Unpaid" : "Paid", String.format(Locale.US, "Ticket %s: %.2f lei to pay%s", barcode, due, form));
    }

    static Object validationPage(StubServer s, StubServer.Req req) {
        JSONObject ticket = s.find("parking_tickets", "barcode", last(req.path));
        return ticket == null ? null : page("Validated", "Ticket " + ticket.optString("barcode") + " is validated");
    }

    /** The user's "save card" choice: read, or stored from save_payment_details (1 or 0). */
    static Object gdpr(StubServer s, StubServer.Req req, boolean store) throws Exception {
        JSONObject user = s.find("users", "user_id", req.param("user_id", ""));
        if (user == null) {
            return StubServer.error("user_id", "Unknown user");
        }
        if (!store) {
            return StubServer.ok().put("save_payment_details", user.optString("save_payment_details", "0"));
        }
        boolean save = "1".equals(req.param("save_payment_details"));
        user.put("save_payment_details", save ? "1" : "0");
        return StubServer.ok().put("message", save ? "Your card will be saved for the next payments"
                : "Your card will not be saved");
    }

    // ---------------------------------------------------------------- helpers

    static String last(String path) {
        String[] parts = path.split("/");
        return parts.length == 0 ? "" : parts[parts.length - 1];
    }

    static StubServer.Res page(String title, String body) {
        return StubServer.Res.html("<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + body + "</p></body></html>");
    }
}
