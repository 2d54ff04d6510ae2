package com.selsaza.psnext.dbinterface;

/**
 * This exception will be thrown if an object has changed in the database.
 */
public class DBConcurrencyException extends DBInterfaceException
{
	public DBConcurrencyException ( PersistentObject object, String message )
	{
		super ( null, object, message, false );
	}
}
