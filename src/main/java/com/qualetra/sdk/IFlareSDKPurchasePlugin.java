/*
 * Implemented by plugins that record purchases by price, currency, item and item count.
 */
package com.qualetra.sdk;

/**
 * A plugin that receives purchases when its config has purchaseTrackingEnabled.
 */
public interface IFlareSDKPurchasePlugin {
    void trackPurchase(double price, String isoCurrencyCode, String itemId, int numberOfItems);
}
