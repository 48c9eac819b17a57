// A stand-in for the Brightcove player SDK (not the real SDK): written from this project's callers.
package com.brightcove.player.model;

import java.util.LinkedHashSet;
import java.util.Set;

/** The sources of one delivery type, in the order the catalog gave them. */
public class SourceCollection {
    private final DeliveryType deliveryType;
    private final Set<Source> sources = new LinkedHashSet<>();

    public SourceCollection(DeliveryType deliveryType) {
        this.deliveryType = deliveryType;
    }

    public DeliveryType getDeliveryType() {
        return deliveryType;
    }

    public Set<Source> getSources() {
        return sources;
    }

    @Override
    public String toString() {
        return "SourceCollection{" + deliveryType + " " + sources + "}";
    }
}
