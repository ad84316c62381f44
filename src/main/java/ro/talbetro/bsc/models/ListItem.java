/*
 * Generic list entry model built from JSON and written back to it, with a type enum, numeric id
 * and status, display strings, tag and image lists, and an options object. updateFromJson fills
 * the known fields, then copies every top-level key it does not recognise into options. It
 * recognises keys using the constants that Keys collects by reflection. Equality and hashing look
 * only at id, type and status. Static helpers build lists from JSON arrays, create a placeholder
 * "no items" entry, and test strings for emptiness or the default marker.
 */
package ro.talbetro.bsc.models;

import app.core.AppContext;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;

import app.util2.JsonUtils;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.talbetro.bsc.R;

public class ListItem {

    public String description;
    public String description_short;
    public int id;
    public ArrayList<String> images;

    /**
     * Holds extra data: the nested "options" object plus every top-level key that is not one of
     * the Keys constants.
     */
    public JSONObject options;

    public String subtitle;

    public String subtitle_icon;
    public ArrayList<String> tags;
    public String thumb;
    public String title;
    public String title_icon;
    public ListItemType type;

    public int status;

    /**
     * Starts with type NONE, status 0 and an empty options object, so option() can be called on a
     * new item.
     */
    public ListItem() {
        type = ListItemType.NONE;
        status = 0;
        options = new JSONObject();
    }

    /**
     * Returns an empty list, never null, for a null or empty array. Entries for which fromJson
     * returns null are skipped rather than stored.
     */
    public static ArrayList<ListItem> arrayFromJson(JSONArray arr) {
        ArrayList<ListItem> items = new ArrayList<>();

        if (arr == null) {
            return items;
        }

        if (arr.length() == 0) {
            return items;
        }

        for (int i = 0; i < arr.length(); i++) {
            // Every element is cast to JSONObject, so a non-object element throws
            // ClassCastException.
            JSONObject json = (JSONObject) JsonUtils.getItem(arr, i);
            ListItem value = fromJson(json);

            if (value != null) {
                items.add(value);
            }
        }

        return items;
    }

    public static ListItem fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        ListItem value = new ListItem();
        value.updateFromJson(json);

