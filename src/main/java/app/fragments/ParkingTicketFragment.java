/*
 * Scans a parking ticket barcode, asks the server what the ticket owes, and shows either a payment
 * panel or a validation panel whose button opens the matching URL in a web view. The scan starts
 * on the first logScreenView; the result comes back through onActivityResult, is posted to
 * "parking/scan", and onResponse stores the returned "data" object in paymentData. The show and
 * open methods read paymentData, and startScan clears it. Separately, a switch mirrors the
 * server's "save_payment_details" option: it is loaded when the view is created and written back
 * on each user toggle.
 */
package app.fragments;

import app.core.AppContext;
import app.core.Preferences;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.base.NavBarFragmentActivity;
import app.base.BaseContentFragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import app.api.ApiClient;

import app.util2.UiUtils;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.JsonUtils;
import app.util2.Logger;

import ro.talbetro.bsc.LoginChooserActivity;
import ro.talbetro.bsc.R;
import ro.talbetro.bsc.ScanCodeActivity;
import ro.talbetro.bsc.WebViewActivity;
import ro.talbetro.bsc.widgets.HtmlTextView;

public class ParkingTicketFragment extends BaseContentFragment implements View.OnClickListener,
  Response.Listener<JSONObject>, Response.ErrorListener, CompoundButton.OnCheckedChangeListener {

  /**
   * Set in onCreateView and used later for titles, delayed back presses and the web view Intent,
   * so callbacks that run before the view exists would find it null.
   */
  private Activity activity;
  private LinearLayout payLayout;
  private TextView payTitle;
  private TextView payText1;
  private TextView payText2;
  private TextView payText3;
  private TextView payText4;
  private Button payButton;
  private SwitchCompat cardSwitch;

  private LinearLayout validateLayout;
  private HtmlTextView validateTitle;
  private Button validateButton;

  /**
   * The "data" object of the last parking/scan response, or null after startScan or when the
   * response has no "data"; the validation and URL methods return early on null.
   */
  private JSONObject paymentData;
  /**
   * Set before the first startScan call so that later logScreenView calls do not reopen the
   * scanner.
   */
  private boolean scanStarted = false;


  public static ParkingTicketFragment newInstance(int sectionNumber) {
    ParkingTicketFragment fragment = new ParkingTicketFragment();
    Bundle args = new Bundle();
    args.putInt("section_number", sectionNumber);
    fragment.setArguments(args);

    return fragment;
  }

  /**
   * Clears paymentData first so an older ticket's URLs cannot be opened. Without a session token
   * it opens the login chooser and no scan starts. The scanner reads only ITF barcodes through
   * ScanCodeActivity, silently and with locked orientation, and reports back to this fragment's
   * onActivityResult because it was built with forSupportFragment(this).
   */
  private void startScan() {
    paymentData = null;

    if (Preferences.getSessionToken() == null) {
      startActivity(new Intent(getActivity(), LoginChooserActivity.class));
      return;
    }

    IntentIntegrator scanner = IntentIntegrator.forSupportFragment(this);
    scanner.setCaptureActivity(ScanCodeActivity.class);
    scanner.setDesiredBarcodeFormats("ITF");
    scanner.setPrompt(getString(R.string.scan_parking_ticket_extra));
    scanner.setBeepEnabled(false);
    scanner.setOrientationLocked(true);
    scanner.initiateScan();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // The method does not return here; parsing still runs below, and a result without contents
    // stops at the null check.
    if(resultCode == Activity.RESULT_CANCELED) {
      // The scanner has been closed - close this screen as well
      new Handler().postDelayed(activity::onBackPressed, 100);
    }

    // Scan parking ticket barcode
    IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
    // parseActivityResult gives null for request codes that are not the scanner's, so results from
    // other activities end here.
    if(null == result || null == result.getContents()) {
      return;
    }

    Logger.log(result);
    Logger.log(result.getContents());

    // The scanned text is sent as "barcode". This fragment is both the success and the error
    // listener, so onResponse or onErrorResponse hides the progress that is shown next.
    JSONObject params = new JSONObject();
    JsonUtils.putValue(params, "barcode", result.getContents());

    showProgress();
    ApiClient.postJson("parking/scan", params, this, this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_scan_parking_ticket, container, false);
    // progressView is the inherited view that showProgress and showContent toggle; it must be
    // bound before any request starts.
    progressView = rootView.findViewById(R.id.content_progress);


    // Pay results layout
    payLayout = rootView.findViewById(R.id.scan_parking_pay_lay);
    payTitle = rootView.findViewById(R.id.scan_parking_ticket_pay_title);
    payText1 = rootView.findViewById(R.id.scan_parking_ticket_pay_text1);
    payText2 = rootView.findViewById(R.id.scan_parking_ticket_pay_text2);
    payText3 = rootView.findViewById(R.id.scan_parking_ticket_pay_text3);
    payText4 = rootView.findViewById(R.id.scan_parking_ticket_pay_text4);
    payButton = rootView.findViewById(R.id.pay_parking_ticket_pay_btn);
    payButton.setOnClickListener(this);

    cardSwitch = rootView.findViewById(R.id.cardSwitch);
    // Registered before loadGdprOption runs. onGdprLoaded takes it off while it sets the stored
    // value, so only the user's own changes post set_gdpr_option.
    cardSwitch.setOnCheckedChangeListener(this);

    // Validation results layout
    validateLayout = rootView.findViewById(R.id.scan_parking_validate_lay);
    validateTitle = rootView.findViewById(R.id.scan_parking_ticket_validate_title);
    validateButton = rootView.findViewById(R.id.pay_parking_ticket_validate_btn);
    validateButton.setOnClickListener(this);

    activity = getActivity();

    if(activity instanceof NavBarFragmentActivity) {
      // The title is only set when the host is a NavBarFragmentActivity. The show methods later
      // set it unconditionally to the button text.
      activity.setTitle(R.string.scan_parking_ticket);
    }

    loadGdprOption();

    return rootView;
  }


  /**
   * Each field is read with optString, so a missing key shows as an empty string. The pay button
   * text also becomes the screen title. paymentData is not null-checked here; onResponse calls
   * this method only after reading "charge" from it.
   */
  private void showPaymentInfo() {

    String title = paymentData.optString("free_hours");
    String timeParked = paymentData.optString("time_parked");
    String timePaid = paymentData.optString("time_payed");
    String amountToPay = paymentData.optString("you_have_to_pay");
    String chargeMessage = paymentData.optString("charge_message");
    String payBtn = paymentData.optString("pay_button");

    payTitle.setText(title);
    payText1.setText(timeParked);
    payText2.setText(timePaid);
    payText3.setText(amountToPay);
    payText4.setText(chargeMessage);
    payButton.setText(payBtn);

    activity.setTitle(payBtn);

    payLayout.setVisibility(View.VISIBLE);
  }

  private void showValidationInfo() {

    if(paymentData == null)
      return;

    String message = paymentData.optString("message");
    String validationBtn = paymentData.optString("button_text");

    // Resets the font before the message is rendered as HTML.
    validateTitle.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
    validateTitle.setHtmlText(message);
    validateButton.setText(validationBtn);

    activity.setTitle(validationBtn);

    validateLayout.setVisibility(View.VISIBLE);
  }

  private void openPaymentUrl() {

    if(paymentData == null)
      return;

    // An absent or empty "payment_url" makes openWebView do nothing, so the button has no effect.
    String url = JsonUtils.getString(paymentData, "payment_url");
    openWebView(url);
  }

  private void openValidationUrl() {

    if(paymentData == null)
      return;

    String url = JsonUtils.getString(paymentData, "validation_url");
    openWebView(url);
  }

  /**
   * The URL is passed through the shared AppContext.extras map under "url" rather than as an
   * Intent extra.
   */
  private void openWebView(String url) {

    if(url == null || url.isEmpty())
      return;

    AppContext.extras.put("url", url);
    startActivity(new Intent(activity, WebViewActivity.class));
  }

  /**
   * Pay or Validate ticket
   */
  @Override
  public void onClick(View v) {

    if(v == null)
      return;

    // Only the pay and validate buttons are handled; any other view id is ignored.
    switch (v.getId()) {

      case R.id.pay_parking_ticket_pay_btn:
        openPaymentUrl();
        break;

      case R.id.pay_parking_ticket_validate_btn:
        openValidationUrl();
        break;
    }


  }

  /// region API Callbacks

  @Override
  public void onErrorResponse(VolleyError error) {

    // After a network error the screen stays open with whatever panel was already shown.
    showContent();
    UiUtils.showError(error);
  }

  @Override
  public void onResponse(JSONObject response) {
    showContent();
    Logger.log(response);

    // When showErrorFor reports a server error, the screen closes itself 4 seconds later through
    // goBack.
    if(UiUtils.showErrorFor(response, activity)) {
      new Handler().postDelayed(this::goBack, 4000);
      return;
    }

    if(response == null)
      return;

    paymentData = response.optJSONObject("data");

    // The charge picks the panel. For example, a charge of 2.5 shows the payment panel, while 0 or
    // a negative value shows the validation panel.
    float charge = JsonUtils.getFloat(paymentData, "charge");
    Logger.log(charge);

    if(charge > 0) {
      showPaymentInfo();
    } else {
      showValidationInfo();
    }
  }

  /// endregion

  private void goBack() {

    // This runs from a delayed Handler, so any exception thrown by onBackPressed is logged at info
    // level instead of propagating.
    try {
      activity.onBackPressed();

    } catch (Exception e) {
      Log.i(getClass().getSimpleName(), "Error when call back action.", e);
    }
  }

  /// region GDPR option

  private void onGdprLoaded(JSONObject response) {

    // Reads "save_payment_details" as text and treats only "1" (ignoring case) as on, so "0" or
    // "true" leave the switch off. A missing key throws JSONException, which is printed, and the
    // switch keeps its state.
    showContent();
    Logger.log(response);

    if(UiUtils.showError(response))
      return;

    try {
      boolean savePaymentDetails = "1".equalsIgnoreCase(response.getString("save_payment_details"));
      cardSwitch.setOnCheckedChangeListener(null);
      cardSwitch.setChecked(savePaymentDetails);
      cardSwitch.setOnCheckedChangeListener(this);

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  private void onGdprError(VolleyError error) {

    showContent();
    UiUtils.showError(error);
  }

  /**
   * Server errors are shown by UiUtils. On success a long toast appears only if the response
   * carries a non-empty "message".
   */
  private void onGdprSaved(JSONObject response) {

    Logger.log(response);

    if(UiUtils.showError(response))
      return;

    if(TextUtils.isEmpty(JsonUtils.getString(response,"message")))
      return;

    UiUtils.showLongToast(JsonUtils.getString(response, "message"));
  }

  private void loadGdprOption() {

    // Without a loaded profile and user id, the switch keeps its layout default and nothing is
    // fetched.
    if(AppContext.profile == null || AppContext.profile.userId == null)
      return;

    HashMap<String, String> params = new HashMap<>();
    params.put("user_id", AppContext.profile.userId);

    // The request is sent as multipart form fields, unlike the JSON body used to save.
    ApiClient.postMultipart("payment/get_gdpr_option", params, null, this::onGdprLoaded, this::onGdprError);
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    // Without a profile the toggle still changes on screen but nothing is sent. No progress is
    // shown, and errors go straight to UiUtils.showError.
    if(AppContext.profile == null || AppContext.profile.userId == null)
      return;

    JSONObject params = new JSONObject();
    JsonUtils.putValue(params, "user_id", AppContext.profile.userId);
    // Sends the state as 1 or 0, the same form onGdprLoaded accepts as "1".
    JsonUtils.putValue(params, "save_payment_details", isChecked ? 1 : 0);

    ApiClient.postJson("payment/set_gdpr_option", params, this::onGdprSaved, UiUtils::showError);
  }


  /// endregion

  @Override
  public void logScreenView() {
    super.logScreenView();

    // Open the scanner only the first time the screen is shown
    if(!scanStarted) {
      scanStarted = true;

      // Show the barcode scanner
      startScan();
    }
  }
}
