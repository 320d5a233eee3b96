/*
 * Collects event parameters in a JSON object: null is stored as JSON null, a value JSON rejects
 * such as NaN throws IllegalArgumentException with the key, and put chains.
 */
package com.fyber.inneractive.sdk.analytics.events;

import org.json.JSONException;
import org.json.JSONObject;

/** Collects the parameters of an analytics event. */
public class EventBuilder {
    final JSONObject params = new JSONObject();

    public EventBuilder put(String key, Object value) {
        try {
            params.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
        return this;
    }
}
