/*
 * Tests e-mail login, sign-up, password reset, logout and the login form's own checks, and holds
 * the helpers that the other profile tests build on. openChooser restarts the app logged out,
 * openAccount goes on to the e-mail screen, and login and signUp fill that screen and wait until
 * the user shows. The asserts check both the app's Preferences and what AppDriver.server()
 * recorded in its users, devices, mails and call log.
 */
package ro.talbetro.bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import android.content.DialogInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.core.AppContext;
import app.core.Preferences;
import ro.talbetro.bsc.run.AppDriver;
import ro.talbetro.bsc.stub.StubServer;

/** E-mail login, sign-up, password reset, logout and the login form's checks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ProfileLoginTest {

    /** Starts the app logged out and opens the login chooser from the profile tab's login button. */
    static AppDriver openChooser() throws Exception {
        AppDriver app = AppDriver.start();
        String no = app.current().getString(R.string.q_no);
        // A "no" answer is tapped only when such a dialog is on screen after start.
        if (app.find(no) != null) {
            app.tap(no);
        }
        // Any stored session is ended through the app's own logout, so every caller starts from
        // the chooser logged out.
        if (Preferences.getSessionToken() != null) {
            ((app.base.BaseActivity) app.current()).performLogout();
        }
        app.tap("tab_button_profile").tap("login_btn");
        assertTrue(app.current() instanceof LoginChooserActivity);
        return app;
    }

    static AppDriver openAccount(String chooserButton) throws Exception {
        AppDriver app = openChooser().tap(chooserButton);
        assertTrue(app.current() instanceof AccountActivity);
        return app;
    }

    /** Logs in through the app's own login screen and waits for the profile tab to show the user. */
    static AppDriver login(String email, String password, String name) throws Exception {
        AppDriver app = openAccount("sign_in_btn");
        // primary_button submits whichever form is showing: login, register or password reset.
        app.type("email", email).type("password", password).tap("primary_button");
        assertTrue(app.screen(), app.waitForText(name));
        return app;
    }

    /** Signs a new user up through the app's own register screen; the profile then shows the e-mail. */
    static AppDriver signUp(String email, String password) throws Exception {
        AppDriver app = openAccount("register_btn");
        app.type("email", email).type("password", password).type("password_confirm", password);
        // The agreement box must be ticked or the form refuses to send, as
        // theFormChecksShowTheirMessagesAndSendNothing shows.
        app.tap("agree_checkbox").tap("primary_button");
        assertTrue(app.screen(), app.waitForText(email));
        return app;
    }

    /** Opens a screen of the drawer by its title. */
    static AppDriver drawer(AppDriver app, int title) {
        // The drawer is given 0.3 s to open before its item is found and tapped by its title text.
        return app.tap("nav_bar_menu_btn").waitFor(0.3).tap(app.current().getString(title));
    }

    /**
     * Only the first device record is read; the tests treat it as this app's device.
     */
    static JSONObject device() throws Exception {
        return AppDriver.server().array("devices").getJSONObject(0);
    }

    @Test
    public void emailLoginShowsTheProfileAndLogoutDetachesTheDevice() throws Exception {
        AppDriver app = login("dan@example.com", "parola99", "Dan Ionescu");
        assertTrue(app.current() instanceof MainActivity);
        assertTrue(app.screen().contains("ID 102"));
        assertEquals(102, device().getInt("user_id"));

        // Logging in as Ana moves the same device record from user 102 to 101.
        app = login("ana@example.com", "secret12", "Ana Popescu");
        assertEquals(101, device().getInt("user_id"));
        app.tap("nav_bar_menu_btn").waitFor(0.3).tap("logout_btn");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The array is fetched once and polled. Logout must set the device's user_id to 0, and
        // optInt also gives 0 if the field is missing.
        org.json.JSONArray devices = AppDriver.server().array("devices");
        assertTrue(app.waitUntil(10, () -> devices.optJSONObject(0).optInt("user_id") == 0));
        assertNull(Preferences.getSessionToken());
        assertNull(AppContext.profile);
        assertTrue(app.find("login_btn").isShown());
    }

    @Test
    public void aLoginAnsweredAfterTheUserWentBackStillLogsIn() throws Exception {
        AppDriver app = openAccount("sign_in_btn");
        StubServer server = AppDriver.server();
        // the server answers only once the user has left the login screen
        synchronized (server) {
            app.type("email", "dan@example.com").type("password", "parola99").tap("primary_button");
            app.back();
            assertTrue(app.current() instanceof MainActivity);
        }
        // Once the lock is released, the reply arrives with the login screen gone; it must still
        // store the session and attach the device to user 102.
        assertTrue(app.waitUntil(10, () -> Preferences.getSessionToken() != null));
        org.json.JSONArray devices = server.array("devices");
        assertTrue(app.waitUntil(10, () -> devices.optJSONObject(0).optInt("user_id") == 102));
        assertTrue(app.current() instanceof MainActivity);
    }

    @Test
    public void aWrongPasswordShowsTheServersErrorAndLogsNobodyIn() throws Exception {
        AppDriver app = openAccount("sign_in_btn");
        // Ana's password is "secret12", so "parola99" is wrong for her.
        app.type("email", "ana@example.com").type("password", "parola99").tap("primary_button");
        assertTrue(app.screen(), app.waitForText("Wrong e-mail address or password"));
        assertNull(Preferences.getSessionToken());
        assertTrue(app.current() instanceof AccountActivity);
    }

    @Test
    public void signUpMakesAUserWhoIsLoggedIn() throws Exception {
        AppDriver app = signUp("maria@example.com", "maria123");
        JSONObject user = AppDriver.server().find("users", "email", "maria@example.com");
        // The server stores the password exactly as typed.
        assertEquals("maria123", user.getString("password"));
        assertEquals(user.getInt("user_id"), device().getInt("user_id"));

        app = openAccount("register_btn");
        app.type("email", "ana@example.com").type("password", "maria123").type("password_confirm", "maria123");
        app.tap("agree_checkbox").tap("primary_button");
        assertTrue(app.screen(), app.waitForText("exists already"));
        assertNull(Preferences.getSessionToken());
    }

    @Test
    public void passwordResetSendsTheMailOfAKnownAddressOnly() throws Exception {
        AppDriver app = openAccount("sign_in_btn");
        // tertiary_button opens the reset form; an unknown address gets the server's message.
        app.tap("tertiary_button").type("email", "nobody@example.com").tap("primary_button");
        assertTrue(app.screen(), app.waitForText("No account uses this e-mail address"));
        app.back();
        app.type("email", "dan@example.com").tap("primary_button");
        assertTrue(app.screen(), app.waitForText(app.current().getString(R.string.recover_password_alert_check_mail, "dan@example.com")));
        org.json.JSONArray mails = AppDriver.server().array("mails");
        assertEquals("dan@example.com", mails.getJSONObject(mails.length() - 1).getString("to"));
        // Exactly one mail: the unknown address caused none.
        assertEquals(1, mails.length());
    }

    @Test
    public void theFormChecksShowTheirMessagesAndSendNothing() throws Exception {
        AppDriver app = openAccount("sign_in_btn");
        // The call log's size before typing lets the final check look only at calls made after it.
        int calls = AppDriver.server().log.size();
        // "ana@example" is refused as an e-mail, and "short" has 5 characters, below the minimum
        // of 6.
        app.type("email", "ana@example").type("password", "short").tap("primary_button");
        String emailError = app.current().getString(R.string.error_email_format);
        String lengthError = app.current().getString(R.string.error_password_format, 6, 32);
        assertEquals(emailError, error(app, "email"));
        assertEquals(lengthError, error(app, "password"));

        // This password has 33 characters, one above the maximum of 32, while the e-mail is now
        // valid, so only the password shows an error.
        app.type("email", "ana@example.com").type("password", "012345678901234567890123456789012").tap("primary_button");
        assertNull(error(app, "email"));
        assertEquals(lengthError, error(app, "password"));

        // secondary_button switches to the register form, which also checks the confirmation and
        // the agreement box.
        app.tap("secondary_button");
        app.type("email", "new@example.com").type("password", "secret12").type("password_confirm", "secret13");
        app.tap("primary_button");
        assertEquals(app.current().getString(R.string.error_password_confirm), error(app, "password_confirm"));
        assertEquals(app.current().getString(R.string.error_agree), error(app, "agree_checkbox"));
        // The half-second wait gives any background request time to reach the log before checking
        // that no login or signup call was sent.
        app.waitFor(0.5);
        assertFalse(AppDriver.server().log.stream().skip(calls)
                .anyMatch(call -> call.contains("login") || call.contains("signup")));
    }

    /**
     * Reads the error set on the field; it returns null when the field shows none.
     */
    static String error(AppDriver app, String id) {
        CharSequence error = ((TextView) app.find(id)).getError();
        return error == null ? null : error.toString();
    }
}
