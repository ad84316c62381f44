package app.api;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import app.common.BytesUtil;
import app.core.Preferences;
import app.util2.Logger;
import app.util2.UiUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the authorized ApiClient calls. On a 401 it fetches a new token and repeats the call once;
 * the repeated call's failure goes to the caller.
 */
public class ApiRepository {
    public static ApiRepository getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private ApiRepository() {}

    /**
     * Only an HTTP 401 with a network response triggers a retry, and then true is returned.
     * Timeouts and other failures with no response return false without doing anything.
     */
    private boolean retryOnUnauthorized(VolleyError error, Runnable retry, ErrorListener errorListener) {
        if (error == null || error.networkResponse == null || error.networkResponse.statusCode != 401) {
            return false;
        }
        // If the token fetch fails, the error goes to the original caller's listener.
        fetchToken(response -> retry.run(), errorListener);
        return true;
    }

    public interface ObjectListener {
        void onResponse(JSONObject response);
    }

    public interface ArrayListener {
        void onResponse(JSONArray response);
    }

    public interface ErrorListener {
        void onError(VolleyError error);
    }

    /**
     * The holder class is loaded only on the first getInstance call. The JVM's class
     * initialisation makes that single creation thread-safe.
     */
    private static class InstanceHolder {
        private static final ApiRepository INSTANCE = new ApiRepository();
    }

    // ------------------------------
    // Public API
    // ------------------------------

    public void fetchToken(ObjectListener successListener,
                              ErrorListener errorListener) {
        // Sent as multipart to base + "zen/", carrying only the default parameters.
        ApiClient.postMultipart(
                "zen",
                null,
                null,
                response -> handleTokenResponse(errorListener, successListener, response),
                errorListener::onError
        );
    }

    public void postSimple(String url,
                           ObjectListener successListener,
                           ErrorListener errorListener) {
        post(url, null, successListener, errorListener);
    }

    public void post(String url,
                     JSONObject params,
                     ObjectListener successListener,
                     ErrorListener errorListener) {
        ApiClient.postWithAuth(url,
                params,
                response -> deliverResponse(successListener, response),
                error -> onPostError(url, params, successListener, errorListener, error)
        );
    }

    public void getObject(String path,
                          ObjectListener successListener,
                          ErrorListener errorListener) {
        ApiClient.getWithAuth(path,
                response -> deliverObject(successListener, response),
                error -> onJsonError(path, successListener, errorListener, error)
        );
    }

    public void getArray(String path,
                         ArrayListener successListener,
                         ErrorListener errorListener) {
        ApiClient.getArrayWithAuth(path,
                response -> deliverArray(successListener, response),
                error -> onArrayError(path, successListener, errorListener, error)
        );
    }

    /**
     * Handles the JSON token response and responds to listeners.
     *
     * <p>If the token response contains an error message, the errorListener is {@link
     * ErrorListener#onError(VolleyError) called} if not {@code null} and the error data is valid.
     * Otherwise, authentication will be taken as success and the app's authToken will be set to
     * the newly retrieved token.</p>
     *
     * @param errorListener
     * @param objectListener
     * @param response The JSONObject that contains the token response.
     */
    private static void handleTokenResponse(ErrorListener errorListener,
                                            ObjectListener objectListener,
                                            JSONObject response) {
        Logger.log(response);
        try {
            final JSONObject token = response.optJSONObject("token");
            // Token JSONObject may be null if there was a parsing error in the backend
            if (token != null ? response.getJSONObject("token").optBoolean("error", false) : false) {
                final byte[] cause = token.toString().getBytes();
                if (errorListener != null && BytesUtil.isValid(cause)) {
                    errorListener.onError(new VolleyError(new NetworkResponse(cause)));
                }
            } else if (!UiUtils.showError(response)) {
                Preferences.setZenToken(response.getString("token"));
                objectListener.onResponse(response);
            }
        } catch (JSONException e) {
            UiUtils.showError(e);
        }
    }

    private static void deliverResponse(ObjectListener objectListener, JSONObject response) {
        Logger.log(response);
        // When showError reports a problem, neither listener is called.
        if (!UiUtils.showError(response)) {
            objectListener.onResponse(response);
        }
    }

    private static void deliverObject(ObjectListener objectListener, JSONObject response) {
        Logger.log(response);
        if (!UiUtils.showError(response)) {
            objectListener.onResponse(response);
        }
    }

    private static void deliverArray(ArrayListener arrayListener, JSONArray response) {
        Logger.log(response);
        if (!UiUtils.showError(response)) {
            arrayListener.onResponse(response);
        }
    }

    private void retryPost(String url,
                           JSONObject params,
                           ObjectListener successListener,
                           ErrorListener errorListener) {
        ApiClient.postWithAuth(url,
                params,
                response -> deliverResponse(successListener, response),
                errorListener::onError
        );
    }

    private void retryJson(String path,
                           ObjectListener successListener,
                           ErrorListener errorListener) {
        ApiClient.getWithAuth(path,
                response -> deliverObject(successListener, response),
                errorListener::onError
        );
    }

    private void retryArray(String path,
                            ArrayListener successListener,
                            ErrorListener errorListener) {
        ApiClient.getArrayWithAuth(path,
                response -> deliverArray(successListener, response),
                errorListener::onError
        );
    }

    private void onPostError(String url,
                             JSONObject params,
                             ObjectListener successListener,
                             ErrorListener errorListener,
                             VolleyError error) {
        // The caller's error listener is called only when no retry has been scheduled.
        if (!retryOnUnauthorized(error, () -> retryPost(url, params, successListener, errorListener), errorListener)) {
            errorListener.onError(error);
        }
    }

    private void onJsonError(String path,
                             ObjectListener successListener,
                             ErrorListener errorListener,
                             VolleyError error) {
        if (!retryOnUnauthorized(error, () -> retryJson(path, successListener, errorListener), errorListener)) {
            errorListener.onError(error);
        }
    }

    private void onArrayError(String path,
                              ArrayListener successListener,
                              ErrorListener errorListener,
                              VolleyError error) {
        if (!retryOnUnauthorized(error, () -> retryArray(path, successListener, errorListener), errorListener)) {
            errorListener.onError(error);
        }
    }
}
