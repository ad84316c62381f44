/*
 * Lists movies from a list of CatalogItem, showing each one's poster, title, subtitle, tag chips
 * and showtime chips in a layout the caller chooses. getView inflates that layout once for each
 * new row, keeps its child views in a ViewHolder stored as the row tag, and on every bind refills
 * them from the movie at that position. Posters load through the image loader taken from ApiClient
 * in the constructor.
 */
package ro.talbetro.bsc.widgets.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

import app.api.ApiClient;

import app.cinema.CatalogItem;

import org.apmem.tools.layouts.FlowLayout;

import ro.talbetro.bsc.R;
import ro.talbetro.bsc.widgets.TagGreen;

public class MoviesAdapter extends ArrayAdapter<CatalogItem> {
    private ImageLoader imageLoader;
    private LayoutInflater inflater;

    /**
     * This is the same list that is passed to ArrayAdapter; getCount and getView read it directly.
     */
    private List<CatalogItem> movies;
    private int layoutResId;

    public MoviesAdapter(Activity activity, int resourceLayout, List<CatalogItem> moviesObj) {
        super(activity, resourceLayout, moviesObj);

        movies = moviesObj;
        layoutResId = resourceLayout;

        inflater = LayoutInflater.from(activity);
        imageLoader = ApiClient.getInstance(null).getImageLoader();
    }

    @Override
    public int getCount() {
        // The count follows the caller's list as it stands when the list view asks.
        return movies.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CatalogItem movie = movies.get(position);
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(layoutResId, null);

            holder = new ViewHolder();
            holder.thumb = convertView.findViewById(R.id.thumb);

            holder.title = convertView.findViewById(R.id.title);
            holder.subtitle = convertView.findViewById(R.id.subtitle);

            holder.tags = convertView.findViewById(R.id.tags);
            holder.hours = convertView.findViewById(R.id.hours);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Caps the poster at 400 by 800 pixels before its URL is loaded.
        holder.thumb.setMaxWidth(400);
        holder.thumb.setMaxHeight(800);
        holder.thumb.setImageUrl(movie.thumb, imageLoader);

        holder.title.setText(movie.title);
        holder.subtitle.setText(movie.subtitle);

        // A recycled row still holds the previous movie's chips, so both chip panels are emptied
        // before new chips are added.
        holder.tags.removeAllViews();

        for (int i=0, ni=movie.tags.size(); i < ni; i++) {
            TagGreen tagView = new TagGreen(getContext());
            tagView.setTag(movie.tags.get(i));
            holder.tags.addView(tagView);
        }

        holder.hours.removeAllViews();

        // Showtimes use TagGreen chips, like the tags above.
        for (int i=0, ni=movie.times.size(); i < ni; i++) {
            TagGreen tagView = new TagGreen(getContext());
            tagView.setTag(movie.times.get(i));
            holder.hours.addView(tagView);
        }

        return convertView;
    } // getView

    /**
     * The chosen layout needs views with the ids thumb, title, subtitle, tags and hours, or these
     * fields stay null.
     */
    private static class ViewHolder {
        NetworkImageView thumb;
        TextView title;
        TextView subtitle;
        FlowLayout tags;
        FlowLayout hours;
    }

}
