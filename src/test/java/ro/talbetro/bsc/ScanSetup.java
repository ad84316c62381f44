package ro.talbetro.bsc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.robolectric.RuntimeEnvironment;

import ro.talbetro.bsc.run.AppDriver;

/** The scan tests' start: the user logged in or out, the app opened on the scan tab. */
class ScanSetup {

    /** Logs the user in as on a device that ran the app before (0: logged out), camera allowed. */
    static void user(int userId) throws Exception {
        AppDriver.ranBefore();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        if (userId != 0) {
            AppDriver.logIn(userId);
        }
    }

    /** What a browser gets from the page at the URL. */
    static String get(String url) throws Exception {
        return AppDriver.http("GET", url, null, null);
    }

    /** Starts the app and opens the scan tab. */
    static AppDriver scanTab() throws Exception {
        AppDriver app = AppDriver.start();
        app.tap("tab_button_scan");
        return app;
    }
}
