/*
 * Builds the profile tab. It shows a logged-in or logged-out panel depending on the stored session
 * token, and it refreshes the shared Profile and the unread-notification count each time the
 * screen view is logged. Profile reports back through onProfileUpdated, which fills in the name,
 * level labels and progress bar; for Zen users it also starts the payment and current-session
 * requests. Tile taps open other activities or start chained requests: promo scan, then
 * scan_barcode, then an optional WebView; smart parking, then a token, then the current session,
 * then ZenParkingActivity. Values for the next screen are passed through AppContext.scope and
 * AppContext.extras.
 */
package app.fragments;

import app.api.ApiClient;
import app.api.ApiRepository;
import app.base.BaseContentFragment;
import app.base.BaseActivity;
import app.base.MainBaseActivity;
import app.config.ParkingPage;
import app.core.AppContext;
import app.core.AppContext.Scope;
import app.core.Preferences;
import app.util2.JsonUtils;
import app.util2.Logger;
import app.util2.UiUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.makeramen.roundedimageview.RoundedImageView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import ro.talbetro.bsc.ListAllActivity;
import ro.talbetro.bsc.LoginChooserActivity;
import ro.talbetro.bsc.MyBenefitsActivity;
import ro.talbetro.bsc.R;
import ro.talbetro.bsc.ScanCodeActivity;
import ro.talbetro.bsc.ScanParkingTicketActivity;
import ro.talbetro.bsc.ScanReceiptTutorialActivity;
import ro.talbetro.bsc.ShopsMapActivity;
import ro.talbetro.bsc.WebViewActivity;
import ro.talbetro.bsc.ZenParkingActivity;
import ro.talbetro.bsc.apphelpers.CoreApplication;
import ro.talbetro.bsc.models.Profile;
import ro.talbetro.bsc.models.ZenSession;
import ro.talbetro.bsc.widgets.imageview.TintedImageView;

