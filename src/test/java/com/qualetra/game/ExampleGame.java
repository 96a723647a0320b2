/*
 * Runs a short scripted session against the SDK as the example game sees it. A gateway stub
 * listens locally, a deeplink activity carries user attributes and the game user id starts
 * authentication. Events, a purchase, a receipt and a page open then follow. Sleeps give the
 * asynchronous network work time to reach the stub before it stops.
 */
package com.qualetra.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.qualetra.sdk.FlareSDKApplication;
import com.qualetra.sdk.FlareSDKDeeplinkProxy;
import com.qualetra.sdk.IFlareSDK;
import com.qualetra.stubs.IncubationGatewayStub;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

/**
 * The example game: Robolectric is its host. It starts the game (GameApplication, with the
 * configuration in assets/FlareSDK/flaresdk.json), opens it through a deeplink and plays a little.
 * Not part of the test run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    @BeforeClass
    public static void host() {
        // Routes android.util.Log output to the console, so the SDK's and the plugins' logs show
        // while it runs.
        ShadowLog.stream = System.out;
    }

    @Test
    public void play() throws Exception {
        // the gateway stand-in on the port that flaresdk.json names
        IncubationGatewayStub gateway = new IncubationGatewayStub(18411);
        IFlareSDK sdk = FlareSDKApplication.sdk;
        System.out.println("FlareSDK version " + sdk.sdkVersion());

        Intent deeplink = new Intent(Intent.ACTION_VIEW, Uri.parse("examplegame://open?userattr[campaign]=winter&userattr[source]=ads"));
        // setup creates, starts and resumes the activity, and the resume is where the launch URI
        // is read; its query yields campaign=winter and source=ads.
        Robolectric.buildActivity(FlareSDKDeeplinkProxy.class, deeplink).setup();

        sdk.setGameUserId("player-1");
        // Waits, with no timeout, for the gateway's first request, then half a second more so its
        // answer is handled before the events start.
        while (gateway.received.isEmpty()) {
            Thread.sleep(50);
        }
        Thread.sleep(500);

        sdk.trackPlayerLevel(3);
        sdk.trackTutorialStep("intro");
        Map<String, Object> payload = new HashMap<>();
        payload.put("score", 1200);
        sdk.trackEvent("MatchWon", payload);
        sdk.trackPurchase(0.99, "EUR", "gems_100", 1);
        sdk.validateReceipt("gems_100", "EUR", "receipt-data", "signature");
        // the device's browser opens the fallback page
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // Without an activity that resolves the page's view intent, the package manager finds
        // nothing to open it with.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplegame")), browser);
        System.out.println("facebook page opened: " + sdk.getSocialSystem().facebookOpenPage("examplegame"));
        System.out.println("tracking user attributes: " + sdk.getTrackingUserAttributes());

        // the attribute upload runs on its timer
        Thread.sleep(2000);
        gateway.stop();
    }
}
