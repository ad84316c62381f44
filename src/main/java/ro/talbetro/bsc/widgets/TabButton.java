/*
 * Inflates a tab with an icon, a text, a selection indicator and a TabBadge. Its colors, text,
 * icon and display mode come from resources and XML attributes, while TabBar calls setSelected and
 * setBadgeValue. Selecting shows the indicator, replaces the icon with a faded bitmap and colors
 * the text. Deselecting tints whatever drawable the icon holds and restores the normal text color.
 */
package ro.talbetro.bsc.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.util2.UiUtils;

import ro.talbetro.bsc.R;

public class TabButton extends RelativeLayout {

    TextView text;
    ImageView icon;
    LinearLayout indicator;
    TabBadge badge;

    private int color;
    private int selectedColor;
    /**
     * Mode 0 shows the icon and the text, mode 1 the icon only; getStyle returns it.
     */
    private int style = 0;

    public TabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    private void init(Context context, AttributeSet attributeSet, int defStyle, int style) {
        if (context == null)
            return;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tab_button, this);

        text = findViewById(R.id.tab_button_text);
        icon = findViewById(R.id.tab_button_image);
        indicator = findViewById(R.id.tab_button_selected_indicator);
        badge = findViewById(R.id.tab_button_badge);

        color = getResources().getColor(R.color.tab_bar_icon_color);
        selectedColor = getResources().getColor(R.color.tab_bar_icon_selected_color);
        // Set once here; setSelected only changes its visibility.
        indicator.setBackground(ContextCompat.getDrawable(context, R.drawable.blue_grandient));
        // The deselected state and mode 0 are applied before the attributes, so a button without
        // XML attributes still has a defined look.
        this.setSelected(false);
        // Default style
        setStyle(0);

        if (attributeSet == null)
            return;
        final Resources.Theme theme = context.getTheme();
        final TypedArray attrs =
                theme.obtainStyledAttributes(attributeSet, R.styleable.TabButton, defStyle, style);

        try {
            color = attrs.getColor(R.styleable.TabButton_tabButtonColor, getResources().getColor(R.color.tab_bar_icon_color));
            selectedColor = attrs.getColor(R.styleable.TabButton_tabButtonColorSelected, getResources().getColor(R.color.tab_bar_icon_selected_color));

            String lText = attrs.getString(R.styleable.TabButton_tabButtonText);
            if (lText != null) {
                text.setText(lText);
            }

            Drawable d = attrs.getDrawable(R.styleable.TabButton_tabButtonIcon);
            if (d != null) {
                d.setColorFilter(UiUtils.colorToFilter(color));
                icon.setImageDrawable(d);
            }

            // Example: tabButtonMode="1" hides the text; a missing attribute gives 0, the icon and
            // the text.
            setStyle(attrs.getInt(R.styleable.TabButton_tabButtonMode, 0));
        } finally {
            attrs.recycle();
        }
        // Runs again after the attributes so that the icon and text take the normal color, which
        // an attribute may have overridden.
        this.setSelected(false);
    }

    /**
     * Shows the count on the badge; zero or less hides it.
     */
    public void setBadgeValue(int value) {
        // Example: 3 shows "3"; 0 or -2 passes null, which hides the badge.
        if (value > 0) {
            badge.setBadgeText(value);
        } else {
            badge.setBadgeText(null);
        }
    }

    public int getStyle() {
        return style;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        Drawable d = icon.getDrawable();
        int lColor = color;
        // INVISIBLE rather than GONE keeps the indicator's space, so the tab does not shift when
        // the selection changes.
        indicator.setVisibility(View.INVISIBLE);
        if (selected) {
            indicator.setVisibility(View.VISIBLE);
            // The cast needs a BitmapDrawable icon; the faded copy then replaces it, and a later
            // deselect tints that copy.
            Bitmap bitmap = ((BitmapDrawable) icon.getDrawable()).getBitmap();
            bitmap = UiUtils.applyFadeGradient(bitmap);
            icon.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
            text.setTextColor(selectedColor);

        } else {
            d.setColorFilter(UiUtils.colorToFilter(lColor));
            icon.setImageDrawable(d);
            text.setTextColor(lColor);
        }
    }

    public void setStyle(int lStyle) {
        style = lStyle;
        // Any other value is stored but leaves the visibility of the icon and text as it was.
        if (style == 0) {
            icon.setVisibility(View.VISIBLE);
            text.setVisibility(View.VISIBLE);
        } else if (style == 1) {
            icon.setVisibility(View.VISIBLE);
            text.setVisibility(View.GONE);
        }
    }

}
