package ro.talbetro.bsc.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * The stand-in backend's start calls: device registration, the referral code, hero banners,
 * the news feed, seen notifications, the Zen token, and the images and web pages it names.
 */
class Home {

    static void register(StubServer s) {
        s.backend.put("add_device", req -> addDevice(s, req));
        s.backend.put("record_referral", req -> recordReferral(s, req));
        s.backend.put("get_herobanners", req -> items(s.array("herobanners")));
        s.backend.put("get_newsfeed", req -> newsfeed(s));
        s.backend.put("seen_notification", req -> seenNotification(s, req));
        s.backend.put("zen", req -> Account.withUser(s, req, Home::zenToken));
        s.backend.put("img/*", req -> image(req.path));
    }

    static JSONObject items(JSONArray items) throws Exception {
        return StubServer.ok().put("items", items);
    }

    /** Devices by installation id; "uuid" links the device to the session's user, "" unlinks it. */
    static Object addDevice(StubServer s, StubServer.Req req) throws Exception {
        String installation = req.param("installation_id", "");
        JSONObject device = s.find("devices", "installation_id", installation);
        if (device == null) {
            device = new JSONObject().put("installation_id", installation);
            s.array("devices").put(device);
        }
        device.put("device_token", req.param("device_token", ""));
        JSONObject user = s.user(req);
        device.put("user_id", user == null ? 0 : user.optInt("user_id"));
        return StubServer.ok().put("object_id", installation);
    }

    /** A code from "referral_codes" is accepted once per device; anything else is refused. */
    static Object recordReferral(StubServer s, StubServer.Req req) throws Exception {
        String code = req.param("referral_code", "").trim();
        String device = req.param("device_ID", "");
        JSONArray codes = s.array("referral_codes");
        boolean known = false;
        for (int i = 0; i < codes.length(); i++) {
            known |= codes.optString(i).equals(code);
        }
        if (!known) {
            return StubServer.error("referral_code", "The referral code " + code + " is not valid");
        }
        if (s.find("referrals", "device_ID", device) != null) {
            return StubServer.error("referral_code", "This device already has a referral code");
        }
        s.array("referrals").put(new JSONObject().put("device_ID", device).put("referral_code", code));
        return StubServer.ok().put("message", "Thank you! Referral code " + code + " saved");
    }

    /** The feed: every article, event, promotion and card item marked "feed", newest first. */
    static Object newsfeed(StubServer s) throws Exception {
        List<JSONObject> feed = new ArrayList<>();
        for (String key : new String[]{"articles", "events", "promotions", "feed_extra"}) {
            JSONArray array = s.array(key);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                if (item.optBoolean("feed")) {
                    feed.add(item);
                }
            }
        }
        feed.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
        return items(new JSONArray(feed));
    }

    /** Marks the notification seen by its "notification_id"; an "item_type" sent must be its type code. */
    static Object seenNotification(StubServer s, StubServer.Req req) throws Exception {
        JSONObject notification = s.find("notifications", "id", req.param("notification_id", ""));
        if (notification == null) {
            return StubServer.error("notification_id", "Unknown notification");
        }
        String type = req.param("item_type");
        if (type != null && !type.equals(notification.optString("type"))) {
            return StubServer.error("item_type", "Unknown item type " + type);
        }
        notification.put("seen", 1);
        return StubServer.ok();
    }

    /** A Zen API token for the session's user; the parking API accepts only the newest one. */
    static Object zenToken(JSONObject user) throws Exception {
        String token = UUID.randomUUID().toString().replace("-", "");
        user.put("zen_token", token);
        // the app wraps the bare body as {"token": <body>}, so the body is the JSON string itself
        return JSONObject.quote(token);
    }

    /** A placeholder PNG for any image name: one solid colour taken from the name. */
    static Object image(String path) throws Exception {
        CRC32 crc = new CRC32();
        crc.update(path.getBytes("UTF-8"));
        int rgb = (int) crc.getValue() & 0x7f7f7f;
        return new StubServer.Res(200, "image/png", Png.solid(64, 40, rgb));
    }
}
