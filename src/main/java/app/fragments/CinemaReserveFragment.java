/*
 * Shows a cinema reservation summary from the shared AppState.bookingState, takes the customer's
 * email and drives the order through three chained server calls. A one-second countdown sends the
 * user to an expired screen after five minutes. A valid email starts the order payment request;
 * its success stores the returned booking numbers and barcode. The booking data is then posted to
 * book_movie2 to get an id, and posted again with that id and the status to_be_paid; only a
 * response with a data object opens the final cinema screen. Each step starts only from the
 * previous step's success handler, so a failure at any step shows an alert or error and the chain
 * stops there. Cancelling, after a yes in a confirm dialog, posts an order cancel and returns to
 * the main screen.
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

import app.base.BaseContentFragment;
import app.base.BaseActivity.Screen;

import app.api.ApiClient;
import app.cinema.MovieDetails;
import app.cinema.ShowTime;
import app.util.DateUtils;
import app.util.JoinUtils;
import app.util.NumberFormatter;
import app.util.Logger;
import app.util2.UiUtils;

import app.core.AppContext;
import app.state.AppState;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;

import app.booking.BookingState;
import app.booking.SeatItem;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.talbetro.bsc.CinemaActivity;
import ro.talbetro.bsc.MainActivity;
import ro.talbetro.bsc.R;
import ro.talbetro.bsc.apphelpers.CoreApplication;

/**
 * Holds no booking data of its own beyond the movie and session read from AppState; every price,
 * seat, id and email shown or sent comes from AppState.bookingState, so earlier screens must have
 * filled it.
 */
public class CinemaReserveFragment extends BaseContentFragment
{
    
	View rootView;
    /**
     * Set in loadBookingState from AppState.currentMovie and its schedule entry at selectedIndex;
     * the request builders read movie.id, session.dateText and session.sessionId, so they need
     * that load to have succeeded.
     */
    MovieDetails movie;
    ShowTime session;
    /**
     * True from showProgress until showContent; the delayed progress task reads it to decide
     * whether the spinner is still needed.
     */
    boolean loading;
    TextView titleView, dateView, hourView, screenNameView, seatsView;
    LinearLayout totalPriceLayout;
    TextView totalPriceView;
    LinearLayout discountLayout;
    TextView discountView;
    LinearLayout totalPriceWithDiscountLayout;
    TextView totalPriceWithDiscountView;
    EditText emailInput;
    TextView sessionCountdownView;
    /**
     * Trimmed text of the email field, set again on each pay attempt.
     */
    String email;
    /**
     * Lets logScreenView load and display the booking only on its first run, so later runs just
     * restart the countdown and keep what the user typed.
     */
    boolean initPending = true;
    
