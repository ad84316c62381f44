/*
 * Lets a JSON-object request succeed with a null result when the server replies with an empty
 * body, instead of passing an empty string to the inherited JSON parser. Non-empty bodies go to
 * the inherited parser unchanged.
 */
package app.api;

import com.android.volley.ParseError;
import com.android.volley.Response;

import com.android.volley.NetworkResponse;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

import com.android.volley.toolbox.HttpHeaderParser;

public class JsonObjectRequest extends com.android.volley.toolbox.JsonObjectRequest {

    JsonObjectRequest(
            int method,
            String url,
            JSONObject jsonRequest,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener
    ) {
        super(method, url, jsonRequest, listener, errorListener);

    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data, "UTF-8");
            // The emptiness check runs on the UTF-8-decoded text. Cache headers are still parsed,
            // so an empty reply is cached like any other successful reply.
            if (jsonString.length() == 0) {
                return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
            }
            return super.parseNetworkResponse(response);
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }
}
