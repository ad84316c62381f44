/*
 * Tests the change-password screen in order: two submits that the form's own checks stop, one the
 * server refuses for a wrong old password, and one that succeeds. submit fills the three fields
 * and taps save. Afterwards the old password no longer logs in and the new one does.
 */
package ro.talbetro.bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core.Preferences;
import ro.talbetro.bsc.run.AppDriver;

/** Change password: the form's checks, the server's check of the old one, then the new one logs in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ProfilePasswordTest {

    static AppDriver submit(AppDriver app, String old, String password, String confirm) {
        return app.type("old_password", old).type("password", password).type("password_confirm", confirm).tap("save_btn");
    }

    @Test
    public void theOldPasswordMustBeRightThenTheNewOneLogsIn() throws Exception {
        AppDriver app = ProfileLoginTest.signUp("radu@example.com", "first123");
        ProfileLoginTest.drawer(app, R.string.action_settings).tap("change_password");
        assertTrue(app.current() instanceof ProfileChangePasswordActivity);
        int calls = AppDriver.server().log.size();

        // "first" has 5 characters, which is too short for the old password; "second12" passes;
        // the confirmation differs.
        submit(app, "first", "second12", "second13");
        String length = app.current().getString(R.string.error_password_format, 6, 32);
        assertEquals(length, ProfileLoginTest.error(app, "old_password"));
        assertNull(ProfileLoginTest.error(app, "password"));
        assertEquals(app.current().getString(R.string.error_password_confirm), ProfileLoginTest.error(app, "password_confirm"));
        // "sec" has 3 characters, below the minimum of 6.
        submit(app, "first123", "sec", "sec");
        assertEquals(length, ProfileLoginTest.error(app, "password"));
        // An unchanged log size shows that neither submit reached the server.
        assertEquals(calls, AppDriver.server().log.size());

        submit(app, "wrong123", "second12", "second12");
        assertTrue(app.waitUntil(5, () -> "The current password is not right\n".equals(app.toast())));
        assertTrue(app.current() instanceof ProfileChangePasswordActivity);
        submit(app, "first123", "second12", "second12");
        assertTrue(app.waitUntil(5, () -> "Your password was changed".equals(app.toast())));
        // A successful change returns to the settings screen.
        assertTrue(app.current() instanceof SettingsActivity);

        // With the session cleared first, openChooser finds no token and does not run the app's
        // logout.
        Preferences.clearSession();
        AppDriver again = ProfileLoginTest.openAccount("sign_in_btn");
        again.type("email", "radu@example.com").type("password", "first123").tap("primary_button");
        assertTrue(again.screen(), again.waitForText("Wrong e-mail address or password"));
        // The user never set a name, so the profile shows the e-mail, which is the text waited
        // for.
        ProfileLoginTest.login("radu@example.com", "second12", "radu@example.com");
    }
}
