/*
 * Holds one domain's settings, read once from a DomainObject in the constructor, and manages that
 * domain's runtime state: scheduled servlet jobs, trigger jobs, email triggers and a cached server
 * sandbox. createJobs reads active job definitions from the database and hands them to
 * recreateJobs, which keeps still-valid jobs, disables stale ones and schedules new ones through
 * the PSServlet singleton. A repeating monitorJobs task calls refreshJobsIfNecessary, which
 * rebuilds jobs only when the stored job-definition generation changes. The servletJobs list is
 * the shared lock for all job-list changes, and the getters for the sandbox and its latest items
 * are synchronized on this object. stopAllJobs and restartAllJobs switch the sjdisabled flag that
 * createJobs and refreshJobsIfNecessary check first.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBConnParam;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.DBSchema;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.domainconfig.DomainObject;
import com.selsaza.psnext.domainconfig.InstanceList;
import com.selsaza.psnext.domainconfig.LicenseObject;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.customize.CustomEventInfo;
import com.selsaza.psnext.framework.customize.CustomServletEventInfo;
import com.selsaza.psnext.poolmanutil.JDBCPool;
import com.selsaza.psnext.projectplanner.AsgnSummaryPerson;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.servlet.ServletJob;
import com.selsaza.psnext.servlet.ServletJobDefTableDef;
import com.selsaza.psnext.servlet.ServletJobDefinition;
import com.selsaza.psnext.setup.EmailSetupObject;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.TimerTask;
import java.util.Vector;

/*
 * This class contains the configuration data for a single domain
 */
public class DomainConfig {
    private static Log log = Log.getLoggerFor(DomainConfig.class);

    /**
     * Connection parameters, metadata and timeout for this domain; each database access below
     * opens its own Database from this header and closes it in a finally block.
     */
    private DBReqHeader dbReqHeader;

    /**
     * Dotted domain path; getHost returns the part before its first dot, so the path is expected
     * to contain one.
     */
    private String domainPath;
    private String aliasHost;
    private String aliasPort;
    private String aliasContext;

    private String logConfigFilename;
    private String domainConfigFilename;

    private LicenseObject licenseAllocation;
    private boolean createFKs;
    private boolean useNCharDataTypes;
    private int numberOfTrainingDomains;
    private int trainingInactivityTimeout;
    private boolean isTrainingDomain = false; // not stored permanently

    /**
     * Scanned in list order by getCustomListenerInfo, and the first entry with a matching event id
     * wins.
     */
    private List customServletEventInfoList;

    /**
     * getSchedJobsState counts these instances and checks each against schedJobsInstanceList,
     * which schedJobsEnabled tests by instance name.
     */
    public InstanceList instanceList;
    public InstanceList schedJobsInstanceList;

    private JreParameters jreParameters;
    private boolean enableAlerts = true;

    private boolean showSavePwd = true;

    private boolean enableUserPasswords = false;

    private boolean enableUserPasswordAuthentication = false;

    // Boolean to decide whether we do app server authentication or not.
    private boolean authenticateWithLocalAppServer = false;

    // Boolean to force UI to reset country code based on the language selected
    // by the user.
    private boolean forceCountryByLanguage = false;

    // The port used in the url for the authentication.
    private String authenticateWithLocalAppServerPort;

    // The client protocol to use for the authentication url, HTTP or HTTPS.
    private String authenticateWithLocalAppServerClientProtocol;

    // Comma separated list of available languages.
    private String availableLanguages;

    // Backup counter, updates are prevented while it is above zero
    private int backupPreventUpdates = 0;
    // Restore counter, logins are prevented while it is above zero
    private int restorePreventLogins = 0;
    // Port to which logins are redirected over https
    private int forcedHttpsLoginPort = 0;
    // Full URL to override alias host and port
    private String webStartOverrideURLForAlias;
    /**
     * Raw encoding as stored; it may carry a leading '*' that getDBEncoding removes.
     */
    private String dbEncoding;
    private String dbSchemaPropPath;

    private String passwordHash;
    private boolean passwordSalting;

    private String appServerAuthCharSet;

    // status
    public static final int ACTIVE_DOMAIN = 0;
    public static final int INACTIVE_DOMAIN = 1;
    public static final int INACTIVE_DOMAIN_WRONG_INSTANCE = 2;

    /**
     * ACTIVE_DOMAIN is 0, and isActive treats any larger value, such as either INACTIVE constant,
     * as inactive.
     */
    private int status = ACTIVE_DOMAIN;

    // schedlued jobs state
    public static final int SCHEDULED_JOBS_DISABLED = 0;
    public static final int SCHEDULED_JOBS_ENABLED = 1;
    public static final int SCHEDULED_JOBS_MIXED = 2;

    /**
     * Two-level map filled by captureColumnLengthOverrides: unquoted table name to a map of
     * unquoted column name to an Integer length; null when nothing was captured or the capture
     * failed.
     */
    private Map colLenOverrideMap;

    // Job status, hidden from user
    private transient LinkedNodeList servletJobs = new LinkedNodeList();
    /**
     * Job definitions that react to events, rebuilt on every createJobs call; they are kept
     * whether or not the definition is active.
     */
    private transient LinkedNodeList triggerJobs = new LinkedNodeList();
    /**
     * Active CustomEmail entries loaded by createEmailJobs and scanned by the email trigger
     * methods.
     */
    private transient LinkedNodeList emailJobs = new LinkedNodeList();
    /**
     * Job-definition generation the current servletJobs were built from; the initial -1 makes the
     * first readable generation count as a change in refreshJobsIfNecessary.
     */
    private transient long servletJobsVersion = -1;
    /**
     * Repeating monitorJobs task; killJobMonitor cancels it and sets it back to null.
     */
    private transient TimerTask servletJobMonitor;
    /**
     * 600000 milliseconds is ten minutes between checks for changed job definitions.
     */
    private static final int JOB_CHANGE_CHECK_INTERVAL = 600000; // in
    // milliseconds

    private long uniqueID = -1;

    /**
     * Cached server-side sandbox that the synchronized getters copy from; null until initialised,
     * after failure, or after prepForDelete(true).
     */
    private Sandbox sandbox = null;
    /**
     * Defaults to true; only an EnablePersistentSandbox setting whose text is exactly "false"
     * turns it off.
     */
    private boolean enablePersistentSandbox = true;

    /**
     * The getter returns this table itself, so callers add to and read from the same per-domain
     * store.
     */
    private Hashtable sdata = new Hashtable();

