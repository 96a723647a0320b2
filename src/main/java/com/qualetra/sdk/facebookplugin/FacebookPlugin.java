/*
 * Connects the plugin callbacks to the Facebook SDK. initialize requires an app id and a display
 * name, passes them to the SDK, and reads the attribute regex and the suppressLifecycleEvents
 * flag. onActivityCreated optionally activates app events and creates the events logger that
 * trackEvent and trackPurchase depend on; until then both log a warning and return. Deep links are
 * read from the inbound intent when an activity is created and again on each resume, and a
 * deferred app link is fetched on each resume. Each link is scanned with the regex both
 * URL-decoded and as a decoded fg_payload, and the resulting map is passed to the user attributes
 * provider. setPlatformUser has no effect here.
 */
package com.qualetra.sdk.facebookplugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import bolts.AppLinks;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.qualetra.sdk.FlareSDKPlugin;
import com.qualetra.sdk.FlareSDKUtil;
import com.qualetra.sdk.IFlareSDKEventPlugin;
import com.qualetra.sdk.IFlareSDKPurchasePlugin;
import com.qualetra.sdk.IFlareSDKUserAttributesProvider;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

/**
 * This plugin interfaces with the Facebook SDK
 */
public class FacebookPlugin extends FlareSDKPlugin implements IFlareSDKEventPlugin, IFlareSDKPurchasePlugin, AppLinkData.CompletionHandler {
    private static final String LOG_TAG = "FacebookPlugin";
    private static final String userAttributesPatternKey = "userAttributesPattern";
    private String facebookAppId;
    private AppEventsLogger eventsLogger;
    private boolean suppressLifecycleEvents;
    private String userAttributesPattern;
    private boolean debugLoggingEnabled;
    private IFlareSDKUserAttributesProvider userAttributesProvider;

    public FacebookPlugin(Application application) {
        super(application);
    }

    @Override
    public boolean initialize(Map<String, Object> config, boolean isStagingEnvironment) {
        facebookAppId = (String)config.get("facebookAppId");
        String displayName = (String)config.get("displayName");
        // This check comes before any Facebook SDK call, so returning false leaves the SDK
        // unconfigured; the pattern and the flag are read only after it.
        if(facebookAppId == null || "".equals(facebookAppId) || displayName == null || "".equals(displayName)) {
            Log.w(LOG_TAG, "facebookAppId or displayName missing, aborting.");
            return false;
        }

        // set user attributes pattern
        userAttributesPattern = (String)config.get(userAttributesPatternKey);
        if (userAttributesPattern == null || userAttributesPattern.isEmpty()) {
            userAttributesPattern = "userattr\\[([a-zA-Z0-9_.-]*)\\]=([a-zA-Z0-9_.-]*)";
        }

        // True only when the config holds a Boolean true; a String "true" counts as false.
        suppressLifecycleEvents = FlareSDKUtil.isOptionalConfigFlagSet(config, "suppressLifecycleEvents");

        // The id and name must be set before sdkInitialize.
        FacebookSdk.setApplicationId(facebookAppId);
        FacebookSdk.setApplicationName(displayName);
        FacebookSdk.sdkInitialize(application.getApplicationContext());
        return true;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The result arrives later in onDeferredAppLinkDataFetched, which this class implements.
        AppLinkData.fetchDeferredAppLinkData(activity, facebookAppId, this);
        
        // process deeplink
        processFBTargetURL(activity, activity.getIntent());
    }

