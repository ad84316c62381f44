package ro.talbetro.bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ro.talbetro.bsc.ZenSetup.ANA;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ro.talbetro.bsc.run.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class ZenHistoryTest {

    @Test
    public void theHistoryListsTheUsersFinishedSessionsWithDatesAndCosts() throws Exception {
        ZenSetup.reset(ANA);
        AppDriver app = ZenSetup.openFromProfile();
        assertTrue(app.screen(), app.waitForText("Choose a spot"));
        app.tap("istoricParcare");
        assertTrue(app.waitUntil(10, () -> app.current() instanceof ZenParkingHistoryActivity));
        assertTrue(app.screen(), app.waitForText("7.5"));
        assertEquals(2, ((ListView) app.find("sessionListView")).getAdapter().getCount());
        String screen = app.screen();
        assertTrue(screen, screen.contains("sessionDate: 12/12/2026") && screen.contains("sessionDuration: 12:00"));
        assertTrue(screen, screen.contains("sessionDate: 10/12/2026") && screen.contains("sessionDuration: 1:15:00"));
        assertTrue(screen, screen.contains("sessionCost: 0.0"));
    }
}
