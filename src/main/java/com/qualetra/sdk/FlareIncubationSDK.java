package com.qualetra.sdk;

import android.app.Application;
import android.util.Log;

public class FlareIncubationSDK extends FlareSDK implements IFlareSDK {

    private static final String LOG_TAG = "FlareIncubationSDK";

    /**
     * Package-private, so only code in com.qualetra.sdk can construct it.
     */
    FlareIncubationSDK(Application application, String json) {
        super(application, json);
    }

    /**
     * This method informs the SDK about the game's internal identifier for a user.
     *
     * @param gameUserId A String representing the user identifier of the game.
     */
    @Override
    public void setGameUserId(String gameUserId) {
        if (debugLoggingEnabled) {
            Log.d(FlareIncubationSDK.LOG_TAG, "setGameUserId: " + gameUserId);
        }
        // Forwarded to each plugin implementing the user-id provider interface, in list order;
        // other plugins are skipped.
        for (FlareSDKPlugin plugin : availablePlugins) {
            if (plugin instanceof IFlareSDKPlatformUserIdProviderPlugin) {
                ((IFlareSDKPlatformUserIdProviderPlugin) plugin).setGameUserId(gameUserId);
            }
        }
    }

	@Override
	public void validateReceipt(String productId, String isoCurrencyCode, String receipt, String signature) {
		if (debugLoggingEnabled) {
			Log.d(FlareIncubationSDK.LOG_TAG, "validateReceipt: " + productId + " " + isoCurrencyCode + " " + receipt + " " + signature);
		}
		// Every plugin implementing the receipt-validation interface gets the same four arguments
		// unchanged; with no such plugin the call does nothing.
		for (FlareSDKPlugin plugin : availablePlugins) {
			if (plugin instanceof IFlareSDKReceiptValidationPlugin) {
				((IFlareSDKReceiptValidationPlugin) plugin).validateReceipt(productId, isoCurrencyCode, receipt, signature);
			}
		}
	}

}
