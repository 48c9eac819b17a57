// A stand-in for the Brightcove player SDK (not the real SDK): written from this project's callers.
package com.brightcove.player.event;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends events to the listeners registered for their type, in registration order, always on the
 * main looper: an emit from the main thread is delivered at once, one from another thread is
 * posted to the main looper. An event emitted by a listener is delivered after the event being
 * delivered has reached all its listeners.
 */
public class EventEmitter {
    private final Map<String, LinkedHashMap<Integer, EventListener>> listeners = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Event> queue = new ArrayDeque<>();
    private boolean dispatching;
    private int nextToken = 1;

    /** Registers listener for type; returns a token for {@link #off(String, int)}. */
    public synchronized int on(String type, EventListener listener) {
        int token = nextToken++;
        LinkedHashMap<Integer, EventListener> forType = listeners.get(type);
        if (forType == null) {
            forType = new LinkedHashMap<>();
            listeners.put(type, forType);
        }
        forType.put(token, listener);
        return token;
    }

    public synchronized void off(String type, int token) {
        LinkedHashMap<Integer, EventListener> forType = listeners.get(type);
        if (forType != null) {
            forType.remove(token);
        }
    }

    public synchronized void off() {
        listeners.clear();
    }

    public void emit(String type) {
        emit(type, null);
    }

    public void emit(final String type, Map<String, Object> properties) {
        final Event event = new Event(type, properties);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dispatch(event);
        } else {
            mainHandler.post(() -> dispatch(event));
        }
    }

    private void dispatch(Event event) {
        queue.add(event);
        if (dispatching) return;
        dispatching = true;
        try {
            Event next;
            while ((next = queue.poll()) != null) {
                deliver(next);
            }
        } finally {
            dispatching = false;
            queue.clear();
        }
    }

    private void deliver(Event event) {
        List<EventListener> targets;
        synchronized (this) {
            LinkedHashMap<Integer, EventListener> forType = listeners.get(event.getType());
            if (forType == null) {
                return;
            }
            targets = new ArrayList<>(forType.values());
        }
        for (EventListener listener : targets) {
            listener.processEvent(event);
        }
    }
}
