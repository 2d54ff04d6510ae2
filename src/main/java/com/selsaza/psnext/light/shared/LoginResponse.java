/*
 * Holds what the login call returns: the session key and user id, the server's GMT offset, the
 * first day of the week, the display mode, the units and a number format given as text. It has
 * only plain fields with getters and setters and performs no checks.
 */
package com.selsaza.psnext.light.shared;

import java.io.Serializable;

public class LoginResponse implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Named values for mode; setMode accepts any int, not just these two.
     */
    public static final int WEEK = 0;
    public static final int MONTH = 1;

    private String sessionKey;
    private String userID;
    /**
     * The offset's unit is not fixed here; callers must agree on it.
     */
    private long serverGMTOffset;
    private int startDayOfWeek;
    private int mode;
    private String units;
    /**
     * Kept as a String; turning it into a NumberFormat, for example for
     * timesheet.setCurrentFormat, is up to the caller.
     */
    private String numberFormat;

    public String getSessionKey() {
        return sessionKey;
    }
    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }
    public String getUserID() {
        return userID;
    }
    public void setUserID(String userID) {
        this.userID = userID;
    }
    public long getServerGMTOffset() {
        return serverGMTOffset;
    }
    public void setServerGMTOffset(long serverGMTOffset) {
        this.serverGMTOffset = serverGMTOffset;
    }
    public int getStartDayOfWeek() {
        return startDayOfWeek;
    }
    public void setStartDayOfWeek(int startDayOfWeek) {
        this.startDayOfWeek = startDayOfWeek;
    }
    public int getMode() {
        return mode;
    }
    public void setMode(int mode) {
        this.mode = mode;
    }
    public String getUnits() {
        return units;
    }
    public void setUnits(String units) {
        this.units = units;
    }
    public String getNumberFormat() {
        return numberFormat;
    }
    public void setNumberFormat(String numberFormat) {
        this.numberFormat = numberFormat;
    }
}
