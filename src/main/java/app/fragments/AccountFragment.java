/*
 * Runs one account screen as a small state machine held in the mode field: sign-in, sign-up, a
 * two-step password recovery and sign-out. onResume picks the starting mode from whether a session
 * token is stored and from AppContext.scope. Each setXMode call changes the mode and redraws
 * through updateUi, which hides every panel and button and then shows only what that mode needs.
 * All clicks go through onClick to onButtonClick, whose action depends on the current mode. Submit
 * methods validate the fields, show progress and post JSON through ApiClient; each reply callback
 * restores the form, and success paths store the session, register the device and leave through
 * exitToMain.
 */
package app.fragments;

import app.core.AppContext;
import app.core.Preferences;
import app.api.ApiClient;
import app.base.BaseContentFragment;
import app.util2.JsonUtils;
import app.util2.Logger;
import app.util2.UiUtils;

import app.state.AppState;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.VolleyError;

import org.json.JSONObject;

import ro.talbetro.bsc.MainActivity;
import ro.talbetro.bsc.R;
import ro.talbetro.bsc.WebViewActivity;
import ro.talbetro.bsc.apphelpers.CoreApplication;

public class AccountFragment extends BaseContentFragment implements View.OnClickListener {

    /**
     * The two CHANGE_PASSWORD constants are the first and second step of recovery. NONE is only
     * the value before onResume picks a mode, and updateUi shows nothing for it.
     */
    private enum Mode {
        NONE,
        LOGIN,
        REGISTER,
        CHANGE_PASSWORD_1_REQ_TOKEN,
        CHANGE_PASSWORD_2_UPDATE_PASS,
        LOGOUT
    }

    /**
     * Starting at NONE means the first setXMode call never takes its early return, so updateUi
     * always runs once after onResume.
     */
    private Mode mode = Mode.NONE;

    private AutoCompleteTextView nameText;
    private AutoCompleteTextView emailText;
    private AutoCompleteTextView passwordText;
    private AutoCompleteTextView password2Text;
    private EditText phoneText;
    /**
     * These are the container panels, separate from the input widgets inside them. hideAllViews
     * hides both levels, so a mode must make both the panel and the field visible for the field to
     * appear.
     */
    private View nameView;
    private View emailView;
    private View passwordView;
    private View phoneView;
    private View agreeView;
    private CheckBox agreeCheckBox;

    private Button primaryButton;
    private Button secondaryButton;
    private Button tertiaryButton;

    private String token = null;

    /**
     * The section number is kept in the fragment's arguments bundle, which Android preserves when
     * it recreates the fragment.
     */
    public static AccountFragment newInstance(int sectionNumber) {
        final AccountFragment fragment = new AccountFragment();
        final Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        final View rootView = inflater.inflate(R.layout.fragment_account, container, false);

        nameText = rootView.findViewById(R.id.name);
        emailText = rootView.findViewById(R.id.email);
        passwordText = rootView.findViewById(R.id.password);
        password2Text = rootView.findViewById(R.id.password_confirm);
        phoneText = rootView.findViewById(R.id.phone);
        agreeCheckBox = rootView.findViewById(R.id.agree_checkbox);

        final ImageButton nameInfo = rootView.findViewById(R.id.name_info_btn);
        nameInfo.setOnClickListener(this);
        final ImageButton emailInfo = rootView.findViewById(R.id.email_info_btn);
        emailInfo.setOnClickListener(this);
        final ImageButton passwordInfo = rootView.findViewById(R.id.password_info_btn);
        passwordInfo.setOnClickListener(this);
        final ImageButton phoneInfo = rootView.findViewById(R.id.phone_info_btn);
        phoneInfo.setOnClickListener(this);

        final TextView tv = rootView.findViewById(R.id.termsAndConditionsLink);
        tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tv.setOnClickListener(this::onTermsClick);
        tv.setClickable(true);

        primaryButton = rootView.findViewById(R.id.primary_button);
        primaryButton.setOnClickListener(this);

        secondaryButton = rootView.findViewById(R.id.secondary_button);
        secondaryButton.setOnClickListener(this);

        tertiaryButton = rootView.findViewById(R.id.tertiary_button);
        tertiaryButton.setOnClickListener(this);

        // These fill fields declared in the base class. The submit methods call showProgress
        // before posting, and every reply path calls showContent.
        contentView = rootView.findViewById(R.id.content_panel);
        progressView = rootView.findViewById(R.id.content_progress);

        nameView = rootView.findViewById(R.id.login_name_panel);
        emailView = rootView.findViewById(R.id.login_email_panel);
        passwordView = rootView.findViewById(R.id.login_password_panel);
        phoneView = rootView.findViewById(R.id.login_phone_panel);
        agreeView = rootView.findViewById(R.id.agree_panel);

        // No mode in updateUi ever shows the name or phone panels, and hideAllViews hides them
        // again on each redraw.
        nameView.setVisibility(View.GONE);
        phoneView.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Text and errors are wiped each time the screen comes back to the foreground, so values
        // typed before leaving, passwords included, are not kept.
        clearFields();
        // With no stored token the screen offers sign-in or sign-up. With a token it offers only
        // sign-out.
        if (Preferences.getSessionToken() == null) {
            if (AppContext.scope == AppContext.Scope.LOGIN) {
                setLoginMode();
            } else {
                setRegisterMode();
            }
        } else {
            setLogoutMode();
        }

        // The scope is consumed once read. For example, after arriving with Scope.LOGIN and later
        // resuming with no session, the scope is NO_SCOPE, so the screen switches to register
        // mode.
        AppContext.scope = AppContext.Scope.NO_SCOPE;
    }

