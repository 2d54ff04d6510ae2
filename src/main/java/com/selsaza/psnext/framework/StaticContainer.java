/*
 * Keeps per-session application state (flags, formats, caches, licences, access managers,
 * clipboard and UI settings) in StaticContainer objects and routes each thread to the right one
 * through static lookups. getStaticContainer picks a container in a fixed order: the server
 * container when no API thread is counted, then the exclusive container, then a one-thread binding
 * cache, then the GUI container for the event dispatch thread, and finally the threadContainers
 * map. The create methods build the exclusive, server, GUI or per-thread containers, and the
 * associate methods share a container with worker threads. Attach, detach and release calls remove
 * map entries and clear the binding so that stale containers are not returned.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.ClientFrame;
import com.selsaza.psnext.collaboration.CollaborationHierarchyResults;
import com.selsaza.psnext.domainconfig.LicenseObject;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.fieldengine.FieldCostPerUnitData;
import com.selsaza.psnext.fieldengine.FieldCostRateData;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldEffortData;
import com.selsaza.psnext.fieldengine.FieldRateData;
import com.selsaza.psnext.fieldengine.FieldTimeData;
import com.selsaza.psnext.fieldengine.FieldUnitData;
import com.selsaza.psnext.fieldengine.FieldUnitRateData;
import com.selsaza.psnext.freehep.HEPExportDialog;
import com.selsaza.psnext.resourcemgr.RbsFormat;
import com.selsaza.psnext.setup.IssueTypeObject;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.undo.UndoList;
import com.selsaza.psnext.util.CustomIcon;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.PlainTimeZone;
import com.selsaza.psnext.util.URLFileLocalCache;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.fieldengine.FieldFormat;

import java.awt.Cursor;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.print.PageFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Timer;
import java.util.Vector;
import java.util.WeakHashMap;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Holds application state that is kept per container; containers are
 * looked up for the current thread.
 */
