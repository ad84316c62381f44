/*
 * Offers four scan entries: receipt, promo code, parking ticket and tutorial. Each one needs a
 * session token and otherwise opens LoginChooserActivity. The receipt, parking-ticket and tutorial
 * entries start their own activities. The promo entry launches a ZXing capture through
 * IntentIntegrator, whose result returns to onActivityResult; that method posts the scanned text
 * to the "scan_barcode" endpoint, and handleScanResponse opens WebViewActivity for any non-empty
 * callback_url. A screen view under the SCAN scope opens the receipt scan directly.
 */
package app.fragments;

import app.core.AppContext;
import app.core.Preferences;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.api.ApiClient;
import app.base.BaseContentFragment;
import app.util2.JsonUtils;
import app.util2.Logger;
import app.util2.UiUtils;

import com.android.volley.VolleyError;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONObject;

import ro.talbetro.bsc.LoginChooserActivity;
import ro.talbetro.bsc.R;
import ro.talbetro.bsc.ScanCodeActivity;
import ro.talbetro.bsc.ScanParkingTicketActivity;
import ro.talbetro.bsc.ScanReceiptActivity;
import ro.talbetro.bsc.ScanReceiptTutorialActivity;
import ro.talbetro.bsc.WebViewActivity;
import ro.talbetro.bsc.apphelpers.CoreApplication;

/**
 * Allows access of UI scanning for all supported scan types.
 */
public class ScanFragment extends BaseContentFragment implements View.OnClickListener {

    private Button receiptButton;
    private Button promoButton;
    private Button parkingTicketButton;
    private Button tutorialButton;

    /**
     * Returns a new instance of this fragment for the given section number.
     */
    public static ScanFragment newInstance(int sectionNumber) {
        ScanFragment fragment = new ScanFragment();

        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan, container, false);
        progressView = view.findViewById(R.id.content_progress);

        // find all buttons
        this.receiptButton = view.findViewById(R.id.scan_receipt_btn);
        this.promoButton = view.findViewById(R.id.scan_promo_btn);
        this.parkingTicketButton = view.findViewById(R.id.scan_parking_ticket_btn);
        this.tutorialButton = view.findViewById(R.id.scan_tutorial_btn);

        // click callbacks
        this.receiptButton.setOnClickListener(this);
        this.promoButton.setOnClickListener(this);
        this.parkingTicketButton.setOnClickListener(this);
        this.tutorialButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void logScreenView() {
        super.logScreenView();
        // AppContext.reset() runs before the scan opens, and this path passes false, so no
        // "scaneaza_bon" event is logged.
        if (AppContext.scope == AppContext.Scope.SCAN) {
            AppContext.reset();
            openReceiptScan(false);
            return;
        }
    }

    @Override
    public void onClick(View view) {
        // Null views are ignored, and ids outside the four buttons fall through the switch with no
        // action.
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.scan_receipt_btn:
                openReceiptScan(true);
                break;
            case R.id.scan_promo_btn:
                openPromoScan();
                break;
            case R.id.scan_parking_ticket_btn:
                openParkingTicketScan();
                break;
            case R.id.scan_tutorial_btn:
                openTutorial();
                break;
        }
    }

    private void openTutorial() {
        // Like the other openers, this logs its event only with a session token; without one it
        // goes to the login chooser and logs nothing.
        if (Preferences.getSessionToken() != null) {
            CoreApplication.logEvent("invata_scanezi");
            Preferences.setScanTutorialShown(false);
            startActivity(new Intent(getActivity(), ScanReceiptTutorialActivity.class));
        } else {
            startActivity(new Intent(getActivity(), LoginChooserActivity.class));
        }
    }

    private void openParkingTicketScan() {
        if (Preferences.getSessionToken() != null) {
            CoreApplication.logEvent("valideaza_bon_parcare");
            startActivity(new Intent(getActivity(), ScanParkingTicketActivity.class));
        } else {
            startActivity(new Intent(getActivity(), LoginChooserActivity.class));
        }
    }

    private void openReceiptScan(boolean trackEvent) {
        if (Preferences.getSessionToken() != null) {
            // only track event if we have a session token
            if (trackEvent) {
                CoreApplication.logEvent("scaneaza_bon");
            }

            startActivity(new Intent(getActivity(), ScanReceiptActivity.class));
        } else {
            startActivity(new Intent(getActivity(), LoginChooserActivity.class));
        }
    }

    private void openPromoScan() {
        if (Preferences.getSessionToken() != null) {
            CoreApplication.logEvent("scaneaza_cod_promotie");
            // forSupportFragment routes the scan result to this fragment's onActivityResult.
            IntentIntegrator scanIntegrator = IntentIntegrator.forSupportFragment(this);
            scanIntegrator.setCaptureActivity(ScanCodeActivity.class);
            scanIntegrator.setPrompt(getString(R.string.scan_promo_code));
            scanIntegrator.setBeepEnabled(false);
            scanIntegrator.setOrientationLocked(false);
            scanIntegrator.initiateScan();
        } else {
            startActivity(new Intent(getActivity(), LoginChooserActivity.class));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The activity is captured now so that the response callback uses this same activity.
        final Activity activity = getActivity();
        // parseActivityResult returns null for request codes that are not its own, so other
        // results pass through untouched.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            Logger.log(scanResult);
            Logger.log(scanResult.getContents());

            // Null contents, as when the user leaves the scanner without a code, means nothing is
            // sent.
            if (scanResult.getContents() == null) {
                // invalid code; ignore it
                return;
            }

            // got valid qr response, check it
            JSONObject json = new JSONObject();
            JsonUtils.putValue(json, "code", scanResult.getContents());
            // Progress stays visible until handleScanResponse or onScanError calls showContent.
            showProgress();

            ApiClient.postJson(
                    "scan_barcode",
                    json,
                    response -> ScanFragment.this.handleScanResponse(activity, response),
                    error -> ScanFragment.this.onScanError(error)
            );

        }
    }

    private void onScanError(VolleyError error) {
        showContent();
        UiUtils.showError(error);
    }

    private void handleScanResponse(Activity activity, JSONObject response) {
        showContent();
        Logger.log(response);
        if (UiUtils.showErrorFor(response, activity)) {
            // error message was shown
            return;
        }

        // A null response that produced no error message also stops here.
        if (response == null) {
            return;
        }

        // Only a non-empty callback_url opens the web view; the URL is put into AppContext.extras
        // under "url" before WebViewActivity starts.
        String callbackUrl = JsonUtils.getString(response, "callback_url");
        if (callbackUrl != null && !callbackUrl.isEmpty()) {
            AppContext.extras.put("url", callbackUrl);
            activity.startActivity(new Intent(activity, WebViewActivity.class));
        }
    }
}
