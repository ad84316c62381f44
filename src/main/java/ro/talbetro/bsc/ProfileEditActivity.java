package ro.talbetro.bsc;

import android.os.Bundle;

import app.base.NavBarFragmentActivity;
import base.Navigator;

/**
 * Opens the profile edit screen inside the nav-bar container.
 */
public class ProfileEditActivity extends NavBarFragmentActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        navigateTo(Navigator.Screen.PROFILE_EDIT);
    }
}