public class StaticContainer
{
    private static final Log logger = Log.getLogger(StaticContainer.class);
    public boolean debugEnabled = false;
    public boolean readOnlyMode = false;
    public boolean forcedMode = false;
    public String statusText = "";
    public ClientFrame clientFrame = null;
    public Client client = null;
    public boolean connected = false;
    public IssueTypeObject issueType = null;
    public DataFlavor projectDataFlavor = null;
    /**
     * A daemon timer, so its background thread does not keep the JVM running on its own.
     */
    public Timer timer = new Timer(true);
    /**
     * The access managers are not assigned in this class and stay null until other code sets them.
     */
    public AccessControlManager costAccessManager;
    public AccessControlManager orgDocAccessManager;
    public AccessControlManager orgIssueAccessManager;
    public AccessControlManager orgSetupAccessManager;
    public AccessControlManager projectAccessManager;
    public AccessControlManager projectWpAccessManager;
    public AccessControlManager userAccessManager;
    public AccessControlManager resourceAccessManager;
    public AccessControlManager reportAccessManager;
    public AccessControlManager formTabAccessManager;
    public AccessControlManager staticReportAccessManager;
    public AccessControlManager fieldAccessManager;
    public AccessControlManager viewDefAccessManager;
    public AccessControlManager collabDocWfAccessManager;
    public AccessControlManager collabIssueWfAccessManager;
    public AccessControlManager portfolioFolderAccessManager;
    public AccessControlManager responsibleWfAccessManager;
    public AccessControlManager typesAccessManager;
    public DataFlavor taskDataFlavor = null;
    public DataFlavor resourceDataFlavor = null;
    public DataFlavor organizationDataFlavor = null;
    /** Undo is recorded unless a job turns it off for the container. */
    public boolean undoEnabled = true;
    public boolean promptUser = false;
    public boolean throwErrors = false;
    public boolean inCustomCommand = false;
    public boolean shuttingDown = false;
    public boolean readOnlyView = false;
    public boolean loggedIn = false;
    /** The configuration import locks the setup records it merges into (ConfigItems.isBhEnabled). */
    public boolean bhEnabled = true;
    /** Formats of the XML export, made on first use. */
    public FieldFormat durationFormat = null;
    public FieldFormat flagFormat = null;
    public FieldFormat unitRateFormat = null;
    public FieldFormat rateAliasFormat = null;
    public FieldFormat costRateAliasFormat = null;
    public FieldFormat costPerUnitAliasFormat = null;
    /** The XML export in progress: its kind and the resources and cost items it wrote. */
    public long exportType = 0;
    public HashSet exportResources = null;
    public HashSet exportCosts = null;
    /** Calendars of the XML import and export, by name and by uid. */
    public HashMap calendarIds = new HashMap();
    public HashMap resourceCalendarIds = new HashMap();
    public HashMap xmlCalendarUids = new HashMap();
    public HashMap xmlCalendarNames = new HashMap();
    public HashMap workSchedulesByName = new HashMap();
    public HashMap calendarsByName = new HashMap();
    public HashMap calendarUidsByName = new HashMap();
    public HashMap calendarNamesByUid = new HashMap();
    /** Calendar data of the resource leveling, by work schedule. */
    public HashMap calendarDataCache = new HashMap();
    /** Licence tokens: the most the domain may use and the ones in use. */
    public int maxTokens = 0;
    public int totalTokens = 0;
    private TimeZone plainTimeZone = null;
    private TimeZone defaultTimeZone = null;
    public BitSet selectedRows = null;
    public boolean modified = false;
    /**
     * Starts at -1, as do lastRow and lastColumn, until a value is set.
     */
    public int selectedIndex = -1;
    public boolean hasSelection = false;
    public String userName;
    public HashMap settingsMap = new HashMap();
    /**
     * Entries in a WeakHashMap disappear once their keys are no longer strongly reachable, so
     * listeners held here do not keep their owners alive.
     */
    public WeakHashMap weakListeners = new WeakHashMap();
    public boolean inTransaction = false;
    public long lastUpdateTime = 0l;
    public boolean standaloneMode = false;
    public boolean autoSave = true;
    public HashMap calendarMap = new HashMap();
    public HashMap resourceMap = new HashMap();
    public HashSet openProjectIds = new HashSet();
    public HashSet closedProjectIds = new HashSet();
    public int zoomLevel = 1;
    public int scaleLevel = 1;
    public HashMap columnMap = new HashMap();
    public HashMap rowMap = new HashMap();
    public HashMap viewMap = new HashMap();
    public UserRoleList userRoles = new UserRoleList();
    public FieldDateData.PatternDateFormat dateFormat;
    public FieldTimeData.timeFormat timeFormat;
    public FieldBooleanData.booleanFormat booleanFormat;
    public FieldEffortData.XMLEffortFormat effortFormat;
    public FieldUnitData.XMLUnitFormat unitFormat;
    public FieldUnitRateData.XMLUnitlessFormat unitlessFormat;
    public FieldRateData.XMLUnitlessFormat rateFormat;
    public FieldRateData.XMLEffortScaleFormat effortScaleFormat;
    public FieldCostData.costFormat costFormat;
    public FieldCostData.costFormat altCostFormat;
    public FieldCostRateData.Format costRateFormat;
    public FieldCostRateData.XMLUnitlessCostFormat unitlessCostFormat;
    public FieldCostRateData.XMLEffortScaleFormat costEffortScaleFormat;
    public FieldCostPerUnitData.costPerUnitFormat costPerUnitFormat;
    public FieldCostPerUnitData.XMLEffortScaleFormat costPerUnitEffortScaleFormat;
    public FieldDoubleData.doubleFormat doubleFormat;
    public boolean useDefaultFormat = true;
    public boolean showGrid = true;
    public boolean printing = false;
    public int lastRow = -1;
    public int lastColumn = -1;
    public RbsFormat rbsFormat = null;
    public final long noValueId = -99l;
    public long defaultValueId = -100L;
    public DataFlavor ganttDataFlavor = null;
    public DataFlavor calendarDataFlavor = null;
    public boolean enabled = true;
    public boolean busy = false;
    public HashMap cacheMap = new HashMap();
    public DataFlavor clipDataFlavor = null;
    public DataFlavor pasteDataFlavor = null;
    public ArrayList pendingEvents;
    public boolean dialogOpen = false;
    public boolean updating = false;
    public boolean locked;
    public Clipboard clipboard = null;
    public LicenseObject license;
    public LicenseObject trialLicense;
    public BitSet selectedTasks = null;
    public int taskCount = 0, resourceCount = 0;
    public User currentUser;
    public int pageIndex = 0, pageCount = 0;
    public boolean canEdit = false;
    public boolean saving;
    public ExtUndoManager undoManager = null;
    public boolean wizardMode = true;
    public UndoList undoList = null;
    public Cursor cursor = null;
    public WeakHashMap listeners = new WeakHashMap();
    public boolean repaintPending = false;
    public boolean refreshPending = false;
    public boolean validating = false;
    public HashMap iconMap = new HashMap();
    public Vector iconList = new Vector();
    public ExtAction.FocusTracker focusTracker;
    /**
     * Hashtable synchronizes each single operation, unlike the HashMap fields above.
     */
    public Hashtable sessionMap = new Hashtable();
    public URLFileLocalCache fileCache = null;
    public boolean offline = false;
    /**
     * Holds a placeholder text until the real logging configuration file name is stored.
     */
    public String loggingConfigFileName = "UNINITIALIZED LOGGING CONFIGURATION FILE NAME";
    public int errorCount = 0;
    public boolean verbose = false;
    public HEPExportDialog exportDialog = null;
    public PageFormat pageFormat = null;
    public String pageTitle = "";
    public boolean printPreview = false;
    public Properties properties = null;
    public JFrame mainFrame = null;
    public JApplet applet = null;
    public boolean appletMode = false;
    public boolean webStart = false;
    public boolean debugMode = false;
    public boolean sandboxed = false;
    public boolean headless = false;
    public boolean batchMode = false;
    public boolean silentMode = false;
    public boolean traceEnabled = false;
    public boolean closing = false;
    public boolean showWarnings = true;
    public boolean showErrors = true;
    public boolean confirmExit = true;
    public boolean sandboxActive = false;
    public Sandbox sandbox = null;
    public boolean sandboxInitialized = false;
    public int lockCount = 0;
    public int retryCount = 0;
    public String currentLocale = "";
    public int maxRetries = 3;
    public int threadPoolSize = 4;
    public Vector recentFiles = new Vector();
    public Map sharedProperties = new HashMap();
    public boolean initialized = false;
    public String homeDirectory = "";
    public Vector<CustomIcon> customIcons = new Vector<CustomIcon>();
    public CollaborationHierarchyResults collabResults = null;
    public CollaborationHierarchyResults pendingCollabResults = null;

