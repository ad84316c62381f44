/*
 * Runs the in-app card payment for a cinema booking, then records the booking. On the first screen
 * view the showtime is read from AppState.currentMovie and a WebView loads
 * bookingState.paymentUrl. When a finished page's URL contains the payment return path, the
 * fragment posts order/payment, stores the returned booking number, ids and barcode into
 * AppState.bookingState, then posts book_movie2 built from those values. It opens the final screen
 * if that reply has a data object. Alongside, a one-second countdown from
 * bookingState.reservationStart switches to the session-expired screen after five minutes.
 */
package app.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.api.ApiClient;
import app.base.BaseContentFragment;
import app.base.BaseActivity;
import app.booking.SeatItem;
import app.cinema.MovieDetails;
import app.cinema.ShowTime;
import app.state.AppState;
import org.apache.commons.lang3.StringUtils;
import app.util.DateUtils;
import app.util.Logger;
import app.util.NumberFormatter;
import app.util2.UiUtils;

import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.talbetro.bsc.CinemaActivity;
import ro.talbetro.bsc.R;
import ro.talbetro.bsc.apphelpers.CoreApplication;

/**
 * Relies on the inherited progressView, assigned in onCreateView, which showProgress and
 * showContent toggle; each method catches and prints its own exceptions.
 */
public class CinemaPaymentFragment extends BaseContentFragment {
    View rootView;
    WebView paymentWebView;
    TextView sessionCountdownView;
    MovieDetails movie;
    ShowTime session;
    /**
     * Lets logScreenView load the order only once per instance, while the countdown restarts on
     * every screen view.
     */
    boolean firstUpdate = true;
    /**
     * Set by showProgress and cleared by showContent; the delayed runnable in showProgress reads
     * it to decide whether the progress view still needs showing.
     */
    boolean loading = false;
    /**
     * Set once the return page is seen and never cleared, so one fragment instance schedules the
     * payment request at most once.
     */
    boolean paymentReturned = false;

    private final Handler handler = new Handler();
    /**
     * Held in a field so removeCallbacks in stopCountdown matches the same Runnable instance that
     * post and postDelayed queued; a fresh lambda each time would not be removed.
     */
    private final Runnable countdownTick = this::updateCountdown;

