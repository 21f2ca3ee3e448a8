// Stand-in for ExoPlayer v1's SampleSource, because ExoPlayer v1 is not served here (the stand-in
// player reads no media; see ExoPlayer).
package com.google.android.exoplayer;

/**
 * Where a renderer's media samples come from.
 */
public interface SampleSource {
}
