package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.Log;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.ResultSet;

/**
Class to load/update user login record
**/
public class UserDataPO extends PersistentObject implements Externalizable
{
  /**
   * Bumping this value makes streams written by earlier builds of the class unreadable through
   * default serialization checks.
   */
  public static final long serialVersionUID = 638126847777755555L;
  private static Log log = Log.getLoggerFor(UserDataPO.class);

  private long userId;                       // internal ID of user
  private long lockValue = 0;                // used for locking record
  private boolean admin;                     // admin flag
  private String loginName = "";             // login name
  private String displayName = "";           // displayed name
  
  //---------------------------------------------------------------------------
  /**
  * Process table columns for UserDataPO object
  * 
  * @param control Process Column control
  * @exception DBInterfaceException Thrown on error
  */
  @Override
  public void processColumns( ProcessColControl control)
    throws DBInterfaceException
  {
    // process id
    setUserId( processColumn(control, UserTable.ID_COLUMN, getUserId(), true));
    
    // process lock
    setInternalLock( processColumn(control, UserTable.internalLockColumn, getInternalLock(), false));
    
    // process login name
    setLoginName( processColumn(control, UserTable.loginIdColumn, getLoginName(), true));
    
    // process display name
    setDisplayName( processColumn(control, UserTable.DISPLAY_NAME_COLUMN, getDisplayName(), false));
    
    // process admin
    setAdmin( processColumn(control, UserTable.ADMIN_COLUMN, isAdmin(), true));
  }
  
  //---------------------------------------------------------------------------
  /**
  * Callback for local load
  */
  public void onLoad()
  {
  }
  
  //---------------------------------------------------------------------------
  /**
  * Callback for remote load
  */
  @Override
  public void onRemoteLoad()
  {
    onLoad();
  }

  //
  // getters/setters
  //
  
  public long getUserId()
  {
    return userId;
  }

  public void setUserId( long id)
  {
    userId = id;
  }

  public void setAdmin( boolean state)
  {
    admin = state;
  }

  public boolean isAdmin()
  {
    return admin;
  }
  
  public void setLoginName( String name)
  {
    // Stored lower-cased so lookups by login name ignore case; a null name throws
    // NullPointerException here, including when loaded from a column.
    loginName = name.toLowerCase();
  }

  public String getLoginName()
  {
    return loginName;
  }

  @Override
  public long getInternalLock()
  {
    return lockValue;
  }

  @Override
  public void setInternalLock( long id)
  {
    lockValue = id;
  }
  
  public void setDisplayName( String name)
  {
    displayName = name;
  }

  public String getDisplayName()
  {
    return displayName;
  }
  
  //---------------------------------------------------------------------------
  /**
  * Write object info to output
  *
  * @param output Output to write to
  * @exception IOException Thrown by called methods
  */
  @Override
  public void writeExternal(ObjectOutput output)
    throws IOException
  {
    // Version 0 is written first; readExternal reads and ignores it, so any new field must be
    // appended and gated on this number.
    int version = 0;
    output.writeInt( version);

    // Field order here must match readExternal exactly: id, lock, login, display, admin.
    output.writeLong(userId);
    output.writeLong(lockValue);
    output.writeObject(loginName);
    output.writeObject(displayName);
    output.writeBoolean(admin);
  }
  
  //---------------------------------------------------------------------------
  /**
  * Read object info from input
  *
  * @param input Input to read from
  * @exception IOException Thrown by called methods
  * @exception ClassNotFoundException Thrown by called methods
  */
  @Override
  public void readExternal( ObjectInput input) 
    throws IOException, ClassNotFoundException
  {
    // The version is discarded, so every stream is assumed to hold the version 0 layout.
    input.readInt();  // version
    userId = input.readLong();
    lockValue = input.readLong();
    // Assigned directly, bypassing setLoginName, so the value keeps whatever case was written.
    loginName = (String)input.readObject();
    displayName = (String)input.readObject();
    admin = input.readBoolean();
  }
    
	  //---------------------------------------------------------------------------
	  /**
	  * Load admin user data from database
	  * 
	  * @param database Database to load from
	  * @return User data object
	  * @exception ExtException Thrown on error
	  */
	  public static UserDataPO loadUserData(Database database)
	    throws ExtException
	  {
	    UserDataPO user = null;
	    ResultSet theResultSet = null;
	    try
	    {
	      // Create criteria (admin user has internal ID 2)
	      user = new UserDataPO();
	      DBMetaData meta = database.getMetaData();
	      String criteria = "WHERE " + UserTable.ID_COLUMN.getFullName(meta) + " = "
	          + 2L;

	      // Retrieve result set, retrying once on failure
	      try
	      {
	        // The first failure of any kind is swallowed and the select is tried once more; a
	        // second failure propagates to the outer catch.
	        theResultSet = user.select(database, criteria, null);
	      }
	      catch( Throwable tr)
	      {
	        theResultSet = user.select(database, criteria, null);
	      }
	
	      // Get record
	      if( theResultSet.next())
	      {
	        // Loaded with a fresh call to getMetaData rather than the meta used to build the
	        // criteria.
	        user.loadFromResultSet( theResultSet, database.getMetaData(), null);
	        log.debug( "Login user data loaded from database for admin");
	      }
	      else
	      {
	        // Returning null signals no admin record; callers must handle a null result rather
	        // than an exception.
	        user = null;
	        log.debug( "No User record found for criteria: " + criteria);
	      }
	      
	      // Check for multiple records
	      if( user != null)
	      {
	        // A second row is only logged; the first row's data is still returned.
	        if( theResultSet.next())
	        {
	          log.error( "Multiple login user records found for criteria: " + criteria);
	        }
	      }
	    }
	    catch( Throwable tr)
	    {
	      throw ExtException.wrap( tr, "UserDataPO.loadUserData()");
	    }
	    finally
	    {
	      // Runs on success and failure; theResultSet may still be null here if both selects
	      // threw.
	      PersistentObject.close( theResultSet);
	    }
		
	    return user;
	  }
}
