/*
 * Stand-in for com.theartofdev.edmodo.cropper.CropImageView (edmodo android-image-cropper 2.8.0,
 * served only by the retired JCenter; its Maven Central successor needs newer AndroidX and
 * viewbinding than this build has). Only the members the app calls: it holds and shows a bitmap,
 * lets the user drag a crop rectangle (edges, corners, or the whole rectangle), returns the crop
 * as a bitmap, and saves it as a JPEG to a Uri in the background, reporting to the listener.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.OutputStream;

public class CropImageView extends ImageView {

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    /** Outcome of saveCroppedImageAsync: null error when the crop was written. */
    public static class CropResult {
        private final Exception error;

        CropResult(Exception error) {
            this.error = error;
        }

        public boolean isSuccessful() {
            return error == null;
        }
    }

    private Bitmap bitmap;
    /** Crop rectangle in bitmap pixels. */
    private final RectF crop = new RectF();
    private OnCropImageCompleteListener listener;
    private final Paint shade = new Paint();
    private final Paint border = new Paint();
    private final float touchSlop;
    private boolean dragLeft, dragTop, dragRight, dragBottom, dragMove;
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        float density = getResources().getDisplayMetrics().density;
        touchSlop = 24 * density;
        shade.setColor(Color.argb(140, 0, 0, 0));
        border.setColor(Color.WHITE);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(2 * density);
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        if (bm != null) {
            crop.set(0, 0, bm.getWidth(), bm.getHeight());
        }
        super.setImageBitmap(bm);
    }

    /** The selected part of the image, or null when no image is set. */
    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        int left = Math.max(0, Math.round(crop.left));
        int top = Math.max(0, Math.round(crop.top));
        int width = Math.max(1, Math.min(bitmap.getWidth() - left, Math.round(crop.width())));
        int height = Math.max(1, Math.min(bitmap.getHeight() - top, Math.round(crop.height())));
        return Bitmap.createBitmap(bitmap, left, top, width, height);
    }

    /** Writes the crop as JPEG (quality 90) to saveUri off the UI thread, then calls the listener. */
    public void saveCroppedImageAsync(final Uri saveUri) {
        final Bitmap cropped = getCroppedImage();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Exception error = null;
            try (OutputStream out = getContext().getContentResolver().openOutputStream(saveUri, "wt")) {
                if (cropped == null || out == null
                        || !cropped.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    throw new IllegalStateException("Could not write the cropped image to " + saveUri);
                }
            } catch (Exception e) {
                error = e;
            }
            final CropResult result = new CropResult(error);
            main.post(() -> {
                if (listener != null) {
                    listener.onCropImageComplete(this, result);
                }
            });
        }).start();
    }

    /** The crop rectangle mapped to view coordinates. */
    private RectF shownCrop() {
        RectF r = new RectF(crop);
        getImageMatrix().mapRect(r);
        r.offset(getPaddingLeft(), getPaddingTop());
        return r;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        RectF r = shownCrop();
        int w = getWidth(), h = getHeight();
        canvas.drawRect(0, 0, w, r.top, shade);
        canvas.drawRect(0, r.bottom, w, h, shade);
        canvas.drawRect(0, r.top, r.left, r.bottom, shade);
        canvas.drawRect(r.right, r.top, w, r.bottom, shade);
        canvas.drawRect(r, border);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return super.onTouchEvent(event);
        }
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                RectF r = shownCrop();
                boolean inY = y > r.top - touchSlop && y < r.bottom + touchSlop;
                boolean inX = x > r.left - touchSlop && x < r.right + touchSlop;
                dragLeft = inY && Math.abs(x - r.left) < touchSlop;
                dragRight = inY && !dragLeft && Math.abs(x - r.right) < touchSlop;
                dragTop = inX && Math.abs(y - r.top) < touchSlop;
                dragBottom = inX && !dragTop && Math.abs(y - r.bottom) < touchSlop;
                dragMove = !(dragLeft || dragRight || dragTop || dragBottom) && r.contains(x, y);
                lastX = x;
                lastY = y;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                float[] scale = new float[9];
                getImageMatrix().getValues(scale);
                moveCrop((x - lastX) / scale[0], (y - lastY) / scale[4]);
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragLeft = dragTop = dragRight = dragBottom = dragMove = false;
                return true;
        }
        return super.onTouchEvent(event);
    }

    /** Moves the dragged edges (or the whole rectangle) by dx, dy bitmap pixels, inside the image. */
    private void moveCrop(float dx, float dy) {
        float w = bitmap.getWidth(), h = bitmap.getHeight(), min = Math.min(w, h) / 10f;
        if (dragMove) {
            dx = Math.max(-crop.left, Math.min(w - crop.right, dx));
            dy = Math.max(-crop.top, Math.min(h - crop.bottom, dy));
            crop.offset(dx, dy);
            return;
        }
        if (dragLeft) crop.left = Math.max(0, Math.min(crop.right - min, crop.left + dx));
        if (dragRight) crop.right = Math.min(w, Math.max(crop.left + min, crop.right + dx));
        if (dragTop) crop.top = Math.max(0, Math.min(crop.bottom - min, crop.top + dy));
        if (dragBottom) crop.bottom = Math.min(h, Math.max(crop.top + min, crop.bottom + dy));
    }
}
