/*
 * Runs both ends of the login handshake that gives a client its startup data. On the client,
 * getStartupData writes the login request through a ServletConnection and reads a status string.
 * It then either reports the failure that status names or reads a long fixed sequence of values
 * into fields exposed by the getters. On the server, doGetStartupData reads the same request and
 * finds the domain configuration. It checks versions, authenticates the user (locally, through an
 * app server or by HTTPS), allocates training domains, records the session and writes the reply.
 * Both sides match values only by position, so the write order in doGetStartupData and the read
 * order in getStartupData must change together.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.api.PSException;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.ClientApplet;
import com.selsaza.psnext.client.ClientFrame;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBConnParam;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.DBSchema;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.dbinterface.ResetDatabaseProcessor;
import com.selsaza.psnext.domainconfig.ConfigureServerProcessor;
import com.selsaza.psnext.domainconfig.DomainConfigStatics;
import com.selsaza.psnext.domainconfig.LicenseObject;
import com.selsaza.psnext.mail.EmailUserOptions;
import com.selsaza.psnext.poolmanutil.JDBCPool;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.setup.SecurityObject;
import com.selsaza.psnext.sysadmin.UserLicenseProcessor;
import com.selsaza.psnext.sysadmin.UserProcessor;
import com.selsaza.psnext.util.Enigma;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ExtSimpleDateFormat;
import com.selsaza.psnext.util.HttpIOException;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.SocketThread;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.mail.internet.MimeUtility;
import javax.swing.JOptionPane;

import unnamed.SandboxEvent;

/**
 * Each instance of this class represents one StartupDataReq request.
 */

public class StartupDataProcessor {
  /**
   * Resource bundle for every dialog and exception text in this class; LoggingInUser also reads
   * its options_problem text from it.
   */
  public static ResourceBundle messages =  // package level
          ExtResourceBundle.forBaseName("framework.StartupDataProcessor");  // NON-NLS
  public static Log log = Log.getLoggerFor(StartupDataProcessor.class);

  /**
   * On the server this is set to the master domain's header and kept when a training domain
   * replaces dbHeader; on the client it is the first header read from a successful reply.
   */
  private DBReqHeader originalDbHeader;
  /**
   * Header of the database the session will use: the master domain's, or the training domain's
   * once doGetStartupData has allocated one.
   */
  private DBReqHeader dbHeader;
  private SessionData sessionData;
  /**
   * User found by loadUserData; in the command-line fallback it is replaced by the user named in
   * the stored UserDataPO.
   */
  private LoggingInUser loggingInUser;
  /**
   * Taken from the domain configuration's license allocation; userLicense below comes from
   * UserLicenseProcessor after a successful login.
   */
  private LicenseObject license;
  private LicenseObject userLicense;
  private Properties systemProperties;
  private Version dbVersion;
  private Version serverVersion;
  /**
   * Filled on the client from the server's release version constant; serverCompatVersion below
   * gets the server's update version constant.
   */
  private Version requiredVersion;
  private String statusMessage;
  private Version serverCompatVersion;
  /**
   * Driver major and minor versions, taken from a data source connection's metadata or from an
   * instance of the configured JDBC driver class; both stay 0 when neither yields a value.
   */
  private int dbMajorVersion;
  private int dbMinorVersion;
  private String domainConfigFilename;
  private String instanceName;
  /**
   * Number of days added to the current date with Calendar.DATE to form trainingExpiryDate for a
   * training login.
   */
  private int trainingInactivityTimeout;
  private Date trainingExpiryDate;
  /**
   * The server writes StaticContainer.createPlainTimeZone() into the slot read into this field,
   * and StaticContainer.getSystemTimeZone() into the clientTimeZone slot.
   */
  private TimeZone serverTimeZone;
  private TimeZone clientTimeZone;
  /**
   * Set true on the client when a new training domain is handed out or a renewed one is reset on
   * request; cleared before each training result is handled.
   */
  private boolean domainReset = false;
  private String clientHost;
  /**
   * Port of the client's SocketThread, sent to the server; it stays -1 for API clients and in
   * local mode, and the server pings the client only when the value it receives is above 0.
   */
  private int port = -1;
  /**
   * Either the result of UserProcessor.sendStartupPing or CommDisabled when alerts are off or no
   * positive port was received.
   */
  private String commStatus;
  /**
   * True when UserProcessor.hasAnyLocks reports locks held for the logging-in person.
   */
  private boolean personActive;
  /**
   * The domain's column-length override map sent by the server; handed to
   * DBSchema.restoreTableData after a successful read.
   */
  private java.util.Map extraData;
  private boolean userPasswordsEnabled = false;
  private boolean passwordAuthEnabled = false;
  private boolean authenticateWithLocalAppServer = false;
  private String localAppServerPort;
  private int schedJobsState = 0;
  private LoginEnabled loginEnabled = null;
  /**
   * Set when loadUserData took over a user record this session holds locks on; resetUserData acts
   * only when it is true.
   */
  private boolean hadPriorLogin = false;
  /**
   * Status from the latest getStartupData call; it starts as loginSuccess so it reads as success
   * before any request.
   */
  private String loginStatus = "loginSuccess";
  private String startupNote = null;
  private String dbEncoding = null;
  private String passwordHash = null;
  private boolean passwordSaltingEnabled = false;
  private boolean customCommandsEnabled = false;
  /**
   * Server sandbox copy, loaded lazily by loadUserData when a user role must be applied and
   * fetched again in doGetStartupData before the authentication result is checked.
   */
  private Sandbox sandbox = null;

  /**
   * Get the originalDbHeader.
   * @return DBReqHeader
   */
  public DBReqHeader getOriginalDbHeader() {
     // Differs from getDbHeader only after a training domain login, when it still holds the master
     // domain's header.
     return originalDbHeader;
  }
  /**
   * Get the dbHeader.
   * @return DBReqHeader
   */
  public DBReqHeader getDbHeader() {
     return dbHeader;
  }
  /**
   * Get the sessionData.
   * @return SessionData
   */
  public SessionData getSessionData() {
     return sessionData;
  }
  /**
   * Get the loggingInUser.
   * @return LoggingInUser
   */
  public LoggingInUser getLoggingInUser() {
     return loggingInUser;
  }

  /**
   * Get the login status returned by the server.
   *
   * @return String
   */
  public String getLoginStatus() {
    // Holds whatever status the server returned, including failures such as domainNotFound or
    // authenticationFailed, not only success values.
    return loginStatus;
  }

  /**
   * Get the license.
   * @return LicenseObject
   */
  public LicenseObject getLicense() {
     return license;
  }
  /**
   * Get the userLicense.
   * @return LicenseObject
   */
  public LicenseObject getUserLicense() {
     return userLicense;
  }
  /**
   * Get the systemProperties.
   * @return Properties
   */
  public Properties getSystemProperties() {
     return systemProperties;
  }
  /**
   * Get the dbVersion.
   * @return Version
   */
  public Version getDbVersion() {
     return dbVersion;
  }

  /**
   * Get the startupNote.
   * @return String
   */
  public String getStartupNote() {
     return startupNote;
  }

  /**
   *
   * @return DB (driver) major version
   */
  public int getDbMajorVersion() {
    return dbMajorVersion;
  }

  /**
   *
   * @return DB (driver) minor version
   */
  public int getDbMinorVersion() {
    return dbMinorVersion;
  }


  /**
   * Get the server version.
   * @return Version
   */
  public Version getServerVersion() {
     return serverVersion;
  }

  /**
   * Get the requiredVersion sent by the server.
   * @return Version
   */
  public Version getRequiredVersion() {
     // Filled from the server's release version constant in a successful reply.
     return requiredVersion;
  }

  /**
   * Get the status message from the server.
   * @return String
   */
  public String getStatusMessage() {
     return statusMessage;
  }

  /**
   * Get the serverCompatVersion sent by the server.
   * @return Version
   */
  public Version getServerCompatVersion() {
     // Filled from the server's update version constant, the same value checkVersions compares
     // client versions against.
     return serverCompatVersion;
  }

  /**
   * Get the domainConfigFilename.
   * @return String
   */
  public String getDomainConfigFilename() {
     return domainConfigFilename;
  }

  /**
   * Get the instanceName.
   * @return String
   */
  public String getInstanceName() {
     return instanceName;
  }

  /**
   * Get the trainingInactivityTimeout.
   * @return int
   */
  public int getTrainingInactivityTimeout() {
     return trainingInactivityTimeout;
  }

  /**
   * Get the serverTimeZone.
   * @return TimeZone
   */
  public TimeZone getServerTimeZone() {
     return serverTimeZone;
  }

  /**
   * Get the clientTimeZone.
   * @return TimeZone
   */
  public TimeZone getClientTimeZone() {
     return clientTimeZone;
  }

  /**
   * Get the domainReset.
   * @return boolean
   */
  public boolean isDomainReset() {
     return domainReset;
  }

  /**
   * Get the clientHost.
   * @return String
   */
  public String getClientHost() {
     return clientHost;
  }

  /**
   * Get the port.
   * @return int
   */
  public int getPort() {
     return port;
  }

  /**
   * Get the commStatus.
   * @return String
   */
  public String getCommStatus() {
     return commStatus;
  }
  /**
   * Get the personActive.
   * @return boolean
   */
  public boolean isPersonActive() {
    return personActive;
  }
  /**
   * Get the server's Configure Server "User Passwords are enabled".
   * @return boolean
   */
  public boolean isUserPasswordsEnabled() {
    return userPasswordsEnabled;
  }
  /**
   * Whether user passwords and user password authentication are both enabled.
   * @return boolean
   */
  public boolean isPasswordAuthAvailable() {
    // Both flags come from the domain configuration; when this is true the server passes it as
    // forceUpdate, which lets sendAuthRequest compare password hashes itself instead of asking the
    // app server.
    return isUserPasswordsEnabled() && passwordAuthEnabled;
  }
  /**
   * Get the server's Configure Server "Authenticate with local AppServer" setting.
   * @return boolean
   */
  public boolean isAuthenticateWithLocalAppServer() {
    return authenticateWithLocalAppServer;
  }
  /**
   * Get the local AppServer port for domain Configure Server "Authenticate with local AppServer" setting.
   * @return String
   */
  public String getLocalAppServerPort() {
    return localAppServerPort;
  }
  /**
   * Get the scheduledJobs code.
   * @return int
   */
  public int getSchedJobsState() {
    return schedJobsState;
  }
  /**
   * Get the loginEnabled.
   * @return LoginEnabled
   */
  public LoginEnabled getLoginEnabled() {
     return loginEnabled;
  }

  /**
   * Get the hadPriorLogin.
   * @return boolean
   */
  public boolean isHadPriorLogin() {
     return hadPriorLogin;
  }
  
  /**
   * Get the dbEncoding.
   * @return String
   */
  public String getDbEncoding() {
     return  dbEncoding;
  }
  
  /**
   * Get the passwordHash.
   * @return String
   */
  public String getPasswordHash() {
     return  passwordHash;
  }
  
