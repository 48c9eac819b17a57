// A stand-in for the Brightcove player SDK (not the real SDK): written from this project's callers.
package com.brightcove.player.display;

import android.content.Context;

import com.brightcove.player.event.EventEmitter;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Display backed by a real ExoPlayer (the served one) for the speed and volume calls the project
 * makes; the player is made on first use and is given no media. Its playback speed drives the
 * view's clock.
 */
public class ExoPlayerVideoDisplayComponent extends VideoDisplayComponent {
    private SimpleExoPlayer exoPlayer;

    public ExoPlayerVideoDisplayComponent(Context context, EventEmitter eventEmitter) {
        super(context, eventEmitter);
    }

    public ExoPlayer getExoPlayer() {
        if (exoPlayer == null) {
            exoPlayer = new SimpleExoPlayer.Builder(getContext()).build();
        }
        return exoPlayer;
    }

    @Override
    public float getPlaybackSpeed() {
        return exoPlayer == null ? 1f : exoPlayer.getPlaybackParameters().speed;
    }

    @Override
    public void release() {
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
    }
}
