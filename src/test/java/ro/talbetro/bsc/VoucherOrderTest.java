package ro.talbetro.bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ro.talbetro.bsc.run.AppDriver;

/** Issue 8, job 3: ordering a new gift card, with the form's checks. */
@RunWith(RobolectricTestRunner.class)
public class VoucherOrderTest {

    static String message(AppDriver app, int id) {
        return app.current().getString(id);
    }

    /** Logs in through the app, then opens the order form from the gift card screen. */
    static AppDriver orderFormAs(String email, String password, String name) throws Exception {
        AppDriver app = ProfileLoginTest.login(email, password, name);
        app.tap("tab_button_news");
        assertTrue(app.screen(), app.waitForText("Winter sales in the mall"));
        ((androidx.viewpager.widget.ViewPager) app.find("list_hero_pager")).setCurrentItem(2, false);
        app.waitFor(0.2).tap("Give a gift card").tap("orderNewCardBtn");
        assertTrue(app.screen(), app.waitForText(email));
        return app;
    }

    @Test
    public void loggedInTheFormIsFilledFromTheProfileAndTheOrderShowsTheThankYouWithItsLink() throws Exception {
        AppDriver app = orderFormAs("ana@example.com", "secret12", "Ana Popescu");
        assertTrue(app.screen(), app.screen().contains("firstName: Ana\nlastName: Popescu\nemailAddress: ana@example.com"));
        JSONArray orders = AppDriver.server().array("gift_card_orders");
        int before = orders.length();

        app.tap("saveBtn").waitFor(0.5);
        assertEquals(before, orders.length());
        assertEquals(0.4f, app.find("saveBtn").getAlpha(), 0.01);

        app.tap("iAgreeTerms").tap("saveBtn");
        String title = message(app, R.string.voucher_order_card_thank_you_title) + ", Ana";
        assertTrue(app.screen(), app.waitForText("thankYou2Title: " + title));
        assertEquals(before + 1, orders.length());
        assertEquals("Popescu", orders.getJSONObject(before).getString("last_name"));
        assertEquals(101, orders.getJSONObject(before).getInt("user_id"));

        app.tap("continueBtn");
        Intent link = app.external.get(app.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(AppDriver.server().origin() + "/gift_card_order/" + (before + 1), link.getDataString());
    }

    @Test
    public void afterLogoutTheNextUsersFormHasTheirOwnProfile() throws Exception {
        AppDriver app = orderFormAs("ana@example.com", "secret12", "Ana Popescu");
        app = orderFormAs("dan@example.com", "parola99", "Dan Ionescu");
        assertTrue(app.screen(), app.screen().contains("firstName: Dan\nlastName: Ionescu\nemailAddress: dan@example.com"));
    }

    @Test
    public void theFormChecksFirstNameLastNameAndEmailInTurn() throws Exception {
        AppDriver app = VoucherBalanceTest.openFromBanner();
        app.tap("orderNewCardBtn").tap("iAgreeTerms");
        assertTrue(app.screen(), app.screen().contains("firstName: \nlastName: \nemailAddress: \n"));
        int before = AppDriver.server().array("gift_card_orders").length();
        app.type("firstName", " I ").type("lastName", "P").type("emailAddress", "ion@").tap("saveBtn");
        assertTrue(app.screen(), app.screen().contains(message(app, R.string.voucher_order_card_first_name_err)));
        app.back().type("firstName", "Ion").tap("saveBtn");
        assertTrue(app.screen(), app.screen().contains(message(app, R.string.voucher_order_card_last_name_err)));
        app.back().type("lastName", "Pop").tap("saveBtn");
        assertTrue(app.screen(), app.screen().contains(message(app, R.string.error_email_format)));
        assertEquals(before, AppDriver.server().array("gift_card_orders").length());

        // an e-mail no account has is not confirmed: the first thank-you panel
        app.back().type("emailAddress", "ion.pop@example.org").tap("saveBtn");
        assertTrue(app.screen(), app.waitForText("thankYou1Title: " + message(app, R.string.voucher_order_card_thank_you_title) + ", Ion"));
        assertEquals(before + 1, AppDriver.server().array("gift_card_orders").length());
    }
}
