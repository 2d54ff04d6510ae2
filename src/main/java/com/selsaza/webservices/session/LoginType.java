/*
 * Holds what a client sends to loginOp to open a session: the login ID and password, the client's
 * language code, and a rights filter.
 */
package com.selsaza.webservices.session;

import com.selsaza.webservices.common.RightsFilterType;

/**
 * Login request of the session service.
 */
public class LoginType {

    protected String loginID;
    protected String password;
    protected String clientLanguageCode;
    /**
     * RightsFilterType offers only NONE, which applies no filter; leaving this null sends no
     * choice at all.
     */
    protected RightsFilterType rightsFilter;

    public String getLoginID() {
        return loginID;
    }

    public void setLoginID(String value) {
        this.loginID = value;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String value) {
        this.password = value;
    }

    public String getClientLanguageCode() {
        return clientLanguageCode;
    }

    public void setClientLanguageCode(String value) {
        this.clientLanguageCode = value;
    }

    public RightsFilterType getRightsFilter() {
        return rightsFilter;
    }

    public void setRightsFilter(RightsFilterType value) {
        this.rightsFilter = value;
    }
}