    @Override
    public void logScreenView() {
        super.logScreenView();
        // This redraws the widgets for the current mode whenever the screen view is logged.
        updateUi();
    }

    private void onButtonClick(final View button) {
        final int id = button.getId();
        Logger.log(mode.toString());
        Logger.log(id);

        // The same three buttons mean different things per mode. Secondary opens sign-up from
        // LOGIN but returns to LOGIN from REGISTER and from both recovery steps. Tertiary is
        // handled only in LOGIN, the only mode where updateUi shows it.
        switch (mode) {
            case LOGIN:
                if (id == R.id.primary_button) {
                    submitLogin();
                } else if (id == R.id.secondary_button) {
                    // remembers that sign-up was reached from the login screen
                    AppState.signUpOrigin = 1;
                    setRegisterMode();
                } else if (id == R.id.tertiary_button) {
                    setChangePasswordMode();
                }
                break;
            case REGISTER:
                if (id == R.id.primary_button) {
                    submitSignup();
                } else if (id == R.id.secondary_button) {
                    setLoginMode();
                }
                break;
            case CHANGE_PASSWORD_1_REQ_TOKEN:
            case CHANGE_PASSWORD_2_UPDATE_PASS:
                if (id == R.id.primary_button) {
                    submitPasswordFlow();
                } else if (id == R.id.secondary_button) {
                    setLoginMode();
                }
                break;
            // LOGOUT and NONE share this branch, so a primary click in either mode ends the
            // session.
            case LOGOUT:
            default:
                if (id == R.id.primary_button) {
                    logout();
                }
                break;
        }
    }

    private void submitPasswordFlow() {
        // The recovery mode picks the request: step one asks for a reset token, step two posts
        // again.
        if (mode == Mode.CHANGE_PASSWORD_1_REQ_TOKEN) {
            requestResetToken();
        } else if (mode == Mode.CHANGE_PASSWORD_2_UPDATE_PASS) {
            requestResetEmail();
        }
    }

    private void logout() {
        // The device is re-registered without a user before the stored session is cleared, and
        // only then does the screen exit.
        ApiClient.registerDeviceWithoutUser();
        Preferences.clearSession();
        exitToMain();
    }

    private void setLoginMode() {
        // Every setXMode method follows this pattern. Re-entering the current mode returns at
        // once, so updateUi, and the clearErrors inside it, does not run again.
        if (mode == Mode.LOGIN) {
            return;
        }

        mode = Mode.LOGIN;
        updateUi();
    }

    private void setLogoutMode() {
        if (mode == Mode.LOGOUT) {
            return;
        }

        mode = Mode.LOGOUT;
        updateUi();
    }

    private void setChangePasswordMode() {
        if (mode == Mode.CHANGE_PASSWORD_1_REQ_TOKEN) {
            return;
        }

        mode = Mode.CHANGE_PASSWORD_1_REQ_TOKEN;
        updateUi();
    }

    private void setChangePasswordUpdateMode() {
        if (mode == Mode.CHANGE_PASSWORD_2_UPDATE_PASS) {
            return;
        }

        mode = Mode.CHANGE_PASSWORD_2_UPDATE_PASS;
        updateUi();
    }

    private void setRegisterMode() {
        if (mode == Mode.REGISTER) {
            return;
        }

        mode = Mode.REGISTER;
        updateUi();
    }

