/*
 * Covers the parking screen against the server, and the UiUtils fee rule on its own. The first
 * test shifts a parked session's start back and jumps the clock to watch the fee grow, then ends
 * the parking and reads its history record. The second sets the fee policy fields and checks the
 * charge at block edges.
 */
package ro.talbetro.bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ro.talbetro.bsc.ZenSetup.ANA;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util2.UiUtils;
import ro.talbetro.bsc.run.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class ZenParkingTest {

    @Test
    public void activeParkingShowsTimeAndFeeAndFinishingPutsItInTheHistory() throws Exception {
        ZenSetup.reset(ANA);
        JSONObject session = ZenSetup.hold(ANA, 1802, 2, true, 50 * 60);
        AppDriver app = ZenSetup.openFromProfile();
        assertTrue(app.screen(), app.waitForText("Parked on spot 2"));
        assertTrue(app.waitUntil(3, () -> ZenSetup.text(app, "timerParking").startsWith("50:0")));
        assertEquals("6 RON", ZenSetup.text(app, "totalPayment"));

        // Eleven more minutes make 61 minutes parked. The screen shows 8 RON, while the history
        // below keeps 7.5.
        session.put("parkingStartTime", session.getLong("parkingStartTime") - 11 * 60);
        ZenSetup.later(app, 30);
        assertTrue(app.waitUntil(5, () -> "8 RON".equals(ZenSetup.text(app, "totalPayment"))));

        app.tap("leaveHowTo");
        assertTrue(app.screen(), app.waitForText("Drive out of the spot to end the parking session."));
        app.back();
        assertTrue(app.screen(), app.waitForText("Parked on spot 2"));

        for (int i = 0; i < 3; i++) {
            app.tap("leftHiddenButton");
        }
        for (int i = 0; i < 4; i++) {
            app.tap("rightHiddenButton");
        }
        ZenSetup.later(app, 4);
        assertTrue(app.waitUntil(5, () -> app.current() instanceof MainActivity));
        assertNull(ZenSetup.session(ANA));
        JSONArray history = AppDriver.server().array("zen_history");
        assertEquals(7.5, history.getJSONObject(history.length() - 1).getDouble("parkingCost"), 0);
    }

    @Test
    public void theFeeChargesEveryStartedBlockAtThePolicyPriceNeverBelowTheMinimum() {
        // With a block size of zero the fee is 0 for any time.
        UiUtils.blockSize = 0;
        assertEquals(0.0, UiUtils.calculateParkingFee(1801), 0);
        UiUtils.blockSize = 15;
        UiUtils.minutesPerHour = 60;
        UiUtils.ratePerHour = 6.0;
        UiUtils.minimumFee = 2.0;
        assertEquals(2.0, UiUtils.calculateParkingFee(0), 0);
        // 900 s is one 15-minute block: 6 × 15 / 60 = 1.5, raised to the 2.0 minimum. 901 s starts
        // a second block, 3.0, and 1801 s a third, 4.5.
        assertEquals(2.0, UiUtils.calculateParkingFee(900), 0);
        assertEquals(3.0, UiUtils.calculateParkingFee(901), 0);
        assertEquals(3.0, UiUtils.calculateParkingFee(1800), 0);
        assertEquals(4.5, UiUtils.calculateParkingFee(1801), 0);
    }
}
