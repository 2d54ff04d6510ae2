/*
 * Carries the configuration utility's conversations with the server in both directions. The
 * client-side methods open a ServletConnection with a command name, write request objects in a
 * fixed order and then read the reply in a fixed order. The static do...Req methods on the server
 * read those objects in that same order and write their replies, most of them after a leading
 * basicSuccess string. Instance methods keep what a reply carried (versions, time zones, status
 * codes, a file's bytes) in fields that the getters return later, so a getter is meaningful only
 * after the call that fills it. Backup, restore and schema update return the open connection for
 * the caller to read, since backup and restore stream progress strings, a table count and
 * per-table markers before a closing DONE and a final message. Data source lookups that ask for
 * caching share one static map, guarded by synchronizing on it.
 */
package com.selsaza.psnext.domainconfig;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.FileSearchTable;
import com.selsaza.psnext.collaboration.ForumAttachmentTable;
import com.selsaza.psnext.collaboration.ForumFileTable;
import com.selsaza.psnext.collaboration.ForumFileVersionTable;
import com.selsaza.psnext.collaboration.ForumPostTable;
import com.selsaza.psnext.collaboration.ForumSearchTable;
import com.selsaza.psnext.collaboration.ForumThreadTable;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.DBSchema;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.dbinterface.ViewDefinition;
import com.selsaza.psnext.dbinterface.ViewTableDef;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.ViewField;
import com.selsaza.psnext.framework.DbVersion;
import com.selsaza.psnext.framework.DbVersionTable;
import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.LoginEnabled;
import com.selsaza.psnext.framework.LoginUserDataPO;
import com.selsaza.psnext.framework.NextAvailID;
import com.selsaza.psnext.framework.PSNextVersions;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.StartupDataProcessor;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.framework.UserDataPO;
import com.selsaza.psnext.framework.UserTable;
import com.selsaza.psnext.framework.Version;
import com.selsaza.psnext.framework.customize.CustomCommandPanel;
import com.selsaza.psnext.poolmanutil.JDBCPool;
import com.selsaza.psnext.poolmanutil.SQLManager;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.setup.SecurityObject;
import com.selsaza.psnext.util.Enigma;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtObjectInputStream;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HttpIOException;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.PlainTimeZone;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletException;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.client.ClientSession;

import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.sql.DataSource;

/**
 * Client callers create an instance and read results through its getters. Each field describes
 * only the last reply of its kind, so an instance shared between concurrent callers would mix
 * their results. The static handlers keep no per-request state apart from the data source cache
 * and the lazily loaded bundle.
 */
public class ConfigureServerProcessor {

	/** The resource bundle for internationalization.  */
	private static ResourceBundle resourceBundle = null;

	private static Log log = Log.getLoggerFor(ConfigureServerProcessor.class);

	/**
	 * Maps a data source name, exactly as it was passed to lookupDataSource, to the DataSource
	 * found for it. Entries are added only after a successful lookup that asked for caching, and
	 * nothing removes them. Every access synchronizes on the map itself because HashMap is not
	 * safe for concurrent use.
	 */
	private static final HashMap dataSourceCache = new HashMap();

	private SessionData sessionData = null;

  /** Server properties received with the startup data.*/
  private Properties properties;
  /**
   * The three versions are set only by getStartupData and stay null until one of its calls reads a
   * full reply.
   */
  private Version serverVersion = null;
  private Version compatVersion = null;
  private Version requiredVersion = null;
  /**
   * Both names default to empty strings rather than null, so callers can use them before
   * getStartupData has run; a reply may still replace them with null.
   */
  private String instanceName = "";
  private String domainConfigFilename = "";
  /**
   * startupNote and statusMessage are overwritten together by getStartupData from two consecutive
   * string objects in its reply.
   */
  private String startupNote = null;
  private String statusMessage = "";
  private String secondaryAuthMessage = "";
  private String secondaryAuthInfo = "";
  /**
   * True only when the last successful getStartupData read a non-null, non-empty status message;
   * each successful read first resets it to false.
   */
  private boolean statusPresent = false;
  private boolean domainReset = false;
  /**
   * Result of the last getStartupData call: 0 after a completed read unless the reply's own status
   * says otherwise, 2 unknown host, 3 HTTP I/O failure, 4 other I/O failure, 5
   * NoSuchMethodException from the server, and 1 for anything that was rethrown.
   */
  private int connectStatus = 0;
  /**
   * responseStatus and serverStatus stay at -1 until authenticateUser or authenticateSecondary
   * reads a reply. They then hold the login status and the configuration status, and each later
   * authentication call overwrites both.
   */
  private int responseStatus = -1;
  private int serverStatus = -1;
  /**
   * Replaced by readServerFile only when the server sent a non-null byte array, so a failed read
   * leaves the stream from an earlier read in place. The stream holds the whole file in memory.
   */
  private InputStream serverFileStream = null;
  /**
   * Set from a testDBConnection reply or through the setters. dropTables and preventDBUpdates set
   * clientTimeZone back to null after they get a reply.
   */
  private TimeZone serverTimeZone = null;
  private TimeZone clientTimeZone = null;
  /**
   * Filled by testDBConnection from the string it reads right after the two time zones; it is null
   * before that call and may be null afterwards.
   */
  private String serverDomainUrl = null;

	/** Get the resource bundle.
	 * @return the resource bundle.
	 */
	static public ResourceBundle getResourceBundle() {
		// The bundle is loaded on the first call and the same instance is returned from then on.
		if (resourceBundle == null) {
			resourceBundle = ExtResourceBundle.forBaseName(
				"domainconfig.ConfigureServerProcessor");
		}
		return resourceBundle;
	}

  public Properties getProperties() {return properties;}

  public Version getServerVersion() {return serverVersion;}

  public Version getRequiredVersion() {return requiredVersion;}

  public Version getCompatVersion() {return compatVersion;}

  public String getInstanceName() { return instanceName;}

  public String getDomainConfigFilename() { return domainConfigFilename; }

  public TimeZone getServerTimeZone() {
    return serverTimeZone;
  }

  public void setServerTimeZone(TimeZone serverTimeZone) {
    this.serverTimeZone = serverTimeZone;
  }

  public TimeZone getClientTimeZone() {
    return clientTimeZone;
  }

  public void setClientTimeZone(TimeZone clientTimeZone) {
    this.clientTimeZone = clientTimeZone;
  }

  public String getServerDomainUrl() {
    return serverDomainUrl;
  }

  public String getStartupNote() {
    return startupNote;
  }

  public String getStatusMessage() {
    return statusMessage;
  }

	public boolean hasStatusMessage() {
    return statusPresent;
  }

	public boolean isDomainReset() {
    return domainReset;
  }

  public int getConnectStatus() {
    return connectStatus;
  }

  public int getServerStatus() {
    return serverStatus;
  }

  public int getResponseStatus() {
    return responseStatus;
  }

  public String getSecondaryAuthMessage() {
    return secondaryAuthMessage;
  }

  public String getSecondaryAuthInfo() {
    return secondaryAuthInfo;
  }

  public InputStream getServerFileStream() { return serverFileStream; }

  /**
   * Asks the server at the given servlet URL for the data the utility needs before any login and
   * stores each value of the reply in the fields above. It returns connectStatus: the integer from
   * the reply when the read completes, or 2, 3, 4 or 5 for the caught connection problems. Any
   * other failure sets 1 and is rethrown wrapped in an ExtException.
   */
  public int getStartupData(String url) throws ExtException {
  	connectStatus = 0;
  	try {
      // A fresh session object is built for every call and carries only the servlet URL, so
      // nothing from an earlier connection is reused.
      SessionData sessDat = new SessionData(0L, 2);
      sessDat.setServletURL(url);
      ServletConnection conn = new ServletConnection(sessDat, "getDomainStartupData");
      // The request body is a single string; the startup handler below reads one object and
      // ignores its value.
      conn.getRequestStream().writeObject("StartupCall");
      conn.closeRequest();

      conn.getResponseReader();
      // An object stream has no field names, so these reads must keep exactly the order in which
      // the server wrote the values. Moving or dropping one read shifts every later value into the
      // wrong field, or fails with ClassCastException and lands in the Throwable clause with
      // status 1.
      connectStatus = conn.getResponseStream().readInt();
      SessionData serverSessionData = (SessionData)conn.getResponseStream().readObject();
      properties = (Properties)conn.getResponseStream().readObject();
      serverVersion = (Version)conn.getResponseStream().readObject();
      compatVersion = (Version)conn.getResponseStream().readObject();
      domainConfigFilename = (String)conn.getResponseStream().readObject();
      instanceName = (String)conn.getResponseStream().readObject();
      requiredVersion = (Version)conn.getResponseStream().readObject();
      startupNote = (String)conn.getResponseStream().readObject();
      statusMessage = (String)conn.getResponseStream().readObject();
      domainReset = conn.getResponseStream().readBoolean();
      statusPresent = false;
      // An empty string counts the same as null here, so a server that sends "" leaves
      // hasStatusMessage false.
      if (statusMessage != null && statusMessage.length() > 0) {
      	statusPresent = true;
      }
      conn.closeResponse();
    }
    catch (HttpIOException httpException) {
    	connectStatus = 3;
    }
    catch (UnknownHostException exception){
    	connectStatus = 2;
    }
    catch (IOException exception) {
    	connectStatus = 4;
    }
    catch (ServletException servException) {
    	// A server that answers with NoSuchMethodException gets status 5 instead of an exception,
    	// so the caller can handle a server that rejected the command as an ordinary status. Any
    	// other servlet error is rethrown.
    	if (servException.getServletError().getExceptionName().equals("java.lang.NoSuchMethodException")) {
        connectStatus = 5;
      }
      else {
      	connectStatus = 1;
        throw ExtException.wrap(servException,"Failed while requesting startup data (ConfigureServerProcessor.getStartupData()).");
      }
    }
    catch (Throwable t) {
    	connectStatus = 1;
    	throw ExtException.wrap(t,"Failed while requesting startup data (ConfigureServerProcessor.getStartupData()).");
    }
    return connectStatus;
  }

  /**
   * Authenticates a user for the Config Utility through the servlet.
   *
   * @param frame - JFrame for messages from the client.
   * @return the resulting error code.
   * @throws ExtException
   */
  public int authenticateUser(Frame frame, String url, DomainObject domainObject, int userAction, String loginId, char[] password) throws ExtException {
    int status = -1;
    int responseStatus = -1;
  	int errorCode = 1;
    String personId = "";
    String browserId = "";

  	try {
      SessionData sessDat = new SessionData(0L, 2);
      String protocol = domainObject.getProtocol();
      // The URL is built by plain concatenation: whatever getProtocol returns goes directly in
      // front of the ServletURL value, and "/PSServlet" is appended last. The other
      // DomainObject-based requests in this class build their URL the same way.
      sessDat.setServletURL(protocol + (String)domainObject.get("ServletURL") + "/PSServlet");
      ServletConnection conn = new ServletConnection(sessDat, "authenticateLogin", userAction);
      conn.getRequestStream().writeObject(domainObject);
      conn.getRequestStream().writeObject(loginId);
      // The password travels as a char array object. The server handler copies it before running
      // its checks, so the config check and the user check each get their own array.
      conn.getRequestStream().writeObject(password);
      conn.closeRequest();

      conn.getResponseReader();
      // The reply order is domain key, session data, request header, config status, login status,
      // error code, user, security object and message text. It matches the write order in
      // doAuthenticateUserReq and must stay in step with it.
      String domain = (String)conn.getResponseStream().readObject();
      SessionData sessionData = (SessionData)conn.getResponseStream().readObject();
      DBReqHeader requestHeader = (DBReqHeader)conn.getResponseStream().readObject();
      int configStatus = conn.getResponseStream().readInt();
      int loginStatus = conn.getResponseStream().readInt();
      errorCode = conn.getResponseStream().readInt();
      User user = (User)conn.getResponseStream().readObject();
      SecurityObject securityObject = (SecurityObject)conn.getResponseStream().readObject();
      String stackTrace = (String)conn.getResponseStream().readObject();
      // Both statuses are stored on the instance whatever errorCode this method settles on, so
      // getServerStatus and getResponseStatus can report the raw server results afterwards.
      this.serverStatus = configStatus;
      this.responseStatus = loginStatus;
      // When the login status is one of 200, 700 or 701, the code is derived here and the server's
      // errorCode is ignored. Login 200 with config 200 gives 0, login 200 with any other config
      // status gives 21, 700 gives 20 and 701 gives 23. For any other login status the server's
      // errorCode is kept.
      if (loginStatus == 200) {
        if (configStatus == 200) {
          errorCode = 0;
        }
        else {
          errorCode = 21;
        }
      }
      else if (loginStatus == 700) {
        errorCode = 20;
      }
      else if (loginStatus == 701) {
        errorCode = 23;
      }
      else if (errorCode != 1) {
        if (errorCode == 22) {
          MessageDialog.showMessage(frame, getResourceBundle().getString("inactive_domain") +
            domain + ")\n\n" + getResourceBundle().getString("ConfigUtil_is_exiting"), 0);
        }
        else if (errorCode == 23) {
          MessageDialog.showMessage(frame, getResourceBundle(),
          		"Bad_internal_password_", 0, "dlgBadInternalPassword");
        }
        else if (errorCode == 25) {
          if (domainObject.isNewDomain()) {
            MessageDialog.showMessage(frame, getResourceBundle(), "could_not_find_new_domain",
            		new Object[] { domain }, 0);
          }
          else {
            MessageDialog.showMessage(frame, getResourceBundle(), "could_not_find_domain",
            		new Object[] { domain }, 0);
          }
        }
        else if (errorCode == 26) {
          MessageDialog.showMessage(frame, getResourceBundle().getString("inactive_domain") +
              domain + ")\n\n" + getResourceBundle().getString("ConfigUtil_is_exiting"), 0);
        }
        else if (errorCode == 27) {
          String warningMessage = getResourceBundle().getString("database_failure") + domain + ")\n\n";
          ErrorProcessing.reportMessage(warningMessage + "\n" + stackTrace);
        }
        else if (errorCode == 24) {
          log.info("loginID is not a valid Selsaza user: " + loginId);
        }
      }
      conn.closeResponse();

      // The password age check runs only after a fully successful login (code 0) on a domain with
      // user password authentication. A failed check turns the result into 23, the same code used
      // for a bad internal password.
      if (domainObject.enableUserPasswordAuthentication()) {
        if (errorCode == 0) {
          UserTable userTable = new UserTable();

          // Check for valid password
          if (!SecurityObject.checkPasswordAge(sessionData, requestHeader, securityObject, user)) {
            errorCode = 23;
          }
        }
      }

    }
    catch (HttpIOException httpException) {
    	// Unlike getStartupData, these connection failures show a dialog on the given frame before
    	// the method returns its code.
    	errorCode = 3;
      MessageDialog.showMessage(frame, getResourceBundle(), "Authenticate_Data_HTTPIO_Error", 0);
    }
    catch (UnknownHostException exception){
    	// Kept ahead of the IOException clause for the same reason as in getStartupData:
    	// UnknownHostException is an IOException.
    	errorCode = 2;
      MessageDialog.showMessage(frame, getResourceBundle(), "Authenticate_Data_Bad_Host", 0);
    }
    catch (IOException exception) {
    	errorCode = 4;
      MessageDialog.showMessage(frame, getResourceBundle(), "Authenticate_Data_IOERROR", 0);
    }
    catch (ServletException servException) {
    	if (servException.getServletError().getExceptionName().equals("java.lang.NoSuchMethodException")) {
        errorCode = 5;
        MessageDialog.showMessage(frame, getResourceBundle(), "Authenticate_Data_NoSuchMethod", 0);
      }
      else {
      	status = 1;
        throw ExtException.wrap(servException,"Failed while attempting to authenticate user (ConfigureServerProcessor.authenticateUser()).");
      }
    }
    catch (Throwable t) {
    	status = 1;
    	throw ExtException.wrap(t,"Failed while requesting startup data (ConfigureServerProcessor.getStartupData()).");
    }

    // Returns 0 for success, 2 to 5 for connection problems, 20, 21 or 23 when derived from the
    // statuses above, or the server's own errorCode otherwise. A request that failed before the
    // reply was read keeps the initial 1 only if it was not one of the caught cases, and those
    // cases throw instead.
    return errorCode;
  }

