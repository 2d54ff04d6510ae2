package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.setup.Workgroup;
import com.selsaza.psnext.util.Util;

import java.io.Serializable;

/** Class representing session data that will be carried with all
 * database requests.
 */

public class SessionData implements Serializable
{
   /**
    * Serialized sessions carry this value; change it only when the stored form becomes
    * incompatible.
    */
   public static final long serialVersionUID = 45234585268483218L; // version # on last incompatible change

   /**
    * Values accepted by setClientID; the field defaults to PSNEXT_CLIENT_ID.
    */
   final public static int PSNEXT_CLIENT_ID = 1;
   final public static int CONFIGUTIL_CLIENT_ID = 2;
   final public static int SERVLETJOB_CLIENT_ID = 3;

/** Create an object for a ConfigUtil client.
 *  @param s ID of current session
 */
   public SessionData(long s)
   {
      sessionID = s;
      // Unlike the field default, this constructor marks the session as a ConfigUtil client.
      clientID = CONFIGUTIL_CLIENT_ID;
   }

/** Create an object with all individual fields appropriately set.
 *  @param s ID of current session
 *  @param clientID Client ID of the client
 */
   public SessionData(long s, int clientID)
   {
      sessionID = s;
      this.clientID = clientID;
   }

/** Create an object with all individual fields initialized from another
 *  SessionData object.
 *  @param sd SessionData object from which values should be copied.
 */
   public SessionData(SessionData sd)
   {
      // Fields are assigned, so both objects share the same header and Version instances.
      this.sessionID = sd.sessionID;
      loginID = sd.loginID;
      userName = sd.userName;
      servletURL = sd.servletURL;
      this.internalPersonID = sd.internalPersonID;
      clientVersion = sd.clientVersion;
      configVersion = sd.configVersion;
      this.clientID = sd.clientID;
      skey = sd.skey;
      dbReqHeader = sd.dbReqHeader;
      altReqHeader = sd.altReqHeader;
      this.asessionID = sd.asessionID;
   }

   /** Set the Client ID, one of PSNEXT_CLIENT_ID, CONFIGUTIL_CLIENT_ID
    * or SERVLETJOB_CLIENT_ID.
    * @param i Client ID of the Client.
    */
   public void setClientID(int i)
   {
      clientID = i;
   }

   public int getClientID()
   {
      return clientID;
   }
   /** Set the value of a session ID field.
    *  @param i Session ID
    */
   public void setSessionID(long i)
   {
      sessionID = i;
   }

   /** Get the value of the session ID field.
    * @return Session ID
    */
   public long getSessionID()
   {
      return sessionID;
   }

   public void setLoginID(String l)
   {
      loginID = l;
   }

   public String getLoginID()
   {
      return loginID;
   }

   public void setUserName(String u)
   {
      userName = u;
   }

   public String getUserName()
   {
      return userName;
   }

   public void setSkey(String u)
   {
      skey = u;
   }

   public String getSkey()
   {
      return skey;
   }

   public long getAltSessionID()
   {
      return asessionID;
   }

   public void setAltSessionID(long asessionID)
   {
      this.asessionID = asessionID;
   }

   //db info
   private DBReqHeader dbReqHeader = null;
   private DBReqHeader altReqHeader = null;

   /**
    * Set the DB request header used for further DB connections.
    *
    * @param sessionDBHeader A request header to be used for DB connection.
    */
   public void setDBHeader(DBReqHeader sessionDBHeader) {
	   dbReqHeader = sessionDBHeader;
   }

   public DBReqHeader getDBReqHeader()
   {
      return dbReqHeader;
   }

   /** The workgroup of this session: the server domain its database connection is made to. */
   public Workgroup getWorkgroup()
   {
      DBReqHeader header = getDBReqHeader();
      return new Workgroup(header != null && header.getConnParam() != null
            ? header.getConnParam().getDomainName() : null);
   }

   public DBReqHeader getDBReqHeaderForSK()
   {
      // Session-key lookups prefer the alternate header and fall back to the main one when none is
      // set.
      if (altReqHeader != null)
      {
         return altReqHeader;
      }
      else
      {
         return dbReqHeader;
      }
   }


   /**
    * dbReqHeader must already be set. An index of 0 means the new connection string begins with
    * the current one; any other header is silently ignored and the previous alternate is kept.
    */
   public void setAltDBHeader(DBReqHeader sessionDBHeader)
   {
      // only accepted when its connection string starts with the current one
      if ((sessionDBHeader.getConnParam().getConnectionString()).indexOf(dbReqHeader.getConnParam().getConnectionString()) == 0)
         altReqHeader = sessionDBHeader;
   }

   public DBReqHeader getAltDBReqHeader()
   {
      return altReqHeader;
   }
   /** Sets the value of the servlet URL field.
    *  @param url URL of servlet to which this request should be forwarded
    */

   public void setServletURL(String url)
   {
      servletURL = url;
   }

   /** Gets the value of the servlet URL field.
    * @return servlet URL
    */
   public String getServletURL()
   {
      return servletURL;
   }

   /** Sets the value of the Personne ID field.
    *  @param i Internal ID of currently logged in user
    */
   public void setInternalPersonID(long i)
   {
      internalPersonID = i;
   }

   /** Gets the value of the Personne ID field.
    * @return Internal ID of currently logged in user
    */
   public long getInternalPersonID()
   {
      return internalPersonID;
   }

   /** Fetches version number of client for compatibility checking.
    *  @return Version of client
    */
   public Version getClientVersion()
   {
      return clientVersion;
   }

    /** Fetches version number of config file for compatibility checking.
    * @return Version of config file
    */
   public Version getConfigVersion()
   {
      return configVersion;
   }

    /** Update version during client creation.
    *  @param v Version of client
    */
   public void updateVersion(Version v)
   {
      clientVersion = v;
   }

   private String loginID; // Login ID
   private String userName; // user name
   private String servletURL; // Servlet URL
   private long internalPersonID; //  user ID
   /**
    * These defaults apply to new sessions; the copy constructor overwrites them with the source's
    * versions.
    */
   private Version clientVersion = PSNextVersions.hotfixVersion; // client/api version number
   private Version configVersion = PSNextVersions.minorVersion; // config/schema version number
   private int clientID = PSNEXT_CLIENT_ID; // client id - default to psnext
   private String skey;
   private long asessionID; // alt session id
   private long sessionID; // Session ID


   /** The database description (meta data) of this session's domain. */
   public DBMetaData getDBMetaData()
   {
      return getDBReqHeader() != null ? getDBReqHeader().getMetaData() : null;
   }

   public DBMetaData getDatabaseType()
   {
      return getDBMetaData();
   }

   /** The options of this client session's user (the global options of the client sandbox's user). */
   public GlobalUserOptions getOptions()
   {
      return Util.getSandbox().getUserOptions().getGlobalOptions();
   }
}
