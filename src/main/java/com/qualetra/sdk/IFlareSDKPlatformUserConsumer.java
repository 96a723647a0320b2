/*
 * Implemented by anything that must learn the platform user id and password.
 */
package com.qualetra.sdk;

/**
 * Receives the platform user once it is known.
 */
public interface IFlareSDKPlatformUserConsumer {
    void setPlatformUser(String platformUserId, String password);
}