  /**
   * Authenticates a user for the Config Utility on a secondary application server.
   *
   * @param frame - JFrame for messages from the client.
   * @return the resulting error code.
   * @throws ExtException
   */
  public int authenticateSecondary(Frame frame, String url, DomainObject domainObject, int userAction, String loginId, char[] password) throws ExtException {
    int configStatus = -1;
    int loginStatus = -1;
  	int errorCode = 1;
    String personId = "";
    String browserId = "";

  	try {
      SessionData sessDat = new SessionData(0L, 2);
      String protocol = domainObject.getProtocol();
      sessDat.setServletURL(protocol + (String)domainObject.get("ServletURL") + "/PSServlet");
      // Uses the secondaryAppServerLogin command and, unlike authenticateUser, sends no
      // userAction. The same three request objects go in the same order.
      ServletConnection conn = new ServletConnection(sessDat, "secondaryAppServerLogin");
      conn.getRequestStream().writeObject(domainObject);
      conn.getRequestStream().writeObject(loginId);
      conn.getRequestStream().writeObject(password);
      conn.closeRequest();

      conn.getResponseReader();
      // The reply is three integers followed by two strings: the user-check message is kept as
      // secondaryAuthInfo and the admin-check message as secondaryAuthMessage.
      configStatus = conn.getResponseStream().readInt();
      loginStatus = conn.getResponseStream().readInt();
      errorCode = conn.getResponseStream().readInt();
      secondaryAuthInfo = (String)conn.getResponseStream().readObject();
      secondaryAuthMessage = (String)conn.getResponseStream().readObject();
      this.serverStatus = configStatus;
      this.responseStatus = loginStatus;
      // Only a login status of 200 is remapped here: 0 when the config status is also 200, 21
      // otherwise. In every other case the server's errorCode is returned unchanged, and no dialog
      // is shown for it.
      if (loginStatus == 200) {
        if (configStatus == 200) {
          errorCode = 0;
        }
        else {
          errorCode = 21;
        }
      }
      conn.closeResponse();
    }
    catch (HttpIOException httpException) {
    	errorCode = 3;
      MessageDialog.showMessage(frame, getResourceBundle(), "Authenticate_Data_HTTPIO_Error", 0);
    }
    catch (UnknownHostException exception){
    	errorCode = 2;
      MessageDialog.showMessage(frame, getResourceBundle(), "Authenticate_Data_Bad_Host", 0);
    }
    catch (IOException exception) {
    	errorCode = 4;
      MessageDialog.showMessage(frame, getResourceBundle(), "Authenticate_Data_IOERROR", 0);
    }
    catch (ServletException servException) {
    	if (servException.getServletError().getExceptionName().equals("java.lang.NoSuchMethodException")) {
        errorCode = 5;
        MessageDialog.showMessage(frame, getResourceBundle(), "Authenticate_Data_NoSuchMethod", 0);
      }
      else {
      	configStatus = 1;
        throw ExtException.wrap(servException,"Failed while attempting to authenticate user (ConfigureServerProcessor.authenticateUser()).");
      }
    }
    catch (Throwable t) {
    	configStatus = 1;
    	throw ExtException.wrap(t,"Failed while requesting startup data (ConfigureServerProcessor.getStartupData()).");
    }

    return errorCode;
  }

  /**
   * Asks the server to test the domain's database connection and appends either the server's
   * report or a locally built failure description to msgBuffer. Returns the status from the reply,
   * or 0 when the request ended in one of the three exception types turned into text. On those
   * failures the time-zone fields and serverDomainUrl keep their earlier values.
   */
  public int testDBConnection(DomainObject domainObject, StringBuffer msgBuffer, boolean getSched) throws ExtException {
    int status = 0;  // pass
  	String url = "";
  	try {
      SessionData sessDat = new SessionData(0L, 2);
      String protocol = domainObject.getProtocol();
      url = protocol + (String)domainObject.get("ServletURL") + "/PSServlet";
      sessDat.setServletURL(url);
      ServletConnection conn = new ServletConnection(sessDat, "testDBConnection");
      conn.getRequestStream().writeObject(domainObject);
      // The flag tells the server to append two booleans to its reply and to refresh the
      // scheduled-job flags, so it must match the two extra reads below.
      conn.getRequestStream().writeBoolean(getSched);
      conn.closeRequest();

      conn.getResponseReader();
      status = conn.getResponseStream().readInt();
      // A completed reply overwrites both time zones and serverDomainUrl, with null where the
      // server sent null.
      serverTimeZone = (TimeZone)conn.getResponseStream().readObject();
      clientTimeZone = (TimeZone)conn.getResponseStream().readObject();
      serverDomainUrl = (String)conn.getResponseStream().readObject();
      msgBuffer.append((String)conn.getResponseStream().readObject());
      // The two booleans are read only when getSched was sent as true. Reading them without it
      // would block on, or misread, data the server never wrote.
      if (getSched) {
        boolean schedJobsOn = conn.getResponseStream().readBoolean();
        boolean runningJobs = conn.getResponseStream().readBoolean();
        // The warning text is built from the scheduled-jobs flag and the running-jobs flag, and a
        // dialog appears only when that text is non-empty.
        String message = CustomCommandPanel.buildWarningMessage(new boolean[] {schedJobsOn, runningJobs});
        if (message != null && message.length() > 0) {
          MessageDialog.showMessage(message);
        }
      }
      conn.closeResponse();
    }
    catch (HttpIOException httpException) {
    	// These failures are written into msgBuffer instead of being thrown, and status stays 0,
    	// so the caller gets a failed test together with its explanation. The report names the
    	// domain, the servlet URL, the full connection URL and the exception details.
    	msgBuffer.append(getResourceBundle().getString("Test_connection_was_NOT_") +
      		                getResourceBundle().getString("Http_IO_error_from_given_domain") +
                          getResourceBundle().getString("Domain_") + (String)domainObject.get("Domain") + "\n" +
                          getResourceBundle().getString("Servlet_URL_") + (String)domainObject.get("ServletURL") + "\n" +
                          getResourceBundle().getString("_nConnection_URL_") + url + getResourceBundle().getString("_nException_details_") +
                          httpException.buildReport());
    }
    catch (UnknownHostException exception){
      msgBuffer.append(getResourceBundle().getString("Test_connection_was_NOT_") +
                          getResourceBundle().getString("Host_name_apprears_to_be_unknown_n_n") +
                          (String)domainObject.get("Domain") + "\n");
    }
    catch (FileNotFoundException exception) {
      // FileNotFoundException is an IOException, so only these three cases become text; any other
      // I/O error reaches the Throwable clause and is thrown wrapped.
      msgBuffer.append(getResourceBundle().getString("Test_connection_was_NOT_") +
                          getResourceBundle().getString("File_was_not_found_n_n") +
                          (String)domainObject.get("ServletURL") + "\n");
    }
    catch (Throwable t) {
    	throw ExtException.wrap(t,"Failed while requesting a DB test connection (ConfigureServerProcessor.testDBConnection()).");
    }

    return status;
  }

  /**
   * Sends only the domain name. The reply is a single string, which is returned as it is.
   */
  public String dropTables(DomainObject domainObject) throws ExtException {
    String response = null;
  	try {
      SessionData sessDat = new SessionData(0L, 2);
      String protocol = domainObject.getProtocol();
      sessDat.setServletURL(protocol + (String)domainObject.get("ServletURL") + "/PSServlet");
      ServletConnection conn = new ServletConnection(sessDat, "dropTables");
      conn.getRequestStream().writeObject(domainObject.getDomain());
      conn.closeRequest();

      conn.getResponseReader();
      response = (String) conn.getResponseStream().readObject();
      conn.closeResponse();
      // Cleared after every completed drop request, so getClientTimeZone returns null until
      // testDBConnection reads a new zone.
      clientTimeZone = null;
    }
    catch (Throwable t) {
    	throw ExtException.wrap(t,"Failed while requesting to drop domain tables (ConfigureServerProcessor.dropTables()).");
    }

    return response;
  }

  /**
   * Sends the domain name and the flag. The reply is one string, returned unchanged;
   * clientTimeZone is cleared here as it is in dropTables.
   */
  public String preventDBUpdates(DomainObject domainObject, boolean preventUpdates) throws ExtException {
    String response = null;
  	try {
      SessionData sessDat = new SessionData(0L, 2);
      String protocol = domainObject.getProtocol();
      sessDat.setServletURL(protocol + (String)domainObject.get("ServletURL") + "/PSServlet");
      ServletConnection conn = new ServletConnection(sessDat, "preventDBUpdates");
      conn.getRequestStream().writeObject(domainObject.getDomain());
      conn.getRequestStream().writeBoolean(preventUpdates);
      conn.closeRequest();

      conn.getResponseReader();
      response = (String) conn.getResponseStream().readObject();
      conn.closeResponse();
      clientTimeZone = null;
    }
    catch (Throwable t) {
    	throw ExtException.wrap(t,"Failed while requesting to prevent DB updates (ConfigureServerProcessor.preventDBUpdates()).");
    }

    return response;
  }

  /**
   * Static, so it changes no instance field. The reply string is null when the server side
   * succeeded, and otherwise a failure report.
   */
  public static String updateConfigParameters(DomainObject domainObject, String domainPath, boolean newDomain, String pwd) throws ExtException {
    String response = null;
  	try {
      SessionData sessDat = new SessionData(0L, 2);
      String protocol = domainObject.getProtocol();
      sessDat.setServletURL(protocol + (String)domainObject.get("ServletURL") + "/PSServlet");
      ServletConnection conn = new ServletConnection(sessDat, "updateConfigParameters");
      conn.getRequestStream().writeObject(domainObject.getDomain());
      conn.getRequestStream().writeObject(domainPath);
      // The flag travels as the string "true" or "false", not as a boolean, because the server
      // side compares the object it receives with equals("true").
      if (newDomain) conn.getRequestStream().writeObject("true");
      else conn.getRequestStream().writeObject("false");
      conn.getRequestStream().writeObject(pwd);
      conn.closeRequest();

      conn.getResponseReader();
      response = (String) conn.getResponseStream().readObject();
      conn.closeResponse();
    }
    catch (Throwable t) {
    	throw ExtException.wrap(t,"Failed while requesting a domain configuration parameters update (ConfigureServerProcessor.updateConfigParameters()).");
    }

    return response;
  }

  /**
   * The login id is written third and the boolean last. The server side reads three string objects
   * and then one boolean, so the order must not change.
   */
  public static String resetUserPassword(DomainObject domainObject, String domainPath, String loginId, boolean newDomain) throws ExtException {
    String response = null;
  	try {
      SessionData sessDat = new SessionData(0L, 2);
      String protocol = domainObject.getProtocol();
      sessDat.setServletURL(protocol + (String)domainObject.get("ServletURL") + "/PSServlet");
      ServletConnection conn = new ServletConnection(sessDat, "resetUserPswd");
      conn.getRequestStream().writeObject(domainObject.getDomain());
      conn.getRequestStream().writeObject(domainPath);
      conn.getRequestStream().writeObject(loginId);
      conn.getRequestStream().writeBoolean(newDomain);
      conn.closeRequest();

      conn.getResponseReader();
      response = (String) conn.getResponseStream().readObject();
      conn.closeResponse();

    }
    catch (Throwable t) {
    	throw ExtException.wrap(t,"Failed while resetting user password (ConfigureServerProcessor.resetUserPswd()).");
    }

    return response;
  }

  /**
   * Only writes the request; it returns the open connection for the caller to read the streamed
   * reply. The server sends basicSuccess, a status string, the table count as a string, a name
   * string and TABLEDONE for each copied table, then zip bytes when nothing failed, ERROR when
   * something did, and finally DONE and the result message.
   */
  public static ServletConnection backupDatabase(DomainObject domainObject, String password,
                                                 DomainBackupDlg.DbBackupOptions options) throws ExtException {

    ServletConnection conn = null;
  	try {
      SessionData sessDat = new SessionData(0L, 2);
      String protocol = domainObject.getProtocol();
      sessDat.setServletURL(protocol + (String)domainObject.get("ServletURL") + "/PSServlet");
      conn = new ServletConnection(sessDat, "backupDatabase", false);
      // A fresh request key from Util.createRequestKey is sent as the second object, as backup,
      // restore and schema update all do.
      String salt = Util.createRequestKey();
      conn.getRequestStream().writeObject(domainObject.getDomain());
      conn.getRequestStream().writeObject(salt);
      conn.getRequestStream().writeObject(options);
      conn.getRequestStream().writeObject(password);
      // The options object and the password are written before closeRequest; nothing is read here.
      conn.closeRequest();
    }
    catch (Throwable t) {
    	throw ExtException.wrap(t,"Failed while requesting a database backup (ConfigureServerProcessor.backupDatabase()).");
    }

    return conn;
  }

  /**
   * When important is true, the server opens remoteFile's absolute path on its own file system, so
   * the path must be one the server can reach. Otherwise the file's bytes are sent from this
   * machine after the request objects.
   */
  public static ServletConnection restoreDatabase(DomainObject domainObject, boolean important, File remoteFile) throws ExtException {

    ServletConnection conn = null;
  	try {
      SessionData sessDat = new SessionData(0L, 2);
      String protocol = domainObject.getProtocol();
      sessDat.setServletURL(protocol + (String)domainObject.get("ServletURL") + "/PSServlet");
      conn = new ServletConnection(sessDat, "restoreDatabase", false, !important);
      String salt = Util.createRequestKey();
      conn.getRequestStream().writeObject(domainObject.getDomain());
      conn.getRequestStream().writeObject(salt);
      conn.getRequestStream().writeBoolean(important);
      // upload file
      conn.getRequestStream().flush();
      // The header objects are flushed before the file content so they are in the stream ahead of
      // the raw bytes appended next.
      if (important) {
        conn.getRequestStream().writeObject(remoteFile.getAbsolutePath());
        conn.getRequestStream().flush();
      }
      else {
        FileInputStream fis = new FileInputStream(remoteFile);
        try {
          // appendContent is given the exact file length before any byte is written. The loop then
          // copies 1024-byte chunks and flushes each one; a 2500-byte file goes out as 1024, 1024
          // and 452 bytes.
          OutputStream fos = conn.appendContent(remoteFile.length());
          final byte cache[] = new byte[1024];
          int cnt;
          while ((cnt = fis.read(cache, 0, 1024)) > 0) {
            fos.write(cache, 0, cnt);
            fos.flush();
          }
        }
        finally {
          // The local file is closed even when the copy fails; the exception still reaches the
          // Throwable clause and is rethrown wrapped.
          fis.close();
        }
      }
      conn.closeRequest();
    }
    catch (Throwable t) {
    	throw ExtException.wrap(t,"Failed while requesting a database restore (ConfigureServerProcessor.restoreDatabase()).");
    }

    return conn;
  }

  /** For this domain, send a message to the server to create or update the table schema. */
  public static ServletConnection createUpdateTableSchema(DomainObject domainObject) throws ExtException {
  	ServletConnection conn = null;
  	try {
      SessionData sessDat = new SessionData(0L, 2);
      String protocol = domainObject.getProtocol();
      sessDat.setServletURL(protocol + (String)domainObject.get("ServletURL") + "/PSServlet");
      conn = new ServletConnection(sessDat, "createUpdateTableSchema", false);
      String salt = Util.createRequestKey();
      conn.getRequestStream().writeObject(domainObject.getDomain());
      conn.getRequestStream().writeObject(salt);

      // Send the built-in administrator password only when authentication is not ready yet,
      // or when internal authentication is used and no administrator password is stored in the database.
      String pwd = "";
      // pwd stays the empty string when authentication is ready and either internal authentication
      // is off or the database already stores an administrator password.
      if (domainObject.isVersionOkToAuthenticate() == false) {
        pwd = domainObject.getBuiltinAdminEncryptedPassword();
      }
      else if (domainObject.enableInternalAuthentication() &&
               domainObject.adminPasswordInDB() == false) {
        pwd = domainObject.getBuiltinAdminEncryptedPassword();
      }

      conn.getRequestStream().writeObject(pwd);
      conn.getRequestStream().writeObject(domainObject.getDBSchemaPropPath());
      conn.closeRequest();
    }
    catch (Throwable t) {
    	throw ExtException.wrap(t,"Failed while requesting a create/update tables (ConfigureServerProcessor.createUpdateTableSchema()).");
    }

    return conn;
  }

  /**
   * Returns the status the server reported; it is negative when the file failed the server's check
   * or could not be read. The bytes arrive as one array and are exposed through
   * getServerFileStream.
   */
  public int readServerFile(String url, String fileName) throws ExtException {
    int status = 0;
  	try {
      SessionData sessDat = new SessionData(0L, 2);
      sessDat.setServletURL(url);
      ServletConnection conn = new ServletConnection(sessDat, "readServerFile");
      conn.getRequestStream().writeObject(fileName);
      conn.closeRequest();

      conn.getResponseReader();
      status = conn.getResponseStream().readInt();
      byte[] payload = (byte[]) conn.getResponseStream().readObject();
      // A null payload leaves serverFileStream as it was, so a caller must check the returned
      // status before using the stream.
      if (payload != null) {
        serverFileStream = new ByteArrayInputStream(payload);
      }
      conn.closeResponse();
    }
    catch (Throwable t) {
    	throw ExtException.wrap(t,"Failed while reading file: " + fileName + " from the server. (ConfigureServerProcessor.readServerFile()).");
    }

    return status;
  }

  /**
   * Request the server write a file back to the server.
   * @return the status returned by the server.
   * @throws ExtException
   */
  public int writeServerFile(String url, String fileName, String header, byte[] content) throws ExtException {
  	int status = 0;
  	try {
      SessionData sessDat = new SessionData(0L, 2);
      sessDat.setServletURL(url);
      ServletConnection conn = new ServletConnection(sessDat, "writeServerFile");
      conn.getRequestStream().writeObject(fileName);
      conn.getRequestStream().writeObject(header);
      // The whole content goes as a single byte array object, so the file must fit in memory on
      // both ends.
      conn.getRequestStream().writeObject(content);
      conn.closeRequest();

      conn.getResponseReader();
      status = conn.getResponseStream().readInt();
      conn.closeResponse();
    }
    catch (Throwable t) {
    	throw ExtException.wrap(t,"Failed while writing file: " + fileName + " to the server. (ConfigureServerProcessor.writeServerFile)");
    }

    return status;
  }

