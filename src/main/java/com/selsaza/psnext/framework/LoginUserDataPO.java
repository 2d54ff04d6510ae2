/*
 * Holds the login-related part of a user, including person id, login id, password, failure count,
 * lockout and login history. It is persisted to the user table column by column and also through
 * Externalizable. The password-change methods update the history and failure counters together.
 * Saving, either remotely or directly, holds a generation number for the duration of the write and
 * releases it in a finally block.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.ServletError;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

public class LoginUserDataPO extends PersistentObject implements Externalizable {

   public static final long serialVersionUID = 638126847777777552L;

   public LoginUserDataPO() {
      super();
   }
   
   /**
    * The generation number starts at 0 until a save method assigns one. setLoginId is bypassed
    * here, so the login id is not lowercased on this path.
    */
   public LoginUserDataPO( User user )
   {
      super();
      this.personId        = user.getPersonID();
      this.internalLock    = user.getInternalLock();
      this.loginId         = user.getLoginID();
      this.password        = user.getPassword();
      this.invalidLogins   = user.getInvalidLogins();
      this.lockout         = user.getLockout();
      this.loginData       = user.getLoginData();
      this.generationNumber = 0;
   }

   /**
    * Each column value returned by processColumn is written back through its setter. Loaded login
    * ids therefore pass through setLoginId's lowercasing.
    */
   @Override
public void processColumns( ProcessColControl pc ) throws DBInterfaceException {
      setPersonId (
         processColumn    ( pc, UserTable.personIdColumn, getPersonId(), true)
      );

      setInternalLock(
         processColumn(pc, UserTable.internalLockColumn,getInternalLock(), false)
      );
      
      setLoginId(
         processColumn    ( pc, UserTable.loginIdColumn, getLoginId(), true)
      );
      
      setPassword(
         processColumn    ( pc, UserTable.passwordColumn, getPassword(), false)
      );
   
      setLockout(
         processColumn   ( pc, UserTable.loginLockoutColumn, getLockout(), false)
      );
   
      setInvalidLogins (
         processColumn    ( pc, UserTable.invalidLoginsColumn, getInvalidLogins(), false)
      );
   
      setLoginData(
         (UserLoginData) processColumn(pc, UserTable.loginDataColumn, getLoginData(), false)
      );
   }

   /**
    * Hook called after the object is loaded; does nothing here.
    */
   public void afterLoad() {
   }

   /**
    * When the object is loaded from a remote (client) call, runs the same
    * handling as afterLoad().
    */
   @Override
public void onRemoteLoad() {
     afterLoad();
   }

   
   public long getPersonId()
   {
      return this.personId;
   }
   
   public void setPersonId(long personId)
   {
      this.personId = personId;
   }
   
   /**
    * Stores the id in lower case, and a null id throws NullPointerException.
    */
   public void setLoginId( final String loginId ) { this.loginId = loginId.toLowerCase(); }
   public String getLoginId()                     { return this.loginId; }

   /**
    * Gets the InternalLock field.
    * @return Returns the internalLock.
    */
   @Override
public long getInternalLock() {
      return internalLock;
   }
   
   /**
    * Sets the InternalLock field.
    * @param internalLock The internalLock to set.
    */
   @Override
