/*
 * A Volley error callback that passes each failed request's error to UiUtils.showError for display
 * and ignores its return value.
 */
package ro.talbetro.bsc;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.util2.UiUtils;

// Helper class to handle request errors.
class VolleyErrorListener implements Response.ErrorListener {
    @Override
    public void onErrorResponse(final VolleyError error) {
        UiUtils.showError(error);
    }
}
