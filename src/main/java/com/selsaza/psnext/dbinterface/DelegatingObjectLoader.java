/*
 * Passes each PersistentObjectLoader call unchanged to the loader held in the public delegate
 * field, returning its result and letting its exceptions pass through. No method checks the
 * delegate for null, so it must be set before the first call or a NullPointerException results.
 */
package com.selsaza.psnext.dbinterface;

import com.selsaza.psnext.client.ClientSession;
import com.selsaza.psnext.framework.SessionData;

public class DelegatingObjectLoader implements PersistentObjectLoader {

	/**
	 * Public and not final, so callers set or replace it directly, and each later call goes to the
	 * new loader.
	 */
	public PersistentObjectLoader delegate;

	/* (non-Javadoc)
	 * @see com.selsaza.psnext.dbinterface.PersistentObjectLoader#connect()
	 */
	@Override
	public void connect() throws Exception {
		delegate.connect();		
	}

	/* (non-Javadoc)
	 * @see com.selsaza.psnext.dbinterface.PersistentObjectLoader#disconnect()
	 */
	@Override
	public void disconnect() throws Exception {
		delegate.disconnect();
	}

	/* (non-Javadoc)
	 * @see com.selsaza.psnext.dbinterface.PersistentObjectLoader#getMetaData()
	 */
	@Override
	public DBMetaData getMetaData() {
		return delegate.getMetaData();
	}

	/* (non-Javadoc)
	 * @see com.selsaza.psnext.dbinterface.PersistentObjectLoader#loadObject()
	 */
	@Override
	public PersistentObject loadObject() throws Exception {
		// Nothing is cached here, so repeated calls behave exactly as the delegate's do.
		return delegate.loadObject();
	}

	/* (non-Javadoc)
	 * @see com.selsaza.psnext.dbinterface.PersistentObjectLoader#isLoaded()
	 */
	@Override
	public boolean isLoaded() {
		return delegate.isLoaded();
	}

	/* (non-Javadoc)
	 * @see com.selsaza.psnext.dbinterface.PersistentObjectLoader#getClientSession()
	 */
	@Override
	public ClientSession getClientSession() {
		return delegate.getClientSession();
	}

	/* (non-Javadoc)
	 * @see com.selsaza.psnext.dbinterface.PersistentObjectLoader#getDatabase()
	 */
	@Override
	public Database getDatabase() {
		return delegate.getDatabase();
	}
	/* (non-Javadoc)
	 * @see com.selsaza.psnext.dbinterface.PersistentObjectLoader#getSessionData()
	 */
	@Override
	public SessionData getSessionData() {
		return delegate.getSessionData();
	}


}
