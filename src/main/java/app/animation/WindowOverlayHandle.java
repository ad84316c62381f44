package app.animation;

/**
 * Identifies the window a view is attached to.
 */
interface WindowOverlayHandle {
}
