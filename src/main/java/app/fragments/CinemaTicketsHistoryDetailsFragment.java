/*
 * Shows one cinema booking and lets the user cancel it. On the first logScreenView call it creates
 * an empty Booking, requests the booking whose id is in AppState.bookingId, parses the reply into
 * that object and fills the views. populateViews also runs after a failed request, so the screen
 * shows whatever the unparsed Booking holds. Cancelling is a chain: the confirmation dialog calls
 * cancelBooking, whose success triggers sendCancelRequest, whose success calls onBookingCancelled.
 * That last step sets AppState.reloadRequired and closes the host activity, so the history list
 * reloads the next time it logs a screen view.
 */
package app.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.api.ApiClient;
import app.base.BaseContentFragment;
import app.base.NavBarFragmentActivity;
import app.cinema.Booking;
import app.util.DateUtils;
import app.util.JoinUtils;
import app.util.Logger;
import app.util.NumberFormatter;
import app.util2.UiUtils;

import androidx.appcompat.app.AlertDialog;

import app.state.AppState;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import java.util.Date;

import org.json.JSONObject;

import ro.talbetro.bsc.R;
import ro.talbetro.bsc.apphelpers.CoreApplication;

public class CinemaTicketsHistoryDetailsFragment extends BaseContentFragment {

    View rootView;
    NetworkImageView thumb;
    TextView title, subtitle, bookingNo, bookingId, bookingDate, bookingHour, bookingTickets,
            bookingPrice, barcode;
    NetworkImageView barcodeImg;
    Button cancelButton;

    Booking booking;

    /**
     * Guards logScreenView so the booking is fetched once per fragment instance, even if screen
     * views are logged again.
     */
    boolean firstLoad = true;

