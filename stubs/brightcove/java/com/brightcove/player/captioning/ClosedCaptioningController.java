// A stand-in for the Brightcove player SDK (not the real SDK): written from this project's callers.
package com.brightcove.player.captioning;

import android.net.Uri;

/** Keeps the closed-caption state of a video view (nothing is drawn). */
public class ClosedCaptioningController {
    private final LoadCaptionsService loadCaptionsService = new LoadCaptionsService();
    private boolean enabled;

    public LoadCaptionsService getLoadCaptionsService() {
        return loadCaptionsService;
    }

    public boolean isCaptionsEnabled() {
        return enabled;
    }

    public void setCaptionsEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Remembers which caption file was asked for. */
    public static class LoadCaptionsService {
        private Uri uri;
        private String type;

        public void loadCaptions(Uri uri, String type) {
            this.uri = uri;
            this.type = type;
        }

        public Uri getLoadedUri() {
            return uri;
        }

        public String getLoadedType() {
            return type;
        }
    }
}
