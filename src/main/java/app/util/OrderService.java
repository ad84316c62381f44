package app.util;

import com.android.volley.toolbox.RequestFuture;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import app.api.ApiClient;

/**
 * Blocking Vista call for background threads: posts the order JSON through the same envelope as
 * ApiClient.postWrapped and waits for the answer.
 */
public class OrderService {

    /**
     * Returns the Vista response, or null when the call failed.
     */
    public static JSONObject post(String path, String json) {
        try {
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            ApiClient.postWrapped(path, new JSONObject(json), future, future);
            return future.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