    @Override
    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
        if (appLinkData != null) {
            Uri deepLinkUri = appLinkData.getTargetUri();
            if (deepLinkUri != null) {
                try {
                    // Decoding first lets percent-encoded links match the pattern:
                    // "userattr%5Bsource%5D=ads" becomes "userattr[source]=ads". URLDecoder also
                    // turns '+' into a space, and a malformed escape such as "%zz" is logged.
                    String targetUrl = URLDecoder.decode(deepLinkUri.toString(), "UTF-8");
                    if (debugLoggingEnabled) {
                        Log.d(LOG_TAG, "targetUrl: " + targetUrl);
                    }
    
                    Map<String, Object> map = new HashMap<>();
                    FlareSDKUtil.addToMap(map, targetUrl, userAttributesPattern, debugLoggingEnabled);
    
                    // Gets the undecoded URI so that Uri itself parses the fg_payload query
                    // parameter.
                    String value = FlareSDKUtil.processUrl(deepLinkUri);
                    if (value != null) {
                        FlareSDKUtil.addToMap(map, value, userAttributesPattern, debugLoggingEnabled);
                    }
                    // null when the built-in UserAttributesPlugin did not load
                    if (userAttributesProvider != null) {
                        userAttributesProvider.updateUserAttributes(map);
                    }
                } catch (UnsupportedEncodingException | IllegalArgumentException uie) {
                    Log.e(LOG_TAG, "can't decode uri: " + uie.toString());
                }
            }
        }
    }

    @Override
    public void setDebugLogging(boolean enable) {
        debugLoggingEnabled = enable;
        FacebookSdk.setIsDebugEnabled(enable);
        if (enable) {
            // Behaviors are cleared before being added, so the enabled set is exactly the list
            // below no matter how often this is called.
            FacebookSdk.clearLoggingBehaviors();
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.CACHE);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.DEVELOPER_ERRORS);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.GRAPH_API_DEBUG_INFO);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.GRAPH_API_DEBUG_WARNING);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.INCLUDE_RAW_RESPONSES);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS);
        } else {
            FacebookSdk.clearLoggingBehaviors();
        }
    }

    /**
     * The Facebook integration does not use the platform user.
     */
    @Override
    public void setPlatformUser(String platformUserId, String password) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Only activateApp depends on the flag; the logger is still created, so events and
        // purchases are still logged.
        if (!suppressLifecycleEvents) {
            AppEventsLogger.activateApp(application, facebookAppId);
        }
        eventsLogger = AppEventsLogger.newLogger(application, facebookAppId);
        
        
        // process deeplink
        processFBTargetURL(activity, activity.getIntent());
    }

    private void processFBTargetURL(final Context context, final Intent intent) {
        // Returns null when the intent carries no app link; nothing is reported in that case.
        Uri deepLinkUri = AppLinks.getTargetUrlFromInboundIntent(context, intent);
        if (deepLinkUri != null) {
            try {
                // Decoded the same way as the deferred link, so percent-encoded attributes match
                // the pattern.
                String targetUrl = URLDecoder.decode(deepLinkUri.toString(), "UTF-8");
                if (debugLoggingEnabled) {
                    Log.d(LOG_TAG, "targetUrl: " + targetUrl);
                }
                Map<String, Object> map = new HashMap<>();
                FlareSDKUtil.addToMap(map, targetUrl, userAttributesPattern, debugLoggingEnabled);

                String value = FlareSDKUtil.processUrl(deepLinkUri);
                if (value != null) {
                    FlareSDKUtil.addToMap(map, value, userAttributesPattern, debugLoggingEnabled);
                }
                if (userAttributesProvider != null) {
                    userAttributesProvider.updateUserAttributes(map);
                }
            } catch (UnsupportedEncodingException | IllegalArgumentException uie) {
                Log.e(LOG_TAG, "can't decode uri: " + uie.toString());
            }
        }
    }

    @Override
    public void trackEvent(String name, Map<String, Object> metadata) {
        // Stays null until onActivityCreated has run.
        if (eventsLogger == null) {
            Log.w(LOG_TAG, "eventsLogger not initialized, skipping event");
            return;
        }
        // map iOS SDK event names to Android event names
        String eventName = name;
        // Names from the iOS SDK are translated, e.g. "FBSDKAppEventNameRated" becomes
        // "fb_mobile_rate"; any other name is passed on unchanged.
        if ("FBSDKAppEventNameAchievedLevel".equals(name)) {
            eventName = "fb_mobile_level_achieved";
        } else if ("FBSDKAppEventNameRated".equals(name)) {
            eventName = "fb_mobile_rate";
        } else if ("FBSDKAppEventNameSearched".equals(name)) {
            eventName = "fb_mobile_search";
        } else if ("FBSDKAppEventNameAddedToCart".equals(name)) {
            eventName = "fb_mobile_add_to_cart";
        } else if ("FBSDKAppEventNameSpentCredits".equals(name)) {
            eventName = "fb_mobile_spent_credits";
        } else if ("FBSDKAppEventNameViewedContent".equals(name)) {
            eventName = "fb_mobile_content_view";
        } else if ("FBSDKAppEventNameAddedToWishlist".equals(name)) {
            eventName = "fb_mobile_add_to_wishlist";
        } else if ("FBSDKAppEventNameAddedPaymentInfo".equals(name)) {
            eventName = "fb_mobile_add_payment_info";
        } else if ("FBSDKAppEventNameCompletedTutorial".equals(name)) {
            eventName = "fb_mobile_tutorial_completion";
        } else if ("FBSDKAppEventNameInitiatedCheckout".equals(name)) {
            eventName = "fb_mobile_initiated_checkout";
        } else if ("FBSDKAppEventNameUnlockedAchievement".equals(name)) {
            eventName = "fb_mobile_achievement_unlocked";
        } else if ("FBSDKAppEventNameCompletedRegistration".equals(name)) {
            eventName = "fb_mobile_complete_registration";
        }
        
        Bundle parameters = new Bundle();
        if (metadata != null) {
            for (Map.Entry<String, Object> entry : metadata.entrySet()) {
                // Every value is turned into a string with String.valueOf, e.g. 3 becomes "3" and
                // null becomes "null".
                parameters.putString(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        eventsLogger.logEvent(eventName, parameters);
    }

    @Override
    public void trackPurchase(double price, String currency, String productId, int quantity) {
        if (eventsLogger == null) {
            Log.w(LOG_TAG, "eventsLogger not initialized, skipping purchase");
            return;
        }
        
        Bundle parameters = new Bundle();
        parameters.putInt("fb_num_items", quantity);
        parameters.putString("fb_content_id", productId);
        // currency must be an ISO 4217 code such as "USD", or Currency.getInstance throws
        // IllegalArgumentException; BigDecimal.valueOf takes the double's string form, so 0.99
        // stays 0.99.
        eventsLogger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance(currency), parameters);
    }

    @Override
    public void setUserAttributesProvider(IFlareSDKUserAttributesProvider provider) {
        // May be null; each deep link handler checks for null before calling it.
        userAttributesProvider = provider;
    }

}
