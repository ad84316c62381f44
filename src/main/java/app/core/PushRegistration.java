package app.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import app.base.MainActivity2;

import com.onesignal.a2_2;
import com.onesignal.d1_2;
import com.onesignal.k2_2;
import com.onesignal.o3_2;

import app.api.ApiClient;

import app.util2.Logger;

import org.json.JSONObject;

import app.state.AppState;

import ro.talbetro.bsc.apphelpers.CoreApplication;

/**
 * Builds the push setup and handles notification results passed to a(k2_2).
 */
public class PushRegistration implements o3_2.y_2 {

    public PushRegistration(final CoreApplication application) {
        o3_2.I0(application);
        o3_2.u1("YOUR_ONESIGNAL_APP_ID");
        o3_2.x1(this);
    }

    private static void ignoreResponse(JSONObject response) {
        // Fire and forget - no action needed on success
    }

    /**
     * installationId fills both installation_id and object_id, and is saved locally before the
     * request, so it persists even if the post fails.
     */
    private void sendDeviceInfo(String installationId, String pushToken, boolean includeUuid) {
        try {
            JSONObject params = new JSONObject();
            // org.json drops a key put with a null value, so a null token omits device_token.
            params.put("device_token", pushToken);
            params.put("device_type", "Android");
            params.put("installation_id", installationId);
            params.put("object_id", installationId);
            params.put("date_created", "");

            if (includeUuid) {
                params.put("uuid", "");
            }

            Preferences.setParseObjectId(installationId);

            ApiClient.postJson(
                    "add_device",
                    params,
                    PushRegistration::ignoreResponse,
                    Logger::log
            );
        } catch (Exception e) {
            // Any failure building or sending the request is only printed.
            e.printStackTrace();
        }
    }

    @Override
    public void a(k2_2 result) {
        if (result == null || result.c() == null) {
            return;
        }

        // All push fields are cleared first so nothing from an earlier notification survives a
        // partial read.
        AppState.pushId = null;
        AppState.pushBody = null;
        AppState.pushHandled = false;
        AppState.pushData = null;

        a2_2 notification = result.c();
        AppState.pushId = notification.l();
        AppState.pushBody = notification.f();
        AppState.pushData = notification.d();

        Activity currentActivity = AppContext.getActivity();
        if (currentActivity != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            // The current activity must be a MainActivity2; the display is posted to the main
            // thread after the fields are set.
            MainActivity2 mainActivity = (MainActivity2) currentActivity;
            handler.post(() -> mainActivity.showPendingNotification());
        }

        result.b(null);
    }

    public void registerDevice() {
        d1_2 userState = o3_2.U();
        if (userState != null) {
            // Nothing is sent when o3_2.U() returns null.
            sendDeviceInfo(userState.b(), userState.a(), false);
        }
    }

    public void registerDeviceWithUuid() {
        d1_2 userState = o3_2.U();
        if (userState != null) {
            sendDeviceInfo(userState.b(), userState.a(), true);
        }
    }
}
