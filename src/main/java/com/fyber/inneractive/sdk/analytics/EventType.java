/*
 * Analytics event types, each carrying the numeric id sent as the event field.
 */
package com.fyber.inneractive.sdk.analytics;

public enum EventType {
    IA_AD_LOAD_FAILED(801);

    public final int id;

    EventType(int id) {
        this.id = id;
    }
}
