// Stand-in for ExoPlayer v1's DefaultUriDataSource, because ExoPlayer v1 is not served here. It
// keeps its user agent; the stand-in player fetches nothing (see ExoPlayer).
package com.google.android.exoplayer.upstream;

import android.content.Context;

public final class DefaultUriDataSource implements DataSource {

    private final String userAgent;

    public DefaultUriDataSource(Context context, TransferListener listener, String userAgent) {
        this.userAgent = userAgent;
    }
}
