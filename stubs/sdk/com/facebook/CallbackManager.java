// Stand-in for the Facebook SDK's com.facebook.CallbackManager (facebook-core), which is not
// served here. No Facebook activity is ever started, so no activity result belongs to it; a login
// result reaches the callback through LoginManager's test-facing calls instead.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        private Factory() {}

        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
