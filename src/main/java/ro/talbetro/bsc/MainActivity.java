/*
 * Start screen that picks the first destination, then leads the user through an optional
 * referral-code prompt and a notification permission check, and answers forced-update requests.
 * onCreate chooses NEWS or HOME from a first-run flag and then calls showReferralPrompt.
 * Declining, cancelling the code dialog or a successful submit each end in
 * checkNotificationPermission, while a server error reopens the code dialog. One-time flags live
 * in the "Refprefs" shared preferences, so the referral question and the direct system permission
 * request appear at most once per install. onStart starts the update check, and this activity, as
 * the UpdateListener, shows the forced-update dialog.
 */
package ro.talbetro.bsc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.NotificationManagerCompat;

import app.api.ApiClient;
import app.base.BaseActivity;
import app.base.MainBaseActivity;
import app.core.AppContext;
import app.core.Preferences;
import app.util2.FileUtils;
import app.util2.JsonUtils;
import app.util2.Logger;
import app.util2.UiUtils;

import com.google.android.material.snackbar.Snackbar;

import update.UpdateChecker;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import ro.talbetro.bsc.apphelpers.CoreApplication;

public class MainActivity extends MainBaseActivity implements UpdateChecker.UpdateListener {

    /**
     * Name of the shared preferences file; referralKey and firstRunKey are flags stored in it,
     * while referralCodeKey and deviceIdKey are only JSON field names in the referral request
     * body.
     */
    private final String prefsName   = "Refprefs";
    private final String referralKey = "referral";
    private final String referralCodeKey = "referral_code";
    private final String deviceIdKey = "device_ID";
    private final String firstRunKey = "first_run2";

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity reaches STARTED; launching it later shows the system POST_NOTIFICATIONS
     * request.
     */
    private final ActivityResultLauncher<String> notificationPermissionLauncher =
            this.registerForActivityResult(new ActivityResultContracts.RequestPermission(), MainActivity::onNotificationPermissionResult);

    private static void onNotificationPermissionResult(Boolean granted) { }

    /**
     * Opens the URL that was handed to showForceUpdate.
     */
    private void onForceUpdateConfirm(final String url, final DialogInterface dialog, final int which) {
        this.openUrl(url);
    }

    /**
     * Declining a forced update closes this activity.
     */
    private void onForceUpdateCancel(final DialogInterface dialog, final int which) {
        this.finish();
    }

    private void onRequestPermissionClick(final View view) {
        this.notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
    }

