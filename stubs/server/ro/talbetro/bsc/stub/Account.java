/*
 * Maps backend paths (some ending in "*") to handlers on the StubServer; each handler reads
 * request parameters and reads or changes the JSON arrays and objects in the server's data
 * ("users", "levels", "mails", "photos", "payment_tokens", "notifications", "contact_messages",
 * "pages"), then answers with StubServer.ok() or an error naming a field. Calls tied to a session
 * pass through withUser, which resolves the user with s.user(req) and otherwise answers the log-in
 * error; contact and deleteCard call s.user themselves. Login and signup open a session with
 * s.newSession and return its uuid. Handlers edit the user objects held in "users" in place, and
 * deleteAccount matches them by identity, so these objects must not be replaced by copies.
 */
package ro.talbetro.bsc.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Base64;
import java.util.UUID;

/**
 * The stand-in's accounts: e-mail and Facebook login, sign-up, password reset and change,
 * profiles with points and levels, settings, the photo upload, account deletion, the unread
 * count, contact messages, stored payment cards, and the web pages the app opens under the base.
 */
class Account {

    static void register(StubServer s) {
        s.backend.put("login", req -> login(s, req));
        s.backend.put("signup", req -> signup(s, req));
        s.backend.put("reset_password", req -> resetPassword(s, req));
        s.backend.put("get_profile", req -> withUser(s, req, user -> StubServer.ok().put("profile", profile(s, user, req))));
        s.backend.put("edit_profile", req -> withUser(s, req, user -> editProfile(s, req, user)));
        s.backend.put("edit_profile_photo", req -> withUser(s, req, user -> editPhoto(s, req, user)));
        s.backend.put("account/photo/*", req -> photo(s, req));
        s.backend.put("account/delete_account", req -> withUser(s, req, user -> deleteAccount(s, user)));
        s.backend.put("edit_profile_password", req -> withUser(s, req, user -> changePassword(req, user)));
        s.backend.put("get_settings", req -> withUser(s, req, user -> StubServer.ok().put("settings", settings(user))));
        s.backend.put("edit_settings", req -> withUser(s, req, user -> editSettings(req, user)));
        s.backend.put("get_notifications_count", req -> withUser(s, req, user -> unread(s, user)));
        s.backend.put("contact2", req -> contact(s, req));
        s.backend.put("payment/delete-user-token", req -> deleteCard(s, req));
        for (String page : new String[]{"faq/*", "privacy/*", "schedule/*", "terms-and-conditions/*", "benefits/*", "harta", "en/*"}) {
            s.backend.put(page, req -> page(s, req));
        }
    }

    interface UserCall {
        Object handle(JSONObject user) throws Exception;
    }

    /** Runs the call for the session's user, or answers the backend's "log in first" error. */
    static Object withUser(StubServer s, StubServer.Req req, UserCall call) throws Exception {
        JSONObject user = s.user(req);
        return user == null ? StubServer.error("uuid", "Please log in first") : call.handle(user);
    }

    static boolean validEmail(String email) {
        return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    /** The error of a new password, or null: 6 to 32 characters, typed the same twice. */
    static Object passwordError(StubServer.Req req) throws Exception {
        String password = req.param("password", "");
        if (password.length() < 6 || password.length() > 32) {
            return StubServer.error("password", "The password must have 6 to 32 characters");
        }
        if (!password.equals(req.param("password_confirm", ""))) {
            return StubServer.error("password_confirm", "The passwords differ");
        }
        return null;
    }

    static JSONObject userByEmail(StubServer s, String email) {
        JSONArray users = s.array("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (!email.isEmpty() && email.equalsIgnoreCase(user.optString("email"))) {
                return user;
            }
        }
        return null;
    }

    static JSONObject newUser(StubServer s) throws Exception {
        JSONArray users = s.array("users");
        int id = 100;
        for (int i = 0; i < users.length(); i++) {
            id = Math.max(id, users.getJSONObject(i).optInt("user_id"));
        }
        JSONObject user = new JSONObject().put("user_id", id + 1).put("total_points", 0)
                .put("first_name", "").put("last_name", "").put("phone", "").put("birthday", "").put("gender", "")
                .put("photo", "").put("notification_baneasa", 1);
        users.put(user);
        return user;
    }

    /** {email, password} finds the user by e-mail; {token, user_id} finds or makes the Facebook user. */
    static Object login(StubServer s, StubServer.Req req) throws Exception {
        String token = req.param("token");
        JSONObject user;
        if (token != null) {
            String facebookId = req.param("user_id", "");
            if (token.isEmpty() || facebookId.isEmpty()) {
                return StubServer.error("token", "The Facebook login was refused");
            }
            user = s.find("users", "facebook_id", facebookId);
            if (user == null) {
                user = newUser(s).put("facebook_id", facebookId).put("email", "")
                        .put("first_name", "Facebook").put("last_name", "user " + facebookId)
                        .put("photo", "{base}img/fb-" + facebookId + ".png");
            }
            user.put("facebook_token", token);
        } else {
            user = userByEmail(s, req.param("email", "").trim());
            if (user == null || !user.optString("password").equals(req.param("password", ""))) {
                return StubServer.error("password", "Wrong e-mail address or password");
            }
        }
        return StubServer.ok().put("uuid", s.newSession(user));
    }

