package com.qualetra.sdk;

import com.qualetra.sdk.social.SocialSystem;

import java.util.Map;

/**
 * QualeTra SDK
 */
public interface IFlareSDK extends IFlareSDKPlatformUserConsumer {
    /**
     * Validate the receipt of purchase
     *
     * @param productId product id of purchased item
     * @param isoCurrencyCode currency of purchased item (iso 4217 code)
     * @param receipt receipt of the purchase
     * @param signature signature of the receipt
     */
    void validateReceipt(String productId, String isoCurrencyCode, String receipt, String signature);

    /**
     * Track a tutorial step
     */
    void trackTutorialStep(String tutorialId);

    /**
     * Track tutorial completion
     */
    void trackTutorialCompleted();

    /**
     * Track an event
     *
     * @param name Event name
     * @param parameters event parameters as a JSON object
     */
    void trackEvent(String name, String parameters);

    /**
     * Track an event
     *
     * @param name Event name
     */
    void trackEvent(String name);

    /**
     * Track an event with a payload
     *
     * @param name Event name
     * @param payload event payload
     */
    void trackEvent(String name, Map<String, Object> payload);

    /**
     * Update player level in the SDKs
     *
     * @param level The player level
     */
    void trackPlayerLevel(int level);

    /**
     * Track a purchase
     *
     * @param price price of purchased item
     * @param currency currency of purchased item (iso 4217 code)
     * @param itemId id of purchased item
     * @param quantity number of purchased items
     */
    void trackPurchase(double price, String currency, String itemId, int quantity);

    /**
     * Return the supported and configured social system for the game
     *
     * @return The social system
     */
    SocialSystem getSocialSystem();

    /**
     * Returns the SDK version
     *
     * @return SDK version
     */
    String sdkVersion();

    /**
     * Sets game user id
     *
     * @param userId game user id
     */
    void setGameUserId(String userId);

    /**
     * Enable debug logging in each SDK (since it can induce a performance overhead, it is not recommended for production environments)
     *
     * @param enable Enable debug logging if true, disable it otherwise
     */
    void setDebugLogging(boolean enable);

    /**
     * Get tracking user attributes
     *
     * @return the string of the current (not empty) tracking user attributes or empty string
     */
    String getTrackingUserAttributes();

    /**
     * Check if there are new tracking user attributes coming from deeplinks not yet processed
     *
     * @return true if there are new tracking user attributes
     */
    boolean hasNewTrackingUserAttributes();
}
