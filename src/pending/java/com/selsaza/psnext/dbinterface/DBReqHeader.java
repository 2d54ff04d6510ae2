package com.selsaza.psnext.dbinterface;

import com.selsaza.psnext.domainconfig.DomainObject;
import com.selsaza.psnext.util.Verify;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Connection parameters, metadata and query timeout sent together with a database request.
 */
public class DBReqHeader implements Externalizable, Cloneable
{
    public static final long serialVersionUID = 7300195570529904873L;
	private DBConnParam connParam;
	private DBMetaData metaData;
	private int timeout = 60;

	//needed for Externalizable interface
	public DBReqHeader(){}

   /***** Externalizable methods for persistence ****/

	@Override
	public void writeExternal(ObjectOutput out) throws IOException{
                // Version number. Modify method "readExternal" if new fields are added, or other modifications happen.
                out.writeInt(0);
		// The field order must match readExternal. The version int written first is read and
		// discarded.
		out.writeObject(connParam);
		out.writeObject(metaData);
		out.writeInt(timeout);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
                
                // Version number, not used;
                in.readInt();

		connParam = (DBConnParam)in.readObject();
		metaData = (DBMetaData)in.readObject();
		timeout = in.readInt();
	}

	/***** End of Externalizable methods ****/

	public DBReqHeader(DBConnParam connParam, DBMetaData metaData, int timeout)
	{
		this.connParam = connParam;
		this.metaData = metaData;
		this.timeout = timeout;
	}

	public DBReqHeader(DomainObject obj, DBConnParam connParam, DBMetaData metaData)
	{
		this.connParam = connParam;
		this.metaData = metaData;
		// QueryTimeout is optional and keeps the default of 60 when absent. A non-numeric value
		// throws NumberFormatException.
		String timeoutstr = (String)obj.get("QueryTimeout");
		if (timeoutstr != null) timeout = Integer.parseInt(timeoutstr);
	}

	public DBReqHeader copyWithoutCredentials()
	{
		DBReqHeader other = null;
		try
		{	
			// A shallow clone, so metaData is shared with this header. Only connParam is replaced,
			// by its clone, before user and password are blanked. connParam must be non-null.
			other = (DBReqHeader) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// in this case this should be impossible ...
			Verify.verifyNoErrorFatal(e, "Can't clone DBReqHeader.");
		}
		other.connParam = (DBConnParam) connParam.clone();
		other.connParam.setDbUser("");
		other.connParam.setDbPassword("");

		return other;
	}

	public DBConnParam getConnParam(){ return connParam; }
	public DBMetaData getMetaData(){ return metaData; }
	public int getTimeout() { return timeout; }

	/** @return a copy to send to a client: the credentials are blanked (see {@link #copyWithoutCredentials()}). */
	public DBReqHeader copyForClient() { return copyWithoutCredentials(); }

	/** @return the database's metadata, which gives its type and SQL dialect (see {@link #getMetaData()}). */
	public DBMetaData getDBMetaData() { return metaData; }
	public DBMetaData getDatabaseType() { return metaData; }
	public DBMetaData getDbType() { return metaData; }
	public DBMetaData getSqlDialect() { return metaData; }
	public DBMetaData getSchema() { return metaData; }
}
