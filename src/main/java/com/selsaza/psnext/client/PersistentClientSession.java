/*
 * Keeps one client's logged-in session: the user, its rights, the loaded sandbox, published
 * resource info, licence expiry state and a cache of forum post dates. runLoginLoop drives
 * startup. It starts a SandboxInit thread to read the sandbox while credentials are checked, and
 * repeats login attempts until a user with a person id is obtained. It then waits for the sandbox,
 * initialises it, loads the user options and does the first full refresh. Subclasses supply
 * performLogin, validateStartup and the other abstract hooks the loop calls. saveOnExit and
 * saveUserOptions write the user's state back when the client closes.
 */
package com.selsaza.psnext.client;

import com.selsaza.psnext.api.PSException;
import com.selsaza.psnext.dbinterface.DBConnParam;
import com.selsaza.psnext.framework.GlobalUserEmailOptions;
import com.selsaza.psnext.framework.GlobalUserOptions;
import com.selsaza.psnext.framework.LoginEnabled;
import com.selsaza.psnext.framework.OrganizationHierarchyManager;
import com.selsaza.psnext.framework.PersonNameCache;
import com.selsaza.psnext.framework.PublishedResInfo;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SandboxSnapshotProcessor;
import com.selsaza.psnext.framework.StartupDataProcessor;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.framework.UserOptions;
import com.selsaza.psnext.framework.UserOptionsObject;
import com.selsaza.psnext.framework.UserRoleObject;
import com.selsaza.psnext.framework.customize.ClientCommands;
import com.selsaza.psnext.framework.customize.CustomCommandPanel;
import com.selsaza.psnext.sysadmin.UserProcessor;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.PerformanceAuditor;
import com.selsaza.psnext.util.ScrollableMsgDlg;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.collaboration.ForumThread;
import com.selsaza.psnext.collaboration.ForumThreadTable;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.ProjectHierarchyManager;
import com.selsaza.psnext.framework.Version;
import com.selsaza.psnext.mywork.TimesheetObject;

import java.awt.Frame;
import java.net.URL;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import javax.swing.SwingUtilities;

public abstract class PersistentClientSession extends ClientSession
{
    /**
     * Message bundle shared by every session for the splash, expiry and loading texts used below.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("client.Client");

    /**
     * Set in runLoginLoop's finally block only when the login loop succeeded, and never cleared in
     * this class.
     */
    public boolean sessionLoaded = false;
    public boolean restartPending = false;
    public Client.StatusUI statusUI;

    /**
     * Non-null only while a load thread is running or still waiting to be joined; runLoginLoop
     * sets it back to null once it has taken the thread's sandbox or waited for the thread.
     */
    public SandboxInit sandboxInit = null; // thread to asynchronously read sandbox during startup
    /**
     * Null until a sandbox is passed in or loaded by runLoginLoop; initialRefresh and getId use it
     * without a null check, so they need a loaded sandbox.
     */
    public Sandbox sandbox;
    private OrganizationHierarchyManager orgHierarchyManager = new OrganizationHierarchyManager();
    private PersonNameCache personNameCache = new PersonNameCache();

    public PublishedResInfo publishedResInfo;

    /**
     * Holds the raw comma-separated year,month,day expiry from the licence, replaced by the
     * localised display form once it parses; this text fills the splash and expiry dialogs.
     */
    public String expirationDate = "";
    /**
     * Set to true by checkTokenExpiration when the licence says expiry ends the program; nothing
     * here sets it back to false, so it lasts for the session.
     */
    public boolean expirationTerminates = false;
    /**
     * Result of the last checkTokenExpiration: 0 for no expiry or no licence, 1 for an expiry
     * still ahead or an unreadable date, 2 for already expired.
     */
    public int expirationStatus = 0;

    /**
     * True until initialRefresh has finished, whether or not it succeeded; it gates the re-read in
     * updatePublishedResInfo and backs isInitialRefreshDone.
     */
    private boolean firstLoad = true;


