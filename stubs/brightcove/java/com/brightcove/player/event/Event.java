// A stand-in for the Brightcove player SDK (not the real SDK): written from this project's callers.
package com.brightcove.player.event;

import java.util.HashMap;
import java.util.Map;

/** One player event: a type (see {@link EventType}) and its properties. */
public class Event {
    public static final String PLAYHEAD_POSITION = "playheadPosition";
    public static final String DURATION = "duration";
    public static final String SEEK_POSITION = "seekPosition";
    public static final String VIDEO = "video";
    public static final String SOURCE = "source";

    private final String type;
    private final Map<String, Object> properties;

    public Event(String type, Map<String, Object> properties) {
        this.type = type;
        this.properties = properties == null ? new HashMap<>() : new HashMap<>(properties);
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    /** The property under key if it is of the given class, otherwise null. */
    public <T> T getProperty(String key, Class<T> clazz) {
        Object value = properties.get(key);
        return clazz.isInstance(value) ? clazz.cast(value) : null;
    }

    @Override
    public String toString() {
        return "Event{" + type + " " + properties + "}";
    }
}
