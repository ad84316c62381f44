package app.booking;

import java.util.ArrayList;

/**
 * One area of a seat map. top, left, width and height are on a 0-100 scale of the whole map; the
 * rel* values and seat sizes are computed by the seats screen.
 */
public class SeatArea {
    public double top = 0, left = 0, width = 0, height = 0;
    public double relLeft = 0, relTop = 0, relWidth = 0, relHeight = 0, seatWidth = 0, seatHeight = 0;
    public int columnCount = 0, rowCount = 0;
    public ArrayList<SeatRow> rows = new ArrayList<>();
    public boolean wideSpacing = false;
    public String areaCategoryCode = "";
    public int areaNumber = 0;
}