public class ProfileFragment extends BaseContentFragment implements View.OnClickListener,
        Profile.ProfileListener, BaseActivity.NavigationListener {

    /**
     * Cached instance handed out by getInstance. It is replaced whenever the cached fragment is
     * still added.
     */
    private static ProfileFragment instance;
    View loggedInPanel;
    View loggedOutPanel;
    View profileImagePanel;
    Button loginButton;
    Button logoutButton;
    LinearLayout scanReceiptButton;
    LinearLayout scanParkingButton;
    LinearLayout scanPromoButton;
    LinearLayout offersButton;
    LinearLayout giftCardButton;
    LinearLayout shopsMapButton;
    LinearLayout pointsHistoryButton;
    LinearLayout learnButton;
    LinearLayout smartParkingButton;
    RoundedImageView profileImage;
    TextView levelStartView;
    TextView levelEndView;
    Profile profile;

    public ProfileFragment() {
    }

    public static ProfileFragment newInstance(int sectionNumber) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * sectionNumber is only used on the first call. Later calls return the cached fragment,
     * whatever number they pass, unless it is still added to a screen (such as the MainActivity
     * a language restart replaces), which a fragment can't leave for another.
     */
    public static ProfileFragment getInstance(int sectionNumber) {
        if (instance == null || instance.isAdded()) {
            instance = newInstance(sectionNumber);
        }
        return instance;
    }

    /**
     * Handles the result of the scan started in openPromoScan. It stops quietly when
     * parseActivityResult gives null or its getContents() is null. Otherwise that value is posted as "code" to scan_barcode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The activity is captured before the request starts, so the success callback works with
        // it even if getActivity() later returns null after a detach.
        Activity activity = getActivity();

        // IntentIntegrator returns null for a request code that isn't its own. getContents() is
        // null when the scan ends without a code, for example when it is cancelled.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult == null) return;

        Logger.log(scanResult);
        Logger.log(scanResult.getContents());

        if (scanResult.getContents() == null) return;

        JSONObject requestData = new JSONObject();
        JsonUtils.putValue(requestData, "code", scanResult.getContents());

        // This spinner only appears when AppContext.profile is null, because of the showProgress
        // override below.
        showProgress();
        ApiClient.postJson("scan_barcode", requestData, response -> handleScanResult(activity, response), this::onScanError);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile,
                container, false);

        progressView = rootView.findViewById(R.id.content_progress);
        levelStartView = rootView.findViewById(R.id.level_start);
        levelEndView = rootView.findViewById(R.id.level_end);

        loggedInPanel = rootView.findViewById(R.id.profile_logged_in_panel);
        loggedOutPanel = rootView.findViewById(R.id.profile_logged_out_panel);

        // A profile cached in AppContext is reused, so the logged-in panel can show at once.
        // Otherwise an empty Profile is created and filled later by update(). The logged-out panel
        // stays hidden until logScreenView checks the session token.
        if (AppContext.profile != null) {
            loggedInPanel.setVisibility(View.VISIBLE);
            profile = AppContext.profile;
        } else {
            loggedInPanel.setVisibility(View.GONE);
            profile = new Profile();
        }
        loggedOutPanel.setVisibility(View.GONE);

        loginButton = rootView.findViewById(R.id.login_btn);
        loginButton.setOnClickListener(this);
        logoutButton = rootView.findViewById(R.id.logout_btn);
        logoutButton.setOnClickListener(this);
        logoutButton.setVisibility(View.GONE);
        scanReceiptButton = rootView.findViewById(R.id.profile_button_scan_receipt);
        scanReceiptButton.setClickable(true);
        scanReceiptButton.setOnClickListener(this);
        scanParkingButton = rootView.findViewById(R.id.profile_button_scan_parking);
        scanParkingButton.setClickable(true);
        scanParkingButton.setOnClickListener(this);
        smartParkingButton = rootView.findViewById(R.id.profile_button_smart_parking);
        smartParkingButton.setClickable(true);
        smartParkingButton.setOnClickListener(this);
        offersButton = rootView.findViewById(R.id.profile_button_offers);
        offersButton.setClickable(true);
        offersButton.setOnClickListener(this);
        giftCardButton = rootView.findViewById(R.id.profile_button_gift_card);
        giftCardButton.setClickable(true);
        giftCardButton.setOnClickListener(this);
        shopsMapButton = rootView.findViewById(R.id.profile_button_shops_map);
        shopsMapButton.setClickable(true);
        shopsMapButton.setOnClickListener(this);
        pointsHistoryButton = rootView.findViewById(R.id.profile_button_points_history);
        pointsHistoryButton.setClickable(true);
        pointsHistoryButton.setOnClickListener(this);
        learnButton = rootView.findViewById(R.id.profile_button_learn);
        learnButton.setClickable(true);
        learnButton.setOnClickListener(this);
        scanPromoButton = rootView.findViewById(R.id.profile_button_scan_promo);
        scanPromoButton.setClickable(true);
        scanPromoButton.setOnClickListener(this);

        profileImagePanel = rootView.findViewById(R.id.profile_image_panel);
        profileImage = rootView.findViewById(R.id.profile_image);

        ((BaseActivity) getActivity()).setNavigationListener(this);
        // The cast assumes the host is a BaseActivity and throws ClassCastException otherwise.
        // Registering the listener on profile is what routes update() results to onProfileUpdated.
        profile.setListener(this);

        return rootView;
    }

    @Override
    public void onShown() {
        // Showing the tab logs the screen view, and through logScreenView this also reloads the
        // profile and the notification count.
        logScreenView();
    }

    @Override
    public void onHidden() {
    }

    @Override
    public void showContent() {
        super.showContent();
        progressView.setVisibility(View.GONE);
    }

    @Override
    public void showProgress() {
        // With a cached profile, a refresh runs in the background without covering the panel. Only
        // a first load with no profile shows the spinner.
        if (AppContext.profile == null) {
            super.showProgress();
            progressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void logScreenView() {
        super.logScreenView();
        // A non-null session token counts as logged in and starts profile.update() and the count
        // request. Without a token, only the logged-out panel is visible.
        if (Preferences.getSessionToken() != null) {
            loggedOutPanel.setVisibility(View.GONE);
            showProgress();
            profile.update();
            loadNotificationsCount();
        } else {
            loggedInPanel.setVisibility(View.GONE);
            loggedOutPanel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View aView) {
        if (aView == null) return;

        // Each tapped view is disabled for 500 ms and then re-enabled by the posted enableView.
        // This stops a fast double tap from starting two activities or two requests.
        aView.setEnabled(false);
        aView.postDelayed(() -> enableView(aView), 500);

        switch (aView.getId()) {
            case R.id.profile_button_scan_receipt:
                openReceiptScan();
                break;
            case R.id.profile_button_scan_parking:
                openParkingScan();
                break;
            case R.id.profile_button_smart_parking:
                openSmartParking();
                break;
            case R.id.profile_button_offers:
                // The offers tile and openPointsHistory start the same ListAllActivity. The only
                // thing that differs between them is the value set in AppContext.scope before the
                // start.
                AppContext.scope = Scope.LIST_SHOW_BARCODES;
                startActivity(new Intent(requireActivity(), ListAllActivity.class));
                break;
            case R.id.profile_button_gift_card:
                openMyBenefits();
                break;
            case R.id.profile_button_shops_map:
                openShopsMap();
                break;
            case R.id.profile_button_points_history:
                openPointsHistory();
                break;
            case R.id.profile_button_learn:
                openLearn();
                break;
            case R.id.profile_button_scan_promo:
                openPromoScan();
                break;
            case R.id.login_btn:
                ((BaseActivity) requireActivity()).requireLogin();
                break;
            case R.id.logout_btn:
                ((BaseActivity) requireActivity()).showLogoutDialog();
                break;
        }
    }

    private void openReceiptScan() {
        CoreApplication.logEvent("scanare_bon_nou");
        // The scan tab is only switched when the host is a MainBaseActivity. Otherwise only the event
        // is logged.
        if (getActivity() instanceof MainBaseActivity) {
            AppContext.scope = Scope.SCAN;
            ((MainBaseActivity) getActivity()).tabBar.selectTabById(R.id.tab_button_scan);
        }
    }

    private void openParkingScan() {
        CoreApplication.logEvent("valideaza_bon_parcare");
        AppContext.scope = Scope.NO_SCOPE;
        startActivity(new Intent(getActivity(), ScanParkingTicketActivity.class));
    }

    private void openPromoScan() {
        CoreApplication.logEvent("scaneaza_cod_promotie");
        // forSupportFragment makes the scan result arrive in this fragment's onActivityResult
        // rather than in the activity's.
        final IntentIntegrator barcodeScanner = IntentIntegrator.forSupportFragment(this);
        barcodeScanner.setCaptureActivity(ScanCodeActivity.class);
        barcodeScanner.setPrompt(getString(R.string.scan_promo_code));
        barcodeScanner.setOrientationLocked(false);
        barcodeScanner.setBeepEnabled(false);
        barcodeScanner.initiateScan();
    }

    /**
     * The reply goes to showPaymentDialog and any failure goes to onPaymentsError. No spinner is
     * shown, so neither callback has to hide one.
     */
    private void loadPayments() {
        ApiClient.postEmpty(
                "zen/payments",
                this::showPaymentDialog,
                this::onPaymentsError);
    }

    private void openMyBenefits() {
        startActivity(new Intent(getActivity(), MyBenefitsActivity.class));
    }

    private void openPointsHistory() {
        AppContext.scope = Scope.LIST_SHOW_POINTS;
        startActivity(new Intent(getActivity(), ListAllActivity.class));
    }

    private void openLearn() {
        if (Preferences.getSessionToken() != null) {
            CoreApplication.logEvent("invata_scanezi");
            // The tutorial-shown flag is reset to false before the tutorial activity opens.
            // Without a session token, the login chooser opens instead.
            Preferences.setScanTutorialShown(false);
            startActivity(new Intent(getActivity(), ScanReceiptTutorialActivity.class));
        } else {
            startActivity(new Intent(getActivity(), LoginChooserActivity.class));
        }
    }

    private void openShopsMap() {
        startActivity(new Intent(getActivity(), ShopsMapActivity.class));
    }

    @Override
    public void onProfileUpdated(boolean isLoggedIn) {
        showContent();
        // The logged-in panel is made visible even when isLoggedIn is false. Only the filling of
        // its fields below depends on isLoggedIn and on an existing view.
        loggedInPanel.setVisibility(View.VISIBLE);

        if (isLoggedIn && getView() != null) {
            // Publishing the refreshed profile to AppContext is what later makes showProgress skip
            // the spinner.
            AppContext.profile = profile;
            loadProfileImage(AppContext.profile.photo);
            ((TextView) getView().findViewById(R.id.profile_name)).setText(profile.name);
            ((TextView) getView().findViewById(R.id.profile_id)).setText("ID " + profile.userId);
            TextView mLevelStart = getView().findViewById(R.id.level_start);
            TextView mLevelStartPoint = getView().findViewById(R.id.level_start_points);
            TextView mLevelEnd = getView().findViewById(R.id.level_end);
            TextView mLevelEndPoint = getView().findViewById(R.id.level_end_points);
            RelativeLayout progressPanel = getView().findViewById(R.id.progress_panel);
            LinearLayout progressCompl = getView().findViewById(R.id.progress_completed);
            LinearLayout progressUncompl = getView().findViewById(R.id.progress_uncompleted);
            TintedImageView circRightEnd = getView().findViewById(R.id.circle_right_end);

            mLevelStart.setText(profile.currentLevelLabel);
            mLevelStartPoint.setText(String.valueOf(profile.totalPoints));
            mLevelEnd.setText(profile.nextLevelLabel);
            mLevelEndPoint.setText(String.valueOf(profile.nextLevelDifference));

            // The two bar segments are weighted children of a LinearLayout whose weights add up to
            // 100. For example, currentLevelPercentage 35 gives the completed part weight 35 and
            // the remaining part 65, so the completed part takes 35% of the weighted width. At
            // exactly 100, the end circle is also tinted.
            ViewGroup.LayoutParams completedParams = progressCompl.getLayoutParams();
            ViewGroup.LayoutParams remainingParams = progressUncompl.getLayoutParams();
            ((LinearLayout.LayoutParams) completedParams).weight = profile.currentLevelPercentage;
            ((LinearLayout.LayoutParams) remainingParams).weight = 100 - profile.currentLevelPercentage;
            progressCompl.setLayoutParams(completedParams);
            progressUncompl.setLayoutParams(remainingParams);
            if (profile.currentLevelPercentage == 100) {
                circRightEnd.setColorFilter(getResources().getColor(R.color.bluelight));
            }

            if (profile.isZenUser) {
                loadPayments();
                loadCurrentSession();
            }

            progressPanel.invalidate();
        }
    }

    private void loadNotificationsCount() {
        if (getView() == null || getActivity() == null) return;

        // The count is reset to 0 before the request, so a stale number isn't kept. A failed
        // request is only logged and leaves the count at 0.
        AppContext.setUnreadCount(0);
        ApiClient.postJson("get_notifications_count", new JSONObject(), this::updateNotificationBadge, Logger::log);
    }

    private void updateNotificationBadge(JSONObject response) {
        Logger.log(response);
        if (getView() == null || getActivity() == null || response == null) return;

        // A reply without "total" counts as 0.
        AppContext.setUnreadCount(response.optInt("total", 0));
        int unreadCount = AppContext.getUnreadCount();
        // Only the tab screen has the nav bar that shows the count.
        if (!(getActivity() instanceof MainBaseActivity)) return;
        MainBaseActivity mainActivity = (MainBaseActivity) getActivity();
        // A count of 0 removes the mark, and any other count is shown as its decimal text; for
        // example 7 becomes "7".
        if (unreadCount == 0) {
            mainActivity.navBar.setMarkText(null);
        } else {
            mainActivity.navBar.setMarkText(unreadCount + "");
        }
    }

    private void openZenParking(JSONObject response) {
        showContent();
        if (getActivity() == null) return;

        // Status 1 with all technical checks OK opens the active-reservation page, and status 2
        // with the same condition opens the active-parking page. Any other status, or a failed
        // check, opens ZenParkingActivity with no "page" extra.
        ZenSession session = new Gson().fromJson(response.toString(), ZenSession.class);

        if (session.getStatus() == 1 && session.isAllTechOK()) {
            Intent intent = new Intent(getActivity(), ZenParkingActivity.class);
            intent.putExtra("page", ParkingPage.ACTIVE_RESERVATION);
            startActivity(intent);
        } else if (session.getStatus() == 2 && session.isAllTechOK()) {
            Intent intent = new Intent(getActivity(), ZenParkingActivity.class);
            intent.putExtra("page", ParkingPage.ACTIVE_PARKING);
            startActivity(intent);
        } else {
            startActivity(new Intent(getActivity(), ZenParkingActivity.class));
        }
    }

    private void openSmartParking() {
        showProgress();
        // The token reply body is ignored. On success onZenTokenFetched fetches the current
        // session, which then leads to openZenParking, and a failure goes to showZenErrorDialog.
        ApiRepository.getInstance().fetchToken(this::onZenTokenFetched, this::showZenErrorDialog);
    }

    private void loadCurrentSession() {
        ApiRepository.getInstance().getObject(ApiClient.ParkingUrls.base + "users/getcurrentsession", this::updateZenBadge, this::onZenSessionError);
    }

    private void handleScanResult(Activity activity, JSONObject response) {
        showContent();

        Logger.log(response);
        // The callback_url check only runs when showErrorFor returns false. A null response stops
        // after that check, and an empty or missing callback_url opens nothing.
        if (!UiUtils.showErrorFor(response, activity)) {
            if (response == null) return;

            String dataUrl = JsonUtils.getString(response, "callback_url");
            if (StringUtils.isNotEmpty(dataUrl)) {
                AppContext.extras.put("url", dataUrl);
                startActivity(new Intent(activity, WebViewActivity.class));
            }
        }
    }

    private void handleWebData(String data) {
        showContent();

        Logger.log(data);
        // A null or empty reply, or a detached fragment, only hides the spinner. Otherwise the
        // text is placed in AppContext.extras under "data" for WebViewActivity.
        if (getActivity() == null || !StringUtils.isNotEmpty(data)) return;

        AppContext.extras.put("data", data);
        startActivity(new Intent(getActivity(), WebViewActivity.class));
    }

    private void loadProfileImage(String mPictureUrl) {
        if (profileImage == null) {
            return;
        }

        // A null or empty URL hides the image view instead of leaving an old picture in it.
        if (mPictureUrl == null || mPictureUrl.isEmpty()) {
            profileImage.setVisibility(View.GONE);
            return;
        }

        // Send image request via Volley API; a view hidden for an earlier profile without a
        // photo shows again
        profileImage.setVisibility(View.VISIBLE);
        // When getFbToken() is non-null and the URL has no query string, "?width=400" is appended.
        // For example, ".../picture" becomes ".../picture?width=400", while a URL that already
        // contains '?' is left unchanged.
        if (Preferences.getFbToken() != null && mPictureUrl.lastIndexOf("?") < 0) {
            mPictureUrl += "?width=400";
        }
        ImageLoader loader = ApiClient.getInstance(getActivity()).getImageLoader();
        loader.get(mPictureUrl, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean immediate) {
                // Volley's ImageLoader may call this once immediately with a null bitmap when the
                // image isn't cached, which leaves the view empty until the loaded image arrives.
                profileImage.setImageBitmap(response.getBitmap());
            }
            @Override
            public void onErrorResponse(VolleyError error) {
                // do nothing
            }
        });
    }

    /**
     * The spinner stays up across the text fetch started by openWebPage and is hidden in
     * handleWebData or onWebDataError. A reply without "redirect" throws JSONException, which
     * hides it here instead.
     */
    private void handleRedirect(JSONObject response) {
        showProgress();
        try {
            String url = response.getString("redirect");
            openWebPage(url);
        } catch (JSONException e) {
            showContent();
            UiUtils.showErrorFor(e, this);
        }
    }

    private void openWebPage(String url) {
        ApiClient.getText(
                url,
                this::handleWebData,
                this::onWebDataError);
    }

    private void showPaymentDialog(JSONObject response) {
        Logger.log(response);
        if (getActivity() == null) return;

        // A true "error" flag in the payments reply means a payment is due. The button labels and
        // the message come from the same reply. "Not now" only dismisses the dialog, while the pay
        // button leads to onPayConfirmed.
        final boolean payNowNeeded = JsonUtils.getBoolean(response, "error");

        if (payNowNeeded) {
            new AlertDialog.Builder(getActivity(), R.style.CustomAlertDialogStyle)
                    .setMessage(JsonUtils.getString(response, "message"))
                    .setPositiveButton(JsonUtils.getString(response, "button_pay"), this::onPayConfirmed)
                    .setNegativeButton(JsonUtils.getString(response, "button_not_now"), null)
                    .setCancelable(true)
                    .show();
        }
    }

    private void updateZenBadge(JSONObject response) {
        final Gson gson = new Gson();
        final ZenSession session = gson.fromJson(response.toString(), ZenSession.class);

        // The badge is shown for any non-zero session status and hidden only for 0.
        if (session.getStatus() != 0) {
            smartParkingButton.findViewById(R.id.btn_badge).setVisibility(View.VISIBLE);
        } else {
            smartParkingButton.findViewById(R.id.btn_badge).setVisibility(View.GONE);
        }
    }

    private void onZenTokenFetched(JSONObject response) {
        refreshZenSession();
    }

    private void refreshZenSession() {
        // Session errors on this path go to onScanError because it hides the spinner that
        // openSmartParking showed.
        ApiRepository.getInstance().getObject(ApiClient.ParkingUrls.base + "users/getcurrentsession", this::openZenParking, this::onScanError);
    }

    private void showZenErrorDialog(VolleyError error) {
        showContent();
        try {
            // The isAdded check runs before requireActivity, which would throw if the fragment
            // were detached.
            if (!isAdded()) return;

            // No dialog appears for an error without a body or with empty data. The only
            // feedback is the spinner being hidden.
            if (error.networkResponse == null || !ArrayUtils.isNotEmpty(error.networkResponse.data))
                return;
            // The error body is decoded with the platform default charset and must be a JSON
            // object. A missing "button_message" or "message" key throws, and the catch below
            // reports it.
            JSONObject response = new JSONObject(new String(error.networkResponse.data));

            new AlertDialog.Builder(requireActivity(), R.style.CustomAlertDialogStyle)
                    .setNeutralButton(response.getString("button_message"), (dialog, which) -> onRedirectButton(response, dialog, which))
                    .setMessage(response.getString("message"))
                    .setCancelable(true)
                    .show();
        } catch (JSONException e) {
            UiUtils.showErrorFor(e, this);
        }
    }

    private void onScanError(VolleyError error) {
        showContent();
        UiUtils.showError(error);
    }

    private void onWebDataError(VolleyError error) {
        showContent();
        UiUtils.showErrorFor(error, this);
    }

    /**
     * Like onPaymentsError, this only reports the error, because loadCurrentSession shows no
     * spinner.
     */
    private void onZenSessionError(VolleyError error) {
        UiUtils.showErrorFor(error, this);
    }

    private void onPayConfirmed(DialogInterface dialog, int which) {
        openWebPage("zen/pay");
    }

    private void onPaymentsError(VolleyError error) {
        UiUtils.showErrorFor(error, this);
    }

    private void onRedirectButton(JSONObject response, DialogInterface dialog, int which) {
        handleRedirect(response);
    }

    /**
     * Kept static so the delayed lambda holds only the view and not the fragment.
     */
    private static void enableView(View aView) {
        aView.setEnabled(true);
    }
}
