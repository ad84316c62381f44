/*
 * Shows one movie's details, its trailer and a day-by-day showtime picker that leads into booking.
 * On the first logScreenView call, loadData resets the movie and booking state held in AppState
 * and sends two requests: benefit seats go into AppState.bookingState, and movie details go into
 * movie. The movie callback runs bindMovie, which fills the text views, adds the trailer player
 * and builds the day tiles (showDays, addDayView) and the hour widgets (showHours). Tapping a day
 * re-highlights it and rebuilds the hours. Tapping an hour either opens login or shows the actions
 * dialog built in onCreateView, whose reserve and buy buttons set the booking mode and start
 * CinemaActivity.
 */
package app.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.ApiClient;
import app.base.BaseContentFragment;
import app.base.BaseActivity;
import app.base.NavBarFragmentActivity;
import app.booking.BookingState;
import app.cinema.MovieDetails;
import app.cinema.ShowTime;
import app.core.Preferences;
import app.state.AppState;
import app.util.DateUtils;
import app.util.ScreenMetrics;
import app.util2.Logger;
import app.util2.UiUtils;
import app.widgets.TwoLineView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONObject;

import ro.talbetro.bsc.CinemaActivity;
import ro.talbetro.bsc.LoginChooserActivity;
import ro.talbetro.bsc.R;
import ro.talbetro.bsc.apphelpers.CoreApplication;
import ro.talbetro.bsc.widgets.HtmlTextView;

/**
 * Implements the YouTube listener so the player fragment created in setupTrailer reports its
 * initialization back to this fragment.
 */
public class CinemaDetailsFragment extends BaseContentFragment implements YouTubePlayer.OnInitializedListener {

    View rootView;
    NetworkImageView thumbView;
    TextView titleView;
    TextView subtitleView;
    TextView directorView;
    TextView actorsView;
    HtmlTextView descriptionView;
    LinearLayout scheduleDaysLayout;
    FlowLayout scheduleHoursLayout;

    /**
     * The same object as AppState.currentMovie, assigned in loadData, so the parsed schedule and
     * selectedIndex are shared through AppState.
     */
    MovieDetails movie;
    /**
     * The day whose hours are listed; loadData sets it to now, and only highlightDate changes it
     * afterwards.
     */
    Date selectedDate;
    Dialog actionsDialog = null;
    /**
     * Created in showDays before any addDayView call, which uses it to size the day tiles.
     */
    ScreenMetrics screenMetrics;
    /**
     * Taken from the trailer URL's "v" query parameter in setupTrailer and cued in
     * onInitializationSuccess.
     */
    String videoId = null;
    /**
     * Keeps loadData to one run per fragment instance, so coming back to the screen neither
     * refetches nor resets the booking state.
     */
    boolean firstLoad = true;

    public CinemaDetailsFragment() {
    }

    public static CinemaDetailsFragment newInstance(int sectionNumber) {
        CinemaDetailsFragment fragment = new CinemaDetailsFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog is built here, before any data loads, so it already exists when an hour is
        // tapped; progressView is the base-class field toggled by showProgress and showContent.
        rootView = inflater.inflate(R.layout.fragment_cinema_details, container, false);
        progressView = rootView.findViewById(R.id.content_progress);

        thumbView = rootView.findViewById(R.id.thumb);
        titleView = rootView.findViewById(R.id.title);
        subtitleView = rootView.findViewById(R.id.subtitle);
        directorView = rootView.findViewById(R.id.director);
        actorsView = rootView.findViewById(R.id.actors);
        descriptionView = rootView.findViewById(R.id.description);
        scheduleDaysLayout = rootView.findViewById(R.id.schedule_days);
        scheduleHoursLayout = rootView.findViewById(R.id.schedule_hours);

        setupActionsDialog();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Closes a dialog that may still be showing so it goes away together with the view.
        actionsDialog.dismiss();
        super.onDestroyView();
    }

