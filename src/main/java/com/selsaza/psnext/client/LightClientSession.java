package com.selsaza.psnext.client;

import com.selsaza.psnext.framework.BasicUser;

import java.util.HashSet;
import java.util.Set;

/**
 * The online session that the light (web) timesheet client uses on the server: it has no window,
 * and holds the ids that the light client's user is privileged for.
 */
public class LightClientSession extends OnlineClientSession {

    private Set privileges = new HashSet();

    public LightClientSession(String name) {
        super(name);
    }

    /**
     * @param privileges the ids the user of the light client is privileged for
     */
    public void setPrivileges(Set privileges) {
        this.privileges = privileges == null ? new HashSet() : privileges;
    }

    /**
     * @return the logged in user
     */
    public BasicUser getBasicUser() {
        return user;
    }
}
