/*
 * Covers notifications opened from the messages list and notifications delivered as pushes. The
 * push helper waits for the start screen, delivers a push with a title, a fixed body and a data
 * payload, and waits briefly for its dialog. The tests check that opening one marks it seen on the
 * server, that a push is reported seen once and its dialog doesn't come back, and that item_type
 * picks the screen the push opens.
 */
package ro.talbetro.bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.base.BaseActivity;
import app.state.AppState;
import ro.talbetro.bsc.run.AppDriver;

/** Notifications from the list and by push; the routing by item type. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ListsNotificationsTest {

    /**
     * The first wait lets the start screen settle before the push arrives; the second lets its
     * dialog appear.
     */
    private static AppDriver push(AppDriver app, String title, JSONObject data) {
        app.waitFor(0.6);
        return app.push(title, "Tap to see it", data).waitFor(0.2);
    }

    @Test
    public void aTappedNotificationIsMarkedSeenAndOpensItsTarget() throws Exception {
        ListsSteps.user(101);
        AppDriver app = AppDriver.start();
        app.tap("nav_bar_messages_btn");
        assertTrue(app.waitForText("Your points arrived"));
        app.tap("Your points arrived");
        assertTrue(app.current() instanceof ListAllActivity);
        assertTrue(app.screen(), app.waitForText("9 points - Receipt 1207 from Fashion House"));
        // After the tap, the stub server's notification row with id 41 has seen set to 1.
        assertEquals(1, ListsSteps.data("notifications", "id", 41).getInt("seen"));
        app.back();

        app.tap("Carol concert tonight");
        assertTrue(app.current() instanceof ListItemActivity);
        assertTrue(app.screen(), app.waitForText("The city choir sings in the atrium."));
    }

    @Test
    public void aPushShowsItsDialogOnceAndOpensItsItem() throws Exception {
        ListsSteps.user(0);
        // Counts seen calls before the push, so the test can require exactly one new call.
        int before = ListsSteps.calls("seen_notification");
        AppDriver app = push(AppDriver.start(), "Kids' workshop on Sunday",
                new JSONObject().put("notification_id", "42").put("item_id", 22).put("item_type", 4));
        assertTrue(app.screen(), app.screen().contains("Kids' workshop on Sunday"));
        assertTrue(app.waitUntil(5, () -> ListsSteps.calls("seen_notification") == before + 1));
        ListsSteps.press(app, ListsSteps.YES);
        assertTrue(app.current() instanceof ListItemActivity);
        assertTrue(app.screen(), app.waitForText("Paint your own ornaments."));
        app.back().waitFor(0.6);
        assertTrue(app.current() instanceof MainActivity);
        // After returning, the push dialog is not shown again and no second seen call has been
        // made.
        assertFalse(app.screen(), app.screen().contains("Kids' workshop on Sunday"));
        assertEquals(before + 1, ListsSteps.calls("seen_notification"));
    }

    @Test
    public void pushesRouteByItemTypeAndOneWithoutATypeOnlyInforms() throws Exception {
        ListsSteps.user(101);
        // Routing by item_type: 18 opens VoucherActivity, 16 with item_id 302 opens CinemaActivity
        // on that movie, and 15 opens MyBenefitsActivity.
        AppDriver app = push(AppDriver.start(), "Gift cards", new JSONObject().put("item_type", 18));
        ListsSteps.press(app, ListsSteps.YES);
        assertTrue(app.waitUntil(2, () -> app.current() instanceof VoucherActivity));
        app.back();

        push(app, "New movie", new JSONObject().put("item_type", 16).put("item_id", 302));
        ListsSteps.press(app, ListsSteps.YES);
        assertTrue(app.waitUntil(2, () -> app.current() instanceof CinemaActivity));
        assertEquals(302, AppState.selectedMovieId);
        assertEquals(BaseActivity.Screen.CINEMA_DETAILS, AppState.screen);
        app.back();

        push(app, "Level up", new JSONObject().put("item_type", 15));
        ListsSteps.press(app, ListsSteps.YES);
        assertTrue(app.waitUntil(2, () -> app.current() instanceof MyBenefitsActivity));
        app.back();

        // A payload without a type only informs: the dialog offers the OK button and no see
        // button.
        push(app, "Welcome", new JSONObject());
        assertTrue(app.screen(), app.screen().contains(app.current().getString(R.string.notification_ok_btn)));
        assertFalse(app.screen(), app.screen().contains(app.current().getString(R.string.notification_see_btn)));
    }
}
