/*
 * Holds one image reference and its thumbnail as two strings.
 */
package ro.talbetro.bsc.models;

public class LocationImage {
    private String image;
    private String thumbnail;
}
