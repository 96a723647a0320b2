/*
 * Lets each test build an SDK from a short plugins fragment written with single quotes. The test
 * can then inspect the result through its loaded plugins or the log lines Robolectric captured, or
 * poll until background work finishes.
 */
package com.qualetra.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A game's configuration built the way FlareSDKApplication builds it, and waiting for what comes out.
 */
final class TestGame {

    /**
     * Each fragment leaves its object open so a test can add keys before closing it. For example,
     * TUNE + "}" gives a complete TunePlugin entry.
     */
    static final String TUNE = "'TunePlugin': {'advertiserId': '1234', 'conversionKey': 'key'";
    static final String APPSFLYER = "'AppsFlyerPlugin': {'devKey': 'devKey'";
    static final String FACEBOOK = "'FacebookPlugin': {'facebookAppId': '123456789', 'displayName': 'Game'";

    /** @param plugins the "plugins" entries, with ' for " */
    static IFlareSDK build(String plugins) {
        Application application = RuntimeEnvironment.getApplication();
        // the device has no Google advertising-id service
        shadowOf(application).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // Every ' becomes ", so values cannot contain an apostrophe. For example, build("") yields
        // {"plugins": {}}.
        return new FlareSDKBuilder(application, ("{'plugins': {" + plugins + "}}").replace('\'', '"')).build();
    }

    /**
     * Returns the first loaded plugin that is an instance of type, subclasses included, or null
     * when none matches. The cast requires the SDK to be a FlareSDK.
     */
    static <T extends FlareSDKPlugin> T plugin(IFlareSDK sdk, Class<T> type) {
        for (FlareSDKPlugin plugin : ((FlareSDK) sdk).availablePlugins) {
            if (type.isInstance(plugin)) {
                return type.cast(plugin);
            }
        }
        return null;
    }

    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 8 seconds. A condition already true returns at once, and one
        // still false past the deadline fails the test.
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
