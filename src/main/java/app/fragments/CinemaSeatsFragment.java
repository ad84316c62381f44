package app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.api.ApiClient;
import app.base.BaseContentFragment;
import app.base.BaseActivity;
import app.cinema.MovieDetails;
import app.cinema.SeatCount;
import app.cinema.ShowTime;
import app.core.Preferences;
import app.booking.Order;
import app.booking.Seat;
import app.booking.SeatArea;
import app.booking.SeatItem;
import app.booking.SeatRow;
import app.data.TicketList;
import app.state.AppState;
import app.util2.UiUtils;
import app.util.DateUtils;

import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.talbetro.bsc.CinemaActivity;
import ro.talbetro.bsc.MainActivity;
import ro.talbetro.bsc.R;
import ro.talbetro.bsc.apphelpers.CoreApplication;

public class CinemaSeatsFragment extends BaseContentFragment {

    private Context context;
    private Handler handler = new Handler();

    private ScaleGestureDetector scaleDetector;
    private LinearLayout seatScrollContainer;
    private RelativeLayout seatLayout;
    private Button finishOrderButton, cancelOrderButton;
    private TextView countdownView;
    private boolean firstResume = true;
    boolean loading = false;
    private float touchX;
    /**
     * touchX and touchY hold the steering pointer's last position, updated on every drag
     * move, not only at the start.
     */
    private float touchY;
    private int mapHeight = 0;
    private int seatOffsetY;
    private int mapWidth = 0;

    // zoom and pan support
    private float scaleFactor = 1.f;
    private float focusX = -1;
    private float focusY = -1;
    private float canvasX = 0;
    private float canvasY = 0;
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    private Order mOrder;
    private ShowTime mSession;
    private TicketList mSeatCounts;
    private ImageView selectedSeatView = null;
    private long pressStart = 0;
    private Runnable countdownTask = () -> {
        updateCountdown();
    };
    private Seat selectedSeat = null;

    public static CinemaSeatsFragment newInstance(int sectionNumber) {
        CinemaSeatsFragment fragment = new CinemaSeatsFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cinema_seats, container, false);
        progressView = rootView.findViewById(R.id.content_progress);
        // set legend icons
        TextView iconForYou = rootView.findViewById(R.id.seat_for_you);
        setLegendIcon(iconForYou, R.drawable.seat_for_you);
        TextView iconAvailable = rootView.findViewById(R.id.seat_available);
        setLegendIcon(iconAvailable, R.drawable.seat_available);
        TextView iconReserved = rootView.findViewById(R.id.seat_reserved);
        setLegendIcon(iconReserved, R.drawable.seat_reserved);
        TextView iconUnavailable = rootView.findViewById(R.id.seat_unavailable);
        setLegendIcon(iconUnavailable, R.drawable.seat_unavailable);

