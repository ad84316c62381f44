package app.cinema;

import java.util.ArrayList;

public class Favorites {
    /**
     * Starts as an empty list.
     */
    public ArrayList<Favorite> tickets = new ArrayList<Favorite>();
}
