/*
 * Pairs a location's description text with an array of LocationImage entries.
 */
package ro.talbetro.bsc.models;

public class LocationDetails {
    private String description;
    private LocationImage[] data;
}
