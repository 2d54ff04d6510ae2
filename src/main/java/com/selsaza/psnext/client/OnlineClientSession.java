package com.selsaza.psnext.client;

import com.selsaza.psnext.api.PSException;
import com.selsaza.psnext.api.TimezoneException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.domainconfig.LicenseObject;
import com.selsaza.psnext.framework.BaseUser;
import com.selsaza.psnext.framework.GenerationNumberProcessor;
import com.selsaza.psnext.framework.LockException;
import com.selsaza.psnext.framework.LoginEnabled;
import com.selsaza.psnext.framework.POSaver;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.UserTable;
import com.selsaza.psnext.projectplanner.ProjRescueLockReqProcessor;
import com.selsaza.psnext.sysadmin.UserProcessor;
import com.selsaza.psnext.util.Enigma;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtJOptionPane;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HttpIOException;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.SSLStatics;
import com.selsaza.psnext.util.ScrollableMsgDlg;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.Util;

import java.io.ByteArrayOutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.swing.JOptionPane;

import org.apache.commons.codec.binary.Base64;

public class OnlineClientSession extends PersistentClientSession
{
   /** Resource bundle for online client messages. */
   public static ResourceBundle messages = ExtResourceBundle.forBaseName("client.Client");
   
   private boolean m_alertsEnabled;
   
   /** Set when the login still has to be recorded on the server. */
   private boolean loginPending = false;
   
   public OnlineClientSession(String sessionOption)
   {
      super(sessionOption);
   }
   
   public OnlineClientSession(Client.StatusUI statusUI, Sandbox sandbox, URL baseURL, boolean autoReconnect,
         String username, char[] password, String domainCode, boolean autoLogin) throws ExtException
   {
      super(statusUI, sandbox, baseURL, autoReconnect, username, password, domainCode, autoLogin);
      loginPending = true;
   }
   
   public OnlineClientSession(PersistentClientSession restSession) throws ExtException
   {
      super(restSession.statusUI, restSession.sandbox, ((ClientSession)restSession).baseUrl,
            ((ClientSession)restSession).autoReconnect, null, null, restSession.loginTarget, restSession.forceCountryByLanguage);
   }
   
   /**
    * Check to see if license or trialLicense objects are missing and if
    * the total_allocations exceed the database capacity.
    * 
    * @throws Exception
    * @return Flag indicating if a license is missing or the allocation is exceeded.
    */
   private boolean isCredentialsMissing() throws Exception
   {
      boolean isMissing = false;

      // check to see if either license information is missing
      if (license == null || trialLicense == null)
      {
         MessageDialog.showMessage(messages, "Missing_License", JOptionPane.ERROR_MESSAGE);
         isMissing = true;
         // If either license is missing, the token check is skipped entirely.
         return isMissing;
      }

      // get total_allocations purchases for each object
      int total_allocation = license.getTokens();
      // pageIndex is reused here to store the purchased allocation, and pageCount (set below)
      // stores the counted total.
      StaticContainer.getCurrentContainer().pageIndex = total_allocation;
      int total_token_count = 0;
      for (int i = 0; i < LicenseObject.objects.length; i++)
      {
         String name = LicenseObject.objects[i].getObjectId();
         String tokenDatabaseCount = (String) trialLicense.get(name);
         int tokenCount = 0;
         if (tokenDatabaseCount != null && tokenDatabaseCount.length() > 0)
         {
            // Each license object's stored count is multiplied by its token cost. For example, 3
            // objects costing 2 tokens each add 6. An empty or missing entry counts as 0. A
            // non-numeric entry throws NumberFormatException.
            tokenCount = Integer.parseInt(tokenDatabaseCount) * LicenseObject.objects[i].getTokensPerUse();
         }
         total_token_count += tokenCount;
      }
      StaticContainer.getCurrentContainer().pageCount = total_token_count;

      // Only exceeding the allocation is a violation; using exactly the allocation passes.
      if (total_token_count > total_allocation)
      {
         String msgStr = messages.getString("_B_");
         // Internal ID 2 is treated as the administrator, who gets a different allocation message.
         if (user.getInternalID() == 2L) // 2L admin's internal id
            msgStr += messages.getString("Domain_Token_Allocation_Admin");
         else
            msgStr += messages.getString("Domain_Token_Allocation");
         msgStr += messages.getString("Domain_allocation") + total_allocation;
         msgStr += messages.getString("Current_count") + total_token_count;
         msgStr += messages.getString("_B_font_BR_BR_") + messages.getString("Violation_info");        
         msgStr += messages.getString("Violation_info2") + messages.getString("Violation_info3");
         msgStr += messages.getString("Violation_info4");
         ScrollableMsgDlg.showMessage(Util.getMainFrame(), msgStr, messages.getString("Token_Violations"),
               JOptionPane.ERROR_MESSAGE);

         // License violations are enforced, therefore throw a PSException
         if(Util.isLicenseViolationEnforced())
         {
            throw new PSException(msgStr);
         }
         isMissing = true; 
      }
      return isMissing;
   }