    public CinemaReserveFragment() {
		super();
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Views are looked up once here; progressView is the inherited field that showProgress and
		// showContent toggle.
		rootView = inflater.inflate(R.layout.fragment_cinema_reserve, container, false);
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
		emailInput = rootView.findViewById(R.id.email);
		sessionCountdownView = rootView.findViewById(R.id.sessionCountdown);
		
		// listeners
		Button button = rootView.findViewById(R.id.reserveFinishOrder);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				validateAndPay();
			}
		});
		button = rootView.findViewById(R.id.reserveCancelOrder);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				showCancelDialog();
			}
		});
		
		return rootView;
	}
    
    /**
     * Rejects an empty or malformed email with an alert and sends nothing; otherwise stores the
     * email as both customer name and email, which putPaymentData reads, and starts the chain with
     * the payment request.
     */
    private void validateAndPay()
    {
		// email
		email = emailInput.getText().toString().trim();
		// Zero means no error; any positive string resource id is shown as the alert message.
		int errorMessageResId = 0;
		if (email.length() == 0 || !UiUtils.isValidEmail(email))
			errorMessageResId = R.string.error_email_format;
		if (errorMessageResId > 0) 
		{
			UiUtils.showAlertRes(getActivity(), R.string.cinema_movie_reserve_err_title, errorMessageResId);
			return;
		}
		
		// booking call
		CoreApplication.logEvent("rezerva_bilet_final");
		AppState.bookingState.customerName = email;
		AppState.bookingState.email = email;
		submitPayment();
    }
    
    @Override
    public void onPause()
    {
    	// Removing the pending task keeps it from opening the expired screen from behind a later
    	// screen; logScreenView restarts it.
    	super.onPause();
    	stopCountdown();
    }
    
    @Override
    public void showContent()
	{
    	// Clearing the flag first means a progress task still waiting out its 200 ms will not show
    	// the spinner after the content is back.
    	loading = false;
		progressView.setVisibility(View.GONE);
	}
	
	@Override
    public void showProgress()
    {
    	loading = true;
    	// Delays the spinner by 200 ms, so a request that finishes sooner never shows it; each
    	// call posts its own task, and each task checks the flag only when it runs.
    	Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable(){ 
            @Override
            public void run() 
            {
            	if (loading)
            		progressView.setVisibility(View.VISIBLE);
            }
        }, 200L);
    }

    /**
     * All amounts are held in cents and shown divided by 100, e.g. totalValueCents 3000 plus
     * serviceFee 150 shows 31.50, and a discount of 500 shows 26.50 as the discounted total.
     */
    private void populateSummary()
	{
		// A failure at any step, such as a null movie or session, is only printed and leaves the
		// later views unfilled.
		try 
		{
			// flags
			boolean hasDiscount = AppState.bookingState.discountCents > 0;
			// Pre-discount total: seat value plus service fee, converted from cents to currency
			// units.
			double totalPriceValue = (AppState.bookingState.totalValueCents + AppState.bookingState.serviceFee) / 100.0;
			
			titleView.setText(movie.title);
			dateView.setText(DateUtils.formatDotDate(session.date));
			hourView.setText(DateUtils.formatHourMinute(session.date));
			screenNameView.setText(session.screenName);
			seatsView.setText(JoinUtils.join(AppState.bookingState.seatLabels, ", "));
			totalPriceView.setText(NumberFormatter.formatCurrency(totalPriceValue));
			
			// The discount and discounted total rows are made visible only when discountCents is
			// positive; this method does not hide them otherwise.
			if (hasDiscount)
			{
				int discountCents = AppState.bookingState.discountCents;
				double totalPriceWithDiscount = (AppState.bookingState.totalValueCents + AppState.bookingState.serviceFee - discountCents) / 100.0;
				
				discountLayout.setVisibility(View.VISIBLE);
				discountView.setText(NumberFormatter.formatCurrency(discountCents / 100.0));
				
				totalPriceWithDiscountLayout.setVisibility(View.VISIBLE);
				totalPriceWithDiscountView.setText(NumberFormatter.formatCurrency(totalPriceWithDiscount));
			}
			
			// Prefills the email field from AppContext.profile when it has an email, else clears
			// it; because this runs only once, a typed email is not overwritten when the screen is
			// shown again.
			String email = "";
			if (AppContext.profile != null && AppContext.profile.email != null)
				email = AppContext.profile.email;
			emailInput.setText(email);
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
    
	private void loadBookingState()
	{
    	try
		{
			// A missing movie or an out-of-range selectedIndex throws here and is printed, so the
			// summary stays empty and movie or session may stay null for the request builders.
			movie = AppState.currentMovie;
			session = movie.schedule.get(movie.selectedIndex);
			populateSummary();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** Returns a new instance of this fragment for the given section number. */
	public static CinemaReserveFragment newInstance(int sectionNumber) 
	{
		// The section number is only stored in the arguments bundle; nothing in this class reads
		// it back.
		CinemaReserveFragment fragment = new CinemaReserveFragment();
		Bundle args = new Bundle();
		args.putInt("section_number", sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}
	
	
	// ---------------------------------- SESSION COUNTDOWN ---------------------------------- 
	
	private static final long sessionExpDuration = 300000L; // 5 min
	/**
	 * Shared by start, stop and the tick itself, so one removeCallbacks cancels both the first
	 * post and any rescheduled tick.
	 */
	private Handler handler = new Handler();
    private Runnable countdownTask = new Runnable(){
       public void run(){
    	   updateCountdown();
       }
    };
	
	/**
	 * A reservationStart of zero means there is no reservation time to count from, so no countdown runs.
	 */
	private void startCountdown()
	{
		try 
		{
			if (AppState.bookingState.reservationStart == 0L)
				return;
			// Each post starts its own chain of self-rescheduling ticks, so starts must alternate
			// with stopCountdown, as logScreenView and onPause do.
			handler.post(countdownTask);
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	
	private void stopCountdown()
	{
		try 
		{
			handler.removeCallbacks(countdownTask);
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	
	private void updateCountdown()
	{
		try 
		{
			// Elapsed time since the reservation began; e.g. 60,000 ms elapsed gives (300,000 -
			// 60,000) / 1000 = 240 seconds left.
			long sessDuration = System.currentTimeMillis() - AppState.bookingState.reservationStart;
			// Integer division drops the partial second, so with 999 ms left timeLeft is 0 and the
			// expired screen opens.
			int timeLeft = (int) ((sessionExpDuration - sessDuration) / 1000);
			if (timeLeft > 0) 
			{
				sessionCountdownView.setText(DateUtils.formatDuration(timeLeft));
				// Each tick schedules the next one a second later, so the chain ends only at
				// expiry or through stopCountdown.
				handler.postDelayed(countdownTask, 1000);
			} 
			else 
			{
				// No further tick is posted on this branch, so one chain opens the expired screen
				// once.
				openCinemaSessionExpired();
			}
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	
	
	// ---------------------------------- API ---------------------------------- 
	
	/*
	 * Posts the booking data to "book_movie2"; the response carries data.booking_id.
	 */
	private void submitBooking()
	{
		try 
		{
			JSONObject jobj = new JSONObject();
			putBookingData(jobj);

			// The spinner is requested before the call; both the success and error handlers clear
			// it through showContent.
			showProgress();
			ApiClient.postJson("book_movie2", jobj, new Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject respObj) {
					// Continues the chain: a non-zero data.booking_id in the response leads to the
					// final booking request.
					onBookingSuccess(respObj);
				}
			}, new ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					onBookingError(error);
				}
			});
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void onBookingSuccess(JSONObject respObj) 
	{
		showContent();
		handleBookingIdResponse(respObj);
	}
	
	private void onBookingError(VolleyError error) 
	{
		showContent();
		UiUtils.showError(error);
	}
	
	private void putBookingData(JSONObject jobj)
	{
		try 
		{
			// Money goes out as text with two decimals from finalPrice and discountTotal, not from
			// the cent values the summary shows.
			jobj.put("total_price", NumberFormatter.formatDecimal(AppState.bookingState.finalPrice, 2));
			jobj.put("benefit_seats", AppState.bookingState.discountedCount);
			jobj.put("ge_card_number", "");
			jobj.put("movie_id", movie.id);
			// Fields known only later go empty here; putFinalBookingData sends them filled from
			// the payment response.
			jobj.put("booking_number", "");
			// Filled by handlePaymentResponse, which always runs before this request.
			jobj.put("barcode", AppState.bookingState.barcode);
			jobj.put("booking_id", "");
			jobj.put("benefit_discount", NumberFormatter.formatDecimal(AppState.bookingState.discountTotal, 2));
			jobj.put("booking_date", session.dateText);
			jobj.put("client_id", "203.0.113.190");
			jobj.put("session_id", session.sessionId);
			jobj.put("email", AppState.bookingState.email);
			jobj.put("vista_transaction_number", "");
		
			JSONArray ticketsArray = new JSONArray();
			int seatsCount = AppState.bookingState.ticketItems.size();
			// One ticket entry per seat item, each with quantity 1 and the seat price in cents; an
			// empty list sends an empty tickets array.
			for (int i=0; i<seatsCount; i++)
			{
				SeatItem seat = AppState.bookingState.ticketItems.get(i);
				JSONObject ticket = new JSONObject();
				ticket.put("quantity", 1);
				ticket.put("seat_number", seat.seatNumber);
				ticket.put("type", seat.description);
				ticket.put("price", seat.priceCents);
				ticket.put("seat_row_id", seat.rowId);
				ticketsArray.put(ticket);
			}
			jobj.put("tickets", ticketsArray);
			
			Logger.logJson(jobj);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/*
	 * Posts the order payment request to "/RESTTicketing.svc/order/payment"; the response
	 * carries "Result", the Vista booking number, booking id, transaction number and "PrintStream".
	 */
	private void submitPayment()
	{
		try 
		{
			JSONObject jobj = new JSONObject();
			putPaymentData(jobj);

			showProgress();
			// The ticketing paths go through ApiClient.postWrapped, while the book_movie2 requests
			// use postJson.
			ApiClient.postWrapped("/RESTTicketing.svc/order/payment", jobj, new Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject respObj) {
					onPaymentSuccess(respObj);
				}
			}, new ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					onPaymentError(error);
				}
			});
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void onPaymentSuccess(JSONObject respObj) 
	{
		showContent();
		handlePaymentResponse(respObj);
	}
	
	private void onPaymentError(VolleyError error) 
	{
		showContent();
		UiUtils.showError(error);
	}
	
	private void putPaymentData(JSONObject jobj)
	{
		try 
		{
			// payment info
			JSONObject paymentInfo = new JSONObject();
			// Fixed values; only the amounts, session id, name and email come from the booking
			// state.
			paymentInfo.put("PaymentSystemId", "-");
			paymentInfo.put("UseAsBookingRef", "false");
			paymentInfo.put("PaymentTenderCategory", "");
			// Both values are totalValueCents alone, without the service fee or discount shown in the
			// summary.
			paymentInfo.put("BillingValueCents", AppState.bookingState.totalValueCents);
			paymentInfo.put("PaymentValueCents", AppState.bookingState.totalValueCents);
			paymentInfo.put("BillFullOutstandingAmount", "true");
			paymentInfo.put("SaveCardToWallet", "false");
			paymentInfo.put("CardType", "VISA");
			paymentInfo.put("CardBalance", 0);
			
			// booking data
			jobj.put("OptionalClientClass", "RSP");
			jobj.put("OptionalClientName", "YOUR_CLIENT_NAME");
			jobj.put("OptionalClientId", "203.0.113.190");
			// cancelOrder sends the same session id, which is how both requests name the held
			// order.
			jobj.put("UserSessionId", AppState.bookingState.userSessionId);
			jobj.put("PerformPayment", "false");
			jobj.put("PaymentInfo", paymentInfo);
			jobj.put("CustomerName", AppState.bookingState.customerName);
			jobj.put("CustomerEmail", AppState.bookingState.email);
			jobj.put("ReturnPrintStream", "true");
			jobj.put("GeneratePrintStream", "true");
			jobj.put("BookingMode", 1);
			jobj.put("UseAlternateLanguage", "true");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void openCinemaScreen()
	{
		try 
		{
        	// Sets the shared screen marker before starting CinemaActivity, so the new activity
        	// finds CINEMA_FINAL in AppState.screen.
        	AppState.screen = Screen.CINEMA_FINAL;
        	Intent intent = new Intent(getActivity(), CinemaActivity.class);
			startActivity(intent);
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}

	private void openMainScreen()
	{
		try 
		{
        	Intent intent = new Intent(getActivity(), MainActivity.class);
			// FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing MainActivity in
			// the task, dropping the reservation screens.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}

	/*
	 * Booking data sent again to "book_movie2" with the saved id, the Vista booking
	 * details and the status "to_be_paid".
	 */
	private void putFinalBookingData(JSONObject jobj) 
	{
		try 
		{
			BookingState data = AppState.bookingState;
			double totalPrice = data.finalPrice;
			
			// The id saved by handleBookingIdResponse, together with the numbers from the payment
			// response and the status below, is what sets this request apart from the first
			// book_movie2 post.
			jobj.put("id", data.id);
			jobj.put("total_price", NumberFormatter.formatDecimal(totalPrice, 2));
			jobj.put("benefit_seats", AppState.bookingState.discountedCount);
			jobj.put("ge_card_number", "");
			jobj.put("movie_id", movie.id);
			jobj.put("booking_number", AppState.bookingState.bookingNumber);
			jobj.put("barcode", AppState.bookingState.barcode);
			jobj.put("booking_id", AppState.bookingState.bookingId);
			jobj.put("benefit_discount", NumberFormatter.formatDecimal(AppState.bookingState.discountTotal, 2));
			jobj.put("booking_date", session.dateText);
			jobj.put("client_id", "203.0.113.190");
			jobj.put("session_id", session.sessionId);
			jobj.put("email", AppState.bookingState.email);
			jobj.put("vista_transaction_number", AppState.bookingState.transNumber);
			jobj.put("status", "to_be_paid");
		
			JSONArray ticketsArray = new JSONArray();
			int seatsCount = AppState.bookingState.ticketItems.size();
			for (int i=0; i<seatsCount; i++)
			{
				SeatItem seatData = AppState.bookingState.ticketItems.get(i);
				JSONObject ticket = new JSONObject();
				ticket.put("quantity", 1);
				ticket.put("seat_number", seatData.seatNumber);
				ticket.put("type", seatData.description);
				ticket.put("price", seatData.priceCents);
				ticket.put("seat_row_id", seatData.rowId);
				ticketsArray.put(ticket);
			}
			jobj.put("tickets", ticketsArray);
			
			Logger.logJson(jobj);
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	
	private void submitFinalBooking()
	{
		try 
		{
			JSONObject jobj = new JSONObject();
			putFinalBookingData(jobj);

			showProgress();
			ApiClient.postJson("book_movie2", jobj, new Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject respObj) {
					onFinalBookingSuccess(respObj);
				}
			}, new ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					onFinalBookingError(error);
				}
			});
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void onFinalBookingSuccess(JSONObject respObj) 
	{
		showContent();
		handleReserveResponse(respObj);
	}
	
	private void onFinalBookingError(VolleyError error) 
	{
		showContent();
		UiUtils.showError(error);
	}
	
	private void handleReserveResponse(JSONObject respObj)
	{
		try 
		{
			Logger.logJson(respObj);
			// Only the presence of a data object is checked; its contents are logged but not read.
			JSONObject data = respObj.optJSONObject("data");

			if (data == null)
			{
				UiUtils.showAlertRes(getActivity(), R.string.cinema_movie_reserve_err_title, R.string.cinema_movie_reserve2_generic_save_err);
				return;
			}
			
			openCinemaScreen();
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	
	private void handlePaymentResponse(JSONObject respObj)
	{
		try 
		{
			// A missing Result counts as 0; any positive value stops the chain with an alert
			// before anything is stored, while zero or negative continues.
			int result = respObj.optInt("Result", 0);
			if (result > 0) 
			{
				UiUtils.showAlertRes(getActivity(), R.string.cinema_movie_reserve_err_title, R.string.cinema_movie_reserve2_generic_save_err);
				return;
			}
			
			// Missing fields become empty strings, which the final booking request then sends
			// unchanged.
			AppState.bookingState.bookingNumber = respObj.optString("VistaBookingNumber", "");
			AppState.bookingState.bookingId = respObj.optString("VistaBookingId", "");
			AppState.bookingState.transNumber = respObj.optString("VistaTransNumber", "");
			String rawPrintStream = respObj.optString("PrintStream", "");
			AppState.bookingState.barcode = extractBarcode(rawPrintStream.trim());
			
			// Next step: post the booking data, now carrying the barcode, to get a booking id.
			submitBooking();
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	
	/*
	 * The response carries the saved booking's id in data.booking_id.
	 */
	private void handleBookingIdResponse(JSONObject respObj)
	{
		try 
		{
			JSONObject data = respObj.optJSONObject("data");
			// Zero covers both a missing data object and a missing or zero booking_id, and either
			// stops with an alert.
			int bookingId = 0;
			if (data != null)
				bookingId = data.optInt("booking_id", 0);

			if (bookingId == 0)
			{
				UiUtils.showAlertRes(getActivity(), R.string.cinema_movie_reserve_err_title, R.string.cinema_movie_reserve2_generic_save_err);
				return;
			}
			
			// Saved for putFinalBookingData, which sends it as id.
			AppState.bookingState.id = bookingId;
			
			submitFinalBooking();
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	
	// Returns the text between "~bcdBooking=" and the next "~", or "" if there is none.
	private String extractBarcode(String printStream)
	{
		if (printStream.isEmpty())
			return "";
		// 12 is the marker's length; e.g. in x~bcdBooking=ABC~y the marker starts at 1, the search
		// for the closing ~ starts at 13 and finds 16, and substring(13, 16) returns ABC.
		int startIdx = printStream.indexOf("~bcdBooking=");
		int endIdx = -1;
		if (startIdx >= 0)
			endIdx = printStream.indexOf("~", startIdx + 12);
		// The closing search starts at index 12 or later, so endIdx > 0 just means a closing ~ was
		// found; a marker with no closing ~ yields an empty barcode.
		if (startIdx >= 0 && endIdx > 0)
		{
			return printStream.substring(startIdx + 12, endIdx);
		}
		return "";
	}
	
	
	// ---------------------------------- CANCEL ORDER ---------------------------------- 
	
	private void showCancelDialog()
	{
		try
		{
			// Not cancelable, so back or outside taps do nothing and the user must answer; No just
			// closes the dialog.
			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.CustomAlertDialogStyle);
			builder.setMessage(R.string.cinema_movie_reserve2_cancel_order_confirm);
			builder.setNegativeButton(R.string.q_no, null);
			builder.setPositiveButton(R.string.q_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					onCancelConfirmed(dialog, whichButton);
				}
			});
			builder.setCancelable(false);
			builder.show();
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	
	/*
	 * Cancels the order of the current user session through "/RESTTicketing.svc/order/cancel".
	 */
	private void onCancelConfirmed(DialogInterface dialog, int whichButton) 
	{
		// The dialog and button arguments are not used.
		cancelOrder();
	}
	
	private void onCancelSuccess(JSONObject respObj) 
	{
		showContent();
		// The cancel response body is not inspected; any successful response returns to the main
		// screen.
		openMainScreen();
	}
	
	private void onCancelError(VolleyError error) 
	{
		showContent();
		UiUtils.showError(error);
	}
	
	private void cancelOrder()
	{
		try 
		{
			CoreApplication.logEvent("rezerva_bilet_final_anuleaza");
			JSONObject jobj = new JSONObject();
			jobj.put("OptionalClientClass", "RSP");
			jobj.put("OptionalClientName", "YOUR_CLIENT_NAME");
			jobj.put("OptionalClientId", "203.0.113.190");
			// Only the client fields and the session id are sent; UserSessionId alone identifies
			// the order to cancel.
			jobj.put("UserSessionId", AppState.bookingState.userSessionId);

			showProgress();
			ApiClient.postWrapped("/RESTTicketing.svc/order/cancel", jobj, new Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject respObj) {
					onCancelSuccess(respObj);
				}
			}, new ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					onCancelError(error);
				}
			});
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void openCinemaSessionExpired()
	{
		try 
		{
        	// Reached only from the countdown at expiry; the marker is set before CinemaActivity
        	// starts so it shows the expired screen.
        	AppState.screen = Screen.CINEMA_SESSION_EXPIRED;
        	Intent intent = new Intent(getActivity(), CinemaActivity.class);
			startActivity(intent);
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	
	
	// ---------------------------------- LIFECYCLE ---------------------------------- 
	
	@Override
	public void logScreenView()
    {
		// The first run loads and shows the booking; every run starts the countdown again, pairing
		// with stopCountdown in onPause.
		super.logScreenView();
		Logger.log("updateUI");
		if (initPending)
		{
			loadBookingState();
			initPending = false;
		}
		startCountdown();
    }
}
