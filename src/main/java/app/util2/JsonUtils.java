/*
 * Null-tolerant accessors for org.json objects and arrays. Each getter turns a missing key, a
 * wrong type or a null container into a default instead of throwing, putValue swallows put errors,
 * and shuffle reorders an array in place.
 */
package app.util2;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    public static Object getItem(JSONArray array, int index) {
        try {
            // Any failure, including an out-of-range index or a null array, yields null.
            return array.get(index);
        } catch (Exception e) {
            return null;
        }
    }

    public static JSONArray getJsonArray(JSONObject json, String key) {
        try {
            // A value of another type fails the cast and a missing key throws JSONException; both
            // yield null.
            return (JSONArray) json.get(key);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean getBoolean(JSONObject json, String key) {
        if(json == null) {
            return false;
        } else {
            return json.optBoolean(key);
        }
    }
    public static float getFloat(JSONObject json, String key) {
        if(json == null) {
            return 0;
        } else {
            // A missing or non-numeric key gives NaN from optDouble, not 0; only a null object
            // gives 0.
            return (float) json.optDouble(key);
        }
    }
    public static int getInt(JSONObject json, String key) {
        if(json == null) {
            return 0;
        } else {
            return json.optInt(key);
        }
    }
    public static JSONObject getJsonObject(JSONObject json, String key) {
        try {
            return (JSONObject) json.get(key);
        } catch (Exception e) {
            return null;
        }
    }
    public static String getString(JSONObject json, String key) {
        if(json == null) {
            return "";
        } else {
            // A JSON null (which optString gives as "null") becomes "".
            String value = json.optString(key);
            return value.equals("null") ? "" : value;
        }
    }

    public static void putValue(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException ex) {
        }
    }

    public static JSONArray shuffle(JSONArray jsonArray) throws JSONException {
        Random random = new Random();
        // Fisher-Yates from the end: each slot i swaps with a random slot in 0..i, so for length
        // 3, slot 2 picks from three slots, slot 1 from two, and slot 0 always swaps with itself.
        // An empty array is returned untouched.
        for (int i = jsonArray.length() - 1; i >= 0; i--) {
            int j = random.nextInt(i + 1);
            // Simple swap
            Object object = jsonArray.get(j);
            jsonArray.put(j, jsonArray.get(i));
            jsonArray.put(i, object);
        }
        return jsonArray;
    }
}
