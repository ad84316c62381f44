package ro.talbetro.bsc;

import android.os.Bundle;

import app.base.NavBarFragmentActivity;
import base.Navigator;

/**
 * Opens the password change screen inside the nav-bar container.
 */
public class ProfileChangePasswordActivity extends NavBarFragmentActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        navigateTo(Navigator.Screen.PROFILE_CHANGE_PASSWORD);
    }
}
