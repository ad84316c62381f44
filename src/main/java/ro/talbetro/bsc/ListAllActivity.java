package ro.talbetro.bsc;

import android.os.Bundle;

import app.base.NavBarFragmentActivity;
import base.Navigator;

/**
 * Opens the full listing screen inside the nav-bar container on creation.
 */
public class ListAllActivity extends NavBarFragmentActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        navigateTo(Navigator.Screen.LIST_ALL);
    }
}
