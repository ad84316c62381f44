/*
 * Sends a JSON object as a UTF-8 POST body and hands the reply to the listener as a plain string,
 * without parsing it as JSON. The object is serialized once in the constructor, and getBody and
 * getBodyContentType supply the bytes and the matching header that Volley sends.
 */
package app.api;

import com.android.volley.Response;
import com.android.volley.VolleyLog;

import com.android.volley.NetworkResponse;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

import com.android.volley.toolbox.StringRequest;

public class JsonStringRequest extends StringRequest {

    private static final String PROTOCOL_CONTENT_TYPE = String.format("application/json; charset=%s", "utf-8");
    private final String requestBody;

    public JsonStringRequest(
            String url,
            JSONObject jsonRequest,
            Response.Listener<String> listener,
            Response.ErrorListener errorListener
    ) {
        super(Method.POST, url, listener, errorListener);
        // A null jsonRequest leaves requestBody null, so getBody later returns null instead of
        // bytes.
        this.requestBody = jsonRequest == null ? null : jsonRequest.toString();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        return super.parseNetworkResponse(response);
    }

    @Override
    public byte[] getBody() {
        try {
            return requestBody == null ? null : requestBody.getBytes("utf-8");
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.wtf(
                    "Unsupported Encoding while trying to get the bytes of %s using %s",
                    requestBody,
                    "utf-8"
            );
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run; if it did, the request would carry no body rather than throwing.
            return null;
        }
    }

    @Override
    public String getBodyContentType() {
        // Declares UTF-8 JSON, matching the encoding used in getBody().
        return PROTOCOL_CONTENT_TYPE;
    }
}
