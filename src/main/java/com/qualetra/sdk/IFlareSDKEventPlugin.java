/*
 * Implemented by plugins that take tracked events, each with a name and a payload map.
 */
package com.qualetra.sdk;

import java.util.Map;

/**
 * A plugin that receives the events its "events" config lets through.
 */
public interface IFlareSDKEventPlugin {
    void trackEvent(String eventName, Map<String, Object> payload);
}
