package com.selsaza.psnext.client;

import com.selsaza.psnext.util.Enigma;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers the HTTP authentication challenges of the server with the login name and password of
 * the client's user.
 */
public class SimpleAuthImpl extends Authenticator {

    private String userName;
    /** Encrypted password. */
    private char[] password;
    /** The user chose not to fall back to offline work when the login fails. */
    private boolean suppressOffline;
    /** While set, challenges are not answered. */
    private boolean anonymous = false;

    /**
     * @param userName login name
     * @param password encrypted password
     * @param suppressOffline true when a failed login must not offer offline work
     */
    public void setCredentialsAndMode(String userName, char[] password, boolean suppressOffline) {
        this.userName = userName;
        this.password = password == null ? null : (char[]) password.clone();
        this.suppressOffline = suppressOffline;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    protected PasswordAuthentication getPasswordAuthentication() {
        if (anonymous || userName == null || password == null) {
            return null;
        }
        String clear = Enigma.decryptString(new String(password));
        if (clear == null) {
            return null;
        }
        return new PasswordAuthentication(userName, clear.toCharArray());
    }
}
