/*
 * Extends Volley's NetworkImageView so that it records the last URL passed to setImageUrl and can
 * return it. Loading the image is still left to the base class.
 */
package ro.talbetro.bsc.util;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class CustomNetworkImageView extends NetworkImageView {

    private String imageUrl;


    public CustomNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns null until setImageUrl has been called.
     */
    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public void setImageUrl(String url, ImageLoader imageLoader) {
        super.setImageUrl(url, imageLoader);
        this.imageUrl = url;
    }

}
