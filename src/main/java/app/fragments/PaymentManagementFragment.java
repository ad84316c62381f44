/*
 * Shows the payment settings screen. Its delete-data control posts the signed-in profile's user_id
 * to the payment delete-user-token endpoint and shows the server's message as a long toast. The
 * click and response handlers are static and read only AppContext.profile, so they hold no
 * reference to the fragment.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.api.ApiClient;
import app.base.BaseContentFragment;
import app.core.AppContext;
import app.util2.JsonUtils;
import app.util2.Logger;
import app.util2.UiUtils;

import org.json.JSONObject;

import ro.talbetro.bsc.R;

public class PaymentManagementFragment extends BaseContentFragment {

    public PaymentManagementFragment() {

    }

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static PaymentManagementFragment newInstance(int sectionNum) {
        PaymentManagementFragment fragment = new PaymentManagementFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNum);
        fragment.setArguments(args);
        return fragment;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // inflate layout
        View rootView = inflater.inflate(R.layout.fragment_paymanagement, container, false);

        // init delete data button
        View deleteData = rootView.findViewById(R.id.deleteData);
        deleteData.setOnClickListener(PaymentManagementFragment::onDeleteDataClicked);

        // set the activity title
        requireActivity().setTitle(R.string.action_settings);

        return rootView;
    }

    /**
     * Returns without a request when no profile is loaded; network failures go to
     * UiUtils.showError.
     */
    private static void onDeleteDataClicked(View button) {
        if (AppContext.profile == null)
            return;

        JSONObject params = new JSONObject();
        JsonUtils.putValue(params, "user_id", AppContext.profile.userId);

        ApiClient.postJson("payment/delete-user-token", params,
                response -> handleDeleteResponse(response),
                UiUtils::showError);
    }

    private static void handleDeleteResponse(JSONObject response) {
        Logger.log(response);
        // The response is logged in every case; the toast appears only when showError finds no
        // error in the body.
        if (!UiUtils.showError(response)) {
            String message = JsonUtils.getString(response, "message");
            UiUtils.showLongToast(message);
        }
    }

    @Override
    public void logScreenView() {
        super.logScreenView();
    }




}
