/*
 * Read-only record of one past parking stay: lot id and name, parking and reservation start and
 * end times as long values, their costs, and a voucher duration.
 */
package ro.talbetro.bsc.models;

public class ZenParkingHistory {

    private int id;
    /**
     * Costs are float here, while ZenParkingLot and ParkingPricePolicy keep prices as double.
     */
    private float parkingCost;
    private long parkingEndTime;
    private int parkingLotId;
    private String parkingLotName;
    private long parkingStartTime;
    private int parkingVoucherDuration;
    private float reservationCost;
    private long reservationEndTime;
    private long reservationStartTime;

    public int getId() {
        return id;
    }

    public float getParkingCost() {
        return parkingCost;
    }

    public long getParkingEndTime() {
        return parkingEndTime;
    }

    public int getParkingLotId() {
        return parkingLotId;
    }

    public String getParkingLotName() {
        return parkingLotName;
    }

    public long getParkingStartTime() {
        return parkingStartTime;
    }

    public int getParkingVoucherDuration() {
        return parkingVoucherDuration;
    }

    public float getReservationCost() {
        return reservationCost;
    }

    public long getReservationEndTime() {
        return reservationEndTime;
    }

    public long getReservationStartTime() {
        return reservationStartTime;
    }
}
