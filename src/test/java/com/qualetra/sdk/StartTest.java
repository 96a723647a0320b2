/*
 * Checks the SDK's start-up path. The static FlareSDKApplication.sdk is built from the bundled
 * configuration, and the mode depends on whether IncubationPlugin is enabled. The environment
 * comes from the FlareSDKLiveEnvironment metadata flag, and start-up aborts when no configuration
 * asset exists. Assertions read the SDK's log lines through Robolectric's ShadowLog.
 */
package com.qualetra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.AssetManager;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The game's start: GameApplication (see the test manifest) with assets/FlareSDK/flaresdk.json. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startLoadsBuiltinsAndEnabledPluginsInIncubationMode() {
        IFlareSDK sdk = FlareSDKApplication.sdk;
        assertTrue(sdk instanceof FlareIncubationSDK);
        List<String> names = new ArrayList<>();
        // The cast to FlareSDK reaches availablePlugins, so the test passes only while the
        // incubation SDK is also a FlareSDK.
        for (FlareSDKPlugin plugin : ((FlareSDK) sdk).availablePlugins) {
            names.add(plugin.getPluginName());
        }
        // containsAll lets other plugins load too and ignores their order.
        assertTrue(names.containsAll(Arrays.asList("SocialSystem", "UserAttributesPlugin", "AppsFlyerPlugin",
                "FacebookPlugin", "TunePlugin", "IncubationPlugin")));
        assertTrue(TestGame.logs("FlareSDK").contains("FlareSDK 1.0.0 initializing for environment: staging"));
    }

    @Test
    public void sdkVersionComesFromResources() {
        assertEquals("1.0.0", FlareSDKApplication.sdk.sdkVersion());
    }

    @Test
    public void withoutIncubationPluginPlainModeAndLiveMetaData() {
        Application application = RuntimeEnvironment.getApplication();
        // Sets the flag in the installed package's metadata, where the builder reads it, so the
        // environment logged below is live instead of staging.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .applicationInfo.metaData.putBoolean("FlareSDKLiveEnvironment", true);
        // Only TunePlugin is configured here, so without IncubationPlugin the builder returns the
        // plain SDK.
        IFlareSDK sdk = TestGame.build(TestGame.TUNE + "}");
        assertFalse(sdk instanceof FlareIncubationSDK);
        assertTrue(TestGame.logs("FlareSDK").contains("FlareSDK 1.0.0 initializing for environment: live"));
    }

    @Test
    public void withoutConfigFileSdkStaysNull() {
        // Cleared first, so a null afterwards proves initializeFlareSdk stored nothing.
        FlareSDKApplication.sdk = null;
        FlareSDKApplication.initializeFlareSdk(new Application() {
            @Override
            public AssetManager getAssets() {
                // the framework's assets only: no flaresdk.json
                return Resources.getSystem().getAssets();
            }
        });
        assertNull(FlareSDKApplication.sdk);
        assertTrue(TestGame.logs("FlareSDKApplication").contains("No configuration file found, aborting."));
    }
}
