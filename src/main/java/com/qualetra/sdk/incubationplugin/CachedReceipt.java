/*
 * Immutable holder for the four values a receipt validation needs. It is Serializable, so it can
 * be written into a plugin's storage file and survive a restart.
 */
package com.qualetra.sdk.incubationplugin;

import java.io.Serializable;

/**
 * A receipt kept until platform authentication is done.
 */
public class CachedReceipt implements Serializable {

    /**
     * All fields are Strings, so Java serialization needs no other classes to store it.
     */
    private final String productId;
    private final String isoCurrencyCode;
    private final String receipt;
    private final String signature;

    public CachedReceipt(String productId, String isoCurrencyCode, String receipt, String signature) {
        this.productId = productId;
        this.isoCurrencyCode = isoCurrencyCode;
        this.receipt = receipt;
        this.signature = signature;
    }

    public String getProductId() {
        return productId;
    }

    public String getIsoCurrencyCode() {
        return isoCurrencyCode;
    }

    public String getReceipt() {
        return receipt;
    }

    public String getSignature() {
        return signature;
    }
}
