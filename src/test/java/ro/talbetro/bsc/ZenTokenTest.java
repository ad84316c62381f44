package ro.talbetro.bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ro.talbetro.bsc.ZenSetup.ANA;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.config.ParkingPage;
import app.core.Preferences;
import ro.talbetro.bsc.run.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class ZenTokenTest {

    @Test
    public void aStaleTokenGets401AndTheCallIsRepeatedWithANewOne() throws Exception {
        ZenSetup.reset(ANA);
        ZenSetup.hold(ANA, 1804, 1, false, 60);
        JSONObject user = AppDriver.server().find("users", "user_id", ANA);
        user.put("zen_token", "issued-later");
        Preferences.setZenToken("stale");
        int before = AppDriver.server().log.size();
        AppDriver app = AppDriver.startWith(ZenParkingActivity.class, ZenSetup.page(ParkingPage.ACTIVE_RESERVATION));
        assertTrue(app.screen(), app.waitForText("Spot 4 is reserved for you"));
        assertEquals(user.getString("zen_token"), Preferences.getZenToken());
        List<String> log = new ArrayList<>(AppDriver.server().log);
        log = log.subList(before, log.size());
        assertEquals(log.toString(), 1, log.indexOf("POST /zen/"));
        assertEquals(log.toString(), "GET /api/users/getcurrentsession", log.get(2));
    }
}
