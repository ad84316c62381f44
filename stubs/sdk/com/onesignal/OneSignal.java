// Stand-in for the OneSignal Android SDK 4.x entry point com.onesignal.OneSignal, which is not
// served here. Push is not rebuilt: nothing registers with a server, so the device state carries
// no user id and no push token. A test hands a notification to the registered foreground handler
// with deliverNotificationForTest.
package com.onesignal;

import android.content.Context;

public class OneSignal {
    private static Context appContext;
    private static String appId;
    private static OSNotificationWillShowInForegroundHandler foregroundHandler;

    public interface OSNotificationWillShowInForegroundHandler {
        void notificationWillShowInForeground(OSNotificationReceivedEvent event);
    }

    public static void initWithContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void setAppId(String newAppId) {
        appId = newAppId;
    }

    public static void setNotificationWillShowInForegroundHandler(OSNotificationWillShowInForegroundHandler handler) {
        foregroundHandler = handler;
    }

    /** Null until initWithContext and setAppId have run, as in the SDK. */
    public static OSDeviceState getDeviceState() {
        if (appContext == null || appId == null) {
            return null;
        }
        return new OSDeviceState(null, null);
    }

    /**
     * Test-facing: a notification arrives while the app is in the foreground. Returns the event,
     * so a test can see whether the handler completed it.
     */
    public static OSNotificationReceivedEvent deliverNotificationForTest(OSNotification notification) {
        OSNotificationReceivedEvent event = new OSNotificationReceivedEvent(notification);
        if (foregroundHandler != null) {
            foregroundHandler.notificationWillShowInForeground(event);
        }
        return event;
    }
}