    /**
     * Subclass step run in each pass of the login loop after the startup data and licence checks;
     * false ends the login, and true with showLoginDialog set sends the loop round for another
     * attempt.
     */
    public abstract boolean performLogin() throws Throwable;
    public abstract void onSessionReady();
    public abstract String getSessionKey();

    /**
     * A non-null return is an error message that aborts the login: it is shown in a dialog, or
     * thrown as a PSException when the client is non-interactive.
     */
    public abstract String validateStartup(
        LoginEnabled loginEnabled, TimeZone primaryTimeZone) throws ExtException, PSException;

    /**
     * Builds a session without credentials and with its own status display; the sandbox stays
     * null, so runLoginLoop will load it in a background thread.
     */
    public PersistentClientSession(String name)
    {
        super(name);
        this.statusUI = new Client.StatusUI();
    }

    /**
     * A supplied sandbox makes runLoginLoop skip the background load and lock this sandbox
     * instead.
     */
    public PersistentClientSession(
        Client.StatusUI statusUI,
        Sandbox sandbox,
        URL url,
        boolean isLocalOnly,
        String domName, char[] psswd,
        String userId, boolean localLogin )
            throws ExtException
    {
        super( url, domName, psswd, isLocalOnly, userId, localLogin );

        this.statusUI = statusUI;
        this.sandbox = sandbox;
    }

    public PersonNameCache getPersonNameCache()
    {
        return personNameCache;
    }

    public OrganizationHierarchyManager getOrgHierarchyManager()
    {
        return orgHierarchyManager;
    }

    @Override
    public Sandbox getSandbox()
    {
        return sandbox;
    }

    /**
     * @return the extra fields that timesheet saves through this session write with each record:
     *         the exposed timesheet fields of the session's sandbox
     */
    public List getId() throws DBInterfaceException
    {
        return TimesheetObject.getExposedFields(sandbox);
    }

    /**
     * @return the report categories held by this session's sandbox (MasterReport.ReportCategory
     *         entries), or null before the sandbox or its reports are loaded
     */
    public Object[] getValues()
    {
        if (sandbox == null || sandbox.getMasterReportList() == null)
            return null;
        return sandbox.getMasterReportList().getCategories();
    }


    /**
     * @return the logged in user
     */
    public BasicUser getBasicUser()
    {
        return user;
    }

    /**
     * @return the build version of this client (the least client version the session requires)
     */
    public Version getBuildVersion()
    {
        return buildVersion;
    }

    /**
     * @return the release version of the server, as given at login
     */
    public Version getReleaseVersion()
    {
        return serverVersion;
    }

    /**
     * Replaces the sandbox without locking it; runLoginLoop locks whatever sandbox it finds when
     * it starts.
     */
    public void setSandbox( Sandbox sandbox )
    {
        this.sandbox = sandbox;
    }

    /**
     * Counts how many of a fixed set of global rights the user holds, from 0 to 11. Rights 7 and
     * 11 together add at most one. A user with internal id 2 scores on the last two checks without
     * rights 8 or 9, so that user with no rights at all gets 2.
     */
    public int countRights()
    {
        int rightCount = 0;
        if( globalRights.hasRight( 0 )  )
        {
            ++rightCount;
        }
        if( globalRights.hasRight( 1 )  )
        {
            ++rightCount;
        }
        if( globalRights.hasRight( 2 )  )
        {
            ++rightCount;
        }
        if( globalRights.hasRight( 3 ) )
        {
            ++rightCount;
        }

        if( globalRights.hasRight( 4 ) )
        {
            ++rightCount;
        }

        if( globalRights.hasRight( 5 ) )
        {
            ++rightCount;
        }

        if( globalRights.hasRight( 17 ) )
        {
            ++rightCount;
        }

        if( globalRights.hasRight( 6 ) )
        {
            ++rightCount;
        }

        if( globalRights.hasRight( 7 ) || globalRights.hasRight( 11 ) )
        {
            ++rightCount;
        }

        if( user.getInternalID() == 2L || globalRights.hasRight( 8 ) )
        {
            ++rightCount;
        }

        if( user.getInternalID() == 2L || globalRights.hasRight( 9 ) )
        {
            ++rightCount;
        }

        return rightCount;
    }