        seatScrollContainer = rootView.findViewById(R.id.reserveSeatsContainerHSV);
        seatLayout = rootView.findViewById(R.id.reserveSeatsContainer);
        finishOrderButton = rootView.findViewById(R.id.reserveFinishOrder);
        cancelOrderButton = rootView.findViewById(R.id.reserveCancelOrder);
        countdownView = rootView.findViewById(R.id.sessionCountdown);
        return rootView;
    }

    /**
     * Legend icons are shrunk to 12% and turned 180 degrees to match the seat images on the
     * rotated map. Example: a 200x150 image becomes 24x18.
     */
    private void setLegendIcon(TextView view, int drawableId) {
        Bitmap source = BitmapFactory.decodeResource(getResources(), drawableId);
        int width = (int) (source.getWidth() * 0.12f);
        int height = (int) (source.getHeight() * 0.12f);
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, false);
        Bitmap rotated = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Matrix matrix = new Matrix();
        matrix.setRotate(180, width / 2, height / 2);
        RectF rectF = new RectF(0, 0, width, height);
        matrix.mapRect(rectF);
        Canvas canvas = new Canvas(rotated);
        canvas.drawBitmap(scaled, matrix, null);
        Drawable drawable = new BitmapDrawable(getResources(), rotated);
        view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The countdown restarts from logScreenView. Time left is always computed from
        // reservationStart, so pausing loses no time.
        stopCountdown();
    }

    private void loadSessionData() {
        try {
            MovieDetails movie = AppState.currentMovie;
            // selectedIndex is an index into schedule.
            mSession = movie.schedule.get(movie.selectedIndex);
            mSeatCounts = AppState.ticketList;
            mOrder = AppState.order;
            populateSeats();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // no alert to user, leave the activity with empty values
        }
    }

    @Override
    public void showContent () {
        loading = false;
        progressView.setVisibility(View.GONE);
    }

    @Override
    public void showProgress () {
        loading = true;
        // The spinner appears only if loading is still true after one second, so responses that
        // arrive sooner never show it.
        new Handler().postDelayed(() -> {
            revealProgress();
        }, 1000);
    }

    @Override
    public void logScreenView() {
        super.logScreenView();

        // Seat data is loaded and drawn only on the first call; later calls only restart the
        // countdown.
        if(firstResume) {
            loadSessionData();
            firstResume = false;
        }
        startCountdown();
    }

    private void revealProgress() {
        if(loading) {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    private void populateSeats() {
        // Set before computeSeatLayout, which reads resources through it, and before any seat view
        // is created.
        context = getContext();
        // Must run before setupViews and drawArea, which both use the sizes and scale it computes.
        computeSeatLayout();
        setupViews();
        int nSeatAreas = mOrder.areas.size();
        for(int i = 0; i < nSeatAreas; i ++) {
            drawArea(mOrder.areas.get(i));
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupViews() {
        try {
            scaleDetector = new ScaleGestureDetector(context, new ZoomListener());
            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, mapHeight);
            // This listener receives the whole gesture because the seat views return false from
            // their own listeners.
            seatScrollContainer.setOnTouchListener(new SeatTouchListener()); // to support pan and zoom
            seatScrollContainer.setClipChildren(true);
            seatScrollContainer.setLayoutParams(containerParams);

            // Views scale around their centre, so shifting right by half the growth puts the
            // scaled map's left edge at x=0. Example: width 600 at scale 1.5 grows to 900; canvasX
            // is 150, and the left edge lands at 150 + 300 - 450 = 0.
            canvasX = (mapWidth - (mapWidth * scaleFactor)) / 2 * -1;
            // The vertical start is a tenth of the horizontal shift.
            canvasY = canvasX * 0.1f;
            // size the seating area and rotate it so the screen is at the bottom
            LinearLayout.LayoutParams seatLayoutParams = new LinearLayout.LayoutParams(mapWidth, mapHeight);
            seatLayout.setLayoutParams(seatLayoutParams);
            // drawArea places seats unrotated, so after this turn row 0 shows at the bottom and
            // the lowest column at the right.
            seatLayout.setRotation(180);
            // set scale, translate
            seatLayout.setScaleX(scaleFactor);
            seatLayout.setScaleY(scaleFactor);
            seatLayout.setX(canvasX);
            seatLayout.setY(canvasY);

            finishOrderButton.setOnClickListener(v -> onFinishClick(v));
            cancelOrderButton.setOnClickListener(v -> onCancelClick(v));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Pinch zoom scales seatLayout and moves canvasX/canvasY by how far the pinch focus travels.
     * The moved offsets reach the view only on the next drag move in SeatTouchListener.
     */
    private class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private boolean start = false;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaleFactor *= detector.getScaleFactor();
            float newFocusX = detector.getFocusX();
            float newFocusY = detector.getFocusY();

            // onScaleBegin sets start, so the first step only records the focus. Without it, the
            // focus left from an earlier pinch, or the initial -1, would make the canvas jump.
            if (start) {
                start = false;
                focusX = newFocusX;
                focusY = newFocusY;
            }
            canvasX += newFocusX - focusX;
            canvasY += newFocusY - focusY;
            // The clamp runs after the multiply, so from the first pinch step on scaleFactor stays
            // within 0.5–2.0, even if the fitted scale was outside that range.
            scaleFactor = Math.max(0.5f, Math.min(scaleFactor, 2.0f));
            focusX = newFocusX;
            focusY = newFocusY;

            // set current scale
            seatLayout.setScaleX(scaleFactor);
            seatLayout.setScaleY(scaleFactor);

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            start = true;
            return true;
        }
    }

    /**
     * Toggles the seat recorded by the last seat ACTION_DOWN. pressStart is non-zero only when
     * that seat was selectable (status 0 or 4) and the press did not become a drag.
     */
    private void onSeatTapped() {
        if(pressStart == 0) {
            return; // no selectable seat was pressed
        }
        // Type 0 is a single chair and 1–3 are the left, middle and right sofa pieces. Any other
        // type is ignored.
        int sofaType = selectedSeat.type;
        if(sofaType == 0) {
            toggleSingleSeat();
        }
        else if(sofaType <= 3) {
            toggleSofaGroup();
        }
        pressStart = 0; // clear it so it can be recomputed on next press
    }

    /**
     * Selecting raises the category's held count and deselecting lowers it, keeping the count
     * in step with the seats marked selected. The count stays between 0 and total.
     */
    private void toggleSingleSeat() {
        boolean wasSelected = selectedSeat.selected;
        if(wasSelected) {
            // un-toggle it
            SeatCount seatCount = mSeatCounts.findHeld(selectedSeat.row.area.areaCategoryCode);
            if(seatCount == null){
                return;
            }
            int yourTickets = seatCount.held;
            if(yourTickets > 0) {
                seatCount.held = yourTickets - 1;
                // set image resource to unselected
                selectedSeatView.setImageResource(R.drawable.seat_available); // we know it is an available chair by the selectedSeatView assigned from the onTouch action down
                selectedSeat.selected = false;
            }
        }
        else {
            SeatCount seatCount = mSeatCounts.findAvailable(selectedSeat.row.area.areaCategoryCode);
            if(seatCount == null){
                return;
            }
            // Example: with total 2 and held 2 a tap on another seat changes
            // nothing.
            int yourTickets = seatCount.held;
            if (yourTickets < seatCount.total) { // check there are still tickets to place
                seatCount.held = yourTickets + 1;
                // set image resource to selected
                selectedSeatView.setImageResource(R.drawable.seat_for_you);
                selectedSeat.selected = true;
            }
        }
    }

    /**
     * A sofa is booked all or nothing: every piece returned by getSofaSeats flips together and
     * each piece uses one ticket. Each piece's image is set through its own Seat.view, which the
     * drawSofa methods assign.
     */
    private void toggleSofaGroup() {
        SeatCount seatCount = mSeatCounts.findByCategory(selectedSeat.row.area.areaCategoryCode);
        if(seatCount == null){
            return;
        }
        ArrayList<Seat> sofaSeats = mOrder.getSofaSeats(selectedSeat);
        int sofaCount = sofaSeats.size();
        if(sofaCount == 0) {
            return;
        }
        Seat aSeat;
        boolean wasSelected = selectedSeat.selected;
        if(wasSelected) {
            // un-toggle it
            int yourTickets = seatCount.held;
            int newYourTickets = yourTickets - sofaCount;
            // If fewer tickets are counted than the sofa has pieces, the sofa stays selected.
            if (newYourTickets >= 0) {
                seatCount.held = newYourTickets;
                for (int i = 0; i < sofaCount; i++) {
                    aSeat = sofaSeats.get(i);
                    aSeat.selected = false;
                    int resId = getSofaDrawable(false, aSeat.type);
                    aSeat.view.setImageResource(resId);
                }
            }
        }
        else {
            // we try to toggle it now!!
            int yourTickets = seatCount.held;
            int newYourTickets = yourTickets + sofaCount;
            // Example: a three-piece sofa with total 4 and held 2 would need 5, so
            // nothing changes.
            if (newYourTickets <= seatCount.total) { // check there are still tickets to place
                seatCount.held = newYourTickets;
                // set image resource to selected
                for (int i = 0; i < sofaCount; i++) {
                    aSeat = sofaSeats.get(i);
                    aSeat.selected = true;
                    int resId = getSofaDrawable(true, aSeat.type);
                    aSeat.view.setImageResource(resId);
                }
            }
        }
    }

    /**
     * Returns 0 for a group outside 1–3.
     */
    private int getSofaDrawable(boolean selected, byte group) {
        if(selected) {
            if (group == 1)
                return R.drawable.sofa_for_you_left;
            else if (group == 2)
                return R.drawable.sofa_for_you_middle;
            else if (group == 3)
                return R.drawable.sofa_for_you_right;
        }
        else {
            if (group == 1)
                return R.drawable.sofa_available_left;
            else if (group == 2)
                return R.drawable.sofa_available_middle;
            else if (group == 3)
                return R.drawable.sofa_available_right;
        }
        return 0;
    }

    /**
     * Handles pan, pinch and tap for the whole map. Seat views get ACTION_DOWN first and record
     * the touched seat; this listener then decides whether the gesture was a tap.
     */
    private class SeatTouchListener implements View.OnTouchListener {
        private long downTime = 0;
        private long eventTime = 0;
        private int pointerIdx;
        private float x, y;
        boolean isDragging = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            scaleDetector.onTouchEvent(event);
            // All pointers/touch points are given index and id.
            // Index is order in which receptor received events,
            //  this order can change with new events (UP,DOWN...).
            // ID keeps same for pointer/touch point and is therefore better suited for
            //  Canvas translation with multitouch.
            final int action = event.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                // DOWN triggers with first touch on receptor.
                case MotionEvent.ACTION_DOWN: {
                    final float x = event.getX();
                    final float y = event.getY();
                    touchX = x;
                    touchY = y;
                    // The first pointer steers panning; ACTION_POINTER_UP hands control over when
                    // it lifts.
                    activePointerId = event.getPointerId(0);
                    downTime = System.currentTimeMillis();
                    isDragging = false;
                    break;
                }
                // MOVE triggers after DOWN, pointer is still on receptor.
                case MotionEvent.ACTION_MOVE: {
                    // Tap or drag is decided on each move until a drag starts. A move more than
                    // 100 ms after DOWN makes the rest of the gesture a drag; earlier moves do
                    // nothing.
                    if(!isDragging){
                        eventTime = System.currentTimeMillis();
                        long timeLapsed = eventTime - downTime;
                        if(timeLapsed>100){ // Touch took longer than 100 ms. User was dragging instead.
                            isDragging = true;
                            pressStart = 0; // a drag is no tap on the seat it began on
                        }
                    }
                    if (isDragging) {
                        // Find the index of the active pointer and fetch the ID.
                        pointerIdx = event.findPointerIndex(activePointerId);
                        x = event.getX(pointerIdx);
                        y = event.getY(pointerIdx);

                        // Only move canvas while no scale gesture is in progress.
                        if (!scaleDetector.isInProgress()) {
                            // Keep in mind, with each new MOVE, x&y always appends the previous MOVE.
                            // So we need to subtract the last MOVE delta to avoid appending
                            //  number of x&y with every iteration.
                            final float distanceX = x - touchX;
                            final float distanceY = y - touchY;
                            canvasX += distanceX;
                            canvasY += distanceY;
                            seatLayout.setX(canvasX);
                            seatLayout.setY(canvasY);
                        }
                        // Store last coordinates for next computing.
                        touchX = x;
                        touchY = y;
                    }
                    break;
                }
                // UP trigger after last pointer LEAVES receptor
                case MotionEvent.ACTION_UP: {
                    v.performClick();
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                    // Only a gesture that never became a drag and lasted under 2 s counts as a
                    // tap. The toggle is posted, so it runs after this event has been handled.
                    if(!isDragging) {
                        eventTime = System.currentTimeMillis();
                        long timeLapsed = eventTime - downTime;
                        if(timeLapsed < 2000) { // user held his touch for less than 2 seconds
                            tapHandler.post(tapCallback);
                        }
                    }
                    break;
                }
                // CANCEL could trigger instead of UP in some situations like overscroll boundaries.
                case MotionEvent.ACTION_CANCEL: {
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                    break;
                }
                // POINTER__UP triggers when user points with 2nd or more.
                // Finger has left receptor.
                // ACTION_POINTER_UP is extra important because you have to
                //  realign canvasX&Y pointer values to remaining finger/s (pointers) to avoid jumps.
                case MotionEvent.ACTION_POINTER_UP: {
                    // Extract pointer index of the left finger on ACTION_POINTER_UP.
                    // We have to shift bits because the index is stored there (check documentation)!
                    pointerIdx = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                            >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = event.getPointerId(pointerIdx);
                    // Check if the pointer that left was used for steering the canvas.
                    //  If so, we have to resign to avoid an incoherent UX.
                    if (pointerId == activePointerId) {
                        // This was our active pointer going up. Choose a new
                        // active pointer and adjust accordingly.
                        pointerIdx = pointerIdx == 0 ? 1 : 0;
                        touchX = event.getX(pointerIdx);
                        touchY = event.getY(pointerIdx);
                        activePointerId = event.getPointerId(pointerIdx);
                    }
                    break;
                }
            }

            return true;
        }

        private Handler tapHandler = new Handler();
        private Runnable tapCallback = () -> SeatTouchListener.this.onTap();

        private void onTap() {
            CinemaSeatsFragment.this.onSeatTapped();
        }
    }

    // scale the seat areas so the whole hall fits into 30% of the screen height
    private void computeSeatLayout() {
        // Reads context and mOrder, so populateSeats must set context first. The results
        // (mapWidth, mapHeight, scaleFactor and each area's relative sizes) feed
        // setupViews and drawArea.
        try {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        int screenWidth = screenSize.x;
        int screenHeight = screenSize.y;
        int marginPagePadding = context.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin) * 2;
        float maxContainerWidth = screenWidth - marginPagePadding;
        double minX = Double.MAX_VALUE;
        double maxX = 0;
        double minY = Double.MAX_VALUE;
        SeatArea seatArea;
        final int nSeatAreas = mOrder.areas.size();
        for(int i = 0; i < nSeatAreas; i ++) {
            seatArea = mOrder.areas.get(i);
            if(minY > seatArea.top) {
                minY = seatArea.top;
            }
            if(minX > seatArea.left) {
                minX = seatArea.left;
            }
            if(maxX < (seatArea.left + seatArea.width)) {
                maxX = seatArea.left + seatArea.width;
            }
        }
        double width = maxX - minX;
        // Height runs from the topmost area down to 100, so area tops are read on a 0–100 scale,
        // while width is the areas' actual horizontal extent. Example: areas spanning left 10 to
        // 90 with the highest top at 20 give width 80 and height 80.
        double height = 100 - minY;
        // Example: a 2000 px tall screen gives a 600 px tall map. With a width/height ratio of 1
        // the map is also 600 px wide.
        mapHeight = (int) (screenHeight * 0.3);
        double heightRatio = width / height;
        mapWidth = (int) (heightRatio * mapHeight);
        // The starting scale fits the map width into the screen width minus both side margins.
        // Example: 1000 px available over a 600 px map gives about 1.67. The pinch clamp of
        // 0.5–2.0 is not applied here.
        scaleFactor = maxContainerWidth / (float)mapWidth;//Column Width
        for(int i = 0; i < nSeatAreas; i ++) {
            seatArea = mOrder.areas.get(i);
            // left margin in % area => x axis
            seatArea.relLeft = (seatArea.left - minX) / width;
            // top margin in % = area => y axis
            seatArea.relTop = (seatArea.top - minY) / height;
            // width
            seatArea.relWidth = (seatArea.width) / width;
            // height
            seatArea.relHeight = (seatArea.height) / height;
            // compute seat width/height
            seatArea.seatWidth = (seatArea.relWidth * mapWidth) / seatArea.columnCount;
            seatArea.seatHeight = (seatArea.relHeight * mapHeight) / seatArea.rowCount;
        }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lays out one area's seats in map pixels. x comes from the seat's column number and y from
     * the row's position in the list, so missing column numbers leave blank space.
     */
    private void drawArea(SeatArea area) {
        try {
            // When the area has no ticket category, every seat gets status -1, which the draw
            // methods show as unavailable and not selectable.
            boolean hasCategory = mSeatCounts.findByCategory(area.areaCategoryCode) != null;
            int leftMargin = (int) (area.relLeft * mapWidth);
            int topMargin = (int) (area.relTop * mapHeight);
            int seatWidth = (int) area.seatWidth;
            int seatHeight = (int) area.seatHeight;
            int rows = area.rows.size();
            if(area.wideSpacing) {
                // Each seat image is shortened by seatOffsetY and pushed down by the same amount,
                // leaving that many pixels between rows. Example: a 40 px cell with 12 gives a 28
                // px image starting 12 px below the row top.
                seatOffsetY = 25;
            }
            else {
                seatOffsetY = 12;
            }
            SeatRow aRow;
            Seat aSeat;
            byte aSeatType;
            int aSeatColumn;
            byte aSeatStatus;
            // The loop variable rowIdx is the row's index and sets the vertical position.
            for (int rowIdx = 0; rowIdx < rows; rowIdx++) {//rows
                aRow = area.rows.get(rowIdx);
                int seatCount = aRow.seats.size();
                for (int seatIdx = 0; seatIdx < seatCount; seatIdx++) {
                    aSeat = aRow.seats.get(seatIdx);
                    aSeatType = aSeat.type;
                    aSeatColumn = aSeat.column;
                    if(hasCategory) {
                        aSeatStatus = aSeat.status;
                    }
                    else {
                        aSeatStatus = -1;
                    }
                    aSeat.view = null; // mark it here again before new assignment
                    // A seat held for this order (status 4) starts chosen and counted; the others
                    // are reset here for case when in mapping order is re-cleared.
                    SeatCount heldTicket = aSeatStatus == 4 ? mSeatCounts.findAvailable(area.areaCategoryCode) : null;
                    aSeat.selected = heldTicket != null;
                    if(heldTicket != null) {
                        heldTicket.held++;
                    }
                    // Example: area left 100, seat column 3 and seat width 30 give x = 190.
                    int seatLeft = leftMargin + (aSeatColumn * seatWidth);
                    int seatTop = topMargin + (rowIdx * seatHeight);

                    switch (aSeatType) {
                        //single chair
                    case 0:
                        {
                            drawChair(aSeat, seatWidth, seatHeight, seatLeft, seatTop, aSeatStatus);
                            break;
                        }
                        case 1://la stanga
                        {
                            drawSofaLeft(aSeat, seatWidth, seatHeight, seatLeft, seatTop, aSeatStatus);
                            break;
                        }
                        case 2://la mijloc
                        {
                            drawSofaMiddle(aSeat,seatWidth, seatHeight, seatLeft, seatTop, aSeatStatus);
                            break;
                        }
                        case 3://la dreapta
                        {
                            drawSofaRight(aSeat, seatWidth, seatHeight, seatLeft, seatTop, aSeatStatus);
                            break;
                        }

                    }
                }
            }
        }  catch (Exception ex) {
                ex.printStackTrace();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void drawChair(Seat aSeat, int seatWidth, int seatHeight, int leftMargin, int topMargin, byte status) {
        boolean selectableSeat = false;
        int resId = 0;
        switch (status) {
        case 6:
            break;
        case 0:
            resId = R.drawable.seat_available;
            selectableSeat = true;
            break;
        case 4:
            resId = R.drawable.seat_for_you;
            selectableSeat = true;
            break;
        case 1:
            resId = R.drawable.seat_reserved;
            break;
        default:
            resId = R.drawable.seat_unavailable;
            break;
        }
        if(resId == 0) {
            return;// abort it!!
        }
        // Chairs lose 4 px of width and shift 4 px right, leaving a gap between neighbours. Sofa
        // pieces keep full width so they join.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(seatWidth - 4, seatHeight - seatOffsetY);
        ImageView aSeatView = new ImageView(context);
        aSeatView.setLayoutParams(params);
        aSeatView.setBackgroundResource(resId);
        aSeatView.setScaleType(ImageView.ScaleType.FIT_XY);
        aSeatView.setAdjustViewBounds(true);
        aSeatView.setX(leftMargin + 4);
        aSeatView.setY(topMargin + seatOffsetY);

        final boolean finalSelectable = selectableSeat;
        aSeatView.setOnTouchListener((v, event) -> {
            if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                // Recorded on every DOWN, so pressing a non-selectable seat clears pressStart and
                // the following tap does nothing.
                pressStart = finalSelectable? System.currentTimeMillis() : 0;
                selectedSeatView = aSeatView;
                CinemaSeatsFragment.this.selectedSeat = aSeat;
            }
            return false; // so the container still handles zoom and pan
        });

        seatLayout.addView(aSeatView);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void drawSofaLeft(Seat aSeat, int seatWidth, int seatHeight, int leftMargin, int topMargin, byte status) {
        int resId = 0;
        boolean selectableSofa = false;
        switch (status) {
            case 6:
                break;
            case 0:
                resId = R.drawable.sofa_available_left;
                selectableSofa = true;
                break;
            case 4:
                resId = R.drawable.sofa_for_you_left;
                selectableSofa = true;
                break;
            case 1:
                resId = R.drawable.sofa_reserved_left;
                break;
            default:
                resId = R.drawable.sofa_unavailable_left;
                break;
        }
        if(resId == 0) {
            return;// abort it!!
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(seatWidth, seatHeight - seatOffsetY);
        ImageView aSeatView = new ImageView(context);
        aSeatView.setLayoutParams(params);
        aSeatView.setBackgroundResource(resId);
        aSeatView.setScaleType(ImageView.ScaleType.FIT_XY);
        aSeatView.setAdjustViewBounds(true);
        aSeatView.setX(leftMargin);
        aSeatView.setY(topMargin + seatOffsetY);

        final boolean finalSelectable = selectableSofa;
        aSeatView.setOnTouchListener((v, event) -> {
            if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                pressStart = finalSelectable? System.currentTimeMillis() : 0;
                selectedSeatView = aSeatView; // keep the touched image view to set its resource when the user clicks it
                CinemaSeatsFragment.this.selectedSeat = aSeat; // keep the touched seat as well
            }
            return false; // so the container still handles zoom and pan
        });

        seatLayout.addView(aSeatView);
        aSeat.view = aSeatView;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void drawSofaMiddle(Seat aSeat, int seatWidth, int seatHeight, int leftMargin, int topMargin, byte status) {
        int resId = 0;
        boolean selectableSofa = false;
        switch (status) {
            case 6:
                break;
            case 0:
                resId = R.drawable.sofa_available_middle;
                selectableSofa = true;
                break;
            case 4:
                resId = R.drawable.sofa_for_you_middle;
                selectableSofa = true;
                break;
            case 1:
                resId = R.drawable.sofa_reserved_middle;
                break;
            default:
                resId = R.drawable.sofa_unavailable_middle;
                break;
        }
        if(resId == 0) {
            return;// abort it!!
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(seatWidth, seatHeight - seatOffsetY);
        ImageView aSeatView = new ImageView(context);
        aSeatView.setLayoutParams(params);
        aSeatView.setBackgroundResource(resId);
        aSeatView.setScaleType(ImageView.ScaleType.FIT_XY);
        aSeatView.setAdjustViewBounds(true);
        aSeatView.setX(leftMargin);
        aSeatView.setY(topMargin + seatOffsetY);

        final boolean finalSelectable = selectableSofa;
        aSeatView.setOnTouchListener((v, event) -> {
            if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                pressStart = finalSelectable? System.currentTimeMillis() : 0;
                selectedSeatView = aSeatView;
                CinemaSeatsFragment.this.selectedSeat = aSeat;
            }
            return false; // so the container still handles zoom and pan
        });

        seatLayout.addView(aSeatView);
        aSeat.view = aSeatView;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void drawSofaRight(Seat aSeat, int seatWidth, int seatHeight, int leftMargin, int topMargin, byte status) {
        int resId = 0;
        boolean selectableSofa = false;
        switch (status) {
            case 6:
                break;
            case 0:
                resId = R.drawable.sofa_available_right;
                selectableSofa = true;
                break;
            case 4:
                resId = R.drawable.sofa_for_you_right;
                selectableSofa = true;
                break;
            case 1:
                resId = R.drawable.sofa_reserved_right;
                break;
            default:
                resId = R.drawable.sofa_unavailable_right;
                break;
        }
        if(resId == 0) {
            return;// abort it!!
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(seatWidth, seatHeight - seatOffsetY);
        ImageView aSeatView = new ImageView(context);
        aSeatView.setLayoutParams(params);
        aSeatView.setBackgroundResource(resId);
        aSeatView.setScaleType(ImageView.ScaleType.FIT_XY);
        aSeatView.setAdjustViewBounds(true);
        aSeatView.setX(leftMargin);
        aSeatView.setY(topMargin + seatOffsetY);

        final boolean finalSelectable = selectableSofa;
        aSeatView.setOnTouchListener((v, event) -> {
            int touchAction = event.getAction() & MotionEvent.ACTION_MASK;
            if(touchAction == MotionEvent.ACTION_DOWN) {
                pressStart = finalSelectable? System.currentTimeMillis() : 0;
                selectedSeatView = aSeatView;
                CinemaSeatsFragment.this.selectedSeat = aSeat;
            }
            else if(touchAction == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return false; // so the container still handles zoom and pan
        });

        seatLayout.addView(aSeatView);
        aSeat.view = aSeatView;
    }

    private static final long SESSION_TIMEOUT_MILLIS = 300000; // 5m * 60s * 1000ms

    /**
     * Runs only once an order session has started: openCheckout stamps reservationStart, and 0 means
     * none.
     */
    private void startCountdown() {
        try {
            long orderStart = AppState.bookingState.reservationStart;
            if(orderStart == 0) {
                return;
            }
            handler.post(countdownTask);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void updateCountdown() {
        try {
        // Seconds left in the five-minute window. Example: 100 s after the start, (300000 -
        // 100000) / 1000 = 200. The task reposts itself every second until time runs out, then
        // opens the expired screen.
        int sessionSecondsLeft = (int)((SESSION_TIMEOUT_MILLIS - (System.currentTimeMillis() - AppState.bookingState.reservationStart))/ 1000);
        if(sessionSecondsLeft > 0) {
            countdownView.setText(DateUtils.formatDuration(sessionSecondsLeft));
            handler.postDelayed(countdownTask, 1000);
        }
        else {
            openSessionExpired();
        }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void stopCountdown() {
        try {
            handler.removeCallbacks(countdownTask);
        }
        catch (Exception ex) {
        ex.printStackTrace();
        }
    }

    private void fillSeatOrder(JSONObject seatOrder) {
        try {
            seatOrder.put("CinemaId", "1191");
            seatOrder.put("OptionalClientClass", "RSP");
            seatOrder.put("OptionalClientName", "exampleClient");
            seatOrder.put("OptionalClientId", "203.0.113.190");
            seatOrder.put("UserSessionId", AppState.bookingState.userSessionId);
            seatOrder.put("SessionId", mSession.sessionId);
            seatOrder.put("ReturnOrder", "true");

            JSONArray orderTickets = new JSONArray();

            int nSeatAreas = mOrder.areas.size();
            for(int i = 0; i < nSeatAreas; i ++) {
                SeatArea seatArea = mOrder.areas.get(i);
                for (SeatRow seatRow : seatArea.rows) {
                    for (Seat seatItem : seatRow.seats) {
                        // Only seats marked selected are sent, each identified by area code, area
                        // number, row index and column number.
                        if (seatItem.selected) {
                            JSONObject jsonTicket = new JSONObject();
                            jsonTicket.put("AreaCategoryCode", seatArea.areaCategoryCode);
                            jsonTicket.put("AreaNumber", seatArea.areaNumber);
                            jsonTicket.put("RowIndex", seatItem.rowIndex);
                            jsonTicket.put("ColumnIndex", seatItem.column);
                            orderTickets.put(jsonTicket);
                        }
                    }
                }
            }
            seatOrder.put("SelectedSeats", orderTickets);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void cancelOrder() {
        try {

            // log event Analytics
            if (AppState.bookingState.bookingMode == 1)
                CoreApplication.logEvent("rezerva_bilet_anuleaza");
            else
                CoreApplication.logEvent("cumpara_bilet_anuleaza");


            JSONObject seatCancelOrder = new JSONObject();
            seatCancelOrder.put("OptionalClientClass", "RSP");
            seatCancelOrder.put("OptionalClientName", "exampleClient");
            seatCancelOrder.put("OptionalClientId", "203.0.113.190");
            seatCancelOrder.put("UserSessionId", AppState.bookingState.userSessionId);

            showProgress();
            ApiClient.postWrapped("/RESTTicketing.svc/order/cancel", seatCancelOrder, response -> onCancelSuccess(response), error -> onCancelError(error));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Checks one group of adjacent seats, given as inclusive indexes from..to into aRow.seats.
     * Returns the string resource id of the first rule broken, or 0. seatsInRow is to - from, one
     * less than the number of seats: from=2, to=5 is four seats and seatsInRow 3.
     */
    private int findGapError(int from, int to, SeatRow aRow) {
        int seatsInRow = to - from;
        // With inclusive indexes this means fewer than four seats.
        if(seatsInRow < 3) {
            return 0;// short groups are not checked for gaps
        }
        // first three seats of the group
        Seat seatFirst = aRow.seats.get(from);
        Seat seatSecond = aRow.seats.get(from+1);
        Seat seatThird = aRow.seats.get(from+2);
        // A selected second seat with free, unselected seats on both sides strands a single free
        // seat at the start of the group.
        if(seatFirst.status == 0 && seatFirst.selected == false && seatSecond.selected == true && seatThird.status == 0 && seatThird.selected == false) {
            return R.string.cinema_movie_reserve2_msg4_err;
        }
        // With exactly four seats the method returns after the start check, without the end check
        // or the pair scans.
        if(seatsInRow == 3) {
            return 0;// no gaps possible
        }
        // last three seats of the group
        seatFirst = aRow.seats.get(to);
        seatSecond = aRow.seats.get(to-1);
        seatThird = aRow.seats.get(to-2);
        if(seatFirst.status == 0 && seatFirst.selected == false && seatSecond.selected == true && seatThird.status == 0 && seatThird.selected == false) {
            return R.string.cinema_movie_reserve2_msg4_err;
        }

        // look to the right of every selected seat
        for(int i = from; i <= (to - 2); i ++) {
            if(aRow.seats.get(i).selected) {
                int gapError = checkSeatPair(i+1, i+2, aRow);
                if(gapError > 0) {
                    return gapError;
                }
            }
        }

        // look to the left of every selected seat
        for(int i = to; i >= (from + 2); i --) {
            if(aRow.seats.get(i).selected) {
                int gapError = checkSeatPair(i-1, i-2, aRow);
                if(gapError > 0) {
                    return gapError;
                }
            }
        }

        return 0;// no more gaps found
    }

    // returns an error when a single free seat is left between a selected seat and a selected or reserved one
    private int checkSeatPair(int neighbour, int beyond, SeatRow aRow) {
        // neighbour is the seat right next to the selected one, beyond the seat beyond it.
        // Example: selected, free, selected returns msg2; selected, free, reserved returns msg3.
        // Only status 1 counts as reserved here.
        Seat aSeat = aRow.seats.get(neighbour); // validate
        if(aSeat.selected == false) {
            if (aSeat.status == 1) {
                // reserved neighbour, no gap
            } else {
                if (aRow.seats.get(beyond).selected == true) {
                    return R.string.cinema_movie_reserve2_msg2_err;
                } else {
                    if (aRow.seats.get(beyond).status == 1) {
                        return R.string.cinema_movie_reserve2_msg3_err;
                    }
                }
            }
        }
        return 0; // no err ...
    }

    private void finishOrder() {
        boolean ticketsUnplaced = false;

        // check that all tickets of every seat category have been placed
        int ticketCount = mSeatCounts.getTicketCount();
        // Every category must have exactly as many seats placed as tickets bought. A short count
        // in any one category blocks the order before the gap checks run.
        for(int i = 0; i < ticketCount; i ++) {
            SeatCount ticket = mSeatCounts.getTicket(i);
            if(ticket.held != ticket.total){
                ticketsUnplaced = true;
                break;
            }
        }

        if(ticketsUnplaced){
            UiUtils.showAlertRes(context,R.string.cinema_movie_reserve_err_title,R.string.cinema_movie_reserve2_msg1_err);
            return;
        }

        // check every group of adjacent chairs in rows with a selection for gaps left by the selection

        Seat aSeat;
        int areaCount = mOrder.areas.size();
        int errorMessage = 0;
        SeatArea area;
        for (int areaIdx = 0; areaIdx < areaCount; areaIdx++) {
            area = mOrder.areas.get(areaIdx);
            // Areas without a ticket category are drawn unavailable and hold no selection, so they
            // are skipped.
            if(mSeatCounts.findByCategory(area.areaCategoryCode) == null) {
                continue;
            }
            int rowCount = area.rows.size();
            SeatRow aRow;
            for (int rowIdx = 0; rowIdx < rowCount; rowIdx++) {
                aRow = area.rows.get(rowIdx);

                // check in general for seat row selection
                int rowSize = aRow.seats.size();
                int selectionCount = 0;
                for (int seatIdx = 0; seatIdx < rowSize; seatIdx++) {
                    aSeat = aRow.seats.get(seatIdx);
                    if(aSeat.selected) {
                        selectionCount ++;
                        break;
                    }
                }
                // selectionCount is only ever 0 or 1, because the loop above stops at the first
                // selected seat. It works as a flag.
                if(selectionCount == 0) {
                    continue;// no seat selected in this row
                }

                // here we have at least one seat selected, go on seat by seat ...
                int groupStart = -1; // first seat of the current group of chairs

                int lastColumn = -10; // column of the previous seat
                for (int seatIdx = 0; seatIdx < rowSize; seatIdx++) {
                    aSeat = aRow.seats.get(seatIdx);
                    int column = aSeat.column;

                    // a seat next to the previous one stays in the same group
                    if((lastColumn >=0 ? (++lastColumn >= column) : false)) {
                        lastColumn = column;
                        continue;
                    }
                    lastColumn = column;
                    // A column gap closes the group that began at groupStart. Its last seat is
                    // the one before this seat, and both ends of the range are inclusive.
                    if(groupStart > -1) {
                        errorMessage = findGapError(groupStart, seatIdx - 1, aRow);
                        if(errorMessage > 0) {
                            break;
                        }
                    }
                    // A group is checked only when its first seat is a single chair. A group that
                    // starts on a sofa piece is marked -1 and skipped. Sofa pieces that follow a
                    // chair in the same run stay in that chair's group.
                    if(aSeat.type == 0){
                        groupStart = seatIdx;
                    }
                    else{
                        groupStart = -1;
                    }
                }
                // errorMessage holds a string resource id, or 0 for no error. These breaks carry
                // the first error out of the seat, row and area loops in turn.
                if(errorMessage > 0) {
                    break;
                }
                // The row's last group has no later gap to close it, so it is checked here up to
                // the final seat index.
                if(groupStart > -1) {
                    errorMessage = findGapError(groupStart, rowSize - 1, aRow);
                    if(errorMessage > 0) {
                        break;
                    }
                }
            }
            if(errorMessage > 0) {
                break;
            }
        }

        if(errorMessage > 0) {
            UiUtils.showAlertRes(context,R.string.cinema_movie_reserve_err_title,errorMessage);
            return;
        }

        if (AppState.bookingState.bookingMode == 1)
            CoreApplication.logEvent("rezerva_bilet_finalizeaza");
        else
            CoreApplication.logEvent("cumpara_bilet_finalizeaza");

        submitOrder();
    }

    private void onCancelSuccess(JSONObject response) {
        showContent();
        // act the same way no matter what value the response has
        openHome();
    }

    private void onCancelError(VolleyError error) {
        showContent();
        UiUtils.showError(error);
    }

    private void showCancelDialog() {
        try {
            // The q_yes button runs cancelOrder through confirmCancel; the q_no button's listener
            // does nothing.
            new AlertDialog.Builder(getActivity(), R.style.CustomAlertDialogStyle)
                    .setMessage(R.string.cinema_movie_reserve2_cancel_order_confirm)
                    .setNegativeButton(R.string.q_no, (dialog, which) -> ignoreDialog(dialog, which))
                    .setPositiveButton(R.string.q_yes, (dialog, which) -> confirmCancel(dialog, which))
                .setCancelable(false)
                .show();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void openHome() {
        try {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void openCheckout() {
        try {
            AppState.bookingState.reservationStart = System.currentTimeMillis(); // set the start of order session
            AppState.screen = AppState.bookingState.bookingMode == 1 ? BaseActivity.Screen.CINEMA_RESERVE : BaseActivity.Screen.CINEMA_BUY;
            Intent intent = new Intent(getActivity(), CinemaActivity.class);
            startActivity(intent);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void openSessionExpired() {
        try {
            AppState.screen = BaseActivity.Screen.CINEMA_SESSION_EXPIRED;
            Intent intent = new Intent(getActivity(), CinemaActivity.class);
            startActivity(intent);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void handleOrderResponse(JSONObject response) {
        try {
            int result = response.optInt("Result", 0);
            JSONObject order = response.optJSONObject("Order");
            // Result 8 gets its own already-sold message. Any other positive Result, or a missing
            // Order, gets the generic error. A missing Result reads as 0.
            if(result == 8) {
                // some of the selected seats are already sold
                UiUtils.showAlertRes(getContext(),R.string.cinema_movie_reserve_err_title, R.string.cinema_movie_reserve2_seats_already_sold_err);
                return;
            }
            if(result > 0 || order == null) {
                UiUtils.showAlertRes(getContext(),R.string.cinema_movie_reserve_err_title, R.string.cinema_movie_reserve2_generic_save_err);
                return;
            }
            AppState.bookingState.totalValueCents = order.optInt("TotalValueCents", 0);

            // Cleared first so a repeated order does not add to the labels and items of an earlier
            // one.
            AppState.bookingState.seatLabels.clear();
            AppState.bookingState.ticketItems.clear();

            JSONArray sessions = order.optJSONArray("Sessions");
            int nSessions = sessions == null ? 0 : sessions.length();
            JSONObject aSession = null;
            for(int i = 0; i < nSessions; i ++) {
                JSONObject candidate = sessions.getJSONObject(i);
                int sessionId = candidate.optInt("SessionId", 0);
                // Ids are compared as text, ignoring case. If no session matches, the lists stay
                // empty and checkout still opens.
                if(mSession.sessionId.equalsIgnoreCase(String.valueOf(sessionId))) {
                    aSession = candidate;
                    break;
                }
            }
            if(aSession != null) {
                JSONArray tickets = aSession.optJSONArray("Tickets");
                int nTickets = tickets == null ? 0 : tickets.length();
                for(int i = 0; i < nTickets; i ++) {
                    JSONObject aTicket = tickets.getJSONObject(i);
                    String seatData = aTicket.optString("SeatData", "").trim();
                    AppState.bookingState.seatLabels.add(seatData);
                    String desc = aTicket.optString("AltDescription", "").trim();
                    String okDesc = aTicket.optString("Description", "").trim();

                    SeatItem item = new SeatItem();
                    // Romanian prefers AltDescription and falls back to Description; other
                    // languages do the reverse.
                    if(Preferences.isRomanianLanguage()) {
                        desc = desc.isEmpty() ? okDesc : desc;
                        item.description = desc;
                    }
                    else {
                        desc = !okDesc.isEmpty()? okDesc : desc;
                        item.description = desc;
                    }

                    item.seatNumber = aTicket.optString("SeatNumber", "");
                    item.rowId = aTicket.optString("SeatRowId", "");
                    item.priceCents = aTicket.optInt("PriceCents", 0);

                    AppState.bookingState.ticketItems.add(item);
                }
            }
            // openCheckout also stamps reservationStart, which starts the session countdown.
            openCheckout();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void submitOrder() {
        try {
            JSONObject seatOrder = new JSONObject();
            fillSeatOrder(seatOrder);

            // save order
            showProgress();
            ApiClient.postWrapped("/RESTTicketing.svc/order/seats", seatOrder, response -> onOrderSuccess(response), error -> onOrderError(error));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onOrderSuccess(JSONObject response) {
        showContent();
        handleOrderResponse(response);
    }

    private void onOrderError(VolleyError error) {
        showContent();
        UiUtils.showError(error);
    }

    private void confirmCancel(DialogInterface dialog, int which) {
        cancelOrder();
    }

    private static void ignoreDialog(DialogInterface dialog, int which) {
    }

    private void onFinishClick(View view) {
        finishOrder();
    }

    private void onCancelClick(View view) {
        showCancelDialog();
    }

}
