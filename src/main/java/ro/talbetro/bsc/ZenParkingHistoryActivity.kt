/*
 * Opens the navigation-bar host activity directly on the Zen parking session screen.
 */
package ro.talbetro.bsc

import android.os.Bundle
import app.base.BaseActivity
import app.base.NavBarFragmentActivity

class ZenParkingHistoryActivity : NavBarFragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        navigateTo(BaseActivity.Screen.ZEN_SESSION)
    }
}
