/*
 * Checks the details screen of a movie for user 101: its texts, trailer id, three day tiles, and
 * hour chips that follow the selected day. Two Paddington shows then show that a show about to
 * start only offers buying, while a later one also offers reserving. Last, after logging out,
 * tapping an hour opens the login instead of the action dialog.
 */
package ro.talbetro.bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.Test;

import app.state.AppState;
import app.util.DateUtils;
import ro.talbetro.bsc.run.AppDriver;

/** A movie's details, trailer, day tiles and hour chips, and what an hour offers. */
public class CinemaDetailsTest extends CinemaFlow {

    @Test
    public void detailsShowTextsTrailerDaysAndHoursAndAnHourOffersWhatTheShowAllows() throws Exception {
        AppDriver app = openCinema(101);
        app.tap("Dune: Part Two Dolby");
        assertTrue(app.screen(), app.waitForText("YouTube: U2Qp5pL3ovA"));
        String screen = app.screen();
        assertTrue(screen, screen.contains("description: Paul Atreides unites with the Fremen."));
        assertTrue(screen, screen.contains("director: Director: Denis Villeneuve"));
        assertTrue(screen, screen.contains("actors: Actors: Timothee Chalamet, Zendaya"));
        // There is one tile for each day that has shows.
        assertEquals(3, ((ViewGroup) app.find("schedule_days")).getChildCount());
        assertTrue(screen, screen.contains("two_line_first: 10:00\ntwo_line_second: @Sala 2 Dolby"));
        assertFalse(screen.contains("20:30"));
        // Tomorrow's tile is found by its label: now plus 86,400,000 ms (24 hours), formatted as
        // day and month like the tiles. Tapping it swaps the chips, so 20:30 appears and 10:00 is
        // gone.
        app.tap(DateUtils.formatDayMonth(new java.util.Date(System.currentTimeMillis() + 86_400_000L)));
        assertTrue(app.screen(), app.screen().contains("first: 20:30") && !app.screen().contains("first: 10:00"));
        app.back();

        // a show 15 minutes away is past the 30 minutes' closing time: buy only; two hours away: reserve too
        openShow(app, "Paddington in Peru", "41007");
        assertTrue(app.screen().contains("description: Paddington visits his aunt in Peru."));
        assertFalse(app.screen().contains("YouTube:"));
        assertNull(app.find("actionReserve"));
        assertNotNull(app.find("actionBuy"));
        app.tap("actionCancel");
        // Show 41006 is two hours away, so it offers reserving as well as buying.
        show(app, "41006");
        assertNotNull(app.find("actionReserve"));
        app.tap("actionCancel");

        // without a session the hour opens the login
        login(null);
        // The chip's label is built with the same formatting as the chips, from the show left
        // selected in AppState.currentMovie.
        app.tap(DateUtils.formatHourMinute(AppState.currentMovie.schedule.get(AppState.currentMovie.selectedIndex).date));
        assertTrue(app.current() instanceof LoginChooserActivity);
    }
}