    /**
     * Stores the credentials and rights for this attempt and runs the login loop; non-null rights
     * replace the user's rights and the global rights after performLogin succeeds.
     */
    public boolean login( String name, char[] pwd, Rights rights ) throws Throwable
    {
        this.userName = name;
        this.password = pwd;
        this.rights = rights;
        return runLoginLoop();
    }

    /**
     * Returns true only when a user with a non-zero person id is logged in and the sandbox is
     * loaded, initialised and refreshed; false means the attempt was refused or abandoned. The
     * wait cursor pushed here is popped in the finally block on every path.
     */
    public boolean runLoginLoop() throws Throwable
    {
        boolean result = false;
        CursorMgr.pushWaitCursor();

        try
        {
            boolean launchedSandboxInit = false;

            // With no sandbox yet, its load starts in parallel with the login work, in a thread
            // associated with the current static container and released from it once joined. An
            // existing sandbox is locked now and unlocked in the finally block.
            if( sandbox == null )
            {
                log.debug( "new SandboxInit()..." );
                sandboxInit = new SandboxInit();
                StaticContainer.associateThreadWithCurrentContainer( sandboxInit );
                sandboxInit.start();
                launchedSandboxInit = true;
            }
            else
            {
                sandbox.getLock().lock();
            }

            User theUser = null;
            {
                statusUI.setStatusText( ClientStatusSplash.bundle.getString( "Initializing_" ) );
                // Each pass makes one login attempt; a null user, or one whose person id is still
                // 0, sends the loop round again.
                while( ( theUser == null )  ||  (theUser.getPersonID() == 0) )
                {
                    // A false from ensureLogin ends the whole attempt at once.
                    if( !ensureLogin() )
                    {
                        return false;
                    }

                    if( sandbox == null && !launchedSandboxInit )
                    {
                        log.debug( "sandboxInit.start()..." );
                        launchedSandboxInit = true;
                        sandboxInit.start();
                    }
                    statusUI.incrementProgress();
                    StartupDataProcessor loginResults = null;
                    try
                    {
                        loginResults = login();
                    }
                    catch( Exception e )
                    {
                        // A refused log-in is thrown only when there is no dialog to show it in:
                        // the attempt is abandoned, and the caller refuses it in its own words.
                        if( e instanceof StartupDataProcessor.StartupException && ! Util.areDialogsAllowed() )
                        {
                            return false;
                        }
                        // Other failures are reported, with the stack trace when that is enabled,
                        // and leave loginResults null so that the branch below decides whether to
                        // retry.
                        if( Util.isStackTraceEnabled() )
                        {
                            ErrorProcessing.reportError( e, true );
                        }
                        else
                        {
                            ErrorProcessing.report( e );
                        }
                    }
                    // Without startup data the login fails when dialogs are suppressed or the
                    // client is non-interactive; otherwise the splash is hidden and the loop goes
                    // round for a new prompt.
                    if( loginResults == null )
                    {
                        if( ! Util.areDialogsAllowed())
                        {
                            Verify.require( false, "Problem occurred getting startup data, and dialogs are suppressed." );
                            return false; // Failed login
                        }
                        statusUI.hideSplash();

                        {
                            // Interactive client can prompt for another password
                            if( Util.isNonInteractive())
                            {
                                return false;
                            }
                            // The refusal was queued for the event thread: let the user see it
                            // before the login dialog comes back over it.
                            if( !SwingUtilities.isEventDispatchThread() )
                            {
                                // invokeAndWait cannot be called from the event thread itself, so
                                // this path is taken only off it. The poll then waits in 100 ms
                                // steps until no error remains pending.
                                SwingUtilities.invokeAndWait( ErrorProcessing::flushPendingErrors );
                                while( ErrorProcessing.hasPendingErrors() ) Thread.sleep( 100 );
                            }
                            // Clearing the user name and setting showLoginDialog lets the next
                            // pass prompt for new credentials.
                            showLoginDialog = true;
                            userName = null;
                            statusUI.showSplash();
                        }
                    }
                    else
                    {
                        // When enabled, this raises the session's recorded client version to this
                        // build's version if the recorded one is older, and never lowers it.
                        if( Util.isUpdateClientVersion() )
                        {
                            if (sessionData.getClientVersion().compareTo(buildVersion) < 0) {
                                sessionData.updateVersion(buildVersion);
                            }
                        }

                        String errMsg = validateStartup(loginResults.getLoginEnabled(), loginResults.getServerTimeZone());

                        if( errMsg != null )
                        {
                            if( Util.isNonInteractive() )
                            {
                                throw new PSException(errMsg);
                            }
                            MessageDialog.showMessage(errMsg, 0);
                            return false;
                        }

                        // Licence expiry is checked before performLogin. An expired licence that
                        // terminates ends the login here, while an expiry still ahead (1) or an
                        // expiry that does not terminate (2) only puts a notice on the splash.
                        expirationStatus = checkTokenExpiration(); // test token expiration
                        if( expirationStatus > 0 ) // if about to expire or expired
                        {
                            if( expirationTerminates && expirationStatus > 1 ) // expiration has terminated program
                            {
                                return false; // so just exit login
                            }
                            else
                            {
                                Object[] args = new Object[]{ expirationDate };
                                String msgSplash = "";
                                if( expirationStatus == 1 )
                                {
                                    msgSplash = MessageFormat.format( resourceBundle.getString( "Expires_Splash" ), args );
                                }
                                else if( expirationStatus == 2 )
                                {
                                    msgSplash = MessageFormat.format( resourceBundle.getString( "Expired_Splash" ), args );
                                }
                                statusUI.setExpireText(msgSplash);
                            }
                        }

                        boolean loggedIn = performLogin(); // call the subclass login method

                        // performLogin succeeding with showLoginDialog set means another prompt is
                        // wanted, so the loop goes round again with theUser still null.
                        if( loggedIn && showLoginDialog )
                        {
                            continue;
                        }
                        else if( !loggedIn )
                        {
                            return false;
                        }
                        if( rights != null )
                        {
                            user.setRights( rights );
                            globalRights.copyFrom( rights );
                        }
                        theUser = user;
                        Verify.check( theUser.getPersonID() != 0, "Bad PersonID following login." );

                        // A prior login marks the client state dirty; only a first login runs the
                        // verifyStartupData hook, and a false from it ends the attempt.
                        if( loginResults.isHadPriorLogin() )
                        {
                            Util.getClientState().dirty = true;
                        }
                        else
                        {
                            if( !verifyStartupData( loginResults.isPersonActive() ) )
                            {
                                return false;
                            }
                        }

                        // Blocks until the background load finishes, and getSandbox rethrows any
                        // failure of that thread here. A sandbox without a snapshot header is
                        // replaced by a freshly built one. Releasing the thread's container and
                        // clearing sandboxInit keeps the finally block from joining it again. The
                        // lock taken here is released in the finally block.
                        if( sandbox == null )
                        {
                            // wait for the sandbox to be loaded
                            sandboxInit.join();
                            statusUI.setStatusText( resourceBundle.getString( "Loading_core" ) );
                            sandbox = sandboxInit.getSandbox();
                            if( !sandbox.hasSnapshotHeader() )
                            {
                                sandbox = new SandboxSnapshotProcessor();
                            }
                            StaticContainer.releaseThreadContainer( sandboxInit );
                            sandbox.getLock().lock();
                            sandboxInit = null;
                        }
                        else
                        {
                            statusUI.setStatusText( resourceBundle.getString( "Loading_core" ) );
                        }

                        // The user needs the sandbox before initialize and before the user options
                        // are loaded below; the container holds it as the current sandbox.
                        Util.setCurrentSandbox( sandbox );
                        theUser.setSandbox( sandbox );

                        {
                            statusUI.incrementProgress();
                        }

                        // Initialize the sandbox
                        sandbox.initialize();

                        {
                            // A user built from startup data loads its own options, and any user
                            // still without options gets defaults built from the sandbox, so the
                            // code below can read getUserOptions without a null check.
                            if( theUser instanceof StartupDataProcessor.LoggingInUser )
                            {
                                ((StartupDataProcessor.LoggingInUser)theUser).loadUserOptions();
                            }

                            if( theUser.getUserOptions() == null )
                            {
                                theUser.setUserOptions( new UserOptions( sandbox ) );
                            }
                        }

                        // This runs while firstLoad is still true, so it keeps the
                        // PublishedResInfo built by login() and only copies the e-mail addresses
                        // into the global options.
                        updatePublishedResInfo();
                        {
                            statusUI.incrementProgress();
                            // Any non-zero audit level also calls showAll on the client frame;
                            // non-interactive clients skip both the audit setting and the frame.
                            if( !Util.isNonInteractive() )
                            {
                                // The performance audit level of the user's global options: 0 none,
                                // 1 normal, 2 detailed (GlobalOptionDialogPlugin).
                                int auditLevel = theUser.getUserOptions().getGlobalUserOptions().getViewMode();
                                PerformanceAuditor.setDetailed( auditLevel == 2 );

                                if( auditLevel > 0 )
                                {
                                    Util.getClientFrame().showAll();
                                }
                            }
                        }

                        // Register custom commands.
                        ClientCommands.registerCommands();

                        // A failure here is wrapped and thrown, which ends the login with the
                        // sandbox lock released in the finally block.
                        initialRefresh();

                        // Bind the user's role and options to the loaded sandbox data.
                        theUser.getPerson().applyUserRole( sandbox.getUserRoles() );
                        theUser.getUserOptions().applyOptions( sandbox );

                        // Install the user's role in the stored global rights information.
                        UserRoleObject role = theUser.getUserRole();
                        if( role != null )
                        {
                            globalRights.apply( role );
                        }

                        // When custom commands are enabled, a notice is shown after each
                        // successful pass, before the loop ends.
                        if( loginResults != null && loginResults.isCustomCommandsEnabled() )
                        {
                            MessageDialog.showMessage(CustomCommandPanel.resources.getString( "jarsDisabledLoginMsg" ),
                                    0 );
                        }
                    }
                }
            }
            // Success
            result = true;
            {
                // The connection details are logged only after the loop has succeeded.
                DBConnParam dbConnParam = dbReqHeader.getConnParam();

                ClientSession.log.info( "Domain = " + dbConnParam.getDomainPath() );
                ClientSession.log.info( "JDBC driver = " + dbConnParam.getJdbcDriver() );
                ClientSession.log.info( "JDBC URL = " + dbConnParam.getJdbcUrl() );
            }
            return result;
        }

        finally
        {
            // Releases the sandbox lock, whether it was taken at the start or after loading. If
            // the loop left early while the load thread still ran, the thread is joined and
            // released here, so it does not outlive the attempt.
            if( sandbox != null )
            {
                sandbox.getLock().unlock();
            }
            if( sandboxInit != null )
            {
                sandboxInit.join();
                StaticContainer.releaseThreadContainer( sandboxInit );
                sandboxInit = null;
            }
            if( result )
            {
                sessionLoaded = true;
            }
            CursorMgr.popCursor();
        }
    }

