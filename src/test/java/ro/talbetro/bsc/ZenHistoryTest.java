/*
 * Tests the parking history screen. The user set up by ZenSetup unblocks spot 2, and the session's
 * access time is moved 130 seconds into the past. After ZenSetup.later, the spot choice shows
 * again. The history must then list three sessions: the one just ended, with today's date, and two
 * stored ones, each with its date, duration and cost.
 */
package ro.talbetro.bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ro.talbetro.bsc.ZenSetup.ANA;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ro.talbetro.bsc.run.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class ZenHistoryTest {

    @Test
    public void theHistoryListsTheUsersFinishedSessionsWithDatesAndCosts() throws Exception {
        ZenSetup.reset(ANA);
        AppDriver app = ZenSetup.openFromProfile();
        assertTrue(app.screen(), app.waitForText("Choose a spot"));
        app.tap("2").tap("butonAccesareParcare").tap("btn");
        assertTrue(app.screen(), app.waitForText("Spot 2 is unblocked"));
        // accessTime is stored in epoch seconds, so the session appears to have started 130
        // seconds ago.
        ZenSetup.session(ANA).put("accessTime", System.currentTimeMillis() / 1000 - 130);
        ZenSetup.later(app, 10);
        assertTrue(app.screen(), app.waitForText("Choose a spot"));
        app.tap("istoricParcare");
        assertTrue(app.waitUntil(10, () -> app.current() instanceof ZenParkingHistoryActivity));
        assertTrue(app.screen(), app.waitForText("7.5"));
        // There are three rows: the session just ended plus two stored on the server for this
        // user.
        assertEquals(3, ((ListView) app.find("sessionListView")).getAdapter().getCount());
        String screen = app.screen();
        assertTrue(screen, screen.contains("sessionDate: " + new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date())));
        // An unset timestamp formatted as a date would show 1970, so no row may contain it.
        assertFalse(screen, screen.contains("1970"));
        assertTrue(screen, screen.contains("sessionDate: 12/12/2026") && screen.contains("sessionDuration: 12:00"));
        assertTrue(screen, screen.contains("sessionDate: 10/12/2026") && screen.contains("sessionDuration: 1:15:00"));
        assertTrue(screen, screen.contains("sessionCost: 0.0"));
    }
}