    public Hashtable getSData() {
        return sdata;
    }

    /**
     * Copies every setting out of the DomainObject once; later changes to that object are not seen
     * here unless a setter is called.
     */
    public DomainConfig(DomainObject dc, String filename, DBConnParam dbConnInfo, DBMetaData dbMetaData) {
        dbReqHeader = new DBReqHeader(dc, dbConnInfo, dbMetaData);
        domainPath = dc.getDomain();
        domainConfigFilename = filename;

        licenseAllocation = dc.getLicenseAllocation();
        createFKs = dc.getCreateFKs();
        useNCharDataTypes = dc.getUseNCharDataTypes();
        numberOfTrainingDomains = dc.getNumberOfTrainingDomains();
        trainingInactivityTimeout = dc.getTrainingInactivityTimeout();
        aliasHost = dc.getAliasHost();
        aliasPort = dc.getAliasPort();
        aliasContext = dc.getAliasContext();
        jreParameters = new JreParameters(dc.getJpiMimeType(), dc.getJpiObjClassid(), dc.getJpiObjCodebase(),
                dc.getJwsVersion(), dc.getJwsHref());

        showSavePwd = dc.showSavePwd();

        // Only the two basic states are set here; INACTIVE_DOMAIN_WRONG_INSTANCE can only come
        // from setStatus.
        if (dc.isActive()) {
            status = ACTIVE_DOMAIN;
        } else {
            status = INACTIVE_DOMAIN;
        }

        logConfigFilename = (String) dc.get("LogConfigFile");

        enableAlerts = dc.enableAlerts();
        enableUserPasswords = dc.enableUserPasswords();
        enableUserPasswordAuthentication = dc.enableUserPasswordAuthentication();
        authenticateWithLocalAppServer = dc.authenticateWithLocalAppServer();
        authenticateWithLocalAppServerPort = dc.getAuthenticateWithLocalAppServerPort();
        authenticateWithLocalAppServerClientProtocol = dc.getAuthenticateWithLocalAppServerClientProtocol();

        customServletEventInfoList = dc.getCustomServletEventInfo();

        instanceList = dc.getInstanceList();
        schedJobsInstanceList = dc.getSchedJobsInstanceList();

        // toString lets either a Boolean or a String value be compared against "false".
        Object enablePersistentSandboxFlag = dc.get("EnablePersistentSandbox");
        if (enablePersistentSandboxFlag != null && enablePersistentSandboxFlag.toString().equals("false"))
            enablePersistentSandbox = false;

        forcedHttpsLoginPort = dc.getForcedHttpsLoginPort();
        webStartOverrideURLForAlias = dc.getWebStartOverrideURLForAlias();

        availableLanguages = dc.getAvailableLanguages();
        forceCountryByLanguage = dc.getForceCountryByLanguage();

        // Each counter goes up by one here, so a later setRestorePreventLogins(false) and
        // setBackupPreventUpdates(false) are needed to bring them back to zero; stopAllJobs also
        // sets sjdisabled so createJobs does nothing until restartAllJobs.
        if (dc.preventDBUpdates()) {
            setRestorePreventLogins(true);
            setBackupPreventUpdates(true);
            stopAllJobs();
        }

        dbEncoding = dc.getRawDBEncoding();

        dbSchemaPropPath = dc.getDBSchemaPropPath();
        passwordHash = dc.getPasswordHash();
        passwordSalting = dc.getPasswordSalting();
        appServerAuthCharSet = dc.getAppServerAuthCharSet();
    }

    /********************************************************************************************/
    /*************************************** DB Schema Override Mgmt ***********************************/
    /********************************************************************************************/
    public void captureColumnLengthOverrides() {
        Database db = null;
        // Cleared first so that if loading fails the map stays null and getColLength falls back to
        // each column's declared length.
        colLenOverrideMap = null;
        try {
            db = new Database(dbReqHeader.getConnParam(), dbReqHeader.getMetaData(), dbReqHeader.getTimeout());
            colLenOverrideMap = DBSchema.loadTableData(db);
        } catch (Throwable t) {
            log.warn("Could not capture database column override sizes. Defaults will be used.", t);
        } finally {
            if (db != null) {
                try {
                    // A failed close is ignored because the override map has already been captured
                    // or abandoned at this point.
                    db.close2();
                } catch (DBInterfaceException ie) {
                    // ignored
                }
            }
        }
    }

    /**
     * Looks up the override by unquoted table name, then unquoted column name; when the map, the
     * table entry or the column entry is missing, the ColDef's own length is returned.
     */
    public int getColLength(ColDef colDef) {
        if (colLenOverrideMap != null) {
            Map tableMap = (Map) colLenOverrideMap.get(colDef.getUnquotedTableName());
            if (tableMap != null) {
                Integer len = (Integer) tableMap.get(colDef.getUnquotedName());
                if (len != null)
                    return len.intValue();
            }
        }
        return colDef.getColLength();
    }

    // Merges the schema property file of the given domain with the captured
    // column length overrides
    public Properties getOverrideProperties(DomainConfig theDomain) {
        // Starts from the schema property file named by the given domain but uses this object's
        // captured overrides, which may both be absent.
        Properties props = DBSchema.loadProperties(theDomain.getDBSchemaPropPath());
        Map colOverride = getColLenOverrideMap();
        if (colOverride != null && colOverride.size() > 0) {
            if (props == null) {
                props = new Properties();
            }
            for (Iterator itr = colOverride.entrySet().iterator(); itr.hasNext();) {
                Map.Entry entry = (Map.Entry) itr.next();
                Map tableMap = (Map) entry.getValue();
                for (Iterator itr2 = tableMap.entrySet().iterator(); itr2.hasNext();) {
                    Map.Entry entry2 = (Map.Entry) itr2.next();
                    Integer newLen = (Integer) entry2.getValue();
                    int oldLen = -1;
                    // Key has the form table.column.size, for example a TASKS table and NAME
                    // column give "TASKS.NAME.size".
                    String propKey = entry.getKey().toString() + "." + entry2.getKey() + ".size";
                    String oldStr = props.getProperty(propKey);
                    if (oldStr != null) {
                        try {
                            oldLen = Integer.parseInt(oldStr);
                        } catch (NumberFormatException nfe) {
                        }
                    }
                    // An override only replaces a larger value: with "TASKS.NAME.size" set to 100
                    // and a captured length of 255, 255 is stored; a missing or non-numeric old
                    // value counts as -1, so any override wins.
                    if (oldLen < newLen.intValue()) {
                        props.put(propKey, newLen);
                    }
                }
            }
        }
        // An empty result is returned as null, so callers only have to test for null.
        if (props != null && props.isEmpty())
            props = null;
        return props;
    }