    @Override
    public void logScreenView() {
        super.logScreenView();
        Logger.log("updateUI");
        // Loading is tied to this callback rather than to view creation, and the flag makes it
        // happen only the first time.
        if (firstLoad) {
            loadData();
            firstLoad = false;
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // When the player restored its own state, nothing is cued again. On an
        // IllegalStateException from cueVideo, the provider is initialized again with this
        // listener, which brings control back into this method.
        if (!wasRestored) {
            player.setFullscreen(false);
            try {
                player.cueVideo(videoId);
            } catch (IllegalStateException e) {
                provider.initialize("YOUR_YOUTUBE_API_KEY", this);
            }
        }
    }

    @Override
    public void showContent() {
        progressView.setVisibility(View.GONE);
    }

    @Override
    public void showProgress() {
        progressView.setVisibility(View.VISIBLE);
    }

    private void loadData() {
        DateUtils.applyTimeZone();

        // Picks the id: selectedMovieId when it is positive, otherwise the catalog item's id,
        // otherwise an empty string. For example, selectedMovieId 42 gives "42", and 0 with a
        // catalog item id "abc" gives "abc".
        String movieId = AppState.selectedMovieId > 0 ? String.valueOf(AppState.selectedMovieId) : AppState.selectedCatalogItem == null ? "" : AppState.selectedCatalogItem.id;
        AppState.currentMovie = null;
        AppState.currentMovie = new MovieDetails();
        // A fresh BookingState is created before the benefit request, because applyBenefitSeats
        // writes into whatever AppState.bookingState holds when the response arrives.
        AppState.bookingState = new BookingState();
        movie = AppState.currentMovie;
        selectedDate = new Date();

        // Both requests are sent at once and neither callback waits for the other.
        loadBenefitSeats();
        loadMovie(movieId);
    }

    private void startCinemaActivity() {
        try {
            // The target screen is recorded in AppState before the activity starts; any exception
            // is printed and not rethrown.
            AppState.screen = BaseActivity.Screen.CINEMA_TICKETS;
            Intent intent = new Intent(getContext(), CinemaActivity.class);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * index is the showtime's position in the full movie.schedule list, not its position within
     * the day.
     */
    private void onHourSelected(final NavBarFragmentActivity activity, int index, Date date) {
        try {
            movie.selectedIndex = index;
            // A user with no session token is sent to login instead, and the dialog stays hidden.
            if (Preferences.getSessionToken() == null) {
                Intent intent = new Intent(activity, LoginChooserActivity.class);
                startActivity(intent);
            }
            else {
                // Reserving is offered only while at least bookingClosingTime minutes remain
                // before the show. For example, a show 30 minutes away with a closing time of 60
                // hides the reserve button, while buy stays visible.
                boolean bookingAvailable = DateUtils.minutesUntil(date) >= movie.bookingClosingTime;
                // The same dialog is reused for every tap, so the reserve button's visibility is
                // set again each time.
                Button actionReserve = actionsDialog.findViewById(R.id.actionReserve);
                actionReserve.setVisibility(bookingAvailable ? View.VISIBLE : View.GONE);
                actionsDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startReservation(int bookingMode) {
        try {
            AppState.bookingState.bookingMode = bookingMode;
            // A random UUID with its hyphens removed and letters uppercased: 32 hex characters.
            AppState.bookingState.userSessionId = UUID.randomUUID().toString().replace("-", "").toUpperCase();

            Handler mHandler = new Handler();
            // The activity starts 250 ms later, after the dialog has been dismissed; new Handler()
            // posts to the looper of the calling thread.
            mHandler.postDelayed(this::startCinemaActivity, 250);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The tapped view is ignored; only the schedule index and date matter.
     */
    private void onHourClick(NavBarFragmentActivity activity, int index, Date date, View sender) {
        onHourSelected(activity, index, date);
    }

    private void highlightDate(final NavBarFragmentActivity activity, LinearLayout dayLayout, Date date) {
        try {
            // Tapping the day that is already selected does nothing, so its hour list is not
            // rebuilt.
            if (DateUtils.isSameDay(selectedDate, date))
                return;

            selectedDate = date;
            int count = scheduleDaysLayout.getChildCount();
            // Every tile is first reset to the unselected colours. Each tile is assumed to be a
            // LinearLayout with the weekday text at child 0 and the month-day text at child 1, as
            // addDayView builds them.
            for (int i = 0; i < count; i++) {
                LinearLayout day = (LinearLayout) scheduleDaysLayout.getChildAt(i);
                day.setBackgroundColor(ContextCompat.getColor(activity, R.color.lightest_gray));
                TextView weekDay = (TextView) day.getChildAt(0);
                weekDay.setTextColor(ContextCompat.getColor(activity, R.color.gray));
                TextView monthDay = (TextView) day.getChildAt(1);
                monthDay.setTextColor(ContextCompat.getColor(activity, R.color.light_gray));
            }

            // These colours must match the ones addDayView gives the selected date.
            dayLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.white));
            TextView weekDay = (TextView) dayLayout.getChildAt(0);
            weekDay.setTextColor(ContextCompat.getColor(activity, R.color.green));
            TextView monthDay = (TextView) dayLayout.getChildAt(1);
            monthDay.setTextColor(ContextCompat.getColor(activity, R.color.blue));
            showHours(activity, date);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onDateLayoutClick(NavBarFragmentActivity activity, LinearLayout layout, Date date, View sender) {
        highlightDate(activity, layout, date);
    }

    private void loadMovie(final String id) {
        try {
            showProgress();
            HashMap<String, String> params = new HashMap<>();
            params.put("id", id);
            Logger.log("STOP HERE");
            final NavBarFragmentActivity activity = (NavBarFragmentActivity) getActivity();
            // The activity is captured when the request is sent and handed to both callbacks;
            // progress stays visible until one of them calls showContent.
            ApiClient.postMultipart("get_movie2", params, null, result -> onMovieLoaded(activity, result), error -> onMovieError(activity, error));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after both success and error, so on failure it binds whatever the freshly created
     * MovieDetails holds.
     */
    private void bindMovie(NavBarFragmentActivity activity) {
        try {
            if (movie.thumb.length() > 0) {
                thumbView.setBackground(null);
                thumbView.setImageUrl(movie.thumb, ApiClient.getInstance(null).getImageLoader());
                thumbView.setVisibility(View.VISIBLE);
            }

            titleView.setText(movie.title);
            titleView.setVisibility(View.VISIBLE);
            activity.setTitle(movie.title);

            subtitleView.setText(movie.subtitle);
            subtitleView.setVisibility(View.VISIBLE);

            // The full description is preferred and the short one is the fallback; when both are
            // empty, the view's visibility is left as it was.
            if (movie.description.length() > 0) {
                descriptionView.setHtmlText(movie.description);
                descriptionView.setVisibility(View.VISIBLE);
            } else if (movie.shortDescription.length() > 0) {
                descriptionView.setHtmlText(movie.shortDescription);
                descriptionView.setVisibility(View.VISIBLE);
            }

            if (movie.director.length() > 0) {
                directorView.setVisibility(View.VISIBLE);
                // The director and actors are inserted into formatted string resources, and each
                // view is hidden when its value is empty.
                directorView.setText(getString(R.string.cinema_movie_director, movie.director));
            } else {
                directorView.setVisibility(View.GONE);
            }

            if (movie.actors.length() > 0) {
                actorsView.setVisibility(View.VISIBLE);
                actorsView.setText(getString(R.string.cinema_movie_actors, movie.actors));
            } else {
                actorsView.setVisibility(View.GONE);
            }

            setupTrailer(activity);
            // The day tiles and hour widgets are built from the schedule that parseItem filled, so
            // this call must come after parsing.
            showDays(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static so it can be passed as a method reference without an instance; on failure the booking
     * state keeps the values it got from new BookingState().
     */
    private static void onBenefitError(VolleyError error) {
    }

    private void showHours(final NavBarFragmentActivity activity, final Date date) {
        try {
            // Clears the previous day's widgets before adding the ones for date.
            scheduleHoursLayout.removeAllViews();
            int count = movie.schedule.size();
            for (int i = 0; i < count; i++) {
                ShowTime showTime = movie.schedule.get(i);
                Date showDate = showTime.date;
                // Keeps only showtimes on the same calendar day, in schedule order. For example,
                // with a schedule of Mon 18:00, Tue 20:00 and Tue 22:00, choosing Tue yields
                // widgets carrying indices 1 and 2.
                if (DateUtils.isSameDay(showDate, date)) {
                    String start = DateUtils.formatHourMinute(showDate);
                    TwoLineView widget = new TwoLineView(getContext());
                    widget.setFirstLineText(start);
                    // The second line shows the screen name after an "@".
                    widget.setSecondLineText("@" + showTime.screenName);
                    widget.setClickable(true);
                    final int idx = i;
                    widget.setOnClickListener(view -> onHourClick(activity, idx, showDate, view));
                    scheduleHoursLayout.addView(widget);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showDays(NavBarFragmentActivity activity) {
        try {
            DateUtils.applyTimeZone();
            screenMetrics = new ScreenMetrics(activity);
            ArrayList<Date> dates = new ArrayList<>();
            int count = movie.schedule.size();
            // Collapses showtimes into distinct calendar days, keeping the order in which each day
            // first appears. For example, Mon 18:00, Mon 21:00 and Tue 20:00 give two tiles, Mon
            // and Tue.
            for (int i = 0; i < count; i++) {
                Date showDate = movie.schedule.get(i).date;
                boolean exists = false;
                for (int j = 0; j < dates.size(); j++) {
                    if (DateUtils.isSameDay(showDate, dates.get(j))) {
                        exists = true;
                        break;
                    }
                }

                if (!exists)
                    dates.add(showDate);
            }

            for (int i = 0; i < dates.size(); i++) {
                Date d = dates.get(i);
                addDayView(activity, d);
            }

            // Lists the hours for selectedDate, which starts as today; if there is no show today,
            // the hour area stays empty until a day is tapped.
            showHours(activity, selectedDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addDayView(final NavBarFragmentActivity activity, final Date date) {
        try {
            // The tile for the current selectedDate starts in the selected colours, matching those
            // used by highlightDate.
            boolean isSelectedDate = DateUtils.isSameDay(date, selectedDate);
            LinearLayout.LayoutParams params;
            LinearLayout itemLayout = new LinearLayout(activity);
            // The tile is a square with a side of percentToPixels(10) and a top padding of
            // percentToPixels(1.7); the margins that follow are raw pixels.
            int padding = screenMetrics.percentToPixels(1.7f);
            int dimension = screenMetrics.percentToPixels(10);
            params = new LinearLayout.LayoutParams(dimension, dimension);
            params.setMargins(2, 1, 1, 2);
            itemLayout.setLayoutParams(params);
            itemLayout.setOrientation(LinearLayout.VERTICAL);
            itemLayout.setBackgroundColor(ContextCompat.getColor(activity, (isSelectedDate ? R.color.white : R.color.lightest_gray)));
            itemLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            itemLayout.setPadding(0, padding, 0, 0);
            itemLayout.setClickable(true);
            // The click handler gets this tile and its date, which highlightDate uses to recolour
            // it and to show that day's hours.
            itemLayout.setOnClickListener(view -> onDateLayoutClick(activity, itemLayout, date, view));

            float textSize = activity.getResources().getDimension(R.dimen.small_font_size);
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            TextView weekDay = new TextView(activity);
            weekDay.setLines(1);
            weekDay.setMaxLines(1);
            weekDay.setLayoutParams(params);
            weekDay.setText(DateUtils.formatDayOfWeek(date));
            weekDay.setTextColor(ContextCompat.getColor(activity, (isSelectedDate ? R.color.green : R.color.gray)));
            // getDimension already returns pixels, so the size is set in pixel units to keep it
            // from being scaled twice.
            weekDay.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            // The weekday is added first and the month-day second, the child order that
            // highlightDate relies on.
            itemLayout.addView(weekDay);

            textSize = activity.getResources().getDimension(R.dimen.smallest_font_size);
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            TextView monthDay = new TextView(activity);
            monthDay.setLines(1);
            monthDay.setMaxLines(1);
            monthDay.setLayoutParams(params);
            monthDay.setText(DateUtils.formatDayMonth(date));
            monthDay.setTextColor(ContextCompat.getColor(activity, (isSelectedDate ? R.color.blue : R.color.light_gray)));
            monthDay.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            itemLayout.addView(monthDay);

            scheduleDaysLayout.addView(itemLayout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupTrailer(NavBarFragmentActivity activity) {
        try {
            // A trailer URL whose query contains v=abc yields "abc". A URL without a v parameter
            // gives null, and an empty trailer leaves videoId unchanged.
            if (movie.trailer.length() > 0) {
                Uri videoUri = Uri.parse(movie.trailer);
                videoId = videoUri.getQueryParameter("v");
            }

            if (videoId == null)
                return;

            YouTubePlayerSupportFragment youTubePlayerFragment = new YouTubePlayerSupportFragment();
            youTubePlayerFragment.initialize("YOUR_YOUTUBE_API_KEY", this);

            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // The player fragment replaces whatever is in the youtube_fragment container, using
            // the activity's support fragment manager.
            fragmentTransaction.replace(R.id.youtube_fragment, youTubePlayerFragment).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onMovieLoaded(final NavBarFragmentActivity activity, JSONObject response) {
        Logger.log(response);
        showContent();
        // The response is parsed only when showError returns false; the views are bound in either
        // case.
        if (!UiUtils.showError(response))
            movie.parseItem(response);
        bindMovie(activity);
    }

    private void onMovieError(NavBarFragmentActivity activity, VolleyError error) {
        showContent();
        // The error is shown and then the unparsed movie is bound, so the screen still leaves its
        // loading state.
        UiUtils.showError(error);
        bindMovie(activity);
    }

    private void applyBenefitSeats(JSONObject response) {
        try {
            // Missing keys fall back to a user level of 1, zero discounted seats and zero discount
            // values.
            AppState.bookingState.discountType = response.optInt("user_level", 1);
            AppState.bookingState.maxDiscounted = response.optInt("seats", 0);
            AppState.bookingState.regularDiscountValue = response.optDouble("dolby_discount", 0);
            AppState.bookingState.premiumDiscountValue = response.optDouble("premium_discount", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadBenefitSeats() {
        try {
            // Sent with no parameters; errors go to the static onBenefitError.
            ApiClient.postMultipart("get_benefit_seats2", new HashMap<>(), null, this::applyBenefitSeats, CinemaDetailsFragment::onBenefitError);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onReserveClick(View sender) {
        // Each action closes the dialog before acting on it.
        actionsDialog.dismiss();
        CoreApplication.logEvent("rezerva_bilet");
        // Reserve uses booking mode 1, buy mode 0.
        startReservation(1);
    }

    private void onBuyClick(View sender) {
        actionsDialog.dismiss();
        CoreApplication.logEvent("cumpara_bilet");
        startReservation(0);
    }

    private void onCancelClick(View sender) {
        actionsDialog.dismiss();
    }

    private void setupActionsDialog() {
        // The dialog is built once per view, using the fragment's context; onHourSelected looks up
        // the reserve button again on each tap to show or hide it.
        actionsDialog = new Dialog(getContext());
        actionsDialog.setContentView(R.layout.fragment_cinema_movie_actions);

        Button reserveButton = actionsDialog.findViewById(R.id.actionReserve);
        reserveButton.setOnClickListener(this::onReserveClick);

        Button buyButton = actionsDialog.findViewById(R.id.actionBuy);
        buyButton.setOnClickListener(this::onBuyClick);

        Button cancelButton = actionsDialog.findViewById(R.id.actionCancel);
        cancelButton.setOnClickListener(this::onCancelClick);
    }
}
