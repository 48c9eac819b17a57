// A stand-in for the Brightcove player SDK (not the real SDK): written from this project's callers.
package com.brightcove.player.captioning;

/** The MIME type and language of one caption track. */
public class BrightcoveCaptionFormat {
    private final String type;
    private final String language;

    public BrightcoveCaptionFormat(String type, String language) {
        this.type = type;
        this.language = language;
    }

    public String type() {
        return type;
    }

    public String language() {
        return language;
    }

    @Override
    public String toString() {
        return "BrightcoveCaptionFormat{" + type + ", " + language + "}";
    }
}
