package ro.talbetro.bsc;

import android.os.Bundle;

import app.base.FragmentContainerActivity;
import app.base.MainActivity2;

/**
 * Full-screen container that opens the receipt scan screen on creation.
 */
public class ScanReceiptActivity extends FragmentContainerActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        navigateTo(MainActivity2.Screen.SCAN_RECEIPT);
    }
}
