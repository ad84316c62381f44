/*
 * Stand-in for the YouTube Android Player API's initialization result (see YouTubePlayer.java).
 * The stand-in player never fails to start, so no result is ever handed out.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
}