   @Override
   public boolean hasServerConnection()
   {
      return true;
   }

   @Override
   public boolean isReadyForLogin()
   {
      return m_alertsEnabled;
   }
   
   @Override
   public boolean isSaveEnabled()
   {
      return true;
   }
   
   @Override
   public boolean performLogin() throws Throwable
   {
      // The four extra steps are on top of one per right.
      super.statusUI.setProgressMax(countRights() + 4);
      
      
      // Check to see if the comm statistics are ok.  If they are, enable alerts
      if( this.commErrorText.compareTo("CommDisabled") == 0)
      {
         m_alertsEnabled = false;
         log.info("Alert messages have been disabled." + 
                  " Host: " + this.sessionOption +
                  " Port: " + this.retryCount + 
                  " commStatus: " + this.commErrorText);
      }
      else
      {
         log.info("Alert messages have been enabled." + 
                  " Host: " + this.sessionOption +
                  " Port: " + this.retryCount + 
                  " commStatus: " + this.commErrorText);
         m_alertsEnabled = true;
      }
      
      // Only the administrator may continue when the license check fails
      if(isCredentialsMissing() && this.user.getInternalID() != 2L)
      {
         return false;
      }
      else
      {
         return true;
      }
   }

   @Override
   public void onSessionReady()
   {
   }  

   @Override
   public void saveOnExit() throws ExtException
   {
      Properties util_properties = Util.getLocalProperties();
      util_properties.put("Mode", "online");
      Util.saveLocalProperties( util_properties);
      
      super.saveOnExit();
   }

   @Override
   public String getSessionKey()
   {
      return "";
   }

