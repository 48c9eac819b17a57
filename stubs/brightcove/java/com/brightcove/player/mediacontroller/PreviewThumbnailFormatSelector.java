// A stand-in for the Brightcove player SDK (not the real SDK): written from this project's callers.
package com.brightcove.player.mediacontroller;

import com.brightcove.player.captioning.PreviewThumbnailFormat;

import java.util.List;

/** Picks one of a video's thumbnail tracks, or {@link PreviewThumbnailFormat#EMPTY}. */
public interface PreviewThumbnailFormatSelector {
    PreviewThumbnailFormat select(List<PreviewThumbnailFormat> formats);
}