    private void updateUi() {
        Logger.log("updateUIBasedOnType: " + mode);

        // Clearing errors and hiding everything first lets each case list only the widgets to
        // show. A new widget must also be added to hideAllViews and clearErrors, or it will keep
        // its state across modes.
        clearErrors();
        hideAllViews();

        switch (mode) {
            // LOGIN is the only mode that shows all three buttons.
            case LOGIN:
                primaryButton.setText(R.string.login_call);
                secondaryButton.setText(R.string.register_long);
                tertiaryButton.setText(R.string.recover_password_long);

                primaryButton.setVisibility(View.VISIBLE);
                secondaryButton.setVisibility(View.VISIBLE);
                tertiaryButton.setVisibility(View.VISIBLE);

                emailView.setVisibility(View.VISIBLE);
                emailText.setVisibility(View.VISIBLE);
                passwordView.setVisibility(View.VISIBLE);
                passwordText.setVisibility(View.VISIBLE);
                break;
            // Registration adds the confirmation field and the terms agreement to the email and
            // password fields.
            case REGISTER:
                primaryButton.setText(R.string.register_call);
                secondaryButton.setText(R.string.login_long);
                primaryButton.setVisibility(View.VISIBLE);
                secondaryButton.setVisibility(View.VISIBLE);
                emailView.setVisibility(View.VISIBLE);
                emailText.setVisibility(View.VISIBLE);
                passwordView.setVisibility(View.VISIBLE);
                passwordText.setVisibility(View.VISIBLE);
                password2Text.setVisibility(View.VISIBLE);
                agreeView.setVisibility(View.VISIBLE);
                agreeCheckBox.setVisibility(View.VISIBLE);
                break;
            case CHANGE_PASSWORD_1_REQ_TOKEN:
                primaryButton.setText(R.string.recover_password_call);
                secondaryButton.setText(R.string.login_long);
                primaryButton.setVisibility(View.VISIBLE);
                secondaryButton.setVisibility(View.VISIBLE);
                emailView.setVisibility(View.VISIBLE);
                emailText.setVisibility(View.VISIBLE);
                break;
            // Step two shows only the password fields; the email field stays hidden.
            case CHANGE_PASSWORD_2_UPDATE_PASS:
                primaryButton.setText(R.string.change_password_call);
                secondaryButton.setText(R.string.login_long);
                primaryButton.setVisibility(View.VISIBLE);
                secondaryButton.setVisibility(View.VISIBLE);
                passwordView.setVisibility(View.VISIBLE);
                passwordText.setVisibility(View.VISIBLE);
                password2Text.setVisibility(View.VISIBLE);
                break;
            // Signing out needs no input, so only the primary button is shown.
            case LOGOUT: {
                primaryButton.setText(R.string.logout_call);
                primaryButton.setVisibility(View.VISIBLE);
                break;
            }
            default:
                break;
        }
    }

    private void hideAllViews() {
        nameView.setVisibility(View.GONE);
        emailView.setVisibility(View.GONE);
        passwordView.setVisibility(View.GONE);
        phoneView.setVisibility(View.GONE);
        agreeView.setVisibility(View.GONE);

        nameText.setVisibility(View.GONE);
        emailText.setVisibility(View.GONE);
        passwordText.setVisibility(View.GONE);
        password2Text.setVisibility(View.GONE);
        phoneText.setVisibility(View.GONE);

        agreeCheckBox.setVisibility(View.GONE);

        primaryButton.setVisibility(View.GONE);
        secondaryButton.setVisibility(View.GONE);
        tertiaryButton.setVisibility(View.GONE);
    }

    private void clearErrors() {
        nameText.setError(null);
        emailText.setError(null);
        passwordText.setError(null);
        password2Text.setError(null);
        phoneText.setError(null);
        agreeCheckBox.setError(null);
    }

    private void clearFields() {
        // Passing null clears each field's text. The errors are then cleared as well, so a resumed
        // screen shows no stale messages.
        nameText.setText(null);
        emailText.setText(null);
        passwordText.setText(null);
        password2Text.setText(null);
        phoneText.setText(null);
        clearErrors();
    }

    private void onTermsClick(View view) {
        openTerms();
    }