   /**
    * Validate the server on startup for Online or Sandbox Client. 
    * 
    * @return <code>null</code> if server is fine, error message otherwise.
    * @throws PSException
    */
   @Override
   public String validateStartup(LoginEnabled loginEnabled, TimeZone currentTimeZone) 
                           throws ExtException, PSException
   {
      // If login to server is not enabled, then only the admin can continue
      if( loginEnabled == null || loginEnabled.loginEnabled() == false )
      {
         // Here the admin check uses the person ID, while performLogin uses the internal ID.
         if( user.getPersonID() != 2L )
            return messages.getString("The_system_is");

         // If user is admin, then give the option to enable login to server
         int ret = JOptionPane.NO_OPTION;
         if(Util.areDialogsEnabled() )
         {
            // confirm if notifications not suppressed
            ret = MessageDialog.showYesNoConfirm(
                                null, 
                                messages, 
                                "System_Unavailable", 
                                "Selsaza_PSNext");
         }
         
         if( ret != JOptionPane.YES_OPTION )
            return messages.getString("The_system_is");

         // Enabling login is saved straight away, before the time zone check, so it stays enabled
         // even if that check later refuses the start.
         loginEnabled.setLoginEnabled(true);
         loginEnabled.setDBstate(3);
         POSaver saver = new POSaver(loginEnabled);
         saver.save();
      }

      // In online mode, always fix the timezone with the server.
      boolean needToUpdateDB = false;
      // If login was enabled above, loginEnabled cannot be null here. If it was null and the user
      // is not person 2, the method has already returned. A null loginEnabled with person 2
      // reaches setLoginEnabled.
      if( loginEnabled.getServersTimeZone() == null )
          // null db value for this field indicates it was not initialized
         needToUpdateDB = true;
      else
      {
         TimeZone serverTz = loginEnabled.getServersTimeZone();
         if( !currentTimeZone.equals( serverTz ) )
         {
            if( user.getPersonID() != 2L )
            {
               return MessageFormat.format(messages.getString("ServerTimeZoneChanged"), 
                        new Object[] {currentTimeZone.getDisplayName(),
                                      serverTz.getDisplayName()});
            }
            else
            {
               // If user is admin, then give the option to enable client to continue
               int ret = JOptionPane.NO_OPTION;
               // With dialogs suppressed, ret stays NO_OPTION, so an administrator is refused by
               // default rather than accepted.
               if(Util.areDialogsEnabled())
               {
                  Object[] args = new Object[]{ currentTimeZone.getDisplayName(), serverTz.getDisplayName() };
                  String[] options = new String[]{"Yes","No"};
                  ret = ExtJOptionPane.showBundleFormattedOptionDialog(
                                                                         null,
                                                                         messages,
                                                                         "ServerTimeZoneChangedForAdmin", 
                                                                         args,
                                                                         "Selsaza_PSNext",
                                                                         JOptionPane.YES_NO_OPTION,
                                                                         JOptionPane.WARNING_MESSAGE, 
                                                                         null,
                                                                         options,
                                                                         1,
                                                                         "dlgAdminTimeZoneChanged");
               }
                  
               if( ret != JOptionPane.YES_OPTION )
               {
                  String timezoneTurnedOff = messages.getString("The_system_is");
                  // In API mode the refusal is thrown as TimezoneException instead of being
                  // returned as a message.
                  if(Util.isApiMode())
                  {
                     throw new TimezoneException(timezoneTurnedOff);
                  }
                  
                  return timezoneTurnedOff;
               }
               
               needToUpdateDB = true;
            }
         }
      }
      
      if( needToUpdateDB )
      {
         // The server time zone is overwritten with the client's, and the save date is recorded.
         loginEnabled.setServersTimeZone( currentTimeZone );
         loginEnabled.setTimeZoneSavedDate(new Date());
         loginEnabled.setDBstate(3);
         POSaver saver = new POSaver(loginEnabled);
         saver.save();
      }
      
      return null;
   }



