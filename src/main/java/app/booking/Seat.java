package app.booking;

import android.widget.ImageView;

/**
 * One place of a seat map row.
 */
public class Seat {
    /** 0 chair, 1 left, 2 middle and 3 right piece of a sofa. */
    public byte type = 0;
    /** 0 free, 1 sold, 4 held for this order, 6 no seat; other values are unavailable. */
    public byte status = 0;
    public int column = 0;
    public int rowIndex = 0;
    public boolean selected = false;
    public ImageView view;
    public SeatRow row;
}
