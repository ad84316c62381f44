/*
 * Shows a change-password form, checks its three fields on the device, and posts them as JSON to
 * edit_profile_password. A tap on the save button runs submitPasswordChange. showProgress disables
 * that button while the request is pending, and both response callbacks call showContent to enable
 * it again. When the reply carries no error, a toast shows its message and the host activity is
 * finished. Each logScreenView call empties the form and its error marks.
 */
package app.fragments;

import app.api.ApiClient;
import app.base.BaseContentFragment;
import app.util2.JsonUtils;
import app.util2.Logger;
import app.util2.UiUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.VolleyError;

import org.json.JSONObject;

import ro.talbetro.bsc.R;

public class ChangePasswordFragment extends BaseContentFragment implements View.OnClickListener {

    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;

    Button saveButton;

    public ChangePasswordFragment() {
    }

    /**
     * The section number is stored in the arguments Bundle under "section_number"; nothing in this
     * class reads it back.
     */
    public static ChangePasswordFragment newInstance(int sectionNumber) {
        ChangePasswordFragment fragment = new ChangePasswordFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile_change_password,
                container, false);

        // Set title in action bar
        getActivity().setTitle(R.string.change_password_call);

        // progressView is inherited from BaseContentFragment. It must be assigned here, because
        // showContent and showProgress use it without a null check.
        progressView = rootView.findViewById(R.id.content_progress);

        saveButton = rootView.findViewById(R.id.save_btn);
        saveButton.setOnClickListener(this);

        oldPasswordInput = rootView.findViewById(R.id.old_password);
        newPasswordInput = rootView.findViewById(R.id.password);
        confirmPasswordInput = rootView.findViewById(R.id.password_confirm);

        return rootView;
    }

    /**
     * Old error marks are cleared first so that marks from an earlier attempt don't stay on fields
     * that are now valid. All three checks run before the early return, so every bad field is
     * marked in one pass. For example, a 3-character old password plus a confirmation that doesn't
     * match gives two marks and sends no request.
     */
    private void submitPasswordChange() {
        clearErrors();

        boolean isFormValid = true;
        String oldPassword = oldPasswordInput.getText().toString();
        String newPassword = newPasswordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();

        // The valid length range is 6 to 32 inclusive. The same 6 and 32 fill the placeholders of
        // the error message, so the text and the check must be changed together.
        if (oldPassword.length() < 6 || oldPassword.length() > 32) {
            oldPasswordInput.setError(getResources()
                    .getString(R.string.error_password_format, 6, 32));
            isFormValid = false;
        }
        if (newPassword.length() < 6 || newPassword.length() > 32) {
            newPasswordInput.setError(getResources()
                    .getString(R.string.error_password_format, 6, 32));
            isFormValid = false;
        }
        // The match is exact and case-sensitive. The confirmation's length needs no check of its
        // own, because it can only pass when it equals the new password.
        if (!confirmPassword.equals(newPassword)) {
            confirmPasswordInput.setError(getResources()
                    .getString(R.string.error_password_confirm));
            isFormValid = false;
        }

        if (!isFormValid) return;

        // showProgress disables the save button before the request, so a second tap can't post
        // again until one of the callbacks runs.
        showProgress();

        JSONObject data = new JSONObject();
        JsonUtils.putValue(data, "current_password", oldPassword);
        JsonUtils.putValue(data, "password", newPassword);
        JsonUtils.putValue(data, "password_confirm", confirmPassword);
        ApiClient.postJson("edit_profile_password", data, this::onPasswordChanged, this::onPasswordChangeError);
    }

    private void clearErrors() {
        oldPasswordInput.setError(null);
        newPasswordInput.setError(null);
        confirmPasswordInput.setError(null);
    }

    /**
     * setText(null) leaves each input empty, and the error marks are then removed as well.
     */
    private void clearFields() {
        oldPasswordInput.setText(null);
        newPasswordInput.setText(null);
        confirmPasswordInput.setText(null);
        clearErrors();
    }

    @Override
    public void showContent() {
        progressView.setVisibility(View.GONE);
        saveButton.setEnabled(true);
    }

    @Override
    public void showProgress() {
        progressView.setVisibility(View.VISIBLE);
        saveButton.setEnabled(false);
    }

    @Override
    public void logScreenView() {
        super.logScreenView();
        // The fields are wiped every time the screen view is logged, so typed passwords don't
        // remain when the screen is shown again.
        clearFields();
    }

    @Override
    public void onClick(View aView) {
        if (aView.getId() == R.id.save_btn) submitPasswordChange();
    }

    private void onPasswordChanged(JSONObject response) {
        Logger.log(response);
        // The button is re-enabled before the reply is inspected, so it comes back whether or not
        // the server reports an error.
        showContent();
        // The toast and finish() happen only when UiUtils.showError(response) returns false. When
        // it returns true, the user stays on the form.
        if (!UiUtils.showError(response)) {
            UiUtils.showShortToast(JsonUtils.getString(response, "message"));
            getActivity().finish();
        }
    }

    private void onPasswordChangeError(VolleyError error) {
        showContent();
        UiUtils.showError(error);
    }
}