  /**
   * On the server, check if we can find this JNDI named datasource and get a connection from it.
   * @param url - the servlet URL.
   * @param jndiName - the JNDI data source name.
   * @param user - The database user name to use.
   * @param pwd - The database user password to use.
   * @param resultMsg - Result message from the response.
   * @return error code: 1 for success found connection, or negative on error.
   * @throws ExtException
   */
  public int checkJndiDataSource(String url, String jndiName, String user, String pwd, StringBuffer resultMsg) throws ExtException {
    int status = 0;
  	try {
      SessionData sessDat = new SessionData(0L, 2);
      sessDat.setServletURL(url);
      ServletConnection conn = new ServletConnection(sessDat, "checkJNDIDataSource");
      conn.getRequestStream().writeObject(jndiName);
      conn.getRequestStream().writeObject(user);
      conn.getRequestStream().writeObject(pwd);
      conn.closeRequest();

      conn.getResponseReader();
      status = conn.getResponseStream().readInt();
      // The server's message is appended to whatever resultMsg already holds; it does not replace
      // it.
      resultMsg.append((String)conn.getResponseStream().readObject());
      conn.closeResponse();
    }
    catch (Throwable t) {
    	throw ExtException.wrap(t,"Failed while checking for JNDI name " + jndiName + " on the server. (ConfigureServerProcessor.checkJNDIName)");
    }

    return status;
  }

  /**
   * On the server, get a JNDI String based on this JNDI name.
   * @param url - Servlet URL.
   * @param jndiName - the JNDI name, not the JNDI string itself.
   * @return - the JNDI string for the name that was passed in,
   * @throws ExtException
   */
  public static String getJndiString(String url, String jndiName) throws ExtException {
    String jndiString = "";
    try {
      SessionData sessDat = new SessionData(0L, 2);
      sessDat.setServletURL(url);
      ServletConnection conn = new ServletConnection(sessDat, "getJNDIString");
      conn.getRequestStream().writeObject(jndiName);
      conn.closeRequest();

      conn.getResponseReader();
      // The status integer is read only to keep the stream in step and is then discarded. The
      // returned string may be null when nothing was found, and the caller cannot tell a missing
      // name from an empty value.
      conn.getResponseStream().readInt();
      jndiString = (String) conn.getResponseStream().readObject();
      conn.closeResponse();
    }
    catch (Throwable t) {
      throw ExtException.wrap(t,"Failed while getting JNDI value for " + jndiName + " on the server. (ConfigureServerProcessor.getJNDIString)");
    }

    return jndiString;
  }

  public boolean hasRunningJobs(DomainObject domainObject) throws ExtException {
    boolean _hasRunningJobs = false;
    String response = null;
    try {
      SessionData sessDat = new SessionData(0L, 2);
      String protocol = domainObject.getProtocol();
      sessDat.setServletURL(protocol + (String)domainObject.get("ServletURL") + "/PSServlet");
      ServletConnection conn = new ServletConnection(sessDat, "hasRunningJobs");
      conn.getRequestStream().writeObject(domainObject.getDomain());
      conn.getRequestStream().flush();
      conn.closeRequest();

      conn.getResponseReader();
      _hasRunningJobs = conn.getResponseStream().readBoolean();
      response = (String) conn.getResponseStream().readObject();
      // A non-empty second string is only logged at debug level and does not change the returned
      // flag.
      if (response != null && response.toString().length() > 0) {
        log.debug("Response from hasRunningJobs is not null:" + response);
      }
      conn.closeResponse();
    }
    catch (Throwable t) {
      throw ExtException.wrap(t,"Failed while determining if domain " + domainObject.getServletURL() + " has running jobs");
    }

    return _hasRunningJobs;
  }

  /**
   * Asks the server of the session for the scheduled jobs state of its domain (see
   * {@link #getSchedJobsState(SessionData)}).
   */
  public static int requestServerInfo(ClientSession session) throws ExtException {
    return getSchedJobsState(session.getSessionData());
  }

  public static int getSchedJobsState(SessionData sessionData) throws ExtException {
    int state = 0;
    // Unlike the other requests, this uses the caller's session, and it takes the domain path from
    // the client's global request header, so Client must already hold that header.
    DBReqHeader requestHeader = Client.getDBReqHeader();
    String response = null;
    try {
      ServletConnection conn = new ServletConnection(sessionData, "getSchedJobsState");
      // Despite the variable name, the value sent is the domain path of the connection parameters.
      String tableName = requestHeader.getConnParam().getDomainPath();
      conn.getRequestStream().writeObject(tableName);
      conn.closeRequest();

      conn.getResponseReader();
      state = conn.getResponseStream().readInt();
      response = (String) conn.getResponseStream().readObject();
      if (response != null && response.toString().length() > 0) {
        log.debug("Response from getSchedJobsState is not null:" + response);
      }
      conn.closeResponse();
    }
    catch (Throwable t) {
      throw ExtException.wrap(t,"Failed while determining if domain " + sessionData.getServletURL() + " has scheduled jobs enabled");
    }

    return state;
  }

  //-----------------------------------
  // The doXXXX methods on the server.
  //-----------------------------------

  /**
   * Basic startup data on the server, needed prior to authentication.
   * @param ois - The stream reader.
   * @param oos - The stream writer.
   * @param domainRoot - the servlet URL of the request.
   * @throws ExtException
   */
  public void doGetDomainStartupDataReq(ObjectInputStream ois,
                                        ObjectOutputStream oos,
                                        SessionData sessionData,
                                        String domainRoot,
                                        String servletURL) throws ExtException {
    // These locals have the same names as instance fields and hide them; the method only writes
    // its results to oos and changes no field.
    int connectStatus = 0;
    String serverConfigPath = ""; // Absolute path of a server configuration file.
    String instanceName = "";
    int count = 1;
    boolean preventUpdates = false;
    String loginName = "";
    String personName = "";
    DbVersion dbVersion = new DbVersion();
    Version version = null;
    Database db = null;
    try {
      // The client's single request object is read and discarded, and the input stream is closed
      // before any database work starts.
      ois.readObject();

      log.debug("Performing startup for Config utility, url: " + domainRoot);

      ois.close();

      serverConfigPath = PSServlet.getConfigPath();
      instanceName = PSServlet.getInstanceName();

      // The domain is found from the request URL. A null config means no domain matches; the reply
      // then carries empty names, a null version and connectStatus 0.
      DomainConfig config = PSServlet.getConfigData(new URL(domainRoot));

      // An inactive domain gets status 11, but its database is still read below and a database
      // error can then replace the status with 12.
      if (config != null && !config.isActive()) {       // Check if domain has been purposely disabled
        connectStatus = 11;
      }

      log.debug("Servlet config parameter: " + serverConfigPath);

      if (config != null) {
        preventUpdates = config.getBackupPreventUpdates();
        db = new Database(config.getDBReqHeader().getConnParam(), config.getDBReqHeader().getMetaData(), config.getDBReqHeader().getTimeout());
        // The version and user reads happen only when the version table exists, so a database
        // without tables replies with a null version instead of failing.
        if (TableDef.tableExists(db, ((DbVersionTable) DBSchema.findTableDef(DbVersionTable.getVersionTableName())).getTableName()) == true) {  // Is DbVersion table accessible?
          ResultSet rsA = dbVersion.select(db, "", null);
          while (rsA.next()) {
            dbVersion.loadFromResultSet(rsA, db.getMetaData(), null);
            // Only rows whose type starts with 'd' reach the next line, and each replaces the one
            // before it, so the last such row in result-set order gives the version; for rows
            // typed r, d, d the second d wins. An empty type string throws here, the whole call is
            // rethrown wrapped, and no reply is written.
            if (dbVersion.getType().charAt(0) == 'r' || dbVersion.getType().charAt(0) != 'd') {
              continue;
            }
            version = new Version(dbVersion.getVersion());
          }
          PersistentObject.close(rsA);

          UserDataPO po = UserDataPO.loadUserData(db);
          if (po != null) {
            loginName = po.getLoginName();
            personName = po.getDisplayName();
          }
        }
        if (version == null) {
          count = 0;
        }
      }
      else {
        log.debug("Domain not found on server: " + domainRoot);
      }

    }
    catch (DBInterfaceException dbException) {
      // Database interface failures still send a full reply with status 12 and whatever was
      // gathered up to that point. Any other failure propagates, after the database is closed in
      // the finally block, and the client gets no reply.
      connectStatus = 12;
    }
    catch (Throwable t) {
      throw ExtException.wrap(t, "Failed while getting startup data (ConfigureServerProcessor.doGetDomainStartupDataReq()).");
    }
    finally {
      try {
        if (db != null) db.close2();
      }
      catch (DBInterfaceException dbE) {}
    }

    try {
      // The reply is written even after status 11 or 12 so the client can read every field in
      // order. A failure while writing is only logged.
      oos.writeObject("basicSuccess");
      oos.writeInt(connectStatus);
      oos.writeObject(sessionData);
      oos.writeObject(StartupDataProcessor.copySystemProperties());
      oos.writeObject(PSNextVersions.releaseVersion);
      oos.writeObject(PSNextVersions.testVersion);
      oos.writeObject(serverConfigPath);
      oos.writeObject(instanceName);
      oos.writeObject(version);
      oos.writeObject(loginName);
      oos.writeObject(personName);
      oos.writeBoolean(preventUpdates);
      oos.flush();
    }
    catch (Throwable t) {
      log.error(t.getMessage());
    }
  }

  /**
   * User login authentication on the server.
   * @param ois - The stream reader.
   * @param oos - The stream writer.
   * @param domainRoot - the servlet URL of the request.
   * @throws ExtException
   */
  public static void doAuthenticateUserReq(ObjectInputStream ois,
                                           ObjectOutputStream oos,
                                           SessionData sessionData,
                                           String domainRoot,
                                           ServletContext context) throws ExtException {
    int loginStatus = -1;
    int configStatus = -1;
  	int errorCode = 0;
    String personId = "";
    String browserId = "";
    String connectionURL = "";
    String messages = null;
    Database db = null;
    DBReqHeader requestHeader = null;        // Returned header from the configuration.
    User user = null;
    SecurityObject so = null;
    String domainKey = null;
  	try {
      DomainObject domainObject = (DomainObject) ois.readObject();
      String loginId = (String) ois.readObject();
      char[] password = (char[]) ois.readObject();
      log.debug("Performing Authenticate User for Config utility");
      // The copy goes to the configuration-user check and the original array to the user check, so
      // the two calls never share one array.
      char[] unencryptedPWD = new char[password.length];
      System.arraycopy(password, 0, unencryptedPWD, 0, password.length);
      ois.close();

      String serverConfigPath = PSServlet.getConfigPath();

      // Domain key used to map internal path to domain configuration object.
      domainKey = domainRoot;

      // get the domain from the servlet info
      DomainConfig config = PSServlet.getConfigData(new URL(domainRoot));

      // Codes set on this path: 25 when no domain matches, 26 for an inactive domain, 27 when the
      // database object cannot be built and 24 when the login id is unknown. In each of these
      // cases both statuses stay at -1.
      if (config == null) {
        errorCode = 25;
      }
      else {
        String domainPath = config.getDomainPath();
        log.debug("The baseURL was matched to a domain with the following path: " + domainPath);

        if (!config.isActive()) {      // Check if domain has been purposely disabled
          errorCode = 26;
        }
        else {
          boolean passwordCheckRequired = config.enableUserPasswordAuthentication();
          log.debug("Servlet config parameter: " + serverConfigPath);

          try {
            // A fixed timeout of 600 is used here instead of the domain's configured timeout,
            // which the other handlers pass.
            db = new Database(config.getDBReqHeader().getConnParam(), config.getDBReqHeader().getMetaData(), 600);
          }
          catch (Throwable t) {
            errorCode = 27;
            // The built report is sent back as the message text, and the client shows it with the
            // database failure message for code 27.
            messages = ExtException.wrap(t, "Failed while constructing object for connection to master domain database.").buildReport();
          }

          if (db != null) {
            requestHeader = config.getDBReqHeader();

            // Authenticate through the local application server when it is configured and the
            // client uses HTTPS or the configured client protocol is "all".
            String authenticateURL = domainRoot;
            // The protocol setting is compared in lower case, so "ALL" and "all" both route plain
            // HTTP clients through the local server as well.
            String clientProtocol = config.getAuthenticateWithLocalAppServerClientProtocol() != null ?
              config.getAuthenticateWithLocalAppServerClientProtocol().toLowerCase() : "";
            boolean proxyEnabled = domainRoot.toLowerCase().startsWith("https")  ||
                                   clientProtocol.equals("all");
            if (config.authenticateWithLocalAppServer() && proxyEnabled) {
              StringBuilder url = new StringBuilder("http://localhost");
              // Get the HTTP port number if specific on the local server.
              if (config.getAuthenticateWithLocalAppServerPort() != null && config.getAuthenticateWithLocalAppServerPort().length() > 0) {
                url.append(":").append(config.getAuthenticateWithLocalAppServerPort());
              }

              // Parse the client URL and append the '/context/servletPath'.
              URL absoluteURL = new URL(domainRoot);
              url.append(absoluteURL.getFile());

              authenticateURL = url.toString();
            }

            // The security object is loaded only for password authentication; otherwise so stays
            // null and is sent as null.
            if (passwordCheckRequired) {
              so = SecurityObject.loadFromDatabase(db);
            }

            LoginUserDataPO userData = LoginUserDataPO.loadByLoginId(db, loginId);

            if (userData != null) {

              String protocolToUse = domainRoot.toLowerCase();
              log.debug("Authenticating for login ID: " + loginId + ", on Base URL: " + domainRoot);
              userData.getPassword();
              config.getPasswordHash();
              config.usePasswordSalting();

              // These fields are set from the domain config before userData is passed to the
              // authenticate calls below.
              userData.forceUpdate = passwordCheckRequired;
              userData.message = config.getPasswordHash();
              userData.changed = config.usePasswordSalting();
              userData.plainPassword = config.getAppServerAuthCharSet();
              StringBuffer statusMessage = new StringBuffer();

              // The configuration-user check always runs once the user record is found, and its
              // result is sent as configStatus. The client counts the login as fully successful
              // only when this and the login status are both 200.
              configStatus = StartupDataProcessor.authenticateConfigUser(authenticateURL, userData, unencryptedPWD, statusMessage, true);

              // Without password authentication, an HTTPS client is checked only through the local
              // application server. When that route is off, loginStatus becomes 700 and no user
              // check is made. Every other combination goes through authenticateUser.
              if (passwordCheckRequired == false && protocolToUse.startsWith("https")) {
                if (protocolToUse.startsWith("https") && config.authenticateWithLocalAppServer()) {
                  loginStatus = StartupDataProcessor.authenticateUser(authenticateURL, userData, password, statusMessage, true);
                }
                else {
                  loginStatus = 700;
                }
              }
              else {
                loginStatus = StartupDataProcessor.authenticateUser(authenticateURL, userData, password, statusMessage, true);
                // With password authentication we track the login attempts ourselves.
                if (passwordCheckRequired && ((loginStatus == 200) || (loginStatus == 701))) {
                  // checkLoginAttempts may replace a 200 or 701 with its own status, and that
                  // status is the one sent to the client.
                  loginStatus = SecurityObject.checkLoginAttempts(db, sessionData, requestHeader, so, user, loginStatus);
                }
              }

              // The error code is settled once the login status is known. 200 leaves it at 0 and
              // 23 gives 23. Any other status, 700 included, ends as the generic 1, with the
              // collected status text sent as messages when there is any.
              if (loginStatus == 700) {
                errorCode = 20;
              }
              if (loginStatus == 23) {
                errorCode = 23;
              }
              else if (loginStatus != 200) {
                errorCode = 1;
                if (statusMessage.length() > 0) {
                  messages = statusMessage.toString();
                }
              }
            }
            else {
              errorCode = 24;
            }
          }
        }
      }
    }
    catch (Throwable t) {
      // An unexpected failure is rethrown after the finally block closes the database, and no
      // reply is written.
      throw ExtException.wrap(t,"Failed while authenticating user (ConfigureServerProcessor.doAuthenicateUserReq()).");
    }
    finally {
      try {
        if (db != null) db.close2();
      }
      catch (DBInterfaceException dbE) {}
    }

    try {
      // The write order here is what authenticateUser reads after the header, and the two must be
      // changed together.
      oos.writeObject("basicSuccess");
      oos.writeObject(domainKey);
      oos.writeObject(sessionData);
      oos.writeObject(requestHeader);
      oos.writeInt(configStatus);
      oos.writeInt(loginStatus);
      oos.writeInt(errorCode);
      oos.writeObject(user);
      oos.writeObject(so);
      oos.writeObject(messages);
      oos.flush();
    }
    catch (Throwable t) {
      log.error(t.getMessage());
    }
  }