    public boolean isRestartPending()
    {
        return this.restartPending;
    }

    public boolean isSessionLoaded()
    {
        return this.sessionLoaded;
    }

    /**
     * Hook for subclasses to verify the startup data.
     * Returning false aborts the login.
     */
    public boolean verifyStartupData( boolean isPersonActive )
    {
        return true;
    }

    // Has the initial refresh been done
    public boolean isInitialRefreshDone()
    {
        return !firstLoad;
    }

    /**
     * A failure is rethrown as an ExtException; firstLoad is cleared in finally, so the refresh
     * counts as done even when it failed.
     */
    public void initialRefresh() throws ExtException
    {
        try
        {
            // full refresh
            boolean fullRefresh = true;
            sandbox.refreshData( fullRefresh );
        }
        catch( Throwable t )
        {
            throw ExtException.wrap( t, "Error during initial refresh." );
        }
        finally
        {
            firstLoad = false;
        }
    }

    /**
     * After the first load, the published information is looked up again by the user's internal
     * id; before that, the value built by login() stays. The three e-mail addresses are then
     * copied into the global e-mail options, which are left alone when the user has no options.
     */
    public void updatePublishedResInfo()
    {
        if( !this.firstLoad )
        {
            this.publishedResInfo = PublishedResInfo.findByResourceId( user.getInternalID() );
        }

        if( user.getUserOptions() != null )
        {
            GlobalUserOptions gOptions = user.getUserOptions().getGlobalOptions();
            if( gOptions != null )
            {
                GlobalUserEmailOptions email = gOptions.getEmailOptions();
                email.setTimestamp( user.getInternalId() );
                email.setEmail1( user.getEmailAddress1() );
                email.setEmail2( user.getEmailAddress2() );
                email.setEmail3( user.getEmailAddress3() );
            }
        }
    }

