/*
 * Bootstraps the SDK core from a JSON configuration string and fans API calls and activity
 * lifecycle events out to a list of plugins. The constructor registers for lifecycle callbacks,
 * picks staging or live from manifest meta-data and builds FlareSDKConfig. It then creates the two
 * built-in plugins and any enabled plugin classes found by scanning the app's dex file, keeping
 * only those whose initialize returns true. trackEvent filters, renames or rebuilds each event per
 * plugin from that plugin's "events" config, while purchases reach only purchase plugins that
 * enable purchase tracking. User attribute queries and deep link parsing go through the built-in
 * UserAttributesPlugin and do nothing when it is absent.
 */
package com.qualetra.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.qualetra.sdk.flaresdk.R;
import com.qualetra.sdk.social.SocialSystem;
import com.qualetra.sdk.userattributesplugin.UserAttributesPlugin;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import dalvik.system.DexFile;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * FlareSDK implements an interface to the basic FlareSDK API, as well as an Activity Lifecycle
 * callback handler, that will be automatically registered with the {@link Application}.
 * <p>
 * This class is not meant to be initialized manually, use {@link FlareSDKBuilder} instead.
 */
public class FlareSDK implements Application.ActivityLifecycleCallbacks, IFlareSDK {

    private static final String LOG_TAG = "FlareSDK";

    // meta-data key determining the staging/live environment
    private static final String KEY_META_DATA_LIVE_ENVIRONMENT = "FlareSDKLiveEnvironment";

    /* standard event keys */
    private static final String KEY_EVENT_TUTORIAL_STEP = "TutorialFinished";
    private static final String KEY_EVENT_TUTORIAL_STEP_TUTORIAL_ID = "tutorial_id";
    private static final String KEY_EVENT_PLAYER_LEVEL = "PlayerLevel";
    private static final String KEY_EVENT_PLAYER_LEVEL_LEVEL = "level";

    /* SDK config keys */
    private final static String KEY_CONFIG_PURCHASE_TRACKING_ENABLED = "purchaseTrackingEnabled";
    /**
     * Read in two places: as a top-level setting for the SDK's own logging, and as an optional
     * flag inside each plugin's config for that plugin's logging.
     */
    private final static String KEY_CONFIG_DEBUG = "debug";

    /* built-in extensions classes */
    private final static Class[] builtinPlugins = new Class[]{
            SocialSystem.class,
            UserAttributesPlugin.class
    };

    // list of available plugins, including built-ins and added dynamically
    protected List<FlareSDKPlugin> availablePlugins = new ArrayList<>();
    // SDK version string
    private String sdkVersionName;
    // shared gson instance
    private Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    // types for conversion
    private Type stringToObjectMapType = new TypeToken<Map<String, Object>>() {}.getType();
    private Type stringToStringMapType = new TypeToken<Map<String, String>>() {}.getType();
    // configuration received on init
    private FlareSDKConfig sdkConfig;
    // debug logging
    protected boolean debugLoggingEnabled;

    // built-in plugins
    private SocialSystem socialSystem;
    /**
     * Set only by assignBuiltinPlugin, and only after the built-in plugin was constructed and its
     * initialize returned true; otherwise it stays null, which the attribute and deep link code
     * checks for.
     */
    private UserAttributesPlugin userAttributesPlugin;

