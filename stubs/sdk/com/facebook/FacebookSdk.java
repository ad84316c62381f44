// Stand-in for the Facebook Android SDK's com.facebook.FacebookSdk (facebook-core), which is not
// served here. Initialising contacts no server; it only reports back to the callback.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {}

    public interface InitializeCallback {
        void onInitialized();
    }

    public static void sdkInitialize(Context context, InitializeCallback callback) {
        if (callback != null) {
            callback.onInitialized();
        }
    }
}