    /**
     * The date of the latest post of forum threads, by thread key, read from the database once per
     * thread for the session.
     */
    public static class ForumCache
    {
        /**
         * Maps a Long thread key to a Date. A null value is stored too, so a thread without posts
         * is not loaded again until clear.
         */
        private final HashMap latestDates = new HashMap();

        /** @return the date of the latest post of the thread, or null if it has none or is not found */
        public synchronized Date getLatestDate( long threadKey )
        {
            // containsKey rather than get tells a cached null apart from a key never read. If the
            // load returns more than one thread record, the latest non-null last-post date among
            // them is the one cached.
            Long key = Long.valueOf( threadKey );
            if( !latestDates.containsKey( key ) )
            {
                Date latest = null;
                Iterator it = ProjectHierarchyManager.loadByIds(
                        Collections.singleton( key ), "com.selsaza.psnext.collaboration.ForumThread",
                        ForumThreadTable.internalId, "" ).iterator();
                while( it.hasNext() )
                {
                    Date d = ((ForumThread) it.next()).getLastPostDate();
                    if( d != null && (latest == null || d.after( latest )) )
                        latest = d;
                }
                latestDates.put( key, latest );
            }
            return (Date) latestDates.get( key );
        }

        /** Forgets the dates read so far, so they are read again. */
        public synchronized void clear()
        {
            latestDates.clear();
        }
    }

