/*
 * Base class for plugins: subclasses implement initialize and override only the lifecycle
 * callbacks and setters they need, since every one here is an empty default. The base constructor
 * gives each instance a storage whose file is named after getPluginName, so the class simple name
 * must match its key under "plugins".
 */
package com.qualetra.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Map;

/**
 * Base of all plugins. FlareSDK creates each plugin with its Application, initializes it with the
 * plugin's section of flaresdk.json and forwards the activity lifecycle to it.
 */
public abstract class FlareSDKPlugin implements Application.ActivityLifecycleCallbacks, IFlareSDKPlatformUserConsumer {

    protected Application application;
    // persisted in the app's private files, one store per plugin
    protected FlareSDKPluginStorage storage;

    public FlareSDKPlugin(Application application) {
        this.application = application;
        // getPluginName runs from this constructor, before any subclass field is assigned, so an
        // override must not read subclass state.
        this.storage = new FlareSDKPluginStorage(application, getPluginName());
    }

    public Application getApplication() {
        return application;
    }

    /**
     * The plugin's key in the "plugins" section of the configuration.
     */
    public String getPluginName() {
        // A class named IncubationPlugin, for example, reads the "IncubationPlugin" section and
        // stores to FlareSDK-IncubationPlugin.cache.
        return getClass().getSimpleName();
    }

    /**
     * @return false when the config lacks what the plugin needs; the plugin is then not loaded
     */
    public abstract boolean initialize(Map<String, Object> config, boolean isStagingEnvironment);

    public void setPlatformUserConsumer(IFlareSDKPlatformUserConsumer platformUserConsumer) {
    }

    public void setUserAttributesProvider(IFlareSDKUserAttributesProvider userAttributesProvider) {
    }

    public void setDebugLogging(boolean enabled) {
    }

    @Override
    public void setPlatformUser(String platformUserId, String password) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
