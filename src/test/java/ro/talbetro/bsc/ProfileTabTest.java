/*
 * Tests the profile tab: the user's id, level names, points and progress bar, the unread count on
 * the nav bar and the tab, and the shortcut buttons. text reads a TextView's text by id, and
 * weight reads the layout weight that splits the progress bar between its completed and
 * uncompleted parts. The unread tests change "seen" on the server's notifications and then leave
 * and return to the tab, so the app asks for the count again.
 */
package ro.talbetro.bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core.AppContext;
import ro.talbetro.bsc.run.AppDriver;

/** The profile tab's points and level, its unread badge and its shortcuts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ProfileTabTest {

    static String text(AppDriver app, String id) {
        return ((android.widget.TextView) app.find(id)).getText().toString();
    }

    /**
     * The progress bar is drawn as two views in a LinearLayout whose weights split its width.
     */
    static float weight(AppDriver app, String id) {
        return ((LinearLayout.LayoutParams) app.find(id).getLayoutParams()).weight;
    }

    @Test
    public void theProfileShowsNamePhotoPointsAndLevelProgressOfEachUser() throws Exception {
        AppDriver app = ProfileLoginTest.login("ana@example.com", "secret12", "Ana Popescu");
        assertEquals("ID 101", text(app, "profile_id"));
        assertEquals("Gold", text(app, "level_start"));
        assertEquals("240", text(app, "level_start_points"));
        assertEquals("Platinum", text(app, "level_end"));
        assertEquals("260", text(app, "level_end_points"));
        // 13 and 87 add up to 100, so the two weights act as percentages of the bar.
        assertEquals(13f, weight(app, "progress_completed"), 0);
        assertEquals(87f, weight(app, "progress_uncompleted"), 0);
        // The profile photo URL uses https even though the server serves it over http.
        assertEquals(AppDriver.server().origin().replace("http:", "https:") + "/img/ana.png", AppContext.profile.photo);

        AppDriver dan = ProfileLoginTest.login("dan@example.com", "parola99", "Dan Ionescu");
        assertEquals("Silver", text(dan, "level_start"));
        assertEquals("35", text(dan, "level_start_points"));
        assertEquals("Gold", text(dan, "level_end"));
        assertEquals("165", text(dan, "level_end_points"));
        assertEquals(17f, weight(dan, "progress_completed"), 0);
    }

    @Test
    public void theUnreadCountShowsOnTheNavBarAndTheProfileTabAndZeroHidesIt() throws Exception {
        JSONArray notifications = AppDriver.server().array("notifications");
        for (int i = 0; i < notifications.length(); i++) {
            // Setting seen to 0 on every server notification makes all of them unread.
            notifications.getJSONObject(i).put("seen", 0);
        }
        AppDriver app = ProfileLoginTest.login("ana@example.com", "secret12", "Ana Popescu");
        assertTrue(app.screen(), app.waitForText("mark: " + notifications.length()));
        // Leaving and returning to the tab makes the app ask the server for the count again.
        app.tap("profile_button_shops_map").back();
        // the count asked again on the return has come back before the notifications are read
        assertTrue(app.waitUntil(10, () -> AppContext.getUnreadCount() == notifications.length()));
        assertTrue(app.screen(), app.waitForText("badge_text: " + notifications.length()));

        for (int i = 0; i < notifications.length(); i++) {
            notifications.getJSONObject(i).put("seen", 1);
        }
        // With every notification seen, one return removes the nav bar mark, and a second one must
        // leave no badge either.
        app.tap("profile_button_shops_map").back();
        assertTrue(app.waitUntil(10, () -> app.find("mark") == null));
        app.tap("profile_button_shops_map").back();
        assertFalse(app.screen(), app.screen().contains("badge_text"));
    }

    @Test
    public void eachShortcutOpensItsScreen() throws Exception {
        AppDriver app = ProfileLoginTest.login("ana@example.com", "secret12", "Ana Popescu");
        // Each shortcut id is paired with the activity it must open; offers and points history
        // both open ListAllActivity.
        Object[][] shortcuts = {
                {"profile_button_scan_parking", ScanParkingTicketActivity.class},
                {"profile_button_offers", ListAllActivity.class},
                {"profile_button_gift_card", MyBenefitsActivity.class},
                {"profile_button_shops_map", ShopsMapActivity.class},
                {"profile_button_points_history", ListAllActivity.class},
                {"profile_button_learn", ScanReceiptTutorialActivity.class},
                {"profile_button_smart_parking", ZenParkingActivity.class},
        };
        for (Object[] shortcut : shortcuts) {
            app.tap((String) shortcut[0]);
            Class<?> screen = (Class<?>) shortcut[1];
            assertTrue(shortcut[0] + " " + app.current(), app.waitUntil(5, () -> screen.isInstance(app.current())));
            Activity opened = app.current();
            while (app.current() == opened) {
                app.back();
            }
            // The wait after returning comes before the next shortcut is tapped.
            app.waitFor(0.6);
        }
        // The promo code is returned as a QR_CODE scan, and a WebViewActivity must then open.
        app.tap("profile_button_scan_promo").scan("PROMO-2024-XYZ", "QR_CODE");
        assertTrue(app.screen(), app.waitUntil(5, () -> app.current() instanceof WebViewActivity));
        app.back().waitFor(0.6);
        Activity main = app.current();
        // The receipt shortcut opens no new screen: it selects the scan tab on the main activity
        // captured just before the tap.
        app.tap("profile_button_scan_receipt");
        assertTrue(main.findViewById(R.id.tab_button_scan).isSelected());
    }
}
