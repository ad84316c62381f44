/*
 * Tests of the gift card balance screen, VoucherActivity, reached from a home banner, a push
 * notification and the drawer. The other voucher tests share two helpers here: startLoggedOut
 * clears the session and dismisses the start prompt, and fromFeed opens the news feed's gift card
 * item. The tests type or scan a card number, then check the balance with its texts and
 * transactions. They also check that a short number is rejected before any request, and that an
 * unknown card shows the server's error.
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

import app.core.Preferences;

import ro.talbetro.bsc.run.AppDriver;

/** A gift card's balance, reached from the app's entries, typed or scanned. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // the feed's and the drawer's entries on screen
public class VoucherBalanceTest {

    /** Opens the gift card screen from the home feed's item of type GIFT_CARD. */
    static AppDriver fromFeed(AppDriver app) throws Exception {
        app.tap("tab_button_news");
        // The feed comes from the server, so the test waits for the item's title before tapping
        // it.
        assertTrue(app.screen(), app.waitForText("Gift cards for the holidays"));
        app.tap("Gift cards for the holidays");
        assertTrue(app.current() instanceof VoucherActivity);
        return app;
    }

    /** Starts the app with no session left from an earlier test of this JVM. */
    static AppDriver startLoggedOut() throws Exception {
        Preferences.clearSession();
        AppDriver app = AppDriver.start();
        // Taps the start prompt's no button, as StartTest does, and returns the same driver for
        // chaining.
        return app.tap(app.current().getString(R.string.q_no));
    }

    @Test
    public void aTypedNumberFromTheHomeBannerShowsThatCardsBalanceTextsAndTransactions() throws Exception {
        AppDriver app = startLoggedOut().tap("tab_button_news");
        assertTrue(app.screen(), app.waitForText("Winter sales in the mall"));
        app.tap("Give a gift card");
        assertTrue(app.current() instanceof VoucherActivity);
        // Spaces are typed around the number. The balance still loads, which shows the number is
        // trimmed before it is checked and sent.
        app.type("cardNumber", " 9000111122223333 ").tap("checkBalanceBtn");
        assertTrue(app.screen(), app.waitForText("1,250.50 LEI"));
        String screen = app.screen();
        assertTrue(screen, screen.contains("cardBalanceExpire: Valid until 31 December 2027"));
        assertTrue(screen, screen.contains("cardBalanceValidUntil: Can still be spent until 31 March 2028"));
        assertTrue(screen, screen.contains("cardBalanceTransactions: " + app.current().getString(R.string.voucher_history_transactions)));
        // Each transaction shows its store, its date and its amount, each on its own line.
        assertTrue(screen, screen.contains("Fashion House\n-: 20 noi 2026\n-: 120.00"));
        assertTrue(screen, screen.contains("Book Corner\n-: 2 dec 2026\n-: 29.50"));
    }

    @Test
    public void aScannedNumberFromAGiftCardNotificationShowsThatCard() throws Exception {
        // The pauses give the app time to start, the notification time to arrive and its screen
        // time to open. A push with item_type 18 must lead, through the see button, to
        // VoucherActivity.
        AppDriver app = startLoggedOut().waitFor(0.6);
        app.push("Gift cards", "Check your balance", new JSONObject().put("item_type", 18)).waitFor(0.2).tap(app.current().getString(R.string.notification_see_btn)).waitFor(0.5);
        assertTrue(app.current() instanceof VoucherActivity);
        app.tap("scanCardBtn").scan("9000444455556666", "CODE_128");
        assertTrue(app.screen(), app.waitForText("300.00 LEI"));
        String screen = app.screen();
        assertTrue(screen, screen.contains("Valid until 30 June 2027"));
        assertTrue(screen, screen.contains(app.current().getString(R.string.voucher_history_no_transactions)));
        assertFalse(screen, screen.contains("emailAddress"));
    }

    @Test
    public void aShortNumberShowsItsMessageAndSendsNothingAndAnUnknownCardShowsTheServersError() throws Exception {
        AppDriver app = startLoggedOut().tap("nav_bar_menu_btn").waitFor(0.3).tap("Gift card");
        assertTrue(app.current() instanceof VoucherActivity);
        // ListsSteps.calls counts requests to the endpoint. An unchanged count after the tap
        // proves the short number was rejected in the app.
        int sent = ListsSteps.calls("e_vouchers/interrogate_card");
        app.type("cardNumber", " 9 ").tap("checkBalanceBtn").waitFor(0.3);
        assertTrue(app.screen(), app.screen().contains(app.current().getString(R.string.voucher_card_number_err_msg)));
        assertEquals(sent, ListsSteps.calls("e_vouchers/interrogate_card"));
        // back closes the error message. An unknown but well-formed number does reach the server,
        // whose error is shown while the screen stays open with no balance.
        app.back().type("cardNumber", "9000999999999999").tap("checkBalanceBtn");
        assertTrue(app.screen(), app.waitForText("The card 9000999999999999 does not exist"));
        assertTrue(app.current() instanceof VoucherActivity);
        assertFalse(app.screen().contains("cardBalanceValue"));
    }
}
