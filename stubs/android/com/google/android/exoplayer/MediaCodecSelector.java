// Stand-in for ExoPlayer v1's MediaCodecSelector, because ExoPlayer v1 is not served here (the
// stand-in player decodes no sound; see ExoPlayer).
package com.google.android.exoplayer;

/**
 * Chooses the decoder a renderer uses.
 */
public interface MediaCodecSelector {

    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
    };
}
