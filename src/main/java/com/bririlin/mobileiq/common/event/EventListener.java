/*
 * Receives the events it was registered for, always on the main thread through EventCentre.
 */
package com.bririlin.mobileiq.common.event;

public interface EventListener {

    void handleEvent(Event event);
}
