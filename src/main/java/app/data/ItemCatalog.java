/*
 * Parses a JSON list of catalog entries into CatalogItem objects, each with its tags and the
 * showtimes that fall on the day named by dateStamp. Items are stored twice. items holds
 * everything loaded, while filteredItems holds the subset matching the last title search and is
 * what getItem and getItems expose. loadItems appends to both lists, and filterItems rebuilds
 * filteredItems from items without touching items.
 */
package app.data;

import app.cinema.CatalogItem;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemCatalog {

    /**
     * Read by parseSchedule during loadItems, so it must be set before loading. Changing it
     * afterwards does not alter times already stored.
     */
    public String dateStamp = "";

    /**
     * Holds the same CatalogItem objects as items, not copies, so an edit made through one list is
     * seen through the other.
     */
    private final ArrayList<CatalogItem> filteredItems = new ArrayList<>();
    private final ArrayList<CatalogItem> items = new ArrayList<>();

    public ItemCatalog() {

    }

    public void clear() {

        filteredItems.clear();
        items.clear();
    }

    /**
     * Indexes the filtered view, so the item at position i depends on the last filterItems call.
     */
    public CatalogItem getItem(int i) {

        if(i >= 0 && i < filteredItems.size()) {
            return filteredItems.get(i);
        }
        return null;
    }

    public List<CatalogItem> getItems() {

        return filteredItems;
    }

    private void parseTags(JSONObject json, CatalogItem item) {

        JSONArray jsonArray = json.optJSONArray("tags");
        if(jsonArray == null) {
            return;
        }
        String tag;
        int length = jsonArray.length();
        for(int i = 0; i < length; i++) {
            tag = jsonArray.optString(i, "").trim();
            if(tag.length() > 0) {
                item.tags.add(tag);
            }
        }
    }

    private void parseSchedule(JSONObject json, CatalogItem item) {

        JSONArray sourceArray = json.optJSONArray("schedule");
        if(sourceArray == null) {
            return;
        }

        JSONObject jsonObject;
        String dateTime;
        int length = sourceArray.length();
        for(int i = 0; i < length; i++) {
            jsonObject = sourceArray.optJSONObject(i);
            dateTime = jsonObject.optString("date", "").trim();
            // keeps only the HH:mm part of entries that start with the selected date
            if(dateTime.length() >= 16 && dateTime.indexOf(dateStamp) == 0) {
                // Characters 11 to 15 fit a yyyy-MM-ddTHH:mm layout. Requiring at least 16
                // characters guarantees they exist.
                item.times.add(
                        dateTime.substring(11, 16));
            }
        }
    }

    public void loadItems(JSONObject jsonObject) {

        // An exception part way through is printed and stops the loop. Items parsed before it stay
        // in both lists.
        try {
            JSONArray jsonArray = jsonObject.optJSONArray("items");
            if(jsonArray == null) {
                return;
            }
            CatalogItem item;
            JSONObject jsonItem;
            int length = jsonArray.length();
            for(int i = 0; i < length; i++) {
                jsonItem = jsonArray.optJSONObject(i);
                item = new CatalogItem();
                item.id = jsonItem.optString("id", "");
                item.vistaId = jsonItem.optString("vista_id", "");
                item.title = jsonItem.optString("title", "");
                item.subtitle = jsonItem.optString("subtitle", "");
                item.thumb = jsonItem.optString("thumb", "");
                parseTags(jsonItem, item);
                parseSchedule(jsonItem, item);
                filteredItems.add(item);
                items.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void filterItems(CharSequence text) {

        try {
            int length = items.size();
            // With null text or nothing loaded, the previous filter result is left untouched.
            if(text == null || length == 0) {
                return;
            }
            filteredItems.clear();
            String query = text.toString().trim();

            // A blank query such as "  " restores the full list. Otherwise only items whose title
            // contains the query, ignoring case, are kept, so "star" matches a title containing
            // "Star".
            if(query.length() > 0) {
                CatalogItem item;
                for(int i = 0; i < length; i++) {
                    item = items.get(i);
                    if(StringUtils.containsIgnoreCase(item.title, query)) {
                        filteredItems.add(item);
                    }
                }
            } else {
                filteredItems.addAll(items);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