    private void onReferralResponse(final JSONObject response) {
        Logger.log(response);
        // The server's message is toasted only when UiUtils.showError returns false for the
        // response.
        if (!UiUtils.showError(response)) {
            UiUtils.showLongToast(JsonUtils.getString(response, "message"));
        }

        try {
            // An error reply reopens the code dialog so the user can retry, and a success reply
            // moves on to the notification check. If the "error" field is missing or not a
            // boolean, the exception is only logged and neither happens.
            if (response.getBoolean("error")) {
                this.showReferralCodeDialog();
            } else {
                this.checkNotificationPermission();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void submitReferralCode(final EditText editText, final DialogInterface dialog, final int which) {
        // The body carries the typed code, at most 4 characters, and the Settings.Secure
        // ANDROID_ID as device_ID. The reply goes to onReferralResponse and request failures go to
        // VolleyErrorListener.
        final JSONObject body = new JSONObject();
        JsonUtils.putValue(body, this.referralCodeKey, editText.getText());
        JsonUtils.putValue(body, this.deviceIdKey, Settings.Secure.getString(this.getContentResolver(), "android_id"));
        ApiClient.postJson("record_referral", body, response -> this.onReferralResponse(response), new VolleyErrorListener());
    }

    private void onReferralCancel(final DialogInterface dialog, final int which) {
        this.checkNotificationPermission();
    }

    private void onOpenSettingsClick(final View view) {
        this.openAppSettings();
    }

    /**
     * Opens this app's details page in system settings, where notifications can be turned on once
     * the system no longer shows its permission dialog.
     */
    private void openAppSettings() {
        final Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", this.getPackageName(), null));
        this.startActivity(intent);
    }

    private void openUrl(final String url) {
        final Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        // NEW_TASK opens the URL's handler in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(intent);
    }

    private void showPermissionRationale() {
        // Offered after an earlier denial while the system still allows asking; its action
        // relaunches the permission request. The snackbar stays for 10000 ms.
        final Snackbar snackbar = Snackbar.make(this.container, R.string.permission_explain_notification, 10000);
        snackbar.setAction(R.string.action_enable, view -> this.onRequestPermissionClick(view));
        snackbar.show();
    }

    private void showReferralCodeDialog() {
        final EditText input = new EditText(this);
        // A phone keypad and a 4-character LengthFilter limit what can be typed as the referral
        // code.
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle)
            .setTitle(this.getString(R.string.recomandare_cod))
            .setView(input)
            .setPositiveButton(android.R.string.yes, (dialog, which) -> this.submitReferralCode(input, dialog, which))
            .setNegativeButton(android.R.string.no, (dialog, which) -> this.onReferralCancel(dialog, which))
            .show();
    }

    private void showNotificationSettingsSnackbar() {
        final Snackbar snackbar = Snackbar.make(this.container, R.string.permission_explain_notification, 10000);
        snackbar.setAction(R.string.action_settings, view -> this.onOpenSettingsClick(view));
        snackbar.show();
    }

    @Override
    public void showForceUpdate(final String url) {
        // Not cancelable, so back and outside taps do not dismiss it: the user must either open
        // the URL or close the activity. The title string is rendered as HTML.
        new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle)
            .setTitle(Html.fromHtml(this.getString(R.string.force_update_title)))
            .setMessage(R.string.force_update_message)
            .setPositiveButton(R.string.force_update_confirm, (dialog, which) -> this.onForceUpdateConfirm(url, dialog, which))
            .setNegativeButton(R.string.force_update_cancel, (dialog, which) -> this.onForceUpdateCancel(dialog, which))
            .setCancelable(false)
            .create()
            .show();
    }

    private void clearPictureCache() {
        try {
            // Deletes the package-named folder under the public Pictures directory when it exists;
            // any exception is only logged, so a failed delete never stops onCreate.
            final File cacheDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ro.talbetro.bsc");
            if (cacheDir.exists()) {
                FileUtils.delete(cacheDir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Registers this instance in AppContext before any navigation or prompt runs.
        AppContext.setMainActivity(this);

        final SharedPreferences prefs = this.getSharedPreferences(this.prefsName, MODE_PRIVATE);
        // First run with a stored login: clear the session and open the news tab.
        if (prefs.getBoolean(this.firstRunKey, true)
                && (Preferences.getSessionToken() != null || Preferences.getFbToken() != null)) {
            AccessToken.setCurrentAccessToken(null);
            LoginManager.getInstance().logOut();
            ApiClient.registerDeviceWithoutUser();
            Preferences.clearSession();
            this.tabBar.selectTabById(R.id.tab_button_news);
            prefs.edit().putBoolean(this.firstRunKey, false).apply();
            this.navigateTo(BaseActivity.Screen.NEWS);
        } else {
            // Both branches store false, so every later launch takes this branch.
            prefs.edit().putBoolean(this.firstRunKey, false).apply();
            this.navigateTo(BaseActivity.Screen.HOME);
        }

        // Starts the referral prompt, which leads on to the notification check.
        this.showReferralPrompt();
        this.tabBar.selectTabById(R.id.tab_button_profile);
        // Cache clean-up and device registration run on every creation, whichever branch ran
        // above.
        this.clearPictureCache();
        CoreApplication.registerDevice();
    }

    private void showReferralPrompt() {
        final SharedPreferences prefs = this.getSharedPreferences(this.prefsName, MODE_PRIVATE);
        // Asks only while the question was never answered and no app or Facebook login is stored;
        // otherwise it goes straight to the notification check.
        if (prefs.getBoolean(this.referralKey, true)
                && Preferences.getSessionToken() == null
                && Preferences.getFbToken() == null) {
            new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle)
                .setTitle(this.getString(R.string.recomandare_title))
                .setMessage(this.getString(R.string.recomandare_text))
                .setPositiveButton(R.string.q_yes, (dialog, which) -> {
                    this.showReferralCodeDialog();
                    // commit writes the answered flag synchronously, so the question does not
                    // appear again even if the process ends right after.
                    prefs.edit().putBoolean(this.referralKey, false).commit();
                })
                .setNegativeButton(R.string.q_no, (dialog, which) -> {
                    prefs.edit().putBoolean(this.referralKey, false).commit();
                    this.checkNotificationPermission();
                })
                .show();
        } else {
            this.checkNotificationPermission();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tab state is refreshed each time the activity returns to the foreground.
        this.refreshTabs();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The update check runs on every start, not only on the first creation.
        UpdateChecker.getInstance(this).getConfig().check();
    }

    public void checkNotificationPermission() {
        // Nothing to ask when notifications are already enabled.
        if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            return;
        }
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); older
        // versions can only be pointed to app settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            final SharedPreferences prefs = this.getSharedPreferences(this.prefsName, MODE_PRIVATE);
            // The first time, the system dialog is requested directly and the flag is cleared at
            // once, whatever the user answers.
            if (prefs.getBoolean("notification_permission", true)) {
                this.notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
                prefs.edit().putBoolean("notification_permission", false).commit();
            } else if (this.shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS")) {
                this.showPermissionRationale();
            } else {
                this.showNotificationSettingsSnackbar();
            }
        } else {
            this.showNotificationSettingsSnackbar();
        }
    }
}
