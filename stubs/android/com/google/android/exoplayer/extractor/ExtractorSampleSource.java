// Stand-in for ExoPlayer v1's ExtractorSampleSource, because ExoPlayer v1 is not served here. It
// keeps what it would read from; the stand-in player reads nothing (see ExoPlayer).
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;

public final class ExtractorSampleSource implements SampleSource {

    private final Uri uri;
    private final DataSource dataSource;
    private final Allocator allocator;
    private final int requestedBufferSize;

    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator, int requestedBufferSize) {
        this.uri = uri;
        this.dataSource = dataSource;
        this.allocator = allocator;
        this.requestedBufferSize = requestedBufferSize;
    }

    @Override
    public String toString() {
        return "ExtractorSampleSource{uri=" + uri + ", bufferSize=" + requestedBufferSize + "}";
    }
}