    private final ForumCache forumCache = new ForumCache();

    /** @return the session's cache of the latest post dates of forum threads */
    public ForumCache getForumCache()
    {
        return forumCache;
    }

    /**
     * Brings the session's user data up to date (see {@link #updatePublishedResInfo()}); forum
     * post dates are read again when next asked for.
     */
    public void refresh()
    {
        updatePublishedResInfo();
        forumCache.clear();
    }

    /** @return the internal id of the session's user */
    public long getUserId()
    {
        return user.getInternalID();
    }

    /**
     * Updates the user on exit and saves the user options.
     * Errors are rethrown wrapped in an ExtException.
     */
    public void saveOnExit() throws ExtException
    {
        // The client state is marked clean only after updateUserOnExit succeeds; if saving the
        // options then fails, the state stays clean and the wrapped error is thrown.
        try
        {
            // Update user object on exit.
            UserProcessor.updateUserOnExit( this );
            Util.getClientState().dirty = false;

            // Save user options
            saveUserOptions();
        }
        catch( Throwable e )
        {
            throw ExtException.wrap( e, "Save-on-exit (doBasicExitProcessing)" );
        }
    }

    /**
     * Save user options.
     */
    public void saveUserOptions() throws ExtException
    {
        // Nothing is written while the client state has saving disabled. The frame's window state
        // goes into the options first, so the saved options carry the current size, position and
        // extended state.
        if( !Util.getClientState().saveEnabled )
        {
            return;
        }

        try
        {
            isCredentialsMissing();
            log.debug( "Saving app frame state: " + getUserOptions() );
            UserOptionsObject uoo = new UserOptionsObject();
            uoo.saveOptions( this );
        }
        catch( Throwable e )
        {
            throw ExtException.wrap( e, "SaveUserOptions" );
        }
    }

