/*
 * Accepts batches of user attribute updates and reports each batch of changes to the one listener
 * given through setListener.
 */
package com.qualetra.sdk;

import java.util.Map;

/**
 * Collects the user attributes and tells its listener about each update.
 */
public interface IFlareSDKUserAttributesProvider {

    interface UserAttributesListener {
        void callback(Map<String, Object> updates);
    }

    void setListener(UserAttributesListener listener);

    void updateUserAttributes(Map<String, Object> updatedUserAttributes);
}
