/*
 * Backs a list view of ListItem rows, where one inflated layout serves every row type and the
 * item's type decides which child views show. Items come in through setItems or setItemsFromJson,
 * which keep the full list in allItems and copy it into filteredItems; every count, item, id and
 * view-type lookup reads filteredItems only. getView inflates or recycles a row, and
 * bindViewHolder hands the row's type and item to ViewHolder.update, which hides every child and
 * then shows those the item has data for. The Filter narrows allItems into a new filteredItems
 * list by text, and resetFilter restores the full list.
 */
package ro.talbetro.bsc.widgets.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.api.ApiClient;

import app.util2.UiUtils;

import app.core.AppContext;

import org.apache.commons.lang3.StringUtils;

import ro.talbetro.bsc.widgets.TagGreen;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONObject;

import ro.talbetro.bsc.R;
import ro.talbetro.bsc.models.ListItem;

public class ListAllAdapter extends BaseAdapter implements Filterable {
    /**
     * The master list; setItems stores the given list itself here, so the filter reads whatever
     * the caller's list holds.
     */
    private List<ListItem> allItems = new ArrayList<>();
    /**
     * The rows on screen; whenever this is empty the adapter reports a single placeholder row
     * instead.
     */
    private List<ListItem> filteredItems = new ArrayList<>();
    private LayoutInflater inflater;

    public ListAllAdapter(Context c) {
        init(c, null);
    }
    /**
     * Only a JSONArray or a List parameter is loaded; any other type is ignored, and a null
     * context leaves the inflater unset.
     */
    private void init(Context c, Object param) {
        if (c == null) return;

        inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (param == null) return;

        if (param instanceof JSONArray) {
            setItemsFromJson((JSONArray)param);
        } else if (param instanceof List) {
            setItems((List<ListItem>)param);
        }
    }

    private static void hideThumbProgress(final ViewHolder holder) {
        holder.thumbProgressBar.setVisibility(View.GONE);
    }

    /**
     * The type comes from getItemViewType, so an empty list binds the ListItem.noItemsItem
     * placeholder with the NONE type. The progress bar that update may show is hidden 300 ms after
     * each bind, whether or not the thumbnail has finished loading.
     */
    private void bindViewHolder(int position, final ViewHolder holder) {
        if (holder == null) return;

        holder.update(
            ListItem.ListItemType.fromInt(
                getItemViewType(position)
            ),
            (ListItem)getItem(position)
        );

        Handler handler = new Handler();
        handler.postDelayed(() -> hideThumbProgress(holder), 300L);
    }

    /**
     * Copies the full list back into filteredItems and redraws, undoing any earlier filter.
     */
    public void resetFilter() {
        filteredItems.clear();
        filteredItems.addAll(allItems);
        notifyDataSetChanged();
    }

