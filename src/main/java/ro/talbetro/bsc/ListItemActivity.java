/*
 * Hosts the LIST_ITEM screen, navigating to it after the NavBarFragmentActivity base onCreate has
 * run.
 */
package ro.talbetro.bsc;

import android.os.Bundle;

import app.base.NavBarFragmentActivity;
import app.base.BaseActivity;

public class ListItemActivity extends NavBarFragmentActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        navigateTo(BaseActivity.Screen.LIST_ITEM);
    }
}