  /**
   * User login authentication on the server for secondary application server.
   *
   * @param ois - The stream reader.
   * @param oos - The stream writer.
   * @param domainRoot - the servlet URL of the request.
   * @throws ExtException
   */
  public static void doSecondaryAuthenticateUserReq(ObjectInputStream ois,
                                                    ObjectOutputStream oos,
                                                    SessionData sessionData,
                                                    String domainRoot,
                                                    ServletContext context) throws ExtException {
    int loginStatus = -1;
    int configStatus = -1;
    int errorCode = 0;
    String personId = "";
    String browserId = "";
    String connectionURL = "";
    StringBuffer status1Message = new StringBuffer();
    StringBuffer status2Message = new StringBuffer();
    Database db = null;
    try {
      DomainObject domainObject = (DomainObject) ois.readObject();
      String loginId = (String) ois.readObject();
      char[] password = (char[]) ois.readObject();
      log.debug("Performing Secondary Authenticate User for Config utility");
      char[] unencryptedPWD = new char[password.length];
      System.arraycopy(password, 0, unencryptedPWD, 0, password.length);
      ois.close();

      String protocol = domainObject.getProtocol();
      String domainName = protocol + domainObject.getServletURL();

      // Unlike the primary login, the local-route settings come from the DomainObject the client
      // sent rather than from a server domain config, and no database is opened.
      String authenticateURL = domainRoot;
      String clientProtocol = domainObject.getAuthenticateWithLocalAppServerClientProtocol() != null ?
        domainObject.getAuthenticateWithLocalAppServerClientProtocol().toLowerCase() : "";
      boolean proxyEnabled = domainRoot.toLowerCase().startsWith("https") ||
                             clientProtocol.equals("all");
      if (domainObject.authenticateWithLocalAppServer() && proxyEnabled) {
        StringBuilder url = new StringBuilder("http://localhost");
        // Get the HTTP port number if specific on the local server.
        if (domainObject.getAuthenticateWithLocalAppServerPort() != null && domainObject.getAuthenticateWithLocalAppServerPort().length() > 0) {
          url.append(":").append(domainObject.getAuthenticateWithLocalAppServerPort());
        }

        // Parse the client URL and append the '/context/servletPath'.
        URL absoluteURL = new URL(domainRoot);
        url.append(absoluteURL.getFile());

        authenticateURL = url.toString();
      }

      log.debug("Authenticating for login ID: " + loginId + ", on Base URL: " + domainRoot);
      log.debug("Authenticating for login ID: " + loginId + ", authURL: " + authenticateURL);
      // A fresh LoginUserDataPO carries only the login id and the character set. No user record is
      // loaded, so an unknown login id is not rejected at this point.
      LoginUserDataPO userData = new LoginUserDataPO();
      userData.setLoginId(loginId);
      userData.forceUpdate = false;
      userData.plainPassword = domainObject.getAppServerAuthCharSet();

      // Check admin password.
      configStatus = StartupDataProcessor.authenticateConfigUser(authenticateURL, userData, unencryptedPWD, status2Message, false);
      // errorCode always equals configStatus in this method. The user check runs only when the
      // admin check did not return 200, so loginStatus stays -1 after a successful admin check.
      errorCode = configStatus;
      if (configStatus != 200) {
        // Check any user password.
        loginStatus = StartupDataProcessor.authenticateUser(authenticateURL, userData, password, status1Message, false);
        errorCode = configStatus;
      }
    }
    catch (Throwable t) {
      throw ExtException.wrap(t, "Failed while authenticating user (ConfigureServerProcessor.doAuthenicateUserReq()).");
    }
    finally {
      try {
        if (db != null) db.close2();
      }
      catch (DBInterfaceException dbE) {
      }
    }

    try {
      oos.writeObject("basicSuccess");
      oos.writeInt(configStatus);      // Admin login
      oos.writeInt(loginStatus);       // User login
      oos.writeInt(errorCode);
      // The user-check text is written before the admin-check text; authenticateSecondary depends
      // on that order.
      oos.writeObject(status1Message.toString());
      oos.writeObject(status2Message.toString());
      oos.flush();
    }
    catch (Throwable t) {
      log.error(t.getMessage());
    }
  }

  /**
   * Holder for the database and driver versions of a test connection.
   */
  public static class ConnVersionItem {
    /**
     * Every field starts at -1, meaning the value was not reported. testDbConnection fills them
     * from the connection metadata, and doTestDBConnectionReq treats a driverMajorVersion other
     * than -1 as the sign that the connection reported its versions.
     */
    public int databaseMajorVersion = -1;
    public int databaseMinorVersion = -1;
    public int driverMajorVersion = -1;  // DBMS driver Major version.
    public int driverMinorVersion = -1;  // DBMS driver Minor version.
  }

  /*
   * Test connection on server.
   */
  public static void doTestDBConnectionReq(ObjectInputStream ois, ObjectOutputStream oos, ServletContext context) throws ExtException {
    // status ends as 2 for a clean success, 1 for success with a driver that is not JDBC
    // compliant, and stays 0 on any failure.
    int status = 0;  // pass
    boolean[] states = null;
    TimeZone ordinalTz = null;
    DBSchema.TestConnectResponse response = null;    // General response structure that holds strings and pass/fail.
    String resString;
    try {
      DomainObject domainObject = (DomainObject) ois.readObject();
      boolean getSched = ois.readBoolean();
      // states is allocated only when the client asked for scheduler data. Two false values are
      // written even if the refresh below never runs, so the client's two extra reads stay
      // matched.
      if (getSched) states = new boolean[2];
      ois.close();

      String domain = domainObject.getDomain();

      String jdbcDriver = domainObject.getJDBCDriver();
      String jdbcurl = domainObject.getJDBCURL();
      String user = (String)domainObject.get("DBUser");
      String pwd = (String)domainObject.get("DBPassword");
      String dataSource = (String) domainObject.get("DataSource");
      String dbType = (String)domainObject.get("Database");
      Connection conn = null;
      int oracleDBMajorVersion = -1;
      int oracleDBMinorVersion = -1;
      int driverMajorVersion = -1;
      int driverMinorVersion = -1;
      String dsEncoding = null;
      // A non-empty data source name takes the JNDI path. Otherwise the JDBC driver class and URL
      // from the domain object are used.
      if (dataSource != null && dataSource.length() > 0) {
        conn = getDataSourceConnection(dataSource, user, pwd);
        if (conn != null) {
          DatabaseMetaData metaDta = conn.getMetaData();
          String dbProductName = metaDta.getDatabaseProductName();
          driverMajorVersion = metaDta.getDriverMajorVersion();
          driverMinorVersion = metaDta.getDriverMinorVersion();
          // Catching Throwable here also covers drivers that lack these JDBC 3.0 methods and fail
          // with an Error. The database versions then stay -1.
          try {
            oracleDBMajorVersion = metaDta.getDatabaseMajorVersion();
            oracleDBMinorVersion = metaDta.getDatabaseMinorVersion();
          }
          catch (Throwable t) {}

          String url = metaDta.getURL();
          String driverName = metaDta.getDriverName();
          String urlNew = "";
          // Long URLs are broken into 60-character lines for the report: a 130-character URL
          // becomes two lines of 60 followed by a last line of 10.
          while (url.length() > 60) {
            urlNew = urlNew + url.substring(0, 60) + "\n";
            url = url.substring(60);
          }
          url = urlNew + url;
          String dbVersion = "";
          if (oracleDBMajorVersion > 0) dbVersion = getResourceBundle().getString("Database_Version_") +
                                                    oracleDBMajorVersion + "." + oracleDBMinorVersion + "\n";
          resString = getResourceBundle().getString("Datasource_connection") + "\n" +
                              getResourceBundle().getString("Database_Name_") + dbProductName + "\n" +
                              dbVersion + getResourceBundle().getString("Driver_Name_") + driverName + "\n" +
                              getResourceBundle().getString("Driver_Version_") + driverMajorVersion + "." + driverMinorVersion +
                              "\n\n" + getResourceBundle().getString("JDBC_URL_") + url + "\n\n";

          // Because dataSource is non-empty, testDbConnection connects through the data source and
          // does not use the master JDBC URL given here.
          response = testDbConnection(domain, domainObject.getMasterDomainJDBCURL(), dataSource, user, pwd, context, new ConnVersionItem());

          String failedMessages = "";
          if (response.success == false) {
            resString = resString + getResourceBundle().getString("Test_connection_was_NOT_") + response.getMessage();

            // The thin Oracle check is made on the wrapped URL, which is safe because wrapping
            // only inserts line breaks after the first 60 characters.
            if (url.startsWith("jdbc:oracle:thin")) {

              String driverVer = driverMajorVersion + "." + driverMinorVersion;
              // A database version below 10, including the -1 of an unreported version, together
              // with a driver older than 10.2 adds both notes. For example, database 9.2 with
              // driver 10.1 adds both, while database 10.1 with driver 10.1 adds only the first.
              if (oracleDBMajorVersion < 10 && (driverMajorVersion < 10 || (driverMajorVersion == 10 && driverMinorVersion < 2))) {
                resString = resString + MessageFormat.format(getResourceBundle().getString("Oracle_with_bad_driver"), driverVer);
                resString = resString + getResourceBundle().getString("Oracle9_with_bad_driver_append");
              }
              else if (oracleDBMajorVersion == 10 && oracleDBMinorVersion < 2 &&
                  (driverMajorVersion < 10 || (driverMajorVersion == 10 && driverMinorVersion < 2))) {
                resString = resString + MessageFormat.format(getResourceBundle().getString("Oracle_with_bad_driver"), driverVer);
              }
            }
          }
          else {
            String warnings = "";
            if (response.getMessage() != null) warnings = getResourceBundle().getString("WARNINGS_n") + response.getMessage();

            // The connection worked, now verify the training domain configuration entries.

            for(int i=1; i<domainObject.getNumberOfTrainingDomains()+1; i++) {
              // Training domains are numbered from 1 up to and including
              // getNumberOfTrainingDomains, and each is tested with the same data source and
              // credentials as the master.
              DBSchema.TestConnectResponse trainingResponse = testDbConnection(
                  domainObject.getTrainingDomainPath(i), domainObject.getTrainingDomainJDBCURL(i),
                  dataSource, user, pwd, context, new ConnVersionItem());

              if (trainingResponse.success == false) {
                failedMessages = failedMessages + MessageFormat.format(
                                  getResourceBundle().getString("TrainingDomain_0_had_the"),
                                  new Integer(i).toString()) + trainingResponse.getMessage() + "\n\n";
              }
              else if (trainingResponse.getMessage() != null) {
                // The warnings heading is added only once: when the first training warning arrives
                // and the master test produced no warning text.
                if (warnings.length() == 0) warnings = getResourceBundle().getString("WARNINGS_n1");
                warnings = warnings + MessageFormat.format(
                                    getResourceBundle().getString("TrainingDomain_0_had_the"),
                                    new Integer(i).toString()) + trainingResponse.getMessage() + "\n\n";
              }
            }
            // A failure in any training domain fails the whole test and status stays 0, even
            // though the master connection worked.
            if (failedMessages.length() > 0) {
              resString = resString + getResourceBundle().getString("Test_connection_was_NOT_") +
                                      getResourceBundle().getString("Problem_s_occured_while_testing") + failedMessages;
            }
            else {
              if (warnings.length() > 0) resString = resString + warnings + "\n";
              resString = resString + getResourceBundle().getString("Test_connection_was_successful_n_n");
              status = 2; // Success
            }
          }
        }
        else {
          resString = getResourceBundle().getString("Test_connection_was_NOT_") +
                          getResourceBundle().getString("Bad_DataSource_Connection");
        }

        // The probing connection is closed here, after the report has been built from its
        // metadata.
        if (conn != null) conn.close();
      }
      else {
        Driver driver = null;
        // The driver class is loaded by name and instantiated directly. A class that is not
        // installed ends in the ClassNotFoundException clause, which gives the not-installed
        // message.
        driver =(Driver)Class.forName(jdbcDriver).newInstance();
        if (driver != null) {

          // The master URL falls back to the plain JDBC URL both when the getter throws and when
          // it returns null.
          String masterURL = null;
          try {
            masterURL = domainObject.getMasterDomainJDBCURL();
          }
          catch (Throwable t) {}
          if (masterURL == null) {
            masterURL = jdbcurl;
          }
          // When the driver rejects the URL, no connection is attempted and only the rejection
          // text is reported.
          if (driver.acceptsURL(masterURL)) {

            log.debug("TestDBConnection: About to do getConnection");
            driverMajorVersion = driver.getMajorVersion();
            driverMinorVersion = driver.getMinorVersion();
            ConnVersionItem info = new ConnVersionItem();
            response = testDbConnection(domain, masterURL, dataSource, user, pwd, context, info);
            // The connection's own metadata versions replace the driver object's versions whenever
            // the connection reported a driver version.
            if (info.driverMajorVersion != -1) {
              oracleDBMajorVersion = info.databaseMajorVersion;
              oracleDBMinorVersion = info.databaseMinorVersion;
              driverMajorVersion = info.driverMajorVersion;
              driverMinorVersion = info.driverMinorVersion;
            }
            boolean jdbcCompliant = driver.jdbcCompliant();
            String keyAdd = null;
            // Compliance only labels the report and decides between status 2 and 1 on success; it
            // never blocks the test.
            if (jdbcCompliant == true) {
              keyAdd = "Driver_is_JDBC_Compliant";
            }
            else {
              keyAdd = "Driver_is_NOT_JDBC_Compliant";
            }
            resString = getResourceBundle().getString(keyAdd) + "\n" +
                                getResourceBundle().getString("JDBC_Driver_") + jdbcDriver + "\n" +
                                getResourceBundle().getString("JDBC_URL_") + jdbcurl + "\n" +
                                getResourceBundle().getString("Driver_Version_") + driverMajorVersion +
                                "." + driverMinorVersion + "\n\n";

            String failedMessages = "";
            if (response.success == false) {
              resString = resString + getResourceBundle().getString("Test_connection_was_NOT_") + response.getMessage();

              if (jdbcurl.startsWith("jdbc:oracle:thin")) {

                String driverVer = driverMajorVersion + "." + driverMinorVersion;
                // On this path the bad-driver note for a thin Oracle URL is added only when the
                // chosen database type is the third entry of DomainConfigPanel.DATABASE_TYPES and
                // the driver is older than 10.2.
                if (dbType.equals(DomainConfigPanel.DATABASE_TYPES[2])) {
                  if (driverMajorVersion < 10 || (driverMajorVersion == 10 && driverMinorVersion < 2)) {
                    resString = resString + MessageFormat.format(getResourceBundle().getString("Oracle_with_bad_driver"), driverVer);
                  }
                }
              }
            }
            else {
              String warnings = "";
              if (response.getMessage() != null) warnings = getResourceBundle().getString("WARNINGS_") + response.getMessage();

              // The connection worked, now verify the training domain configuration entries.

              for(int i=1; i<domainObject.getNumberOfTrainingDomains()+1; i++) {
                // Same training-domain loop as the data-source path; only the heading key used for
                // the first warning differs.
                DBSchema.TestConnectResponse trainingResponse = testDbConnection(
                    domainObject.getTrainingDomainPath(i), domainObject.getTrainingDomainJDBCURL(i),
                    dataSource, user, pwd, context, new ConnVersionItem());
                if (trainingResponse.success == false) {
                  failedMessages = failedMessages + MessageFormat.format(
                                    getResourceBundle().getString("TrainingDomain_0_had_the"),
                                    new Integer(i).toString()) + trainingResponse.getMessage() + "\n\n";
                }
                else if (trainingResponse.getMessage() != null) {
                  if (warnings.length() == 0) warnings = getResourceBundle().getString("WARNINGS_n2");
                  warnings = warnings + MessageFormat.format(
                                      getResourceBundle().getString("TrainingDomain_0_had_the"),
                                      new Integer(i).toString()) + trainingResponse.getMessage() + "\n\n";
                }
              }
              if (failedMessages.length() > 0) {
                resString = resString + getResourceBundle().getString("Test_connection_was_NOT_") +
                                        getResourceBundle().getString("Problem_s_occured_while_testing") + failedMessages;
              }
              else {
                if (warnings.length() > 0) resString = resString + warnings + "\n";
                resString = resString + getResourceBundle().getString("Test_connection_was_successful_n_n");
                // A clean test with a non-compliant driver counts as a warning with status 1
                // rather than a full success.
                if (jdbcCompliant == true) status = 2; // Success
                else status = 1; // Warning only
              }
            }
          }
          else {
            resString = getResourceBundle().getString("Test_connection_was_NOT_") +
                            getResourceBundle().getString("Driver_does_not_accept_the") +
                            getResourceBundle().getString("JDBC_Driver_") + jdbcDriver + "\n" +
                            getResourceBundle().getString("JDBC_URL_") + jdbcurl + "\n";
          }
        }
        else {
          resString = getResourceBundle().getString("Test_connection_was_NOT_") +
                          getResourceBundle().getString("Driver_could_not_be_instantiated_n") +
                          getResourceBundle().getString("JDBC_Driver_") + jdbcDriver + "\n";
        }
      }
      // The second half runs on both paths, whether or not the connection test passed, but only
      // for a domain already configured on the server. A null config skips the version lookup, the
      // drop-column test and the version lines.
      DomainConfig config = PSServlet.getConfigData(domain);
      DbVersion dbVersion = new DbVersion();
      Database db = null;
      Version version = null;
      int supportsRowDelete = 1;
      ResultSet rsA = null;
      if (config != null) {
        db = new Database(config.getDBReqHeader().getConnParam(), config.getDBReqHeader().getMetaData(), config.getDBReqHeader().getTimeout());
        try {
          // A failure to load the zone leaves ordinalTz null, and null is then sent to the client.
          ordinalTz = LoginEnabled.loadLoginEnabledTz(db);
        }
        catch (Exception ex) {
          ordinalTz = null;
        }

        try {
          // Same version scan as the startup handler: the last row whose type starts with 'd'
          // gives the version.
          if (TableDef.tableExists(db, ((DbVersionTable) DBSchema.findTableDef(DbVersionTable.getVersionTableName())).getTableName()) == true) {  // Is DbVersion table accessible?
            rsA = dbVersion.select(db, "", null);
            while (rsA.next()) {
              dbVersion.loadFromResultSet(rsA, db.getMetaData(), null);
              if (dbVersion.getType().charAt(0) == 'r' || dbVersion.getType().charAt(0) != 'd') continue;
              version = new Version(dbVersion.getVersion());
            }
          }

          // Check to see if the database will let us drop a column, using a temporary view definition.
          ColDef colA = new ColDef("testcolumn", Types.INTEGER, "TestConnectView", 0);
          // The test view has two integer columns and an index on the first, enough to try
          // dropping one column and still have one left.
          colA.setIndexName("testcolNdx");
          ColDef colB = new ColDef("testcolumn2", Types.INTEGER, "TestConnectView", 0);
          ViewField field1 = new ViewField(colA);
          ViewField field2 = new ViewField(colB);
          List fields = new Vector();
          fields.add(field1);
          fields.add(field2);
          ViewDefinition vDef = new ViewDefinition("TestConnectView", "TestConnectView");
          vDef.addViewFields(fields);
          ViewTableDef tableDef = new ViewTableDef(vDef);

          String tableCreateSql = "";
          try {
            tableCreateSql = tableDef.getSchemaSql(db, config);
          }
          catch (Exception exc) {
            tableCreateSql = "Failed to create table for DBMS drop column test";
            log.debug(tableCreateSql);
          }
          // The drop test and the scheduler refresh run only when getSchemaSql returned an empty
          // string. A failure there sets a non-empty text and skips both.
          if (tableCreateSql.length() < 1) {

            List cols = new ArrayList();
            colA.setOldName(colA.getUnquotedName());
            cols.add(colA);
            List droppedColumns = new ArrayList();
            String dropMsg = "";
            try {
              // dropMsg is a String, and the callee cannot change the caller's variable, so it
              // becomes non-empty only through the catch below.
              droppedColumns = tableDef.dropColumns(db, cols, dropMsg);
            }
            catch (Exception exc) {
              dropMsg = "Failed to Drop column";
              log.debug(dropMsg);
            }
            String dropTableResult = "";
            try {
              String tableName = colA.getTableName(db.getMetaData());
              // The test table is dropped whether or not the column drop worked, and a failure
              // here is only logged.
              DBSchema.dropTableForDomain(config, tableName);
            }
            catch (Exception exc) {
              log.debug("Failed to Drop table");
            }
            // supportsRowDelete drops to 0, which adds the DBMS limitations lines below, when
            // dropColumns returned any column or threw.
            if ((droppedColumns.size() > 0) || (dropMsg.length() > 0)) supportsRowDelete = 0;

            if (getSched) {
              // Get any information about scheduled or running jobs, for the Config Utility to display.
              SessionData sessDat = new SessionData(0L, 2);
              // The timestamp update and the Mark_Reloaded line happen only when the client asked
              // for scheduler data.
              NextAvailID.updateTimestamp(db, sessDat, config);

              resString = resString + getResourceBundle().getString("Mark_Reloaded") + "\n";

              states = CustomCommandPanel.loadCommandFlags(db, sessDat, new URL(domainObject.toString()));
            }
          }

        }
        catch (Exception e) {
          // Failures in this block are only logged; the version lines are still added and the
          // reply is still written.
          String message = e.getMessage();
          log.debug(message);
        }
        finally {
          // Both the result set and the database are closed here whatever happened inside the
          // block.
          PersistentObject.close(rsA);
          if (db != null) db.close2();
        }

        // The server release version is always reported. The database version line says the tables
        // do not exist when the version scan found nothing.
        resString = resString + "\n" +getResourceBundle().getString("PSNext_Server_Version_") +
                      PSNextVersions.releaseVersion.getName() + "\n";
        if (version != null) {
          resString = resString + getResourceBundle().getString("PSNext_Database_Version_") + version.getName() + "\n";
        }
        else {
          resString = resString + getResourceBundle().getString("PSNext_Database_Version_") +
                            getResourceBundle().getString("Tables_do_not_exist") + "\n";
        }

        if (supportsRowDelete == 0) {
          resString = resString + "\n" + getResourceBundle().getString("DBMS_LIMITATIONS") + "\n";
          resString = resString + getResourceBundle().getString("No_AlterTableWithDropColumn") + "\n";
        }
      }
    }
    catch (ClassNotFoundException exception) {
      // Only a missing driver class is turned into text here; status stays 0 and the encoding is
      // sent as null.
      resString = getResourceBundle().getString("Test_connection_was_NOT_") +
                  getResourceBundle().getString("Driver_is_not_installed_on");
    }
    catch (Throwable t) {
      // Any other failure is logged with its full report and rethrown, and the client gets no
      // reply.
      ExtException tt = ExtException.wrap(t, "Failed while attempting a DB test connection (ConfigureServerProcessor.doTestDBConnectionReq()).");
      log.error(tt.buildReport());
      throw tt;
    }

    log.debug("TestDBConnection:response = " + resString);
    try {
      // The reply order is status, server zone, ordinalTz, encoding, report text and then the two
      // flags when states is non-null. testDBConnection reads it in this order.
      oos.writeObject("basicSuccess");
      oos.writeInt(status);
      oos.writeObject(new PlainTimeZone());
      oos.writeObject(ordinalTz);
      oos.writeObject((response != null) ? response.encoding : null);
      oos.writeObject(resString);
      if (states != null) {
        oos.writeBoolean(states[0]);
        oos.writeBoolean(states[1]);
      }

      oos.flush();
    }
    catch (Throwable t) {
      log.error(t.getMessage());
    }
  }

