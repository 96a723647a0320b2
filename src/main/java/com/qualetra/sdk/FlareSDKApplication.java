package com.qualetra.sdk;

import android.app.Application;
import android.util.Log;

import com.qualetra.sdk.json.JSONAssetReader;

import java.io.IOException;

/**
 * This Application implementation provides automatic initialization logic for FlareSDK.
 * <p>
 * If you want to use your own Application subclass you can safely extend FlareSDKApplication,
 * but make sure to call the super implementation of onCreate, which will initialize FlareSDK
 * for you.
 */
public class FlareSDKApplication extends Application {

    private static final String LOG_TAG = "FlareSDKApplication";

    /**
     * This stays null until initialization succeeds, and also remains null after a failed attempt.
     */
    public static IFlareSDK sdk = null;

    @Override
    public void onCreate() {
        // The platform requires super.onCreate to run before the SDK is set up.
        super.onCreate();

        initializeFlareSdk(this);
    }

    /**
     * Initializes the SDK object in accordance with flaresdk.json settings.
     * Called automatically by FlareSDKApplication.onCreate
     * @param application Application instance using the SDK
     */
    public static void initializeFlareSdk(Application application) {
        // Later calls are no-ops once an SDK instance exists.
        if (sdk != null) {
            return;
        }

        String sdkConfiguration = null;

        try {
            // inspecting first the FlareSDK subdirectory
            JSONAssetReader reader = null;
            try {
                // The subdirectory file wins. The root file is tried only if opening it throws,
                // and a failure there reaches the outer catch.
                reader = new JSONAssetReader(application.getAssets(), "FlareSDK/flaresdk.json");
            } catch (IOException e) {
                // fall back to the assets root
                reader = new JSONAssetReader(application.getAssets(), "flaresdk.json");
            }
            sdkConfiguration = reader.getJsonString();
        } catch (IOException e) {
            Log.e(LOG_TAG, "No configuration file found, aborting.");
            return;
        }

        // The reader can yield null even when the file opened.
        if (sdkConfiguration == null) {
            Log.e(LOG_TAG, "Couldn't load configuration, aborting.");
            return;
        }

        sdk = new FlareSDKBuilder(application, sdkConfiguration).build();
    }
}
