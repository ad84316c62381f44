package app.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import ro.talbetro.bsc.R;

/**
 * A chip with two stacked lines of text, e.g. a show's start time over its screen name.
 */
public class TwoLineView extends LinearLayout {

    TextView firstLine;
    TextView secondLine;

    public TwoLineView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundResource(R.drawable.two_line_view_bg);
        LayoutInflater.from(context).inflate(R.layout.two_line_view, this);
        firstLine = findViewById(R.id.two_line_first);
        secondLine = findViewById(R.id.two_line_second);
    }

    public void setFirstLineText(String text) {
        firstLine.setText(text);
    }

    public void setSecondLineText(String text) {
        secondLine.setText(text);
    }
}
