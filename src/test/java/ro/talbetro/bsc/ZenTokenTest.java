/*
 * Checks how the API layer handles a Zen token the server refuses with 401: it gets the current
 * token through POST /zen/ and repeats the call once. The server's request log, cut at a mark
 * taken before each step, shows the order of calls.
 */
package ro.talbetro.bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ro.talbetro.bsc.ZenSetup.ANA;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import app.api.ApiClient;
import app.api.ApiRepository;
import app.config.ParkingPage;
import app.core.Preferences;
import ro.talbetro.bsc.run.AppDriver;
import ro.talbetro.bsc.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ZenTokenTest {

    @Test
    public void aStaleTokenGets401AndTheCallIsRepeatedWithANewOne() throws Exception {
        ZenSetup.reset(ANA);
        ZenSetup.hold(ANA, 1804, 1, false, 60);
        JSONObject user = AppDriver.server().find("users", "user_id", ANA);
        // The server holds a newer token than the stale one stored in Preferences, so the first
        // call is refused.
        user.put("zen_token", "issued-later");
        Preferences.setZenToken("stale");
        int before = AppDriver.server().log.size();
        AppDriver app = AppDriver.startWith(ZenParkingActivity.class, ZenSetup.page(ParkingPage.ACTIVE_RESERVATION));
        assertTrue(app.screen(), app.waitForText("Spot 4 is reserved for you"));
        assertEquals(user.getString("zen_token"), Preferences.getZenToken());
        List<String> log = new ArrayList<>(AppDriver.server().log);
        log = log.subList(before, log.size());
        // The expected order is the refused first call, then POST /zen/ for the token, then the
        // repeated getcurrentsession.
        assertEquals(log.toString(), 1, log.indexOf("POST /zen/"));
        assertEquals(log.toString(), "GET /api/users/getcurrentsession", log.get(2));
    }

    @Test
    public void theRepeatedCallAnswersOnlyItsOutcomeAndA401AfterTheNewTokenEndsTheRetries() throws Exception {
        ZenSetup.reset(ANA);
        AppDriver app = AppDriver.start();
        Preferences.setZenToken("stale");
        String url = ApiClient.ParkingUrls.base + "users/getcurrentsession";
        List<String> answers = new ArrayList<>();
        // With the stale token, the repeated call must answer the caller once, with its result
        // only.
        ApiRepository.getInstance().getObject(url, response -> answers.add("session"), error -> answers.add("error"));
        assertTrue(app.waitUntil(10, () -> !answers.isEmpty()));
        assertEquals(List.of("session"), answers);

        // From here getcurrentsession always answers 401, so even the new token fails. The
        // expected result is one retry, then a single error and no further token request.
        AppDriver.server().zen.put("users/getcurrentsession", req -> StubServer.Res.status(401, "{}"));
        answers.clear();
        int before = AppDriver.server().log.size();
        ApiRepository.getInstance().getObject(url, response -> answers.add("session"), error -> answers.add("error"));
        assertTrue(app.waitUntil(10, () -> !answers.isEmpty()));
        List<String> log = new ArrayList<>(AppDriver.server().log);
        // Only API and Zen calls count; other requests in the log are filtered out.
        log = log.subList(before, log.size()).stream().filter(call -> call.contains("zen/") || call.contains("/api/")).collect(Collectors.toList());
        assertEquals(List.of("error"), answers);
        assertEquals(List.of("GET /api/users/getcurrentsession", "POST /zen/", "GET /api/users/getcurrentsession"), log);
    }
}
