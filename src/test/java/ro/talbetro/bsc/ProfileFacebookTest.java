/*
 * Tests Facebook login by tapping the login button and handing a token and a Facebook id to the
 * app through AppDriver.facebook, then checking the session, the login type and what the stub
 * server recorded. The first test covers an id the server already knows and one it has to create a
 * user for, which the device then points to. The second test covers a cancel, an empty token the
 * server refuses, and a login endpoint replaced so that it answers 500.
 */
package ro.talbetro.bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.login.LoginManager;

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

/** Facebook login through the stand-in SDK, for a known and a new Facebook user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ProfileFacebookTest {

    @Test
    public void aTokenLogsInTheFacebookUserTheServerFindsOrMakes() throws Exception {
        AppDriver app = ProfileLoginTest.openChooser();
        app.tap("login_with_fb_btn");
        // Id 10021 belongs to user 102 on the server, so that user's record gets this token.
        app.facebook("fb-token-1", "10021");
        assertTrue(app.screen(), app.waitForText("Dan Ionescu"));
        assertTrue(app.current() instanceof MainActivity);
        assertEquals(AppContext.LoginType.FB, Preferences.getLoginType());
        assertEquals("fb-token-1", AppDriver.server().find("users", "user_id", 102).getString("facebook_token"));

        app = ProfileLoginTest.openChooser();
        app.tap("login_with_fb_btn");
        app.facebook("fb-token-2", "55501");
        // An unknown id gets a new user, who is shown by a name built from the id.
        assertTrue(app.screen(), app.waitForText("Facebook user 55501"));
        JSONObject made = AppDriver.server().find("users", "facebook_id", "55501");
        assertEquals(made.getInt("user_id"), AppDriver.server().array("devices").getJSONObject(0).getInt("user_id"));
    }

    @Test
    public void aCancelShowsItsMessageAndARefusedTokenLogsNobodyIn() throws Exception {
        AppDriver app = ProfileLoginTest.openChooser();
        app.tap("login_with_fb_btn");
        // The cancel goes straight into LoginManager, and its toast is already shown, so no wait
        // is needed.
        LoginManager.getInstance().deliverCancelForTest();
        assertEquals(app.current().getString(R.string.must_allow_fb_access_to_login), app.toast());

        // With an empty token, the server refuses the login: an error dialog appears, no session
        // is stored and no user is made for the id.
        app.facebook("", "55502");
        assertTrue(app.screen(), app.waitForText(app.current().getString(R.string.login_fb_error_message)));
        assertNull(Preferences.getSessionToken());
        assertNull(AppDriver.server().find("users", "facebook_id", "55502"));

        ShadowDialog.getLatestDialog().dismiss();
        // Replacing the backend's "login" handler makes every later login call answer 500 with an
        // empty JSON body. Even the known id 10021 then gets the error and leaves the login type
        // NONE.
        AppDriver.server().backend.put("login", req -> StubServer.Res.status(500, "{}"));
        app = ProfileLoginTest.openChooser();
        app.tap("login_with_fb_btn");
        app.facebook("fb-token-3", "10021");
        assertTrue(app.screen(), app.waitForText(app.current().getString(R.string.login_fb_error_message)));
        assertEquals(AppContext.LoginType.NONE, Preferences.getLoginType());
    }
}
