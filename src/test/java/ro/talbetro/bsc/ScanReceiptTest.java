/*
 * Tests of the receipt scan. A synthetic photo is written to a temp PNG, handed to the app's
 * camera step and confirmed. The photo is white paper with black bars and an optional QR code. The
 * stub server reads the code, stores the receipt and awards points. The receipt(server, store,
 * number) helper finds that stored record so the tests can check its points, its uploaded image
 * and its dispute flag. The first test also covers the one-time tutorial, disputing, the points
 * history and the allocation page. The second covers a receipt already scanned and a photo that
 * has no code.
 */
package ro.talbetro.bsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import app.core.Preferences;
import ro.talbetro.bsc.run.AppDriver;
import ro.talbetro.bsc.stub.StubServer;

/** A receipt photo is cropped, uploaded and read by the server, which awards points. */
@RunWith(RobolectricTestRunner.class)
public class ScanReceiptTest {

    /** A photo of a receipt: white paper, a few printed lines, and the QR code (none if null). */
    static String receipt(String code) throws Exception {
        // A 480 by 720 RGB image is painted white, so only the bars and the QR code are dark.
        BufferedImage image = new BufferedImage(480, 720, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 480, 720);
        g.setColor(Color.BLACK);
        // Draws nine bars at y = 40, 70, up to 280, each 8 pixels high. Each bar is 200 + y % 150
        // wide: y = 40 gives 240 and y = 160 gives 210. The uneven widths look like printed lines.
        for (int y = 40; y < 300; y += 30) {
            g.fillRect(40, y, 200 + y % 150, 8);
        }
        if (code != null) {
            // The 300 by 300 matrix is copied pixel by pixel from (90, 360), so it spans x 90 to
            // 389 and y 360 to 659. That is inside the image and below the bars. Set modules are
            // black and the rest are white.
            BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < qr.getHeight(); y++) {
                for (int x = 0; x < qr.getWidth(); x++) {
                    image.setRGB(90 + x, 360 + y, qr.get(x, y) ? 0 : 0xffffff);
                }
            }
        }
        File file = File.createTempFile("receipt", ".png");
        // The file is removed when the JVM exits. The returned path is what AppDriver.photo takes.
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return file.getPath();
    }

    /**
     * Scans the stub server's receipts array under the server object's lock and returns the first
     * record whose store and number both match. It returns null if no record matches.
     */
    static JSONObject receipt(StubServer server, String store, String number) throws Exception {
        synchronized (server) {
            for (int i = 0; i < server.array("receipts").length(); i++) {
                JSONObject receipt = server.array("receipts").getJSONObject(i);
                if (receipt.getString("store").equals(store) && receipt.getString("number").equals(number)) {
                    return receipt;
                }
            }
        }
        return null;
    }

    @Test
    public void tutorialOnceThenPhotoCroppedUploadedPointsShownDisputedHistoryAndAllocationOpen() throws Exception {
        StubServer server = AppDriver.server();
        ScanSetup.user(101);
        // With the flag cleared, the first tap on the receipt button shows the tutorial. Going
        // back from the tutorial lands on the scan screen.
        Preferences.setScanTutorialShown(false);
        int before = server.find("users", "user_id", 101).getInt("total_points");
        AppDriver app = ScanSetup.scanTab();
        app.tap("scan_receipt_btn");
        assertTrue(app.current() instanceof ScanReceiptTutorialActivity);
        app.back();
        assertTrue(app.current() instanceof ScanReceiptActivity);

        app.photo(receipt("store=S03;no=5512;total=87.40")).tap("confirm_btn");
        // The total of 87.40 gives 8 points, in line with the allocation page's one point per 10
        // lei. The trailing newline keeps a value such as 80 or 88 from matching.
        assertTrue(app.screen(), app.waitUntil(10, () -> app.screen().contains("points: 8\n")));
        JSONObject receipt = receipt(server, "S03", "5512");
        assertEquals(8, receipt.getInt("points"));
        // A stored image string longer than 1000 characters shows that the photo data reached the
        // server.
        assertTrue(receipt.getString("image").length() > 1000);
        assertEquals(before + 8, server.find("users", "user_id", 101).getInt("total_points"));

        app.tap("cl_dispute");
        // The message names the receipt by its server-side receipt_id. Disputing must also set the
        // record's disputed flag and remove the dispute button.
        assertTrue(app.screen(), app.waitForText("Your dispute of receipt #" + receipt.getInt("receipt_id") + " was registered"));
        assertTrue(receipt.getBoolean("disputed"));
        assertTrue(app.find("cl_dispute") == null);

        app.tap("points_history_btn");
        assertTrue(app.current() instanceof ListAllActivity);
        assertTrue(app.screen(), app.waitForText("Receipt 5512 from Café Central"));
        app.back();
        app.tap("points_allocation_btn");
        // The allocation page's URL ends with the app's current language.
        String url = shadowOf((WebView) app.find("webview")).getLastLoadedUrl();
        assertEquals(server.origin() + "/discounts/" + Preferences.getLanguage(), url);
        assertTrue(ScanSetup.get(url).contains("One point for every 10 lei"));
    }

    @Test
    public void seenOrUnreadableReceiptShowsTheServersMessageAndNoPoints() throws Exception {
        ScanSetup.user(102);
        Preferences.setScanTutorialShown(true);
        int before = AppDriver.server().find("users", "user_id", 102).getInt("total_points");
        AppDriver app = ScanSetup.scanTab();
        app.tap("scan_receipt_btn");
        // The server answers that this receipt was already scanned. The screen then has neither
        // the success view nor the dispute button.
        app.photo(receipt("store=S02;no=0311;total=180.00")).tap("confirm_btn");
        assertTrue(app.screen(), app.waitForText("This receipt was already scanned"));
        assertTrue(app.find("scan_ok") == null && app.find("cl_dispute") == null);

        // A photo with no QR code gets the "could not be read" answer. After both attempts the
        // user's total points are unchanged.
        app.tap("new_scan_btn").photo(receipt(null)).tap("confirm_btn");
        assertTrue(app.screen(), app.waitForText("The receipt could not be read"));
        assertEquals(before, AppDriver.server().find("users", "user_id", 102).getInt("total_points"));
    }
}
