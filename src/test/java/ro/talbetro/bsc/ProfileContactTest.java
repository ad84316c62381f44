/*
 * Logs in through ProfileLoginTest, opens the three contact entries from the drawer, and checks
 * that each one shows only its own panel. The suggestions entry is left open so the test can check
 * that its form is filled in from the profile. It then sends a message, first without details and
 * then complete, and reads the stored message back from the server.
 */
package ro.talbetro.bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ro.talbetro.bsc.run.AppDriver;

/** The contact panels from the drawer, and the suggestions form prefilled and sent. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ProfileContactTest {

    @Test
    public void eachPanelIsReachableAndTheSuggestionIsSentFilledFromTheProfile() throws Exception {
        AppDriver app = ProfileLoginTest.login("ana@example.com", "secret12", "Ana Popescu");
        // Pairs each drawer string with the panel that entry must show.
        int[][] entries = {{R.string.contact, R.id.contact_schedule_panel}, {R.string.location, R.id.contact_location_panel},
                {R.string.drawer_contact_suggestions, R.id.contact_suggestions_panel}};
        for (int[] entry : entries) {
            ProfileLoginTest.drawer(app, entry[0]);
            assertTrue(app.current() instanceof ContactActivity);
            for (int panel : new int[]{R.id.contact_schedule_panel, R.id.contact_location_panel, R.id.contact_suggestions_panel}) {
                // Exactly one panel is visible: the one matching the entry.
                assertEquals(panel == entry[1], app.current().findViewById(panel).isShown());
            }
            // The suggestions entry stays open for the form checks that follow; the others return
            // to the main screen.
            if (entry[1] != R.id.contact_suggestions_panel) {
                app.back();
            }
        }
        // The name is filled in after the screen opens, so the test waits up to 5 seconds before
        // comparing.
        assertTrue(app.screen(), app.waitUntil(5, () -> "Ana Popescu".equals(ProfileTabTest.text(app, "contact_suggestions_name"))));
        assertEquals("ana@example.com", ProfileTabTest.text(app, "contact_suggestions_email"));
        assertEquals("0722000001", ProfileTabTest.text(app, "contact_suggestions_phone"));

        // A subject without details is refused with a toast and nothing is sent.
        app.type("contact_suggestions_subject", "Parking").tap("contact_suggestions_send_btn");
        assertTrue(app.waitUntil(5, () -> "Please write your message\n".equals(app.toast())));
        app.type("contact_suggestions_details", "More bike racks, please").tap("contact_suggestions_send_btn");
        assertTrue(app.screen(), app.waitForText("Thank you, Ana Popescu! We received your message."));
        // A sent message clears the subject field.
        assertEquals("", ProfileTabTest.text(app, "contact_suggestions_subject"));
        JSONArray messages = AppDriver.server().array("contact_messages");
        JSONObject sent = messages.getJSONObject(messages.length() - 1);
        // The three fields are joined into one string so a single comparison checks them all;
        // user_id is 101.
        assertEquals("101 Parking More bike racks, please", sent.getInt("user_id") + " " + sent.getString("subject") + " " + sent.getString("details"));
    }
}
