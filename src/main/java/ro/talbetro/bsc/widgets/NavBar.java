/*
 * Inflates a navigation bar with seven NavButtons, an image, a title and a subtitle, and sends
 * clicks from them to one OnNavItemClickListener. A mode number given to setStyle picks which of
 * the image, title and subtitle are shown; it is read from the navBarMode attribute and defaults
 * to 2, the title only. setStyle hides everything through resetViews and then always shows the
 * menu and messages buttons again, so a setVisibleButtons call only lasts if it comes after
 * setStyle.
 */
package ro.talbetro.bsc.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import app.util2.UiUtils;

import ro.talbetro.bsc.R;

public class NavBar extends RelativeLayout implements View.OnClickListener {

    /**
     * Current mode, returned by getStyle: 1 is the image, 2 the title, 3 the title and subtitle,
     * and any other value shows all three.
     */
    private int style;

    public NavBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        style = 2;
        init(context, attrs, 0, 0);
    }

    public interface OnNavItemClickListener {
        /**
         * Called to notify the view was clicked
         */
        void onNavItemClicked(View item);
    }

    /**
     * The owner sets this field directly; while it is null, clicks are ignored.
     */
    public OnNavItemClickListener listener;
    NavButton backButton;
    NavButton menuButton;
    NavButton closeButton;
    NavButton searchButton;
    NavButton locationButton;
    NavButton beaconButton;
    NavButton messagesButton;
    ImageButton image;
    TextView title;
    TextView subtitle;

    /**
     * Also hides the image and both texts, so setStyle can then show only what its mode asks for.
     */
    private void resetViews() {
        // Hides every nav button
        setVisibleButtons();
        image.setVisibility(View.GONE);
        title.setVisibility(View.GONE);
        subtitle.setVisibility(View.GONE);
    }

    private void init(final Context context, AttributeSet attributeSet, int defStyle, int style) {
        if (context == null) return;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating into this view must come first, because the findViewById lookups below search
        // the inflated children.
        inflater.inflate(R.layout.nav_bar, this);

        backButton = findViewById(R.id.nav_bar_back_btn);
        menuButton = findViewById(R.id.nav_bar_menu_btn);
        closeButton = findViewById(R.id.nav_bar_close_btn);
        searchButton = findViewById(R.id.nav_bar_search_btn);
        locationButton = findViewById(R.id.nav_bar_location_btn);
        beaconButton = findViewById(R.id.nav_bar_beacon_btn);
        messagesButton = findViewById(R.id.nav_bar_messages_btn);
        image = findViewById(R.id.nav_bar_image);
        title = findViewById(R.id.nav_bar_title);
        subtitle = findViewById(R.id.nav_bar_subtitle);

        // The title and subtitle are not in this list, so only the seven buttons and the image are
        // routed to onClick.
        final ArrayList<View> clickableViews = new ArrayList<View>();
        clickableViews.add(backButton);
        clickableViews.add(menuButton);
        clickableViews.add(closeButton);
        clickableViews.add(searchButton);
        clickableViews.add(locationButton);
        clickableViews.add(beaconButton);
        clickableViews.add(messagesButton);
        clickableViews.add(image);
        for (View v : clickableViews) {
            v.setClickable(true);
            v.setOnClickListener(this);
        }

        // Default style
        setStyle(2);

        // Without XML attributes the bar keeps mode 2 and the title and subtitle text from the
        // layout.
        if (attributeSet == null) return;
        final Resources.Theme theme = context.getTheme();
        final TypedArray attrs = theme.obtainStyledAttributes(attributeSet, R.styleable.NavBar, defStyle,
                style);
        try {
            String lTitle = attrs.getString(R.styleable.NavBar_navBarTitle);
            if (lTitle != null) {
                this.title.setText(lTitle);
            }

            lTitle = attrs.getString(R.styleable.NavBar_navBarSubtitle);
            if (lTitle != null) {
                this.subtitle.setText(lTitle);
            }

            // Example: navBarMode="3" shows the title and subtitle; a missing attribute gives 2,
            // the title only.
            style = attrs.getInt(R.styleable.NavBar_navBarMode, 2);
            setStyle(style);
        } finally {
            attrs.recycle();
        }
    }

    /**
     * A non-null string shows the messages button's mark with that text, for example "3"; null
     * hides the mark and clears its text.
     */
    public void setMarkText(String str) {
        if (str != null) {
            messagesButton.mark.setVisibility(View.VISIBLE);
        } else {
            messagesButton.mark.setVisibility(View.GONE);
        }
        messagesButton.mark.setText(str);
    }

    /**
     * Shows exactly the NavButtons whose ids are passed and hides every other NavButton found by
     * UiUtils.flattenViewTree; called with no ids it hides them all. Views that are not
     * NavButtons, such as the image or the titles, are not touched. Example:
     * setVisibleButtons(R.id.nav_bar_back_btn) leaves only the back button visible.
     */
    public void setVisibleButtons(Integer... buttonIds) {
        ArrayList<Integer> buttonsToShow = new ArrayList<>(Arrays.asList(buttonIds));
        ArrayList<View> views = UiUtils.flattenViewTree(this);
        if (views != null && views.size() > 0) {
            for (View v : views) {
                if (v instanceof NavButton) {
                    if (buttonsToShow.contains(v.getId())) {
                        v.setVisibility(View.VISIBLE);
                    } else {
                        v.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    public int getStyle() {
        return style;
    }

    @Override
    public void onClick(View v) {
        // The clicked view itself is passed on, so the listener tells the items apart by id.
        if (listener == null) return;
        listener.onNavItemClicked(v);
    }

    /**
     * Takes a View visibility constant and applies it to the whole left-hand button container at
     * once.
     */
    public void setLeftBtnVisibility(int visibility) {
        LinearLayout lLayout = findViewById(R.id.nav_bar_items_left);
        lLayout.setVisibility(visibility);
    }

    /**
     * Resets visibility on every call, so buttons shown earlier with setVisibleButtons are hidden
     * again, apart from menu and messages.
     */
    public void setStyle(int lStyle) {
        style = lStyle;
        resetViews();
        menuButton.setVisibility(View.VISIBLE);
        messagesButton.setVisibility(View.VISIBLE);
        switch (style) {
            case 1:
                // Display only image
                image.setVisibility(View.VISIBLE);
                break;
            case 2:
                // Display only title
                title.setVisibility(View.VISIBLE);
                break;
            case 3:
                // Display only title and subtitle
                title.setVisibility(View.VISIBLE);
                subtitle.setVisibility(View.VISIBLE);
                break;
            default:
                image.setVisibility(View.VISIBLE);
                title.setVisibility(View.VISIBLE);
                subtitle.setVisibility(View.VISIBLE);
        }
    }

    public void setSubtitle(int resId) {
        this.subtitle.setText(resId);
    }

    public void setTitle(int resId) {
        this.title.setText(resId);
    }

    public void setSubtitle(String sub) {
        this.subtitle.setText(sub);
    }

    public void setTitle(CharSequence text) {
        this.title.setText(text);
    }
}
