// Stand-in for Google (Universal) Analytics com.google.android.gms.analytics.GoogleAnalytics
// (play-services-analytics), which is not served here; the service itself has stopped. It only
// makes Trackers, which send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {}

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
