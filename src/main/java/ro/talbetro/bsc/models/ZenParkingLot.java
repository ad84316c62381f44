/*
 * Read-only description of a parking lot. It holds address, coordinates, images, schedule, spot
 * counts, prices and reservation settings, plus an array of ZenSpot entries and a nested
 * ParkingPricePolicy. Values are only read through getters here.
 */
package ro.talbetro.bsc.models;

public class ZenParkingLot {
    private String address;
    private int availableSpots;
    private int chargeTimeUnit;
    private String commercial;
    private int id;
    private String image;
    private double latitude;
    private double longitude;
    private String map;
    private double minimumCharge;
    private String name;
    private double parkingPrice;
    /**
     * The lot carries its own minimumCharge and time-unit fields next to this policy, which has
     * its own minimum charge and time units. The two sets are separate fields.
     */
    private ParkingPricePolicy parkingPricePolicy;
    private int parkingTimeUnit;
    private String pinImage;
    private int reservationFreeDuration;
    private int reservationPaidDuration;
    private double reservationPrice;
    private int reservationType;
    private String schedule;
    private ZenSpot[] spots;
    /**
     * totalSpots and availableSpots are independent ints; nothing here keeps availableSpots at or
     * below totalSpots.
     */
    private int totalSpots;

    public String getAddress() {
        return address;
    }

    public int getAvailableSpots() {
        return availableSpots;
    }

    public int getChargeTimeUnit() {
        return chargeTimeUnit;
    }

    public String getImage() {
        return image;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public double getParkingPrice() {
        return parkingPrice;
    }

    public ParkingPricePolicy getParkingPricePolicy() {
        return parkingPricePolicy;
    }

    public int getParkingTimeUnit() {
        return parkingTimeUnit;
    }

    public String getPinImage() {
        return pinImage;
    }

    public int getReservationFreeDuration() {
        return reservationFreeDuration;
    }

    public int getReservationPaidDuration() {
        return reservationPaidDuration;
    }

    public double getReservationPrice() {
        return reservationPrice;
    }

    public String getSchedule() {
        return schedule;
    }

    /**
     * Returns the stored array itself, not a copy, so changing its elements changes this lot.
     */
    public ZenSpot[] getSpots() {
        return spots;
    }

    public int getTotalSpots() {
        return totalSpots;
    }


}
