/*
 * Contract for loading a PersistentObject: connect, loadObject and disconnect may throw any
 * Exception, and accessors expose its metadata, sessions, database and loaded state.
 */
package com.selsaza.psnext.dbinterface;

import com.selsaza.psnext.client.ClientSession;
import com.selsaza.psnext.framework.SessionData;

public interface PersistentObjectLoader {
    void connect() throws Exception;

    PersistentObject loadObject() throws Exception;

    void disconnect() throws Exception;

    DBMetaData getMetaData();

    boolean isLoaded();

    SessionData getSessionData();

    ClientSession getClientSession();

    Database getDatabase();
}
