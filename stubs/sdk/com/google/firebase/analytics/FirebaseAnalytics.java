// Stand-in for Firebase Analytics com.google.firebase.analytics.FirebaseAnalytics, which is not
// served here (Google Maven only). Events are only written to the Android log (tag
// "FirebaseAnalytics"); nothing is sent anywhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private String userId;

    private FirebaseAnalytics() {}

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.d("FirebaseAnalytics", name + (params == null ? "" : " " + params) + " user=" + userId);
    }

    public void setUserId(String id) {
        userId = id;
    }
}
