/*
 * Checks the list screens for each scope: shop categories and their counts, a category's shops
 * with the search filter, the "No items available" state, and the scope each list keeps. The
 * search test traces which rows survive each query. The last test hands a points scope over
 * through a push and then checks that the messages list still shows its own scope, and that
 * backing out returns to the shops tab.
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

import app.core.AppContext;
import app.fragments.ListAllFragment;
import ro.talbetro.bsc.run.AppDriver;

/** The lists of each scope, the search filter, "no items"; the scope hand-over rule. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ListsScopesTest {

    @Test
    public void shopCategoriesOpenTheirShopsWithSearchAnEmptyCategoryShowsNoItems() throws Exception {
        ListsSteps.user(0);
        AppDriver app = AppDriver.start();
        app.tap("tab_button_shops");
        assertTrue(app.waitForText("Electronics"));
        // The screen dump lists each category's title and counter on consecutive lines: Fashion
        // has 2 shops and Food court has 1.
        assertTrue(app.screen(), app.screen().contains("title: Fashion\ncounter: 2\n"));
        assertTrue(app.screen(), app.screen().contains("title: Food court\ncounter: 1\n"));

        app.tap("Fashion");
        assertTrue(app.current() instanceof ListAllActivity);
        assertTrue(app.waitForText("Shoe Corner"));
        assertTrue(app.screen(), app.screen().contains("nav_bar_title: Fashion"));
        // rows counts the adapter's entries minus its header views, so only shop rows are counted.
        assertEquals(2, ListsSteps.rows(app));
        app.type("list_search_edit_text", "corner").waitFor(0.3);
        assertEquals(1, ListsSteps.rows(app));
        assertFalse(app.screen(), app.screen().contains("Fashion House"));
        app.tap("list_search_clear").waitFor(0.3);
        assertEquals(2, ListsSteps.rows(app));
        app.back();

        // Counts get_shops calls first, so the empty state is checked only after the Electronics
        // request has been made.
        int before = ListsSteps.calls("get_shops");
        app.tap("Electronics");
        assertTrue(app.waitUntil(10, () -> ListsSteps.calls("get_shops") > before));
        assertTrue(app.waitForText("No items available"));
    }

    @Test
    public void theSearchMatchesOneLetterAtTheStartLongerTextAnywhereInTitleSubtitleOrDescription() throws Exception {
        ListsSteps.user(0);
        AppDriver app = AppDriver.start();
        app.tap("tab_button_shops");
        assertTrue(app.waitForText("Fashion"));
        app.tap("Fashion");
        assertTrue(app.waitForText("Shoe Corner"));
        // A single letter matches only at the start of a title: "s" keeps Shoe Corner and drops
        // Fashion House.
        app.type("list_search_edit_text", "s").waitFor(0.3);
        assertEquals(1, ListsSteps.rows(app));
        assertTrue(app.screen().contains("Shoe Corner"));
        // Two letters match anywhere, so "sh" also keeps Fashion House, which contains "sh"; the
        // count rises to 2.
        app.type("list_search_edit_text", "sh").waitFor(0.3);
        assertEquals(2, ListsSteps.rows(app));
        // Case and extra spaces are ignored; "ground floor" matches only Fashion House, through
        // text outside its title.
        app.type("list_search_edit_text", "  GROUND   floor ").waitFor(0.3);
        assertEquals(1, ListsSteps.rows(app));
        assertTrue(app.screen().contains("Fashion House"));
        app.type("list_search_edit_text", "bags").waitFor(0.3);
        assertEquals(1, ListsSteps.rows(app));
        assertTrue(app.screen().contains("Shoe Corner"));
        app.type("list_search_edit_text", "xyz").waitFor(0.3);
        assertTrue(app.screen(), app.screen().contains("No items available"));
    }

    @Test
    public void eachListShowsTheScopeItWasOpenedForWhateverScopeWasHandedBefore() throws Exception {
        ListsSteps.user(101);
        // a points row whose options carry no points count
        AppDriver.server().array("points_history").put(new JSONObject().put("id", 3).put("type", 12).put("user_id", 101)
                .put("title", "Welcome to the club"));
        AppDriver app = ListsSteps.profileTab();
        app.tap("profile_button_offers");
        assertTrue(app.screen(), app.waitForText("Free dessert at Pasta Bar"));
        // The offers list opened from the profile runs with the LIST_SHOW_BARCODES scope.
        assertEquals(AppContext.Scope.LIST_SHOW_BARCODES, ((ListAllFragment) ListsSteps.shown(app)).scope);
        app.back();

        // the start left the home list's scope behind; a push for points hands its own as pendingScope
        app.tap("tab_button_shops").waitFor(0.6);
        app.push("Points", "You got points", new JSONObject().put("item_type", 12)).waitFor(0.2);
        ListsSteps.press(app, ListsSteps.YES);
        app.waitFor(0.5);
        assertTrue(app.current() instanceof ListAllActivity);
        // The points list shows the seeded receipt and the added row, and does not show the Shoe
        // Box receipt.
        assertTrue(app.screen(), app.waitForText("9 points - Receipt 1207 from Fashion House"));
        assertTrue(app.screen(), app.screen().contains("0 points - Welcome to the club"));
        assertFalse(app.screen(), app.screen().contains("Receipt 0311 from Shoe Box"));
        app.back();

        app.tap("nav_bar_messages_btn");
        assertTrue(app.screen(), app.waitForText("Carol concert tonight"));
        // The messages list gets LIST_SHOW_NOTIFICATIONS even though the points scope was the last
        // one handed over.
        assertEquals(AppContext.Scope.LIST_SHOW_NOTIFICATIONS, ((ListAllFragment) ListsSteps.shown(app)).scope);
        app.back();
        // Backing out lands on the shop categories tab, which was open before the push.
        assertTrue(app.screen(), app.waitForText("Electronics"));
    }
}
