package com.selsaza.webservices.session;

/**
 * Logout request of the session service.
 */
public class LogoutType {

    protected String sessionKey;

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String value) {
        this.sessionKey = value;
    }
}
