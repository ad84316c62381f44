// Stand-in for Google Analytics com.google.android.gms.analytics.Tracker (play-services-analytics),
// which is not served here. A hit is only written to the Android log (tag "GATracker"), together
// with the screen name and client id set before it; nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final String trackingId;
    private String screenName;
    private String clientId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /** Crashes are reported by nothing here, so this has no effect. */
    public void enableExceptionReporting(boolean enable) {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("tid", trackingId);
        if (screenName != null) {
            hit.put("screen", screenName);
        }
        if (clientId != null) {
            hit.put("cid", clientId);
        }
        Log.d("GATracker", hit.toString());
    }
}
