package ro.talbetro.bsc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import ro.talbetro.bsc.run.AppDriver;

/** The Zen tests' start: the parking data back to its seed, a logged-in user, sessions put in place. */
class ZenSetup {

    static final int ANA = 101;
    static final int DAN = 102;

    /** Logs the user in, as on a device that ran the app before (the stand-in starts from its seed). */
    static void reset(int userId) throws Exception {
        AppDriver.ranBefore();
        AppDriver.logIn(userId);
    }

    /** Starts the app and opens Zen parking from the profile's smart parking button. */
    static AppDriver openFromProfile() throws Exception {
        AppDriver app = AppDriver.start();
        app.tap("tab_button_profile");
        app.waitUntil(10, () -> app.find("profile_button_smart_parking") != null);
        app.tap("profile_button_smart_parking");
        app.waitUntil(20, () -> app.current() instanceof ZenParkingActivity);
        app.waitFor(1);
        return app;
    }

    /** The user's session on the spot, started the given seconds ago: 1 reserved, 2 access, 2 parked. */
    static JSONObject hold(int userId, int spotId, int status, boolean parked, long ago) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JSONObject session = new JSONObject().put("user_id", userId).put("status", status).put("parkingLotId", 18)
                .put("parkingSpotId", spotId).put("reservationStartTime", status == 1 ? now - ago : 0)
                .put("accessTime", now - ago).put("parkingStartTime", status == 2 ? now - ago : 0)
                .put("isCarParked", parked).put("autoProlongue", false).put("chargedReservationFee", false);
        synchronized (AppDriver.server()) {
            AppDriver.server().array("zen_sessions").put(session);
        }
        return session;
    }

    static JSONObject session(int userId) {
        try {
            synchronized (AppDriver.server()) {
                return AppDriver.server().find("zen_sessions", "user_id", userId);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Intent page(app.config.ParkingPage page) {
        return new Intent(RuntimeEnvironment.getApplication(), ZenParkingActivity.class).putExtra("page", page);
    }

    /** Lets the screen's clock run the given seconds at once, then the network answer. */
    static void later(AppDriver app, int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        app.waitFor(1.5);
    }

    static String text(AppDriver app, String id) {
        return String.valueOf(((TextView) app.find(id)).getText());
    }
}
