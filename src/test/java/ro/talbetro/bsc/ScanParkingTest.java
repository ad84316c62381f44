/*
 * Robolectric tests that drive the app through AppDriver against the stub server to scan a parking
 * ticket. In the first test, a ticket with a fee is paid on its web page, and the stub server has
 * to confirm the payment. Scanned again, the same ticket offers validation instead, and the
 * save-card choice is kept. In the second test, an unknown ticket shows the server's error and the
 * app returns to the main screen. openScanner needs the profile loaded before it taps the scan
 * tab. webPage waits for the web view screen before it reads the URL.
 */
package ro.talbetro.bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.CompoundButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.AppContext;
import ro.talbetro.bsc.run.AppDriver;
import ro.talbetro.bsc.stub.StubServer;

/** A scanned parking ticket shows its fee and payment page, or its validation. */
@RunWith(RobolectricTestRunner.class)
public class ScanParkingTest {

    /** Opens the parking scan from the scan tab once the profile is loaded; returns the scanner's intent. */
    static Intent openScanner(AppDriver app) {
        // The scan buttons are tapped only after AppContext.profile is set, so the taps do not
        // land before the profile has loaded. If the wait runs out, waitUntil returns false and
        // the assertion fails the test.
        assertTrue(app.waitUntil(10, () -> AppContext.profile != null));
        app.tap("tab_button_scan").tap("scan_parking_ticket_btn");
        assertTrue(app.current() instanceof ScanParkingTicketActivity);
        // The scanner is launched as an outside intent, which AppDriver records in external. The
        // last recorded intent is the one this tap started.
        return app.external.get(app.external.size() - 1);
    }

    /**
     * Waits up to 10 for WebViewActivity and returns the URL last loaded into its webview.
     */
    static String webPage(AppDriver app) {
        assertTrue(app.waitUntil(10, () -> app.current() instanceof WebViewActivity));
        return shadowOf((WebView) app.find("webview")).getLastLoadedUrl();
    }

    @Test
    public void ticketWithFeeIsPaidOnItsPageThenValidatedAndTheSaveCardChoiceIsKept() throws Exception {
        StubServer server = AppDriver.server();
        ScanSetup.user(101);
        JSONObject user = server.find("users", "user_id", 101);
        // The stored user starts with save_payment_details set to 1, so the card switch should
        // open checked. The test keeps this same JSONObject so it can read the server's later
        // update.
        user.put("save_payment_details", "1");
        AppDriver app = AppDriver.start();
        assertEquals("ITF", openScanner(app).getStringExtra("SCAN_FORMATS"));
        app.scan("00123456789012", "ITF");
        assertTrue(app.screen(), app.waitForText("To pay: 10.00 lei"));
        assertTrue(app.screen().contains("The first 2 hours are free"));
        CompoundButton saveCard = (CompoundButton) app.find("cardSwitch");
        assertTrue(saveCard.isChecked());
        // Turning the switch off must show the toast and write "0" to the stored user.
        app.tap("cardSwitch");
        assertTrue(app.waitUntil(10, () -> "Your card will not be saved".equals(app.toast())));
        assertEquals("0", user.getString("save_payment_details"));

        app.tap("pay_parking_ticket_pay_btn");
        String payment = webPage(app);
        assertEquals(server.origin() + "/parking/pay/00123456789012", payment);
        assertTrue(ScanSetup.get(payment).contains("Unpaid"));
        // Paying in the app alone leaves the page Unpaid. Only the stub server's payForTest marks
        // the ticket as paid.
        app.pay("4111111111111111", null);
        assertTrue(ScanSetup.get(payment).contains("Unpaid"));
        server.payForTest(payment);
        assertTrue(ScanSetup.get(payment).contains("Paid"));

        // The same ticket, now paid, is scanned again. It must offer validation instead of
        // payment, and the switch must stay off because it is read back from the server's "0".
        app.back().back();
        openScanner(app);
        app.scan("00123456789012", "ITF");
        assertTrue(app.screen(), app.waitForText("Nothing to pay"));
        assertFalse(((CompoundButton) app.current().findViewById(R.id.cardSwitch)).isChecked());
        app.tap("pay_parking_ticket_validate_btn");
        assertEquals(server.origin() + "/parking/validation/00123456789012", webPage(app));
    }

    @Test
    public void unknownTicketShowsTheErrorAndTheScreenCloses() throws Exception {
        ScanSetup.user(102);
        AppDriver app = AppDriver.start();
        openScanner(app);
        app.scan("99990000111122", "ITF");
        assertTrue(app.screen(), app.waitForText("The ticket 99990000111122 is not a parking ticket of the mall"));
        // The error screen closes by itself: within 6 the app is back on MainActivity.
        assertTrue(app.waitUntil(6, () -> app.current() instanceof MainActivity));
    }
}
