package com.selsaza.psnext.client;

import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.domainconfig.DomainConfigPanel;
import com.selsaza.psnext.domainconfig.DomainObject;
import com.selsaza.psnext.framework.LoginEnabled;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SetUpTableDef;
import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolder;
import com.selsaza.psnext.projectplanner.ProjInPortfolioProcessor;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.Skill;
import com.selsaza.psnext.util.DBWorkerStatus;
import com.selsaza.psnext.util.Enigma;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.ProgressDialog;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.util.WorkerThreadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.URL;
import java.nio.channels.FileLock;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.servlet.http.HttpServletResponse;
import javax.swing.JOptionPane;

import org.mortbay.http.HttpContext;
import org.mortbay.http.SocketListener;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.ServletHandler;

/**
 * Holds session information for an offline session. Acts as the client session for Persistent objects in offline mode.
 */
public class OfflineClientSession extends PersistentClientSession
{
    public static ResourceBundle bundle = ExtResourceBundle.forBaseName ("client.Client");
    
    /** 
     * The embedded server held by the offline mode client.
     */
    private static Server embeddedServer;
    
    public static FileLock flagLock = null;
    /////////////////////////////////////////////////////////////////// 
    // Constructors
    /////////////////////////////////////////////////////////////////// 
    
    
    /**
     * Public constructor. 
     */
    public OfflineClientSession (OnlineClientSession clientSession) throws ExtException {
        this (((PersistentClientSession) clientSession).statusUI, clientSession.sandbox, ((ClientSession) clientSession).baseUrl, 
                ((ClientSession) clientSession).autoReconnect, clientSession.loginTarget, clientSession.forceCountryByLanguage);
    }
    
