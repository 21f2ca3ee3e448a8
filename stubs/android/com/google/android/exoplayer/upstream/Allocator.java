// Stand-in for ExoPlayer v1's Allocator, because ExoPlayer v1 is not served here (the stand-in
// player buffers nothing; see ExoPlayer).
package com.google.android.exoplayer.upstream;

/**
 * Hands out the buffer memory a source reads into.
 */
public interface Allocator {
}
