// Part of the ExoPlayer v1 stand-in (see ExoPlayer): the player that ExoPlayer.Factory makes.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

final class PlainExoPlayer implements ExoPlayer {

    private final int rendererCount;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private boolean released;

    PlainExoPlayer(int rendererCount) {
        this.rendererCount = rendererCount;
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void prepare(TrackRenderer... renderers) {
        if (released) {
            return;
        }
        if (renderers.length > rendererCount) {
            throw new IllegalArgumentException(renderers.length + " renderers for a player made for " + rendererCount);
        }
        handler.removeCallbacksAndMessages(null);
        changeState(STATE_PREPARING);
        // The state reaches READY after two main-looper turns, whatever the renderers hold;
        // ExoPlayer v1 moves on only as media actually buffers.
        handler.post(new Runnable() {
            @Override
            public void run() {
                changeState(STATE_BUFFERING);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        changeState(STATE_READY);
                    }
                });
            }
        });
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (released || this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        notifyStateChanged();
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onPlayWhenReadyCommitted();
                }
            }
        });
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void sendMessage(final ExoPlayerComponent target, final int messageType, final Object message) {
        if (released) {
            return;
        }
        // The message runs on the main looper here, whereas ExoPlayer v1 delivers it on its
        // internal playback thread, so handleMessage runs on the UI thread in this stub.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    target.handleMessage(messageType, message);
                } catch (ExoPlaybackException e) {
                    for (Listener listener : listeners) {
                        listener.onPlayerError(e);
                    }
                }
            }
        });
    }

    @Override
    public void stop() {
        if (released) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
        changeState(STATE_IDLE);
    }

    @Override
    public void release() {
        released = true;
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        playbackState = STATE_IDLE;
    }

    private void changeState(int state) {
        if (playbackState != state) {
            playbackState = state;
            notifyStateChanged();
        }
    }

    private void notifyStateChanged() {
        for (Listener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }
}