public void setInternalLock(long internalLock) {
      this.internalLock = internalLock;
   }

   public void setPassword( final String password ) {
      this.password = password;
   }

   public String getPassword() {
      return password;
   }

   public void setInvalidLogins( final int invalidLogins ) {
      this.invalidLogins = invalidLogins;
   }

   public int getInvalidLogins() {
      return invalidLogins;
   }

   public void setLockout( final boolean lockout ) {
      this.lockout = lockout;
   }

   public boolean getLockout() {
      return lockout;
   }
   
   public void setLoginData(UserLoginData d) {
      this.loginData = d;
   }
   
   public UserLoginData getLoginData() {
      return loginData;
   }
   
   /**
    * This method updates the User Login data and also clear Login failures info.
    * @param password
    */
   public void changePassword(String password) {
      // The old password must go into the history before it is overwritten, and loginData must be
      // non-null.
      this.loginData.addHistory(this.password); // keep the old password in the history
      this.loginData.setStartDate(new Date()); //Reset the Password Start Date
      this.password = password;
      clearLoginFailures();
   }

   /**
    * This method updates the User Login data and Login failures info.
    * @param password
    */
    public void changePasswordAndSetLock(String password, boolean userDisabled) {
       changePassword( password );
       // Set after changePassword, because clearLoginFailures resets the disabled flag to false.
       this.loginData.setDisabled( userDisabled );
    }
   
    /**
     * clears login failures info
     */
   public void clearLoginFailures() {
      // Clears the end date and the disabled flag, and resets the failure count and lockout.
      this.loginData.setEndDate( null );
      this.loginData.setDisabled( false );
      this.invalidLogins = 0;
      this.lockout       = false;
   }

   /**
    * Writes version 0, then the persisted fields in the order readExternal reads them. Transient
    * fields and the generation number are not written.
    */
   public void writeExternal( final ObjectOutput oo) throws IOException {
      final int v = 0;
      oo.writeInt(v);
      oo.writeLong( this.personId );
      oo.writeLong( this.internalLock );
      oo.writeObject( this.loginId );
      oo.writeObject( this.password );
      oo.writeInt( this.invalidLogins );
      oo.writeBoolean( this.lockout );
      oo.writeObject( this.loginData );
   }

   public void readExternal( final ObjectInput oi) throws IOException, ClassNotFoundException {
      oi.readInt();
      this.personId      = oi.readLong();
      this.internalLock  = oi.readLong();
      this.loginId       = (String)oi.readObject();
      this.password      = (String)oi.readObject();
      this.invalidLogins = oi.readInt();
      this.lockout       = oi.readBoolean();
      this.loginData     = (UserLoginData) oi.readObject();
   }

   public void remoteSave(SessionData sd, DBReqHeader hd, LoginUserDataPO orig) throws Throwable {
      long gen = 0;
      try {
         // If this request throws, gen stays 0 and that value is what the finally block releases.
         gen = GenerationNumberProcessor.requestNewGenerationNumber(sd, hd, 20000);
         generationNumber = gen;
         // Every persisted field, including the internal lock, is taken from orig before the save,
         // so this object's own values are replaced.
         this.personId      = orig.getPersonId();
         this.loginId       = orig.getLoginId();
         this.password      = orig.getPassword();
         this.invalidLogins = orig.getInvalidLogins();
         this.lockout       = orig.getLockout();
         this.loginData     = orig.getLoginData();
         this.internalLock  = orig.getInternalLock();
         boolean forceAdd=false;
         boolean freeLockOnly = false;
         List idList = null;
         RemoteSaveSession rss = beginRemoteSave( sd, hd, forceAdd, freeLockOnly, idList);
         remoteUpdate(rss, idList);
         ArrayList errors = endRemoteSave(rss);
         String errorString = "";
         // All save errors are joined into one newline-separated message. Any error at all makes
         // the method throw.
         for( int i=0; i<errors.size(); i++ ) {
            ServletError err = (ServletError) errors.get(i);
            errorString += err.formatMessage() + "\n";
         }
         if (errorString.length() > 0) {
            throw new ExtException ("Saving user login data failed: " + errorString);
         }
      } catch (ExtException ee) {
         throw ee;
      } finally {
         GenerationNumberProcessor.releaseGenerationNumberProcessorNow(sd,hd,gen);
      }
   }
   
   public void updateInDatabase( Database db, SessionData sd, DBReqHeader hd) throws Throwable {
      long gen = 0;
      try {
         // This path allocates its generation number with 2000, whereas remoteSave requests one
         // with 20000. The number is released in the finally block even if the update fails.
         gen = GenerationNumberProcessor.allocateGenerationNumber(hd, sd, 2000);
         generationNumber = gen;
         update(db, sd, null, false);
      } catch (ExtException ee) {
         throw ee;
      } finally {
         GenerationNumberProcessor.releaseInUseGenerationNumber(gen);
      }
   }

   /**
    * Loads the User object for the given loginId into a Login User object.  This is used
    * for logging in.
    * 
    * @param db The database connection.
    * @param loginId The loginId used to identify the user.
    * @return the new LoginUser or null if the user (loginId) is not found.
    * @throws ExtException When a database error occurs
    */
   public static LoginUserDataPO loadByLoginId(Database db, String loginId) throws ExtException {
      LoginUserDataPO rv = null;

      ResultSet rs = null;
      try {
         rv = new LoginUserDataPO();
         DBMetaData md = db.getMetaData();

         String where = "WHERE " +
            UserTable.loginIdColumn.getFullName(md) +
            " = " +
            jdbcQuote(loginId);

         try {
            rs = rv.select(db, where, null);
         } catch (Throwable ex1) {
            // retry the select once
            rs = rv.select(db, where, null);
         }

         if (rs.next()) {
            rv.loadFromResultSet(rs, db.getMetaData(), null);
            log.debug("Login user data loaded from database for id: " + rv.loginId );
         } else {
            rv = null;
            log.debug("No User record found for criteria: " + where);
         }

         if (rv != null) {
            if (rs.next()) log.error("Multiple login user records found for criteria: " + where);
         }
      } catch (Throwable t) {
         throw ExtException.wrap(t, "StartupDataProcessor.loadLoginUserData()");
      } finally {
         close(rs);
      }
      return rv;
   }
   
   

  /**
   * Every matching row is loaded into po in turn, so the last row wins, and afterLoad runs after
   * each row. The result is a localized message when db is null and an empty string otherwise.
   * Query failures are thrown, wrapped, rather than returned.
   */
  public static String loadByPersonId (Database db, final long personId, final LoginUserDataPO po) throws Throwable
  {
      String rv = "";

      if (db == null)  return resourceBundle.getString("Null_database_loadLoginUserData");
      String where = "WHERE " + UserTable.personIdColumn.getFullName(db.getMetaData()) + " = " + Long.toString(personId);
      ResultSet rs = null;
      try {
         final LoginUserDataPO tmppo  = new LoginUserDataPO();
         rs = tmppo.select( db, where, null);
         while (rs.next()) {
            po.loadFromResultSet(rs, db.getMetaData(), null);
            po.afterLoad();
         }
      } catch (Throwable t) {
         throw ExtException.wrap(t, "LoginUserDataPO.loadEmailUser()");
      } finally {
         close(rs);
      }
      return rv;
}
    

   // Constants
   public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.LoginUserDataPO");
   private static Log log = Log.getLoggerFor(LoginUserDataPO.class);

   // Member variables
   private long personId; // The user's PersonID.
   /**
    * Both strings default to empty rather than null, so an unloaded object has an empty login id
    * and password.
    */
   private String loginId = "";      // The ID a user logs in with
   private String password = "";     // The user's password
   private int invalidLogins;   // Number of invalid logins
   private boolean lockout;     // Whether or not the user is locked out
   
   private UserLoginData loginData; // Used to maintain user login history

   private transient boolean initialized = false;
   private transient long generationNumber;
   
   // Transient member variables
   public transient boolean forceUpdate = false;
   public transient String  message     = null;
   public transient boolean changed     = false;
   public transient char[]  passwordChars = null;
   public transient String  plainPassword = null;

   private long internalLock = 0;       // lock counter
}
