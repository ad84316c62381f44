/*
 * Shows featured list items as swipeable pages, each with a remote thumbnail and a title, and
 * reports taps to one registered listener. Items arrive as a list through setItems or as a JSON
 * array through setItemsFromJson, which converts each entry with ListItem.fromJson.
 * instantiateItem builds each page, stores its ListItem as the view tag and makes this adapter its
 * click handler, so onClick can pass the tapped page, and through its tag the item, to the
 * listener. The page view is also the key object that isViewFromObject and destroyItem work with.
 */
package ro.talbetro.bsc.widgets.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

import androidx.viewpager.widget.PagerAdapter;

import app.api.ApiClient;

import org.json.JSONArray;

import ro.talbetro.bsc.R;
import ro.talbetro.bsc.models.ListItem;

public class HeroPagerAdapter extends PagerAdapter implements View.OnClickListener {

    /**
     * Receives the tapped page view; the ListItem it shows is stored as that view's tag.
     */
    public interface OnItemClickListener {
        void onHeroItemClick(View view);
    }
    private OnItemClickListener listener;
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    private ArrayList<ListItem> items;

    private LayoutInflater inflater;

    public HeroPagerAdapter(Context c) {
        super();

        init(c, null);
    }

    private void init(Context c, Object param) {
        if (c == null) return;

        inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (param == null) return;

        if (param instanceof ArrayList) {
            setItems((ArrayList<ListItem>)param);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((RelativeLayout) object);
    }

    @Override
    public int getCount() {
        return (items == null) ? 0 : items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = inflater.inflate(R.layout.list_item_hero, container, false);

        ListItem item = items.get(position);

        NetworkImageView imageView = itemView.findViewById(R.id.image);

        imageView.setBackground(null);

        imageView.setImageUrl(item.thumb, ApiClient.getInstance(null).getImageLoader());

        TextView title = itemView.findViewById(R.id.title);
        title.setText(item.title);

        // Storing the item as the tag lets the click listener tell which item was tapped without
        // knowing its position.
        itemView.setTag(item);
        itemView.setOnClickListener(this);

        container.addView(itemView);

        return itemView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((RelativeLayout) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is rebuilt after setItems, so replaced items show their own title and image.
        return POSITION_NONE;
    }

    @Override
    public void onClick(View view) {
        // Taps that happen before a listener is set are ignored.
        if (listener == null) return;

        listener.onHeroItemClick(view);
    }

    public void setItems(ArrayList<ListItem> itemsObjects) {
        items = itemsObjects;

        notifyDataSetChanged();
    }

    /**
     * A null array leaves the current items in place. Entries that are not JSON objects give null
     * from optJSONObject, and any entry that ListItem.fromJson turns into null is skipped. For
     * example, an array of three entries with one bad entry yields two pages.
     */
    public void setItemsFromJson(JSONArray itemsFromJson) {
        if (itemsFromJson == null) return;

        ArrayList<ListItem> itemsObj = new ArrayList<>();

        for(int i=0; i < itemsFromJson.length(); i++) {
            ListItem item = ListItem.fromJson(itemsFromJson.optJSONObject(i));
            if (item == null) continue;

            itemsObj.add(item);
        }

        setItems(itemsObj);
    }

}
