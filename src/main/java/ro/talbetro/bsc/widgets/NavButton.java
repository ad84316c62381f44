/*
 * Inflates an icon with a text mark and tints the icon with one of two colors, depending on
 * whether the button is selected. Both colors start from color resources; XML attributes can
 * override them and can also supply the icon drawable.
 */
package ro.talbetro.bsc.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util2.UiUtils;

import ro.talbetro.bsc.R;

public class NavButton extends RelativeLayout {

    /**
     * Public so that NavBar.setMarkText can show, hide and fill it.
     */
    public TextView mark;
    ImageView icon;
    private int normalColor;
    private int selectedColor;

    public NavButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    private void init(final Context context, AttributeSet attributeSet, final int defStyle, int style) {
        if (context == null) return;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.nav_button, this);

        icon = findViewById(R.id.nav_button_image);
        mark = findViewById(R.id.mark);

        normalColor = getResources().getColor(R.color.nav_bar_icon_color);
        selectedColor = getResources().getColor(R.color.nav_bar_icon_selected_color);

        // Tints the layout's drawable with the default color; setSelected expects the icon to hold
        // a drawable already.
        this.setSelected(false);

        if (attributeSet == null) return;
        final Resources.Theme theme = context.getTheme();
        final TypedArray attrs = theme.obtainStyledAttributes(attributeSet, R.styleable.NavButton, defStyle,
                style);

        try {
            // Attribute values take precedence over the resource colors read just above.
            normalColor = attrs.getColor(R.styleable.NavButton_navButtonColor, getResources().getColor(R.color.nav_bar_icon_color));
            selectedColor = attrs.getColor(R.styleable.NavButton_navButtonColorSelected, getResources().getColor(R.color.nav_bar_icon_selected_color));
            Drawable d = attrs.getDrawable(R.styleable.NavButton_navButtonIcon);
            if (d != null) {
                d.setColorFilter(UiUtils.colorToFilter(normalColor));
                icon.setImageDrawable(d);
            }
        } finally {
            attrs.recycle();
        }
        // Applied again so the final icon gets its color after any attribute override.
        this.setSelected(false);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        Drawable d = icon.getDrawable();
        int lColor = selected ? selectedColor : normalColor;
        d.setColorFilter(UiUtils.colorToFilter(lColor));
        icon.setImageDrawable(d);
    }
}
