/*
 * Drives the Zen parking lot screen under Robolectric. Each test resets the server data, logs a
 * user in and opens the lot from the profile, then checks what is drawn and what session the
 * server holds. Changes made mid-test through ZenSetup.hold or a replaced handler show how the
 * screen treats answers that change the lot or arrive after the user left.
 */
package ro.talbetro.bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ro.talbetro.bsc.ZenSetup.ANA;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ro.talbetro.bsc.run.AppDriver;
import ro.talbetro.bsc.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ZenLotTest {

    @Test
    @Config(qualifiers = "xhdpi")
    public void theLotShowsFreeSpotsPricesAndPagesAndReservesTheChosenSpot() throws Exception {
        ZenSetup.reset(ANA);
        AppDriver app = ZenSetup.openFromProfile();
        assertTrue(app.screen(), app.waitForText("Choose a spot"));
        assertNotNull(app.find("1"));
        assertNull("spot 3 is taken", app.find("3"));
        // An xhdpi screen has density 2, so a 16sp label is 32 px at the default font scale.
        assertEquals("16sp on a screen of density 2", 32f, ((TextView) app.find("1")).getTextSize(), 0);
        assertTrue(ZenSetup.text(app, "tarifParcare"), ZenSetup.text(app, "tarifParcare").contains("6.00 RON/60 min"));
        assertTrue(ZenSetup.text(app, "tarifRezervare").contains("5 RON / 30 min"));

        app.tap("helpRezervareButton");
        assertTrue(app.screen(), app.waitForText("A spot can be held for up to 45 minutes."));
        // the lot reloads on return; the map is opened once it is drawn (a late answer would mark it drawn)
        app.back();
        assertTrue(app.screen(), app.waitUntil(10, () -> app.find("5") != null));
        app.tap("hartaParcarii");
        assertTrue(app.screen(), app.waitForText("1 Example Street, Bucharest, Mall Parking P1"));
        app.back();
        assertTrue(app.screen(), app.waitUntil(10, () -> app.find("5") != null));

        // Spot 5 is spot 1805. Tapping it names it on the access button, and reserving leaves a
        // status 1 session for that spot.
        app.tap("5");
        assertEquals("Access spot 5", ZenSetup.text(app, "butonAccesareParcare"));
        app.tap("butonRezervaParcare");
        assertTrue(app.screen(), app.waitForText("Spot 5 is reserved for you"));
        assertEquals(1805, ZenSetup.session(ANA).getInt("parkingSpotId"));
        assertEquals(1, ZenSetup.session(ANA).getInt("status"));
    }

    @Test
    public void aSpotAnotherDriverTookMeanwhileIsBusy() throws Exception {
        ZenSetup.reset(ANA);
        AppDriver app = ZenSetup.openFromProfile();
        assertTrue(app.screen(), app.waitForText("Choose a spot"));
        // User 902 takes spot 4 (1804) after the lot was drawn. The screen still offers it, so
        // only the reserve answer can report it taken.
        ZenSetup.hold(902, 1804, 1, false, 0);
        app.tap("4").tap("butonRezervaParcare");
        assertTrue(app.waitUntil(10, () -> "This spot is taken. Please choose another one.".equals(app.toast())));
        assertNull(ZenSetup.session(ANA));
        assertTrue(app.find("spotsTitle").isShown());

        // the same answer coming after the user left the lot is let be
        assertTrue(app.waitUntil(5, () -> app.find("butonRezervaParcare").isEnabled()));
        // Handlers run holding the server's monitor, since the gated handler below calls
        // server.wait. While this block holds it, the reserve answer cannot come until back has
        // left the lot.
        synchronized (AppDriver.server()) {
            app.tap("butonRezervaParcare").back();
        }
        app.tap("profile_button_smart_parking");
        assertTrue(app.screen(), app.waitForText("Choose a spot"));
    }

    @Test
    public void aLaterAnswerForTheLotDrawsItsSpotsAnew() throws Exception {
        ZenSetup.reset(ANA);
        // the lot's answers wait until the test lets them go, one at a time
        StubServer server = AppDriver.server();
        StubServer.Handler lot = server.zen.get("parkinglots/");
        // gate[0] is how many answers are let through, and gate[1] counts the requests seen.
        // Request n waits until gate[0] reaches n, and wait() frees the monitor meanwhile.
        int[] gate = {0, 0};
        server.zen.put("parkinglots/", req -> {
            int turn = ++gate[1];
            while (gate[0] < turn) {
                server.wait();
            }
            // The answer is built only after release, so it reflects the spots as they stand then.
            return lot.handle(req);
        });
        AppDriver app = ZenSetup.openFromProfile();
        assertTrue(app.screen(), app.waitUntil(10, () -> app.find("helpRezervareButton") != null));
        // the help page and back before the lot came: the returning lot asks again
        app.tap("helpRezervareButton").back();
        let(server, gate, 1);
        assertTrue(app.screen(), app.waitUntil(10, () -> app.find("5") != null));
        // Spot 5 is taken before the second, already waiting, request is let go, so its answer
        // must drop spot 5 and keep spot 4.
        ZenSetup.hold(902, 1805, 1, false, 0);
        let(server, gate, 2);
        assertTrue(app.screen(), app.waitUntil(10, () -> app.find("5") == null));
        assertNotNull(app.screen(), app.find("4"));
    }

    /**
     * Raises the count of released answers under the monitor, as notifyAll requires; each waiting
     * handler then rechecks its turn.
     */
    private static void let(StubServer server, int[] gate, int answers) {
        synchronized (server) {
            gate[0] = answers;
            server.notifyAll();
        }
    }
}
