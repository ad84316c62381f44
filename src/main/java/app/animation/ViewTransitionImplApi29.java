package app.animation;

import android.graphics.Matrix;
import android.view.View;

import androidx.annotation.RequiresApi;

/**
 * API 29 and later: View has every operation itself, and its transition alpha is kept apart from
 * the normal alpha, so nothing needs saving.
 */
@RequiresApi(29)
class ViewTransitionImplApi29 extends ViewTransitionImpl {

    @Override
    void saveNonTransitionAlpha(View view) {
    }

    @Override
    void clearNonTransitionAlpha(View view) {
    }

    @Override
    float getTransitionAlpha(View view) {
        return view.getTransitionAlpha();
    }

    @Override
    void setTransitionAlpha(View view, float alpha) {
        view.setTransitionAlpha(alpha);
    }

    @Override
    void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
        view.setLeftTopRightBottom(left, top, right, bottom);
    }

    @Override
    void setTransitionVisibility(View view, int visibility) {
        view.setTransitionVisibility(visibility);
    }

    @Override
    void transformMatrixToGlobal(View view, Matrix matrix) {
        view.transformMatrixToGlobal(matrix);
    }

    @Override
    void transformMatrixToLocal(View view, Matrix matrix) {
        view.transformMatrixToLocal(matrix);
    }
}