    static Object signup(StubServer s, StubServer.Req req) throws Exception {
        String email = req.param("email", "").trim();
        if (!validEmail(email)) {
            return StubServer.error("email", "The e-mail address is not valid");
        }
        if (userByEmail(s, email) != null) {
            return StubServer.error("email", "An account with this e-mail address exists already");
        }
        Object error = passwordError(req);
        if (error != null) {
            return error;
        }
        JSONObject user = newUser(s).put("email", email).put("password", req.param("password"))
                .put("language", req.param("language", "en"));
        return StubServer.ok().put("uuid", s.newSession(user));
    }

    /** Sends (keeps in "mails") a reset link to a known address. */
    static Object resetPassword(StubServer s, StubServer.Req req) throws Exception {
        String email = req.param("email", "").trim();
        if (userByEmail(s, email) == null) {
            return StubServer.error("email", "No account uses this e-mail address");
        }
        s.array("mails").put(new JSONObject().put("to", email).put("subject", "Password reset")
                .put("link", "{base}reset/" + UUID.randomUUID()));
        return StubServer.ok().put("message", "We sent you an e-mail");
    }

    /** The profile with its level worked out from the points and the "levels" table. */
    static JSONObject profile(StubServer s, JSONObject user, StubServer.Req req) throws Exception {
        int points = user.optInt("total_points");
        JSONArray levels = s.array("levels");
        JSONObject current = levels.getJSONObject(0);
        JSONObject next = null;
        for (int i = 0; i < levels.length(); i++) {
            JSONObject level = levels.getJSONObject(i);
            if (points >= level.optInt("points")) {
                current = level;
            } else if (next == null) {
                next = level;
            }
        }
        String lang = req.param("language", "en");
        JSONObject upper = next == null ? current : next;
        int from = current.optInt("points");
        int to = upper.optInt("points");
        String name = (user.optString("first_name") + " " + user.optString("last_name")).trim();
        JSONObject profile = new JSONObject()
                .put("user_id", String.valueOf(user.optInt("user_id")))
                .put("name", name.isEmpty() ? user.optString("email") : name)
                .put("total_points", points)
                .put("current_level", current.optInt("level"))
                .put("current_level_label", label(current, lang))
                .put("current_level_percentage", to > from ? (points - from) * 100 / (to - from) : 100)
                .put("next_level", upper.optInt("level"))
                .put("next_level_label", label(upper, lang))
                .put("next_level_difference", Math.max(0, to - points))
                .put("is_zenuser", user.optInt("is_zenuser"));
        for (String key : new String[]{"email", "facebook_id", "first_name", "last_name", "phone", "birthday", "gender", "photo", "ge_card"}) {
            profile.put(key, user.optString(key));
        }
        return profile;
    }

    static String label(JSONObject level, String lang) {
        JSONObject labels = level.optJSONObject("label");
        return labels == null ? level.optString("label") : labels.optString(lang, labels.optString("en"));
    }

    static Object editProfile(StubServer s, StubServer.Req req, JSONObject user) throws Exception {
        String email = req.param("email", "").trim();
        JSONObject owner = userByEmail(s, email);
        if (!email.isEmpty() && (!validEmail(email) || owner != null && owner != user)) {
            return StubServer.error("email", "The e-mail address is not valid or belongs to another account");
        }
        String birthday = req.param("birthday", "");
        if (!birthday.isEmpty() && !birthday.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return StubServer.error("birthday", "The birthday is not a date");
        }
        String gender = req.param("gender", "");
        if (!gender.matches("[fm]?")) {
            return StubServer.error("gender", "Unknown gender");
        }
        for (String key : new String[]{"first_name", "last_name", "phone"}) {
            user.put(key, req.param(key, "").trim());
        }
        if (!email.isEmpty()) {
            user.put("email", email);
        }
        user.put("birthday", birthday).put("gender", gender);
        return StubServer.ok().put("message", "Profile saved");
    }

    /** Keeps the uploaded part "photo" (base64 in "photos") and points the profile at it. */
    static Object editPhoto(StubServer s, StubServer.Req req, JSONObject user) throws Exception {
        byte[] bytes = req.files.get("photo");
        if (bytes == null || bytes.length == 0) {
            return StubServer.error("photo", "No photo received");
        }
        JSONObject photos = s.data.optJSONObject("photos");
        String name = user.optInt("user_id") + "-" + (photos.length() + 1) + ".jpg";
        photos.put(name, Base64.getEncoder().encodeToString(bytes));
        user.put("photo", "{base}account/photo/" + name);
        return StubServer.ok();
    }

