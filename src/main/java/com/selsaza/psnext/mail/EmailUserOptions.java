/*
 * Stores a person's email options as a database record keyed by person id, holding three
 * addresses, an encoded options key and a display name built from the name columns. processColumns
 * maps the columns in both directions; ensureGlobalOptions or initGlobalOptions then decode the
 * key into a GlobalUserEmailOptions. saveUserOptions copies the logged-in user's settings and
 * saves them remotely, saveUserOptionsToDb saves this record directly, and both hold a generation
 * number only until they finish. The two static loaders build a query fragment, append one record
 * per row to the caller's list and build each record's global options.
 */
package com.selsaza.psnext.mail;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.ClientSession;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.GenerationNumberProcessor;
import com.selsaza.psnext.framework.GlobalUserEmailOptions;
import com.selsaza.psnext.framework.PersonTable;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.framework.UserTable;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.ServletError;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

//--------------------------------------------------------------------
/**
 * 	A helper class to hold a user's email options that can be stored in,
 * and retrieved from, the database.  The class identifies the 
 * user by person id.
 */

public class EmailUserOptions extends PersistentObject
{
	public final static long serialVersionUID = 638126841623237552L;

	public static ResourceBundle bundle = ExtResourceBundle.forBaseName( "mail.EmailUserOptions" );

	// database fields
   private long      personId;
   private String	  name;
   private String    emailAddress1;
   private String    emailAddress2;
   private String    emailAddress3;
   private String    optionsKey;

   /**
    * Written with the record by processColumns; saveUserOptions and saveUserOptionsToDb set it to
    * the number they obtain before saving.
    */
   private transient long generationNumber = 0;
   public	transient GlobalUserEmailOptions globalOptions = null;


   public EmailUserOptions()
   {
   }

	//--------------------------------------------------------------------
	// database methods
	//--------------------------------------------------------------------

	/**
	 *	Process database columns
	 */
	public void processColumns( ProcessColControl pcc )
		throws DBInterfaceException
	{
		String	first = "";
		String  middle = "";
		String  last = "";

		// The first four columns are passed true and the rest false; first, middle and last are
		// locals, so the name parts are not kept as fields.
		personId       = processColumn( pcc, PersonTable.internalId,  personId, true );
		first          = processColumn( pcc, PersonTable.firstName,   first, true );
		middle         = processColumn( pcc, PersonTable.middleName,  middle, true );
		last           = processColumn( pcc, PersonTable.lastName,    last, true );
		emailAddress1  = processColumn( pcc, PersonTable.emailAddr1,  emailAddress1, false );
		emailAddress2  = processColumn( pcc, PersonTable.emailAddr2,  emailAddress2, false );
		emailAddress3  = processColumn( pcc, PersonTable.emailAddr3,  emailAddress3, false );
		optionsKey     = processColumn( pcc, PersonTable.emailOptions,optionsKey, false );
      generationNumber
                     = processColumn( pcc, PersonTable.generationNum,
                                      generationNumber, false );
      
      // build the display name from first, middle and last name
      
      name = first;
      // A space goes before the middle and last parts only when they are non-empty: "Ann", "",
      // "Lee" gives "Ann Lee", and "Ann", "B", "Lee" gives "Ann B Lee".
      if( middle.length() > 0 )
         name+= " ";
      name += middle;
      if( last.length() > 0 )
         name+= " ";
      name += last;
   }

   //--------------------------------------------------------------------
   /**
    * Builds the global options after a remote load.
    */
   public void onRemoteLoad()
   {
      ensureGlobalOptions();
   }

   //--------------------------------------------------------------------
	/**
	 *	Create global options if they don't already exist.
	 */
	public void ensureGlobalOptions()
	{
		if( globalOptions == null )
		{
         // Built once from the encoded options key, with the person id as timestamp and the three
         // addresses; later calls keep the existing object.
         globalOptions = new GlobalUserEmailOptions( optionsKey );
         globalOptions.setTimestamp( personId );
         globalOptions.setEmail1( emailAddress1 );
         globalOptions.setEmail2( emailAddress2 );
         globalOptions.setEmail3( emailAddress3 );
		}
	}

