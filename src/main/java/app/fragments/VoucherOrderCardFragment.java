/*
 * Collects a first name, last name and email to order a voucher card, prefilled from the signed-in
 * user's profile, and posts them to e_voucher/order. After a successful order the form is hidden
 * and one of two thank you cards is shown, chosen by whether the server reports the email as
 * confirmed. A continue button opens the returned continue_url through an ACTION_VIEW intent. The
 * profile loads only on the first screen view. The loading flag and a 200 ms delay keep quick
 * requests from flashing the spinner.
 */
package app.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.api.ApiClient;
import app.base.BaseContentFragment;
import app.core.AppContext;
import app.core.Preferences;
import app.state.AppState;
import app.util.Logger;
import app.util2.UiUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.talbetro.bsc.R;
import ro.talbetro.bsc.models.Profile;

public class VoucherOrderCardFragment extends BaseContentFragment {

    View rootView;

    ScrollView formScrollView;
    LinearLayout thankYou1Layout;
    TextView thankYou1Title;
    LinearLayout thankYou2Layout;
    TextView thankYou2Title;


    EditText firstNameField;
    EditText lastNameField;
    EditText emailField;

    CheckBox agreeTermsCheckBox;
    Button saveButton;
    Button continueButton;

    /**
     * Cleared on the first logScreenView, so the profile is requested once per fragment instance.
     */
    boolean firstLoad = true;
    /**
     * Set by showProgress and cleared by showContent. The delayed runnable checks it, so the
     * spinner shows only if the work is still pending after 200 ms.
     */
    boolean loading = false;

    /**
     * Copies of the profile values, filled by loadProfileFields and written into the inputs by
     * fillProfileFields. profileLoaded guards that second step.
     */
    String firstName = "";
    String lastName = "";
    String email = "";
    boolean profileLoaded = false;

    /**
     * Both come from the order response. continueUrl is trimmed and is empty when the key is
     * absent.
     */
    boolean emailConfirmed = false;
    String continueUrl = "";
    /**
     * The trimmed first name from the last submit, appended to the thank you title.
     */
    String displayName = "";