  /**
   * Get the passwordSaltingEnabled.
   * @return boolean
   */
  public boolean isPasswordSaltingEnabled() {
     return  passwordSaltingEnabled;
  }

  /**
   * Get the customCommandsEnabled
   */
  public boolean isCustomCommandsEnabled() {
    return customCommandsEnabled;
  }

  /**
   * Shared by every instance; getStartupData closes the server socket of the thread held here
   * before starting a new one.
   */
  public static SocketThread socketThread=null;
  /**
   * Issue the StartupDataReq and get the response.
   * @return boolean true when the startup data was received
   */
  public boolean getStartupData(String url, String loginID, char[] password,
          String trainingDomainPattern,
          boolean doLogin, int encryptMethod
          )
          throws ExtException
  {
    // Only the final else branch, reached on a success status, sets this true; failure statuses
    // that neither throw nor exit leave it false.
    boolean success = false;
    try {
      // A null ID is sent as an empty string and an empty training pattern as null, which the
      // server treats as a master domain login.
      if (loginID == null) loginID = "";
      if (trainingDomainPattern != null &&
                        trainingDomainPattern.length() == 0)
                                              trainingDomainPattern = null;

      // Start the socket thread for the next client launch.
      if (socketThread!=null)
        socketThread.getServerSocket().close();
      // API clients and local mode skip this listener, so port stays -1 and the server will not
      // send its startup ping.
      if (!Util.isApiClient() && !Util.isLocalMode())
      {
        socketThread = new SocketThread(50555);
        socketThread.start();
        port = socketThread.getPort();
      }
      String loginStatus = "loginSuccess";
      ServletConnection servletCon = null;
      String clientID = Util.getClientId();
      if (loginStatus=="loginSuccess") {
        // A fresh SessionData carrying the servlet URL backs the request. The values below are
        // written in the order doGetStartupData reads them, matched only by position: the doLogin
        // flag arrives there as switchToLog and the client ID as instPattern.
        sessionData = new SessionData(0L, 1);
        sessionData.setServletURL(url);
        servletCon = new ServletConnection(sessionData, "getStartupData", encryptMethod);
        servletCon.getRequestStream().writeObject(PSNextVersions.patchVersion);
        servletCon.getRequestStream().writeObject(loginID);
        servletCon.getRequestStream().writeObject(password);                        // NON-NLS
        servletCon.getRequestStream().writeObject(trainingDomainPattern);
        servletCon.getRequestStream().writeBoolean(doLogin);
        servletCon.getRequestStream().writeBoolean(Util.isCommandLineLogin());
        servletCon.getRequestStream().writeObject(clientID);
        servletCon.getRequestStream().writeInt(port);
        servletCon.closeRequest();
        // The response reader is opened only after closeRequest; the first object read from it is
        // the login status, which decides which values follow.
        servletCon.getResponseReader();
        loginStatus = (String) servletCon.getResponseStream().readObject();
        this.loginStatus = loginStatus;
      }
      log.debug("Server logninStatus: " + loginStatus);  // NON-NLS
      // Each failure status is followed by its own payload from the server, and each branch must
      // read that payload in the order the server wrote it.
      if (loginStatus .equals("domainNotFound")) {
        // For domainNotFound the server writes only the URL it was given.
        String requestedUrl = (String) servletCon.getResponseStream().readObject();

        // Showing a dialog and throwing are decided separately, so when neither is enabled the
        // method just returns false.
        if (Util.canShowDialogs())
          MessageDialog.showMessage(messages, "could_not_find_domain",
                  new Object[] {requestedUrl}, JOptionPane.ERROR_MESSAGE);
        if (Util.shouldThrowErrors())
          throw new StartupException(MessageFormat.format(
                messages.getString("could_not_find_domain"), requestedUrl));
      } else
      if (loginStatus.equals("domainInactive")) {  // Tried to log into inactive domain
        // The server writes the domain path here, followed by a header and a message that this
        // branch leaves unread.
        String domainName = (String) servletCon.getResponseStream().readObject();

        if (Util.canShowDialogs()) {
          MessageDialog.showMessage(
              messages.getString("inactive_domain") +
              domainName + ")\n\n" +
              messages.getString("PSNext_is_exiting"),
            JOptionPane.ERROR_MESSAGE);
        }
        if (Util.shouldThrowErrors())
          throw new StartupException(
                  messages.getString("inactive_domain") +
                  domainName + ")\n\n" +
                  messages.getString("PSNext_is_exiting"));
        // Reached only when shouldThrowErrors is false, because the throw above leaves the method.
        Client.shutdown(false);
      } else
      if (loginStatus.equals("instanceNotFound")) {
        // Read in the server's order: the instance named by its configuration file, the server's
        // own instance name, then the requested URL.
        String clientInstanceName = (String) servletCon.getResponseStream().readObject();
        String serverInstanceName = (String) servletCon.getResponseStream().readObject();
        String requestedUrl = (String) servletCon.getResponseStream().readObject();

        String msg = MessageFormat.format(
                messages.getString("bad_instance"),
                requestedUrl, clientInstanceName, serverInstanceName);
        // Unlike the branches above, this one always shows the dialog, shuts down and throws,
        // without checking canShowDialogs or shouldThrowErrors.
        MessageDialog.showMessage(msg, JOptionPane.ERROR_MESSAGE);
        Client.shutdown(false);
        throw new StartupException(msg);
      } else
      if (loginStatus.equals("databaseFailure")) {
        String domainPath = (String) servletCon.getResponseStream().readObject();
        // The header arrives as a client copy, and only its connection parameters are used to
        // build the message.
        dbHeader = (DBReqHeader) servletCon.getResponseStream().readObject();
        String reason = (String) servletCon.getResponseStream().readObject();

        DBConnParam connParams = dbHeader.getConnParam();
        final Object[] messageArgs = {connParams.getDomainPath(),
                                      connParams.getJdbcDriver(),
                                      connParams.getJdbcUrl(),
                                      reason };
        // Reported without throwing, so getStartupData then returns false.
        ErrorProcessing.reportMessage(
                MessageFormat.format(messages.getString("database_failure"), messageArgs));
      } else
      if (loginStatus.equals("dbVersionFailure")) {
        // reqVer takes the first version written, which is the server's database version and is
        // null when loadDbVersions found no database row.
        Version reqVer = (Version) servletCon.getResponseStream().readObject();
        Version actualVer = (Version) servletCon.getResponseStream().readObject();

        String msg = MessageFormat.format(
                messages.getString("The_database_version_"),
                reqVer != null ? reqVer.getName() : null, actualVer.getName());
        MessageDialog.showMessage(msg, JOptionPane.ERROR_MESSAGE);
        Client.shutdown(false);
        throw new StartupException(msg);
      } else
      if (loginStatus.equals("dbMinReqServerVersionFailure")) {
        // The server writes its release version and then its recorded server version; the latter
        // may be null, hence the guard.
        Version reqVer = (Version) servletCon.getResponseStream().readObject();
        Version actualVer = (Version) servletCon.getResponseStream().readObject();

        String msg = MessageFormat.format(
                messages.getString("The_server_version_"),
                reqVer.getName(), actualVer != null ? actualVer.getName() : null);
        MessageDialog.showMessage(msg, JOptionPane.ERROR_MESSAGE);
        Client.shutdown(false);
        throw new StartupException(msg);
      } else
      if (loginStatus.equals("clientsMinReqServerVersionFailure")) {
        // This branch throws ExtException rather than StartupException, so the outer catch wraps
        // it instead of rethrowing it unchanged.
        Version reqVer = (Version) servletCon.getResponseStream().readObject();

        String msg = MessageFormat.format(
                messages.getString("The_server_version2_"),
                reqVer.getName(),
                PSNextVersions.patchVersion.getName());
        MessageDialog.showMessage(msg, JOptionPane.ERROR_MESSAGE);
        Client.shutdown(false);
        throw new ExtException(msg);
      } else
      if (loginStatus.equals("serversMinReqClientVersionFailure")) {
        Version reqVer = (Version) servletCon.getResponseStream().readObject();
        String msg = MessageFormat.format(
                messages.getString("The_client_version_"),
                PSNextVersions.hotfixVersion.getName(), reqVer.getName());
        // A hint suited to how the client was launched is appended, checked as applet, then frame,
        // then API client; no hint is added otherwise.
        if (ClientApplet.getInstance() != null)
          msg += messages.getString("Please_exit_all_of_your_browser");
        else if (ClientFrame.getInstance() != null)
          msg += messages.getString("Please_use_your_Java_Web_Start");
        else if (Util.isApiClient())
          msg += messages.getString("You_need_to_get_a_more_recent");

        MessageDialog.showMessage(msg, JOptionPane.ERROR_MESSAGE);
        Client.shutdown(false);
        throw new StartupException(msg);
      } else
      if (loginStatus.equals("userNotFound")) {
        // With a training pattern, userNotFound comes from the user lookup inside the allocated
        // training domain, so the message names both the login ID and the pattern.
        if (trainingDomainPattern == null) {
          if (Util.canShowDialogs() && !Util.isCommandLineLogin())
            MessageDialog.showMessage(
                    messages.getString("login_ID_not_in_user_list"),
                    JOptionPane.ERROR_MESSAGE);
          if (Util.shouldThrowErrors())
            throw new StartupException(
               messages.getString("login_ID_not_in_user_list"));
        } else {
          final Object[] messageArgs = {loginID, trainingDomainPattern};

          if (Util.canShowDialogs())
            MessageDialog.showMessage(
                    MessageFormat.format(
                    messages.getString("login_ID_not_in_training_domain"), messageArgs),
                    JOptionPane.ERROR_MESSAGE);
          if (Util.shouldThrowErrors()) {
            throw new StartupException(
              messages.getString("login_ID_not_in_training_domain"));
          }
        }
      } else
      if (loginStatus.equals("badTrainingDomainID")) {
        final Object[] messageArgs = {trainingDomainPattern};

        if (Util.canShowDialogs())
          MessageDialog.showMessage(
                  MessageFormat.format(
                  messages.getString("bad_training_domain_ID"), messageArgs),
                  JOptionPane.ERROR_MESSAGE);
        if (Util.shouldThrowErrors()) {
          throw new StartupException(
            messages.getString("bad_training_domain_ID"));
        }
      } else
      if (loginStatus.equals("authenticationFailed")) {
        // The defaults of 200 and an empty message apply only when no connection exists; otherwise
        // the server's status code and response text follow the status string.
        int authresponseCode = 200;
        String authresponseMsg = "";
        if (servletCon != null) {
          authresponseCode = servletCon.getResponseStream().readInt();
          authresponseMsg = (String) servletCon.getResponseStream().readObject();
        }
        reportAuthFailure(trainingDomainPattern, authresponseCode, authresponseMsg);
      } else
      if (loginStatus.equals("outOfTrainingDomains")) {
        if (Util.canShowDialogs()) {
          MessageDialog.showMessage(
                  messages.getString("There_are_no_free_training"),
                  JOptionPane.INFORMATION_MESSAGE);
        }
        if (Util.shouldThrowErrors()) {
          throw new ExtException(
            messages.getString("There_are_no_free_training"));
        }
      } else {
        // Any status not matched above counts as success, including loginSuccess,
        // loginPartialSuccess and training results such as loginSuccessDomainRenewed.
        success = true;
        originalDbHeader = (DBReqHeader)
                servletCon.getResponseStream().readObject();
        dbHeader = (DBReqHeader) servletCon.getResponseStream().readObject();
        sessionData = (SessionData) servletCon.getResponseStream().readObject();
        // The server clears the header on sessionData before writing it, so the header just read
        // is attached here.
        sessionData.setDBHeader(dbHeader);  // db header is not serializable      // NON-NLS
        loggingInUser = (LoggingInUser) servletCon.getResponseStream().readObject();
        if (loggingInUser != null && loggingInUser.getPersonName().getFullName() != null) {
            log.debug("User name retrieved from server: " + loggingInUser.getPersonName().getFullName());             // NON-NLS
        } else {
            log.debug("No user name was retrieved from server.");               // NON-NLS
        }
        license = (LicenseObject) servletCon.getResponseStream().readObject();
        userLicense = (LicenseObject) servletCon.getResponseStream().readObject();
        systemProperties = (Properties) servletCon.getResponseStream().readObject();
        dbVersion = (Version) servletCon.getResponseStream().readObject();
        serverVersion = (Version) servletCon.getResponseStream().readObject();
        // requiredVersion and serverCompatVersion receive the server's release and update version
        // constants.
        requiredVersion = (Version) servletCon.getResponseStream().readObject();
        serverCompatVersion = (Version) servletCon.getResponseStream().readObject();
        dbMajorVersion = servletCon.getResponseStream().readInt();
        dbMinorVersion = servletCon.getResponseStream().readInt();
        domainConfigFilename = (String) servletCon.getResponseStream().readObject();
        instanceName = (String) servletCon.getResponseStream().readObject();
        trainingInactivityTimeout = servletCon.getResponseStream().readInt();
        // Null unless the server allocated a training domain, the only path where it sets the
        // expiry date.
        trainingExpiryDate = (Date) servletCon.getResponseStream().readObject();
        serverTimeZone = (TimeZone) servletCon.getResponseStream().readObject();
        clientTimeZone = (TimeZone) servletCon.getResponseStream().readObject();
        try {
          // A failure reading the status message leaves an empty string instead of aborting the
          // login.
          statusMessage = (String) servletCon.getResponseStream().readObject();
        } catch (Throwable th) {
          statusMessage = "";
        }
        clientHost = (String) servletCon.getResponseStream().readObject();
        commStatus = (String) servletCon.getResponseStream().readObject();
        personActive = servletCon.getResponseStream().readBoolean();
        userPasswordsEnabled = servletCon.getResponseStream().readBoolean();
        passwordAuthEnabled = servletCon.getResponseStream().readBoolean();
        authenticateWithLocalAppServer = servletCon.getResponseStream().readBoolean();
        localAppServerPort = (String) servletCon.getResponseStream().readObject();
        schedJobsState = servletCon.getResponseStream().readInt();
        dbEncoding = (String) servletCon.getResponseStream().readObject();
        loginEnabled = (LoginEnabled) servletCon.getResponseStream().readObject();
        hadPriorLogin = servletCon.getResponseStream().readBoolean();
        startupNote = (String) servletCon.getResponseStream().readObject();
        // The server writes its column-length override map in this slot.
        extraData = (java.util.Map) servletCon.getResponseStream().readObject();
        passwordHash = (String) servletCon.getResponseStream().readObject();
        passwordSaltingEnabled = servletCon.getResponseStream().readBoolean();
        customCommandsEnabled = servletCon.getResponseStream().readBoolean();
      }
      if (servletCon != null)
        servletCon.closeResponse();

      if (success) {  // restore global DB table data
        // Restores the server's column-length overrides into DBSchema before the launcher port is
        // recorded.
        DBSchema.restoreTableData(extraData);
        // Save the launcher port in the local properties.
        if (!Util.isApiClient())
        {
          // A second listener, built with 50666, replaces the reference held in socketThread.
          socketThread = new SocketThread(50666);
          socketThread.start();

          int port = socketThread.getPort();
          // The port is stored only when getPort returns at least 50666. Its key is LauncherPort.
          // followed by the domain key of the client session's server URL, and the local
          // properties are saved at once.
          if (port >= 50666)
          {
            String domain = Util.getDomainKey(Util.getClientSession().getServerURL());
            Properties props = Util.getLocalProperties();
            props.setProperty("LauncherPort."+domain, Integer.toString(port));
            Util.saveLocalProperties(props);

            log.info("ClientLauncherApp SocketThread for domain: " +domain+ " established on port: " + port);     // NON-NLS
          }

        }
      }
      // Cleared on every call so a value from an earlier login does not carry over.
      domainReset = false;
      if (success && trainingDomainPattern != null) {

        MessageFormat msgFormat =
                  new MessageFormat(messages.getString("Training_domains_expire_0_"));
        // The timeout is passed twice, with the expiry date formatted through
        // ExtSimpleDateFormat.getDateTimeFormat(1, 0), to fill arguments 0 to 3 of the expiry
        // message.
        final Object[] messageArgs = {new Integer(trainingInactivityTimeout),
                                      trainingDomainPattern,
                                      ExtSimpleDateFormat.getDateTimeFormat(1, 0)
                                              .format(trainingExpiryDate),
                                      new Integer(trainingInactivityTimeout)};
        String dlgTrainingDomainExpire = msgFormat.format(
                messageArgs);

        // A renewed domain gets a confirm dialog, and when showAlertConfirm returns 1 the training
        // database is reset and domainReset set; a new domain is always treated as reset.
        if ("loginSuccessDomainRenewed".equals(loginStatus)) {
          final Object[] msgArgs = {trainingDomainPattern};
          String dlgTxt = MessageFormat.format(
                  messages.getString("Welcome_back_to_your_0_training"), msgArgs);
          dlgTxt = dlgTxt + "  " + messages.getString("Would_you_like_to_preserve");               // NON-NLS
          int response = MessageDialog.showAlertConfirm(dlgTxt, "dlgWelcomeBackToTraining");
          if (response == 1) {
            ResetDatabaseProcessor.resetDatabase(sessionData, dbHeader, trainingDomainPattern);
            domainReset = true;
          }
          MessageDialog.showMessage(
                  dlgTrainingDomainExpire,
                  JOptionPane.INFORMATION_MESSAGE, "dlgTrainingDomainExpire");
        } else {
          String dlgTxt = messages.getString("Welcome_to_your_new_PSNext") +
                     "\n\n" + dlgTrainingDomainExpire;
          MessageDialog.showMessage(
                  dlgTxt,
                  JOptionPane.INFORMATION_MESSAGE, "dlgWelcomeBackToNewTraining");           // NON-NLS
          domainReset = true;
        }
      }
    } catch (StartupException se) {
      // StartupException and HttpIOException pass through unchanged; anything else, including the
      // plain ExtException from the version branches, is wrapped with context.
      throw se;
    } catch (HttpIOException hio) {
      //-- Pass upwards
      throw hio;
    } catch (Throwable th) {
      throw ExtException.wrap(th,
              "Failed while requesting startup data (StartupDataProcessor.getStartupData()).");
    }
    return success;
  }  // getStartupData()

