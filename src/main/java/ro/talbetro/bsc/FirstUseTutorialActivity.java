/*
 * Shows the FIRST_USE_TUTORIAL screen in a FragmentContainerActivity, then colors the status bar
 * with the blue resource, after the screen is placed.
 */
package ro.talbetro.bsc;

import android.os.Bundle;

import app.base.FragmentContainerActivity;
import app.base.BaseActivity;

public class FirstUseTutorialActivity extends FragmentContainerActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        navigateTo(BaseActivity.Screen.FIRST_USE_TUTORIAL);
        setStatusBarColor(getResources().getColor(R.color.blue));
    }
}
