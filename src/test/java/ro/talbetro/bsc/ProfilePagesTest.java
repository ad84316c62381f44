/*
 * Opens screens that show web pages or leave the app and checks what they show or launch.
 * shownPage takes the last URL loaded into the screen's WebView, requires it to be on the stub
 * server and fetches it again, so the checks read the page's HTML. Launches of other apps are read
 * from AppDriver's list of external intents. The Uber test installs a package in the shadow
 * package manager to switch the screen from a web link to an app link.
 */
package ro.talbetro.bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import ro.talbetro.bsc.run.AppDriver;

/** Terms, the web pages under the base, shops map, Uber, and deleting the stored card. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ProfilePagesTest {

    /** The page the current WebView loaded, as the stand-in serves it. */
    static String shownPage(AppDriver app) throws Exception {
        // The WebView is found by its id and its last loaded URL is read from the Robolectric
        // shadow; the assert message shows the URL if it is elsewhere.
        String url = shadowOf((WebView) app.find("webview")).getLastLoadedUrl();
        assertTrue(url, url.startsWith(AppDriver.server().origin() + "/"));
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void termsComeFromResourcesAndTheWebPagesFromTheBase() throws Exception {
        // The terms link on the register screen loads its page from the server, too.
        AppDriver app = ProfileLoginTest.openAccount("register_btn").tap("termsAndConditionsLink");
        assertTrue(shownPage(app).contains("<h1>Terms and conditions</h1>"));
        app.back().back();

        app = ProfileLoginTest.login("ana@example.com", "secret12", "Ana Popescu");
        app.tap("profile_button_gift_card");
        assertTrue(shownPage(app).contains("<h1>Partners and benefits</h1>"));
        app.back().waitFor(0.6).tap("profile_button_shops_map");
        assertTrue(shownPage(app).contains("<h1>Shops map</h1>"));
        app.back();

        // The drawer's terms screen is built from the terms_titles and terms_texts string arrays.
        // Tapping the second title shows only its own text.
        ProfileLoginTest.drawer(app, R.string.terms);
        String[] titles = app.current().getResources().getStringArray(R.array.terms_titles);
        String[] texts = app.current().getResources().getStringArray(R.array.terms_texts);
        assertTrue(app.screen().contains(titles[0]) && app.screen().contains(titles[1]));
        app.tap(titles[1]);
        assertTrue(app.screen(), app.screen().contains(texts[1]) && !app.screen().contains(texts[0]));
        app.back();

        // Each pair holds the drawer title's resource and the start of the heading that the loaded
        // page must contain.
        Object[][] pages = {{R.string.faq, "Frequently asked questions"}, {R.string.privacy, "Privacy policy"},
                {R.string.program, "Opening hours"}};
        for (Object[] page : pages) {
            ProfileLoginTest.drawer(app, (Integer) page[0]);
            assertTrue(shownPage(app).contains("<h1>" + page[1]));
            app.back();
        }
    }

    @Test
    public void uberOpensTheAppWhenInstalledElseItsWebLink() throws Exception {
        AppDriver app = ProfileLoginTest.openChooser().back();
        ProfileLoginTest.drawer(app, R.string.ride_with_uber).tap("action_btn");
        // Without the Uber app installed, the action opens the web link.
        assertEquals("https://get.uber.com/go/BSC40", app.external.get(app.external.size() - 1).getDataString());
        app.back();

        PackageInfo uber = new PackageInfo();
        uber.packageName = "com.ubercab";
        shadowOf(app.current().getPackageManager()).installPackage(uber);
        ProfileLoginTest.drawer(app, R.string.ride_with_uber);
        assertEquals(app.current().getString(R.string.get_an_uber), ProfileTabTest.text(app, "title"));
        app.tap("action_btn");
        assertEquals("uber://?action=setPickup&pickup=my_location", app.external.get(app.external.size() - 1).getDataString());
    }

    @Test
    public void paymentDetailsDeleteTheStoredCardOfThatUserOnly() throws Exception {
        AppDriver app = ProfileLoginTest.login("dan@example.com", "parola99", "Dan Ionescu");
        ProfileLoginTest.drawer(app, R.string.action_settings).tap("payment_details").tap("deleteData");
        // describe() gives the failure message if the toast never comes.
        assertTrue(app.describe(), app.waitUntil(5, () -> "The card **** 1881 was deleted".equals(app.toast())));
        // Only Dan's (102) stored card is deleted, while Ana's (101) stays.
        assertEquals(null, AppDriver.server().find("payment_tokens", "user_id", 102));
        assertEquals("**** 4242", AppDriver.server().find("payment_tokens", "user_id", 101).getString("card"));
        // A second delete gets the server's message that no card is stored.
        app.tap("deleteData");
        assertTrue(app.waitUntil(5, () -> "No card is stored for this account\n".equals(app.toast())));
    }
}
