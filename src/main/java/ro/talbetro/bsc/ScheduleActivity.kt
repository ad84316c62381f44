/*
 * Opens the navigation-bar host activity directly on the schedule screen when created.
 */
package ro.talbetro.bsc

import android.os.Bundle
import app.base.BaseActivity
import app.base.NavBarFragmentActivity

class ScheduleActivity : NavBarFragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        navigateTo(BaseActivity.Screen.SCHEDULE)
    }
}