    /**
     * Reads every displayed field from booking. Any exception stops the remaining views from being
     * filled, because the catch covers the whole method, and it is only printed.
     */
    private void populateViews() {
        try {
            // The thumbnail is loaded only for a non-empty URL; otherwise the view keeps the
            // background and visibility set in the layout.
            if (booking.thumb.length() > 0) {
                thumb.setBackground(null);
                thumb.setImageUrl(booking.thumb, ApiClient.getInstance(null).getImageLoader());
                thumb.setVisibility(View.VISIBLE);
            }
            title.setText(booking.title);
            title.setVisibility(View.VISIBLE);
            // The cast expects a NavBarFragmentActivity host; with any other host the
            // ClassCastException lands in the catch below and the remaining fields stay empty.
            NavBarFragmentActivity activity = (NavBarFragmentActivity)getActivity();
            if (activity != null) activity.setTitle(booking.title);
            subtitle.setText(booking.subtitle);
            bookingNo.setText(booking.bookingNumber);
            bookingId.setText(booking.bookingId);
            // Date and hour both come from the single bookingDate value, formatted two ways.
            bookingDate.setText(DateUtils.formatDotDate(booking.bookingDate));
            bookingHour.setText(DateUtils.formatHourMinute(booking.bookingDate));
            // Each ticket entry appears on its own line.
            bookingTickets.setText(JoinUtils.join(booking.tickets, "\n"));
            bookingPrice.setText(NumberFormatter.formatCurrency(booking.totalPrice));

            if (booking.barcodeUrl.length() > 0) {
                barcodeImg.setBackground(null);
                barcodeImg.setImageUrl(booking.barcodeUrl, ApiClient.getInstance(null).getImageLoader());
            }
            barcode.setText(booking.barcode);

            // True once the current time is past the booking time; for example, a booking at 20:00
            // viewed at 20:01 gives a positive compareTo, so it counts as expired.
            boolean   isExpired  = new Date().compareTo(booking.bookingDate) > 0;

            // The button stays as the layout defines it only for unpaid, uncancelled bookings that
            // have not started yet.
            if (booking.paid || booking.canceled || isExpired) {
                cancelButton.setVisibility(View.GONE);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void loadBooking() {
        try {
            showProgress();
            JSONObject payload = new JSONObject();
            payload.put("id", AppState.bookingId);
            ApiClient.postJson("get_movie_booking2", payload, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    showContent();
                    // A true result from showError marks an error reply; the booking is then left
                    // unparsed, but the views are still filled.
                    if (!UiUtils.showError(response)) {
                        booking.parseBooking(response);
                    }
                    populateViews();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showContent();
                    UiUtils.showError(error);
                    populateViews();
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First step of cancellation. On failure it only hides the progress view and shows no message,
     * and the chain stops here.
     */
    private void cancelBooking() {
        try {
            CoreApplication.logEvent("bietele_mele_anulare_rezervare");
            showProgress();
            JSONObject payload = new JSONObject();
            payload.put("id", AppState.bookingId);

            ApiClient.postJson("cancel_movie_booking2", payload, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Logger.logJson(response);
                    // The second cancel request is sent only after this first call succeeds; the
                    // progress view stays visible until the chain ends.
                    sendCancelRequest();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showContent();
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs booking.bookingNumber, so the booking must already be parsed. The cinema and client
     * ids are fixed strings sent with each request.
     */
    private void sendCancelRequest() {
        try {
            JSONObject payload = new JSONObject();
            payload.put("CinemaId", "1191");
            payload.put("BookingNumber", booking.bookingNumber);
            payload.put("ClientId", "203.0.113.190");

            ApiClient.postWrapped("/RESTBooking.svc/booking/cancel", payload, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    Logger.logJson(response);
                    // Only a successful reply closes the screen; on error the user stays on the
                    // details with an error shown.
                    onBookingCancelled();
                }

            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    showContent();
                    UiUtils.showError(error);
                }

            });

        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside it, so the user must choose; "no" does
     * nothing, and only "yes" starts cancelBooking.
     */
    private void showCancelDialog() {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.CustomAlertDialogStyle);
            dialog.setMessage(R.string.cinema_tickets_history_details_cancel_booking_confirm);
            dialog.setNegativeButton(R.string.q_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }  // negative
            });
            dialog.setPositiveButton(R.string.q_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancelBooking();
                }    // positive
            });
            dialog.setCancelable(false);
            dialog.show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onBookingCancelled() {
        try {
            // The flag is read by TicketsHistoryFragment.logScreenView, which then reloads its
            // list; it must be set before the activity finishes.
            AppState.reloadRequired = true;
            getActivity().finish();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initBooking() {
        // The time zone is applied before the Booking exists and before any of its dates are
        // parsed or formatted here.
        DateUtils.applyTimeZone();
        booking = new Booking();
        loadBooking();
    }

    /**
     * The section number is only stored in the arguments; nothing in this class reads it.
     */
    public static CinemaTicketsHistoryDetailsFragment newInstance(int sectionNumber) {
        CinemaTicketsHistoryDetailsFragment f = new CinemaTicketsHistoryDetailsFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_cinema_tickets_history_details, container, false);

        // showContent and showProgress use progressView, so it must be assigned before loading
        // starts.
        progressView = rootView.findViewById(R.id.content_progress);

        thumb = rootView.findViewById(R.id.thumb);
        title = rootView.findViewById(R.id.title);
        subtitle = rootView.findViewById(R.id.subtitle);
        bookingNo = rootView.findViewById(R.id.bookingNo);
        bookingId = rootView.findViewById(R.id.bookingId);
        bookingDate = rootView.findViewById(R.id.bookingDate);
        bookingHour = rootView.findViewById(R.id.bookingHour);
        bookingTickets = rootView.findViewById(R.id.bookingTickets);
        bookingPrice = rootView.findViewById(R.id.bookingPrice);
        barcodeImg = rootView.findViewById(R.id.bookingBarcodeImg);
        barcode = rootView.findViewById(R.id.bookingBarcode);
        cancelButton = rootView.findViewById(R.id.bookingCancelOrder);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showCancelDialog();
            }
        });

        return rootView;

    }

    @Override
    public void showContent() {
        progressView.setVisibility(View.GONE);
    }

    @Override
    public void showProgress() {
        progressView.setVisibility(View.VISIBLE);
    }

    /**
     * Loading is started from here rather than from onCreateView, so it waits for the first logged
     * screen view.
     */
    @Override
    public void logScreenView() {
        super.logScreenView();
        if (firstLoad) {
            initBooking();
            firstLoad= false;
        }
    }

}
