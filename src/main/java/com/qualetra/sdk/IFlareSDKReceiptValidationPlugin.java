/*
 * Implemented by plugins that check a purchase receipt and its signature for a product and
 * currency.
 */
package com.qualetra.sdk;

/**
 * A plugin that validates purchase receipts.
 */
public interface IFlareSDKReceiptValidationPlugin {
    void validateReceipt(String productId, String isoCurrencyCode, String receipt, String signature);
}
