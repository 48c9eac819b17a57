// A stand-in for the Brightcove player SDK (not the real SDK): written from this project's callers.
package com.brightcove.player.mediacontroller;

import com.brightcove.player.captioning.PreviewThumbnailFormat;

/** Makes the {@link ThumbnailDocument} of a thumbnail track (called off the main thread). */
public interface ThumbnailDocumentCreator {
    ThumbnailDocument createThumbnailDocument(PreviewThumbnailFormat format);
}