    /**
     * A null profile value keeps the previous one, so a missing last name leaves the empty
     * default. profileLoaded becomes true whenever a profile exists, even if all its values were
     * null.
     */
    private void loadProfileFields() {
        try {
            final Profile profile = AppContext.profile;
            if (profile == null) {
                return;
            }

            if (profile.firstName != null) {
                firstName = profile.firstName;
            }
            if (profile.lastName != null) {
                lastName = profile.lastName;
            }
            if (profile.email != null) {
                email = profile.email;
            }

            profileLoaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If no app can handle the intent, the exception from startActivity is caught and printed, and
     * the tap has no visible effect.
     */
    private void openContinueUrl() {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(continueUrl));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A response with error true shows the errors array joined with an empty separator. Otherwise
     * a data object is expected. Without one, the call on null data throws inside the try and is
     * only printed, and the form stays visible.
     */
    private void handleOrderResponse(final JSONObject response) {
        try {
            Logger.log(response.toString(2));
            final boolean error = response.optBoolean("error", false);
            final JSONArray errors = response.optJSONArray("errors");
            if (error) {
                UiUtils.showAppAlert(getContext(), UiUtils.joinJsonValues(errors, ""));
            } else {
                final JSONObject data = response.optJSONObject("data");
                // Any nonzero email_is_confirmed counts as confirmed. For example, 1 picks thank
                // you card 2, while 0 or a missing key picks card 1.
                emailConfirmed = data.optInt("email_is_confirmed", 0) != 0;
                continueUrl = data.optString("continue_url", "").trim();

                // Hide the form and show the thank you card
                formScrollView.setVisibility(View.GONE);

                if (emailConfirmed) {
                    // Show thank you 2
                    thankYou2Layout.setVisibility(View.VISIBLE);
                    // The title ends with the trimmed first name that submitOrder stored in
                    // displayName.
                    thankYou2Title.setText(getString(R.string.voucher_order_card_thank_you_title) + ", " + displayName);
                } else {
                    // Show thank you 1
                    thankYou1Layout.setVisibility(View.VISIBLE);
                    thankYou1Title.setText(getString(R.string.voucher_order_card_thank_you_title) + ", " + displayName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This does nothing without a session token, so the fields stay empty. With no cached profile,
     * a new one is fetched and the fields are filled in its listener once it has been read; a
     * failed fetch drops the empty profile, so the next visit fetches again.
     */
    private void loadProfile() {
        try {
            final String token = Preferences.getSessionToken();
            if (token != null) {
                if (AppContext.profile == null) {
                    showProgress();

                    AppContext.profile = new Profile();
                    AppContext.profile.setListener(new Profile.ProfileListener() {
                        @Override
                        public void onProfileUpdated(boolean isSuccess) {
                            showContent();
                            if (!isSuccess) {
                                AppContext.profile = null;
                                return;
                            }
                            loadProfileFields();
                            fillProfileFields();
                        }
                    });
                    // update is called after the listener is attached, so a result delivered
                    // straight away still reaches it.
                    AppContext.profile.update();
                } else {
                    loadProfileFields();
                    fillProfileFields();
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static VoucherOrderCardFragment newInstance(int sectionNumber) {
        VoucherOrderCardFragment fragment = new VoucherOrderCardFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public VoucherOrderCardFragment() {
    }

    /**
     * Does nothing until loadProfileFields has marked the profile loaded. The input views must
     * already exist, since they are used without checks.
     */
    private void fillProfileFields() {
        try {
            if (profileLoaded) {
                firstNameField.setText(firstName);
                lastNameField.setText(lastName);
                emailField.setText(email);
            } else {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing happens while the terms box is unchecked; the button only looks faded then. The
     * checks run in order and stop at the first failure: first name, then last name, each needing
     * at least two characters after trimming, then email.
     */
    private void submitOrder() {
        try {
            if (!agreeTermsCheckBox.isChecked()) {
                return;
            }

            // -> Validations
            displayName = firstNameField.getText().toString().trim();
            String values[] = {
                    displayName,
                    lastNameField.getText().toString().trim(),
                    emailField.getText().toString().trim()
            };
            // Zero means no error. Android resource ids are positive, which the valueError > 0
            // test relies on. For example, a first name of one letter fails with the first-name
            // message, whatever the email is.
            int valueError = 0;
            if (values[0].length() < 2) {
                valueError = R.string.voucher_order_card_first_name_err;
            } else if (values[1].length() < 2) {
                valueError = R.string.voucher_order_card_last_name_err;
            } else if (values[2].length() == 0 || !UiUtils.isValidEmail(values[2])) {
                valueError = R.string.error_email_format;
            }

            if (valueError > 0) { // Validation error
                UiUtils.showAlertRes(getContext(), R.string.cinema_movie_reserve_err_title, valueError);
                return;
            }
            // <- Validations

            // Prep the data for the api call
            UiUtils.hideSoftKeyboard(getActivity());

            // Cleared so that a failed order leaves no earlier URL for the continue button.
            continueUrl = "";
            final JSONObject json = new JSONObject();
            json.put("first_name", values[0]);
            json.put("last_name", values[1]);
            json.put("email", values[2]);
            // Both callbacks call showContent first, so the pending delayed spinner is cancelled
            // before the response is handled.
            // The button stays disabled while the order is pending, so a second tap posts nothing.
            saveButton.setEnabled(false);
            showProgress();
            ApiClient.postJson("e_voucher/order", json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(final JSONObject response) {
                    showContent();
                    saveButton.setEnabled(true);

                    handleOrderResponse(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(final VolleyError error) {
                    showContent();
                    saveButton.setEnabled(true);

                    // On a failed request the button is enabled again and the form stays as it
                    // was, so the user can submit again.
                    UiUtils.showError(error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The checkbox listener uses saveButton, which is assigned just below. This works because the
     * listener runs only on a later tap.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_voucher_order_new_card, container, false);

        formScrollView = rootView.findViewById(R.id.formScrollView);
        thankYou1Layout = rootView.findViewById(R.id.thankYou1Lay);
        thankYou1Title = rootView.findViewById(R.id.thankYou1Title);
        thankYou2Layout = rootView.findViewById(R.id.thankYou2Lay);
        thankYou2Title = rootView.findViewById(R.id.thankYou2Title);

        progressView = rootView.findViewById(R.id.content_progress);
        firstNameField = rootView.findViewById(R.id.firstName);
        lastNameField = rootView.findViewById(R.id.lastName);
        emailField = rootView.findViewById(R.id.emailAddress);

        agreeTermsCheckBox = rootView.findViewById(R.id.iAgreeTerms);
        agreeTermsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    saveButton.setAlpha(1f);
                } else {
                    saveButton.setAlpha(.4f);
                }
            }
        });

        saveButton = rootView.findViewById(R.id.saveBtn);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitOrder();
            }
        });
        // Starts faded to match the unchecked terms box. The checkbox listener then switches
        // between 0.4 and full opacity.
        saveButton.setAlpha(.4f);

        continueButton = rootView.findViewById(R.id.continueBtn);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openContinueUrl();
            }
        });

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void showContent() {
        loading = false;
        progressView.setVisibility(View.GONE);
    }

    /**
     * Each call posts a new runnable. If showContent runs within 200 ms, loading is false when the
     * runnable fires and no spinner appears. Example: a reply after 150 ms shows no spinner, while
     * one after 500 ms shows it from 200 ms to 500 ms.
     */
    @Override
    public void showProgress() {
        loading = true;

        // new Handler() binds to the calling thread's looper, so showProgress must be called on
        // the main thread for the runnable to touch the view.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loading) {
                    progressView.setVisibility(View.VISIBLE);
                }
            }
        }, 200);
    }

    @Override
    public void logScreenView() {
        super.logScreenView();

        // Only the first screen view loads the profile. Later views keep whatever the inputs
        // already hold.
        if (firstLoad) {
            firstLoad = false;
            loadProfile();
        }
    }

}
