/*
 * Loads cinema filter options from the "get_movies_filters2" endpoint and lets the user pick a
 * type, genre, day and hour interval from spinners. The choice is stored in static AppState fields
 * before the screen goes back. The first logScreenView calls fetchFilters, whose callbacks run
 * parseFilters to fill the option lists and then populateSpinners, which builds adapters from
 * those lists and preselects whatever AppState already holds. Choosing a type switches the genre
 * spinner between movie and show genres. Position 0 of every list is read as no filter.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import app.api.ApiClient;
import app.base.BaseContentFragment;
import app.util.JoinUtils;
import app.util2.Logger;
import app.util2.UiUtils;

import app.state.AppState;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.talbetro.bsc.R;
import ro.talbetro.bsc.models.Profile;
import ro.talbetro.bsc.widgets.NavBar;
import ro.talbetro.bsc.widgets.adapters.PaddedStringAdapter;
import ro.talbetro.bsc.widgets.adapters.SimpleItem;

/**
 * A fragment that shows cinema filters.
 */
public class CinemaFiltersFragment extends BaseContentFragment implements View.OnClickListener,
        NavBar.OnNavItemClickListener, Profile.ProfileListener {

    /**
     * If true, it will do a network request to fetch the data.
     */
    boolean needsDataLoad = true;

    /**
     * Bound in bindViews; the form container only becomes visible once populateSpinners runs.
     */
    LinearLayout filtersFormContainer;
    Spinner typeSpinner;
    Spinner genreSpinner;
    Spinner daySpinner;
    Spinner hourSpinner;

    View rootView;

    /**
     * Each list matches its spinner row for row, so an adapter position is also a list index,
     * which applyFilters and indexOfKey rely on. Parsed items keyed "default" are placed at index
     * 0, the slot read as no filter.
     */
    ArrayList<SimpleItem> typeOptions = new ArrayList<SimpleItem>();
    ArrayList<SimpleItem> movieGenreOptions = new ArrayList<SimpleItem>();
    /**
     * Genres offered when the selected type's key is anything other than "movies".
     */
    ArrayList<SimpleItem> showGenreOptions = new ArrayList<SimpleItem>();
    ArrayList<SimpleItem> dayOptions = new ArrayList<SimpleItem>();
    ArrayList<SimpleItem> hourOptions = new ArrayList<SimpleItem>();

    /**
     * Returns a new instance of this fragment for the given section number.
     */
    public static CinemaFiltersFragment newInstance(int sectionNumber) {
        // The section number goes into the arguments bundle under "section_number", which the
        // framework keeps when it recreates the fragment.
        CinemaFiltersFragment fragment = new CinemaFiltersFragment();

        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cinema_filters, container, false);
        // Kept in a field because bindViews and populateSpinners look up their views from it.
        rootView = view;

        // progressView comes from the base class and is toggled by showProgress and showContent.
        progressView = view.findViewById(R.id.content_progress);

        getActivity().setTitle(R.string.cinema_filters_title);

        bindViews();

        return rootView;
    }

    private void bindViews() {
        // An exception from any lookup or listener setup is caught and printed, which leaves the
        // fields after it unset.
        try {
            filtersFormContainer = rootView.findViewById(R.id.filtersFormCont);
            typeSpinner = rootView.findViewById(R.id.filtersType);
            // Each type change reported by the spinner runs onTypeSelected, which is also where
            // the genre spinner receives its list and its stored selection.
            typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    onTypeSelected(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            genreSpinner = rootView.findViewById(R.id.filtersGenre);
            daySpinner = rootView.findViewById(R.id.filtersDay);
            hourSpinner = rootView.findViewById(R.id.filtersHourInterval);

            Button applyButton = rootView.findViewById(R.id.filtersApplyBtn);
            applyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyFilters();
                }
            });

            Button resetButton = rootView.findViewById(R.id.filtersResetBtn);
            resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetFilters();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void resetFilters() {
        // All five fields are cleared before leaving, so no filter stays set.
        AppState.filterSummary = null;
        AppState.filterType = null;
        AppState.filterGenre = null;
        AppState.filterDay = null;
        AppState.filterHours = null;
        getActivity().onBackPressed();
    }

    private void applyFilters() {
        try {
            // Cleared first so that any spinner left at position 0 ends up null instead of keeping
            // an earlier value.
            AppState.filterSummary = null;
            AppState.filterType = null;
            AppState.filterGenre = null;
            AppState.filterDay = null;
            AppState.filterHours = null;

            // prepare ui values
            ArrayList<String> uiValues = new ArrayList<String>();

            // type
            int selectedTypeIndex = typeSpinner.getSelectedItemPosition();
            String selectedType = null;
            // The item's label (its JSON "key") is stored in AppState, while its note (the JSON
            // "label") is the display text that goes into the summary.
            if (selectedTypeIndex > 0) {
                selectedType = typeOptions.get(selectedTypeIndex).label;
                AppState.filterType = selectedType;
                uiValues.add(typeOptions.get(selectedTypeIndex).note);
            }

            // genre; has to be after type
            int selectedGenreIndex = genreSpinner.getSelectedItemPosition();
            // The genre position is read against the list that matches the type: a type key of
            // "Movies" (case ignored) reads movieGenreOptions. Without a chosen type, no genre is
            // stored even if the spinner shows one.
            if (selectedGenreIndex > 0 && selectedType != null) {
                if (selectedType.equalsIgnoreCase("movies")) {
                    AppState.filterGenre = movieGenreOptions.get(selectedGenreIndex).label;
                    uiValues.add(movieGenreOptions.get(selectedGenreIndex).note);
                } else {
                    // show
                    AppState.filterGenre = showGenreOptions.get(selectedGenreIndex).label;
                    uiValues.add(showGenreOptions.get(selectedGenreIndex).note);
                }
            }

            // Day follows the same rule: position 0 leaves filterDay null.
            int selectedDayIndex = daySpinner.getSelectedItemPosition();
            if (selectedDayIndex > 0) {
                AppState.filterDay = dayOptions.get(selectedDayIndex).label;
                uiValues.add(dayOptions.get(selectedDayIndex).note);
            }

            // hour
            int selectedHourIndex = hourSpinner.getSelectedItemPosition();
            if (selectedHourIndex > 0) {
                AppState.filterHours = hourOptions.get(selectedHourIndex).label;
                uiValues.add(hourOptions.get(selectedHourIndex).note);
            }

            // Only chosen filters contribute, in type, genre, day, hour order. For example, notes
            // "Movies" and "Sunday" give "Movies | Sunday". With nothing chosen it stays null.
            AppState.filterSummary = uiValues.isEmpty() ? null : JoinUtils.join(uiValues, " | ");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Runs even when the try block threw, so the screen closes with whatever fields were set
        // before the failure.
        getActivity().onBackPressed();
    }

    private void onTypeSelected(int selectedPosition) {
        // With no type, the genre spinner is disabled but keeps its adapter and selection;
        // applyFilters ignores them because it needs a type.
        if (selectedPosition == 0) {
            genreSpinner.setEnabled(false);
        } else {
            genreSpinner.setEnabled(true);
            // Installs the matching genre list and restores AppState.filterGenre within it. A
            // genre key that is absent from this list selects row 0.
            if (typeOptions.get(selectedPosition).label.equalsIgnoreCase("movies")) {
                PaddedStringAdapter genreAdapter = createSpinnerAdapter(movieGenreOptions);
                genreSpinner.setAdapter(genreAdapter);
                genreSpinner.setSelection(indexOfKey(movieGenreOptions, AppState.filterGenre));
            } else {
                PaddedStringAdapter genreAdapter = createSpinnerAdapter(showGenreOptions);
                genreSpinner.setAdapter(genreAdapter);
                genreSpinner.setSelection(indexOfKey(showGenreOptions, AppState.filterGenre));
            }
        }
    }

    /**
     * Populates the spinners.
     */
    private void populateSpinners() {
        try {
            // Shown even when the lists are empty, because both fetch callbacks end by calling
            // this method.
            filtersFormContainer.setVisibility(View.VISIBLE);

            PaddedStringAdapter typeAdapter = createSpinnerAdapter(typeOptions);
            typeSpinner.setAdapter(typeAdapter);

            // Starts with movie genres; onTypeSelected replaces the list once the type spinner
            // reports its selection.
            PaddedStringAdapter genreAdapter = createSpinnerAdapter(movieGenreOptions);
            genreSpinner.setAdapter(genreAdapter);

            PaddedStringAdapter dayAdapter = createSpinnerAdapter(dayOptions);
            daySpinner.setAdapter(dayAdapter);

            PaddedStringAdapter hourAdapter = createSpinnerAdapter(hourOptions);
            hourSpinner.setAdapter(hourAdapter);

            // mark selected items
            typeSpinner.setSelection(indexOfKey(typeOptions, AppState.filterType));
            // Genre is not restored here; onTypeSelected does that against the list that matches
            // the type.
            daySpinner.setSelection(indexOfKey(dayOptions, AppState.filterDay));
            hourSpinner.setSelection(indexOfKey(hourOptions, AppState.filterHours));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows each item's note.
     */
    private PaddedStringAdapter createSpinnerAdapter(ArrayList<SimpleItem> items) {
        // Only the note text is shown, in list order, so row i maps back to items.get(i).
        List<String> allItems = new ArrayList<String>();
        for (int i = 0; i < items.size(); i++) {
            allItems.add(items.get(i).note);
        }
        return new PaddedStringAdapter(getActivity(), android.R.layout.simple_spinner_item, allItems);
    }

    private int indexOfKey(ArrayList<SimpleItem> items, String key) {
        for (int i = 0, s = items.size(); i < s; i++) {
            // The comparison ignores case, so key "SUNDAY" matches label "sunday". A null key
            // never matches, because equalsIgnoreCase(null) is false, so null and unknown keys
            // both return 0, the no-filter row.
            if (items.get(i).label.equalsIgnoreCase(key)) {
                return i;
            }
        }

        return 0;
    }

    @Override
    public void showContent() {
        progressView.setVisibility(View.GONE);
    }

    @Override
    public void showProgress() {
        progressView.setVisibility(View.VISIBLE);
    }

    private void fetchFilters() {
        // Progress stays visible until one of the two callbacks calls showContent.
        showProgress();

        try {
            ApiClient.get(
                    "get_movies_filters2",
                    new HashMap<String, String>(),
                    null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // When showError reports a problem, parsing is skipped and the
                            // spinners are built from the lists as they are, which are empty on
                            // the first load.
                            showContent();
                            Logger.log(response);
                            if (!UiUtils.showError(response)) {
                                parseFilters(response);
                            }
                            populateSpinners();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showContent();
                            UiUtils.showError(error);
                            // The form is still populated after a network failure, so the user
                            // sees whatever options were parsed before.
                            populateSpinners();
                        }
                    }
            );
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void parseFilters(JSONObject json) {
        // Missing keys give null from optJSONArray, and parseOptions skips null arrays.
        try {
            // type
            parseOptions(json.optJSONArray("type"), typeOptions);

            // "genre" holds an array whose first object carries both lists, e.g.
            // [{"movies":[...],"shows":[...]}]. A missing or empty array leaves both genre lists
            // untouched.
            JSONArray genreArray = json.optJSONArray("genre");
            if (genreArray != null && genreArray.length() > 0) {
                JSONObject genreJson = genreArray.optJSONObject(0);
                if (genreJson != null) {
                    parseOptions(genreJson.optJSONArray("movies"), movieGenreOptions);
                    parseOptions(genreJson.optJSONArray("shows"), showGenreOptions);
                }
            }

            parseOptions(json.optJSONArray("day"), dayOptions);
            parseOptions(json.optJSONArray("hours"), hourOptions);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void parseOptions(JSONArray array, ArrayList<SimpleItem> collection) {
        if (array == null) {
            return;
        }

        try {
            for (int i = 0, s = array.length(); i < s; i++) {
                JSONObject itemJson = array.getJSONObject(i);
                SimpleItem item = new SimpleItem();
                // number is the item's 1-based position in the JSON array, taken before any
                // reordering.
                item.number = i + 1;
                // The JSON "key" (trimmed) becomes label and the JSON "label" becomes note;
                // missing values become "".
                item.label = itemJson.optString("key", "").trim();
                item.note = itemJson.optString("label", "");

                // Example: {"key":" default ","label":"All"} becomes label "default" and is
                // inserted at index 0, shifting items already added one place to the right.
                if (item.label.equalsIgnoreCase("default")) {
                    collection.add(0, item);
                } else {
                    collection.add(item);
                }
            }
        } catch (Exception ex) {
            // A non-object entry makes getJSONObject throw, which ends the loop while keeping the
            // items already added.
            ex.printStackTrace();
        }
    }

    @Override
    public void logScreenView() {
        super.logScreenView();
        // Fetches only on the first screen view; later views reuse the lists already parsed.
        if (needsDataLoad) {
            fetchFilters();
            needsDataLoad = false;
        }
    }

    @Override
    public void onClick(View view) {
        // NOP
    }

    @Override
    public void onNavItemClicked(View item) {
        // Only the nav bar back button is handled; it leaves the screen without touching the
        // filters.
        if (item.getId() == R.id.nav_bar_back_btn) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onProfileUpdated(boolean success) {
        // NOP.
    }
}
