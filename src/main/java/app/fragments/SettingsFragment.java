/*
 * Settings screen that loads the notification flag and language, lets the user change them, and
 * opens the profile, password and payment screens. Each screen view posts get_settings.
 * onSettingsLoaded sets the switch and spinner and only then marks settings as loaded, so the
 * listeners ignore those programmatic changes on the first load. After that, a switch toggle or a
 * new language choice calls saveSettings. It stores the language locally, posts edit_settings with
 * both values, and offers an app restart when the saved language differs from currentLanguage.
 */
package app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import app.api.ApiClient;
import app.base.BaseContentFragment;
import app.core.Preferences;
import app.util2.LanguageUtils;
import app.util2.JsonUtils;
import app.util2.Logger;
import app.util2.UiUtils;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import ro.talbetro.bsc.MainActivity;
import ro.talbetro.bsc.PayManagementActivity;
import ro.talbetro.bsc.ProfileChangePasswordActivity;
import ro.talbetro.bsc.ProfileEditActivity;
import ro.talbetro.bsc.R;

public class SettingsFragment extends BaseContentFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {
    SwitchCompat notificationSwitch;
    Spinner languageSpinner;
    /**
     * Language last confirmed, set from Preferences on load and after a successful save;
     * handleSaveResult compares against it to decide on the restart dialog.
     */
    String currentLanguage;
    /**
     * Gates both change listeners; it is set on the first successful load and never cleared, so on
     * later loads a setChecked that changes the switch fires onCheckedChanged and saves.
     */
    private boolean settingsLoaded = false;

    private void showRestartDialog(Context context) {
        new AlertDialog.Builder(context, R.style.CustomAlertDialogStyle)
                .setTitle(R.string.restart_app)
                .setMessage(R.string.restart_app_for_language)
                .setPositiveButton(R.string.restart_now, (dialog, which) -> restartApp(dialog, which))
                .setNeutralButton(R.string.restart_later,(dialog, which) -> dismissDialog(dialog, which))
                .create().show();
    }

    private void openChangePassword() {
        startActivity(new Intent(getActivity(), ProfileChangePasswordActivity.class));
    }

    private void openEditProfile() {
        startActivity(new Intent(getActivity(), ProfileEditActivity.class));
    }

    private void openPaymentDetails() {
        startActivity(new Intent(getActivity(), PayManagementActivity.class));
    }

    private void saveSettings() {
        // requireContext throws if the fragment is not attached; the context is captured here so
        // the callback can show the restart dialog with it.
        Context context = requireContext();
        JSONObject params = new JSONObject();
        JsonUtils.putValue(params, "notification_baneasa", notificationSwitch.isChecked() ? 1 : 0);
        // Position 0 maps to "ro" and any other position to "en".
        String language = languageSpinner.getSelectedItemPosition() == 0 ? "ro" : "en";
        // The language is stored locally before the request, so it stays changed even if
        // edit_settings fails.
        storeLanguage(language);
        JsonUtils.putValue(params, "language", language);
        // Both values are sent on every save, so toggling notifications also resends the current
        // language.
        ApiClient.postJson("edit_settings", params, response -> handleSaveResult(language, context, response), error -> UiUtils.showError(error));
    }

    private void handleSaveResult(String language, Context context, JSONObject response) {
        Logger.log(response);
        // A true return from UiUtils.showError(response) ends handling with nothing more done.
        if(UiUtils.showError(response)) {
            return;
        }
        // Example: with currentLanguage "ro", a saved "en" shows the dialog and currentLanguage
        // becomes "en", so saving "en" again shows nothing. The comparison is case-sensitive.
        if(StringUtils.equals(language, this.currentLanguage)) {
            return;
        }
        showRestartDialog(context);
        this.currentLanguage = language;
    }

    private void onSettingsLoaded(JSONObject response) {
        Logger.log(response);
        if(UiUtils.showError(response)) {
            return;
        }
        JSONObject settings = JsonUtils.getJsonObject(response, "settings");
        if(settings == null) {
            return;
        }
        // Only the value 1 turns notifications on; any other value from JsonUtils.getInt leaves
        // the switch off.
        boolean notifications = JsonUtils.getInt(settings, "notification_baneasa") == 1;
        notificationSwitch.setChecked(notifications);
        // The language comes from local Preferences, not from the server reply; anything other
        // than "ro", in any case, selects position 1.
        String language = Preferences.getLanguage();
        if(language.toLowerCase().equals("ro")) {
            languageSpinner.setSelection(0, true);
        } else {
            languageSpinner.setSelection(1, true);
        }
        this.currentLanguage = language;
        this.settingsLoaded = true;
    }

    private void restartApp(DialogInterface dialog, int which) {
        dialog.cancel();
        Intent intent = new Intent(getActivity(), MainActivity.class);
        // NEW_TASK with CLEAR_TASK clears the current task and starts MainActivity as its new
        // root.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
    /**
     * Closes the dialog only; the language was already stored by saveSettings.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private void fetchSettings() {
        ApiClient.postJson("get_settings", new JSONObject(), response -> onSettingsLoaded(response), error -> UiUtils.showError(error));
    }

    public static SettingsFragment newInstance(int sectionNumber) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    private void storeLanguage(String language) {
        LanguageUtils.setLanguage(language);
        Preferences.setLanguage(language);
    }
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        Activity activity = requireActivity();
        activity.setTitle(R.string.action_settings);

        TextView versionView = rootView.findViewById(R.id.version);
        // The version line is filled in but then hidden with GONE.
        String versionText = getString(R.string.version_full, "2.7.19", 6163);
        versionView.setText(versionText);
        versionView.setVisibility(View.GONE);

        View editProfileBtn = rootView.findViewById(R.id.edit_profile);
        editProfileBtn.setOnClickListener(this);
        // The change-password row gets a listener only when Preferences.getFbToken() returns null;
        // otherwise it is hidden, so onClick sees it only in that case.
        if (Preferences.getFbToken() == null) {
            View changePasswordBtn = rootView.findViewById(R.id.change_password);
            changePasswordBtn.setOnClickListener(this);
        } else {
            rootView.findViewById(R.id.change_password).setVisibility(View.GONE);
        }
        View paymentDetailsBtn = rootView.findViewById(R.id.payment_details);
        paymentDetailsBtn.setOnClickListener(this);

        notificationSwitch = rootView.findViewById(R.id.switch1);
        notificationSwitch.setOnCheckedChangeListener(this);

        languageSpinner = rootView.findViewById(R.id.language_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, R.array.languages, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        languageSpinner.setAdapter(adapter);
        languageSpinner.setOnItemSelectedListener(this);
        return rootView;
    }

    @Override
    public void logScreenView() {
        super.logScreenView();
        // Settings are fetched on every screen view, not only the first.
        fetchSettings();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // isDetached also stops a save after the fragment has been detached.
        if(!settingsLoaded || isDetached()) {
            return;
        }
        saveSettings();
    }

    @Override
    public void onClick(View v) {
        // Ids other than the three rows are ignored.
        switch (v.getId()) {
            case R.id.change_password:
                openChangePassword();
                break;
            case R.id.edit_profile:
                openEditProfile();
                break;
            case R.id.payment_details:
                openPaymentDetails();
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The selection made by onSettingsLoaded may arrive after it, and is the stored language.
        String language = position == 0 ? "ro" : "en";
        if(!settingsLoaded || isDetached() || language.equalsIgnoreCase(Preferences.getLanguage())) {
            return;
        }
        saveSettings();
    }
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
