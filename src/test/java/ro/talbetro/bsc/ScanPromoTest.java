/*
 * Tests that a scanned promo code opens the promotion's web page when the stub server knows the
 * code. An unknown code shows the server's error and the app stays on the main screen. The second
 * test checks that the page still opens when the user switches tabs while the request is still
 * pending.
 */
package ro.talbetro.bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ro.talbetro.bsc.run.AppDriver;

/** A scanned promo code goes to scan_barcode and opens its page, or shows the error. */
@RunWith(RobolectricTestRunner.class)
public class ScanPromoTest {

    @Test
    public void knownCodeOpensItsPageAndUnknownCodeShowsTheServersError() throws Exception {
        ScanSetup.user(101);
        AppDriver app = ScanSetup.scanTab();
        app.tap("scan_promo_btn").scan("5941234567890", "EAN_13");
        assertTrue(app.waitUntil(10, () -> app.current() instanceof WebViewActivity));
        String url = shadowOf((WebView) app.find("webview")).getLastLoadedUrl();
        assertEquals(AppDriver.server().origin() + "/promo/5941234567890", url);
        assertTrue(ScanSetup.get(url).contains("20% off winter shoes"));

        app.back();
        // The code and its format go to the server whatever they are. Unknown text in a QR code
        // gets the error, and the app stays on MainActivity.
        app.tap("scan_promo_btn").scan("NOT-A-PROMO", "QR_CODE");
        assertTrue(app.screen(), app.waitForText("The code NOT-A-PROMO is not a promotion of the mall"));
        assertTrue(app.current() instanceof MainActivity);
    }

    @Test
    public void theCodesPageOpensWhenTheUserLeftTheScanTabBeforeTheAnswer() throws Exception {
        ScanSetup.user(101);
        AppDriver app = ScanSetup.scanTab();
        // the server holds its answer until the user is on the news tab
        synchronized (AppDriver.server()) {
            app.tap("scan_promo_btn").scan("5941234567890", "EAN_13");
            app.tap("tab_button_news");
        }
        // The scan tab is no longer showing, yet the delayed answer must still open the code's
        // WebViewActivity.
        assertTrue(app.waitUntil(10, () -> app.current() instanceof WebViewActivity));
        assertEquals(AppDriver.server().origin() + "/promo/5941234567890",
                shadowOf((WebView) app.find("webview")).getLastLoadedUrl());
    }
}
