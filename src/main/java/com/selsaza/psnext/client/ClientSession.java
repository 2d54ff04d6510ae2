package com.selsaza.psnext.client;

import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.domainconfig.DomainObject;
import com.selsaza.psnext.domainconfig.LicenseObject;
import com.selsaza.psnext.domainconfig.LoginDlg;
import com.selsaza.psnext.framework.NewIDProcessor;
import com.selsaza.psnext.framework.PSNextVersions;
import com.selsaza.psnext.framework.ProjectHierarchyManager;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.StartupDataProcessor;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.framework.Version;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.framework.ExtDBSchema;
import com.selsaza.psnext.framework.UserOptions;
import com.selsaza.psnext.projectplanner.ProjectMRUList;
import com.selsaza.psnext.util.Enigma;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * The connection of the client to its server: the servlet URL, the login name and password, and
 * what the server gave at login (session data, request header, user, licences, server
 * properties). The subclasses log in online, offline or to a training domain.
 */
public abstract class ClientSession {
    public static final Log log = Log.getLoggerFor(ClientSession.class);

    /** Answers the HTTP authentication of the servlet; one for the process. */
    protected static SimpleAuthImpl authenticator = null;

    /** URL of the server's web application, without "/PSServlet". */
    public URL baseUrl;
    /** The login name can't be changed in the login dialog. */
    public boolean autoReconnect;
    /** The locales the user may choose, ';'-separated. */
    public String loginTarget;
    /** The domain forces the country from the language (its ForceCountryByLanguage setting, given at launch). */
    public boolean forceCountryByLanguage;

    public String userName;
    /** Encrypted password. */
    public char[] password;
    public boolean showLoginDialog = false;

    /** Host of the client as the server sees it (or the name the session was made with). */
    public String sessionOption;
    /** Port of the client's socket as the server knows it. */
    public int retryCount;
    /** Status of the server's connection back to the client: "CommSuccess" when it worked. */
    public String commErrorText = "";

    public User user;
    public SessionData sessionData;
    public DBReqHeader dbReqHeader;
    public LicenseObject license;
    public LicenseObject trialLicense;
    public Rights globalRights = new Rights();
    /** Rights given to login(), which replace those of the server. */
    public Rights rights;
    public Version buildVersion = PSNextVersions.patchVersion;
    public Version serverVersion;
    /** Name of the server's instance, as given at login. */
    public String instanceName;
    /** Version of the server's JDBC driver, as given at login. */
    public int driverMajorVersion;
    public int driverMinorVersion;
    /** System properties of the server. */
    public Properties properties = new Properties();
    /** Path of the server's PSServer.properties. */
    public String configPath = "";
    /** Version of the database schema, as given at login. */
    public Version schemaVersion;
    /** The oldest server version the database allows, as given at login. */
    public Version minRequiredServer;
    /** The server's user passwords are enabled, so an administrator may reset them. */
    public boolean passwordResetAllowed = false;
    /** User passwords are authenticated by the server itself (passwords and password authentication enabled). */
    public boolean internalAuthentication = false;
    /** The same setting as {@link #internalAuthentication}, as the about box names it. */
    public boolean builtInAuthentication = false;
    /** The user may change the password: only with the server's own password authentication. */
    public boolean canChangePassword = false;
    /** The server salts the user passwords it stores. */
    public boolean passwordSaltingEnabled = false;
    /** The domain's password hash algorithm (e.g. "SHA-256"), as given at login. */
    public String passwordHash;
    /** State of the scheduled jobs on the servers: 0 disabled, 1 enabled, 2 mixed. */
    public int scheduledJobsState = 0;
    public Map typeInfoMap;

    /** The domain's licence is authenticated and its administrator verified. */
    public boolean authenticated = false;
    public boolean adminVerified = false;
    /** Login tries allowed to the user. */
    public int retryLimit = 3;

    private int timeout = 0;
    private String databaseEncoding;
    private long savedSessionId = -1;
    private ProjectHierarchyManager hierarchyManager = new ProjectHierarchyManager();

