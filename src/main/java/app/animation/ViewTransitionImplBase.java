/*
 * Emulates transition alpha by storing each view's own alpha and scaling by it, and builds the
 * global and local matrices by recursing up the parent chain, applying each ancestor's position,
 * scroll and matrix.
 */
package app.animation;

import android.graphics.Matrix;
import android.view.View;
import android.view.ViewParent;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Before API 29: the transition alpha is applied on top of the view's own alpha, which is saved
 * while a transition runs, and the matrices are built by walking up the parents.
 */
class ViewTransitionImplBase extends ViewTransitionImpl {

    /**
     * Weak keys let the entry of a view that is no longer referenced be collected without a clear
     * call.
     */
    private final Map<View, Float> savedAlpha = new WeakHashMap<>();

    @Override
    void saveNonTransitionAlpha(View view) {
        // Only the first save counts, so a repeated save during a transition does not store an
        // alpha that is already scaled.
        if (!savedAlpha.containsKey(view)) {
            savedAlpha.put(view, view.getAlpha());
        }
    }

    @Override
    void clearNonTransitionAlpha(View view) {
        // A hidden view keeps its saved alpha until it is shown again.
        if (view.getVisibility() == View.VISIBLE) {
            savedAlpha.remove(view);
        }
    }

    @Override
    float getTransitionAlpha(View view) {
        Float saved = savedAlpha.get(view);
        // Example: saved 0.8 and current 0.4 gives 0.5. A saved alpha of 0 would divide by zero,
        // so the raw alpha is returned.
        return saved != null && saved != 0f ? view.getAlpha() / saved : view.getAlpha();
    }

    @Override
    void setTransitionAlpha(View view, float alpha) {
        Float saved = savedAlpha.get(view);
        // Example: saved 0.8 and alpha 0.5 sets 0.4. With nothing saved, the alpha is set as
        // given.
        view.setAlpha(saved != null ? saved * alpha : alpha);
    }

    @Override
    void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
        view.setLeft(left);
        view.setTop(top);
        view.setRight(right);
        view.setBottom(bottom);
    }

    @Override
    void setTransitionVisibility(View view, int visibility) {
        view.setVisibility(visibility);
    }

    @Override
    void transformMatrixToGlobal(View view, Matrix matrix) {
        ViewParent parent = view.getParent();
        if (parent instanceof View) {
            View parentView = (View) parent;
            transformMatrixToGlobal(parentView, matrix);
            matrix.preTranslate(-parentView.getScrollX(), -parentView.getScrollY());
        }
        // The ancestors were applied first, so the matrix maps this view's local points to root
        // coordinates through its position and own matrix.
        matrix.preTranslate(view.getLeft(), view.getTop());
        Matrix viewMatrix = view.getMatrix();
        if (!viewMatrix.isIdentity()) {
            matrix.preConcat(viewMatrix);
        }
    }

    @Override
    void transformMatrixToLocal(View view, Matrix matrix) {
        ViewParent parent = view.getParent();
        if (parent instanceof View) {
            View parentView = (View) parent;
            transformMatrixToLocal(parentView, matrix);
            matrix.postTranslate(parentView.getScrollX(), parentView.getScrollY());
        }
        // Mirrors the global walk with post operations in reverse, mapping root coordinates back
        // to local ones.
        matrix.postTranslate(-view.getLeft(), -view.getTop());
        Matrix viewMatrix = view.getMatrix();
        if (!viewMatrix.isIdentity()) {
            Matrix inverse = new Matrix();
            // A view matrix that cannot be inverted is skipped, leaving only the translations.
            if (viewMatrix.invert(inverse)) {
                matrix.postConcat(inverse);
            }
        }
    }
}
