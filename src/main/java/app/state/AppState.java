package app.state;

import org.json.JSONObject;

import app.base.BaseActivity.Screen;

/**
 * Values handed from one screen to the next. Each value has one name here, which every screen uses.
 */
public class AppState {

    /** The screen a host activity (CinemaActivity, VoucherActivity) shows when it starts. */
    public static Screen screen;

    // Push notification waiting to be shown (PushRegistration writes, BaseActivity shows)
    public static String notificationTitle;
    public static String notificationMessage;
    public static JSONObject notificationData;
    public static boolean notificationHandled;

    // Gift card
    public static JSONObject voucher;
    public static String cardNumber;

    /** 0 when sign-up was opened from the login chooser, 1 from the account screen. */
    public static int signUpOrigin;

    // Cinema
    /** Movie id to open on the details screen; 0 opens selectedCatalogItem. */
    public static int selectedMovieId;
    public static app.cinema.CatalogItem selectedCatalogItem;
    public static app.data.ItemCatalog catalog;
    /** Filter keys chosen on the filters screen; null means no filter. */
    public static String filterType, filterGenre, filterDay, filterHours;
    /** Chosen filters' labels joined by " | "; null when no filter is set. */
    public static String filterSummary;
    public static app.cinema.MovieDetails currentMovie;
    public static app.booking.BookingState bookingState;
    public static app.data.TicketList ticketList;
    public static app.booking.Order order;
    /** App booking id opened from the tickets history. */
    public static String bookingId;
    public static boolean reloadRequired;
}
