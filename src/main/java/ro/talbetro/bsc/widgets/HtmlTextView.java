package ro.talbetro.bsc.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import ro.talbetro.bsc.R;

/**
 * A TextView that renders HTML strings as content. Usage in a layout file
 * <p><pre>
 *     &lt;ro.talbetro.bsc.widgets.HtmlTextView
 *          android:id="@+id/my_html_view"
 *          android:layout_width="wrap_content"
 *          android:layout_height="wrap_content" /&gt;
 * </pre></p>
 * <p>The html text can be given through the view's attributes or with setHtmlText.</p>
 */

public class HtmlTextView extends AppCompatTextView {

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs, 0);
    }

    /**
     * Reads the html text from index 0 of R.styleable.HtmlTextView. Without a context or
     * attribute set, no text is loaded.
     */
    private void initFromAttributes(Context context, AttributeSet attributeSet, int defStyle) {
        if (context == null || attributeSet == null) return;
        final Resources.Theme theme = context.getTheme();
        final TypedArray attrs = theme.obtainStyledAttributes(attributeSet, R.styleable.HtmlTextView, defStyle,
                0);
        try {
            final String htmlText = attrs.getString(R.styleable.HtmlTextView_htmlText);
            setHtmlText(htmlText);
        } finally {
            // The TypedArray is recycled even if setHtmlText throws.
            attrs.recycle();
        }
    }

    /**
     * Sets the html text, rendered as spannable text. Line breaks in the text are turned into &lt;br/&gt; first.
     *
     * @param html the html text; null is ignored
     */
    public void setHtmlText(String html) {
        if (html == null) return;
        // Every line-ending style becomes <br/>, because HTML parsing treats raw newlines as
        // spaces. For example "a\r\nb" becomes "a<br/>b". The pairs \r\n and \n\r are matched
        // before a lone \r or \n, so each pair yields one break, not two.
        html = html.replaceAll("(\r\n|\n\r|\r|\n)", "<br/>");
        // FROM_HTML_MODE_COMPACT exists only from API 24 (N), so older devices use the
        // single-argument fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            setText(Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT), BufferType.SPANNABLE);
        } else {
            setText(Html.fromHtml(html), BufferType.SPANNABLE);
        }
    }


}