    @SuppressLint("PackageManagerGetSignatures")
    FlareSDK(Application application, String configJSON) {
        // Registration happens before any plugin is loaded; every callback iterates
        // availablePlugins, so a plugin receives only the callbacks that fire after it was added.
        application.registerActivityLifecycleCallbacks(this);

        availablePlugins = new ArrayList<>();

        // default environment
        boolean isStaging = true;
        // android meta-data flag may mark the release as live
        try {
            // Reads the manifest meta-data of the host app, not of the SDK, so the environment is
            // chosen per app build.
            ApplicationInfo info = application.getPackageManager().
                    getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            if (info != null && info.metaData != null) {
                // A missing key reads as false, so staging stays true; only an explicit true flag
                // switches to live.
                isStaging = !info.metaData.getBoolean(KEY_META_DATA_LIVE_ENVIRONMENT, false);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            // fall back to default, run in staging environment
        }

        // get version from the values file
        sdkVersionName = application.getString(R.string.flareSdkVersionName);
        // initialize configuration
        sdkConfig = new FlareSDKConfig(application, configJSON, isStaging);
        // enable debug logging
        debugLoggingEnabled = sdkConfig.isSettingEnabled(KEY_CONFIG_DEBUG);

        // Logged at info level whatever the debug setting, so the version and environment always
        // appear once per start.
        Log.i(LOG_TAG, String.format("FlareSDK %s initializing for environment: %s", sdkVersion(),
                (isStaging ? "staging" : "live")));

        // Key hashes are logged only when the top-level debug setting is on, since each signature
        // costs a digest.
        if (debugLoggingEnabled) {
            try {
                // log the hashes of the app signing keys
                PackageInfo info = application.getPackageManager().
                        getPackageInfo(application.getApplicationContext().getPackageName(),
                        PackageManager.GET_SIGNATURES);
                // One line per signing certificate; "SHA" selects SHA-1, and Base64.DEFAULT output
                // ends with a newline.
                for (Signature signature : info.signatures) {
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    Log.d(LOG_TAG, "KeyHash: " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(LOG_TAG, "Couldn't fetch signature from PackageManager.", e);
            } catch (NoSuchAlgorithmException e) {
                Log.w(LOG_TAG, "There seems to be a problem with the runtime MessageDigest setup.", e);
            }
        }

        // prepare built-in plugins
        for (Class builtinPluginClass : builtinPlugins) {
            String pluginName = builtinPluginClass.getName();

            // A listed class that does not implement FlareSDKPlugin is passed over without any log
            // line.
            if (FlareSDKPlugin.class.isAssignableFrom(builtinPluginClass)) {
                FlareSDKPlugin flareSDKPlugin = null;
                Exception exception = null;

                try {
                    // Needs a constructor taking exactly one Application; an exception thrown
                    // inside the plugin's own constructor arrives wrapped in
                    // InvocationTargetException and is logged like the other three reflection
                    // failures.
                    flareSDKPlugin = (FlareSDKPlugin) builtinPluginClass.getDeclaredConstructor(Application.class).newInstance(application);
                } catch (NoSuchMethodException ex) {
                    exception = ex;
                } catch (InstantiationException ex) {
                    exception = ex;
                } catch (InvocationTargetException ex) {
                    exception = ex;
                } catch (IllegalAccessException ex) {
                    exception = ex;
                }

                if (exception != null) {
                    Log.w(LOG_TAG, "Couldn't load plugin: " + builtinPluginClass.getSimpleName(), exception);
                } else {
                    // get settings
                    Map<String, Object> currentPluginConfig = sdkConfig.configForPlugin(flareSDKPlugin.getPluginName());
                    // initialize the plugin with the config
                    if (flareSDKPlugin.initialize(currentPluginConfig, isStaging)) {
                        // Reached only when initialize returned true; a plugin returning false is
                        // dropped without a log line and never gets user, lifecycle or event
                        // calls.
                        flareSDKPlugin.setPlatformUserConsumer(this);
                        // Plugin logging is on if either the global debug setting or the plugin's
                        // own "debug" flag is set, so one plugin can be traced alone.
                        flareSDKPlugin.setDebugLogging(debugLoggingEnabled || FlareSDKUtil.isOptionalConfigFlagSet(currentPluginConfig, KEY_CONFIG_DEBUG));

                        if (debugLoggingEnabled) {
                            Log.d(LOG_TAG, "Plugin loaded: " + builtinPluginClass.getSimpleName());
                        }
                        // Assigned before the dex scan below runs, so userAttributesPlugin is
                        // already known when the scanned plugins are wired to it.
                        assignBuiltinPlugin(flareSDKPlugin);
                        availablePlugins.add(flareSDKPlugin);
                    }
                }
            }
        }

        // initialize core SDK plugins
        DexFile dexFile = null;
        // Plugins beyond the built-ins are found by listing every class name in the app's code
        // file rather than from a fixed list.
        try {
            dexFile = new DexFile(application.getPackageCodePath());
            final Enumeration<String> dexEntries = dexFile.entries();
            while (dexEntries.hasMoreElements()) {
                final String className = dexEntries.nextElement();
                // Only classes under the SDK package prefix are loaded, which keeps the scan from
                // initializing the host app's own classes.
                if (className.startsWith("com.qualetra.sdk")) {
                    final Class<?> cls;
                    try {
                        // A class that cannot be loaded is skipped and the scan moves on to the
                        // next entry.
                        cls = Class.forName(className);
                    } catch (ClassNotFoundException e) {
                        continue;
                    }

                    // Excludes the base type itself, and the enable check uses the simple class
                    // name while the config lookup below uses getPluginName(), so both names must
                    // match their config entries.
                    if (FlareSDKPlugin.class.isAssignableFrom(cls) &&
                            !FlareSDKPlugin.class.equals(cls) &&
                            sdkConfig.isPluginEnabled(cls.getSimpleName())) {

                        // Any reflective failure from here on lands in the outer catch, which ends
                        // the whole scan, so classes later in the dex are not examined.
                        FlareSDKPlugin flareSDKPlugin = (FlareSDKPlugin)
                                cls.getDeclaredConstructor(Application.class).newInstance(application);

                        // get settings
                        Map<String, Object> currentPluginConfig = sdkConfig.configForPlugin(flareSDKPlugin.getPluginName());
                        // initialize the plugin with the config
                        if (flareSDKPlugin.initialize(currentPluginConfig, isStaging)) {
                            flareSDKPlugin.setPlatformUserConsumer(this);
                            // Scanned plugins receive the built-in attributes plugin as provider;
                            // this is null when that plugin failed to load or initialize.
                            flareSDKPlugin.setUserAttributesProvider(userAttributesPlugin);
                            flareSDKPlugin.setDebugLogging(debugLoggingEnabled || FlareSDKUtil.isOptionalConfigFlagSet(currentPluginConfig, KEY_CONFIG_DEBUG));

                            if (debugLoggingEnabled) {
                                Log.d(LOG_TAG, "Plugin loaded: " + cls.getSimpleName());
                            }
                            availablePlugins.add(flareSDKPlugin);
                        }
                    }
                }
            }
        } catch (IOException | NoSuchMethodException | InstantiationException | InvocationTargetException | IllegalAccessException e) {
            // One warning covers the whole scan; plugins added before the failure stay in
            // availablePlugins.
            Log.w(LOG_TAG, "Couldn't load plugins", e);
        } finally {
            // The dex file is closed whether the scan finished or stopped early.
            if (dexFile != null) {
                try {
                    dexFile.close();
                } catch (IOException ignored) {
                }
            }
        }

        // Runs only after every plugin has been loaded and added, so it is the last step of
        // construction.
        if (userAttributesPlugin != null) {
            userAttributesPlugin.postInitialization();
        }
    }

    /**
     * Matches exact classes, so a subclass of either built-in would be kept as a plugin but not
     * stored in these fields.
     */
    private void assignBuiltinPlugin(FlareSDKPlugin flareSDKPlugin) {
        if (SocialSystem.class.equals(flareSDKPlugin.getClass())) {
            socialSystem = (SocialSystem)flareSDKPlugin;
        }
        if (UserAttributesPlugin.class.equals(flareSDKPlugin.getClass())) {
            userAttributesPlugin = (UserAttributesPlugin)flareSDKPlugin;
        }
    }

    @Override
    public void setDebugLogging(boolean enabled) {
        // Later calls overwrite each plugin's setting with this one value, replacing the
        // per-plugin debug flag combined at load time.
        debugLoggingEnabled = enabled;

        // notify the plugins
        for (FlareSDKPlugin flareSDKPlugin : availablePlugins) {
            try {
                flareSDKPlugin.setDebugLogging(enabled);
            } catch (Exception e) {
                Log.w(LOG_TAG, e);
            }
        }
    }

    @Override
    public void setPlatformUser(String platformUserId, String password) {
        if (debugLoggingEnabled) {
            // Only the user id is logged; the password is passed to plugins and never written to
            // the log.
            Log.d(LOG_TAG, "setPlatformUser: " + platformUserId);
        }
        // notify the plugins
        for (FlareSDKPlugin flareSDKPlugin : availablePlugins) {
            try {
                flareSDKPlugin.setPlatformUser(platformUserId, password);
            } catch (Exception e) {
                Log.w(LOG_TAG, e);
            }
        }
    }

    /**
     * Currently this is a no-op.
     */
    @Override
    public void setGameUserId(String gameUserId) {
        handleUnimplementedMethod("setGameUserId");
    }

    @Override
    public void trackEvent(String eventName, Map<String, Object> parameters) {
        // Notify all plugins which can receive events
        for (FlareSDKPlugin flareSDKPlugin : availablePlugins) {
            // Only plugins that take events are considered, and each needs its own config with an
            // "events" entry.
            if (flareSDKPlugin instanceof IFlareSDKEventPlugin) {
                Map<String, Object> pluginConfig = sdkConfig.configForPlugin(flareSDKPlugin.getPluginName());
                if (pluginConfig != null) {
                    // event filters and transformation is performed using the event config.
                    Object eventsConfig = pluginConfig.get("events");
                    // skip plugin if no events are configured.
                    if (eventsConfig != null) {
                        try {
                            // Starts from the caller's name and a copy of the parameters; the
                            // branches below either skip this plugin or adjust the two.
                            String eventToTrack = eventName;
                            // shallow clone
                            Map<String, Object> eventParams = new HashMap<>();
                            if (parameters != null) {
                                // A shallow copy: plugins may change the map's keys without
                                // touching the caller's map, while the values are shared. Null
                                // parameters give an empty map.
                                eventParams.putAll(parameters);
                            }
                            // Supported forms of "events": true forwards everything, a list
                            // forwards named events, a map selects and transforms. For example,
                            // ["PlayerLevel"] passes PlayerLevel unchanged and drops
                            // TutorialFinished.
                            if (eventsConfig instanceof Boolean) {
                                // boolean means "forward all events" as is
                                if ((boolean)eventsConfig == false) {
                                    continue;
                                }
                            } else if (eventsConfig instanceof List) {
                                // list means "forward selected events" as is
                                if (((List)eventsConfig).indexOf(eventName) < 0) {
                                    continue;
                                }
                            } else if (eventsConfig instanceof Map) {
                                // dictionary logic lets you transform events.

                                // current event mapping
                                Object currentEventConfig = ((Map)eventsConfig).get(eventName);

                                // In map form an event without its own entry is not sent to this
                                // plugin.
                                if (currentEventConfig == null) {
                                    continue;
                                }

                                // A per-event value that is not a map, such as true, also skips
                                // the event.
                                if (currentEventConfig instanceof Map) {
                                    /** transform event name */
                                    Object nameTransform = ((Map)currentEventConfig).get("name");
                                    if (nameTransform != null) {
                                        // The pattern is evaluated against the caller's original
                                        // parameters, not the copy, and the value must be a String
                                        // or the cast fails.
                                        eventToTrack = FlareSDKUtil.processEventPattern((String)nameTransform, parameters);
                                    }

                                    /** transform payload, if given **/
                                    Object payloadConfig = ((Map)currentEventConfig).get("payload");
                                    if (payloadConfig != null) {
                                        // A payload replaces the copied parameters entirely, so
                                        // only keys listed in the payload config reach the plugin.
                                        eventParams = new HashMap<>();

                                        // payload transforms existing parameters as/if needed
                                        for (Map.Entry<String, Object> configRow : ((Map<String, Object>)payloadConfig).entrySet()) {
                                            // Each payload value is a pattern string; a non-string
                                            // value throws ClassCastException, which the catch
                                            // below logs, skipping only this plugin for this
                                            // event.
                                            eventParams.put(configRow.getKey(), FlareSDKUtil.processEventPattern((String)configRow.getValue(), parameters));
                                        }
                                    }
                                } else {
                                    continue;
                                }
                            } else {
                                // unsupported events config type
                                continue;
                            }

                            if (debugLoggingEnabled) {
                                Log.d(LOG_TAG, "trackEvent: " + eventToTrack + " " + eventParams.toString());
                            }
                            ((IFlareSDKEventPlugin)flareSDKPlugin).trackEvent(eventToTrack, eventParams);
                        } catch (Exception e) {
                            // Logged per plugin, so the loop continues and the remaining plugins
                            // still receive the event.
                            Log.w(LOG_TAG, e);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void trackEvent(String eventName, String parameters) {
        try {
            // Whole JSON numbers become Long and others Double, so {"level":3} yields 3. A null or
            // empty string gives null parameters. Malformed JSON is logged and the event is dropped.
            Map<String, Object> eventArgsMap = gson.fromJson(parameters, stringToObjectMapType);

            trackEvent(eventName, eventArgsMap);
        } catch (Exception e) {
            Log.w(LOG_TAG, e);
        }
    }

    @Override
    public void trackEvent(String eventName) {
        // The cast picks the map overload; null parameters then become an empty map in each
        // plugin's copy.
        trackEvent(eventName, (Map<String, Object>)null);
    }

    @Override
    public void trackPlayerLevel(int level) {
        Map<String, Object> eventArgsMap = new HashMap<>();

        // The level is boxed as an Integer here.
        eventArgsMap.put(KEY_EVENT_PLAYER_LEVEL_LEVEL, level);

        // Sends PlayerLevel with a single key, level, e.g. trackPlayerLevel(5) gives {level=5}
        // before any per-plugin transform.
        trackEvent(KEY_EVENT_PLAYER_LEVEL, eventArgsMap);
    }

    @Override
    public void trackTutorialStep(String tutorialId) {
        Map<String, Object> eventArgsMap = new HashMap<>();

        eventArgsMap.put(KEY_EVENT_TUTORIAL_STEP_TUTORIAL_ID, tutorialId);

        // Shares the event name TutorialFinished with trackTutorialCompleted; only this form
        // carries a tutorial_id parameter.
        trackEvent(KEY_EVENT_TUTORIAL_STEP, eventArgsMap);
    }

    @Override
    public void trackTutorialCompleted() {
        // Same event name as a tutorial step, with no parameters at all.
        trackEvent(KEY_EVENT_TUTORIAL_STEP);
    }

    @Override
    public void trackPurchase(double price, String isoCurrencyCode, String itemId, int numberOfItems) {
        // Notify all plugins which can receive purchase events
        for (FlareSDKPlugin flareSDKPlugin : availablePlugins) {
            // Unlike trackEvent, this loop has no per-plugin catch, so an exception from one
            // plugin reaches the caller and later plugins are not called.
            if (flareSDKPlugin instanceof IFlareSDKPurchasePlugin) {
                Map<String, Object> pluginConfig = sdkConfig.configForPlugin(flareSDKPlugin.getPluginName());

                // A plugin without config, or without the purchaseTrackingEnabled flag set, gets
                // no purchase call.
                if (pluginConfig != null) {
                    // for purchase tracking the config is simply `true`
                    if (FlareSDKUtil.isOptionalConfigFlagSet(pluginConfig, KEY_CONFIG_PURCHASE_TRACKING_ENABLED)) {
                        ((IFlareSDKPurchasePlugin)flareSDKPlugin).trackPurchase(price, isoCurrencyCode, itemId, numberOfItems);
                    }
                }
            }
        }
    }

    /**
     * Receipt validation is not part of FlareSDK yet
     */
    @Override
    public void validateReceipt(String productId, String isoCurrencyCode, String receipt, String signature) {
        handleUnimplementedMethod("validateReceipt");
    }

    @Override
    public boolean hasNewTrackingUserAttributes() {
        // Without the built-in UserAttributesPlugin there are no attributes: false, and "" below.
        return userAttributesPlugin != null && userAttributesPlugin.hasNewTrackingUserAttributes();
    }

    @Override
    public String getTrackingUserAttributes() {
        return userAttributesPlugin != null ? userAttributesPlugin.getTrackingUserAttributes() : "";
    }

    @Override
    public String sdkVersion() {
        return sdkVersionName;
    }

    private void initializeStartupParameters(Activity activity) {

        // Runs on every resume, so a deep link activity resumed again sends its attributes again.
        if (activity instanceof FlareSDKDeeplinkProxy && userAttributesPlugin != null) {

            Intent launchIntent = activity.getIntent();
            if (launchIntent != null) {

                // Null when the activity was started without a data URI, in which case nothing is
                // sent.
                Uri launchUri = launchIntent.getData();
                if (launchUri != null) {
                    try {
                        // Percent escapes and "+" are decoded, so "a%20b+c" becomes "a b c". A
                        // malformed escape such as "%zz" throws IllegalArgumentException, and the
                        // link is logged and skipped.
                        String fullUri = URLDecoder.decode(launchUri.toString(), "UTF-8");
                        if (debugLoggingEnabled) {
                            Log.d(LOG_TAG, "deeplinkURI: " + fullUri);
                        }
                        // Both URI forms below are merged into this one map, which the plugin
                        // receives once.
                        Map<String, Object> userAttributes = new HashMap<>();

                        // first extract the full URI parameters, it's always included
                        FlareSDKUtil.addToMap(userAttributes, fullUri, sdkConfig.getUserAttributesPattern(), debugLoggingEnabled);

                        // now let's add processed URL parameters
                        String processedUri = FlareSDKUtil.processUrl(launchUri);
                        // processUrl may return null; then only the decoded full URI supplies
                        // attributes.
                        if (processedUri != null) {
                            FlareSDKUtil.addToMap(userAttributes, processedUri, sdkConfig.getUserAttributesPattern(), debugLoggingEnabled);
                        }

                        // finally notify the plugin
                        userAttributesPlugin.updateUserAttributes(userAttributes);
                    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                        // Logged at error level whatever the debug setting, and the plugin is not
                        // updated for this resume.
                        Log.e(LOG_TAG, "can't decode uri: " + e.toString());
                    }
                }
            }
        }
    }

    // region plugin accessors
    /**
     * Returns the Social Module.
     * @return SocialSystem instance initialized by the SDK
     */
    @Override
    public SocialSystem getSocialSystem() {
        // Null when the built-in SocialSystem failed to construct or its initialize returned
        // false.
        return socialSystem;
    }
    // endregion

    // region Activity lifecycle
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // notify the plugins
        for (FlareSDKPlugin flareSDKPlugin : availablePlugins) {
            try {
                // Each lifecycle broadcast catches per plugin, so one failing plugin does not hide
                // the callback from the rest.
                flareSDKPlugin.onActivityCreated(activity, bundle);
            } catch (Exception e) {
                Log.w(LOG_TAG, e);
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // notify the plugins
        for (FlareSDKPlugin flareSDKPlugin : availablePlugins) {
            try {
                flareSDKPlugin.onActivityStarted(activity);
            } catch (Exception e) {
                Log.w(LOG_TAG, e);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // notify the plugins
        for (FlareSDKPlugin flareSDKPlugin : availablePlugins) {
            try {
                flareSDKPlugin.onActivityResumed(activity);
            } catch (Exception e) {
                Log.w(LOG_TAG, e);
            }

        }

        // Runs after the plugins saw the resume, so they are already resumed when attributes from
        // the deep link arrive.
        initializeStartupParameters(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // notify the plugins
        for (FlareSDKPlugin flareSDKPlugin : availablePlugins) {
            try {
                flareSDKPlugin.onActivityPaused(activity);
            } catch (Exception e) {
                Log.w(LOG_TAG, e);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // notify the plugins
        for (FlareSDKPlugin flareSDKPlugin : availablePlugins) {
            try {
                flareSDKPlugin.onActivityStopped(activity);
            } catch (Exception e) {
                Log.w(LOG_TAG, e);
            }

        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        // notify the plugins
        for (FlareSDKPlugin flareSDKPlugin : availablePlugins) {
            try {
                flareSDKPlugin.onActivitySaveInstanceState(activity, bundle);
            } catch (Exception e) {
                Log.w(LOG_TAG, e);
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // notify the plugins
        for (FlareSDKPlugin flareSDKPlugin : availablePlugins) {
            try {
                flareSDKPlugin.onActivityDestroyed(activity);
            } catch (Exception e) {
                Log.w(LOG_TAG, e);
            }
        }
    }
    // endregion

    protected void handleUnimplementedMethod(String methodName) {
        // Logged at warning level whatever the debug setting, so calls to unsupported methods
        // always show.
        Log.w(LOG_TAG, "This method (" + methodName + ") has no effect in the current FlareSDK mode");
    }
}
