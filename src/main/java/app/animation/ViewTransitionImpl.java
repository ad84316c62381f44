/*
 * Declares, as abstract methods, the view operations a transition needs, so that each subclass can
 * carry them out in its own way for its API range.
 */
package app.animation;

import android.graphics.Matrix;
import android.view.View;

/**
 * The view operations that ViewTransitionHelper passes on, in one form per API range.
 */
abstract class ViewTransitionImpl {

    /**
     * In the base form this must run before getTransitionAlpha and setTransitionAlpha, or they
     * work on the raw alpha.
     */
    abstract void saveNonTransitionAlpha(View view);

    abstract void clearNonTransitionAlpha(View view);

    abstract float getTransitionAlpha(View view);

    abstract void setTransitionAlpha(View view, float alpha);

    abstract void setLeftTopRightBottom(View view, int left, int top, int right, int bottom);

    abstract void setTransitionVisibility(View view, int visibility);

    abstract void transformMatrixToGlobal(View view, Matrix matrix);

    abstract void transformMatrixToLocal(View view, Matrix matrix);
}