   @Override
   public boolean runLoginLoop() throws ExtException, PSException
   {
      boolean createdUser = false;
      try
      {
         try
         {
            createdUser = super.runLoginLoop();
         }
         catch(HttpIOException hioE)
         {
            if(Util.isApiMode())
            {
               throw hioE;
            }
            Properties remote_prop = Util.getLocalProperties();
            // An offline fallback is offered only when local property "R" exists. Otherwise the
            // network error goes to the outer handler.
            if(remote_prop.getProperty("R") != null)
            {
               String network_err = messages.getString("network_problems");
               if(Util.getClientState().isOfflineDisabled())
               {
                  MessageDialog.showMessage(network_err, JOptionPane.ERROR_MESSAGE);
               }
               else
               {
                  if(MessageDialog.showConfirm(network_err + messages.getString("start_Offline")) == JOptionPane.YES_OPTION)
                  {
                     // This only writes Mode=offline for the next start. The current call still
                     // returns false.
                     remote_prop.put("Mode", "offline");
                     Util.saveLocalProperties(remote_prop);
                  }
               }
            }
            else
            {
               // Throw back exception and let the outer handler deal with it.
               throw hioE;
            }
         }
      }
      catch (Throwable t)
      {
         // In API mode every failure, including ones already shown in the UI, is rethrown wrapped
         // as a PSException.
         if(Util.isApiMode())
         {
            throw new PSException(messages.getString("There_were_problems_processing"), t);
         }
         // Report the error unless the status UI has already handled it.
         if (!super.statusUI.isExitInProgress())
         {
            ErrorProcessing.reportWithContext(t, "Initializing startup data");
            MessageDialog.showMessage(messages, "There_were_problems_processing", JOptionPane.ERROR_MESSAGE);           
            createdUser = false;
         }
      }
      // check to see if user logged in flag has been set 
      if(!createdUser && Util.getClientState() != null && Util.getClientState().userLoggedIn )
      {
         // update the user record of previous Online session in DB
         UserProcessor.updateUserOnExit(this);
         // reset the flag
         Util.getClientState().userLoggedIn = false;
      } 
      return createdUser;
   }
   
   
   /**
    * Sets the loginPending flag and then verifies the startup data.
    * @param clearLocks Flag indicating if locks should be cleared
    * @param loginPendingOnline Flag indicating if the login still has to be
    *        recorded on the server
    * @return Boolean reflecting if verification was successful
    */
   public boolean loginWithPendingFlag( boolean clearLocks, boolean loginPendingOnline )
   {
      this.loginPending = loginPendingOnline;
      return this.verifyStartupData(clearLocks);
   }
   
   @Override
   public boolean verifyStartupData(boolean clearLocks)
   {
      // Once a login has been recorded, later calls do nothing and report success.
      if (loginPending == false)
         return true;

      boolean overrideLock = false;

      // This loops until setUserLoggedIn succeeds, the user chooses "do not log in", or a non-lock
      // error occurs.
      while (true)
      {
         try
         {
            setUserLoggedIn(clearLocks, overrideLock);
            // after successfully login to server, set it to false
            loginPending = false;
            return true;
         }
         catch (LockException le)
         {
            String objectDescription = null;
            // The lock holder's name is looked up only when there is a sandbox. Otherwise the
            // message without a name is shown.
            if (sandbox != null)
               objectDescription = le.getLockedObject().getLockHoldingUserName();
            String descriptionKey;
            Object[] descriptionArgs = null;
            if (objectDescription == null)
               descriptionKey = "Your_user_record_is_currently";
            else
            {
               descriptionKey = "Your_user_record_is_currently1";
               descriptionArgs = new Object[] { objectDescription };
            }

            final String[] otherOptions = new String[] { "Try_again_to_log_in_normally", "Override_locked_record",
                  "Do_not_log_in_at_this_time" };
            int option = 0;
            // if notifications not suppressed then ask question of user 
            if (Util.areDialogsEnabled())
            {
               option = ExtJOptionPane.showBundleFormattedOptionDialog(null, messages, descriptionKey, descriptionArgs,
                     "User_Record_Locked", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, otherOptions, 0, "dlgUserRecordLocked");
            }
            else
            {
               // else override the lock
               option = JOptionPane.NO_OPTION;
            }
            // Closing the dialog retries without overriding, so the loop repeats until a definite
            // choice is made.
            if (option == JOptionPane.CLOSED_OPTION || option == JOptionPane.YES_OPTION)
            {
               overrideLock = false;
            }
            else if (option == JOptionPane.NO_OPTION)
            {
               overrideLock = true;
            }
            else if (option == JOptionPane.CANCEL_OPTION)
            {
               return false;
            }
         }
         catch (ExtException e)
         {
            ErrorProcessing.report(e);
            return false;
         }
      }
   }