    /********************************************************************************************/
    /******************************************* Getters *************************************/
    /********************************************************************************************/
    public DBReqHeader getDBReqHeader() {
        return dbReqHeader;
    }

    public String getDomainPath() {
        return domainPath;
    }

    public String getHost() {
        // For a path "alpha.beta" this gives "alpha"; indexOf returns -1 when there is no dot.
        int i = domainPath.indexOf('.');
        String host = domainPath.substring(0, i);
        return host;
    }

    public String getAliasHost() {
        return aliasHost;
    }

    public String getAliasPort() {
        return aliasPort;
    }

    public String getAliasContext() {
        return aliasContext;
    }

    public String getLogConfigFilename() {
        return logConfigFilename;
    }

    public String getDomainConfigFilename() {
        return domainConfigFilename;
    }

    public LicenseObject getLicenseAllocation() {
        return licenseAllocation;
    }

    public Map getColLenOverrideMap() {
        return colLenOverrideMap;
    }

    public void setLicenseAllocation(LicenseObject lo) {
        licenseAllocation = lo;
    }

    // View definitions are always enabled.
    public boolean enableViewDefinitions() {
        return true;
    }

    public boolean getCreateFKs() {
        return createFKs;
    }

    public boolean getUseNCharDataTypes() {
        return useNCharDataTypes;
    }

    public int getNumberOfTrainingDomains() {
        return numberOfTrainingDomains;
    }

    public int getTrainingInactivityTimeout() {
        return trainingInactivityTimeout;
    }

    public boolean isTrainingDomain() {
        return isTrainingDomain;
    }

    public boolean enableAlerts() {
        return enableAlerts;
    }

    public boolean enableUserPasswords() {
        return enableUserPasswords;
    }

    public boolean enableUserPasswordAuthentication() {
        // Both flags must be true; password authentication is off whenever user passwords are off.
        return enableUserPasswords() && enableUserPasswordAuthentication;
    }

    public boolean authenticateWithLocalAppServer() {
        return authenticateWithLocalAppServer;
    }

    public String getAuthenticateWithLocalAppServerPort() {
        return authenticateWithLocalAppServerPort;
    }

    public String getAuthenticateWithLocalAppServerClientProtocol() {
        return authenticateWithLocalAppServerClientProtocol;
    }

    /**
     * Setter that shares its name with the getter; the flag is kept in memory only.
     */
    public void isTrainingDomain(boolean isTrainingDomain) {
        this.isTrainingDomain = isTrainingDomain;
    }

    public CustomServletEventInfo getCustomListenerInfo(int evtType) {
        // Expects a non-null list; returns the first entry whose event id equals evtType, or null
        // when none match.
        if (customServletEventInfoList.size() > 0) {
            for (Iterator evtListeners = customServletEventInfoList.iterator(); evtListeners.hasNext();) {
                CustomServletEventInfo nextEntry = (CustomServletEventInfo) evtListeners.next();
                if (nextEntry.getEventId() == evtType) {
                    return nextEntry;
                }
            }
        }
        return null;
    }

    /**
     * A new listener is created on each call through the matching entry; null when no entry is
     * registered for the event type.
     */
    public EventListener getCustomListener(int evtType) throws ExtException {
        CustomEventInfo ievtInfo = getCustomListenerInfo(evtType);
        EventListener customListener = null;
        if (ievtInfo != null) {
            customListener = ievtInfo.createListener();
        }

        return customListener;
    }

    public JreParameters getJreParameters() {
        return jreParameters;
    }

    public String getDataSourceName() {
        return dbReqHeader.getConnParam().getDataSource();
    }

    public boolean usingDataSource() {
        String dataSourceName = getDataSourceName();
        // A non-empty data source name means connections come from it rather than from the
        // domain's JDBC pool, as refreshJobsIfNecessary relies on.
        return dataSourceName != null && (dataSourceName.length() > 0);
    }

    public boolean showSavePwd() {
        return showSavePwd;
    }

    /********************************************************************************************/
    /********************************************* Backup ***********************************************/
    /********************************************************************************************/
    public boolean getBackupPreventUpdates() {
        // A counter rather than a flag, so overlapping backups stack: updates stay blocked while
        // any of them is still running.
        return backupPreventUpdates > 0;
    }

    /**
     * Two calls with true followed by one call with false leave the counter at 1, so updates are
     * still blocked until the second false.
     */
    public void setBackupPreventUpdates(boolean f) {
        if (f)
            backupPreventUpdates++;
        else
            backupPreventUpdates--;
    }

    /**
     * Exception type with empty message tied to the backup block on updates.
     */
    public static class BackupUpdateException extends DBInterfaceException {
        private static final long serialVersionUID = 1L;

        public BackupUpdateException() {
            super(null, "");
        }
    }

    /********************************************************************************************/
    /****************************************** Import/Restore *******************************************/
    /********************************************************************************************/
    public boolean getRestorePreventLogins() {
        // Counter behaves like the backup one: logins stay blocked while it is above zero.
        return restorePreventLogins > 0;
    }

    /**
     * Calls must be paired; each true adds one and each false removes one, with no floor at zero.
     */
    public void setRestorePreventLogins(boolean f) {
        if (f)
            restorePreventLogins++;
        else
            restorePreventLogins--;
    }

    /**
     * Exception type with empty message tied to the restore block on logins.
     */
    public static class RestoreLoginException extends DBInterfaceException {
        private static final long serialVersionUID = 1L;

        public RestoreLoginException() {
            super(null, "");
        }
    }

    /********************************************************************************************/
    /****************************************** Domain Management ******************************************/
    /********************************************************************************************/
    public boolean isActive() {
        // Any status at or below ACTIVE_DOMAIN counts as active.
        return status > ACTIVE_DOMAIN ? false : true;
    }

    /********************************************************************************************/
    /****************************************** Multi Language ****************************************/
    /********************************************************************************************/
    public int getForcedHttpsLoginPort() {
        return forcedHttpsLoginPort;
    }

    public String getWebStartOverrideURLForAlias() {
        return webStartOverrideURLForAlias;
    }

    public String getAvailableLanguages() {
        return availableLanguages;
    }

    public boolean getForceCountryByLanguage() {
        return forceCountryByLanguage;
    }

