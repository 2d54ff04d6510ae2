/*
 * Carries the result of a login. Any failure is in exception, which the service fills instead of
 * throwing. The other fields hold the session details: the numeric ID and the sessionKey, the
 * user, the server's time zone, and the client and server versions.
 */
package com.selsaza.webservices.session;

import com.selsaza.webservices.common.SelsazaExceptionType;
import com.selsaza.webservices.common.SelsazaVersion;

/**
 * Login response of the session service.
 */
public class LoginResponseType {

    /**
     * Check this before trusting the other fields, because a failed login is reported here rather
     * than as a thrown fault.
     */
    protected SelsazaExceptionType exception;
    protected long sessionID;
    /**
     * The key that LogoutType, ReadTimesheetType and UpdateTimesheetType send back to name this
     * session.
     */
    protected String sessionKey;
    protected String userID;
    protected String userName;
    protected String serverTimeZoneID;
    /**
     * A plain int that defaults to 0 when unset, so a missing offset reads the same as a real zero
     * offset.
     */
    protected int serverTimeZoneOffset;
    /**
     * Both version fields are null unless the response sets them; micro inside each is text, not a
     * number.
     */
    protected SelsazaVersion minRequiredClientVersion;
    protected SelsazaVersion serverVersion;

    public SelsazaExceptionType getException() {
        return exception;
    }

    public void setException(SelsazaExceptionType value) {
        this.exception = value;
    }

    public long getSessionID() {
        return sessionID;
    }

    public void setSessionID(long value) {
        this.sessionID = value;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String value) {
        this.sessionKey = value;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String value) {
        this.userID = value;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String value) {
        this.userName = value;
    }

    public String getServerTimeZoneID() {
        return serverTimeZoneID;
    }

    public void setServerTimeZoneID(String value) {
        this.serverTimeZoneID = value;
    }

    public int getServerTimeZoneOffset() {
        return serverTimeZoneOffset;
    }

    public void setServerTimeZoneOffset(int value) {
        this.serverTimeZoneOffset = value;
    }

    public SelsazaVersion getMinRequiredClientVersion() {
        return minRequiredClientVersion;
    }

    public void setMinRequiredClientVersion(SelsazaVersion value) {
        this.minRequiredClientVersion = value;
    }

    public SelsazaVersion getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(SelsazaVersion value) {
        this.serverVersion = value;
    }
}
