package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.ClientSession;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.PersistentObjectLoader;
import com.selsaza.psnext.util.ServletConnection;

/**
 * A PersistentObjectLoader implementation for retrieving blob columns.
 * @exclude
 *
 */
public class ClientBlobLoader implements PersistentObjectLoader
{
	/** The client session to load information from. */
	private ClientSession session;

	/** The name of the blob to load. */
	private String blobName;

	/** The column to load from. */
	private ColDef column;

	/** A connection to the server. */
	private ServletConnection connection;

	/** Whether or not to lock the objects. */
	private boolean forUpdate;

	/**
	 * Creates a loader using the supplied client session. Does not retrieve
	 * the data.
	 * @param session The client session to load information from.
	 * @param forUpdate Whether or not to lock the objects.
	 */
	public ClientBlobLoader(ClientSession session, boolean forUpdate)
	{
		this.session = session;
		this.forUpdate = forUpdate;
	}

	/**
	 * Creates a loader using the supplied client session. Retrieve
	 * information on a blob column.
	 * @param session The client session to load information from.
	 * @param column The column to load from.
	 * @param blobName The name of the blob to load.
	 * @param forUpdate Whether or not to lock the objects.
	 */
	public ClientBlobLoader(ClientSession session, ColDef column,
							String blobName, boolean forUpdate)
	{
		// A loader made with the two-argument constructor has a null column and blob name until
		// these are set.
		this(session, forUpdate);
		this.column = column;
		this.blobName = blobName;
	}

	/**
	 * Implementation.
	 * @throws Exception If an error occurs while connecting.
	 */
	@Override
	public void connect()
		throws Exception
	{
		// The remote select stays open on the connection until disconnect is called; forUpdate
		// asks the server to lock the rows.
		connection = PersistentObject.beginRemoteBlobSelect(
				session.getSessionData(), session.getDBReqHeader(),
				column, blobName, forUpdate);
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
		// Call only after connect; the remote call decides what marks the end of the records.
		return PersistentObject.getNextRemoteBlobRecord(connection);
	}

	/**
	 * Implementation.
	 * @throws Exception If an error happens while disconnecting.
	 */
	@Override
	public void disconnect()
		throws Exception
	{
		// Unlike ClientObjectLoader, there is no null check, so calling disconnect before connect
		// passes a null connection. A non-empty result list from ending the select is treated as
		// failure.
		if (PersistentObject.endRemoteBlobSelect(connection).size() > 0)
			throw new Exception("array list error");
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
