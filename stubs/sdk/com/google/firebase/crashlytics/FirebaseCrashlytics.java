// Stand-in for Firebase Crashlytics com.google.firebase.crashlytics.FirebaseCrashlytics, which is
// not served here (Google Maven only). The user id and custom keys are only written to the
// Android log (tag "FirebaseCrashlytics"); no report is ever sent.
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {
    private static FirebaseCrashlytics instance;

    private FirebaseCrashlytics() {}

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void setUserId(String identifier) {
        Log.d("FirebaseCrashlytics", "userId=" + identifier);
    }

    public void setCustomKey(String key, String value) {
        Log.d("FirebaseCrashlytics", key + "=" + value);
    }
}
