/*
 * Shows the session-expired screen and cancels the pending order the first time the screen is
 * viewed. The cancel request uses the same client identifiers as the payment request, plus
 * bookingState.userSessionId. Its reply is only logged, and errors are ignored. The home button
 * returns to MainActivity with the activities above it cleared.
 */
package app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.api.ApiClient;
import app.base.BaseContentFragment;
import app.base.NavBarFragmentActivity;
import app.state.AppState;
import app.util.Logger;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

import ro.talbetro.bsc.MainActivity;
import ro.talbetro.bsc.R;
import ro.talbetro.bsc.apphelpers.CoreApplication;

public class CinemaSessionExpiredFragment extends BaseContentFragment {
    View rootView;
    /**
     * Ensures logScreenView triggers the cancel only once per fragment instance.
     */
    boolean firstUpdate = true;
    boolean expiryHandled = false;

    private void cancelOrder() {
        try {
            // bookingMode 1 logs one event name; any other value logs the other.
            if(AppState.bookingState.bookingMode == 1) {
                CoreApplication.logEvent("rezerva_bilet_sesiune_expirata_anulare_automata");
            } else {
                CoreApplication.logEvent("cumpara_bilet_sesiune_expirata_anulare_automata");
            }
            JSONObject params = new JSONObject();
            params.put("OptionalClientClass", "RSP");
            params.put("OptionalClientName", "demoClient");
            params.put("OptionalClientId", "203.0.113.10");
            params.put("UserSessionId", AppState.bookingState.userSessionId);
            // The response listener only logs and the error listener does nothing, so a failed
            // cancel is not shown to the user.
            ApiClient.postWrapped("/RESTTicketing.svc/order/cancel", params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Logger.logJson(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void goToMain() {
        try {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            // CLEAR_TOP finishes any activities above an existing MainActivity in the task, so
            // Back from it does not return to this screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void handleExpiry() {
        try {
            cancelOrder();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static CinemaSessionExpiredFragment newInstance(int sectionNumber) {
        CinemaSessionExpiredFragment fragment = new CinemaSessionExpiredFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_cinema_session_expired, container, false);
        progressView = rootView.findViewById(R.id.content_progress);
        Button homeBtn = rootView.findViewById(R.id.homeBtn);
        homeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToMain();
            }
        });
        // The host must be a NavBarFragmentActivity; the cast is unchecked and throws
        // ClassCastException otherwise.
        NavBarFragmentActivity activity = (NavBarFragmentActivity) getActivity();
        // INVISIBLE hides the left button while keeping its space in the nav bar.
        activity.navBar.setLeftBtnVisibility(View.INVISIBLE);
        return rootView;
    }

    @Override
    public void logScreenView() {
        super.logScreenView();
        app.util2.Logger.log("updateUI");
        if(firstUpdate) {
            handleExpiry();
            firstUpdate = false;
        }
    }
}
