/*
 * Sends every backend call through one shared Volley RequestQueue held by a lazily created
 * singleton. The static request methods follow the same path: fill in default parameters where the
 * method adds them, resolve the target URL with getBaseUrl or hosted (or take an absolute URL as
 * given), build a Volley request with its retry policy, turn caching off, and enqueue it with
 * getInstance(null).addToQueue. The authorized variants skip the defaults and the base URL and
 * attach a bearer token read from Preferences instead. Because those calls pass a null context,
 * the first getInstance call takes its context from AppContext.getContext().
 */
package app.api;

import android.content.Context;

import app.config.DefaultSettings;
import app.core.AppContext;
import app.core.Preferences;
import app.util.BitmapCache;
import app.util.Logger;
import app.util2.JsonUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.talbetro.bsc.apphelpers.CoreApplication;
import ro.talbetro.bsc.models.ListItem;

/**
 * Class that contains all methods of calling backend
 */
public class ApiClient {
    /**
     * Created once by getInstance; every later call gets this same object, whatever context it
     * passes.
     */
    private static ApiClient instance;
    /**
     * Static and assigned in the constructor before the queue is built, because getRequestQueue
     * reads it to create the Volley queue.
     */
    private static Context appContext;
    /**
     * Built lazily by getRequestQueue; the constructor and addToQueue both go through that getter,
     * so it is non-null before any request is added.
     */
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    /**
     * A constant false, so the Logger blocks in the request methods run only if this value is
     * changed here.
     */
    private static final Boolean debugLogging = false;

    /**
     * Runs only from getInstance, which is synchronized, so one queue and one image loader exist
     * per process.
     */
    private ApiClient(Context cx) {
        appContext = cx;
        // Must follow the appContext assignment, since getRequestQueue builds the queue from
        // appContext's application context.
        requestQueue = getRequestQueue();
        imageLoader = new ImageLoader(requestQueue, new BitmapCache());
        // A delay of 0 makes the loader deliver each finished image at once rather than holding
        // responses to batch them.
        imageLoader.setBatchedResponseDelay(0);
    }

