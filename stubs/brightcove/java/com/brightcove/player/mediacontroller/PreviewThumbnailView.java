// A stand-in for the Brightcove player SDK (not the real SDK): written from this project's callers.
package com.brightcove.player.mediacontroller;

import android.widget.FrameLayout;

/** A seek bar that shows a preview thumbnail while it is dragged. */
public interface PreviewThumbnailView {
    /** Puts the thumbnail view into previewParent, above controlBar. */
    void attachPreviewFrameLayout(FrameLayout previewParent, BrightcoveControlBar controlBar);

    ThumbnailView getThumbnailView();

    boolean isShowingPreview();

    boolean isPreviewEnabled();

    void showPreview();

    void hidePreview();

    void setPreviewEnabled(boolean enabled);

    void setPreviewLoader(PreviewLoader previewLoader);

    void addOnPreviewChangeListener(OnPreviewChangeListener listener);

    void removeOnPreviewChangeListener(OnPreviewChangeListener listener);

    /** Undoes {@link #attachPreviewFrameLayout}. */
    void reset();

    /** Told when a preview drag starts, moves and stops; progress is the seek bar's. */
    interface OnPreviewChangeListener {
        void onStartPreview(PreviewThumbnailView previewView, int progress);

        void onStopPreview(PreviewThumbnailView previewView, int progress);

        void onPreview(PreviewThumbnailView previewView, int progress, boolean fromUser);
    }
}
