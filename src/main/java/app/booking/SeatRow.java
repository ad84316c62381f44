/*
 * A seat-map row: its seats in list order and its area.
 */
package app.booking;

import java.util.ArrayList;

public class SeatRow {
    public ArrayList<Seat> seats = new ArrayList<>();
    public SeatArea area;
}