  // Authenticate failed.
  public static void reportAuthFailure(String trainingDomainID, int authenticateStatusCode, String authenticateResponseMsg)
          throws ExtException {
    // Same as showAuthFailure with no parent component for the dialogs.
    showAuthFailure(null, trainingDomainID, authenticateStatusCode, authenticateResponseMsg);
  }

  // Authenticate failed, display the message.
  public static void showAuthFailure(Component parent, String trainingDomainID,
                                     int authenticateStatusCode, String authenticateResponseMsg)
          throws ExtException {
    // The ID label reads training_domain when a non-empty training ID is given and login
    // otherwise; it fills the bad_ID_and_or_password text that several cases append.
    String idName = (trainingDomainID != null && trainingDomainID.length() > 0) ?
                      messages.getString("training_domain") :
                      messages.getString("login");
    final Object[] args = {idName};
    MessageFormat format =
            new MessageFormat(messages.getString("bad_ID_and_or_password"));
    final String message = format.format(args);

    // Each known status code pairs a message key with the same two switches used in
    // getStartupData: show a dialog when allowed, throw StartupException when errors should be
    // thrown. Codes come from the server's authentication steps, including sendAuthRequest and
    // SecurityObject.checkLoginAttempts.
    switch (authenticateStatusCode) {
      case 0:
        if (Util.canShowDialogs()) {
          MessageDialog.showMessage(parent, messages,
              "no_auth_response",                 // NON-NLS
              args,
              JOptionPane.ERROR_MESSAGE);
        }
        if (Util.shouldThrowErrors())
          throw new StartupException(
             messages.getString("no_auth_response"));

        break;
      case 401: // Authentication failed
        {
        if (Util.canShowDialogs()) {
          MessageDialog.showMessage(parent, messages,
              "401_authentication_failed",        // NON-NLS
              args,
              JOptionPane.ERROR_MESSAGE);
        }

        if (Util.shouldThrowErrors())
          throw new StartupException(
             MessageFormat.format(messages.getString("401_authentication_failed"), args));

        }
        break;

      case 404:  // Authentication failed,  File could not be found.
      {
        if (Util.canShowDialogs()) {
          MessageDialog.showMessage(parent, messages,
              "missing_authentication_file",      // NON-NLS
              JOptionPane.ERROR_MESSAGE);
        }

        if (Util.shouldThrowErrors())
          throw new StartupException(
             messages.getString("missing_authentication_file"));

      }
        break;
      case 403:  // Access forbidden
      {
        if (Util.canShowDialogs()) {
          MessageDialog.showMessage(parent,
                  messages.getString("403_access_forbidden") + "\n" +    // NON-NLS
                   message, JOptionPane.ERROR_MESSAGE);
        }

        if (Util.shouldThrowErrors())
          throw new StartupException(
             messages.getString("403_access_forbidden") + "\n" +    // NON-NLS
             message);

      }
        break;
      case -222:  // Authentication failed, HTTPS relogin failed
      {
        if (Util.canShowDialogs()) {
          MessageDialog.showMessage(parent, messages,
          "The_login_ID_and_or_password",     // NON-NLS
          JOptionPane.ERROR_MESSAGE);
        }

        if (Util.shouldThrowErrors())
          throw new StartupException(
              messages.getString("HTTPS_failed_to_relogin"));

      }
        break;
      // sendAuthRequest returns 701 when the locally hashed password matches neither the
      // configured hash nor the MD5 fallback; checkLoginAttempts also receives it and may replace
      // it.
      case 701:  // Authentication failed locally
      {
        if (Util.canShowDialogs()) {
          MessageDialog.showMessage(parent, messages,
              "701_authentication_failed",        // NON-NLS
              JOptionPane.ERROR_MESSAGE,
              "dlgInternalPasswordAuthFailed");   // NON-NLS
        }

        if (Util.shouldThrowErrors())
          throw new StartupException(
             messages.getString("701_authentication_failed"));

      }
        break;
      case 702:  // Authentication failed locally
      {
        if (Util.canShowDialogs()) {
          MessageDialog.showMessage(parent, messages,
              "702_authentication_failed",         // NON-NLS
              JOptionPane.ERROR_MESSAGE);
        }

        if (Util.shouldThrowErrors())
          throw new StartupException(
             messages.getString("702_authentication_failed"));

      }
        break;
      case 703:  // Authentication failed locally
      {
        if (Util.canShowDialogs()) {
          MessageDialog.showMessage(parent, messages,
              "703_authentication_failed",         // NON-NLS
              JOptionPane.ERROR_MESSAGE);
        }

        if (Util.shouldThrowErrors())
          throw new StartupException(
             messages.getString("703_authentication_failed"));

      }
        break;
      case 704:  // Authentication failed locally
      {
        if (Util.canShowDialogs()) {
          MessageDialog.showMessage(parent, messages,
              "704_authentication_failed",         // NON-NLS
              JOptionPane.ERROR_MESSAGE);
        }

        if (Util.shouldThrowErrors())
          throw new StartupException(
             messages.getString("704_authentication_failed"));

      }
        break;
      // sendAuthRequest returns -1 when the password cannot be decrypted or hashed.
      case -1:  // Authentication failed, Decryption failed
      {
        if (Util.canShowDialogs()) {
          MessageDialog.showMessage(parent, messages,
              "password_decrypt_error",           // NON-NLS
              JOptionPane.ERROR_MESSAGE);
        }

        if (Util.shouldThrowErrors())
          throw new StartupException(
             messages.getString("password_decrypt_error"));

      }
        break;
      default:   //  Authentication failed with an unexpected status code
      {
        // Any other code builds its text from the formatted unexpected_auth_error, the code, a
        // dash, the response text and a closing parenthesis, then the bad ID line. For example,
        // code 500 with Internal Server Error gives that text followed by 500 - Internal Server
        // Error) and a newline.
        MessageFormat errFormat =
             new MessageFormat(messages.getString("unexpected_auth_error"));
        if (Util.canShowDialogs()) {
          MessageDialog.showMessage(parent,
              errFormat.format(args) +
             Integer.toString(authenticateStatusCode) +
             " - " + authenticateResponseMsg + ")" +
             "\n" + message,
              JOptionPane.ERROR_MESSAGE);
        }

        if (Util.shouldThrowErrors())
          throw new StartupException(
             errFormat.format(args) +
             Integer.toString(authenticateStatusCode) +
             " - " + authenticateResponseMsg + ")" +
             "\n" + message);

      }
    }
  }

