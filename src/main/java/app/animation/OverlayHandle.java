package app.animation;

/**
 * The overlay of a scene root, drawn above its children while a transition runs.
 */
interface OverlayHandle {
}
