/*
 * Checks the access and maneuvering screens reached from a reservation or straight from the lot.
 * ZenSetup.later jumps the screen's clock so its timers and polls run, and the session records on
 * the server show what the app asked for. The last test holds the server's monitor to delay a poll
 * answer until the user has left.
 */
package ro.talbetro.bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ro.talbetro.bsc.ZenSetup.ANA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import ro.talbetro.bsc.run.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class ZenManeuversTest {

    @Test
    public void accessFromTheReservationOpensTheManeuversAndTheParkedCarMovesOn() throws Exception {
        ZenSetup.reset(ANA);
        ZenSetup.hold(ANA, 1802, 1, false, 60);
        AppDriver app = ZenSetup.openFromProfile();
        assertTrue(app.screen(), app.waitForText("Spot 2 is reserved for you"));
        // Access turns the reservation into a status 2 session whose car is not yet parked.
        app.tap("accessParkingButton");
        assertTrue(app.screen(), app.waitForText("Unblocking spot 2"));
        assertEquals(2, ZenSetup.session(ANA).getInt("status"));
        assertFalse(ZenSetup.session(ANA).getBoolean("isCarParked"));

        ZenSetup.later(app, 4);
        assertTrue(app.screen(), app.waitForText("Spot 2 is unblocked"));
        // Four seconds after access the countdown reads - 01:5x, so about two minutes remain.
        assertTrue(ZenSetup.text(app, "timerManevre"), ZenSetup.text(app, "timerManevre").startsWith("- 01:5"));

        // Three taps on leftHiddenButton and four on rightHiddenButton, then a few seconds, are
        // expected to bring the parked state and isCarParked true.
        for (int i = 0; i < 3; i++) {
            app.tap("leftHiddenButton");
        }
        for (int i = 0; i < 4; i++) {
            app.tap("rightHiddenButton");
        }
        ZenSetup.later(app, 4);
        assertTrue(app.screen(), app.waitForText("Parked on spot 2"));
        assertTrue(ZenSetup.session(ANA).getBoolean("isCarParked"));
    }

    @Test
    public void accessFromTheLotAsksToConfirmFirst() throws Exception {
        ZenSetup.reset(ANA);
        AppDriver app = ZenSetup.openFromProfile();
        assertTrue(app.screen(), app.waitForText("Choose a spot"));
        app.tap("2").tap("butonAccesareParcare");
        // Closing the confirmation with iv_close must leave no session; btn confirms it.
        app.tap("iv_close");
        assertTrue(ZenSetup.session(ANA) == null);
        app.tap("butonAccesareParcare").tap("btn");
        assertTrue(app.screen(), app.waitForText("Unblocking spot 2"));
        assertEquals(1802, ZenSetup.session(ANA).getInt("parkingSpotId"));

        app.back().tap("profile_button_smart_parking");
        assertTrue(app.screen(), app.waitForText("Parked on spot 2"));
        // Under a minute of parking still shows 2 RON, and the timer reads between 00:01 and
        // 00:59.
        assertTrue(app.screen(), app.waitUntil(10, () -> "2 RON".equals(ZenSetup.text(app, "totalPayment"))
                && ZenSetup.text(app, "timerParking").matches("00:(0[1-9]|[1-5]\\d)")));
    }

    @Test
    public void aSessionAnswerComingAfterTheUserLeftTheManeuversIsLetBe() throws Exception {
        ZenSetup.reset(ANA);
        AppDriver app = ZenSetup.openFromProfile();
        assertTrue(app.screen(), app.waitForText("Choose a spot"));
        app.tap("2").tap("butonAccesareParcare").tap("btn");
        assertTrue(app.screen(), app.waitForText("Unblocking spot 2"));
        List<String> log = AppDriver.server().log;
        int asked = Collections.frequency(log, "GET /api/users/getcurrentsession");
        // While the monitor is held the server cannot answer, so the poll is logged but its answer
        // waits for the block to end.
        synchronized (AppDriver.server()) {
            // the screen's first poll waits for its answer while the user goes back and the access runs out
            ZenSetup.later(app, 4);
            assertTrue(app.waitUntil(10, () -> Collections.frequency(log, "GET /api/users/getcurrentsession") > asked));
            app.back();
            // Setting accessTime 130 s back puts the access past its roughly two-minute window
            // before the held answer is built.
            ZenSetup.session(ANA).put("accessTime", System.currentTimeMillis() / 1000 - 130);
        }
        app.tap("profile_button_smart_parking");
        assertTrue(app.screen(), app.waitForText("Choose a spot"));
    }
}
