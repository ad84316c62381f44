/*
 * Read-only pricing rule, exposed only through getters. It holds a name, an integer pricing-type
 * code, a price, a minimum charge, and two durations in minutes: one for parking time and one for
 * charge time.
 */
package ro.talbetro.bsc.models;

public class ParkingPricePolicy {

    private int chargeTimeUnitInMinutes;
    private double minimumCharge;
    private String name;
    private int parkingPricingType;
    private int parkingTimeUnitInMinutes;
    private double price;

    public int getChargeTimeUnitInMinutes() {
        return chargeTimeUnitInMinutes;
    }

    public double getMinimumCharge() {
        return minimumCharge;
    }

    public String getName() {
        return name;
    }

    public int getParkingPricingType() {
        return parkingPricingType;
    }

    public int getParkingTimeUnitInMinutes() {
        return parkingTimeUnitInMinutes;
    }

    public double getPrice() {
        return price;
    }
}