    /**
     * filteredItems gets its own ArrayList, so filtering and resetFilter change that list and
     * never the caller's.
     */
    public void setItems(List<ListItem> items) {
        allItems = items;
        filteredItems = new ArrayList<>();
        filteredItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * A null array changes nothing, and entries that ListItem.fromJson turns into null are dropped
     * before setItems runs.
     */
    public void setItemsFromJson(JSONArray itemsJson) {
        if (itemsJson == null) return;

        List<ListItem> items = new ArrayList<>();

        for(int i=0; i < itemsJson.length(); i++) {
            ListItem item = ListItem.fromJson(itemsJson.optJSONObject(i));
            if (item == null) continue;

            items.add(item);
        }

        setItems(items);
    }

    /**
     * An empty list still reports one row, so the list shows the placeholder from getItem instead
     * of nothing. For example, zero items give a count of 1, and four items give 4.
     */
    @Override
    public int getCount() {
        return (filteredItems == null || filteredItems.size() == 0) ? 1 : filteredItems.size();
    }

    @Override
    public Object getItem(int position) {
        return (filteredItems == null || filteredItems.size() == 0) ? ListItem.noItemsItem() : filteredItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The placeholder row and null entries both get id 0.
        if (filteredItems == null || filteredItems.size() == 0)
            return 0L;

        ListItem item = filteredItems.get(position);
        if (item == null) return 0;
        else return item.id;
    }

    // Return a VIEW TYPE for the item at the given POSITION to use for recycling.

    @Override
    public int getItemViewType(int position) {
        // An empty list, as for the placeholder at position 0, or a position past the end maps to
        // NONE. A null entry maps to SEPARATOR, and update draws it as a separator alone.
        if (filteredItems == null || filteredItems.isEmpty() || filteredItems.size() <= position)
            return ListItem.ListItemType.NONE.getValue();

        ListItem item = filteredItems.get(position);
        if (item == null) return ListItem.ListItemType.SEPARATOR.getValue();
        else return item.type.getValue();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new row inflates list_item_all once and caches every child in a ViewHolder kept as the
        // row's tag, so recycled rows skip the lookups.
        if (convertView == null) {
            //== REGENERATE Root layout
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_item_all, null);

            //== GET Container VIEWS
            holder.thumb = convertView.findViewById(R.id.thumb);
            holder.thumbProgressBar = convertView.findViewById(R.id.thumb_progress);

            holder.title = convertView.findViewById(R.id.title);
            holder.titleIcon = convertView.findViewById(R.id.titleIcon);

            holder.subtitle = convertView.findViewById(R.id.subtitle);
            holder.subtitleIcon = convertView.findViewById(R.id.subtitleIcon);

            holder.descriptionShort = convertView.findViewById(R.id.descriptionShort);
            holder.tagsPanel = convertView.findViewById(R.id.tags_panel);

            holder.counter = convertView.findViewById(R.id.counter);

            holder.barcodeButton = convertView.findViewById(R.id.barcode_btn);
            holder.favoriteButton = convertView.findViewById(R.id.favorite_btn);
            holder.arrow = convertView.findViewById(R.id.arrow);

            holder.separator = convertView.findViewById(R.id.separator);

            //== SAVE
            convertView.setTag(holder);
        } else {
            //== REUSE the recycled holder
            holder = (ViewHolder)convertView.getTag();
        } // else

        //== UPDATE
        bindViewHolder(position, holder);

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // ListView expects every value from getItemViewType to lie between 0 and this count minus
        // one.
        return ListItem.ListItemType.ALL.getValue();
    }

    //
    // HOLDER for list views ITEMS
    //

    static class ViewHolder {
        // Data
        ListItem listItem;

        // Children
        NetworkImageView thumb;
        /**
         * Shown while a thumbnail loads; bindViewHolder hides it after a delay, and some row types
         * hide it at once.
         */
        ProgressBar thumbProgressBar;

        TextView title;
        NetworkImageView titleIcon;

        TextView subtitle;
        NetworkImageView subtitleIcon;
        TextView descriptionShort;
        FlowLayout tagsPanel;

        TextView counter;

        ImageView barcodeButton;
        ImageView favoriteButton;
        ImageView arrow;

        View separator;

        /**
         * Every child is hidden before each bind because rows are recycled, so a view shown for
         * one item would otherwise stay visible for the next. The tag chips are removed for the
         * same reason.
         */
        public void clear() {
            for(View v : new ArrayList<>(Arrays.asList(new View[] {
                thumb, thumbProgressBar, title, titleIcon, subtitle, subtitleIcon, descriptionShort, counter,
                    barcodeButton, favoriteButton, arrow, separator,
                    tagsPanel
                })))
            {
                if (v == null) continue;

                v.setVisibility(View.GONE);
            }

            //== BUSINESS Logic
            tagsPanel.removeAllViews();
        }

        /**
         * Converts the JSON with ListItem.fromJson; a null result is then drawn as a separator by
         * the overload below.
         */
        public void update(ListItem.ListItemType type, JSONObject item) {
            update(type, ListItem.fromJson(item));
        }

