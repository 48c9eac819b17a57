// A stand-in for the Brightcove player SDK (not the real SDK): written from this project's callers.
package com.brightcove.player.edge;

import com.brightcove.player.model.Video;

/** Answer of {@link Catalog#findVideoByID}: called on the main thread. */
public abstract class VideoListener {
    public abstract void onVideo(Video video);

    /** The lookup failed; errorMessage says why. Does nothing unless overridden. */
    public void onError(String errorMessage) {
    }
}
