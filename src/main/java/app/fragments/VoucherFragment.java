/*
 * Lets the user check a voucher card by typing its number or scanning its barcode, then queries
 * the backend. On success it stores the returned data in AppState.voucher and opens the voucher
 * history screen. Typed numbers pass through the length check in checkBalance, while scanned codes
 * arrive through onActivityResult and go straight to queryCard. The navigation buttons set
 * AppState.screen before starting an activity, so the started screen reads that shared value, and
 * they rely on the activity field that onCreateView assigns.
 */
package app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import app.api.ApiClient;
import app.base.BaseContentFragment;
import app.base.BaseActivity;
import app.base.NavBarFragmentActivity;
import app.util.Logger;
import app.util2.UiUtils;

import app.state.AppState;

import com.android.volley.VolleyError;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.talbetro.bsc.R;
import ro.talbetro.bsc.ScanCodeActivity;
import ro.talbetro.bsc.VoucherActivity;
import ro.talbetro.bsc.VoucherTokenTutorialActivity;

public class VoucherFragment extends BaseContentFragment {

    View rootView;
    EditText cardNumberInput;

    /**
     * Cleared after the first logScreenView, so the card field is emptied only once per fragment
     * instance.
     */
    boolean firstUpdate = true;
    boolean progressVisible = false;

    /**
     * Cached host activity, used as the context for each Intent built here; it stays null until
     * onCreateView runs.
     */
    Activity activity;

