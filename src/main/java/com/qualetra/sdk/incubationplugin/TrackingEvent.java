/*
 * Request body for one event. It has no getters, and Gson serializes its private fields under
 * their own names, so renaming a field changes the JSON the gateway receives.
 */
package com.qualetra.sdk.incubationplugin;

import java.util.Map;

/**
 * One event as the gateway receives it.
 */
public class TrackingEvent {

    private final String type;
    private final String sessionId;
    private final String appVersion;
    private final Map<String, Object> metaData;
    private final Map<String, Object> payload;

    public TrackingEvent(String type, String sessionId, String appVersion, Map<String, Object> metaData, Map<String, Object> payload) {
        this.type = type;
        this.sessionId = sessionId;
        this.appVersion = appVersion;
        this.metaData = metaData;
        this.payload = payload;
    }
}
