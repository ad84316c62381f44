/*
 * Hosts the PROFILE_CHANGE_PASSWORD screen, navigating to it after the NavBarFragmentActivity base
 * onCreate has run.
 */
package ro.talbetro.bsc;

import android.os.Bundle;

import app.base.NavBarFragmentActivity;
import app.base.BaseActivity;

public class ProfileChangePasswordActivity extends NavBarFragmentActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        navigateTo(BaseActivity.Screen.PROFILE_CHANGE_PASSWORD);
    }
}
