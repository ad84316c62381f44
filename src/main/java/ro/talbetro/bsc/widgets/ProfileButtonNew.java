/*
 * Inflates a profile tab button with text, an icon and a bottom line. It switches between a tinted
 * plain look and a highlighted look that has a faded icon and a gradient line. The icon and text
 * come from XML attributes. When attributes are present, the button with id
 * profile_button_scan_receipt starts selected and any other button starts deselected. It takes all
 * touches aimed at its children, so a click counts for the button as a whole.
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util2.UiUtils;

import ro.talbetro.bsc.R;

public class ProfileButtonNew extends LinearLayout {

    TextView text;
    ImageView icon;
    LinearLayout bottomLine;

    /**
     * Tint for the deselected icon and text; it comes from a color resource and attributes cannot
     * override it.
     */
    private int color;
    private int selectedColor;

    public ProfileButtonNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    private void init(Context context, AttributeSet attributeSet, int defStyle, int style) {
        if (context == null) return;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.profile_new_button, this);

        text = findViewById(R.id.btn_text);
        icon = findViewById(R.id.btn_img);
        bottomLine = findViewById(R.id.btn_bottomline);
        // Clears any background from the layout so that the plain color set below is what shows.
        bottomLine.setBackground(null);
        bottomLine.setBackgroundColor(getResources().getColor(R.color.cinema_filters_bg));


        color = getResources().getColor(R.color.tab_bar_icon_color);
        selectedColor = getResources().getColor(R.color.tab_bar_icon_selected_color);

        // Without attributes the method returns before a selection state is chosen, so setSelected
        // is never called here.
        if (attributeSet == null) return;
        final Resources.Theme theme = context.getTheme();
        final TypedArray attrs =
                theme.obtainStyledAttributes(attributeSet, R.styleable.ProfileButtonNew, defStyle, style);

        try {
            String lText = attrs.getString(R.styleable.ProfileButtonNew_profileButtonText);
            if (lText != null) {
                text.setText(lText);
            }
            Drawable d = attrs.getDrawable(R.styleable.ProfileButtonNew_profileButtonIcon);
            if (d != null) {
                d.setColorFilter(UiUtils.colorToFilter(color));
                icon.setImageDrawable(d);
            }
        } finally {
            attrs.recycle();
        }
        // Selection is chosen after the icon is set, because selecting needs the icon's bitmap.
        if (getId() == R.id.profile_button_scan_receipt) {
            this.setSelected(true);

        } else {
            this.setSelected(false);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true sends touches to this layout's own onTouchEvent, so none of them reaches
        // the text or the icon.
        return true;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        Drawable d = icon.getDrawable();
        int lColor = color;
        // Selecting replaces the icon with a faded bitmap copy, so the icon must be a
        // BitmapDrawable. Text color is left unchanged. A later deselect tints that faded copy,
        // not the original drawable, and gives the bottom line back its plain color.
        if (selected) {
            bottomLine.setVisibility(View.VISIBLE);
            Bitmap fadedIcon = UiUtils.applyFadeGradient(((BitmapDrawable) icon.getDrawable()).getBitmap());

            icon.setImageDrawable(new BitmapDrawable(getResources(), fadedIcon));
            bottomLine.setBackground(getResources().getDrawable(R.drawable.blue_grandient));
        } else {
            // Replaces the gradient that was set on selection with the plain color.
            bottomLine.setBackgroundColor(getResources().getColor(R.color.cinema_filters_bg));
            d.setColorFilter(UiUtils.colorToFilter(lColor));
            icon.setImageDrawable(d);
            text.setTextColor(lColor);
        }
    }

}
