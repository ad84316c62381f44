package ro.talbetro.bsc.run;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Starts the app against the stand-in server: {@link LauncherSession} runs MainActivity under
 * Robolectric, with the server in this JVM on 127.0.0.1 and the setting pointing the app at it,
 * reading commands from standard input.
 */
public class Launcher {

    public static void main(String[] args) throws Exception {
        Result result = new JUnitCore().run(LauncherSession.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
