/*
 * Each test builds an SDK whose Tune section takes the given settings, opens an activity, sets
 * user-1 as platform user, clears the log and runs the game's calls. What Tune logged as measured
 * events, with the user prefix removed, is compared against the expected list.
 */
package com.qualetra.sdk;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/** What the Tune stand-in measures of the game's events, for each "events" rule. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventsTest {

    private static List<String> tuneMeasures(String tuneSettings, Consumer<IFlareSDK> game) {
        // The settings go inside the Tune section, which the trailing brace closes.
        IFlareSDK sdk = TestGame.build(TestGame.TUNE + ", " + tuneSettings + "}");
        Robolectric.buildActivity(Activity.class).setup();
        sdk.setPlatformUser("user-1", "secret");
        // Clearing after setup keeps the session and user messages out of the measured list.
        ShadowLog.clear();
        game.accept(sdk);
        List<String> measured = new ArrayList<>();
        for (String message : TestGame.logs("Tune")) {
            measured.add(message.replace("measureEvent user user-1: ", ""));
        }
        return measured;
    }

    @Test
    public void trackEventOverloadsWithAllEvents() {
        // Five calls give four entries: the invalid JSON of Broken yields none, and Booked's ISO
        // timestamp arrives as epoch milliseconds.
        assertEquals(asList("Won {tag score=7}", "Started {}", "Lost {level=3}", "Booked {date1=1577836800000}"), tuneMeasures("'events': true", sdk -> {
            sdk.trackEvent("Won", Collections.<String, Object>singletonMap("score", 7));
            sdk.trackEvent("Started");
            sdk.trackEvent("Lost", "{\"level\": 3}");
            // UTC, in a time zone that isn't (see the pom)
            sdk.trackEvent("Booked", "{\"date1\": \"2020-01-01T00:00:00.000Z\"}");
            sdk.trackEvent("Broken", "{\"score\": ");
        }));
    }

    @Test
    public void standardEvents() {
        // Both trackTutorialStep and trackTutorialCompleted come out as TutorialFinished, the step
        // carrying its id and the completion an empty payload.
        assertEquals(asList("PlayerLevel {level=4}", "TutorialFinished {tag tutorial_id=intro}", "TutorialFinished {}"),
                tuneMeasures("'events': true", sdk -> {
                    sdk.trackPlayerLevel(4);
                    sdk.trackTutorialStep("intro");
                    sdk.trackTutorialCompleted();
                }));
    }

    @Test
    public void eventRulesFalseListAndMap() {
        Consumer<IFlareSDK> game = sdk -> {
            sdk.trackEvent("Won", Collections.<String, Object>singletonMap("item", "sword"));
            sdk.trackEvent("Lost");
            sdk.trackEvent("Quit");
        };
        assertEquals(emptyList(), tuneMeasures("'events': false", game));
        // A list keeps only the listed names, in call order.
        assertEquals(asList("Won {tag item=sword}", "Quit {}"), tuneMeasures("'events': ['Won', 'Quit']", game));
        // With a map, only Won comes out: %item% is filled from its payload, the payload is
        // replaced by the mapped one, a placeholder with no matching key becomes empty text, and
        // Quit, absent from the map, is dropped.
        assertEquals(asList("Won_sword {contentId=sword-}"), tuneMeasures("'events': {'Won': {'name': 'Won_%item%', "
                + "'payload': {'contentId': '%item%-%missing%'}}, 'Lost': true}", game));
    }

    @Test
    public void nonStringPayloadSkipsOnlyThatPlugin() throws InterruptedException {
        // The fourth brace closes the Tune section, so AppsFlyer gets its own section with events
        // on. Tune measures nothing because the mapped payload value is a number, while AppsFlyer
        // still sends Won asynchronously, hence the await.
        List<String> measured = tuneMeasures("'events': {'Won': {'payload': {'level': 3}}}}, "
                + TestGame.APPSFLYER + ", 'events': true, 'debug': true", sdk -> sdk.trackEvent("Won"));
        assertEquals(emptyList(), measured);
        TestGame.await(() -> TestGame.logs("AppsFlyer_4.8.13").contains("******* sendTrackingWithEvent: Won"));
    }

    @Test
    public void purchasesReachOnlyPluginsWithPurchaseTracking() {
        Consumer<IFlareSDK> game = sdk -> sdk.trackPurchase(0.99, "EUR", "gems", 2);
        // Setting events alone isn't enough; with purchaseTrackingEnabled, two gems at 0.99 EUR
        // are measured as one purchase with quantity 2.
        assertEquals(emptyList(), tuneMeasures("'events': true", game));
        assertEquals(asList("purchase {revenue=0.99, currencyCode=EUR, items=[gems], quantity=2}"),
                tuneMeasures("'purchaseTrackingEnabled': true", game));
    }
}
