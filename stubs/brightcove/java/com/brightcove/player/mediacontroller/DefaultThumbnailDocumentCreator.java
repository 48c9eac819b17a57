// A stand-in for the Brightcove player SDK (not the real SDK): written from this project's callers.
package com.brightcove.player.mediacontroller;

import android.net.Uri;

import com.brightcove.player.captioning.PreviewThumbnailFormat;
import com.brightcove.player.captioning.WebVTTParser;
import com.brightcove.player.model.WebVTTDocument;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the track's WebVTT file and makes one thumbnail per cue: the cue's time range and its
 * text as the image URL (resolved against the WebVTT file's URL). A failed fetch gives
 * {@link ThumbnailDocument#EMPTY}.
 */
public class DefaultThumbnailDocumentCreator implements ThumbnailDocumentCreator {
    @Override
    public ThumbnailDocument createThumbnailDocument(PreviewThumbnailFormat format) {
        try {
            URL base = new URL(format.getUri().toString());
            WebVTTDocument document;
            try (InputStream in = base.openStream()) {
                document = WebVTTParser.parse(in, "UTF-8");
            }
            List<TimedThumbnail> thumbnails = new ArrayList<>();
            for (WebVTTDocument.Caption caption : document.getCaptions()) {
                String text = caption.getCaption().trim();
                if (text.isEmpty()) continue;
                thumbnails.add(new TimedThumbnail(caption.getStartMs(), caption.getEndMs(),
                        Uri.parse(new URL(base, text).toString())));
            }
            return new ThumbnailDocument(thumbnails);
        } catch (Exception e) {
            return ThumbnailDocument.EMPTY;
        }
    }
}