    public OfflineClientSession (Client.StatusUI statusUI, Sandbox sandbox, URL baseURL, boolean autoReconnect, 
            String loginTarget, boolean autoLogin) throws ExtException {
        
    	super (statusUI, sandbox, baseURL, autoReconnect, null, null, loginTarget, autoLogin);

        // if there is an embedded server running already, don't do anything

        if (embeddedServer == null) {
            PersistentClientSession oldActiveSession = null;
            try {
                // switch the active session 
                oldActiveSession = Util.getSessionManager().getPersistentSession();
                // The user of the previous active session is carried over to this session before
                // it becomes active, so the lookups that follow run with that user.
                if (oldActiveSession != null) {
                    this.setUser (oldActiveSession.getUser());
                }
                Util.getSessionManager().setSession (this);
                
                Util.refreshSession (Util.getSessionManager());

                // make sure config path is set
                initConfigPath();
                
                // Create embedded server: client and server now share this process
                Util.setStandalone (true);
                embeddedServer = new Server ();
                HttpContext cntxt = new HttpContext ();
                cntxt.setContextPath ("/psnext/");
                // The servlet reads the PSServer.properties that initConfigPath wrote, for the
                // instance that file names.
                cntxt.setInitParameter ("config", new File (Util.getClientProperties().getProperty ("ConfigPath"), "PSServer.properties").getPath());
                cntxt.setInitParameter ("PSNextInstanceName", "PSNextInstanceValue");
                
                embeddedServer.addContext (cntxt);
                ServletHandler servletHandler = new ServletHandler();
                servletHandler.addServlet ("PSServlet", "/PSServlet", "com.selsaza.psnext.servlet.PSServlet");
                servletHandler.addServlet ("FileServlet", "/help/*", "com.selsaza.psnext.fileservlet.FileServlet");
                cntxt.addHandler (servletHandler);
                embeddedServer.start();
                
                SocketListener socketListener = new SocketListener();
                socketListener.setHost ("localhost");
                int portNumber = 50560;
                // Probes upward from 50560 until a port binds. Only BindException is caught; any
                // other failure from start() leaves the loop and is wrapped by the outer catch. If
                // every port above the start is taken, the loop does not end on its own.
                do {
                    try {
                        socketListener.setPort (portNumber);
                        socketListener.start (); // fails if port is in use..
                    } catch (BindException err) {
                        // port is in use
                        portNumber++;
                    }
                } while (!socketListener.isStarted());
                embeddedServer.addListener (socketListener);
                Properties psProps = Util.getClientProperties();
                String configPath = psProps.getProperty ("ConfigPath");
                File dbFolder = new File(configPath, "offlinedb");
                //set a flag verify there is only one single client per computer can access the offline db right now
                String flagName = configPath + File.separatorChar + "flagFile";
                if (flagLock == null) {
                FileOutputStream fos = new FileOutputStream(flagName);
                // tryLock returns null when another process holds the lock on the flag file, which
                // is how a second offline client on the same machine is detected. The lock lives
                // in the static flagLock for the rest of the run, and the stream is never closed,
                // so the lock is never released on purpose.
                flagLock = fos.getChannel().tryLock();
                if (flagLock == null) {
                	MessageDialog.showMessage(bundle, "Only_one_offline_client_can", JOptionPane.ERROR_MESSAGE);
                	stopEmbeddedServer();
                	Util.exitApplication(0);
                }
                }
                // first-time if(normal exit and not available) OR (crashed)
                boolean performInitialLoad = 
                    (psProps.getProperty ("RS") == null || // normal exit
                    configPath == null || !dbFolder.exists());
                // && binds tighter than ||: the session goes ahead when a first load is needed and
                // the online connection is available, or when no first load is needed at all.
                if (performInitialLoad && Util.getOnlineConnection().isAvailable() || !performInitialLoad) {
                	this.statusUI.showSplash();
                	DomainObject domain = new DomainObject (getDomainId(), getServerAddress() , 
                	        "", "", "");
                	DomainConfigPanel.configure (domain, this.statusUI.getOwner(), null, true);
                	
                	if (performInitialLoad) { // offline database does not exist, and online is available
                	    ClientSession onlineSession = Util.getOnlineConnection();
                	    userName = onlineSession.getUser().getLoginID();
                        psProps.setProperty ("R", userName);
    	                    
                        // "RS" stores the online session ID negated. For example, online session
                        // 42 is stored as "-42".
                        psProps.setProperty ("RS", 
                                (new Long (-onlineSession.getSessionID())).toString());
                        psProps.setProperty ("RD", onlineSession.getDBReqHeader().getConnParam().getDomainPath());
                        if (baseUrl != null) {
                            psProps.setProperty ("RDA", Util.toAddress (baseUrl));
                        }
                        Util.saveClientProperties (psProps);
                	}
                } else {
                	//offline database does not exist, and online is not available
                    MessageDialog.showMessage (bundle, "The_offline_database_does",
                        JOptionPane.ERROR_MESSAGE);
                    
                    psProps.put ("Mode", "online");
                    Util.saveClientProperties (psProps);
                    stopEmbeddedServer();
                    Util.exitApplication (0);
                }
                
            } catch (Throwable err) {
                // Throwable is caught, so errors as well as exceptions reach the caller as an
                // ExtException. The exitApplication calls above run inside this try.
                throw ExtException.wrap (err, "Error starting client in offline mode.");
            } finally {
                // switch the active session back 
                Util.getSessionManager().setSession (oldActiveSession);
            }
        }        
    }

    /**
     * Internal method to get the port of the embedded server.
     * @return
     */
    private String getServerPort () {
        // Returns "0" when no embedded server is running, so the URLs built from it then point at
        // port 0.
        int port = 0;
    
        if (embeddedServer != null) {
            // Only the first listener is read. The constructor adds exactly one listener, after
            // the probe loop succeeds.
            port = embeddedServer.getListeners ()[0].getPort (); 
        }
        return Integer.toString (port);
    }
    
    /**
     * Internal method to get the server address of the embedded server.
     * @return
     */
    private String getServerAddress () {
        return "localhost" + ":" + getServerPort() + "/" +  "psnext";
    }

    /**
     * Returns the servlet URL of the embedded server.
     * @return Servlet URL
     */
    @Override
    public String getServletURL () {
        
        return "http://" + "localhost"  + ":" + getServerPort() + "/" +  "psnext" + "/PSServlet";
    }

