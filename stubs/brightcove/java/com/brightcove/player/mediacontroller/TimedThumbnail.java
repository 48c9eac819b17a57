// A stand-in for the Brightcove player SDK (not the real SDK): written from this project's callers.
package com.brightcove.player.mediacontroller;

import android.net.Uri;

/** One thumbnail image and the time range [start, end) in milliseconds it stands for. */
public class TimedThumbnail {
    /** No thumbnail; compared by reference. */
    public static final TimedThumbnail EMPTY = new TimedThumbnail(0, 0, Uri.EMPTY);

    private final long startTime;
    private final long endTime;
    private final Uri thumbnailUri;

    public TimedThumbnail(long startTime, long endTime, Uri thumbnailUri) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.thumbnailUri = thumbnailUri;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public Uri getThumbnailUri() {
        return thumbnailUri;
    }
}
