/*
 * Hosts the SCAN_PARKING_TICKET screen, navigating to it after the NavBarFragmentActivity base
 * onCreate has run.
 */
package ro.talbetro.bsc;

import android.os.Bundle;

import app.base.NavBarFragmentActivity;
import app.base.BaseActivity;

public class ScanParkingTicketActivity extends NavBarFragmentActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        navigateTo(BaseActivity.Screen.SCAN_PARKING_TICKET);
    }
}