    /**
     * Returns the domain id for the embedded resource server.
     * @return
     */
    static public String getDomainId () {
        return "localhost.0.psnext";
    }
    
    /////////////////////////////////////////////////////////////////// 
    // Overridden Methods
    /////////////////////////////////////////////////////////////////// 
    
    /** 
     * Offline mode always reports a server connection. 
     */
    @Override
    public boolean hasServerConnection () {
        return true;        
    }

    /**
     * Offline mode is never ready for a login dialog.
     */
    @Override
    public boolean isReadyForLogin () {
        return false;
    }
    
    /** 
     * Adjust for the first bump and give the status UI an update.
     */
    @Override
    public boolean performLogin () throws Throwable {
        
        // The step count is the number of rights plus four. For example, with two counted rights
        // the status UI expects six steps.
        statusUI.setProgressMax(countRights() + 4);
        
        return true;
    }
    
    @Override
    public void onSessionReady () {

        // Once the session is ready, the embedded server is shut down and set to null, so
        // getServletURL and getServerAddress then report port 0.
        stopEmbeddedServer();
    }

    /**
     * Does nothing when the server is already stopped, so it can be called more than once. The
     * server reference is cleared even if stop throws InterruptedException.
     */
    public void stopEmbeddedServer() {
    	// clean up the embedded server now that it is no longer needed
        if (embeddedServer != null) {
        	try {
        	    embeddedServer.stop();
        	    embeddedServer.destroy();
        	} catch (InterruptedException e) {
        	    Verify.report (e, "Could not stop embedded server.");
        	}
            // Clearing the static reference lets a later constructor build a new embedded server.
            embeddedServer = null;
        }
    }
    /** 
     * Persist preferences. 
     */
    @Override
    public void saveOnExit () throws ExtException {
        Properties psProps = Util.getClientProperties();
        // Exiting normally marks the preferences so the next start runs in offline mode.
        psProps.put ("Mode", "offline");
        Util.saveClientProperties (psProps);
    	
		saveUserOptions();
    }
    
    /**
     * Makes this offline session the active persistent session and fills the offline database
     * with the online data (resources, cost items, users, ...), so the projects saved into it next
     * keep what they refer to.
     */
    public void commit () throws ExtException {
        Util.getSessionManager().setPersistentSession(this);
        synchronizeWithOnline();
    }

    @Override
    public String getSessionKey () {
        return bundle.getString ("_Standalone_");
    }
    
    /**
     * Fills out the Initial Client.properties for offline mode.  Sets the config
     * path and creates associated directories if needed.
     * 
     * @throws IOException    throws if unable to create the config directory
     * @throws ExtException   throws if unable to write server properties
     */
    private void initConfigPath() throws IOException, ExtException {

    	Properties psProps = Util.getClientProperties();
        String configPath = psProps.getProperty ("ConfigPath");
        // The config path is worked out only once and then stored in the client properties. Later
        // runs reuse the stored value even if the domain name changes.
        if (configPath == null) {
        	      	
        	String userHomeDir = System.getProperty ("user.home");
        	String localSettingsFolder = userHomeDir + File.separatorChar + "Local Settings";
        	String appDataDir = userHomeDir + File.separatorChar;
        	File localSettingsDir = new File (localSettingsFolder);
        	// If the "Local Settings" folder exists under the home directory, the data goes under
        	// its Application Data subfolder; otherwise it goes straight into the home directory.
        	if (localSettingsDir.exists())	{
        		appDataDir = localSettingsFolder + File.separatorChar + "Application Data" + File.separatorChar + "ExampleVendor" + File.separatorChar + "PSNext" + File.separatorChar;
        	} 
            String localDB = Util.getOnlineConnection().getDBReqHeader().getConnParam().getDomainPath();
            // Dots in the domain name are turned into 'x', so a domain "a.b" gives the folder name
            // "axb".
            localDB = localDB.replace ('.', 'x');
            String newStr = appDataDir + localDB + File.separatorChar + ".psnextoffline";
        	psProps.put ("ConfigPath", newStr);
        	
        	// The stored ConfigPath keeps the native separators, but the local configPath used
        	// below for the Derby log and PSServer.properties has forward slashes.
        	configPath = newStr.replace('\\', '/');
        	psProps.put ("WindowsConfigPath", configPath.replace('\\', '/'));
        
        	Util.saveClientProperties (psProps);
        }
 
        // set derby log file
        System.getProperties().put ("derby.stream.error.file", 
        		configPath + File.separatorChar + "derby.log"); 

        // set up PSServer.properties
        File serverProps = new File (configPath, "PSServer.properties");
        // PSServer.properties is written only if it is missing, so edits made to an existing file
        // are kept.
        if (!serverProps.exists()) {
            writeServerProperties (configPath);
        }
    }
    
    