    /** Ids handed out from the block the server allocated. */
    private int idBlockSize = 50;
    private long nextId = 0;
    private long idBlockEnd = 0;

    /** How this session saves projects (see {@link #getSaveSettings()}). */
    private final SaveSettings saveSettings = new SaveSettings();

    /**
     * The session's save setting: when enabled, a project save is sent as a lightweight save
     * (ProjectProcessor flag 8) that the server finishes in the background while the client goes
     * on. Set from the "perform save in background" option.
     */
    public static class SaveSettings {
        private boolean performInBackground = false;

        /** @return true when saves are performed in the background */
        public boolean isEnabled() {
            return performInBackground;
        }

        public void setPerformInBackground(boolean performInBackground) {
            this.performInBackground = performInBackground;
        }
    }

    public SaveSettings getSaveSettings() {
        return saveSettings;
    }

    /** @return the version of the database schema, as given at login */
    public Version getSchemaVersion() {
        return schemaVersion;
    }

    /** @return the locales the user may choose, ';'-separated (e.g. "en_US;de_DE") */
    public String getLocales() {
        return loginTarget;
    }

    /** @return the URL of the server's web application */
    public URL getBaseURL() {
        return baseUrl;
    }

    /** @return the server's web application URL as text ending in '/', for relative pages (e.g. licences), or "" */
    public String getBasePath() {
        if (baseUrl == null) {
            return "";
        }
        String path = baseUrl.toExternalForm();
        return path.endsWith("/") ? path : path + "/";
    }

    /** @return the URL of the server's web application, where the client's code came from */
    public URL getCodeBase() {
        return baseUrl;
    }

    /**
     * A session without a window (batch, API).
     * @param name the name of the session
     */
    public ClientSession(String name) {
        this.sessionOption = name;
        // an API session is named by the server's URL (api.Session passes it here)
        try {
            if (name != null && name.indexOf("://") > 0)
                this.baseUrl = new URL(name);
        } catch (MalformedURLException e) {
            // a plain label: no server URL
        }
    }

    /**
     * @param baseUrl URL of the server's web application
     * @param userName login name, or null to ask
     * @param password encrypted password, or null
     * @param userNameDisabled the login name can't be changed
     * @param localeList the locales, ';'-separated
     * @param compactMode the domain forces the country from the language (ForceCountryByLanguage)
     */
    public ClientSession(URL baseUrl, String userName, char[] password, boolean userNameDisabled,
            String localeList, boolean compactMode) {
        this.baseUrl = baseUrl;
        this.userName = userName;
        this.password = password;
        this.autoReconnect = userNameDisabled;
        this.loginTarget = localeList;
        this.forceCountryByLanguage = compactMode;
        this.sessionOption = baseUrl == null ? "" : baseUrl.getHost();
    }

    /**
     * Reads the client's properties: PSClient.properties from the class path, else from the user's
     * home, else from the working directory.
     * @param loadedFrom receives the name of the file read
     * @return the properties, empty when no file was found
     */
    public static Properties loadClientProperties(StringBuffer loadedFrom) {
        Properties p = new Properties();
        String name = "";
        InputStream in = ClientSession.class.getResourceAsStream("/com/selsaza/psnext/client/PSClient.properties");
        if (in != null) {
            name = "/com/selsaza/psnext/client/PSClient.properties";
        } else {
            File[] candidates = { new File(System.getProperty("user.home"), "PSClient.properties"),
                    new File(System.getProperty("user.dir"), "PSClient.properties") };
            for (int i = 0; i < candidates.length && in == null; i++) {
                if (candidates[i].isFile()) {
                    try {
                        in = new FileInputStream(candidates[i]);
                        name = candidates[i].getAbsolutePath();
                    } catch (IOException e) {
                        // try the next place
                    }
                }
            }
        }
        if (in != null) {
            try {
                p.load(in);
                in.close();
            } catch (IOException e) {
                log.warn("Could not read client properties " + name, e);
            }
        }
        if (loadedFrom != null) {
            loadedFrom.setLength(0);
            loadedFrom.append(name);
        }
        return p;
    }

