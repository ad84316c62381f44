package ro.talbetro.bsc;

import android.os.Bundle;

import app.base.NavBarFragmentActivity;

import app.state.AppState;

/**
 * Gift card flow host; it shows whatever step AppState.screen holds (VOUCHER, VOUCHER_HISTORY or
 * VOUCHER_ORDER_NEW_CARD), so that field must be set before this activity starts.
 */
public class VoucherActivity extends NavBarFragmentActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        navigateTo(AppState.screen);
    }
}
