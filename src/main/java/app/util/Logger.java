/*
 * Logging helpers that send text, pretty-printed JSON and map dumps to the Android info log.
 * Everything goes through log, so all output shares one tag.
 */
package app.util;

import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONObject;

public class Logger {

    public static void log(String message) {
        Log.i("L.trc", message);
    }

    public static void logJson(JSONObject json) {
        try {
           if (json == null) {
               log("json = null");
           }else {
               // Indents nested JSON by two spaces. A JSONException from this call is caught and
               // only its stack trace is printed.
               String jsonStr = json.toString(2);
               log(jsonStr);
           }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void logStringMap(HashMap<String, String> h) {
        if (h == null) {
            log("L.th h param is null");
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Lines come out in HashMap iteration order, which has no fixed order, one "key = value"
        // per line.
        Set<Entry<String, String>> m = h.entrySet();
        for (Entry<String, String> e : m) {
            sb.append(e.getKey() + " = " + e.getValue() + "\n");
        }
        log(sb.toString());
    }

    public static void logFileMap(HashMap<String, File> h) {
        if (h == null) {
            log("L.thf h param is null");
            return;
        }
        StringBuilder sb = new StringBuilder();
        Set<Entry<String, File>> m = h.entrySet();
        for (Entry<String, File> e : m) {
            // Each File is shown by its absolute path.
            sb.append(e.getKey() + " = " + e.getValue().getAbsolutePath() + "\n");
        }
        log(sb.toString());
    }
}
