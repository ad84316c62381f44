/*
 * Small badge label that shows a text and hides itself whenever the text is null or empty. The
 * text can come from the tabBadgeText attribute or from either setBadgeText overload.
 */
package ro.talbetro.bsc.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ro.talbetro.bsc.R;

public class TabBadge extends LinearLayout {

    TextView text;
    /**
     * Last text shown; hiding does not clear it, so getBadgeText can return a value while the
     * badge is gone.
     */
    private String badgeText;

    public TabBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    private void init(Context context, AttributeSet attributeSet, int defStyle, int style) {
        if (context == null) return;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tab_badge, this);

        text = findViewById(R.id.badge_text);

        if (attributeSet == null) return;
        // Load attributes
        final Resources.Theme theme = context.getTheme();
        final TypedArray attrs = theme.obtainStyledAttributes(attributeSet, R.styleable.TabBadge, defStyle,
                style);

        try {
            // A missing attribute yields null, so a badge without tabBadgeText starts hidden.
            setBadgeText(attrs.getString(R.styleable.TabBadge_tabBadgeText));
        } finally {
            attrs.recycle();
        }
    }

    public String getBadgeText() {
        return badgeText;
    }

    /**
     * Converts the number to text, so 7 gives "7"; zero becomes "0" and is shown, not hidden.
     */
    public void setBadgeText(int text) {
        this.setBadgeText(String.valueOf(text));
    }

    public void setBadgeText(String badgeText) {
        if (badgeText == null || badgeText.length() == 0) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
            this.badgeText = badgeText;
            text.setText(this.badgeText);
        }
    }
}
