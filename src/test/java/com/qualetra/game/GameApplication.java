/*
 * Prepares the Robolectric environment in onCreate before handing over to FlareSDKApplication.
 */
package com.qualetra.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

import com.qualetra.sdk.FlareSDKApplication;

/**
 * The example game's Application. Before the SDK starts it does the device's part that Robolectric
 * lacks: a fresh process has no SDK yet, every installed app has a signing key, and there is no
 * Google advertising-id service to bind to.
 */
public class GameApplication extends FlareSDKApplication {

    @Override
    public void onCreate() {
        sdk = null;
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                new Signature[]{new Signature("0a1b2c3d")};
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // Called last, so the SDK starts only after the signature and the binding rule are in
        // place.
        super.onCreate();
    }
}
