/*
 * Shows the voucher held in AppState.voucher, which is parsed without any network request. The
 * voucher is loaded on the first logScreenView: parseVoucherData copies the JSON into fields and a
 * flag, then populateViews fills the summary views and builds one programmatic row per
 * transaction. When the voucher says an email is required, a contact form is shown, prefilled from
 * the profile or from a profile fetched for that purpose. Submitting the form posts the card
 * number and email to "e_voucher/interrogate/email" and hides the form on success. Progress is
 * shown through a 200 ms delay guarded by the loading flag.
 */
package app.fragments;

import app.util.DateUtils;
import app.util.ScreenMetrics;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.base.BaseContentFragment;

import app.state.AppState;

import app.core.AppContext;
import app.core.Preferences;

import app.api.ApiClient;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.NumberFormatter;
import app.util.Logger;

import app.util2.UiUtils;

import ro.talbetro.bsc.R;
import ro.talbetro.bsc.models.Profile;

/**
 * Shows the voucher balance and its transaction history.
 */
public class VoucherHistoryFragment extends BaseContentFragment {

  View rootView;
  TextView balanceValue;
  TextView expireText;
  TextView validUntilText;
  TextView transactionsHeader;
  LinearLayout transactionsLayout;
  ScreenMetrics metrics;
  LinearLayout contactInfoLayout;
  EditText emailInput;


  /**
   * firstLoad limits loading to the first logScreenView; loading tells the delayed spinner whether
   * a request is still pending; loaded is set only once parsing reached the voucher's own fields.
   */
  boolean firstLoad = true;
  boolean loading = false;
  boolean loaded = false;

  /**
   * Parsed copies of the voucher JSON; transactions stays null when the voucher has no
   * "transactions" array.
   */
  double balance;
  Date validUntilDate;
  Date expirationDate;
  String validText;
  String giftText;
  boolean emailRequired;
  ArrayList<Transaction> transactions;

  public static VoucherHistoryFragment newInstance(int sectionNumber) {
    VoucherHistoryFragment fragment = new VoucherHistoryFragment();
    Bundle args = new Bundle();
    args.putInt("section_number", sectionNumber);
    fragment.setArguments(args);

    return fragment;
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    rootView = inflater.inflate(R.layout.fragment_voucher_history, container, false);

    progressView = rootView.findViewById(R.id.content_progress);

    balanceValue = rootView.findViewById(R.id.cardBalanceValue);
    expireText = rootView.findViewById(R.id.cardBalanceExpire);
    validUntilText = rootView.findViewById(R.id.cardBalanceValidUntil);
    transactionsHeader = rootView.findViewById(R.id.cardBalanceTransactions);
    transactionsLayout = rootView.findViewById(R.id.transactionsLay);

    contactInfoLayout = rootView.findViewById(R.id.contactInfoLay);
    // Hidden by default; only populateViews shows it, and only when the voucher requires an email.
    contactInfoLayout.setVisibility(View.GONE);
    emailInput = rootView.findViewById(R.id.emailAddress);
    Button saveBtn = rootView.findViewById(R.id.saveBtn);
    saveBtn.setOnClickListener((v) -> onSaveClicked(v));


    return rootView;
  }

  /**
   * One history row: the store name, the amount (0 when unparseable) and the parsed date.
   */
  private class Transaction {
    public String store;
    public double value;
    public Date date;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  /**
   * Clearing loading here makes a pending showProgressView skip showing the spinner.
   */
  @Override
  public void showContent() {
    loading = false;
    progressView.setVisibility(View.GONE);
  }

  /**
   * The spinner appears only if the request is still running after 200 ms. For example, a reply
   * after 150 ms calls showContent first, so no spinner is ever shown.
   */
  @Override
  public void showProgress() {
    loading = true;
    new Handler().postDelayed(this::showProgressView, 200);
  }

