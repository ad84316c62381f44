/*
 * Covers what happens when the app starts: the referral prompt on a first run, the notification
 * permission asked after it, device registration with or without a stored session, and the
 * forced-update dialog. Each test starts from ListsSteps.fresh. System properties set for the
 * update check are cleared in a finally block, so later tests in the JVM don't see them.
 */
package ro.talbetro.bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.core.Preferences;
import ro.talbetro.bsc.run.AppDriver;

/** First run, referral code, notification permission, device, forced update. */
@RunWith(RobolectricTestRunner.class)
public class ListsStartTest {

    @Test
    public void aWrongReferralCodeAsksAgainAGoodOneIsSavedThenNotificationsAreAskedFor() throws Exception {
        ListsSteps.fresh();
        // Notifications are turned off, so the app has a reason to request the permission later in
        // the test.
        shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        AppDriver app = AppDriver.start();
        assertTrue(app.screen(), app.screen().contains(app.current().getString(R.string.recomandare_text)));
        // Accepting the referral question opens a dialog whose view is an EditText for the code.
        app.tap(app.current().getString(R.string.q_yes));
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("9999");
        ListsSteps.press(app, ListsSteps.YES);
        // A wrong code shows a toast and asks for the code again; no permission has been requested
        // yet.
        assertTrue(app.waitUntil(10, () -> app.toast() != null && app.toast().contains("The referral code 9999 is not valid")));
        assertTrue(app.screen(), app.screen().contains(app.current().getString(R.string.recomandare_cod)));
        assertNull(shadowOf(app.current()).getLastRequestedPermission());

        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("1234");
        ListsSteps.press(app, ListsSteps.YES);
        assertTrue(app.waitUntil(10, () -> app.toast().contains("Referral code 1234 saved")));
        // The valid code is stored as the first entry of the server's referrals.
        assertEquals("1234", AppDriver.server().data.getJSONArray("referrals").getJSONObject(0).getString("referral_code"));
        assertEquals("android.permission.POST_NOTIFICATIONS",
                shadowOf(app.current()).getLastRequestedPermission().requestedPermissions[0]);
        // getBoolean defaults to true here, so the check passes only if the app stored false for
        // "referral".
        assertFalse(app.current().getSharedPreferences("Refprefs", 0).getBoolean("referral", true));
    }

    @Test
    public void theFirstRunLogsAStoredSessionOutLaterRunsRegisterTheDeviceWithTheSession() throws Exception {
        // fresh without ranBefore makes this a first run, even though a session is stored.
        ListsSteps.fresh();
        AppDriver.logIn(101);
        int before = ListsSteps.calls("add_device");
        AppDriver app = AppDriver.start();
        // The first run makes at least two add_device calls, clears the session, and leaves the
        // device unlinked.
        assertTrue(app.waitUntil(10, () -> ListsSteps.calls("add_device") >= before + 2));
        assertNull(Preferences.getSessionToken());
        assertEquals(0, ListsSteps.device());
        // Declines the referral prompt so that this run ends.
        app.tap(app.current().getString(R.string.q_no));

        // The second start keeps the session, links the device to user 101, and shows no referral
        // prompt.
        AppDriver.logIn(101);
        app = AppDriver.start();
        assertTrue(app.waitUntil(10, () -> ListsSteps.device() == 101));
        assertFalse(app.screen(), app.screen().contains(app.current().getString(R.string.recomandare_text)));
    }

    @Test
    public void theUpdateDialogShowsOnlyWhenTheSettingRequiresANewerVersion() throws Exception {
        ListsSteps.user(0);
        // The dialog appears at 6164 but not at 6163; the second start also sets the store URL its
        // button opens.
        System.setProperty("force_update_min_version", "6163");
        AppDriver app = AppDriver.start();
        assertFalse(app.screen(), app.screen().contains("Update required"));

        System.setProperty("force_update_min_version", "6164");
        System.setProperty("force_update_url", "https://example.com/app");
        try {
            app = AppDriver.start();
            assertTrue(app.screen(), app.screen().contains("Update required"));
            app.tap(app.current().getString(R.string.force_update_confirm));
            Intent store = app.external.get(app.external.size() - 1);
            // Confirming the dialog sends an intent to the URL from the force_update_url property.
            assertEquals("https://example.com/app", store.getDataString());
        } finally {
            System.clearProperty("force_update_min_version");
            System.clearProperty("force_update_url");
        }
    }
}
