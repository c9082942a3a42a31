/*
 * Keeps listeners per event name under the instance lock. send copies the matching list under that
 * lock and delivers outside it, so a listener may register or unregister from inside handleEvent
 * without disturbing the loop. Sends from the main thread deliver at once. Sends from other
 * threads post the delivery to the main looper and return before any listener runs.
 */
package com.bririlin.mobileiq.common.event;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands named events to the listeners registered for them. Listeners touch views, so events are
 * delivered on the main thread whichever thread sends them.
 */
public class EventCentre {

    private final Map<String, List<EventListener>> listeners = new HashMap<String, List<EventListener>>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public synchronized void registerEventListener(EventListener listener, String name) {
        List<EventListener> list = listeners.get(name);
        if (list == null) {
            list = new ArrayList<EventListener>();
            listeners.put(name, list);
        }
        // A listener is kept once per name, so registering it twice still delivers each event to
        // it once.
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public synchronized void unregisterEventListener(String name, EventListener listener) {
        List<EventListener> list = listeners.get(name);
        if (list != null) {
            list.remove(listener);
        }
    }

    public void send(String name, Bundle properties) {
        final Event event = new Event(name, properties);
        final List<EventListener> targets;
        synchronized (this) {
            List<EventListener> list = listeners.get(name);
            // The copy lets delivery run outside the lock, unaffected by later registrations; an
            // unknown name gives an empty list and nothing is delivered.
            targets = list != null ? new ArrayList<EventListener>(list) : new ArrayList<EventListener>();
        }
        Runnable delivery = new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : targets) {
                    listener.handleEvent(event);
                }
            }
        };
        // On the main thread the listeners run before send returns, in registration order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            delivery.run();
        } else {
            mainHandler.post(delivery);
        }
    }
}