    /**
     * Source of containerId values; reset does not set it back, so ids keep increasing across
     * sessions.
     */
    public static int containerCounter = 0;
    /**
     * Id of the container last written to the debug log, so the log shows only switches between
     * containers, not every lookup.
     */
    public static int lastLoggedContainerId = -1;
    /**
     * Maps each Thread to its container; a thread has no entry until a create, associate, attach
     * or mark call adds one.
     */
    public static Hashtable threadContainers = new Hashtable();
    /**
     * The container of the event dispatch thread, set by createGuiContainer.
     */
    public static StaticContainer guiContainer = null;
    public static StaticContainer serverContainer = null;
    /**
     * Shared by all containers, since it is static.
     */
    public static Hashtable sharedTable = new Hashtable();
    /**
     * Raised by createApiThreadContainer; while it is above zero, getStaticContainer stops
     * choosing the server container first.
     */
    public static int threadCount = 0;
    public static StaticContainer exclusiveContainer = null;
    /**
     * A one-entry cache: only one thread at a time is bound, and binding another thread replaces
     * the pair.
     */
    public static StaticContainer boundContainer = null;
    public static Thread boundThread = null;
    /**
     * Set from containerCounter by the create methods; getThreadContainer(true) leaves it at 0.
     */
    public int containerId;

    public StaticContainer()
    {
        super();
    }

    public void initialize()
    {
    }

    public static synchronized void countAddedThread()
    {
        threadCount++;
    }

    public static synchronized void countRemovedThread()
    {
        threadCount++;
    }

    public static synchronized int getThreadCount()
    {
        return threadCount;
    }

    public static synchronized void bindContainer(StaticContainer container, Thread thread)
    {
        boundContainer = container;
        boundThread = thread;
    }

    public static synchronized StaticContainer getBoundContainer(Thread t)
    {
        if (boundThread != null)
        {
            if (t == boundThread)
            {
                return boundContainer;
            }
        }
        return null;
    }

