// Stand-in for ExoPlayer v1's TransferListener, because ExoPlayer v1 is not served here (the
// stand-in player fetches nothing, so there are no transfers to report; see ExoPlayer).
package com.google.android.exoplayer.upstream;

/**
 * Told about a data source's transfers.
 */
public interface TransferListener {
}