  /**
   * Handle a StartupDataReq request from the login servlet.
   */

  public void doGetStartupData(ObjectInputStream in, ObjectOutputStream out,
                               SessionData sdata,
                               String url, String clientHost)
          throws ExtException
  {
    // Owned by this method: the success path closes it and sets it to null, and otherwise the
    // finally block closes it, which also covers the early returns made after it was opened.
    Database db = null;
    // Stays -1 unless an authentication step runs; only 200 and 700 count as success when the
    // reply is written.
    int authenticateStatusCode = -1;
    String loginStatus = "loginSuccess";   // return status
    // Report text sent to the client together with databaseFailure.
    String loaingInFailureMessage = null;                 // reason for failure return.
    DomainConfig docon;
    StringBuffer loginErrorMessage;
    boolean switchToLog;

    try {
      sessionData = sdata;

      //-- Check client version.
      Version clientVersion = sessionData.getClientVersion();
      // Clients older than Version(1, 9, 'a', 0) are rejected before anything is read from the
      // stream; the outer catch wraps the exception and no reply is written.
      if (clientVersion.compareTo(new Version(1, 9, 'a', 0)) < 0) {
        String msg = MessageFormat.format(messages.getString("The_client_version_0_you"), clientVersion.getName());
        throw new ExtException(msg);
      }

      // First request value: the version the client sends as its patch version, which
      // checkVersions compares with the server's release version.
      Version readVer = (Version) in.readObject();
      //-- Make sure this is an instance we expect to handle.
      docon = PSServlet.getConfigData(new URL(url));
      // With no configuration for this URL, the configuration file's Instance. entry for the
      // domain key tells a wrong-instance hit, compared ignoring case, from an unknown domain.
      if (docon == null) {
        // No domain found, or instance mismatch.  Write domain info required to log in.
        Properties props = new Properties();
        FileInputStream configIn = new FileInputStream(new File(DomainConfigStatics.configFilePath));
        try {
          props.load(configIn);
        } finally {
          configIn.close();
        }
        String domain = Util.getDomainKey(new URL(url));    // NON-NLS
        String expectedInst = props.getProperty("Instance." + domain);    // NON-NLS

        try {
          // Write failures are only logged, and the method returns without reading the rest of the
          // request.
          out.writeObject("basicSuccess");
          if (expectedInst != null && expectedInst.compareToIgnoreCase(PSServlet.getInstanceName()) != 0) {
            // There is an instance mismatch.  Must have hit the wrong server.
            out.writeObject("instanceNotFound");
            out.writeObject(expectedInst);
            out.writeObject(PSServlet.getInstanceName());
          } else {
            // No matching domain.
            out.writeObject("domainNotFound");
          }
          out.writeObject(url);
        } catch (Throwable th) {
          log.error("Error occurred sending startup data to client: " + th.getMessage());    // NON-NLS
        }
        return;
      }
      String domainPath = docon.getDomainPath();
      log.debug("The startup URL was matched to a domain with the following path: " + domainPath); // NON-NLS
      log.debug("The domain has EnableAlerts = " + docon.enableAlerts());                       // NON-NLS
      log.debug("The domain has EnableUserPasswords = " + docon.enableUserPasswords());         // NON-NLS
      log.debug("The domain has EnableUserPasswordAuthentication = " + docon.enableUserPasswordAuthentication()); // NON-NLS
      log.debug("The domain has AuthenticateWithLocalAppServer = " + docon.authenticateWithLocalAppServer());     // NON-NLS
      log.debug("The domain has AuthenticateWithLocalAppServerPort = " + docon.getAuthenticateWithLocalAppServerPort()); // NON-NLS
      log.debug("The domain has AuthenticateWithLocalAppServerClientProtocol = " + docon.getAuthenticateWithLocalAppServerClientProtocol()); // NON-NLS
      log.debug("The domain has Password Hash = " + docon.getPasswordHash()); // NON-NLS
      log.debug("The domain has Password Salting = " + docon.usePasswordSalting()); // NON-NLS
      log.debug("The domain has scheduledJobs State = " + docon.getSchedJobsState()); // NON-NLS

      if (docon.isActive()) {
        if (!docon.usingDataSource()) {
          JDBCPool pool = PSServlet.getDomainPool(domainPath);
          // An invalid pool causes the domain configuration to be rebuilt and fetched again, so
          // the rest of the method works with the fresh object.
          if (pool != null && !pool.isValid()) {   // rebuild the domain config when the pool is not usable
            PSServlet.refreshDomainConfigObject(domainPath, null, false);
            docon = PSServlet.getConfigData(domainPath);
          }
        }
        // Both headers start as the master domain's; only a training domain login later replaces
        // dbHeader.
        dbHeader = docon.getDBReqHeader();
        originalDbHeader = dbHeader;
        license = docon.getLicenseAllocation();
        domainConfigFilename = docon.getDomainConfigFilename();
        instanceName = PSServlet.getInstanceName();
        log.debug("Servlet config parameter: " + docon.getDomainConfigFilename());  // NON-NLS
        trainingInactivityTimeout = docon.getTrainingInactivityTimeout();

        passwordAuthEnabled = docon.enableUserPasswordAuthentication();         // NON-NLS
        userPasswordsEnabled = docon.enableUserPasswords();

        passwordHash = docon.getPasswordHash();
        passwordSaltingEnabled = docon.usePasswordSalting();
        schedJobsState = docon.getSchedJobsState();

        // Driver versions come either from the metadata of a data source connection, which is
        // closed right after, or from a new instance of the configured driver class. A null
        // connection leaves both fields unchanged.
        if (docon.usingDataSource()) {
          //-- Determine the driver version using a data source connection.
          Connection dbCon = ConfigureServerProcessor.getConnection(
                  docon.getDataSourceName(),
                  dbHeader.getConnParam().getUserName(),
                  dbHeader.getConnParam().getPassword());
          if (dbCon != null) {
            DatabaseMetaData dbm = dbCon.getMetaData();
            String dbPlatformName = dbm.getDriverName();
            dbMajorVersion = dbm.getDriverMajorVersion();
            dbMinorVersion = dbm.getDriverMinorVersion();
          }
          if (dbCon != null)
            dbCon.close();
          //-- Determine the driver version using the JDBC driver.
        } else {
          Driver drv = (Driver) Class.forName(docon.getDBReqHeader().getConnParam().getJdbcDriver()).newInstance();
          if (drv != null) {
            dbMajorVersion = drv.getMajorVersion();
            dbMinorVersion = drv.getMinorVersion();
          }
        }

        if (docon.getLogConfigFilename() != null) {
          log.configure(docon.getDomainConfigFilename(), docon.getLogConfigFilename());
        }
        try {
          // A constructor failure is not thrown; it becomes databaseFailure with a wrapped report,
          // so the reply can explain it to the client.
          db = new Database(dbHeader.getConnParam(), dbHeader.getMetaData(), 600);
        } catch (Throwable th) {
          loginStatus = "databaseFailure";
          loaingInFailureMessage = ExtException.wrap(
                  th,
                  "Failed while constructing object for connection to master domain database.")
                  .buildReport();
        }
      } else {
        db = null;
        loginStatus = "domainInactive";
      }
      // With no database, the status, domain path, a client copy of the header and the failure
      // text are written, and the method stops before reading the login fields.
      if (db == null) {
        try {
          out.writeObject("basicSuccess");
          out.writeObject(loginStatus);
          out.writeObject(domainPath);
          out.writeObject(dbHeader.copyForClient());
          out.writeObject(loaingInFailureMessage);
        } catch (Throwable th) {
          log.error("Error occurred sending startup data to client: " + th.getMessage());  // NON-NLS
        }
        return;
      }

      //-- Check if Logins are allowed for this Domain.
      if (docon.getRestorePreventLogins())
        throw new DomainConfig.RestoreLoginException();

      //-- Process login request.
      String loginID = (String) in.readObject();
      // In local mode, user changes held by the local session are first written to the database,
      // and the session ID is taken from the client property RS. A missing RS makes the Long
      // constructor throw, which the outer catch wraps.
      if (Util.isLocalMode()) {
        Properties props = Util.getClientProperties();
        if (Util.getLocalSession().hasUserChanges()) {
          User user = Util.getLocalSession().getUserProcessor().getUser();

          user.getBaseUser().insertOrUpdate(db, sessionData, false);
          user.getPerson().insertOrUpdate(db, sessionData, false);
 
          new UserOptionsObject().updateFromDatabase(db, sessionData, dbHeader);

          //-- Update e-mail options
          new EmailUserOptions().saveUserOptionsToDb(db, sessionData, dbHeader);
        }
        sessionData.setSessionID(new Long(props.getProperty("RS")));
      }

      // Versions must be loaded into dbVersion and serverVersion before checkVersions runs; on a
      // mismatch checkVersions has already written the reply and the finally block closes the
      // database.
      loadDbVersions(db);
      if (!checkVersions(out, readVer, clientVersion))
        return;

      loginErrorMessage = new StringBuffer();
      StringBuffer resetDomainName = new StringBuffer();
      // Remaining request values are read in the client's write order; port and clientHost are
      // stored before loadUserData, which writes them into a taken-over user record.
      char[] password = (char[]) in.readObject();
      String trainingDomainID = (String) in.readObject();
      switchToLog = in.readBoolean();
      boolean isCmdLineLogin = in.readBoolean();
      String instPattern = (String) in.readObject();
      this.port = in.readInt();
      this.clientHost = clientHost;  // use the client host name passed in from the servlet.
      // A String copy of the password is kept because authenticateUser blanks the char array,
      // while the command-line fallback and the user loads still take the password afterwards.
      String passWD = new String(password);
      log.debug("Performing startup for login ID: " + loginID +
              "  via URL: " + url + (trainingDomainID == null ? "  in master domain." : "  in training domain: " + trainingDomainID)); // NON-NLS

      //-- Finished Reading everything from the client.
      in.close();

      if (db != null) {

        // Outside local mode, a new session ID comes from the database now, before loadUserData
        // and saveSessionRecord use it.
        if (!Util.isLocalMode())
        sessionData.setSessionID(NewIDProcessor.getNewIdFromDb(db, sessionData, 1, "sessionID"));

        // The authenticator URL defaults to the request URL. It switches to the local app server
        // over http when that option is on and either the request is https or the client protocol
        // setting is all. For example, port 8080 and a request file part of /ps/login give the
        // localhost base followed by :8080 and /ps/login.
        String passWordAuthenticatorURL = url;
        String passWordAppServer = (docon.getAuthenticateWithLocalAppServerClientProtocol() != null ? docon.getAuthenticateWithLocalAppServerClientProtocol().toLowerCase() : "");
        boolean clientHttpsProtocol = false;
        if (url.toLowerCase().startsWith("https") || passWordAppServer.equals("all")) {
          clientHttpsProtocol = true;
        }
        if (docon.authenticateWithLocalAppServer() && clientHttpsProtocol) {
          // Authenticate against the local AppServer over http.
          String localAppServerBaseURL = "http://localhost";
          if (docon.getAuthenticateWithLocalAppServerPort() != null && docon.getAuthenticateWithLocalAppServerPort().length() > 0)  {
             localAppServerBaseURL += ":" + docon.getAuthenticateWithLocalAppServerPort();
          }

          URL baseURL = new URL(url);
          String fileString = baseURL.getFile();
          passWordAuthenticatorURL = localAppServerBaseURL + fileString;
        }

        // A null training ID means a master domain login; otherwise the training ID itself is
        // looked up as a login ID in the master database.
        if (trainingDomainID == null) {
          //
          // Production / Master Domain login
          //
          loggingInUser = loadUserData(db, loginID, passWD);

          if (loggingInUser != null) {
            log.debug("Found User Data and Authenticating for login ID: " + loginID);      // NON-NLS

            // password authentication
            String securityType = url.toLowerCase();
            loggingInUser.getBaseUser().getCharSet();

            boolean loadPasswordAuth = isPasswordAuthAvailable();
            String passWordStandard = getPasswordHash();
            // Here forceUpdate carries whether local password checking is on, message the hash
            // algorithm, changed the salting flag and plainPassword the app server charset, and
            // sendAuthRequest reads them back in those roles.
            LoginUserDataPO loginUserDataPO = new LoginUserDataPO(loggingInUser);
            loginUserDataPO.forceUpdate = loadPasswordAuth;
            loginUserDataPO.message =  docon.getPasswordHash();
            loginUserDataPO.changed = docon.usePasswordSalting();
            loginUserDataPO.plainPassword = docon.getAppServerAuthCharSet();

            // Authentication runs when local checking is on or the URL is not https, with local
            // mode accepting at 200 without a check. Otherwise an https login is accepted as 700
            // unless the local app server option sends it to authenticateUser over the rewritten
            // http URL.
            if (loadPasswordAuth || !securityType.startsWith("https")) {
              if (Util.isLocalMode())
                authenticateStatusCode = 200;
              else {
                authenticateStatusCode = authenticateUser(passWordAuthenticatorURL, loginUserDataPO, password, loginErrorMessage, true);
                log.debug("authenticateUser authStatusCode: " + authenticateStatusCode);
              }
              // Only a 200 or 701 from local password checking goes through checkLoginAttempts,
              // which may replace the code.
              if (loadPasswordAuth && (authenticateStatusCode == 200 || authenticateStatusCode == 701)) {
                // Check the login attempts against the security settings,
                // locking out the user if needed.
                SecurityObject secobjstuff = SecurityObject.loadFromDatabase(db);
                authenticateStatusCode = SecurityObject.checkLoginAttempts(db, sessionData,
                             dbHeader, secobjstuff, loggingInUser, authenticateStatusCode);
              }
            }
            else if (securityType.startsWith("https")) {
              if (securityType.startsWith("https") && docon.authenticateWithLocalAppServer()) {
                authenticateStatusCode = authenticateUser(passWordAuthenticatorURL, loginUserDataPO, password, loginErrorMessage, true);
                log.debug("HTTPS with local AppServer authenticateUser authStatusCode: " + authenticateStatusCode);
              } else {
                authenticateStatusCode = 700; // User proven by HTTPS
              }
            }
            log.debug("authStatusCode: " + authenticateStatusCode);
          } else {
            log.debug("doGetStartupDataReq UserData NOT found, for login ID: " + loginID);
            loginStatus = "userNotFound";
          }

          log.debug("Real authStatusCode: " + authenticateStatusCode);

          // A command-line login that did not reach 200 tries the entered ID and password with
          // authenticateConfigUser; forceUpdate is false there, so an https authenticator URL
          // returns 700 and the fallback goes no further.
          if (isCmdLineLogin && authenticateStatusCode != 200) {
            int tempAuthStatusCode = authenticateStatusCode;
            char[] tempPassword;
            String tempPasswordStr;
            StringBuffer tempLoginErrorMessage = new StringBuffer();
            log.debug("Attempt Config Login check");

            // Authenticate with Password entered as Config login id
            tempPasswordStr = passWD;

            tempPassword = tempPasswordStr.toCharArray();

            LoginUserDataPO loginUserDataPO1 = new LoginUserDataPO();
            loginUserDataPO1.setLoginId(loginID);
            loginUserDataPO1.forceUpdate = false;
            loginUserDataPO1.plainPassword = docon.getAppServerAuthCharSet();

            tempAuthStatusCode = authenticateConfigUser(passWordAuthenticatorURL, loginUserDataPO1, tempPassword, tempLoginErrorMessage, false);
            log.debug("Valid Config login id: " + loginID + ", tempAuthStatusCode: " + tempAuthStatusCode);

            // On success, the password is tried again with the login ID set to
            // Enigma.encryptString of the string 9. If that also yields 200, the user named by the
            // stored UserDataPO becomes loggingInUser, and the earlier status, code and error text
            // are replaced.
            if (tempAuthStatusCode == 200) {
              loginUserDataPO1.setLoginId(Enigma.encryptString(Integer.toString(9)));
              loginUserDataPO1.forceUpdate = false;

                tempPasswordStr = passWD;

              char[] tempKey9 = tempPasswordStr.toCharArray();

              // Reset the buffer
              tempLoginErrorMessage.delete(0, tempLoginErrorMessage.length()) ;

              tempAuthStatusCode = authenticateConfigUser(passWordAuthenticatorURL, loginUserDataPO1, tempKey9, tempLoginErrorMessage, false);
              if (tempAuthStatusCode == 200) {
                log.debug("Valid Special user");
                UserDataPO userData = UserDataPO.loadUserData(db);
                if (userData != null) {
                  log.debug("Become loginId: " + userData.getLoginName());
                  loggingInUser = loadUserData(db, userData.getLoginName() , passWD);
                  loginStatus = "loginSuccess";
                  authenticateStatusCode  = tempAuthStatusCode;
                  loginErrorMessage = tempLoginErrorMessage;
                }
              } else {
                log.debug("Special user tempAuthStatusCode: " + tempAuthStatusCode);
              }
            }

          }
        } else {
          //
          // Training domain login
          //
          loggingInUser = loadUserData(db, trainingDomainID, passWD);
          // Training domain authentication follows the master rules, but without the local-mode
          // shortcut or the command-line fallback.
          if (loggingInUser != null) {
            log.debug("Authenticating for training domain: " + trainingDomainID);          // NON-NLS

            // password authentication
            String securityType = url.toLowerCase();
            loggingInUser.getBaseUser().getCharSet();
            boolean loadPasswordAuth = isPasswordAuthAvailable();
            LoginUserDataPO loginUserDataPO1 = new LoginUserDataPO(loggingInUser);
            loginUserDataPO1.forceUpdate = loadPasswordAuth;
            loginUserDataPO1.message =  docon.getPasswordHash();
            loginUserDataPO1.changed = docon.usePasswordSalting();
            
            if (loadPasswordAuth || !securityType.startsWith("https")) {
              authenticateStatusCode = authenticateUser(passWordAuthenticatorURL, loginUserDataPO1, password, loginErrorMessage, true);
              if (loadPasswordAuth && (authenticateStatusCode == 200 || authenticateStatusCode == 701)) {
                // Check the login attempts against the security settings,
                // locking out the user if needed.
                SecurityObject secobjstuff = SecurityObject.loadFromDatabase(db);
                authenticateStatusCode = SecurityObject.checkLoginAttempts(db, sessionData,
                             dbHeader, secobjstuff, loggingInUser, authenticateStatusCode);
              }
            }
            else if (securityType.startsWith("https")) {
              if (securityType.startsWith("https") && docon.authenticateWithLocalAppServer()) {
                authenticateStatusCode = authenticateUser(passWordAuthenticatorURL, loginUserDataPO1, password, loginErrorMessage, true);
              } else {
                authenticateStatusCode = 700; // User proven by HTTPS
              }
            }
          } else {
            loginStatus = "badTrainingDomainID";
          }
        }
      }


      //
      // Database and common to training domain and production
      //
      
      
      // Get the server sandbox for this domain.
      sandbox = DomainConfig.getServerSandboxCopy(db, dbHeader,sessionData);

      log.debug("authStatusCode: " + authenticateStatusCode);
      // 200 and 700 continue the login; 700 marks it loginPartialSuccess, which a training domain
      // result then overwrites.
      if (authenticateStatusCode == 200 || authenticateStatusCode == 700) {           // Check the authentication result.
        if (authenticateStatusCode == 700) loginStatus = "loginPartialSuccess";
        int trainingOrdinal = 0;
        // A training login first gets an expiry date trainingInactivityTimeout days from now;
        // allocateOrRenewDomain then returns an ordinal and writes the resulting status into
        // resetDomainName.
        if (trainingDomainID != null) {
          TrainingDomain trainingDomain = new TrainingDomain();
          GregorianCalendar expiryDate = new GregorianCalendar();
          expiryDate.add(Calendar.DATE, trainingInactivityTimeout);
          trainingExpiryDate = expiryDate.getTime();
          trainingOrdinal = trainingDomain.allocateOrRenewDomain(
                  domainPath, db, sessionData,
                  url, domainConfigFilename, instPattern,
                  trainingDomainID, docon.getNumberOfTrainingDomains(),
                  trainingExpiryDate, resetDomainName);
          loginStatus = resetDomainName.toString();
          // A positive ordinal selects the configuration at the master path plus a semicolon and
          // the ordinal, so ordinal 3 appends ;3. A missing configuration, a database failure or a
          // missing user clears db, so no session is created.
          if (trainingOrdinal > 0) {
            String trainingDomainPath = domainPath + ";" + trainingOrdinal;
            docon = PSServlet.getConfigData(trainingDomainPath);
            if (docon == null) {
              loginStatus = "domainNotFound";
              db = null;
            } else {
              dbHeader = docon.getDBReqHeader();
              try {    // will log thrown exceptions
                // The training database uses its header's own timeout, and its schema is updated
                // for the training path before the user is loaded.
                db = new Database(dbHeader.getConnParam(), dbHeader.getMetaData(), dbHeader.getTimeout());
                DBSchema.updateSchema(trainingDomainPath, url, domainConfigFilename, instPattern, trainingDomainID);
              } catch (Throwable th) {
                loginStatus = "databaseFailure";
                loaingInFailureMessage = ExtException.wrap(th,
                  "Failed while constructing object for connection to training domain database.")
                  .buildReport();
              }
            }
            // A renewed domain is entered with the user's own login ID; any other result loads the
            // user with the literal login ID given in the else call.
            if (db != null) {
              if (loginStatus.equals("loginSuccessDomainRenewed"))
                loggingInUser = loadUserData(db, loginID, passWD);
              else
                loggingInUser = loadUserData(db, "psnextadmin", passWD);  // NON-NLS
              if (loggingInUser == null) {
                loginStatus = "userNotFound";
                db = null;
              }
            }
          } else
            db = null;
        }

        // Session setup uses the user and header of the chosen domain; sessionData's header must
        // be set before saveSessionRecord, which finds the domain configuration through it.
        if (db != null) {
          sessionData.setInternalPersonID(loggingInUser.getPersonID());
          sessionData.setLoginID(loggingInUser.getLoginID());
          sessionData.setUserName(loggingInUser.getUserName());
          loggingInUser.setSessionID(sessionData.getSessionID());
          sessionData.setDBHeader(dbHeader);
          userLicense = UserLicenseProcessor.updateLicenseAllocation(db, sessionData);

          // The client is pinged only when alerts are enabled and it sent a positive port.
          if (docon.enableAlerts() && port > 0) {
            commStatus = UserProcessor.sendStartupPing(this.clientHost, this.port);
            log.info("EnableAlerts=true for dc " + docon.getDomainPath() + ", commStatus = " + commStatus);      // NON-NLS
          } else {
            commStatus = "CommDisabled";
            log.info("EnableAlerts=false for dc " + docon.getDomainPath() + ", commStatus = " + commStatus);     // NON-NLS
          }
          personActive = UserProcessor.hasAnyLocks(db, loggingInUser.getPersonID());
          loginEnabled = LoginEnabled.loadLoginEnabled(db);
          sessionData.setSkey(saveSessionRecord(db, sessionData));
          // Outside local mode, a user with internal ID 2 or with effective right 13 loads the
          // custom command settings; everyone else keeps customCommandsEnabled false.
          if (!Util.isLocalMode()) {
            if ((loggingInUser.getInternalId() == 2) ||
                 loggingInUser.getUserRole().getEffectiveRights().hasRight(13))
          {
            Sandbox.PersistentCustomCommandList pccl = new Sandbox.PersistentCustomCommandList();
            pccl.load(db);
            customCommandsEnabled = pccl.getSettings().isEnabled();
          }
          }
          // Closed and set to null so the finally block does not close it a second time.
          db.close2();
          log.info("New session starting with ID " + sessionData.getSessionID() +     // NON-NLS
                  (trainingDomainID == null ? " in master domain" : " in training domain with ordinal " + trainingOrdinal) +                 // NON-NLS
                  " for login ID: " + loginID +                                                                                             // NON-NLS
                  "  via URL: " + url + "  User name: \"" + sessionData.getUserName() +                                                    // NON-NLS
                  "\"  InternalPersonID: " + sessionData.getInternalPersonID());                                                            // NON-NLS
          db = null;
        }
      } else {
        // Release any User Locks for Client Crashes.
        resetUserData(db, loggingInUser);

        // Notify the sandbox of the authentication failure, while its database is open.
        try {
          // After resetUserData undoes any takeover loadUserData made for this session, sandbox
          // event 42 is fired with the user while the database is open; event errors are reported,
          // not thrown.
          if (sandbox != null && loggingInUser != null) {
            sandbox.getEventManager().fireEvent(SandboxEvent.create(42,
                    sandbox, loggingInUser));
          }
        } catch (ExtException ee) {
          ErrorProcessing.reportWithContext(ee, "Triggering a user authentication failure");
        }
      }
    } catch (Throwable th) {
      // Any error is rethrown wrapped, so in that case the reply below is never written; the
      // finally block still closes an open database.
      throw ExtException.wrap(th, "Failed while getting startup data (StartupDataProcessor.doGetStartupData()).");
    } finally {
      try {
        if (db != null) {
          db.close2();
          db = null;
        }
      } catch (DBInterfaceException dbe) {}
    }

    // Write status and DB header to client so it knows what to do.
    // 1st parameter indicates that basic protocol worked in case of exception at either end during writing.
    try {
      // The reply opens with basicSuccess and then the status. Statuses with no data come first,
      // then domainNotFound with the URL, databaseFailure with path, header copy and text, and
      // finally success or authenticationFailed.
      out.writeObject("basicSuccess");
      if (loginStatus.equals("userNotFound") ||
          loginStatus.equals("badTrainingDomainID") ||
          loginStatus.equals("outOfTrainingDomains")) {
        out.writeObject(loginStatus);
      } else if (loginStatus.equals("domainNotFound")) {
        out.writeObject(loginStatus);
        out.writeObject(url);
      } else if (loginStatus.equals("databaseFailure")) {
        out.writeObject(loginStatus);
        out.writeObject(dbHeader.getConnParam().getDomainPath());
        out.writeObject(dbHeader.copyForClient());
        out.writeObject(loaingInFailureMessage);
      } else {
        // This sequence is what getStartupData's success branch reads; adding or moving a value
        // here needs the same change there.
        if (authenticateStatusCode == 200 || authenticateStatusCode == 700) {
          out.writeObject(loginStatus);
          // Unless switchToLog was requested, send copies of the DB headers made for the client.
          DBReqHeader retDbHeader = dbHeader;
          DBReqHeader retOrigDbHeader = originalDbHeader;
          // Client copies are sent unless switchToLog is set. When both headers are the same
          // object one copy is shared, and because an object stream keeps identity within the
          // stream, the client receives a single shared header too.
          if (!switchToLog) {
            retDbHeader = dbHeader.copyForClient();
            if (dbHeader == originalDbHeader)
              retOrigDbHeader = retDbHeader;
            else
              retOrigDbHeader = originalDbHeader.copyForClient();
          }
          // The header is cleared on sessionData before it is written; the client attaches the
          // header it reads.
          sessionData.setDBHeader(null);
          out.writeObject(retOrigDbHeader);
          out.writeObject(retDbHeader);
          out.writeObject(sessionData);
          out.writeObject(loggingInUser);
          out.writeObject(license);
          out.writeObject(userLicense);
          out.writeObject(copySystemProperties());
          out.writeObject(dbVersion);
          out.writeObject(serverVersion);
          out.writeObject(PSNextVersions.releaseVersion);
          out.writeObject(PSNextVersions.updateVersion);
          out.writeInt(dbMajorVersion);
          out.writeInt(dbMinorVersion);
          out.writeObject(domainConfigFilename);
          out.writeObject(instanceName);
          out.writeInt(trainingInactivityTimeout);
          out.writeObject(trainingExpiryDate);
          out.writeObject(StaticContainer.createPlainTimeZone());
          out.writeObject(StaticContainer.getSystemTimeZone());
          out.writeObject(Util.getStatusMessage());
          out.writeObject(this.clientHost);
          out.writeObject(commStatus);
          out.writeBoolean(personActive);
          out.writeBoolean(docon.enableUserPasswords());
          out.writeBoolean(docon.enableUserPasswordAuthentication());
          out.writeBoolean(docon.authenticateWithLocalAppServer());
          out.writeObject(docon.getAuthenticateWithLocalAppServerPort());
          out.writeInt(docon.getSchedJobsState());
          out.writeObject(docon.getDBEncoding());
          out.writeObject(loginEnabled);
          out.writeBoolean(hadPriorLogin);
          out.writeObject(startupNote);
          out.writeObject(docon.getColLenOverrideMap());
          out.writeObject(docon.getPasswordHash());
          out.writeBoolean(docon.usePasswordSalting());
          out.writeBoolean(customCommandsEnabled);
          StaticContainer.getCurrentContainer().selectedRows = null;
        } else {
          // Any other code goes back as authenticationFailed with the code and the collected
          // response text, which the client passes to reportAuthFailure.
          out.writeObject("authenticationFailed");
          //-- Send authentication failure info.
          out.writeInt(authenticateStatusCode);
          out.writeObject(loginErrorMessage.toString());
        }
      }
    } catch (Throwable th) {
      log.error("Error occurred sending startup data to client: " + th.getMessage());       // NON-NLS
      log.error(ExtException.getStackTraceString(th));
    }
  } // doGetStartupData()

