// A stand-in for the Brightcove player SDK (not the real SDK): written from this project's callers.
package com.brightcove.player.mediacontroller;

/** Loads the thumbnail for a seek position into a {@link ThumbnailView}. */
public interface PreviewLoader {
    /** Loads nothing. */
    PreviewLoader EMPTY = new PreviewLoader() {
        @Override
        public void setThumbnailDocument(ThumbnailDocument thumbnailDocument) {
        }

        @Override
        public void loadPreview(ThumbnailView thumbnailView, long progress, long max) {
        }
    };

    void setThumbnailDocument(ThumbnailDocument thumbnailDocument);

    void loadPreview(ThumbnailView thumbnailView, long progress, long max);
}