    /**
     * Worked example: thread A has an entry in the map, so the first call binds A and returns its
     * container from the map; the next call from A returns it from the binding cache without a map
     * lookup, and a call from thread B then rebinds the cache to B.
     */
    public static StaticContainer getStaticContainer()
    {
        // The server container wins only when no API thread is counted, the program is not
        // standalone and Util.getCurrentContext is null.
        if ( (serverContainer != null) && (getThreadCount() <= 0) && (!Util.isStandalone()) && (Util.
            getCurrentContext() == null))
        {
            return serverContainer;
        }

        // Outside standalone mode, an existing exclusive container takes precedence over every
        // per-thread container.
        if ( (exclusiveContainer != null) && (!Util.isStandalone()))
        {
            return exclusiveContainer;
        }

        Thread t = Thread.currentThread();

        StaticContainer bound = getBoundContainer(t);
        if (bound != null)
        {
            return bound;
        }

        // The event dispatch thread gets the GUI container and is bound to it, whether or not it
        // has an entry in the map.
        if (SwingUtilities.isEventDispatchThread() && (guiContainer != null))
        {
            if (lastLoggedContainerId != guiContainer.containerId)
            {
                logger.debug(
                    "    >>> From event dispatch thread: Now accessing container " + guiContainer.containerId + " from thread " + t);
                lastLoggedContainerId = guiContainer.containerId;
            }
            bindContainer(guiContainer, t);
            return guiContainer;
        }
        StaticContainer result = (StaticContainer) threadContainers.get(t);
        // Threads without an entry fall back to a shared container; in standalone mode that is the
        // exclusive one, which can be null.
        if (result == null)
        {
            if (Util.isStandalone())
            {
                result = exclusiveContainer;
            }
            else
            {
                result = serverContainer;
            }
        }
        else
        {
            if (lastLoggedContainerId != result.containerId)
            {
                logger.debug("    >>> Now accessing new container " +
                             result.containerId + " from thread " + t);
                lastLoggedContainerId = result.containerId;
            }
            // Only containers found in the map are bound; fallback containers are returned without
            // touching the binding.
            bindContainer(result, t);
        }
        return result;
    }

    /** The container of the calling thread (see getStaticContainer). */
    public static StaticContainer getCurrentContainer()
    {
        return getStaticContainer();
    }

    public static StaticContainer getInstance()
    {
        return getStaticContainer();
    }

    public static StaticContainer getCurrent()
    {
        return getStaticContainer();
    }

    /** The user options of the current container's sandbox, or null. */
    public static UserOptions getUserOptions()
    {
        StaticContainer sc = getStaticContainer();
        // Returns null when no container is found or its sandbox is not set.
        return sc != null && sc.sandbox != null ? sc.sandbox.getUserOptions() : null;
    }

    /** Gives a worker thread the calling thread's container. */
    public static void registerThread(Thread t)
    {
        associateThreadWithMyContainer(t);
    }

    public static void register(Thread t)
    {
        associateThreadWithMyContainer(t);
    }

    public static void associateThreadWithCurrentContainer(Thread t)
    {
        associateThreadWithMyContainer(t);
    }

    public static void markCurrentThreadAsServer()
    {
        markServerThread();
    }

    /** Detaches the calling thread's container and returns it, to be attached again later. */
    public static StaticContainer storeContainerFromCurrentThread()
    {
        return detachCurrentThread();
    }

    public static boolean attachContainerToCurrentThread(StaticContainer container)
    {
        return attachContainer(container);
    }

    public static void releaseCurrentContainer()
    {
        releaseCurrentThread();
    }

    /** Makes a fresh exclusive container (single-user programs and tests). */
    public static void createInstance()
    {
        createExclusiveContainer();
    }

    public static void destroyInstance()
    {
        clearExclusiveContainer();
    }

    /** Forgets every container: the next session starts from new ones. */
    public static synchronized void reset()
    {
        threadContainers.clear();
        bindContainer(null, null);
        guiContainer = null;
        exclusiveContainer = null;
        serverContainer = null;
        threadCount = 0;
    }

    public static void clearExclusiveContainer()
    {
        if (exclusiveContainer != null)
        {
            exclusiveContainer = null;
        }
    }

    /**
     * Creates the server container only once; later calls reuse it and log that.
     */
    public static void createServerContainer()
    {
        if (serverContainer == null)
        {
            // An existing exclusive container here means a single-user run, which Verify checks
            // against Util.isStandalone.
            boolean isSingleUser = false;
            if (exclusiveContainer != null)
            {
                Verify.expectTrue(Util.isStandalone(), "Expected standalone case.");
                logger.debug(
                    " ##### Detecting standalone. (Creation of new Server static container" +
                    " immediately follows.)");
                isSingleUser = true;
            }
            logger.debug(" ##### Creating new server StaticContainer.");
            serverContainer = new StaticContainer();
            if (isSingleUser)
            {
                // The calling thread is mapped to and bound to the new container before initialize
                // and before the id is assigned.
                markServerThread();
            }
            serverContainer.initialize();
            serverContainer.containerId = containerCounter++;
        }
        else
        {
            logger.debug(" ##### Reusing existing server StaticContainer.");
        }
    }