   public void setUserLoggedIn(boolean clearLocks, boolean overrideLock) throws ExtException, LockException
   {
      long generationNumber = 0;
      try
      {
         String message = "";
         
         // get user record from database
         DBMetaData metaData = Client.getDBReqHeader().getMetaData();
         
         // The person ID is concatenated into the WHERE clause; it comes from the logged-in user's
         // own record.
         String whereClause = "WHERE " + UserTable.personIdColumn.getFullName(metaData) + " = " +
                              user.getBaseUser().getPersonId();
         
         ServletConnection rsr = PersistentObject.beginRemoteSelect(Client.getSessionData(), Client.getDBReqHeader(), "com.selsaza.psnext.framework.BaseUser", whereClause, true, null);
         BaseUser userRecord = (BaseUser)PersistentObject.getNextRemoteRecord( rsr );
         // The remote select is ended before this throw; the thrown exception is then wrapped
         // again by the outer catch.
         if (userRecord == null)
         {
            PersistentObject.endRemoteSelect(rsr);
            throw ExtException.wrap(new Throwable("Unable to set user logged in"), "Unable to show User " +
                  user.getLoginName() + " as logged in.");
         }
         ArrayList errList = PersistentObject.endRemoteSelect(rsr);
         if(!errList.isEmpty())
         {
            String errMessage = null;
            errMessage = ServletError.errListToString(errList, true, true);
            ErrorProcessing.reportMessage(errMessage);
         }
         // process user record only if it is locked by current user OR adminOverride action is "Override_locked_record"
         if ((userRecord.isLockedByCurrentUser() || overrideLock) )
         {
            // See if the user is already logged in
            boolean isUserLoggedIn = userRecord.isEnabled();

            // Set the enabled flag to true
            userRecord.setEnabled(true);

            // Set up variables for later comparison
            String hostSessionOption = userRecord.getDisplayName();
            int hostRetryCount = userRecord.getAccessLevel();

            // If the user was not already logged in, option stays 0 (YES_OPTION), so this session
            // becomes primary.
            int option = 0;
            if (isUserLoggedIn)
            {
               // If it is, set option based on the desires of the user
               if( Util.areDialogsEnabled() )
               {
                  final String[] options = new String[] { "Make_Primary", "Make_Secondary", "Cancel_Login" };
                  String messageKey = null;

                  // If the need to cleanup locks
                  if (clearLocks)
                  {
                     // Set the localized string
                     options[0] = "Clear_Locks";
                     options[1] = "Keep_Locks";
                     if (Util.areClientAlertsEnabled())
                     {
                        // Client alerts turned on
                        messageKey = "Already_LoggedIn_Locks";
                     }
                     else
                     {
                        // Client alerts turned off
                        messageKey = "Already_LoggedIn_Locks_No_Alerts";
                     }
                  }
                  else
                  {
                     if (Util.areClientAlertsEnabled())
                     {
                        // Client alerts turned on
                        messageKey = "Already_LoggedIn";
                     }
                     else
                     {
                        // Client alerts turned off
                        messageKey = "Already_LoggedIn_No_Alerts";
                     }
                  }

                  // Display the options to the user
                  option = ExtJOptionPane.showBundleOptionDialog(null, messages, messageKey,
                     "Already_LoggedIn_Title", JOptionPane.YES_NO_CANCEL_OPTION,
                     JOptionPane.QUESTION_MESSAGE, null, options, 0);
               }
               else
               {
                  // default the option to make the connect secondary
                  option = JOptionPane.NO_OPTION;
                  log.info("Defaulting to not clear locks due to dialog suppression.");
               }
            }

            // If not already logged on or primary was chosen, become primary
            // user
            if (option == JOptionPane.YES_OPTION)
            {
               userRecord.setDisplayName(sessionOption);
               userRecord.setAccessLevel(retryCount);
               userRecord.setLastLogin(getSessionID());
            }
            else if (option == JOptionPane.CANCEL_OPTION)
            {
               // cancel was selected therefore release the user record
               userRecord.setDBstate(3);
               // Cancel releases the internal lock and saves before aborting, so the record is not
               // left locked.
               userRecord.setInternalLock(0);
               POSaver saver = new POSaver(userRecord);
               saver.save();
               Client.exit(false);
               return;
            }
            
            // If communication did not succeed, reset the host and
            // show the error if client alerts are on.
            if( commErrorText.compareTo("CommSuccess") != 0 )
            {
               // A failed communication status marks the host as "0" even when this session has
               // just become primary.
               userRecord.setDisplayName("0");
               // alert the end user only if client_alerts are on
               if (Util.areClientAlertsEnabled())
               {
                  MessageDialog.showNotice( messages, // the classes messages
                     commErrorText, // the actual error
                     new Object[] { this.sessionOption, new Integer(this.retryCount) }); // host, port
               }
            }

            // Update a session token and save
            generationNumber = GenerationNumberProcessor.requestNewGenerationNumber(Client.getSessionData(),
               Client.getDBReqHeader(), 5000);
            userRecord.setDBstate(3);
            userRecord.setSessionToken(generationNumber);
            userRecord.setInternalLock(0);
            POSaver saver = new POSaver(userRecord);
            saver.save();

            // If the user was already logged in and became primary, try to clean up the old locks
            if (isUserLoggedIn && option == JOptionPane.YES_OPTION)
            {
               // Clean up the old locks
               try
               {
                  ProjRescueLockReqProcessor.requestRescueLock(Client.getDBReqHeader()
                     , Client.getSessionData(), userRecord.getPersonId());

                  // Check if the current user session is the same as the older
                  // one
                  // If so just clear locks else send alert if alerts turned on
                  if(hostSessionOption.compareTo(this.sessionOption) == 0 &&
                        hostRetryCount == this.retryCount )
                  {
                     if (clearLocks)
                     {
                        UserProcessor.clearLocks(Client.getDBReqHeader(), Client.getSessionData(),
                           userRecord.getPersonId());
                     }
                  }
                  else if (Util.areClientAlertsEnabled())
                  {
                     // If alerts ON, compose message and clear locks depending
                     // on the value of clearLocks
                     if (clearLocks)
                     {
                        // Alerts ON, clear the locks
                        message = MessageFormat.format(messages.getString("Secondary_Alert_Locks"), new Long(
                           getSessionID()), this.sessionOption, new Integer(this.retryCount));
                     }
                     else
                     {
                        // Alerts ON, do not clear the locks
                        message = MessageFormat.format(messages.getString("Secondary_Alert"), new Long(
                           getSessionID()), this.sessionOption, new Integer(this.retryCount));
                     }

                     // Clear locks and send alert
                     UserProcessor.clearLocksAndSendAlert(message, userRecord.getPersonId(), hostSessionOption, hostRetryCount, clearLocks);
                        
                  }
                  else
                  {
                     if (clearLocks)
                     {
                        // Only clear the locks and not send alert
                        UserProcessor.clearLocks(Client.getDBReqHeader(), Client.getSessionData(), userRecord.getPersonId());
                     }
                  }                  
               }
               catch (Throwable tE)
               {
                  ErrorProcessing.report(tE);
               }
            }
         }
         else
         {
            throw new LockException(userRecord);
         }
      }
      catch (Throwable tt)
      {
         // LockException passes through unwrapped so verifyStartupData can catch it and offer
         // retry or override.
         if (tt instanceof LockException)
            throw (LockException) tt;

         // Wrap exception in new ExtException
         throw ExtException.wrap(tt, "Error in Client.setUserLoggedIn");
      }
      finally 
      {
         GenerationNumberProcessor.releaseGenerationNumberProcessorNow(Client.getSessionData(), Client.getDBReqHeader(), generationNumber);
      }
         
      // successful login therefore set flag 
      Util.getClientState().userLoggedIn = true;
   }


