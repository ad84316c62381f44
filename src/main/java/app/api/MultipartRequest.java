/*
 * Builds a multipart POST from text fields and files, sends it with JSON Accept and no-cache
 * headers, and turns the reply into a JSONObject that it hands to the listener. The constructor
 * stores the two maps and fills the shared MultipartEntityBuilder once. getBody and
 * getBodyContentType each build a fresh entity from that same builder. Replies from URLs with
 * certain endings are wrapped into a JSON object before parsing.
 */
package app.api;

import com.android.volley.AuthFailureError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;

import app.util2.Logger;

import com.android.volley.NetworkResponse;

import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class MultipartRequest<T> extends Request<T> {

    private final Response.Listener<T> listener;
    private final MultipartEntityBuilder multipartBuilder = MultipartEntityBuilder.create();
    /**
     * Both maps stay null when the constructor receives null, and buildMultipartEntity skips a
     * null map.
     */
    private HashMap<String, String> textParams;
    private HashMap<String, File> fileParams;

    public MultipartRequest(
            String url,
            HashMap<String, String> data,
            HashMap<String, File> files,
            Response.Listener<T> listener,
            Response.ErrorListener errorListener
    ) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
        if (data != null) this.textParams = data;
        if (files != null) this.fileParams = files;
        // Must run after the maps are assigned, because it reads textParams and fileParams.
        buildMultipartEntity();
    }

    private void buildMultipartEntity() {
        Logger.log("buildMultipartEntity");
        if (fileParams != null) {
            for (Map.Entry<String, File> file : fileParams.entrySet()) {
                // Every file part is labelled image/jpeg with the file name image.jpeg whatever
                // the file holds, and the map key becomes the part name.
                multipartBuilder.addBinaryBody(
                        file.getKey(),
                        file.getValue(),
                        ContentType.create("image/jpeg"),
                        "image.jpeg"
                );
                Logger.log(file.getKey() + ": " + file.getValue().getPath());
            }
        }
        // Text parts come after all file parts, and within each group the order follows HashMap
        // iteration, which is not fixed.
        if (textParams != null) {
            for (Map.Entry<String, String> data : textParams.entrySet()) {
                multipartBuilder.addTextBody(data.getKey(), data.getValue());
                Logger.log(data.getKey() + ": " + data.getValue());
            }
        }
        multipartBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // The boundary is fixed, so the body from getBody() and the content type from getBodyContentType() agree even
        // though each calls build() separately.
        multipartBuilder.setLaxMode().setBoundary("xx").setCharset(Charset.forName("UTF-8"));
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decoded as UTF-8 whatever charset the response headers declare.
            String jsonString = new String(response.data, "UTF-8");
            // token responses are kept out of the log
            if (!getUrl().endsWith("zen/")) {
                Logger.log(jsonString);
            }
            // some endpoints answer with bare values, which are wrapped into JSON objects
            if (getUrl().endsWith("zen/")) {
                // The body is inserted verbatim, so it must already be a valid JSON value; a body
                // of "abc" in quotes gives {"token":"abc"}.
                jsonString = "{\"token\":" + jsonString + "}";
            } else if (getUrl().endsWith("first")) {
                // The body is quoted as a JSON string, e.g. ab"c gives {"pay":"ab\"c"}.
                jsonString = "{\"pay\":" + JSONObject.quote(jsonString) + "}";
            }
            // A body that is still not valid JSON after any wrapping raises JSONException, which
            // becomes a ParseError.
            JSONObject result = new JSONObject(jsonString);

            // The unchecked cast converts nothing: the listener always receives a JSONObject,
            // whatever T is declared as.
            return Response.success((T) result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // With a null listener a successful response is dropped silently; errors still go to the
        // error listener given to the superclass.
        if (listener != null) listener.onResponse(response);
    }

    @Override
    public byte[] getBody() {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            // Each call builds a new entity from the shared builder and writes it into memory, so
            // all file contents are read here.
            multipartBuilder.build().writeTo(bos);
            return bos.toByteArray();
        } catch (IOException e) {
            VolleyLog.e("IOException writing to ByteArrayOutputStream bos, building the multipart request.");
            // On an IOException an empty body is sent instead of throwing.
            return new ByteArrayOutputStream().toByteArray();
        }
    }

    @Override
    public String getBodyContentType() {
        // Builds a separate entity only to read its multipart Content-Type value, which carries
        // the boundary.
        return multipartBuilder.build().getContentType().getValue();
    }

    @Override
    public Map<String,String> getHeaders() throws AuthFailureError {
        Map<String,String> parentHeaders = super.getHeaders();
        // Volley's base getHeaders returns an immutable empty map, so it is replaced before
        // headers are added; a non-empty map from an override is changed in place.
        if (parentHeaders == null || parentHeaders.equals(Collections.<String, String>emptyMap())) {
            parentHeaders = new HashMap<>();
        }

        parentHeaders.put("Accept", "application/json");
        parentHeaders.put("Cache-Control", "no-cache");
        return parentHeaders;
    }
}
