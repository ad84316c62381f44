package ro.talbetro.bsc;

import android.os.Bundle;

import app.base.NavBarFragmentActivity;
import base.Navigator;

/**
 * Opens the payments screen inside the nav-bar container on creation.
 */
public class PayManagementActivity extends NavBarFragmentActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        navigateTo(Navigator.Screen.PAYMENTS);
    }
}
