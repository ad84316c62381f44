package ro.talbetro.bsc;

import android.os.Bundle;

import app.base.NavBarFragmentActivity;
import base.Navigator;

/**
 * Opens a single list item screen inside the nav-bar container.
 */
public class ListItemActivity extends NavBarFragmentActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        navigateTo(Navigator.Screen.LIST_ITEM);
    }
}
