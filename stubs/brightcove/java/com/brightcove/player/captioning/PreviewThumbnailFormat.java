// A stand-in for the Brightcove player SDK (not the real SDK): written from this project's callers.
package com.brightcove.player.captioning;

import android.net.Uri;

/** A preview-thumbnail track of a video: the WebVTT file that maps time ranges to images. */
public class PreviewThumbnailFormat {
    /** No format; compared by reference. */
    public static final PreviewThumbnailFormat EMPTY = new PreviewThumbnailFormat(Uri.EMPTY);

    private final Uri uri;

    public PreviewThumbnailFormat(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public String toString() {
        return "PreviewThumbnailFormat{" + uri + "}";
    }
}