    /**
     * Writes PSServer.properties for the embedded Derby database into the given config path.
     * 
     * @param configPath Path to build the database in.
     * @throws IOException   Throws if the properties file cannot be written 
     * @throws ExtException  Throws if the config folder cannot be created.
     */
    private void writeServerProperties (String configPath) throws IOException, ExtException {
        String domainID = getDomainId();
        String instanceID = "PSNextInstanceValue";
        
        // Every per-domain property key ends with "." plus the domain id, for example
        // "Domain.localhost.0.psnext".
        String key = "." + domainID;
        String servletURL = "localhost:0/psnext";
        
        // Derby: create DB in the dir
        File dir = new File (configPath);
        if (!dir.exists ()) {
            if (!dir.mkdirs()) {
                String msgFmt = bundle.getString ("prob_creating_dir");
                String msg = MessageFormat.format (msgFmt, configPath);
                throw new ExtException (msg);
            }
        }
        
        Properties props = new Properties();
        
        props.put ("FileInstance", instanceID);
        props.put ("Domain" + key, domainID);
        props.put ("ServletURL" + key, servletURL);
        props.put ("Database" + key, "Other");
        String derbyDriver = "org.apache.derby.jdbc.EmbeddedDriver";
        props.put ("JDBCDriver" + key, derbyDriver);
        
        // create=true forces creation of a new DB in the config folder
        String url = "jdbc:derby:" + configPath + File.separatorChar + "offlinedb;create=true";
        props.put ("JDBCURL" + key, url);
        String userName = "psnext";
        props.put ("DBSchema" + key, userName);
        props.put ("DBUser" + key, userName);
        String encryptedPswd = Enigma.encryptString ("<db-password>");
        props.put ("DBPassword" + key, encryptedPswd);
        
        props.put ("PoolInitialConnections" + key, "3");
        props.put ("PoolMinConnections" +  key, "3");
        
        
        props.put ("PoolSizeIsThreshold" +  key, "true");
        props.put ("PoolMaxConnections" +  key, "100");
        props.put ("PoolConnectionLife" +  key, "1200");
        props.put ("PoolConnectionTimeout" +  key, "300");
        props.put ("PoolSkimmerFrequency" +  key, "660");
        props.put ("PoolShrinkBy" +  key, "5");
        props.put ("PoolVerboseLogging" +  key, "false");        
        props.put ("Instance" +  key, instanceID);
        props.put ("EnableAlerts" +  key, "false");
        props.put ("QueryTimeout" +  key, "120");

        props.put ("UseNCharDataTypes" +  key, "false");
        props.put ("CreateForeignKeys" +  key, "true");
        props.put ("UseHTTPS" +  key, "false");
        
        File serverProps = new File (configPath, "PSServer.properties");
        FileOutputStream saveFile = new FileOutputStream (serverProps);
        props.store (saveFile, null);
        saveFile.close();
    }
    
    /**
     * Counts the rights relevant to offline mode; returns 0 when the
     * required rights are missing.
     */
    @Override
    public int countRights () {
        // Counts rights for the step total: 0 without right 2 or without right 14, 1 with both of
        // those, and 2 if right 7 or right 11 is also held.
        int droitCount = 0;
        // With standard rights turned on, the parent's count is used instead.
        if (Util.useStandardRights()) {
            return super.countRights();
        }
        if (! globalRights.hasRight (2)){
            return 0;
        }
        if (globalRights.hasRight (14)) {
            ++droitCount;
            if (globalRights.hasRight (7) ||
                    globalRights.hasRight (11)) {
                    ++droitCount;
            }
        } else {
            return 0;
        }
        
        return droitCount;
    }
    
