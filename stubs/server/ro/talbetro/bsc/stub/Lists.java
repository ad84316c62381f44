package ro.talbetro.bsc.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in's lists, item details and notifications.
 * A list answers {"items": [...]}, a detail {"item": {...}}, both read from the data by key.
 * Items with a "user_id" belong to that user only; the others are for everyone.
 */
class Lists {

    static void register(StubServer s) {
        String[][] calls = {
                {"get_articles", "get_article", "articles"},
                {"get_promotions", "get_promotion", "promotions"},
                {"get_events", "get_event", "events"},
                {"get_gifts", "get_gift", "gifts"},
                {"get_services", "get_service", "services"},
                {"get_benefits_events", "get_benefits_event", "benefits_events"},
                {"get_notifications", "get_notification", "notifications"},
                {"get_shops", "get_shop", "shops"},
                {"get_barcodes", "get_barcode", "barcodes"},
                {"get_points_history", null, "points_history"},
        };
        for (String[] call : calls) {
            boolean login = call[2].equals("barcodes") || call[2].equals("points_history");
            s.backend.put(call[0], req -> list(s, req, call[2], login));
            if (call[1] != null) {
                s.backend.put(call[1], req -> detail(s, req, call[2], login));
            }
        }
        s.backend.put("get_shop_categories", req -> categories(s));
        s.backend.put("get_shop_feed", req -> shopFeed(s, req));
    }

    /** The items of data[key] the session may see; shops only of the "parent" category asked. */
    static Object list(StubServer s, StubServer.Req req, String key, boolean login) throws Exception {
        JSONObject user = s.user(req);
        if (login && user == null) {
            return StubServer.error("uuid", "Please log in first");
        }
        String parent = req.param("parent_id", req.param("parent"));
        JSONArray items = new JSONArray();
        JSONArray all = s.array(key);
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            if (visible(item, user) && (parent == null || parent.equals(item.optString("parent_id")))) {
                items.put(item);
            }
        }
        return Home.items(items);
    }

    /** One item of data[key] by "id"; another user's item is unknown. */
    static Object detail(StubServer s, StubServer.Req req, String key, boolean login) throws Exception {
        JSONObject user = s.user(req);
        if (login && user == null) {
            return StubServer.error("uuid", "Please log in first");
        }
        JSONObject item = s.find(key, "id", req.param("id", ""));
        if (item == null || !visible(item, user)) {
            return StubServer.error("id", "This item is no longer available");
        }
        return StubServer.ok().put("item", item);
    }

    static boolean visible(JSONObject item, JSONObject user) {
        return !item.has("user_id") || user != null && user.optInt("user_id") == item.optInt("user_id");
    }

    /** The categories, each with "total", the number of its shops. */
    static Object categories(StubServer s) throws Exception {
        JSONArray items = new JSONArray();
        JSONArray all = s.array("shop_categories");
        for (int i = 0; i < all.length(); i++) {
            JSONObject category = new JSONObject(all.getJSONObject(i).toString());
            int total = 0;
            JSONArray shops = s.array("shops");
            for (int j = 0; j < shops.length(); j++) {
                total += shops.getJSONObject(j).optInt("parent_id") == category.optInt("id") ? 1 : 0;
            }
            items.put(category.put("total", total));
        }
        return Home.items(items);
    }

    /** What a shop offers: the promotions, events and benefit codes whose "shop_id" is the shop's id. */
    static Object shopFeed(StubServer s, StubServer.Req req) throws Exception {
        String shop = req.param("id", "");
        JSONArray items = new JSONArray();
        for (String key : new String[]{"promotions", "events", "barcodes"}) {
            JSONArray all = s.array(key);
            for (int i = 0; i < all.length(); i++) {
                if (shop.equals(all.getJSONObject(i).optString("shop_id"))) {
                    items.put(all.getJSONObject(i));
                }
            }
        }
        return Home.items(items);
    }
}