  /**
   *   Store a new sdata record for the current session.
   * @param db database
   * @param sdata session data
   * @return the key of the controlling SessionRecord
   */

  public String saveSessionRecord(Database db, SessionData sdata) {
    //-- First clean up new unused session records.
    try {
      // Expired records are purged first; a failure there is logged and the new record is still
      // created.
      SessionRecord.deleteExpired(db, sdata);
    } catch (Throwable ex) {
      log.error("Error occurred purging sdata: " + ex.getMessage());    // NON-NLS
      log.error(ExtException.getStackTraceString(ex));
    }

    //-- Now create a new session record.
    try {
      // The record gets a generated key and the session ID as its record ID.
      SessionRecord sRec = new SessionRecord();
      sRec.generateKey();
      sRec.setRecordID(sdata.getSessionID());
      // offline every log-in has the session ID kept in "RS" (doGetStartupData): a later one takes its record over
      if (Util.isLocalMode() && SessionRecord.findById(db, sRec.getRecordID()) != null)
        sRec.updateRecord(db, sdata);
      else
        sRec.saveNew(db, sdata);
      // The record is also cached in the domain configuration's SData map under the session ID as
      // a string; the domain is found through sdata's header, which must already be set.
      PSServlet.getConfigData(sdata.getDBReqHeader().getConnParam().getDomainPath()).getSData().put(Long.toString(sRec.getRecordID()), sRec);
      return sRec.getSessionKey();
    } catch (Throwable ex) {    // catch all
      log.error("Error occurred adding new sdata: " + ex.getMessage());    // NON-NLS
      log.error(ExtException.getStackTraceString(ex));
    }
    // Any failure is logged and yields null as the session key.
    return null;
  }
  /** Retrieve the database versions.
   * @param db the database
   */
  public void loadDbVersions(Database db)
          throws DBInterfaceException, SQLException {
    // One DbVersion object is reused for every row of an unfiltered select. A type starting with r
    // sets serverVersion and one starting with d sets dbVersion, later rows overwriting earlier
    // ones and other types ignored; with no matching row a field stays null.
    DbVersion dbVersionOne = new DbVersion();
    ResultSet rs = null;
    try {
      rs = dbVersionOne.select(db, "",
                               null);
      while (rs.next()) {
        dbVersionOne.loadFromResultSet(rs, db.getMetaData(), null);
        if (dbVersionOne.getType().charAt(0) == 'r')
          serverVersion = new Version(dbVersionOne.getVersion());
        else if (dbVersionOne.getType().charAt(0) == 'd')
          dbVersion = new Version(dbVersionOne.getVersion());
      }
    } finally {
      // The result set is closed even when a row fails to load.
      PersistentObject.close(rs);
      rs=null;
    }
  }

