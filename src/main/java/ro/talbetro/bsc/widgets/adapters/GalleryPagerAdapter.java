/*
 * Shows a swipeable gallery of remote images, one page per URL in a list. The pager calls
 * instantiateItem to inflate a page, load its URL through the Volley image loader taken from
 * ApiClient and add the page to the container. The page view itself is returned as the key object,
 * which isViewFromObject matches by identity and destroyItem removes. The URL list is the only
 * data, and both the constructor (through init) and later callers replace it with setImageUrls.
 */
package ro.talbetro.bsc.widgets.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

import androidx.viewpager.widget.PagerAdapter;

import app.api.ApiClient;

import ro.talbetro.bsc.R;

public class GalleryPagerAdapter extends PagerAdapter {
    private ArrayList<String> imageUrls;

    private LayoutInflater inflater;

    public GalleryPagerAdapter(Context c, ArrayList<String> imgUrls) {
        super();

        init(c, imgUrls);
    }

    /**
     * A null context leaves the inflater unset, and only an ArrayList parameter is taken as the
     * URL list.
     */
    private void init(Context c, Object param) {
        if (c == null) return;

        inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (param == null) return;

        if (param instanceof ArrayList) {
            setImageUrls((ArrayList<String>)param);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast expects the root of list_item_gallery to be a RelativeLayout, because the key
        // object is the inflated page itself.
        container.removeView((RelativeLayout) object);
    }

    @Override
    public int getCount() {
        return (imageUrls == null) ? 0 : imageUrls.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = inflater.inflate(R.layout.list_item_gallery, container, false);

        NetworkImageView imageView = itemView.findViewById(R.id.image);

        imageView.setBackground(null);

        String imgUrl = imageUrls.get(position);

        imageView.setImageUrl(imgUrl, ApiClient.getInstance(null).getImageLoader());

        container.addView(itemView);

        return itemView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((RelativeLayout) object);
    }

    /**
     * Keeps the caller's list as given, and notifyDataSetChanged makes the pager read getCount
     * again.
     */
    public void setImageUrls(ArrayList<String> imgUrls) {
        imageUrls = imgUrls;

        notifyDataSetChanged();
    }

}
