/*
 * Builds one ad error event as a JSON body and posts it to the collector. The constructor sets the
 * event id, request id, unit id and timestamp, and addParams copies a builder's keys over them.
 * send fixes the URL and body when called, then posts them from a new thread named ia-events, only
 * logging the response code or the exception.
 */
package com.fyber.inneractive.sdk.analytics.events;

import com.fyber.inneractive.sdk.analytics.EventType;
import com.fyber.inneractive.sdk.external.InneractiveAdRequest;
import com.fyber.inneractive.sdk.response.AdResponse;
import com.fyber.inneractive.sdk.util.IAlog;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/** An ad error event, posted as JSON to the event collector. */
public class AnalyticsAdErrorEvent {
    /** The event collector; a setting, pointed at this machine by default. */
    public static volatile String collectorUrl = System.getProperty("ia.collector.url", "http://127.0.0.1:8080/events");

    private final EventBuilder body = new EventBuilder();

    /**
     * A null request or response stores JSON null for its id instead of failing.
     */
    public AnalyticsAdErrorEvent(EventType type, InneractiveAdRequest request, AdResponse response) {
        body.put("event", type.id)
                .put("request_id", request == null ? null : request.requestId)
                .put("unit_id", response == null ? null : response.unitId)
                .put("timestamp", System.currentTimeMillis());
    }

    /**
     * Copies each key of the builder; a key already present, such as timestamp, is replaced by the
     * builder's value.
     */
    public void addParams(EventBuilder builder) {
        for (Iterator<String> keys = builder.params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            body.put(key, builder.params.opt(key));
        }
    }

    public void send() {
        // The URL is read and the body serialized here, on the caller's thread, so params added
        // after send are not posted and a later collectorUrl change does not affect this send.
        final String url = collectorUrl;
        final byte[] data = body.params.toString().getBytes(StandardCharsets.UTF_8);
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(data);
                }
                IAlog.debug("Event sent: %d", connection.getResponseCode());
                connection.disconnect();
            } catch (Exception e) {
                IAlog.debug("Event not sent: %s", e);
            }
        }, "ia-events").start();
    }
}