  /**
   * Test out a connection to the database for a given domain.
   * @param domain - The specified domain to check.
   * @param jdbcurl - JDBC URL.
   * @param dataSource - Datasource.
   * @param user - User.
   * @param pwd - User password.
   * @param context - servlet context.
   * @param info -  Holder for information about database version.
   * @throws ExtException
   */
  public static DBSchema.TestConnectResponse testDbConnection(String domain, String jdbcurl,
                                               String dataSource, String user, String pwd,
                                               ServletContext context,
                                               ConnVersionItem info) throws ExtException {
    DBSchema.TestConnectResponse resp = null;
    try {
      Connection conn = null;
      try {
          // A non-empty data source name wins; the JDBC URL is used only without one.
          if (dataSource != null && dataSource.length() > 0) {
          conn = getDataSourceConnection(dataSource, user, pwd);
        }
        else {
          conn = DriverManager.getConnection(jdbcurl, user, pwd);
        }
        // Get major/minor in version (added with JDBC 3.0).
        try {
          // If conn is null, these metadata calls throw NullPointerException into the log-only
          // catches, and the null check below then returns the driver-manager message.
          info.databaseMajorVersion = conn.getMetaData().getDatabaseMajorVersion();
          info.databaseMinorVersion = conn.getMetaData().getDatabaseMinorVersion();
        }
        catch (Throwable t) {
          log.error("Failed getting database and driver version from the connection.");
        }

        try {
          info.driverMajorVersion = conn.getMetaData().getDriverMajorVersion();
          info.driverMinorVersion = conn.getMetaData().getDriverMinorVersion();
        }
        catch (Throwable t) {
          log.error("Failed getting database and driver version from the connection.");
        }
        log.debug("TestDBConnection: Return from getConnection");
      }
      catch (SQLException exc) {
        // Connection failures come back as unsuccessful responses carrying a readable message
        // instead of exceptions. Only unexpected errors are thrown.
        return new DBSchema.TestConnectResponse(getResourceBundle().getString("The_connection_to_the_database") +
                                                exc.getMessage());
      }
      catch (ExtException exc) {
        return new DBSchema.TestConnectResponse(getResourceBundle().getString("Datasource_connection_failed") +
                                                exc.getMessage());
      }

      if (conn != null) {
        // The probing connection is closed first, and the returned response then comes entirely
        // from DBSchema.testConnect for the domain name.
        conn.close();
        resp = DBSchema.testConnect(domain, context);
      }
      else {
        return new DBSchema.TestConnectResponse(getResourceBundle().getString("Driver_manager_did_not_return") +
                                                getResourceBundle().getString("User_") + user + "\n");
      }
    }
    catch (Throwable t) {
      // Unexpected errors are logged with their report and rethrown wrapped.
      ExtException tt = ExtException.wrap(t, "Failed while attempting a DB test connection (ConfigureServerProcessor.TestDBConnectionReq()).");
      log.error(tt.buildReport());
      throw tt;
    }

    return resp;
  }

  /**
   * Update master domain configuration parameters on the server.
   * @param ois - The stream reader.
   * @param oos - The stream writer.
   */
  public static void doUpdateConfigParametersReq(ObjectInputStream ois, ObjectOutputStream oos) {
    String messages = null;
    try {
      String domainName = (String) ois.readObject();
      String domainPath = (String) ois.readObject();
      String strVal = (String) ois.readObject();
      String pwd = (String)ois.readObject();
      ois.close();
      boolean newDomain = false;
      // Only the exact string "true" sets newDomain. A null value throws here and the reply
      // carries a failure report.
      if (strVal.equals("true")) newDomain = true;

      // The domain config is refreshed before the password step, so the getConfigData call below
      // sees the refreshed settings.
      PSServlet.refreshDomainConfigObject(domainName, domainPath, newDomain);

      // The administrator password is changed only when a non-empty password arrived; otherwise
      // only the refresh happens.
      if (pwd != null && pwd.length() > 0) {
        DomainConfig cfg = PSServlet.getConfigData(domainName);
        DBReqHeader dbH = cfg.getDBReqHeader();
        Database db = new Database(dbH.getConnParam(), dbH.getMetaData(), dbH.getTimeout());
        try {
          UserDataPO userData = UserDataPO.loadUserData(db);
          // The login name falls back to the default in the code when the database has no user
          // data record.
          String loginID = "psnextadmin";
          if (userData != null) loginID = userData.getLoginName();
          LoginUserDataPO luser = LoginUserDataPO.loadByLoginId(db, loginID);
          // A missing login record makes this call fail with NullPointerException, and the reply
          // then carries the failure report.
          luser.setPassword(pwd);
          luser.updateInDatabase(db, new SessionData(0L), cfg.getDBReqHeader());
        }
        finally {
          db.close2();
        }
      }
    }
    catch (Throwable t) {
      // A null message in the reply means success; any failure sends this text plus the wrapped
      // exception report.
      messages = getResourceBundle().getString("Failed_while_performing_a") +
                 " (ConfigureServerProcessor.doUpdateConfigParametersReq()).";
      messages = messages + (t instanceof ExtException ? (ExtException) t : ExtException.wrap(t, "")).buildReport();
    }

    try {
      oos.writeObject("basicSuccess");
      oos.writeObject(messages);
      oos.flush();
    }
    catch (Throwable t) {
      log.error(t.getMessage());
    }
  }

  /**
   * Reset a user password and determine if the lock will remain for this user.  Note that password requirements
   * are based on the master domain settings.
   * @param ois - The stream reader.
   * @param oos - The stream writer.
   */
  public static void doResetUserPswdReq(ObjectInputStream ois, ObjectOutputStream oos) {
    String messages = null;
    try {
      String domainName = (String) ois.readObject();
      String domainPath = (String) ois.readObject();
      String strVal = (String) ois.readObject();
      boolean pwdLock = ois.readBoolean();
      ois.close();
      // Nothing is changed when strVal is null or empty, and the reply then carries a null
      // message, the same as after a successful reset.
      if (strVal != null && strVal.length() > 0) {
        DomainConfig cfg = PSServlet.getConfigData(domainName);
        DBReqHeader dbH = cfg.getDBReqHeader();
        Database db = new Database(dbH.getConnParam(), dbH.getMetaData(), dbH.getTimeout());
        try {
        SecurityObject so = null;
        boolean adminChange = false;
        // An empty login id selects the administrator account from the user data, or the default
        // login name in the code, and marks this as an admin change.
        if (domainPath == null || domainPath.isEmpty()) {
          UserDataPO userData = UserDataPO.loadUserData(db);
          domainPath = "psnextadmin";
          if (userData != null) domainPath = userData.getLoginName();
          adminChange = true;
        }
        LoginUserDataPO luser = LoginUserDataPO.loadByLoginId(db, domainPath);
        if (luser != null) {
          long lkVal = -1L;      // Only lookup this value if we are salting
          // The person id feeds the hash only when salting is on; otherwise -1 is passed.
          if (cfg.usePasswordSalting() && luser != null) lkVal = luser.getPersonId();

          so = SecurityObject.loadFromDatabase(db);

          int validPwd = 0;
          // An admin change skips the password rules, and so does a domain with no security
          // object. The minimum-age check below still applies to both.
          if ((so != null) & (adminChange == false)) {
            validPwd = so.validateLoginPassword(luser, Enigma.decryptString(strVal), cfg.getPasswordHash(), cfg.usePasswordSalting(), true, true);
          }
          // A password whose start date lies less than 120000 ms, two minutes, in the past cannot
          // be replaced yet. A start date 30 seconds ago gives start + 120000 > now, so validPwd
          // becomes 4.
          if (validPwd == 0) {   // Check if allowed change so soon.
            Date cur = new Date();
            long curTime = cur.getTime();
            Date pswdDate = luser.getLoginData().getStartDate();
            if (pswdDate != null) {
              long qTime = pswdDate.getTime();
              if (qTime+120000L > curTime) validPwd = 4;
            }
          }
          // Codes 1 to 3 come from validateLoginPassword and 4 from the age check. Each adds its
          // reason to a message that names the login id, and no change is stored.
          if (validPwd != 0) {
            messages = "Failed while attempting to reset user password for loginId: " + domainPath;
            if (validPwd == 1) {
              messages = messages + ", password not long enough.";
            }
            else if (validPwd == 2) {
              messages = messages + ", password failed strong check.";
            }
            else if (validPwd == 3) {
              messages = messages + ", passowrd matches a previous password.";
            }
            else if (validPwd == 4) {
              messages = messages + "minimum password age violation.";
            }
          }
          else {
            // The decrypted password is hashed with the domain's hash setting and the salt value
            // chosen above, then stored together with the received lock flag.
            luser.changePasswordAndSetLock(Util.hashPassword(Enigma.decryptString(strVal), cfg.getPasswordHash(), lkVal), pwdLock);
            luser.updateInDatabase(db, new SessionData(0L), cfg.getDBReqHeader());
          }
        }
        else {
          messages = "Failed while attempting to reset user password.  User not found for loginId: " + domainPath;
        }
        }
        finally {
          db.close2();
        }
      }
    }
    catch (Throwable t) {
      // Any failure replaces the message with a report; the reply is still written below.
      messages = "Failed while attempting to reset user password (ConfigureServerProcessor.doResetUserPswdReq())." + (t instanceof ExtException ? (ExtException) t : ExtException.wrap(t, "")).buildReport();
    }

    try {
      oos.writeObject("basicSuccess");
      oos.writeObject(messages);
      oos.flush();
    }
    catch (Throwable t) {
      log.error(t.getMessage());
    }
  }

  /**
   * Writes fn into zos, descending into directories depth first. Each entry is named by the file's
   * path minus its first len.length() characters, with backslashes turned into forward slashes:
   * for len "/srv/bk/" and a file "/srv/bk/db/seg0/c1.dat" the entry is "db/seg0/c1.dat".
   * Directories get no entries of their own, so an empty directory leaves nothing in the archive.
   */
  private static void addFileToZip(File fn, ZipOutputStream zos, String len) throws IOException {

    if (fn.isDirectory()) {
      // if the File object is a directory, call this
      // function again to add its content recursively
      File[] subF = fn.listFiles();
      for (File f : subF) addFileToZip(f, zos, len);
    }
    else { // if the File object is a file, zip it
      byte[] buffer = new byte[1024];
      FileInputStream fis = new FileInputStream(fn);
      // we want the zipEntry's path to be a relative path that is relative
      // to the directory being zipped, so chop off the rest of the path
      String zipFilePath = fn.getPath().substring(len.length()).replace('\\','/');
      // Entry names must be unique within one archive, which holds as long as each file is visited
      // once.
      zos.putNextEntry(new ZipEntry(zipFilePath));
      int nread;
      while ((nread = fis.read(buffer)) > 0) zos.write(buffer, 0, nread);
      zos.closeEntry();
      fis.close();
    }
  }

