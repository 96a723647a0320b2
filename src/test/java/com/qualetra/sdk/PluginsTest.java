/*
 * Checks how the SDK hands settings and the platform user to several plugins at once, judged
 * through each library's state and the log lines the plugins write. The plain-mode case has no
 * IncubationPlugin section, so the game user id and receipts go nowhere.
 */
package com.qualetra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.appsflyer.AppsFlyerProperties;
import com.facebook.FacebookSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PluginsTest {

    @Test
    public void debugLoggingReachesEveryPlugin() {
        IFlareSDK sdk = TestGame.build(TestGame.APPSFLYER + "}, " + TestGame.FACEBOOK + "}");
        sdk.setDebugLogging(true);
        // Both library flags must follow a single setDebugLogging call, on and then off.
        assertTrue(FacebookSdk.isDebugEnabled() && AppsFlyerProperties.getInstance().isEnableLog());
        sdk.setDebugLogging(false);
        assertFalse(FacebookSdk.isDebugEnabled() || AppsFlyerProperties.getInstance().isEnableLog());
    }

    @Test
    public void platformUserReachesAppsFlyerOnceAndTuneWithHeldBackSession() throws InterruptedException {
        IFlareSDK sdk = TestGame.build(TestGame.APPSFLYER + ", 'debug': true}, " + TestGame.TUNE + "}");
        Robolectric.buildActivity(Activity.class).setup();
        // Before any platform user, Tune must not measure a session and AppsFlyer must not send
        // Launch, even with an activity started.
        assertFalse(TestGame.logs("Tune").toString().contains("measureSession"));
        assertFalse(TestGame.logs("AppsFlyer_4.8.13").contains("******* sendTrackingWithEvent: Launch"));

        sdk.setPlatformUser("first", "secret");
        sdk.setPlatformUser("second", "secret");
        // AppsFlyer keeps the first id, so a second setPlatformUser doesn't replace it.
        assertEquals("first", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));
        List<String> tune = TestGame.logs("Tune");
        // The last three Tune lines show the session held back until the first user, measured
        // once, and the second user only updating the id.
        assertEquals(Arrays.asList("userId first", "measureSession user first", "userId second"), tune.subList(tune.size() - 3, tune.size()));
        // the launch seen before the user, then the login
        TestGame.await(() -> TestGame.logs("AppsFlyer_4.8.13").containsAll(Arrays.asList(
                "******* sendTrackingWithEvent: Launch", "******* sendTrackingWithEvent: af_login")));
    }

    @Test
    public void platformUserSetBeforeFirstActivityReachesTune() {
        IFlareSDK sdk = TestGame.build(TestGame.TUNE + "}");
        // Here the user comes first, and the session is measured when the activity arrives.
        sdk.setPlatformUser("early", "secret");
        Robolectric.buildActivity(Activity.class).setup();
        assertTrue(TestGame.logs("Tune").containsAll(Arrays.asList("userId early", "measureSession user early")));
    }

    @Test
    public void facebookLogsEventsOnceActivityCreatedWithIosNamesMapped() throws InterruptedException {
        IFlareSDK sdk = TestGame.build(TestGame.FACEBOOK + ", 'debug': true, 'events': true}");
        sdk.trackEvent("Early");
        // An event tracked before any activity is created is skipped with this log line.
        assertTrue(TestGame.logs("FacebookPlugin").contains("eventsLogger not initialized, skipping event"));
        Robolectric.buildActivity(Activity.class).setup();
        // The iOS-style name is mapped to Facebook's fb_mobile_level_achieved, while LevelUp
        // passes unchanged; both appear in the Facebook SDK's asynchronous log, hence the await.
        sdk.trackEvent("FBSDKAppEventNameAchievedLevel");
        sdk.trackEvent("LevelUp");
        TestGame.await(() -> {
            String events = TestGame.logs("FacebookSDK.AppEvents").toString();
            return events.contains("\"_eventName\":\"fb_mobile_level_achieved\"") && events.contains("\"_eventName\":\"LevelUp\"");
        });
    }

    @Test
    public void plainModeIgnoresGameUserAndReceipts() {
        IFlareSDK sdk = TestGame.build(TestGame.TUNE + "}");
        Robolectric.buildActivity(Activity.class).setup();
        sdk.setGameUserId("player-1");
        sdk.validateReceipt("gems", "EUR", "receipt-data", "signature");
        // Without IncubationPlugin the SDK logs that these calls have no effect, and no platform
        // user reaches Tune.
        assertTrue(TestGame.logs("FlareSDK").containsAll(Arrays.asList(
                "This method (setGameUserId) has no effect in the current FlareSDK mode",
                "This method (validateReceipt) has no effect in the current FlareSDK mode")));
        assertFalse(TestGame.logs("Tune").toString().contains("userId"));
    }
}
