package app.animation;

import android.view.View;
import android.view.ViewOverlay;

/**
 * OverlayHandle over the platform overlay of a view.
 */
class ViewOverlayHandle implements OverlayHandle {

    private final ViewOverlay overlay;

    ViewOverlayHandle(View sceneRoot) {
        overlay = sceneRoot.getOverlay();
    }
}
