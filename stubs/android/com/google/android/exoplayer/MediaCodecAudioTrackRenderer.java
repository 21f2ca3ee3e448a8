// Stand-in for ExoPlayer v1's MediaCodecAudioTrackRenderer, because ExoPlayer v1 is not served
// here. It decodes no sound (see ExoPlayer); it keeps its source and the volume set through
// MSG_SET_VOLUME.
package com.google.android.exoplayer;

public class MediaCodecAudioTrackRenderer extends TrackRenderer {

    /**
     * Message type to set the volume; the message is a Float from 0 (silent) to 1 (full).
     */
    public static final int MSG_SET_VOLUME = 1;

    private final SampleSource source;
    private final MediaCodecSelector mediaCodecSelector;
    private float volume = 1f;

    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector) {
        this.source = source;
        this.mediaCodecSelector = mediaCodecSelector;
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        if (messageType == MSG_SET_VOLUME) {
            volume = (Float) message;
        } else {
            super.handleMessage(messageType, message);
        }
    }
}
