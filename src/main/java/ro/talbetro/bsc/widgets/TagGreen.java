/*
 * Inflates a green tag layout and exposes its single text view through setTag.
 */
package ro.talbetro.bsc.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import ro.talbetro.bsc.R;

public class TagGreen extends LinearLayout {

    TextView text;

    /**
     * Builds the tag from code, without attributes.
     */
    public TagGreen(Context context) {
        super(context);
        init(context, null, 0, 0);
    }
    public TagGreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    private void init(Context context, AttributeSet attributeSet, int defStyle, int style) {
        if (context == null)
            return;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tag_green, this);

        text = findViewById(R.id.tag_green_text_view);
    }

    /**
     * A String argument picks this overload over View.setTag(Object), so the call sets the label
     * and stores no view tag; null keeps the current text.
     */
    public void setTag(String tag) {
        if (tag == null) return;
        text.setText(tag);
    }
}
