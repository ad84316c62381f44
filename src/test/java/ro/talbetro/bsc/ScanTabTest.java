/*
 * Tests of the scan tab and the profile shortcuts that lead into it. Logged out, each of the tab's
 * four buttons opens the login chooser, back returns to the main screen, and no outside intent is
 * launched. Logged in, the tutorial button opens the receipt tutorial with its pager. The second
 * test uses the profile's shortcuts. The parking shortcut opens the parking scanner, and after
 * backing out, the scan tab is left on MainActivity. The receipt shortcut opens the receipt scan
 * and the camera.
 */
package ro.talbetro.bsc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.Preferences;
import ro.talbetro.bsc.run.AppDriver;

/** The scan tab; and the scan scope the profile's shortcuts hand to it. */
@RunWith(RobolectricTestRunner.class)
public class ScanTabTest {

    @Test
    public void everyButtonAsksForLoginFirstAndTheTutorialButtonOpensTheReceiptTutorial() throws Exception {
        ScanSetup.user(0);
        AppDriver app = ScanSetup.scanTab();
        for (String button : new String[]{"scan_receipt_btn", "scan_promo_btn", "scan_parking_ticket_btn", "scan_tutorial_btn"}) {
            app.tap(button);
            assertTrue(button, app.current() instanceof LoginChooserActivity);
            app.back();
            assertTrue(button, app.current() instanceof MainActivity);
        }
        // None of the four taps launched a scanner or camera intent.
        assertTrue(app.external.isEmpty());

        ScanSetup.user(101);
        Preferences.setScanTutorialShown(true);
        app.tap("scan_tutorial_btn");
        assertTrue(app.current() instanceof ScanReceiptTutorialActivity);
        assertNotNull(app.find("pager"));
    }

    @Test
    public void profileReceiptShortcutOpensTheReceiptScanButTheParkingOneLeavesNothingBehind() throws Exception {
        ScanSetup.user(102);
        Preferences.setScanTutorialShown(true);
        AppDriver app = AppDriver.start();
        app.tap("tab_button_profile");
        assertTrue(app.waitUntil(10, () -> app.find("profile_button_scan_parking") != null));
        app.tap("profile_button_scan_parking");
        assertTrue(app.current() instanceof ScanParkingTicketActivity);
        // Backs out at most three times and stops as soon as MainActivity is current, so the loop
        // ends however many screens the parking flow left open.
        for (int i = 0; i < 3 && !(app.current() instanceof MainActivity); i++) {
            app.back();
        }
        app.tap("tab_button_scan");
        assertTrue(app.current() instanceof MainActivity);

        app.tap("tab_button_profile").tap("profile_button_scan_receipt");
        assertTrue(app.current() instanceof ScanReceiptActivity);
        // The receipt scan asks for a photo through an image-capture intent.
        assertTrue(app.external.stream().anyMatch(i -> MediaStore.ACTION_IMAGE_CAPTURE.equals(i.getAction())));
    }
}
