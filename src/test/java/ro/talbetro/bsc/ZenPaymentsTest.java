/*
 * Follows a due parking payment for user DAN from the profile's dialog to the payment web page and
 * back.
 */
package ro.talbetro.bsc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ro.talbetro.bsc.ZenSetup.DAN;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.Preferences;
import ro.talbetro.bsc.run.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class ZenPaymentsTest {

    @Test
    public void aDuePaymentShowsItsDialogAndThePayPageStaysUnpaidUntilPaid() throws Exception {
        ZenSetup.reset(DAN);
        AppDriver app = AppDriver.start();
        app.tap("tab_button_profile");
        assertTrue(app.screen(), app.waitForText("You have 21.50 RON to pay for parking."));
        app.tap("Pay now");
        assertTrue(app.waitUntil(10, () -> app.current() instanceof WebViewActivity));
        String page = shadowOf((WebView) app.find("webview")).getLastLoadData().data;
        assertTrue(page, page.contains("Amount due: 21.50 RON") && page.contains("Status: unpaid"));
        // Posting the form with a card and no expiry leaves payment 1 unpaid.
        app.pay("4111 1111 1111 1111", null);
        assertFalse(AppDriver.server().find("zen_payments", "id", 1).optBoolean("paid"));
        String url = AppDriver.server().origin() + "/zen/pay?uuid=" + Preferences.getSessionToken();
        // The payment is completed on the server through payForTest on the session's pay URL. The
        // web view then loads that URL before going back.
        AppDriver.server().payForTest(url);
        app.browse((WebView) app.find("webview"), url, "GET", null).back();
        // Switching tabs shows the profile again; after three seconds no due amount may be listed.
        app.tap("tab_button_news").tap("tab_button_profile");
        app.waitFor(3);
        assertFalse(app.screen(), app.screen().contains("to pay for parking"));
    }
}
