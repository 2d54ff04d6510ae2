package com.selsaza.webservices.common;

/**
 * Rights filter a web service login asks for; NONE applies no filter.
 */
public enum RightsFilterType {

    NONE;

    /** The value as the service's messages carry it. */
    public String value() {
        return name();
    }
}
