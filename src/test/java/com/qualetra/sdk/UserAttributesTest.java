package com.qualetra.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.annotation.Config;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserAttributesTest {

    @Test
    public void deeplinkAttributesFromUriAndPayload() {
        IFlareSDK sdk = TestGame.build("");
        assertTrue(sdk.hasNewTrackingUserAttributes());
        assertTrue(sdk.getTrackingUserAttributes().contains("\"device_platform\":\"Android\""));
        assertFalse(sdk.hasNewTrackingUserAttributes());

        String payload = Base64.encodeToString("userattr[level]=5".getBytes(), Base64.NO_WRAP);
        Intent deeplink = new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?userattr[source]=ads&fg_payload=" + payload));
        Robolectric.buildActivity(FlareSDKDeeplinkProxy.class, deeplink).setup();

        assertTrue(sdk.hasNewTrackingUserAttributes());
        String attributes = sdk.getTrackingUserAttributes();
        assertTrue(attributes, attributes.contains("\"source\":\"ads\"") && attributes.contains("\"level\":\"5\""));
    }

    @Test
    public void attributesFromAppsFlyerFacebookAndTune() {
        IFlareSDK sdk = TestGame.build(TestGame.APPSFLYER + "}, " + TestGame.FACEBOOK + "}, " + TestGame.TUNE + "}");
        Tune.setDeferredDeeplink("game://tune?userattr[tune]=yes");
        Intent appLink = new Intent(Intent.ACTION_VIEW);
        Bundle appLinkData = new Bundle();
        appLinkData.putString("target_url", "game://fb?userattr[facebook]=yes");
        appLink.putExtra("al_applink_data", appLinkData);
        Robolectric.buildActivity(Activity.class, appLink).setup();
        Tune.setDeferredDeeplink(null);
        // what AppsFlyer's SDK hands its conversion listener
        TestGame.plugin(sdk, AppsFlyerPlugin.class).onInstallConversionDataLoaded(
                Collections.singletonMap("link", "game://af?userattr[appsflyer]=yes"));

        String attributes = sdk.getTrackingUserAttributes();
        assertTrue(attributes, attributes.contains("\"tune\":\"yes\"") && attributes.contains("\"facebook\":\"yes\"")
                && attributes.contains("\"appsflyer\":\"yes\""));
    }
}
