/*
 * Runs the final checkout step of a cinema booking. It reads the chosen movie, show time and
 * booking state from the static AppState and fills in a summary with prices. It pre-fills the
 * email and member card from the signed-in profile, and runs a countdown that opens the
 * expired-session screen when the seat lock runs out. On submit it checks the email, may look up a
 * loyalty member id from the card number, then posts the booking to get a payment URL and opens
 * the payment screen, while also telling the ticketing service to continue the order. Cancelling
 * asks for confirmation, cancels the order remotely and returns to the main activity.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.base.BaseContentFragment;
import app.base.BaseActivity;

import app.core.AppContext;
import app.state.AppState;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.cinema.MovieDetails;
import app.cinema.ShowTime;

import app.booking.BookingState;
import app.booking.SeatItem;

import app.api.ApiClient;

import app.util.DateUtils;
import app.util.JoinUtils;
import app.util.Logger;
import app.util.NumberFormatter;
import app.util2.UiUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.talbetro.bsc.CinemaActivity;
import ro.talbetro.bsc.MainActivity;
import ro.talbetro.bsc.R;
import ro.talbetro.bsc.apphelpers.CoreApplication;

/**
 * Views are bound once in onCreateView, but data is loaded later, from logScreenView, so the
 * shared AppState must already hold the movie and booking by the time the screen is shown.
 */
public class CinemaBuyFragment extends BaseContentFragment {

    // the fragment initialization parameter
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Stores the section number in the arguments bundle; nothing in this class reads it back.
     */
    public static CinemaBuyFragment newInstance(int sectionNumber) {
        CinemaBuyFragment fragment = new CinemaBuyFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    View rootView;

    TextView titleView;
    TextView dateView;
    TextView hourView;
    TextView screenNameView;
    TextView seatsView;

    LinearLayout totalPriceLayout;
    TextView totalPriceView;
    LinearLayout discountLayout;
    TextView discountView;
    LinearLayout totalPriceWithDiscountLayout;
    TextView totalPriceWithDiscountView;

    EditText emailField;
    EditText memberCardField;

    TextView sessionCountdownView;

    /**
     * Guards loadSession so the summary and pre-filled fields are written only on the first
     * logScreenView; later calls only restart the countdown and keep whatever the user has typed.
     */
    boolean firstLoad = true;
    /**
     * Holds the trimmed email from the last submit attempt, set even when it fails the check; it
     * is copied into booking state only once the check passes.
     */
    String emailText;

    /**
     * Set by loadSession from AppState.currentMovie and the schedule entry at its selectedIndex;
     * updateViews and buildBookingRequest both read movie and session.
     */
    MovieDetails movie;
    ShowTime session;

    /**
     * True between showProgress and showContent; the delayed check in showProgress reads it so a
     * quick reply never shows the spinner.
     */
    boolean isLoading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_cinema_buy, container, false);

        // progressView is assigned here so that showProgress and showContent have a view to
        // toggle.
        progressView = rootView.findViewById(R.id.content_progress);

        titleView = rootView.findViewById(R.id.title);
        dateView = rootView.findViewById(R.id.date);
        hourView = rootView.findViewById(R.id.hour);
        screenNameView = rootView.findViewById(R.id.screenName);
        seatsView = rootView.findViewById(R.id.seats);

        totalPriceLayout = rootView.findViewById(R.id.totalPriceLay);
        totalPriceView = rootView.findViewById(R.id.totalPrice);
        discountLayout = rootView.findViewById(R.id.discountLay);
        discountView = rootView.findViewById(R.id.discount);
        totalPriceWithDiscountLayout = rootView.findViewById(R.id.totalPriceWithDiscountLay);
        totalPriceWithDiscountView = rootView.findViewById(R.id.totalPriceWithDiscount);

        emailField = rootView.findViewById(R.id.email);
        memberCardField = rootView.findViewById(R.id.memberCardNumber);

        sessionCountdownView = rootView.findViewById(R.id.sessionCountdown);