    public static void markServerThread()
    {
        Thread t = Thread.currentThread();
        logger.debug(" ##### Marking thread " + t.getName() +
                                 " as server thread for purposes of" +
                                 " static container usage.");
        threadContainers.put(t, serverContainer);
        bindContainer(serverContainer, t);
    }

    /**
     * With false, the map entry goes but the binding stays, so a bound calling thread can still
     * get the container from the cache.
     */
    public static void releaseThreadContainer(boolean releaseBoundContainer)
    {
        removeCurrentThreadContainer();
        if (releaseBoundContainer)
        {
            bindContainer(null, null);
        }
    }

    /** Drops the entry of a thread that was associated with a container (associateThreadWithCurrentContainer). */
    public static void releaseThreadContainer(Thread t)
    {
        removeThreadContainer(t);
    }

    public static void removeCurrentThreadContainer()
    {
        // Skips the lookup when no thread has an entry at all.
        if (!threadContainers.isEmpty())
        {
            Thread t = Thread.currentThread();
            threadContainers.remove(t);
        }
    }

    /**
     * A container created here is neither initialized nor given an id, and the thread count is not
     * raised.
     */
    public static StaticContainer getThreadContainer(boolean create)
    {
        Thread t = Thread.currentThread();
        StaticContainer result = (StaticContainer) threadContainers.get(t);
        if ( (result == null) && create)
        {
            result = new StaticContainer();
            threadContainers.put(t, result);
        }
        return result;
    }

    /**
     * The previous exclusive container is dropped first and a finalization and garbage-collection
     * pass is requested before the new one is built.
     */
    public static void createExclusiveContainer()
    {
        exclusiveContainer = null;
        System.runFinalization();
        System.gc();
        logger.debug(" ##### Creating new exclusive StaticContainer.");
        exclusiveContainer = new StaticContainer();
        exclusiveContainer.initialize();
        exclusiveContainer.containerId = containerCounter++;
    }

    public static void removeThreadContainer(Thread t)
    {
        // The binding is checked and cleared under the class lock, the same lock bindContainer and
        // getBoundContainer use.
        synchronized (StaticContainer.class)
        {
            if ( (boundThread != null) && (t == boundThread))
            {
                bindContainer(null, null);
            }
        }
        // Only a removed container is counted.
        if (threadContainers.remove(t) == null)
        {
            return;
        }
        countRemovedThread();
    }

    /**
     * The binding is cleared too, so a later lookup from this thread cannot return the detached
     * container through the cache.
     */
    public static synchronized StaticContainer detachCurrentThread()
    {
        Thread t = Thread.currentThread();
        StaticContainer result = (StaticContainer) threadContainers.remove(t);
        if ( (boundThread != null) && (t == boundThread))
        {
            boundContainer = null;
            boundThread = null;
        }
        return result;
    }

    /**
     * Refuses (returns false) when the thread already has a container, leaving that entry
     * unchanged; a successful attach adds a map entry but does not bind the thread.
     */
    public static synchronized boolean attachContainer(StaticContainer sc)
    {
        Thread t = Thread.currentThread();
        StaticContainer result = (StaticContainer) threadContainers.get(t);
        if (result != null)
        {
            return false;
        }
        threadContainers.put(t, sc);
        return true;
    }

    /**
     * Returns true only when it made a new container; this path also raises the thread count,
     * which takes the server container off the first step of getStaticContainer.
     */
    public static boolean createApiThreadContainer()
    {
        Thread currentThread = Thread.currentThread();
        StaticContainer result = (StaticContainer) threadContainers.get(
            currentThread);
        if (result == null)
        {
            logger.debug(" ##### Creating new API Thread StaticContainer for thread " +
                                 currentThread.toString());
            StaticContainer sc = new StaticContainer();
            logger.debug(
                " ##### Exiting new API Thread StaticContainer constructor for " +
                currentThread.toString());
            sc.containerId = containerCounter++;
            threadContainers.put(currentThread, sc);
            countAddedThread();
            sc.initialize();
            return true;
        }
        logger.debug(
            " ##### Existing StaticContainer for thread found, no need to create a new one: " +
            currentThread.toString());
        return false;
    }

    public static void releaseCurrentThread()
    {
        releaseThreadContainer(true);
    }