    static Object photo(StubServer s, StubServer.Req req) {
        String name = req.path.substring(req.path.lastIndexOf('/') + 1);
        String data = s.data.optJSONObject("photos").optString(name, null);
        return data == null ? null : new StubServer.Res(200, "image/jpeg", Base64.getDecoder().decode(data));
    }

    /** Removes the user, its sessions and its stored cards. */
    static Object deleteAccount(StubServer s, JSONObject user) throws Exception {
        JSONArray users = s.array("users");
        for (int i = users.length() - 1; i >= 0; i--) {
            if (users.optJSONObject(i) == user) {
                users.remove(i);
            }
        }
        s.sessions.values().removeIf(owner -> owner == user);
        JSONArray cards = s.array("payment_tokens");
        for (int i = cards.length() - 1; i >= 0; i--) {
            if (cards.getJSONObject(i).optInt("user_id") == user.optInt("user_id")) {
                cards.remove(i);
            }
        }
        return StubServer.ok().put("message", "Account deleted");
    }

    static Object changePassword(StubServer.Req req, JSONObject user) throws Exception {
        if (!user.optString("password").equals(req.param("current_password", ""))) {
            return StubServer.error("current_password", "The current password is not right");
        }
        Object error = passwordError(req);
        if (error != null) {
            return error;
        }
        user.put("password", req.param("password"));
        return StubServer.ok().put("message", "Your password was changed");
    }

    static JSONObject settings(JSONObject user) throws Exception {
        return new JSONObject().put("notification_baneasa", user.optInt("notification_baneasa", 1))
                .put("language", user.optString("language", "ro"));
    }

    static Object editSettings(StubServer.Req req, JSONObject user) throws Exception {
        String language = req.param("language", "");
        String notifications = req.param("notification_baneasa", "");
        if (!language.matches("ro|en") || !notifications.matches("[01]")) {
            return StubServer.error("settings", "Unknown setting");
        }
        user.put("language", language).put("notification_baneasa", Integer.parseInt(notifications));
        return StubServer.ok().put("settings", settings(user));
    }

    /** The notifications not seen yet (those for everybody and those for this user). */
    static Object unread(StubServer s, JSONObject user) throws Exception {
        JSONArray notifications = s.array("notifications");
        int total = 0;
        for (int i = 0; i < notifications.length(); i++) {
            JSONObject n = notifications.getJSONObject(i);
            boolean mine = !n.has("user_id") || n.optInt("user_id") == user.optInt("user_id");
            total += mine && n.optInt("seen") == 0 ? 1 : 0;
        }
        return StubServer.ok().put("total", total);
    }

    static Object contact(StubServer s, StubServer.Req req) throws Exception {
        JSONObject message = new JSONObject();
        for (String key : new String[]{"name", "email", "phone", "subject", "details"}) {
            message.put(key, req.param(key, "").trim());
        }
        if (message.getString("details").isEmpty()) {
            return StubServer.error("details", "Please write your message");
        }
        if (!validEmail(message.getString("email")) && message.getString("phone").isEmpty()) {
            return StubServer.error("email", "Please give an e-mail address or a phone number");
        }
        JSONObject user = s.user(req);
        s.array("contact_messages").put(message.put("user_id", user == null ? 0 : user.optInt("user_id")));
        String name = message.getString("name");
        return StubServer.ok().put("message", "Thank you" + (name.isEmpty() ? "" : ", " + name) + "! We received your message.");
    }

    /** Deletes the stored card of the user named, who must be the session's user. */
    static Object deleteCard(StubServer s, StubServer.Req req) throws Exception {
        JSONObject user = s.user(req);
        if (user == null || !String.valueOf(user.optInt("user_id")).equals(req.param("user_id"))) {
            return StubServer.error("user_id", "Please log in first");
        }
        JSONArray cards = s.array("payment_tokens");
        for (int i = 0; i < cards.length(); i++) {
            if (cards.getJSONObject(i).optInt("user_id") == user.optInt("user_id")) {
                String card = cards.getJSONObject(i).optString("card");
                cards.remove(i);
                return StubServer.ok().put("message", "The card " + card + " was deleted");
            }
        }
        return StubServer.error("card", "No card is stored for this account");
    }

    /** "faq/en", "benefits/ro", "harta", "en/harta": the page's text from "pages", as HTML. */
    static Object page(StubServer s, StubServer.Req req) {
        String lang = "ro";
        String name = null;
        for (String part : req.path.split("/")) {
            if (part.matches("ro|en")) {
                lang = part;
            } else if (!part.isEmpty() && name == null) {
                name = part;
            }
        }
        JSONObject page = s.data.optJSONObject("pages").optJSONObject(name);
        if (page == null) {
            return null;
        }
        String title = page.optString(lang, page.optString("en"));
        return StubServer.Res.html("<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                + "<body><h1>" + title + "</h1></body></html>");
    }
}
