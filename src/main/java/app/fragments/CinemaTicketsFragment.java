/*
 * Builds the ticket-type picker for the session held in AppState.currentMovie. On the first screen
 * view it loads ticket types from the cinema API into a TicketList shared through AppState and
 * adds one minus/count/plus row per type. Each quantity change runs recalculateTotals, which
 * updates the on-screen total and the discount fields in AppState.bookingState. The seat button
 * checks that at least one ticket is chosen and posts the order; on acceptance it stamps
 * reservationStart and opens seat selection. Later screen views release an accepted order in the
 * background and resume the countdown, which a Handler ticks once per second and onPause cancels.
 */
package app.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.api.ApiClient;
import app.base.BaseContentFragment;
import app.base.BaseActivity;
import app.booking.BookingState;
import app.booking.Order;
import app.cinema.MovieDetails;
import app.cinema.SeatCount;
import app.cinema.ShowTime;
import app.core.Preferences;
import app.data.TicketList;
import app.core.AppContext;
import app.state.AppState;
import app.util.DateUtils;
import app.util.NumberFormatter;
import app.util.OrderService;
import app.util2.Logger;
import app.util2.UiUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.talbetro.bsc.CinemaActivity;
import ro.talbetro.bsc.R;
import ro.talbetro.bsc.apphelpers.CoreApplication;
import ro.talbetro.bsc.models.Profile;

/**
 * Lets the user pick ticket types and quantities for the session in AppState.currentMovie,
 * submits the order, then opens seat selection in CinemaActivity. A five-minute countdown starts
 * once an order has been accepted.
 */
public class CinemaTicketsFragment extends BaseContentFragment {
    // layout views
    NetworkImageView posterImage;
    TextView titleText, dateText, hourText, screenNameText, reserveInfoText, reserveTicketsTotalText;
    LinearLayout reserveTicketsLayout, reserveBenefitLayout, discountLayout, totalWithDiscountLayout, countdownLayout;
    TextView discountText, totalWithDiscountText, countdownText;
    View rootView;

    // max tickets per order
    final int maxTicketsPerOrder = 6;

    // currently selected session
    MovieDetails selectedMovie;
    /**
     * Show at selectedMovie.selectedIndex in the movie's schedule; its sessionId keys both the
     * ticket-type request and the submitted order.
     */
    ShowTime selectedShow;

    // tickets supplied to adapter
    TicketList ticketList;

    // summary values
    int ticketCount = 0;
    /**
     * Sum of quantity times unit price in currency units (cents divided by 100) before any
     * discount; recalculateTotals resets it to zero on every run.
     */
    float totalPrice = 0;
    /**
     * Copied from bookingState.discountType in populateTicketRows; recalculateTotals has branches
     * for 2, 3 and 4, and discountApplies is false for values below 2.
     */
    int discountMode;
    int maxDiscountedTickets = 0;
    /**
     * reservationMode is true when bookingState.bookingMode is 1; discountApplies and dolbyHall
     * are set in populateTicketRows and read by recalculateTotals.
     */
    boolean discountApplies = false, dolbyHall = false, reservationMode = true;

    // reload tickets
    boolean firstLoad = true;

