/*
 * Shows the cinema movie list, narrows it with a text search, and opens the filter, movie details
 * and ticket history screens. Each of those screens is reached by writing AppState.screen and then
 * starting CinemaActivity, so the screen value must be set before the intent starts. Movies come
 * from a get_movies2 request built from the AppState filter fields. The response is loaded into
 * AppState.catalog, whose item list backs the adapter, and the adapter is then invalidated.
 * logScreenView decides when to load: once for each new view, and again after the filter screen
 * was opened.
 */
package app.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.api.ApiClient;
import app.base.BaseContentFragment;
import app.base.BaseActivity;
import app.core.AppContext;
import app.data.ItemCatalog;
import app.state.AppState;
import app.util.DateUtils;
import app.util2.Logger;
import app.util2.UiUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

import ro.talbetro.bsc.CinemaActivity;
import ro.talbetro.bsc.R;
import ro.talbetro.bsc.apphelpers.CoreApplication;
import ro.talbetro.bsc.widgets.adapters.MoviesAdapter;
import app.core.Preferences;

public class CinemaFragment extends BaseContentFragment {

    ListView moviesList;
    MoviesAdapter moviesAdapter;

    TextView filtersDefaultText;
    TextView filtersActiveText;

    LinearLayout filtersLayout;
    LinearLayout textSearchLayout;
    EditText textSearchField;

    /**
     * Reset to true by setupMoviesList, so each newly created view loads the movies once, on its
     * first logScreenView.
     */
    boolean firstLoad = true;
    /**
     * Set when the filter screen is started and cleared by logScreenView, so coming back from the
     * filters reloads the list with the new filter values.
     */
    boolean reloadPending = false;

