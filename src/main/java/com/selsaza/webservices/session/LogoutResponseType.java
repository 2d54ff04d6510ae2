/*
 * Carries the outcome of logoutOp; its only content is the failure, if any, which the service
 * reports here instead of throwing.
 */
package com.selsaza.webservices.session;

import com.selsaza.webservices.common.SelsazaExceptionType;

/**
 * Logout response of the session service.
 */
public class LogoutResponseType {

    protected SelsazaExceptionType exception;

    public SelsazaExceptionType getException() {
        return exception;
    }

    public void setException(SelsazaExceptionType value) {
        this.exception = value;
    }
}
