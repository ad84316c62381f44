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
        RuntimeEnvironment.getApplication().getSharedPreferences("Refprefs", 0).edit()
                .putBoolean("first_run2", false).putBoolean("referral", false).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppContext.reset();
        Preferences.clearSession();
        if (userId != 0) {
            synchronized (server) {
                Preferences.setSessionToken(server.newSession(server.find("users", "user_id", userId)));
            }
        }
    }

    /** Starts the app and opens the scan tab. */
    static AppDriver scanTab() throws Exception {
        AppDriver app = AppDriver.start();
        app.tap("tab_button_scan");
        return app;
    }
}
