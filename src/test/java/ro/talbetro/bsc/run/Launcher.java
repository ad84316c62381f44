package ro.talbetro.bsc.run;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import ro.talbetro.bsc.stub.StubServer;

/**
 * Starts the app against the stand-in server: the server runs in this JVM on 127.0.0.1, the
 * setting points the app at it, and {@link LauncherSession} runs MainActivity under Robolectric,
 * reading commands from standard input.
 */
public class Launcher {

    public static void main(String[] args) throws Exception {
        StubServer server = AppDriver.server();
        System.out.println("stand-in server on " + server.origin());
        Result result = new JUnitCore().run(LauncherSession.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