    private void openFinalScreen() {
        try {
            // The target screen is passed through AppState.screen, not the Intent, which carries
            // no extras.
            AppState.screen = BaseActivity.Screen.CINEMA_FINAL;
            Intent intent = new Intent(getActivity(), CinemaActivity.class);
            startActivity(intent);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void openSessionExpiredScreen() {
        try {
            // Same hand-off as openFinalScreen, with the expired screen as target.
            AppState.screen = BaseActivity.Screen.CINEMA_SESSION_EXPIRED;
            Intent intent = new Intent(getActivity(), CinemaActivity.class);
            startActivity(intent);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void storeBookingResult(JSONObject response) {
        try {
            // A missing Result reads as 0 and counts as success; only values above 0 show the save
            // error and stop the chain, so nothing is stored and book_movie2 is not sent.
            int result = response.optInt("Result", 0);
            if(result > 0) {
                UiUtils.showAlertRes(getContext(), R.string.cinema_movie_reserve_err_title, R.string.cinema_movie_reserve2_generic_save_err);
                return;
            }
            // Each missing field is stored as an empty string rather than null.
            AppState.bookingState.bookingNumber = response.optString("VistaBookingNumber", "");
            AppState.bookingState.bookingId = response.optString("VistaBookingId", "");
            AppState.bookingState.transNumber = response.optString("VistaTransNumber", "");
            String printStream = response.optString("PrintStream", "").trim();
            // The print stream is trimmed before the barcode is cut out of it.
            AppState.bookingState.barcode = extractBarcode(printStream);
            // Must run after the fields above are stored, because fillBookingParams reads
            // bookingNumber, bookingId, transNumber and barcode from AppState.bookingState.
            submitBooking();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void handleBookingResponse(JSONObject response) {
        try {
            Logger.logJson(response);
            JSONObject data = response.optJSONObject("data");
            // Only the presence of a data object is checked; its contents are not read before
            // moving to the final screen.
            if(data == null) {
                UiUtils.showAlertRes(getContext(), R.string.cinema_movie_reserve_err_title, R.string.cinema_movie_reserve2_generic_save_err);
                return;
            }
            openFinalScreen();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onPaymentSuccess(JSONObject response) {
        Logger.logJson(response);
        // The progress view is hidden before the result is handled, so it is gone even when
        // storeBookingResult then shows an alert; submitBooking shows it again for the second
        // request.
        showContent();
        storeBookingResult(response);
    }

    private void onPaymentError(VolleyError ex) {
        showContent();
        UiUtils.showError(ex);
    }

    private void onBookingSuccess(JSONObject response) {
        showContent();
        handleBookingResponse(response);
    }
    private void onBookingError(VolleyError ex) {
        showContent();
        UiUtils.showError(ex);
    }

    /**
     * Reads the selected showtime from AppState.currentMovie. An out-of-range selectedIndex or a missing
     * movie is only printed, and the payment page is then never loaded.
     */
    private void loadOrder() {
        try {
            movie = AppState.currentMovie;
            session = movie.schedule.get(movie.selectedIndex);
            // The web view is set up only after movie and session are assigned; fillBookingParams
            // later reads both.
            setupWebView();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    public static CinemaPaymentFragment newInstance(int sectionNumber) {
        CinemaPaymentFragment fragment = new CinemaPaymentFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    private void stopCountdown() {
        try {
            // Called from onPause, so no ticks run while the screen is not in front; logScreenView
            // starts the countdown again.
            handler.removeCallbacks(countdownTick);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setupWebView() {
        try {
            showProgress();
            paymentWebView.getSettings().setJavaScriptEnabled(true);
            paymentWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    showContent();
                    checkPaymentReturn(url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // Shown again on each navigation; onPageFinished hides it.
                    showProgress();
                }
            });
            paymentWebView.loadUrl(AppState.bookingState.paymentUrl);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A reservationStart of 0 means no session clock has started, so no countdown is shown.
     */
    private void startCountdown() {
        try {
            if(AppState.bookingState.reservationStart == 0) {
                return;
            }
            // post runs the first tick at once; updateCountdown then reschedules itself every 1000
            // ms until time runs out.
            handler.post(countdownTick);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void submitBooking() {
        try {
            JSONObject params = new JSONObject();
            fillBookingParams(params);
            showProgress();
            // The reply goes to onBookingSuccess or onBookingError, both of which hide the
            // progress view first.
            ApiClient.postJson("book_movie2", params, response -> onBookingSuccess(response), ex ->  onBookingError(ex));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void updateCountdown() {
        try {
            // The booking session expires five minutes after it was started.
            long timeLeft = 5 * 60 * 1000 - (System.currentTimeMillis() - AppState.bookingState.reservationStart);
            // Example: a session started 90,000 ms ago gives timeLeft 210,000 and secondsLeft 210.
            // Integer division truncates, so with 500 ms left secondsLeft is 0 and the expired
            // screen opens; a negative timeLeft down to -999 also truncates to 0.
            int secondsLeft = (int) (timeLeft / 1000);
            if(secondsLeft > 0) {
                sessionCountdownView.setText(DateUtils.formatDuration(secondsLeft));
                // Reposts itself only while time remains; the else branch ends the chain, so no
                // further ticks are queued after openSessionExpiredScreen.
                handler.postDelayed(countdownTick, 1000);
            } else {
                openSessionExpiredScreen();
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * The flags are sent as the strings "true"/"false", not as JSON booleans. BookingMode and
     * CardBalance are numbers. Billing and payment values are both the full totalValueCents.
     */
    private void fillPaymentParams(JSONObject params) {
        try {
            JSONObject paymentInfo = new JSONObject();
            paymentInfo.put("PaymentSystemId", "-");
            paymentInfo.put("UseAsBookingRef", "false");
            paymentInfo.put("PaymentTenderCategory", "");
            // Both amounts are the same integer; a totalValueCents of 4500 is sent as 4500 in
            // each.
            paymentInfo.put("BillingValueCents", AppState.bookingState.totalValueCents);
            paymentInfo.put("PaymentValueCents", AppState.bookingState.totalValueCents);
            paymentInfo.put("BillFullOutstandingAmount", "true");
            paymentInfo.put("SaveCardToWallet", "false");
            paymentInfo.put("CardType", "VISA");
            paymentInfo.put("CardBalance", 0);

            params.put("OptionalClientClass", "RSP");
            params.put("OptionalClientName", "demoClient");
            params.put("OptionalClientId", "203.0.113.10");
            // For a null or empty memberId the key is left out entirely rather than sent empty.
            if(StringUtils.isNotEmpty(AppState.bookingState.memberId)) {
                params.put("OptionalMemberId", AppState.bookingState.memberId);
            }
            params.put("UserSessionId", AppState.bookingState.userSessionId);
            params.put("PerformPayment", "false");
            params.put("PaymentInfo", paymentInfo);
            params.put("CustomerName", AppState.bookingState.customerName);
            params.put("CustomerEmail", AppState.bookingState.email);
            params.put("ReturnPrintStream", "true");
            params.put("GeneratePrintStream", "true");
            params.put("BookingMode", 0);
            params.put("UseAlternateLanguage", "true");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void fillBookingParams(JSONObject params) {
        try {
            // Reads movie and session, which loadOrder assigns, and the booking fields that
            // storeBookingResult has just written.
            double total = AppState.bookingState.finalPrice;
            params.put("id", AppState.bookingState.id);
            // Both total_price and benefit_discount go through NumberFormatter.formatDecimal with
            // 2 as the second argument.
            params.put("total_price", NumberFormatter.formatDecimal(total, 2));
            params.put("benefit_seats", AppState.bookingState.discountedCount);
            params.put("ge_card_number", AppState.bookingState.cardNumber);
            params.put("movie_id", movie.id);
            params.put("booking_number", AppState.bookingState.bookingNumber);
            params.put("barcode", AppState.bookingState.barcode);
            params.put("booking_id", AppState.bookingState.bookingId);
            params.put("benefit_discount", NumberFormatter.formatDecimal(AppState.bookingState.discountTotal, 2));
            params.put("booking_date", session.dateText);
            params.put("client_id", "203.0.113.10");
            params.put("session_id", session.sessionId);
            params.put("email", AppState.bookingState.email);
            params.put("vista_transaction_number", AppState.bookingState.transNumber);

            JSONArray arr = new JSONArray();
            int count = AppState.bookingState.ticketItems.size();
            // One ticket entry per SeatItem, each with quantity 1, so three seats give three
            // entries rather than one entry with quantity 3; an empty ticketItems list sends an
            // empty tickets array.
            for(int i = 0; i < count; i++) {
                SeatItem seat = AppState.bookingState.ticketItems.get(i);

                JSONObject ticket = new JSONObject();
                ticket.put("quantity", 1);
                ticket.put("seat_number", seat.seatNumber);
                ticket.put("type", seat.description);
                // Price stays in the seat's cents unit, unlike total_price, which comes from
                // finalPrice.
                ticket.put("price", seat.priceCents);
                ticket.put("seat_row_id", seat.rowId);
                arr.put(ticket);
            }
            params.put("tickets", arr);
            Logger.logJson(params);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The payment is finished only when the web view reaches the return page, and only the first
     * time it does. The match is a case-insensitive substring test, so a query string after the
     * path still matches.
     */
    private void checkPaymentReturn(String url) {
        if(url == null || paymentReturned) {
            return;
        }
        String urlRet = ApiClient.getBaseUrl() + "payment/response";
        // The URL is trimmed and both sides are lowercased before the contains test, and the
        // expected path is rebuilt from ApiClient.getBaseUrl() on each call.
        if(!url.trim().toLowerCase().contains(urlRet.toLowerCase())) {
            return;
        }
        // Set before the delay, so any later page finish returns early and finishPayment is
        // scheduled only once.
        paymentReturned = true;
        // finishPayment runs 200 ms after the return page finishes, on a Handler tied to the
        // calling thread.
        new Handler().postDelayed(()-> finishPayment(), 200);

    }

    private void finishPayment() {
        try {
            CoreApplication.logEvent("cumpara_bilet_plata_finalizata");
            JSONObject params = new JSONObject();
            fillPaymentParams(params);
            Logger.logJson(params);
            showProgress();
            // The reply goes to onPaymentSuccess, which starts the booking step, or to
            // onPaymentError.
            ApiClient.postWrapped("/RESTTicketing.svc/order/payment", params, response -> onPaymentSuccess(response), ex -> onPaymentError(ex));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Returns the text between "~bcdBooking=" and the following "~", or "" if absent.
    private String extractBarcode(String printStream) {
        // The barcode is the text between the marker and the next "~", so a missing closing
        // "~" also yields "".
        if(printStream.isEmpty()) {
            return "";
        }
        String key = "~bcdBooking=";
        // Example: for "A~bcdBooking=12345~B" the marker starts at 1 and its 12 characters end at
        // 13. The next "~" is at 18, so substring(13, 18) gives "12345".
        int startIdx = printStream.indexOf(key);
        int endIdx = -1;
        if(startIdx >= 0) {
            endIdx = printStream.indexOf("~", startIdx + key.length());
        }
        // endIdx is either -1 or at least startIdx plus the marker length, so the test against 0
        // catches only the not-found case; a marker followed directly by "~" returns "".
        if(startIdx < 0 || endIdx <= 0) {
            return "";
        }
        return printStream.substring(startIdx + key.length(), endIdx);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_cinema_payment, container, false);
        // Must be found here before showProgress or showContent runs, since both use progressView
        // directly.
        progressView = rootView.findViewById(R.id.content_progress);
        paymentWebView = rootView.findViewById(R.id.paymentWebView);
        sessionCountdownView = rootView.findViewById(R.id.sessionCountdown);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        stopCountdown();
    }

    @Override
    public void showContent() {
        loading = false;
        progressView.setVisibility(View.GONE);
    }

    @Override
    public void showProgress() {
        loading = true;
        // The progress view becomes visible only if loading is still true after 200 ms, so a
        // request or page that completes sooner never shows it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(loading) {
                    progressView.setVisibility(View.VISIBLE);
                }
            }
        }, 200);
    }

    @Override
    public void logScreenView() {
        super.logScreenView();
        app.util2.Logger.log("updateUI");
        // The first screen view loads the order; every screen view, the first included, restarts
        // the countdown that onPause stopped.
        if(firstUpdate) {
            loadOrder();
            firstUpdate = false;
        }
        startCountdown();
    }
}