    /**
     * Asks the server for the startup data and logs in; keeps what the server gives.
     * @return the startup data, or null when the server refused the login
     */
    public StartupDataProcessor login() throws ExtException {
        // The client reads the server's records (the logging-in user, the table data sent at
        // startup) through the table definitions, as the server does.
        ExtDBSchema.registerTables();
        StartupDataProcessor startup = new StartupDataProcessor();
        String trainingPattern = this instanceof TrainingClientSession ? ((TrainingClientSession) this).trainingName : null;
        boolean ok = startup.getStartupData(getServletURL(), getUserName(), getPassword(), trainingPattern, true, 0);
        if (!ok) {
            return null;
        }
        sessionData = startup.getSessionData();
        dbReqHeader = startup.getDbHeader();
        if (sessionData != null) {
            sessionData.setServletURL(getServletURL());
            sessionData.setDBHeader(dbReqHeader);
        }
        user = startup.getLoggingInUser();
        // the user works on the session's sandbox, as the log-in loop binds it
        user.setSandbox(getSandbox());
        license = startup.getLicense();
        trialLicense = startup.getUserLicense();
        serverVersion = startup.getServerVersion();
        instanceName = startup.getInstanceName();
        driverMajorVersion = startup.getDbMajorVersion();
        driverMinorVersion = startup.getDbMinorVersion();
        if (startup.getSystemProperties() != null) {
            properties = startup.getSystemProperties();
        }
        if (startup.getDomainConfigFilename() != null) {
            configPath = startup.getDomainConfigFilename();
        }
        schemaVersion = startup.getDbVersion();
        minRequiredServer = startup.getRequiredVersion();
        passwordResetAllowed = startup.isUserPasswordsEnabled();
        internalAuthentication = startup.isPasswordAuthAvailable();
        builtInAuthentication = internalAuthentication;
        canChangePassword = internalAuthentication;
        scheduledJobsState = startup.getSchedJobsState();
        passwordSaltingEnabled = startup.isPasswordSaltingEnabled();
        passwordHash = startup.getPasswordHash();
        if (startup.getClientHost() != null) {
            sessionOption = startup.getClientHost();
        }
        retryCount = startup.getPort();
        commErrorText = startup.getCommStatus() == null ? "" : startup.getCommStatus();
        databaseEncoding = startup.getDbEncoding();

        // The server may ask that the user be authenticated by its application server too.
        int authPort = 0;
        if (startup.isAuthenticateWithLocalAppServer() && startup.getLocalAppServerPort() != null
                && startup.getLocalAppServerPort().length() > 0) {
            authPort = Integer.parseInt(startup.getLocalAppServerPort().trim());
        }
        StringBuffer authMessage = new StringBuffer();
        int authCode = postStartupRequest(getServletURL(), authMessage, authPort);
        if (authCode != 200) {
            log.warn("Authentication refused (" + authCode + "): " + authMessage);
            return null;
        }
        onStartup(startup);
        return startup;
    }

    /**
     * Authenticates the user with the server's application server after the startup data,
     * when the server asks for it.
     * @param servletUrl the URL of the servlet
     * @param message receives the answer of the server
     * @param port the port of the application server, or 0 when it needs no authentication
     * @return the HTTP status of the authentication (200 when accepted)
     */
    public abstract int postStartupRequest(String servletUrl, StringBuffer message, int port);

    /**
     * Called with the startup data once the server accepted the login.
     */
    public void onStartup(StartupDataProcessor startup) {
    }

    /**
     * @return the sandbox of the session's data
     */
    public abstract Sandbox getSandbox();

    /** Keeps the licence the server gave for the domain (see {@link #license}). */
    public void setLicense(LicenseObject license) {
        this.license = license;
    }

    /** @return the options of the session's user */
    public UserOptions getUserOptions() {
        return user.getUserOptions();
    }

