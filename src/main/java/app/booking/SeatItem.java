package app.booking;

/**
 * One ticket of an order with its seat, as order/seats returns it.
 */
public class SeatItem {
    public String description = "";
    public String seatNumber = "";
    public String rowId = "";
    public int priceCents = 0;
}
