/*
 * Tests of the new gift card order form, opened from the feed's gift card item. Logged in, the
 * form is filled from the profile, and the order needs the terms box ticked. The server then
 * stores the order, and a thank-you panel's continue button opens the order's page outside the
 * app. After logging out and in as another account, the form shows that account's profile. Logged
 * out, the form checks first name, last name and e-mail one at a time before anything is sent.
 */
package ro.talbetro.bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ro.talbetro.bsc.run.AppDriver;

/** Ordering a new gift card, with the form's checks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // the feed's and the drawer's entries on screen
public class VoucherOrderTest {

    /**
     * Reads a string resource through the current activity, so it matches the texts the app shows.
     */
    static String message(AppDriver app, int id) {
        return app.current().getString(id);
    }

    /** Opens the order form from the home feed's gift card item and waits for the e-mail. */
    static AppDriver openOrderForm(AppDriver app, String email) throws Exception {
        VoucherBalanceTest.fromFeed(app).tap("orderNewCardBtn");
        // The form is ready once the expected e-mail is on screen. For a logged-in user, that
        // e-mail comes from the profile.
        assertTrue(app.screen(), app.waitForText(email));
        return app;
    }

    @Test
    public void loggedInTheFormIsFilledFromTheProfileAndTheOrderShowsTheThankYouWithItsLink() throws Exception {
        AppDriver app = openOrderForm(ProfileLoginTest.login("ana@example.com", "secret12", "Ana Popescu"), "ana@example.com");
        assertTrue(app.screen(), app.screen().contains("firstName: Ana\nlastName: Popescu\nemailAddress: ana@example.com"));
        JSONArray orders = AppDriver.server().array("gift_card_orders");
        int before = orders.length();

        // With the terms box unticked, save sends nothing and stays dimmed at alpha 0.4.
        app.tap("saveBtn").waitFor(0.5);
        assertEquals(before, orders.length());
        assertEquals(0.4f, app.find("saveBtn").getAlpha(), 0.01);

        app.tap("iAgreeTerms").tap("saveBtn");
        String title = message(app, R.string.voucher_order_card_thank_you_title) + ", Ana";
        // This panel's title is the thank-you string followed by the profile's first name.
        assertTrue(app.screen(), app.waitForText("thankYou2Title: " + title));
        assertEquals(before + 1, orders.length());
        // The new order sits at the array's old length, so its fields are read there.
        assertEquals("Popescu", orders.getJSONObject(before).getString("last_name"));
        assertEquals(101, orders.getJSONObject(before).getInt("user_id"));

        app.tap("continueBtn");
        Intent link = app.external.get(app.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The link ends with before + 1, so with 3 orders stored beforehand it ends in 4.
        assertEquals(AppDriver.server().origin() + "/gift_card_order/" + (before + 1), link.getDataString());
    }

    @Test
    public void afterLogoutTheNextUsersFormHasTheirOwnProfile() throws Exception {
        AppDriver app = openOrderForm(ProfileLoginTest.login("ana@example.com", "secret12", "Ana Popescu"), "ana@example.com");
        // Two backs leave the form and the balance screen. Logout is then called directly on the
        // current BaseActivity, and the second account logs in through the login form.
        app.back().back();
        ((app.base.BaseActivity) app.current()).performLogout();
        app.tap("tab_button_profile").tap("login_btn").tap("sign_in_btn");
        app.type("email", "dan@example.com").type("password", "parola99").tap("primary_button");
        assertTrue(app.screen(), app.waitForText("Dan Ionescu"));
        openOrderForm(app, "dan@example.com");
        assertTrue(app.screen(), app.screen().contains("firstName: Dan\nlastName: Ionescu\nemailAddress: dan@example.com"));
    }

    @Test
    public void theFormChecksFirstNameLastNameAndEmailInTurn() throws Exception {
        AppDriver app = VoucherBalanceTest.fromFeed(VoucherBalanceTest.startLoggedOut());
        app.tap("orderNewCardBtn").tap("iAgreeTerms");
        assertTrue(app.screen(), app.screen().contains("firstName: \nlastName: \nemailAddress: \n"));
        int before = AppDriver.server().array("gift_card_orders").length();
        // All three fields are wrong at once, but each save shows only one field's message, in the
        // order first name, last name, e-mail. So the fields are fixed one by one. " I " fails as
        // a first name and "P" as a last name.
        app.type("firstName", " I ").type("lastName", "P").type("emailAddress", "ion@").tap("saveBtn");
        assertTrue(app.screen(), app.screen().contains(message(app, R.string.voucher_order_card_first_name_err)));
        // back closes the message before the next try.
        app.back().type("firstName", "Ion").tap("saveBtn");
        assertTrue(app.screen(), app.screen().contains(message(app, R.string.voucher_order_card_last_name_err)));
        app.back().type("lastName", "Pop").tap("saveBtn");
        assertTrue(app.screen(), app.screen().contains(message(app, R.string.error_email_format)));
        // None of the three failed saves created an order.
        assertEquals(before, AppDriver.server().array("gift_card_orders").length());

        // an e-mail no account has is not confirmed: the first thank-you panel
        app.back().type("emailAddress", "ion.pop@example.org").tap("saveBtn");
        assertTrue(app.screen(), app.waitForText("thankYou1Title: " + message(app, R.string.voucher_order_card_thank_you_title) + ", Ion"));
        assertEquals(before + 1, AppDriver.server().array("gift_card_orders").length());
    }
}
