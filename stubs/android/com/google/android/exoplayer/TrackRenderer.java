// Stand-in for ExoPlayer v1's TrackRenderer, because ExoPlayer v1 is not served here (the stand-in
// player decodes no sound; see ExoPlayer).
package com.google.android.exoplayer;

/**
 * Renders one track; receives messages sent through the player. Messages it does not know are
 * ignored.
 */
public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    }
}
