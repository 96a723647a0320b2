/*
 * Chooses which SDK to start by parsing the configuration once, only to look for an
 * IncubationPlugin section. The chosen SDK is then handed the raw JSON, not this parsed config.
 */
package com.qualetra.sdk;

import android.app.Application;

/**
 * Builds the SDK for a configuration: incubation mode when it enables the IncubationPlugin,
 * plain mode otherwise.
 */
public class FlareSDKBuilder {

    private static final String INCUBATION_PLUGIN_NAME = "IncubationPlugin";

    private final Application application;
    private final String configJSON;

    public FlareSDKBuilder(Application application, String configJSON) {
        this.application = application;
        this.configJSON = configJSON;
    }

    public IFlareSDK build() {
        // The key's presence alone decides, so an IncubationPlugin section holding any value
        // selects incubation mode.
        if (new FlareSDKConfig(application, configJSON, true).isPluginEnabled(INCUBATION_PLUGIN_NAME)) {
            return new FlareIncubationSDK(application, configJSON);
        }
        return new FlareSDK(application, configJSON);
    }
}
