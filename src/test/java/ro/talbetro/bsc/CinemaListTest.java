package ro.talbetro.bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.base.BaseActivity;
import app.state.AppState;
import ro.talbetro.bsc.run.AppDriver;

/** The movie list with today's show times, and the text search. */
public class CinemaListTest extends CinemaFlow {

    @Test
    public void listShowsTodaysTimesAndTheSearchNarrowsIt() throws Exception {
        AppDriver app = openCinema(0);
        String screen = app.screen();
        for (String title : new String[]{"Dune: Part Two Dolby", "La Traviata (live)", "Comedy Night"}) {
            assertTrue(screen, screen.contains(title));
        }
        // today's fixed shows; tomorrow's 20:30, 16:45 and 21:00 are not today's
        assertTrue(screen, screen.contains(": 10:00") && screen.contains(": 11:15") && screen.contains(": 19:00"));
        assertFalse(screen, screen.contains("20:30") || screen.contains("16:45") || screen.contains("21:00"));
        assertTrue(AppDriver.server().log.stream().anyMatch(line -> line.startsWith("GET /get_movies2")));

        app.tap("textSearchBtnLay").type("textSearch", "dune");
        assertEquals(1, AppState.catalog.getItems().size());
        assertFalse(app.screen().contains("Paddington in Peru"));
        app.tap("textSearchCloseLay");
        assertTrue(app.screen().contains("Paddington in Peru"));
        assertEquals(4, AppState.catalog.getItems().size());

        // a screen opened on the back stack and closed again: the list's view is made anew and loads again
        ((BaseActivity) app.current()).navigateTo(BaseActivity.Screen.SHOPS, true);
        assertTrue(app.waitUntil(10, () -> app.find("myTicketsBtn") == null));
        app.back();
        assertTrue(app.screen(), app.waitForText("Paddington in Peru"));
        assertEquals(4, AppState.catalog.getItems().size());
    }
}
