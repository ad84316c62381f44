package app.api;

import com.android.volley.ParseError;
import com.android.volley.Response;

import network.NetworkResponse;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

import toolbox.BaseJsonObjectRequest;
import toolbox.HttpHeaderParser;

/**
 * Parses JSON like the base class, except that an empty body counts as success.
 */
public class JsonObjectRequest extends BaseJsonObjectRequest {

    JsonObjectRequest(
            int method,
            String url,
            JSONObject jsonRequest,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener
    ) {
        super(method, url, jsonRequest, listener, errorListener);

        new StringBuilder().append("request url: ").append(url);
        new StringBuilder().append("request body: ").append(jsonRequest);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        new StringBuilder().append("response status code: ").append(response.a);
        new StringBuilder().append("response headers: ").append(response.c);
        new StringBuilder().append("response body: ").append(new String(response.b));
        try {
            String JsonString = new String(response.b, "UTF-8");
            // A zero-length body is delivered as a null JSONObject instead of a parse error. The
            // decoded string is only used for this test, and the base class parses the raw bytes.
            if (JsonString.length() == 0) {
                return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
            }
            return super.parseNetworkResponse(response);
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }
}
