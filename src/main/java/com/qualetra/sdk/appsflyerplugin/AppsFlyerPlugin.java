/*
 * Connects the SDK's plugin callbacks to the AppsFlyer library. initialize reads the dev key and
 * the user-attribute regex from config. The first setPlatformUser call sets the customer user id
 * and turns on event and purchase tracking; calls made before it are dropped, not queued.
 * onActivityCreated registers the conversion listener and forwards deep link data, and if no
 * platform user is set yet it keeps the activity so setPlatformUser can start tracking and send
 * the app launch later. Conversion data values are scanned with the regex, both as received and as
 * a decoded fg_payload, and the resulting maps go to the user attributes provider.
 */
package com.qualetra.sdk.appsflyerplugin;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.qualetra.sdk.FlareSDKPlugin;
import com.qualetra.sdk.FlareSDKUtil;
import com.qualetra.sdk.IFlareSDKEventPlugin;
import com.qualetra.sdk.IFlareSDKPurchasePlugin;
import com.qualetra.sdk.IFlareSDKUserAttributesProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * This plugin interfaces with the AppsFlyer SDK
 */
public class AppsFlyerPlugin extends FlareSDKPlugin implements IFlareSDKEventPlugin, IFlareSDKPurchasePlugin, AppsFlyerConversionListener {
    private static final String LOG_TAG = "AppsFlyerPlugin";
    /**
     * Config key under which a custom user-attribute regex may be given; its value must be a
     * String when present.
     */
    private static final String userAttributesPatternKey = "userAttributesPattern";
    
    private String devKey;
    private String userAttributesPattern;

    /**
     * Set once by the first setPlatformUser and never reset; trackEvent and trackPurchase do
     * nothing while it is false.
     */
    private boolean userInitialized;
    /**
     * Held only between onActivityCreated and the first setPlatformUser, then cleared so the
     * activity is not kept.
     */
    private Activity trackAppLaunchActivity;
    private boolean trackAppLaunchPending;
    private boolean debugLoggingEnabled;
    private IFlareSDKUserAttributesProvider userAttributesProvider;

    public AppsFlyerPlugin(Application application) {
        super(application);
    }

    @Override
    public boolean initialize(Map<String, Object> config, boolean isStagingEnvironment) {
        devKey = (String)config.get("devKey");

        // set user attributes pattern
        userAttributesPattern = (String)config.get(userAttributesPatternKey);
        if (userAttributesPattern == null || userAttributesPattern.isEmpty()) {
            // Group 1 is the key and group 2 the value, e.g. "userattr[level]=12" gives level ->
            // "12"; addToMap keeps a match only when both are non-empty.
            userAttributesPattern = "userattr\\[([a-zA-Z0-9_.-]*)\\]=([a-zA-Z0-9_.-]*)";
        }

        // The pattern is set before this check, so it is filled in even when initialize returns
        // false.
        if(devKey == null || "".equals(devKey)) {
            Log.w(LOG_TAG, "devKey missing, aborting.");
            return false;
        }
        return true;
    }

    @Override
    public void setDebugLogging(boolean enable) {
        debugLoggingEnabled = enable;
        AppsFlyerLib.getInstance().setDebugLog(enable);
    }

    @Override
    public void setPlatformUser(String platformUserId, String password) {
        // Only the first call takes effect; later calls with another id are ignored.
        if (!userInitialized) {
            AppsFlyerLib.getInstance().setCustomerUserId(platformUserId);
            userInitialized = true;
            if (trackAppLaunchPending) {
                trackAppLaunchPending = false;
                // Uses the activity saved by onActivityCreated; startTracking comes before
                // trackAppLaunch.
                AppsFlyerLib.getInstance().startTracking(application, devKey);
                AppsFlyerLib.getInstance().trackAppLaunch(trackAppLaunchActivity, devKey);
                trackAppLaunchActivity = null;
            }
            // Sent on the first call whether or not a launch was pending.
            AppsFlyerLib.getInstance().trackEvent(application, "af_login", null);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // AppsFlyerConversionListener
        AppsFlyerLib.getInstance().registerConversionListener(application, this);

        // process deeplink
        AppsFlyerLib.getInstance().sendDeepLinkData(activity);

        // in case setPlatformUser is called after onActivityCreated
        if (!userInitialized) {
            // The platform user is not known yet, so the launch is deferred to setPlatformUser.
            trackAppLaunchPending = true;
            trackAppLaunchActivity = activity;
        } else {
            // The user is already set, so only startTracking is called here and no app launch is
            // sent.
            AppsFlyerLib.getInstance().startTracking(application, devKey);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // AppsFlyerConversionListener
        AppsFlyerLib.getInstance().unregisterConversionListener();
    }

    @Override
    public void trackEvent(String name, Map<String, Object> metadata) {
        if (userInitialized) {
            AppsFlyerLib.getInstance().trackEvent(application, name, metadata);
        }
    }

    @Override
    public void trackPurchase(double price, String currency, String productId, int quantity) {
        if (userInitialized) {
            Map<String, Object> eventValues = new HashMap<String, Object>();
            // Uses AppsFlyer's purchase keys; price and quantity are stored as numbers, not
            // strings.
            eventValues.put("af_revenue", price);
            eventValues.put("af_content_id", productId);
            eventValues.put("af_currency", currency);
            eventValues.put("af_quantity", quantity);
            AppsFlyerLib.getInstance().trackEvent(application, "af_purchase", eventValues);
        }
    }

    // AppsFlyerConversionListener
    @Override
    public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
        // Each non-empty value is scanned as-is and, when it carries a Base64 fg_payload query
        // parameter, once more in decoded form. The provider, when there is one, gets one map per
        // value, possibly empty.
        for (Map.Entry<String, String> entry : conversionData.entrySet()) {
            String value = entry.getValue();
            if (value != null && !value.isEmpty()) {
                Map<String, Object> map = new HashMap<>();
                FlareSDKUtil.addToMap(map, value, userAttributesPattern, debugLoggingEnabled);

                // value is reassigned below, so the second addToMap scans the decoded fg_payload
                // instead of the raw value.
                Uri uri = Uri.parse(value);
                if (uri != null) {
                    value = FlareSDKUtil.processUrl(uri);
                    if (value != null) {
                        FlareSDKUtil.addToMap(map, value, userAttributesPattern, debugLoggingEnabled);
                    }
                    if (userAttributesProvider != null) {
                        userAttributesProvider.updateUserAttributes(map);
                    }
                }
            }
        }
        // The whole conversion map is logged only after every value has been processed.
        if (debugLoggingEnabled) {
            Log.d(LOG_TAG, "onInstallConversionDataLoaded: " + conversionData.toString());
        }
    }

    @Override
    public void onInstallConversionFailure(String errorMessage) {
        Log.w(LOG_TAG, errorMessage);
    }

    @Override
    public void onAppOpenAttribution(Map<String, String> conversionData) {
        if (debugLoggingEnabled) {
            Log.d(LOG_TAG, "onAppOpenAttribution: " + conversionData.toString());
        }
    }

    @Override
    public void onAttributionFailure(String errorMessage) {
        Log.w(LOG_TAG, errorMessage);
    }

    @Override
    public void setUserAttributesProvider(IFlareSDKUserAttributesProvider provider) {
        userAttributesProvider = provider;
    }
}