        /**
         * A child shows only when its field is non-null and ListItem.isEmptyValue does not report
         * it empty. The per-type switch then runs last and can override these generic choices.
         */
        public void update(ListItem.ListItemType type, ListItem item) {
            clear();

            //== Update DATA holder
            listItem = item;

            // A null entry is drawn as a separator only.
            if (listItem == null) {
                separator.setVisibility(View.VISIBLE);
                return;
            }

            // Without an application context the row keeps every child hidden, since tag chips
            // cannot be created.
            Context ctx = AppContext.getContext();
            if (ctx == null) return;

            //== Check and RENDER visualy
            if (listItem.thumb != null && !ListItem.isEmptyValue(listItem.thumb)) {
                thumbProgressBar.setVisibility(View.VISIBLE);

                thumb.setBackground(null);
                thumb.setVisibility(View.VISIBLE);
                thumb.setImageUrl(listItem.thumb, ApiClient.getInstance(null).getImageLoader());
            }

            if (listItem.title != null && !ListItem.isEmptyValue(listItem.title)) {
                title.setText(listItem.title);
                title.setVisibility(View.VISIBLE);
            }

            // When isDefaultValue reports the icon as a default, no URL is loaded and the no_image
            // resource serves as the icon. Otherwise the URL loads with no_image as the fallback.
            if (listItem.title_icon != null && !ListItem.isEmptyValue(listItem.title_icon)) {
                if (!ListItem.isDefaultValue(listItem.title_icon))
                    titleIcon.setImageUrl(listItem.title_icon, ApiClient.getInstance(null).getImageLoader());
                titleIcon.setDefaultImageResId(R.drawable.no_image);
                titleIcon.setVisibility(View.VISIBLE);
            }

            if (listItem.subtitle != null && !ListItem.isEmptyValue(listItem.subtitle)) {
                subtitle.setText(listItem.subtitle);
                subtitle.setVisibility(View.VISIBLE);
            }

            // Unlike the title icon, this icon gets no default image resource.
            if (listItem.subtitle_icon != null && !ListItem.isEmptyValue(listItem.subtitle_icon)) {
                if (!ListItem.isDefaultValue(listItem.subtitle_icon))
                    subtitleIcon.setImageUrl(listItem.subtitle_icon, ApiClient.getInstance(null).getImageLoader());
                subtitleIcon.setVisibility(View.VISIBLE);
            }

            if (listItem.description_short != null && !ListItem.isEmptyValue(listItem.description_short)) {
                descriptionShort.setText(listItem.description_short);
                descriptionShort.setVisibility(View.VISIBLE);
            }

            // Blank tags are skipped, and the panel shows only if at least one chip was added.
            if (listItem.tags != null && listItem.tags.size() > 0) {
                for (String tag : listItem.tags) {
                    if (ListItem.isEmptyValue(tag)) continue;

                    TagGreen tagView = new TagGreen(ctx);
                    tagView.setTag(tag);
                    tagsPanel.addView(tagView);
                }

                if (tagsPanel.getChildCount() > 0)
                    tagsPanel.setVisibility(View.VISIBLE);
            }

            //== BUSINESS Logic

            switch(type) {
                // Category rows show a 36 dp thumbnail with no progress bar. When options are
                // present they also show the options "total" count, which defaults to 0.
                case SHOP_CATEGORY:
                    {
                        thumbProgressBar.setVisibility(View.GONE);

                        if (listItem.thumb != null) {
                            thumb.setBackground(null);
                            ViewGroup.LayoutParams thumbLayoutParams = thumb.getLayoutParams();
                            thumbLayoutParams.width = UiUtils.dpToPixels(36);
                            thumbLayoutParams.height = UiUtils.dpToPixels(36);
                            thumb.setLayoutParams(thumbLayoutParams);
                            thumb.setVisibility(View.VISIBLE);
                        }

                        if (listItem.options != null) {
                            counter.setText(String.valueOf(listItem.options.optInt("total", 0)));
                            counter.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                // Shop rows show the title icon when options has has_benefits set to true, and
                // they give the thumbnail a white background even without an image. A missing
                // thumbnail sets a null URL, so no image from an earlier row remains.
                case SHOP:
                    {
                        if (listItem.options.optBoolean("has_benefits"))
                            titleIcon.setVisibility(View.VISIBLE);

                        thumbProgressBar.setVisibility(View.GONE);

                        thumb.setBackgroundColor(ctx.getResources().getColor(R.color.white));
                        thumb.setVisibility(View.VISIBLE);

                        if (listItem.thumb == null || ListItem.isEmptyValue(listItem.thumb))
                            thumb.setImageUrl(null, ApiClient.getInstance(null).getImageLoader());
                    }
                    break;

                case POINT:
                    {
                        // The title is rebuilt from the points count. For example, "1" gives "1
                        // <point> - title", and "5" gives "5 <points> - title". A missing count
                        // counts as "0".
                        String pointsStr = item.options.optString("points", "0");
                        int pointsVal = Integer.valueOf(pointsStr);
                        String pointsText = ctx.getResources().getString(R.string.points);
                        if (pointsVal == 1) pointsText = ctx.getResources().getString(R.string.point);
                        title.setText(pointsStr + " " + pointsText + " - " + item.title);
                    }
                    break;

                // Notification rows read the options "seen" value, where a missing value counts as
                // "0". The value "1" shows the title icon and a normal-weight title, and any other
                // number makes the title bold; for example, "0" gives a bold title.
                case NOTIFICATION:
                    {
                        int isSeen = Integer.valueOf(listItem.options.optString("seen", "0"));
                        if (isSeen == 1) {
                            titleIcon.setDefaultImageResId(R.drawable.no_image);
                            titleIcon.setVisibility(View.VISIBLE);

                            title.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                        } else {
                            title.setTypeface(title.getTypeface(), Typeface.BOLD);
                        }
                    }
                    break;

                // Barcode rows add the barcode button; their other fields follow the generic rules
                // above.
                case BARCODE:
                        barcodeButton.setVisibility(View.VISIBLE);
                    break;
            } // switch : type
        }
    } // class : ViewHolder

    //
    // Filtering
    //

    private Filter itemFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Android's Filter calls this off the main thread, so it only reads allItems and
            // builds a new list, leaving the swap into filteredItems to publishResults. A null or
            // empty constraint returns a copy of every item.
            FilterResults filterResults = new FilterResults();

            List<ListItem> tempList = new ArrayList<>();
            String filterPattern = constraint == null ? "" : constraint.toString();

            if (StringUtils.isEmpty(filterPattern)) {
                tempList.addAll(allItems);
                filterResults.values = tempList;
                filterResults.count = tempList.size();
                return filterResults;
            }

            // Trim and shrink multiple spaces into singles
            filterPattern = filterPattern.trim().replaceAll("\\s+", " ");

            // A single character only matches at the start of a property, longer patterns match anywhere
            boolean singleCharacter = filterPattern.length() == 1;

            // For each ITEM in all items list compare it by multiple properties
            for(int i=0; i < allItems.size(); i++) {
                // Each item is added at most once, because the checks form an else-if chain over
                // title, subtitle, description and description_short. For example, the pattern
                // "ab" keeps an item titled "Cabin" through the contains test. The
                // single-character pattern "c" keeps it through the prefix test, because "Cabin"
                // starts with "C".
                ListItem listItem = allItems.get(i);
                // Null entries never appear in filter results, even though setItems keeps them.
                if (listItem == null) continue;

                if (
                    (listItem.title != null) &&
                    ( (singleCharacter && StringUtils.startsWithIgnoreCase(listItem.title, filterPattern)) || (!singleCharacter && StringUtils.containsIgnoreCase(listItem.title, filterPattern)) )
                ) {
                    tempList.add(listItem);
                } else if (
                    (listItem.subtitle != null) &&
                    ( (singleCharacter && StringUtils.startsWithIgnoreCase(listItem.subtitle, filterPattern)) || (!singleCharacter && StringUtils.containsIgnoreCase(listItem.subtitle, filterPattern)) )
                ) {
                    tempList.add(listItem);
                } else if (
                    (listItem.description != null) &&
                    ( (singleCharacter && StringUtils.startsWithIgnoreCase(listItem.description, filterPattern)) || (!singleCharacter && StringUtils.containsIgnoreCase(listItem.description, filterPattern)) )
                ) {
                    tempList.add(listItem);
                } else if (
                    (listItem.description_short != null) &&
                    ( (singleCharacter && StringUtils.startsWithIgnoreCase(listItem.description_short, filterPattern)) || (!singleCharacter && StringUtils.containsIgnoreCase(listItem.description_short, filterPattern)) )
                ) {
                    tempList.add(listItem);
                }
            } // for : i

            filterResults.values = tempList;
            filterResults.count = tempList.size();
            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The worker's list replaces filteredItems as a whole and allItems stays as it was, so
            // resetFilter or an empty constraint can bring every item back.
            filteredItems = (List<ListItem>)results.values;
            notifyDataSetChanged();
        }
    }; // itemFilter : Filter

    @Override
    public Filter getFilter() {
        // Every call returns the same Filter instance.
        return itemFilter;
    }

}
