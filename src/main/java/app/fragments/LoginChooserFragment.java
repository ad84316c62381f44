/*
 * Lets the user choose how to sign in: with Facebook, by email sign-in or by registering, or log
 * out of Facebook. Each resume re-reads the stored tokens to pick which buttons are visible, and
 * closes the host once both a session token and a Facebook token are present. Sign-in and register
 * set the shared AppContext scope before opening AccountActivity and finishing the host.
 */
package app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import app.base.BaseContentFragment;
import app.base.BaseActivity;

import app.core.AppContext;
import app.core.Preferences;

import app.state.AppState;

import ro.talbetro.bsc.AccountActivity;
import ro.talbetro.bsc.R;

public class LoginChooserFragment extends BaseContentFragment implements View.OnClickListener {

    // the fragment initialization parameter
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Stores the section number in the arguments bundle; this class does not read it back.
     */
    public static LoginChooserFragment newInstance(int sectionNumber) {
        LoginChooserFragment fragment = new LoginChooserFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Bound in onCreateView and toggled by onResume; closeButton is never toggled, so it keeps the
     * visibility the layout gives it.
     */
    private Button loginWithFbButton;
    private Button logoutFromFbButton;
    private Button signInButton;
    private Button registerButton;
    private ImageButton closeButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_login_chooser, container, false);

        loginWithFbButton = rootView.findViewById(R.id.login_with_fb_btn);
        logoutFromFbButton = rootView.findViewById(R.id.logout_from_fb_btn);
        signInButton = rootView.findViewById(R.id.sign_in_btn);
        registerButton = rootView.findViewById(R.id.register_btn);
        closeButton = rootView.findViewById(R.id.close_btn);

        // This fragment is the single listener for all five buttons, and onClick tells them apart
        // by view id.
        loginWithFbButton.setOnClickListener(this);
        logoutFromFbButton.setOnClickListener(this);
        signInButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        return rootView;
    }

    /**
     * Runs on every onResume call. When both tokens exist the user is already fully signed in and the
     * host closes. Otherwise the Facebook token alone decides which set of buttons is shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (Preferences.getSessionToken() != null && Preferences.getFbToken() != null) {
            getActivity().finish();
        } else {
            if (Preferences.getFbToken() == null) {
                loginWithFbButton.setVisibility(View.VISIBLE);
                logoutFromFbButton.setVisibility(View.GONE);
                signInButton.setVisibility(View.VISIBLE);
                registerButton.setVisibility(View.VISIBLE);
            } else {
                loginWithFbButton.setVisibility(View.GONE);
                logoutFromFbButton.setVisibility(View.VISIBLE);
                signInButton.setVisibility(View.GONE);
                registerButton.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public void logScreenView() {
        super.logScreenView();
    }

    /**
     * The host is finished right after AccountActivity starts, so going back from the account
     * screen does not return to this chooser.
     */
    private void openAccount() {
        Intent intent = new Intent(getActivity(), AccountActivity.class);
        startActivity(intent);
        getActivity().finish();
    }

    @Override
    public void onClick(final View view) {
        // A null view is ignored before getId is called on it.
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.close_btn:
                getActivity().finish();
                break;
            case R.id.sign_in_btn:
                AppContext.scope = AppContext.Scope.LOGIN;
                openAccount();
                break;
            case R.id.register_btn:
                // A sign-up started here counts as coming from the chooser (signUpOrigin 0), while
                // sign-in keeps the current value.
                AppContext.scope = AppContext.Scope.REGISTER;
                AppState.signUpOrigin = 0;
                openAccount();
                break;
            case R.id.login_with_fb_btn:
                // This works only when the host is a BaseActivity. The null check does not guard
                // against the cast itself.
                final BaseActivity baseActivity = (BaseActivity) getActivity();
                if (baseActivity != null) {
                    baseActivity.loginWithFacebook();
                }
                break;
            // Clears the stored session, then shows the logout dialog and finishes the host; like
            // the Facebook login case, this relies on the host being a BaseActivity.
            case R.id.logout_from_fb_btn:
                Preferences.clearSession();
                final BaseActivity mainActivity = (BaseActivity) getActivity();
                if (mainActivity != null) {
                    mainActivity.showLogoutDialog();
                    mainActivity.finish();
                }
                break;
            default:
                break;
        }
    }
}
