// Stand-in for ExoPlayer v1's DefaultAllocator, because ExoPlayer v1 is not served here. It keeps
// its segment size; the stand-in player buffers nothing (see ExoPlayer).
package com.google.android.exoplayer.upstream;

public final class DefaultAllocator implements Allocator {

    private final int individualAllocationSize;

    public DefaultAllocator(int individualAllocationSize) {
        this.individualAllocationSize = individualAllocationSize;
    }
}