    public static VoucherFragment newInstance(int sectionNumber) {
        VoucherFragment fragment = new VoucherFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public VoucherFragment() {
    }

    private void openNewCardOrder() {
        try {
            // VoucherActivity serves both the new card order and the history. Only the
            // AppState.screen value set before starting it differs.
            AppState.screen = BaseActivity.Screen.VOUCHER_ORDER_NEW_CARD;
            Intent intent = new Intent(activity, VoucherActivity.class);
            startActivity(intent);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void startBarcodeScan() {
        try {
            // forSupportFragment routes the scan result back to this fragment's onActivityResult;
            // orientation stays unlocked and the beep is off.
            IntentIntegrator scanner = IntentIntegrator.forSupportFragment(this);
            scanner.setCaptureActivity(ScanCodeActivity.class);
            scanner.setPrompt(getString(R.string.voucher_scan_card_barcode));
            scanner.setBeepEnabled(false);
            scanner.setOrientationLocked(false);
            scanner.initiateScan();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void openVoucherHistory() {
        try {
            // Also reached after a successful card query, so the history screen opens with the
            // data just stored in AppState.voucher.
            AppState.screen = BaseActivity.Screen.VOUCHER_HISTORY;
            Intent intent = new Intent(activity, VoucherActivity.class);
            startActivity(intent);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void openTokenTutorial() {
        try {
            AppState.screen = BaseActivity.Screen.VOUCHER_TOKEN_TUTORIAL;
            Intent intent = new Intent(activity, VoucherTokenTutorialActivity.class);
            startActivity(intent);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void clearCardNumber() {
        try {
            cardNumberInput.setText("");

        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * An errorMsgId of 0 means no error. The trimmed number needs at least two characters: input "
     * 7 " trims to "7", which has length 1, so the alert shows and no query is sent.
     */
    private void checkBalance() {
        String cardNumber = cardNumberInput.getText().toString().trim();
        int errorMsgId = 0;
        if (cardNumber.length() < 2) {
            errorMsgId = R.string.voucher_card_number_err_msg;
        }

        if (errorMsgId > 0) {
            UiUtils.showAlertRes(getContext(), R.string.cinema_movie_reserve_err_title, errorMsgId);
            return;
        }

        queryCard(cardNumber);
    }

    private void queryCard(String cardNumber) {
        try {
            showProgress();

            // Stored before the request is sent, so AppState.cardNumber holds the last queried
            // number even when the request fails.
            AppState.cardNumber = cardNumber;

            JSONObject request = new JSONObject();
            request.put("card_number", cardNumber);
            ApiClient.postJson("e_vouchers/interrogate_card", request, response -> onCardSuccess(response), error -> onCardError(error));

        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void handleCardResponse(JSONObject response) {
        try {
            // The JSON is logged with an indent of two spaces.
            Logger.log(response.toString(2));
            // A missing error key counts as success, and optJSONObject leaves AppState.voucher
            // null when data is absent.
            boolean hasError = response.optBoolean("error", false);
            JSONArray errorsArr = response.optJSONArray("errors");

            if (hasError) {
                // The errors array is joined with an empty separator argument into one alert
                // message.
                String errorMessages = UiUtils.joinJsonValues(errorsArr, "");
                UiUtils.showAppAlert(getContext(), errorMessages);

            } else { //Success
                AppState.voucher = response.optJSONObject("data");

                openVoucherHistory();
            }

        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onCardSuccess(JSONObject response) {
        // The spinner is hidden before the response is handled, so it is gone before any alert or
        // navigation.
        showContent();
        handleCardResponse(response);
    }

    private void onCardError(VolleyError error) {
        showContent();
        UiUtils.showError(error);
    }

    private void onOrderNewCardClicked(View v) {
        openNewCardOrder();
    }

    private void onScanCardClicked(View v) {
        startBarcodeScan();
    }

    private void onCheckBalanceClicked(View v) {
        checkBalance();
    }

    private void onWhereIsTokenClicked(View v) {
        openTokenTutorial();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.log("resultCode = " + resultCode);

        // Results with request code 0 are ignored before the scanner tries to parse them.
        if (requestCode == 0) {
            return;
        }

        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // parseActivityResult returns null for results that are not the scanner's, and getContents
        // is null when the scan is cancelled; neither case starts a query. A scanned code skips
        // the length check in checkBalance.
        if (scanResult != null) {
            Logger.log(scanResult.toString());
            String scannedCode = scanResult.getContents();
            if (scannedCode != null) {
                queryCard(scannedCode);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_voucher, container, false);

        progressView = rootView.findViewById(R.id.content_progress);

        Button orderNewCardBtn = rootView.findViewById(R.id.orderNewCardBtn);
        orderNewCardBtn.setOnClickListener(view -> onOrderNewCardClicked(view));

        cardNumberInput = rootView.findViewById(R.id.cardNumber);

        Button checkBalanceBtn = rootView.findViewById(R.id.checkBalanceBtn);
        checkBalanceBtn.setOnClickListener(view -> onCheckBalanceClicked(view));

        Button scanCardBtn = rootView.findViewById(R.id.scanCardBtn);
        scanCardBtn.setOnClickListener(view -> onScanCardClicked(view));

        Button whereIsTokenBtn = rootView.findViewById(R.id.whereIsTokenBtn);
        whereIsTokenBtn.setOnClickListener(view -> onWhereIsTokenClicked(view));

        activity = getActivity();
        // The title is set only when the host is a NavBarFragmentActivity.
        if (activity instanceof NavBarFragmentActivity) {
            activity.setTitle(R.string.voucher_title);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void showContent() {
        progressVisible = false;
        progressView.setVisibility(View.GONE);
    }

    @Override
    public void showProgress() {
        // The spinner appears only if showContent has not cleared progressVisible within 200 ms.
        progressVisible = true;
        //200ms delay
        final Handler handler = new Handler();
        handler.postDelayed(() -> {
            if(progressVisible) {
                progressView.setVisibility(View.VISIBLE);
            }
        }, 200);
    }

    @Override
    public void logScreenView() {
        super.logScreenView();
        Logger.log("updateUI");

        if(firstUpdate) {
            clearCardNumberSafe();
            firstUpdate = false;
        }

    }

    /**
     * Adds a second catch around clearCardNumber, which already catches its own exceptions.
     */
    private void clearCardNumberSafe() {
        try {
            clearCardNumber();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
