/*
 * Exercises the cinema filters against the four-item catalog: type with a genre list that depends
 * on the type, day, hour ranges, apply, and reset. It checks that the filter form reopens with the
 * previous choices, and that an answer with no match shows the server's message while keeping the
 * previous list. shown counts a view only if it is present and visible, because the default and
 * active summary texts are told apart by visibility.
 */
package ro.talbetro.bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import org.junit.Test;

import app.cinema.CatalogItem;
import app.state.AppState;
import ro.talbetro.bsc.run.AppDriver;

/** The filters (type, genre by type, day, hours), apply, reset, and an answer with no movies. */
public class CinemaFiltersTest extends CinemaFlow {

    static AppDriver openFilters(AppDriver app) {
        app.tap("filtersCont");
        assertTrue(app.screen(), app.waitUntil(10, () -> app.find("filtersFormCont") != null));
        return app;
    }

    static boolean shown(AppDriver app, String id) {
        View view = app.find(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    @Test
    public void applyAndResetChangeTheListAndAnEmptyAnswerShowsItsMessage() throws Exception {
        AppDriver app = openFilters(openCinema(0));
        app.pick("filtersType", "Shows");
        Spinner genres = (Spinner) app.find("filtersGenre");
        assertTrue(genres.isEnabled());
        // Choosing a type rebuilds and enables the genre list, and Opera is its second entry for
        // Shows.
        assertEquals("Opera", genres.getItemAtPosition(1));
        app.pick("filtersGenre", "Stand-up").tap("filtersApplyBtn");
        // Shows with Stand-up matches a single item.
        assertTrue(app.screen(), app.waitUntil(10, () -> AppState.catalog.getItems().size() == 1));
        assertEquals("Comedy Night", AppState.catalog.getItem(0).title);
        assertEquals("Shows | Stand-up", text(app, "filtersActiveText"));

        // the choices come back; with today added no show matches: the answer's message, the list stays
        openFilters(app);
        // The form reopens with Shows still at position 2 of the type list.
        assertEquals(2, ((Spinner) app.find("filtersType")).getSelectedItemPosition());
        app.pick("filtersDay", "Today").tap("filtersApplyBtn");
        assertTrue(app.screen(), app.waitForText("No movies or shows match your filters"));
        // An empty answer leaves the list as it was, so Comedy Night is still first.
        assertEquals("Comedy Night", AppState.catalog.getItem(0).title);
        app.back();

        openFilters(app).tap("filtersResetBtn");
        assertTrue(app.waitUntil(10, () -> AppState.catalog.getItems().size() == 4));
        assertTrue(shown(app, "filtersDefaultText") && !shown(app, "filtersActiveText"));

        // today's evening hours: only the shows starting then, and only their times
        openFilters(app);
        // After a reset no type is chosen, and the genre list stays disabled.
        assertFalse(app.find("filtersGenre").isEnabled());
        app.pick("filtersHourInterval", "Today 10:00 - 19:59").tap("filtersApplyBtn");
        assertTrue(app.waitUntil(10, () -> AppState.catalog.getItems().size() < 4));
        for (CatalogItem item : AppState.catalog.getItems()) {
            assertFalse(item.times.isEmpty());
            // Every remaining item keeps at least one time, and all of them are between 10:00 and
            // 19:59, so each starts with "1". For example, 19:00 passes and 20:30 would fail.
            item.times.forEach(time -> assertTrue(time, time.startsWith("1")));
        }

        openFilters(app);
        app.pick("filtersHourInterval", "Any hour").tap("filtersApplyBtn");
        assertTrue(app.waitUntil(10, () -> AppState.catalog.getItems().size() == 4));
        // Any hour counts as no filter, so the summary goes back to the default text.
        assertTrue(shown(app, "filtersDefaultText") && !shown(app, "filtersActiveText"));
    }
}
