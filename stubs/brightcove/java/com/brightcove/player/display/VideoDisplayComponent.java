// A stand-in for the Brightcove player SDK (not the real SDK): written from this project's callers.
package com.brightcove.player.display;

import android.content.Context;

import com.brightcove.player.event.EventEmitter;

/** The part of a video view that would render the picture; here it renders nothing. */
public class VideoDisplayComponent {
    private final Context context;
    private final EventEmitter eventEmitter;

    public VideoDisplayComponent(Context context, EventEmitter eventEmitter) {
        this.context = context;
        this.eventEmitter = eventEmitter;
    }

    public Context getContext() {
        return context;
    }

    public EventEmitter getEventEmitter() {
        return eventEmitter;
    }

    /** Playback speed the view's clock runs at. */
    public float getPlaybackSpeed() {
        return 1f;
    }

    /** Frees what the display holds. */
    public void release() {
    }
}