    /**
     * Method to add default values to request
     * @param params
     */
    private static void addDefaultParams(JSONObject params) {
        // Each default is added only when the key is absent, so values the caller already set win.
        // Both "language" and "lang" get the same Preferences language.
        if (!params.has("language"))
            JsonUtils.putValue(params, "language", Preferences.getLanguage());
        if (!params.has("lang"))
            JsonUtils.putValue(params, "lang", Preferences.getLanguage());
        // The uuid is added only when a session token exists, so calls made before a session has
        // one go out without it.
        if (!params.has("uuid") && Preferences.getSessionToken() != null)
            try {
                params.put("uuid", Preferences.getSessionToken());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (!params.has("source"))
            JsonUtils.putValue(params, "source", "Android");
        if (!params.has("ref"))
            JsonUtils.putValue(params, "ref", "Android");
    }

	/**
	 * Method to call a GET request on a defined URL
	 * @param url the URL where we are calling the request
	 * @param getParams get parameters
	 * @param params body parameters
	 * @param listener response listener
	 * @param err error listener
	 */
	public static void get(String url, HashMap<String, String> getParams, JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener err) {
        // A null body becomes an empty object so the defaults below can still be added and copied
        // into the query string.
        if(params == null)
            params = new JSONObject();
        if (!params.has("language"))
            JsonUtils.putValue(params, "language", Preferences.getLanguage());
        if (!params.has("lang"))
            JsonUtils.putValue(params, "lang", Preferences.getLanguage());
        // Same defaults as addDefaultParams, applied inline; only missing keys are filled.
        if (!params.has("uuid") && Preferences.getSessionToken() != null)
            try {
                params.put("uuid", Preferences.getSessionToken());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if (!params.has("source"))
            JsonUtils.putValue(params, "source", "Android");
        if (!params.has("ref"))
            JsonUtils.putValue(params, "ref", "Android");
        CoreApplication.logCategoryAction("WS_CALL", url);
        // Unlike postJson, no trailing "/" is added and an absolute URL is not detected, so url
        // must be a path relative to the base.
        String path = getBaseUrl() + url;
        // Volley sends no body with a GET, so the defaults travel in the query string.
        if (getParams == null)
            getParams = new HashMap<>();
        // Copies each body key into the query map as a string via optString; a key the caller
        // already put in getParams keeps the caller's value.
        for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!getParams.containsKey(key))
                getParams.put(key, params.optString(key));
        }
        if (getParams != null) {
            int size = getParams.size();
            // The capacity, four characters per entry, is only a starting size; the builder grows
            // as needed.
            StringBuilder sb = new StringBuilder(size << 2);
            try {
                Iterator<Map.Entry<String,String>> iter = getParams.entrySet().iterator();
                while(iter.hasNext()) {
                    Map.Entry<String,String> mapEntry = iter.next();
                    // Keys and values are form-encoded, so spaces become '+'. Example: {q="a b",
                    // lang="ro"} yields "q=a+b&lang=ro&", in whatever order the HashMap iterates.
                    sb.append(URLEncoder.encode(mapEntry.getKey(), "UTF-8"))
                            .append('=')
                            .append(URLEncoder.encode(mapEntry.getValue(), "UTF-8"))
                            .append('&');
                }
                path += "?" + sb.toString();
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this branch does not run
                // in practice; had it run, the path would have been sent with no query string.
                e.printStackTrace();
            }
        }

        if (debugLogging) {
            Logger.log(path);
            Logger.logJson(params);
        }
        // The same params object is also handed to the request as its JSON body.
        Request<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.GET, path, params, listener, err);
        // A 10-second timeout, zero retries and a backoff multiplier of 1, so a timeout fails at
        // once to err.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1));
        jsonRequest.setShouldCache(false);
        getInstance(null).addToQueue(jsonRequest);
    }

    /**
     * Method to call a POST request on a defined URL
     * @param url the URL where we are calling the request
     * @param params body parameters
     * @param listener response listener
     * @param err error listener
     */
    public static void postJson(String url, JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener err) {
        if(params == null)
            params = new JSONObject();
        // Fills the same defaults as get, but into the JSON body only.
        addDefaultParams(params);

        CoreApplication.logCategoryAction("WS_CALL", url);
        String path = getBaseUrl() + url + "/";
        // Any url containing "http" anywhere is used unchanged, with no base and no trailing
        // slash.
        if (url.contains("http"))
            path = url;

        if (debugLogging) {
            Logger.log(path);
            Logger.logJson(params);
        }

        Request<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.POST, path, params, listener, err);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1));
        jsonRequest.setShouldCache(false);
        getInstance(null).addToQueue(jsonRequest);
    }

    /**
     * Method to call a POST request on a defined URL with an empty body
     * @param url the URL where we are calling the request
     * @param listener response listener
     * @param err error listener
     */
    public static void postEmpty(String url, Response.Listener<JSONObject> listener, Response.ErrorListener err) {
        // A fresh object is passed, so the body that goes out holds only the defaults added by
        // postJson.
        JSONObject params = new JSONObject();
        postJson(url, params, listener, err);
    }

    /**
     * Method to call a POST request on a defined URL using a multipart form
     * @param url the URL where we are calling the request
     * @param strings parameters
     * @param files files
     * @param listener response listener
     * @param err error listener
     */
    public static void postMultipart(String url, HashMap<String, String> strings, HashMap<String, File> files,
                                     Response.Listener<JSONObject> listener, Response.ErrorListener err) {
        // A null map is replaced; a non-null map is filled in place, so the caller's map ends up
        // holding the default keys too.
        if (strings == null)
            strings = new HashMap<>();
        if (!strings.containsKey("language"))
            strings.put("language", Preferences.getLanguage());
        if (!strings.containsKey("lang"))
            strings.put("lang", Preferences.getLanguage());
        // The session token is the same value get and postJson send under "uuid", added only when
        // it is non-null.
        if (!strings.containsKey("uuid") && Preferences.getSessionToken() != null)
            strings.put("uuid", Preferences.getSessionToken());
        if (!strings.containsKey("source"))
            strings.put("source", "Android");
        if (!strings.containsKey("ref"))
            strings.put("ref", "Android");

        CoreApplication.logCategoryAction("WS_CALL", url);
        // Example: fetchToken passes "zen", which becomes the base URL plus "zen/".
        String path = getBaseUrl() + url + "/";
        if (url.contains("http"))
            path = url;

        if (debugLogging) {
            Logger.log(path);
            Logger.logStringMap(strings);
            if (files != null) {
                Logger.logFileMap(files);
            }
        }

        Request multipartRequest = new MultipartRequest(path, strings, files, listener, err);
        // A 30-second timeout with one retry; Volley grows the timeout by timeout × multiplier, so
        // the second attempt waits 60 seconds.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1));
        multipartRequest.setShouldCache(false);
        getInstance(null).addToQueue(multipartRequest);
    }

    /**
     * The path must be a full URL; no base URL, default parameters or call logging are applied.
     */
    public static void postWithAuth(String path, JSONObject json,
                                    Response.Listener<JSONObject> listener, Response.ErrorListener err) {
        Request<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.POST, path, json,
                listener, err) {
            // Built fresh on every getHeaders() call, so the header carries whatever token Preferences
            // holds at that moment. A token stored by a later fetchToken is picked up by any
            // retry.
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + Preferences.getZenToken());
                return headers;
            }
        };
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1));
        jsonRequest.setShouldCache(false);
        getInstance(null).addToQueue(jsonRequest);
    }

    /**
     * Same as postWithAuth but a GET with no body; the path is used exactly as given.
     */
    public static void getWithAuth(String path,
                                   Response.Listener<JSONObject> listener,
                                   Response.ErrorListener err) {
        Request<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.GET, path, null,
                listener, err) {
            // The header map is rebuilt on each call, so a token saved after the request was
            // created is still picked up.
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + Preferences.getZenToken());
                return headers;
            }
        };
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1));
        jsonRequest.setShouldCache(false);
        getInstance(null).addToQueue(jsonRequest);
    }

    /**
     * Same as getWithAuth except that the response is parsed as a JSON array.
     */
    public static void getArrayWithAuth(String path,
                                        Response.Listener<JSONArray> listener,
                                        Response.ErrorListener err) {
        // Sends a null body, as getWithAuth does, with the same per-call bearer header.
        Request<JSONArray> jsonRequest = new JsonArrayRequest(Request.Method.GET, path, null,
                listener, err) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + Preferences.getZenToken());
                return headers;
            }
        };
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1));
        jsonRequest.setShouldCache(false);
        getInstance(null).addToQueue(jsonRequest);
    }

    /**
     * These values are fixed once, when the class is first loaded, from
     * DefaultSettings.parkingLotId.
     */
    public static class ParkingUrls{
        /** The one base of the parking API; every parking call builds its URL from it. */
        public static final String base = hosted("https://zenparking.azurewebsites.net/api/");
        /**
         * These fields are initialized when ParkingUrls is first used, so bsc.server must be set
         * before then to redirect them; later changes have no effect here.
         */
        public static final String parkingLotsUrl = base + "parkinglots/" + DefaultSettings.parkingLotId;
        /**
         * The six spot URLs end in "/spot/", while parkingLotsUrl has no trailing slash.
         */
        public static final String activeSpotUrl = base + "parkinglots/active/" + DefaultSettings.parkingLotId + "/spot/";
        public static final String accessSpotUrl = base + "parkinglots/access/" + DefaultSettings.parkingLotId + "/spot/";
        public static final String reserveSpotUrl = base + "parkinglots/reserve/" + DefaultSettings.parkingLotId + "/spot/";
        public static final String cancelReservationUrl = base + "parkinglots/cancelReservation/" + DefaultSettings.parkingLotId + "/spot/";
        public static final String finishParkingUrl = base + "parkinglots/finishParking/" + DefaultSettings.parkingLotId + "/spot/";
        public static final String occupySpotUrl = base + "parkinglots/occupy/" + DefaultSettings.parkingLotId + "/spot/";

        /**
         * Returns the singular endpoint name for one item of the type.
         */
        public static String getItemEndpoint(ListItem.ListItemType type) {
            return getEndpoint(type, false);
        }

        public static String getItemsEndpoint(ListItem.ListItemType type) {
            return getEndpoint(type, true);
        }

        /**
         * Returns an endpoint name for the type, or null for any type not listed below.
         */
        private static String getEndpoint(ListItem.ListItemType type, boolean isList) {
            switch (type) {
                case NOTIFICATION:
                    return isList ?
                            "get_notifications" :
                            "get_notification";
                // POINT and SHOP_CATEGORY each map to one name whether or not a list is asked for.
                case POINT:
                    return "get_points_history";
                case PROMOTION:
                    return isList ?
                            "get_promotions" :
                            "get_promotion";
                case SHOP:
                    return isList ?
                            "get_shops" :
                            "get_shop";
                case SHOP_CATEGORY:
                    return "get_shop_categories";
                case ARTICLE:
                    return isList ?
                            "get_articles" :
                            "get_article";
                case EVENT:
                    return isList ?
                            "get_events" :
                            "get_event";
                case BENEFIT_EVENT:
                    return isList ?
                            "get_benefits_events" :
                            "get_benefits_event";
                case SERVICE:
                    return isList ?
                            "get_services" :
                            "get_service";
                case BARCODE:
                    return isList ?
                            "get_barcodes" :
                            "get_barcode";
                case GIFT:
                    return isList ?
                            "get_gifts" :
                            "get_gift";
                // Callers get null for an unmapped type and must handle it before building a URL.
                default:
                    return null;
            }
        }
    }

    /**
     * fields must not be null, since its key set is iterated directly. Every call is routed
     * through postWrapped's "/get" branch.
     */
    public static void getWithMap(String url, HashMap<String, String> fields, Response.Listener<JSONObject> listener, Response.ErrorListener err) {
        JSONObject jsonObject = new JSONObject();
        // Each value is stored as a string, so the request body always carries string values.
        for (String key : fields.keySet()) {
            try {
                jsonObject.put(key, fields.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ApiClient.postWrapped("/get" + url, jsonObject, listener, err);
    }

    /**
     * Wraps the call in an envelope and always sends it as an HTTP POST, whichever method the
     * envelope names.
     */
    public static void postWrapped(String url, JSONObject params,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener err) {
        // hosted is called on every request, so a later change to bsc.server takes effect here
        // right away.
        String baseUrl = hosted("https://mobile.mall-app.example/Vista");
        if (params == null)
            params = new JSONObject();
        JSONObject jsonObject = new JSONObject();
        try {
            String method = "/post";
            // Example: "/getShops" selects method "/get" and url "Shops"; the body becomes
            // {"data":params,"url":"Shops"}, posted to the base plus "/get". Any other url keeps
            // "/post" and is sent unchanged.
            if (url.startsWith("/get")) {
                method = "/get";
                url = url.substring("/get".length());
            }
            jsonObject.put("data", params);
            jsonObject.put("url", url);
            baseUrl = baseUrl + method;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // No default parameters are added, so the data object holds only what the caller passed.
        Request<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.POST, baseUrl, jsonObject,
                listener, err);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1));
        jsonRequest.setShouldCache(false);
        getInstance(null).addToQueue(jsonRequest);
    }

    /**
     * The default parameters go with the request, but the response reaches the listener as a
     * String, not as parsed JSON.
     */
    public static void getText(String url, Response.Listener<String> listener, Response.ErrorListener err) {
        JSONObject params = new JSONObject();
        addDefaultParams(params);

        CoreApplication.logCategoryAction("WS_CALL", url);
        String path = getBaseUrl() + url + "/";
        if (url.contains("http"))
            path = url;

        // Built with only the path; unlike the other request types, no method constant is passed
        // here.
        Request<String> jsonRequest = new JsonStringRequest(path, params, listener, err);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1));
        jsonRequest.setShouldCache(false);
        getInstance(null).addToQueue(jsonRequest);
    }

    /**
     * Delegates directly to CoreApplication.
     */
    public static void registerDevice() {
        CoreApplication.registerDevice();
    }

    public static void registerDeviceWithoutUser() {
        CoreApplication.registerDeviceWithoutUser();
    }

    /**
     * The system property "bsc.server" (an origin such as http://127.0.0.1:8080) points the
     * backend, the Vista envelope and the parking API at another server; unset, the URL stays.
     */
    public static String hosted(String url) {
        // The property is read on each call; when it is null or empty the URL comes back
        // unchanged.
        String server = System.getProperty("bsc.server");
        if (server == null || server.isEmpty())
            return url;
        // Finds the first '/' after the scheme's "//", which is where the path begins.
        int path = url.indexOf('/', url.indexOf("//") + 2);
        return server + (path < 0 ? "/" : url.substring(path));
    }

    /**
     * Recomputed on each call, so the bsc.server property is honored at the moment each request is
     * built.
     */
    public static String getBaseUrl() {
        final String productionUrl = hosted("https://mobile.mall-app.example/");

        AppContext.getDebugLevel();
        return productionUrl;
    }

    /**
     * Get current instance
     *
     * @param cx get the current context
     * @return The current instance
     */
    public static synchronized ApiClient getInstance(Context cx) {
        // Runs inside the synchronized method, so two threads cannot each create an instance.
        if (instance == null) {
            // Static callers pass null, so the application context from AppContext is used
            // instead.
            if (cx == null) {
                cx = AppContext.getContext();
            }
            instance = new ApiClient(cx);
        }

        return instance;
    }

    /**
     * Adds a request to the request queue
     *
     * @param req the request to add
     */
    public <T> void addToQueue(Request<T> req) {
        // Goes through the getter rather than the field, so a missing queue is created first.
        getRequestQueue().add(req);
    }

    /**
     * Shares the same request queue as the API calls, with images cached through BitmapCache.
     */
    public ImageLoader getImageLoader() {
        return this.imageLoader;
    }

    /**
     * Get request queue
     *
     * @return the request queue
     */
    public RequestQueue getRequestQueue() {
        // Creates the queue with appContext's application context rather than with appContext
        // itself.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        return requestQueue;
    }
}
