// Stand-in for ExoPlayer v1's ExoPlaybackException, because ExoPlayer v1 is not served here (the
// stand-in player decodes no sound; see ExoPlayer).
package com.google.android.exoplayer;

/**
 * A failure while playing, reported to ExoPlayer.Listener.onPlayerError.
 */
public class ExoPlaybackException extends Exception {
}
