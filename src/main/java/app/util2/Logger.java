/*
 * Formats messages with the caller's stack location and writes error messages to Android's log
 * under a fixed tag. Each write is gated by both a per-call condition and AppContext.debugEnabled.
 */
package app.util2;

import android.util.Log;

import app.core.AppContext;

public class Logger {
    private static final String tag;

    static {
        tag = "g";
    }

    public static void log(Object message) {
        Logger.logIf(message, false);
    }
    public static void logIf(Object message, boolean condition) {
        if(condition && AppContext.debugEnabled) {
            Logger.write(message, false);
        }
    }

    /**
     * Null and empty messages are replaced by readable placeholders, so a log line never ends
     * blank.
     */
    private static void write(Object message, boolean error) {
        if(message == null) {
            message = "null object";
        }
        else if(message instanceof String && ((String) message).length() == 0) {
            message = "empty string";
        }
        // The application package prefix is stripped to shorten the location.
        String call_source = Logger.getCallerLocation().replace("ro.talbetro.bsc", "");
        if(error) {
            Log.e(Logger.tag, call_source + ": " + message);
            return;
        }
    }

    public static void logError(Object message) {
        Logger.logErrorIf(message, false);
    }

    public static void logErrorIf(Object message, boolean condition) {
        if(condition && AppContext.debugEnabled) {
            Logger.write(message, true);
        }
    }

    private static String getCallerLocation() {
        StackTraceElement[] traces = Thread.currentThread().getStackTrace();
        if (traces != null && traces.length > 5) {
            // A fixed stack depth skips the logger's own frames, so which caller is named depends
            // on which public method was entered.
            StackTraceElement caller = traces[6];
            return caller.toString();
        }

        return Logger.tag;
    }
}