    /**
     * Every check runs before the single return, so all bad fields show their errors at once. The
     * email is trimmed but the password is not. For example, "ab@c" fails on its length of 4
     * before UiUtils.isValidEmail decides. A 5-character password gets the format message filled
     * with 6 and 32.
     */
    private void submitLogin() {
        clearErrors();
        Boolean cancel = false;

        String email = emailText.getText().toString().trim();
        String password = passwordText.getText().toString();

        if (email.length() < 6 || !email.contains("@") || !UiUtils.isValidEmail(email)) {
            emailText.setError(getResources().getString(R.string.error_email_format));
            cancel = true;
        }

        if (password.length() < 6 || password.length() > 32) {
            passwordText.setError(getResources().getString(R.string.error_password_format, 6, 32));
            cancel = true;
        }

        if (cancel) {
            return;
        }

        // Progress is shown only after validation passes, so a rejected form stays editable.
        showProgress();

        JSONObject map = new JSONObject();

        // The keys are literals and the values are strings, so put is not expected to throw here.
        // The catch exists because JSONException is a checked exception.
        try {
            map.put("email", email);
            map.put("password", password);
        }catch(Exception e) {
            e.printStackTrace();
        }

        // The callbacks run later. The trimmed email captured here is what gets stored on success,
        // not whatever the field holds when the reply arrives.
        ApiClient.postJson("login", map, response -> {
            onLoginResponse(email, response);
        }, e -> {
            onLoginError(e);
        });
    }

    private void onLoginResponse(String email, JSONObject response) {
        // showContent runs first so that every exit path, error or success, brings the form back.
        showContent();

        if (UiUtils.showErrorFor(response, getContext())) {
            return;
        }

        String uuid = JsonUtils.getString(response, "uuid");
        // A reply with a missing or empty uuid is treated as a failed sign-in and shows the login
        // error alert instead of storing anything.
        if (uuid != null && !uuid.isEmpty()) {

            Preferences.setUserEmail(email);
            Preferences.setSessionToken(uuid);
            Preferences.setLoginType(AppContext.LoginType.NORMAL);

            // The session is saved before the event is logged and the device is registered, so
            // later steps see the new token.
            CoreApplication.logSimpleEvent("login_intra_in_cont");

            ApiClient.registerDevice();

            exitToMain();
        } else {

            UiUtils.showAlertRes(getActivity(), R.string.login_error_title, R.string.login_error_message);
        }
    }

    private void onLoginError(VolleyError error) {
        // Network failures restore the form and report through UiUtils.showError. The mode does
        // not change, so the user can retry.
        showContent();
        UiUtils.showError(error);
    }

    private void exitToMain() {
        // When this activity is the task root, finishing it alone would leave the task empty, so
        // MainActivity is started first. Otherwise finishing returns to whatever is below it. A
        // reply that arrives after the user left the screen finds no activity and leaves it there.
        if (getActivity() == null) {
            return;
        }
        if (getActivity().isTaskRoot()) {
            startActivity(new Intent(getActivity(), MainActivity.class));
        }
        getActivity().finish();
    }