  // Whether the file resolves to a location inside the given directory.
  private static boolean isWithinDirectory(File baseDir, File file) throws IOException {
    String base = baseDir.getCanonicalPath();
    // The trailing separator keeps a sibling such as /data/backup2 from passing as inside
    // /data/backup, and canonical paths resolve any ".." segments before the comparison.
    if (!base.endsWith(File.separator)) base = base + File.separator;
    return file.getCanonicalPath().startsWith(base);
  }

  // Delete files recursively
  private static void deleteRecursively(File myDirectory) {
    if (myDirectory.isDirectory()) {
      // Children are deleted first because File.delete fails on a non-empty directory. Delete
      // failures are ignored, so files still locked may stay behind.
      for (File child : myDirectory.listFiles()) deleteRecursively(child);
    }
    myDirectory.delete();
  }

  /**
   * Copies the live domain's tables into a separate backup database described by the
   * PSServer.properties in the server's backup path, streaming progress to the client. It then
   * zips that directory either to saveBackupPath on the server or into oos, and deletes it. Jobs
   * are stopped for the copy and restarted in the finally block, which also clears the update
   * lock, shuts Derby down and ends the reply with DONE and either *SUCCESSFUL* or the collected
   * error text.
   */
  public static void doBackupDatabaseReq(ObjectInputStream ois, ObjectOutputStream oos,
                                         String configPath, String createTablesFilePath) {

    String messages = "";
    String importDir = "";
    boolean preventUpdates = false;
    DomainConfig unlockDomain = null;
    int resultCode = 0;
    String saveBackupPath = null;

    try {
      String destURL = (String) ois.readObject();
      String password = (String) ois.readObject();
      DomainBackupDlg.DbBackupOptions options = (DomainBackupDlg.DbBackupOptions)ois.readObject();
      // The lock flag is copied out first so the finally block can undo it even if a later step
      // fails.
      preventUpdates = options.preventUpdates;
      saveBackupPath = (String) ois.readObject();
      ois.close();

      // basicSuccess and a status string go out before any work, so the client knows the request
      // was accepted before the long copy starts.
      oos.writeObject("basicSuccess");
      oos.flush();
      oos.writeObject(getResourceBundle().getString("Initializing_backup_database_"));
      oos.flush();
      importDir = PSServlet.getBackupPath();

      PSServlet servlet = (PSServlet)PSServlet.getTheServlet();
      // Building the config from the backup directory's properties file registers the domain that
      // is looked up next under the PSNextDatabaseBackup name.
      servlet.buildDomainConfigData(importDir + "PSServer.properties", true);

      DomainConfig defaultDomain = PSServlet.getConfigData("PSNextDatabaseBackup");
      unlockDomain = PSServlet.getConfigData(destURL);

      // While the copy runs, the live domain is marked to refuse updates; the finally block clears
      // the mark.
      if (preventUpdates) unlockDomain.setBackupPreventUpdates(true);

      if (defaultDomain != null) {
        Database sourceDB = null;
        Database destDB = null;
        try {

          if (defaultDomain.usingDataSource() == false) {
            ((JDBCPool) SQLManager.getInstance().getPool(defaultDomain.getDomainPath())).getClientPool().getClient(null);
          }

          // The override properties come from the live domain and are passed to each backup
          // table's schema update.
          Properties overrideProps = unlockDomain.getOverrideProperties(unlockDomain);

          List tables = new ArrayList(20);
          // The list starts with every schema table and, when views are included, gains one table
          // definition per saved view of the live domain.
          tables.addAll(DBSchema.getTableDefs());

          ExtIterator iter;
          try {
            destDB = new Database(unlockDomain.getDBReqHeader().getConnParam(), unlockDomain.getDBReqHeader().getMetaData(), unlockDomain.getDBReqHeader().getTimeout());

            Sandbox sandbox = new Sandbox();     // Views backup and restore..

            sandbox.readFromDatabase(destDB);

            // The provider iterator is kept after the live database is closed and is used to find
            // field-list providers for each table.
            iter = sandbox.getProviderIterator();

            if (options.includeViews == true) {
              Sandbox.PersistentViewDefinitionList viewDefs = new Sandbox.PersistentViewDefinitionList();
              viewDefs.load(destDB);
              for (ViewDefinition vd : (Iterable<ViewDefinition>) viewDefs.getDefinitions()) {
                tables.add(new ViewTableDef(vd));
              }
            }
          }
          finally {
            if (destDB != null) destDB.close2();
          }

          // Stop all jobs to make sure nothing is active while the database is being copied.
          unlockDomain.stopAllJobs();
          // resultCode turns 1 only after the jobs have stopped, so the finally block restarts
          // jobs only when they were actually stopped.
          resultCode = 1;

          // Send message to client to let it start tracker.
          oos.writeObject(String.valueOf(tables.size()));   // This is the max count for the client progress bar.
          oos.flush();
          log.debug("About to back up " + Integer.toString(tables.size()) + " tables.");
          // The count sent before the loop covers every entry in tables, but only tables that pass
          // the test below send a name and TABLEDONE. With views excluded, the client may
          // therefore see fewer completions than the count.
          for(int i=0;i<tables.size();i++) {
            try {
              TableDef tbl = (TableDef)tables.get(i);

              // Built-in tables are always backed up; when views are included, every entry is.
              if (DBSchema.isBuiltInTableName(tbl.getTableName()) || (options.includeViews == true)) {

                // This status is interpreted by the client as the name of the table to track in progress bar.
                oos.writeObject(MessageFormat.format(getResourceBundle().getString("Backing_up_table_0_"), tbl.getTableName()));
                oos.flush();

                sourceDB = new Database(defaultDomain.getDBReqHeader().getConnParam(), defaultDomain.getDBReqHeader().getMetaData(), defaultDomain.getDBReqHeader().getTimeout());

                destDB = new Database(unlockDomain.getDBReqHeader().getConnParam(), unlockDomain.getDBReqHeader().getMetaData(), unlockDomain.getDBReqHeader().getTimeout());

                log.debug("About to back up data for table index " + Integer.toString(i) + ", name = " + tbl.getTableName());

                // Builds the backup table structure prior to copying the data.
                String updateTableResult = tbl.updateSchema(sourceDB, defaultDomain, configPath, createTablesFilePath, password, "", null, overrideProps, true);

                // Missing columns for a table with a field-list provider are added to the backup
                // table before any data is copied.
                DefaultFieldListProvider provider = tbl.findProviderFor(iter);
                if (provider != null) {
                  TableDef.addMissingColumnsForProvider(sourceDB, defaultDomain, provider, messages);
                }
                // A non-empty schema result is recorded and the copy is skipped. Otherwise view
                // tables are copied when views are included, and other tables are copied unless
                // they are collaboration tables and collaboration data was not requested.
                if (updateTableResult.length() > 0) {
                  messages = messages + updateTableResult + "\n";   // Put this on the list of exceptions to report from the backup utility.
                }
                else if (options.includeViews == true && (DBSchema.isBuiltInTableName(tbl.getTableName()) == false)) {
                  // The live database is passed first and the backup database second, the reverse
                  // of the restore loop's argument order.
                  tbl.copyDataBetweenTables(destDB, sourceDB, oos);
                }
                else if (options.includeCollaboration == true || isCollaborationTable(tbl) == false) {    // Not collaboration?
                  tbl.copyDataBetweenTables(destDB, sourceDB, oos);
                }

                // This status is interpreted by the client as table copy completed, so update the progress bar.
                oos.writeObject("TABLEDONE");
                oos.flush();
              }
            }
            catch (Throwable throwable) {
              // A failing table puts its report in front of any earlier messages and is rethrown,
              // which ends the loop; the outer clauses then wrap it again.
              ExtException exc = ExtException.wrap(throwable, MessageFormat.format(getResourceBundle().getString("Cannot_back_up_database_table_"),
                                                                ((TableDef)tables.get(i)).getTableName()));
              log.error(exc.buildReport());
              if (messages.length() > 0) {
                messages = exc.buildReport() + "\nPreceding exception(s):\n" + messages;
              }
              else {
                messages = exc.buildReport();
              }
              throw throwable;
            }
            finally {
              try {
                // Both databases are closed after every table, and a failure to close is added to
                // the messages instead of being thrown.
                if (sourceDB != null)   sourceDB.close2();
              }
              catch (Throwable closeD) {
                final String cdMsg = "Backup/Restore: Error occurred during derby close";
                log.error(cdMsg, closeD);
                String cdReport = ExtException.wrap(closeD, cdMsg).buildReport();
                if (messages.length() > 0) {
                  messages = cdReport + "\nPreceding exception(s):\n" + messages;
                }
                else {
                  messages = cdReport;
                }
              }
              try {
                if (destDB != null)   destDB.close2();
              }
              catch (Throwable cOnn) {
                final String coMsg = "Backup/Restore: Error occurred during domain DB close";
                log.error(coMsg, cOnn);
                String coReport = ExtException.wrap(cOnn, coMsg).buildReport();
                if (messages.length() > 0) {
                  messages = coReport + "\nPreceding exception(s):\n" + messages;
                }
                else {
                  messages = coReport;
                }
              }
            }
          }
        }
        catch (Throwable t) {
          // Wraps any failure in the copy phase; the outer catch then turns it into the message
          // text.
          throw ExtException.wrap(t, "Exception in ConfigureServerProcessor.doBackupDatabaseReq");
        }
      }
      else {
        // Without a backup domain config, nothing is copied and this text makes the final reply an
        // error.
        messages = getResourceBundle().getString("Unable_to_create_backup_database");
      }

    }
    catch (Throwable t) {
      // Whatever failed, its report is placed in front of the messages gathered so far, so the
      // client sees the newest failure first.
      String report = ExtException.wrap(t, "Exception caught in ConfigureServerProcessor.doBackupDatabaseReq").buildReport();
      if (messages.length() > 0) {
        report = report + "\nPreceding exception(s):\n" + messages;
      }
      messages = report;
    }
    finally {

      PSServlet.removeDomainConfig("PSNextDatabaseBackup");  // This forgets about the database backup domain.
      if (preventUpdates) {
        if (unlockDomain != null) unlockDomain.setBackupPreventUpdates(false);
      }

      // resultCode is non-zero only after stopAllJobs ran, so jobs are restarted only when they
      // were stopped.
      if (resultCode != 0) unlockDomain.restartAllJobs(false);
      log.info("Cleaning up after database backup");
      // The backup database is shut down before its directory is zipped and deleted, so Derby no
      // longer holds its files open.
      shutdownDerby(importDir);

      // Compress the output for this successfully backed up database and ship it back.
      File inDir = new File(importDir);
      // The archive is built only when no error text was collected, so a failed backup sends no
      // zip data.
      if (messages.length() == 0) {
        try {
          ZipOutputStream zos = null;
          if (saveBackupPath != null) {    // save on this same server?
            zos = new ZipOutputStream(new FileOutputStream(saveBackupPath));
          }
          else zos = new ZipOutputStream(oos);    // write to client
          addFileToZip(inDir, zos, importDir);
          // finish writes the zip's closing directory without closing oos. The stream stays open
          // for the ERROR, DONE and message objects, and only a file on the server is closed.
          zos.finish();
          if (saveBackupPath != null) zos.close();
        }
        catch (Throwable t) {
          String report = ExtException.wrap(t, "Exception caught in ConfigureServerProcessor.doBackupDatabaseReq").buildReport();
          if (messages.length() > 0) {
            report = report + "\nPreceding exception(s):\n" + messages;
          }
          messages = report;
        }
      }
      // The backup directory is deleted in every case, after it was zipped or after a failure.
      deleteRecursively(new File(importDir));

      try {
        // The reply tail is an optional ERROR marker, then DONE, then the message, which is
        // *SUCCESSFUL* when no error text was collected.
        if (messages.length() > 0) {
          oos.writeObject("ERROR");
          oos.flush();
        }
        oos.writeObject("DONE");
        oos.flush();

        if (messages.length() > 0) {
          log.error(messages);
        }
        else messages = "*SUCCESSFUL*";
        oos.writeObject(messages);
        oos.flush();

      }
      catch (IOException io) {
        log.warn("Failed during doBackupDatabaseReq: " + io.getMessage());
      }
    }

    log.debug("Done with ConfigureServerProcessor.doBackupDatabaseReq");
  }

  /**
   * Shutdown the standalone (embedded) Derby instance and the Derby system.
   * @param importDir
   */
  private static void shutdownDerby(String importDir) {
    // Shutdown this specific derby instance.
    try {
      String urlBase = "jdbc:derby:";
      // Derby reports a successful shutdown by throwing an SQLException rather than returning a
      // connection, which is why success is logged in the catch. importDir is joined directly to
      // standalonedb, so it must end with a separator.
      String shutUrl = urlBase + importDir + "standalonedb" + ";shutdown=true";
      Connection tc = DriverManager.getConnection(shutUrl);
    }
    catch (Throwable shutD) {
      if (shutD instanceof SQLException) {
        SQLException sifti = (SQLException) shutD;
        String stat = sifti.getSQLState();
        if (stat.equals("08006")) {    // Shutdown code for specific derby instance.
          log.debug("Derby database shut down.");
        }
        else {
          log.warn("Exception shutting down derby backup database", shutD);
        }
      }
      else {
        log.warn("Exception shutting down derby backup database", shutD);
      }
    }

    // Ensure we release the memory for the system.
    try {
      // An empty database name after jdbc:derby: addresses the whole Derby engine instead of one
      // database.
      String shutUrl = "jdbc:derby:" + ";shutdown=true";
      Connection tc = DriverManager.getConnection(shutUrl);
    }
    catch (Throwable shutD) {
      if (shutD instanceof SQLException) {
        SQLException sifti = (SQLException) shutD;
        String stat = sifti.getSQLState();
        if (stat.equals("XJ015")) {    // Shutdown code for specific Derby system.
          log.debug("Derby system shut down.");
        }
        else {
          log.warn("Exception shutting down Derby system", shutD);
        }
      }
      else {
        log.warn("Exception shutting down Derby system", shutD);
      }
    }
  }

  /**
   * Whether the table is one of the collaboration tables.
   * @param tbl
   */
  private static boolean isCollaborationTable(TableDef tbl) {
    // Backup uses this to leave these seven table types out unless collaboration data was
    // requested.
    if (tbl instanceof FileSearchTable) return true;
    if (tbl instanceof ForumAttachmentTable) return true;
    if (tbl instanceof ForumFileTable) return true;
    if (tbl instanceof ForumFileVersionTable) return true;
    if (tbl instanceof ForumPostTable) return true;
    if (tbl instanceof ForumSearchTable) return true;
    if (tbl instanceof ForumThreadTable) return true;
    return false;
  }