    ////////////////////////////////////////////////////// 
    // Client DB Synchronization
    ////////////////////////////////////////////////////// 
    
    /**
     * Synchronizes the offline db with the online db. 
     */
    public void synchronizeWithOnline () throws ExtException {
        final OfflineClientSession session = this;
        
        try {
            new DBWorkerStatus();

            ProgressDialog progressDialog = new ProgressDialog (Client.getBaseFrame());
            WorkerThreadManager dbProcess = new WorkerThreadManager (3, progressDialog, session, null) {
                @Override
                public Object doWork (WorkerThreadManager param) {
                    DBWorkerStatus retVal = new DBWorkerStatus();
                    try {
                        ProgressDialog progressDialog = (ProgressDialog) param.getFirstParam();
                        // Setting the range to -1, -1 leaves the dialog without a fixed range
                        // while the sync runs. The progress goes through the manager, which queues
                        // it for the event thread: that thread waits for this work to end.
                        param.setProgress (-1, -1);

                        PersistentClientSession oldClientSession = (PersistentClientSession) param.getSecondParam();                 
                        String message = 
                            bundle.getString ("Synchronizing_the_offline");                 
                        param.setStatusMessage (message);
                        // Must be paired with endSynchronization, which the outer finally always
                        // runs, even if this worker fails.
                        Util.getDataCache().beginSynchronization();
                        
                        OnlineClientSession onlineSession = (OnlineClientSession) Util.getSessionManager ().getOnlineSession();

                        Sandbox sandbox = OfflineClientSession.this.sandbox;
                        sandbox.getSynchronizer().prepare();

                        sandbox.getSynchronizer().bind (sandbox);
                        // The online data no tab has read yet (the labor resources and cost items)
                        // is read from the online server first, so that all of it is written.
                        Util.getSessionManager ().setSession (onlineSession);
                        try {
                            sandbox.loadResources ();
                            sandbox.fetchSnapshot (0x2001L, 0L, null);
                        } finally {
                        // The synchronizer is prepared and bound before the session switch, so the
                        // saves that follow run against the session passed in as the second
                        // parameter.
                            Util.getSessionManager ().setSession (oldClientSession);
                        }
                        
                        message = bundle.getString ("Saving_orgainizations_to_the");
                        param.setStatusMessage (message);
                        
                        Util.getDataCache().saveOrganizations (false, null, false, false);
                       
                        message = bundle.getString ("Saving_job_classifications");                 
                        param.setStatusMessage (message);                        
                        // Each whole tree is marked as a copy of the online one (DB state 5: inserted
                        // where the offline database lacks it, else updated whatever version the
                        // offline database holds) before it is written, and refreshed after the write.
                        Util.getDataCache().getJobClassifications().setDBStateRecursive (5, true);
                        JobClassification.writeToServer (Util.getDataCache().getJobClassifications(), (LinkedNodeList) null);
                        Util.getDataCache().refreshJobClassifications ();
                        
                        message = bundle.getString ("Saving_skills_to_the_offline");                                  
                        param.setStatusMessage (message);
                        Util.getDataCache().getSkills().setDBStateRecursive (5, true);
                        Skill.writeSkill (Util.getDataCache().getSkills(), (LinkedNodeList) null);
                        Util.getDataCache().refreshSkills ();

                        message = bundle.getString ("Saving_resources_to_the_offline");                                 
                        param.setStatusMessage (message);
                        Util.getDataCache().saveResources (true, true);
                        
                        message = bundle.getString ("Saving_cost_items_to_the_offline");                                 
                        param.setStatusMessage (message);
                        Util.getDataCache().saveCosts (true, true);

                        message = bundle.getString ("Saving_users_to_the_offline");                                 
                        param.setStatusMessage (message);
                        Util.getDataCache().saveUsers();

                        message = bundle.getString ("Saving_portfolios_to_the_offline");                                  
                        param.setStatusMessage (message);
                        Util.getDataCache().getPortfolioFolders().setDBStateRecursive (5, true);
                        PortfolioFolder.writeFolders (Util.getDataCache().getPortfolioFolders(), (LinkedNodeList) null);
                        Util.getDataCache().refreshPortfolios (0L, false);

                        message = bundle.getString ("Purging_obsolete_data_from");             
                        param.setStatusMessage (message);
                        ValidateRequirements vr = OfflineClientSession.requirementsFor (OfflineClientSession.this);
                        Util.getDataCache().purgeObsoleteData (vr);

                        message = bundle.getString ("Updating_offline_configuration");                                  
                        param.setStatusMessage (message);
                        
                        // copy the setupPassthru items from the online server into the offline db
                        ServletConnection conn = PersistentObject.beginRemoteSelect (
                            onlineSession.getSessionData(), onlineSession.getDBReqHeader(), 
                            SetUpTableDef.SetupPassthru.class.getName(), "", null);
                         
                        List setupPassthruObjs;
                        try {
                            setupPassthruObjs = PersistentObject.getRemoteSelectList (conn);
                        } finally {
                            PersistentObject.endRemoteSelect (conn);
                        }
                        Iterator passThruIt = setupPassthruObjs.iterator();
                        
                        PersistentObject.RemoteSaveSession saveSession;
                        
                        // The save session is opened on the first pass-through object, so this
                        // assumes the online server returned at least one row; an empty list
                        // throws here and ends up in failure.
                        saveSession = ((PersistentObject) setupPassthruObjs.get (0)).beginRemoteSave(OfflineClientSession.this.getSessionData(), 
                                OfflineClientSession.this.getDBReqHeader(), false, false, null);
                                while (passThruIt.hasNext()) {
                                    SetUpTableDef.SetupPassthru sptu = (SetUpTableDef.SetupPassthru) passThruIt.next();
                                    // Read-only pass-through rows are not copied.
                                    if (!sptu.isReadOnly())
                                        sptu.remoteMultiUpdate(saveSession, null);
                                }
                        // Per-row save errors are returned in errors rather than thrown; the
                        // caller reports them without failing the sync.
                        retVal.errors = ((PersistentObject) setupPassthruObjs.get (0)).endRemoteSave (saveSession);

                        ProjInPortfolioProcessor.requestUpdate (oldClientSession.getSessionData(), 
                                oldClientSession.getDBReqHeader());
                                        
                        // re-establish startup data if the required rights are present
                        if (OfflineClientSession.this.globalRights.hasRight (7)
                                || OfflineClientSession.this.globalRights.hasRight (11)) {
                            sandbox.getSynchronizer().reloadStartupData (progressDialog);
                        }
                        param.setProgress (1, 1);

                        message = bundle.getString ("Finished_syncronizing_the");
                        param.setStatusMessage (message);                   
                    } catch (Throwable err) {
                        // Any failure is handed back in the status object, so the calling thread
                        // can rethrow it with context.
                        retVal.failure = err;
                    }
                    return retVal;
                }   
            };
            dbProcess.executeWithUi (false, progressDialog);
            
            DBWorkerStatus status = (DBWorkerStatus) dbProcess.getResult();
            // Setup-table errors are only reported; a failure stored in the status is rethrown
            // right after.
            if (status.errors != null && status.errors.size() > 0) {
                String m = "There were problems synchronizing the setup table:" + 
                    ServletError.errListToString (status.errors, true, true);
                ErrorProcessing.reportMessage (m);
            }
            if (status.failure != null) {
                throw ExtException.wrap (status.failure, 
                    "Error synchronizing offline database with online database.");
            }
        } catch (Throwable err) {
            throw ExtException.wrap (err, "Error synchronizing offline database with online database.");
        } finally {
            Util.getDataCache().endSynchronization();
        }
    }
    
