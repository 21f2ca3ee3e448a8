// Stand-in for ExoPlayer v1's DataSource, because ExoPlayer v1 is not served here (the stand-in
// player fetches nothing; see ExoPlayer).
package com.google.android.exoplayer.upstream;

/**
 * Where a source's bytes are fetched from.
 */
public interface DataSource {
}
