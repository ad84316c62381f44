package ro.talbetro.bsc;

import android.os.Bundle;

import app.base.NavBarFragmentActivity;
import app.base.BaseActivity;

import app.state.AppState;

/**
 * Cinema flow host; it shows whatever step AppState.screen holds, so that field must be set
 * before this activity starts.
 */
public class CinemaActivity extends NavBarFragmentActivity {
    // Back is ignored on the final and the session-expired cinema screens.
    @Override
    public void onBackPressed() {
        if (AppState.screen != BaseActivity.Screen.CINEMA_FINAL && AppState.screen != BaseActivity.Screen.CINEMA_SESSION_EXPIRED) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        navigateTo(AppState.screen);
    }
}
