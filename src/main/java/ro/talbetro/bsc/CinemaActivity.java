package ro.talbetro.bsc;

import android.os.Bundle;

import app.base.NavBarFragmentActivity;
import base.Navigator;

import state.AppState;

/**
 * Cinema flow host; it shows whatever step AppState.cinemaScreen holds, so that field must be set
 * before this activity starts.
 */
public class CinemaActivity extends NavBarFragmentActivity {
    // Back is ignored on the final and the session-expired cinema screens.
    @Override
    public void onBackPressed() {
        Navigator.Screen screen = AppState.cinemaScreen;
        Navigator.Screen screen2 = Navigator.Screen.CINEMA_FINAL;
        if (screen != screen2 && AppState.cinemaScreen != Navigator.Screen.CINEMA_SESSION_EXPIRED) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        navigateTo(AppState.cinemaScreen);
    }
}
