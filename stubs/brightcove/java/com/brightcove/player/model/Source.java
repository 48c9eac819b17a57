// A stand-in for the Brightcove player SDK (not the real SDK): written from this project's callers.
package com.brightcove.player.model;

/** One playable source of a video. */
public class Source {
    private final String url;
    private final DeliveryType deliveryType;

    public Source(String url, DeliveryType deliveryType) {
        this.url = url == null ? "" : url;
        this.deliveryType = deliveryType;
    }

    public String getUrl() {
        return url;
    }

    public DeliveryType getDeliveryType() {
        return deliveryType;
    }

    @Override
    public String toString() {
        return "Source{" + deliveryType + " " + url + "}";
    }
}
