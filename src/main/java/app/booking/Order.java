/*
 * Turns an order/tickets response into a tree of areas, rows and seats, with each seat linked to
 * its row and each row to its area. parseOrder rebuilds that tree on every call and sets
 * notEnoughSeats from it. getSofaSeats only reads the tree, walking a seat's neighbours through
 * its row link.
 */
package app.booking;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The seat map of an order, read from the order/tickets response:
 * {"Result":0, "SeatLayoutData":{"Areas":[{"Number", "AreaCategoryCode", "Top", "Left", "Width",
 * "Height", "ColumnCount", "RowCount", "WideSpacing", "Rows":[{"Seats":[{"Position":{"RowIndex",
 * "ColumnIndex"}, "SeatStyle" (Seat.type), "Status"}]}]}]}}. Rows are listed from the screen
 * backwards.
 */
public class Order {
    public ArrayList<SeatArea> areas = new ArrayList<>();
    /** Set when the order was refused or came without seats to choose from. */
    public boolean notEnoughSeats = false;

    /**
     * Missing or non-object areas and seats are skipped, but a missing row still adds an empty
     * SeatRow, so rows keep their list positions.
     */
    public void parseOrder(JSONObject response) {
        // Clearing first means a null or failed response leaves no areas from an earlier call.
        areas.clear();
        JSONObject layout = response == null ? null : response.optJSONObject("SeatLayoutData");
        JSONArray jsonAreas = layout == null ? null : layout.optJSONArray("Areas");
        for (int i = 0, n = jsonAreas == null ? 0 : jsonAreas.length(); i < n; i++) {
            JSONObject jsonArea = jsonAreas.optJSONObject(i);
            if (jsonArea == null) {
                continue;
            }
            SeatArea area = new SeatArea();
            area.areaNumber = jsonArea.optInt("Number", 0);
            area.areaCategoryCode = jsonArea.optString("AreaCategoryCode", "");
            area.top = jsonArea.optDouble("Top", 0);
            area.left = jsonArea.optDouble("Left", 0);
            area.width = jsonArea.optDouble("Width", 0);
            area.height = jsonArea.optDouble("Height", 0);
            // Counts default to 1 rather than 0 when the keys are absent.
            area.columnCount = jsonArea.optInt("ColumnCount", 1);
            area.rowCount = jsonArea.optInt("RowCount", 1);
            area.wideSpacing = jsonArea.optBoolean("WideSpacing", false);
            JSONArray jsonRows = jsonArea.optJSONArray("Rows");
            for (int r = 0, nr = jsonRows == null ? 0 : jsonRows.length(); r < nr; r++) {
                JSONObject jsonRow = jsonRows.optJSONObject(r);
                SeatRow row = new SeatRow();
                row.area = area;
                JSONArray jsonSeats = jsonRow == null ? null : jsonRow.optJSONArray("Seats");
                for (int s = 0, ns = jsonSeats == null ? 0 : jsonSeats.length(); s < ns; s++) {
                    JSONObject jsonSeat = jsonSeats.optJSONObject(s);
                    if (jsonSeat == null) {
                        continue;
                    }
                    JSONObject position = jsonSeat.optJSONObject("Position");
                    Seat seat = new Seat();
                    seat.row = row;
                    // The byte cast keeps only the low 8 bits, so values above 127 wrap.
                    seat.type = (byte) jsonSeat.optInt("SeatStyle", 0);
                    seat.status = (byte) jsonSeat.optInt("Status", 0);
                    // Without Position, the list indexes are used, e.g. the third seat of the
                    // second row gets rowIndex 1 and column 2.
                    seat.rowIndex = position == null ? r : position.optInt("RowIndex", r);
                    seat.column = position == null ? s : position.optInt("ColumnIndex", s);
                    row.seats.add(seat);
                }
                area.rows.add(row);
            }
            areas.add(area);
        }
        // Success needs Result 0 and at least one area; an area without rows still counts.
        notEnoughSeats = response == null || response.optInt("Result", 0) != 0 || areas.isEmpty();
    }

    /**
     * All pieces of the sofa that holds the seat, from its left piece (type 1) to its right piece
     * (type 3); empty for a chair.
     */
    public ArrayList<Seat> getSofaSeats(Seat seat) {
        ArrayList<Seat> sofa = new ArrayList<>();
        if (seat == null || seat.row == null || seat.type < 1 || seat.type > 3) {
            return sofa;
        }
        ArrayList<Seat> seats = seat.row.seats;
        int start = seats.indexOf(seat);
        // Moves left while the current piece is not a left end and the previous one is a left or
        // middle piece, e.g. types 1,2,2,3 from index 3 stop at 0.
        while (start > 0 && seats.get(start).type != 1
                && seats.get(start - 1).type >= 1 && seats.get(start - 1).type <= 2) {
            start--;
        }
        for (int i = start; i < seats.size(); i++) {
            Seat piece = seats.get(i);
            // A chair or a second left piece ends the sofa, so a sofa without a right piece stops
            // before the next sofa.
            if (piece.type < 1 || piece.type > 3 || (i > start && piece.type == 1)) {
                break;
            }
            sofa.add(piece);
            // The first right piece closes the sofa.
            if (piece.type == 3) {
                break;
            }
        }
        return sofa;
    }
}
