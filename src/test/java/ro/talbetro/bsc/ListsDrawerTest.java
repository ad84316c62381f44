/*
 * Opens every drawer entry in turn from the main screen, checks where it leads, and then logs out
 * through the drawer. ENTRIES drives the loop. A row with an activity name is checked by that
 * class and then by the end of the web view's loaded URL or by a text on screen. A row without one
 * is either an outside link, compared with the newest recorded external intent, or the parking
 * reservation, recognised by its "GET " request. After each entry the test backs out to
 * MainActivity and waits for the drawer to close, so the next tap starts from the same state.
 */
package ro.talbetro.bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.base.MainBaseActivity;
import app.core.Preferences;
import ro.talbetro.bsc.run.AppDriver;

/** Each drawer entry opens its screen; logout asks, then logs out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ListsDrawerTest {

    /** Entry title → the activity it opens and a text (or page) it shows, or the outside link. */
    private static final String[][] ENTRIES = {
            {"FAQ", "WebViewActivity", "/faq/en"},
            {"Terms and conditions", "TermsActivity", "1. General"},
            {"Privacy policy", "WebViewActivity", "/privacy/en"},
            {"Contact", "ContactActivity", ""},
            {"Opening hours", "WebViewActivity", "/schedule/en"},
            {"Location", "ContactActivity", "nav_bar_title: Location"},
            {"Suggestions", "ContactActivity", "nav_bar_title: Contact"},
            {"Partners and benefits", "WebViewActivity", "/benefits/en"},
            {"Promotions", "ListAllActivity", "Second coat half price"},
            {"Events", "ListAllActivity", "Kids' workshop"},
            {"Gift card", "VoucherActivity", "checkBalanceBtn"},
            {"3D map", null, "market://details?id=com.wearethnk.BaneasaNavigation"},
            {"Ride with Uber", "UberActivity", ""},
            {"Facebook", null, "https://www.facebook.com/ExampleMall/"},
            {"Settings", "SettingsActivity", ""},
            {"Payment details", "PayManagementActivity", ""},
            {"Parking reservation", null, "GET /api/users/getcurrentsession"},
    };

    @Test
    public void eachEntryOpensItsScreenAndLogoutAsksFirst() throws Exception {
        ListsSteps.user(101);
        AppDriver app = AppDriver.start();
        for (String[] entry : ENTRIES) {
            // Counts session requests before the tap, so the reservation branch waits for a new
            // request rather than one left over from an earlier entry.
            int zen = ListsSteps.count("GET /api/users/getcurrentsession");
            // The pauses let the drawer slide open and the tapped screen start before anything is
            // read.
            app.tap("nav_bar_menu_btn").waitFor(0.8).tap(entry[0]).waitFor(0.3);
            Activity shown = app.current();
            // Only the parking row has a null activity and a "GET " text; the other rows with a
            // null activity are outside links.
            if (entry[1] == null && entry[2].startsWith("GET ")) {
                // the reservation screen asks the parking server for the session, and closes without one
                assertTrue(app.waitUntil(5, () -> ListsSteps.count(entry[2]) > zen && app.current() instanceof MainActivity));
                continue;
            } else if (entry[1] == null) {
                assertTrue(shown instanceof MainActivity);
                assertEquals(entry[2], app.external.get(app.external.size() - 1).getDataString());
                continue;
            }
            // The entry title is the assertion message, so a failure names the drawer row.
            assertEquals(entry[0], entry[1], shown.getClass().getSimpleName());
            // Web pages are matched by the URL last loaded into the web view; for example, FAQ
            // must end with "/faq/en".
            if (entry[1].equals("WebViewActivity")) {
                String url = shadowOf((WebView) app.find("webview")).getLastLoadedUrl();
                assertTrue(url, url.endsWith(entry[2]));
            } else {
                assertTrue(entry[0] + "\n" + app.screen(), app.waitForText(entry[2]));
            }
            // Backs out as many times as needed, whatever depth the entry left the app at.
            while (!(app.current() instanceof MainActivity)) {
                app.back();
            }
            // Waits up to 2 seconds for both MainActivity and a closed drawer, so the next menu
            // tap opens the drawer rather than closing it.
            assertTrue(entry[0], app.waitUntil(2, () -> app.current() instanceof MainActivity
                    && !((MainBaseActivity) app.current()).drawerFragment.isDrawerOpen()));
        }

        app.tap("nav_bar_menu_btn").waitFor(0.8);
        // The logout button is found inside the drawer view by resource id and clicked; it has to
        // ask for confirmation before doing anything.
        app.current().findViewById(R.id.navigation_drawer).findViewById(R.id.logout_btn).performClick();
        app.waitFor(0.1);
        assertTrue(app.screen(), app.screen().contains(app.current().getString(R.string.are_you_sure_logout)));
        ListsSteps.press(app, ListsSteps.YES);
        // Confirming clears the session token at once, and within 5 seconds the device is no
        // longer linked to a user (device() returns 0).
        assertNull(Preferences.getSessionToken());
        assertTrue(app.waitUntil(5, () -> ListsSteps.device() == 0));
    }
}
