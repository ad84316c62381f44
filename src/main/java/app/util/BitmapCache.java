/*
 * Memory-bounded LRU store of decoded bitmaps keyed by URL, plugged into the Volley image loader
 * as its cache. The budget and each entry's weight are both counted in kilobytes, so the two must
 * keep the same unit.
 */
package app.util;

import android.graphics.Bitmap;

import android.util.LruCache;

public class BitmapCache extends LruCache<String, Bitmap> implements com.android.volley.toolbox.ImageLoader.ImageCache {

    public BitmapCache() {
        this(calculateCacheSize());
    }

    /**
     * Uses one eighth of the heap limit in KB, so a 256 MB heap gives 262144 / 8 = 32768 KB.
     */
    public static int calculateCacheSize() {
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        return maxMemory / 8;
    }

    public BitmapCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        // Pixel bytes divided down to KB: a 100 x 100 ARGB_8888 bitmap is 400 * 100 / 1024 = 39.
        // Anything under 1 KB weighs 0.
        return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }

}
