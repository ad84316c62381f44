/*
 * Walks the tab bar for a logged-out user and checks the screen each tab shows. List tabs are told
 * apart by the ListAllFragment scope, and other tabs by fragment class. The test then checks the
 * gift card notice, the messages button and the menu button.
 */
package ro.talbetro.bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.base.MainBaseActivity;
import app.fragments.CinemaFragment;
import app.fragments.ListAllFragment;
import app.fragments.ProfileFragment;
import app.fragments.ScanFragment;
import app.core.AppContext;
import ro.talbetro.bsc.run.AppDriver;

/** The tabs, the gift card notice, the messages and menu buttons. */
@RunWith(RobolectricTestRunner.class)
public class ListsTabsTest {

    @Test
    public void eachTabShowsItsScreenTheNavBarOpensMessagesAndTheDrawer() throws Exception {
        ListsSteps.user(0);
        AppDriver app = AppDriver.start();
        // A logged-out start shows the profile fragment first.
        assertTrue(ListsSteps.shown(app) instanceof ProfileFragment);

        app.tap("tab_button_shops");
        assertTrue(app.waitForText("Electronics"));
        // The shops and news tabs share ListAllFragment and differ only in scope.
        assertEquals(AppContext.Scope.LIST_SHOW_SHOP_CATEGORIES, ((ListAllFragment) ListsSteps.shown(app)).scope);
        app.tap("tab_button_news");
        assertTrue(app.waitForText("Winter sales start"));
        assertEquals(AppContext.Scope.LIST_SHOW_NEWSFEED, ((ListAllFragment) ListsSteps.shown(app)).scope);
        app.tap("tab_button_scan");
        assertTrue(ListsSteps.shown(app) instanceof ScanFragment);
        app.tap("tab_button_cinema");
        assertTrue(ListsSteps.shown(app) instanceof CinemaFragment);
        app.tap("tab_button_profile");
        assertTrue(ListsSteps.shown(app) instanceof ProfileFragment);

        app.tap("tab_button_benefits");
        // For a logged-out user the benefits tab shows the gift-card-unavailable notice instead;
        // confirming it leaves the profile tab in place.
        assertTrue(app.screen(), app.screen().contains(app.current().getString(R.string.giftcard_unavailable)));
        ListsSteps.press(app, ListsSteps.YES);
        assertTrue(ListsSteps.shown(app) instanceof ProfileFragment);

        app.tap("nav_bar_messages_btn");
        assertTrue(app.current() instanceof ListAllActivity);
        assertTrue(app.screen(), app.waitForText("Carol concert tonight"));
        assertTrue(app.screen(), app.screen().contains("nav_bar_title: Messages"));
        // Messages lists both the event notification and the points notification.
        assertTrue(app.screen(), app.screen().contains("Your points arrived"));
        app.back();

        // The pause lets the drawer finish opening before its state and contents are checked.
        app.tap("nav_bar_menu_btn").waitFor(0.8);
        assertTrue(((MainBaseActivity) app.current()).drawerFragment.isDrawerOpen());
        assertTrue(app.screen(), app.screen().contains(app.current().getString(R.string.faq)));
    }
}