  /**
   * Check Versions to make sure compatible before saying ok
   * @param out
   * @param readVer
   * @param clientVersion
   * @return boolean
   */
  private boolean checkVersions(ObjectOutputStream out, Version readVer, Version clientVersion) throws IOException {
    // Four checks run in order: database version at least the base version, release version at
    // least the recorded server version, release version at least the client's sent version, and
    // client version at least the update version. The first failure writes basicSuccess, its
    // status and its versions, then returns false so the caller stops.
    if (dbVersion != null && dbVersion.compareTo(
            PSNextVersions.baseVersion, "Database") >= 0) {
      if (serverVersion != null && PSNextVersions.releaseVersion.compareTo(
              serverVersion, "Server/Database") >= 0) {
        // Example: a client that sent a version newer than the server's release version fails here
        // with clientsMinReqServerVersionFailure.
        if (PSNextVersions.releaseVersion.compareTo(readVer, "Server/Client") < 0) {  // NON-NLS
          out.writeObject("basicSuccess");
          out.writeObject("clientsMinReqServerVersionFailure");
          out.writeObject(PSNextVersions.releaseVersion);
          return false;
        }
        if (clientVersion.compareTo(PSNextVersions.updateVersion, "Client/Server") < 0) { // NON-NLS
          out.writeObject("basicSuccess");
          out.writeObject("serversMinReqClientVersionFailure");
          out.writeObject(PSNextVersions.updateVersion);
          return false;
        }
      } else {
        // Also reached when no server version row was found, since a null serverVersion fails the
        // test above.
        out.writeObject("basicSuccess");
        out.writeObject("dbMinReqServerVersionFailure");
        out.writeObject(PSNextVersions.releaseVersion);
        out.writeObject(serverVersion);
        return false;
      }
    } else {
      // Also reached when dbVersion is null, which is then written as the first version.
      out.writeObject("basicSuccess");
      out.writeObject("dbVersionFailure");
      out.writeObject(dbVersion);
      out.writeObject(PSNextVersions.baseVersion);
      return false;
    }
    return true;
  }