   @Override
   public int postStartupRequest(String library, StringBuffer buf,
         int tomcatPort)
   {
      int responseCode = 200;
      String lowerCaseLibrary = library.toLowerCase();
      // Authenticate only if a port is given or the URL is https.
      if(tomcatPort == 0 && !lowerCaseLibrary.startsWith("https"))
      {
         return responseCode;
      }
      
      String baseDirectory = library;
      baseDirectory = baseDirectory.substring(0,
            Math.max(baseDirectory.lastIndexOf("\\"), baseDirectory.lastIndexOf("/")) + 1);
      
      try
      {
         if(tomcatPort != 0)
         {
            final URL url = new URL(baseDirectory);
            baseDirectory = new URL("https", url.getHost(), tomcatPort, url.getFile()).toString();
         }
      }
      catch ( final MalformedURLException e )
      {
         log.error("Exception in getAuthCode computing url: " + baseDirectory);
         responseCode = 0;
         return responseCode;
      }
      
      // Check to see if the client was already authenticated to a different server
      if (cachedServerName != null && Util.isSingleServerLogin())
      {
         // Authenticating to a different server is not allowed
         if (cachedServerName.compareTo(this.getDomainName()) != 0 || 
             cachedServerRealm.compareTo(this.getDomainCode()) != 0)
         {
            return -222;
         }
      }
      
      responseCode = authenticate(getUserName(),getPassword(), baseDirectory, buf);
      
      // The server is cached only after a 200 response, so failed attempts never lock the client
      // to a server.
      if (cachedServerName == null && Util.isSingleServerLogin() && responseCode == 200)
      {
         cachedServerName = getDomainName(); 
         cachedServerRealm = getDomainCode();
      }

      return responseCode;     
   }