    /**
     * Stores the main frame's window state in the user options.
     */
    private void isCredentialsMissing() throws ExtException
    {
        // Does nothing when there is no client frame; the extended state, location and size are
        // read together into one WindowState.
        try
        {
            Frame frame = ClientFrame.getInstance();

            if( frame != null )
            {
                getUserOptions().setWindowState( new UserOptions.WindowState( frame.getExtendedState(), frame.getLocation(), frame.getSize() ) );
            }
        }
        catch( Throwable e )
        {
            throw ExtException.wrap( e, "SaveUserOptions" );
        }
    }

    /**
     * Getter for property userOptions.
     *
     * @return Value of property userOptions.
     */
    public UserOptions getUserOptions()
    {
        // Reads through to the logged-in user, so it needs a user set by login.
        return user.getUserOptions();
    }

    /**
     * Setter for property userOptions.
     *
     * @param userOptions New value of property userOptions.
     */
    public void setUserOptions( UserOptions userOptions )
    {
        user.setUserOptions( userOptions );
    }


    /**
     * Always false here; saveUserOptions checks the client state's saveEnabled flag, not this
     * method.
     */
    public boolean isSaveEnabled()
    {
        return false;
    }

    /**
     * Returns 0 with no licence, or when the expiry is null or NEVER in any case. Otherwise the
     * expiry is parsed: a date at or after now returns 1, a past date shows the expired dialog and
     * returns 2, and an unreadable one returns 1.
     */
    public int checkTokenExpiration()
    {
        if( license != null )
        {
            // check token expiration
            expirationDate = license.getExpires();
            String expireTerminates = license.getExpirationTermination();

            if( expirationDate != null && !expirationDate.equalsIgnoreCase("NEVER"))
            {
                // Only an explicit TRUE, in any case, makes expiry terminate the program.
                if( expireTerminates != null && expireTerminates.equalsIgnoreCase("TRUE") )
                {
                    expirationTerminates = true;
                }

                Date today = new Date();
                Date expDate = new Date();

                try
                {
                    // The fixed pattern parses to midnight at the start of the expiry day, and the
                    // comparison is with the current instant. So on the expiry day itself the
                    // licence already counts as expired. The display form uses the bundle's
                    // Expire_date_format.
                    expDate = ( new SimpleDateFormat( "yyyy,MM,dd" ) ).parse( expirationDate );
                    expirationDate =
                        ( new SimpleDateFormat( resourceBundle.getString( "Expire_date_format" ) ) )
                        .format( expDate );

                    if( expDate.getTime() >= today.getTime() )
                    {
                        return 1;
                    }
                    else
                    {
                        String msg = "";
                        Object[] args = new Object[]{ expirationDate };
                        // The message names the display date and differs by whether expiry ends
                        // the program; the four info texts are then appended in order.
                        if( expirationTerminates )
                        {
                            msg = MessageFormat.format( resourceBundle.getString( "Expired_exit" ), args );
                        }
                        else
                        {
                            msg = MessageFormat.format( resourceBundle.getString( "Expired" ), args );
                        }
                        msg += resourceBundle.getString( "Expire_info" );
                        msg += resourceBundle.getString( "Expire_info2" );
                        msg += resourceBundle.getString( "Expire_info3" );
                        msg += resourceBundle.getString( "Expire_info4" );
                        ScrollableMsgDlg.showMessage( Util.getMainFrame(),
                            msg, resourceBundle.getString( "PSNext_Expiration" ), 0 );

                        return 2; // expired
                    }
                }
                catch( ParseException e )
                {
                    // An unreadable date is treated as still ahead rather than expired, so login
                    // goes on with only the splash notice.
                    log.debug( "ParseException on expires date in checkTokenAllocations.\n" + e.getMessage() );
                    return 1;
                }
            }
        }

        return 0;
    }

