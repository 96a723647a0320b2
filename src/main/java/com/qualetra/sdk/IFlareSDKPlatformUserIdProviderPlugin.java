/*
 * Implemented by plugins that take the game's own user id to derive a platform user from it.
 */
package com.qualetra.sdk;

/**
 * A plugin that turns the game's user id into a platform user.
 */
public interface IFlareSDKPlatformUserIdProviderPlugin {
    void setGameUserId(String gameUserId);
}