    /**
     * Read by the delayed runnable in showProgress, so a spinner scheduled before showContent ran
     * stays hidden.
     */
    boolean loading = false;    // state variable - activity is loading or not for spinner
    /**
     * Runs countdownTask on the looper of the thread that constructed the fragment;
     * updateCountdown touches views, so that has to be the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Each run calls updateCountdown, which reposts this same runnable one second later while time
     * remains; stopCountdown removes it by identity, so this one instance must be used for both
     * posting and removing.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            updateCountdown();
        }
    };

    public CinemaTicketsFragment() {

    }

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static CinemaTicketsFragment newInstance(int sectionNumber) {
        CinemaTicketsFragment fragment = new CinemaTicketsFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // progressView comes from BaseContentFragment and must be assigned here before
        // showProgress or showContent touch it.
        rootView = inflater.inflate(R.layout.fragment_cinema_tickets, container, false);
        progressView = rootView.findViewById(R.id.content_progress);

        // inflate texts
        posterImage = rootView.findViewById(R.id.thumb);
        titleText = rootView.findViewById(R.id.title);
        dateText = rootView.findViewById(R.id.date);
        hourText = rootView.findViewById(R.id.hour);
        screenNameText = rootView.findViewById(R.id.screenName);
        reserveInfoText = rootView.findViewById(R.id.reserveInfo);

        // tickets
        reserveTicketsLayout = rootView.findViewById(R.id.reserveTickets);
        reserveTicketsTotalText = rootView.findViewById(R.id.reserveTicketsTotal);

        // benefit
        reserveBenefitLayout = rootView.findViewById(R.id.reserveBenefitLay);
        discountLayout = rootView.findViewById(R.id.reserveTicketsDiscountLay);
        discountText = rootView.findViewById(R.id.reserveTicketsDiscount);
        totalWithDiscountLayout = rootView.findViewById(R.id.reserveTicketsTotalWithDiscountLay);
        totalWithDiscountText = rootView.findViewById(R.id.reserveTicketsTotalWithDiscount);

        // countdown
        countdownLayout = rootView.findViewById(R.id.sessionCountdownLay);
        countdownText = rootView.findViewById(R.id.sessionCountdown);

        // init 'Choose places' button
        Button chooseButton = rootView.findViewById(R.id.reserveChoosePlaces);
        // The only path into ordering: the button leads to checkTicketsAndProceed.
        chooseButton.setOnClickListener(this::onChooseSeatsClicked);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the pending tick so updateCountdown neither writes to views that are hidden nor
        // opens the expired screen from behind a later step; logScreenView restarts it.
        stopCountdown();
    }

    @Override
    public void showContent() {
        loading = false;
        // Clearing loading here stops a spinner queued by showProgress less than 200 ms earlier
        // from appearing.
        progressView.setVisibility(View.GONE);
    }

    @Override
    public void showProgress() {
        loading = true;
        // Showing the spinner waits 200 ms and happens only if loading is still true, so responses
        // faster than that cause no flicker.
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
        Logger.log("updateUI");
        // First view fetches the profile, loads ticket types and builds rows, and zeroes
        // reservationStart so no timer from an earlier booking shows; rows are appended to
        // reserveTicketsLayout, so this branch must run only once or rows would be duplicated.
        if(firstLoad) {
            refreshProfile();
            loadSessionData();
            firstLoad = false;

            // reset timer
            AppState.bookingState.reservationStart = 0;
        }
        else {
            // Later views, for example returning from seat selection, release any order the server
            // accepted; reservationStart is kept, so the countdown resumes from the original start
            // instead of restarting.
            releaseTicketsAsync();
        }

        // start countdown
        startCountdown();
    }

    private void onChooseSeatsClicked(View view) {
        checkTicketsAndProceed();
    }

    private void loadSessionData() {
        try {
            // Requires AppState.currentMovie with a schedule and a valid selectedIndex; otherwise
            // the exception is caught and printed, and the screen gets neither session info nor
            // rows.
            selectedMovie = AppState.currentMovie;
            selectedShow = selectedMovie.schedule.get(selectedMovie.selectedIndex);

            AppState.ticketList = null;
            // A fresh TicketList is published through AppState.ticketList and kept in the field,
            // so the rows, the totals and the order all work on the same quantities.
            AppState.ticketList = ticketList = new TicketList();

            // cinema booking mode
            reservationMode = AppState.bookingState.bookingMode == 1;

            // inflate
            bindSessionInfo();

            // load ticket types
            showProgress();
            // Cinema id and sales channel are fixed; the same channel is also passed in the params
            // map.
            String url = "/RESTData.svc/cinemas/1191/sessions/" + selectedShow.sessionId + "/tickets?salesChannelFilter=RSP";
            HashMap<String, String> params = new HashMap<>();
            params.put("salesChannelFilter", "RSP");
            ApiClient.getWithMap(url, params, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            // UI
                            showContent();

                            // parse tickets list
                            try {
                                // When showError finds an error in the body the list stays empty,
                                // but populateTicketRows still runs so the total label reads zero.
                                if (!UiUtils.showError(response))
                                    ticketList.loadTickets(response);
                                populateTicketRows();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // UI
                            showContent();

                            UiUtils.showError(error);

                            // A network failure also builds rows from the empty list, leaving only
                            // the zero total.
                            populateTicketRows();
                        }
                    });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void bindSessionInfo() {
        try {
            // session data
            if(selectedMovie.thumb.length() > 0) {
                posterImage.setBackground(null);    // remove default background
                posterImage.setImageUrl(selectedMovie.thumb, ApiClient.getInstance(null).getImageLoader());
                posterImage.setVisibility(View.VISIBLE);
            }
            titleText.setText(selectedMovie.title);
            titleText.setVisibility(View.VISIBLE);
            // Date and hour both come from selectedShow.date, each prefixed by its label string.
            dateText.setText(getString(R.string.cinema_movie_reserve1_date) + " " + DateUtils.formatDotDate(selectedShow.date));
            hourText.setText(getString(R.string.cinema_movie_reserve1_hour) + " " + DateUtils.formatHourMinute(selectedShow.date));
            screenNameText.setText(getString(R.string.cinema_movie_reserve1_screen_name) + " " + selectedShow.screenName);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void refreshProfile() {
        try {
            // Creates a profile when none exists and asks it to update; the listener ignores the
            // result, so this screen never waits on it.
            if(AppContext.profile == null)
                AppContext.profile = new Profile();
            AppContext.profile.setListener(new Profile.ProfileListener() {
                @Override
                public void onProfileUpdated(boolean success) {
                }
            });
            AppContext.profile.update();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void populateTicketRows() {
        try {
            // get discount info from booking state
            BookingState bs = AppState.bookingState;
            // Discount settings are read from bookingState when rows are built; recalculateTotals
            // reads maxDiscounted and the two discount values from bookingState again on every
            // change.
            this.discountMode = bs.discountType;
            this.maxDiscountedTickets = bs.maxDiscounted;

            // dolby movie
            dolbyHall = selectedMovie.title.toLowerCase().contains("dolby");

            // discount applies
            discountApplies = maxDiscountedTickets > 0 && ((discountMode == 2 && dolbyHall) || (discountMode > 2));

            // populate ticket rows
            int totalRowCount = ticketList.getTicketCount();
            // One row per ticket type, in TicketList order.
            for (int i = 0; i < totalRowCount; i++) {
                SeatCount ticket = ticketList.getTicket(i);
                if (reservationMode) {
                    int rowDiscount = 0;
                    if (ticket.discounted)
                        rowDiscount = ticket.discountValue * 0;
                    addTicketRow(i, ticket, rowDiscount);
                }
                else {
                    addTicketRow(i, ticket, 0);
                }
            }

            // init total string
            reserveTicketsTotalText.setText(NumberFormatter.formatCurrency(0));

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sums row quantities directly instead of using ticketCount; a sum of zero shows an alert and
     * nothing is sent.
     */
    private void checkTicketsAndProceed() {
        // check ticket number
        int checkRowCount = ticketList.getTicketCount();
        int resErrorMsg = 0;
        int totalTix = 0;
        for (int i = 0; i < checkRowCount; i++) {
            SeatCount ticket = ticketList.getTicket(i);
            if(ticket.quantity == 0)
                continue;
            totalTix += ticket.quantity;
        }

        // tests
        if(totalTix == 0)
            resErrorMsg = R.string.cinema_movie_reserve1_no_tickets_selected_err;

        // error!
        if(resErrorMsg > 0) {
            // resErrorMsg stays 0 unless a check sets a string id, so any positive value stops the
            // flow here.
            UiUtils.showAlertRes(getContext(), R.string.cinema_movie_reserve_err_title, resErrorMsg);
        }
        else {
            // report tix selection event
            if(AppState.bookingState.bookingMode == 1) {
                CoreApplication.logEvent("rezerva_bilet_alege_locuri");
            } else {
                CoreApplication.logEvent("cumpara_bilet_alege_locuri");
            }

            // submit order
            submitOrder();
        }
    }