    /**
     * Thread to load the sandbox.  Started early in login.
     */
    class SandboxInit extends java.lang.Thread
    {
        /**
         * Written on the load thread and read by getSandbox only after join, which makes the
         * thread's writes visible to the login thread.
         */
        private Sandbox sandbox = null; // the result of the sandbox load
        private Throwable failure = null; // the exception that caused the load to fail

        public SandboxInit()
        {
            super( "SandboxInit" );
            log.debug( "Finished constructing SandBoxInit thread." );
        }

        /**
         * Waits for a run still in progress before starting again. Thread.start on a thread that
         * was already started throws IllegalThreadStateException, and an interrupt during the wait
         * is rethrown as that exception with the interrupt as cause.
         */
        @Override
        public void start()
        {
            if( isAlive() )
            {
                try
                {
                    this.join();
                }
                catch( InterruptedException e )
                {
                    IllegalThreadStateException e2 = new IllegalThreadStateException( "Original exception: " + e.toString() );
                    e2.initCause( e );
                    throw e2;
                }
            }
            super.start();
        }

        /**
         * Builds the sandbox, and preloads its first part only when getPasswordHint is empty,
         * preload is enabled, and the client is neither client-only nor non-interactive. Any
         * failure is kept for getSandbox instead of escaping the thread; the startup time is
         * recorded either way.
         */
        @Override
        public void run()
        {
            try
            {
                log.debug( "Constructing new Sandbox in SandBoxInit thread." );
                sandbox = new SandboxSnapshotProcessor(); // read sandbox data
                if( getPasswordHint().length() == 0
                    && Util.isPreloadEnabled()
                   && !Util.isClientOnly()
                    && !Util.isNonInteractive() )
                {
                    log.debug( "Finished constructing new Sandbox in SandBoxInit thread." );
                    sandbox.startReadP1();
                    log.debug( "Finished sandbox preload." );
                }
            }
            catch( Throwable e )
            {
                log.debug( "Caught exception in SandBoxInit thread: " + e );
                failure = e;
            }
            PerformanceAuditor.StartupTimeRecorder.record( "end SandboxInit", 1 );
        }

        /**
         * Rethrows the load failure on the calling thread; call it only after join, since the
         * fields are plain.
         */
        public Sandbox getSandbox() throws Throwable
        {
            if( failure != null )
            {
                throw failure;
            }
            return sandbox;
        }
    }

    /**
     * A new PublishedResInfo is built on every attempt, even a failed one, and gets the logging-in
     * person's id and login time only when the startup data has a user.
     */
    @Override
    public StartupDataProcessor login() throws ExtException {
        StartupDataProcessor startupData = super.login();
        this.publishedResInfo = new PublishedResInfo();
        if(null != startupData){
            if( null != startupData.getLoggingInUser() ){
                this.publishedResInfo.setResourceId( startupData.getLoggingInUser().getPerson().getPersonId() );
                this.publishedResInfo.setPublishedDate(startupData.getLoggingInUser().getLoginTime());
            }
        }
        return startupData;
    }
}
