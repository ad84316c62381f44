package app.booking;

import java.util.ArrayList;

/**
 * One cinema booking as it moves from the movie details screen to the final screen. The details
 * screen creates it (AppState.bookingState) and each later step reads and fills it.
 */
public class BookingState {
    /** 1 reserves the seats (pay at the cinema), 0 buys them by card. */
    public int bookingMode = 0;
    /** Vista UserSessionId: 32 upper-case hex characters, one per booking. */
    public String userSessionId = "";

    // Member benefit from get_benefit_seats2
    public int discountType = 1;
    /** How many tickets of this booking the benefit may discount. */
    public int maxDiscounted = 0;
    /** Discount per ticket in lei. */
    public double regularDiscountValue = 0, premiumDiscountValue = 0;

    // Totals from the tickets screen, in lei
    public int discountUsed = 0;
    public double discountTotal = 0;
    public int discountedCount = 0;
    public double finalPrice = 0;
    /** discountTotal in cents. */
    public int discountCents = 0;

    /** Start of the 5-minute hold in ms; 0 while no seats are held. */
    public long reservationStart = 0;
    /** True while an accepted order/tickets holds this booking's tickets. */
    public boolean reserved = false;

    // Order from order/seats
    public int totalValueCents = 0;
    public int serviceFee = 0;
    public ArrayList<String> seatLabels = new ArrayList<>();
    public ArrayList<SeatItem> ticketItems = new ArrayList<>();

    // Customer
    public String customerName = "";
    public String email = "";
    public String cardNumber = "";
    public String memberId = "";

    // Booking
    public String paymentUrl = "";
    /** Booking id of the app backend (book_movie2). */
    public int id = 0;
    public String bookingNumber = "", bookingId = "", transNumber = "", barcode = "";
}