   /**
    * These fields are static, so the cache is shared by every session in the process.
    */
   private static String cachedServerName = null;
   private static String cachedServerRealm = null;

   /**
     * For online startup. Use secure servlet method to authenticate the user.
     * 
     * @param userName - Domain name qualified.
     * @param password _ in encrypted format
     * @param baseUrl
     * @param msgBuf 
     * @returns HTTP response code
     */
    public static int authenticate(String userName, char[] password, String baseUrl,
                                   StringBuffer msgBuf)
    {
       return sendAuthRequest("Authenticate.auth", userName, password, 
                               baseUrl, msgBuf, false);
    }

    /**
     * Authenticates the user with the authentication servlet.
     */
    public static int authenticateUser(String userName, char[] password, String baseUrl,
          StringBuffer msgBuf, boolean includePassword)
    {
       return sendAuthRequest("Authenticate.auth", userName, password, 
                               baseUrl, msgBuf, includePassword);
    }
    
    /**
     * Authenticates the user using the configuration servlet.
     */
    public static int authenticateConfig(String userName, char[] password, String baseUrl,
          StringBuffer msgBuf, boolean suppressOffline)
    {
       return sendAuthRequest("ConfigUtil.cuauth", userName, password, 
                               baseUrl, msgBuf, suppressOffline);
    }
    
