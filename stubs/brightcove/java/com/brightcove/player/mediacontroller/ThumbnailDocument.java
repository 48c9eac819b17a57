// A stand-in for the Brightcove player SDK (not the real SDK): written from this project's callers.
package com.brightcove.player.mediacontroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The thumbnails of a video in time order. */
public class ThumbnailDocument {
    /** No thumbnails; compared by reference. */
    public static final ThumbnailDocument EMPTY = new ThumbnailDocument(Collections.<TimedThumbnail>emptyList());

    private final List<TimedThumbnail> thumbnails;

    public ThumbnailDocument(List<TimedThumbnail> thumbnails) {
        this.thumbnails = Collections.unmodifiableList(new ArrayList<>(thumbnails));
    }

    public List<TimedThumbnail> getAll() {
        return thumbnails;
    }

    /** The thumbnail whose range holds positionMs, or {@link TimedThumbnail#EMPTY}. */
    public TimedThumbnail get(long positionMs) {
        for (TimedThumbnail thumbnail : thumbnails) {
            if (positionMs >= thumbnail.getStartTime() && positionMs < thumbnail.getEndTime()) {
                return thumbnail;
            }
        }
        return TimedThumbnail.EMPTY;
    }
}
