package app.cinema;

import java.util.ArrayList;

/**
 * One movie or show of the cinema list, with today's start times as "HH:mm".
 */
public class CatalogItem {
    public String id = "", vistaId = "", title = "", subtitle = "", thumb = "";
    public ArrayList<String> tags = new ArrayList<>();
    public ArrayList<String> times = new ArrayList<>();
}