    /**
     * Unlike the other create methods, an existing entry for the calling thread is reused and made
     * the GUI container instead of being replaced.
     */
    public static void createGuiContainer()
    {
        Thread t = Thread.currentThread();
        StaticContainer existing = (StaticContainer) threadContainers.get(t);
        if (existing == null)
        {
            logger.debug(" ##### Creating new GUI StaticContainer for thread " +
                                 t.toString());
            StaticContainer sc = new StaticContainer();
            logger.debug(" ##### Exiting GUI StaticContainer constructor for " +
                                 t.toString());
            sc.containerId = containerCounter++;
            guiContainer = sc;
            threadContainers.put(t, sc);
            sc.initialize();
        }
        else
        {
            logger.debug(
                " ##### Existing StaticContainer for thread found, setting as GUI container: " +
                t.toString());
            guiContainer = existing;
        }
    }

    /**
     * Maps the given thread to the current GUI container object, so both threads then share the
     * same state.
     */
    public static void associateThreadWithGuiContainer(Thread t)
    {
        if (exclusiveContainer != null)
        {
            // Nothing to associate while an exclusive container is in use.
            return;
        }
        logger.debug(" ---> Associating Thread " + t +
                                 " with GUI container " + guiContainer.containerId);
        threadContainers.put(t, guiContainer);
    }

    /**
     * Example: a worker thread started from the event dispatch thread is mapped to the GUI
     * container, so it shares its state; a worker started from a thread without a container gets a
     * new container that it shares with its creator.
     */
    public static void associateThreadWithMyContainer(Thread t)
    {
        if (exclusiveContainer != null)
        {
            // Nothing to associate while an exclusive container is in use.
            return;
        }
        Thread currentThread = Thread.currentThread();
        StaticContainer myContainer = (StaticContainer) threadContainers.get(
            currentThread);
        if (myContainer == null)
        {
            if (SwingUtilities.isEventDispatchThread())
            {
                // The event dispatch thread uses the GUI container.
                if (guiContainer != null)
                {
                    myContainer = guiContainer;
                }
                else
                {
                    Verify.assertTrue(false,
                             "No GUI static container defined for event dispatch thread.");
                }
            }
            else
            {
                // Any other thread gets a new container of its own.
                myContainer = new StaticContainer();
                myContainer.initialize();
                myContainer.containerId = containerCounter++;
                logger.debug(
                    " ##### AssociateThreadWithMyContainer: No container found, creating new one: " +
                    myContainer.containerId);
            }

            // The calling thread is stored as well, so that later calls from it and from the new
            // thread resolve to the same object.
            threadContainers.put(currentThread, myContainer);
        }
        logger.debug(" ---> Associating Thread " + t +
                                 " with 'my' container " + myContainer.containerId);
        threadContainers.put(t, myContainer);
    }

    public static void dissociateThread(Thread t)
    {
        removeThreadContainer(t);
    }

    /**
     * Returns null when Util.isTimeZoneDisabled reports that time zones are switched off;
     * otherwise returns the JVM default zone.
     */
    public static TimeZone getSystemTimeZone()
    {
        if (Util.isTimeZoneDisabled())
        {
            return null;
        }
        return TimeZone.getDefault();
    }

    public static TimeZone createPlainTimeZone()
    {
        TimeZone tz = getSystemTimeZone();
        // Keeps only the raw offset, which TimeZone defines as the offset without daylight saving,
        // plus the zone ID.
        return (tz != null) ? new PlainTimeZone(tz.getRawOffset(), tz.getID()) :
            null;
    }

    public void setPlainTimeZone(TimeZone plainTimeZone)
    {
        this.plainTimeZone = plainTimeZone;
    }

    /**
     * Created lazily on first use; while time zones are disabled this stays null and is tried
     * again on the next call, and setPlainTimeZone(null) forces a rebuild the next time it is
     * read.
     */
    public TimeZone getPlainTimeZone()
    {
        if (plainTimeZone == null)
        {
            plainTimeZone = createPlainTimeZone();
        }
        return plainTimeZone;
    }

    public void setDefaultTimeZone(TimeZone defaultTimeZone)
    {
        this.defaultTimeZone = defaultTimeZone;
    }

    public TimeZone getDefaultTimeZone()
    {
        // Falls back lazily to the system zone, with the same null rule as getPlainTimeZone.
        if (defaultTimeZone == null)
        {
            defaultTimeZone = getSystemTimeZone();
        }
        return defaultTimeZone;
    }
}
