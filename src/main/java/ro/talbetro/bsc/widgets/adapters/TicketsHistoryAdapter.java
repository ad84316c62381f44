/*
 * Lists cinema bookings from a list of BookingSummary. Each row shows a poster, title, subtitle,
 * an optional date chip and tag chips, and an old-bookings header appears above the first past
 * booking. getView inflates the caller's layout for each new row, caches its children in a
 * ViewHolder kept as the row tag, and rebinds every field on each call. Each visibility is set
 * both ways because rows are recycled.
 */
package ro.talbetro.bsc.widgets.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import app.cinema.BookingSummary;

import java.util.ArrayList;

import app.api.ApiClient;

import org.apmem.tools.layouts.FlowLayout;

import ro.talbetro.bsc.R;
import ro.talbetro.bsc.widgets.TagGreen;

public class TicketsHistoryAdapter extends ArrayAdapter<BookingSummary> {
    private ImageLoader imageLoader;
    private LayoutInflater inflater;

    /**
     * This is the same list that is handed to ArrayAdapter; getCount and getView read it directly.
     */
    private ArrayList<BookingSummary> bookings;
    private int layoutResId;

    public TicketsHistoryAdapter(Activity activity, int resourceLayout, ArrayList<BookingSummary> bookingsList) {
        super(activity, resourceLayout, bookingsList);

        bookings = bookingsList;
        layoutResId = resourceLayout;

        inflater = LayoutInflater.from(activity);
        imageLoader = ApiClient.getInstance(null).getImageLoader();
    }

    @Override
    public int getCount() {
        return bookings.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BookingSummary booking = bookings.get(position);
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(layoutResId, null);

            holder = new ViewHolder();
            holder.thumb = convertView.findViewById(R.id.thumb);

            holder.title = convertView.findViewById(R.id.title);
            holder.subtitle = convertView.findViewById(R.id.subtitle);

            holder.tags = convertView.findViewById(R.id.tags);

            holder.bookingDateF = convertView.findViewById(R.id.bookingDateF);
            holder.oldBookingsLay = convertView.findViewById(R.id.oldBookingsLay);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // The old-bookings section shows only above the first past booking.
        holder.oldBookingsLay.setVisibility(booking.firstPast ? View.VISIBLE : View.GONE);

        // Caps the poster at 400 by 800 pixels before loading it through the shared loader.
        holder.thumb.setMaxWidth(400);
        holder.thumb.setMaxHeight(800);
        holder.thumb.setImageUrl(booking.thumb, imageLoader);

        holder.title.setText(booking.title);
        holder.subtitle.setText(booking.subtitle);

        // The date chip shows only while a booking is neither canceled nor past.
        if (!booking.canceled && !booking.past) {
            holder.bookingDateF.setVisibility(View.VISIBLE);
            // The date text reaches the TagGreen chip through setTag, the same call the tag chips
            // below use.
            holder.bookingDateF.setTag(booking.dateText);
        } else {
            // Hiding it here matters because a recycled row may still show the chip of an upcoming
            // booking.
            holder.bookingDateF.setVisibility(View.GONE);
        }

        // The chips are rebuilt on every bind, one TagGreen per entry in booking.tags.
        holder.tags.removeAllViews();

        for (int i=0, ni=booking.tags.size(); i < ni; i++) {
            TagGreen tagView = new TagGreen(getContext());
            tagView.setTag(booking.tags.get(i));
            holder.tags.addView(tagView);
        }

        return convertView;
    } // getView

    /**
     * The layout needs views with the ids thumb, title, subtitle, tags, bookingDateF and
     * oldBookingsLay, or these fields stay null.
     */
    private static class ViewHolder {
        NetworkImageView thumb;
        TextView title;
        TextView subtitle;
        FlowLayout tags;
        TagGreen bookingDateF;
        LinearLayout oldBookingsLay;
    }

}
