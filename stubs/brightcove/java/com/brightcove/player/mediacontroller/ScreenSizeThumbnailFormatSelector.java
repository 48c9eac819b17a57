// A stand-in for the Brightcove player SDK (not the real SDK): written from this project's callers.
package com.brightcove.player.mediacontroller;

import android.content.Context;

import com.brightcove.player.captioning.PreviewThumbnailFormat;

import java.util.List;

/** Picks the first thumbnail track (the tracks carry no sizes to choose by). */
public class ScreenSizeThumbnailFormatSelector implements PreviewThumbnailFormatSelector {
    private ScreenSizeThumbnailFormatSelector() {
    }

    public static ScreenSizeThumbnailFormatSelector create(Context context) {
        return new ScreenSizeThumbnailFormatSelector();
    }

    @Override
    public PreviewThumbnailFormat select(List<PreviewThumbnailFormat> formats) {
        return formats == null || formats.isEmpty() ? PreviewThumbnailFormat.EMPTY : formats.get(0);
    }
}
