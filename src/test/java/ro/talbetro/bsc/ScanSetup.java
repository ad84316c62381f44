package ro.talbetro.bsc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.robolectric.RuntimeEnvironment;

import app.core.AppContext;
import app.core.Preferences;
import ro.talbetro.bsc.run.AppDriver;
import ro.talbetro.bsc.stub.StubServer;

/** The scan tests' start: the user logged in or out, the app opened on the scan tab. */
class ScanSetup {

    /** Logs the user in as on a device that ran the app before (0: logged out), camera allowed. */
    static void user(int userId) throws Exception {
        StubServer server = AppDriver.server();
        // receipts, points and payments back as seeded; tickets unpaid
        org.json.JSONObject seed = StubServer.loadData();
        synchronized (server) {
            for (String key : new String[]{"receipts", "receipt_disputes", "points_history", "parking_payments"}) {
                server.data.put(key, seed.get(key));
            }
            for (int i = 0; i < server.array("parking_tickets").length(); i++) {
                server.array("parking_tickets").getJSONObject(i).put("paid", 0);
            }
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("Refprefs", 0).edit()
                .putBoolean("first_run2", false).putBoolean("referral", false).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // FileProvider keeps its roots in a static cache; each test has its own files folder
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        AppContext.reset();
        Preferences.clearSession();
        if (userId != 0) {
            synchronized (server) {
                Preferences.setSessionToken(server.newSession(server.find("users", "user_id", userId)));
            }
        }
    }

    /** What a browser gets from the page at the URL (GET), or after posting the form (POST). */
    static String fetch(String url, String method, String form) throws Exception {
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        http.setRequestMethod(method);
        if (form != null) {
            http.setDoOutput(true);
            http.getOutputStream().write(form.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        try (java.io.InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    static String get(String url) throws Exception {
        return fetch(url, "GET", null);
    }

    /** Starts the app and opens the scan tab. */
    static AppDriver scanTab() throws Exception {
        AppDriver app = AppDriver.start();
        app.tap("tab_button_scan");
        return app;
    }
}