    /** 
     * Runs the basic login loop; if it fails, reports the error and
     * switches the client preferences back to online mode. 
     */
    @Override
    public boolean runLoginLoop () throws ExtException {
        boolean success = false; 
        try {
            success = super.runLoginLoop();
        } catch (Throwable err) {
            // The error is not reported when the user cancelled, but the fallback to online mode
            // below still runs.
            if (!statusUI.isExitInProgress()) {
                ErrorProcessing.reportWithContext (err, 
                    "Initializing startup data (Client.initStartupData)");
            }

        }
        // Covers both a false result and an exception. The mode is switched back to online so the
        // next start does not retry offline.
        if (!success) {
            MessageDialog.showMessage (bundle,
                "offline_startup_error",
                JOptionPane.ERROR_MESSAGE);
            Properties psProps = Util.getClientProperties();
            psProps.put ("Mode", "online");
            Util.saveClientProperties (psProps);
            stopEmbeddedServer();
        }
        return success;
    }



    @Override
    public void initialRefresh () throws ExtException {
        try {
            // While an online session exists, the sandbox refreshes from local data with fixed
            // flags and does not contact a server.
            if (Util.getSessionManager().hasOnlineSession()) {
                // no need to connect with server here
                sandbox.refresh (268591681L, 0L, 0L, true, false, true);
            } else {
                super.initialRefresh ();
            }
        } catch (Throwable error) {
            throw ExtException.wrap (error, "Error during initial refresh.");
        }
    }
    
