package ro.talbetro.bsc

import android.os.Bundle
import app.base.MainActivity2
import app.base.NavBarFragmentActivity

class ZenParkingHistoryActivity : NavBarFragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Opens the session screen straight away inside the nav-bar shell.
        navigateTo(MainActivity2.Screen.ZEN_SESSION)
    }
}
