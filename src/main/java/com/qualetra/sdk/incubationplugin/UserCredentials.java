/*
 * Filled by Gson from the gateway's answer through its field names, which is why the fields aren't
 * final and there is no constructor.
 */
package com.qualetra.sdk.incubationplugin;

import java.io.Serializable;

/**
 * The gateway's answer to register and login: the platform user and the session opened for it.
 */
public class UserCredentials implements Serializable {

    private String sessionId;
    private User user;

    public String getSessionId() {
        return sessionId;
    }

    public User getUser() {
        return user;
    }

    /**
     * Serializable too, since writing a UserCredentials also writes its User.
     */
    public static class User implements Serializable {

        private String platformUserId;
        private String password;

        public String getPlatformUserId() {
            return platformUserId;
        }

        public String getPassword() {
            return password;
        }
    }
}