  private void showProgressView() {
    if (loading) {
      progressView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void logScreenView() {
    super.logScreenView();

    if (firstLoad) {
      loadVoucher();
      firstLoad = false;
    }

  }

  /**
   * populateViews runs only if parsing set loaded; a failure before that, such as AppState.voucher
   * being null, leaves the screen at its layout defaults.
   */
  private void loadVoucher() {

    try {
      parseVoucherData();

      if (loaded) {
        populateViews();
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void parseVoucherData() {

    try {

      JSONObject voucher = AppState.voucher;

      validText = voucher.optString("text_valid", "");
      giftText = voucher.optString("text_gratie", "");
      // An empty or unparseable balance becomes 0.
      balance = NumberFormatter.parseDoubleOr(voucher.optString("balance", ""), 0);
      validUntilDate = DateUtils.parseDate(voucher.optString("valid_until", ""));
      expirationDate = DateUtils.parseDate(voucher.optString("expiration", ""));
      emailRequired = voucher.optBoolean("email_is_required", false);

      // Set before the transactions are parsed, so a voucher without a usable list still shows its
      // balance and texts.
      loaded = true;

      JSONArray transactionsArray = voucher.optJSONArray("transactions");

      if (transactionsArray == null)
        return;

      int count = transactionsArray.length();
      // The list is rebuilt on each parse. A non-object entry makes optJSONObject return null, the
      // next line throws, and the catch keeps only the rows before it: if entry 2 is bad, entries
      // 0 and 1 remain.
      transactions = new ArrayList<>();

      for (int i = 0; i < count; i++) {

        JSONObject transactionJson = transactionsArray.optJSONObject(i);
        Transaction transaction = new Transaction();

        transaction.store = transactionJson.optString("store", "");
        transaction.date = DateUtils.parseDate(transactionJson.optString("date", ""));
        transaction.value = NumberFormatter.parseDoubleOr(transactionJson.optString("value", ""), 0);

        transactions.add(transaction);
      }


    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void populateViews() {

    try {
      // metrics must exist before any addTransactionRow call, which sizes the value column from
      // it.
      metrics = new ScreenMetrics(getActivity());

      if(emailRequired) {
        contactInfoLayout.setVisibility(View.VISIBLE);
        fillProfileEmail();
      }

      // The balance uses formatCurrency while rows use formatMoney. "text_valid" fills expireText
      // and "text_gratie" fills validUntilText.
      balanceValue.setText(NumberFormatter.formatCurrency(balance));
      expireText.setText(validText);
      validUntilText.setText(giftText);

      // A voucher without a transactions list has no transactions
      int size = transactions == null ? 0 : transactions.size();

      if (size == 0) {
        transactionsHeader.setText(getString(R.string.voucher_history_no_transactions));

      } else {

        transactionsHeader.setText(getString(R.string.voucher_history_transactions));

        // Each transaction appends its row followed by a divider, so the list ends with a divider.
        for (int i = 0; i < size; i++) {
          Transaction transaction = transactions.get(i);
          addTransactionRow(transaction);
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds a row with two columns. The left column has width 0 and weight 100, so it takes all the
   * width the right column leaves; it stacks the "purchased at" label with the store and the date
   * below it. The right column is fixed at 12% of the screen width and holds the bold,
   * right-aligned amount. A 1 px light gray line is added after the row.
   */
  private void addTransactionRow(Transaction data) {


    try {
      Context c = getContext();

      int valueColumnWidth = metrics.percentToPixels(12);
      // getDimension returns pixels, so the text sizes below are set in COMPLEX_UNIT_PX to avoid
      // scaling them a second time.
      float textSize = c.getResources().getDimension(R.dimen.small_font_size);
      String purchased = c.getString(R.string.voucher_history_purchased_at_label);



      LinearLayout lineLayout;
      LinearLayout rowLayout;
      LinearLayout dataLayout;
      LinearLayout valueLayout;
      TextView valueTxt;

      // Line layout
      lineLayout = new LinearLayout(c);

      LinearLayout.LayoutParams lineParams;
      lineParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          1);

      lineLayout.setLayoutParams(lineParams);
      lineLayout.setOrientation(LinearLayout.HORIZONTAL);
      lineLayout.setBackgroundResource(R.color.light_gray);

      int paddingPixels = c.getResources().getDimensionPixelSize(R.dimen.m4);


      // Row layout
      rowLayout = new LinearLayout(c);
      LinearLayout.LayoutParams rowParams;
      rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);

      rowLayout.setLayoutParams(rowParams);
      rowLayout.setOrientation(LinearLayout.HORIZONTAL);
      rowLayout.setPadding(0, paddingPixels, 0, paddingPixels);

      // Data layout
      LinearLayout.LayoutParams dataParams;
      dataParams = new LinearLayout.LayoutParams(0,
          ViewGroup.LayoutParams.WRAP_CONTENT);

      dataParams.weight = 100;

      dataLayout = new LinearLayout(c);
      dataLayout.setLayoutParams(dataParams);
      dataLayout.setOrientation(LinearLayout.VERTICAL);
      dataLayout.setPadding(0, 0, paddingPixels, 0);


      // Value layout
      LinearLayout.LayoutParams valueParams;
      valueParams = new LinearLayout.LayoutParams(valueColumnWidth, ViewGroup.LayoutParams.MATCH_PARENT);

      valueLayout = new LinearLayout(c);
      valueLayout.setLayoutParams(valueParams);
      valueLayout.setOrientation(LinearLayout.HORIZONTAL);
      valueLayout.setPadding(0, 0, 0, 0);

      // Info text
      TextView infoTxt;
      int padding;
      LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);

      infoTxt = new TextView(c);
      infoTxt.setLayoutParams(infoParams);
      infoTxt.setText(purchased + " " + data.store);
      infoTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
      dataLayout.addView(infoTxt);


      // Data text
      TextView dataTxt;
      padding = c.getResources().getDimensionPixelSize(R.dimen.m7);
      LinearLayout.LayoutParams dataTxtParams = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);

      dataTxtParams.setMargins(0, padding, 0, 0);

      dataTxt = new TextView(c);
      // Keeps the date to a single line, even when it is too long for the column.
      dataTxt.setLines(1);
      dataTxt.setLayoutParams(dataTxtParams);
      dataTxt.setText(DateUtils.formatRomanianDate(data.date));
      dataTxt.setTextColor(ContextCompat.getColor(c, R.color.light_gray));

      dataLayout.addView(dataTxt);


      // Value text
      LinearLayout.LayoutParams valueTxtParams;
      valueTxtParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);

      valueTxtParams.gravity = Gravity.TOP;

      valueTxt = new TextView(c);
      valueTxt.setLayoutParams(valueTxtParams);
      valueTxt.setText(NumberFormatter.formatMoney(data.value));
      valueTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
      valueTxt.setTypeface(Typeface.DEFAULT_BOLD);
      valueTxt.setGravity(Gravity.RIGHT);

      valueLayout.addView(valueTxt);


      // Add to parents
      rowLayout.addView(dataLayout);
      rowLayout.addView(valueLayout);

      transactionsLayout.addView(rowLayout);
      transactionsLayout.addView(lineLayout);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void onSaveClicked(View v) {

    validateAndSubmitEmail();
  }

  /**
   * Returns a string resource id for the error, or 0 when the address is valid; callers test for a
   * value above 0.
   */
  private int validateEmail(String email) {

    if(email.length() == 0 || !UiUtils.isValidEmail(email))
      return R.string.error_email_format;

    return 0;
  }

  private void validateAndSubmitEmail() {

    // Trimmed so surrounding spaces neither fail validation nor get sent.
    String email = emailInput.getText().toString().trim();

    int error = validateEmail(email);

    if(error > 0) {
      // The alert reuses an existing error title resource.
      UiUtils.showAlertRes(getContext(), R.string.cinema_movie_reserve_err_title, error);
      return;
    }

    UiUtils.hideSoftKeyboard(getActivity());

    requestVoucherByEmail(email);
  }

  private void requestVoucherByEmail(String email) {

    try {

      JSONObject params = new JSONObject();
      // The card number comes from AppState. A JSONException from put is caught below, before any
      // progress is shown.
      params.put("card_number", AppState.cardNumber);
      params.put("email", email);

      showProgress();
      ApiClient.postJson("e_voucher/interrogate/email", params,
          new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
              showContent();
              handleInterrogateResponse(response);
            }
          },
          new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
              showContent();
              UiUtils.showError(error);
            }
          });

    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  private void handleInterrogateResponse(JSONObject response) {

    try {

      Logger.log(response.toString(2));

      // On "error" the messages in "errors" are joined with no separator into one alert and the
      // form stays open; otherwise the form is hidden and nothing else in the response is used.
      boolean error = response.optBoolean("error", false);
      JSONArray errors = response.optJSONArray("errors");

      if(error) {
        UiUtils.showAppAlert(getContext(), UiUtils.joinJsonValues(errors, ""));
        return;
      }

      contactInfoLayout.setVisibility(View.GONE);


    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void fillProfileEmail() {

    try {

      Profile profile = AppContext.profile;

      // With no profile in AppContext, one is fetched and the field is filled in its listener.
      if(profile == null) {
        fetchProfile();
        return;
      }

      emailInput.setText(profile.email);

    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  private void fetchProfile() {

    try {


      // Without a session token no profile is fetched and the email field stays empty.
      if(Preferences.getSessionToken() == null)
        return;

      showProgress();
      // The new Profile is stored in AppContext before update() runs, so the listener reads the
      // email from that same shared object.
      AppContext.profile = new Profile();
      AppContext.profile.setListener(new Profile.ProfileListener() {
        @Override
        public void onProfileUpdated(boolean status) {
          // A failed fetch drops the empty profile, so the next form fetches again.
          showContent();
          if (!status) {
            AppContext.profile = null;
            return;
          }
          emailInput.setText(AppContext.profile.email);
        }
      });

      AppContext.profile.update();

    } catch (Exception e) {
      e.printStackTrace();
    }

  }

}
