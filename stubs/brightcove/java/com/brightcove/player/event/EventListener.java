// A stand-in for the Brightcove player SDK (not the real SDK): written from this project's callers.
package com.brightcove.player.event;

/** Receives the events an {@link EventEmitter} sends for the types it was registered for. */
public interface EventListener {
    void processEvent(Event event);
}