        // Submit and cancel are the only entry points into the order flow; every network call in
        // this class starts from one of these two handlers.
        Button finishOrderBtn = rootView.findViewById(R.id.reserveFinishOrder);
        finishOrderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitOrder();
            }
        });

        Button cancelOrderBtn = rootView.findViewById(R.id.reserveCancelOrder);
        cancelOrderBtn .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCancelDialog();
            }
        });

        return rootView;
    }

    /**
     * Removes the pending tick so the countdown stops updating, and cannot open the expired
     * screen, while the fragment is paused; logScreenView starts it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopCountdown();
    }

    @Override
    public void showContent() {
        isLoading = false;
        progressView.setVisibility(View.GONE);
    }

    /**
     * The spinner appears only if loading is still on after 200 ms. showContent clears isLoading,
     * so a reply that arrives within 200 ms keeps the spinner hidden. The new Handler runs on the
     * looper of the calling thread.
     */
    @Override
    public void showProgress() {
        isLoading = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isLoading)
                    progressView.setVisibility(View.VISIBLE);
            }
        }, 200);
    }

    /**
     * Acts as the refresh point for this screen: the first call loads the session and fills the
     * views, and every call starts the countdown that onPause stopped.
     */
    @Override
    public void logScreenView() {
        super.logScreenView();
        Logger.log("updateUI");

        if (firstLoad) {
            loadSession();
            firstLoad = false;
        }
        startCountdown();
    }

    /**
     * Any failure here, such as no current movie or a selectedIndex outside the schedule, is
     * printed and the views stay as the layout left them.
     */
    private void loadSession() {
        try {
            // Get selected session
            movie = AppState.currentMovie;
            session = movie.schedule.get(movie.selectedIndex);

            // Update views
            updateViews();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prices arrive in cents and are divided by 100.0 for display. For example, totalValueCents
     * 4500 with discountCents 1000 shows a total of 45.00, a discount of 10.00 and (4500 - 1000) /
     * 100.0 = 35.00 after the discount, each passed through formatCurrency.
     */
    private void updateViews() {
        try {
            BookingState state = AppState.bookingState;
            boolean hasDiscount = state.discountCents > 0;
            double totalPrice = state.totalValueCents / 100.0;

            // Movie details
            titleView.setText(movie.title);
            dateView.setText(DateUtils.formatDotDate(session.date));
            hourView.setText(DateUtils.formatHourMinute(session.date));
            screenNameView.setText(session.screenName);
            seatsView.setText(JoinUtils.join(AppState.bookingState.seatLabels, ", "));

            // Prices
            totalPriceView.setText(NumberFormatter.formatCurrency(totalPrice));
            // The discount rows are only ever made visible here; without a discount they keep the
            // visibility the layout gives them.
            if (hasDiscount) {
                int discountCents = state.discountCents;
                double priceWithDiscount = (state.totalValueCents - discountCents) / 100.0;
                discountLayout.setVisibility(LinearLayout.VISIBLE);
                discountView.setText(NumberFormatter.formatCurrency(discountCents / 100.0));
                totalPriceWithDiscountLayout.setVisibility(LinearLayout.VISIBLE);
                totalPriceWithDiscountView.setText(NumberFormatter.formatCurrency(priceWithDiscount));
            }

            // Use logged in user email address and geCard number
            String profileEmail = AppContext.profile != null && AppContext.profile.email != null ? AppContext.profile.email : "";
            emailField.setText(profileEmail);
            String profileGeCard = AppContext.profile != null && AppContext.profile.geCard != null ? AppContext.profile.geCard : "";
            memberCardField.setText(profileGeCard);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Timer
    private Handler handler = new Handler();
    /**
     * A single shared Runnable, so that removeCallbacks in stopCountdown can find and drop every
     * pending post of it.
     */
    private Runnable countdownTicker = new Runnable() {
        @Override
        public void run() {
            tickCountdown();
        }
    };

    /**
     * A reservationStart of 0 means no lock was recorded, so no countdown runs.
     */
    private void startCountdown() {
        try {
            if (AppState.bookingState.reservationStart == 0) {
                return;
            }
            // Posted with no delay so the first tick shows the time at once instead of a second
            // later.
            handler.post(countdownTicker);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopCountdown() {
        try {
            handler.removeCallbacks(countdownTicker);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The lock lasts 5 minutes from reservationStart. For example, a lock taken 90 s ago gives (300000 -
     * 90000) / 1000 = 210 seconds left, which is the value held in secondsLeft.
     */
    private void tickCountdown() {
        try {
            long duration = 5 * 60 * 1000;
            long start = AppState.bookingState.reservationStart;
            long delta = System.currentTimeMillis() - start;
            // Integer division truncates. With 1.9 s left the value is 1, and with less than one
            // second left it is 0, which already counts as expired below.
            int secondsLeft = (int)((duration - delta) / 1000);

            // The ticker reposts itself every second while start remains. At zero or below it opens
            // the expired screen and stops rescheduling.
            if (secondsLeft > 0) {
                sessionCountdownView.setText(DateUtils.formatDuration(secondsLeft));
                handler.postDelayed(countdownTicker,1000);
            } else {
                // This branch posts nothing further, so the chain of ticks ends here.
                openSessionExpired();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the form, writes the email and card into booking state, then branches. With a card
     * number it looks up the member id first and requests payment only after that lookup replies.
     * Without one it requests payment and continues the order at once. memberId and cardNumber are
     * reset first so values from an earlier attempt do not carry over.
     */
    private void submitOrder() {
        BookingState state = AppState.bookingState;
        state.memberId = ""; // Reset member id
        state.cardNumber = ""; // Reset card number

        // Get email and card number -----------------------------------------------------------------------------------------
        int emailErr = 0;
        String email = emailField.getText().toString().trim();
        // An empty email is rejected before isValidEmail is called. Either failure stores a string
        // resource id, which is positive, so the emailErr > 0 check below detects it.
        if (email.length() == 0 || !UiUtils.isValidEmail(email)) {
            emailErr = R.string.error_email_format;
        }
        emailText = email;

        String memberCard = memberCardField.getText().toString().trim();
        // An empty card field leaves cardNumber as the empty string set above, which later selects
        // the path without a member lookup.
        if (memberCard.length() > 0) {
            state.cardNumber = memberCard;
        }

        // Alert if some fields were not valid -------------------------------------------------------------------------------
        if (emailErr > 0) {
            UiUtils.showAlertRes(getContext(), R.string.cinema_movie_reserve_err_title, emailErr);
            return;
        }

        // Make purchase ------------------------------------------------------------------------------------------------
        CoreApplication.logEvent("cumpara_bilet_final");

        state.email = emailText;
        state.customerName = emailText;

        // This decides whether a member lookup runs before payment is requested.
        if (state.cardNumber.length() > 0) {
            fetchMemberId();
        } else {
            requestPaymentUrl();
            continueOrder();
        }
    }

    /**
     * Builds the booking body, posts it to book_movie2 and hands the reply to
     * handleBookingResponse. On a network error the spinner is hidden, the error is shown and
     * booking state is left as it was.
     */
    private void requestPaymentUrl() {
        Logger.log("requestPaymentUrl");
        try {
            final JSONObject json = new JSONObject();
            buildBookingRequest(json);

            showProgress();
            ApiClient.postJson("book_movie2", json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    showContent();
                    handleBookingResponse(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showContent();
                    UiUtils.showError(error);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A reply counts as success only when data holds a nonzero booking_id and a payment_url. Any
     * other shape, including a missing data object, shows the generic save error instead of
     * opening payment.
     */
    private void handleBookingResponse(JSONObject response) {
        try {
            JSONObject data = response.optJSONObject("data");

            int bookingId = 0;
            String url = null;
            if (data != null) {
                bookingId = data.optInt("booking_id", 0);
                url = data.optString("payment_url", null);
            }
            if (bookingId == 0 || url == null) {
                UiUtils.showAlertRes(getContext(), R.string.cinema_movie_reserve_err_title, R.string.cinema_movie_reserve2_generic_save_err);
            } else {
                BookingState state = AppState.bookingState;
                state.id = bookingId;
                state.paymentUrl = url;

                openPayment();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the loyalty service for the member id behind the entered card number. The reply goes to
     * handleMemberLookup, which moves on to payment; a network error ends the flow here with only
     * the error shown.
     */
    private void fetchMemberId() {
        try {
            JSONObject json = new JSONObject();
            json.put("MemberCardNumber", AppState.bookingState.cardNumber);

            showProgress();
            ApiClient.postWrapped("/RESTLoyalty.svc/Id", json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    showContent();
                    handleMemberLookup(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showContent();
                    UiUtils.showError(error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleMemberLookup(JSONObject response) {
        try {
            Logger.logJson(response);

            // Validate card number
            int result = response.optInt("Result", 0);
            if (result == 0) {
                String memberId = response.optString("MemberId", "");
                AppState.bookingState.memberId = memberId != null ? memberId.trim() : "";
            }
            requestPaymentUrl();
            continueOrder();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the caller's object in place. The two totals are sent as decimal strings with two
     * places, while each ticket price is sent in cents as stored on the seat item.
     */
    private void buildBookingRequest(JSONObject json) {
        try {
            json.put("total_price", NumberFormatter.formatDecimal(AppState.bookingState.finalPrice, 2));
            json.put("benefit_seats", AppState.bookingState.discountedCount);
            json.put("ge_card_number", AppState.bookingState.cardNumber);
            json.put("movie_id", movie.id);
            json.put("booking_number", "");
            json.put("barcode", AppState.bookingState.barcode);
            json.put("booking_id", "");
            json.put("benefit_discount", NumberFormatter.formatDecimal(AppState.bookingState.discountTotal, 2));
            json.put("booking_date", session.dateText);
            json.put("client_id", "203.0.113.10");
            json.put("session_id", session.sessionId);
            json.put("email", AppState.bookingState.email);
            json.put("vista_transaction_number", "");

            JSONArray tickets = new JSONArray();
            // Adds one ticket object per seat item, each with quantity 1, so three seats give
            // three entries.
            for (int i = 0, n = AppState.bookingState.ticketItems.size(); i < n; i++) {
                SeatItem seat = AppState.bookingState.ticketItems.get(i);
                JSONObject ticket = new JSONObject();
                ticket.put("quantity", 1);
                ticket.put("seat_number", seat.seatNumber);
                ticket.put("type", seat.description);
                ticket.put("price", seat.priceCents);
                ticket.put("seat_row_id", seat.rowId);
                tickets.put(ticket);
            }
            json.put("tickets", tickets);
            Logger.logJson(json);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the user session id to the ticketing service with no progress shown. Neither a success
     * nor an error changes the screen, and the call is not awaited before the payment request goes
     * out.
     */
    private void continueOrder() {
        try {
            JSONObject json = new JSONObject();
            json.put("UserSessionId", AppState.bookingState.userSessionId);
            ApiClient.postWrapped("/RESTTicketing.svc/order/continue", json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Response is ignored
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Errors are ignored
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showCancelDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomAlertDialogStyle);
            builder.setMessage(R.string.cinema_movie_reserve2_cancel_order_confirm);
            builder.setNegativeButton(R.string.q_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel
                }
            });
            builder.setPositiveButton(R.string.q_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancelOrder();
                }
            });
            // Not cancelable, so the user must pick yes or no; only yes cancels the order.
            builder.setCancelable(false);
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On success the user is sent home. On error the spinner hides and the error is shown, while
     * the booking screen and its countdown stay as they are.
     */
    private void cancelOrder() {
        try {
            CoreApplication.logEvent("cumpara_bilet_final_anuleaza");

            final JSONObject json = new JSONObject();
            json.put("OptionalClientClass", "RSP");
            json.put("OptionalClientName", "CLIENT_NAME");
            json.put("OptionalClientId", "203.0.113.10");
            json.put("UserSessionId", AppState.bookingState.userSessionId);

            showProgress();
            ApiClient.postWrapped("/RESTTicketing.svc/order/cancel", json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    showContent();
                    navigateToHome();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showContent();
                    UiUtils.showError(error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openPayment() {
        try {
            // reservationStart is reset to now, so the 5-minute countdown restarts from when payment
            // opens.
            AppState.bookingState.reservationStart = System.currentTimeMillis();
            // CinemaActivity is started without extras here, so this shared screen value is what
            // selects the payment screen, and it must be set before startActivity.
            AppState.screen = BaseActivity.Screen.CINEMA_PAYMENT;

            Intent intent = new Intent(getActivity(), CinemaActivity.class);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openSessionExpired() {
        try {
            // Works the same way as openPayment, but selects the expired-session screen;
            // tickCountdown calls it once time runs out.
            AppState.screen = BaseActivity.Screen.CINEMA_SESSION_EXPIRED;

            Intent intent = new Intent(getActivity(), CinemaActivity.class);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void navigateToHome() {
        try {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainActivity in the task and finishes the
            // activities above it, removing the booking screens from the back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
