/*
 * Checks the home news feed for a logged-out user: the order of its rows, an item that must be
 * missing, and the screen each banner or row opens. The banner helper pauses before tapping a
 * banner by its title, and each check backs out to the feed before the next one.
 */
package ro.talbetro.bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.base.BaseActivity;
import app.state.AppState;
import ro.talbetro.bsc.run.AppDriver;

/** The home feed's banners and rows open their content. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ListsHomeTest {

    /** The banner with the title, swiped to where it is off screen. */
    private static void banner(AppDriver app, String title) {
        // The half-second pause lets the banner pager settle before the title is looked up and
        // tapped.
        app.waitFor(0.5).tap(title);
    }

    @Test
    public void bannersOpenAnArticleAMovieAndTheGiftCardARowOpensItsItem() throws Exception {
        ListsSteps.user(0);
        AppDriver app = AppDriver.start();
        app.tap("tab_button_news");
        assertTrue(app.waitForText("Two coffees for one"));
        String feed = app.screen();
        // Order is checked by position in the screen dump: "New at the cinema" must come before
        // "Winter sales start".
        assertTrue(feed, feed.indexOf("New at the cinema") < feed.indexOf("Winter sales start"));
        assertTrue(feed, feed.indexOf("Carol concert") < feed.indexOf("Christmas market opens"));
        assertTrue(feed, !feed.contains("Kids' workshop"));
        // Tapping the page indicator must not open anything; the app stays on MainActivity.
        app.tap("list_hero_circle_indicator");
        assertTrue(app.current() instanceof MainActivity);

        banner(app, "Winter sales in the mall");
        assertTrue(app.current() instanceof ListItemActivity);
        assertTrue(app.screen(), app.waitForText("From Friday, 40 shops lower their prices."));
        app.back();

        banner(app, "New at the cinema");
        assertTrue(app.current() instanceof CinemaActivity);
        // A movie banner hands over the movie id, 7001, and the details screen through AppState
        // fields.
        assertEquals(7001, AppState.selectedMovieId);
        assertEquals(BaseActivity.Screen.CINEMA_DETAILS, AppState.screen);
        assertTrue(app.screen(), app.waitForText("description: Paul Atreides unites with the Fremen."));
        assertTrue(app.screen(), app.screen().contains("Dune: Part Two Dolby"));
        // The movie is still showing, so the notice for ended movies must be absent.
        assertTrue(app.screen(), !app.screen().contains("This movie is no longer showing"));
        app.back();

        banner(app, "Give a gift card");
        assertTrue(app.current() instanceof VoucherActivity);
        app.back();

        app.tap("Carol concert");
        assertTrue(app.current() instanceof ListItemActivity);
        assertTrue(app.screen(), app.waitForText("The city choir sings in the atrium."));
    }
}
