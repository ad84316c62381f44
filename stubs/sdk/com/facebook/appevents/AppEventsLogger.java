// Stand-in for the Facebook SDK's com.facebook.appevents.AppEventsLogger (facebook-core), which is
// not served here. Events are only written to the Android log (tag "AppEventsLogger"); nothing is
// sent anywhere.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {
    private AppEventsLogger() {}

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.d("AppEventsLogger", eventName + (parameters == null ? "" : " " + parameters));
    }
}
