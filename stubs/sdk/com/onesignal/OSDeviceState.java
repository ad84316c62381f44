// Stand-in for OneSignal 4.x com.onesignal.OSDeviceState, which is not served here.
package com.onesignal;

public class OSDeviceState {
    private final String userId;
    private final String pushToken;

    OSDeviceState(String userId, String pushToken) {
        this.userId = userId;
        this.pushToken = pushToken;
    }

    public String getUserId() {
        return userId;
    }

    public String getPushToken() {
        return pushToken;
    }
}
