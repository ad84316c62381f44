package ro.talbetro.bsc;

import android.os.Bundle;

import app.base.NavBarFragmentActivity;
import app.base.MainActivity2;

/**
 * Opens the password change screen inside the nav-bar container.
 */
public class ProfileChangePasswordActivity extends NavBarFragmentActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        navigateTo(MainActivity2.Screen.PROFILE_CHANGE_PASSWORD);
    }
}