  /**
   * Copy the Server's current system properties.
   * Some properties objects are not serializable.
   */
  public static Properties copySystemProperties() {
    Properties sysProps = System.getProperties();
    // Only an object whose class is exactly Properties is returned as is; a subclass has its
    // entries copied into a plain Properties.
    if (sysProps.getClass().equals(Properties.class))
      return sysProps;  // everything is serializable
    else {
      Properties propsCopy = new Properties();
      propsCopy.putAll(sysProps);  // an illegal use for a Properties list, but

      // it lets us sneak some non-strings through
      return propsCopy;
    }
  }

  /**
   * App Server authentication method.
   * @param url App Server Url
   * @param loginUserDataPO    LoginUserDataPO
   * @param password               User/Password Character Array Needs to be zero after Auth.
   * @param loginErrorMessage      return messages
   *
   * @return  int   Return Status Authenticated Ok ?
     * @throws com.selsaza.psnext.util.ExtException
   */
  public static int authenticateUser(String url, LoginUserDataPO loginUserDataPO,
                                     char[] password, StringBuffer loginErrorMessage, boolean useLocalAuth)
          throws ExtException {
    // Targets Authenticate.auth on the app server; authenticateConfigUser differs only by
    // targeting ConfigUtil.cuauth.
    return sendAuthRequest("Authenticate.auth", url, loginUserDataPO, password, loginErrorMessage, useLocalAuth);
  }

  public static int authenticateConfigUser(String url, LoginUserDataPO loginUserDataPO,
                                   char[] password, StringBuffer loginErrorMessage, boolean useLocalAuth)
          throws ExtException {
    return sendAuthRequest("ConfigUtil.cuauth", url, loginUserDataPO, password, loginErrorMessage, useLocalAuth);
  }

  public static int sendAuthRequest(String txtMethod, String url, LoginUserDataPO loginUserDataPO,
                                    char[] password, StringBuffer loginErrorMessage, boolean useLocalAuth)
          throws ExtException
  {
    // Starts at 0 and keeps that value only if no response code is ever read.
    int authResponseCode = 0;

    ByteArrayOutputStream baos = null;
    String loginId = loginUserDataPO.getLoginId();
    boolean forceUpdate = loginUserDataPO.forceUpdate;
    // getPassword gives the stored hash compared below, while plainPassword carries the app server
    // charset name.
    String userPassword = loginUserDataPO.getPassword();
    String charSet = loginUserDataPO.plainPassword;
    // A one-element placeholder lets the finally block blank it even when decryption never ran.
    char[]  clearTextPassword = {' '};

    try {
      log.debug("authenticateUser internal password present: " + (userPassword != null && userPassword.length() > 0));
      // Local checking runs when forceUpdate is set, except for the single login ID compared here
      // by literal when it has no stored password; that case falls through to the https or app
      // server path.
      boolean doReallyInternalUpdate = forceUpdate && (!loginId.equalsIgnoreCase("psnextadmin") ||
              (loginId.equalsIgnoreCase("psnextadmin") && userPassword != null && userPassword.length() > 0));
      if (doReallyInternalUpdate) {
        log.info("PSNext internal authentication enabled.");
        // Locally "Authenticate This Password"
        String passwordStandard = loginUserDataPO.message;
        boolean needSalt = loginUserDataPO.changed;
        long salt = -1;
        // With salting the person ID is the salt; otherwise -1 is passed to hashPassword.
        if (needSalt) {
          salt = loginUserDataPO.getPersonId();
        }
        String originalStrPassword = Enigma.decryptString(new String(password));
        if (originalStrPassword == null) {
          loginErrorMessage.append("error decrypting password");
          return -1;
        }
        String hashedStrPassword = Util.hashPassword(originalStrPassword, passwordStandard, salt);
        if (hashedStrPassword == null) {
          loginErrorMessage.append("error getting Hashed password");
          return -1;
        }
        log.debug("Hashed password computed.");
        // The result stays 701 unless the stored hash is non-empty and equal. When the configured
        // algorithm is not MD5, an unsalted MD5 hash is tried as a second match.
        authResponseCode = 701; // initially failed
        // An empty stored password never matches.
        if ((userPassword != null) && (userPassword.length() > 0) && hashedStrPassword.equals(userPassword)) {
          authResponseCode = 200;
        }

        if (authResponseCode != 200 && !passwordStandard.equalsIgnoreCase("MD5")) {
          // Fall back to a password stored with the old MD5 hash.
          String tempHash = Util.hashPassword(originalStrPassword, "MD5", -1);
          if ((userPassword != null) && (userPassword.length() > 0) && tempHash.equals(userPassword)) {
            log.debug("PSNext internal authentication succeeded with old MD5 Hash for loginID: ." + loginId);
            authResponseCode = 200;
          }
        }
        Arrays.fill(password, ' ');

        log.debug("Authentication response code: " + authResponseCode);
        log.debug("Authentication response msg: " + loginErrorMessage);
        return authResponseCode;
      } else if (url.startsWith("https")) {
        log.debug("HTTPS needs client authentication");
        return 700;
      }

      // The target URL gets a slash if it lacks one, then the method name, so a base ending in
      // /app becomes /app/Authenticate.auth.
      StringBuffer buffer = new StringBuffer(url);
      if (buffer.charAt(buffer.length() - 1) != '/') {
        buffer.append('/');
      }
      //-- Tell App Server to authenticate - send the correct URL.
      buffer.append(txtMethod);

      URL hitURL = new URL(buffer.toString());

      // An unsupported charset is logged and dropped, so the writer below uses the platform
      // default encoding.
      if (charSet == null || charSet.isEmpty() || !Util.isCharsetSupported(charSet)) {
        if (charSet != null && !charSet.isEmpty()) {
          log.error("AppServerAuthCharSet encoding value set for this domain is not supported by Java. Please inform your Administrator. (charset: " +
                  charSet + ")");
          charSet = null;
        }
      }

      // Capacity is twice the raw credential length; for example, ID ann and a 10-char array give
      // 28 bytes, enough for the base64 form. The credentials are written through a base64 encoder
      // into this buffer, whose text becomes the Basic Authorization value.
      baos = new ByteArrayOutputStream(2 * (loginId.length() + 1 + password.length));
      OutputStream decoder = MimeUtility.encode(baos, "base64");
      OutputStreamWriter encodedWriter;

      if (charSet == null || charSet.isEmpty()) {
        encodedWriter = new OutputStreamWriter(decoder);
      } else {
        encodedWriter = new OutputStreamWriter(decoder, charSet);
      }
      // Basic authentication credentials: "loginId:password"
      encodedWriter.write(loginId + ":");
      // The password array holds encrypted text; it is decrypted, and both the array and the clear
      // copy are blanked as soon as the clear text is written to the encoder.
      String origPswd = Enigma.decryptString(new String(password));
      if (origPswd == null) {
        loginErrorMessage.append("error decrypting password");
        return -1;
      }
      clearTextPassword = origPswd.toCharArray();
      Arrays.fill(password, ' ');
      encodedWriter.write(clearTextPassword, 0, clearTextPassword.length);
      Arrays.fill(clearTextPassword, ' '); // just keep one copy
      encodedWriter.flush();

      // With a limit of 1 the loop sends exactly one GET; the response code is returned and the
      // response message appended to loginErrorMessage for the caller.
      int maxAuthenticationRetries = 1;
      for (int i = 0; i < maxAuthenticationRetries && authResponseCode != 200; i++) {

        // need to cast to HttpURLConnection since we want to set the request method
        HttpURLConnection conn = (HttpURLConnection) hitURL.openConnection();
        String type = conn.getClass().getName();
        log.debug("Authentication connection type: " + type);
        conn.setAllowUserInteraction(false);
        conn.setRequestMethod("GET");

        conn.setRequestProperty("Authorization", "Basic " + baos.toString());

        conn.connect();
        authResponseCode = conn.getResponseCode();
        loginErrorMessage.append(conn.getResponseMessage());
        log.debug("Authentication response code: " + authResponseCode);
        log.debug("Authentication response msg: " + loginErrorMessage);
      }

          // catch these - serious environment problems.
    } catch (Exception th) {
      // Any exception, including I/O failures reaching the app server, is wrapped with the login
      // ID.
      throw ExtException.wrap(th, "Error occurred authenticating user: " + loginId);
    } finally {
      // Runs on every exit, including the early -1 and 700 returns: both password arrays are
      // blanked, and the buffer is reset and filled with zeros of its former length.
      Arrays.fill(clearTextPassword, ' ');
      Arrays.fill(password, ' ');
      if (baos != null) {
        int len = baos.size();
        baos.reset();
        byte[] barray = new byte[len];
        for (int i = 0; i < len; i++) {
          barray[i] = 0;
        }
        //-- Overwrite the encoded credentials.
        try {
          baos.write(barray);
          baos.flush();
        } catch (Exception e) {
          // ignore
        }
        barray = null;
      }
      baos = null;
    }

    return authResponseCode;
  }

