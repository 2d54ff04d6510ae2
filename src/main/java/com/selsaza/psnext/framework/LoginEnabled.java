/*
 * One login-enabled record is stored as a serialized blob in the setup table. The row is found by
 * its type column value, LOGIN_ENABLED_ID. The record holds whether logins are allowed, along with
 * the server's time zone and the date it was captured. The static loaders read the first matching
 * row, or return null when the table or row is absent.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.util.ExtException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.util.Date;
import java.util.TimeZone;

public class LoginEnabled extends PersistentObject {
	
	// Type key of the login enabled record in the setup table
    public static final String LOGIN_ENABLED_ID = "LoginEnabled";

	/**
	 * New records allow login and take the current container's time zone and the current time as
	 * the saved date.
	 */
	public LoginEnabled() {
		super();
		setLoginEnabled(true); //Default every user login is enabled
		serversTimeZone = StaticContainer.getCurrentContainer().getPlainTimeZone();
		timeZoneSavedDate = new Date();
	}
	
	public boolean loginEnabled() {
	    return loginEnabled;
	}
	
	public void setLoginEnabled(boolean loginEnabled) {
	    this.loginEnabled = loginEnabled;
	}
	
    /**
     * Gets the InternalLock field.
     * @return Returns the internalLock.
     */
    public long getInternalLock() {
        return internalLock;
    }

    /**
     * Sets the InternalLock field.
     * @param internalLock The internalLock to set.
     */
    public void setInternalLock(long internalLock) {
        this.internalLock = internalLock;
    }
    
    public static final long serialVersionUID = -1681669871647820052L;
    private boolean loginEnabled;                   // Is login enabled
    private TimeZone serversTimeZone;	            // The time zone of the server where database is
	private Date timeZoneSavedDate;
    private long internalLock;					    // lock counter

	/**
	 * Writes version 1 followed by the flag, time zone and saved date. The internal lock is not
	 * part of this stream.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		int v = 1;
		out.writeInt(v);
		out.writeBoolean(loginEnabled());
		out.writeObject(getServersTimeZone());
		out.writeObject(getTimeZoneSavedDate());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		int v = in.readInt();
		setLoginEnabled(in.readBoolean());
		// Version 0 streams hold only the flag, so the time zone and date are read only from
		// version 1 onward.
		if (v >= 1) {
			setServersTimeZone((TimeZone)in.readObject());
			setTimeZoneSavedDate((Date)in.readObject());
		}
	}

	/**
	 * The type column is fixed to LOGIN_ENABLED_ID, which is how loadLoginEnabled finds this row.
	 * The object itself goes into the blob column.
	 */
	public void processColumns(ProcessColControl pc) throws DBInterfaceException {
		processColumn(pc, SetUpTableDef.typeColumn, LOGIN_ENABLED_ID, true);
        processBlobColumn(pc, SetUpTableDef.setupObjColumn, false);
	}

	/**
	 * Returns null if the setup table does not exist, if no row matches, or if the blob is null.
	 * Only the first matching row is read. Any failure, including a failed cast, is wrapped in an
	 * ExtException, and the result set is closed in every case.
	 */
	public static LoginEnabled loadLoginEnabled(Database db) throws ExtException {
		LoginEnabled le = null;
        ResultSet rs = null;

        try {
			if(TableDef.tableExists(db, SetUpTableDef.getTableName21())) {
        	close(rs);

        	rs = blobSelect(db,
        		"WHERE " +
        		SetUpTableDef.typeColumn.getFullName(db.getMetaData()) +
        		" = " +
				jdbcQuote(LOGIN_ENABLED_ID),
        		SetUpTableDef.setupObjColumn
        	);
                if (rs.next()) {
                    // will return null if RS points to a null
                    le = (LoginEnabled) loadFromBlobResultSet(
                        rs,
                        SetUpTableDef.setupObjColumn,
                        db.getMetaData()
                    );
                }
            }
        } catch (Throwable ex) {
            throw ExtException.wrap(ex, "Failed while reading login enabled record from the setup table in the database");
        } finally {
            close(rs);
        }
	    return le;
	}
	
	/**
	 * Returns null when no login-enabled record exists. Otherwise it returns the stored server
	 * time zone.
	 */
	public static TimeZone loadLoginEnabledTz(Database db) throws ExtException {
		TimeZone tz = null;
		if (loadLoginEnabled(db) != null ){
			tz = loadLoginEnabled(db).getServersTimeZone();
		} 
		return tz;
	}

	public String getTableName() {
		return SetUpTableDef.getTableName21();
	}
	
	public TimeZone getServersTimeZone() {
		return serversTimeZone;
	}

	public Date getTimeZoneSavedDate() {
		return timeZoneSavedDate;
	}
	
	public void setServersTimeZone(TimeZone serversTimeZone) {
		this.serversTimeZone = serversTimeZone;
	}

	public void setTimeZoneSavedDate(Date timeZoneSavedDate) {
		this.timeZoneSavedDate = timeZoneSavedDate;
	}

}