  /**
   * Takes a backup zip either from a path on the server or from the rest of the request stream and
   * extracts it into the backup path. It then opens the extracted database as the
   * PSNextDatabaseBackup domain and copies every schema table and saved view into the live domain
   * while logins are blocked and jobs are stopped. After a completed table loop it also writes two
   * command flags. The reply always ends with DONE and either *SUCCESSFUL* or the error text, and
   * the extracted files are deleted in every case.
   */
  public static void doRestoreDatabaseReq(ExtObjectInputStream ois, ObjectOutputStream oos,
                                          String configPath, String createTablesFilePath) {

    String messages = "";
    String importDir = "";
    DomainConfig unlockDomain = null;
    boolean resultCode = false;
    try {
      String dbUrl = (String) ois.readObject();
      String password = null;
      password = (String) ois.readObject();
      // Logins to the live domain are blocked before anything else. The finally block lifts the
      // block once the reply tail has been written.
      unlockDomain = PSServlet.getConfigData(dbUrl);   // master domain type
      unlockDomain.setRestorePreventLogins(true);
      boolean importJarProvided = ois.readBoolean();     // Server file system
      ZipInputStream zis;
      // Reading from ois.getSource() takes the raw bytes that follow the request objects, which is
      // why restoreDatabase flushes its header before appending the file.
      if (importJarProvided == true) {
        String remoteFileForUpload = (String) ois.readObject();
        zis = new ZipInputStream(new FileInputStream(remoteFileForUpload));
      }
      else zis = new ZipInputStream(ois.getSource());

      oos.writeObject("basicSuccess");
      oos.flush();
      oos.writeObject(getResourceBundle().getString("Uploading_backup_file_"));
      oos.flush();
      importDir = PSServlet.getBackupPath();

      while (true) {
        ZipEntry zipEntry = zis.getNextEntry();
        if (zipEntry == null)   break;
        String eName = zipEntry.getName();
        String entryPath = eName.replace('\\', '/');
        // Directory entries are skipped, because the parent folders of each file are created when
        // that file is written.
        if (eName.charAt(eName.length()-1) == '/') {
          continue;    // Skip directory entries
        }
        // Each entry is resolved against importDir and must stay inside it after canonicalization.
        // An entry such as ../x ends the whole restore with an IOException.
        File fTest = new File(importDir+entryPath);
        if (!isWithinDirectory(new File(importDir), fTest)) {
          throw new IOException("Zip entry is outside of the backup directory: " + eName);
        }
        File fParent = fTest.getParentFile();
        if (fParent.exists() == false) fParent.mkdirs();
        // Any entry named PSServer.properties, in any folder and ignoring case, is not written;
        // only its parent folder is created.
        if (fTest.getName().compareToIgnoreCase("PSServer.properties") == 0) continue;
        FileOutputStream fos = new FileOutputStream(importDir+entryPath);
        byte[] buffer = new byte[1024];
        int nread;
        while ((nread = zis.read(buffer)) > 0) fos.write(buffer, 0, nread);
        fos.close();
      }
      // Closing a ZipInputStream also closes the stream beneath it, so only the server-file zip is
      // closed here; the request stream is closed separately.
      if (importJarProvided == true) zis.close();

      ois.close();
      oos.writeObject(getResourceBundle().getString("Initializing_backup_database_"));
      oos.flush();

      PSServlet servlet = (PSServlet)PSServlet.getTheServlet();
      // The backup domain is built from the properties file in importDir and is looked up next
      // under the PSNextDatabaseBackup name.
      servlet.buildDomainConfigData(importDir + "PSServer.properties", true);
      DomainConfig defaultDomain = PSServlet.getConfigData("PSNextDatabaseBackup");    // backup type
      Database destDB = null;
      if (defaultDomain != null) {
        Database sourceDB = null;
        try {

          if (defaultDomain.usingDataSource() == false) {
            ((JDBCPool) SQLManager.getInstance().getPool(defaultDomain.getDomainPath())).getClientPool().getClient(null);
          }

          Properties overrideProps = defaultDomain.getOverrideProperties(unlockDomain);

          List tables = new ArrayList(20);
          tables.addAll(DBSchema.getTableDefs());

          sourceDB = new Database(defaultDomain.getDBReqHeader().getConnParam(), defaultDomain.getDBReqHeader().getMetaData(), defaultDomain.getDBReqHeader().getTimeout());
          Sandbox.PersistentViewDefinitionList viewDefs = new Sandbox.PersistentViewDefinitionList();
          // Saved views are read from the backup database, so views that exist only in the backup
          // are restored too.
          viewDefs.load(sourceDB);
          for (ViewDefinition vd : (Iterable<ViewDefinition>) viewDefs.getDefinitions()) {
            tables.add(new ViewTableDef(vd));
          }

          // Stop all jobs to make sure nothing is active while the database is being copied.
          unlockDomain.stopAllJobs();
          // Set only after stopAllJobs, so the finally block restarts jobs only when they were
          // stopped.
          resultCode = true;

          new DbVersion().readVersion(sourceDB);

          Sandbox sandbox = new Sandbox();
          // The provider data is read from the backup before its connection is closed; each table
          // then opens fresh connections.
          sandbox.readFromBackup(sourceDB);
          sourceDB.close2();

          ExtIterator iter = sandbox.getProviderIterator();

          // Send message to client to let it start tracker.
          oos.writeObject(String.valueOf(tables.size()));    // This is the max count for the client progress bar.
          oos.flush();
          // As in backup, the count goes out first. Here every table sends a name and TABLEDONE
          // unless it throws.
          log.debug("About to restore " + Integer.toString(tables.size()) + " tables.");
          for(int i=0;i<tables.size();i++) {
            try {
              TableDef tbl = (TableDef)tables.get(i);
              log.debug("About to restore data for table index " + Integer.toString(i) + ", name = " + tbl.getTableName());
              // This status is interpreted by the client as the name of the table to track in progress bar.
              oos.writeObject(MessageFormat.format(getResourceBundle().getString("Restoring_table_0_"), tbl.getTableName()));
              oos.flush();
              sourceDB = new Database(defaultDomain.getDBReqHeader().getConnParam(), defaultDomain.getDBReqHeader().getMetaData(), defaultDomain.getDBReqHeader().getTimeout());
              destDB = new Database(unlockDomain.getDBReqHeader().getConnParam(), unlockDomain.getDBReqHeader().getMetaData(), unlockDomain.getDBReqHeader().getTimeout());
              if (tbl instanceof ViewTableDef && TableDef.tableExists(destDB, tbl.getTableName()) == true) {
                tbl.createTable(destDB);
              }
              // The live table's schema is brought up to date first. A non-empty result is
              // recorded and the data copy is skipped for that table.
              String updateTableResult = tbl.updateSchemaWithProperties(destDB, unlockDomain, configPath,
                                                                        createTablesFilePath, password, "", null, overrideProps);
              if (updateTableResult.length() > 0) {
                messages = messages + updateTableResult + "\n";
              }
              else {

                DefaultFieldListProvider provider = tbl.findProviderFor(iter);
                if (provider != null) {
                  TableDef.addMissingColumnsForProvider(destDB, unlockDomain, provider, messages);
                }
                // Data goes from the backup database, passed first, into the live one.
                tbl.copyDataBetweenTables(sourceDB, destDB, oos);
              }

              // This status is interpreted by the client as table copy completed, so update
              // the tracker bar.
              oos.writeObject("TABLEDONE");
              oos.flush();
            }
            catch (Throwable throwable) {
              ExtException exc = ExtException.wrap(throwable, MessageFormat.format(getResourceBundle().getString("Cannot_restore_database_table_"),
                                                                ((TableDef)tables.get(i)).getTableName()));
              log.error(exc.buildReport());
              if (messages.length() > 0) messages = exc.buildReport() + "\nPreceding exception(s):\n" + messages;
              else messages = exc.buildReport();
              throw throwable;
            }
            finally {
              if (sourceDB != null) sourceDB.close2();
              if (destDB != null) {
                destDB.close2();
                // destDB is reset to null so the block after the loop, and its finally, never
                // close a connection twice.
                destDB = null;
              }
            }
          }

          try {
            destDB = new Database(unlockDomain.getDBReqHeader().getConnParam(), unlockDomain.getDBReqHeader().getMetaData(), unlockDomain.getDBReqHeader().getTimeout());
            SessionData sessionData = new SessionData(0L, 2);
            NextAvailID.updateTimestamp(destDB, sessionData, unlockDomain);

            // The two flags are written only here, after a completed table loop, so a failed
            // restore sends no flags.
            boolean[] states = CustomCommandPanel.loadCommandFlags(destDB, sessionData, new URL(configPath));
            oos.writeBoolean(states[0]);
            oos.writeBoolean(states[1]);
          }
          finally {
            if (destDB != null) destDB.close2();
          }
        }
        catch (Throwable t) {
          // Any failure in the copy phase is wrapped; the outer catch turns it into the message
          // text.
          throw ExtException.wrap(t,"Exception in ConfigureServerProcessor.doRestoreDatabaseReq");
        }
      }
      else {
          // Without a usable backup domain, nothing is copied and this text makes the final reply
          // an error.
          messages = getResourceBundle().getString("Unable_to_expand_and_connect");
      }

      oos.writeObject(getResourceBundle().getString("Cleaning_up_temporary_files_"));
      oos.flush();
    }
    catch (Throwable t) {
      String report = ExtException.wrap(t,"Exception caught in ConfigureServerProcessor.doRestoreDatabaseReq").buildReport();
      if (messages.length() > 0) report = report + "\nPreceding exception(s):\n" + messages;
      messages = report;
    }
    finally {
      log.info("Cleaning up after database restore");
      // Set on every restore, successful or not, before the backup domain is removed.
      PSServlet.setClearJNLPServerCache(true);

      PSServlet.removeDomainConfig("PSNextDatabaseBackup");  // This forgets about the database restore domain.
      // Shutdown derby backup database and clean up extracted files, these are not used after this.
      shutdownDerby(importDir);
      deleteRecursively(new File(importDir));
      // Jobs are restarted only when they were stopped, and only after the extracted files have
      // been deleted.
      if (resultCode == true) unlockDomain.restartAllJobs(true);  // Now restart jobs for that domain on the server
      try {
        // Same tail as backup: an optional ERROR marker, then DONE, then the message or
        // *SUCCESSFUL*.
        if (messages.length() > 0) {
          oos.writeObject("ERROR");
          oos.flush();
        }
        oos.writeObject("DONE");
        oos.flush();
        if (messages.length() > 0) {
          log.error(messages);
        }
        else messages = "*SUCCESSFUL*";
        oos.writeObject(messages);
        oos.flush();
        // Logins are allowed again only after the tail has been written; if writing fails with an
        // IOException, the catch below still allows them.
        unlockDomain.setRestorePreventLogins(false);
      }
      catch (IOException io) {
        if (unlockDomain != null) unlockDomain.setRestorePreventLogins(false);
        log.warn("Failed during doRestoreDatabaseReq: " + io.getMessage());
      }
    }

    log.debug("Done with ConfigureServerProcessor.doRestoreDatabaseReq");
  }

  /**
   * Drops tables on the database server.
   * @param ois - socket connection
   * @param oos - socket connection
   * @param sessionData
   * @throws ExtException for unexpected/fatal errors
   */
  public static void doDropTablesReq(ObjectInputStream ois, ObjectOutputStream oos, SessionData sessionData) throws ExtException {
    String dropTablesMesg = "";

    try {
      String domain = (String) ois.readObject();
      ois.close();
      // The text returned by dropTestTables goes to the client unchanged; a failure sends a report
      // in its place.
      dropTablesMesg = DBSchema.dropTestTables(domain);
    }
    catch (Throwable t) {
      dropTablesMesg = "doDropTablesReq: Server failed responding to drop tables request." + (t instanceof ExtException ? (ExtException) t : ExtException.wrap(t, "")).buildReport();
    }

    try {
      oos.writeObject("basicSuccess");
      oos.writeObject(dropTablesMesg);
      oos.flush();
    }
    catch (Throwable t) {
      log.error(t.getMessage());
    }
  }

  /**
   * Sets both the login block and the update block of the named domain to the received flag. It
   * stops all of the domain's jobs when blocking and restarts them when unblocking, then replies
   * with *SUCCESSFUL* or a failure report. The flags and jobs are changed on every call, even when
   * the domain is already in the requested state.
   */
  public static void doPreventDBUpdatesReq(ObjectInputStream ois, ObjectOutputStream oos, SessionData sessionData) throws ExtException {
    String messages = "";
    DomainConfig unlockDomain = null;

    try {
      String domain = (String) ois.readObject();
      boolean preventUpdates = ois.readBoolean();
      ois.close();

      // An unknown domain gives a null config here, and the next line then fails into the failure
      // report.
      DomainConfig config = PSServlet.getConfigData(domain);

      // Set prevention of updates
      config.setRestorePreventLogins(preventUpdates);
      // Both flags always take the same value, so one call locks or unlocks logins and updates
      // together.
      config.setBackupPreventUpdates(preventUpdates);

      // Now stop/start all jobs for that domain on the server
      if (preventUpdates) config.stopAllJobs();
      else config.restartAllJobs(true);
      // Only reached after the job change finished without throwing.
      messages = "*SUCCESSFUL*";
    }
    catch (Throwable t) {
      messages = "doPreventDBUpdatesReq: Server failed responding to prevent DB updates request." + (t instanceof ExtException ? (ExtException) t : ExtException.wrap(t, "")).buildReport();
    }

    try {
      oos.writeObject("basicSuccess");
      oos.writeObject(messages);
      oos.flush();
    }
    catch (Throwable t) {
      log.error(t.getMessage());
    }
  }

  /**
   * Updates or creates master domain tables.
   * @param ois - socket connection
   * @param oos - socket connection
   * @param sessionData
   * @param configPath - directory where configuration properties file(s) are stored on the server
   * @param createTablesFilePath - path of the file with the create statements for master tables
   * @throws DBInterfaceException
   */
  public static void doCreateUpdateTableSchemaReq(ObjectInputStream ois, ObjectOutputStream oos,
                                                  SessionData sessionData, String configPath,
                                                  String createTablesFilePath) throws DBInterfaceException {
    String messages = "";
    boolean lockedLoginEnabled = false;
    DomainConfig unlockDomain = null;
    int resultCode = 0;
    LoginEnabled userLoginEnabledRec = null;
    Database db = null;
    TimeZone ordinalTz = null;

    try {
      String domain      = (String) ois.readObject();
      String versionText = (String) ois.readObject();
      String pwd         = (String) ois.readObject();
      String userDomainPath = (String) ois.readObject();
      ois.close();
      // The third request object is also passed to updateSchema as the local time-zone id.
      String userLocalTimezoneId = pwd;

      // Lock login_enabled flag so no other connections can start up and to prevent login.
      unlockDomain = PSServlet.getConfigData(domain);
      db = new Database(unlockDomain.getDBReqHeader().getConnParam(), unlockDomain.getDBReqHeader().getMetaData(), unlockDomain.getDBReqHeader().getTimeout());

        // Logins are blocked only when a login-enabled record exists. Without one, nothing is
        // locked and the finally block has nothing to undo.
        userLoginEnabledRec = LoginEnabled.loadLoginEnabled(db);
        if (userLoginEnabledRec != null) {
          userLoginEnabledRec.setLoginEnabled(false);

          userLoginEnabledRec.setDBstate(3);
          userLoginEnabledRec.update(db, sessionData, null, false);
          // The flag records that logins were disabled here, so the finally block re-enables them
          // only in that case.
          lockedLoginEnabled = true;

          try {
           ordinalTz = LoginEnabled.loadLoginEnabledTz(db);
          }
          catch (Exception ex) {
            ordinalTz = null;
          }
        }
      // The locking connection is closed before jobs stop and the schema update starts.
      if (db != null) db.close2();

      unlockDomain.stopAllJobs();
      // resultCode 1 marks that jobs were stopped. It decides both the job restart in the finally
      // block and whether the reply starts with basicFailure.
      resultCode = 1;
      messages = DBSchema.updateSchema(oos, domain, configPath, createTablesFilePath, userDomainPath, versionText, "", userLocalTimezoneId);
    }
    catch (DBInterfaceException dbe) {
      // A database interface failure is rethrown after the finally block has re-enabled logins and
      // restarted jobs, and no reply is written.
      throw dbe;
    }
    catch (Throwable t) {
      messages = getResourceBundle().getString("Failed_while_performing_a1") + " (ConfigureServerProcessor.doCreateUpdateTableSchemaReq()).\n"
                 + (t instanceof ExtException ? ((ExtException) t).getWrapped() : t.getMessage());
    }
    finally {
      try {
        if (db != null) db.close2();

        if (lockedLoginEnabled) {
          // A fresh connection is used because the first one was already closed; a failure here
          // replaces the messages with its own report.
          Database db2 = new Database(unlockDomain.getDBReqHeader().getConnParam(), unlockDomain.getDBReqHeader().getMetaData(), unlockDomain.getDBReqHeader().getTimeout());
          userLoginEnabledRec.setLoginEnabled(true);
          userLoginEnabledRec.setDBstate(3);
          userLoginEnabledRec.update(db2, sessionData, null, false);
          if (db2 != null) db2.close2();
        }
      }
      catch (Throwable t) {
        messages = getResourceBundle().getString("Failed_while_performing_a1") + " (ConfigureServerProcessor.doCreateUpdateTableSchemaReq()).\n"
                   + (t instanceof ExtException ? ((ExtException) t).getWrapped() : t.getMessage());
      }
      // Jobs are restarted only if they were stopped above.
      if (resultCode == 1) {
          // Now restart jobs for that domain on the server
        unlockDomain.restartAllJobs(true);
      }
    }

    try {
      // Only a failure before the jobs stopped starts the reply with basicFailure. Otherwise the
      // reply continues straight after whatever updateSchema wrote to the oos it was handed.
      if (resultCode == 0) oos.writeObject("basicFailure");
      oos.writeObject(messages);
      // The container's selected rows are sent and then cleared, so a later request does not send
      // them again.
      oos.writeObject(StaticContainer.getCurrentContainer().selectedRows);
      oos.writeObject(new PlainTimeZone());
      oos.writeObject(ordinalTz);

      oos.flush();
      StaticContainer.getCurrentContainer().selectedRows = null;
    }
    catch (Throwable t) {
      log.error(t.getMessage());
    }
  }

