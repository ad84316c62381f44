/*
 * Shows the confirmation screen after a cinema booking. It fills the booking number and id from
 * the shared AppState.bookingState and logs the transaction on the first logScreenView call only.
 * When bookingMode is 1, the screen also offers cancellation: a confirm dialog calls
 * cancelBooking, a successful reply there chains into sendCancelRequest, and only that second
 * success returns to MainActivity. One progress flag is shared by showProgress and showContent, so
 * the spinner stays up across both requests and a delayed show is dropped once content returns.
 */
package app.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.api.ApiClient;
import app.base.BaseContentFragment;
import app.base.NavBarFragmentActivity;
import app.util.Logger;
import app.util.NumberFormatter;
import app.util2.UiUtils;

import app.state.AppState;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.booking.BookingState;

import org.json.JSONObject;

import ro.talbetro.bsc.MainActivity;
import ro.talbetro.bsc.R;
import ro.talbetro.bsc.apphelpers.CoreApplication;

public class CinemaBookingFinalFragment extends BaseContentFragment {
    View rootView;
    TextView bookingNumberView;
    TextView bookingIdView;

    /**
     * Starts true and is cleared after the first logScreenView, so booking info is filled and the
     * transaction logged at most once per fragment instance.
     */
    boolean firstUpdate = true;
    /**
     * Set by showProgress and cleared by showContent; the delayed runnable reads it to decide
     * whether the spinner may still appear.
     */
    boolean progressVisible = false;

    public static CinemaBookingFinalFragment newInstance(int sectionNumber) {
        CinemaBookingFinalFragment fragment = new CinemaBookingFinalFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public CinemaBookingFinalFragment() {
    }

    /**
     * Both branches divide cents by 100.0 and subtract discountCents from the total, but only mode
     * 1 adds serviceFee. For example, totalValueCents 5000, serviceFee 300 and discountCents 500
     * give amount 50.0 and total 48.0 in mode 1, or a total of 45.0 in any other mode.
     */
    private void fillBookingInfo() {
        try {
            BookingState bookingState = AppState.bookingState;
            double amountRON;
            double totalRON;

            if (bookingState.bookingMode == 1) { //reserve
                amountRON = bookingState.totalValueCents / 100.0;
                totalRON = (bookingState.totalValueCents + bookingState.serviceFee - bookingState.discountCents) / 100.0;

                CoreApplication.logTransaction("rezerva_bilet_thankyou", bookingState.bookingId, NumberFormatter.formatDecimal(amountRON, 2), NumberFormatter.formatDecimal(totalRON, 2));
            } else {
                amountRON = bookingState.totalValueCents / 100.0;
                totalRON = (bookingState.totalValueCents - bookingState.discountCents) / 100.0;

                CoreApplication.logTransaction("cumpara_bilet_thankyou", bookingState.bookingId, NumberFormatter.formatDecimal(amountRON, 2), NumberFormatter.formatDecimal(totalRON, 2));
            }

            bookingNumberView.setText(AppState.bookingState.bookingNumber);
            bookingIdView.setText(AppState.bookingState.bookingId);

        } catch(Exception ex) {
            // Any failure, such as a null bookingState, is only printed; if it happens before the
            // setText calls, the two views keep their layout text.
            ex.printStackTrace();
        }
    }

    /**
     * First of two chained cancel requests, sending the stored id; the spinner started here is
     * hidden only when the chain ends or fails.
     */
    private void cancelBooking() {
        try {
            CoreApplication.logEvent("rezerva_bilet_thankyou_anulare");

            showProgress();
            JSONObject request = new JSONObject();
            request.put("id", AppState.bookingState.id);

            ApiClient.postJson("cancel_movie_booking2", request, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Logger.logJson(response);
                    sendCancelRequest();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failure here hides the spinner without showing any message, and
                    // sendCancelRequest is never reached.
                    showContent();
                }
            });
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Cancels by bookingNumber, where the first request used the app booking id. On success the
     * user is sent back to the main screen. On failure the user stays here and sees the error.
     */
    private void sendCancelRequest() {
        try {
            JSONObject request = new JSONObject();
            request.put("CinemaId", "1191");
            request.put("BookingNumber", AppState.bookingState.bookingNumber);
            request.put("ClientId", "203.0.113.190");

            ApiClient.postWrapped("/RESTBooking.svc/booking/cancel", request, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Logger.logJson(response);
                    // Hiding the spinner before navigating clears progressVisible, so a
                    // still-pending delayed runnable cannot show it afterwards.
                    showContent();

                    goToMainActivity();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showContent();
                    UiUtils.showError(error);
                }
            });
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showCancelConfirmDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomAlertDialogStyle);
            builder.setMessage(R.string.cinema_movie_reserve4_cancel_booking_confirm);
            builder.setNegativeButton(R.string.q_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setPositiveButton(R.string.q_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancelBooking();
                }
            });
            // Back presses and outside taps cannot dismiss the dialog; the user must choose yes,
            // which starts cancelBooking, or no, which only closes the dialog.
            builder.setCancelable(false);
            builder.show();

        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void goToMainActivity() {
        try {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            // With CLEAR_TOP, if MainActivity is already in the task, every activity above it is
            // finished, so the booking screens leave the back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onBackToListClicked(View v) {
        goToMainActivity();
    }

    private void onCancelOrderClicked(View v) {
        showCancelConfirmDialog();
    }

    private void loadBookingDetails() {
        try {
            fillBookingInfo();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_cinema_final, container, false);

        // progressView is the base-class field that showProgress and showContent toggle.
        progressView = rootView.findViewById(R.id.content_progress);

        //Book Tickets
        bookingNumberView = rootView.findViewById(R.id.bookingNo);
        bookingIdView = rootView.findViewById(R.id.bookingId);

        Button viewBookingsBtn = rootView.findViewById(R.id.reserveBackToList);
        viewBookingsBtn.setOnClickListener(view -> onBackToListClicked(view));

        Button cancelOrderBtn = rootView.findViewById(R.id.reserveCancelOrder);
        cancelOrderBtn.setOnClickListener(view -> onCancelOrderClicked(view));
        // Only bookingMode 1 can cancel; any other mode hides the button.
        cancelOrderBtn.setVisibility(AppState.bookingState.bookingMode == 1 ? View.VISIBLE : View.GONE);

        ((NavBarFragmentActivity) getActivity()).navBar.setLeftBtnVisibility(View.INVISIBLE);

        // Mode 0 swaps in the payment thank-you text; other modes keep the layout's text.
        if(AppState.bookingState.bookingMode == 0) {
            ((TextView)rootView.findViewById(R.id.thanks_payment)).setText(R.string.cinema_movie_pay4_info);
        }

        return rootView;
    }

    @Override
    public void showContent() {
        progressVisible = false;
        progressView.setVisibility(View.GONE);
    }

    @Override
    public void showProgress() {
        // The spinner appears only if showContent has not run within 200 ms, so quick replies
        // never flash it. The no-argument Handler posts to the calling thread's looper, so this
        // must run on a thread that has one.
        progressVisible = true;
        //200ms delay
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(progressVisible) {
                    progressView.setVisibility(View.VISIBLE);
                }
            }
        }, 200);
    }

    @Override
    public void logScreenView() {
        super.logScreenView();
        Logger.log("updateUI");

        // Repeated screen-view calls skip this, so the transaction is not logged twice.
        if(firstUpdate) {
            loadBookingDetails();
            firstUpdate = false;
        }

    }
}
