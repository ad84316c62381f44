/*
 * Activity with a nav bar above a fragment frame, where the nav bar shows only its back button and
 * that button triggers onBackPressed. Both setTitle overloads also forward the title to the nav
 * bar, so they must not run before onCreate assigns navBar.
 */
package app.base;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import ro.talbetro.bsc.R;
import ro.talbetro.bsc.widgets.NavBar;

public class NavBarFragmentActivity extends BaseActivity implements NavBar.OnNavItemClickListener {

    public FrameLayout container;
    public NavBar navBar;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_with_fragment_and_nav_bar);

        navBar = findViewById(R.id.nav_bar);
        container = findViewById(R.id.container);

        navBar.listener = this;

        navBar.setVisibleButtons(R.id.nav_bar_back_btn);
    }

    @Override
    public void onNavItemClicked(View btn) {
        // Guards the getId call below; any button other than back is ignored.
        if (btn == null) {
            return;
        }

        int buttonId = btn.getId();

        if (buttonId == R.id.nav_bar_back_btn) {
            onBackPressed();
        }
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        // navBar is still null before onCreate, so a title set earlier throws here.
        navBar.setTitle(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        navBar.setTitle(title);
    }
}