        return value;
    }

    /**
     * A null argument gives false, since equals is called on the constant.
     */
    public static boolean isDefaultValue(String given) {
        String value = Values.DEFAULT;

        return value.equals(given);
    }

    /**
     * True for null, "" or whitespace-only text such as "  "; any visible character makes it
     * false.
     */
    public static boolean isEmptyValue(String value) {
        if (value == null) {
            return true;
        }

        if (value.trim() == null) {
            return true;
        }

        if (value.trim().length() == 0) {
            return true;
        }

        return false;
    }

    /**
     * The English title is a fallback kept when no application context is available; otherwise the
     * string resource replaces it.
     */
    public static ListItem noItemsItem() {
        ListItem item = new ListItem();
        item.title = "No items available";
        item.type = ListItemType.NONE;
        Context context = AppContext.getContext();
        if (context != null && context.getResources() != null) {
            item.title = context.getResources().getString(R.string.no_items_available);
        }

        return item;
    }

    /**
     * Merges into options rather than replacing it, creating the object first if it is null.
     */
    private void updateOptionsFromJsonObject(JSONObject json) {
        if (json == null) {
            return;
        }

        if (options == null) {
            options = new JSONObject();
        }

        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            String key = it.next();
            // Keys.contains filters out the recognised field names, including "options", so the
            // nested object is not copied into itself. For example, {"id":3,"color":"red"} adds
            // only color to options.
            if (!Keys.contains(key)) {
                Object value = json.opt(key);

                if (value != null) {
                    JsonUtils.putValue(options, key, value);
                }
            }
        }
    }

    /**
     * Two items with the same id, type and status are equal even if titles, images or options
     * differ.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof ListItem)) {
            return false;
        }

        ListItem given = (ListItem) obj;

        return new EqualsBuilder()
                .append(id, given.id)
                .append(type, given.type)
                .append(status, given.status)
                .isEquals();
    }

    /**
     * Built from the same three fields as equals, keeping the two consistent for hash-based
     * collections.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(id)
                .append(type)
                .append(status)
                .toHashCode();
    }

    /**
     * Returns null when the key is absent.
     */
    public Object option(String key) {
        return options.opt(key);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtils.putValue(json, Keys.ID, id);
        JsonUtils.putValue(json, Keys.TYPE, type.getValue());
        JsonUtils.putValue(json, Keys.STATUS, status);
        JsonUtils.putValue(json, Keys.THUMB, thumb);
        JsonUtils.putValue(json, Keys.TITLE, title);
        JsonUtils.putValue(json, Keys.TITLE_ICON, title_icon);
        JsonUtils.putValue(json, Keys.SUBTITLE, subtitle);
        JsonUtils.putValue(json, Keys.SUBTITLE_ICON, subtitle_icon);
        JsonUtils.putValue(json, Keys.DESCRIPTION, description);
        JsonUtils.putValue(json, Keys.DESCRIPTION_SHORT, description_short);

        // Tags and images are written only when the list is non-null and non-empty, so an empty
        // list produces no key at all.
        if (tags != null) {
            if (tags.size() > 0) {
                JSONArray arr = new JSONArray();

                for (String tag : tags) {
                    arr.put(tag);
                }

                JsonUtils.putValue(json, Keys.TAGS, arr);
            }
        }

        if (images != null) {
            if (images.size() > 0) {
                JSONArray arr = new JSONArray();

                for (String image : images) {
                    arr.put(image);
                }

                JsonUtils.putValue(json, Keys.IMAGES, arr);
            }
        }

        // options is written as one nested object, so the extra keys merged in by updateFromJson
        // end up under "options" rather than at the top level.
        JsonUtils.putValue(json, Keys.OPTIONS, options);

        return json;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    /**
     * Overwrites every scalar field from the given object. Tags and images are replaced only when
     * the corresponding array is returned; otherwise their previous lists are kept.
     */
    public void updateFromJson(JSONObject json) {
        id = JsonUtils.getInt(json, Keys.ID);
        type = ListItemType.fromInt(JsonUtils.getInt(json, Keys.TYPE));
        status = JsonUtils.getInt(json, Keys.STATUS);
        thumb = JsonUtils.getString(json, Keys.THUMB);
        title = JsonUtils.getString(json, Keys.TITLE);
        title_icon = JsonUtils.getString(json, Keys.TITLE_ICON);
        subtitle = JsonUtils.getString(json, Keys.SUBTITLE);
        subtitle_icon = JsonUtils.getString(json, Keys.SUBTITLE_ICON);
        description = JsonUtils.getString(json, Keys.DESCRIPTION);
        description_short = JsonUtils.getString(json, Keys.DESCRIPTION_SHORT);

        JSONArray arr = JsonUtils.getJsonArray(json, Keys.TAGS);

        if (arr != null) {
            tags = new ArrayList<>();

            for (int i = 0; i < arr.length(); i++) {
                // Elements are cast to String, so a non-string element throws ClassCastException;
                // null entries are dropped.
                String str = (String) JsonUtils.getItem(arr, i);

                if (str != null) {
                    tags.add(str);
                }
            }
        }

        arr = JsonUtils.getJsonArray(json, Keys.IMAGES);

        if (arr != null) {
            images = new ArrayList<>();

            for (int i = 0; i < arr.length(); i++) {
                String str = (String) JsonUtils.getItem(arr, i);

                if (str != null) {
                    images.add(str);
                }
            }
        }

        // This assignment must come before updateOptionsFromJsonObject. In the other order, the
        // nested object would overwrite the merged top-level keys.
        options = JsonUtils.getJsonObject(json, Keys.OPTIONS);
        updateOptionsFromJsonObject(json);
    }

    /**
     * Codes are not in declaration order and have gaps (no constant uses 17), so lookups go by
     * value, never by ordinal.
     */
    public enum ListItemType {
        SEPARATOR(-1),
        NONE(0),
        ALL(9999),
        POINT(12),
        GIFT(1),
        BARCODE(2),
        SERVICE(3),
        BENEFIT_EVENT(13),
        EVENT(4),
        ARTICLE(5),
        HERO_BANNER(6),
        PROMOTION(8),
        PROMOTION_CLASSIFICATION(9),
        SHOP(7),
        SHOP_CATEGORY(10),
        SHOP_STORE_TYPE(11),
        LEVEL_INCREASE(15),
        MOVIE(16),
        NOTIFICATION(14),
        GIFT_CARD(18);

        private int value;

        ListItemType(int val) {
            value = val;
        }

        /**
         * Linear scan over all constants; any code without a match, such as 17, yields NONE
         * instead of failing.
         */
        public static ListItemType fromInt(int i) {
            for (ListItemType type : ListItemType.values()) {
                if (type.getValue() == i) {
                    return type;
                }
            }

            return NONE;
        }

        public int getValue() {
            return value;
        }
    }

    public static class Keys {
        public static final String DESCRIPTION = "description";
        public static final String DESCRIPTION_SHORT = "description_short";
        public static final String ID = "id";
        public static final String IMAGES = "images";
        public static final String OPTIONS = "options";
        public static final String STATUS = "status";
        public static final String SUBTITLE = "subtitle";
        public static final String SUBTITLE_ICON = "subtitle_icon";
        public static final String TAGS = "tags";
        public static final String THUMB = "thumb";
        public static final String TITLE = "title";
        public static final String TITLE_ICON = "title_icon";
        public static final String TYPE = "type";

        /**
         * Filled on the first call to all() and reused afterwards. Being private, it is itself
         * excluded from the collected values.
         */
        private static ArrayList<String> all;

        // Collects the values of all public static final String constants above, via reflection
        public static ArrayList<String> all() {
            if (all != null) {
                return all;
            }

            final Field[] fields = Keys.class.getDeclaredFields();
            final ArrayList<String> values = new ArrayList<>();

            for (Field field : fields) {
                if (Modifier.isPublic(field.getModifiers()) &&
                        Modifier.isStatic(field.getModifiers()) &&
                        Modifier.isFinal(field.getModifiers())) {
                    // Only String constants are kept; a field read that throws is ignored, and
                    // that value is left out of the list.
                    if (field.getType() == String.class) {
                        try {
                            values.add((String) field.get(null));
                        } catch (Exception ignored) {

                        }
                    }
                }
            }

            all = values;
            return all;
        }

        /**
         * Linear search over the cached list of the thirteen key strings.
         */
        public static boolean contains(String given) {
            return all().contains(given);
        }
    }

    /**
     * Holds marker strings; DEFAULT is the text isDefaultValue compares against.
     */
    public static class Values {
        public static final String DEFAULT = "default";

    }
}
