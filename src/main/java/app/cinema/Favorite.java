package app.cinema;

public class Favorite {
    /**
     * Fields default to empty strings and zero.
     */
    public String name = "", value = "", label = "";
    public int count = 0;
}
