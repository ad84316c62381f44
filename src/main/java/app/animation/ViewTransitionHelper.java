/*
 * Static helpers for view transitions that pick one platform implementation when the class loads
 * and send every alpha, visibility, bounds and matrix call to it. The two Property objects let
 * animators drive the transition alpha and the clip bounds by name. Calls to the alpha getter and
 * setter reach the same delegate as the matching static methods. Overlay handles are built fresh
 * for each request around the given view.
 */
package app.animation;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.util.Property;
import android.view.View;

import androidx.core.view.ViewCompat;

class ViewTransitionHelper {

    /**
     * Animatable property whose get and set go through getTransitionAlpha and setTransitionAlpha.
     * It touches the delegate only when an animator calls it, so it works even though the delegate
     * is assigned after this field.
     */
    static final Property<View, Float> TRANSITION_ALPHA = new Property<View, Float>(Float.class, "translationAlpha") {
        @Override
        public Float get(View object) {
            return getTransitionAlpha(object);
        }

        @Override
        public void set(View object, Float value) {
            setTransitionAlpha(object, value);
        }
    };

    /**
     * Animatable clip-bounds property backed by ViewCompat, so it needs no check of the platform
     * version.
     */
    static final Property<View, Rect> CLIP_BOUNDS = new Property<View, Rect>(Rect.class, "clipBounds") {
        @Override
        public Rect get(View object) {
            return ViewCompat.getClipBounds(object);
        }

        @Override
        public void set(View object, Rect value) {
            ViewCompat.setClipBounds(object, value);
        }
    };

    static void saveNonTransitionAlpha(View view) {
        delegate.saveNonTransitionAlpha(view);
    }

    /**
     * Returns a new wrapper on each call; callers that need the same handle across steps must keep
     * the returned object.
     */
    static OverlayHandle getOverlay(View sceneRoot) {
        return new ViewOverlayHandle(sceneRoot);
    }

    static float getTransitionAlpha(View view) {
        return delegate.getTransitionAlpha(view);
    }

    static WindowOverlayHandle getWindowOverlay(View view) {
        return new ViewWindowOverlayHandle(view);
    }

    static void clearNonTransitionAlpha(View view) {
        delegate.clearNonTransitionAlpha(view);
    }

    static void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
        delegate.setLeftTopRightBottom(view, left, top, right, bottom);
    }

    static void setTransitionAlpha(View view, float alpha) {
        delegate.setTransitionAlpha(view, alpha);
    }

    static void setTransitionVisibility(View view, int visibility) {
        delegate.setTransitionVisibility(view, visibility);
    }

    static void transformMatrixToGlobal(View view, Matrix matrix) {
        delegate.transformMatrixToGlobal(view, matrix);
    }

    static void transformMatrixToLocal(View view, Matrix matrix) {
        delegate.transformMatrixToLocal(view, matrix);
    }

    /**
     * Assigned exactly once in the static block below, which runs at class load, before any static
     * method here can be called.
     */
    private static ViewTransitionImpl delegate;

    static {
        // API 29 and above get their own implementation; every older level falls back to the base
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            delegate = new ViewTransitionImplApi29();
        } else {
            delegate = new ViewTransitionImplBase();
        }
    }
}
