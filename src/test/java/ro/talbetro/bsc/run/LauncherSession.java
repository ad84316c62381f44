/*
 * Runs an interactive session that drives the app through AppDriver. It grants the app's requested
 * permissions, starts the app and prints its state, then reads standard input line by line. Each
 * line is split into a command word and its remainder, the remainder is parsed into that command's
 * arguments, and the matching AppDriver method is called. A command that throws prints its message
 * and the loop goes on; the session ends on "quit" or at end of input.
 */
package ro.talbetro.bsc.run;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The launcher's session on a tall phone screen: not a test (Launcher runs it by hand). Commands, one a
 * line: see USAGE.
 * After each command it prints the current activity and its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class LauncherSession {

    /**
     * Printed whenever the command word matches no case below.
     */
    static final String USAGE = "commands: tap ID|TEXT, type ID|- TEXT, back, wait SECONDS, scan TEXT [FORMAT], photo FILE,"
            + " seat ROWNUMBER, date YYYY-MM-DD, facebook TOKEN USERID, push TITLE | MESSAGE | DATA, pay CARD [MM/YY], quit";

    @Test
    public void run() throws Exception {
        // the device's user allows what the app asks for (camera, photos, phone calls)
        android.app.Application application = org.robolectric.RuntimeEnvironment.getApplication();
        // Reads the requested-permission list from the installed package info, so whatever the
        // manifest asks for is already granted when the app checks.
        org.robolectric.Shadows.shadowOf(application).grantPermissions(application.getPackageManager().getPackageInfo(
                application.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        System.out.println("stand-in server on " + AppDriver.server().origin());
        AppDriver app = AppDriver.start().waitFor(2);
        System.out.println(app.describe());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.print("> ");
        System.out.flush();
        for (String line; (line = in.readLine()) != null; ) {
            // The limit of 2 keeps the remainder intact, so "type name Ion Pop" gives the word
            // "type" and the rest "name Ion Pop"; a blank line trims to "", which the empty case
            // skips.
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
                        // The first word is the target, and everything after it is the text, so
                        // "name Ion Pop" types "Ion Pop" into "name"; a missing text types "".
                        String[] parts = rest.split("\\s+", 2);
                        app.type(parts[0], parts.length > 1 ? parts[1] : "");
                        break;
                    }
                    case "back":
                        app.back();
                        break;
                    case "wait":
                        // An empty argument waits one second; a non-numeric one throws
                        // NumberFormatException, which the catch below reports.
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
                    case "seat":
                        app.seat(rest);
                        break;
                    case "date": {
                        // Expects three dash-separated integers; fewer parts throw
                        // ArrayIndexOutOfBoundsException, which is caught and printed.
                        String[] parts = rest.split("-");
                        app.date(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                        break;
                    }
                    case "facebook": {
                        String[] parts = rest.split("\\s+", 2);
                        app.facebook(parts[0], parts.length > 1 ? parts[1] : "");
                        break;
                    }
                    case "push": {
                        // The limit of 3 lets the JSON data contain pipes; "Hi | See you" gives
                        // the title "Hi", the message "See you" and an empty JSON object.
                        String[] parts = rest.split("\\s*\\|\\s*", 3);
                        app.push(parts[0], parts.length > 1 ? parts[1] : "",
                                new JSONObject(parts.length > 2 && !parts[2].isEmpty() ? parts[2] : "{}"));
                        break;
                    }
                    case "pay": {
                        String[] parts = rest.split("\\s+", 2);
                        app.pay(parts[0], parts.length > 1 ? parts[1] : null);
                        break;
                    }
                    case "":
                        break;
                    default:
                        System.out.println(USAGE);
                }
                // Runs after every command, even an empty or unknown one, so the printed state
                // reflects half a second of app work.
                app.waitFor(0.5);
                System.out.println(app.describe());
            } catch (Exception e) {
                System.out.println("! " + e.getMessage());
            }
            System.out.print("> ");
            System.out.flush();
        }
    }
}