   //--------------------------------------------------------------------
	/**
	 *	Create global options if they don't already exist.
	 */
	public static void initGlobalOptions( EmailUserOptions userOptions )
	{
		if( userOptions.globalOptions == null )
		{
         // Same construction as ensureGlobalOptions, for use from the static loaders.
         userOptions.globalOptions = new GlobalUserEmailOptions( userOptions.optionsKey );
         userOptions.globalOptions.setTimestamp( userOptions.personId );
         userOptions.globalOptions.setEmail1( userOptions.emailAddress1 );
         userOptions.globalOptions.setEmail2( userOptions.emailAddress2 );
         userOptions.globalOptions.setEmail3( userOptions.emailAddress3 );
		}
	}


   //--------------------------------------------------------------------
   // Accessors
   //--------------------------------------------------------------------

   public long    getPersonId()         { return( personId ); }
   public String  getName()             { return( name ); }
   public GlobalUserEmailOptions
   				  getGlobalOptions()	   { return( globalOptions ); }


	//--------------------------------------------------------------------
	/**
	 * 	Saves any settable option for the given user to the database.
	 */
	public void saveUserOptions( ClientSession cs )
	throws Throwable
	{
		// Released in the finally block whether or not the save succeeds.
		long generationNumber = 0L;

		try
		{
         // the user cannot be saved to the db without a generated generation number
		   generationNumber =
            	GenerationNumberProcessor.requestNewGenerationNumber( Client.getSessionData()
                                                                  ,Client.getDBReqHeader()
                                                                  ,20000L
            );
         this.generationNumber = generationNumber;

         // copy the user's current options into this record
         User		user = cs.getUser();

         // The new generation number is also set as the user's person group id.
         user.getPerson().setGroupId( generationNumber );
         personId        = user.getPersonID();
         globalOptions   = user.getEmailOptions();
         emailAddress1   = user.getEmailAddress1();
         emailAddress2   = user.getEmailAddress2();
         emailAddress3   = user.getEmailAddress3();
         // The options are stored as their encoded form, so the key saved matches the options
         // copied from the user.
         optionsKey      = globalOptions.encode();

         // save the record remotely
         boolean      allowInactiveResource   = false;
         boolean      includeReadOnlyFields   = false;
         List         orderedUserIds          = null;
         // A remote save runs as begin, update, end; endRemoteSave returns the errors collected.
         RemoteSaveSession removeSaveSession  = beginRemoteSave( cs.getSessionData()
                                                                 ,cs.getDBReqHeader()
                                                                 ,allowInactiveResource
                                                                 ,includeReadOnlyFields
                                                                 ,orderedUserIds
                                                                );
         remoteUpdate( removeSaveSession
                        ,orderedUserIds
                        );
         ArrayList errors = endRemoteSave( removeSaveSession );

         // collect the save errors
         String errStr = "";
         String eol    = "\n";
         // Each error message is followed by a newline; any error fails the save with all messages
         // together.
         for( int i = 0; i < errors.size(); i++ )
         {
            ServletError error = (ServletError) errors.get( i );
            errStr += error.formatMessage() + eol;
         }
         if( errStr.length() > 0 )
            throw new ExtException( "Saving user email options failed: " + errStr );

         // clear the dirty flag
         globalOptions.setDirty( false );
      }
		finally
		{
			GenerationNumberProcessor.releaseGenerationNumberProcessorNow( Client.getSessionData()
                                                                       , Client.getDBReqHeader()
                                                                       , generationNumber
          );
		}
   }

   //--------------------------------------------------------------------
	/**
	 * 	Saves any settable option for the given user to the database.
	 */
	public void saveUserOptionsToDb( Database db, SessionData cs, DBReqHeader dbh )
	throws Throwable
	{  
		long generationNumber = 0L;

		try
		{
         // the user cannot be saved to the db without a generated generation number
		   generationNumber =
                 GenerationNumberProcessor.allocateGenerationNumber( dbh
                                                                  ,cs
                                                                  ,2000L
                 );
         this.generationNumber = generationNumber;
         // Writes this record's current fields as they stand; unlike saveUserOptions, nothing is
         // copied from a user first.
         update( db, cs, null, false );
      }
		finally
		{
		  GenerationNumberProcessor.releaseInUseGenerationNumber( generationNumber );
		}
   }