    /** @return the most-recently-used project list, kept in the sandbox's preferences */
    public ProjectMRUList getProjectMRUList() {
        return getSandbox().getPreferences().getProjectMRUList();
    }

    /**
     * Makes sure a login name and password are known, asking with the login dialog when they are
     * missing or the dialog is requested.
     * @return false when the user cancelled
     */
    public boolean ensureLogin() {
        boolean known = userName != null && userName.length() > 0 && password != null;
        if (known && !showLoginDialog) {
            return true;
        }
        if (!Util.areDialogsAllowed()) {
            return known;
        }
        DomainObject domain = new DomainObject(getDomainCode(), serverAddress(), "", "", "");
        LoginDlg.AuthenticationParms parms = new LoginDlg.AuthenticationParms(domain,
                userName == null ? "" : userName,
                password == null ? "" : Enigma.decryptString(new String(password)));
        LoginDlg dlg = new LoginDlg(Client.getBaseFrame(), null, parms, !autoReconnect, false, true);
        dlg.setLocationRelativeTo(null);
        dlg.setVisible(true);
        if (dlg.getFieldData() != 1) {
            return false;
        }
        userName = parms.loginId;
        password = Enigma.encryptString(parms.password).toCharArray();
        showLoginDialog = false;
        return true;
    }

    /**
     * @return host, port and context of the server, as a domain's ServletURL
     */
    private String serverAddress() {
        if (baseUrl == null) {
            return "";
        }
        return baseUrl.getHost() + (baseUrl.getPort() > 0 ? ":" + baseUrl.getPort() : "") + baseUrl.getPath();
    }

    /**
     * @return the URL of the server's PSServlet
     */
    public String getServletURL() {
        if (baseUrl == null) {
            return sessionData != null ? sessionData.getServletURL() : null;
        }
        String url = baseUrl.toString();
        if (url.endsWith("/PSServlet")) {
            return url;
        }
        return url.endsWith("/") ? url + "PSServlet" : url + "/PSServlet";
    }

    public String getServerURL() {
        return getServletURL();
    }

    /**
     * @return the host of the server
     */
    public String getDomainName() {
        return baseUrl == null ? "" : baseUrl.getHost();
    }

    /**
     * @return the domain of the server that this session logs in to
     */
    public String getDomainCode() {
        if (dbReqHeader != null && dbReqHeader.getConnParam() != null) {
            return dbReqHeader.getConnParam().getDomainPath();
        }
        return serverAddress();
    }

    /**
     * @return the host of the client as the server knows it
     */
    public String getSessionOption() {
        return sessionOption;
    }

    public void setSessionOption(String sessionOption) {
        this.sessionOption = sessionOption;
    }

    /**
     * @return the port of the client's socket as the server knows it
     */
    public int getRetryCount() {
        return retryCount;
    }

    public String getUserName() {
        return userName;
    }

    public String getLoginName() {
        return userName;
    }

    /**
     * @return the encrypted password
     */
    public char[] getPassword() {
        return password;
    }

