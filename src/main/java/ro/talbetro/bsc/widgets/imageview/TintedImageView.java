package ro.talbetro.bsc.widgets.imageview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view used from layouts for small icons; tinting goes through the inherited
 * setColorFilter / app:tint support of AppCompatImageView.
 */
public class TintedImageView extends AppCompatImageView {

    public TintedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
