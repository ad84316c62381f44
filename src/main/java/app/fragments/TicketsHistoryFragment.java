/*
 * Lists the user's cinema bookings and opens the detail screen for a tapped row. onCreateView
 * builds the list over a BookingList holder. logScreenView fetches the bookings on its first call,
 * and again whenever AppState.reloadRequired is set, for example by the detail screen after a
 * cancel; it clears the flag when it reloads. Tapping a row stores that booking's id and the
 * target screen in AppState before starting CinemaActivity.
 */
package app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.api.ApiClient;
import app.base.BaseContentFragment;
import app.base.BaseActivity.Screen;
import app.data.BookingList;
import app.util.Logger;
import app.util2.UiUtils;

import app.state.AppState;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

import ro.talbetro.bsc.CinemaActivity;
import ro.talbetro.bsc.R;
import ro.talbetro.bsc.widgets.adapters.TicketsHistoryAdapter;

public class TicketsHistoryFragment extends BaseContentFragment {

    View rootView;
    ListView listView;
    TicketsHistoryAdapter adapter;
    BookingList bookingList;

    boolean firstLoad = true;

    private void setupList() {
        bookingList = new BookingList();
        // The adapter is built over bookingList.getBookings(). refreshAdapter redraws it after
        // the holder is cleared and refilled.
        adapter = new TicketsHistoryAdapter(getActivity(), R.layout.list_item_tickets_history, bookingList.getBookings());
        listView = rootView.findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openBookingDetails(position);
            }
        });
    }

    /**
     * A good reply replaces the whole list. A network error redraws the existing list unchanged. A
     * server-reported error leaves it untouched.
     */
    private void loadBookings() {
        showProgress();
        ApiClient.postJson("get_movie_bookings2", new JSONObject(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                showContent();
                if (!UiUtils.showError(response)) {
                    // Clearing first keeps repeated reloads from appending duplicate rows.
                    bookingList.clear();
                    bookingList.loadBookings(response);
                    refreshAdapter();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showContent();
                refreshAdapter();
                UiUtils.showError(error);
            }
        });
    }

    public static TicketsHistoryFragment newInstance(int sectionNumber) {
        TicketsHistoryFragment f = new TicketsHistoryFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        f.setArguments(args);
        return f;
    }

    private void openBookingDetails(int position) {
        try {
            // The row position indexes bookingList directly, because the adapter shows that
            // holder's list in the same order. A bad position throws into the catch, and nothing
            // opens.
            AppState.bookingId = bookingList.getBooking(position).id;
            AppState.screen = Screen.CINEMA_TICKETS_HISTORY_DETAILS;
            startActivity(new Intent(getActivity(), CinemaActivity.class));
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * notifyDataSetInvalidated makes the list rebuild from the shared list. The null check covers
     * a reply that arrives before setupList has run.
     */
    private void refreshAdapter() {
        if (adapter == null) return;
        adapter.notifyDataSetInvalidated();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_tickets_history, container, false);
        progressView = rootView.findViewById(R.id.content_progress);

        setupList();

        return rootView;
    }

    @Override
    public void showContent() {
        progressView.setVisibility(View.GONE);
    }

    @Override
    public void showProgress() {
        progressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void logScreenView() {
        super.logScreenView();
        if (firstLoad) {
            loadBookings();
            firstLoad = false;
        }
        Logger.log("Vars.isReloadRequired = " + AppState.reloadRequired);
        // The flag is cleared before reloading, so later screen views don't refetch unless another
        // screen sets it again.
        if (AppState.reloadRequired) {
            AppState.reloadRequired = false;
            loadBookings();
        }
    }

}