    @Override
    public int postStartupRequest (String postPath, StringBuffer buff, int maxTries) {
        // No request is sent; success is always reported.
        return HttpServletResponse.SC_OK;
    }
    
    @Override
    public boolean ensureLogin() {
        // Offline login uses an empty password and the login ID saved in "R". It falls back to the
        // current online session's login name only when no ID was saved, and always reports
        // success.
        password = new char[] {};
        userName = Util.getClientProperties().getProperty ("R");   
        try {
            if (userName == null && 
                    Util.getSessionManager().hasOnlineSession()) {
                userName = Util.getSessionManager().getOnlineSession().getLoginName ();
            }
        } catch (ExtException err) {
            // Failing to get the name is only reported, so userName may stay null.
            ErrorProcessing.reportWithContext (err, "There was a problem getting the offline loginID.");
        }
        return true;
    }

    /**
     * Collects requirements for all projects by using the startup augment function. 
     * @return     The validate requirements object for the sandbox after everything
     *             has been started up into an ok state. 
     * @throws ExtException 
     */
    private ValidateRequirements collectRequirements () throws ExtException {
        ValidateRequirements results = new ValidateRequirements();
        
        
        try {
            ServletConnection conn = PersistentObject.beginRemoteBlobSelect (
                    sandbox.getSessionData(), sandbox.getDBReqHeader(), 
                    ProjectTableDef.projectObjCol, null);

            Project cachedProj;
            // Reads project blobs until null marks the end, adding each project's requirements
            // into one shared result.
            ArrayList errors;
            try {
                while (true) {
                    cachedProj = (Project) PersistentObject.getNextRemoteBlobRecord (conn);
                    if (cachedProj == null) {
                        break;
                    } 
                    cachedProj.addRequirements (sandbox, results);
                }
            } finally {
                errors = PersistentObject.endRemoteBlobSelect (conn);
            }
            // Select warnings are only reported; the requirements gathered so far are still
            // returned.
            if (!errors.isEmpty()) {
                String m = "Got select warnings:" + 
                    ServletError.errListToString (errors, true, true);
                ErrorProcessing.reportMessage (m);
            }            
        } catch (Throwable err) {
            throw ExtException.wrap (err, 
                bundle.getString ("Failed_during_offline_augment"));
        }
        
        return results;
    }
    
    @Override
    public String validateStartup (LoginEnabled startupData, TimeZone serverTimeZone) throws ExtException {
        // Null means startup always passes validation in offline mode.
        return null;
    }
    
    //////////////////////////////////////////////////////////////////////////
    // Static Methods 
    //////////////////////////////////////////////////////////////////////////

    
    /**
     * Collects the project requirements of the given offline session.
     */
    public static ValidateRequirements requirementsFor (OfflineClientSession offlineSession) throws ExtException {
        return offlineSession.collectRequirements ();
    }

}
