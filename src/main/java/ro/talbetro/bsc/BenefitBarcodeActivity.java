/*
 * Hosts the BENEFIT_BARCODE screen in a FragmentContainerActivity, navigating there right after
 * the base onCreate has run.
 */
package ro.talbetro.bsc;

import android.os.Bundle;

import app.base.FragmentContainerActivity;
import app.base.BaseActivity;

public class BenefitBarcodeActivity extends FragmentContainerActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        navigateTo(BaseActivity.Screen.BENEFIT_BARCODE);
    }
}