    /**
     * Method that will take care of authentication by sending request to the
     * Server.
     * 
     * @param inputServlet
     * @param userName
     * @param password
     * @param baseUrl
     * @param msgBuf
     * @param suppressOffline
     * @return the response code
     */
    public static int sendAuthRequest(String inputServlet, String userName, char[] password, String baseUrl,
                                      StringBuffer msgBuf, boolean suppressOffline)
    {
       int returnCode = 0;
       ByteArrayOutputStream password_in_clear = null;
      // create authenticator if null
      if (authenticator == null)
      {
         authenticator = new SimpleAuthImpl();
      }
      // set or reset authenticator each time through
      authenticator.setCredentialsAndMode(userName, password, suppressOffline);
      
      Authenticator.setDefault(authenticator);

      // use to clean up memory
      char[] tempPassword = { ' ' };
      try
      {
         StringBuffer authFullURL = new StringBuffer(baseUrl);
         if (authFullURL.charAt(authFullURL.length() - 1) != '/')
            authFullURL.append('/');
         authFullURL.append(inputServlet);
         URL url = new URL(authFullURL.toString());
         // The buffer is sized from the user name and the still-encrypted password, so it is at
         // least twice the length of "user:" plus the ciphertext. It only needs to hold the
         // decrypted password, and StringBuffer grows on demand if that is longer.
         StringBuffer authBuffer = new StringBuffer(2 * (userName.length() + 1 + password.length)); // oversized, but safe

         authBuffer.append(userName + ":");
         String password_as_string = Enigma.decryptString(new String(password));
         if (password_as_string == null)
         {
            // decryption failed
            msgBuf.append("error decrypting password");
            // A return of -1 means decryption failed, 0 means an exception or a bad URL, and any
            // other value is the HTTP status code.
            return -1;
         }
         tempPassword = password_as_string.toCharArray();
        authBuffer.append(tempPassword);
        // This blanks the decrypted characters once they are in authBuffer. The String returned by
        // decryptString and the contents of authBuffer still hold the plain password until they
        // are collected.
        Arrays.fill(tempPassword, ' ');
        final byte[] b64UserPassword = Base64.encodeBase64(authBuffer.toString().getBytes());
        // The loop runs at most once because idx < 1, so a non-200 response is returned without a
        // retry.
        for (int idx = 0; idx < 1 && returnCode != 200; idx++)
          {
            // Get authentication from password protected servlet
            final Class httpConnectionClass;
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try
            {
               httpConnectionClass = connection.getClass();

               String httpURLConnectionClassName = httpConnectionClass.getName();
               log.debug( "Authentication connection type: " +
                          httpURLConnectionClassName );

               // Prepare SSL for connections other than plain HTTP.
               if ( ! httpURLConnectionClassName.equals("sun.net.www.protocol.http.HttpURLConnection") ) {
                  if ( httpURLConnectionClassName.startsWith("javax.net") ||
                       httpURLConnectionClassName.startsWith("sun.net")
                     )
                  {
                     SSLStatics.applyPermissiveSsl(connection);
                  }
               }

               // set so that a dialog can't come up somewhere
               connection.setAllowUserInteraction(false);
               connection.setRequestMethod("GET");
               // This sends HTTP Basic credentials as Base64 of "user:password". For example, user
               // "a" with password "b" is sent as "Basic YTpi". The default Authenticator set above
               // is also in place in case the server issues a challenge.
               connection.setRequestProperty("Authorization",
                  "Basic " + new String(b64UserPassword));
               connection.connect();
               returnCode = connection.getResponseCode();
               msgBuf.append(connection.getResponseMessage());
               log.debug( "Authentication response code: " + returnCode );            
               log.debug( "Authentication response msg: " + msgBuf );
            }
            finally
            {
               connection.disconnect();
            }
         }

         authenticator.setAnonymous(false);
      }
      catch (Exception e)
      {
         log.debug( ExtException.wrap(e, "Error occurred authenticating " +
              "user: " + userName) );
         return 0;
      }
      finally
      {
         // Clear the password copies held in memory.
         Arrays.fill(tempPassword, ' ');
         // This blanks the caller's password array, so after authenticating, the char[] passed in
         // can no longer be used by the caller. postStartupRequest passes getPassword() straight
         // through.
         Arrays.fill(password, ' ');
         if (password_in_clear != null)
         {
            int size = password_in_clear.size();
            password_in_clear.reset();
            byte[] empty = new byte[size]; // defaults to all zeros
            try
            {
               password_in_clear.write(empty);
               password_in_clear.flush();
            }
            catch (Exception anyE)
            {
               // ignore since just trying to reclaim memory
            }
         }
      }
      return returnCode;
   }

}
