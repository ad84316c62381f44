// Stand-in for the Facebook SDK's com.facebook.AccessToken (facebook-core), which is not served
// here. A token exists only when a test creates one; setting the current token tells the
// AccessTokenTrackers, as the SDK does.
package com.facebook;

public final class AccessToken {
    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old = currentAccessToken;
        currentAccessToken = accessToken;
        if (old != accessToken) {
            AccessTokenTracker.dispatch(old, accessToken);
        }
    }
}