    public String getRawDBEncoding() {
        return dbEncoding;
    }

    public String getDBEncoding() {
        String enc = getRawDBEncoding();
        // Removes a single leading '*': "*UTF8" gives "UTF8", while "UTF8" and null come back
        // unchanged.
        if (enc != null && enc.startsWith("*")) {
            enc = enc.substring(1);
        }
        return enc;
    }

    public String getDBSchemaPropPath() {
        return dbSchemaPropPath;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public boolean usePasswordSalting() {
        return passwordSalting;
    }

    public String getAppServerAuthCharSet() {
        return appServerAuthCharSet;
    }

    /********************************************************************************************/
    /*************************************** Scheduled Job Mgmt ****************************************/
    /********************************************************************************************/
    public int getStatus() {
        return status;
    }

    public void setStatus(int s) {
        status = s;
    }

    public boolean schedJobsEnabled(String instanceName) {
        // True only when this instance name is listed for scheduled jobs in this domain.
        return schedJobsInstanceList.contains(instanceName);
    }

    public int getSchedJobsState() {
        // Zero instances gives zero matches and so reports SCHEDULED_JOBS_DISABLED.
        int numInstances = instanceList.size();
        int numWithJobs = 0;
        for (Iterator i = instanceList.iterator(); i.hasNext();) {
            if (schedJobsEnabled(i.next().toString())) {
                numWithJobs++;
            }
        }
        // With 3 instances of which 1 may schedule jobs, numWithJobs is 1, neither 0 nor 3, so
        // SCHEDULED_JOBS_MIXED is returned.
        if (numWithJobs == 0)
            return SCHEDULED_JOBS_DISABLED; // none of the servers can have jobs
                                            // in this state
        else if (numWithJobs == numInstances)
            return SCHEDULED_JOBS_ENABLED; // all of the servers can schedule
                                           // jobs
        else
            return SCHEDULED_JOBS_MIXED; // some of the servers can schedule
                                         // jobs
    }

    public long getUniqueID() {
        if (uniqueID == -1) {
            // -1 means not yet fetched; setting -2 before the attempt means a failed fetch leaves
            // -2 and is not retried by later calls.
            uniqueID = -2; // In case any errors occur, it only happens once!!
            Database db = null;
            try {
                DBReqHeader dbReqHeader = getDBReqHeader();
                // A fixed timeout of 1000 is used here instead of the header's own timeout.
                db = new Database(dbReqHeader.getConnParam(), dbReqHeader.getMetaData(), 1000);
                // Draws one new id from the "sessionID" sequence through NewIDProcessor, using a
                // SessionData built with the values 0 and 3.
                uniqueID = NewIDProcessor.getNewIdFromDb(db, new SessionData(0L, 3), 1, "sessionID");
            } catch (Throwable ignore) {
                Verify.logError(ignore, "Problems getting uniqueID");
            } finally {
                try {
                    if (db != null)
                        db.close2();
                } catch (Throwable tt) {
                    Verify.logError(tt, "Problems closing db for getUniqueID");
                }
            }
        }
        return uniqueID;
    }

    /*
     * Command to rescan and reschedule the jobs for a particular domain.
     */
    public static void doRescanServletJobs(ObjectInputStream ois, ObjectOutputStream oos, SessionData sd)
            throws Exception {
        // The request must carry the domain path first and the job id second, written in that
        // order by the caller.
        String domainPath = (String) ois.readObject();
        long sjID = ois.readLong();

        DomainConfig dc = PSServlet.getConfigData(domainPath);

        if (dc != null) {
            // Passing the job id lets that definition be loaded and scheduled even when this
            // instance is not enabled for scheduled jobs.
            dc.createJobs(sjID);
            oos.writeObject("basicSuccess");
        } else {
            oos.writeObject("basicFailure");
        }
        oos.flush();
    }

    /**
     * Refreshes the scheduled jobs when the job definitions in the database
     * have changed or when a refresh is forced.
     */
    public void refreshJobsIfNecessary(Object servlet, boolean forceRefresh) {
        // stopAllJobs sets this flag, so no refresh happens until restartAllJobs clears it.
        if (sjdisabled)
            return;
        // First we get the current version...
        JDBCPool pool = null;
        // The pool is only looked up when connections do not come from a data source.
        if (!usingDataSource())
            pool = PSServlet.getDomainPool(domainPath);

        if (usingDataSource() || (pool != null && pool.hasGoodConnections())) {
            long now = getServletJobsVersion();
            // A generation of -1 is treated as unreadable and leaves the current jobs in place.
            if (now != -1) {
                // Now check if they are stale
                if (now != servletJobsVersion || forceRefresh) {
                    log.debug("refreshing " + getDomainPath() + " New: " + Long.toString(now) + " Old: "
                            + Long.toString(servletJobsVersion));
                    // Create new list or refresh existing jobs
                    createJobs(0 /* no force */);
                }
            }
        } else {
            log.warn("Domain " + getDomainPath() + " has no good connections.  Cannot schedule jobs.");
        }
    }

    /**
     * Returns the generation of the job definitions stored for this domain.
     */
    private int getServletJobsVersion() {
        // The generation comes back as an int and is widened when compared with the long
        // servletJobsVersion.
        return ServletJobDefinition.getJobDefGeneration(getDBReqHeader());
    }

    public boolean hasRunningJobs() {
        // Asks the servlet singleton whether a job of this domain is running on this instance.
        if (((PSServlet) PSServlet.getTheServlet()).isMyJobRunningHere(this))
            return true;
        else
            return false;
    }

    /**
     * Public flag read and written directly by stopAllJobs, restartAllJobs, createJobs and
     * refreshJobsIfNecessary.
     */
    public boolean sjdisabled = false;

    public boolean sjdisabled() {
        return sjdisabled;
    }

    public void stopAllJobs() {
        // Set before the jobs are torn down so that a monitor run or rescan arriving meanwhile
        // returns at once.
        sjdisabled = true;
        // Passing false keeps the cached sandbox while jobs and the job monitor are stopped.
        prepForDelete(false);
    }

    public void restartAllJobs(boolean runPersistentSandbox) {
        sjdisabled = false;
        // Jobs are only rebuilt for an active domain that is not blocked by a backup and is not a
        // training domain; otherwise the flag is cleared but nothing restarts.
        if (isActive() && !getBackupPreventUpdates() && !isTrainingDomain()) {
            createJobs(0);
            createEmailJobs();
            if (schedJobsEnabled(PSServlet.getInstanceName())) {
                startJobMonitor(PSServlet.getTheServlet());
            }
            if (runPersistentSandbox) {
                initPersistentSandbox();
            }
        }
    }

    public boolean isVersionOK(Database db) {
        try {
            DbVersion dbv = new DbVersion();
            // Starts from the version readVersion returns, which the loop below replaces if it
            // finds a database row.
            Version dbVersion = new DbVersion().readVersion(db);
            Version baseVersion = null;
            ResultSet rs = null;
            try {
                rs = dbv.select(db, "", null);
                while (rs.next()) {
                    dbv.loadFromResultSet(rs, db.getMetaData(), null);
                    // Each row's type is told apart by its first character: one letter sets the
                    // base version this database requires of servers, the other the database's own
                    // version.
                    if (dbv.getType().charAt(0) == 'r') {
                        baseVersion = new Version(dbv.getVersion());
                    } else if (dbv.getType().charAt(0) == 'd') {
                        dbVersion = new Version(dbv.getVersion());
                    }
                }
            } finally {
                PersistentObject.close(rs);
            }

            // The database must be at least the app server's base version, and a missing database
            // version also fails.
            if ((dbVersion == null) || (dbVersion.compareTo(PSNextVersions.baseVersion, "") < 0)) {
                String errStr = MessageFormat.format("{0}: Database Version ({1}) too low for this app-server ({2}).",
                        new Object[] { domainPath, (dbVersion == null) ? "NULL" : dbVersion.getXMLName(),
                                (PSNextVersions.baseVersion == null) ? "NULL" : PSNextVersions.baseVersion.getXMLName() });
                log.warn(errStr);
                return false;
            }
            // The app server's release must be at least the base version the database requires,
            // and a missing base row also fails.
            if ((baseVersion == null) || (PSNextVersions.releaseVersion.compareTo(baseVersion, "") < 0)) {
                String errStr = MessageFormat.format("{0}: Server Version ({1}) too low for this database ({2}).",
                        new Object[] { domainPath, (PSNextVersions.releaseVersion == null) ? "NULL"
                                : PSNextVersions.releaseVersion.getXMLName(),
                                (baseVersion == null) ? "NULL" : baseVersion.getXMLName() });
                log.warn(errStr);
                return false;
            }
            return true;
        } catch (Throwable ignore) {
            log.warn(domainPath + ": Could not read the database version.", ignore);
            return false;
        }
    }

    public void createEmailJobs() {
        log.debug("Running createEmailJobs for " + getDomainPath());

        // Cleared first so a failure leaves no email triggers from the previous load, only those
        // added before the failure.
        emailJobs.clear();

        // Get a db connection for this
        Database db = null;
        try {
            DBReqHeader dbReqHeader = getDBReqHeader();
            db = new Database(dbReqHeader.getConnParam(), dbReqHeader.getMetaData(), 1000);

            // Email triggers are loaded only when the database and app server versions agree and
            // email is enabled in the setup.
            if (isVersionOK(db)) {
                EmailSetupObject emailSetupForEmail = EmailSetupObject.serverLoad(db);

                if (emailSetupForEmail.isEmailEnabled()) {
                    Vector cl = emailSetupForEmail.getCustomList();
                    if ((cl != null) && (cl.size() > 0)) {
                        for (int i = 0; i < cl.size(); i++) {
                            CustomEmail ce = (CustomEmail) cl.get(i);
                            if (ce.isActive())
                                emailJobs.add(ce);
                        }
                    }
                }
            }
        } catch (Exception ee) {
            ErrorProcessing.reportWithContext(ee, "Errors during Servlet createEmailJobs intialization");
        } finally {
            try {
                if (db != null)
                    db.close2();
            } catch (Throwable tt) {
            }
        }
    }

    public void createJobs(long specificJob) {
        // Returns early after stopAllJobs; refreshJobsIfNecessary and doRescanServletJobs both end
        // up here.
        if (sjdisabled)
            return;

        log.debug("Running createJobs for " + getDomainPath());

        PersistentObject.POSelect sdefs = null;
        // Get a db connection for this
        Database db = null;
        LinkedNodeList newServletJobs = new LinkedNodeList();
        // Stays -1 if the version check or the read fails, and recreateJobs then stores -1 as the
        // current generation.
        long svo = -1;
        // Trigger jobs are rebuilt from scratch on each call, whether or not scheduling is allowed
        // on this instance.
        triggerJobs.clear();

        try {
            DBReqHeader dbReqHeader = getDBReqHeader();
            db = new Database(dbReqHeader.getConnParam(), dbReqHeader.getMetaData(), 1000);

            if (isVersionOK(db)) {
                boolean schedJobsEnabled = schedJobsEnabled(PSServlet.getInstanceName());
                svo = getServletJobsVersion();
                if (TableDef.tableExists(db, ServletJobDefTableDef.getName())) {
                    // Fetches the unique id here when none was fetched yet, reusing the open
                    // connection.
                    if (uniqueID == -1) {
                        uniqueID = NewIDProcessor.getNewIdFromDb(db, new SessionData(0L, 3), 1, "sessionID");
                    }
                    // When 0, job definitions of type 2 are skipped
                    int rel82Exists = 1;
                    sdefs = PersistentObject.beginSelect(db,
                            "com.selsaza.psnext.servlet.ServletJobDefinition$FullStatus", null, null);
                    while (true) {
                        ServletJobDefinition sjdef = (ServletJobDefinition) sdefs.nextRecord();
                        if (null == sjdef) {
                            break;
                        }

                        if (rel82Exists != 0 || sjdef.jobType != 2) {
                            // Loop through all defs and check for active ones
                            // which
                            // refer to this instance
                            if (sjdef.active && (schedJobsEnabled || specificJob == sjdef.internalId)) {
                                // A definition is scheduled when this instance may run jobs or
                                // when it is the one job asked for by id.
                                newServletJobs.add(sjdef);
                            }

                            // Also check for any triggers while we are at it.
                            // Ignore active because we can
                            // trigger even in inactive domains
                            if (sjdef.isTriggered(db)) {
                                // Triggered definitions are collected even when inactive, because
                                // events can fire in inactive domains.
                                triggerJobs.add(sjdef);
                            }
                        }
                    } // of for all jobs
                    // Ending the select here returns its warnings, which are logged when present.
                    PersistentObject.reportWarningsIfNecessary(sdefs.endSelect(),
                            "SELECT warning(s) during Servlet Job intialization:");
                }
            } else {
                log.info(this.domainPath + ": Skipping scheduled jobs creation.  Versions do not match.");
            }
        } catch (Exception ee) {
            // The select is closed on the error path as well, ignoring any second failure.
            if (sdefs != null) {
                try {
                    sdefs.endSelect();
                } catch (Throwable t) {
                }
            }
            ErrorProcessing.reportWithContext(ee, "Errors during ServletJob intialization");
        } finally {
            try {
                if (db != null)
                    db.close2();
            } catch (Throwable tt) {
            }
            // Runs in finally, so after any error the definitions gathered so far still replace
            // the current job list.
            recreateJobs(newServletJobs, svo, specificJob);
        }
    }

    public void recreateJobs(LinkedNodeList newServletJobs, long svo, long specificJob) {
        // New jobs are only recorded inside the lock and scheduled after it is released.
        PSServlet theServlet = (PSServlet) PSServlet.getTheServlet();
        // keep track of jobs added
        LinkedNodeList addedJobs = new LinkedNodeList();

        synchronized (servletJobs) { // lock the job list out while we do this
            // Copy of the current jobs; servletJobs is then refilled with new jobs followed by the
            // old jobs that survive.
            LinkedNodeList oldJobs = new LinkedNodeList(servletJobs);

            // Other threads wait on the same lock in addJob, removeJob and findMatchingJob until
            // the list is rebuilt.
            servletJobs.clear();

            // We need to go to each job and mark them kill first.
            prepToKillJobs(oldJobs);

            for (Iterator i = newServletJobs.iterator(); i.hasNext();) {
                ServletJobDefinition sjdef = (ServletJobDefinition) i.next();
                // shouldAddJob clears the kill mark on an old job that is still valid, so no
                // duplicate is built for it.
                if (sjdef.active && shouldAddJob(oldJobs, sjdef)) {
                    // construct a new job
                    ServletJob sj = new ServletJob(sjdef, theServlet, this);
                    servletJobs.add(sj);
                    addedJobs.add(sj);
                }
            }

            // Time to run the old list of Jobs to See what jobs should now die
            for (Iterator i = oldJobs.iterator(); i.hasNext();) {
                ServletJob s = (ServletJob) i.next();
                // Old jobs still marked after all new definitions were checked have no current,
                // valid definition and are stopped.
                if (s.shouldKill()) {
                    log.debug("Killing Job " + s.toString());
                    s.disable(); // stop this job if still
                    // running.
                    theServlet.removePendingJob(s); // just in case it isn't
                                                    // running yet.
                } else
                    servletJobs.add(s);
            }

            // In theory this is the version for all the jobs in this list
            servletJobsVersion = svo;
        }

        // schedule all the new jobs which were added
        for (Iterator i = addedJobs.iterator(); i.hasNext();) {
            ServletJob sj = (ServletJob) i.next();
            // The job asked for by id is scheduled without checking whether this instance may run
            // scheduled jobs.
            if (sj.getJobId() != specificJob) {
                if (!schedJobsEnabled(PSServlet.getInstanceName()))
                    log.debug("Server instance " + PSServlet.getInstanceName()
                            + " not allowed to schedule jobs for domain ." + domainPath);
                else
                    theServlet.schedule(sj);
            } else
                theServlet.schedule(sj);
        }

    }

    // prep jobs so we can tell if they are new or old
    private void prepToKillJobs(LinkedNodeList oldJobs) {
        // Every old job is marked first; shouldAddJob later unmarks the ones to keep.
        for (ListIterator it = oldJobs.listIterator(); it.hasNext();) {
            ((ServletJob) it.next()).setKill(true);
        }
    }

    public void prepForDelete() { // kill all jobs associated with this and
                                  // remove from pending list
        prepForDelete(true);
    }

    /**
     * Stops the job monitor, disables every job and removes it from the servlet's pending list;
     * email jobs are left in place.
     */
    public void prepForDelete(boolean deleteSandbox) {
        if (deleteSandbox) {
            // Only a full delete drops the cached sandbox; stopAllJobs keeps it.
            sandbox = null;
        }
        // Cancelled before the job list is cleared so the monitor cannot rebuild jobs meanwhile.
        killJobMonitor();

        synchronized (servletJobs) {
            // cancel all this domains jobs
            for (ListIterator jobItr = servletJobs.listIterator(); jobItr.hasNext();) {
                ServletJob sj = (ServletJob) jobItr.next();
                log.debug("Killing Job " + sj.toString());
                sj.disable(); // stop this job if still running.
                ((PSServlet) sj.getServlet()).removePendingJob(sj);
            }

            servletJobs.clear();
        }

        // Trigger jobs are cleared too, so no events fire for this domain after the call.
        if (triggerJobs != null) {
            triggerJobs.clear();
        }
    }

    private boolean shouldAddJob(LinkedNodeList oldJobs, ServletJobDefinition sjdef) {
        // Returns false only when an old job with the same id has a definition version at least as
        // new and has not died, for example an old job at version 3 with a definition still at
        // version 3.
        for (ListIterator it = oldJobs.listIterator(); it.hasNext();) {
            ServletJob js = (ServletJob) it.next();
            if (sjdef.internalId == js.getJobId()) {
                // A definition at version 4 against a job at version 3 fails this test, so the old
                // job stays marked and a new one is built.
                if (sjdef.getInternalVersion() <= js.getJobDefVersion() && !js.jobDied(sjdef)) {
                    js.setKill(false); // this job is still valid, don't kill it.
                    return false; // No reason to create a new job instance for this
                }
                // Job ids are matched at most once; the first old job with this id decides.
                break; // out of for loop
            }
        }
        // Reached when no old job has this id or the old one is stale or dead, so a new job is
        // built.
        return true;
    }

    public void addJob(ServletJob sj) { // called via ServletJobDefinition to
                                        // add a job which has just been updated
        log.debug("ADD JOB " + sj.toString());
        // Added under the list lock before scheduling, and scheduling only happens when this
        // instance may run scheduled jobs.
        synchronized (servletJobs) {
            servletJobs.add(sj);
        }

        // schedule the job
        if (schedJobsEnabled(PSServlet.getInstanceName()))
            ((PSServlet) sj.getServlet()).schedule(sj);
        else
            log.debug("Server instance " + PSServlet.getInstanceName() + " not allowed to schedule jobs for domain ."
                    + domainPath);
    }

    public void removeJob(ServletJob sj) {
        synchronized (servletJobs) {
            // Matches by identity, not equals, and removes at most the first such entry.
            for (ListIterator it = servletJobs.listIterator(); it.hasNext();) {
                ServletJob js = (ServletJob) it.next();
                if (js == sj) {
                    it.remove();
                    break; // out of for loop
                }
            }
        }
    }

    public ServletJob findMatchingJob(ServletJob job) {
        synchronized (servletJobs) {
            for (ListIterator it = servletJobs.listIterator(); it.hasNext();) {
                ServletJob temp = (ServletJob) it.next();
                // Unlike removeJob this uses equals, so a different job object can match.
                if (temp.equals(job)) {
                    return temp;
                }
            }
        }
        return null;
    }

    /**
     * Timer task that checks for changed job definitions while the domain is active.
     */
    class monitorJobs extends TimerTask {
        public Object servlet;

        public monitorJobs(Object servlet) {
            this.servlet = servlet;
        }

        @Override
        public void run() {
            // Inactive domains are skipped on each run without cancelling the task.
            if (isActive()) {
                log.debug("monitorJobs woke up for " + getDomainPath());
                refreshJobsIfNecessary(servlet, false);
            }
        }
    }

    public void startJobMonitor(Object servlet) {
        try {
            servletJobMonitor = new monitorJobs(servlet);
            PSServlet theServlet = (PSServlet) servlet;
            // scheduleRepeater receives five minutes and the ten-minute check interval; a failure
            // only logs a warning, and jobs then refresh only on explicit rescans.
            theServlet.scheduleRepeater(servletJobMonitor, 300000 /*
                                                                   * 5 minutes in
                                                                   * milliseconds
                                                                   */,
                    JOB_CHANGE_CHECK_INTERVAL);
        } catch (Throwable t) {
            Verify.logWarning(t,
                    "Could not start Job Schedule changes monitor. Only a problem in multi app-server environments.");
        }
    }

    /**
     * Setting the field back to null makes a repeated call harmless.
     */
    private void killJobMonitor() {
        if (servletJobMonitor != null) {
            servletJobMonitor.cancel();
            servletJobMonitor = null;
        }
    }

    /**
     * Fires all email triggers of a particular type.
     */
    public String fireEmailTriggers(int type, Sandbox serverSession, DBReqHeader dbReqHeader, SessionData sessionData,
            Object target) {
        // Only the result of the first firing is returned; the second firing's messages are
        // dropped.
        String youmin = "";

        // The target is wrapped in a one-element list because the list version sends one email per
        // item.
        LinkedNodeList ingredient = new LinkedNodeList();
        ingredient.add(target);

        // anyRoleOK is true here so type 18 recipients are not counted for type 0; they are
        // handled separately below.
        if (hasEmailTrigger(type, true)) {
            youmin = fireEmailTriggers(type, serverSession, dbReqHeader, sessionData, ingredient, null);
        }

        // For type 0 a second firing with type 18 is made, using an AsgnSummaryPerson built from
        // the target.
        if (type == 0 && hasEmailTrigger(18)) {
            ingredient.clear();
            Project p = null;

            if (target instanceof Project)
                p = (Project) target;
            // p stays null when the target is not a Project.
            AsgnSummaryPerson asp = new AsgnSummaryPerson(p);
            ingredient.add(asp);

            fireEmailTriggers(18, serverSession, dbReqHeader, sessionData, ingredient, null);
        }

        // Empty string when no email was triggered or none produced a message.
        return youmin;
    }

    public void fireJobTriggers(int type, Sandbox serverSession, DBReqHeader dbReqHeader, SessionData sessionData,
            Object target) {
        // enableViewDefinitions always returns true, so only the trigger list decides.
        if (triggerJobs != null && !triggerJobs.isEmpty() // Be safe first
                && enableViewDefinitions()) {
            // Loop through jobs (sjdefs) and check do this event exists.
            for (Iterator i = triggerJobs.iterator(); i.hasNext();) {
                ServletJobDefinition sjdef = (ServletJobDefinition) i.next();
                // Every trigger definition receives the event, and each decides itself whether the
                // type concerns it.
                sjdef.fireEvent(type, serverSession, dbReqHeader, sessionData, target);
            }
        }
    }

    /*
     * examine all email triggers listening for type and send emails as
     * appropriate.
     */
    public String fireEmailTriggers(int type, Sandbox serverSession, DBReqHeader dbReqHeader, SessionData sessionData,
            LinkedNodeList ingredients, String preStatMsg) {
        // The connection check and the costly user load are done once per call, on the first email
        // that listens for this type.
        boolean fFirsttime = true;
        String youmin = "";

        // Each active email whose recipient bits include this type sends one email per ingredient.
        if (emailJobs != null && !emailJobs.isEmpty()) {
            // Loop through jobs (sjdefs) and check do this event exists.
            for (Iterator i = emailJobs.iterator(); i.hasNext();) {
                CustomEmail ce = (CustomEmail) i.next();
                // The recipient bit set is indexed by event type.
                if (ce.recipientBits.get(type)) { // should be quick!
                    // Connection errors are only printed, and the user load still runs afterwards.
                    if (fFirsttime) {
                        try {
                            // Force them to login now
                            serverSession.getDatabase().assureConnection();
                        } catch (ExtException ext) /*
                                                    * I'm just going to ignore
                                                    * these and hope for the
                                                    * best
                                                    */{
                            System.out.println("Problem assuring connection: " + ext.getLocalizedMessage());
                        } catch (SQLException sql) {
                            System.out.println("Problem assuring connection: " + sql.getLocalizedMessage());
                        }
                        // yes we call the next line even in the exception case!
                        fFirsttime = false;
                        // THIS line does expensive work to organize email info
                        // so for speed we should only do if necessary
                        if (!serverSession.loadBasicEmailUsers(serverSession.getDatabase(), (String) null)) {
                            log.error("fireEmailTriggers: loadBasicEmailUsers failed on server.");
                            // Returns at once with this message, dropping any text collected so
                            // far.
                            return "Server failed to load basic users to process email requests.";
                        }
                    }
                    // Now for each item in the ingredient list send a separate
                    // email
                    serverSession.prepareForEmail();
                    // Each ingredient must implement FieldDataProvider for the cast below.
                    try {
                        String msg;
                        for (Iterator j = ingredients.iterator(); j.hasNext();) {
                            FieldDataProvider ingredient = (FieldDataProvider) j.next();
                            // Non-empty messages from each send are appended in order to the
                            // returned text.
                            msg = ce.sendTriggered(serverSession, type, ingredient, preStatMsg);
                            if (msg != null && msg.length() > 0) {
                                if (youmin != null) {
                                    youmin = youmin + msg;
                                } else {
                                    youmin = msg;
                                }
                            }
                        }
                    } finally {
                        serverSession.getDatabase();
                    }

                }
            }
        }

        // Concatenated messages from every email sent, or an empty string.
        return youmin;
    }

    /* Check if there are any triggered job which want this event */
    public boolean hasJobTrigger(int type, Database db) {
        // Every definition is visited without stopping at the first match, so each one is
        // refreshed when a database is given.
        boolean fHasIt = false;
        if (triggerJobs != null && !triggerJobs.isEmpty() // Be safe first
                && enableViewDefinitions()) {
            // Loop through jobs (sjdefs) and check do this event exists.
            for (Iterator i = triggerJobs.iterator(); i.hasNext();) {
                ServletJobDefinition sjdef = (ServletJobDefinition) i.next();
                // With a null db, definitions are checked as they are without refreshing.
                if (db != null)
                    sjdef.refreshDefinitionIfNeeded(db);
                if (sjdef.hasTrigger(type))
                    fHasIt = true;
            }
        }
        return fHasIt;
    }

    /* Check if there are any triggered email which want this event */
    public boolean hasEmailTrigger(int type) {
        return hasEmailTrigger(type, false);
    }

    public boolean hasEmailTrigger(int type, boolean anyRoleOK) {
        boolean fHasIt = false;
        // Only active emails count, and the scan stops at the first one that qualifies.
        if (emailJobs != null && !emailJobs.isEmpty()) {
            // Loop through jobs (sjdefs) and check do this event exists.
            for (Iterator i = emailJobs.iterator(); i.hasNext();) {
                CustomEmail ce = (CustomEmail) i.next();
                if (ce.active) {
                    if (ce.hasRecipient(type)) {
                        fHasIt = true;
                        break;
                    }
                    // With anyRoleOK false, a type 0 query also counts emails with type 18
                    // recipients, matching the second firing in fireEmailTriggers.
                    if (!anyRoleOK && type == 0 && ce.hasRecipient(18)) {
                        fHasIt = true;
                        break;
                    }
                }
            }
        }
        return fHasIt;
    }

    public void initPersistentSandbox() {
        // Does nothing when the persistent sandbox was turned off in the domain settings.
        if (enablePersistentSandbox) {
            Database db = null;
            try {
                Object handle = Util.startTiming();
                db = new Database(getDBReqHeader().getConnParam(), getDBReqHeader().getMetaData(),
                        getDBReqHeader().getTimeout());
                if (isVersionOK(db)) {
                    // The sandbox is discarded when its server data cannot be loaded, so later
                    // getters build a fresh one.
                    sandbox = new Sandbox(); // Server client session.
                    sandbox.loadServerData(db);
                    if (sandbox.serverData == null)
                        sandbox = null;
                } else {
                    log.warn("Database version is NOT compatible.  Could not intialize the server persistent sandbox.");
                    sandbox = null;
                }
                // Timing is logged only when no exception was thrown.
                Util.logTiming("PersistentSandbox init", handle);
            } catch (Throwable t) {
                ErrorProcessing.reportWithContext(t, "Could not initialize Persistent Server Sandbox");
                // Any failure leaves no cached sandbox rather than a partly loaded one.
                sandbox = null;
            } finally {
                try {
                    if (db != null)
                        db.close2();
                } catch (DBInterfaceException e) {
                    log.error("InitPersistentSandbox: Error occurred during database close", e);
                }
            }
        }
    }

    /** Static accessor that makes a copy of the server sandbox of the domain,
     * or a new sandbox when no copy can be made.
     */
    public static Sandbox getServerSandboxCopy(Database db, DBReqHeader dbReqHeader, SessionData sessionData)
            throws Throwable {

        Sandbox ss = null;

        // Without a header no domain can be looked up, so a fresh sandbox is built directly.
        if (dbReqHeader != null) {
            try {
                // If the domain is not found or copying fails, the exception is logged and the
                // fresh sandbox below is used.
                ss = PSServlet.getConfigData(dbReqHeader.getConnParam().getDomainPath()).getServerSandboxCopy(db,
                        sessionData);
            } catch (Throwable t) {
                log.error("getServerSandboxCopy: Error occurred during sandboxCopy", t);
            }
        }

        // Fallback: a new sandbox initialised from the given database, bound to the caller's
        // header and session.
        if (ss == null) {
            ss = new Sandbox();
            ss.initialize(db);
            ss.dbReqHeader = dbReqHeader;
            ss.sessionData = sessionData;
            ss.finishCopy(db);
        }

        return ss;
    }

    public synchronized Sandbox getServerSandboxCopy(Database db, SessionData sessionData) throws Throwable {

        // Synchronized so that replacing and loading the shared sandbox is done by one caller at a
        // time; a missing or stale sandbox is replaced before loading.
        if (sandbox == null || sandbox.isStale(db))
            sandbox = new Sandbox();
        sandbox.loadServerData(db);
        // If unable to initialize and return null then check the sql log for
        // errors
        if (sandbox.serverData == null)
            return null;
        else {
            // The copy gets this domain's request header and the caller's session, so the cached
            // sandbox is never handed out itself.
            Sandbox s = new Sandbox(sandbox, db);
            s.dbReqHeader = dbReqHeader;
            s.sessionData = sessionData;
            s.finishCopy(db);
            return s;
        }
    }

    public void updatePersistentSandbox(Database db) {
        try {
            // With lastManager 0 and no suspect managers the call only refreshes the cached
            // sandbox and returns null, and any error is dropped.
            getLastestSandboxItems(db, 0, null, 0);
        } catch (Throwable t) {
            // Ignored.
        }
    }

    public synchronized HashMap getLastestSandboxItems(Database db, long lastManager, Map suspectManagers,
            long lastUser) throws Throwable {
        // Shares the lock with getServerSandboxCopy, so both see the same cached sandbox.
        if (sandbox == null || sandbox.isStale(db))
            sandbox = new Sandbox();
        sandbox.loadServerData(db);
        // If unable to initialize and return null then check the sql log for
        // errors
        if (sandbox.serverData == null || (lastManager == 0 && suspectManagers == null))
            return null;
        else {
            // Only reached when server data loaded and there is a manager id or suspect list to
            // compare against.
            return sandbox.getLatestItems(db, lastManager, suspectManagers, lastUser);
        }
    }
}
