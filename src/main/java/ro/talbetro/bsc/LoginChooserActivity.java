package ro.talbetro.bsc;

import android.os.Bundle;

import app.base.FragmentContainerActivity;
import base.Navigator;

/**
 * Full-screen container that opens the login chooser on creation.
 */
public class LoginChooserActivity extends FragmentContainerActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        navigateTo(Navigator.Screen.LOGIN_CHOOSER);
    }
}
