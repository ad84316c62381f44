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

/**
 * Booking history rows. Each flag below sets visibility in both directions, so recycled rows never
 * keep stale state.
 */
public class TicketsHistoryAdapter extends ArrayAdapter<BookingSummary> {
    private ImageLoader imageLoader;
    private LayoutInflater inflater;

    private ArrayList<BookingSummary> tickets;
    private int layoutResId;

    public TicketsHistoryAdapter(Activity activity, int resourceLayout, ArrayList<BookingSummary> ticketsObj) {
        super(activity, resourceLayout, ticketsObj);

        // This is the same list handed to the superclass. Count and rows come from it.
        tickets = ticketsObj;
        layoutResId = resourceLayout;

        inflater = LayoutInflater.from(activity);
        imageLoader = ApiClient.getInstance(null).getImageLoader();
    }

    @Override
    public int getCount() {
        return tickets.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BookingSummary ticket = tickets.get(position);
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(layoutResId, null);

            holder = new ViewHolder();
            holder.thumb = (NetworkImageView)convertView.findViewById(R.id.thumb);

            holder.title = (TextView)convertView.findViewById(R.id.title);
            holder.subtitle = (TextView)convertView.findViewById(R.id.subtitle);

            holder.tags = (FlowLayout)convertView.findViewById(R.id.tags);

            holder.bookingDateF = (TagGreen)convertView.findViewById(R.id.bookingDateF);
            holder.oldBookingsLay = (LinearLayout)convertView.findViewById(R.id.oldBookingsLay);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // The old-bookings section shows only for used bookings.
        holder.oldBookingsLay.setVisibility(ticket.used ? View.VISIBLE : View.GONE);

        holder.thumb.setMaxWidth(400);
        holder.thumb.setMaxHeight(800);
        holder.thumb.setImageUrl(ticket.thumb, imageLoader);

        holder.title.setText(ticket.title);
        holder.subtitle.setText(ticket.subtitle);

        // The booking number chip shows only while a booking is neither paid nor canceled.
        if (!ticket.paid && !ticket.canceled) {
            holder.bookingDateF.setVisibility(View.VISIBLE);
            holder.bookingDateF.setTag(ticket.bookingNumber);
        } else {
            holder.bookingDateF.setVisibility(View.GONE);
        }

        // The chips are rebuilt on every bind, one TagGreen per entry in ticket.tickets.
        holder.tags.removeAllViews();

        for (int i=0, ni=ticket.tickets.size(); i < ni; i++) {
            TagGreen tagView = new TagGreen(getContext());
            tagView.setTag(ticket.tickets.get(i));
            holder.tags.addView(tagView);
        }

        return convertView;
    } // getView

    private static class ViewHolder {
        NetworkImageView thumb;
        TextView title;
        TextView subtitle;
        FlowLayout tags;
        TagGreen bookingDateF;
        LinearLayout oldBookingsLay;
    }

}
