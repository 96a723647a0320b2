/*
 * Checks where tracking user attributes come from and how they are handed out. Sources are the
 * SDK's own device data and userattr[...] parameters of a deeplink opened through
 * FlareSDKDeeplinkProxy, including a Base64 fg_payload. Links from AppsFlyer's conversion data,
 * Facebook's app-link extras and Tune's deferred deeplink also count. hasNewTrackingUserAttributes
 * reports unread changes, and reading the JSON clears it. Without UserAttributesPlugin both stay
 * empty, and every source is ignored without an exception.
 */
package com.qualetra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.qualetra.sdk.appsflyerplugin.AppsFlyerPlugin;
import com.tune.Tune;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserAttributesTest {

    @Test
    public void deeplinkAttributesFromUriAndPayload() {
        IFlareSDK sdk = TestGame.build("");
        // A freshly built SDK already has its device attributes waiting to be read.
        assertTrue(sdk.hasNewTrackingUserAttributes());
        assertTrue(sdk.getTrackingUserAttributes().contains("\"device_platform\":\"Android\""));
        // Reading the attributes clears the flag until something changes them again.
        assertFalse(sdk.hasNewTrackingUserAttributes());

        // The payload is itself a query string, encoded without line breaks. Its userattr[level]=5
        // comes out as "level":"5", so values stay strings.
        String payload = Base64.encodeToString("userattr[level]=5".getBytes(), Base64.NO_WRAP);
        Intent deeplink = new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?userattr[source]=ads&fg_payload=" + payload));
        // setup() drives the proxy through its start-up lifecycle, so it handles the link as on a
        // real launch.
        Robolectric.buildActivity(FlareSDKDeeplinkProxy.class, deeplink).setup();

        assertTrue(sdk.hasNewTrackingUserAttributes());
        String attributes = sdk.getTrackingUserAttributes();
        // Both sources merge into one object: source from the query and level from the payload.
        // Passing attributes as the message shows the JSON on failure.
        assertTrue(attributes, attributes.contains("\"source\":\"ads\"") && attributes.contains("\"level\":\"5\""));

        // a malformed escape: the link is skipped
        Robolectric.buildActivity(FlareSDKDeeplinkProxy.class, new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?userattr[bad]=x&q=%zz"))).setup();
        // The valid userattr[bad] in the same link is dropped too, so one bad escape rejects the
        // whole link.
        assertFalse(sdk.hasNewTrackingUserAttributes());
    }

    @Test
    public void withoutAttributesPluginNoAttributes() {
        Application application = RuntimeEnvironment.getApplication();
        // no versionName: UserAttributesPlugin doesn't initialize
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).versionName = null;
        IFlareSDK sdk = TestGame.build(TestGame.APPSFLYER + "}");
        assertFalse(sdk.hasNewTrackingUserAttributes());
        // An empty string, not null, when no plugin holds attributes.
        assertEquals("", sdk.getTrackingUserAttributes());
        // attributes from a deeplink and from AppsFlyer have nowhere to go, and nothing throws
        Robolectric.buildActivity(FlareSDKDeeplinkProxy.class, new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?userattr[source]=ads"))).setup();
        // Feeds the conversion data straight to the plugin, as AppsFlyer's listener would; passing
        // means nothing threw.
        TestGame.plugin(sdk, AppsFlyerPlugin.class).onInstallConversionDataLoaded(Collections.singletonMap("link", "game://af?userattr[af]=yes"));
    }

    @Test
    public void attributesFromAppsFlyerFacebookAndTune() {
        IFlareSDK sdk = TestGame.build(TestGame.APPSFLYER + "}, " + TestGame.FACEBOOK + "}, " + TestGame.TUNE + "}");
        // The deferred link has to be set while the activity below starts, because that is when it
        // is asked for. It is static in the stub, so resetting it keeps it from reaching other
        // tests.
        Tune.setDeferredDeeplink("game://tune?userattr[tune]=yes");
        // Facebook's app-link shape: the target URL sits inside the al_applink_data bundle extra.
        Intent appLink = new Intent(Intent.ACTION_VIEW);
        Bundle appLinkData = new Bundle();
        appLinkData.putString("target_url", "game://fb?userattr[facebook]=yes");
        appLink.putExtra("al_applink_data", appLinkData);
        // A plain Activity, not the proxy, so the SDK must pick these links up from any activity
        // that starts.
        Robolectric.buildActivity(Activity.class, appLink).setup();
        Tune.setDeferredDeeplink(null);
        // what AppsFlyer's SDK hands its conversion listener
        Map<String, String> conversionData = new HashMap<>();
        // A one-character fg_payload must not stop the link's own userattr from arriving.
        conversionData.put("link", "game://af?userattr[appsflyer]=yes&fg_payload=a");
        // Conversion data carries keys besides link, and these must not get in the way of reading
        // it.
        conversionData.put("install_time", "2018-01-01 12:00:00");
        TestGame.plugin(sdk, AppsFlyerPlugin.class).onInstallConversionDataLoaded(conversionData);

        String attributes = sdk.getTrackingUserAttributes();
        assertTrue(attributes, attributes.contains("\"tune\":\"yes\"") && attributes.contains("\"facebook\":\"yes\"")
                && attributes.contains("\"appsflyer\":\"yes\""));
    }
}
