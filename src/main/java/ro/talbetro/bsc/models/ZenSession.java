/*
 * Read-only state of one parking session. It holds the lot and spot ids, a status code, three
 * timestamps, and flags for a parked car, a charged reservation fee, autoProlongue and allTechOK.
 */
package ro.talbetro.bsc.models;

public class ZenSession {

    private boolean allTechOK;
    private boolean autoProlongue;
    private boolean chargedReservationFee;
    private boolean isCarParked;
    private int parkingLotId;
    private int parkingSpotId;
    /**
     * parkingStartTime, reservationStartTime and serverTime are all long values; the code attaches
     * no unit or clock to them.
     */
    private long parkingStartTime;
    private long reservationStartTime;
    private long serverTime;
    private int status;

    public int getParkingLotId() {
        return parkingLotId;
    }

    public int getParkingSpotId() {
        return parkingSpotId;
    }

    public long getParkingStartTime() {
        return parkingStartTime;
    }

    public long getReservationStartTime() {
        return reservationStartTime;
    }

    public long getServerTime() {
        return serverTime;
    }

    public int getStatus() {
        return status;
    }

    public boolean isAllTechOK() {
        return allTechOK;
    }

    public boolean isAutoProlongue() {
        return autoProlongue;
    }

    public boolean isCarParked() {
        return isCarParked;
    }

    public boolean isChargedReservationFee() {
        return chargedReservationFee;
    }
}