  /**
   * Attempt to read a file on the server and return the contents in memory if we were able to read it.
   * @param ois - The stream reader.
   * @param oos - The stream writer.
   */
  public static void doReadServerFileReq(ObjectInputStream ois, ObjectOutputStream oos) {
    int status = 0;
    byte[] buffer = null;
    try {
      String filePathAndName = (String) ois.readObject();
      ois.close();

      // A negative status from the check skips the read, and the reply then carries that status
      // and a null array.
      status = DomainConfigStatics.checkFileWritable(filePathAndName);

      if (status >= 0) {
        FileInputStream fis = null;
        try {
          File file = new File(filePathAndName);
          // The buffer is sized from the file length at this moment.
          int flen = (int)file.length();
          fis = new FileInputStream(file);
          buffer = new byte[flen]; //array of bytes for each byte of the file
          // A single read call fills the buffer; the count it returns is only logged.
          int read = fis.read(buffer);     // read the whole file into memory
          log.debug("Read " + read + " bytes from file: " + filePathAndName);
        }
        catch (FileNotFoundException fnfe) {
          // -2 means the file vanished after the check, and -3 any other read or stream failure.
          status = -2;
        }
        catch (IOException ioe) {
          status = -3;
        }
        finally {
          if (fis != null) fis.close();
        }
      }
    }
    catch (Throwable t) {
      status = -3;
    }

    try {
      oos.writeObject("basicSuccess");
      oos.writeInt(status);
      // buffer is null unless the file was read, which is what keeps readServerFile's earlier
      // stream in place.
      oos.writeObject(buffer);
      oos.flush();
    }
    catch (Throwable t) {
      log.error(t.getMessage());
    }
  }

  /**
   * Attempt to write a file on the server and return success status.
   * @param ois - The stream reader.
   * @param oos - The stream writer.
   */
  public static void doWriteServerFileReq(ObjectInputStream ois, ObjectOutputStream oos) {
    Object ref = null;
    int status = 0;
    try {
      String filePathAndName = (String) ois.readObject();
      String backupExtension = (String) ois.readObject();
      byte[] buffer = (byte[])ois.readObject();
      ois.close();

      // The status comes from writeFileWithBackup, and any failure while reading the request or
      // writing the file is reported as -3.
      status = DomainConfigStatics.writeFileWithBackup(filePathAndName, buffer, backupExtension);
    }
    catch (Throwable t) {
      status = -3;
    }

    try {
      oos.writeObject("basicSuccess");
      oos.writeInt(status);
      oos.flush();
    }
    catch (Throwable t) {
      log.error(t.getMessage());
    }
  }

  /**
   * Try looking up this datasource and checking out a connection from it.
   * Close the connection if it was successful.  Send back a response to
   * the caller about the success of this attempt.
   * <p>
   * @param ois - The stream reader.
   * @param oos - The stream writer.
   */
  public static void doJndiDataSourceCheckReq(ObjectInputStream ois, ObjectOutputStream oos) {
    int returnValue = 0;
    String result = "";
    String dataSource = "";
    String user = "";
    String pwd = "";
    try {
      dataSource = (String) ois.readObject();
      user = (String) ois.readObject();
      pwd = (String) ois.readObject();
      ois.close();
    }
    catch (Throwable t) {
      // A read failure does not stop the check: the lookup still runs with the empty name, and its
      // outcome replaces this result.
      result = "FailureReadingStream";
    }

    DataSource ds = null;
    Connection conn = null;

    try {

      // The cache is bypassed, so every check does a fresh JNDI lookup.
      ds = lookupDataSource(dataSource, false);

      if (ds != null) {
        // Unlike getDataSourceConnection, a non-empty user alone is enough to send credentials
        // here, even with an empty password.
        if (user.length() > 0) {
          log.debug("***ds.connect with user: " + user);
          conn = ds.getConnection(user, pwd);
        }
        else {
          log.debug("***ds.connect using datasource user & password.");
          conn = ds.getConnection();
        }
        if (conn != null) {              // Success!
          result = "Success";
          returnValue = 1;
        }
      }
    }
    catch (NameNotFoundException nnfe) {
      // NameNotFoundException is a NamingException, so it must be caught first to get its own
      // code. The codes are -1 not found, -2 naming, -3 SQL, -5 unsupported and -10 anything else;
      // 0 means no data source or no connection was obtained.
      log.info("***Lookup: " + dataSource + ".  Not found exception");
      result = "NameNotFoundException\n" + nnfe.getMessage();
      returnValue = -1;
    }
    catch (NamingException namingException) {
      log.info("***Lookup: " + dataSource + ".  Naming exception.");
      result = "NamingException\n" + namingException.getMessage();
      returnValue = -2;
    }
    catch (SQLException sex) {
      log.info("***Lookup: " + dataSource + ".  SQL exception.");
      result = "SQLException\n" + sex.getMessage();
      returnValue = -3;
    }
    catch (UnsupportedOperationException uoe) {
      log.info("***Lookup: " + dataSource + ".  UnsupportedOperationException.");
      result = "UnsupportedOperationException\n" + uoe.getMessage();
      returnValue = -5;
    }
    catch (Throwable excepter) {
      log.info("***Lookup: " + dataSource + ".  Throwable exception.");
      result = "ExceptionOccurred\n" + excepter.getMessage();
      returnValue = -10;
    }
    finally {
      if (conn != null) {
        try {
          // The connection was opened only to prove it works and is closed right away.
          conn.close();
        }
        catch (SQLException ce) {
          log.warn("SQLException closing connection for datasource: " + dataSource + ".");
          // A close failure changes the text to SQLException but keeps returnValue at 1, since the
          // connection was obtained.
          result = "SQLException";
        }
      }
    }

    try {
      oos.writeObject("basicSuccess");
      oos.writeInt(returnValue);
      oos.writeObject(result);
      oos.flush();
    }
    catch (Throwable t) {
      log.error(t.getMessage());
    }
  }

  /**
   * On the server, attempt to find this JNDI name and give the string back.
   * @param ois - The stream reader.
   * @param oos - The stream writer.
   */
  public static void doGetJndiStringReq(ObjectInputStream ois, ObjectOutputStream oos) {
    int returnValue = 0;
    String jndiName = "";
    String result = "";
    try {
      jndiName = (String) ois.readObject();
      ois.close();
    }
    catch (Throwable t) {
      // A read failure sets -1, but the lookup still runs with the empty name, and a lookup
      // exception then replaces the code.
      returnValue = -1;
    }

    try {
      // A lookup that finds nothing returns null, which is sent as the string with code 0. A bound
      // object that is not a String fails this cast and gets -10.
      result = (String) lookupJndiString(jndiName);
    }
    catch (NameNotFoundException nnfe) {
      log.info("***Lookup: " + jndiName + ".  Not found exception. " + nnfe.getMessage());
      returnValue = -2;
    }
    catch (NamingException namingException) {
      log.info("***Lookup: " + jndiName + ".  Naming exception. " + namingException.getMessage());
      returnValue = -3;
    }
    catch (SQLException sex) {
      log.info("***Lookup: " + jndiName + ".  SQL exception. " + sex.getMessage());
      returnValue = -4;
    }
    catch (UnsupportedOperationException uoe) {
      log.info("***Lookup: " + jndiName + ".  UnsupportedOperationException. " + uoe.getMessage());
      returnValue = -5;
    }
    catch (Throwable excepter) {
      log.info("***Lookup: " + jndiName + ".  Throwable exception. ");
      returnValue = -10;
    }

    try {
      oos.writeObject("basicSuccess");
      oos.writeInt(returnValue);
      oos.writeObject(result);
      oos.flush();
    }
    catch (Throwable t) {
      log.error(t.getMessage());
    }
  }

  /**
   * Replies with whether the named domain has running jobs, plus an empty string. When the domain
   * cannot be found or queried, it replies with false and a failure report instead.
   */
  public static void doHasRunningJobsReq(ObjectInputStream ois, ObjectOutputStream oos, SessionData sessionData) throws ExtException {
    String response = "";
    boolean hasRunningJobs = false;
    try {
      String domain = (String) ois.readObject();
      ois.close();
      DomainConfig config = PSServlet.getConfigData(domain);
      hasRunningJobs = config.hasRunningJobs();
    }
    catch (Throwable t) {
      response = "doHasRunningJobs failed to determine if domain has running jobs." + (t instanceof ExtException ? (ExtException) t : ExtException.wrap(t, "")).buildReport();
    }

    try {
      oos.writeObject("basicSuccess");
      oos.writeBoolean(hasRunningJobs);
      oos.writeObject(response);
      oos.flush();
    }
    catch (Throwable t) {
      log.error(t.getMessage());
    }
  }

  /**
   * Replies with the scheduled-jobs state of the named domain, plus an empty string. When the
   * domain cannot be found or queried, it replies with 0 and a failure report.
   */
  public static void doHasSchedJobsEnabledReq(ObjectInputStream ois, ObjectOutputStream oos, String configPath) throws ExtException {
    String messages = "";
    int state = 0;
    try {
      String domain = (String) ois.readObject();
      ois.close();
      DomainConfig config = PSServlet.getConfigData(domain);
      // An unknown domain gives a null config, and this call then fails into the failure report
      // while the state stays 0.
      state = config.getSchedJobsState();
    }
    catch (Throwable t) {
      messages = "doHasSchedJobsEnabledReq failed to determine if domain has scheduled jobs enabled." + (t instanceof ExtException ? (ExtException) t : ExtException.wrap(t, "")).buildReport();
    }

    try {
      oos.writeObject("basicSuccess");
      oos.writeInt(state);
      oos.writeObject(messages);
      oos.flush();
    }
    catch (Throwable t) {
      log.error(t.getMessage());
    }
  }

  /**
   * On the server, lookup this datasource.  Try an assortment of paths.
   * @param dsName - The datasource name lookup.
   * @param useCache - use locally cached datasource.
   * @throws Throwable
   */
  public static DataSource lookupDataSource(String dsName, boolean useCache) throws Throwable {
    DataSource dataSource = null;
    Context envCtx = null;
    Context initCtx = null;

    // A cached hit returns at once and logs at info level. A miss goes through the full lookup
    // sequence and is cached only if found.
    if (useCache) {
      synchronized (dataSourceCache) {
        dataSource = (DataSource) dataSourceCache.get(dsName);
      }
      if (dataSource != null) {
        log.info("DataSource " + dsName + " found in cache.");
        return dataSource;
      }
    }

    //Create the initial context
    initCtx = new InitialContext();


    // Each attempt below has its own try, so a miss falls through to the next form of the name.
    // Creating the InitialContext, and the java:comp/env lookup, are not wrapped, so their
    // failures reach the caller.
    try {
      dataSource = (DataSource) initCtx.lookup(dsName);
      log.debug("***Found DataSource at InitialContext: " + dsName);
    }
    catch (Throwable ts1) {
      log.debug("***DataSource Lookup error at InitialContext: " + dsName + ". " + ts1.getMessage());
    }

    // The "jdbc/" test looks anywhere in the name, not just at the start. A name MyDS is tried as
    // MyDS, then jdbc/MyDS, then jdbc/MyDS under java:comp/env, and last /jdbc/MyDS.
    if ((dataSource == null) && (dsName.indexOf("jdbc/") < 0)) {
      try {
        dataSource = (DataSource) initCtx.lookup("jdbc/" + dsName);
        log.debug("***Found DataSource at InitialContext + jdbc/ : " + dsName);
      }
      catch (Throwable ts1) {
        log.debug("***DataSource Lookup error at InitialContext + jdbc/ : " + dsName + ".  " + ts1.getMessage());
      }
    }

    if (dataSource == null) {
      // Try the standard "java:comp/env" environment context.
      log.debug("***DataSource try Tomcat java:comp/env Lookup.");
      // The java:comp/env lookup is not wrapped, so a naming error here ends the search and
      // reaches the caller.
      envCtx = (Context) initCtx.lookup("java:comp/env");
      log.debug("***Got java:comp/env envCtx.");

      if ((dsName.indexOf("jdbc/")) < 0) {  // No "jdbc/" in the name, prepend it.
        try {
          dataSource = (DataSource) envCtx.lookup("jdbc/" + dsName);
          log.debug("***Found DataSource at java:comp/env Context + jdbc/ : " + dsName);
        }
        catch (Throwable ts1) {
          log.debug("***DataSource Lookup error: java:comp/env/jdbc/" + dsName + ".  " + ts1.getMessage());
        }
      }

      else { // "jdbc/" already in the name
        try {
          dataSource = (DataSource) envCtx.lookup(dsName);
          log.debug("***Found DataSource at java:comp/env Context : " + dsName);
        }
        catch (Throwable ts1) {
          log.debug("***DataSource Lookup error: java:comp/env/" + dsName + ".  " + ts1.getMessage());
        }
      }
    }

    // The root-level forms are the last resort and are tried only while nothing has been found.
    if (dataSource == null) {
      // Try the name at the root level.
      if ((dsName.indexOf("jdbc/")) < 0) {
        try {
          dataSource = (DataSource) initCtx.lookup("/jdbc/" + dsName);
          log.debug("***Found DataSource at InitialContext + /jdbc/ : " + dsName);
        }
        catch (Throwable ts1) {
          log.debug("***DataSource Lookup error: /jdbc/" + dsName + ".  " + ts1.getMessage());
        }
      }
      else if (dsName.indexOf("/") < 0) {
        try {
          dataSource = (DataSource) initCtx.lookup("/" + dsName);
          log.debug("***Found DataSource at InitialContext + / : " + dsName);
        }
        catch (Throwable ts1) {
          log.debug("***DataSource Lookup error: /" + dsName + ".  " + ts1.getMessage());
        }
      }
    }

    // Only a successful lookup that asked for caching is stored, under the exact name given, so
    // the names jdbc/MyDS and MyDS get separate entries.
    if (dataSource != null && useCache) {
      synchronized (dataSourceCache) {
        dataSourceCache.put(dsName, dataSource);
      }
    }

    return dataSource;
  }

  /**
   * Look up and return a datasource connection if successful.
   * @param jndiStr - the JNDI datasource name to look up.
   * @param user - The database user name; when blank, the datasource values are used.
   * @param pwd - Password value for the database user.
   * @return - The database connection.
   * @throws ExtException - For failure obtaining the connection and underlying error.
   */
  /** Connects through the data source of the given JNDI name (see {@link #getDataSourceConnection}). */
  public static Connection getConnection(String jndiStr, String user, String pwd) throws ExtException {
    return getDataSourceConnection(jndiStr, user, pwd);
  }

  /**
   * Looks the name up through the shared cache and opens a connection with the given credentials
   * only when both user and pwd are non-empty. A user with a blank password therefore falls back
   * to the data source's own credentials. A failed lookup and any connection error are both thrown
   * as ExtException.
   */
  public static Connection getDataSourceConnection(String jndiStr, String user, String pwd) throws ExtException {
    Connection conn = null;
    DataSource datasource = null;

    try {
      datasource = lookupDataSource(jndiStr, true);

      if (datasource != null) {
        // Both values must be non-null and non-empty to be used; any other combination takes the
        // data source's defaults.
        if (user != null && user.length() > 0 &&
            pwd  != null && pwd.length() > 0) {
          conn = datasource.getConnection(user, pwd);
          log.debug("Got connection, given user: " + user);
        }
        else {
          conn = datasource.getConnection();
          log.debug("Got connection for blank user and password, therefore using datasource values.");
        }
      }
      else {
        log.error("JNDI lookup failed for DataSource " + jndiStr + ".");
        // A missing data source is thrown inside the try, so the catch below wraps it a second
        // time with the connection message.
        throw new ExtException("JNDI lookup failed for DataSource  " + jndiStr + ".");
      }

    }
    catch (Throwable t) {    // Note this will include above ExtException
      log.warn("Failed to get connection for DataSource " + jndiStr + ". " + t.getMessage());
      throw ExtException.wrap(t, "Failed to get connection for DataSource " + jndiStr + ".  ");
    }

    return conn;
  }

  /**
   * On the server, lookup this JNDI String.  Try an assortment of paths.
   * @param jndiName - The JNDI name lookup.
   * @throws Throwable
   */
  public static Object lookupJndiString(String jndiName) throws Throwable {
    Object objA = null;
    Context envCtx = null;
    Context initCtx = null;

    // Create the initial context
    try {
      // Failures of the first lookup are swallowed, including a failure to create the
      // InitialContext, which leaves initCtx null.
      initCtx = new InitialContext();
      objA = (Object) initCtx.lookup(jndiName);
    }
    catch (Throwable ts1) {
    }

    // The java:comp/env lookup and the root lookup under it are not wrapped, so their naming
    // errors, or a null initCtx, reach the caller. That is how doGetJndiStringReq gets its
    // negative codes.
    if (objA == null) {
      // Try the standard "java:comp/env" environment context.
      envCtx = (Context) initCtx.lookup("java:comp/env");

      try {
        objA = (Object) envCtx.lookup(jndiName);
      }
      catch (Throwable ts1) {
      }

      if (objA == null) {
        if ((jndiName.indexOf("/")) < 0) {  // No "/" in the name, try it at the root.
          // For a name without "/", the root form under java:comp/env is tried only when the plain
          // environment lookup found nothing.
          objA = (Object) envCtx.lookup("/" + jndiName);
        }
      }
    }

    try {
      // The last attempt is the root form in the initial context, and its failures are swallowed
      // like the first lookup's.
      if (objA == null) {
        if ((jndiName.indexOf("/")) < 0) {  // No "/" in the name, try it at the root.
          objA = (Object) initCtx.lookup("/" + jndiName);
        }
      }
    }
    catch (Throwable ts1) {
    }

    if (objA == null) {
      log.info("***Did not find JNDI String: " + jndiName);
    }

    // Returns null when no form of the name was found, after logging the miss at info level.
    return objA;
  }

}
