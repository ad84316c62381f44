package app.animation;

import android.view.View;
import android.view.WindowId;

/**
 * WindowOverlayHandle over the platform window id of a view.
 */
class ViewWindowOverlayHandle implements WindowOverlayHandle {

    private final WindowId windowId;

    ViewWindowOverlayHandle(View view) {
        windowId = view.getWindowId();
    }

}
