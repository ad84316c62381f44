package app.cinema;

/**
 * One ticket type of a session with the quantity chosen on the tickets screen and, on the seats
 * screen, how many seats are to be placed (total) and how many are already chosen (held).
 */
public class SeatCount {
    /** Area category code; seats of areas with this code take this ticket type. */
    public String category = "";
    public String description = "";
    public int displaySequence = 0;
    public boolean isPackageTicket = false;
    public PackageContent packageContent = new PackageContent();
    /** Sum of the package's ticket quantities; 0 for a single ticket. */
    public int packageCount = 0;
    public int priceInCents = 0;
    public String ticketTypeCode = "";
    public int quantity = 0;
    public int held = 0;
    public int total = 0;
    public boolean discounted = false;
    public int discountValue = 0;
}
