// A stand-in for the Brightcove player SDK (not the real SDK): written from this project's callers.
package com.brightcove.player.mediacontroller;

import android.os.Handler;
import android.os.Looper;

import com.brightcove.player.captioning.PreviewThumbnailFormat;

/** Makes a thumbnail document on a background thread and hands it over on the main thread. */
public class LoadPreviewThumbnailTask {
    /** Receives the document on the main thread. */
    public interface Callback {
        void onThumbnailDocumentLoaded(ThumbnailDocument document);
    }

    private final ThumbnailDocumentCreator creator;
    private final Callback callback;

    public LoadPreviewThumbnailTask(ThumbnailDocumentCreator creator, Callback callback) {
        this.creator = creator;
        this.callback = callback;
    }

    public void execute(final PreviewThumbnailFormat format) {
        final Handler main = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(() -> {
            final ThumbnailDocument document = creator.createThumbnailDocument(format);
            main.post(() -> callback.onThumbnailDocumentLoaded(document));
        }, "thumbnail-document");
        thread.setDaemon(true);
        thread.start();
    }
}