    /**
     * @return the password given before the login; empty when the user must type it
     */
    public String getPasswordHint() {
        return password == null ? "" : new String(password);
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * @return true when this session holds a user whose records (base user or person) are not
     *         current with the database (created, updated or deleted and not yet saved)
     */
    public boolean hasUserChanges() {
        return user != null && user.getDBstate() != PersistentObject.DB_CURRENT;
    }

    public SessionData getSessionData() {
        return sessionData;
    }

    public DBReqHeader getDBReqHeader() {
        return dbReqHeader;
    }

    /**
     * @return the names of the application servers the session knows, each followed by a comma:
     *         the instance name the server gave at startup (see {@link #instanceName})
     */
    public String getServerNames() {
        return (instanceName == null ? "" : instanceName) + ",";
    }

    /**
     * @return the session, which holds its user's records (see {@link #getUser()} and
     *         {@link #hasUserChanges()}) for the user processing of a local login
     */
    public ClientSession getUserProcessor() {
        return this;
    }

    /** Stores the scheduled jobs state the server reported (see {@link #scheduledJobsState}). */
    public void update(int schedJobsState) {
        scheduledJobsState = schedJobsState;
    }

    /** @return the session's DBReqHeader (see {@link #getDBReqHeader()}) */
    public DBReqHeader getDBConnection() {
        return dbReqHeader;
    }

    public DBReqHeader getServer() {
        return dbReqHeader;
    }

    /** @return true if the session's user has the given right (by its number) */
    public boolean hasPermission(int right) {
        return (rights != null ? rights : globalRights).hasRight(right);
    }

    /** @return the rights of the session's user (those the log-in left in globalRights) */
    public Rights getRights() {
        return globalRights;
    }

    /** @return the client id the server gave this session (see {@link SessionData#getClientID()}) */
    public int getClientID() {
        return sessionData.getClientID();
    }

    public DBMetaData getMetaData() {
        return dbReqHeader == null ? null : dbReqHeader.getMetaData();
    }

    public long getSessionID() {
        return sessionData == null ? 0 : sessionData.getSessionID();
    }

    /**
     * Gives the session another id for a while (synchronization with the offline database);
     * restoreSessionId gives back the own one.
     */
    public void setSessionId(long id) {
        if (savedSessionId == -1) {
            savedSessionId = sessionData.getSessionID();
        }
        sessionData.setSessionID(id);
    }

    public void restoreSessionId() {
        if (savedSessionId != -1) {
            sessionData.setSessionID(savedSessionId);
            savedSessionId = -1;
        }
    }

    /**
     * @param timeout minutes of inactivity after which the session ends; 0 for never
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * @return true while the session is logged in to its server
     */
    public boolean isAvailable() {
        return sessionData != null && user != null;
    }

    /**
     * @return true when the session reaches its server (the offline session its embedded one)
     */
    public boolean hasServerConnection() {
        return true;
    }

    /**
     * @return true when the session may log in
     */
    public boolean isReadyForLogin() {
        return true;
    }

    /**
     * @return true when the user's changes are saved to the server
     */
    public boolean isSaveEnabled() {
        return false;
    }

    /**
     * @return the domain's licence is authenticated and its administrator verified
     */
    public boolean isFullyAuthenticated() {
        return authenticated && adminVerified;
    }

    /**
     * @return true when the licence of the domain ends the program at its expiry (a trial)
     */
    public boolean isDemoMode() {
        return license != null && Boolean.valueOf(license.getExpirationTermination()).booleanValue();
    }

    /**
     * @return the locale of the server, as language_COUNTRY
     */
    public String getServerLocale() {
        String language = properties.getProperty("user.language", "en");
        String country = properties.getProperty("user.country", "");
        return country.length() > 0 ? language + "_" + country : language;
    }

    public String getDatabaseEncoding() {
        return databaseEncoding;
    }

    public ProjectHierarchyManager getHierarchyManager() {
        return hierarchyManager;
    }

    /**
     * @param size how many ids are asked of the server at a time
     */
    public void setIdBlockSize(int size) {
        idBlockSize = Math.max(1, size);
    }

    /**
     * @return a new id; a block of ids is asked of the server when the last one is used
     */
    public synchronized long allocateId() throws ExtException {
        if (nextId >= idBlockEnd) {
            nextId = NewIDProcessor.getNewId(sessionData, dbReqHeader, idBlockSize);
            idBlockEnd = nextId + idBlockSize;
        }
        return nextId++;
    }

    /**
     * Ends the session: stops the client's socket for the server's messages.
     */
    public void shutdown() {
        try {
            if (StartupDataProcessor.socketThread != null) {
                StartupDataProcessor.socketThread.getServerSocket().close();
                StartupDataProcessor.socketThread = null;
            }
        } catch (Throwable t) {
            log.debug("Closing the client socket", t);
        }
        sessionData = null;
    }
}