    private void submitOrder() {
        try {
            // show progress
            showProgress();

            // the order
            ticketList.computeTotals();
            // A new Order is installed before the request so the response is parsed into it rather
            // than into an earlier order.
            AppState.order = new Order();

            // params
            JSONObject submitParams = new JSONObject();
            fillOrderJson(submitParams);

            // make request
            ApiClient.postWrapped("/RESTTicketing.svc/order/tickets", submitParams, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            // hide progress
                            showContent();

                            // read order
                            AppState.order.parseOrder(response);

                            // not enough seats
                            if(AppState.order.notEnoughSeats) {
                                // reserved is the flag releaseTicketsAsync checks; false here
                                // means there is nothing to release on a later view.
                                AppState.bookingState.reserved = false;
                                UiUtils.showAlertRes(getContext(), R.string.cinema_movie_reserve_err_title, R.string.cinema_movie_reserve1_not_enough_seats_err);
                            }
                            else {
                                // Seat selection opens only after acceptance, and opening it
                                // starts the countdown.
                                AppState.bookingState.reserved = true;
                                openSeatSelection();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A network failure leaves bookingState.reserved as it was and does
                            // not open seat selection.
                            showContent();
                            UiUtils.showError(error);
                        }
                    });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills the given object in place; most flags go as the strings "true" or "false", while
     * BookingMode and ReturnSeatDataFormat go as numbers.
     */
    private void fillOrderJson(JSONObject jsonObject) {
        try {
            // root fields
            jsonObject.put("BookingMode", AppState.bookingState.bookingMode);
            // Same cinema id as the ticket-type URL; OptionalClientClass matches the sales channel
            // filter used there.
            jsonObject.put("CinemaId", "1191");
            jsonObject.put("ExcludeAreasWithoutTickets", "false");
            jsonObject.put("IncludeAllSeatPriorities", "true");
            jsonObject.put("IncludeCompanionSeats", "true");
            jsonObject.put("IncludeSeatNumbers", "true");
            jsonObject.put("OptionalClientClass", "RSP");
            jsonObject.put("OptionalClientId", "203.0.113.190");
            jsonObject.put("OptionalClientName", "YOUR_CLIENT_NAME");
            jsonObject.put("ProcessOrderValue","true");
            jsonObject.put("ReturnOrder","true");
            jsonObject.put("ReturnSeatData","true");
            jsonObject.put("ReturnSeatDataFormat", 2);
            jsonObject.put("SessionId",selectedShow.sessionId);
            jsonObject.put("SkipAutoAllocation","true");
            jsonObject.put("UserSelectedSeatingSupported", "true");
            // releaseTicketsAsync later sends the same userSessionId, which ties the release to
            // this order.
            jsonObject.put("UserSessionId", AppState.bookingState.userSessionId);

            // ticket section
            JSONArray ttArray = new JSONArray();
            int ticketRowCount = ticketList.getTicketCount();
            for (int i = 0; i < ticketRowCount; i++) {
                SeatCount ticket = ticketList.getTicket(i);
                // Zero-quantity types are left out, so TicketTypes lists only chosen types; two
                // tickets at 2550 cents become {"PriceInCents":2550,"Qty":2,"TicketTypeCode":...}.
                if(ticket.quantity == 0)
                    continue;
                JSONObject typeJson = new JSONObject();
                typeJson.put("PriceInCents", ticket.priceInCents);
                typeJson.put("Qty", ticket.quantity);
                typeJson.put("TicketTypeCode", ticket.ticketTypeCode);
                ttArray.put(typeJson);
            }

            jsonObject.put("TicketTypes", ttArray);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void stopCountdown() {
        try {
            // Removes every queued run of countdownTask and does nothing when none is queued, so
            // onPause can call it at any time.
            handler.removeCallbacks(countdownTask);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void startCountdown() {
        try {
            // reservationStart stays 0 until an order is accepted, so the timer stays hidden on
            // first display.
            if(AppState.bookingState.reservationStart == 0)
                return;

            countdownLayout.setVisibility(View.VISIBLE);
            // post instead of postDelayed shows the remaining time at once rather than one second
            // later.
            handler.post(countdownTask);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void updateCountdown() {
        try {
            // Five minutes in milliseconds minus elapsed time, in whole seconds: started 90000 ms
            // ago gives (300000 - 90000) / 1000 = 210; with under 1000 ms left the division
            // truncates to 0 and the session counts as expired.
            int timeLeft = (int) ((5 * 60 * 1000 - (System.currentTimeMillis() - AppState.bookingState.reservationStart)) / 1000);
            if (timeLeft > 0) {
                countdownText.setText(DateUtils.formatDuration(timeLeft));

                // infinite
                handler.postDelayed(countdownTask, 1000);
            } else {
                // At zero or below the runnable is not reposted, so the loop ends here and the
                // expired screen opens once per loop.
                openSessionExpired();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stamps reservationStart at acceptance so the five-minute window runs from then, and sets
     * AppState.screen before CinemaActivity is started.
     */
    private void openSeatSelection() {
        try {
            // start counter
            AppState.bookingState.reservationStart = System.currentTimeMillis();

            // activity
            AppState.screen = BaseActivity.Screen.CINEMA_SEATS;
            Intent intent = new Intent(getActivity(), CinemaActivity.class);
            startActivity(intent);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets AppState.screen to the expired screen and starts CinemaActivity; the countdown loop has
     * already stopped reposting.
     */
    private void openSessionExpired() {
        try {
            // activity
            AppState.screen = BaseActivity.Screen.CINEMA_SESSION_EXPIRED;
            Intent intent = new Intent(getActivity(), CinemaActivity.class);
            startActivity(intent);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * ticketCount is the order-wide sum from the last recalculateTotals, so the cap holds across
     * all rows: with 4 adult and 2 child tickets chosen, every plus button does nothing.
     */
    private void incrementTicket(SeatCount ticket, TextView countText, View v) {
        // increment ticket
        if(ticketCount < maxTicketsPerOrder) {
            ticket.quantity++;
            int quantity = ticket.quantity;
            countText.setText(NumberFormatter.formatLong(quantity));
            // Also refreshes ticketCount, which the cap check on the next click depends on.
            recalculateTotals();
        }
    }

    /**
     * Builds one row in code: a separator strip, then a text column with type and price beside
     * minus, count and plus controls.
     */
    private void addTicketRow(final int rowIndex, final SeatCount ticket, final int discountValue) {
        try {
            // create new row and add to layout section
            Context ctx = getContext();
            LinearLayout container;
            LinearLayout row, metaLay, priceButtonsLay;

            container = new LinearLayout(ctx);
            row = new LinearLayout(ctx);
            metaLay = new LinearLayout(ctx);
            priceButtonsLay = new LinearLayout(ctx);
            final TextView ticketNumberText = new TextView(ctx);

            // A 1-pixel-high strip with a light gray background acts as the separator above each
            // row.
            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 1);
            container.setLayoutParams(containerParams);
            container.setOrientation(LinearLayout.HORIZONTAL);
            container.setBackgroundResource(R.color.light_gray);

            int padding = ctx.getResources().getDimensionPixelSize(R.dimen.m4);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            row.setLayoutParams(rowParams);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(0, padding, 0, padding);

            // Zero width with weight 100 lets the text column take all width the buttons leave,
            // pushing the buttons to the right edge.
            LinearLayout.LayoutParams metaLayParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            metaLayParams.weight = 100;
            metaLay.setLayoutParams(metaLayParams);
            metaLay.setOrientation(LinearLayout.VERTICAL);
            metaLay.setPadding(0, 0, padding, 0);

            LinearLayout.LayoutParams priceLayParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            priceButtonsLay.setLayoutParams(priceLayParams);
            priceButtonsLay.setOrientation(LinearLayout.HORIZONTAL);
            priceButtonsLay.setPadding(0, 0, 0, 0);

            // title - type
            float fontSize = ctx.getResources().getDimension(R.dimen.small_font_size);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView ticketTypeText = new TextView(ctx);
            ticketTypeText.setMaxLines(2);
            ticketTypeText.setLayoutParams(titleParams);

            // use RO strings for usual ticket types
            if(Preferences.getLanguage().contains("ro")) {
                // For a language containing "ro" three fixed English words in the description are
                // replaced; other descriptions pass through unchanged.
                ticketTypeText.setText(ticket.description.replace("Child", "Copil").replace("Regular", "Adult").replace("Wheelchair", "Scaun cu rotile"));
            } else {
                ticketTypeText.setText(ticket.description);
            }

            // font size in pixels
            ticketTypeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

            metaLay.addView(ticketTypeText);

            // price
            int smallGap = ctx.getResources().getDimensionPixelSize(R.dimen.m7);
            // Unit price is cents plus discountValue divided by 100: 2550 cents with discountValue
            // 0 shows as 25.5.
            double price = (ticket.priceInCents + discountValue) / 100.0f;
            LinearLayout.LayoutParams moneyTextParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            moneyTextParams.setMargins(0, smallGap, 0, 0);
            TextView moneyText = new TextView(ctx);
            moneyText.setLines(1);
            moneyText.setLayoutParams(moneyTextParams);
            moneyText.setText(NumberFormatter.formatCurrency(price));
            moneyText.setTextColor(ContextCompat.getColor(ctx, R.color.light_gray));
            metaLay.addView(moneyText);

            // 'minus' button
            LinearLayout.LayoutParams minusParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            minusParams.gravity = Gravity.CENTER_VERTICAL;
            ImageButton minusButton = new ImageButton(ctx);
            minusButton.setImageResource(R.drawable.quantity_minus);
            minusButton.setLayoutParams(minusParams);
            minusButton.setAdjustViewBounds(true);
            minusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Quantity stops at zero; unlike plus, minus needs no order-wide check.
                    if(ticket.quantity > 0) {
                        ticket.quantity--;
                        ticketNumberText.setText(NumberFormatter.formatLong(ticket.quantity));
                        recalculateTotals();
                    }
                }
            });
            priceButtonsLay.addView(minusButton);

            // label
            float countFontSize = ctx.getResources().getDimension(R.dimen.small_font_size);
            LinearLayout.LayoutParams ticketCountTextParams = new LinearLayout.LayoutParams(
                    (int) (countFontSize * 1.5), ViewGroup.LayoutParams.WRAP_CONTENT);
            ticketCountTextParams.gravity = Gravity.CENTER_VERTICAL;
            ticketNumberText.setLines(1);
            ticketNumberText.setLayoutParams(ticketCountTextParams);
            ticketNumberText.setText(NumberFormatter.formatLong(ticket.quantity));

            // font size in pixels
            ticketNumberText.setTextSize(TypedValue.COMPLEX_UNIT_PX, countFontSize);

            ticketNumberText.setGravity(Gravity.CENTER);
            priceButtonsLay.addView(ticketNumberText);

            // 'plus' button
            LinearLayout.LayoutParams plusParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            plusParams.gravity = Gravity.CENTER_VERTICAL;
            ImageButton plusButton = new ImageButton(ctx);
            plusButton.setImageResource(R.drawable.quantity_plus);
            plusButton.setLayoutParams(plusParams);
            plusButton.setAdjustViewBounds(true);
            // Plus delegates to incrementTicket, which enforces the per-order cap.
            plusButton.setOnClickListener(view -> incrementTicket(ticket, ticketNumberText, view));
            priceButtonsLay.addView(plusButton);

            // to main section
            row.addView(metaLay);
            row.addView(priceButtonsLay);

            // create separator
            reserveTicketsLayout.addView(container);

            // create row
            reserveTicketsLayout.addView(row);


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Recomputes count, total and discount from all row quantities on every change. It writes
     * discountTotal, discountedCount, finalPrice and discountCents into bookingState for later
     * screens.
     */
    private void recalculateTotals() {
        try {
            BookingState bs = AppState.bookingState;
            // discountUsed is rebuilt from scratch on each run, like ticketCount and totalPrice.
            bs.discountUsed = 0;

            ticketCount = 0;
            totalPrice = 0;
            double regularDiscountValue = bs.regularDiscountValue;
            double premiumDiscountValue = bs.premiumDiscountValue;
            int maxDiscounted = bs.maxDiscounted;

            int regularDiscounted = 0, premiumDiscounted = 0;
            int rowCount = ticketList.getTicketCount();
            for (int i = 0; i < rowCount; i++) {
                SeatCount ticket = ticketList.getTicket(i);
                // Rows with no tickets add nothing to count, total or discount tallies.
                if(ticket.quantity < 1)
                    continue;

                // This running sum becomes the ticketCount that incrementTicket checks against the
                // cap.
                ticketCount += ticket.quantity;

                // discount
                int discountedPrice = 0;
                if (reservationMode) {
                    // discounted
                    if (ticket.discounted)
                        discountedPrice = ticket.discountValue * 0;
                    AppState.bookingState.discountUsed += discountedPrice;
                }

                // compute total price for tables
                totalPrice += ticket.quantity * ((ticket.priceInCents + discountedPrice) / 100.0f);

                // count discountable tickets
                if (discountApplies) {
                    Logger.log(ticket.discounted + " " + ticket.quantity + " " + ticket.discountValue + " " + ticket.description);
                    // A discounted row counts quantity times discountValue, e.g. quantity 2 with
                    // discountValue 3 counts 6; any other row counts its quantity.
                    int tixCompute = ticket.discounted ? ticket.quantity * ticket.discountValue : ticket.quantity;
                    // A type is premium when its description contains "premium" in any letter
                    // case; all others fall into the regular tally.
                    if (ticket.description.toLowerCase().contains("premium")) {
                        premiumDiscounted += tixCompute;
                    } else {
                        regularDiscounted += tixCompute;
                    }
                }
            }

            // refresh total price
            reserveTicketsTotalText.setText(NumberFormatter.formatCurrency(totalPrice));

            // compute discount
            double finalPrice = 0, discountTotal = 0;
            int finalCount = 0;

            if(discountApplies) {
                int tix = premiumDiscounted + regularDiscounted;
                // Mode 2 discounts all counted tickets at the regular value, capped by
                // maxDiscounted: cap 2 with 5 counted gives 2 times regularDiscountValue.
                if(discountMode == 2) {
                    // dolby tix
                    if( tix > 0 ) {
                        finalCount = Math.min(maxDiscounted, premiumDiscounted + regularDiscounted);
                        discountTotal = finalCount * regularDiscountValue;
                    }
                }
                else if(discountMode == 3) {
                    // dolby tix
                    if(dolbyHall) {
                        // Mode 3 in a Dolby hall works like mode 2.
                        if(tix > 0) {
                            finalCount = Math.min(maxDiscounted, premiumDiscounted + regularDiscounted);
                            discountTotal = finalCount * regularDiscountValue;
                        }
                    }
                    else {
                        // Outside a Dolby hall only premium tickets count, at the premium value:
                        // cap 2 with 3 premium gives 2 times premiumDiscountValue.
                        if( premiumDiscounted > 0 ) {
                            finalCount = Math.min(maxDiscounted, premiumDiscounted);
                            discountTotal = finalCount * premiumDiscountValue;
                        }
                    }
                }
                else if(discountMode == 4) {
                    // dolby tix
                    if(dolbyHall) {
                        // dolby premium
                        if (premiumDiscounted > 0)
                            discountTotal += Math.min(maxDiscounted, premiumDiscounted) * premiumDiscountValue;
                        // dolby regular
                        finalCount = Math.min(maxDiscounted, premiumDiscounted + regularDiscounted);
                        // Mode 4 in a Dolby hall adds both parts: cap 2, 1 premium and 3 regular
                        // gives 1 times premiumDiscountValue plus min(2, 4) = 2 times
                        // regularDiscountValue, with finalCount 2.
                        discountTotal += finalCount * regularDiscountValue;
                    }
                    else {
                        // Mode 4 outside a Dolby hall works like mode 3 there.
                        if( premiumDiscounted > 0 ) {
                            finalCount = Math.min(maxDiscounted, premiumDiscounted);
                            discountTotal = finalCount * premiumDiscountValue;
                        }
                    }
                }
                // Discount is subtracted from the undiscounted total for display and for
                // bookingState.
                finalPrice = totalPrice - discountTotal;

                // show rows
                discountText.setText(NumberFormatter.formatCurrency(discountTotal));
                totalWithDiscountText.setText(NumberFormatter.formatCurrency(finalPrice));

                // discount state field
                AppState.bookingState.discountTotal = discountTotal;
                AppState.bookingState.discountedCount = finalCount;
                AppState.bookingState.finalPrice = finalPrice;
            }
            else {
                // discount state field
                AppState.bookingState.discountTotal = 0;
                AppState.bookingState.discountedCount = 0;
                // Without a discount, count and total are zeroed and finalPrice equals the plain
                // total, so later screens read consistent values.
                AppState.bookingState.finalPrice = totalPrice;
            }
            // Rounded to whole cents so float error such as 12.4999 still becomes 1250.
            AppState.bookingState.discountCents = (int) Math.round(AppState.bookingState.discountTotal * 100);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void releaseTicketsAsync() {
        // Nothing is sent unless an accepted order exists.
        if(AppState.bookingState  == null || !AppState.bookingState.reserved)
            return;

        try {
            final JSONObject submitParams = new JSONObject();
            submitParams.put("OptionalClientClass", "RSP");
            submitParams.put("OptionalClientId", "203.0.113.190");
            submitParams.put("OptionalClientName", "YOUR_CLIENT_NAME");
            submitParams.put("ReturnOrder","true");
            // An empty TicketRemovals with the order's userSessionId is the release request.
            submitParams.put("TicketRemovals","");
            submitParams.put("UserSessionId", AppState.bookingState.userSessionId);
            final String orderJson = submitParams.toString();
            // make request
            new AsyncTask<String, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(String... params) {
                    OrderService.post("/RESTTicketing.svc/order/tickets", orderJson);
                    return null;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    // do nothing
                }
            }.execute();


        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
