/*
 * Runs the IncubationPlugin against a local gateway stub that records one line per request,
 * beginning with the status and endpoint, such as "200 register game-1". Each test builds an SDK
 * with Tune alongside plus an activity, and the @After teardown destroys both. A restart within a
 * test is done by destroying the activity and building again on the same private files.
 */
package com.qualetra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.qualetra.sdk.userattributesplugin.UserAttributesPlugin;
import com.qualetra.stubs.IncubationGatewayStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;

/** Incubation mode against the gateway stand-in; the config's timings are 1 s, the defaults 10 s. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IncubationTest {

    private IncubationGatewayStub gateway;
    private ActivityController<Activity> activity;

    private IFlareSDK start(int port) {
        // The 1-second delays let retries and attribute uploads happen within the tests' short
        // sleeps.
        IFlareSDK sdk = TestGame.build("'IncubationPlugin': {'gameId': 'game-1', 'incubationGatewayUrl': 'http://localhost:" + port
                + "/', 'events': true, 'retryAuthenticationDelaySeconds': 1, 'userAttributeUpdateDelaySeconds': 1, "
                + "'userAttributeUpdateIntervalSeconds': 1}, " + TestGame.TUNE + "}");
        activity = Robolectric.buildActivity(Activity.class).setup();
        return sdk;
    }

    /**
     * Matches a recorded line by its start and any substring; an empty start or text matches every
     * line.
     */
    private boolean received(String start, String text) {
        for (String line : gateway.received) {
            if (line.startsWith(start) && line.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @After
    public void stop() {
        activity.pause().stop().destroy();
        gateway.stop();
    }

    @Test
    public void gameUserRegistersThenLogsInWithCachedCredentialsAfterRestart() throws IOException, InterruptedException {
        gateway = new IncubationGatewayStub(0);
        start(gateway.getPort()).setGameUserId("player-1");
        // to the background and back while the registration is on its way: still one user
        activity.pause().resume();
        // Tune logging "userId " shows the platform user from register has reached the other
        // plugins.
        TestGame.await(() -> TestGame.logs("Tune").toString().contains("userId "));
        assertTrue(gateway.received.get(0).startsWith("200 register game-1"));

        // the app restarts: new plugins, same private files
        activity.pause().stop().destroy();
        start(gateway.getPort()).setGameUserId("player-1");
        TestGame.await(() -> received("200 login game-1", ""));
        // Two lines, register and then login, show the restarted SDK used the cached credentials
        // instead of registering again.
        assertEquals(2, gateway.received.size());
    }

    @Test
    public void clientErrorEndsAttempt() throws IOException, InterruptedException {
        gateway = new IncubationGatewayStub(0);
        start(gateway.getPort()).setGameUserId("player-2");
        TestGame.await(() -> received("200 register", ""));
        activity.pause().stop().destroy();
        gateway.stop();

        // a gateway that doesn't know the cached user
        gateway = new IncubationGatewayStub(0);
        start(gateway.getPort()).setGameUserId("player-2");
        TestGame.await(() -> received("404 login", ""));
        // The 2.5 s wait is longer than the 1 s retry delay, so a single recorded request shows a
        // client error isn't retried.
        Thread.sleep(2500);
        assertEquals(1, gateway.received.size());
    }

    @Test
    public void failureSchedulesRetry() throws IOException, InterruptedException {
        int port;
        // Binding and closing a ServerSocket on port 0 yields a port with nothing listening, so
        // register fails with a connection error until the stub starts there and the scheduled
        // retry reaches it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        start(port).setGameUserId("player-3");
        TestGame.await(() -> TestGame.logs("IncubationPlugin").contains("Something wrong when trying to register"));
        gateway = new IncubationGatewayStub(port);
        TestGame.await(() -> received("200 register", ""));
        // its answer too, so that it doesn't reach the next test's Tune
        TestGame.await(() -> TestGame.logs("Tune").toString().contains("userId "));
    }

    @Test
    public void receiptsKeptUntilAuthenticatedEventsNeedSession() throws IOException, InterruptedException {
        gateway = new IncubationGatewayStub(0);
        IFlareSDK sdk = start(gateway.getPort());
        // The receipt and Early come before any game user: the receipt must be sent once
        // authentication completes, while Early, tracked without a session, must never reach the
        // gateway.
        sdk.validateReceipt("gems", "EUR", "receipt-data", "signature");
        sdk.trackEvent("Early");
        sdk.setGameUserId("player-4");
        TestGame.await(() -> received("204 receipts", "\"receipt\":\"receipt-data\""));
        sdk.trackEvent("Late");
        TestGame.await(() -> received("204 events", "Late"));
        assertFalse(received("", "Early"));
    }

    @Test
    public void attributeChangesUploadOnTimerWhileResumed() throws IOException, InterruptedException {
        gateway = new IncubationGatewayStub(0);
        IFlareSDK sdk = start(gateway.getPort());
        sdk.setGameUserId("player-5");
        TestGame.await(() -> received("204 userAttributes", "client_version"));

        activity.pause();
        // a second screen opens and closes
        Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
        TestGame.plugin(sdk, UserAttributesPlugin.class).updateUserAttributes(Collections.<String, Object>singletonMap("campaign", "winter"));
        Thread.sleep(2500);
        assertFalse(received("", "winter"));
        activity.resume();
        TestGame.await(() -> received("204 userAttributes", "{\"key\":\"campaign\",\"value\":\"winter\"}"));
    }
}