    /**
     * This is the step-two request. It reads the email field without trimming, unlike submitLogin,
     * so trailing spaces reach UiUtils.isValidEmail.
     */
    private void requestResetEmail() {
        clearErrors();
        Boolean cancel = false;

        String email = emailText.getText().toString();

        if (!UiUtils.isValidEmail(email)) {
            emailText.setError(getResources().getString(R.string.error_email_format));
            cancel = true;
        }

        if (cancel) {
            return;
        }

        showProgress();

        JSONObject map = new JSONObject();

        try {
            map.put("email", email);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This posts to the same endpoint as requestResetToken, but the reply goes to
        // onChangePasswordResponse, which moves to step two.
        ApiClient.postJson("reset_password", map, response -> {
            onChangePasswordResponse(response);
        }, e -> {
            onChangePasswordError(e);
        });
    }

    /**
     * This is step one. The email is validated only through UiUtils.isValidEmail, without the
     * length or "@" checks used at sign-in.
     */
    private void requestResetToken() {
        clearErrors();
        Boolean cancel = false;

        String email = emailText.getText().toString();

        if (!UiUtils.isValidEmail(email)) {
            emailText.setError(getResources().getString(R.string.error_email_format));
            cancel = true;
        }

        if (cancel) {
            return;
        }

        showProgress();

        JSONObject map = new JSONObject();

        try {
            map.put("email", email);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ApiClient.postJson("reset_password", map, response -> {
            // The email is captured so the confirmation message can name the address the reset was
            // sent for.
            onResetResponse(email, response);
        }, e -> {
            onResetError(e);
        });
    }

    /**
     * The dialog and which parameters are unused; they exist so the method fits the dialog
     * click-listener shape. The selector intent targets the main activity of apps in the email
     * category, and the chooser lets the user pick one.
     */
    private void openEmailApp(DialogInterface dialog, int which) {
        Intent i = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL);
        startActivity(Intent.createChooser(i, getResources().getString(R.string.recover_password_open_email_client)));
    }

    /**
     * On success the user sees a confirmation naming the address, with a choice to open an email
     * app. The screen then returns to sign-in.
     */
    private void onResetResponse(String email, JSONObject response) {
        showContent();

        if (UiUtils.showErrorFor(response, getContext())) {
            return;
        }
        String msg = getResources().getString(R.string.recover_password_alert_check_mail, email);

        // Because the dialog is not cancelable, back presses and outside taps don't dismiss it;
        // the user must choose OK or the email button.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), R.style.CustomAlertDialogStyle);
        alertDialog.setTitle(R.string.recover_password_title)
                .setCancelable(false)
                .setMessage(msg)
                .setNeutralButton(android.R.string.ok, null)
                .setPositiveButton(R.string.recover_password_open_email_client, (dialog, which) -> {
                    openEmailApp(dialog, which);
                })
                .show();

        // This runs right after show(), not after the dialog closes, so the form behind the dialog
        // is already in login mode.
        setLoginMode();
    }

    private void onResetError(VolleyError error) {
        showContent();
        UiUtils.showError(error);
    }

    /**
     * Only a reply that UiUtils.showErrorFor does not flag moves the screen to the password-update
     * step.
     */
    private void onChangePasswordResponse(JSONObject response) {
        showContent();

        if (UiUtils.showErrorFor(response, getContext())) {
            return;
        }

        setChangePasswordUpdateMode();
    }

    private void onChangePasswordError(VolleyError error) {
        showContent();
        UiUtils.showError(error);
    }

    /**
     * All four checks run before the return. For example, passwords "abc" and "abd" get both a
     * length error and a mismatch error. The terms error is set on the CheckBox, which displays it
     * like a text field.
     */
    private void submitSignup() {
        clearErrors();
        Boolean cancel = false;

        String email = emailText.getText().toString();
        String password = passwordText.getText().toString();
        String password2 = password2Text.getText().toString();

        if (!UiUtils.isValidEmail(email)) {
            emailText.setError(getResources().getString(R.string.error_email_format));
            cancel = true;
        }

        if (password.length() < 6 || password.length() > 32) {
            passwordText.setError(getResources().getString(R.string.error_password_format, 6, 32));
            cancel = true;
        }

        if (!password2.equals(password)) {
            password2Text.setError(getResources().getString(R.string.error_password_confirm));
            cancel = true;
        }

        if (!agreeCheckBox.isChecked()) {
            agreeCheckBox.setError(getResources().getString(R.string.error_agree));
            cancel = true;
        }

        if (cancel) {
            return;
        }

        showProgress();

        JSONObject map = new JSONObject();

        try {
            map.put("email", email);
            map.put("password", password);
            // The confirmation is sent along with the password, even though equality was already
            // checked locally.
            map.put("password_confirm", password2);
        }catch(Exception e) {
            e.printStackTrace();
        }

        ApiClient.postJson("signup", map, response -> {
            onSignupResponse(response);
        }, e -> {
            onSignupError(e);
        });
    }

    /**
     * Success is handled like sign-in except that no email is stored in Preferences.
     */
    private void onSignupResponse(JSONObject response) {
        showContent();

        if (UiUtils.showErrorFor(response, getContext())) {
            return;
        }

        String uuid = JsonUtils.getString(response, "uuid");
        if (uuid != null && !uuid.isEmpty()) {

            Preferences.setSessionToken(uuid);
            Preferences.setLoginType(AppContext.LoginType.NORMAL);

            // The event name depends on whether signUpOrigin is 0. onButtonClick sets it to 1 when
            // sign-up is opened from the login screen, so that path logs the second name.
            CoreApplication.logSimpleEvent((AppState.signUpOrigin == 0) ? "sign_up_cont_nou" : "sign_up_nu_ai_cont");

            ApiClient.registerDevice();

            exitToMain();
        } else {
            UiUtils.showAlertRes(getActivity(), R.string.register_error_title, R.string.register_error_message);
        }
    }

    private void onSignupError(VolleyError error) {
        showContent();
        UiUtils.showError(error);
    }

    /**
     * The URL is built from the API base URL, "terms-and-conditions/" and the stored language. It
     * is handed over through the shared AppContext.extras map, so it must be put there before
     * WebViewActivity starts. Any exception is printed and the screen stays as it is.
     */
    private void openTerms() {
        try {
            AppContext.extras.put("url", ApiClient.getBaseUrl() + "terms-and-conditions/" + Preferences.getLanguage());
            startActivity(new Intent(getActivity(), WebViewActivity.class));
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Every view registered with this listener, the info buttons included, goes to
        // onButtonClick. Ids that the current mode does not handle are ignored.
        onButtonClick(v);
    }
}
