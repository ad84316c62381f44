/*
 * Tests the settings screen. The notification switch and the language choice are sent to the
 * server, and the language is also stored in Preferences, set as the default Locale and applied to
 * the resources. chooseLanguage sets the spinner's position in code and waits half a second:
 * position 0 gives "ro" and position 1 gives "en". The second test opens each settings row's
 * screen and checks that a Facebook login gets no change-password row.
 */
package ro.talbetro.bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

import app.core.Preferences;
import ro.talbetro.bsc.run.AppDriver;

/** Settings on the server, the language switch, and the rows' screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ProfileSettingsTest {

    /**
     * Setting the selection in code triggers the spinner's listener the same way a user's pick
     * does.
     */
    static AppDriver chooseLanguage(AppDriver app, int position) {
        ((Spinner) app.find("language_spinner")).setSelection(position);
        return app.waitFor(0.5);
    }

    @Test
    public void theSwitchAndTheLanguageAreStoredAndTheLanguageIsAppliedAndSent() throws Exception {
        AppDriver app = ProfileLoginTest.login("ana@example.com", "secret12", "Ana Popescu");
        JSONObject ana = AppDriver.server().find("users", "user_id", 101);
        ProfileLoginTest.drawer(app, R.string.action_settings).waitFor(0.5);
        SwitchCompat notifications = (SwitchCompat) app.find("switch1");
        assertTrue(notifications.isChecked());
        // The switch starts on; tapping it stores 0 in notification_baneasa for user 101.
        app.tap("switch1").waitFor(0.5);
        assertEquals(0, ana.getInt("notification_baneasa"));

        chooseLanguage(app, 0);
        assertEquals("ro", ana.getString("language"));
        assertEquals("ro", Preferences.getLanguage());
        assertEquals("ro", Locale.getDefault().getLanguage());
        assertEquals("ro", app.current().getResources().getConfiguration().getLocales().get(0).getLanguage());
        // restart_now rebuilds the app into MainActivity, whose texts must now be Romanian.
        app.tap(app.current().getString(R.string.restart_now));
        assertTrue(app.current() instanceof MainActivity);
        assertTrue(app.screen(), app.waitForText("level_start: Aur"));
        assertTrue(app.screen(), app.screen().contains("btn_text: Scanează bonul fiscal"));

        ProfileLoginTest.drawer(app, R.string.action_settings).waitFor(0.5);
        // After the restart the switch still reads off, as the server stored it.
        assertFalse(((SwitchCompat) app.find("switch1")).isChecked());
        // With restart_later nothing is rebuilt at once.
        chooseLanguage(app, 1).tap(app.current().getString(R.string.restart_later)).back();
        assertEquals("en", ana.getString("language"));
        assertEquals("en", Locale.getDefault().getLanguage());
        // The main screen shows English again only after another screen has been opened and left.
        app.tap("profile_button_shops_map").back();
        assertTrue(app.screen(), app.waitForText("level_start: Gold"));
    }

    @Test
    public void theRowsOpenTheirScreensAndChangePasswordIsNotForFacebookUsers() throws Exception {
        AppDriver app = ProfileLoginTest.login("ana@example.com", "secret12", "Ana Popescu");
        ProfileLoginTest.drawer(app, R.string.action_settings);
        Object[][] rows = {{"edit_profile", ProfileEditActivity.class},
                {"change_password", ProfileChangePasswordActivity.class}, {"payment_details", PayManagementActivity.class}};
        for (Object[] row : rows) {
            app.tap((String) row[0]);
            assertTrue(app.current().toString(), ((Class<?>) row[1]).isInstance(app.current()));
            Activity opened = app.current();
            // Back is pressed until that activity is no longer current, however many presses that
            // takes.
            while (app.current() == opened) {
                app.back();
            }
        }

        app = ProfileLoginTest.openChooser().tap("login_with_fb_btn");
        // Id 10021 logs in as Dan.
        app.facebook("fb-token-3", "10021");
        assertTrue(app.screen(), app.waitForText("Dan Ionescu"));
        ProfileLoginTest.drawer(app, R.string.action_settings);
        assertTrue(app.find("edit_profile").isShown());
        // find gives null, so the change-password row is not there at all for a Facebook login.
        assertEquals(null, app.find("change_password"));
    }
}
