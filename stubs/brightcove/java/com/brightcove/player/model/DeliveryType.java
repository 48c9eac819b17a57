// A stand-in for the Brightcove player SDK (not the real SDK): written from this project's callers.
package com.brightcove.player.model;

/** How a source is delivered, read off its MIME type or container. */
public enum DeliveryType {
    DASH, HLS, MP4, UNKNOWN;

    public static DeliveryType fromMimeType(String type, String container) {
        String t = type == null ? "" : type.toLowerCase();
        if (t.contains("dash")) return DASH;
        if (t.contains("mpegurl")) return HLS;
        if (t.contains("mp4") || "MP4".equalsIgnoreCase(container)) return MP4;
        return UNKNOWN;
    }
}