	//--------------------------------------------------------------------
	/**
	 *	static method to load users whose logged-in attribute is set to 1 (true)
	 */
	public static String loadLoggedInEmailUsers( Database db
															,LinkedNodeList userIds
														  	  ,LinkedNodeList list )
	throws Throwable
	{
		ResultSet	rs = null;
		String		error = "";

		// A null database returns the bundle's error text instead of loading; otherwise the
		// returned string is empty and failures are thrown.
		if( db == null )
			return(	bundle.getString( "Null_database_loadLoggedInEmailUsers" ) );

		DBMetaData	md = db.getMetaData();

		// The query is a fragment for select: a comma and the qualified user-table key clause,
		// then WHERE conditions that join user rows to person rows by person id.
		String   query =   ", "
										+	db.qualifyName( UserTable.getPrimaryKeyClause( md ));

      query +=  " WHERE ";

      query +=    UserTable.loggedInColumn.getFullName( md )
            +   " = '1'";

      query +=   " AND ("
            +    UserTable.personIdColumn.getFullName( md )
            + " = "
            +    PersonTable.internalId.getFullName( md )
            + ")";

      // An empty or null id list leaves out the id filter; ids 4 and 7 add " AND (personId in ( 4,
      // 7 ))", with the column's full name in place of personId.
      if( userIds != null && !userIds.isEmpty() )
      {
         query += " AND (" + UserTable.personIdColumn.getFullName( md );
         query += " in ( ";
         boolean addComma = false;
         int pCount=0;
         ExtIterator iter = userIds.getIterator();
         iter.reset();
         while( iter.hasNext() )
         {
            Long userId = (Long) iter.next();

            pCount++;

            if( addComma )
            {
               query += ", ";
            }
            else
            {
               addComma = true;
            }

            query += userId;
         }

         query += " ))";
      }

		try
		{
         EmailUserOptions container = new EmailUserOptions();
         // The first container only runs the select; each row then gets a fresh record so the list
         // entries are distinct objects.
         rs = container.select( db, query, null );
         while( rs.next() )
			{
				container = new EmailUserOptions();
				container.loadFromResultSet( rs, db.getMetaData(), null );
            initGlobalOptions( container );
            list.append( container );
			}
		}
		catch( Throwable t )
		{
			throw ExtException.wrap( t, "EmailUserOptions.loadEmailUsers()" );
		}
		finally
		{
			// The result set is closed whether loading succeeds or throws.
			close( rs );
		}

		return( error );
	}

   //--------------------------------------------------------------------
	/**
	 *	static method to load email users, optionally restricted to the given ids
	 */
	public static String loadEmailUsers( Database db
 												,LinkedNodeList userIds
														  ,LinkedNodeList list )
	throws Throwable
	{
		ResultSet	rs = null;
		String		error = "";

		if( db == null )
			return(	bundle.getString( "Null_database_loadLoggedInEmailUsers" ) );

		DBMetaData	md = db.getMetaData();

		String   query =   ", "
										+	db.qualifyName( UserTable.getPrimaryKeyClause( md ));

      query +=  " WHERE ";

      query +=    UserTable.personIdColumn.getFullName( md )
            + " = "
            +    PersonTable.internalId.getFullName( md );

      // Optional id filter, built the same way as in loadLoggedInEmailUsers.
      if( userIds != null && !userIds.isEmpty() )
      {
         query += " AND (" + UserTable.personIdColumn.getFullName( md );
         query += " in ( ";
         boolean addComma = false;
         int pCount=0;
         ExtIterator iter = userIds.getIterator();
         iter.reset();
         while( iter.hasNext() )
         {
            Long userId = (Long) iter.next();

            pCount++;

            if( addComma )
            {
               query += ", ";
            }
            else
            {
               addComma = true;
            }

            query += userId;
         }

         query += " ))";
      }

		try
		{
         EmailUserOptions container = new EmailUserOptions();
         rs = container.select( db, query, null );
         while( rs.next() )
			{
				container = new EmailUserOptions();
				container.loadFromResultSet( rs, db.getMetaData(), null );
            // Each loaded record gets its global options before it is appended.
            initGlobalOptions( container );
            list.append( container );
			}
		}
		catch( Throwable t )
		{
			throw ExtException.wrap( t, "EmailUserOptions.loadEmailUsers()" );
		}
		finally
		{
			close( rs );
		}

		return( error );
	}
}
