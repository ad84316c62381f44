/*
 * Tests the reserved-spot screen: its countdown from server times, the auto-extend switch,
 * cancelling, and how the free minutes end with and without auto-extend. Time is moved by shifting
 * reservationStartTime in the server's session and jumping the clock with ZenSetup.later.
 */
package ro.talbetro.bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ro.talbetro.bsc.ZenSetup.ANA;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ro.talbetro.bsc.run.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class ZenReservationTest {

    @Test
    public void theReservationCountsDownFromTheServerTimesExtendsAndCancels() throws Exception {
        ZenSetup.reset(ANA);
        ZenSetup.hold(ANA, 1802, 1, false, 300);
        AppDriver app = ZenSetup.openFromProfile();
        assertTrue(app.screen(), app.waitForText("Spot 2 is reserved for you"));
        // Reserved 300 s ago with about ten minutes showing, the free period the test expects is
        // fifteen minutes.
        assertTrue(app.screen(), app.waitUntil(5, () -> ZenSetup.text(app, "timerRezervare").matches("(10:00|09:5.)")));

        app.tap("extendSwitch");
        assertTrue(app.waitUntil(5, () -> ZenSetup.session(ANA).optBoolean("autoProlongue")));
        app.tap("extendSwitch");
        assertTrue(app.waitUntil(5, () -> !ZenSetup.session(ANA).optBoolean("autoProlongue")));

        app.tap("cancelButton");
        assertTrue(app.waitUntil(10, () -> app.current() instanceof MainActivity));
        assertNull(ZenSetup.session(ANA));
        JSONArray history = AppDriver.server().array("zen_history");
        assertEquals(ANA, history.getJSONObject(history.length() - 1).getInt("user_id"));
    }

    @Test
    public void theFreeMinutesTurnPaidWithAutoExtendAndTheReservationEndsWhenTheyRunOut() throws Exception {
        ZenSetup.reset(ANA);
        JSONObject session = ZenSetup.hold(ANA, 1802, 1, false, 300).put("autoProlongue", true);
        AppDriver app = ZenSetup.openFromProfile();
        assertTrue(app.screen(), app.waitForText("Spot 2 is reserved for you"));
        assertTrue(((android.widget.CompoundButton) app.find("extendSwitch")).isChecked());
        // screen() lists views by id name, so no rateText line means no rate is shown during the
        // free minutes.
        assertFalse(app.screen().contains("rateText"));

        // 660 s more makes 960 s, 16 minutes. One minute past the free time, auto-extend starts a
        // paid 30-minute block at 5 RON with twenty-odd minutes left.
        session.put("reservationStartTime", session.getLong("reservationStartTime") - 660);
        ZenSetup.later(app, 30);
        assertTrue(app.waitUntil(5, () -> "5 RON".equals(ZenSetup.text(app, "rateText"))));
        assertTrue(ZenSetup.text(app, "paidTimeText"), ZenSetup.text(app, "paidTimeText").startsWith("2"));

        // 1800 s more makes 2760 s, 46 minutes, past 15 free plus 30 paid minutes. The reservation
        // ends and records 5.0.
        session.put("reservationStartTime", session.getLong("reservationStartTime") - 1800);
        ZenSetup.later(app, 30);
        assertTrue(app.waitUntil(5, () -> app.current() instanceof MainActivity));
        JSONArray history = AppDriver.server().array("zen_history");
        assertEquals(5.0, history.getJSONObject(history.length() - 1).getDouble("reservationCost"), 0);

        ZenSetup.hold(ANA, 1802, 1, false, 300);
        app.tap("profile_button_smart_parking");
        assertTrue(app.screen(), app.waitForText("Spot 2 is reserved for you"));
        assertTrue(app.waitUntil(10, () -> ZenSetup.text(app, "timerRezervare").matches("(10:00|09:5.)")));
        // 960 s is past the free minutes again, this time with auto-extend off.
        ZenSetup.session(ANA).put("reservationStartTime", System.currentTimeMillis() / 1000 - 960);
        ZenSetup.later(app, 30);
        assertTrue("without auto-extend the free minutes end it", app.waitUntil(5, () -> app.current() instanceof MainActivity));
    }
}
