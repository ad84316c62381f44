/*
 * Tests the e-mail form shown with a card's history when the stub server holds no address for the
 * card. A malformed address is rejected without a request. A good address, typed with spaces, is
 * saved trimmed on the server and the form hides. The next balance check for the card shows no
 * form.
 */
package ro.talbetro.bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ro.talbetro.bsc.run.AppDriver;

/** The card history's e-mail form. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // the feed's and the drawer's entries on screen
public class VoucherHistoryTest {

    @Test
    public void theEmailFormSavesTheAddressAndHidesWhileABadAddressShowsItsMessage() throws Exception {
        // Emptying the card's stored e-mail on the stub server makes the form appear whatever
        // earlier tests saved.
        AppDriver.server().find("gift_cards", "card_number", "9000111122223333").put("email", "");
        AppDriver app = VoucherBalanceTest.fromFeed(VoucherBalanceTest.startLoggedOut());
        app.type("cardNumber", "9000111122223333").tap("checkBalanceBtn");
        assertTrue(app.screen(), app.waitForText("1,250.50 LEI"));
        int sent = ListsSteps.calls("e_voucher/interrogate/email");

        // This address is rejected by the app's format check. The unchanged call count shows
        // nothing was sent.
        app.type("emailAddress", "ana@example").tap("saveBtn").waitFor(0.3);
        assertTrue(app.screen(), app.screen().contains(app.current().getString(R.string.error_email_format)));
        assertEquals(sent, ListsSteps.calls("e_voucher/interrogate/email"));

        app.back().type("emailAddress", " ana@example.com ").tap("saveBtn");
        // The form is gone once contactInfoLay leaves the screen, and the balance stays shown.
        assertTrue(app.screen(), app.waitUntil(10, () -> app.find("contactInfoLay") == null));
        assertEquals("ana@example.com", AppDriver.server().find("gift_cards", "card_number", "9000111122223333").getString("email"));
        assertTrue(app.screen().contains("1,250.50 LEI"));

        // the card now has its e-mail: asked again, the history shows no form
        app.back().type("cardNumber", "9000111122223333").tap("checkBalanceBtn");
        assertTrue(app.screen(), app.waitForText("1,250.50 LEI"));
        assertFalse(app.screen(), app.screen().contains("emailAddress"));
    }
}