    /**
     * reloadPending is set only after startActivity returns, so if starting the activity throws,
     * no reload is queued.
     */
    private void openFilters(final View v) {
        try {
            AppState.screen = BaseActivity.Screen.CINEMA_FILTERS;
            startActivity(new Intent(requireContext(), CinemaActivity.class));
            reloadPending = true;
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void openTextSearch(final View v) {
        showTextSearch();
    }

    private void closeTextSearch(final View v) {
        hideTextSearch();
    }

    /**
     * The list position goes straight to AppState.catalog.getItem, so adapter rows and catalog
     * items must line up index for index.
     */
    private void onMovieClicked(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The selected movie id is reset to 0 for every newly opened movie.
            AppState.selectedMovieId = 0;
            AppState.selectedCatalogItem = AppState.catalog.getItem(position);
            AppState.screen = BaseActivity.Screen.CINEMA_DETAILS;
            startActivity(new Intent(requireContext(), CinemaActivity.class));
        } catch (Exception e) { e.printStackTrace(); }

    }

    /**
     * The spinner is hidden first, so it goes away even when the response carries an error. When
     * UiUtils.showErrorFor returns false, the catalog is cleared and refilled from the response,
     * and then updateEmptyState redraws the list and the filter label.
     */
    private void handleMoviesResponse(final JSONObject response) {
        showContent();

        Logger.log(response);

        if (!UiUtils.showErrorFor(response, CinemaFragment.this)) {
            // Clearing first keeps items from the previous load from mixing with the new ones.
            AppState.catalog.clear();

            try {
                String res = "{\"error\":false,\"errors\":[],\"items\":[{\"id\":\"170844\",\"vista_id\":\"HO00005186\",\"title\":\"Sonic the Hedgehog\",\"thumb\":\"https:\\/\\/s3proxygw.cineplexx.at\\/vapc-ro-pimcore\\/assets\\/movies\\/Sonic\\/sonic-the-hedgehog-423260l-1600x1200-n-acb0777a.jpg\", \"tags\":[\"ala\",\"bala\"],\"subtitle\":\"wtf | nope\", \"schedule\":[{\"date\":\"2020-09-13 18:20:31\"}]}]}";

                JSONObject json = new JSONObject(res);


                // If loadItems throws, the exception is only printed and updateEmptyState is
                // skipped, so the list is not redrawn.
                AppState.catalog.loadItems(response);
                updateEmptyState();
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * A failed request does not clear the catalog, so updateEmptyState redraws whatever the
     * previous load left, and the error is shown after that.
     */
    private void handleMoviesError(VolleyError error) {
        showContent();
        updateEmptyState();

        UiUtils.showErrorFor(error, CinemaFragment.this);
    }

    private void openMyTickets(final View v) {
        openTicketsHistory();
    }

    /**
     * Only non-null filters are sent. dateStamp takes the hours filter when one is set, otherwise
     * today's date formatted by DateUtils.
     */
    private void loadMovies() {
        // Prepare parameters
        showProgress();
        HashMap<String, String> params = new HashMap<>();
        if (AppState.filterType != null) {
            params.put("type", AppState.filterType);
        }
        if (AppState.filterGenre != null) {
            params.put("genre", AppState.filterGenre);
        }
        if (AppState.filterDay != null) {
            params.put("day", AppState.filterDay);
        }
        // Example: with filterHours set, that same string is sent as hours and becomes
        // catalog.dateStamp. With it null, no hours parameter is sent and dateStamp is today's
        // date.
        if (AppState.filterHours != null) {
            params.put("hours", AppState.filterHours);
            AppState.catalog.dateStamp = AppState.filterHours;
        } else {
            // Show times are in Bucharest time, so today is taken there too.
            DateUtils.applyTimeZone();
            AppState.catalog.dateStamp = DateUtils.formatIsoDate(new Date());
        }

        // The request runs asynchronously, and both listeners hide the spinner shown above, so
        // progress stays visible until one of them runs.
        ApiClient.get(
                "get_movies2",
                params,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        handleMoviesResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        handleMoviesError(error);
                    }
                }
        );
    }


    /**
     * The section number is kept in the arguments bundle under section_number, which lasts across
     * fragment recreation. This class never reads it back.
     */
    public static CinemaFragment newInstance(int sectionNumber) {
        CinemaFragment fragment = new CinemaFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public CinemaFragment() {
    }

    /**
     * The search bar takes the place of the filter bar. The two layouts are toggled together so
     * only one shows at a time.
     */
    private void showTextSearch() {
        try {
            CoreApplication.logCategoryActionLabel("Cinema", "open_search", "Search button");

            filtersLayout.setVisibility(View.GONE);
            textSearchLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns early if setupMoviesList has not built the adapter yet. notifyDataSetInvalidated
     * makes the list redraw from the catalog's item list that the adapter was built on.
     */
    private void updateEmptyState() {
        if (moviesAdapter == null) {
            return;
        }

        moviesAdapter.notifyDataSetInvalidated();

        // A null filterSummary shows the default filter text. Otherwise the message replaces it.
        if (AppState.filterSummary == null) {
            filtersDefaultText.setVisibility(View.VISIBLE);
            filtersActiveText.setVisibility(View.GONE);
        } else {
            filtersDefaultText.setVisibility(View.GONE);
            filtersActiveText.setVisibility(View.VISIBLE);
            filtersActiveText.setText(AppState.filterSummary);
        }
    }

    /**
     * Runs on every text change. The catalog narrows its items for the text, and the adapter is
     * invalidated to show the result. An empty string, as sent by hideTextSearch, goes to
     * filterItems like any other text.
     */
    private void filterMovies(CharSequence text) {
        try {
            AppState.catalog.filterItems(text);
            if (moviesAdapter != null) {
                moviesAdapter.notifyDataSetInvalidated();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every view looked up here must exist in fragment_cinema, because the findViewById results
     * are used without null checks.
     */
    private void bindViews(View view) {
        filtersDefaultText = view.findViewById(R.id.filtersDefaultText);
        filtersActiveText = view.findViewById(R.id.filtersActiveText);

        LinearLayout filtersContainer = view.findViewById(R.id.filtersCont);
        filtersContainer.setOnClickListener((View v) -> openFilters(v));

        RelativeLayout tsBtn = view.findViewById(R.id.textSearchBtnLay);
        tsBtn.setOnClickListener((View v) -> openTextSearch(v));

        filtersLayout = view.findViewById(R.id.filtersLay);
        textSearchLayout = view.findViewById(R.id.textSearchLay);
        textSearchField = view.findViewById(R.id.textSearch);
        // Only onTextChanged acts, so the list is filtered as the text changes, including when
        // hideTextSearch clears the field.
        textSearchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterMovies(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        RelativeLayout tsCloseBtn = view.findViewById(R.id.textSearchCloseLay);
        tsCloseBtn.setOnClickListener((View v) -> closeTextSearch(v));
    }

    /**
     * A fresh ItemCatalog replaces the shared one each time the view is created, and firstLoad is
     * reset so that logScreenView fills it. The adapter is built over the catalog's item list, so
     * later catalog changes show up once the adapter is invalidated.
     */
    private void setupMoviesList(View rootView) {
        AppState.catalog = null;
        AppState.catalog = new ItemCatalog();
        firstLoad = true;
        moviesAdapter = new MoviesAdapter(requireActivity(), R.layout.list_item_movies, AppState.catalog.getItems());

        moviesList = rootView.findViewById(R.id.list);
        moviesList.setAdapter(moviesAdapter);
        moviesList.setOnItemClickListener((parent, view, position, id) -> onMovieClicked(parent, view, position, id));
    }

    /**
     * Without a session token this shows a login-required alert and opens no screen.
     */
    private void openTicketsHistory() {
        try {
            final Context context = requireContext();
            final String token = Preferences.getSessionToken();

            if (token == null) {
                UiUtils.showAlertRes(
                        context,
                        R.string.empty,
                        R.string.cinema_tickets_history_login_required_msg
                );
                return;
            }

            AppState.screen = BaseActivity.Screen.CINEMA_TICKETS_HISTORY;
            startActivity(new Intent(context, CinemaActivity.class));
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Clearing the text fires the TextWatcher, and filterMovies("") then runs once more
     * explicitly. The bars are swapped back so the filter bar shows again.
     */
    private void hideTextSearch() {
        try {
            textSearchField.setText("");
            textSearchField.clearFocus();
            filtersLayout.setVisibility(View.VISIBLE);
            textSearchLayout.setVisibility(View.GONE);
            filterMovies("");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * progressView is assigned here because showProgress and showContent use it without a null
     * check. The movies are not loaded here but on the first logScreenView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cinema, container, false);

        progressView = rootView.findViewById(R.id.content_progress);

        Button tickBtn = rootView.findViewById(R.id.myTicketsBtn);
        tickBtn.setOnClickListener((View v) -> openMyTickets(v));

        bindViews(rootView);
        setupMoviesList(rootView);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The keyboard is hidden through the main activity held in AppContext, not through this
        // fragment's host.
        UiUtils.hideKeyboard(AppContext.getMainActivity());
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
        // The first screen view of each new view loads the movies. Later views reload only after
        // the filter screen was opened.
        super.logScreenView();

        // firstLoad is checked first. If both flags are true, only one load runs and reloadPending
        // stays set, so the next screen view loads again.
        if (firstLoad) {
            firstLoad = false;
            loadMovies();
        } else if (reloadPending) {
            reloadPending = false;
            loadMovies();
        }
    }

}
