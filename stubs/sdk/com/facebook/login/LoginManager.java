// Stand-in for the Facebook SDK's com.facebook.login.LoginManager (facebook-login), which is not
// served here. Sign-in is not rebuilt: logIn opens nothing, and a login completes only
// when a test hands in a token (deliverLoginForTest) or a cancel (deliverCancelForTest); these go
// to the callback registered last. Nothing here makes a token or contacts a server.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logIn(Activity activity, Collection<String> permissions) {
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    /** Test-facing: completes a login with the given token, as a granted Facebook login would. */
    public void deliverLoginForTest(AccessToken token) {
        AccessToken.setCurrentAccessToken(token);
        if (callback != null) {
            callback.onSuccess(new LoginResult(token));
        }
    }

    /** Test-facing: the user cancelled the Facebook login. */
    public void deliverCancelForTest() {
        if (callback != null) {
            callback.onCancel();
        }
    }
}
