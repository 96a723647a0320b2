/*
 * Parses the SDK's JSON configuration with Gson into a plain map and answers lookups on it. Every
 * accessor checks the type of what it finds and falls back to a default, so a section of the wrong
 * shape behaves like an absent one.
 */
package com.qualetra.sdk;

import android.app.Application;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

/**
 * The parsed flaresdk.json:
 * {"debug": false, "userAttributesPattern": "...", "plugins": {"PluginSimpleName": {...}}}.
 * Whole numbers come as Long, other numbers as Double, lists as List and objects as Map.
 */
public class FlareSDKConfig {

    private static final String KEY_PLUGINS = "plugins";
    private static final String KEY_USER_ATTRIBUTES_PATTERN = "userAttributesPattern";
    private static final String DEFAULT_USER_ATTRIBUTES_PATTERN = "userattr\\[([a-zA-Z0-9_.-]*)\\]=([a-zA-Z0-9_.-]*)";

    private final Map<String, Object> config;

    public FlareSDKConfig(Application application, String json, boolean isStaging) {
        // With LONG_OR_DOUBLE, {"n": 3} yields Long 3 and {"n": 0.99} yields Double 0.99, instead
        // of Gson's default of Double for both.
        Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
        Map<String, Object> parsed = gson.fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
        // A JSON null literal parses to null, and the empty map keeps later lookups from throwing;
        // malformed JSON throws from fromJson instead.
        config = parsed != null ? parsed : new HashMap<String, Object>();
    }

    public boolean isSettingEnabled(String key) {
        return FlareSDKUtil.isOptionalConfigFlagSet(config, key);
    }

    public boolean isPluginEnabled(String pluginName) {
        return plugins().containsKey(pluginName);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> configForPlugin(String pluginName) {
        Object pluginConfig = plugins().get(pluginName);
        // Returns the very map held inside config, so changes a plugin makes to it are seen by
        // later calls.
        return pluginConfig instanceof Map ? (Map<String, Object>) pluginConfig : new HashMap<String, Object>();
    }

    public String getUserAttributesPattern() {
        Object pattern = config.get(KEY_USER_ATTRIBUTES_PATTERN);
        // An empty or non-string value also falls back; the default matches
        // "userattr[campaign]=winter" with the groups campaign and winter.
        return pattern instanceof String && !((String) pattern).isEmpty() ? (String) pattern : DEFAULT_USER_ATTRIBUTES_PATTERN;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> plugins() {
        Object plugins = config.get(KEY_PLUGINS);
        return plugins instanceof Map ? (Map<String, Object>) plugins : new HashMap<String, Object>();
    }
}
