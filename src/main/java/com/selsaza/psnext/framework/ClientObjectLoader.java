package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.ClientSession;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.PersistentObjectLoader;
import com.selsaza.psnext.util.ServletConnection;

/**
 * A PersistentObjectLoader implementation for retrieving objects from a
 * table in the database.
 * @exclude
 *
 */
public class ClientObjectLoader implements PersistentObjectLoader
{
	/** The client session to load information from. */
	private ClientSession session;

	/** The table name to load from. */
	private String tableName;

	/** The filter to use. */
	private String filter;

	/** A connection to the server. */
	private ServletConnection connection;

	/** Whether or not to lock the objects. */
	private boolean forUpdate;

	/**
	 * Creates a loader using the supplied client session. Retrieve
	 * objects from a database table.
	 * @param session The client session to load information from.
	 * @param tableName The table name to load from.
	 * @param filter The filter to use.
	 * @param forUpdate Whether or not to lock the objects.
	 */
	public ClientObjectLoader(ClientSession session, String tableName,
							  String filter, boolean forUpdate)
	{
		this.session = session;
		this.tableName = tableName;
		this.filter = filter;
		this.forUpdate = forUpdate;
	}

	/**
	 * Implementation.
	 * @throws Exception If an error occurs while connecting.
	 */
	@Override
	public void connect()
		throws Exception
	{
		// Passing null as the last argument leaves that select option unset; the filter is sent as
		// given.
		connection = PersistentObject.beginRemoteSelect(
				session.getSessionData(),
				session.getDBReqHeader(),
				tableName, filter, forUpdate, null);
	}

	/**
	 * Implementation.
	 * @return The persistent object loaded.
	 * @throws Exception If an error occurs while loading.
	 */
	@Override
	public PersistentObject loadObject()
		throws Exception
	{
		// Call only after connect has set the connection.
		return PersistentObject.getNextRemoteRecord(connection);
	}

	/**
	 * Implementation.
	 * @throws Exception If an error happens while disconnecting.
	 */
	@Override
	public void disconnect()
		throws Exception
	{
		// This is safe to call when connect was never called or failed before the connection was
		// set.
		if (connection != null)
		{
			// A non-empty list returned when ending the select is treated as an error.
			if (PersistentObject.endRemoteSelect(connection).size() > 0)
				throw new Exception("array list error");
		}
	}

	/**
	 * @return The database meta data used when loading.
	 */
	@Override
	public DBMetaData getMetaData()
	{
		return session.getDBReqHeader().getMetaData();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isLoaded()
	{
		// The forUpdate flag is also reported as the loaded state.
		return forUpdate;
	}

	/**
	 * @return The client session loader.
	 */
	@Override
	public ClientSession getClientSession()
	{
		return session;
	}

	/**
	 * @return <code>null</code> - this loader does not use the server side.
	 */
	@Override
	public Database getDatabase()
	{
		return null;
	}

	/**
	 * @return The session data for persistent objects loaded by this loader.
	 */
	@Override
	public SessionData getSessionData()
	{
		return session.getSessionData();
	}
}