  /** Load this object from the database.
   * @param db the database
   * @param loginID the user's login ID to be matched of search criteria
   * @param passWD the current password
   * @return the corresponding user object
   * @throws ExtException
   *
   */
  private LoggingInUser loadUserData(Database db, String loginID,
                                     String passWD)
          throws ExtException {
    LoggingInUser thisUser = null;

    //-- Find matching user data record.
    ResultSet rs = null;
    long generationNum = 0;
    try {
      // One user is matched by joining the user table's person ID to the person table's internal
      // ID and comparing the quoted login ID; only the first row is used, and a second one is
      // logged.
      thisUser = new LoggingInUser();
      DBMetaData metaData = db.getMetaData();
      String fromStr = "WHERE " +
              UserTable.personIdColumn.getFullName(metaData) + " = " +
                      PersonTable.internalId.getFullName(metaData) + " AND ";
      fromStr = fromStr +
              UserTable.loginIdColumn.getFullName(metaData) + " = " +
              PersistentObject.jdbcQuote(loginID);
      rs = thisUser.select(db, fromStr,
                           null);
      if (rs.next()) {
        thisUser.loadFromResultSet(rs, db.getMetaData(), null);
        log.debug("User name from database: " + thisUser.getUserName()); // NON-NLS
      } else {
        thisUser = null;
        log.debug("No User record found for criteria: " + fromStr); // NON-NLS
      }
      if (thisUser != null) {
        if (rs.next())  // should never have more than one matching record
          log.error("Multiple User records found for criteria: " + fromStr); // NON-NLS
        // A record not marked logged in and with no internal lock is loaded in full. If this
        // session holds its locks, it is marked logged in with this client's host, port and
        // session ID under a new generation number, its person is unlocked and hadPriorLogin is
        // set.
        if (!thisUser.getLoggedIn() && thisUser.getInternalLock() == 0L) {
          // -- if there are some stray Lockers' templates, release those
          //
          User tempUser = UserProcessor.loadUser(db, (thisUser.getInternalId()), sessionData);
          if (tempUser.isLockedByCurrentUser(sessionData)) {
            // Allocate a new generation number to uniquely identify this change in context.
            //
            generationNum = GenerationNumberProcessor.allocateGenerationNumber(
              dbHeader, sessionData,
              1000L);  // NON-NLS

            tempUser.setDBstate(3);
            tempUser.setLoggedIn(true);
            tempUser.setHost(clientHost);
            tempUser.setPort(port);
            tempUser.setPrimaryID(sessionData.getSessionID());
            tempUser.setInternalLock(0L);
            tempUser.getBaseUser().setGenerationNumber(generationNum);
            tempUser.getBaseUser().update(db,
                    sessionData, null,
                    false);
            tempUser.getBaseUser().setDBstate(1);
            tempUser.getPerson().unlock(db, sessionData);
            thisUser.setBaseUser(tempUser.getBaseUser());
            thisUser.setPerson(tempUser.getPerson());
            hadPriorLogin = true;
          }
        }
      }
    } catch (Throwable ex) {
      throw ExtException.wrap(ex, "StartupDataProcessor.loadUserData()");
    } finally {
      //-- Close the database result set.
      PersistentObject.close(rs);
      // The generation number is released in the finally block whether or not an update happened.
      GenerationNumberProcessor.releaseInUseGenerationNumber(generationNum);
    }
    // Outside local mode, a user with a non-zero role ID gets that role applied from the sandbox,
    // which is loaded once and kept in the field.
    if (thisUser != null && thisUser.getPerson().getUserRoleId() != 0 && !Util.isLocalMode()) {
      try {
        if (sandbox == null) {
          sandbox = DomainConfig.getServerSandboxCopy(db, dbHeader, sessionData);
        }
        thisUser.getPerson().applyUserRole(sandbox.getUserRoles());
      } catch (Throwable e) {
        throw ExtException.wrap(e, "StartupDataProcessor.loadUserData() while trying to get user role.");
      }
    }
    return thisUser;
  }

  /** Reset User parameters after a forced logoff.
   * @param db the database
   */
  private boolean resetUserData(Database db, LoggingInUser thisUser)
          throws ExtException {
    long generationNum = 0;

    try {
      // Only reset when a prior login was taken over and the user record is logged in and unlocked.
      //
      if (!hadPriorLogin || !thisUser.getLoggedIn() || thisUser.getInternalLock() != 0L) {
        return false;
      }
      // -- if there are some stray Lockers' templates, release those
      //
      User tempUser = UserProcessor.loadUser(db, (thisUser.getInternalId()), sessionData);
      // Only a record whose locks belong to this session is reset; any other returns false
      // untouched.
      if (!tempUser.isLockedByCurrentUser(sessionData)) {
        return false;
      }
      // Allocate a new generation number to uniquely identify this change.
      //
      generationNum = GenerationNumberProcessor.allocateGenerationNumber(
            dbHeader, sessionData,
            1000L);

      // Reset Database State.
      tempUser.setDBstate(3);
      // Reverses the takeover in loadUserData: logged in off, empty host, port 0, primary ID 0 and
      // no internal lock, all saved under a fresh generation number before the person is unlocked.
      tempUser.setGenerationNumber(generationNum);
      tempUser.setLoggedIn(false);
      tempUser.setHost("");
      tempUser.setPort(0);
      tempUser.setPrimaryID(0L);
      tempUser.setInternalLock(0L);
      tempUser.getBaseUser().setGenerationNumber(generationNum);
      tempUser.getBaseUser().update(db,
              sessionData, null,
              false);
      tempUser.getBaseUser().setDBstate(1);
      tempUser.getPerson().unlock(db, sessionData);

      hadPriorLogin = true;
    } catch (Throwable ex) {
      throw ExtException.wrap(ex, "StartupDataProcessor.resetUserData()");
    } finally {
      GenerationNumberProcessor.releaseInUseGenerationNumber(generationNum);
    }
    // True only when a reset was written.
    return true;
  }

  /**
   * User is extended to include the options read from the DBMS and also the
   * login time.
   */
  public static class LoggingInUser
          extends User {
    private static final long serialVersionUID = 1L;

    /**
     * Read from the person table's pubResDate column by processColumns.
     */
    public Date loginTime;

    /**
     * Raw options BLOB, set to null by loadUserOptions once it has been turned into UserOptions.
     */
    public byte[] optionsBytes;
    public ColDef optionsColumnDef = new ColDef(UserTable.optionsColumn.getUnquotedName(),
          Types.BLOB, UserTable.getTableName24(), 0);

    /**
     * Get the loginTime.
     * @return Date
     */
    public Date getLoginTime() {
      return loginTime;
    }

    @Override
    public void processColumns(ProcessColControl pcc)
            throws DBInterfaceException {
      // Adds the options BLOB and the login time to the columns User already processes.
      super.processColumns(pcc);
      optionsBytes = (byte[])processColumn(pcc, optionsColumnDef, optionsBytes, false);
      loginTime = (Date)processColumn(pcc, PersonTable.pubResDate, loginTime, false);
    }
    @Override
    public void readExternal(ObjectInput inp)
            throws IOException, ClassNotFoundException {
      // The leading int, written as 0 by writeExternal, is read and not used; the rest must mirror
      // writeExternal: User data, options bytes, role object, login time.
      int version = inp.readInt();
      super.readExternal(inp);
      optionsBytes = (byte[])inp.readObject();
      // The user role object travels with the user and is applied to its person on arrival.
      getPerson().applyUserRole((UserRoleObject)inp.readObject());
      loginTime = (Date)inp.readObject();

    }
    @Override
    public void writeExternal(ObjectOutput outp)
            throws IOException {
      outp.writeInt(0);
      super.writeExternal(outp);
      outp.writeObject(optionsBytes);
      outp.writeObject(getPerson().getUserRoleObject());
      outp.writeObject(loginTime);
    }

    public void loadUserOptions()
            throws PSException {
      try {
        // Options are deserialized from the BLOB. On any failure the error is reported and the
        // options set to null, then API clients get a PSException while others see a dialog; the
        // bytes are dropped in every case.
        setUserOptions((UserOptions)fromByteArray(optionsBytes, UserTable.optionsColumn));
      } catch (Throwable th) {
        ErrorProcessing.report(th);
        setUserOptions(null);
        String txt = StartupDataProcessor.messages.getString("options_problem");
        if (Util.isApiClient())
          throw new PSException(txt, th);
        else
          MessageDialog.showMessage(txt, JOptionPane.ERROR_MESSAGE);
      } finally {
        optionsBytes = null;  // no need to keep around after loading.
      }
    }

  }


/**
 * Represents a problem with startup data, such as a bad login or a version mismatch.
 * The message is to be displayed to the user.
 */
  public static class StartupException extends ExtException {
    private static final long serialVersionUID = 1L;

    public StartupException(String message) {
      super(message);
    }
  }
}
