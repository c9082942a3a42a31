/*
 * A name plus a Bundle of properties, built by EventCentre.send and handed to each listener
 * registered for that name.
 */
package com.bririlin.mobileiq.common.event;

import android.os.Bundle;

/**
 * A named event with its properties.
 */
public class Event {

    private final String name;
    private final Bundle properties;

    public Event(String name, Bundle properties) {
        this.name = name;
        // A null Bundle becomes an empty one, so the getters never need a null check.
        this.properties = properties != null ? properties : new Bundle();
    }

    public String getName() {
        return name;
    }

    public String getStringProperty(String key) {
        return properties.getString(key);
    }

    public Long getLongProperty(String key) {
        // Returns null rather than the Bundle default of 0 when the key is absent, so callers can
        // tell a missing value from a zero.
        return properties.containsKey(key) ? properties.getLong(key) : null;
    }
}
