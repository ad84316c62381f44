/*
 * Sets up OneSignal for the application and registers this object as its foreground notification
 * handler, then reports the device to the backend on demand. registerDevice and
 * registerDeviceWithoutUser read OneSignal's device state and pass its user id and push token to
 * sendDeviceInfo. sendDeviceInfo stores the id in Preferences and posts it to the "add_device"
 * endpoint. Foreground notifications are copied into static AppState fields and shown by the
 * current BaseActivity on the main thread.
 */
package app.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import app.base.BaseActivity;

import com.onesignal.OSDeviceState;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

import app.api.ApiClient;

import app.util2.Logger;

import org.json.JSONObject;

import app.state.AppState;

import ro.talbetro.bsc.apphelpers.CoreApplication;

/**
 * Builds the push setup and handles notification results passed to notificationWillShowInForeground.
 */
public class PushRegistration implements OneSignal.OSNotificationWillShowInForegroundHandler {

    public PushRegistration(final CoreApplication application) {
        OneSignal.initWithContext(application);
        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID");
        OneSignal.setNotificationWillShowInForegroundHandler(this);
    }

    private static void ignoreResponse(JSONObject response) {
        // Fire and forget - no action needed on success
    }

    private void sendDeviceInfo(String installationId, String pushToken, boolean withoutUser) {
        try {
            JSONObject params = new JSONObject();
            params.put("device_token", pushToken);
            params.put("device_type", "Android");
            params.put("installation_id", installationId);
            // The OneSignal user id is sent as both installation_id and object_id, and an empty
            // date_created is always included.
            params.put("object_id", installationId);
            params.put("date_created", "");

            if (withoutUser) {
                params.put("uuid", "");
            }

            // The id is saved before the request is posted, so it is stored even if the request
            // later fails.
            Preferences.setParseObjectId(installationId);

            ApiClient.postJson(
                    "add_device",
                    params,
                    PushRegistration::ignoreResponse,
                    Logger::log
            );
        } catch (Exception e) {
            // Catches the JSONException that put can throw and anything thrown while posting; it
            // is only printed.
            e.printStackTrace();
        }
    }

    @Override
    public void notificationWillShowInForeground(OSNotificationReceivedEvent result) {
        if (result == null || result.getNotification() == null) {
            return;
        }

        AppState.notificationTitle = null;
        AppState.notificationMessage = null;
        // Resets notificationHandled to false for each incoming notification; the other three
        // fields are overwritten just below.
        AppState.notificationHandled = false;
        AppState.notificationData = null;

        OSNotification notification = result.getNotification();
        AppState.notificationTitle = notification.getTitle();
        AppState.notificationMessage = notification.getBody();
        AppState.notificationData = notification.getAdditionalData();

        // With no current activity the data stays in AppState and nothing is shown from here.
        Activity currentActivity = AppContext.getActivity();
        if (currentActivity != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            // The current activity must be a BaseActivity; the display is posted to the main
            // thread after the fields are set.
            BaseActivity baseActivity = (BaseActivity) currentActivity;
            handler.post(() -> baseActivity.showPendingNotification());
        }

        // Completing with null tells OneSignal not to display the notification itself, leaving the
        // display to showPendingNotification.
        result.complete(null);
    }

    public void registerDevice() {
        OSDeviceState userState = OneSignal.getDeviceState();
        if (userState != null) {
            // Nothing is sent when OneSignal.getDeviceState() returns null.
            sendDeviceInfo(userState.getUserId(), userState.getPushToken(), false);
        }
    }

    public void registerDeviceWithoutUser() {
        OSDeviceState userState = OneSignal.getDeviceState();
        if (userState != null) {
            // Same as registerDevice, except the request also carries an empty uuid.
            sendDeviceInfo(userState.getUserId(), userState.getPushToken(), true);
        }
    }
}
