/*
 * Checks a first start with no session. The main screen has its tab bar, nav bar and navigation
 * drawer. After the start prompt is dismissed with its no button, the news tab shows the feed
 * fetched from the stub server. The server's log must then hold both the hero banner request and
 * the newsfeed request.
 */
package ro.talbetro.bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ro.talbetro.bsc.run.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTabsNavBarDrawerAndTheNewsFeedFromTheServer() throws Exception {
        app.core.Preferences.clearSession();
        AppDriver app = AppDriver.start();
        assertTrue(app.current() instanceof MainActivity);
        assertNotNull(app.find("tab_bar"));
        assertNotNull(app.find("nav_bar"));
        assertNotNull(app.current().findViewById(R.id.navigation_drawer));
        app.tap(app.current().getString(R.string.q_no));
        app.tap("tab_button_news");
        assertTrue(app.screen(), app.waitForText("Winter sales start"));
        System.out.println(app.describe());
        assertTrue(AppDriver.server().log.contains("POST /get_herobanners/"));
        assertTrue(AppDriver.server().log.contains("POST /get_newsfeed/"));
    }
}
