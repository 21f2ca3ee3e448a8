// Stand-in for ExoPlayer v1's ExoPlayer, because ExoPlayer v1 is not served here. A plain player
// that goes through its states without fetching or decoding sound: prepare goes IDLE -> PREPARING,
// then BUFFERING and READY on the main looper (a stream never ENDs); setPlayWhenReady and stop
// (-> IDLE) tell the listeners at once; messages to components are delivered on the main looper;
// release drops everything still pending.
package com.google.android.exoplayer;

public interface ExoPlayer {

    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    /**
     * Makes players.
     */
    final class Factory {

        private Factory() {
        }

        /**
         * A player for up to rendererCount renderers.
         */
        public static ExoPlayer newInstance(int rendererCount) {
            return new PlainExoPlayer(rendererCount);
        }
    }

    /**
     * Told about the player's state.
     */
    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    /**
     * Something a message can be sent to through {@link #sendMessage}.
     */
    interface ExoPlayerComponent {
        void handleMessage(int messageType, Object message) throws ExoPlaybackException;
    }

    void addListener(Listener listener);

    void prepare(TrackRenderer... renderers);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void sendMessage(ExoPlayerComponent target, int messageType, Object message);

    void stop();

    void release();
}
