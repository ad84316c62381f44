package ro.talbetro.bsc.run;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The launcher's session on a tall phone screen: not a test (Launcher runs it by hand). Commands, one a line:
 * tap ID|TEXT, type ID TEXT, back, wait SECONDS, scan TEXT [FORMAT], photo FILE, quit.
 * After each command it prints the current activity and its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class LauncherSession {

    @Test
    public void run() throws Exception {
        // the device's user allowed the camera (receipt and profile photos)
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.CAMERA);
        System.out.println("stand-in server on " + AppDriver.server().origin());
        AppDriver app = AppDriver.start().waitFor(2);
        System.out.println(app.describe());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.print("> ");
        System.out.flush();
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            try {
                switch (words[0]) {
                    case "quit":
                        return;
                    case "tap":
                        app.tap(rest);
                        break;
                    case "type": {
                        String[] parts = rest.split("\\s+", 2);
                        app.type(parts[0], parts.length > 1 ? parts[1] : "");
                        break;
                    }
                    case "back":
                        app.back();
                        break;
                    case "wait":
                        app.waitFor(rest.isEmpty() ? 1 : Double.parseDouble(rest));
                        break;
                    case "scan": {
                        String[] parts = rest.split("\\s+", 2);
                        app.scan(parts[0], parts.length > 1 ? parts[1] : null);
                        break;
                    }
                    case "photo":
                        app.photo(rest);
                        break;
                    case "":
                        break;
                    default:
                        System.out.println("commands: tap ID|TEXT, type ID TEXT, back, wait SECONDS, scan TEXT [FORMAT], photo FILE, quit");
                }
                app.waitFor(0.5);
                System.out.println(app.describe());
            } catch (RuntimeException e) {
                System.out.println("! " + e.getMessage());
            }
            System.out.print("> ");
            System.out.flush();
        }
    }
}
