package com.selsaza.psnext.importexport;

import com.selsaza.psnext.api.XMLFatalException;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.ProgressStatusBar;
import com.selsaza.psnext.client.TrainingClientSession;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.costmgr.CostCategory;
import com.selsaza.psnext.fieldengine.DatedDoubleSlot;
import com.selsaza.psnext.fieldengine.DatedDoubleSlotList;
import com.selsaza.psnext.fieldengine.DatedFieldDataSlot;
import com.selsaza.psnext.fieldengine.DatedFieldDataSlotList;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.DefaultValueProvider;
import com.selsaza.psnext.fieldengine.DistrDoubleSlotList;
import com.selsaza.psnext.fieldengine.DummyField;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.fieldengine.FieldCostPerUnitData;
import com.selsaza.psnext.fieldengine.FieldCostRateData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldDurationData;
import com.selsaza.psnext.fieldengine.FieldEffortData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldHierarchyStringData;
import com.selsaza.psnext.fieldengine.FieldIntegerData;
import com.selsaza.psnext.fieldengine.FieldListData;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldRateData;
import com.selsaza.psnext.fieldengine.FieldRichTextData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.FieldTimeData;
import com.selsaza.psnext.fieldengine.FieldUnitData;
import com.selsaza.psnext.fieldengine.FieldUnitRateData;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.fieldengine.NamedPickList;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.fieldengine.UserField;
import com.selsaza.psnext.fieldengine.ViewFieldListProvider;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.AccessOrgSetupBundle;
import com.selsaza.psnext.framework.AccessProjectBundle;
import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.CorporatePreferenceSet;
import com.selsaza.psnext.framework.DefaultUnit;
import com.selsaza.psnext.framework.DefaultUnitGroup;
import com.selsaza.psnext.framework.GenericUnitGroup;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.InterLink;
import com.selsaza.psnext.framework.OrgOrgTable;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.OrganizedPO;
import com.selsaza.psnext.framework.PerformingOrgs;
import com.selsaza.psnext.framework.Person;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.Unit;
import com.selsaza.psnext.framework.UnitGroup;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.framework.UserRoleObject;
import com.selsaza.psnext.framework.Version;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolder;
import com.selsaza.psnext.projectplanner.ActEffortDistributionOptions;
import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.projectplanner.LaborAssignment;
import com.selsaza.psnext.projectplanner.NonLaborAssignment;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.RateSlot;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskLink;
import com.selsaza.psnext.projectplanner.TaskStep;
import com.selsaza.psnext.projectplanner.TaskTableDef;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.ResourceMgr;
import com.selsaza.psnext.resourcemgr.Skill;
import com.selsaza.psnext.setup.NonProjectItem;
import com.selsaza.psnext.setup.TimeTrackingObject;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HttpIOException;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.LongSlot;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MessageNotifier;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.PersonName;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.ScrollableMsgDlg;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotLinkedList;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.util.WorkerThreadManager;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXParseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.BitSet;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Imports a PSNext XML file or stream into a Sandbox. One instance holds per-import counters and
 * lookup maps. importDocument clears those maps when it finishes, so the instance can be used
 * again for the next file. It also acts as a WorkerThreadManager.Worker, and the worker manager is
 * used for cancellation.
 */
public class ImportXML implements WorkerThreadManager.Worker {
    public static ResourceBundle messages = ExtResourceBundle.forBaseName("importexport.ImportXML");

    private TimeScale primaryTimeScale = TimeScale.day;
    private TimeScale secondaryTimeScale = TimeScale.hour;

    /**
     * the logger
     */
    private static Log log = Log.getLoggerFor(ImportXML.class);


    /**
     * The worker thread manager running this import, if any
     */
    private WorkerThreadManager workerManager = null;

    /**
     * The active sandbox
     */
    private Sandbox sandbox;

    public LinkedNodeList nodeList = new LinkedNodeList();
    public LinkedNodeList items = new LinkedNodeList();

    private int errorCount2 = 0;
    private int organizationCount = 0;
    private int skippedCount = 0;
    private int userCount = 0;
    private int projectCount = 0;
    private int costCategoryCount = 0;
    private int skillCount = 0;
    private int pendingCount = 0;
    private int costCount = 0;
    private int calendarCount = 0;
    private int skippedCount2 = 0;
    private int taskCount = 0;
    private int dependencyCount = 0;
    private int assignmentCount = 0;
    private int warningCount = 0;
    private int errorCount3 = 0;
    private int dataValueCount = 0;
    public int getErrorTotal() {
        return dataValueCount;
    }
    private int extendedAttributeCount = 0;
    private LinkedList extendedAttrList;
    private int lastTempId = -1000;
    private int aclMode = 0;

    /* Import format derived from the enabled sections passed to the constructor. */
    private int formatCode = 0;

    private int baselineCount = 0;
    private boolean indexResources = true;
    private boolean ignoreErrors = false;
    private boolean allowDefaults = true;
    private boolean defaultUserOrgEnabled = false;
    private boolean inExtendedAttributes = false;
    private boolean costFieldsEnabled = false;
    private boolean importResources = false;
    /* 1 = resources, 2 = cost fields, 3 = both */
    private int errorCount = 0;
    private boolean hasChanges = false;
    private boolean rightsChanged = false;

    private boolean dialogActive = false;

    private boolean showErrorDialogs = true;
    /* When set, failures are thrown as XMLFatalException instead of being only logged */
    private boolean criticalPathDeferred = false;

    private boolean overwrite = false;
    private boolean hasSchema = false;
    private boolean calendarLocked = false;
    private boolean fieldLocked = false;
    private boolean calendarsImported = false;
    private boolean jobClassLocked = false;
    private boolean calendarsImported2 = false;
    private boolean ayFlag = false;
    private boolean ignoreUnknownFields = false;
    private boolean aUnderscoreFlag = false;
    private boolean replaceExisting = false;
    private boolean nonProjectAdded = false;

    /**
     * Path of the file being imported
     */
    private String currencyHint = "";

    /**
     * Name of the file being imported
     */
    private String fileName = "";

    /**
     * Collected messages of the import log
     */
    private StringBuffer logBuffer = new StringBuffer(256);

    /**
     * Returns the text of the import log.
     */
    public String getLogText() {
        return logBuffer.toString();
    }

    private boolean criticalPathChanged = false;

    /**
     * The Project being imported into
     */
    private Project project = null;

    private AccessControlList accessControlList = null;

    public Project getProject() {
        return project;
    }


    public String name = "";

    private boolean forceFlush = false;
    private String listSeparatorString = "";
    /**
     * The separator is captured when the instance is created, and clearCaches restores this value.
     */
    private char savedListSeparator = FieldListData.delimiter;

    /**
     * Digest algorithm used by the importer
     */
    public String digestName = null;


    public boolean passwordSalting = false;

    public long defaultOrgId = -1;

    public long enabledSections = 0;

    public long endTime = 0;

    public Set<String> dvNames = new TreeSet<>();

    public Set<String> dvNamesToImport = new TreeSet<>();

    /**
     * This is a static field shared by all instances. resetState reloads it from the current
     * container.
     */
    public static int domainTokenCount = StaticContainer.getCurrentContainer().pageCount;

    private HashMap assignmentMap = new HashMap();

    private HashMap calendarMap = new HashMap();

    private HashMap importedByUid = new HashMap();

    private HashMap customFieldDefs = new HashMap();

    private HashMap predecessorMap = null;

    private HashMap assignmentMap2 = null;


    private HashMap calendarUidMap = null;


    private HashMap resourcesByName = null;

    private HashMap organizationsByName = null;

    private int maxId = 1;

    private HashMap fieldRegistry = null;

    private HashMap resourcesByName2 = null;


    private HashMap costFieldLookup = null;

    /**
     * Resource organizations keyed by name
     */
    private HashMap resourceOrgsByName = null;


    /**
     * Cost item organizations keyed by name
     */
    private HashMap costOrgsByName = null;
    private HashMap customFieldMap = new HashMap();
    private Vector customFieldItems = new Vector();
    private Vector customFieldItems2 = new Vector();
    private Vector deferredCustomFields = new Vector();

    private String currentTag = "";

    private ArrayList delayedItems = new ArrayList();

    private XML.DelayedDataItem calendarUidItem = null;

    private boolean calendarUidSeen = false;

    private XML.DelayedDataItem delayedItemAlt = null;
    private boolean delayedItemAltPending = false;

    private boolean flagNine = false;

    /**
     * Set when several files are imported in one run; the log is then
     * not shown after each file.
     */
    private boolean multiFileMode = false;

    private boolean firstPass = true;

    private boolean flagTwelve = false;

    private Field currentField = null;


    private FieldIntegerData intField;
    private FieldStringData stringField;

    /**
     * Default organizations for imported resources and cost items.
     */
    private Organization defaultResourceOrg = null;
    private Organization defaultCostItemOrg = null;

    private Field customFieldOne = null;
    private Field actualCostAdjustmentField = null;
    private Field actualUnitsAdjustmentField = null;
    private Field actualCostAdjustmentAltField = null;

    /** @param sandbox */
    public ImportXML(Sandbox sandbox) {
        this(sandbox, null, 0L, true, false);
    }

    /** @param sandbox
     * @param enabledSections */
    public ImportXML(Sandbox sandbox, long enabledSections) {
        this(sandbox, null, enabledSections, true, false);
    }

    /** @param sandbox
     * @param enabledSections
     * @param hasProject */
    public ImportXML(Sandbox sandbox, long enabledSections, boolean hasProject) {
        this(sandbox, null, enabledSections, true, hasProject);
    }

    /**
     *
     * @param sandbox
     * @param project
     * @param enabledSections
     * @param indexResources
     * @param multiFileMode
     */
    public ImportXML(Sandbox sandbox, String project, long enabledSections, boolean indexResources, boolean multiFileMode) {
        setSandbox(sandbox);
        setFilePath(project);
        this.enabledSections = enabledSections;

        // Only these exact option values select a format. Any other combination, even one extra
        // bit, leaves formatCode at 0.
        if (enabledSections == 1182L) {
            formatCode = 2;
        } else if (enabledSections == 16614L) {
            formatCode = 3;
        } else if (enabledSections == 2117631L) {
            formatCode = 1;
        } else if (enabledSections == 6291710L) {
            formatCode = 4;
        } else if (enabledSections == 263L) {
            formatCode = 5;
        }

        this.multiFileMode = multiFileMode;
        this.indexResources = indexResources;
    }

    public Sandbox getSandbox() {
        return sandbox;
    }

    /** @param sandbox */
    private void setSandbox(Sandbox sandbox) {
        this.sandbox = sandbox;
    }

    /**
     * Sets the path of the file to import (may be null)
     * @param path File path
     */
    private void setFilePath(String path) {
        this.currencyHint = path;
    }

    /** @return */
    private long getOptions() {
        return enabledSections;
    }

    /** @return */
    private long nextTempId() {
        // It should return -1000, -1001, etc...
        return lastTempId--;
    }

    /** @return */
    public String getDigestAlgorithm() {
        // A null or empty digestName falls back to "MD5".
        if (digestName != null && digestName.length() > 0) {
            return digestName;
        } else {
            return "MD5";
        }
    }

    /** @return */
    public boolean isStrictMode() {
        return passwordSalting;
    }

    /** @return */
    public Version getVersion() {
        // Created lazily on the first call. If the public field was assigned beforehand, that
        // value is kept.
        if (version == null) {
            version = new Version("1.8a");
        }
        return version;
    }

    public Version version;

    /**
     * Counters not listed here (pendingCount, warningCount, baselineCount) and logBuffer keep
     * their values across calls.
     */
    private void resetState() {
        defaultOrgId = Util.getDefaultOrgId();
        forceFlush = false;
        listSeparatorString = "";
        name = "";
        criticalPathChanged = false;
        project = null;
        accessControlList = null;
        nonProjectAdded = false;

        customFieldItems.clear();
        customFieldItems2.clear();

        delayedItems.clear();

        calendarUidItem = null;
        calendarUidSeen = false;
        delayedItemAlt = null;
        delayedItemAltPending = false;
        flagNine = false;

        errorCount2 = 0;
        organizationCount = 0;
        skippedCount = 0;
        userCount = 0;
        projectCount = 0;
        costCategoryCount = 0;
        skillCount = 0;
        costCount = 0;
        calendarCount = 0;
        skippedCount2 = 0;
        taskCount = 0;
        dependencyCount = 0;
        assignmentCount = 0;
        errorCount3 = 0;
        dataValueCount = 0;
        extendedAttributeCount = 0;
        inExtendedAttributes = false;
        domainTokenCount = StaticContainer.getCurrentContainer().pageCount;
        dvNames = new TreeSet<>();

    }

    // Clears the caches and collections filled during an import.
    private void clearCaches() {
        // These maps belong to the current StaticContainer, so clearing them affects every user of
        // that container, not only this import.
        if (StaticContainer.getCurrentContainer().columnMap != null) {
            StaticContainer.getCurrentContainer().columnMap.clear();
        }

        if (StaticContainer.getCurrentContainer().rowMap != null) {
            StaticContainer.getCurrentContainer().rowMap.clear();
        }

        if (StaticContainer.getCurrentContainer().viewMap != null) {
            StaticContainer.getCurrentContainer().viewMap.clear();
        }

        if (StaticContainer.getCurrentContainer().userRoles != null) {
            StaticContainer.getCurrentContainer().userRoles.clear();
        }

        if (assignmentMap != null) {
            assignmentMap.clear();
        }

        if (calendarMap != null) {
            calendarMap.clear();
        }

        if (importedByUid != null) {
            importedByUid.clear();
        }

        if (customFieldDefs != null) {
            customFieldDefs.clear();
        }

        if (predecessorMap != null) {
            predecessorMap.clear();
        }

        if (assignmentMap2 != null) {
            assignmentMap2.clear();
        }

        if (calendarUidMap != null) {
            calendarUidMap.clear();
        }

        if (resourcesByName != null) {
            resourcesByName.clear();
        }

        if (organizationsByName != null) {
            organizationsByName.clear();
        }

        if (fieldRegistry != null) {
            fieldRegistry.clear();
        }

        if (resourcesByName2 != null) {
            resourcesByName2.clear();
        }

        if (costFieldLookup != null) {
            costFieldLookup.clear();
        }

        if (customFieldMap != null) {
            customFieldMap.clear();
        }

        if (customFieldItems != null) {
            customFieldItems.clear();
        }

        if (customFieldItems2 != null) {
            customFieldItems2.clear();
        }

        if (deferredCustomFields != null) {
            deferredCustomFields.clear();
        }

        if (delayedItems != null) {
            delayedItems.clear();
        }

        // Restore the list separator if the import changed it
        if (listSeparatorString.equals(",") || listSeparatorString.equals(";")) {
            FieldListData.delimiter = savedListSeparator;
            listSeparatorString = "";
        }

    }

    /**
     * Lets the user choose an XML file and imports it into the sandbox.
     */
    public static int importFromDialog(Sandbox sandbox, long options) {
        int status = 1;

        try {

            String path = XML.selectXmlFile(
                    Client.getMainFrame(),
                    true,
                    messages.getString("Select_XML_Import_File"));

            // An empty path means no file was chosen. Status stays 1 and nothing is imported.
            if (path.length() <= 0)
            {
                return status;
            }

            ImportXML importObject = new ImportXML(sandbox, options);
            status = importObject.importFile(path);
        } catch (Throwable e) {
            ErrorProcessing.reportWithContext(e, "ImportXML.importXML");
        }

        return status;
    }

    public int importFile(String fullFileNamePath) throws Throwable {
        return importFile(fullFileNamePath, false);
    }

    /**
     * @param fullFileNamePath
     * @param overwrite
     * @return
     * @throws Throwable
     */
    public int importFile(String fullFileNamePath, boolean overwrite) throws Throwable {
        int returnCode = 0;
        // Undo and the glass pane are restored in finally, so a failed import does not leave the
        // client blocked.
        ExtUndoManager.setUndoEnabled(false);
        ProgressStatusBar.showGlassPane();
        try {
            // With criticalPathDeferred cleared, a missing file returns -1 instead of throwing.
            showErrorDialogs = true;
            criticalPathDeferred = false;
            returnCode = importFile(fullFileNamePath, getOptions(), overwrite);
            return returnCode;
        } finally {
            ExtUndoManager.setUndoEnabled(true);
            ProgressStatusBar.hideGlassPane();
        }
    }

    /**
     * Imports a file using the given default organizations and options.
     * @param fullFileNamePath
     * @param options
     * @param defaultResCodeName
     * @param defaultCostCodeName
     * @param includeCostItem
     * @param defaultUserOrg
     * @param showDialog
     * @param overwrite
     * @return the import status, -1 if the file does not exist
     */
    public int importFile(String fullFileNamePath, long options, String defaultResCodeName, String defaultCostCodeName,
                          boolean includeCostItem, String defaultUserOrg, boolean showDialog, boolean overwrite) throws Throwable {
        // Set before the file is opened, so a missing file throws XMLFatalException rather than
        // returning a code.
        criticalPathDeferred = true;
        FileInputStream inXMLStream;
        try {
            inXMLStream = new FileInputStream(new File(fullFileNamePath));
        } catch (FileNotFoundException e) {
            log.info("XML file not found: " + fullFileNamePath);
            String msg = MessageFormat.format(
                    messages.getString("Invalid_path_name_supplied"),
                    new Object[]{fullFileNamePath});
            // The message goes into the import log before the exception is thrown, so it also
            // appears in the log text.
            reportError(msg);
            if (criticalPathDeferred) {
                throw new XMLFatalException(msg);
            } else {
                return -1;
            }
        }
        return importStreamWithDefaults(fullFileNamePath, inXMLStream, options, defaultResCodeName, defaultCostCodeName, includeCostItem, defaultUserOrg, showDialog, overwrite);
    }

    /**
     * @param inXMLStream
     * @param importFileName
     * @param options
     * @param defaultResCodeName
     * @param defaultCostCodeName
     * @param includeCostItem
     * @param defaultUserOrg
     * @param showDialog
     * @param overwrite
     * @return
     * @throws Throwable
     */
    public int importStream(InputStream inXMLStream, String importFileName, long options, String defaultResCodeName,
                            String defaultCostCodeName, boolean includeCostItem, String defaultUserOrg,
                            boolean showDialog, boolean overwrite) throws Throwable {
        // fileName has to be set here because importDocument derives it only when a path is given.
        // For a stream, this name is used in messages and the log.
        fileName = importFileName;
        return importStreamWithDefaults(null, inXMLStream, options, defaultResCodeName, defaultCostCodeName, includeCostItem, defaultUserOrg, showDialog, overwrite);
    }

    /**
     * @param fullFileNamePath
     * @param inXMLStream
     * @param defaultResCodeName
     * @param defaultCostCodeName
     * @param overwrite
     * @param defaultUserOrg
     * @param showDialog
     * @param includeCostItem
     * @return
     * @throws Throwable
     */
    public int importStreamWithDefaults(String fullFileNamePath, InputStream inXMLStream, long options,
                                        String defaultResCodeName, String defaultCostCodeName, boolean includeCostItem,
                                        String defaultUserOrg, boolean showDialog, boolean overwrite) throws Throwable {
        ExtUndoManager.setUndoEnabled(false);
        enabledSections = options;
        this.overwrite = overwrite;

        // Overwrite always forces formatCode 1, whatever the constructor derived.
        if (this.overwrite) {
            formatCode = 1;
        }

        defaultUserOrgEnabled = includeCostItem;
        allowDefaults = true;
        showErrorDialogs = showDialog;
        criticalPathDeferred = true;
        // Look up the default organization objects for resources and cost items
        resourceOrgsByName = new HashMap();
        // The same iterator is reset and walked twice, once for resource organizations and once
        // for cost item organizations.
        ExtIterator ei = Util.getSession().getOrganizations().descendants();
        ei.reset();
        while (ei.hasNext()) {
            Organization org = (Organization) ei.next();
            if (org.isResourceOrg()) {
                resourceOrgsByName.put(org.getName(), org);
            }
        }
        // An unknown organization name is reported, but the import goes on with a null default.
        if (defaultResCodeName != null && defaultResCodeName.length() > 0) {
            defaultResourceOrg = (Organization) resourceOrgsByName.get(defaultResCodeName);
            if (defaultResourceOrg == null) {
                String s = messages.getString("Invalid_DefaultResOrg") + defaultResCodeName;
                log.warn(s);
                reportError(s);
            }
        }

        costOrgsByName = new HashMap();
        ei.reset();
        while (ei.hasNext()) {
            Organization org = (Organization) ei.next();
            if (org.isCostItemOrg()) {
                costOrgsByName.put(org.getName(), org);
            }
        }
        if (defaultCostCodeName != null && defaultCostCodeName.length() > 0) {
            defaultCostItemOrg = (Organization) costOrgsByName.get(defaultCostCodeName);
            if (defaultCostItemOrg == null) {
                String s = messages.getString("Invalid_DefaultCostItemOrg") + defaultCostCodeName;
                log.warn(s);
                reportError(s);
            }
        }

        // When includeCostItem is set, a valid defaultUserOrg replaces the default resource
        // organization chosen above. An unknown name leaves that default null.
        if (defaultUserOrgEnabled && defaultUserOrg != null && defaultUserOrg.length() > 0) {
            defaultResourceOrg = (Organization) resourceOrgsByName.get(defaultUserOrg);
            if (defaultResourceOrg == null) {
                String s = messages.getString("Invalid_DefaultUserOrg") + defaultUserOrg;
                log.warn(s);
                reportError(s);
            }
        }

        int status = importDocument(fullFileNamePath, inXMLStream, this.enabledSections, overwrite);
        ExtUndoManager.setUndoEnabled(true);
        return status;
    }

    /**
     * @param fullFileNamePath
     * @param options
     * @param overwrite
     * @return
     * @throws Throwable
     */
    public int importFile(String fullFileNamePath, long options, boolean overwrite) throws Throwable {
        FileInputStream inXMLStream;
        try {
            inXMLStream = new FileInputStream(new File(fullFileNamePath));
        } catch (FileNotFoundException e) {
            log.info("XML file not found: " + fullFileNamePath);
            String msg = MessageFormat.format(
                    messages.getString("Invalid_path_name_supplied"),
                    new Object[]{fullFileNamePath});
            reportError(msg);
            // No notice is shown in multi-file mode, so one missing file does not stop a batch
            // with a dialog.
            if (showErrorDialogs && !multiFileMode) {
                MessageDialog.showNotice(msg);
            }
            if (criticalPathDeferred) {
                throw new XMLFatalException(msg);
            } else {
                return -1;
            }
        }
        return importDocument(fullFileNamePath, inXMLStream, options, overwrite);
    }

    /**
     * Interface to the Worker interface
     */
    @Override
    public void execute(Object a, Object b, Object path) throws Throwable {
        // The three worker arguments are cast to the types importDocument expects. Other
        // types cause a ClassCastException.
        importDocument((String) a, (DocumentBuilder) b, (Document) path);
    }

    @Override
    public void setManager(WorkerThreadManager manager) {
        workerManager = manager;
    }

    /** @return */
    public boolean isCancelRequested() {
        // Without a manager, the import is never seen as cancelled.
        return null != workerManager && workerManager.isCancelled();
    }


    /**
     * Main import function. Checks that the input looks like a PSNext XML
     * file and then hands it to the parser.
     *
     * @param path,    the file path
     * @param stream,  input stream
     * @param options, parsing options
     * @return integer result, and messages to the user on failure.
     */
    public int importDocument(String path, InputStream stream, long options, boolean overwrite) throws Throwable {
        // Any previous manager is dropped, so cancel checks in this run see none until setManager
        // is called again.
        workerManager = null;

        if (sandbox == null) {
            String errMsg = messages.getString("Sandbox_Null") + "\n";
            reportError(errMsg);
            log.warn("XML Import unsuccessful: Sandbox is null.");
            if (criticalPathDeferred) {
                throw new XMLFatalException(errMsg);
            } else {
                return 1;
            }
        }

        this.enabledSections = options;
        this.overwrite = overwrite;
        baselineCount = 1;
        // The access item list is static. It is rebuilt from the defaults on every import, so
        // entries added during one import do not carry over.
        XML.accessItemList = new ArrayList<>();
        XML.accessItemList.addAll(Arrays.asList(XML.defaultAccessItems));

        firstPass = true;
        importResources = false;
        costFieldsEnabled = false;
        errorCount = 0;
        // Option bit 0x400 enables resources. Cost fields come with it only when overwriting.
        if ((options & 0x400L) != 0L) {
            importResources = true;
            if (this.overwrite) {
                costFieldsEnabled = true;
            }
        }
        // Option bit 0x4000 enables cost fields and also rewrites enabledSections through
        // applyFlag. Later code therefore sees the adjusted options, not the ones passed in.
        if ((options & 0x4000L) != 0L) {
            costFieldsEnabled = true;
            this.enabledSections = AccessItem.setBit(options, 10);
        }
        if (formatCode == 4) {
            baselineCount = 2;
        }
        if (importResources && costFieldsEnabled) {
            errorCount = 3;
        } else if (importResources) {
            errorCount = 1;
        } else if (costFieldsEnabled) {
            errorCount = 2;
        }
        int status = 0;
        MessageDialog.reset();
        ErrorProcessing.ensureLoaded();

        XMLOptionDlg.getFieldData();

        BufferedReader br = null;
        Locale savedLocale = null;
        String savedLocaleStr = null;
        // The import runs with the US locale and English messages
        savedLocale = Locale.getDefault();
        Locale.setDefault(Locale.US);
        savedLocaleStr = ExtResourceBundle.getCurrentLocale();
        ExtResourceBundle.changeLocale("en", false);

        dialogActive = false;

        MessageDialog.suppressDialogs();

        try {
            String header = "";
            String tempHeader = "";
            if (path != null) {
                this.currencyHint = path;
                this.fileName = (new File(currencyHint)).getName();
                log.info("Import XML from: " + path);
                br = new BufferedReader(new FileReader(path));

            } else {
                log.info("Import XML from stream, file: " + fileName);
                if (stream != null) {
                    br = new BufferedReader(new InputStreamReader(stream));
                }
            }
            String heading = messages.getString("Import_Title");
            if (multiFileMode) {
                logBuffer.append(messages.getString("File_Header_Break") + "\n");
                logBuffer.append(messages.getString("File_Header") + fileName + "\n\n");
                heading += (messages.getString("Multi_File_Mode"));
            } else {
                heading += (fileName);
            }

            // Check the first lines for the XML declaration and a Project or PSNext element
            if ((br != null) && ((path == null && stream.markSupported()) || path != null)) {
                boolean rightHeader = false;
                boolean rightTail = false;
                int lineCt = 1;
                try {
                    if (path == null) {
                        // If more than 9999 bytes are consumed before reset, the reset fails. That
                        // failure is only logged.
                        stream.mark(9999);
                    }
                    // At most four lines are examined. The XML declaration and the Project or
                    // PSNext element may sit on different lines, but both must appear.
                    while ((tempHeader = br.readLine()) != null && lineCt < 5) {
                        if (tempHeader.indexOf("<?xml") > -1) {
                            rightHeader = true;
                        }
                        if (tempHeader.indexOf("<Project") > -1) {
                            rightTail = true;
                        } else if (tempHeader.indexOf("<PSNext") > -1) {
                            rightTail = true;
                        }
                        lineCt++;
                        if (rightHeader && rightTail) {
                            break;
                        }
                    }
                    // Without criticalPathDeferred, status becomes 1 and the parse below is
                    // skipped.
                    if (!rightHeader || !rightTail) {
                        header = messages.getString("Invalid_XML_file");
                        log.warn(fileName + " is not a valid PSNext XML file.");
                        if (criticalPathDeferred) {
                            throw new XMLFatalException(header);
                        } else {
                            reportError(header);
                            status = 1;
                        }
                    }
                } catch (IOException e1) {
                    // the header check is skipped when the input cannot be read
                } finally {
                    try {
                        if (path == null) {
                            stream.reset();
                        } else {
                            // The header reader is closed here. parseAndImport receives the path
                            // and opens the file itself.
                            br.close();
                        }
                    } catch (Exception f) {
                        String s = f.getMessage();
                        log.warn(s);
                    }
                }
            }

            // Parsing runs only when the header check passed. A nonzero parse result returns 10.
            // finally still runs, but showLog below is skipped.
            if (status == 0 && parseAndImport(path, stream, true, heading) != 0) {
                return 10;
            }

        } catch (ExitException e)
        {
            // A project created during a failed import is discarded, so the finally block does not
            // add a partial project.
            if (criticalPathChanged) {
                project = null;
                criticalPathChanged = false;
            }
            status = 1;
            return status;
        } catch (UserCancelException e)
        {
            if (criticalPathChanged) {
                project = null;
                criticalPathChanged = false;
            }
            String userCancelled = messages.getString("User_Cancel");
            // The cancel notice is shown only when ignoreErrors is set. Otherwise the cancellation
            // appears only in the log.
            if (ignoreErrors) {
                MessageDialog.showNotice(userCancelled);
            }
            reportError(userCancelled);
            status = 10;
            return status;
        } catch (FileNotFoundException e) {
            String msg = MessageFormat.format(
                    messages.getString("File_not_found_Path_name"),
                    new Object[]{path});
            reportError(msg);
            if (criticalPathDeferred) {
                throw new XMLFatalException(msg);
            } else {
                return 1;
            }
        } catch (BadFileException e) {
            if (criticalPathChanged) {
                project = null;
                criticalPathChanged = false;
            }
            String errMsg = e.getMessage() + "\n";
            reportError(errMsg);
            if (criticalPathDeferred) {
                throw new XMLFatalException(errMsg, e);
            }
            status = 1;
        } catch (ExtException e) {
            if (criticalPathChanged) {
                project = null;
                criticalPathChanged = false;
            }
            String extExMsg = "";
            String displayMsg = "";
            // The first context entry of the ExtException, when present, prefixes the message.
            if (e.formatContext(0) != null && e.formatContext(0).length() > 0) {
                extExMsg = e.formatContext(0) + ": ";
            }
            displayMsg = extExMsg + e.getMessage() + "\n";
            if (ignoreErrors || showErrorDialogs) {
                displayMsg = displayMsg + messages.getString("Error_previously_displayed") + "\n";
            }

            reportError(displayMsg);
            if (showErrorDialogs) {
                ErrorProcessing.reportWithContext(e, "ImportXML.doImport File: " + fileName);
            }
            if (criticalPathDeferred) {
                throw new XMLFatalException(displayMsg, e);
            } else {
                status = 1;
            }
        } catch (Throwable e) {
            if (criticalPathChanged) {
                project = null;
                criticalPathChanged = false;
            }
            String displayMsg = "";
            displayMsg = fileName + ": " + e.getMessage();
            if (ignoreErrors || showErrorDialogs) {
                displayMsg = displayMsg + "\n" + messages.getString("Error_previously_displayed") + "\n";
            }

            reportError(displayMsg);
            if (showErrorDialogs) {
                ErrorProcessing.reportWithContext(e, "ImportXML.doImport File: " + fileName);
            }
            if (criticalPathDeferred) {
                throw new XMLFatalException(displayMsg, e);
            }
            else {
                status = 1;
            }
        } finally {
            MessageDialog.resumeDialogs();
            workerManager = null;
            // When not deferred, the new project is registered with the project manager and
            // sandbox, and listeners get event 101. It is refreshed in either case, and the flag
            // is cleared only when a project exists.
            if (criticalPathChanged)
            {
                if (project != null) {
                    if (!criticalPathDeferred) {
                        sandbox.getProjectManager().add(project);
                        sandbox.addProject(project);
                    }
                    project.refresh();
                    if (!criticalPathDeferred) {
                        sandbox.getMessageNotifier().fire(this, 101);
                    }
                    criticalPathChanged = false;
                }
            }
            // The locale is restored before refreshing the sandbox, so the refresh runs in the
            // user's locale.
            Locale.setDefault(savedLocale);
            ExtResourceBundle.changeLocale(savedLocaleStr, false);
            refreshSandboxData(false);

            // The import is now complete: clear caches now
            clearCaches();
        }

        // The log is shown only for single-file imports that reach this point. Early returns and
        // thrown exceptions skip it, and multi-file callers show the combined log themselves.
        if (!multiFileMode) {
            showLog();
        }

        return status;
    }

    public void showLog() {
        // Nothing is shown when defaults are disabled, the log is empty, or error dialogs are off.
        if ((allowDefaults) && (logBuffer.length() > 0)) {

            if (showErrorDialogs) {
                String msg = "";
                // A nonzero extendedAttributeCount puts a truncation notice, filled with that
                // count and dataValueCount, ahead of the log text.
                if (extendedAttributeCount > 0) {
                    String limitMsg = messages.getString("Max_Errors_truncated");
                    Object[] args = new Object[]{Integer.toString(extendedAttributeCount), Integer.toString(dataValueCount)};
                    String m = MessageFormat.format(limitMsg, args);
                    msg = m + "\n";
                }
                msg = msg + getLogText();
                ErrorProcessing.showErrorDetailsDialog(msg, messages.getString("Log_Title"),
                        "dlgXMLImportMessages");
            }
        }
    }

    /**
     * Shows a progress message, stopping the import if it was cancelled.
     */
    private void logMessage(String msg) throws Throwable {
        postStatus(msg, true);
    }

    private void postStatus(String msg, boolean cancel) throws Throwable {
        // Cancellation surfaces as UserCancelException, which importDocument turns into status 10.
        if (cancel && isCancelRequested()) {
            throw new UserCancelException("");
        }
        Client.setStatusText(fileName + ": " + msg);
    }

    /**
     * This method notifies the listeners of the current progress.
     */
    private void notifyProgress(final int progress) {
        // On the event thread, listeners are notified at once. Otherwise the notifier is taken now
        // and the event is queued, so listeners always run on the event thread.
        if (SwingUtilities.isEventDispatchThread()) {
            getSandbox().getMessageNotifier().fire(this, progress);
        } else {
            final MessageNotifier notifier = getSandbox().getMessageNotifier();
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    notifier.fire(ImportXML.this, progress);
                }
            });
        }
    }




    /*
     * Imports XML data into a sandbox and saves the imported objects.
     */
	private boolean portfolioLocked = false;
	private boolean optionEnabled = false;

	private void saveImportedData() throws Throwable {
		if (getSandbox() != null) {
			// In single-file mode each store below is saved with its lock released, and the
			// matching lock flag is cleared so finishSandboxChanges does not release it a second
			// time. In multi-file mode the locks stay held until finishSandboxChanges(true, ...)
			// is called.
			final boolean isStandalone = !multiFileMode;
			logMessage(ImportXML.messages.getString("Get_NewIDs"));
			// Real ids must be in place before any save, because the saves below write objects and
			// their parent links by id.
			this.assignNewIds();
			syncUserRoles(StaticContainer.getCurrentContainer().userRoles);
			if (organizationCount > 0) {
				if (hasChanges)
					checkTokenAllocation();
				logMessage(ImportXML.messages.getString("Saving_User_Roles"));
				// save user roles
				if (StaticContainer.getCurrentContainer().userRoles
						.contains(UserRoleObject.noRightsRole))
					StaticContainer.getCurrentContainer().userRoles
					.remove(UserRoleObject.noRightsRole);

				getSandbox().getUserRoleList().clear();
				getSandbox().getUserRoleList().addAll(
						StaticContainer.getCurrentContainer().userRoles);
				getSandbox().getUserRoleList().add(UserRoleObject.noRightsRole);
				getSandbox().getUserRoles().saveRemote(isStandalone);
				if (isStandalone)
					replaceExisting = false;

				notifyProgress(120);
				// The user-role save and the user save both turn editing back on afterwards.
				StaticContainer.getCurrentContainer().canEdit = true;
			}

			// Delayed items are resolved after id assignment and before the field, organization
			// and other saves, so they can refer to the final ids.
			if (delayedItems.size() > 0) {
				logMessage(ImportXML.messages.getString("Process_Delayed_Items"));
				importDelayedItems();
			}

			finishImport();

			// The sandbox hears of the change before the organizations are updated and the stores
			// below are written.
			getSandbox().getChangeNotifier().fireChange(getSandbox(), 164033);
			getSandbox().getOrganizations().update(getSandbox());

			if ((assignmentCount > 0) || errorCount3 > 0) {
				logMessage(ImportXML.messages.getString("Saving_User_Defined_Fields"));
				// a standalone import's save releases the fields' lock, any other keeps it for finishSandboxChanges
				getSandbox().saveFields(!isStandalone);
				if (isStandalone)
					fieldLocked = false;
			}

			if (errorCount2 > 0) {
				logMessage(ImportXML.messages.getString("Saving_Organizations"));
				notifyProgress(1);
				getSandbox().saveOrganizations(isStandalone, null, false, true);
				if (isStandalone)
					calendarsImported = false;
			}

			if (costCategoryCount > 0) {
				logMessage(ImportXML.messages.getString("Saving_Job_Classifications"));
				notifyProgress(9);
				getSandbox().getJobClassifications().setDBStateRecursive(3, true);
				if (isStandalone) {
					getSandbox().releaseJobClassifications();
					jobClassLocked = false;
				}
				// prepareForSave runs before the lock is released, and both happen before the
				// write to the server. Skills and portfolio folders below follow the same order.
				JobClassification.writeToServer(getSandbox().getJobClassifications(), (LinkedNodeList) null);
			}

			if (skillCount > 0) {
				logMessage(ImportXML.messages.getString("Saving_Skills"));
				notifyProgress(13);
				getSandbox().getSkills().setDBStateRecursive(3, true);
				if (isStandalone) {
					getSandbox().releaseSkills();
					calendarsImported2 = false;
				}
				Skill.writeSkill(getSandbox().getSkills(), (LinkedNodeList) null);
			}

			if (pendingCount > 0) {
				logMessage(ImportXML.messages.getString("Saving_Portfolio_Folders"));
				if (isStandalone) {
					getSandbox().getPortfolioFolders().unlock2();
					portfolioLocked = false;
				}
				getSandbox().savePortfolioFolders((LinkedNodeList) null);
			}

			if (taskCount > 0) {
				logMessage(ImportXML.messages.getString("Saving_Work_Schedules"));
				getSandbox().saveCalendars(isStandalone);
				if (isStandalone)
					calendarLocked = false;
			}

			if (nonProjectAdded) {
				// When any non-project charge was imported, the system setting that enables them
				// is switched on so the charges stay usable.
				sandbox.getSystemSettings().setUseNonProjectCharges(true);
				sandbox.saveSystemSettings(isStandalone, true);
				if (isStandalone)
					ignoreUnknownFields = false;
			}

			if (userCount > 0) {
				logMessage(ImportXML.messages.getString("Saving_Users"));
				notifyProgress(21);
				getSandbox().saveUsers();
				notifyProgress(120);
				StaticContainer.getCurrentContainer().canEdit = true;
				logMessage(ImportXML.messages.getString("Updating_OrgOrg_Table"));
			}

			if (this.projectCount > 0) {
				logMessage(ImportXML.messages.getString("Saving_Resources"));
				notifyProgress(19);
				// A saved project's assignments are relinked to published resources only: the
				// resources a project's file brings are published with it, as Publish does.
				LinkedNodeList imported = new LinkedNodeList();
				for (Object o : getSandbox().getWorkingResources().getOrganizedPOs())
					if (project != null && ((LaborResource) o).isModified())
						imported.add(o);
				getSandbox().saveResources(indexResources, true);
				if (!imported.isEmpty())
					ResourceMgr.publishResources(getSandbox(), imported.extIterator());
			}

			if (this.costCount > 0) {
				logMessage(ImportXML.messages.getString("Saving_Costs"));
				notifyProgress(17);
				getSandbox().saveCosts(indexResources, true);
			}

			if (skippedCount2 > 0 || calendarCount > 0) {
				logMessage(ImportXML.messages.getString("Saving_Cost_Setup"));
				notifyProgress(17);
				getSandbox().saveCostSetup(true);
			}

			if (criticalPathChanged) {
				// When deferred, the project is neither marked as changed nor recalculated before
				// markChangedAndFire() runs, and no progress is reported for it.
				if (!criticalPathDeferred) {
					sandbox.getChangeNotifier().projectChanged(project);
					sandbox.recalculateProject(4L, project);
				}
				logMessage(ImportXML.messages.getString("Calculating_Critical_Path"));
				project.markChangedAndFire();
				if (!criticalPathDeferred)
					notifyProgress(101);
				// The flag is cleared so a later save does not calculate the critical path again.
				criticalPathChanged = false;
			}
			// The org-org table is reset after all saves so it is rebuilt from the saved
			// organizations.
			OrgOrgTable.resetOrgOrg();
			logMessage(ImportXML.messages.getString("Saving_Complete"));
		}
	}

	/**
	 * When isClose is true, every lock this import still holds is released and all lock flags are
	 * cleared. When force2 is true, the sandbox data is restored and the dialog state is reset.
	 */
	public void finishSandboxChanges(final boolean isClose, final boolean force2) throws Throwable {
		if (isClose) {
			if (calendarLocked)
				sandbox.lockCalendars(false);
			if (fieldLocked)
				sandbox.lockUserFields(false);
			if (calendarsImported)
				sandbox.lockOrganizations(false);
			if (jobClassLocked)
				sandbox.unlockJobClassifications();
			if (calendarsImported2)
				sandbox.unlockSkills();
			if (portfolioLocked)
				sandbox.unlockPortfolioFolders();
			if (ignoreUnknownFields) {
				sandbox.unlockObjects(0x100L);
				// The system settings are reloaded after their lock is released, so the sandbox
				// shows the stored values.
				sandbox.reloadSystemSettings(true);
			}
			if (replaceExisting)
				sandbox.getUserRoles().setMyLock(false);
			calendarLocked = false;
			fieldLocked = false;
			calendarsImported = false;
			jobClassLocked = false;
			calendarsImported2 = false;
			ignoreUnknownFields = false;
			replaceExisting = false;
		}

		if (force2) {
			postStatus(ImportXML.messages.getString("Restoring_data_after_import"),
					false);
			sandbox.reload();
			dialogActive = false;
		}

	}

	private void refreshSandboxData(final boolean errorsFound) throws Throwable {
		// In multi-file mode the locks are kept, so later files can go on writing to the same
		// sandbox.
		if (!multiFileMode)
			finishSandboxChanges(true, false);

		if (dialogActive) {
			if (errorsFound) {
				sandbox.setRefreshPending(false);
				postStatus(
						ImportXML.messages.getString("Sandbox_refresh_data_after_import"),
						false);
				// With errors found, the whole client is reloaded instead of only restoring the
				// sandbox data.
				Client.reloadAll(true);
				dialogActive = false;
			} else {
				if (!multiFileMode)
					finishSandboxChanges(false, true);
			}
		} else {
			// Without an active dialog, the refresh is left to XML's own flag instead of being
			// done here.
			if (!XML.isDoRefresh()) {
				sandbox.setRefreshPending(false);
				XML.setDoRefresh(true);
			}
		}
	}

	/**
	 * Replaces the temporary ids of imported items with ids from the client.
	 */
	public void assignNewIds() {
		// Temporary ids count down from -1000, so -1000 - lastTempId is how many were handed out;
		// for example lastTempId -1012 reserves 12 ids. Every id below is drawn from that
		// reservation.
		Client.reserveIds(-1000 - lastTempId);

		if (organizationCount > 0) {
			for (int i = 0; i < StaticContainer.getCurrentContainer().userRoles.size(); i++) {
				final UserRoleObject u = (UserRoleObject) StaticContainer.getCurrentContainer().userRoles
						.get(i);
				// Anything at or below -1000 still carries a temporary id; ids above that are
				// already real and are left alone.
				if (u.getInternalId() <= -1000L) {
					u.setInternalId(Client.nextId());
				}
			}
		}

		if (errorCount2 > 0) {
			ExtIterator orgs = getSandbox().getOrganizations().descendants();
			orgs.reset();
			while (orgs.hasNext()) {
				final Organization organization = (Organization) orgs.next();
				if (organization.getInternalId() <= -1000L) {
					// Ids are assigned before the parent link is copied, so a child sees its
					// parent's new id only if the parent came earlier in the iteration.
					// rebuildTree runs after the whole pass so that the tree is built from the
					// final ids.
					organization.setInternalId(Client.nextId());
					if (organization.getParentCategory() != null) {
						organization.setParentId(organization.getParentCategory().getInternalId());
					}
				}
			}
			getSandbox().getOrganizations().flushHashes();
		}

		if (costCategoryCount > 0) {
			ExtIterator lit = getSandbox().getJobClassifications().descendants();
			lit.reset();
			while (lit.hasNext()) {
				final JobClassification jc = (JobClassification) lit.next();
				// Only items in DB state 2 or 3 are given new ids; a temporary id in any other
				// state is kept.
				if (jc.getInternalId() <= -1000L
						&& ((jc.getDBstate() == 2) || (jc.getDBstate() == 3))) {
					jc.setInternalId(Client.nextId());
					if (jc.getParentCategory() != null) {
						jc.setParentId(jc.getParentCategory().getInternalId());
					}
				}
			}
			getSandbox().getJobClassifications().flushHashes();
		}

		if (skillCount > 0) {
			ExtIterator lit = getSandbox().getSkills().descendants();
			lit.reset();
			while (lit.hasNext()) {
				final Skill skill = (Skill) lit.next();
				if (skill.getInternalId() <= -1000L
						&& ((skill.getDBstate() == 2) || (skill.getDBstate() == 3))) {
					skill.setInternalId(Client.nextId());
					if (skill.getParentCategory() != null) {
						skill.setParentId(skill.getParentCategory().getInternalId());
					}
				}
			}
			getSandbox().getSkills().flushHashes();
		}

		if (pendingCount > 0) {
			ExtIterator lit = getSandbox().getPortfolioFolders().descendants();
			lit.reset();
			while (lit.hasNext()) {
				final PortfolioFolder pending = (PortfolioFolder) lit.next();
				if (pending.getInternalId() <= -1000L
						&& ((pending.getDBstate() == 2) || (pending.getDBstate() == 3))) {
					pending.setInternalId(Client.nextId());
					if (pending.getParentCategory() != null) {
						pending.setParentId(pending.getParentCategory().getInternalId());
					}
				}
			}
			getSandbox().getPortfolioFolders().flushHashes();
		}

		if (userCount > 0) {
			// The loop runs over a copy of the values because replaceId re-keys the user map while
			// it is being walked.
			final ExtIterator lit = new LinkedNodeList(getSandbox().getUsers().values())
					.extIterator();
			lit.reset();
			while (lit.hasNext()) {
				final User user = (User) lit.next();

				if (user.getInternalId() <= -1000L) {
					final long oldId = user.getInternalId();
					user.setInternalID(Client.nextId());
					// Every map keyed by the old temporary id is moved to the new id: the person
					// record, the user map, and a labor resource that shares the user's id.
					// Skipping one leaves an entry under an id that is never saved.
					getSandbox().replacePersonId(oldId, user.getPerson());
					getSandbox().getUsers().replaceId(oldId, user);
					final LaborResource lr = getSandbox().getWorkingResources().find(oldId);
					if (lr != null) {
						lr.setId(user.getInternalId());
						getSandbox().getWorkingResources().replaceId(oldId, lr);
					}
				}
			}
		}

		if (projectCount > 0) {
			// The loop walks a copy of the resources, because each one is removed and added again
			// under its new id.
			final ExtIterator lit = new LinkedNodeList(getSandbox().getWorkingResources().values())
					.extIterator();
			lit.reset();
			while (lit.hasNext()) {
				final LaborResource resource = (LaborResource) lit.next();
				final long x = resource.getInternalId();
				if (x <= -1000L) {
					resource.setId(Client.nextId());
					getSandbox().replacePersonId(x, resource.getPersonRecord());
					// The entry is removed under the old id before the add, so the resource is not
					// stored under both keys.
					getSandbox().getWorkingResources().remove(x);
					getSandbox().getWorkingResources().add((OrganizedPO) resource);
				}

				// Registration and the name and key lookups run for every new or changed resource,
				// including ones that already had a real id. The lookup maps start as null, so
				// they must be created before this pass whenever indexResources is true.
				if (indexResources
						&& (resource.getDBstate() == 2 || resource.getDBstate() == 3)) {
					// The saved copy is found under the id just assigned, so a resource that got a
					// new id here has no saved match.
					if (resource.getOtherMe() == null) {
						resource.setOtherMe(getSandbox().getPublishedResources().find(resource.getInternalId()));
					}

					getSandbox().addResource(resource);
					resourcesByName2.put(resource.getName(), resource);
					costFieldLookup.put(resource.getKey(), resource);
				}
				// Only state-2 resources get a user created for their person record.
				if (defaultUserOrgEnabled && resource.getDBstate() == 2) {
					createUserFromPerson(resource.getPersonRecord());
				}

			}
		}
		if ((skippedCount2 > 0) || (calendarCount > 0) || (costCount > 0)) {
			ExtIterator lit = getSandbox().getUnitGroupIterator();
			lit.reset();
			while (lit.hasNext()) {
				final UnitGroup ucc = (UnitGroup) lit.next();
				if (ucc.getInternalId() <= -1000L
						&& ((ucc.getDBstate() == 2) || (ucc.getDBstate() == 3))) {
					ucc.setInternalId(Client.nextId());
				}
				// The base unit is checked separately from its group, and its id is replaced
				// whatever the group's DB state.
				if (ucc.getBaseUnit().getInternalId() <= -1000L) {
					ucc.getBaseUnit().setInternalId(Client.nextId());
				}
			}

			ExtIterator categories = getSandbox().costCategoryIterator();
			categories.reset();
			while (categories.hasNext()) {
				final CostCategory cc = (CostCategory) categories.next();
				// Temporary cost category ids are replaced with new ones through
				// setInternalId.
				if (cc.getInternalId() <= -1000L
						&& ((cc.getDBstate() == 2) || (cc.getDBstate() == 3))) {
					cc.setInternalId(Client.nextId());
				}
			}
		}

		if (this.costCount > 0) {
			// the imported cost items are among the working ones (Sandbox.addCost)
			final ExtIterator lit = new LinkedNodeList(getSandbox().getWorkingCosts().values())
					.extIterator();
			lit.reset();
			while (lit.hasNext()) {
				final Cost cost = (Cost) lit.next();
				final long y = cost.getInternalId();
				if (y <= -1000L
						&& ((cost.getDBstate() == 2) || (cost.getDBstate() == 3))) {
					cost.setInternalID(Client.nextId());
					getSandbox().getWorkingCosts().removeById(y);
					getSandbox().getWorkingCosts().add(cost);
				}

				// prepareForSerialization runs for every cost, whether or not its id changed.
				cost.prepareForSerialization();
				if (indexResources
						&& (cost.getDBstate() == 2 || cost.getDBstate() == 3)) {
					if (cost.getOtherMe() == null) {
						// This looks up the saved cost by y, which is the id from before
						// reassignment.
						cost.setOtherMe(getSandbox().getPublishedCosts().findById(y));
					}

					getSandbox().registerCost(cost);
				}

			}
		}

	}

	/**
	 * Returns the field list provider of the given object type, or null for an unknown type.
	 */
	public DefaultFieldListProvider getFieldListProvider(String alias) {
		// Lookup is an exact, case-sensitive match on the alias. An unknown alias returns null,
		// and a null alias throws.
		SampleFieldListProvider result = null;
		if (alias.equals("Global")) {
			result = getSandbox().getGlobal();
		} else if (alias.equals("Project")) {
			result = getSandbox().getProjectFields();
		} else if (alias.equals("Organization")) {
			result = getSandbox().getOrganizationFields();
		} else if (alias.equals("JobClass")) {
			result = getSandbox().getJobClassificationFields();
		} else if (alias.equals("Skill")) {
			result = getSandbox().getSkillFields();
		} else if (alias.equals("User")) {
			result = getSandbox().getUserFields();
		} else if (alias.equals("Task")) {
			result = getSandbox().getTaskFields();
		} else if (alias.equals("TaskLink")) {
			result = getSandbox().getTaskLinkUserFields();
		} else if (alias.equals("TaskStep")) {
			result = getSandbox().getTaskStepUserFields();
		} else if (alias.equals("Resource")) {
			result = getSandbox().getResourceFields();
		} else if (alias.equals("CostCategory")) {
			result = getSandbox().getCostCategoryFields();
		} else if (alias.equals("Cost")) {
			result = getSandbox().getCostFields();
		} else if (alias.equals("LaborAssignment")) {
			result = getSandbox().getAssignmentFields();
		} else if (alias.equals("NonLaborAssignment")) {
			result = getSandbox().getNonLaborAssignmentFields();
		} else if (alias.equals("PortfolioFolder")) {
			result = getSandbox().getPortfolioFolderUserFields();
		}

		return result;
	}

	/**
	 * Defines the custom fields found in the input and parses their formulas and default expressions.
	 * Fields that were only created for formulas and are not referenced by any of them are removed again.
	 */
	public int createCustomFields() {
		final ArrayList formulaFields = new ArrayList();
		final Collection values = customFieldDefs.values();
		final Iterator keys = values.iterator();

		while (keys.hasNext()) {
			final XML.CustomFieldDefItem defn = (XML.CustomFieldDefItem) keys.next();
			// A field is created for a definition without one in two cases: it is neither a lookup
			// nor indexed, or it is a used formula or calculated field while baselineCount is 1.
			// Indexed definitions created here are marked unused until a parsed expression is
			// found that refers to them.
			if ((((!defn.isLookup() && !defn.indexed) && defn.field == null) ||
					((!defn.isLookup() && defn.isFormulaOrCalculated() && (defn.unused2 == false)) && baselineCount == 1))
					&& defn.field == null) {
				applyCustomField(
						defn.alias,
						null,
						defn.objectType,
						"",
						-1,
						-1,
						null,
						"",
						false,
						false);
				if (defn.indexed) {
					defn.unused = true;
					formulaFields.add(defn);
				}
			}
		}

		final ArrayList activeFields = new ArrayList();
		final Collection values2 = customFieldDefs.values();
		final Iterator keys2 = values2.iterator();

		while (keys2.hasNext()) {
			final XML.CustomFieldDefItem defn = (XML.CustomFieldDefItem) keys2.next();
			// Only definitions that have a field and are not marked unused get their expressions
			// parsed.
			if ((defn.isPlainKind() || defn.isListKind() || defn.isFormulaOrCalculated()) && defn.field != null && defn.unused == false) {

				DefaultFieldListProvider listProvider = defn.listProvider;
				if (listProvider == null) {
					listProvider = getFieldListProvider(defn.alias);
				}

				if (defn.isPlainKind() || defn.isListKind() || defn.isFormulaOrCalculated()) {

					ExpressionField expr = null;
					FieldData fData = null;
					boolean isTyped = false;

					// A formula or calculated field gets a new expression. For plain and list
					// kinds, only indexed definitions go on, and they reuse their existing field
					// and its field data.
					if (!defn.isPlainKind() && !defn.isListKind() && defn.isFormulaOrCalculated()) {
						if (defn.hasFormula()) {
							expr = new ExpressionField(sandbox,
									listProvider.getFieldDataProviderId(),
									-1,
									2,
									fData,
									FieldDataOperator.defaultOperator());
						}
					} else {
						if (defn.field != null && !defn.indexed && (defn.isListKind() || defn.isPlainKind())) {
							continue;
						}
						isTyped = true;
						expr = (ExpressionField) defn.field;
						fData = expr.getFieldData();
					}

					try {
						if (defn.isCalculated()) {
							ExpressionField defaultExpr = new ExpressionField(sandbox,
									listProvider.getFieldDataProviderId(),
									-1,
									2,
									fData,
									FieldDataOperator.defaultOperator());
							// Default expressions are parsed against the global fields, while
							// formulas use the object's own field list.
							defaultExpr.parse(sandbox, sandbox.getGlobal(), defn.help, true);

							// A parsed expression is counted as active even when attaching it to
							// the field fails, so the fields it refers to are kept.
							activeFields.add(defaultExpr);
							try {
								defn.field.setDefaultProvider((DefaultValueProvider) defaultExpr);
							} catch (Exception e) {
								MessageDialog.showMessage(e.getMessage());
								log.debug(e.getMessage());
							}
						}
					} catch (Exception e1) {
						final Object[] args = {
								messages.getString("Formula"),
								e1.getMessage(),
								defn.objectType,
								defn.description,
								defn.help
						};
						reportError(MessageFormat.format(
								messages.getString("Expression_Parse_Msg"),
								args));
					}

					try {
						if (defn.hasFormula()) {

							expr.parse(sandbox, listProvider, defn.formula, true);
							activeFields.add(expr);
							if (!defn.isPlainKind() && !defn.isListKind() && defn.isFormulaOrCalculated()) {
								UserField uField = (UserField) defn.field;
								try {
									uField.setFormula(expr);
								} catch (Exception e1) {
									MessageDialog.showMessage(e1.getMessage());
									log.debug(e1.getMessage());
								}
							}
						}
					} catch (Exception e) {
						if (!defn.isPlainKind() && !defn.isListKind()) {
							// A formula-field parse failure is skipped without any error report.
							// Plain and list kinds report it and keep the formula as literal text.
							continue;
						}
						String role = "";

						if (defn.isListKind()) {
							role = messages.getString("Filter");
						} else {
							role = messages.getString("Formula");
						}

						final Object[] args = {
								role,
								e.getMessage(),
								defn.objectType,
								defn.description,
								defn.formula
						};
						reportError(MessageFormat.format(
								messages.getString("Expression_Parse_Msg"),
								args));

						expr.setLiteralText(sandbox, defn.formula);
						if (isTyped) {
							expr.setFieldData(fData);
						}

						if (!defn.isPlainKind() && !defn.isListKind() && defn.isFormulaOrCalculated()) {
							UserField uField = (UserField) defn.field;
							try {
								uField.setFormula(expr);
							} catch (Exception e1) {
								MessageDialog.showMessage(e1.getMessage());
								log.debug(e1.getMessage());
							}
						}
					}
				}
			}
		}

		// An indexed field created above is removed again when no parsed expression is equivalent
		// to it.
		for (int i = 0; i < formulaFields.size(); i++) {
			final XML.CustomFieldDefItem defn = (XML.CustomFieldDefItem) formulaFields.get(i);
			final Field bucketFormulaField = defn.field;
			boolean defnActive = false;
			for (int j = 0; j < activeFields.size(); j++) {
				final ExpressionField expr = (ExpressionField) activeFields.get(j);
				if (expr.isEquivalent(bucketFormulaField)) {
					defnActive = true;
					break;
				}
			}

			if (!defnActive && defn.unused) {
				if (defn.listProvider != null) {
					defn.listProvider.removeField(bucketFormulaField);
					defn.listProvider = null;
					defn.field = null;
					defn.indexed = false;
					log.debug("Remove field unused in formulas: " + defn.objectType + "=" + defn.description);
				}
			}
		}

		return 0;
	}




    // true: do we have (or at least part of) a project
    private boolean hasProject = false;

    // true once the organization ACLs have been applied
    private boolean orgAclsApplied = false;

    private HashMap activeOrgs = null;
    private boolean performingOrgsImported;
    // true: no future work is added to assignments
    private boolean skipFutureWork = false;

    /**
     * Always returns 0. The organization ACLs are applied first. Deferred custom fields are
     * imported before any project-level fields.
     */
    public int finishImport()
    {
        applyOrgACLs();

        for (int i = 0; i < deferredCustomFields.size(); i++)
        {
            XML.CustomFieldItem cfi = (XML.CustomFieldItem) deferredCustomFields.elementAt(i);
            importCustomField(cfi.type, cfi.dataProvider, cfi);
        }

        if (project != null)
        {
            for (int i = 0; i < customFieldItems.size(); i++)
            {
                XML.CustomFieldItem cfi = (XML.CustomFieldItem) customFieldItems.elementAt(i);
                // Project-level custom field definitions are applied only when a project was
                // imported.
                applyCustomField("Project", project, cfi.type, cfi.format, cfi.length,
                      cfi.precision, cfi.pickList, cfi.defaultValue, cfi.editable, false);

            }

            // default performing organization
            if (!performingOrgsImported)
            {
                PerformingOrgs performingOrgs = new PerformingOrgs();
                performingOrgs.add(sandbox.getRootOrganization());
                project.setPerformingOrgs(performingOrgs);
            }

            for (int i = 0; i < customFieldItems2.size(); i++)
            {
                XML.CustomFieldItem cfi = (XML.CustomFieldItem) customFieldItems2.elementAt(i);
                // The cfi.name and cfi.label values hold the source and target task keys of a
                // link. They are parsed as Integer so they match the keys in calendarMap.
                Task task = (Task) calendarMap.get(new Integer(cfi.name));
                ExtListIterator iterator = task.getLinkIterator();
                iterator.reset();
                while (iterator.hasNext())
                {
                    TaskLink link = (TaskLink) iterator.next();
                    Task target = (Task) calendarMap.get(new Integer(cfi.label));
                    if (link.getPredecessor() == target)
                    {
                        // The field goes only to the first link from the source task to the target
                        // task.
                        importCustomField("TaskLink", link, cfi);

                        break;
                    }

                }

            }

            if (accessControlList != null)
            {
                // An ACL that is empty after compacting is not set on the project.
                accessControlList.normalize(sandbox);
                if (accessControlList.size() > 0)
                {
                    project.getAccess().setAcl(accessControlList);
                }

            }

            String lastWpId = "";

            HashMap wpTaskIds = new HashMap();
            HashMap uniqueTaskIds = new HashMap();

            ExtIterator iterator = project.taskIterator();
            iterator.reset();
            while (iterator.hasNext())
            {
                Task task = (Task) iterator.next();
                if (task.getWorkPackage() != null && task.getWorkPackageId().length() > 0)
                {
                    task.getWorkPackage().getContents().refresh();
                }

                // Updating contained tasks in case task type changed
                task.updateContainedTasks();

                // add future work to the assignments where none lies between task start and earliest start
                if (!skipFutureWork && !task.isSummary() && task.getRemainingEffort() >= 0 && task.isWorkTask())
                {

                    long earliestStart = task.getEarliestStart(false);
                    // Future work is added only to non-summary work tasks that start before their
                    // earliest start. If any assignment already has work between start and
                    // earliest start, none are changed. For example, with start 10 and earliest
                    // start 15 and no work in that gap, every assignment gets work added for that
                    // span.
                    if (earliestStart > task.getStartTime()) // future work only
                    {
                        if (task.getAssignmentCount() > 0)
                        {
                            ExtIterator iterator1 = task.assignmentIterator();
                            iterator1.reset();
                            boolean foundStuff = false;
                            while (iterator1.hasNext())
                            {
                                Assignment as = (Assignment) iterator1.next();
                                if (as.hasWorkBetween(task.getStartTime(), earliestStart))
                                {
                                    foundStuff = true;
                                    break;
                                }
                            }
                            if (!foundStuff)
                            {
                                iterator1.reset();
                                while (iterator1.hasNext())
                                {
                                    Assignment as = (Assignment) iterator1.next();
                                    as.addWork(earliestStart, as.getWork() + 1, task.getStartTime());
                                }
                            }
                        } else
                        {
                            // no assignments
                            Assignment as = task.getDefaultAssignment();
                            if (!as.hasWorkBetween(task.getStartTime(), earliestStart))
                            {
                                as.addWork(earliestStart, as.getWork() + 1, task.getStartTime());
                            }

                        }
                    }
                }

                // Task ids without a work package must be unique across the project. Ids inside a
                // work package only need to be unique within a consecutive run of tasks with the
                // same work package id. wpTaskIds is reset whenever that id changes, so the check
                // relies on the iterator keeping a package's tasks together. For example, for the
                // sequence A:T1, A:T1 the second task gets a new id.
                if (forceFlush)
                {
                    if (task.getWorkPackageId().equals(""))
                    {
                        if (uniqueTaskIds.containsKey(task.getTaskId()))
                        {
                            String newId = project.newTaskId();
                            Object args[] =
                            {
                                "Task", task.getName(), "TID", task.getTaskId(), newId
                            };
                            String s = MessageFormat.format(messages.getString("NonUnique_TaskID"), args);
                            reportError(s);
                            task.setTaskId(newId);
                        }
                        // The id is recorded after any renaming, so a newly issued id is also
                        // reserved.
                        uniqueTaskIds.put(task.getTaskId(), null);
                    } else
                    {
                        if (task.getWorkPackageId().equals(lastWpId))
                        {
                            if (wpTaskIds.containsKey(task.getTaskId()))
                            {
                                String newId = project.newTaskId();
                                Object args[] =
                                {
                                    "Task", task.getName(), "TID", task.getTaskId(), newId
                                };
                                String s = MessageFormat.format(messages.getString("NonUnique_WP_TaskID"), args);
                                reportError(s);
                                task.setTaskId(newId);
                            }
                            wpTaskIds.put(task.getTaskId(), null);
                        } else
                        {
                            lastWpId = task.getWorkPackageId();
                            wpTaskIds.clear();
                            // The first task of a new work package run always keeps its id.
                            wpTaskIds.put(task.getTaskId(), null);
                        }
                    }
                }

            }

        }

        // Custom fields are created only when errorCount3 is above zero.
        if (errorCount3 > 0)
        {
            createCustomFields();

        }

        return 0;
    }

    /**
     * Applies the organization ACLs gathered during import, keyed by organization name in
     * customFieldMap. It runs at most once per instance and returns true only on the call that
     * applied them. Organizations without an entry, and ACL kinds left null, keep their current
     * lists.
     */
    public boolean applyOrgACLs()
    {
        boolean rc = false;

        if (errorCount2 > 0 && aclMode > 0 && orgAclsApplied == false)
        {
            ExtIterator iterator = getSandbox().getRootOrganization().descendantIterator();

            iterator.reset();
            while (iterator.hasNext())
            {
                Organization org = (Organization) iterator.next();
                XML.OrgACLs acl = (XML.OrgACLs) customFieldMap.get(org.getName());
                if (acl != null)
                {
                    if (acl.readAcl != null)
                    {
                        org.setPermissionAcl(acl.readAcl);
                        // Each list is simplified (duplicates and unresolved names dropped) after it is set, through the getter.
                        org.getPermissionAcl().normalize(getSandbox());
                    }
                    if (acl.writeAcl != null)
                    {
                        org.setResourceAcl(acl.writeAcl);
                        org.getResourceAcl().normalize(getSandbox());
                    }
                    if (acl.createAcl != null)
                    {
                        org.setCostAcl(acl.createAcl);
                        org.getCostAcl().normalize(getSandbox());
                    }
                    if (acl.deleteAcl != null)
                    {
                        org.setDeleteAcl(acl.deleteAcl);
                        org.getDocumentAcl().normalize(getSandbox());
                    }
                    if (acl.adminAcl != null)
                    {
                        org.setAdminAcl(acl.adminAcl);
                        org.getIssueAcl().normalize(getSandbox());
                    }
                }
            }

            orgAclsApplied = true;
            rc = true;
        }
        return rc;
    }

    public void checkAccessRights() throws Throwable
    {
        boolean tasks = false;
        boolean wps = false;
        boolean assignments = false;
        boolean costs = false;


        ignoreErrors = false;


        allowDefaults = true;

        // Fails when bit 0x100 is both present in the file and selected while the default user
        // organization option is on. The option is switched off before the throw, so a repeated
        // check does not fail for the same reason.
        if ((endTime & 0x100L) != 0 && (enabledSections & 0x100L) != 0 && defaultUserOrgEnabled)
        {
            defaultUserOrgEnabled = false;
            throw new XMLFatalException(messages.getString("Create_Users_Error"));
        }

        // Every section that is both present and selected needs the matching object right of the
        // current client, otherwise the whole import stops.
        for (int sectionIndex = 0; sectionIndex < XML.accessItemList.size(); sectionIndex++)
        {
            XMLAccessItem item = XML.accessItemList.get(sectionIndex);
            // have we read this section?
            if (AccessItem.hasBit(endTime, item.type))
            {
                // has user chosen to read this section?
                if (AccessItem.hasBit(enabledSections, item.type))
                {
                    if (!Client.getRights().hasRight(item.rights))
                    {
                        // drop the mnemonic marker from the section label
                        String msg = item.name;
                        // Only the first '&' is removed, so "&Tasks" is shown as "Tasks".
                        int index = item.name.indexOf('&');
                        if (index > -1)
                        {
                            msg = item.name.substring(0, index) +
                                  item.name.substring(index + 1);
                        }
                        throw new XMLFatalException(messages.getString("No_Section_Permission") + msg);
                    }
                    // These index checks depend on the order of XML.accessItemList: 7 is costs, 9
                    // tasks, 10 work packages, 11 assignments. Reordering that list changes these
                    // checks.
                    if (sectionIndex == 9)
                    {
                        tasks = true;
                    }
                    if (sectionIndex == 10)
                    {
                        wps = true;
                    }
                    if (sectionIndex == 11)
                    {
                        assignments = true;
                    }
                    if (sectionIndex == 7)
                    {
                        costs = true;
                    }
                }
            }
        }


        // Assignments need tasks when the file holds a project. Tasks or assignments without a
        // project are rejected.
        if (hasProject && assignments && !tasks)
        {
            throw new XMLFatalException(messages.getString("Assignments_No_Tasks"));
        }

        if (!hasProject && (assignments || tasks))
        {
            throw new XMLFatalException(messages.getString("NonProject_TasksOrAssignments"));
        }

        // Assignments without work packages switch off section 17. Without costs, section 16 is
        // switched off. Both changes happen silently, with no error.
        if (assignments && !wps)
        {
            enabledSections = enabledSections & ~(1L << 17);
        }
        if (!costs)
        {
            enabledSections = enabledSections & ~(1L << 16);
        }

    }

    public int parseAndImport(String schemaLocation, InputStream in, boolean bPfile, String name) throws Throwable
    {
        int rc = 0;

        boolean validating = false;
        boolean schemaValidating = false;
        boolean ignoringComments = false;
        boolean ignoringWhitespace = false;
        boolean coalescing = false;
        boolean expandingEntities = true;

        Document doc;
        XMLInputStream xmlStream = null;

        DocumentBuilderFactory dbf;
        DocumentBuilder db;

        dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setValidating(validating || schemaValidating);
        if (schemaValidating)
        {
            try
            {
                dbf.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage",
                      "http://www.w3.org/2001/XMLSchema");
            } catch (IllegalArgumentException iae)
            {
                String msg = messages.getString("Error_JAXP_DocumentBuilderFactory");
                msg += "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
                msg += "\n";
                msg += messages.getString("Check_to_see_if_parser_conforms");
                log.warn(msg);
                // Without schema language support, interactive runs only log a warning and
                // continue. Non-interactive runs stop.
                if (criticalPathDeferred) // non-interactive mode
                {
                    throw new XMLFatalException(msg);
                }
            }
        }
        try
        {
            dbf.setIgnoringComments(ignoringComments);
            dbf.setIgnoringElementContentWhitespace(ignoringWhitespace);
            dbf.setCoalescing(coalescing);
            dbf.setExpandEntityReferences(expandingEntities);

            // keep external entities and DTDs from being fetched while parsing
            try
            {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException pce)
            {
                log.warn(pce.toString());
            }

            db = dbf.newDocumentBuilder();

            doc = null;
            workerManager = null;
            // parse data and import globals
            if (schemaLocation != null)
            {
                extendedAttrList = new LinkedList();
                // With a schema location, the wrapping stream keeps the named sections out of the
                // DOM and collects them into extendedAttrList. importDocument parses them
                // afterwards.
                xmlStream = new XMLInputStream(in, 2, extendedAttrList);

                // sections kept apart from the DOM
                xmlStream.addSection("ExtendedAttribute");
                xmlStream.addSection("ACL");
                xmlStream.addSection("Baseline");

                doc = db.parse(xmlStream);
            } else
            {
                doc = db.parse(in);
            }

            // scan for any section flags
            long savedEndTime = endTime;
            // endTime is cleared so that scanSectionFlags records only the sections present in
            // this document. savedEndTime is non-zero when an earlier file already set the flags,
            // and then it is put back further down.
            endTime = 0;
            scanSectionFlags(doc);

            // No section flags found means the input is not an import file. The exception type
            // depends on whether the run is non-interactive.
            if (endTime == 0)
            {
                // no sections found
                endTime = savedEndTime;
                // no sections found - assume that specified file is not XML file
                String msg = messages.getString("XML_file_does_not_contain") + "\n";
                if (criticalPathDeferred)
                {
                    throw new XMLFatalException(msg);
                } else
                {
                    throw new BadFileException(msg);
                }

            }

            // In multi-file mode the scanned flags are replaced by a fixed mask, so the access
            // checks and the dialog see the same section set for every file.
            if (multiFileMode)
            {
                endTime = 2117631L;
            }


            // The section choice is made only for the first file, when no earlier flags were
            // saved. Non-interactive runs check access rights with the current options.
            // Interactive runs take every option from the dialog. Later files keep the earlier
            // choices and the earlier section flags.
            if (savedEndTime == 0)
            {
                if (criticalPathDeferred)
                {
                    checkAccessRights();
                } else
                {
                    // choose sections and import directives
                    XMLOptionDlg dlg = new XMLOptionDlg(endTime, enabledSections, name,
                          errorCount);
                    dlg.setSchemaName(this.name);
                    dlg.show();
                    // A result of 0 from the dialog means it was cancelled. The method returns -1
                    // and nothing is imported.
                    if (dlg.getDialogResult() == 0)
                    {
                        return -1;
                    }
                    enabledSections = dlg.getResultOptions();
                    dvNamesToImport = dlg.getSelectedNames();
                    ignoreErrors = dlg.isShowErrors();
                    allowDefaults = dlg.isLogErrorsAtEnd();
                    defaultUserOrgEnabled = dlg.isCreateUsers();
                    activeOrgs = dlg.getUserOrgMap();
                    costOrgsByName = dlg.getCostOrgMap();
                    // An empty or missing default organization name leaves the current default
                    // unchanged. A name not found in the dialog's maps sets the default to null.
                    if (dlg.getUserOrgName() != null && dlg.getUserOrgName().length() > 0)
                    {
                        defaultResourceOrg = (Organization) activeOrgs.get(dlg.getUserOrgName());
                    }
                    if (dlg.getCostOrgName() != null && dlg.getCostOrgName().length() > 0)
                    {
                        defaultCostItemOrg = (Organization) costOrgsByName.get(dlg.getCostOrgName());
                    }
                }


            } else
            {
                endTime = savedEndTime;
            }

            // Nothing selected is treated the same as a cancel and returns -1.
            if (enabledSections == 0)
            {
                // user chose to import nothing
                return -1;
            }

            // import data
            WorkerThreadManager.runWorkerSafely(
                  messages.getString("Refreshing_data_for_Import"),
                  this, schemaLocation, db, doc);

        } catch (SAXParseException saxParseException)
        {
            String msg = messages.getString("Format_Error") + '\n';
            msg = msg + messages.getString("Line_Number") + saxParseException.getLineNumber() + '\n';
            msg = msg + messages.getString("Col_Number") + saxParseException.getColumnNumber() + '\n';
            msg = msg + saxParseException.getMessage();
            if (criticalPathDeferred)
            {
                throw new XMLFatalException(msg, saxParseException);
            } else
            {
                throw new BadFileException(msg);
            }

        } catch (ExitException e)
        {

            throw e;

        } catch (UserCancelException e)
        {

            throw e;

        } catch (BadFileException e)
        {

            throw e;

        } catch (Throwable t)
        {
            // XMLFatalException passes through as it is. Anything else gets a leading message,
            // HTTP I/O or unknown error, and is wrapped according to the mode.
            if (t instanceof XMLFatalException)
            {
                throw t;
            } else
            {
                String msg = t.toString();
                if (t instanceof HttpIOException)
                {
                    msg = messages.getString("HttpIO_Error") + '\n' + msg;
                } else
                {
                    msg = messages.getString("Unknown_Error") + '\n' + msg;
                }
                if (criticalPathDeferred)
                {
                    throw new XMLFatalException(msg, t);
                } else
                {
                    throw ExtException.wrap(t, msg);
                }

            }
        } finally
        {
            // The wrapping stream is closed on every exit path, including cancel and the early
            // returns.
            if (xmlStream != null)
            {
                xmlStream.close();

            }
        }

        return rc;
    }

    /**
     * Runs inside the worker started by parseAndImport. The order matters: refresh, take locks,
     * rebuild the lookup maps, walk the main document, walk the sections kept apart, then save.
     */
    private void importDocument(String schemaLocation, DocumentBuilder db, Document doc) throws Throwable
    {
        // remember the default organizations by name, the maps are rebuilt below
        String currentDefaultCostItemOrg = null;
        String currentDefaultResourceOrg = null;
        if (defaultCostItemOrg != null)
        {
            currentDefaultCostItemOrg = defaultCostItemOrg.getName();
        }
        if (defaultResourceOrg != null)
        {
            currentDefaultResourceOrg = defaultResourceOrg.getName();
        }


        // A full refresh sets dialogActive. A quick refresh leaves that flag as it was.
        if (XML.isDoRefresh())
        {
            logMessage(messages.getString("Refreshing_data_for_Import"));
            sandbox.refreshData();
            dialogActive = true;
        } else
        {
            sandbox.refreshData(true);
        }

        // lock the data date
        sandbox.lockDataDate();

        // Bit 0x80 selects the section that needs the calendar lock and the time tracking
        // parameter lock. Each lock flag is set only after the lock succeeds, so a later import in
        // the same session does not lock again. On failure the flag stays false, an error dialog
        // is shown and an ExitException ends the import.
        if ((enabledSections & 0x80L) > 0)
        {
            if (!calendarLocked)
            {
                try
                {
                    sandbox.lockCalendars(true);
                } catch (Throwable t)
                {
                    String msg = messages.getString("Calendar_Lock") + '\n';
                    msg += messages.getString("Clear_Calendar_Lock") + '\n';
                    calendarLocked = false;
                    MessageDialog.showError(msg);
                    throw new ExitException(msg);
                }
                calendarLocked = true;
            }
            // ignoreUnknownFields works here as the lock flag for the time tracking parameters.
            if (!ignoreUnknownFields)
            {
                try
                {
                    // get lock on time tracking parameters
                    sandbox.lock(256L);
                } catch (Throwable t)
                {
                    String msg = messages.getString("TimeTracking_Lock") + '\n';
                    msg += messages.getString("Clear_Lock") + '\n';
                    ignoreUnknownFields = false;
                    MessageDialog.showError(msg);
                    throw new ExitException(msg);
                }
                ignoreUnknownFields = true;
            }
        }
        // Fields are always locked, whatever sections are selected.
        if (!fieldLocked)
        {
            try
            {
                sandbox.lockUserFields(true);
            } catch (Throwable t)
            {
                String msg = messages.getString("Field_Lock") + '\n';
                msg += messages.getString("Clear_Field_Lock") + '\n';
                fieldLocked = false;
                MessageDialog.showError(msg);
                throw new ExitException(msg);
            }
            fieldLocked = true;
        }
        // Bit 4 takes the organization lock, which is tracked in calendarsImported.
        // lockOrganizations reports failure through a non-zero return code, not an exception.
        if ((enabledSections & 4L) > 0)
        {
            if (!calendarsImported)
            {
                if (sandbox.lockOrganizations() != 0)
                {
                    String msg = messages.getString("Org_Lock") + '\n';
                    msg += messages.getString("Clear_Lock") + '\n';
                    calendarsImported = false;
                    MessageDialog.showError(msg);
                    throw new ExitException(msg);
                }
                calendarsImported = true;
            }
        }
        if ((enabledSections & 8L) > 0)
        {
            if (!jobClassLocked)
            {
                if (sandbox.lockJobClasses() != 0)
                {
                    String msg = messages.getString("JobClass_Lock") + '\n';
                    msg += messages.getString("Clear_Lock") + '\n';
                    jobClassLocked = false;
                    MessageDialog.showError(msg);
                    throw new ExitException(msg);
                }
                jobClassLocked = true;
            }
        }
        // Bit 0x10 takes the skill lock, which is tracked in calendarsImported2.
        if ((enabledSections & 0x10L) > 0)
        {
            if (!calendarsImported2)
            {
                if (sandbox.lockSkills() != 0)
                {
                    String msg = messages.getString("Skill_Lock") + '\n';
                    msg += messages.getString("Clear_Lock") + '\n';
                    calendarsImported2 = false;
                    MessageDialog.showError(msg);
                    throw new ExitException(msg);
                }
                calendarsImported2 = true;
            }
        }
        if ((enabledSections & 0x200000L) > 0)
        {
            if (!portfolioLocked)
            {
                try
                {
                    sandbox.lockPortfolios();
                } catch (Throwable t)
                {
                    String msg = messages.getString("Portfolio_Lock") + '\n';
                    msg += messages.getString("Clear_Lock") + '\n';
                    portfolioLocked = false;
                    MessageDialog.showError(msg);
                    throw new ExitException(msg);
                }
                portfolioLocked = true;
            }
        }


        logMessage(messages.getString("Create_Maps_for_processing"));


        // maps of users by login id, exposed id and calendar uid
        predecessorMap = new HashMap();
        assignmentMap2 = new HashMap();
        calendarUidMap = new HashMap();
        // The user maps are built only when bit 0x100 or bit 0x400 is selected (mask 0x500). Users
        // are keyed by login id in predecessorMap, by exposed id in assignmentMap2 and by calendar
        // uid in calendarUidMap. A later user with the same key replaces an earlier one.
        if (sandbox != null && (enabledSections & 0x500L) > 0)
        {
            ExtIterator iterator = sandbox.getUsers().elements();
            iterator.reset();
            while (iterator.hasNext())
            {
                User u = (User) iterator.next();
                assignmentMap2.put(u.getExposedID(), u);

                predecessorMap.put(u.getLoginID(), u);
                calendarUidMap.put(u.getFullName(), u);
            }
        }

        resourcesByName = new HashMap();
        fieldRegistry = new HashMap();
        // The mask 0xd00 covers bits 0x100, 0x400 and 0x800. maxId ends up one past the value
        // fillMaps returns, so new resource class ids do not collide with existing ones. If the
        // maps are not filled, maxId keeps its previous value. The working resources (those just
        // imported or edited) are filled after the published ones, so a name or code of both
        // lists maps to the working row.
        if (sandbox != null && sandbox.getLaborResourceList().count() + sandbox.getWorkingResources().count() > 0 && (enabledSections & 0xd00L) > 0)
        {
            maxId = Math.max(sandbox.getLaborResourceList().fillMaps(sandbox, resourcesByName, fieldRegistry),
                    sandbox.getWorkingResources().fillMaps(sandbox, resourcesByName, fieldRegistry));
            maxId++;
        }

        // create maps that relates organization name to organization
        buildOrgMaps();

        // Look the defaults up again by name in the rebuilt maps. If an organization of that name
        // no longer has the resource or cost item role, the default becomes null.
        if (currentDefaultResourceOrg != null)
        {
            defaultResourceOrg = (Organization) activeOrgs.get(currentDefaultResourceOrg);
        }
        if (currentDefaultCostItemOrg != null)
        {
            defaultCostItemOrg = (Organization) costOrgsByName.get(currentDefaultCostItemOrg);
        }


        resourcesByName2 = new HashMap();


        costFieldLookup = new HashMap();
        if (sandbox != null && sandbox.getLaborResourceList().size() > 0 && (enabledSections & 0x20000L) > 0)
        {
            sandbox.getLaborResourceList().fillMaps(sandbox, resourcesByName2, costFieldLookup);
        }


        // The container's role list is replaced by copies of the sandbox roles. The role
        // definitions are locked only once per instance, with replaceExisting as the guard. The
        // role assignments are locked on every call.
        if (sandbox.getUserRoles() != null)
        {
            // clear all existing custom user roles since the list is repopulated
            StaticContainer.getCurrentContainer().userRoles.clear();
            if (replaceExisting == false)
            {
                sandbox.getUserRoles().setMyLock(true);
                replaceExisting = true;
            }
            sandbox.getWorkspaces().setMyLock(true);
            for (int i = 0; i < sandbox.getUserRoleObjects().size(); i++)
            {
                StaticContainer.getCurrentContainer().userRoles.add(new UserRoleObject((UserRoleObject) sandbox.getUserRoleObjects().get(i)));
            }
        }


        // resetState runs after every map is built and before any node is imported.
        resetState();

        logMessage(messages.getString("Recurse_XML_nodes"));
        importNode(doc);

        // parse and import the sections that the input stream kept apart
        if (schemaLocation != null)
        {
            XMLSectionStream xsi = null;
            try
            {
                xsi = new XMLSectionStream(schemaLocation, extendedAttrList);
                while (xsi.beginSection())
                {
                    doc = db.parse(xsi);
                    importNode(doc);
                }
            } catch (Throwable t)
            {
                throw t;
            } finally
            {
                if (xsi != null)
                {
                    xsi.closeSource();
                }
            }
        }

        // Saving happens only after every section has been imported. An exception thrown earlier
        // skips it.
        saveImportedData();
    }


    /**
     * The three maps are reused, cleared and refilled from all descendants of the root
     * organization. An organization can appear in both the resource and the cost item maps. A
     * later organization with the same name replaces an earlier one.
     */
    private void buildOrgMaps()
    {
        if (organizationsByName == null)
        {
            organizationsByName = new HashMap();
        } else
        {
            organizationsByName.clear();
        }
        if (activeOrgs == null)
        {
            activeOrgs = new HashMap();
        } else
        {
            activeOrgs.clear();
        }
        if (costOrgsByName == null)
        {
            costOrgsByName = new HashMap();
        } else
        {
            costOrgsByName.clear();
        }
        ExtIterator iterator = sandbox.getRootOrganization().descendantIterator();
        iterator.reset();
        while (iterator.hasNext())
        {
            Organization o = (Organization) iterator.next();
            organizationsByName.put(o.getName(), o);
            if (o.isResourceOrg())
            {
                activeOrgs.put(o.getName(), o);
            }
            if (o.isCostItemOrg())
            {
                costOrgsByName.put(o.getName(), o);
            }
        }
    }



    /*
     * Imports an XML document as a WorkerThreadManager worker. Each element type is gated by a bit in
     * enabledSections, so a disabled section's elements are passed over without being read.
     */
    private int jobClassCount = 0;
    private int userRoleCount = 0;
    private int resourceCount = 0;
    private int costUnitGroupCount = 0;
    private int portfolioFolderCount = 0;
    private boolean partialImport = false;

    // Records in endTime which sections the document contains.
    private void scanSectionFlags(Node node) throws Throwable {
        // PSNext resets hasProject and Project sets it, so a Project element later in document
        // order leaves it true. Neither matches the chain below, so both still recurse into their
        // children.
        if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("PSNext")) {
            hasProject = false;
        }

        if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("Project")) {
            hasProject = true;
        }

        // This is a separate if rather than part of the else-if chain, so an ExtendedAttributes
        // element also reaches the final else and its children are still scanned.
        if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("ExtendedAttributes")) {
            endTime |= 2L;
        }

        // A matched section element is not descended into, so DV_ elements nested inside it are
        // never seen by this scan.
        if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("Organizations")) {
            endTime |= 4L;
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("PortfolioFolders")) {
            endTime |= 0x200000L;
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("JobClasses")) {
            endTime |= 8L;
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("Skills")) {
            endTime |= 0x10L;
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("CostCategories")) {
            endTime |= 0x40L;
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("CostUnitGroups")) {
            endTime |= 0x20L;
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("UserRoles")) {
            endTime |= 1L;
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("Users")) {
            endTime |= 0x100L;
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("Resources")) {
            endTime |= 0x400L;
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("Resources")) {
            endTime |= 0x400L;
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("Calendars")) {
            endTime |= 0x80L;
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("Tasks")) {
            endTime |= 0x200L;
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("Assignments")) {

            AccessItem.setBit(endTime, 11);

            endTime |= 0x800L;
        } else if (node.getNodeType() == 1 && node.getNodeName().startsWith("DV_")) {

            AccessItem.setBit(endTime, 22);

            endTime |= 0x400000L;
            // For example, "DV_Costs" gives the name "Costs". The set collapses duplicate names,
            // but each occurrence still adds its own access item below.
            String dvName = node.getNodeName().substring("DV_".length());


            dvNames.add(dvName);
            XML.accessItemList.add(new XMLAccessItem("<" + node.getNodeName() + ">", null, 22, 0, 13, 13, dvName));
        } else {
            for (Node node2 = node.getFirstChild(); node2 != null; node2 = node2.getNextSibling()) {
                scanSectionFlags(node2);
            }
        }
    }

    /**
     * Checks the license delta from pending rights changes against the domain allocation.
     * hasChanges is cleared first, so a failed check is not retried on the next element.
     */
    private void checkTokenAllocation() throws Throwable {
        if (hasChanges) {
            hasChanges = false;

            if (rightsChanged) {
                int n2 = UserRoleObject.applyLicenseDelta(StaticContainer.getCurrentContainer().userRoles, getSandbox().getUserRoleList());



                // Worked example: pageCount 10 plus delta 3 gives n3 = 13. With pageIndex 12, n4
                // is 1, which is a violation.
                int n3 = StaticContainer.getCurrentContainer().pageCount + n2;


                int n4 = n3 - StaticContainer.getCurrentContainer().pageIndex;


                // Training sessions never raise a violation, but pageCount is still updated for
                // them.
                boolean bl = Util.getApplication().getPersistentSession() instanceof TrainingClientSession;

                if (n4 > 0 && !bl) {


                    String s = messages.getString("Domain_Token_Allocation") + messages.getString("Domain_Token_Allocation_Info");
                    s = s + messages.getString("Domain_allocation") + StaticContainer.getCurrentContainer().pageIndex;
                    s = s + messages.getString("Potential_tokens") + n3;
                    s = s + messages.getString("_B_font_BR_BR_") + messages.getString("Violation_info");
                    s = s + messages.getString("Violation_info2") + messages.getString("Violation_info3");
                    s = s + messages.getString("Violation_info4");

                    // The dialog is optional, but the import always stops on a violation.
                    // criticalPathDeferred picks which exception type ends it.
                    if (showErrorDialogs) {
                        ScrollableMsgDlg.showMessage(Client.getMainFrame(), s, messages.getString("Token_Violations"), 0);
                    }

                    if (criticalPathDeferred) {
                        throw new XMLFatalException(s);
                    }
                    throw new ExitException(messages.getString("Token_Violations"));
                }

                // pageCount and domainTokenCount are only committed once the check has passed;
                // after a violation both keep their old values.
                StaticContainer.getCurrentContainer().pageCount = n3;
                domainTokenCount = n3;
            }
        }
    }

    /**
     * Walks the DOM and dispatches each element by name. Elements that match nothing recurse into
     * their children, which is how the PSNext, Project and section container elements reach their
     * items.
     */
    private void importNode(Node node) throws Throwable {
        if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("PSNext")) {
            readGeneralSection(node);
        }


        if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("Project")) {

            boolean bl = false;
            // bl tells readProject whether a project was already loaded before this element.
            if (hasProject) {
                bl = true;

            }

            readProject(node, bl);
        }

        if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("ExtendedAttributes")) {

            // Nothing shown resets this flag, so it stays set for the rest of the walk.
            // ExtendedAttribute elements are only imported once an ExtendedAttributes container
            // has been seen.
            inExtendedAttributes = true;
        }

        if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("UserRole")) {
            if ((enabledSections & 1L) > 0L) {
                readUserRole(node);
            }
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("ExtendedAttribute") && inExtendedAttributes) {
            // Any pending token check is settled before the next attribute, organization or user
            // is read.
            if (hasChanges) {
                checkTokenAllocation();

            }

            if ((enabledSections & 2L) > 0L) {
                importExtendedAttribute(node);
            } else {

                // With the section disabled, the definition is still read, but baselineCount is
                // forced to 0 so the value-applying branches in importExtendedAttribute behave
                // differently.
                baselineCount = 0;
                importExtendedAttribute(node);
            }
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("PortfolioFolder")) {
            if ((enabledSections & 0x200000L) > 0L) {
                importPortfolioFolder(node);
            } else {
                // These empty loops read nothing, so a disabled element and its whole subtree are
                // skipped.
                for (Node node2 = node.getFirstChild(); node2 != null; node2 = node2.getNextSibling()) {
                }
            }
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("Organization")) {
            if (hasChanges) {
                checkTokenAllocation();
            }

            if ((enabledSections & 4L) > 0L) {
                readOrganization(node);
            } else {
                for (Node node2 = node.getFirstChild(); node2 != null; node2 = node2.getNextSibling()) {
                }
            }
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("JobClass")) {
            if ((enabledSections & 8L) > 0L) {
                readJobClass(node);
            } else {
                for (Node node2 = node.getFirstChild(); node2 != null; node2 = node2.getNextSibling()) {
                }
            }
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("Skill")) {
            if ((enabledSections & 0x10L) > 0L) {
                importSkill(node);
            } else {
                for (Node node2 = node.getFirstChild(); node2 != null; node2 = node2.getNextSibling()) {
                }
            }
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("CostCategory")) {
            if ((enabledSections & 0x40L) > 0L) {
                importCostCategory(node);
            } else {
                for (Node node2 = node.getFirstChild(); node2 != null; node2 = node2.getNextSibling()) {
                }
            }
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("CostUnitGroup")) {
            if ((enabledSections & 0x20L) > 0L) {
                importCostUnitGroup(node);
            } else {
                for (Node node2 = node.getFirstChild(); node2 != null; node2 = node2.getNextSibling()) {
                }
            }
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("User")) {
            if ((enabledSections & 0x100L) > 0L) {
                if (hasChanges) {
                    checkTokenAllocation();
                }

                readUser(node);
            } else {
                for (Node node2 = node.getFirstChild(); node2 != null; node2 = node2.getNextSibling()) {
                }
            }
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("Resource") && (enabledSections & 0x20000L) > 0L) {
            readResourceNode(node);
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("Resource")) {

            if ((enabledSections & 0x400L) > 0L) {
                importResource(node);
            } else {
                for (Node node2 = node.getFirstChild(); node2 != null; node2 = node2.getNextSibling()) {
                }
            }
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("Calendar") && (enabledSections & 0x10000L) > 0L) {
            readCalendarMap(node);
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("Calendar")) {
            if ((enabledSections & 0x80L) > 0L) {
                readCalendar(node);
            } else {
                for (Node node2 = node.getFirstChild(); node2 != null; node2 = node2.getNextSibling()) {
                }
            }
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("Task")) {
            if ((enabledSections & 0x200L) > 0L) {
                // Apply the pending project-level value before the first task is read.
                if (StaticContainer.getCurrentContainer().columnMap != null && StaticContainer.getCurrentContainer().columnMap.size() > 0) {
                    // At most one pending project value is applied per task, and calendarUidItem
                    // wins when both are pending. Clearing the flag means each is applied only
                    // once.
                    if (calendarUidSeen && calendarUidItem != null) {
                        setFieldValue("Project", calendarUidItem.field, calendarUidItem.provider, calendarUidItem.value, calendarUidItem.formula, false);
                        calendarUidSeen = false;
                    } else if (delayedItemAltPending && delayedItemAlt != null) {

                        setFieldValue("Project", delayedItemAlt.field, delayedItemAlt.provider, delayedItemAlt.value, delayedItemAlt.formula, false);
                        delayedItemAltPending = false;
                    }
                } else if (delayedItemAltPending && delayedItemAlt != null) {
                    setFieldValue("Project", delayedItemAlt.field, delayedItemAlt.provider, delayedItemAlt.value, delayedItemAlt.formula, false);
                    delayedItemAltPending = false;
                }

                importTask(node);
            } else {
                for (Node node2 = node.getFirstChild(); node2 != null; node2 = node2.getNextSibling()) {
                }
            }
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("Assignment")) {
            if ((enabledSections & 0x800L) > 0L) {
                readAssignment(node);
            } else {
                for (Node node2 = node.getFirstChild(); node2 != null; node2 = node2.getNextSibling()) {
                }
            }
        } else if (node.getNodeType() == 1 && node.getNodeName().startsWith("DVRow_")) {
            // For example, "DVRow_Costs" is imported only if "Costs" is in dvNamesToImport.
            String string = node.getNodeName().substring("DVRow_".length());
            if ((enabledSections & 0x400000L) > 0L && dvNamesToImport.contains(string)) {
                importDataViewRow(node);
            } else {
                for (Node node2 = node.getFirstChild(); node2 != null; node2 = node2.getNextSibling()) {
                }
            }
        } else {

            for (Node node2 = node.getFirstChild(); node2 != null; node2 = node2.getNextSibling()) {
                importNode(node2);
            }
        }
    }

    /**
     * Items are applied in XMLImportOrderComparator order. The project is recalculated right after
     * any field that needs it, so later items see the updated values.
     */
    private void importDelayedItems() {
        Collections.sort(delayedItems, new XMLImportOrderComparator());
        for (XML.DelayedDataItem delayedDataItem : (ArrayList<XML.DelayedDataItem>) delayedItems) {
            setFieldValue("", delayedDataItem.field, delayedDataItem.provider, delayedDataItem.value, delayedDataItem.formula, false);
            if (delayedDataItem.field.needsRecalculation()) {
                project.recalculate();
            }
        }
    }

    /**
     * Reads one custom field definition. Most child elements must have a text child; only
     * DefaultValue and DefaultValueFormula may be empty. Kind, Format, DurationFormat, Security
     * and Summary must be integers, or parseInt throws.
     */
    private void importExtendedAttribute(Node node) {
        if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("ExtendedAttribute")) {

            String string = "";
            String string2 = "";
            String string3 = "";
            String string4 = "";
            String string5 = "";
            String string6 = "";
            String string7 = "";
            int n = -1;
            int n2 = -1;
            int n3 = 0;
            int n4 = 0;
            int n5 = 0;
            int n6 = -1;
            int n7 = 0;
            boolean bl = true;
            boolean bl2 = false;
            boolean bl3 = false;
            NamedPickList namedPickList = null;
            LinkedNodeList linkedNodeList = null;

            for (Node node2 = node.getFirstChild(); node2 != null; node2 = node2.getNextSibling()) {
                if (node2.getNodeType() == 1 && node2.getNodeName().equals("FieldID")) {
                    string = node2.getFirstChild().getNodeValue();
                    try {
                        // A non-numeric FieldID leaves n4 at 0, so the range override below does
                        // not apply to it.
                        n4 = Integer.parseInt(string);
                    } catch (NumberFormatException ignored) {}
                } else if (node2.getNodeType() == 1 && node2.getNodeName().equals("FieldSource")) {
                    string2 = node2.getFirstChild().getNodeValue();
                } else if (node2.getNodeType() == 1 && node2.getNodeName().equals("FieldName")) {
                    string3 = node2.getFirstChild().getNodeValue();
                } else if (node2.getNodeType() == 1 && node2.getNodeName().equals("Alias")) {
                    string4 = node2.getFirstChild().getNodeValue();
                } else if (node2.getNodeType() == 1 && node2.getNodeName().equals("Formula")) {
                    // Formula, Filter and UDFFormula share string5, so the last one wins. n7 is 1
                    // for a formula and 2 for a filter, and UDFFormula leaves n7 unchanged.
                    string5 = node2.getFirstChild().getNodeValue();
                    n7 = 1;
                } else if (node2.getNodeType() == 1 && node2.getNodeName().equals("Filter")) {
                    string5 = node2.getFirstChild().getNodeValue();
                    n7 = 2;
                } else if (node2.getNodeType() == 1 && node2.getNodeName().equals("Kind")) {
                    n3 = Integer.parseInt(node2.getFirstChild().getNodeValue());
                } else if (node2.getNodeType() == 1 && node2.getNodeName().equals("Kind")) {
                    node2.getFirstChild().getNodeValue();
                } else if (node2.getNodeType() == 1 && node2.getNodeName().equals("ValueList")) {
                    namedPickList = parseValueList(node2);
                } else if (node2.getNodeType() == 1 && node2.getNodeName().equals("RestrictValues")) {
                    // Values stay restricted unless the element text is exactly "0".
                    if (node2.getFirstChild().getNodeValue().equals("0")) {
                        bl = false;
                    }
                } else if (node2.getNodeType() == 1 && node2.getNodeName().equals("DefaultValue")) {
                    if (node2.getFirstChild() != null) {
                        string6 = node2.getFirstChild().getNodeValue();
                    }
                } else if (node2.getNodeType() == 1 && node2.getNodeName().equals("DefaultValueFormula")) {
                    if (node2.getFirstChild() != null) {
                        string6 = node2.getFirstChild().getNodeValue();
                        bl3 = true;
                    }
                } else if (node2.getNodeType() == 1 && node2.getNodeName().equals("UDFFormula")) {
                    string5 = node2.getFirstChild().getNodeValue();
                } else if (node2.getNodeType() == 1 && node2.getNodeName().equals("DurationFormat")) {

                    n2 = Integer.parseInt(node2.getFirstChild().getNodeValue());
                } else if (node2.getNodeType() == 1 && node2.getNodeName().equals("Format")) {
                    n = Integer.parseInt(node2.getFirstChild().getNodeValue());
                } else if (node2.getNodeType() == 1 && node2.getNodeName().equals("Security")) {
                    n5 = Integer.parseInt(node2.getFirstChild().getNodeValue());
                } else if (node2.getNodeType() == 1 && node2.getNodeName().equals("Summary")) {
                    n6 = Integer.parseInt(node2.getFirstChild().getNodeValue());
                } else if (node2.getNodeType() == 1 && node2.getNodeName().equals("MonthRedist")) {
                    // Only an exact "1" sets this. The value is later passed to setHidden.
                    if (node2.getFirstChild().getNodeValue().equals("1")) {
                        bl2 = true;
                    }
                } else if (node2.getNodeType() == 1 && node2.getNodeName().equals("DatedDataValues")) {

                    // Dated and distributed values share one list, so whichever element comes last
                    // wins.
                    linkedNodeList = readDataValues(node2);
                } else if (node2.getNodeType() == 1 && node2.getNodeName().equals("DistributedDataValues")) {
                    linkedNodeList = readDataValues(node2);
                }
            }

            // Field ids from these ranges always belong to resource or task fields.
            if (n4 >= 205520904L) {
                string2 = "Resource";
            } else if (n4 >= 188743731L) {
                string2 = "Task";
            }

            // A definition in a disabled section is dropped before it is stored in
            // customFieldDefs.
            if (!isSectionEnabled(string2)) {
                return;
            }

            XML.CustomFieldDefItem customFieldDefItem = new XML.CustomFieldDefItem(string, string2, string3, string4, string6, n, n2, string5, n3, namedPickList, bl, n5, n6, n7, bl3);

            customFieldDefItem.setHidden(bl2);
            customFieldDefItem.setAccessList(linkedNodeList);

            // A definition that cannot be imported is still stored, but disabled. Definitions are
            // keyed by FieldID, so a repeated id replaces the earlier one.
            if (!isImportableField(customFieldDefItem)) {
                customFieldDefItem.enabled = false;
            }
            customFieldDefs.put(string, customFieldDefItem);

            // A Global field with a default or values is applied only when baselineCount is 1 or
            // 2.
            if (string2.equals("Global") && (string6.length() > 0 || linkedNodeList != null)) {
                if ((string6.length() > 0 || linkedNodeList != null) && (baselineCount == 2 || baselineCount == 1)) {
                    applyCustomField("Global", getSandbox().getGlobalData(), string, string6, n, n2, linkedNodeList, string5, bl3, true);
                }

            } else if (baselineCount != 0) {
                applyCustomField(string2, null, string, string6, -1, -1, null, string5, true, bl3);
            } else if (baselineCount == 2 || baselineCount == 1 && string2.equals("Global")) {
                applyCustomField(string2, null, string, "", -1, -1, null, "", false, true);
            }
        }
    }

    /**
     * Returns whether fields of the given owner type may be imported. formatCode 4 enables
     * everything, Global is always enabled, and unknown types return false.
     */
    private boolean isSectionEnabled(String string) {
        if (formatCode == 4) {
            return true;
        }

        if (string.equals("Global")) {
            return true;
        }

        if (string.equals("Project")) {
            if (formatCode == 1 || hasProject) {
                return true;
            }
        } else if (string.equals("Organization")) {
            if ((enabledSections & 4L) > 0L) {
                return true;
            }
        } else if (string.equals("JobClass")) {
            if ((enabledSections & 8L) > 0L) {
                return true;
            }
        } else if (string.equals("Skill")) {
            if ((enabledSections & 0x10L) > 0L) {
                return true;
            }
        } else if (string.equals("User")) {
            if ((enabledSections & 0x100L) > 0L || defaultUserOrgEnabled) {
                return true;
            }
        } else if (string.equals("Task")) {
            if ((enabledSections & 0x200L) > 0L) {
                return true;
            }
        } else if (string.equals("TaskLink")) {
            if ((enabledSections & 0x200L) > 0L) {
                return true;
            }
        } else if (string.equals("TaskStep")) {
            if ((enabledSections & 0x200L) > 0L) {
                return true;
            }
        } else if (string.equals("Resource")) {
            if (importResources && (enabledSections & 0x400L) > 0L) {
                return true;
            }
        } else if (string.equals("Cost")) {
            // Cost fields need both costFieldsEnabled and the resource section bit.
            if (costFieldsEnabled && (enabledSections & 0x400L) > 0L) {
                return true;
            }
        } else if (string.equals("CostCategory")) {
            if ((enabledSections & 0x40L) > 0L) {
                return true;
            }
        } else if (string.equals("LaborAssignment")) {
            if ((enabledSections & 0x800L) > 0L) {
                return true;
            }
        } else if (string.equals("NonLaborAssignment")) {
            if ((enabledSections & 0x800L) > 0L) {
                return true;
            }
        } else if (string.equals("PortfolioFolder")) {
            if ((enabledSections & 0x200000L) > 0L) {
                return true;
            }
        }

        return false;
    }


    /*
     * <p>Import XML File</p>
     */
    private boolean optionalImportEnabled = false;

    /**
     * Builds a pick list from a <ValueList> element; any other node gives an empty list. Each
     * <Value> child becomes one entry, and ID, Value, Parent and Code each need a text child.
     * Missing parts stay at -1 or "", and Description is read past but not kept.
     */
    private NamedPickList parseValueList(Node node) {
        NamedPickList pick = new NamedPickList();

        if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equalsIgnoreCase("ValueList")) {
            for (Node candidate = node.getFirstChild(); candidate != null; candidate = candidate.getNextSibling()) {
                if (candidate.getNodeType() == Node.ELEMENT_NODE && candidate.getNodeName().equals("Value")) {
                    String value = "";
                    String parent = "";
                    String code = "";
                    long id = -1;
                    for (Node child = candidate.getFirstChild(); child != null; child = child.getNextSibling()) {
                        if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("ID")) {
                            // A non-numeric ID throws NumberFormatException, which ends the whole
                            // list parse.
                            id = Long.parseLong(child.getFirstChild().getNodeValue());
                        } else if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("Value")) {
                            value = child.getFirstChild().getNodeValue();
                        } else if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("Parent")) {
                            parent = child.getFirstChild().getNodeValue();
                        } else if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("Code")) {
                            code = child.getFirstChild().getNodeValue();
                        } else if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("Description")) {
                        }
                    }
                    pick.addEntry(id, parent, value, code);
                }
            }
        }

        return pick;
    }

    /**
     * Unpacks a queued custom-field item and applies it. The item's own scale and timephased codes
     * become the uDur and uMoney arguments.
     */
    private void importCustomField(String prefix, FieldDataProvider owner, XML.CustomFieldItem item) {
        applyCustomField(prefix, owner, item.type, item.format, item.length, item.precision, item.pickList, item.defaultValue, item.editable, item.isNew);
    }

    /**
     * Resolves the definition for fieldId, finds or (when allowed) creates the matching field on
     * the entity's field list, then assigns the value to owner or queues it. An unknown fieldId is
     * reported and nothing else happens. Each definition is reported at most once through
     * cField.reported, so repeated values for a bad field give one error.
     */
    private void applyCustomField(String prefix, FieldDataProvider owner, String fieldId, String value, int uDur, int uMoney, LinkedNodeList pick, String graphDesc, boolean clearExisting, boolean isNew) {
        boolean letNidUser = false;
        // Missing fields are created only when baselineCount is 1 or 2. In any other mode an
        // undefined field is reported instead.
        if (baselineCount == 2 || baselineCount == 1) {
            letNidUser = true;
        }

        String context = "";
        String ownerName = "";
        if (owner instanceof Global) {
            ownerName = "Global";
        } else if (owner instanceof Project) {
            ownerName = ((Project) owner).getName();
        } else if (owner instanceof Organization) {
            ownerName = ((Organization) owner).getName();
        } else if (owner instanceof JobClassification) {
            ownerName = ((JobClassification) owner).getName();
        } else if (owner instanceof Skill) {
            ownerName = ((Skill) owner).getName();
        } else if (owner instanceof User) {
            ownerName = ((User) owner).getUserName();
        } else if (owner instanceof Task) {
            ownerName = ((Task) owner).getFullName();
        } else if (owner instanceof TaskStep) {
            ownerName = ((TaskStep) owner).getName();
        } else if (owner instanceof TaskLink) {
            ownerName = ((TaskLink) owner).toString();
        } else if (owner instanceof CostCategory) {
            ownerName = ((CostCategory) owner).getName();
        } else if (owner instanceof Cost) {
            ownerName = ((Cost) owner).getCostName();
        } else if (owner instanceof LaborResource) {
            ownerName = ((LaborResource) owner).getResourceName();
        } else if (owner instanceof LaborAssignment) {
            ownerName = ((LaborAssignment) owner).getTask().getFullName();
        } else if (owner instanceof NonLaborAssignment) {
            ownerName = ((NonLaborAssignment) owner).getTask().getFullName();
        } else if (owner instanceof PortfolioFolder) {
            ownerName = ((PortfolioFolder) owner).getName();
        }
        // A non-empty value that comes with a value list switches the error id format from
        // "ExtendedAttribute.Task" to "Task.ExtendedAttribute".
        boolean prefixed = false;
        if (value != null && value.length() >= 1 && pick != null) {
            prefixed = true;
        }
        DefaultFieldListProvider owner3 = null;
        XML.CustomFieldDefItem cField = (XML.CustomFieldDefItem) customFieldDefs.get(fieldId);
        if (cField == null) {
            Object[] othersfix = {prefix, fieldId};
            String emsg = MessageFormat.format(messages.getString("Invalid_User_Field_Def"), othersfix);
            reportError(emsg);
            return;
        }
        // An empty prefix falls back to the entity type recorded on the definition.
        if (prefix.length() < 1) {
            prefix = cField.alias;
        }

        // Global fields take their scale codes from the definition, not from the item, so the
        // caller's uDur and uMoney are replaced here.
        if (prefix.equals("Global")) {
            owner3 = getSandbox().getGlobal();
            uDur = cField.length;
            uMoney = cField.precision;
        } else if (prefix.equals("Project")) {
            owner3 = getSandbox().getProjectFields();
        } else if (prefix.equals("Organization")) {
            owner3 = getSandbox().getOrganizationFields();
        } else if (prefix.equals("JobClass")) {
            owner3 = getSandbox().getJobClassificationFields();
        } else if (prefix.equals("Skill")) {
            owner3 = getSandbox().getSkillFields();
        } else if (prefix.equals("User")) {
            owner3 = getSandbox().getUserFields();
        } else if (prefix.equals("Task")) {
            owner3 = getSandbox().getTaskFields();
        } else if (prefix.equals("TaskLink")) {
            owner3 = getSandbox().getTaskLinkUserFields();
        } else if (prefix.equals("TaskStep")) {
            owner3 = getSandbox().getTaskStepUserFields();
        } else if (prefix.equals("Resource")) {
            owner3 = getSandbox().getResourceFields();
        } else if (prefix.equals("CostCategory")) {
            owner3 = getSandbox().getCostCategoryFields();
        } else if (prefix.equals("Cost")) {
            owner3 = getSandbox().getCostFields();
        } else if (prefix.equals("LaborAssignment")) {
            owner3 = getSandbox().getAssignmentFields();
        } else if (prefix.equals("NonLaborAssignment")) {
            owner3 = getSandbox().getNonLaborAssignmentFields();
        } else if (prefix.equals("PortfolioFolder")) {
            owner3 = getSandbox().getPortfolioFolderUserFields();
        }

        String alias = "";
        if (cField.description.length() > 0) {
            alias = cField.description;
        } else {
            alias = cField.name;
        }
        FieldData fd = null;
        // The field is resolved only once per definition. Once cField.field is set, later values
        // skip straight to assignment.
        if (cField.field == null && cField.enabled == true) {

            if (cField.name.indexOf("Flag") > -1) {
                fd = (FieldBooleanData) new FieldBooleanData(sandbox);
            } else if (cField.name.indexOf("Duration") > -1) {
                fd = (FieldDurationData) new FieldDurationData(sandbox);
            } else if (cField.name.indexOf("Effort") > -1) {
                fd = (FieldEffortData) new FieldEffortData(sandbox);
            } else if (cField.name.indexOf("Date") > -1) {
                fd = (FieldDateData) new FieldDateData(sandbox);
            } else if (cField.name.indexOf("Start") > -1) {
                fd = (FieldDateData) new FieldDateData(sandbox);
            } else if (cField.name.indexOf("Finish") > -1) {
                fd = (FieldDateData) new FieldDateData(sandbox);
            } else if (cField.name.indexOf("CostPerUnit") > -1) {
                fd = (FieldCostPerUnitData) new FieldCostPerUnitData(sandbox);
            } else if (cField.name.indexOf("CostRate") > -1) {
                fd = (FieldCostRateData) new FieldCostRateData(sandbox);
            } else if (cField.name.indexOf("UnitRate") > -1) {
                fd = (FieldUnitRateData) new FieldUnitRateData(sandbox);
            } else if (cField.name.indexOf("Unit") > -1) {
                fd = (FieldUnitData) new FieldUnitData(sandbox);
            } else if (cField.name.indexOf("Rate") > -1) {
                fd = (FieldRateData) new FieldRateData(sandbox);
            } else if (cField.name.indexOf("Cost") > -1) {
                fd = (FieldCostData) new FieldCostData(sandbox);
            } else if (cField.name.indexOf("Number") > -1) {
                fd = (FieldIntegerData) new FieldIntegerData(sandbox);
            } else if (cField.name.indexOf("Double") > -1) {
                fd = (FieldDoubleData) new FieldDoubleData(sandbox);
            } else if (cField.name.indexOf("Time") > -1) {
                fd = (FieldTimeData) new FieldTimeData(sandbox);
            } else if (cField.name.indexOf("Text") > -1 && cField.name.indexOf("RichText") < 0) {
                fd = (FieldStringData) new FieldStringData(sandbox);
            } else if (cField.name.indexOf("URL") > -1) {
                cField.dataType = 3;
                fd = (FieldStringData) new FieldStringData(sandbox);
            } else if (cField.name.indexOf("User") > -1) {
                cField.dataType = 4;
                fd = (FieldStringData.WithID) new FieldStringData.WithID(sandbox, "", -1);
            } else if (cField.name.indexOf("RichText") > -1) {
                cField.dataType = 7;
                fd = (FieldRichTextData) new FieldRichTextData(sandbox, "");
            } else if (cField.name.indexOf("Res") > -1) {
                cField.dataType = 5;
                fd = (FieldStringData.WithID) new FieldStringData.WithID(sandbox, "", -1);
            } else if (cField.name.indexOf("Org") > -1) {
                cField.dataType = 6;
                fd = (FieldHierarchyStringData) new FieldHierarchyStringData();
            }

            // Lookup is by alias when there is one, otherwise by the field name.
            if (owner3 != null && fd != null) {
                cField.listProvider = owner3;
                String fname = "";
                if (cField.description.length() > 0) {
                    fname = cField.description;
                } else {
                    fname = cField.name;
                }
                Field fDef = owner3.findFieldByLabel(fname);

                // The list wrapper is applied only when the field already exists. Newly created
                // fields get the single-valued data type.
                if (cField.calculated && fDef != null) {
                    fd = (FieldListData) new FieldListData(sandbox, fd);
                }

                if (fDef == null) {
                    if (letNidUser) {
                        // definitionType 1 creates an expression field and 2 creates a filter
                        // field. Both return at once, so no value is assigned to owner in this
                        // call.
                        if (cField.fieldKind == 1) {
                            ExpressionField eField = new ExpressionField(sandbox, owner3.getFieldDataProviderId(), owner3.nextId(), 2, fd, FieldDataOperator.getParentOperator());
                            eField.setDefaultText(fname);

                            if (log.isDebugEnabled()) {
                                log.debug("Import XML <ExtendedAttributes> : Create " + cField.name + " Formula, Name= " + fname + " : Value= " + cField.formula);
                            }
                            owner3.addField(eField);
                            cField.field = eField;
                            cField.created = true;
                            customFieldDefs.put(fieldId, cField);
                            errorCount3++;
                            return;
                        } else if (cField.fieldKind == 2) {
                            FilterField ff = new FilterField(sandbox, owner3.getFieldDataProviderId(), owner3.nextId(), 4, FieldDataOperator.getParentOperator());
                            ff.setFieldData(fd);
                            ff.setDefaultText(fname);

                            if (log.isDebugEnabled()) {
                                log.debug("Import XML <ExtendedAttributes> : Create " + prefix + " Filter, Name= " + fname + " : Value= " + cField.formula);
                            }
                            owner3.addField(ff);
                            cField.field = ff;
                            cField.created = true;
                            customFieldDefs.put(fieldId, cField);
                            errorCount3++;
                            return;
                        } else {
                            if (cField.enabled) {
                                int flags = cField.getDataSize();
                                int size = cField.getFlags();
                                // Argument naming is crossed here: "flags" holds the kind code and
                                // "size" holds the format flags.
                                UserField uField = UserField.create(owner3.getFieldDataProviderId(), owner3.nextId(), size, fd, flags, FieldDataOperator.getParentOperator());
                                uField.setOptions(cField.position);

                                if (log.isDebugEnabled()) {
                                    log.debug("Import XML <ExtendedAttributes> : Create " + prefix + " Field, Name= " + fname + " : Kind= " + cField.dataType);
                                }
                                uField.setDefaultText(fname);

                                // A pick list is attached only to string fields whose definition
                                // asks to use its value list.
                                if (cField.pickList != null && cField.showInList == true && fd instanceof FieldStringData) {
                                    ((UserField.EditablePickListProvider) uField).setPickList(new NamedPickList(cField.pickList));
                                }
                                FieldDataOperator foder = null;
                                // Maps the imported rollup code to an operator. Codes 2, 5 to 9,
                                // 11 and any unknown code all roll up from the parent.
                                switch (cField.order) {
                                    case 0:
                                        foder = FieldDataOperator.getMaxOperator();
                                        break;

                                    case 1:
                                        foder = FieldDataOperator.getMinOperator();
                                        break;

                                    case 3:
                                        foder = FieldDataOperator.getSumOperator();
                                        break;

                                    case 4:
                                        foder = FieldDataOperator.getAvgOperator();
                                        break;

                                    case 10:
                                        foder = FieldDataOperator.getBlankOperator();
                                        break;

                                    case 12:
                                        foder = FieldDataOperator.getBuiltInOperator();
                                        break;

                                    case 13:
                                        foder = FieldDataOperator.getListOperator();
                                        break;

                                    case 2:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                    case 11:
                                    default:
                                        foder = FieldDataOperator.getParentOperator();
                                        break;
                                }
                                uField.setOperator(foder);

                                // A default value is installed only when it parses completely
                                // under the field's format. Calculated fields only bump the
                                // counter. Duration, effort, rate and cost-rate defaults also get
                                // their time scales set from the definition.
                                if (cField.help.length() > 0) {
                                    FieldFormat format = getFieldFormat(uField, true);
                                    FieldData fData = uField.createFieldData();
                                    if (cField.isCalculated()) {
                                        errorCount3++;
                                    } else if (fData.parsesFully(cField.help, format)) {
                                        // data types 5: duration, 7: effort, 6: rate, 9: cost rate
                                        if (uField.getDataType() == 5 && uMoney > -1) {
                                            TimeScale scale = XML.fromXmlTimephasedCode(cField.precision);
                                            ((FieldDurationData) fData).scaleTo(scale);
                                        } else if (uField.getDataType() == 7 && uDur > -1) {
                                            TimeScale scale = XML.fromXmlScaleCode(cField.length);
                                            ((FieldEffortData) fData).scaleFrom(scale);
                                        } else if (uField.getDataType() == 6 && (uDur > -1 || uMoney > -1)) {
                                            if (uDur > -1 && uMoney > -1) {
                                                TimeScale scale = XML.fromXmlScaleCode(cField.length);
                                                TimeScale scale2 = XML.fromXmlTimephasedCode(cField.precision);
                                                ((FieldRateData) fData).setScales(scale, scale2);
                                            } else if (uDur > -1) {
                                                TimeScale scale = XML.fromXmlScaleCode(cField.length);
                                                ((FieldRateData) fData).setUnitScale(scale);
                                            } else if (uMoney > -1) {
                                                TimeScale scale2 = XML.fromXmlTimephasedCode(cField.precision);
                                                ((FieldRateData) fData).setTimeScale(scale2);
                                            }
                                        } else if (uField.getDataType() == 9 && uDur > -1) {
                                            TimeScale scale = XML.fromXmlScaleCode(cField.length);
                                            ((FieldCostRateData) fData).setTimeScale(scale);
                                        }
                                        uField.setDefaultProvider((DefaultValueProvider) fData);
                                    }
                                }
                                // Formulas on plain user fields are not applied; they are only
                                // counted.
                                if (cField.formula.length() > 0) {
                                    errorCount3++;
                                }

                                owner3.addField(uField);
                                cField.field = uField;
                                cField.created = true;
                                customFieldDefs.put(fieldId, cField);
                                assignmentCount++;
                            }
                        }
                    } else {
                        // Without permission to create fields, a missing field is reported along
                        // with the value that could not be stored.
                        String fullId = "ExtendedAttribute." + prefix;
                        if (prefixed) {
                            fullId = prefix + "." + "ExtendedAttribute";
                        }
                        Object[] args = { fullId, fname, fd.getTypeName(), value };
                        String emsg = MessageFormat.format(messages.getString("Undefined_User_Field"), args);
                        reportError(emsg);
                    }
                } else if (!(fDef instanceof UserField) && (fDef.isBitOne() || cField.fieldKind == 0 && !fDef.isBitEight()
                        || cField.fieldKind == 1 && !fDef.isBitTwo() || cField.fieldKind == 2 && !fDef.isBitFour())) {
                    if (cField.reported == false) {
                        String fullId = "ExtendedAttribute." + prefix;
                        if (prefixed) {
                            fullId = prefix + "." + "ExtendedAttribute";
                        }
                        String emsg = "";
                        if (cField.isPlainKind()) {
                            Object[] args = { fDef.describeFlags(), fullId, cField.objectType, fname, cField.formula };
                            emsg = MessageFormat.format(messages.getString("Existing_Field_Found_Formula"), args);
                        } else if (cField.isListKind()) {
                            Object[] args = { fDef.describeFlags(), fullId, cField.objectType, fname, cField.formula };
                            emsg = MessageFormat.format(messages.getString("Existing_Field_Found_Filter"), args);
                        } else {
                            Object[] args = { fDef.describeFlags(), fullId, cField.objectType, fname, fd.getTypeName() };
                            emsg = MessageFormat.format(messages.getString("Existing_Field_Found"), args);
                        }

                        reportError(emsg);
                        cField.reported = true;
                    }
                } else if (cField.isPlainKind() && fDef.isBitTwo()) {
                    cField.field = fDef;
                    customFieldDefs.put(fieldId, cField);
                    errorCount3++;
                } else if (cField.isListKind() && fDef.isBitFour()) {
                    cField.field = fDef;
                    customFieldDefs.put(fieldId, cField);
                    errorCount3++;
                } else if (fDef.getDataType() == fd.getTypeCode() && (fDef.getFlags() & 0x3fe1b4ff) == (cField.getFlags() & 0x3fe1b4ff) && fDef.getRangeType() == cField.getDataSize()) {
                    boolean skipped = false;
                    // For string fields with a value list, the incoming value is matched against
                    // the existing pick list first. If that is refused, the field is not bound, so
                    // later values for this definition keep retrying the lookup.
                    if (fd instanceof FieldStringData) {
                        if (cField.pickList != null) {
                            FieldStringData fss2 = new FieldStringData(sandbox, value);
                            try {
                                if (fDef instanceof UserField.EditablePickListProvider) {
                                    ((UserField.EditablePickListProvider) fDef).matchPickListEntry(sandbox, fss2);
                                } else {
                                    Verify.check(false, "Trying to process a pickList for a field which can't support them.");
                                }
                            } catch (FieldPutDataException ee) {
                                String fullId = "ExtendedAttribute." + prefix;
                                if (prefixed) {
                                    fullId = prefix + "." + "ExtendedAttribute";
                                }
                                String emsg;
                                if (value == null || value.length() <= 0) {
                                    Object[] args = { fullId, fname, fd.getTypeName() };
                                    emsg = MessageFormat.format(messages.getString("Invalid_User_Field2"), args);
                                } else {
                                    Object[] args = { fullId, ownerName, fname, fd.getTypeName(), value };
                                    emsg = MessageFormat.format(messages.getString("Invalid_User_Field2_Value"), args);
                                }
                                reportError(emsg);
                                skipped = true;
                            }
                        }
                    }
                    if (skipped == false) {
                        cField.field = fDef;
                        customFieldDefs.put(fieldId, cField);
                    }
                } else if (cField.reported == false) {
                    String fullId = "ExtendedAttribute." + prefix;
                    if (prefixed) {
                        fullId = prefix + "." + "ExtendedAttribute";
                    }
                    Object[] args = { fullId, fname, fDef.getDataPrototype().getTypeName(), fd.getTypeName(), XML.getKindLabel(fDef.getKind()), XML.getKindLabel(cField.dataType) };
                    String emsg = MessageFormat.format(messages.getString("Invalid_User_Field"), args);
                    reportError(emsg);
                    cField.reported = true;
                    if (log.isDebugEnabled()) {
                        log.debug("Import XML <ExtendedAttributes> : Bypass mismatched type/kind.  XML Field Id= " + cField.objectType + ",alias= " + cField.description + ",type= " + fd.getTypeName() + ", Kind= " + XML.getKindLabel(cField.dataType));
                    }
                }
            }
        } else if (cField.enabled == false) {
            Object[] args = { "ExtendedAttribute", cField.objectType, cField.description, XML.getKindLabel(cField.dataType) };
            String emsg = MessageFormat.format(messages.getString("Unsupported_Field"), args);
            reportError(emsg);
            if (log.isDebugEnabled()) {
                log.debug("Import XML <ExtendedAttributes> : Bypass unsupported type/kind.  XML Field Id= " + cField.objectType + ",alias= " + cField.description + ", Kind= " + XML.getKindLabel(cField.dataType));
            }
        }
        // Values are written only when the owner is given, the field is bound and supported, the
        // definition is neither formula nor filter, and the field has option eight. The cast
        // relies on those conditions selecting only UserFields.
        if (!(owner == null || cField.field == null || cField.enabled == false || cField.isPlainKind() || cField.isListKind() || cField.field.isOptionEight() == false)) {
            UserField uf = (UserField) cField.field;
            cField.hasValues = true;
            // values of new items for fields with these flags are applied later
            if ((uf.hasFlags(512)
                    || uf.hasFlags(2048)
                    || uf.hasFlags(16384))
                    && isNew) {
                XML.CustomFieldItem cItem = new XML.CustomFieldItem("", fieldId, value, uDur, uMoney, pick, graphDesc, clearExisting);
                cItem.isNew = false;
                cItem.setDescription(prefix);
                cItem.setDataProvider(owner);
                deferredCustomFields.add(cItem);
            } else {
                importCustomField(prefix, owner, cField, pick, uDur, uMoney, value);
            }

        }
    }



  private void importCustomField(String entityType, FieldDataProvider mo, XML.CustomFieldDefItem itemRef, LinkedNodeList list, int format, int durationFormat, String fieldValue)
  {
    UserField field = (UserField)itemRef.field;
    // The definition is marked as used even when no value ends up stored.
    itemRef.used = true;

    // The description is used as the display name in messages when it is not empty; otherwise the
    // field name is used.
    String name = "";
    if (itemRef.description.length() > 0)
      name = itemRef.description;
    else {
      name = itemRef.name;
    }
    // Data type 2 is a dated field and 1 is a distributed field; any other type takes the single
    // value in fieldValue.
    if (itemRef.dataType == 2) {
      boolean isFirstValue = true;
      // A dated field with a null or empty list is left as it is.
      if ((list != null) && (list.size() > 0)) {
        DatedFieldDataSlotList fdslist = (DatedFieldDataSlotList)field.getSlotList(mo);
        if (fdslist == null) {
          fdslist = (DatedFieldDataSlotList)field.createSlotList(sandbox, mo);
        }
        // The slot list is cleared before refilling, so a dated field holds only the imported
        // values and nothing already stored on the object.
        fdslist.clear();
        ExtIterator iter = list.extIterator();
        iter.toFirst();
        while (iter.hasNext()) {
          XML.UserFieldDataItem item = (XML.UserFieldDataItem)iter.next();
          // The last value is stretched to Long.MAX_VALUE, so the final dated value stays in force
          // with no end date.
          boolean isLastValue = iter.hasNext() ? false : true;
          // isFirstValue turns false after the first item, so the leading null slot is added at
          // most once.
          if (isFirstValue)
          {
            // If the first value starts after 0, a null slot from 0 to its start is added first,
            // so the list covers time from 0 without a gap.
            if (item.dateFrom > 0L) {
              FieldData nullValue = field.createData();
              nullValue.setNull();
              fdslist.addSlot(new DatedFieldDataSlot(0L, item.dateFrom, nullValue));
            }
          }
          if (isLastValue)
          {
            if (item.dateTo < 9223372036854775807L) {
              item.dateTo = 9223372036854775807L;
            }
          }
          FieldData value = field.createData();
          value.setFromString(item.value, getFieldFormat(field, true));
          if (item.format > -1) {
            value.scaleFrom(XML.fromXmlScaleCode(item.format));
          }
          if (item.durationFormat > -1) {
            value.scaleTo(XML.fromXmlTimephasedCode(item.durationFormat));
          }
          fdslist.addSlot(new DatedFieldDataSlot(item.dateFrom, item.dateTo, value));
          isFirstValue = false;
        }
        // The whole rebuilt list is put back in one call, after every slot has been added.
        field.setUserData(mo, fdslist);

        if (log.isDebugEnabled()) {
          log.debug("Import XML <" + entityType + "." + "ExtendedAttribute" + "> Put " + entityType + " Dated Field, Name= " + name);
        }
      }
    }
    else if (itemRef.dataType == 1) {
      // Distributed values are not cleared first; each item is put into its own date slot with
      // putData.
      if ((list != null) && (list.size() > 0)) {
        DistrDoubleSlotList dslist = (DistrDoubleSlotList)field.getSlotList(mo);
        if (dslist == null) {
          dslist = (DistrDoubleSlotList)field.createSlotList(sandbox, mo);
        }

        ExtIterator iter = list.extIterator();
        iter.toFirst();
        while (iter.hasNext()) {
          XML.UserFieldDataItem item = (XML.UserFieldDataItem)iter.next();

          // These instanceof checks are separate ifs rather than else-ifs, so a field matching
          // more than one type is written once for each.
          if ((field instanceof UserField.UserDistrDoubleField)) {
            FieldDoubleData nullValue = new FieldDoubleData(sandbox);
            nullValue.setFromString(item.value, StaticContainer.getInstance().doubleFormat);
            Slot dslot = new Slot(item.dateFrom, item.dateTo);
            try {
              field.putData(sandbox, mo, nullValue, dslot, null);

              if (log.isDebugEnabled())
                log.debug("Import XML <" + entityType + "." + "ExtendedAttribute" + "> Put " + entityType + " Distr Double Field, Name= " + name);
            }
            catch (FieldPutDataException fpde) {
              String msg = "";
              msg = fpde.getMessage();
              // A non-empty exception message goes into the Field_Put_Exception text; without one,
              // the Invalid_Field_Value text is used.
              if ((msg != null) && (msg.length() > 0)) {
                String[] args = { msg, entityType + "." + "ExtendedAttribute", mo.toString(), name, item.value };
                msg = MessageFormat.format(messages.getString("Field_Put_Exception"), args);
              } else {
                String[] args = { entityType + "." + "ExtendedAttribute", name, item.value, mo.toString() };
                msg = MessageFormat.format(messages.getString("Invalid_Field_Value"), args);
              }
              // A failed slot is reported, and the loop goes on to the next item.
              reportError(msg);
            }
          }
          if ((field instanceof UserField.UserDistrEffortField)) {
            FieldEffortData nullValue = new FieldEffortData(sandbox);
            nullValue.setFromString(item.value, StaticContainer.getInstance().effortFormat);
            if (item.format > -1) {
              nullValue.scaleFrom(XML.fromXmlScaleCode(item.format));
            }
            Slot dslot = new Slot(item.dateFrom, item.dateTo);
            try {
              field.putData(sandbox, mo, nullValue, dslot, null);

              if (log.isDebugEnabled())
                log.debug("Import XML <" + entityType + "." + "ExtendedAttribute" + "> Put " + entityType + " Distr Effort Field, Name= " + name);
            }
            catch (FieldPutDataException fpde) {
              String msg = "";
              msg = fpde.getMessage();
              if ((msg != null) && (msg.length() > 0)) {
                String[] args = { msg, entityType + "." + "ExtendedAttribute", mo.toString(), name, item.value };
                msg = MessageFormat.format(messages.getString("Field_Put_Exception"), args);
              } else {
                String[] args = { entityType + "." + "ExtendedAttribute", name, item.value, mo.toString() };
                msg = MessageFormat.format(messages.getString("Invalid_Field_Value"), args);
              }
              reportError(msg);
            }
          }
          if ((field instanceof UserField.UserDistrUnitField)) {
            FieldUnitData nullValue = new FieldUnitData(sandbox);

            nullValue.setFromString(item.value, StaticContainer.getInstance().unitFormat);
            Slot dslot = new Slot(item.dateFrom, item.dateTo);
            Slot islot = new Slot(item.dateFrom, item.dateTo);
            try {
              field.putData(sandbox, mo, nullValue, dslot, null);

              if (log.isDebugEnabled())
                log.debug("Import XML <" + entityType + "." + "ExtendedAttribute" + "> Put " + entityType + " Distr Effort Field, Name= " + name);
            }
            catch (FieldPutDataException fpde) {
              String msg = "";
              msg = fpde.getMessage();
              if ((msg != null) && (msg.length() > 0)) {
                String[] args = { msg, entityType + "." + "ExtendedAttribute", mo.toString(), name, item.value };
                msg = MessageFormat.format(messages.getString("Field_Put_Exception"), args);
              } else {
                String[] args = { entityType + "." + "ExtendedAttribute", name, item.value, mo.toString() };
                msg = MessageFormat.format(messages.getString("Invalid_Field_Value"), args);
              }
              reportError(msg);
            }
          }
          if ((field instanceof UserField.UserDistrCostField)) {
            FieldCostData nullValue = new FieldCostData(sandbox);
            nullValue.setFromString(item.value, StaticContainer.getInstance().costFormat);
            Slot dslot = new Slot(item.dateFrom, item.dateTo);
            try {
              field.putData(sandbox, mo, nullValue, dslot, null);

              if (log.isDebugEnabled())
                log.debug("Import XML <" + entityType + "." + "ExtendedAttribute" + "> Put " + entityType + " Distr Cost Field, Name= " + name);
            }
            catch (FieldPutDataException fpde) {
              String msg = "";
              msg = fpde.getMessage();
              if ((msg != null) && (msg.length() > 0)) {
                String[] args = { msg, entityType + "." + "ExtendedAttribute", mo.toString(), name, item.value };
                msg = MessageFormat.format(messages.getString("Field_Put_Exception"), args);
              } else {
                String[] args = { entityType + "." + "ExtendedAttribute", name, item.value, mo.toString() };
                msg = MessageFormat.format(messages.getString("Invalid_Field_Value"), args);
              }
              reportError(msg);
            }
          }
        }
      }
    } else if (fieldValue.length() > 0) {
      FieldData nullValue = field.createData();
      // The value is parsed first; an explicit Format or DurationFormat of 0 or more then replaces
      // the format it got from parsing.
      nullValue.setFromString(fieldValue, getFieldFormat(field, true));

      if (format > -1) {
        nullValue.scaleFrom(XML.fromXmlScaleCode(format));
      }

      if (durationFormat > -1) {
        nullValue.scaleTo(XML.fromXmlTimephasedCode(durationFormat));
      }
      try
      {
        // user, resource and organization references are resolved before the value is stored
        if ((field.hasFlag(512)) || (field.hasFlag(2048)) || (field.hasFlag(16384)))
        {
          // In a list value, each entry with an ID is resolved on its own. An entry that fails is
          // removed from the list, and the rest are stored.
          if ((nullValue instanceof FieldListData)) {
            FieldListData flist = (FieldListData)nullValue;
            ExtIterator iter = ((FieldListData)nullValue).extIterator();
            while (iter.hasNext()) {
              FieldData entry = (FieldData)iter.next();
              if ((entry instanceof FieldStringData.WithID)) {
                validateUserFieldReference(entityType, mo, name, field, (FieldStringData.WithID)entry, flist);
              }

            }

          }
          else if ((nullValue instanceof FieldStringData.WithID)) {
            validateUserFieldReference(entityType, mo, name, field, (FieldStringData.WithID)nullValue, null);
          }

        }

        field.putData(sandbox, mo, nullValue, null, null);
      } catch (FieldPutDataException e) {
      }
      if (log.isDebugEnabled())
        log.debug("Import XML <" + entityType + "." + "ExtendedAttribute" + "> Put " + entityType + " Normal Field, Name= " + name + " : Value= " + fieldValue);
    }
  }

  /**
   * Sets the internal ID, or the organization, on entry from its text. A name that cannot be found
   * is reported. It returns false only when the entry was removed from flist, and that can happen
   * only when flist is not null. For a single value, an unknown name is reported but the value is
   * still stored.
   */
  private boolean validateUserFieldReference(String entityType, FieldDataProvider mo, String name, UserField field, FieldStringData.WithID entry, FieldListData flist)
  {
    boolean result = true;
    if (field.hasFlag(512)) {
      // When calendarUidMap has entries, users are matched by name against its values only, and
      // the user manager is not consulted. Otherwise the sandbox user manager is searched.
      if (calendarUidMap.size() > 0) {
        boolean foundUser = false;
        Iterator iterator = calendarUidMap.values().iterator();
        // The first user whose name matches is taken.
        while ((!foundUser) && (iterator.hasNext())) {
          User user = (User)iterator.next();
          if (user.getName().equals(entry.getText())) {
            entry.setId(user.getInternalId());
            foundUser = true;
          }
        }
        if (!foundUser) {
          String[] args = { entityType + "." + "ExtendedAttribute", name, entry.getText(), mo.toString() };
          reportError(MessageFormat.format(messages.getString("Invalid_UDF_User"), args));
          if (flist != null) {
            flist.remove(entry);
            result = false;
          }

        }

      }
      else
      {
        BasicUser user = sandbox.getUserManager().findUserByName(entry.getText());

        if (user != null)
          entry.setId(user.getInternalId());
        else {
          String[] args = { entityType + "." + "ExtendedAttribute", name, entry.getText(), mo.toString() };
          reportError(MessageFormat.format(messages.getString("Invalid_UDF_User"), args));
          if (flist != null) {
            flist.remove(entry);
            result = false;
          }
        }
      }
    }
    else if (field.hasFlag(2048)) {
      LaborResource res = null;
      // When resourcesByName has entries, it is the only source for resources. When it is empty,
      // the resource manager is searched.
      if (resourcesByName.size() > 0)
        res = (LaborResource)resourcesByName.get(entry.getText());
      else {
        res = sandbox.getResourceManager().findResource(entry.getText());
      }
      if (res != null)
        entry.setId(res.getInternalId());
      else {
        String[] args = { entityType + "." + "ExtendedAttribute", name, entry.getText(), mo.toString() };
        reportError(MessageFormat.format(messages.getString("Invalid_UDF_Res"), args));
        if (flist != null) {
          flist.remove(entry);
          result = false;
        }

      }

    }
    else if ((field.hasFlag(16384)) && ((entry instanceof FieldHierarchyStringData))) {
      Organization org = (Organization)organizationsByName.get(entry.getText());
      if (org != null) {
        ((FieldHierarchyStringData)entry).setOrganization(org);
      }
      else {
        String[] args = { entityType + "." + "ExtendedAttribute", name, entry.getText(), mo.toString() };
        reportError(MessageFormat.format(messages.getString("Invalid_UDF_Org"), args));
        if (flist != null) {
          flist.remove(entry);
          result = false;
        }

      }

    }

    return result;
  }

  /**
   * Data types 0, 2 and 3 to 7 always qualify. Type 1 qualifies only when its name contains
   * Double, Effort, Cost or Unit, which are the distributed kinds the import can write.
   */
  private boolean isImportableField(XML.CustomFieldDefItem itemRef)
  {
    if (itemRef.dataType == 0)
    {
      return true;
    }if (itemRef.dataType == 2)
    {
      return true;
    }if (itemRef.dataType == 1)
    {
      if ((itemRef.name.indexOf("Double") > -1) || (itemRef.name.indexOf("Effort") > -1) || (itemRef.name.indexOf("Cost") > -1) || (itemRef.name.indexOf("Unit") > -1))
      {
        return true;
      }
    }
    else if ((itemRef.dataType >= 3) && (itemRef.dataType <= 7))
    {
      return true;
    }
    return false;
  }

  /**
   * Reads one ExtendedAttribute element and applies it to mo. Nodes of any other type or name are
   * ignored. The UID is read but not used.
   */
  private void importExtendedAttribute(Node aTaskRef, FieldDataProvider mo, String entityType)
  {
    if ((aTaskRef.getNodeType() != 1) || (!aTaskRef.getNodeName().equalsIgnoreCase("ExtendedAttribute")))
    {
      return;
    }

    LinkedNodeList list = null;
    String fieldValue = "";
    int format = -1;
    int durationFormat = -1;
    String fieldId = "";

    Node taskRef = aTaskRef.getFirstChild();
    while (taskRef != null)
    {
      if ((taskRef.getNodeType() == 1) && (taskRef.getNodeName().equals("UID")))
      {
        // the UID is not needed here
      }
      else if ((taskRef.getNodeType() == 1) && (taskRef.getNodeName().equals("FieldID")))
      {
        // FieldID, DurationFormat and Format are assumed to have a text child. Without one,
        // getFirstChild() gives null and the read throws, and a text that is not a number makes
        // parseInt throw NumberFormatException.
        fieldId = taskRef.getFirstChild().getNodeValue();
      }
      else if ((taskRef.getNodeType() == 1) && (taskRef.getNodeName().equals("Value")))
      {
        // An empty Value element keeps fieldValue as "", and applying the field later skips empty
        // values.
        if (taskRef.getFirstChild() != null) {
          fieldValue = taskRef.getFirstChild().getNodeValue();
        }
      }
      else if ((taskRef.getNodeType() == 1) && (taskRef.getNodeName().equals("DurationFormat")))
      {
        durationFormat = Integer.parseInt(taskRef.getFirstChild().getNodeValue());
      }
      else if ((taskRef.getNodeType() == 1) && (taskRef.getNodeName().equals("Format")))
      {
        format = Integer.parseInt(taskRef.getFirstChild().getNodeValue());
      }
      else if ((taskRef.getNodeType() == 1) && (taskRef.getNodeName().equals("DatedDataValues")))
      {
        // If both DatedDataValues and DistributedDataValues are present, the one that comes last
        // wins.
        list = readDataValues(taskRef);
      }
      else if ((taskRef.getNodeType() == 1) && (taskRef.getNodeName().equals("DistributedDataValues")))
      {
        list = readDataValues(taskRef);
      }
      taskRef = taskRef.getNextSibling();
    }

    applyCustomField(entityType, mo, fieldId, fieldValue, format, durationFormat, list, "", false, true);
  }

  /**
   * Turns each child values element into a UserFieldDataItem. The item type comes from the parent
   * name: -1 for DataValues, 1 for Distributed, and 2 otherwise.
   */
  private LinkedNodeList readDataValues(Node aTaskRef)
  {
    LinkedNodeList list = new LinkedNodeList();

    // The defaults below apply to any entry that leaves out a DateFrom or DateTo.
    int type = 2;
    long dateFrom = 28800000L;
    long dateTo = 4102387200000L;
    int format = -1;
    int durationFormat = -1;
    // These variables are declared outside the loop, so an entry that leaves out an element takes
    // the value from the entry before it, not the default.
    String value = "";

    int count = 0;

    // A node with some other name gives an empty list, not null.
    if ((aTaskRef.getNodeType() != 1) || ((!aTaskRef.getNodeName().equalsIgnoreCase("DataValues")) && (!aTaskRef.getNodeName().equalsIgnoreCase("DatedDataValues")) && (!aTaskRef.getNodeName().equalsIgnoreCase("DistributedDataValues"))))
    {
      return list;
    }

    if (aTaskRef.getNodeName().equalsIgnoreCase("DataValues"))
      type = -1;
    else if (aTaskRef.getNodeName().equalsIgnoreCase("DistributedDataValues")) {
      type = 1;
    }

    Node taskRef = aTaskRef.getFirstChild();
    while (taskRef != null) {
      if ((taskRef.getNodeType() == 1) && ((taskRef.getNodeName().equals("DataValues")) || (taskRef.getNodeName().equals("DatedDataValues")) || (taskRef.getNodeName().equals("DistributedDataValues"))))
      {
        Node taskRef2 = taskRef.getFirstChild();
        while (taskRef2 != null)
        {
          if ((taskRef2.getNodeType() == 1) && (taskRef2.getNodeName().equals("DateFrom"))) {
            dateFrom = parseDateMillis(taskRef2.getFirstChild().getNodeValue());
          } else if ((taskRef2.getNodeType() == 1) && (taskRef2.getNodeName().equals("DateTo"))) {
            dateTo = parseDateMillis(taskRef2.getFirstChild().getNodeValue());
          } else if ((taskRef2.getNodeType() == 1) && (taskRef2.getNodeName().equals("Value"))) {
            if (taskRef2.getFirstChild() != null) {
              value = taskRef2.getFirstChild().getNodeValue();
            }
          } else if ((taskRef2.getNodeType() == 1) && (taskRef2.getNodeName().equals("DurationFormat"))) {
            durationFormat = Integer.parseInt(taskRef2.getFirstChild().getNodeValue());
          } else if ((taskRef2.getNodeType() == 1) && (taskRef2.getNodeName().equals("Format"))) {
            format = Integer.parseInt(taskRef2.getFirstChild().getNodeValue());
          }

          taskRef2 = taskRef2.getNextSibling();
        }

        // An entry whose end is not after its start is dropped. For example, a DateFrom equal to
        // its DateTo adds nothing.
        if (dateTo > dateFrom) {
          list.add(new XML.UserFieldDataItem(type, dateFrom, dateTo, value, format, durationFormat));

          count++;
        }
      }
      taskRef = taskRef.getNextSibling();
    }

    return list;
  }

  /**
   * Like importExtendedAttribute, but it keeps the UID and returns the parsed values as a
   * CustomFieldItem instead of applying them. It returns null for any node that is not an
   * ExtendedAttribute element.
   */
  private XML.CustomFieldItem readExtendedAttribute(Node aTaskRef) {
    XML.CustomFieldItem item = null;
    if ((aTaskRef.getNodeType() != 1) || (!aTaskRef.getNodeName().equalsIgnoreCase("ExtendedAttribute")))
    {
      return item;
    }

    String uid = "";
    String fieldValue = "";
    int format = -1;
    int durationFormat = -1;
    String fieldId = "";
    LinkedNodeList list = null;

    Node taskRef = aTaskRef.getFirstChild();
    while (taskRef != null) {
      if ((taskRef.getNodeType() == 1) && (taskRef.getNodeName().equals("UID")))
      {
        // The UID is assumed to have a text child; an empty UID element throws here.
        uid = taskRef.getFirstChild().getNodeValue();
      }
      else if ((taskRef.getNodeType() == 1) && (taskRef.getNodeName().equals("FieldID")))
      {
        fieldId = taskRef.getFirstChild().getNodeValue();
      }
      else if ((taskRef.getNodeType() == 1) && (taskRef.getNodeName().equals("Value")))
      {
        if (taskRef.getFirstChild() != null) {
          fieldValue = taskRef.getFirstChild().getNodeValue();
        }
      }
      else if ((taskRef.getNodeType() == 1) && (taskRef.getNodeName().equals("Format")))
      {
        format = Integer.parseInt(taskRef.getFirstChild().getNodeValue());
      }
      else if ((taskRef.getNodeType() == 1) && (taskRef.getNodeName().equals("DurationFormat")))
      {
        durationFormat = Integer.parseInt(taskRef.getFirstChild().getNodeValue());
      }
      else if ((taskRef.getNodeType() == 1) && (taskRef.getNodeName().equals("DatedDataValues")))
      {
        list = readDataValues(taskRef);
      }
      else if ((taskRef.getNodeType() == 1) && (taskRef.getNodeName().equals("DistributedDataValues")))
      {
        list = readDataValues(taskRef);
      }
      taskRef = taskRef.getNextSibling();
    }

    item = new XML.CustomFieldItem(uid, fieldId, fieldValue, format, durationFormat, list);

    return item;
  }



    private void readInterLink(Node node, Task task, String ownerType)
    {
        // <InterLink><IsWP>1</IsWP><Name>XRM</Name><ID>1234</ID><Version>1</Version>
        // <TaskName>aaa</TaskName></InterLink>
        if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equalsIgnoreCase("InterLink"))
        {
            InterLink link = new InterLink();

            for (Node node2 = node.getFirstChild(); node2 != null; node2 = node2.getNextSibling())
            {
                if (node2.getNodeType() != Node.ELEMENT_NODE)
                    continue;

                String nodeName = node2.getNodeName();
                // The first child of each element is read without a null check, so an empty
                // element such as <Name/> fails here.
                String nodeValue = node2.getFirstChild().getNodeValue();

                if (nodeName.equals("IsWP"))
                {
                    link.setTaskLink(nodeValue.equalsIgnoreCase("1"));
                }
                else if (nodeName.equals("Name"))
                {
                    link.setProjectName(nodeValue);
                }
                else if (nodeName.equals("ID"))
                {
                    link.setSourceId(nodeValue);
                }
                else if (nodeName.equals("Version"))
                {
                    // Version must be a plain integer. Any other text makes parseInt throw.
                    link.setVersion(Integer.parseInt(nodeValue));
                }
                else if (nodeName.equals("TaskName"))
                {
                    link.setTaskName(nodeValue);
                }
                else if (nodeName.equals("TaskID"))
                {
                    link.setSourceTaskId(nodeValue);
                }
                else if (nodeName.equals("SystemMap"))
                {
                    // set mapping
                    String mappingName = nodeValue.trim();
                    InterLink.Map interlinkMap = null;

                    // An empty or whitespace-only SystemMap clears the mapping by setting null.
                    if (mappingName.length() > 0)
                    {
                        interlinkMap = (InterLink.Map) sandbox.getInterLinkMaps().getByName(mappingName);
                    }

                    link.setMapping(interlinkMap);
                }
                else if (nodeName.equals("FieldMap"))
                {
                    readFieldMap(node2, link, "Task");
                }
            }

            // The link is attached after all children are read. A FieldMap element therefore sees
            // the task id fields only if they appear before it in the file.
            task.setInterLink(link);

        }
    }

    private void readFieldMap(Node node, InterLink link, String ownerType)
    {
        if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equalsIgnoreCase("FieldMap"))
        {
            SampleFieldListProvider shf = sandbox.getProjectFieldProvider();
            // A link that points at a task, by internal id, source task id or task flag, maps task
            // fields. Otherwise the source fields come from the project field provider. Target
            // fields always come from the task provider.
            if (link.getTaskInternalId() >= 0 || link.getSourceTaskId() != null || link.isTaskLink())
                shf = sandbox.getTaskFieldProvider();

            Field sourceField = null;
            Field targetField = null;
            for (Node field = node.getFirstChild(); field != null; field = field.getNextSibling())
            {
                if (field.getNodeType() == Node.ELEMENT_NODE)
                {
                    String nodeName = field.getNodeName();
                    String nodeValue = field.getFirstChild().getNodeValue();
                    if (nodeName.equals("SourceField"))
                    {
                        sourceField = FieldSandboxUtilities.findProviderFieldByName(shf, nodeValue);
                    }
                    else if (nodeName.equals("TargetField"))
                    {
                        targetField = FieldSandboxUtilities.findProviderFieldByName(sandbox.getTaskFieldProvider(), nodeValue);
                    }
                }
            }

            // The mapping is added only when both field names resolve. An unknown name on either
            // side drops the pair without a message.
            if (sourceField != null && targetField != null)
            {
                link.getFieldMappings().add(new InterLink.FieldMap(sourceField, targetField));
            }
        }
    }

    private void readTaskStep(Node node, Task parent, String ownerType)
    {
        /*
         * <TaskStep> <Name>flower</Name> <Started>1</Started> <Finished>0</Finished>
         * </TaskStep>
         */

        // read node properties
        if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equalsIgnoreCase("TaskStep"))
        {
            String taskName = "";
            String assignRes = "";
            String asignOrg = "";
            TaskStep taskSteps = new TaskStep(getSandbox(), parent);

            TaskStep taskStep = taskSteps;

            for (Node taskProps = node.getFirstChild(); taskProps != null; taskProps = taskProps
                    .getNextSibling())
            {
                if (taskProps.getNodeType() == Node.ELEMENT_NODE
                        && taskProps.getNodeName().equals("Name"))
                {
                    taskName = (taskProps.getFirstChild()).getNodeValue();
                    taskSteps.setName(taskName);
                }
                else if (taskProps.getNodeType() == Node.ELEMENT_NODE
                        && taskProps.getNodeName().equals("Started"))
                {
                    String started1 = (taskProps.getFirstChild()).getNodeValue();

                    // 0 is false; 1 is true
                    if (started1.equalsIgnoreCase("1"))
                    {
                        taskSteps.setStarted(true);
                    }
                    else
                    {
                        taskSteps.setStarted(false);
                    }
                }
                else if (taskProps.getNodeType() == Node.ELEMENT_NODE
                        && taskProps.getNodeName().equals("Finished"))
                {
                    String finished1 = (taskProps.getFirstChild()).getNodeValue();

                    if (finished1.equalsIgnoreCase("1"))
                    {
                        taskSteps.setFinished(true);
                    }
                    else
                    {
                        taskSteps.setFinished(false);
                    }
                }
                else if (taskProps.getNodeType() == Node.ELEMENT_NODE
                        && taskProps.getNodeName().equals("ExtendedAttribute"))
                {
                    importExtendedAttribute(taskProps, taskStep, "TaskStep");
                }
            }

            // A step with no Name, or an empty one, is built but never added to the parent.
            if (taskName.length() > 0)
            {
                parent.addTaskStep(taskSteps);
            }
        }
    }

    private void readUserRole(Node node)
    {

        if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equalsIgnoreCase("UserRole"))
        {
            String urName = "";
            String urRights = "";

            for (Node urNode = node.getFirstChild(); urNode != null; urNode = urNode.getNextSibling())
            {
                if (urNode.getNodeType() == Node.ELEMENT_NODE)
                {
                    String urTag = urNode.getNodeName();
                    String urData = "";
                    Node urContent = urNode.getFirstChild();
                    if (urContent != null && urContent.getNodeType() == Node.TEXT_NODE)
                    {
                        urData = urContent.getNodeValue();

                        if (urTag.equals("Label"))
                        {
                            urName = urData;
                        }
                        else if (urTag.equals("Rights"))
                        {
                            urRights = urData;
                        }
                    }
                }
            }

            // Files older than version 4 hold the rights in the old format; convert them.
            boolean newUserRole = false;
            // Rights strings from files older than major version 4 are passed through Rights and
            // rewritten in the current string form. newUserRole marks them as converted, so the
            // current-format path below is used for them.
            Version version = getVersion();
            if (version.getMajor() < 4)
            {
                Rights temp = new Rights();
                temp.parseRightsString(urRights);

                // Files older than 1.9 with bit 5 set get the current equivalent right.
                if (version.getMajor() == 1 && version.getMinor() < 9 && temp.hasRight(5))
                {
                    temp.grantRights(Rights.rightBit55Set);
                }

                urRights = temp.toEncodedString();
                newUserRole = true;
            }

            // find this user role
            UserRoleObject urObj = UserRoleObject.findByName(
                    StaticContainer.getCurrentContainer().userRoles, urName);

            if (urObj != null)
            {
                // update user role
                BitSet oldrights = (BitSet) urObj.getRights().getBits().clone();

                // A role that is found but not updatable is left unchanged. It still sets
                // hasChanges and advances skippedCount at the end.
                if (urObj.isUpdatable())
                {
                    int correction = 0;

                    // if old rights
                    if (newUserRole || version.getMajor() > 3
                            || (version.getMajor() == 3 && version.getMinor() >= 5))
                    {
                        correction = urObj.getRights().parseHexRights(urRights);
                    }
                    else
                    {
                        // apply bit correction
                        correction = urObj.getRights().parseRightsString(urRights);
                    }

                    organizationCount++;

                    // A positive correction means some bits could not be applied. It is reported
                    // as an invalid rights value, and rightsChanged is then not set.
                    if (correction > 0)
                    {
                        Object[] args =
                            { "UserRole", urName, "Rights", urRights };
                        reportError(MessageFormat.format(messages.getString("Invalid_Rights_Value"), args));
                    }
                    else if (!oldrights.equals(urObj.getRights().getBits()))
                    {
                        rightsChanged = true;
                    }

                    if (log.isDebugEnabled())
                    {
                        log.debug("Import XML <UserRole update> : " + urObj.getName());
                    }
                }
            }
            else
            {
                // can't find it, create
                urObj = new UserRoleObject(nextTempId(), urName);

                // set rights; high order bit correction
                int correction = 0;

                if (newUserRole || version.getMajor() > 3)
                {
                    correction = urObj.getRights().parseHexRights(urRights);
                }
                else
                {
                    correction = urObj.getRights().parseRightsString(urRights);
                }

                // for each workspace, assign this user role
                Iterator workspaceIt = sandbox.getWorkspaces().iterator();
                while (workspaceIt.hasNext())
                {
                    Workspace current = (Workspace) workspaceIt.next();

                    // A new role is attached to every workspace that has no owner and whose
                    // required right the role holds. The add calls pass -1 as the position.
                    if (current.getOwner() == null
                            && urObj.getRights().hasRight((int) current.getRequiredRight()) == true)
                    {
                        urObj.addWorkspace(current, -1);
                        urObj.insertToolbarWorkspace(current, -1);
                    }
                }

                if (correction > 0)
                {
                    Object[] args =
                        { "UserRole", urName, "Rights", urRights };
                    reportError(MessageFormat.format(messages.getString("Invalid_Rights_Value"), args));
                }

                // New roles are inserted at the running position skippedCount, not appended. The
                // counter goes up for every UserRole element, whether updated or created, so
                // imported roles keep their file order at the front of the list.
                StaticContainer.getCurrentContainer().userRoles.add(skippedCount, urObj);

                if (log.isDebugEnabled())
                {
                    log.debug("Import XML <UserRole> : " + urObj.getName());
                }
                organizationCount++;
            }
            hasChanges = true;
            skippedCount++;
        }
    }

    /**
     * We need to set the userRoles on the users to something valid.  Put them in a corporate workspace.
     *
     * @param userRoles
     *        Full list of user roles.
     */
    public void syncUserRoles(NamedItemList userRoles) throws Throwable
    {
        try
        {
            // all unique context prefs/user roles
            TreeMap userListMap = new TreeMap();

            // all unique rights
            HashMap rightsToUserRoleMap = new HashMap();

            // for each user
            Iterator userIt = this.sandbox.getUsers().userIterator();
            while (userIt.hasNext())
            {
                User user = (User) userIt.next();
                // Only users in DB state 2 are processed. The same code marks newly created
                // organizations with state 2.
                if (user.getDBstate() == 2)
                {
                    // get or create a user role
                    UserRoleObject userRole = null;
                    Person person = user.getPerson();

                    // A person with no user role is given one shared role for each distinct rights
                    // value. The role is created with an empty name and a new internal id.
                    if (person.getUserRoleId() == 0)
                    {
                        userRole = (UserRoleObject) rightsToUserRoleMap.get(person.getRights());

                        if (userRole == null)
                        {
                            userRole = new UserRoleObject();
                            userRole.setName("");
                            userRole.setRights(person.getRights());
                            userRole.setInternalId(Client.newInternalId());
                            userRoles.add(userRole);
                            this.organizationCount++;
                            this.hasChanges = true;
                            // key by a copy of the rights so the person's rights object
                            // is not used as the map key
                            rightsToUserRoleMap.put(new Rights(person.getRights()), userRole);
                        }

                        person.setUserRole(userRole);

                        // get or create a corp pref, we might clone/mutate the user role
                        // by adding corp prefs for this user to the user role

                        CorporatePreferenceSet cps = person.getCorporatePreferences(true);
                        long corpLockId = cps != null ? cps.getInternalId() : -1;

                        // A role's internal lock records which corporate preference set it
                        // carries, with -1 meaning none. If the role carries a different set, one
                        // role is kept per pair of role id and set. A role that already has a
                        // non-zero lock is cloned instead of being changed.
                        if (userRole.getInternalLock() != corpLockId)
                        {
                            // The pair is built from getUserRoleId() read after the setUserRole
                            // call above, so it identifies the role just assigned.
                            Workspace.LongPair pair = new  Workspace.LongPair(
                                person.getUserRoleId(), corpLockId);

                            UserRoleObject cached = (UserRoleObject) userListMap.get(pair);
                            if (cached != null)
                            {
                                // we cloned a user role (of specific rights and lock) to store the corp pref
                                userRole = cached;
                            }
                            else
                            {
                                // check if we need to clone the user role object
                                if (userRole.getInternalLock() != 0)
                                {
                                    // clone!
                                    userRole = new UserRoleObject(userRole);
                                    userRoles.add(userRole);
                                    this.organizationCount++;
                                    this.hasChanges = true;
                                }

                                userRole.setInternalLock(corpLockId);
                                userListMap.put(pair, userRole);
                            }
                        }

                        person.setUserRole(userRole);
                    }
                }
            }

            // Workspaces are built from the collected roles only when at least one role was tied
            // to a corporate preference set. In that case the corporate preferences are locked;
            // otherwise this user's lock on them is released.
            if (!userListMap.isEmpty())
            {
                ViewPreferences csi = ViewPreferences.loadCorporate();

                NamedItemList corpPrefs = this.sandbox.getWorkspaces().getItemList();

                Workspace.buildWorkspaces(getSandbox(), userListMap, csi, userRoles, corpPrefs);

                getSandbox().getWorkspaces().setLocked(true);
            }
            else
            {
                getSandbox().getWorkspaces().setMyLock(false);
            }
        }
        catch (Throwable e)
        {
            throw e;
        }
    }

    private void readOrganization(Node node)
    {
        if (node.getNodeType() == Node.ELEMENT_NODE
                && node.getNodeName().equalsIgnoreCase("Organization"))
        {
            LinkedNodeList nodeList = new LinkedNodeList();
            Organization result = null;
            Organization parentCat = null;
            // New organizations start with the root's access lists. This happens before the file
            // is read, so a root created later by this same import is not used as the source.
            Organization newOrg = new Organization(sandbox, 0);
            if (getSandbox().getRootOrganization() != null)
            {
                newOrg.copyAccessLists(getSandbox().getRootOrganization());
            }

            newOrg.getResourceAcl();

            Organization targetCat = newOrg;
            boolean isParent = false;
            boolean rootOrg = false;
            String errorMsg = "";
            String orgPath = "";
            String orgName = "";
            String pTag = "";
            Vector customFieldItems = new Vector();
            HashMap customFieldHashMap = null;
            AccessControlList permissionACL = null;
            AccessControlList resourceACL = null;
            AccessControlList costACL = null;
            AccessControlList documentACL = null;
            AccessControlList issueACL = null;
            DatedDoubleSlotList costs = new DatedDoubleSlotList();

            for (Node org = node.getFirstChild(); org != null; org = org.getNextSibling())
            {
                if (org.getNodeType() == Node.ELEMENT_NODE)
                {
                    String orgElement = org.getNodeName();
                    Node orgContent = org.getFirstChild();
                    String orgData = "";
                    if (orgContent != null)
                    {
                        if (orgContent.getNodeType() == Node.TEXT_NODE)
                        {
                            orgData = orgContent.getNodeValue();
                        }

                        // elements naming an organization field are kept and set after the loop
                        if (getSandbox().getOrganizationFields().getFieldByName(orgElement) != null)
                        {
                            XML.XMLDataItem item = new XML.XMLDataItem(orgElement, orgData);
                            nodeList.addLast2(item);

                            if (orgElement.equals("Name"))
                            {
                                orgName = orgData;
                            }
                            else if (orgElement.equals("ParentId"))
                            {
                                isParent = true;

                                // path of the parent organization
                                pTag = orgData;
                                parentCat = (Organization) organizationsByName.get(orgData);
                            }
                        }
                        else if (orgElement.equals("Costs"))
                        {
                            loadCosts(org, costs);
                        }
                        else if (orgElement.equals("ExtendedAttribute"))
                        {
                            XML.CustomFieldItem item = readExtendedAttribute(org);
                            if (item != null)
                                customFieldItems.add(item);
                        }
                        else if (orgElement.equals(("PermissionACL")))
                        {
                            permissionACL = readAccessControlList(org, "PermissionACL");
                        }
                        else if (orgElement.equals(("ResACL")))
                        {
                            resourceACL = readAccessControlList(org, "ResACL");
                        }
                        else if (orgElement.equals(("CostACL")))
                        {
                            costACL = readAccessControlList(org, "CostACL");
                        }
                        else if (orgElement.equals(("CollabACL")))
                        {
                            // CollabACL fills both the document ACL and the issue ACL with
                            // separate copies. A DocACL or IssueACL element that comes later in
                            // the file replaces its copy. One that comes earlier is overwritten by
                            // CollabACL.
                            AccessControlList collabACL = readAccessControlList(org, "CollabACL");
                            documentACL = new AccessControlList();
                            documentACL.copyFrom(collabACL);
                            issueACL = new AccessControlList();
                            issueACL.copyFrom(collabACL);
                        }
                        else if (orgElement.equals(("DocACL")))
                        {
                            documentACL = readAccessControlList(org, "DocACL");
                        }
                        else if (orgElement.equals(("IssueACL")))
                        {
                            issueACL = readAccessControlList(org, "IssueACL");
                        }
                    }
                }
            }

            // Builds the dotted path used as the key in organizationsByName. The parent path comes
            // first. With ParentId "Corp.Sales" and Name "East", the key is "Corp.Sales.East".
            // With no ParentId, the key is just the name.
            orgPath = (pTag.length() > 0) ? pTag + '.' + orgName : orgName;
            result = (Organization) organizationsByName.get(orgPath);

            // We can actually update the root organization if the name changes.
            if (isParent == false && result == null)
            {
                result = getSandbox().getRootOrganization();

                rootOrg = true;

                // Cannot have more than one root.
                if (organizationsByName.size() > 1)
                {
                    Object[] args =
                        { "Organization", result.getName(), orgName };
                    reportError(MessageFormat.format(messages.getString("Root_Org_Rename"), args));
                }
            }

            if (result != null)
            {
                targetCat = result;
            }

            // Field values are applied only after the whole element has been read. The target,
            // whether existing or new, is known only once both Name and ParentId are seen, and
            // those can come in any order.
            ExtIterator extd = nodeList.extIterator();
            extd.first();

            while (extd.hasNext())
            {
                // get data item
                XML.XMLDataItem dataItem =  (XML.XMLDataItem) extd.current();

                // given element name, find corresponding field
                Field taskField = getSandbox().getOrganizationFields().getFieldByName(dataItem.key);
                if (taskField != null)
                {
                    setFieldValue("Organization", taskField, targetCat, dataItem.key,
                                    dataItem.value);
                }

                extd.next();
            }

            if (costs.count() > 0)
            {
                ((Organization)targetCat).setCostSlots(costs);
            }

            // import all custom fields
            for (int k = 0; k < customFieldItems.size(); ++k)
            {
                XML.CustomFieldItem item1 = (XML.CustomFieldItem) customFieldItems.elementAt(k);
                importCustomField("Organization", targetCat, item1);
            }

            if (result == null)
            {
                newOrg.setTemporaryId(nextTempId());

                String catName = orgPath;
                int index = orgPath.lastIndexOf('.');

                if (index >= 0 && pTag.length() > 0)
                {
                    // Strips the parent path and its dot to leave the leaf name. With orgPath
                    // "Corp.Sales.East" and pTag "Corp.Sales", the slice starts at index 11 and
                    // gives "East".
                    catName = orgPath.substring(pTag.length() + 1, orgPath.length());
                }

                newOrg.setName(catName);

                if (parentCat != null)
                {
                    parentCat.adoptChild((BasicHierarchicalCategory) newOrg);
                }
                else if (getSandbox().getRootOrganization() != null)
                {
                    // adopt if valid parent otherwise create new parent
                    if (isParent == false)
                    {
                        // update existing
                        Organization current = getSandbox().getRootOrganization();
                        current.copyFieldsFrom(newOrg);
                        current.setName(orgPath);
                        current.setTemporaryId(newOrg.getTemporaryId());
                        getSandbox().setRootOrganization(current);

                        current.setDBstate(3);
                    }
                    else
                    {
                        getSandbox().getRootOrganization().adoptChild((BasicHierarchicalCategory) newOrg);
                        newOrg.setDBstate(2);
                    }
                }
                else
                {
                    getSandbox().setRootOrganization(newOrg);
                    newOrg.setDBstate(2);
                }

                // add to active categories
                activeOrgs.put(orgPath, newOrg);
                costOrgsByName.put(orgPath, newOrg);
                organizationsByName.put(orgPath, newOrg);

                // keep the ACLs of the new organization
                if (aclMode > 0)
                {
                    XML.OrgACLs acls = new XML.OrgACLs(
                        permissionACL, resourceACL, costACL, documentACL, issueACL);
                    customFieldMap.put(orgPath, acls);
                }

                if (log.isDebugEnabled())
                {
                    log.debug("Import XML <Organization> : " + newOrg.getName());
                }

                errorCount2++;
            }
            else
            {
                // keep the ACLs of the existing organization
                if (aclMode == 2)
                {
                    XML.OrgACLs acls = new XML.OrgACLs(
                        permissionACL, resourceACL, costACL, documentACL, issueACL);
                    customFieldMap.put(result.getPath(), acls);
                }

                // Mark as updated.
                result.setDBstate(3);

                // The root organization is a special case.
                if (rootOrg)
                {
                    // The root may have been renamed by the field values, so the maps keyed by
                    // path are rebuilt.
                    buildOrgMaps();
                }

                if (log.isDebugEnabled())
                {
                    log.debug("Import XML <Organization update> : " + result.getName());
                }

                errorCount2++;
            }
        }
    }


    private void readJobClass(Node node)
    {
        if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equalsIgnoreCase("JobClass"))
        {
            LinkedNodeList nodeList = new LinkedNodeList();
            JobClassification newJobClass = new JobClassification(sandbox, 0);
            JobClassification result = null;
            JobClassification parentCat = null;
            boolean isParent = false;
            String pTag = "";
            String orgName = "";
            String jcPath = "";
            JobClassification targetCat = newJobClass;

            // custom field items read from ExtendedAttribute elements
            Vector customFieldItems = new Vector();
            HashMap customFieldHashMap = null;
            DatedDoubleSlotList costs = new DatedDoubleSlotList();

            for (Node jobClass = node.getFirstChild(); jobClass != null; jobClass = jobClass.getNextSibling())
            {
                if (jobClass.getNodeType() == Node.ELEMENT_NODE)
                {
                    String jcElement = jobClass.getNodeName();
                    Node jcContent = jobClass.getFirstChild();
                    if (jcContent != null)
                    {
                        String jcData = "";
                        if (jcContent.getNodeType() == Node.TEXT_NODE)
                        {
                            jcData = jcContent.getNodeValue();
                        }

                        if (getSandbox().getJobClassFields().getFieldByName(jcElement) != null)
                        {
                            // save values
                            XML.XMLDataItem item = new XML.XMLDataItem(jcElement, jcData);
                            nodeList.addLast2(item);

                            if (jcElement.equals("Name"))
                            {
                                orgName = jcData;
                            }
                            else if (jcElement.equals("ParentId"))
                            {
                                isParent = true;

                                // path of the parent job classification
                                parentCat = getSandbox().findJobClassification(jcData);
                                pTag = jcData;
                            }
                        }
                        else if (jcElement.equals("Costs"))
                        {
                            loadCosts(jobClass, costs);
                        }

                        // read custom field item
                        else if (jcElement.equals("ExtendedAttribute"))
                        {
                            XML.CustomFieldItem item = readExtendedAttribute(jobClass);
                            if (item != null)
                            {
                                customFieldItems.add(item);
                            }
                        }
                    }
                }
            }

            jcPath = (pTag.length() > 0) ? pTag + '.' + orgName : orgName;
            result = getSandbox().findJobClassification(jcPath);
            // A job class with no ParentId that is not found by name writes its fields onto the
            // root job classification, and the root's DB state is set to 3.
            if (isParent == false && result == null)
            {
                result = getSandbox().getRootJobClassification();
            }

            if (result != null)
            {
                targetCat = result;
            }

            ExtIterator extd = nodeList.extIterator();
            extd.first();

            while (extd.hasNext())
            {
                XML.XMLDataItem dataItem =  (XML.XMLDataItem) extd.current();
                Field taskField = getSandbox().getJobClassFields().getFieldByName(dataItem.key);

                if (taskField != null)
                {
                    setFieldValue("JobClass", taskField, targetCat, dataItem.key,
                                    dataItem.value);
                }

                extd.next();
            }

            if (costs.count() > 0)
            {
                ((JobClassification)targetCat).setCostSlots(costs);
            }

            // import all custom fields
            for (int k = 0; k < customFieldItems.size(); ++k)
            {
                XML.CustomFieldItem item1 = (XML.CustomFieldItem) customFieldItems.elementAt(k);
                importCustomField("JobClass", targetCat, item1);
            }

            if (result == null)
            {
                newJobClass.setInternalId(nextTempId());

                // A ParentId that does not resolve falls through to the root, so the new class
                // becomes a child of the root instead of being dropped.
                if (parentCat != null)
                {
                    parentCat.adoptChild(newJobClass);
                }
                else if (getSandbox().getRootJobClassification() != null)
                {
                    // adopt if valid parent otherwise create new parent
                    if (isParent == false)
                    {
                        newJobClass = getSandbox().getRootJobClassification();
                        newJobClass.setName(orgName);
                        getSandbox().setRootJobClassification(newJobClass);
                        newJobClass.setDBstate(3);
                    }
                    else
                    {
                        getSandbox().getRootJobClassification().adoptChild(newJobClass);
                        newJobClass.setDBstate(2);
                    }
                }
                else
                {
                    getSandbox().setRootJobClassification(newJobClass);
                    newJobClass.setDBstate(2);
                }

                if (log.isDebugEnabled())
                {
                    log.debug("Import XML <JobClass> : " + newJobClass.getName());
                }
                costCategoryCount++;
            }
            else
            {
                result.setDBstate(3);

                if (log.isDebugEnabled())
                {
                    log.debug("Import XML <JobClass update> : " + result.getName());
                }
                costCategoryCount++;
            }
        }
    }





  private void importSkill(Node node) {
    if (node.getNodeType() != Node.ELEMENT_NODE)
      return;

    String nodeName = node.getNodeName();
    if (!nodeName.equalsIgnoreCase("Skill"))
      return;

    LinkedNodeList xmlDataItems = new LinkedNodeList();
    Skill skill = new Skill(sandbox, 0L);
    Object xmlItem = null;
    Skill targetSkill = null;
    Skill parentSkill = null;
    targetSkill = skill;
    boolean bParent = false;
    String parentId = "";
    String skillName = "";
    String fullSkillName = "";
    Vector customFields = new Vector();
    XML.CustomFieldItem customFieldItem = null;

    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      nodeName = child.getNodeName();
      Node textNode = child.getFirstChild();

      // some xml fields may be empty
      if (textNode == null)
        continue;

      String nodeValue = "";
      if (textNode.getNodeType() == Node.TEXT_NODE)
        nodeValue = textNode.getNodeValue();

      if (getSandbox().getSkillFields().getFieldByName(nodeName) != null) {
        xmlDataItems.addLast(new XML.XMLDataItem(nodeName, nodeValue));
        if (nodeName.equals("Name")) {
          skillName = nodeValue;
        } else if (nodeName.equals("ParentId")) {
          bParent = true;
          parentId = nodeValue;
          // The parent is looked up by the raw ParentId value alone, not by a dotted full name.
          parentSkill = getSandbox().findSkill(nodeValue);
        }
      } else if (nodeName.equals("ExtendedAttribute")) {
        customFieldItem = readExtendedAttribute(child);
        if (customFieldItem != null)
          customFields.add(customFieldItem);
      }
    }

    // Existing skills are looked up by "ParentId.Name". For example, ParentId "Dev" and Name
    // "Java" give "Dev.Java", and with no ParentId the lookup uses the plain name.
    if (parentId.length() > 0)
      fullSkillName = parentId + "." + skillName;
    else
      fullSkillName = skillName;

    Skill foundSkill = getSandbox().findSkill(fullSkillName);
    // A skill with no ParentId that is not found by name is mapped onto the root skill, so its
    // fields update the root instead of creating a new skill.
    if (!bParent && foundSkill == null)
      foundSkill = getSandbox().getRootSkill();

    if (foundSkill != null) {
      targetSkill = foundSkill;
    }
    Object targetObject = null;

    // Field values go to the found skill if there is one, otherwise to the new skill object. They
    // are applied before that new skill is attached to the tree.
    ExtIterator xmlDataItemsIter = xmlDataItems.getIterator();
    xmlDataItemsIter.reset();
    while (xmlDataItemsIter.hasNext()) {
      XML.XMLDataItem item = (XML.XMLDataItem)xmlDataItemsIter.current();
      Field item_field = getSandbox().getSkillFields().getFieldByName(item.key);
      if (item_field != null)
        setFieldValue("Skill", item_field, targetSkill, item.key, item.value);
      xmlDataItemsIter.next();
    }
    for(int f=0; f<customFields.size(); f++)
      importCustomField("Skill", targetSkill, (XML.CustomFieldItem)customFields.elementAt(f));

    long skillId = -1L;

    // New skills get a temporary id and state 2. They hang under the parent found by ParentId, or
    // under the root when ParentId names no known skill, or are added directly when the sandbox
    // has no root.
    if (foundSkill == null) {
      skill.setInternalId(nextTempId());
      skill.setDBstate(2);
      if (parentSkill != null) {     // if parent exists
        parentSkill.addChild(skill);
      } else if (getSandbox().getRootSkill() != null) {
        // This branch needs no ParentId and no root found by name, and foundSkill was already set
        // to the root in that case. So it runs only when getRootSkill returned null earlier but
        // not now.
        if (!bParent) {
          skill.setInternalId(1L);
          getSandbox().addSkill(skill);
          skill.setDBstate(1);
          skill.setDBstate(3);
        } else {
          getSandbox().getRootSkill().addChild(skill);
          skill.setDBstate(2);
        }
      } else {
        getSandbox().addSkill(skill);
        skill.setDBstate(2);
      }
      if (log.isDebugEnabled()) {
        log.debug("Import XML <Skill> : " + skill.getName());
      }
      skillCount += 1;

    } else {
      foundSkill.setDBstate(3);
      if (log.isDebugEnabled()) {
        log.debug("Import XML <Skill update> : " + foundSkill.getName());
      }
      skillCount += 1;
    }
  }

  private void importPortfolioFolder(Node node) {
    if (node.getNodeType() != Node.ELEMENT_NODE)
      return;

    String nodeName = node.getNodeName();
    if (!nodeName.equalsIgnoreCase("PortfolioFolder"))
      return;

    LinkedNodeList xmlDataItems = new LinkedNodeList();
    PortfolioFolder pFolder = new PortfolioFolder(0L);
    Object xmlItem = null;
    PortfolioFolder targetFolder = null;
    PortfolioFolder parentFolder = null;
    targetFolder = pFolder;
    boolean bParent = false;
    String parentId = "";
    String folderName = "";
    String fullFolderName = "";
    Vector customFields = new Vector();
    XML.CustomFieldItem customFieldItem = null;

    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() != Node.ELEMENT_NODE)
        continue;

      nodeName = child.getNodeName();
      Node textNode = child.getFirstChild();
      // some xml fields may be empty
      if (textNode == null)
        continue;

      String nodeValue = "";
      if (textNode.getNodeType() == Node.TEXT_NODE)
        nodeValue = textNode.getNodeValue();

      if (getSandbox().getPortfolioFolderFields().getFieldByName(nodeName) != null) {
        xmlDataItems.addLast(new XML.XMLDataItem(nodeName, nodeValue));
        if (nodeName.equals("Name")) {
          folderName = nodeValue;
        } else if (nodeName.equals("ParentId")) {
          bParent = true;
          parentId = nodeValue;
          parentFolder = getSandbox().findPortfolioFolder(nodeValue);
        }
      } else if (nodeName.equals("ExtendedAttribute")) {
        customFieldItem = readExtendedAttribute(child);
        if (customFieldItem != null)
          customFields.add(customFieldItem);
      }
    }

    // The same "ParentId.Name" lookup rule applies as for skills. A folder with no parent that is
    // not found falls back to the root folder.
    if (parentId.length() > 0)
      fullFolderName = parentId + "." + folderName;
    else
      fullFolderName = folderName;

    PortfolioFolder foundFolder = getSandbox().findPortfolioFolder(fullFolderName);
    if (!bParent && foundFolder == null)
      foundFolder = getSandbox().getRootPortfolioFolder();

    if (foundFolder != null) {
      targetFolder = foundFolder;
    }

    Object targetObject = null;

    ExtIterator xmlDataItemsIter = xmlDataItems.getIterator();
    xmlDataItemsIter.reset();
    while (xmlDataItemsIter.hasNext()) {
      XML.XMLDataItem item = (XML.XMLDataItem)xmlDataItemsIter.current();
      Field item_field = getSandbox().getPortfolioFolderFields().getFieldByName(item.key);
      if (item_field != null)
        setFieldValue("PortfolioFolder", item_field, targetFolder, item.key, item.value);
      xmlDataItemsIter.next();
    }
    for(int f=0; f<customFields.size(); f++)
      importCustomField("PortfolioFolder", targetFolder, (XML.CustomFieldItem)customFields.elementAt(f));

    long folderId = -1L;

    // The placement rules match importSkill. A folder with no ParentId is added at the sandbox
    // level with id 1 and ends in state 3.
    if (foundFolder == null) {
      pFolder.setInternalId(nextTempId());
      pFolder.setDBstate(2);
      if (parentFolder != null) {     // if parent exists
        parentFolder.addChild(pFolder);
      } else if (getSandbox().getRootPortfolioFolder() != null) {
        if (!bParent) {
          pFolder.setInternalId(1L);
          getSandbox().addPortfolioFolder(pFolder);
          pFolder.setDBstate(1);
          pFolder.setDBstate(3);
        } else {
          getSandbox().getRootPortfolioFolder().addChild(pFolder);
          pFolder.setDBstate(2);
        }
      } else {
        getSandbox().addPortfolioFolder(pFolder);
        pFolder.setDBstate(2);
      }
      if (log.isDebugEnabled()) {
        log.debug("Import XML <PortfolioFolder> : " + pFolder.getName());
      }
      // Portfolio folders are counted in pendingCount.
      pendingCount += 1;

    } else {
      foundFolder.setDBstate(3);
      if (log.isDebugEnabled()) {
        log.debug("Import XML <PortfolioFolder update> : " + foundFolder.getName());
      }
      pendingCount += 1;
    }
  }

  private void importCostCategory(Node node) {
    String nodeName = node.getNodeName();
    // this check does not stop the import of other elements
    if (node.getNodeType() == Node.ELEMENT_NODE && nodeName.equalsIgnoreCase("CostCategory")) {
    }

    CostCategory costCategory = new CostCategory();
    CostCategory targetObject = null;
    targetObject = costCategory;
    String CategoryName = "";

    Object value = null;

    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() != Node.ELEMENT_NODE)
        continue;

      nodeName = child.getNodeName();
      Node textNode = child.getFirstChild();
      // some xml fields may be empty
      if (textNode == null)
        continue;

      String nodeValue = "";
      if (textNode.getNodeType() == Node.TEXT_NODE)
        nodeValue = textNode.getNodeValue();

      Field item_field = getSandbox().getCostCategoryFields().getFieldByName(nodeName);
      if (item_field != null) {
        // Field values are written straight onto the new CostCategory object as they are read, not
        // onto the category already held by the sandbox.
        setFieldValue("CostCategory", item_field, targetObject, nodeName, nodeValue);
      } else if (nodeName.equals("Organization")) {
        // The organization is looked up by name in organizationsByName. This throws if that map
        // was never filled, and an unknown name sets a null organization.
        Organization organization = (Organization) organizationsByName.get(nodeValue);
        costCategory.setOrganization(organization);
      } else if (nodeName.equals("ExtendedAttribute")) {
        importExtendedAttribute(child, targetObject, "CostCategory");
      }
    }

    CategoryName = costCategory.getName();
    // Matching uses the name collected from the Name field. A category with an empty or missing
    // name is looked up by whatever getName returns.
    CostCategory foundCategory = getSandbox().getCostCategoryByName(CategoryName);

    if (log.isDebugEnabled()) {
      log.debug("Import XML <CostCategory> : " + costCategory.getName());
    }
    // Cost categories are counted in calendarCount, not in costCategoryCount.
    calendarCount += 1;

    // A name that is not found is added as a new category with a temporary id. A name that is
    // found is passed to updateCostCategory together with the newly parsed object.
    if (foundCategory == null) { // new cost category
      costCategory.setInternalId(nextTempId());
      getSandbox().addCategory(costCategory, true);
      costCategory.setDBstate(2);
    } else {
      getSandbox().updateCostCategory(costCategory);
      costCategory.setDBstate(3);
    }
  }

  private void importCostUnitGroup(Node node) {
    DefaultUnitGroup group = null;
    UnitGroup foundUnitGroup = null;
    String unitName = "";
    String unitDescription = "";
    String baseUnitName = "";
    DefaultUnit unitItem = null;

    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() != Node.ELEMENT_NODE)
        continue;

      String nodeName = child.getNodeName();
      Node textNode = child.getFirstChild();

      // some xml fields may be empty
      if (textNode == null)
        continue;

      String nodeValue = "";
      if (textNode.getNodeType() == Node.TEXT_NODE)
        nodeValue = textNode.getNodeValue();

      // process element depending on name
      if (nodeName.equals("Name")) {
        // Groups are matched by name. The first Name child decides whether the group is new or
        // replaces the units of an existing one.
        foundUnitGroup = getSandbox().findUnitGroup(nodeValue);
        if (foundUnitGroup != null) {
          // groups with these reserved ids are left untouched
          if (foundUnitGroup.getInternalId() == -20L
              || foundUnitGroup.getInternalId() == -10L)
            return;
          group = (DefaultUnitGroup) foundUnitGroup;
          // Existing units are dropped so the group ends up holding exactly the CostUnitItem
          // entries of this element, with no leftovers from the earlier state.
          group.getUnitList().clear(); // all units will be reread from file
        } else {
          group = new DefaultUnitGroup(false);
        }
        unitName = nodeValue;
        group.setName(unitName);

      } else if (nodeName.equals("Description")) {
        // This assumes Name came earlier in the element. If it did not, group is still null here
        // and this call throws.
        group.setAbbreviation(nodeValue);

      } else if (nodeName.equals("BaseUnitName")) {
        baseUnitName = nodeValue;
        group.setDefaultUnit(group.findUnit(baseUnitName));

      } else if (nodeName.equals("CostUnitItem")) {
        // Each unit is added only when the next CostUnitItem starts, or after the loop, so the
        // last parsed unit is added only by the step after the loop.
        if (unitItem != null)
          group.addUnit(unitItem, false);
        unitItem = importCostUnitItem(child);
      }
    }
    if (unitItem != null)
      group.addUnit(unitItem, false);

    // The default unit is set again here because BaseUnitName may come before the CostUnitItem
    // entries, so findUnit could not have found it at that point.
    group.setDefaultUnit(group.findUnit(baseUnitName));

    if (log.isDebugEnabled()) {
      log.debug("Import XML <CostUnitGroup> : " + unitName);
    }
    // Unit groups are counted in skippedCount2.
    skippedCount2 += 1;

    // New groups get a temporary id and are added to the sandbox. A found group is already held
    // there and only gets marked with state 3.
    if (foundUnitGroup == null) { // new CostUnitGroup
      group.setInternalId(nextTempId());
      group.setDBstate(2);
      getSandbox().addUnitGroup(group, true);
    } else {
      group.setDBstate(3);
    }
  }

  private DefaultUnit importCostUnitItem(Node node) {

    String unitName = "";
    DefaultUnit importedUnitItem = new DefaultUnit();

    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() != Node.ELEMENT_NODE)
        continue;
      String nodeName = child.getNodeName();
      Node textNode = child.getFirstChild();

      // some xml fields may be empty
      if (textNode == null)
        continue;

      String nodeValue = "";
      if (textNode.getNodeType() == Node.TEXT_NODE)
        nodeValue = textNode.getNodeValue();

      // process element depending on name
      if (nodeName.equals("Label")) {
        unitName = nodeValue;
        importedUnitItem.setLabel(unitName);
      } else if (nodeName.equals("Description")) {
        importedUnitItem.setDescription(nodeValue);
      } else if (nodeName.equals("InputValue")) {
        importedUnitItem.setOriginalText(nodeValue);
      } else if (nodeName.equals("BaseUnits")) {
        // A value that is not numeric throws NumberFormatException, which aborts the import of the
        // whole unit group.
        importedUnitItem.setBaseValue(Double.parseDouble(nodeValue));
      }
    }

    if (log.isDebugEnabled()) {
      log.debug("Import XML <CostUnitItem> : " + unitName);
    }

    // Each unit gets a fresh temporary id, even when its group already exists.
    importedUnitItem.setInternalId(nextTempId());

    return importedUnitItem;
  }




	private boolean optionFlag = false;

	/**
	 * Reads the user info from the <User> tag.
	 *
	 * @param node
	 */
	private void readUser(Node node) throws Throwable {
		String tagName;
		// Returns without effect for anything but a <User> element; the tag name is matched
		// ignoring case, while the child tags below are matched exactly.
		if (node.getNodeType() != Node.ELEMENT_NODE || !node.getNodeName().equalsIgnoreCase("User"))
			return;

		User bc;
		// A new User is always built with the id -1; an existing match is copied into it later
		// instead of being updated in place.
		User u = new User(sandbox, -1L);
		User xmlData = u;
		String val = null;
		String code = "";
		String loginId = "";
		String role = "";
		String userRights = "";
		String org = "";
		String fName = "";
		String mName = "";
		String lName = "";
		String resourceName = "";
		String loginPass = "";
		boolean addedRights = false;
		LinkedNodeList xmlItems = new LinkedNodeList();
		Vector aFields = new Vector();
		XML.CustomFieldItem cfItem = null;
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				tagName = n.getNodeName();
				Node data = n.getFirstChild();
				if (data != null) {
					// A child element whose first child is not text gives an empty value, and one
					// with no children at all is skipped, so its earlier value stays.
					val = "";
					if (data.getNodeType() == Node.TEXT_NODE) {
						val = data.getNodeValue();
					}
					// Only tags known as user fields are read as fields; any other tag except
					// ExtendedAttribute is silently ignored.
					if (getSandbox().getUserFields().getFieldByName(tagName) != null) {
						if (tagName.equals("Rights")) {
							userRights = val;
							// Rights converted here are flagged so the conversion is not applied a
							// second time when the rights are stored below.
							addedRights = false;
							Version v = getVersion();
							// Files older than 3.5 carry rights in the old form
							if (v.getMajor() < 3 || (v.getMajor() == 3 && v.getMinor() < 5)) {
								Rights r = new Rights();
								r.parse(userRights);
								// Files older than 1.9 get one further right granted when right 5
								// is present, on top of the 3.5 conversion.
								if (v.getMajor() == 1 && v.getMinor() < 9) {
									if (r.hasRight(5)) {
										r.grantRights(Rights.rightBit55Set);
									}
								}
								userRights = r.toEncodedString();
								addedRights = true;
							}
						} else if (tagName.equals("Role")) {
							role = val;
						} else if (tagName.equals("Organization")) {
							org = val;
						} else if (tagName.equals("Code")) {
							code = val;
						} else if (tagName.equals("LoginId")) {
							loginId = val;
						} else if (tagName.equals("Password")) {
							loginPass = val;
						} else {
							// Plain field values are kept and applied only after the organization
							// is resolved, so a rejected user never gets them set.
							XML.XMLDataItem di = new XML.XMLDataItem(tagName, val);
							xmlItems.addLast2(di);
							if (tagName.equals("FirstName")) {
								fName = val;
							} else if (tagName.equals("MiddleName")) {
								mName = val;
							} else if (tagName.equals("LastName")) {
								lName = val;
							}
						}
					} else if (tagName.equals("ExtendedAttribute")) {
						cfItem = readExtendedAttribute(n);
						if (cfItem != null) {
							aFields.add(cfItem);
						}
					}
				}
			}
		}

		if (fName.length() > 0 || mName.length() > 0 || lName.length() > 0) {
			u.getPerson().setName(new PersonName(fName, mName, lName));
		}

		String fullName = u.getPersonName().getFullName();
		bc = null;

		// Look for an existing user, by code if one is given, else by full name
		if (code.length() > 0) {
			// A user with a code is matched only by code, and one without a code only by full
			// name.
			bc = (User) assignmentMap2.get(code);
			// The ADMIN code always ends the import of this user, whether or not it matched an
			// existing user.
			if (code.equals("ADMIN")) {
				return;
			}
		} else {
			bc = (User) calendarUidMap.get(fullName);
		}

		// Without an existing user, look for a resource with the same code or name
		long resourceId = -1;
		LaborResource ppt = null;
		// A resource is looked up only when no user matched; its internal id becomes the person id
		// of the new user.
		if (bc == null && fieldRegistry.size() > 0) {
			if (code.length() > 0) {
				ppt = (LaborResource) fieldRegistry.get(code);
				if (ppt != null) {
					resourceId = ppt.getInternalId();
					resourceName = ppt.getResourceName();
				}
			} else if (resourcesByName.size() > 0) {
				ppt = (LaborResource) resourcesByName.get(fullName);
				if (ppt != null) {
					resourceId = ppt.getInternalId();
				}
			}
		}

		if (bc != null) {
			// Copying from the match brings in its organization, which is why the default
			// organization is applied when the user still has none.
			u.shallowCopyFrom(bc);
		} else if (ppt != null) {
			u.getPerson().copyFrom(ppt.getPerson());
		}

		// When the file gives any name part, the copied names are blanked here; the XML values are
		// set again later through setFieldValue.
		if (fName.length() > 0 || mName.length() > 0 || lName.length() > 0) {
			u.getPerson().setFirstName(this.sandbox, "");
			u.getPerson().setMiddleName(this.sandbox, "");
			u.getPerson().setLastName(this.sandbox, "");
		}

		boolean assignDefaultOrg = true;
		Organization o = null;
		if (org.length() > 0) {
			// An organization that exists but is not among the active ones counts as no access,
			// and the whole user is rejected.
			o = (Organization) activeOrgs.get(org);
			Organization oForAll = (Organization) organizationsByName.get(org);
			if (o != null) {
				u.setOrganization(defaultOrgId, o);
				assignDefaultOrg = false;
			} else if (oForAll != null) {
				Object args[] = { "User", "Organization", org, fullName };
				String report = MessageFormat.format(messages.getString("Invalid_User_Org"), (Object[]) args);
				log.warn("Import XML *FAILED* <User> : " + fullName + ", No access to org: " + org);
				reportError(report);
				return;
			}
		}

		// Without a default organization and with none found or copied, getOrganization() below
		// would be null.
		if ((assignDefaultOrg || u.getOrganization() == null) && defaultResourceOrg != null) {
			o = defaultResourceOrg;
			u.setOrganization(defaultOrgId, o);
			Object args[] = { "User", fullName, o.getOrgName() };
			String report = MessageFormat.format(messages.getString("Added_User_Org"), (Object[]) args);
			if (log.isDebugEnabled()) {
				log.debug("Import XML <User> : " + fullName + ", set to default org: " + o.getOrgName());
			}
			reportError(report);
		}
		u.setOrgID(u.getOrganization().getInternalId());

		ExtIterator iter = xmlItems.extIterator();
		iter.toFirst();
		XML.XMLDataItem di;
		Field f;
		// The iterator is advanced by hand; leaving out next() would loop forever on the same
		// item.
		while (iter.hasNext()) {
			di = (XML.XMLDataItem) iter.current();
			f = getSandbox().getUserFields().getFieldByName(di.key);
			if (f != null) {
				setFieldValue("User", f, xmlData, di.key, di.value);
			}
			iter.next();
		}

		for (int i = 0; i < aFields.size(); i++) {
			importCustomField("User", xmlData, (XML.CustomFieldItem) aFields.elementAt(i));
		}

		if (bc != null) {
			long pId = bc.getPersonID();

			// The user with internal id 2, or with the psnextadmin login or ADMIN code, is never
			// changed by an import.
			if (bc.getInternalID() == 2 || loginId.equals("psnextadmin") || code.equals("ADMIN")) {
				return;
			}
			// An existing user keeps its person id and login; a different login in the file is
			// reported and discarded.
			u.setPersonID(pId);
			String newLogin = bc.getLoginID();

			// An existing user keeps its login
			if (!loginId.equals(newLogin)) {
				Object args[] = { "User", fullName, newLogin, loginId };
				String report = MessageFormat.format(messages.getString("Using_existing_login"), (Object[]) args);
				if (log.isDebugEnabled()) {
					log.debug("Import XML <User> Existing User: " + fullName + ", using existing loginId: " + newLogin
							+ ", discarding loginId: " + loginId);
				}
				reportError(report);
			}
			u.setLoginIDNoCheck(newLogin);
			// DB state 3 marks an existing record and 2 a new one; a user matched to a resource
			// reuses the person but adds a new user record.
			u.getPerson().setDBstate(3);
			u.getBaseUser().setDBstate(3);
		} else
		// Use the person of the matching resource if available
		if (resourceId != -1) {
			u.setPersonID(resourceId);
			makeUniqueLoginId(loginId, u);
			u.getPerson().setDBstate(3);
			u.getBaseUser().setDBstate(2);
		} else {
			// Allocate a user id if it's a new user
			long id = nextTempId();
			u.setPersonID(id);
			code = makeUniqueId(code, u, false);
			u.getPerson().setPersonId(id);
			makeUniqueLoginId(loginId, u);
			u.setDBstate(2);

			// A user with no name at all gets the localized "Person" as last name, so the display
			// name is never empty.
			if (u.getFirstName().length() == 0 && u.getMiddleName().length() == 0 && u.getLastName().length() == 0) {
				// if no last name no first name and no middle name for the user
				u.getPerson().setLastName(sandbox, messages.getString("Person"));
			}
		}

		// A known role takes priority over rights; rights are applied only when the role is not
		// found.
		if (UserRoleObject.findByName(StaticContainer.getCurrentContainer().userRoles, role) != null) {
			setFieldValue("User", getSandbox().getUserFields().getFieldByName("Role"), xmlData, "Role", role);
		} else if (userRights.length() > 0) {
			Version v = getVersion();
			// The same pre-3.5 conversion as above, done here only when the Rights tag did not
			// convert already.
			if (!addedRights && (v.getMajor() < 3 || (v.getMajor() == 3 && v.getMinor() < 5))) {
				Rights r = new Rights();
				r.parse(userRights);
				if (v.getMajor() == 1 && v.getMinor() < 9) {
					if (r.hasRight(5)) {
						r.grantRights(Rights.rightBit55Set);
					}
				}
				userRights = r.toEncodedString();
			}
			setFieldValue("User", getSandbox().getUserFields().getFieldByName("Rights"), xmlData, "Rights", userRights);
		}
		// password
		if (loginPass != null && !loginPass.isEmpty()
				&& (u.getPassword() == null || u.getPassword().isEmpty())) {
			if (getDigestAlgorithm().equalsIgnoreCase(Client.getHashAlgorithm())
					&& isStrictMode() == Client.isSaltEnabled()) {
				setFieldValue("User", getSandbox().getUserFields().getFieldByName("Password"), xmlData, "Password", loginPass);
			} else {
				String report = MessageFormat.format(messages.getString("Invalid_Password_Hashing"), "User", fullName,
						"Password");
				if (log.isDebugEnabled()) {
					log.debug("Import XML <User> Discarding password since existing Hash and salting are different for user: "
							+ fullName);
				}
				reportError(report);
			}
		}

		// The user is counted and added before the lookup maps are updated, so later users in the
		// file see its login, code and name as taken.
		userCount++;
		getSandbox().addUser(u, false);

		// Re-key the matched resource under the user's full name
		if ((ppt != null && code.length() > 0) && !resourceName.equals(fullName)) {
			if (resourcesByName.containsKey(resourceName)) {
				resourcesByName.remove(resourceName);
				resourcesByName.put(fullName, ppt);
			}
		}
		predecessorMap.put(u.getLoginID(), u);
		assignmentMap2.put(u.getExposedID(), u);
		// The old display-name key of a user matched by code is removed, so the user is found only
		// under its new full name.
		if (bc != null && (code.length() > 0)) {
			if (calendarUidMap.containsKey(bc.getDisplayName2())) {
				calendarUidMap.remove(bc.getDisplayName2());
			}
		}
		calendarUidMap.put(fullName, u);

		if (log.isDebugEnabled()) {
			log.debug("Import XML <User> : " + fullName);
		}

	}

	/**
	 * Validate a unique ID for resources and users. The ID generated is returned for use in the owning method.
	 *
	 * @param id
	 *            {@link String} The original ID to check.
	 * @param owner
	 *            {@link Object} The 'owning' object: either a User or a LaborResource.
	 * @param ok
	 *            {@link boolean} Whether a replaced ID is reported.
	 *
	 * @return {@link String} The unique ID to assign to the owning object.
	 */
	private String makeUniqueId(String id, Object owner, boolean ok) {

		String idName = id;
		boolean blankedId = false;
		String report = "";

		// The check with == only catches the interned empty literal; an empty string built
		// elsewhere is not treated as blank.
		if (id == null || id == "")
			id = "PERSON";
		if (id.equals("PERSON"))
			blankedId = true;
		// A given id is used as is only when no user or resource already holds it; the two maps
		// share one id space.
		if (!blankedId && !(assignmentMap2.containsKey(id) || fieldRegistry.containsKey(id))) {
			if (owner instanceof User) {
				((User) owner).setExposedID(id);
			} else {
				((LaborResource) owner).setCode(id);
			}
		} else {
			int next = 1;
			// Blank ids are numbered from the counter kept in zoomLevel, so repeated blanks
			// continue the sequence, such as PERSON3 and then PERSON4.
			if (blankedId) {
				next = StaticContainer.getCurrentContainer().zoomLevel;
			}
			do {
				// Numbering starts at the base id plus 1, so a taken id X becomes X1, then X2,
				// until a free one is found.
				idName = id + next++;
			} while (assignmentMap2.containsKey(idName) || fieldRegistry.containsKey(idName));
			if (blankedId) {
				// The counter is stored one past the id just used.
				StaticContainer.getCurrentContainer().zoomLevel = next;
			}
			if (owner instanceof User) {
				((User) owner).setExposedID(idName);

				// Only when ok is true is the replacement reported; readUser passes false, so
				// replaced user codes are not reported.
				if (ok) {
					if (blankedId) {
						Object args[] = { "User", ((User) owner).getDisplayName2(), idName };
						report = MessageFormat.format(messages.getString("Blank_unique_id"), (Object[]) args);
						if (log.isDebugEnabled()) {
							log.debug("Import XML <User> User: " + ((User) owner).getDisplayName2() + ", Blankd ID given, new unique Id: "
									+ idName);
						}
					} else {
						Object args[] = { "User", ((User) owner).getDisplayName2(), id, idName };
						report = MessageFormat.format(messages.getString("Non_unique_id"), (Object[]) args);
						if (log.isDebugEnabled()) {
							log.debug("Import XML <User> User: " + ((User) owner).getDisplayName2() + ", Non-unique ID: " + id
									+ ", unique Id: " + idName);
						}
					}
					reportError(report);
				}
			} else if (owner instanceof LaborResource) {
				((LaborResource) owner).setCode(idName);
				if (ok) {
					if (blankedId) {
						Object args[] = { "Resource", ((LaborResource) owner).getResourceName(), idName };
						report = MessageFormat.format(messages.getString("Blank_unique_id"), (Object[]) args);
						if (log.isDebugEnabled()) {
							log.debug("Import XML <Resource> Resource: " + ((LaborResource) owner).getResourceName() + ", Blankd ID given, new unique Id: "
									+ idName);
						}
					} else {
						Object args[] = { "Resource", ((LaborResource) owner).getResourceName(), id, idName };
						report = MessageFormat.format(messages.getString("Non_unique_id"), (Object[]) args);
						if (log.isDebugEnabled()) {
							log.debug("Import XML <Resource> Resource: " + ((LaborResource) owner).getResourceName() + ", Non-unique ID: " + id
									+ ", unique Id: " + idName);
						}
					}
					reportError(report);
				}
			}
		}
		return idName;
	}

	/**
	 * Validate a unique ID for costs. The ID generated is returned for use in the owning method.
	 *
	 * @param id
	 *            {@link String} The original ID to use if possible.
	 * @param owner
	 *            {@link Cost} The Cost owning this ID.
	 *
	 * @return {@link String} The unique ID to assign to the Cost.
	 */

	private String makeUniqueCostId(String id, Cost owner) {

		boolean blankedId = false;
		String idName = id;

		// The check with == only catches the interned empty literal, as in makeUniqueId.
		if (id == null || id == "") {
			id = "COSTITEM";
			blankedId = true;
		}

		// Cost ids are checked only against costs already in the sandbox.
		if (!blankedId && sandbox.getCosts().findByCode(id) == null) {
			owner.setCode(id);
		} else {
			int next = 1;
			if (blankedId) {
				// Blank cost ids use their own counter in scaleLevel, apart from the one for
				// person ids.
				next = StaticContainer.getCurrentContainer().scaleLevel;
			}
			do {
				idName = id + next++;
			} while (sandbox.getCosts().findByCode(idName) != null);
			if (blankedId) {
				StaticContainer.getCurrentContainer().scaleLevel = next;
			}
			owner.setCode(idName);
			if (!blankedId) {
				// Don't complain about a blanked ID for Costs.
				Object args[] = { "Resource", owner.getCostName(), id, idName };
				String report = MessageFormat.format(messages.getString("Non_unique_id"), (Object[]) args);
				if (log.isDebugEnabled()) {
					log.debug("Import XML <Resource> Cost: " + owner.getCostName() + ", Non-unique ID: " + id + ", nunique Id: " + idName);
				}
				reportError(report);
			}
		}
		return idName;
	}

	/**
	 * Checks for user uniqueness of the loginId and sets up a new one if not. A blank login id is replaced by the first
	 * initial followed by the last name.
	 *
	 * @param newLogin
	 *            String The login id to test.
	 *
	 * @param owner
	 *            User The user that owns this login id.
	 *
	 * @return {@link String} The unique login ID.
	 */
	private String makeUniqueLoginId(String newLogin, User owner) {
		String loginBase = newLogin;
		String report = "";

		if (loginBase == null || loginBase.trim().isEmpty()) {
			// A blank login is built from the first initial and last name; an empty first name
			// makes substring throw.
			loginBase = owner.getFirstName().substring(0, 1) + owner.getLastName();
		}
		String idName = loginBase;
		// Uniqueness is checked only against logins seen in this import and stored in
		// predecessorMap; a taken login gets numbered as X1, X2 and so on.
		if (!predecessorMap.containsKey(loginBase)) {
			owner.setLoginIDNoCheck(loginBase);
		} else {
			int next = 1;
			do {
				idName = loginBase + next++;
			} while (predecessorMap.containsKey(idName));
			owner.setLoginIDNoCheck(idName);
			Object args[] = { "User", owner.getDisplayName2(), newLogin, idName };
			report = MessageFormat.format(messages.getString("Non_unique_login"), (Object[]) args);
			if (log.isDebugEnabled()) {
				log.debug("Import XML <User> User: " + owner.getDisplayName2() + ", Non-unique loginId: " + newLogin + ", nunique loginId: "
						+ idName);
			}
			reportError(report);
		}
		return idName;
	}

	/**
	 * First pass over a <Calendar> tag: records its UID and name, remembers existing base calendars of the same name and
	 * keeps non-base calendars with the UID of their base calendar.
	 *
	 * @param node
	 *            {@link Node} A <Calendar> tag node.
	 *
	 */
	private void readCalendarMap(Node node) {
		String tagName;

		if (node.getNodeType() != Node.ELEMENT_NODE || !node.getNodeName().equalsIgnoreCase("Calendar"))
			return;

		String calendarName = "";
		String baseCalendarName = "";
		int ui = -1;
		int parentUid = -1;
		boolean isBase = false;
		String val = null;
		WorkSchedule c = new WorkSchedule(sandbox.getTimeZone(), "");
		c.reset();
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				tagName = n.getNodeName();
				Node data = n.getFirstChild();
				if (data != null) {
					val = "";
					if (data.getNodeType() == Node.TEXT_NODE) {
						val = data.getNodeValue();
					}
					if (tagName.equals("Name")) {
						calendarName = val;
					} else if (tagName.equals("UID")) {
						// A UID or base UID that is not an integer throws NumberFormatException
						// and stops this calendar.
						ui = Integer.parseInt(val);
					} else if (tagName.equals("IsBaseCalendar")) {
						isBase = val.equals("1");
					} else if (tagName.equals("BaseCalendarUID")) {
						parentUid = Integer.parseInt(val);
					} else if (tagName.equals("BaseCalendarName")) {
						baseCalendarName = val;
					} else if (tagName.equals("WeekDays")) {
						for (Node wd = n.getFirstChild(); wd != null; wd = wd.getNextSibling()) {
							if (wd.getNodeType() == Node.ELEMENT_NODE) {
								if (wd.getNodeName().equals("WeekDay")) {
									// Week days are read into the calendar built so far, so the
									// name is passed only when Name comes before WeekDays.
									importWeekDay(calendarName, wd, c);
								}
							}
						}
					}
				}
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Read XML <Calendar CalMap> : " + calendarName);
		}
		if (isBase) {
			c.setName(calendarName);
			WorkSchedule existingCal = (WorkSchedule) sandbox.getCalendars().getByName(calendarName);
			StaticContainer.getCurrentContainer().viewMap.put(new Integer(ui), calendarName);
			if (existingCal != null) {
				StaticContainer.getCurrentContainer().columnMap.put(calendarName, existingCal);
			}
		} else {
			StaticContainer.getCurrentContainer().viewMap.put(new Integer(ui), calendarName);
			StaticContainer.getCurrentContainer().rowMap.put(calendarName, c);
			dependencyCount++;
			if (!(baseCalendarName.length() > 0)) {
				// The base name found here is never used afterwards; only the base UID is stored
				// in assignmentMap.
				baseCalendarName = (String) StaticContainer.getCurrentContainer().viewMap.get(new Integer(parentUid));
			}
			// Base calendar UID by calendar name
			assignmentMap.put(calendarName, new Integer(parentUid));
		}
	}

	/**
	 * Reads a <Calendar> tag. Base calendars update an existing calendar of the same name or are added as new ones, and
	 * may be set as the default; other calendars are kept with the UID of their base calendar.
	 *
	 * @param node
	 *            {@link Node} This is a <Calendar> element.
	 */
	private void readCalendar(Node node) {

		String tagName;

		if (node.getNodeType() != Node.ELEMENT_NODE || !node.getNodeName().equalsIgnoreCase("Calendar"))
			return;

		String calendarName = "";
		String baseCalendarName = "";
		int ui = -1;
		int parentUid = -1;
		boolean isBase = false;
		boolean isDefault = false;
		String val = null;
		WorkSchedule c = new WorkSchedule(sandbox.getTimeZone(), "");
		c.reset();
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				tagName = n.getNodeName();
				Node data = n.getFirstChild();
				if (data != null) {
					val = "";
					if (data.getNodeType() == Node.TEXT_NODE) {
						val = data.getNodeValue();
					}
					if (tagName.equals("Name")) {
						calendarName = val;
					} else if (tagName.equals("UID")) {
						ui = Integer.parseInt(val);
					} else if (tagName.equals("IsBaseCalendar")) {
						isBase = val.equals("1");
					} else if (tagName.equals("SetAsDefault")) {
						isDefault = val.equals("1");
					} else if (tagName.equals("BaseCalendarUID")) {
						parentUid = Integer.parseInt(val);
					} else if (tagName.equals("BaseCalendarName")) {
						baseCalendarName = val;
					} else if (tagName.equals("WeekDays")) {
						for (Node wd = n.getFirstChild(); wd != null; wd = wd.getNextSibling()) {
							if (wd.getNodeType() == Node.ELEMENT_NODE) {
								if (wd.getNodeName().equals("WeekDay")) {
									importWeekDay(calendarName, wd, c);
								}
							}
						}
					}
				}
			}
		}
		StaticContainer.getCurrentContainer().viewMap.put(new Integer(ui), calendarName);

		if (isBase) {
			// A base calendar with the name of an existing one updates that one
			c.setName(calendarName);
			WorkSchedule existingCal = (WorkSchedule) sandbox.getCalendars().getByName(calendarName);
			if (existingCal != null) {
				// The existing calendar keeps its internal id and takes all of its content from
				// the file; its old content is lost.
				c.setInternalId(existingCal.getInternalId());
				existingCal.reset();
				existingCal.copyFrom(c);
				StaticContainer.getCurrentContainer().columnMap.put(calendarName, existingCal);
				if (isDefault) {
					sandbox.getCalendars().setDefaultSchedule(existingCal);
				}
			} else {
				sandbox.getCalendars().add((NamedItem) c);
				StaticContainer.getCurrentContainer().columnMap.put(calendarName, c);
				if (isDefault) {
					sandbox.getCalendars().setDefaultSchedule(c);
				}
			}
		} else {
			StaticContainer.getCurrentContainer().viewMap.put(new Integer(ui), calendarName);
			StaticContainer.getCurrentContainer().rowMap.put(calendarName, c);
			dependencyCount++;
			if (!(baseCalendarName.length() > 0)) {
				baseCalendarName = (String) StaticContainer.getCurrentContainer().viewMap.get(new Integer(parentUid));
			}
			// Base calendar UID by calendar name
			assignmentMap.put(calendarName, new Integer(parentUid));
		}
		if (log.isDebugEnabled()) {
			log.debug("Import XML <Calendar> : " + calendarName);
		}
		// Every calendar, base or not, is counted in taskCount, while non-base ones are also
		// counted in dependencyCount.
		taskCount++;
	}




    /////////// handle data view
    private void importDataViewRow(Node node) {
        // Only elements named DVRow_<view> are handled; the suffix selects the data view whose
        // field list and data provider receive the values.
        if (node.getNodeType() != Node.ELEMENT_NODE || !node.getNodeName().startsWith("DVRow_"))
            return;
        Node myChild;
        String table = node.getNodeName();
        currentTag=table.substring("DVRow_".length());

        String rowId = "";
        ViewFieldListProvider viewListProv = getSandbox().findViewProvider(currentTag);
        // An unknown view is reported and the whole row is skipped.
        if(viewListProv==null){
            Object[] labelArgs = {table, currentTag};
            String message = MessageFormat.format(messages.getString("Invalid_Dataview_table"), labelArgs);
            reportError(message);
            return;
        }
        FieldDataProvider dataProv = getSandbox().getCurrent(viewListProv.getFieldDataProviderId());

        for (myChild = node.getFirstChild(); myChild != null; myChild = myChild.getNextSibling()) {
            if (myChild.getNodeType() != Node.ELEMENT_NODE || dataProv == null) {
                continue;
            }
            String fieldName = myChild.getNodeName();

            Node valueNode = myChild.getFirstChild();
            if (valueNode == null)
                continue;

            int tid = -1;
            LinkedNodeList dataList = null;
            int fieldId = -1;
            String serializedValue="";
            if (valueNode.getNodeType() == Node.TEXT_NODE) {
                // empty tag is parsed as a child with newline as the node value, we can just skip them
                String value = valueNode.getNodeValue();
                // A text child that is only a newline comes from formatting whitespace, so the
                // next sibling holds the real value.
                if (value.length() == 1 && value.charAt(0) == '\n') {
                    valueNode = valueNode.getNextSibling();
                    if (valueNode == null) {
                        continue;
                    }
                }
            }
            if (valueNode.getNodeType() == Node.ELEMENT_NODE && valueNode.getNodeName().equals("DatedDataValues")) {
                dataList = readDataValues(valueNode);
            } else if (valueNode.getNodeType() == Node.ELEMENT_NODE && valueNode.getNodeName().equals("DistributedDataValues")) {
                dataList = readDataValues(valueNode);
            } else if (valueNode.getNodeType() == Node.TEXT_NODE) {
                String value = valueNode.getNodeValue();
                if (value.length() == 1 && value.charAt(0) == '\n') {
                    continue;
                } else if (fieldName.equals("RowID")) {
                    String ROWID = "RowID:" + value;
                    table += " " + ROWID;
                }else {
                    Field field = viewListProv.getFieldByName(fieldName);
                    if (field == null)
                        continue;
                    // Empty text leaves the field unchanged rather than clearing it.
                    if (!value.isEmpty()) {
                        setFieldValue(currentTag, field, dataProv, fieldName, value);
                    }
                }
            }
            // Only dated or distributed values build a list; plain text values were already
            // applied above.
            if (dataList != null && dataList.size() > 0) {
                Field field = viewListProv.getFieldByName(fieldName);
                importCustomField(table, dataProv,
                            new XML.CustomFieldDefItem(table, field), dataList, tid, fieldId, serializedValue);
            }
        }
        // Counted once per row handled, including rows with no usable fields.
        warningCount++;
    }

    /////////////////////////////importWeekDay ////////////////////////////////////////////////////////

    private int importWeekDay(String name, Node myChild, WorkSchedule w) {
        if (myChild.getNodeType() == Node.ELEMENT_NODE && myChild.getNodeName().equalsIgnoreCase("WeekDay")) {
            int dayType = -1;
            int working = 0;
            int workingTimes = 0;
            int nonWorkingTimes = 0;
            Date Temp1 = null;
            Date Temp2 = null;
            String errTimePeriod="";
            ArrayList fromTimes1 = new ArrayList();
            ArrayList fromTimes2 = new ArrayList();
            ArrayList toTimes1 = new ArrayList();
            Node myChild2 = null;
            Node myChild3 = null;
            long tempTime = 0;
            for (myChild2 = myChild.getFirstChild(); myChild2 != null; myChild2 = myChild2.getNextSibling()) {
                if (myChild2.getNodeType() == Node.ELEMENT_NODE) {
                    String nodeName = myChild2.getNodeName();
                    Node tempChild = myChild2.getFirstChild();
                    String tempValue = "";
                    if (tempChild != null) {
                        if (tempChild.getNodeType() == Node.TEXT_NODE) {
                            tempValue = tempChild.getNodeValue();
                        }
                    }
                    if (nodeName.equals("DayType")) {
                        dayType = Integer.parseInt(tempValue);
                    } else if (nodeName.equals("DayWorking")) {
                        working = (tempValue.equals("1")) ? 1 : 0;
                    } else if (nodeName.equals("TimePeriod")) {
                        for (myChild3 = myChild2.getFirstChild(); myChild3 != null; myChild3 = myChild3.getNextSibling()) {
                            if (myChild3.getNodeType() == Node.ELEMENT_NODE && myChild3.getNodeName().equals("FromDate")) {
                                errTimePeriod=myChild3.getFirstChild().getNodeValue();
                                Temp1 = parseDate(myChild3.getFirstChild().getNodeValue());
                            } else if (myChild3.getNodeType() == Node.ELEMENT_NODE && myChild3.getNodeName().equals("ToDate")) {
                                Temp2 = parseDate(myChild3.getFirstChild().getNodeValue());
                            }
                        }
                    } else if (nodeName.equals("WorkingTimes")) {
                        for (myChild3 = myChild2.getFirstChild(); myChild3 != null; myChild3 = myChild3.getNextSibling()) {
                            if (myChild3.getNodeType() == Node.ELEMENT_NODE && myChild3.getNodeName().equals("WorkingTime")) {
                                workingTimes = 1;
                                for (Node myChild4 = myChild3.getFirstChild(); myChild4 != null; myChild4 = myChild4.getNextSibling()) {
                                    if (myChild4.getNodeType() == Node.ELEMENT_NODE && myChild4.getNodeName().equals("FromTime")) {
                                        PlainDate localDate = parsePlainDate(myChild4.getFirstChild().getNodeValue());
                                        // Working times are stored as milliseconds from midnight;
                                        // a FromTime of 08:30:00 gives 8*3600000 + 30*60000 =
                                        // 30600000.
                                        tempTime = localDate.get(Calendar.HOUR_OF_DAY) * 3600000L
                                                + localDate.getMinute() * 60000L + localDate.getSecond() * 1000;
                                        fromTimes1.add(new Long(tempTime));
                                    } else if (myChild4.getNodeType() == Node.ELEMENT_NODE && myChild4.getNodeName().equals("ToTime")) {
                                        PlainDate localDate = parsePlainDate(myChild4.getFirstChild().getNodeValue());
                                        tempTime = localDate.get(Calendar.HOUR_OF_DAY) * 3600000L
                                                + localDate.getMinute() * 60000L + localDate.getSecond() * 1000;
                                        // A ToTime of 00:00 means the end of the day, so it
                                        // becomes 86400000 (24 hours) rather than 0; without this,
                                        // a slot such as 18:00-00:00 would have its end before its
                                        // start and be dropped by the from<to check below.
                                        if (tempTime == 0) {
                                            tempTime = 86400000L;
                                        }
                                        // From and to times share one list in document order, so
                                        // each pair of entries (even index, odd index) forms one
                                        // slot; a WorkingTime missing either FromTime or ToTime
                                        // shifts every later pair.
                                        fromTimes1.add(new Long(tempTime));
                                    }
                                }
                            }
                        }
                    } else if (nodeName.equals("NonWorkingTimes")) {
                        for (myChild3 = myChild2.getFirstChild(); myChild3 != null; myChild3 = myChild3.getNextSibling()) {
                            if (myChild3.getNodeType() == Node.ELEMENT_NODE && myChild3.getNodeName().equals("NonWorkingTime")) {
                                // Stays 0 when the NonWorkType is empty, so the slot is stored
                                // without a non-project task.
                                long taskId = 0;
                                nonWorkingTimes = 1;
                                for (Node myChild4 = myChild3.getFirstChild(); myChild4 != null; myChild4 = myChild4.getNextSibling()) {
                                    if (myChild4.getNodeType() == Node.ELEMENT_NODE && myChild4.getNodeName().equals("NonWorkType")) {
                                        String myName = myChild4.getFirstChild().getNodeValue();
                                        if (myName.length() > 0) {
                                            // Non-Project Type
                                            Vector t = sandbox.getTimeTracking().getNonProjectCharges();
                                            // A zero result means no non-project charge has this
                                            // name; in that case a new item is created and its
                                            // internal id is used as the slot's task id.
                                            taskId = TimeTrackingObject.findProjectTaskIdByName(t, myName);

                                            if( taskId== 0){// Task not found by name so create it
                                                long internalId = Client.nextInternalId();
                                                NonProjectItem p = new NonProjectItem(myName, myName, true, false, true);
                                                p.setInternalId(internalId);
                                                // The new item takes the next free task number
                                                // within the same charge list, so it does not
                                                // collide with existing items.
                                                p.setCode(TimeTrackingObject.getNextAvailableTaskId(t));
                                                t.add(p);
                                                taskId = internalId;
                                                nonProjectAdded = true;
                                                if (log.isDebugEnabled()) {
                                                    log.debug("Import XML <Calendar> Non-Project type not found: " + tempValue + " , adding task to non-project project.");
                                                }
                                                // Only the first ten characters of the exception's
                                                // FromDate go into the error message; shorter values
                                                // are used whole.
                                                String cropped="";
                                                if(errTimePeriod!=null){
                                                    if(errTimePeriod.length()>=10){
                                                        cropped=errTimePeriod.substring(0,10);
                                                    }
                                                    else
                                                        cropped=errTimePeriod;
                                                }
                                                Object[] labelArgs = {"Calendar", name, myName, cropped};
                                                String message = MessageFormat.format(messages.getString("NonWorkType_Not_Found"), labelArgs);
                                                reportError(message);
                                            }
                                        }
                                    }
                                    if (myChild4.getNodeType() == Node.ELEMENT_NODE && myChild4.getNodeName().equals("FromTime")) {
                                        PlainDate localDate = parsePlainDate(myChild4.getFirstChild().getNodeValue());
                                        tempTime = localDate.get(Calendar.HOUR_OF_DAY) * 3600000L
                                                + localDate.getMinute() * 60000L + localDate.getSecond() * 1000;
                                        fromTimes2.add(new Long(tempTime));
                                    } else if (myChild4.getNodeType() == Node.ELEMENT_NODE && myChild4.getNodeName().equals("ToTime")) {
                                        PlainDate localDate = parsePlainDate(myChild4.getFirstChild().getNodeValue());
                                        tempTime = localDate.get(Calendar.HOUR_OF_DAY) * 3600000L
                                                + localDate.getMinute() * 60000L + localDate.getSecond() * 1000;
                                        // Same end-of-day rule as for working times: a ToTime of
                                        // 00:00 becomes 86400000.
                                        if (tempTime == 0) {
                                            tempTime = 86400000L;
                                        }
                                        fromTimes2.add(new Long(tempTime));
                                    }
                                }
                                if(taskId==0 && log.isDebugEnabled()){
                                    log.debug("Import XML <Calendar> Non-Project type not found.");
                                }
                                // One task id is recorded per NonWorkingTime element, even when it
                                // is 0, and is matched to slots by order below.
                                toTimes1.add(new Long(taskId));
                            }
                        }
                    }
                }
            }
            long[] worktimes = null;
            if (workingTimes != 0) {
                worktimes = new long[fromTimes1.size()];
                for (int i = 0; i < fromTimes1.size(); i++) {
                    worktimes[i] = ((Long) fromTimes1.get(i)).longValue();
                }
            }
            long[] nonworktimes = null;
            if (nonWorkingTimes != 0) {

                nonworktimes = new long[fromTimes2.size()];
                for (int i = 0; i < fromTimes2.size(); i++) {
                    nonworktimes[i] = ((Long) fromTimes2.get(i)).longValue();
                }
            }

            // Day type 0 is an exception period bounded by the TimePeriod dates; other values are
            // weekdays, passed on as dayType - 1.
            if (dayType == 0) {
                SlotLinkedList wday = new SlotLinkedList();
                if (worktimes != null) {
                    for (int i = 0; i < worktimes.length; i += 2) {
                        // Pairs whose start is not before their end are skipped, so a zero-length
                        // or reversed slot adds nothing.
                        if (worktimes[i] < worktimes[i + 1]) {
                            LongSlot s = new LongSlot(worktimes[i], worktimes[i + 1]);
                            wday.addSlot(s);
                        }
                    }
                }
                if (nonworktimes != null) {
                    int j=0;
                    for (int i = 0; i < nonworktimes.length; i += 2) {
                        // j only advances when a slot is added, so a skipped pair makes later
                        // slots pick up the task id of the earlier NonWorkingTime.
                        if (nonworktimes[i] < nonworktimes[i + 1]) {
                            LongSlot s = new LongSlot(nonworktimes[i], nonworktimes[i + 1],((Long) toTimes1.get(j)).longValue());
                            wday.addSlot(s);
                            j++;
                        }
                    }
                }

                // Without a FromDate the exception cannot be placed, so it is reported instead of
                // added; a FromDate with no ToDate still reaches Temp2.getTime().
                if (Temp1 != null) {
                    wday.shift(Temp1.getTime());
                    w.addExceptionRanges(sandbox.getCalendarContext(), Temp1.getTime(), Temp2.getTime(), wday);
                } else {
                    log.warn("Import XML *Error* <Calendar> : Bad Exception Time Period for calendar: " + name);
                    Object[] labelArgs = {"Calendar", name};
                    String message = MessageFormat.format(messages.getString("Invalid_Cal_Exception"), labelArgs);
                    reportError(message);
                }
            } else {
                if (working != 0) {
                    if (worktimes != null) {
                        w.setDayRangesMillis(sandbox.getCalendarContext(), dayType - 1, worktimes, false);
                    }
                    if (nonworktimes != null) {
                        // Sized for every pair; a skipped pair leaves a null entry at its index.
                        LongSlot[] nonworkingList= new LongSlot[nonworktimes.length/2];
                        int j=0;
                        for (int i = 0; i < nonworktimes.length; i += 2) {
                            if (nonworktimes[i] < nonworktimes[i + 1]) {
                                nonworkingList[i/2]= new LongSlot(nonworktimes[i], nonworktimes[i + 1],((Long) toTimes1.get(j)).longValue());
                                j++;
                            }
                        }
                        w.setDaySlots(sandbox.getCalendarContext(), dayType - 1, nonworkingList, false);
                    }
                } else {
                    // A weekday with DayWorking other than 1 becomes a non-working day, and any
                    // times given for it are ignored.
                    w.clearDay(sandbox.getCalendarContext(), dayType - 1);
                }
            }
        }
        return 0;
    }
    ////////////////////////////////// private void importTask /////////////////////////////////////////////////////////

    private void importTask(Node node) throws Throwable {
        Node myChild;

        LinkedNodeList delayedChildItems = new LinkedNodeList();
        if (node.getNodeType() != Node.ELEMENT_NODE
                || !node.getNodeName().equalsIgnoreCase("Task")) {
            return;
        }
        String taskCalendar = "";
        String UID = "";
        String WorkPackage = "";
        int outLineLevel = 1;
        int DBMLVersion = 1;
        int number = -1;
        int constraintType = -1;
        String constraintDate = "";
        boolean constraintHammock = false;
        int dataCount = 0;
        Vector ctimes = new Vector();

        AccessControlList acl = null;
        Object value2 = null;
        // t and t2 refer to the same task; t2 is used where it is passed as a field data provider.
        Task t2 = new Task(sandbox, project, false);
        Task t = t2;

        if (intField == null) {
            intField = new FieldIntegerData();
            intField.resetState();
        } else {
            intField.reset();
        }
        if (stringField == null) {
            stringField = new FieldStringData();
            stringField.resetState();
        } else {
            stringField.resetState();
        }
        // The name starts from the empty formatted value of the reset string field.
        t2.setName(stringField.format((FieldFormat) null));

        // some field values are collected first and applied after all child nodes are read
        for (myChild = node.getFirstChild(); myChild != null; myChild = myChild.getNextSibling()) {
            if (myChild.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String nodeName = myChild.getNodeName();
            Node valueNode = myChild.getFirstChild();
            if (valueNode == null)
                continue;
            // use empty string by default so optional fields wil not raised expceptionnull pointers
            String value = "";
            if (valueNode.getNodeType() == Node.TEXT_NODE || valueNode.getNodeType() == Node.CDATA_SECTION_NODE) {
                value = valueNode.getNodeValue();
            }
            if (nodeName.equals("UID")) {
                UID = value;
                // UID is also read as a number; a non-numeric UID throws here, and UID 0 makes the
                // task be dropped at the check below.
                DBMLVersion = Integer.parseInt(value);
            }
            if (nodeName.equals("Number")) {
                number = Integer.parseInt(value);
            }
            if (nodeName.equals("ACL")) {
                acl = readAccessControlList(myChild, "ACL");
            }
            if (nodeName.equals("WorkPackage")) {
                WorkPackage = value;
            }
            if (nodeName.equals("Name")) {
                int max = TaskTableDef.nameCol.getColLength();
                if (value.length() > max) {
                    String oldval = value;
                    // Cut to max - 1 characters, one shorter than the column length, and the
                    // change is reported.
                    value = oldval.substring(0, max - 1);
                    log.warn("Import XML *Error* <Task> : Task name too long, truncating to: " + value);

                    Object[] labelArgs =
                        {
                            "Task", nodeName, oldval, value};
                    String message = MessageFormat.format(messages.getString("Data_Length_Error"), labelArgs);
                    reportError(message);
                }
                // The Name text is stored as the task notes, which the debug log at the end
                // prints.
                t2.setNotes(value);
            }
            if (nodeName.equals("OutlineLevel")) {
                outLineLevel = Integer.parseInt(value);
            }
            // Checked after every child, so once OutlineLevel is below 1 or UID is 0 the task is
            // dropped and nothing after that child is read.
            if (outLineLevel < 1 || DBMLVersion == 0) {
                return;
            }
            Field tmpField = getSandbox().getTaskFieldList().getFieldByName(nodeName);
            if (tmpField != null) {
                // CalendarUID is applied at once only when a column map exists, and WorkSchedule
                // only when none does; otherwise both go into the delayed list like other fields.
                if (nodeName.equals("CalendarUID")
                        && ((StaticContainer.getCurrentContainer().columnMap != null && StaticContainer.getCurrentContainer().columnMap.size() > 0))) {
                    setFieldValue("Task", tmpField, t2, nodeName, value);
                } else if (nodeName.equals("WorkSchedule")
                        && (StaticContainer.getCurrentContainer().columnMap == null || StaticContainer.getCurrentContainer().columnMap.size() == 0)) {
                    setFieldValue("Task", tmpField, t2, nodeName, value);
                } else {
                    if (tmpField instanceof Task.XMLResumeDateField) {
                        flagTwelve = true;
                    }
                    // Other known fields wait until all children are read and are then applied in
                    // the comparator's order, so fields that depend on each other are set in a
                    // fixed sequence whatever the document order.
                    delayedChildItems.addLast2(new XML.DelayedDataItem(t2, tmpField, nodeName, value));
                }
            } else if (nodeName.equals("PredecessorLink")) {
                readPredecessorLink(myChild, t);
            } else if (nodeName.equals("TimephasedData")) {
                XML.XMLTimephasedItem item = readTimephasedData(myChild);
                if (item != null) {
                    //add to list
                    ctimes.add(item);
                }
            } else if (nodeName.equals("InterLink")) {
                readInterLink(myChild, t, "Task");
            } else if (nodeName.equals("TaskStep")) {
                readTaskStep(myChild, t, "Task");
            } else if (nodeName.equals("ExtendedAttribute")) {
                importExtendedAttribute(myChild, (FieldDataProvider) t2, "Task");
            }
            else if (nodeName.equals("ConstraintType")) {
                constraintType = Integer.parseInt(value);
            } else if (nodeName.equals("ConstraintDate")) {
                constraintDate = value;
            } else if (nodeName.equals("ConstraintHammock")) {
                constraintHammock = true;
            }
            // Counts every element child that has a first child, known or not; a task with none of
            // these is ignored.
            dataCount++;
        }
        if (dataCount < 1) {
            return; // ignore empty tasks
        }
        // Without a Number element the task number falls back to the UID value.
        if (number < 0) {
            t.setNumber(DBMLVersion);
        } else {
            t.setNumber(number);
        }
        // Constraints are applied before the delayed fields, so a delayed field that sets the same
        // value runs afterwards.
        applyConstraint(t, t2, constraintType, constraintDate, constraintHammock);
        Collections.sort(delayedChildItems, new XMLImportOrderComparator());
        ExtIterator i2 = delayedChildItems.extIterator();
        i2.toFirst();
        while (i2.hasNext()) {
            XML.DelayedDataItem item = (XML.DelayedDataItem) i2.current();
            setFieldValue("Task", item.field, item.provider, item.value, item.formula);
            i2.next();
        }
        /////////// post set up on tasks
        if (acl != null && WorkPackage.length() > 0) {
            t.setWorkPackage(WorkPackage);
            t.getAccess().setAcl(acl);
        }

        if (project != null) {
            project.addTask(t);
            // the file's level (from 1 at the top) places the task under the task above it, once it is in the project
            project.setLevel(t, outLineLevel - 1);
        }
        // Tasks are kept by their numeric UID so later references can find them.
        if (UID.length() > 0) {
            calendarMap.put(new Integer(UID), t);
        }
        if (log.isDebugEnabled()) {
            log.debug("Import XML <Task> : " + t.getNotes());
        }
    }

    /**
     * Type 1 makes the task manually scheduled, 2 and 4 set MustStartOn and NoEarlierThan, 10 sets
     * task type 2; any other type stores the date as RequiredDate and makes the task auto
     * scheduled. Always returns 0.
     */
    public int applyConstraint(Task task, FieldDataProvider provider, int constraintType, String constraintDate, boolean constraintHammock) {
        Object date = null;
        switch (constraintType) {
        case 1:
            task.setManuallyScheduled();
            break;
        case 2:
            if (constraintDate.length() > 0) {
                // An empty constraint date sets nothing.
                setFieldValue("Task", getSandbox().getTaskFieldList().getFieldByName("MustStartOn"), provider, "MustStartOn", constraintDate);
            }
            break;
        case 4:
            if (constraintDate.length() > 0) {
                setFieldValue("Task", getSandbox().getTaskFieldList().getFieldByName("NoEarlierThan"), provider, "NoEarlierThan", constraintDate);
            }
            break;
        case 10:
            task.setTaskType(2);
            break;
        default:
            if (constraintDate.length() > 0) {
                setFieldValue("Task", getSandbox().getTaskFieldList().getFieldByName("RequiredDate"), provider, "RequiredDate", constraintDate);
            }
            task.setAutoScheduled();
            break;
        }
        //automatically set hammock when ConstraintHammock is true
        if (constraintHammock) {
            task.setTaskType(2);
        }
        return 0;
    }


    /*
     * Import from MS Project XML format.
     */

	public void readPredecessorLink( Node linkNode, Task successor) {

		if ((linkNode.getNodeType() != Node.ELEMENT_NODE) || (!linkNode.getNodeName().equalsIgnoreCase("PredecessorLink"))) {
			return;
		}

		int linkType = 0;
		String predecessorUid = "";
		long lag = 0;
		int calId = 7;
		String temp;
		WorkSchedule calendar = null;
		TimeScale lagTimeScale = TimeScale.day;
		boolean isCritical = false;

		for (Node sibling = linkNode.getFirstChild(); sibling != null; sibling = sibling.getNextSibling()) {
			if (sibling.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}

			String siblingName = sibling.getNodeName();
			Node refChild = sibling.getFirstChild();
			temp = "";

			// Elements with no children are skipped entirely, so an empty element leaves its
			// default value in place.
			if (refChild == null) {
				continue;
			}

			if (refChild.getNodeType() == Node.TEXT_NODE) {
				temp = refChild.getNodeValue();
			}

			if (siblingName.equals("Type")) {
				int i = Integer.parseInt(temp);

				// The MS Project link type codes are remapped. Type 0 becomes 2, type 3 becomes 1,
				// and every other value, including 1 and 2, becomes 0. Text that is not a number
				// makes Integer.parseInt throw, which aborts the whole link.
				if (i == 0) {
					linkType = 2;
				} else if (i == 3) {
					linkType = 1;
				} else {
					linkType = 0;
				}
			} else if (siblingName.equals("PredecessorUID")) {
				predecessorUid = temp;
			} else if (siblingName.equals("CrossProject") || siblingName.equals("CrossProjectName")) {
				// cross project links are ignored
			} else if (siblingName.equals("LinkLag")) {
				// in 10ths of minutes
				lag = 6000*Long.parseLong(temp);
			} else if (siblingName.equals("CCResLink")) {
				isCritical = temp.equals("1");
			} else if (siblingName.equals("LagFormat")) {
				int i = Integer.parseInt(temp);

				// Only the LagFormat codes 3, 5, 7, 9 and 11 map to a specific time scale. Any
				// other code falls back to day, which is also the default when no LagFormat
				// element is present.
				if (i == 3) {
					lagTimeScale = TimeScale.minute;
				} else if (i == 5) {
					lagTimeScale = TimeScale.hour;
				} else if (i == 7) {
					lagTimeScale = TimeScale.day;
				} else if (i == 9) {
					lagTimeScale = TimeScale.week;
				} else if (i == 11) {
					lagTimeScale = TimeScale.month;
				} else {
					lagTimeScale = TimeScale.day;
				}
			} else if (siblingName.equals("CalendarUID")) {
				calId = Integer.parseInt(temp);

				if ( calId >= 0)
				{
					// A non-negative CalendarUID is looked up through viewMap to get a column
					// name, and that name is then looked up in columnMap to get the calendar. If
					// either lookup misses, the link keeps a null calendar and an Invalid_Calendar
					// error is reported with the successor's notes. A negative UID skips the
					// lookup without reporting anything.
					String columnName = (String)StaticContainer.getCurrentContainer().viewMap.get( new Integer(calId));

					if( columnName != null && columnName.length() > 0)
						calendar = (WorkSchedule)StaticContainer.getCurrentContainer().columnMap.get( columnName);

					if( calendar == null) {
						Object notesLabel = successor.getNotes();
						Object[] messageArguments = { "PredecessorLink",  notesLabel , temp};
						reportError( MessageFormat.format( messages.getString("Invalid_Calendar"), messageArguments));
					}
				}
			} else if (siblingName.equals("ExtendedAttribute")) {
				// custom fields are collected and applied later
				XML.CustomFieldItem item = readExtendedAttribute(sibling);
				// This uses the PredecessorUID seen so far. If the ExtendedAttribute element comes
				// before PredecessorUID in the XML, the label stays empty.
				item.setLabel(predecessorUid);

				if (item != null) {
					customFieldItems2.add(item);
				}
			}
		}

		// the predecessor is resolved later by its UID
		TaskLink dependency = new TaskLink(sandbox, null, successor);
		dependency.setLinkType(linkType);
		dependency.setLag(lag);
		dependency.setLagScale(lagTimeScale);
		dependency.setCritChainResLink(isCritical);
		dependency.setCalendar(calendar);

		// indirect (alternate key based) field used to represent that we
		// are pointing at a task via an external non-primary key
		if ( currentField == null) {
			currentField = new TaskLink.PredIndirectField( -1, 0, null,
				"",
				new XMLFieldItem( "Predecessor", 1003),
				new Task.XMLIDField(sandbox),
				FieldDataOperator.getBlankOperator(),
				true);
		}

		// The link is only queued here. The predecessor is not set until the delayed items are
		// processed.
		delayedItems.add( new XML.DelayedDataItem( dependency, currentField, "PredecessorUID", predecessorUid));
	}
    private void readAssignment( Node assignmentNode) throws Throwable {

        if ((assignmentNode.getNodeType() != Node.ELEMENT_NODE) || (!assignmentNode.getNodeName().equalsIgnoreCase("Assignment"))) {
            return;
        }

        // open list holding key/value pairs for various assignment elements (start, finish, uid, etc...)
        LinkedNodeList assignmentNodeDataList = new LinkedNodeList();

        // these are XMLDataItem objects containing XML element key/value
        // pairs
        XML.XMLDataItem calendarNodeItem = null;
        XML.XMLDataItem workAssignmentNodeItem = null;
        Vector baselineItems = new Vector();
        Vector timephasedItems = new Vector();
        Vector assignmentCustomFieldItems = new Vector();
        Assignment currentAssignment = null;

        Object assignedResourceOrCost = null;
        LaborAssignment laborAssignment = new LaborAssignment();
        laborAssignment.setCostTimeScale(TimeScale.day);
        laborAssignment.setWorkTimeScale(TimeScale.day);
        boolean useProxyAssignment = false;
        boolean useDummyAssignment = false;
        String resourceName = "";
        String resourceCode = "";
        int resourceUid = -1;
        Task currentTask = null;
        Organization organization = null;
        JobClassification jobClassification = null;
        LinkedNodeList skills = new LinkedNodeList();

        // The parameters for defining an assignment are read from the XML file.  First, the assignment node is broken down into its child nodes.
        // For each of these child nodes getNodeType, getNodeName, getFirstChild, and getNodeValue (if it is not null) are used to get element key/value
        // pairs, which are then encapsulated into an XMLDataItem.

        for (Node sibling = assignmentNode.getFirstChild(); sibling != null; sibling = sibling.getNextSibling()) {
            if (sibling.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            String siblingName = sibling.getNodeName();
            Node refChild = sibling.getFirstChild();

            if (refChild == null) {
                continue;
            }

            String temp = "";

            if (refChild.getNodeType() == Node.TEXT_NODE) {
                temp = refChild.getNodeValue();
            }

            // special handling for calendar and workschedule nodes
            if (siblingName.equals("CalendarUID")) {
                calendarNodeItem = new XML.XMLDataItem(siblingName, temp);
            } else if (siblingName.equals("WorkSchedule")) {
                workAssignmentNodeItem = new XML.XMLDataItem(siblingName, temp);
            } else {
                assignmentNodeDataList.addLast2(new XML.XMLDataItem(siblingName, temp));
            }

            if (siblingName.equals("Start") || siblingName.equals("Finish")) {
                // start and finish are set through the field map
            }
            // tasks contain assignments so we need to connect them
            else if (siblingName.equals("TaskUID")) {
                // The task must already be in calendarMap under its UID, which means tasks have to
                // be read before assignments. A TaskUID that is not numeric makes this throw.
                currentTask = (Task) calendarMap.get(new Integer(temp));
                ((Assignment) laborAssignment).setTask(currentTask);
            } else if (siblingName.equals("Organization")) {
                organization = (Organization) (organizationsByName.get(temp));
            } else if (siblingName.equals("JobClass")) {
                // handle job classes
                jobClassification = getSandbox().getJobClassificationByName(temp);
            } else if (siblingName.equals("Skill")) {
                // handle skills
                Skill skill = getSandbox().getSkillByName(temp);
                if (skill != null) {
                    skills.add(skill);
                }
            } else if (siblingName.equals("TimephasedData")) {
                XML.XMLTimephasedItem timephasedItem = readTimephasedData(sibling);
                if (timephasedItem != null) {
                    timephasedItems.add(timephasedItem);
                }
            } else if (siblingName.equals("Baseline")) {
                XML.XMLBaselineItem baselineItem = readBaseline(sibling);
                if (baselineItem != null) {
                    baselineItems.add(baselineItem);
                }
            } else if (siblingName.equals("ResCode") || siblingName.equals("PID")) {
                // resource code
                resourceCode = temp;
            } else if (siblingName.equals("ResourceName")) {
                resourceName = temp;
            } else if (siblingName.equals("ResourceUID")) {
                // key id field
                resourceUid = Integer.parseInt(temp);
                // The reserved UID -65535 forces a dummy (proxy) assignment. The reserved UID
                // -55555 marks a blank soft assignment.
                if (resourceUid == -65535) {
                    // dummy resource
                    useProxyAssignment = true;
                } else if (resourceUid == -55555) {
                    // blank soft resource assignment
                    useDummyAssignment = true;
                }
            } else if (siblingName.equals("ExtendedAttribute")) {

                // custom fields are applied after the other assignment data
                XML.CustomFieldItem item = readExtendedAttribute(sibling);
                if (item != null) {
                    assignmentCustomFieldItems.add(item);
                }
            }
        }

        // look up the resource by UID first
        if (resourceUid > 0) {
            assignedResourceOrCost = importedByUid.get(new Integer(resourceUid));
        }

        // if not found by UID, try code, then name
        if ((assignedResourceOrCost == null) && (resourceCode.length() > 0)) {
            assignedResourceOrCost = (LaborResource) (fieldRegistry.get(resourceCode));
            // optional exact match
            if (assignedResourceOrCost == null) {
                assignedResourceOrCost = getSandbox().getCosts().findByCode(resourceCode);
            }
        } else if ((assignedResourceOrCost == null) && (resourceName.length() > 0)) {
            assignedResourceOrCost = getSandbox().getResources().findByName(resourceName);
            // optional exact match
            if (assignedResourceOrCost == null) {
                assignedResourceOrCost = getSandbox().getCosts().findByName(resourceName);
            }
        }

        // An unresolved resource becomes a proxy (dummy) assignment, unless the soft flag was set
        // by UID -55555.
        if (assignedResourceOrCost == null) {
            // unresolved resources become dummy assignments, except soft ones
            if (!useDummyAssignment) {
                useProxyAssignment = true;
            }
        }

        // An assignment with no resolvable task is reported and dropped before anything is
        // attached.
        if (currentTask == null) {
            log.warn("Import XML *Error* <Assignment> found with no valid Task ");
            Object[] messageArguments = { "Assignment", "", Long.toString(resourceUid)};
            reportError(MessageFormat.format(messages.getString("Bad_Assignment"), messageArguments));
            return;
        }

        String assignmentType = "LaborAssignment";

        // now create assignment with resource, get assignment from task
        if (assignedResourceOrCost instanceof Cost) {
            currentAssignment = new NonLaborAssignment( sandbox, currentTask, (Cost)assignedResourceOrCost);
            ((NonLaborAssignment)currentAssignment).setCostTimeScale(TimeScale.unit);
            // basic flag settings
            ((NonLaborAssignment)currentAssignment).setFlags(((Cost)assignedResourceOrCost).getSettings().getFlags());
            assignmentType = "NonLaborAssignment";

            // A cost already assigned to the task is reported as a duplicate, and the import of
            // this assignment stops before initAssignment is called.
            if (assignedResourceOrCost != null && currentTask.hasCostAssignment((Cost)assignedResourceOrCost)) {

                String name = Long.toString(resourceUid);
                if (resourceName.length() > 0) {
                    name = resourceName;
                }

                log.warn("Import XML *Error* <" + assignmentType + "> Task: " + currentAssignment.getTask().getNotes()
                        + ", duplicate resource: " + name);

                Object[] messageArguments = { "Assignment" , currentAssignment.getTask().getNotes(), name};

                reportError(MessageFormat.format(messages.getString("Duplicate_Assignment_Resource"), messageArguments));
                return;
            }
            currentTask.initAssignment((NonLaborAssignment)currentAssignment);

            if (assignedResourceOrCost == null && resourceUid > 0) {

                String name = Long.toString(resourceUid);
                if (resourceName.length() > 0) {
                    name = resourceName;
                }

                log.warn("Import XML *Error* <" + assignmentType + "> : Missing resource: " + name);

                Object[] messageArguments = { assignmentType, currentAssignment.getTask().getNotes(), name};

                reportError(MessageFormat.format(messages.getString("Missing_Assignment_Resource"), messageArguments));
            } else if (log.isDebugEnabled()) {
                log.debug("Import XML <" + assignmentType + "> Task: " + currentAssignment.getTask().getNotes()             + ", Assignment: " + ((Cost) assignedResourceOrCost).getDisplayName());
            }
        } else {
            // not non-labor, but may have dummy labor, or not
            laborAssignment = new LaborAssignment( sandbox, currentTask, (LaborResource)assignedResourceOrCost);

            laborAssignment.setDistributionType(1);
            currentAssignment = laborAssignment;

            // The duplicate check only applies to real resources. Proxy assignments replace the
            // task's default assignment instead of being added to it.
            if (useProxyAssignment == false) {
                if (assignedResourceOrCost != null && currentTask.containsResource((LaborResource) assignedResourceOrCost)) {

                    String name = Long.toString(resourceUid);
                    if (resourceName.length() > 0) {
                        name = resourceName;
                    }

                    log.warn("Import XML *Error* <" + assignmentType + "> Task: " + currentAssignment.getTask().getNotes()
                            + ", duplicate resource: " + name);

                    Object[] messageArguments = { "Assignment" , currentAssignment.getTask().getNotes(), name};

                    reportError(MessageFormat.format(messages.getString("Duplicate_Assignment_Resource"), messageArguments));
                    return;
                }

                currentTask.initAssignment(laborAssignment);
            } else {
                // dummy assignment
                currentTask.setDefaultAssignment((Assignment)laborAssignment);
            }

            if (assignedResourceOrCost == null && resourceUid > 0) {

                String name = Long.toString(resourceUid);
                if (resourceName.length() > 0) {
                    name = resourceName;
                }

                log.warn("Import XML *Error* <" + assignmentType + "> Task: " + currentAssignment.getTask().getNotes()
                        + ", Missing resource: " + name);

                Object[] messageArguments = { "Assignment", currentAssignment.getTask().getNotes(), name};

                reportError(MessageFormat.format(messages.getString("Missing_Assignment_Resource"), messageArguments));
            } else if (assignedResourceOrCost == null) {
                if (log.isDebugEnabled()) {
                    log.debug("Import XML <" + assignmentType + "> Task: " + currentAssignment.getTask().getNotes() + ", Assignment: " + ((useProxyAssignment == true) ? "Dummy" : "Soft"));
                }
            } else if (log.isDebugEnabled()) {
                log.debug("Import XML <" + assignmentType + "> Task: " + currentAssignment.getTask().getNotes()  + ", Assignment: " + ((LaborResource) assignedResourceOrCost).getName());
            }
        }

        // calendar field when calendars are known, work schedule field otherwise
        Field timescaleOneField = null;

		// When columnMap has entries, only CalendarUID is applied. When columnMap is null or
		// empty, only WorkSchedule is applied. At most one of the two ever reaches the assignment.
		if (calendarNodeItem != null && StaticContainer.getCurrentContainer().columnMap != null
                && StaticContainer.getCurrentContainer().columnMap.size() > 0) {
            if (assignedResourceOrCost instanceof Cost) {
                timescaleOneField = getSandbox().getNonLaborAssignmentFields().getFieldByName(calendarNodeItem.key);
            } else {
                timescaleOneField = getSandbox().getAssignmentFields().getFieldByName(calendarNodeItem.key);
            }

            if (timescaleOneField != null) {
                setFieldValue(assignmentType, timescaleOneField, currentAssignment, calendarNodeItem.key, calendarNodeItem.value);
            }
        } else if (workAssignmentNodeItem != null && (StaticContainer.getCurrentContainer().columnMap == null
                || StaticContainer.getCurrentContainer().columnMap.size() == 0)) {
            if (assignedResourceOrCost instanceof Cost) {
                timescaleOneField = getSandbox().getNonLaborAssignmentFields().getFieldByName(workAssignmentNodeItem.key);
            } else {
                timescaleOneField = getSandbox().getAssignmentFields().getFieldByName(workAssignmentNodeItem.key);
            }

            if (timescaleOneField != null) {
                setFieldValue(assignmentType, timescaleOneField, currentAssignment, workAssignmentNodeItem.key, workAssignmentNodeItem.value);
            }
        }

        // next, write out other fields through the field map
        // this handles fields corresponding to assignment node keys and values
        XML.XMLDataItem assignmentNodeItem;
        // Each remaining element is applied only if its name matches a field in the labor or cost
        // registry, whichever fits the resource kind. Unknown elements are ignored.
        ExtIterator it = assignmentNodeDataList.nodeIterator();
        it.reset();
        while (it.hasNext()) {
            assignmentNodeItem = (XML.XMLDataItem) it.current();

            Field assignmentDataField = null;
            if (assignedResourceOrCost instanceof Cost) {
                assignmentDataField = getSandbox().getNonLaborAssignmentFields().getFieldByName(assignmentNodeItem.key);
            } else {
                assignmentDataField = getSandbox().getAssignmentFields().getFieldByName(assignmentNodeItem.key);
            }
            if (assignmentDataField != null) {
                setFieldValue(assignmentType, assignmentDataField, currentAssignment, assignmentNodeItem.key, assignmentNodeItem.value);
            }
            it.next();
        }

        // laborAssignment still refers to the placeholder LaborAssignment created at the start
        // when the assignment is non-labor. In that case these setters act on an object that is
        // not attached to the task.
        if (organization != null) {
            laborAssignment.setOrganization( organization);
        }

        // skills/classes only apply to labor assignments
        if (laborAssignment instanceof LaborAssignment) {
            if (jobClassification != null) {
                laborAssignment.setJobClassification(jobClassification);
            }

            if (skills.size() > 0) {
                laborAssignment.setSkills(skills);
            }
        }

        // custom columns
        for (int i = 0; i < assignmentCustomFieldItems.size(); i++) {
            importCustomField( assignmentType, currentAssignment, (XML.CustomFieldItem) assignmentCustomFieldItems.elementAt(i));
        }

        // Baselines and timephased data are applied after the field-map values and custom fields.
        applyBaselines(baselineItems, currentAssignment);

        // apply timephased data
        applyTimephasedData(timephasedItems, currentAssignment);

        // rates that vary between slots make the assignment effort driven,
        // otherwise the single rate is set on the assignment
        if (!laborAssignment.isEffortDriven()) {
            ExtIterator rateSlots = laborAssignment.getRateSlots();
            double lastRate = 0;
            boolean isFirstSlot = true;
            rateSlots.reset();
            while (rateSlots.hasNext()) {
                double currentRate = ((RateSlot)rateSlots.next()).getRate();
                if (isFirstSlot == true) {
                    isFirstSlot = false;
                } else if (currentRate != lastRate) {
                    laborAssignment.setEffortDriven(true);
                    break;
                }
                lastRate = currentRate;
            }

            if (isFirstSlot == false && laborAssignment.isEffortDriven() == false) {
                laborAssignment.setRate(lastRate);
            }
            return;
        }
    }
    /**
	 * Reads the nodes comprising the &lt;Baseline&gt; XML element into a baseline item.
	 * @param baselineNode is the current dom baseline node being read
	 * @return the baseline item, or null if the node is not a valid baseline
	 */
	public XML.XMLBaselineItem readBaseline( Node baselineNode) {

		if ((baselineNode.getNodeType() != Node.ELEMENT_NODE)
			|| (!baselineNode.getNodeName().equalsIgnoreCase("Baseline"))) {

			return null;
		}

		int baselineNumber = 1;

		long start = -1;
		long finish = -1;
		String work = "";
		String cost = "";

		for (Node sibling = baselineNode.getFirstChild(); sibling != null; sibling = sibling.getNextSibling()) {
			if (sibling.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}

			String siblingName = sibling.getNodeName();
			Node refChild = sibling.getFirstChild();
			String temp = "";

			if ((refChild == null) || (refChild.getNodeType() != Node.TEXT_NODE)) {
				continue;
			}

			temp = refChild.getNodeValue();

			if (siblingName.equals("Number")) {
				baselineNumber = Integer.parseInt(temp);
			} else if (siblingName.equals("Start")) {
				start = parseDateMillis(temp);
			} else if (siblingName.equals("Finish")) {
				finish = parseDateMillis(temp);
			} else if (siblingName.equals("Work")) {
				work = temp;
			} else if (siblingName.equals("Cost")) {
				cost = temp;
			}
		}

		// A baseline is discarded when Start is missing (still -1) or when Finish comes before
		// Start.
		if ((finish < start) ||	(start < 0)) {
			return null;
		}

		// A work or cost value that fails to parse discards the whole baseline instead of stopping
		// the import.
		try {
			FieldDurationData workData = new FieldDurationData( getSandbox());
			workData.parse(work, StaticContainer.getCurrentContainer().effortFormat);
			double workValue = workData.getDuration();
			FieldCostData costData = new FieldCostData( getSandbox());
			costData.parse(cost, StaticContainer.getCurrentContainer().costFormat);
			double costValue = costData.getDoubleValue();
			return new XML.XMLBaselineItem( baselineNumber, start, finish, workValue, costValue);
		} catch ( Throwable throwable) {
			return null;
		}
	}

    /**
     * Writes each baseline's work and then its cost onto the assignment. The provider must be an
     * Assignment or the cast fails. Returns the number of baselines applied.
     */
    public int applyBaselines( Vector items, FieldDataProvider item) {
        Assignment assignment = (Assignment)item;
        XML.XMLBaselineItem baselineItem = null;
        int baselinesRead = 0;
        for (int i = 0; i < items.size(); i++) {
            baselineItem = (XML.XMLBaselineItem)items.elementAt(i);
            assignment.setBaseline( baselineItem.baselineNumber,
                baselineItem.start,
                baselineItem.finish,
                baselineItem.work,
                false);

            assignment.setBaselineCost( baselineItem.baselineNumber,
                baselineItem.start,
                baselineItem.finish,
                new FieldCostData( sandbox, baselineItem.cost));

            baselinesRead++;
        }
        return baselinesRead;
    }

    /**
	 * Reads the nodes comprising the &lt;TimephasedData&gt; XML element into a timephased item.
	 * @param timephasedDataNode current dom node to read
	 */
	public XML.XMLTimephasedItem readTimephasedData( Node timephasedDataNode) {

		if ((timephasedDataNode.getNodeType() != Node.ELEMENT_NODE)
			|| (!timephasedDataNode.getNodeName().equalsIgnoreCase("TimephasedData"))) {

			return null;
		}

		int dataType = 1;
		int dataUid = -1;
		long dataStart = 0;
		long dataFinish = 0;
		int unitType = 0;
		String ms_project_time_value = "";
		boolean addColumn = false;

		for (Node sibling = timephasedDataNode.getFirstChild(); sibling != null; sibling = sibling.getNextSibling()) {
			if (sibling.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}

			String siblingName = sibling.getNodeName();
			Node refChild = sibling.getFirstChild();
			String temp = "";

			if ((refChild == null) || (refChild.getNodeType() != Node.TEXT_NODE)) {
				continue;
			}

			temp = refChild.getNodeValue();

			if (siblingName.equals("Type")) {
				dataType = Integer.parseInt(temp);
			} else if (siblingName.equals("UID")) {
				dataUid = Integer.parseInt(temp);
			} else if (siblingName.equals("Start")) {
				dataStart = parseDateMillis(temp);
			} else if (siblingName.equals("Finish")) {
				dataFinish = parseDateMillis(temp);
			} else if (siblingName.equals("Unit")) {
				unitType = Integer.parseInt(temp);
			} else if (siblingName.equals("Value")) {
				ms_project_time_value = temp;
			} else if (siblingName.equals("PS8ZeroSlot") || siblingName.equals("ZeroSlot")) {
				// Only the text "1" turns the zero-slot flag on.
				addColumn = temp.equals("1") ? true: false;
			}
		}
        // The parsed duration is not used. The raw text goes into the item, but a parse failure
        // here still throws to the caller.
        FieldDurationData data = new FieldDurationData( getSandbox());
		data.parse(ms_project_time_value, StaticContainer.getCurrentContainer().effortFormat);
		return new XML.XMLTimephasedItem( dataType, dataUid, dataStart, dataFinish, unitType, ms_project_time_value, addColumn);
	}

    /**
	 * start field:<br>
     * taken from the sandbox on the first request that asks for it
     */
	public Field getStartField( boolean isNew) {
		// The field is only fetched when isNew is true. Until then the method returns null.
		if( this.customFieldOne == null && isNew)
			this.customFieldOne = this.sandbox.getStandardFields().actAdjEffortField;

		return this.customFieldOne;
	}

    /**
	 * simple actual cost adjustment field accessor
     * looks up the custom field once; null if missing or unsuitable
     */
	public Field getActualCostAdjustmentField() {

		// The result of the lookup is cached. A missing or unsuitable field is stored as a
		// DummyField so the lookup is not repeated, and callers get null for it.
		if( this.actualCostAdjustmentField == null) {
			this.actualCostAdjustmentField = FieldSandboxUtilities.findFieldByExactName
				( this.sandbox, 5, "Actual Cost Adjustment");
			// To be accepted, the field must be bit-eight, have type 8 and have range kind 1.
			if ( actualCostAdjustmentField == null || !this.actualCostAdjustmentField.isBitEight() ||
				this.actualCostAdjustmentField.getFieldType() != 8 ||
				this.actualCostAdjustmentField.getRangeKind() != 1) {
				this.actualCostAdjustmentField = new DummyField();
			}
		}

		if( this.actualCostAdjustmentField instanceof DummyField)
			return null;

		return this.actualCostAdjustmentField;
	}

    /**
	 * simple actual units adjustment field accessor
     * looks up the custom field once; null if missing or unsuitable
     */
	public Field getActualUnitsAdjustmentField(boolean isNew) {

		// The lookup only runs when isNew is true. After that the result is cached, with a
		// DummyField standing for a missing field.
		if( this.actualUnitsAdjustmentField == null && isNew) {
			this.actualUnitsAdjustmentField = FieldSandboxUtilities.findFieldByExactName
				( this.sandbox, 12, "Actual Units Adjustment");
			// To be accepted, the field must be bit-eight, have type 16 and have range kind 1.
			if ( actualUnitsAdjustmentField == null || !this.actualUnitsAdjustmentField.isBitEight() ||
				this.actualUnitsAdjustmentField.getFieldType() != 16 ||
				this.actualUnitsAdjustmentField.getRangeKind() != 1) {
				this.actualUnitsAdjustmentField = new DummyField();
			}
		}

		if( this.actualUnitsAdjustmentField instanceof DummyField)
			return null;

		return this.actualUnitsAdjustmentField;
	}

    /**
	 * simple actual cost adjustment field accessor
     * looks up the custom field once; null if missing or unsuitable
     */
	public Field getActualCostAdjustmentAltField() {

		if( this.actualCostAdjustmentAltField == null) {
			// This searches the same name as getActualCostAdjustmentField, but with category 12
			// instead of 5. The result is cached separately.
			this.actualCostAdjustmentAltField = FieldSandboxUtilities.findFieldByExactName
				( this.sandbox, 12, "Actual Cost Adjustment");
			if ( actualCostAdjustmentAltField == null || !this.actualCostAdjustmentAltField.isBitEight() ||
				this.actualCostAdjustmentAltField.getFieldType() != 8 ||
				this.actualCostAdjustmentAltField.getRangeKind() != 1) {
				this.actualCostAdjustmentAltField = new DummyField();
			}
		}

		if( this.actualCostAdjustmentAltField instanceof DummyField)
			return null;

		return this.actualCostAdjustmentAltField;
	}



    /**
     * Applies timephased XML values to an assignment. Items flagged as
     * overridden are stored without automatic distribution.
     *
     * @param response --
     *            XML Timephased data vector
     * @param object --
     *            assignment or NL assignment
     * @return int -- status
     */

    public int applyTimephasedData(Vector response, FieldDataProvider object) {
        Field percentCompleteField = getSandbox().getFieldSet().getFieldByName("PercentComplete");
        FieldDurationData ud = new FieldDurationData(getSandbox());
        FieldCostData cd = new FieldCostData(getSandbox(), 0.0);
        double maxValue = 0.0d;
        double minValue = 0.0d;
        Cost currentCost = null;
        ActEffortDistributionOptions opts = new ActEffortDistributionOptions();
        opts.distributeActuals = false;
        opts.distributeRemaining = false;
        opts.distributeBaseline = false;
        opts.distributeWork = false;
        opts.distributeOverAllocation = false;
        int status = 0;
        int i = 0;
        // bVirgin and cVirgin make sure each series is cleared once, just before its first value
        // is written, so values from earlier items in the same response are not wiped.
        boolean bVirgin = true;
        boolean cVirgin = true;
        long updateThresholdInMs = 0;
        Assignment assignment = (Assignment) object;
        // Non-labor units that are not time based are scaled by the hour tick length
        double unitScaler = 1;
        if (assignment instanceof NonLaborAssignment) {
            if (!(((NonLaborAssignment) assignment)
                    .getUnit() instanceof TimeScale))
                unitScaler = TimeScale.hour.getTickLength();
        }

        for (i = 0; i < response.size(); i++) {

            XML.XMLTimephasedItem item = (XML.XMLTimephasedItem) response
                    .elementAt(i);
            // An overridden item is stored as given; every other item lets the assignment
            // distribute the value itself.
            boolean noAutodistribute = item.overridden;
            switch (item.type) {
            case 1: // work values
                if (bVirgin) {
                    assignment.clearWork();
                    bVirgin = false;
                }
                ud.parse(item.value, StaticContainer.getCurrentContainer().effortFormat);
                maxValue = ud.getDuration() / unitScaler;
                // An empty value still goes through parse, but nothing is stored for it, so an
                // empty item leaves the range as it was.
                if (item.value.length() > 0)
                {
                    assignment.setWorkRange(item.start, item.finish, Math
                            .max(maxValue, 0), !noAutodistribute);
                    // This keeps the finish of the last non-empty work item. Work scheduled after
                    // it is reset to zero once the loop ends.
                    updateThresholdInMs = item.finish;
                }
                break;

            case 2: // actual work values
                if (cVirgin) {
                    assignment.clearActualWork();
                    cVirgin = false;
                }
                ud.parse(item.value, StaticContainer.getCurrentContainer().effortFormat);
                maxValue = ud.getDuration() / unitScaler;
                if (item.value.length() > 0)
                {

                    // Ranges never take negative work. A negative amount is stored as 0 here and
                    // kept only through the adjustment field below.
                    assignment.setActualWorkRange(item.start, item.finish, Math
                            .max(maxValue, 0), opts, !noAutodistribute);
                    
                    // Negative actuals are also stored in the adjustment field
                    if (maxValue < 0.0) {
                        if(assignment instanceof LaborAssignment){
                            Field actualWorkField = getStartField(true);
                            try {
                                Slot slot = new Slot(item.start, item.finish);
                                if (actualWorkField.isWritable(sandbox, assignment, slot, null)) {
                                    FieldEffortData effortData = new FieldEffortData(sandbox, 
                                            maxValue, TimeScale.hour);
                                    actualWorkField.storeData(sandbox, assignment, effortData, slot, null);
                                }
                            }catch(FieldPutDataException e){
                            }
                            
                        }else if (assignment instanceof NonLaborAssignment) {
                            Field actualWorkField = getActualUnitsAdjustmentField(true);
                            if(actualWorkField != null){
                              try {
                                  Slot slot = new Slot(item.start, item.finish);
                                  if (actualWorkField.isWritable(sandbox, assignment, slot, null)) {
                                      FieldUnitData unitData = new FieldUnitData(sandbox, 
                                              maxValue, new GenericUnitGroup(), GenericUnitGroup.eachUnit);
                                      actualWorkField.storeData(sandbox, assignment, unitData, slot, null);
                                  }
                              }catch(FieldPutDataException e){
                              }   
                            }                         
                        }
                    }
                }
                break;

            case 4:
            case 16:
            case 22:
            case 28:
            case 34:
            case 40:
            case 46:
            case 52:
            case 58:
            case 64:
            case 70: {
                int metricNum = 0;
                // Type 4 is metric 0. Types 16 to 70 come in steps of 6 and give metrics 1 to 10,
                // for example (16 - 16) / 6 + 1 = 1 and (70 - 16) / 6 + 1 = 10.
                if (item.type == 4)
                    metricNum = 0;
                else
                    metricNum = (item.type - 16) / 6 + 1;
                ud.parse(item.value, StaticContainer.getCurrentContainer().effortFormat);
                maxValue = ud.getDuration() / unitScaler;
                if (item.value.length() > 0)
                    assignment.setMetricWorkRange(metricNum, item.start, item.finish, Math
                            .max(maxValue, 0), !noAutodistribute);
            }
                break;

            case 5:
            case 17:
            case 23:
            case 29:
            case 35:
            case 41:
            case 47:
            case 53:
            case 59:
            case 65:
            case 71: {
                int metricNum = 0;
                // Type 5 is metric 0. Types 17 to 71 come in steps of 6 and give metrics 1 to 10,
                // for example (23 - 17) / 6 + 1 = 2.
                if (item.type == 5)
                    metricNum = 0;
                else
                    metricNum = (item.type - 17) / 6 + 1;
                cd.parse(item.value, StaticContainer.getCurrentContainer().costFormat);
                maxValue = cd.getValue();
                if (item.value.length() > 0)
                    assignment.setMetricCostRange(metricNum, item.start, item.finish,
                            new FieldCostData(sandbox, Math.max(maxValue, 0)));
            }
                break;

            case 6: {
                cd.parse(item.value, StaticContainer.getCurrentContainer().costFormat);
                maxValue = cd.getValue();
                if (item.value.length() > 0) {
                    Slot currentSlot = null;
                    FieldCostData savedCost = null;
                    
                    // The fixed cost of a non-labor assignment is set aside and cleared so that
                    // writing the actual cost range does not take it into account. It is put back
                    // only when it was positive.
                    savedCost = new FieldCostData();
                    if (assignment instanceof NonLaborAssignment) {
                        savedCost = ((NonLaborAssignment)assignment).getCostData();
                        ((NonLaborAssignment)assignment).setCostData(new FieldCostData());
                    }                    
                    assignment.setActualCostRange(item.start, item.finish,
                            new FieldCostData(sandbox, Math.max(maxValue, 0)));
                    if (assignment instanceof NonLaborAssignment && savedCost.getDoubleValue() > 0.0) {
                       ((NonLaborAssignment)assignment).setCostData(savedCost);
                    }                                        
                    Field targetField = null;
                    currentSlot = new Slot(item.start, item.finish);
                    
                    // A negative actual cost always goes to the cost adjustment field. A
                    // non-negative cost goes there only when the matching effort or units
                    // adjustment already holds a negative value for the same slot, so the two
                    // adjustments stay paired.
                    if(maxValue < 0.0d){
                        if (assignment instanceof LaborAssignment) {
                            targetField = getActualCostAdjustmentField();
                        } else if (assignment instanceof NonLaborAssignment) {
                            targetField = getActualCostAdjustmentAltField();
                        }
                    }else{
                        FieldData cost = null;
                        if (assignment instanceof LaborAssignment) {
                            if(getStartField(false) != null){
                               cost =        getStartField(false).fetchData(sandbox, object, currentSlot);                            
                               targetField = getActualCostAdjustmentField();                                                 
                            }                         
                        } else if (assignment instanceof NonLaborAssignment) {
                            if(getActualUnitsAdjustmentField(false) != null){
                              cost =         getActualUnitsAdjustmentField(false).fetchData(sandbox, object, currentSlot);
                              targetField = getActualCostAdjustmentAltField();                                         
                            }
                        }

                        // With no existing adjustment, or one that is zero or positive, nothing is
                        // written to an adjustment field.
                        if(cost == null || cost.getDoubleValue() >= 0.0d){
                            targetField = null;
                        }                                                   
                    }
                    
                    if(targetField != null){
                        try {
                            targetField.storeData(sandbox, assignment, new FieldCostData(sandbox, maxValue), currentSlot, null);
                        }catch (FieldPutDataException e) {
                        }                                        
                    }
                }
            }
                break;

            case 11:
            	// Percent complete is set through the field engine, and only when the field set
            	// has such a field. The value is not delayed.
            	if(percentCompleteField != null){
            		setFieldValue("Task", percentCompleteField, object,
                            "PercentComplete", item.value);
            	}
            	
                break;

            } // switch
        } // for each TS
        // Clear the series that received no values
        if (!response.isEmpty() || forceFlush) {
            if (cVirgin)
                assignment.clearActualWork();
            if (bVirgin)
                assignment.clearWork();
        }

        // When the assignment is scheduled past the last imported work value, the work after that
        // point is set to 0.0.
        if (updateThresholdInMs > 0
                && assignment.getScheduledFinish() > updateThresholdInMs)
            assignment.resetWorkRange(updateThresholdInMs, assignment
                    .getScheduledFinish(), 0.0);

        // The status is always 0 in this method.
        return status;
    }

    /**
     * Construct a field format from a fields type. This is used to determine
     * the field format for parsing imported strings. The format is set as the
     * field's display format when the field has none.
     * 
     * @param targetField
     *            The field to construct a format for.
     * @return The <code>FieldFormat</code> or null if one cannot be
     *         constructed.
     */
    private FieldFormat getFieldFormat(Field targetField,
            boolean asu) {
        
        // Formats are configured lazily the first time they are needed, when the boolean format
        // has not been set yet.
        if(StaticContainer.getCurrentContainer().booleanFormat == null){
            XML.configureFormats(this.secondaryTimeScale, this.primaryTimeScale);
        }
        
        FieldFormat format = null;

        switch (targetField.getType()) {
        case 1:
            format = StaticContainer.getCurrentContainer().doubleFormat;
            break;

        case 6:
            // When asu is set, a rate field is parsed as a unitless rate instead of with the
            // container rate format.
            if (asu)
                format = new FieldRateData.XMLUnitlessFormat(true);
            else
                format = StaticContainer.getCurrentContainer().rateFormat;
            break;

        case 5:
        case 7:
            format = StaticContainer.getCurrentContainer().effortFormat;
            break;

        case 16:
            // units (FieldUnitData), read in the form ExportXML writes them
            format = StaticContainer.getCurrentContainer().unitFormat;
            break;

        case 15:
            format = StaticContainer.getCurrentContainer().unitlessFormat;
            break;

        case 8:
            format = StaticContainer.getCurrentContainer().costFormat;
            break;

        case 17:
            format = StaticContainer.getCurrentContainer().unitFormat;
            break;

        case 3:
            format = StaticContainer.getCurrentContainer().booleanFormat;
            break;

        case 4:
            format = StaticContainer.getCurrentContainer().dateFormat;
            break;

        case 10:
            format = StaticContainer.getCurrentContainer().timeFormat;
            break;
        }
        // A display format already on the field wins over the format chosen by type. The type
        // format is only set as the display format when the field has none. Types not listed give
        // null.
        if (targetField.getDisplayFormat() == null) {
            if (format != null) {
                targetField.setDisplayFormat(format);
            }
        } else {
            format = targetField.getDisplayFormat();
        }

        return format;
    }

    /**
     * Construct a field format from a fields type. This is used to determine
     * the field format for parsing imported strings. The format is set as the
     * field's edit format when the field has none.
     * 
     * @param targetField
     *            The field to construct a format for.
     * @return The <code>FieldFormat</code> or null if one cannot be
     *         constructed.
     */
    private FieldFormat getDefaultFieldFormat(Field targetField) {
        if(StaticContainer.getCurrentContainer().booleanFormat == null){
            XML.configureFormats(this.secondaryTimeScale, this.primaryTimeScale);
        }
        
        FieldFormat format = null;
        switch (targetField.getType()) {
        case 1:
            format = StaticContainer.getCurrentContainer().doubleFormat;
            break;

        case 5:
        case 7:
            format = StaticContainer.getCurrentContainer().effortFormat;
            break;

        case 6:
            format = StaticContainer.getCurrentContainer().effortScaleFormat;
            break;
            
        case 9:
            format = StaticContainer.getCurrentContainer().costPerUnitEffortScaleFormat;
            break;

        case 15:
            format = StaticContainer.getCurrentContainer().costEffortScaleFormat;
            break;

        case 3:
            format = StaticContainer.getCurrentContainer().booleanFormat;
            break;

        case 4:
            format = StaticContainer.getCurrentContainer().dateFormat;
            break;

        case 10:
            format = StaticContainer.getCurrentContainer().timeFormat;
            break;
        }
        // Same rule as getFieldFormat, applied to the edit format. Here types 6, 9 and 15 use the
        // effort-scale variants.
        if (targetField.getEditFormat() == null) {
            if (format != null) {
                targetField.setEditFormat(format);
            }
        } else {
            format = targetField.getEditFormat();
        }

        return format;
    }

    /**
     * This overload always allows fields with a high alignment to be delayed.
     */
    private int setFieldValue(String sourceElt, Field targetField,
            FieldDataProvider targetObj, String fieldKey, String fieldVal) {
        return setFieldValue(sourceElt, targetField, targetObj, fieldKey,
                fieldVal, true);
    }

    private int setFieldValue(String sourceElt, Field targetField,
            FieldDataProvider targetObj, String fieldKey, String fieldVal,
            boolean delayPropagates) {

        int result = 0;

        // When the caller gives no element name, one is taken from the object type for error
        // messages. The Task check comes before TaskStep and TaskLink, so the order of the checks
        // decides the name.
        if (sourceElt.length() == 0) {
            if (targetObj instanceof Global) {
                sourceElt = "Global";
            } else if (targetObj instanceof Project) {
                sourceElt = "Project";
            } else if (targetObj instanceof Organization) {
                sourceElt = "Organization";
            } else if (targetObj instanceof JobClassification) {
                sourceElt = "JobClass";
            } else if (targetObj instanceof Skill) {
                sourceElt = "Skill";
            } else if (targetObj instanceof User) {
                sourceElt = "User";
            } else if (targetObj instanceof Task) {
                sourceElt = "Task";
            } else if (targetObj instanceof TaskStep) {
                sourceElt = "TaskStep";
            } else if (targetObj instanceof TaskLink) {
                sourceElt = "TaskLink";
            } else if (targetObj instanceof CostCategory) {
                sourceElt = "CostCategory";
            } else if (targetObj instanceof Cost) {
                sourceElt = "Cost";
            } else if (targetObj instanceof LaborResource) {
                sourceElt = "Resource";
            } else if (targetObj instanceof LaborAssignment) {
                sourceElt = "LaborAssignment";
            } else if (targetObj instanceof NonLaborAssignment) {
                sourceElt = "NonLaborAssignment";
            }
        }
        try {
            final FieldFormat storeFormat = null;
            FieldFormat f = null;
            // A key that matches the field heading is parsed with the edit format. Any other key
            // uses the display format.
            if (targetField.getHeading() != null
                    && targetField.getHeading().equals(fieldKey)) {
                f = getDefaultFieldFormat(targetField);
            } else {
                f = getFieldFormat(targetField, false);
            }

            // Values of fields with an alignment of 1000 or more are deferred
            if (delayPropagates && targetField.getAlignment() >= 1000) {
                delayedItems.add(new XML.DelayedDataItem(targetObj, targetField,
                        fieldKey, fieldVal));

            } 
            else if (targetField.isSortable() 
                    && targetField.isWritable((FieldSandbox) sandbox, 
                                              targetObj, (Slot)null, (FieldContext)null)) {
                try {
                        // writability was checked above
                        targetField.putData(getSandbox(), targetObj,
                                fieldVal, null, f);
                } catch (FieldPutDataException e) {
                    // For labor assignments the message names the resource instead of using
                    // toString. The message template depends on whether the exception carries
                    // text.
                    String xtraMessage = "";
                    String e2 = e.getMessage();
                    String objectName = targetObj.toString();
                    if(targetObj instanceof LaborAssignment){
                        objectName = ((LaborAssignment)targetObj).getResource().getDisplayName();
                    }
                    String msg = null;
                    if (e2 != null && e2.length() > 0) {
                        Object params[] = { e2, sourceElt, objectName,
                                fieldKey, fieldVal };
                        msg = MessageFormat.format(messages
                                .getString("Field_Put_Exception"), params);
                    } else {
                        Object params[] = { sourceElt, fieldKey, fieldVal,
                                objectName };
                        msg = MessageFormat.format(messages
                                .getString("Invalid_Field_Value"), params);
                    }
                    reportError(msg);
                }
            }
        } catch (UserCancelException e) {
            throw e;
        } catch (NumberFormatException e) {
            Object params[] = { sourceElt, fieldKey, fieldVal,
                    targetObj.toString() };
            reportError(MessageFormat.format(messages
                    .getString("Number_Format_Error"), params));
        } catch (Throwable e) {
            String lastPart = targetObj.toString();
            if(targetObj instanceof LaborAssignment){
                lastPart = ((LaborAssignment)targetObj).getResource().getDisplayName();
            }
            Object params[] = { sourceElt, fieldKey, fieldVal,
                    lastPart };
            reportError(MessageFormat.format(messages.getString("Data_Error"),
                    params));

        }
        // Always 0. Errors are only reported through reportError.
        return result;
    }

    /**
     * Only Resource elements are handled. Each child reads only a text node directly under it, so
     * a child whose first node is not text gives an empty value. A non-numeric Type or PSType
     * throws out of this method.
     */
    private void readResourceNode(Node node) throws Throwable {
    // Maps the UID of a <Resource> node to an existing cost or labor resource
    //
        String name = "";
        String code = "";
        int resMapId = -1;

        if (node.getNodeType() != Node.ELEMENT_NODE)
            return;

        String key = node.getNodeName();
        boolean isCost = false;
        int psType = -1;
        int nType = -1;

        if (!key.equalsIgnoreCase("Resource"))
            return;

        int count = 0;
        for (Node child = node.getFirstChild(); child != null; child = child
                .getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                String name1 = child.getNodeName();
                Node child2 = child.getFirstChild();
                if (child2 == null)
                    continue;
                String value = "";
                if (child2.getNodeType() == Node.TEXT_NODE)
                    value = child2.getNodeValue();

                if (name1.equals("Name")) {
                    name = value;
                } else if (name1.equals("Code")) {
                    code = value;
                } else if (name1.equals("Type")) {
                    nType = Integer.parseInt(value);
                } else if (name1.equals("PSType")) {
                    psType = Integer.parseInt(value);
                } else if (name1.equals("UID")) {
                    try {
                        resMapId = Integer.parseInt(value);
                        // Returning here leaves UID 0 unmapped, even when the Name or Code
                        // children come after it.
                        if (resMapId == 0)
                            // UID 0 is not mapped
                            return;

                    } catch (NumberFormatException e) {
                        // A non-numeric UID is skipped and resMapId stays -1, so a match is then
                        // stored under -1.
                        continue;
                    }
                }
            }
        }
        // PSType takes precedence over Type: PSType 1 means labor and any other PSType means cost.
        // Without PSType, only Type 0 means cost, and every other case is labor.
        if (psType > -1) {
            if (psType == 1) {
                isCost = false;
            }
            else {
                isCost = true;
            }
        }
        else
        {
            if (nType == 0) {
                isCost = true;
            }
        }

        if (isCost) {
            Cost curcost = null;

            // A code, when present, is used for the lookup instead of the name, and the name is
            // then ignored.
            if (code.length() > 0) {
                curcost = (getSandbox().getCosts()).findByCode(code);
                if (log.isDebugEnabled())
                    log.debug("Read XML <Resource> : ResMap [" + resMapId
                            + "]" + " = " + code);

            } else {
                curcost = (getSandbox().getCosts()).findByName(name);
                if (log.isDebugEnabled())
                    log.debug("Read XML <Resource> : ResMap [" + resMapId
                            + "]" + " = " + name);
            }
            if (curcost != null)
                importedByUid.put(new Integer(resMapId), curcost);

        } else {
            LaborResource curres = null;
            if (code.length() > 0) {
                // Labor resources are looked up by code in costFieldLookup and by name in
                // resourcesByName2. Both maps must be filled before this runs.
                curres = (LaborResource) costFieldLookup.get(code);
                if (curres != null) {
                    if (log.isDebugEnabled())
                        log.debug("Read XML <Resource> : ResMap [" + resMapId
                                + "]" + " = " + code);
                } else {
                    if (log.isDebugEnabled())
                        log.debug("Read XML *NOT FOUND* <Resource> : ResMap ["
                                + resMapId + "]" + " = " + code);
                }
                
            } else {
                curres = (LaborResource) resourcesByName2.get(name);
                if (curres != null) {
                    if (log.isDebugEnabled())
                        log.debug("Read XML <Resource> : ResMap [" + resMapId
                                + "]" + " = " + name);
                } else {
                    if (log.isDebugEnabled())
                        log.debug("Read XML *NOT FOUND* <Resource> : ResMap ["
                                + resMapId + "]" + " = " + name);
                }
            }
            // Unmatched resources are only logged, so later lookups by this UID find nothing.
            if (curres != null)
               importedByUid.put(new Integer(resMapId), curres);
        }
        return;
    }


    private void createUserFromPerson(Person curPerson) {
        User curuser = new User(getSandbox(), curPerson, false);
        String UserId = curPerson.getExternalId();
        String UserName = curuser.getPersonName().getDisplayName();
        BasicUser tmpuser = null;

        // A user is matched by external id when the person has one, otherwise by display name.
        if (UserId.length() > 0) {
            tmpuser = (BasicUser) (getSandbox().getUserCache())
                    .getUserByExposedId(UserId);
            // The ADMIN id is never created or changed here.
            if (UserId.equals("ADMIN"))
                return;

        } else {
            tmpuser = (BasicUser) (getSandbox().getUserCache())
                    .getUserByDisplayName(UserName);
        }
        // A new user is added only when no match exists. userCount counts only the users added,
        // and DB state 2 is set before the add.
        if (tmpuser == null) {
            if (log.isDebugEnabled())
                log.debug("Import XML Create New User from Resource, Name : "
                        + UserName);
            this.userCount += 1;
            curuser.setDBstate(2);
            (getSandbox().getUserCache())
                    .addUser((BasicUser) curuser);
        }
    }



    // Imports resources, cost items and their related data from an XML document into a sandbox.


    /**
     * Reads one <Resource> element and adds it to the sandbox, either as a Cost (expense or
     * material) or as a LaborResource. Non-element nodes and elements with another name are
     * ignored. Malformed numbers in Type, PSType, MaxUnits, DefaultRate or CalendarUID are not
     * caught here and propagate to the caller. Only UID has its parse error swallowed.
     */
    private void importResource(Node resourceNode)
        throws Throwable
    {
        if (resourceNode.getNodeType() == Node.ELEMENT_NODE)
        {
            // deal with resources
            if (resourceNode.getNodeName().equalsIgnoreCase("Resource"))
            {
                LinkedNodeList textNodes = new LinkedNodeList<>();

                String key = null;

                UnitGroup unitGroup = null;

                LaborResource rs = null;

                rs = new LaborResource(getSandbox(), -1L, defaultOrgId);
                rs.setVersion(1);
                LaborResource myRow = rs;
                String orgName = "";
                Organization defaultOrg = null;
                LinkedNodeList laborResourceSkills = new LinkedNodeList<>();
                      
                DatedDoubleSlotList rsAvailability = new DatedDoubleSlotList();

                DatedDoubleSlotList costRates = new DatedDoubleSlotList();

                SlotLinkedList rates = new SlotLinkedList();

                String unitGroupName = "";
                String units = "";
                String groupName = "";
                String materialLabel = "";
                String roundTo = "";
                String baseCalendarName = "";
                String workScheduleName = "";
                String resourceName = "";
                String code = "";
                String defaultRateValue = "";
                String standardRateValue = "";
                String maxUnitsValue = "";
                String firstName = "";
                String middleName = "";
                String lastName = "";

                XML.XMLDataItem xmlDataItem1 = null;
                XML.XMLDataItem xmlDataItem2 = null;
                XML.XMLDataItem xmlDataItem3 = null;
                XML.XMLDataItem xmlDataItem4 = null;

                int calendarUid = -1;
                int uid = -1;
                int oldtype = -1;
                int type = -1;

                double defaultRate = 1;
                double standardRate = 0.0;
                double maxUnits = 0;

                boolean fromMaterial = false;
                int isChildCost = 0;

                Vector extendedAttributes = new Vector();

                for (Node node1 = resourceNode.getFirstChild(); node1 != null; node1 = node1.getNextSibling())
                {
                    if (node1.getNodeType() == Node.ELEMENT_NODE)
                    {
                        key = node1.getNodeName();    
                        Node vnode = node1.getFirstChild();
                        
                        if (vnode != null)
                        {
                            String myValue = "";
                            if (vnode.getNodeType() == Node.TEXT_NODE)
                            {                           
                                myValue = vnode.getNodeValue();
                            }

                            Field field = getSandbox().getResourceFields().getFieldByName(key);
                            Field costField = getSandbox().getCostFields().getFieldByName(key);

                            if (field != null)
                            {
                                 if(key.equals("FirstName"))
                                {
                                    firstName = myValue;
                                    xmlDataItem1 = new XML.XMLDataItem(key, myValue);
                                } 
                                else if(key.equals("MiddleName"))
                                {
                                    middleName = myValue;
                                    xmlDataItem2 = new XML.XMLDataItem(key, myValue);
                                } 
                                else if(key.equals("LastName"))
                                {
                                    lastName = myValue;
                                    xmlDataItem3 = new XML.XMLDataItem(key, myValue);
                                }                               
                                else if(key.equals("Name"))
                                {
                                    resourceName = myValue;
                                    xmlDataItem4 = new XML.XMLDataItem(key, myValue);
                                } 
                                else
                                {
                                    textNodes.addLast(new XML.XMLDataItem(key, myValue));
                                }
                            }
                            else
                            {
                               // Child elements are read in document order. Once a Type other than
                               // "0" or a PSType of 1 has set isChildCost, later cost-only fields
                               // are no longer collected for the cost path. Elements that come
                               // before Type are still collected.
                               if (isChildCost == 0 && costField != null)
                               {
                                   //this is a Expense/Material
                                   fromMaterial = true;

                                   if(key.equals("Name"))
                                   { 
                                       resourceName= myValue;
                                   }

                                   // a WorkSchedule after the CalendarUID names the item's own calendar (applied with
                                   // the calendars below), not a work schedule for its WorkSchedule field
                                   if (!key.equals("WorkSchedule") || calendarUid == -1)
                                       textNodes.addLast(new XML.XMLDataItem(key, myValue));
                           
                                   if(key.equals("UnitGroup"))
                                   {
                                       unitGroupName = myValue;
                                       unitGroup = this.sandbox.findUnitGroup(unitGroupName);

                                       if (unitGroup == null && costFieldsEnabled)
                                       {
                                            Object[] args2 = { "Resource", "UnitGroup", unitGroupName, resourceName };
                                            reportError(MessageFormat.format(messages.getString("Invalid_Unit_Group"), args2));
                                       }
                                    } 
                                    else if(key.equals("RoundTo"))
                                    {
                                        roundTo = myValue;
                                    } 
                                    else if(key.equals("DisplayUnit"))
                                    {
                                        units = myValue;

                                        if (unitGroup != null)
                                        {
                                            if ((unitGroup.findUnit(units)) == null && costFieldsEnabled)
                                            {
                                                Object[] args2 = { "Resource", "DisplayUnit", units, resourceName };
                                                reportError(MessageFormat.format(messages.getString("Invalid_Display_Unit"), args2));
                                            }
                                        }
                                    } 
                                    else if(key.equals("MaterialLabel"))
                                    {
                                        materialLabel = myValue;
                                    } 
                                    else if(key.equals("Group"))
                                    {
                                        groupName = myValue;
                                    }
                               }
                           }

                           if (key.equals("Name"))
                           {
                               resourceName = myValue;
                           } 
                           else if (!key.equals("ID"))    
                           {    
                                if(key.equals("Code"))
                                {
                                    // Code is only honoured when forceFlush is set. Otherwise code
                                    // stays empty, and matching against existing rows falls back
                                    // to the name.
                                    if (forceFlush)
                                    {
                                        code = myValue;
                                    }
                                } 
                                else if(key.equals("Type"))
                                {
                                   // Type "0" marks an expense or material. Any other value marks
                                   // a labor resource and stops later cost-only fields from being
                                   // treated as material data.
                                   type = Integer.parseInt(myValue);

                                   fromMaterial = myValue.equals("0");
                                   if (!fromMaterial)
                                   {
                                       isChildCost = 1;
                                   }
                                } 
                                else if(key.compareToIgnoreCase("PSType") == 0)
                                {
                                    // PSType overrides Type: 1 means labor resource and anything
                                    // else means cost. It also resets isChildCost back to 0 for
                                    // cost rows, so it can undo an earlier Type.
                                    oldtype = Integer.parseInt(myValue);

                                    if(oldtype == 1)
                                    {
                                        fromMaterial = false;
                                    } 
                                    else
                                    {
                                        fromMaterial = true;
                                    }

                                    if (!fromMaterial)
                                    {
                                        isChildCost = 1;
                                    } 
                                    else
                                    {
                                        isChildCost = 0;
                                    }
                                } 
                                else if(key.equals("UID"))
                                {
                                    try
                                    {
                                       uid = Integer.parseInt(myValue);

                                       if (uid == 0)
                                       {
                                            // A UID of 0 drops the whole element before anything
                                            // is added or counted. If UID cannot be parsed, uid
                                            // stays -1 and the element is still imported.
                                            return;
                                       }
                                    }
                                    catch (NumberFormatException ex)
                                    {
                                        // ignore this error
                                    }
                                } 
                                else if(key.equals("Organization"))
                                {
                                    orgName = myValue;
                                } 
                                else if(key.equals("JobClass"))
                                {
                                    JobClassification jobClass = getSandbox().findJobClassification(myValue);

                                    if(jobClass != null )
                                    {
                                        rs.setJobClassification(jobClass);
                                    } 
                                    else if (importResources)
                                    {
                                        Object[] args2 = { "Resource", key, myValue, resourceName };
                                        reportError(MessageFormat.format(messages.getString("Data_Error"), args2));
                                    }
                                } 
                                else if(key.equals("Skill"))
                                {
                                    Skill skill = getSandbox().findSkill(myValue);
                                    if (skill != null)
                                    { 
                                        laborResourceSkills.add(skill);
                                    } 
                                    else if (importResources)
                                    {
                                        Object[] args2 = { "Resource", key, myValue, resourceName };
                                        reportError(MessageFormat.format(messages.getString("Data_Error"), args2));
                                    }
                                } 
                                else if(key.equals("MaxUnits"))
                                {
                                    maxUnitsValue = myValue;

                                    maxUnits = Double.parseDouble(maxUnitsValue);
                                } 
                                else if(key.equals("AvailabilityPeriods"))
                                {
                                    double factor2 = 1;

                                    // For cost rows with a non-time display unit, availability is
                                    // scaled by the day tick length. Time-based units keep a
                                    // factor of 1.
                                    if (isChildCost == 0 && costFieldsEnabled)
                                    {
                                        if (unitGroupName.length() > 0)
                                        {
                                            unitGroup = this.sandbox.findUnitGroup(unitGroupName);

                                            if (unitGroup != null)
                                            {
                                                Unit unit = unitGroup.findUnit(units);
                                                if (unit != null && !(unit instanceof TimeScale))
                                                {
                                                    factor2 = TimeScale.day.getTickLength();
                                                }
                                            }
                                        } 
                                        else if (oldtype > -1 && type == 1)
                                        {
                                            // Legacy rows (PSType given and Type 1) without a unit
                                            // group fall back to the sandbox group with id -10,
                                            // keeping factor 1.
                                            unitGroup = this.sandbox.getUnitGroup(-10L);
                                        }
                                        else
                                        {
                                            factor2 = TimeScale.day.getTickLength();
                                        }
                                    }

                                    rsAvailability = readAvailabilityPeriods(node1, fromMaterial, factor2);
                                } 
                                else if (isChildCost == 0 && key.equals("StandardRate"))
                                {
                                    standardRateValue = myValue;

                                    FieldCostData costdata = new FieldCostData(this.sandbox);

                                    costdata.parse(myValue, StaticContainer.getCurrentContainer().altCostFormat);
                                    standardRate = costdata.getValue();
                                } 
                                else if(key.equals("Rates"))
                                {
                                    double factor2 = 1;

                                    if (isChildCost == 0 && costFieldsEnabled)
                                    {
                                        if (unitGroupName.length() > 0)
                                        {
                                            unitGroup = this.sandbox.findUnitGroup(unitGroupName);

                                            if (unitGroup != null)
                                            {
                                                Unit unit = unitGroup.findUnit(units);
                                                // Rates use the hour tick length when the display
                                                // unit is a TimeScale. This is the opposite test
                                                // from AvailabilityPeriods and DefaultRate, which
                                                // scale non-time units by the day tick length.
                                                if (unit != null && unit instanceof TimeScale)
                                                {
                                                    factor2 = TimeScale.hour.getTickLength();
                                                }
                                            }
                                        } 
                                        else if (oldtype > -1 && type == 1)
                                        {
                                            unitGroup = this.sandbox.getUnitGroup(-10L);
                                            factor2 = (TimeScale.hour).getTickLength();
                                        }
                                    }                             
                                    loadRates(node1, costRates, rates, fromMaterial, factor2);

                                } 
                                else if(key.equals("DefaultRate"))
                                {
                                    double factor2 = 1;

                                    if (isChildCost == 0 && costFieldsEnabled)
                                    {
                                        if (unitGroupName.length() > 0)
                                        {
                                            unitGroup = this.sandbox.findUnitGroup(unitGroupName);

                                            if (unitGroup != null)
                                            {
                                                Unit unit = unitGroup.findUnit(units);
                                                if (unit != null && !(unit instanceof TimeScale))
                                                {
                                                    factor2 = TimeScale.day.getTickLength();
                                                }
                                            }
                                        } 
                                        else if (oldtype > -1 && type == 1)
                                        {
                                            unitGroup = this.sandbox.getUnitGroup(-10L);
                                        }
                                        else
                                        {
                                            factor2 = TimeScale.day.getTickLength();
                                        }
                                    }

                                    defaultRateValue = myValue;
                                    defaultRate = Double.parseDouble(defaultRateValue);
                                    // Only materials are rescaled. For example, a DefaultRate of
                                    // 10 with a factor equal to the day tick length becomes 10
                                    // divided by that tick length. Labor resources keep the raw
                                    // value.
                                    if (fromMaterial)
                                    {
                                        defaultRate /= factor2;
                                    }
                                }
                                else if(key.equals("WorkSchedule"))
                                {
                                   workScheduleName = myValue;
                                } 
                                else if(key.equals("CalendarUID"))
                                {
                                   calendarUid = Integer.parseInt(myValue);
                                } 
                                else if(key.equals("ExtendedAttribute"))
                                {
                                    XML.CustomFieldItem xmlCustomFieldItem = readExtendedAttribute(node1);
                                    if (xmlCustomFieldItem != null)
                                    {
                                        extendedAttributes.add(xmlCustomFieldItem);
                                    }
                                } 
                            }
                        }
                    }
                }
              
                // The type decision uses PSType when present (1 means resource) and otherwise Type
                // (0 means cost). With neither element, type stays -1 and the row becomes a
                // resource.
                boolean isCost = false;

                if (oldtype > -1)       
                {
                    if (oldtype == 1)
                    {
                        isCost = false;
                    
                    } 
                    else
                    {
                        isCost = true;
                    } 
                } 
                else
                {
                    if (type == 0)
                    {
                        isCost = true;
                    } 
                    else
                    {
                        isCost = false;
                    }
                } 

                // Rows of a kind that is not enabled are dropped silently, with no error and no
                // count.
                if (!isCost && !importResources)
                {
                    return;
                    
                }
                else if (isCost && !costFieldsEnabled)
                {
                    return;
                } 

                boolean needDefaultOrg = true;

                if (orgName.length() > 0) // Was org specified in the import file?
                {
                    Organization org;

                    if (isCost) 
                    {

                      org = (Organization) costOrgsByName.get(orgName);
                    }
                    else
                    {
                      org = (Organization) activeOrgs.get(orgName);
                    }
                   
                     // organizationsByName covers all organizations, while activeOrgs and
                     // costOrgsByName hold only those usable for the row's kind. A name found only
                     // in the full map is rejected outright instead of falling back to the default
                     // organization.
                     Organization org2 = (Organization) organizationsByName.get(orgName);
                                 

                    if (org != null)
                    {
                        // Is the org valid, and does the user have appropriate write access to add this resource in the org
                        rs.setOrganization(org); 
                        needDefaultOrg = false;
                    } 
                    else if (org2 != null)
                    {

                        Object[] args2 = {"Resource", "Organization", orgName, resourceName};
                        String message = MessageFormat.format(messages.getString("Invalid_Res_Org"), args2);
                        log.warn("Import XML *FAILED* <Resource> : " + resourceName + "  No access to org: " + orgName);
                        reportError(message);
                        return;
                    }

                    // An organization name that is unknown everywhere falls back to the kind's
                    // default organization, and this is reported as a message. If no default
                    // exists, the organization set when rs was constructed stays.
                    if (needDefaultOrg)
                    {
                        // Not found, so use the default organization
                        if (!isCost && defaultResourceOrg != null)
                        {
                            org = defaultResourceOrg;
                        } 
                        else if (isCost && defaultCostItemOrg != null)
                        {
                            org = defaultCostItemOrg;
                        }

                        if (org != null)
                        {
                            rs.setOrganization(org); 

                            // add a message for this case;
                             Object[] args2 = {"Resource", resourceName, org.getOrgName() };
                            String verbose2 = MessageFormat.format(messages.getString("Added_User_Org"), args2);

                                if (log.isDebugEnabled())
                                {
                                   log.debug("Import XML <Resource> : " + resourceName + ", set to default org: " + org.getOrgName());
                                }

                                reportError(verbose2);

                        }
                    }

                } 
                else
                {
                    // Without an Organization element, the default organization for the row's kind
                    // is used when one is configured, and nothing is reported.
                    if (!isCost && defaultResourceOrg != null)
                    {
                        defaultOrg = defaultResourceOrg;
                        
                    } 
                    else if (isCost && defaultCostItemOrg != null)
                    {
                        defaultOrg = defaultCostItemOrg;
                    }

                    
                    if (defaultOrg != null)
                    {
                        rs.setOrganization(defaultOrg);

                        if (log.isDebugEnabled())
                        {
                             log.debug("Import XML <Resource> : " + resourceName + ", set to default org: " + defaultOrg.getOrgName());
                        }
                    }
                }

                if (isCost ) 
                {
                    Cost cost = new Cost(getSandbox(), -1L, defaultOrgId);
                    cost.setVersion(1);
           
                    Cost costChk = null;
                    
                    // An existing cost is matched by code first and by name only when no code was
                    // given: the working item (the one the Cost Items tab shows and edits) where there
                    // is one, else the published one. Its data is copied into a fresh Cost object, so
                    // imported fields overwrite the copy.
                    if (code.length() > 0)
                    {
                        costChk = getSandbox().getWorkingCosts().findByCode(code);
                        if (costChk == null)
                            costChk = getSandbox().getCostList().findByCode(code);
                    } 
                    else if (resourceName.length() > 0)
                    {                        
                        costChk = getSandbox().getWorkingCosts().findByName(resourceName);
                        if (costChk == null)
                            costChk = getSandbox().getCostList().findByName(resourceName);
                    }

                    if (costChk != null)
                    {
                        cost.copyFrom(costChk);

                        // DBstate 2 is the state this method gives to newly created rows. Keeping
                        // it stops an unsaved match from being treated as an update.
                        if (costChk.getDBstate() == 2)
                        {
                            cost.setDBstate(2);
                        }
                    }


                    cost.setName(getSandbox(), resourceName);
                    cost.setOrgFrom(defaultOrgId, rs.getOrganization());

                    ExtIterator iterator = textNodes.extIterator();

                    iterator.reset();

                    while (iterator.hasNext())
                    {
                        XML.XMLDataItem xmlDataItem = (XML.XMLDataItem) iterator.current();

                        Field field = getSandbox().getCostFields().getFieldByName(xmlDataItem.key);

                        if (field != null)
                        {
                            setFieldValue("Cost", field, cost, xmlDataItem.key, xmlDataItem.value); 
                        }
                        iterator.next();
                    }


                    // Legacy labor-style rows (PSType given, Type 1) get open-ended slots covering
                    // 0 up to the fixed end value. These are built from StandardRate (converted
                    // per hour tick) and MaxUnits, but only when no explicit Rates or
                    // AvailabilityPeriods were read.
                    if (oldtype > -1 && type == 1)
                    {
                        if (costChk != null && unitGroupName.length() == 0)
                        {
                            unitGroupName = this.sandbox.getUnitGroup(-10L).getName();
                            cost.setUnitGroupByName(unitGroupName);
                        }

                        if (costRates.count() == 0 && standardRateValue.length() > 0)
                        {
                            double val = standardRate / (TimeScale.hour).getTickLength();
                            costRates.addSlot(new DatedDoubleSlot(0L, 4102387200000L, val));
                        }

                        if (rsAvailability.count() == 0 && maxUnitsValue.length() > 0)
                        {
                            rsAvailability.addSlot(new DatedDoubleSlot(0L, 4102387200000L, maxUnits));
                        }
                    }

                    // Builds a unit group from Group and MaterialLabel when no UnitGroup was
                    // given. For example, Group "" and label "Bag" give group "Bag UnitGroup" with
                    // unit "Bag". Group "Paint" and label "" give group "Paint" with unit "Paint
                    // Unit".
                    if (unitGroupName.length() == 0 && (groupName.length() > 0 || materialLabel.length() > 0))
                    {
                         String groupString = groupName.length() > 0 ? groupName : materialLabel + " UnitGroup";
                         String unitString = materialLabel.length() > 0 ? materialLabel : groupString + " Unit";

                        UnitGroup group = this.sandbox.findUnitGroup(groupString);

                        DefaultUnit defaultUnit = null;

                        if (group == null)
                        {
                            defaultUnit = new DefaultUnit(this.nextTempId(), unitString, "", 1.0, "");
                            DefaultUnitGroup newGroup = new DefaultUnitGroup(this.nextTempId(), groupString, false);

                            // A group created here is new (state 2) and counted in skippedCount2.
                            newGroup.setDBstate(2);
                            newGroup.addUnit(defaultUnit, true);

                            getSandbox().addUnitGroup(newGroup, true);
                            this.skippedCount2++;
                        } 
                        else if (group.findUnit(unitString) == null)
                        {
                            defaultUnit = new DefaultUnit(this.nextTempId(), unitString, "", 1.0, "");
                            // A unit added to an existing group marks that group as changed (3),
                            // unless the group is itself new in this import.
                            if (((DefaultUnitGroup) group).getDBstate() != 2)
                            {
                                ((DefaultUnitGroup) group).setDBstate(3);
                            }
                            group.addUnit(defaultUnit, true);
                        }
                        cost.setUnitGroupByName(groupString);
                        cost.setDisplayUnitByName(unitString);
                        cost.setRoundUnitByName(unitString);
                    }


                    if (rsAvailability.count() > 0)
                    {
                        cost.setAvailSlots(rsAvailability);
                    }                    
                
                    // Only the first slot of the parsed Rates list becomes the standard rate. The
                    // dated list from the same Rates element is stored separately through
                    // setRates.
                    if (rates.count() > 0)
                    {
                        cost.setDefaultRate(((DatedDoubleSlot) rates.first()).getValue());
                    }                     
                    if (costRates.count() > 0)
                    {
                        cost.setRateSlots(costRates);
                    }                                        


                    if (defaultRateValue.length() > 0)
                    {
                        cost.setDefaultRate(defaultRate);                
                    } 

                    for (int index = 0; index < extendedAttributes.size(); index++)
                    {
                        importCustomField("Cost", cost, (XML.CustomFieldItem)
                        extendedAttributes.elementAt(index));
                    }                                        

                      
                    // CalendarUID is used only when no WorkSchedule name was given. It is resolved
                    // to a name through the container's viewMap, and the lookup may return null.
                    if (workScheduleName.length() == 0)
                    {
                        if (calendarUid != -1)
                        {

                          workScheduleName = (String) StaticContainer.getCurrentContainer().viewMap.get(new Integer(calendarUid));
                        }
                    }
                    

                    if (workScheduleName != null && workScheduleName.length() > 0)
                    {
                        WorkSchedule workCal = (WorkSchedule) StaticContainer.getCurrentContainer().rowMap.get(workScheduleName);
                        Integer baseCalUid = (Integer) assignmentMap.get(workScheduleName);

                        WorkSchedule baseCal = null;

                         // A base calendar is applied only when the work schedule has a recorded
                         // base UID. If that base cannot be found, the error is reported and the
                         // cost keeps its calendar unchanged.
                         if (baseCalUid != null)
                        {
                            int baseUid = baseCalUid;
                            baseCalendarName = (String) StaticContainer.getCurrentContainer().viewMap.get(new Integer(baseUid));
                            baseCal = (WorkSchedule) StaticContainer.getCurrentContainer().columnMap.get(baseCalendarName);
                            if (baseCal == null)
                            {

                                Object[] args2 = {"Resource", rs.getFullName(), baseCalendarName};
                                String message = MessageFormat.format(messages.getString("Invalid_Res_BaseCalendar"), args2);
                                log.warn("Import XML *ERROR* <Resource> Res: " + rs.getFullName() + "  Base Calendar not found: " + baseCalendarName);
                                reportError(message);

                            }
                            else
                            {
                                cost.getCalendar().getWorkSchedule().copyFrom(workCal);
                                cost.getCalendar().setBaseCalendar(baseCal);
                            }

                        }  
                        else if (costChk != null)
                        {

                            baseCal = costChk.getCalendar().getBaseCalendar();
                            workCal = costChk.getCalendar().getWorkSchedule();
                            cost.getCalendar().getWorkSchedule().copyFrom(workCal);
                            cost.getCalendar().setBaseCalendar(baseCal);

                        } 
                    }
                 

                    // An existing cost is updated in place only when its current organization is
                    // usable for costs. Its linked id, code and internal version are kept so the
                    // row maps onto the stored record.
                    if (costChk != null)
                    { 
                        Organization org3 = costChk.getOrganization();

                        String orgNameAlt = org3.getOrgName();

                        Organization org2 = (Organization) costOrgsByName.get(orgNameAlt);

                        if (org2 != null)
                        {
       
                             cost.setInternalID(costChk.getInternalID());
                              cost.setCode(costChk.getCode());

                            if (cost.getDBstate() != 2)
                            {
                                cost.setDBstate(3);
                            }

                            cost.setInternalVersion(costChk.getInternalVersion());
                        } 
                        else
                        {
                            Object[] args2 = {"Resource", "Organization", orgNameAlt, cost.getDisplayName()};
                            String message = MessageFormat.format(messages.getString("Invalid_Cost_CurOrg"), args2);
                            log.warn("Import XML *ERROR* <Resource> : " + cost.getDisplayName() + "  No access to org: " + orgNameAlt);

                                                       
                            // Maps the UID to the existing cost so later references from this file
                            // resolve to it.
                            importedByUid.put(new Integer(uid), costChk);
                            
                            reportError(message);

                        }
                    } 
                    else
                    {
                        // A new cost gets a temporary negative-range id from nextTempId, and a
                        // code made unique against existing ones.
                        cost.setInternalID(nextTempId()); 
                        makeUniqueCostId(code, cost);

                        cost.setDBstate(2);
                    }

                    if (log.isDebugEnabled())
                    {
                         log.debug("Import XML <Resource> : " + cost.getDisplayName());
                    }

                    //cost item count
                    this.costCount++;

                    this.sandbox.addCost(cost);
                    // Later elements of the file refer to rows by UID, so this mapping must be
                    // made after the row is final.
                    importedByUid.put(new Integer(uid), cost);
                              
                } 
                else
                {
                    // Person name parts take precedence over Name. When any part is present, the
                    // parts are re-queued at the front of textNodes, since the Name branch alone
                    // would not set them. After the addFirst calls, the order is last, middle,
                    // then first name.
                    if(firstName.length() > 0 || middleName.length() > 0 || lastName.length() > 0)
                    {
                        rs.getPerson().setName(new PersonName(firstName,middleName,lastName));
                        if (xmlDataItem1 != null)
                        {
                            textNodes.addFirst(xmlDataItem1);
                        }

                        if (xmlDataItem2 != null)
                        {
                            textNodes.addFirst(xmlDataItem2);
                        }

                        if (xmlDataItem3 != null)
                        { 
                            textNodes.addFirst(xmlDataItem3);
                        }
                    } 
                    else if(resourceName.length() > 0)
                    {
                        setFieldValue("Resource", getSandbox().getResourceFields().getFieldByName("Name"),
                        myRow, "Name", resourceName);

                        if (xmlDataItem4 != null)
                        { 
                            textNodes.addFirst(xmlDataItem4);
                        }
                    }

                     String rsName = rs.getFullName();
                     LaborResource chkRs = null;
                     
                    // An existing resource is matched by code when one is given. Otherwise it is
                    // matched by full name, and only to a stored row (internal id not negative)
                    // whose full name matches exactly.
                    if (code.length() > 0)
                    {
                        chkRs = (LaborResource) fieldRegistry.get(code);
                    } 
                    else if (rsName.length() > 0)
                    {
                        chkRs = (LaborResource) resourcesByName.get(rsName);

                        if (chkRs != null)
                        {
                            if (chkRs.getInternalId() < 0)
                            {
                                chkRs = null;
                            } 

                            else if (!chkRs.getFullName().equals(rsName))
                            {
                                chkRs = null;                                 
                            }
                        }
                   }

                    long internalID = -1;
                    User user = null;


                    if (chkRs == null)
                    {
                        // Without a matching resource, a user is looked up by code, or by name
                        // when there is a current user. A name match counts only if the full name
                        // is identical.
                        if (code.length() > 0) 
                        {   
                            user = (User) assignmentMap2.get(code);

                            if (code.equals("ADMIN"))
                            {
                                // The ADMIN code must always resolve to a user. Verify.check fails
                                // the import otherwise.
                                Verify.check(user != null, "ADMIN user not found!");
                            }

                             if(user != null)
                            {
                                internalID = user.getInternalID();
                            }                               
                        }                                   
                        else
                        {
                            if (user == null && getSandbox().getCurrentUser() != null)
                            {
                                 user = (User) calendarUidMap.get(rsName);

                                    if (user != null)
                                    {
                                        internalID = user.getInternalID();

                                        // a matching duplicate user must have same id AND name

                                        if (!user.getFullName().equals(rsName))
                                        {
                                            user = null;
                                            internalID = -1;
                                        }
                                    }
                            }
                         }


                    }

                    if (chkRs != null)
                    {
                        rs.copyFrom(chkRs);
                    } 
                    else
                    {
                        if (user != null)
                        {
                            rs.getPerson().linkTo(user.getPerson());
                        }
                    }

                    // Name parts are cleared after any copy from an existing row. The queued name
                    // items then rebuild the name from the file alone, so stale parts from the
                    // matched row do not survive.
                    rs.getPerson().setFirstName(this.sandbox, "");
                    rs.getPerson().setMiddleName(this.sandbox, "");
                    rs.getPerson().setLastName(this.sandbox, "");

                    ExtIterator iterator = textNodes.extIterator();

                    iterator.reset();

                    while (iterator.hasNext())
                    {
                        XML.XMLDataItem xmlDataItem = (XML.XMLDataItem) iterator.current();

                        Field field = getSandbox().getResourceFields().getFieldByName(xmlDataItem.key);

                        if (field != null)
                        {
                            setFieldValue("Resource", field, myRow, xmlDataItem.key, xmlDataItem.value);
                        }
                       
                        iterator.next();

                    } 

                    if (laborResourceSkills.size() > 0)
                    {
                        rs.setSkills(laborResourceSkills);
                    } 

                    if (rsAvailability.count() > 0)
                    {
                        rs.getRateTables().setAvailability(rsAvailability);
                    }
                

                    Field customField = getSandbox().getResourceFields().costRateField;

                    // Rates are written only when the rates field is writable for this resource in
                    // the current sandbox. Otherwise they are dropped without a message.
                    if(costRates.count() > 0 && customField.isWritable((FieldSandbox) getSandbox(), (FieldDataProvider) rs, (Slot) null, (FieldContext) null))
                    {
                        rs.getRateTables().setRates(costRates);
                    }
                                    
                    for (int index = 0; index < extendedAttributes.size(); index++)
                    {
                        importCustomField("Resource", rs, (XML.CustomFieldItem)
                        extendedAttributes.elementAt(index));
                    }                        

                    if (workScheduleName.length() == 0)
                    {
                        if (calendarUid != -1)
                        {

                          workScheduleName = (String) StaticContainer.getCurrentContainer().viewMap.get(new Integer(calendarUid));
                        
                       }
                    }

                    if (workScheduleName != null && workScheduleName.length() > 0)
                    { 
                        WorkSchedule workCal = (WorkSchedule) StaticContainer.getCurrentContainer().rowMap.get(workScheduleName);
                        Integer baseCalUid = (Integer) assignmentMap.get(workScheduleName);

                        WorkSchedule baseCal = null;

                        if (baseCalUid != null)
                        {
                            int baseUid = baseCalUid;
                            baseCalendarName = (String) StaticContainer.getCurrentContainer().viewMap.get(new Integer(baseUid));
                            baseCal = (WorkSchedule) StaticContainer.getCurrentContainer().columnMap.get(baseCalendarName);
                            if (baseCal == null)
                            {


                                Object[] args2 = {"Resource", rs.getFullName(), baseCalendarName};
                                String message = MessageFormat.format(messages.getString("Invalid_Res_BaseCalendar"), args2);
                                log.warn("Import XML *ERROR* <Resource> Res: " + rs.getFullName() + ",  Base Calendar not found: " + baseCalendarName);
                                reportError(message);

                            }

                            // When the base calendar is the same object as the work schedule, an
                            // empty schedule is copied instead. This leaves the resource with only
                            // the base calendar. A missing base (null) is still set after the
                            // error is reported.
                            if(baseCal == workCal)
                           {
                            
                              workCal = new WorkSchedule("");
                              
                              rs.getCalendar().getWorkSchedule().copyFrom(workCal);
                           }
                           else
                           {
                              rs.getCalendar().getWorkSchedule().copyFrom(workCal);
                           }

                           rs.getCalendar().setBaseCalendar(baseCal);
                       }
                        else if (chkRs != null)
                        {
                            baseCal = chkRs.getCalendar().getBaseCalendar();
                            workCal = chkRs.getCalendar().getWorkSchedule();
                            rs.getCalendar().getWorkSchedule().copyFrom(workCal);
                            rs.getCalendar().setBaseCalendar(baseCal);

                        } 
                    }

                    if (chkRs != null)
                    { 
                        Organization org3 = chkRs.getOrganization();

                        String orgNameAlt = org3.getOrgName();
                        
                        // A matched resource in an organization the importer cannot write to is
                        // not updated. Its UID is still mapped to the stored row so later
                        // references resolve.
                        if (((Organization) activeOrgs.get(orgNameAlt)) == null)
                        {
                            Object[] args2 = {"Resource", "Organization", orgNameAlt, chkRs.getFullName()};
                            String message = MessageFormat.format(messages.getString("Invalid_Res_CurOrg"), args2);
                            log.warn("Import XML *FAILED* <Resource> Found Res: " + chkRs.getFullName() + "  No write to existing org: " + orgNameAlt);

                            importedByUid.put(new Integer(uid), chkRs);
                        
                            reportError(message);

                            return;
                        }
                    } 

                    // Updating an existing resource keeps its stored person and marks the row as
                    // changed (3).
                    if (chkRs != null)
                    {
                        rs.getPerson().copyFrom(chkRs.getPerson());
                        rs.setDBstate(3);
                    } 

                    else if(internalID != -1)
                    {
                        Organization org3 = user.getOrganization();

                        String orgNameAlt = org3.getOrgName();

                         if (((Organization) activeOrgs.get(orgNameAlt)) == null)
                        {
                            Object[] args2 = {"Resource", "Organization", orgNameAlt, user.getFullName()};
                            String message = MessageFormat.format(messages.getString("Invalid_Cost_CurOrg"), args2);
                            log.warn("Import XML *FAILED* <Resource> Found User: " + user.getFullName() + "  No write to existing org: " + orgNameAlt);

                           
                            reportError(message);

                            return;
                        }

                        rs.getPerson().copyFrom(user.getPerson());
                        // maxId gives each new resource a distinct, increasing state number within
                        // this import.
                        rs.setState(maxId++);
                        rs.setDBstate(2);
                        rs.setPerson(user.getPerson());
                        rs.setLinkedId(user.getPerson().getPersonId());
                        if (rs.getPerson().getDBstate() != 2)
                        {
                            rs.getPerson().setDBstate(3);
                        }

                    } 
                    else
                    {
                        // A fully new resource gets a temporary id that is shared by the row and
                        // its person. If no name part ends up set, the last name falls back to the
                        // localized "Person1" text.
                        long y = this.nextTempId();

                        rs.setState(maxId++);
                        rs.setLinkedId(y);
                        rs.getPerson().setPersonId(rs.getLinkedId());

                        makeUniqueId(code, rs, false);

                        rs.setDBstate(2);
                        rs.getPerson().setDBstate(2);

                        if (rs.getFirstName().length() == 0 && rs.getMiddleName().length() == 0 && rs.getLastName().length() == 0)
                        {
                            rs.getPerson().setLastName(this.sandbox, messages.getString("Person1"));
                        }
                    }

                    if (log.isDebugEnabled())
                    {
                            log.debug("Import XML <Resource> : " + rs.getName());
                    }

                    // Labor resources are counted in projectCount. Costs are counted separately in
                    // costCount.
                    this.projectCount++;

                    getSandbox().addResource(rs);
                    importedByUid.put(new Integer(uid), rs);

                    // The name index keeps the first resource seen for a name, while the code
                    // index always takes the latest. The secondary indexes are only maintained
                    // when indexResources is set.
                    if (!this.resourcesByName.containsKey(rs.getName()))
                    {
                        this.resourcesByName.put(rs.getName(), rs);
                    } 

                    this.fieldRegistry.put(rs.getCode(), rs); 

                    if (this.indexResources)
                    {
                        this.resourcesByName2.put(rs.getName(), rs);
                        this.costFieldLookup.put(rs.getCode(), rs);
                    }                 
                }
            }
        }        
    }


    /*
     * This class imports projects and organization structures.
     */

	public LinkedNodeList otherItems = new LinkedNodeList<>();

	private Node readGeneralSection(Node node) throws Throwable {
		Node currentNode = node; // value to return

		// If a general section exists, populate the format fields in the xml format
		if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equalsIgnoreCase("PSNext")) {
			String nodeName;
			String nodeValue;
			Node child;
			Node grandChild;
			String currencySymbol = "";
			String currencyCode = "";
			int currencySymbolPosition = 0;
			int currencyDigits = 2;
			int groupingSeparator = 44; // ','
			int decimalSeparator = 46; // '.'
			int workTimeScale = 2; // hour
			int durationTimeScale = 7; // day

			for (child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					nodeName = child.getNodeName();
					// currentNode tracks the last element looked at, and it is the method's return
					// value.
					currentNode = child;
					grandChild = child.getFirstChild();
					if (grandChild != null) {
						nodeValue = "";

						// Exit if there is more than one child node.
						if (child.getChildNodes().getLength() > 1 && !nodeName.equals("ExtendedAttribute")) {
							break;
						}
						if (grandChild.getNodeType() == Node.TEXT_NODE) {
							nodeValue = grandChild.getNodeValue();
						}

						if (nodeName.equals("DurationFormat")) {
							durationTimeScale = Integer.parseInt(nodeValue);
						} else if (nodeName.equals("WorkFormat")) {
							workTimeScale = Integer.parseInt(nodeValue);
						} else if (nodeName.equals("CurrencyCode")) {
							currencyCode = nodeValue;
						} else if (nodeName.equals("CurrencySymbol")) {
							currencySymbol = nodeValue;
						} else if (nodeName.equals("CurrencySymbolPosition")) {
							currencySymbolPosition = Integer.parseInt(nodeValue);
						} else if (nodeName.equals("CurrencyDigits")) {
							currencyDigits = Integer.parseInt(nodeValue);
						} else if (nodeName.equals("Subject")) {
							if (nodeValue.startsWith("Selsaza")) {
								forceFlush = true;
							}
						} else if (nodeName.equals("PSNextSchema")) {
							forceFlush = true;
							name = nodeValue;
							version = new Version(name);
						} else if (nodeName.equals("PasswordHash")) {
							digestName = nodeValue;
						} else if (nodeName.equals("PasswordSalting")) {
							if (nodeValue.equals("1")) {
								passwordSalting = true;
							}
						} else if (nodeName.equals("ListSeperatorChar")) {
							listSeparatorString = nodeValue;
							if (listSeparatorString.equals(",") || listSeparatorString.equals(";")) {
								// FieldListData.listSeparator is a static shared by all imports.
								// The previous value is kept here so it can be restored, and only
								// "," or ";" replace it.
								savedListSeparator = FieldListData.delimiter;
								FieldListData.delimiter = listSeparatorString.charAt(0);
							}
						} else if (nodeName.equals("ACLOrgProcessing")) {
							aclMode = Integer.parseInt(nodeValue);
						}
					}
				}
			} // for
			if (currencySymbol.length() > 0) {
				configureCurrency(currencyCode, currencySymbol, currencySymbolPosition, currencyDigits,
						(char) groupingSeparator, (char) decimalSeparator);
			}
			setWorkTimeScale(workTimeScale);
			setDurationTimeScale(durationTimeScale);
			// Formats are created only when no boolean format exists yet, so an earlier
			// configuration is not overwritten here.
			if (StaticContainer.getInstance().booleanFormat == null) {
				XML.configureFormats(secondaryTimeScale, primaryTimeScale);
			}
			if (log.isDebugEnabled()) {
				log.debug("Import General PSNext XML Section");
			}
		}

		return currentNode;
	}

	private Node readProject(Node node, boolean importProject) throws Throwable {
		Node currentNode = node; // value to return

		if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equalsIgnoreCase("Project")) {
			Node grandChild;
			String nodeName;
			String nodeValue;
			boolean done = false;

			// A Project is built even when importProject is false, so the general fields can be
			// read. It is discarded to null at the end in that case.
			// a new project in its working version, as the planner's New makes one
			project = new Project(sandbox, true, 1);
			project.getAccess().initialize();

			Project proj = project;

			String currencyCode = "";
			String currencySymbol = "";
			int currencySymbolPosition = 0;
			int currencyDigits = 2;
			int groupingSeparator = 44; // ','
			int decimalSeparator = 46; // '.'
			int workTimeScale = 2; // hour
			int durationTimeScale = 7; // day
			boolean useStatus = false;
			String statusDate = "";

			// The loop ends at the first element that has several children and is not
			// ExtendedAttribute, ACL or Baseline. That element is returned as currentNode so the
			// caller can resume from it.
			for (Node child = node.getFirstChild(); child != null && !done; child = child.getNextSibling()) {
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					nodeName = child.getNodeName();
					currentNode = child;
					grandChild = child.getFirstChild();
					if (grandChild != null) {
						nodeValue = "";

						// Stop at the first element with more than one child, except
						// ExtendedAttribute, ACL and Baseline.
						if (child.getChildNodes().getLength() > 1 && !nodeName.equals("ExtendedAttribute")
								&& !nodeName.equals("ACL") && !nodeName.equals("Baseline")) {
							done = true;
							continue;
						}
						if (grandChild.getNodeType() == Node.TEXT_NODE) {
							nodeValue = grandChild.getNodeValue();
						}
						Field field = getSandbox().getProjectFields().getFieldByName(nodeName);
						if (importProject && field != null) {
							// Only the first CalendarUID is kept, while a later WorkSchedule
							// replaces an earlier one. Both are held back as delayed items rather
							// than set now.
							if (nodeName.equals("CalendarUID")) {
								// Only the first CalendarUID is kept
								if (!calendarUidSeen) {
									calendarUidItem = new XML.DelayedDataItem(proj, field, nodeName, nodeValue);
								}
								calendarUidSeen = true;
							} else if (nodeName.equals("WorkSchedule")) {
								delayedItemAlt = new XML.DelayedDataItem(proj, field, nodeName, nodeValue);
								delayedItemAltPending = true;
							} else {
								setFieldValue("Project", field, proj, nodeName, nodeValue);
								if (nodeName.equals("StartDate")) {
									// StartDate becomes the status date only if ScheduleFromStart
									// is "1". The two may arrive in either order, since both are
									// applied after the loop.
									statusDate = nodeValue;
								} else if (nodeName.equals("ScheduleFromStart")) {
									useStatus = nodeValue.equals("1") ? true : false;
								} else if (nodeName.equals("PerformingOrgs")) {
									performingOrgsImported = true;
								}
							}

						} else if (nodeName.equals("DurationFormat")) {
							durationTimeScale = Integer.parseInt(nodeValue);
							setDurationTimeScale(durationTimeScale);
						} else if (nodeName.equals("WorkFormat")) {
							workTimeScale = Integer.parseInt(nodeValue);
						} else if (nodeName.equals("Subject")) {
							if (nodeValue.startsWith("Selsaza")) {
								forceFlush = true;
							}
						} else if (nodeName.equals("PSNextSchema")) {
							forceFlush = true;
							name = nodeValue;
							version = new Version(name);
						} else if (nodeName.equals("PasswordHash")) {
							digestName = nodeValue;
						} else if (nodeName.equals("PasswordSalting")) {
							if (nodeValue.equals("1")) {
								passwordSalting = true;
							}
						} else if (nodeName.equals("ListSeperatorChar")) {
							listSeparatorString = nodeValue;
							if (listSeparatorString.equals(",") || listSeparatorString.equals(";")) {
								savedListSeparator = FieldListData.delimiter;
								FieldListData.delimiter = listSeparatorString.charAt(0);
							}
						} else if (nodeName.equals("CurrencyCode")) {
							currencyCode = nodeValue;
						} else if (nodeName.equals("CurrencySymbol")) {
							currencySymbol = nodeValue;
						} else if (nodeName.equals("CurrencySymbolPosition")) {
							currencySymbolPosition = Integer.parseInt(nodeValue);
						} else if (nodeName.equals("CurrencyDigits")) {
							currencyDigits = Integer.parseInt(nodeValue);
						} else if (nodeName.equals("ACLOrgProcessing")) {
							aclMode = Integer.parseInt(nodeValue);
						} else if (nodeName.equals("ACL")) {
							accessControlList = readAccessControlList(child, "ACL");
						} else if (nodeName.equals("Baseline")) {
							readBaseline(project ,child);
						}

						// Read an extended attribute
						else if (nodeName.equals("ExtendedAttribute")) {
							XML.CustomFieldItem attribute = readExtendedAttribute(child);
							if (attribute != null) {
								customFieldItems.add(attribute);
							}
						}

						else if ((nodeName.equals("WorkFlow") && importProject)) {
							boolean savedAllowDefaults = allowDefaults;
							boolean savedIgnoreErrors = ignoreErrors;
							try {
								allowDefaults = false;
								ignoreErrors = false;
								setFieldValue("Project", getSandbox().getProjectFields().getFieldByName("ValidationRule"),
										proj, "ValidationRule", nodeValue);
								setFieldValue("Project", getSandbox().getProjectFields().getFieldByName("Type"), proj, "Type",
										nodeValue);
							} finally {
								allowDefaults = savedAllowDefaults;
								ignoreErrors = savedIgnoreErrors;
							}
						}
					}
				}
			} // for
			// Unlike the general section, currency is configured here even when no symbol was
			// given.
			configureCurrency(currencyCode, currencySymbol, currencySymbolPosition, currencyDigits,
					(char) groupingSeparator, (char) decimalSeparator);
			setWorkTimeScale(workTimeScale);
			setDurationTimeScale(durationTimeScale);
			// Set Project status date.
			if (useStatus && statusDate.length() > 0) {
				project.setStatusDateValue(parseDateMillis(statusDate));
			}
			if (importProject) {
				criticalPathChanged = true;
				if (log.isDebugEnabled()) {
					log.debug("Import XML <Project> : " + project.getName());
				}
			} else {
				project = null;
				criticalPathChanged = false;
				if (log.isDebugEnabled()) {
					log.debug("Import XML <Project> : Read just for general data.");
				}
			}
		}

		return currentNode;
	}

	/**
	 * Returns the baseline number that was read, or -1 if there was none. The project is updated
	 * only when both the number and a usable timestamp were found.
	 */
	public int readBaseline(Project project, Node node) {
		String nodeName;
		String nodeValue;
		int baselineNumber;
		baselineNumber = -1;
		long timeStamp = 0;
		if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equalsIgnoreCase("Baseline")) {
			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					nodeName = child.getNodeName();
					Node grandChild = child.getFirstChild();
					nodeValue = "";
					if (grandChild != null && grandChild.getNodeType() == Node.TEXT_NODE) {
						nodeValue = grandChild.getNodeValue();
						// Start and Finish are read but ignored. Only Number and LastMod affect
						// the baseline.
						if (nodeName.equals("Number")) {
							baselineNumber = Integer.parseInt(nodeValue);
						} else if (nodeName.equals("Start")) {
							// ignored
						} else if (nodeName.equals("Finish")) {
							// ignored
						} else if (nodeName.equals("LastMod")) {
							timeStamp = parseDateMillis(nodeValue);
						}
					}
				}
			}

			// A failed LastMod parse yields the Long.MIN_VALUE sentinel, which this test rejects.
			// A missing LastMod leaves 0, which still passes. A missing Number leaves -1 and skips
			// the update.
			if (baselineNumber > -1 && timeStamp > -1) {
				project.setBaselineDate(baselineNumber, timeStamp);
			}

		}

		return baselineNumber;
	}

	private AccessControlList readAccessControlList(Node node, String elementName) {
		String name;

		int type;

		String access;

		// Ids for ordinary items start at 1000 and rise by one per item within this list only.
		long nextId = 1000;

		// The character set of access letters depends on the element name. An unrecognised name
		// keeps the ACL set.
		String userAccess = "RWCOBP1234MKE5678";

		boolean isAcl = false;

		boolean isPermissionAcl = false;

		AccessControlList acl = new AccessControlList();

		if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equalsIgnoreCase(elementName)) {
			if (elementName.equalsIgnoreCase("ACL")) {
				userAccess = "RWCOBP1234MKE5678";
				isAcl = true;
			}
			else if (elementName.equalsIgnoreCase("PermissionACL")) {
				userAccess = "RCIDU";
				isPermissionAcl = true;
			} else if (elementName.equalsIgnoreCase("ResACL")) {
				userAccess = "RW";
			} else if (elementName.equalsIgnoreCase("CostACL")) {
				userAccess = "RW";
			} else if (elementName.equalsIgnoreCase("CollabACL")) {
				userAccess = "TSIN";
			} else if (elementName.equalsIgnoreCase("DocACL")) {
				userAccess = "TSIN";
			} else if (elementName.equalsIgnoreCase("IssueACL")) {
				userAccess = "TSIN";
			}

			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("ACLItem")) {
					name = "";
					type = 0;
					access = "";

					for (Node items = child.getFirstChild(); items != null; items = items.getNextSibling()) {
						if (items.getNodeType() == Node.ELEMENT_NODE && items.getNodeName().equals("Type")) {
							type = Integer.parseInt(items.getFirstChild().getNodeValue());
						} else if (items.getNodeType() == Node.ELEMENT_NODE && items.getNodeName().equals("Name")) {
							name = items.getFirstChild().getNodeValue();
						} else if (items.getNodeType() == Node.ELEMENT_NODE && items.getNodeName().equals("Access")) {
							access = items.getFirstChild().getNodeValue();
						}
					}

					if (name.length() > 0) {
						// Items with an empty name or with type 0 are skipped. Type -99 becomes a
						// single "All Users" item with the fixed id -99.
						if (type == 0)
							continue;

						AccessItem item = null;
						if (type == -99) {
							item = new AccessItem(-99, -99L, "All Users");
						} else {
							item = new AccessItem(3, nextId++);
						}
						item.setType(type);
						item.setName(name);

						// Schemas before major version 5 use an older access code layout
						if (isAcl && (getVersion().getMajor() < 5)) {
							access = AccessProjectBundle.encodeDigits(access);
						} else if (isPermissionAcl && (getVersion().getMajor() < 5)) {
							access = AccessOrgSetupBundle.expandIdPlaceholder(access);
						}
						item.setAccess(userAccess, access);

						acl.addItem(item);

						if (log.isDebugEnabled()) {
							log.debug("Import " + elementName + " <" + "ACLItem" + "> Type: " + type
									+ ", Name: " + name + ", Access: " + access);
						}
					}
				}
			}
		}

		return acl;
	}

	private void configureCurrency(String format, String symbol, int position, int digits, char groupingPoint,
			char decimalPoint) {
		FieldCostData.costFormat baseFormat = sandbox.getCostFormat(format, symbol);
		if (StaticContainer.getInstance().booleanFormat == null) {
			XML.configureFormats(secondaryTimeScale, primaryTimeScale);
		}
		// The base is set on all four cost formats even when baseFormat is null. The warning below
		// reports that no conversion was found but does not undo it.
		StaticContainer.getInstance().costFormat.setBase(baseFormat);
		StaticContainer.getInstance().altCostFormat.setBase(baseFormat);
		StaticContainer.getInstance().unitlessCostFormat.setBase(baseFormat);
		StaticContainer.getInstance().costPerUnitFormat.getCostFormat().setBase(baseFormat);
		if (baseFormat == null) {
			String message;
			FieldCostData.costFormat sysFormat = sandbox.getDefaultCostFormat();
			String sysSymbol = sysFormat.getSymbol();
			String sysCurrency = sysFormat.currencyCode;
			Object messageArgs[] = { format, symbol, sysCurrency, sysSymbol };
			message = MessageFormat.format(messages.getString("Currency_Conversion_Not_Found"), messageArgs);
			log.warn(message);
			reportError(message); // Report error if any
		} else {
			// A total rate other than 1 means amounts will be converted to the default currency,
			// so the rate is reported to the user.
			if (baseFormat.getTotalRate() != 1) {
				String message;
				FieldCostData.costFormat sysFormat = sandbox.getDefaultCostFormat();
				String sysSymbol = sysFormat.getSymbol();
				String sysCurrency = sysFormat.currencyCode;
				Object messageArgs[] = { format, symbol, sysCurrency, sysSymbol,
						new Double(baseFormat.getTotalRate()) };
				message = MessageFormat.format(messages.getString("Currency_Conversion_Msg"), messageArgs);
				log.warn(message);
				reportError(message); // Report error if any
			}
		}
		StaticContainer.getInstance().costRateFormat = new FieldCostRateData.Format();
		DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
		decimalFormatSymbols.setCurrencySymbol(symbol);
		decimalFormatSymbols.setMonetaryDecimalSeparator(decimalPoint);
		decimalFormatSymbols.setDecimalSeparator(decimalPoint);
		decimalFormatSymbols.setGroupingSeparator(groupingPoint);
		String pattern;
		// Position 1 and any unknown value fall to the default pattern, with the symbol directly
		// before the number. Position 0 puts a space after the symbol, 2 puts a space before a
		// trailing symbol, and 3 has a trailing symbol with no space.
		switch (position) {
		case 0:
			pattern = "\u00ef\u00bf\u00bd #,##0.00";
			break;
		case 2:
			pattern = "#,##0.00 \u00ef\u00bf\u00bd";
			break;
		case 3:
			pattern = "#,##0.00\u00ef\u00bf\u00bd";
			break;
		default:
			pattern = "\u00ef\u00bf\u00bd#,##0.00";
		}
		StaticContainer.getInstance().costRateFormat.setPattern(pattern);
		StaticContainer.getInstance().costRateFormat.setSymbols(decimalFormatSymbols);
	}

	private void setWorkTimeScale(int scale) {
		TimeScale secondary;
		// Source code 6 and any unknown code fall back to hour, the same as code 2.
		switch (scale) { // Convert to PSNext values
		case 1:
			secondary = TimeScale.minute;
			break;
		case 2:
			secondary = TimeScale.hour;
			break;
		case 3:
			secondary = TimeScale.day;
			break;
		case 4:
			secondary = TimeScale.week;
			break;
		case 5:
			secondary = TimeScale.month;
			break;
		case 7:
			secondary = TimeScale.year;
			break;
		default:
			secondary = TimeScale.hour;
			break;
		}
		secondaryTimeScale = secondary;
	}

	private void setDurationTimeScale(int scale) {
		TimeScale primary;
		// Duration codes are odd numbers from 3 to 11. Any other code, even ones included, falls
		// back to day.
		switch (scale) { // Convert to PSNext values
		case 3:
			primary = TimeScale.minute;
			break;
		case 5:
			primary = TimeScale.hour;
			break;
		case 7:
			primary = TimeScale.day;
			break;
		case 9:
			primary = TimeScale.week;
			break;
		case 11:
			primary = TimeScale.month;
			break;
		default:
			primary = TimeScale.day;
		}
		primaryTimeScale = primary;
	}

	// The incoming string can be one of:
	// <fld>2007-04-23T16:09:51</fld>
	// <fld>2007-04-23</fld>
	// <fld>16:09:51</fld>
	// The first is scanned as date and time, the second is assumed to be
	// midnight, the last is scanned as time.
	// If there is a parse error, a message is shown.
	private Date parseDate(String input) {
		// Null input or a parse failure returns this sentinel at Long.MIN_VALUE, so callers get a
		// large negative millisecond value instead of an exception.
		Date targetDate = new Date(Long.MIN_VALUE);
		try {
			if (input != null) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				if (input.indexOf(":") == -1) {
					format = new SimpleDateFormat("yyyy-MM-dd");
				} else if (input.length() <= 8) {
					format = new SimpleDateFormat("HH:mm:ss");
				}
				// Parsing goes through a PlainDate calendar in the sandbox time zone, so the same
				// text yields the same instant for every user of that sandbox.
				format.setCalendar(new PlainDate(sandbox.getTimeZone()));
				targetDate = format.parse(input);
			}
		} catch (ParseException pe) {
			MessageDialog.showMessage(messages.getString("Invalid_date_format_using"), 0);
		}
		return targetDate;
	}

	private PlainDate parsePlainDate(String input) {

		Date tempDate = parseDate(input);
		return new PlainDate(sandbox.getTimeZone(), tempDate.getTime());
	}

	private long parseDateMillis(String input) {
		Date tempDate = parseDate(input);
		long datetime = tempDate.getTime();
		return datetime;
	}

	private DatedDoubleSlotList readAvailabilityPeriods(Node node, boolean scaled, double projectResourceRatio) {
		long availFrom;
		long availTo;
		double availUnits;
		DatedDoubleSlotList ddl = new DatedDoubleSlotList();
		Node child;
		Node items;

		if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equalsIgnoreCase("AvailabilityPeriods")) {
			// These defaults are not reset for each period, so a period without AvailableFrom,
			// AvailableTo or AvailableUnits inherits the value read for the previous period.
			availFrom = 28800000L; // 8 am
			availTo = 4102387200000L; // 2100-01-01
			availUnits = 0;
			int index = 0;

			for (child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("AvailabilityPeriod")) {
					for (items = child.getFirstChild(); items != null; items = items.getNextSibling()) {
						if (items.getNodeType() == Node.ELEMENT_NODE && items.getNodeName().equals("AvailableFrom")) {
							availFrom = parseDateMillis(items.getFirstChild().getNodeValue());
						} else if (items.getNodeType() == Node.ELEMENT_NODE && items.getNodeName().equals("AvailableTo")) {
							// One second is added so the stored slot end lies just past the given
							// end time. For example, an end of 17:00:00 is stored as 17:00:01.
							availTo = parseDateMillis(items.getFirstChild().getNodeValue()) + 1000;
						} else if (items.getNodeType() == Node.ELEMENT_NODE
								&& items.getNodeName().equals("AvailableUnits")) {
							availUnits = Double.parseDouble(items.getFirstChild().getNodeValue());
							if (scaled) {
							    // Units are divided by the ratio when scaled. For example, 1.0
							    // units with a ratio of 0.5 becomes 2.0. A ratio of zero gives
							    // infinity rather than an exception, because this is double
							    // arithmetic.
							    availUnits = availUnits / projectResourceRatio;
							}
						}
					}

					// The first period starts at the beginning of time
					if (index == 0) {
						// Whatever AvailableFrom the first period carries is overridden, so
						// availability is defined from epoch 0 onward.
						availFrom = 0;
					}
					index++;

					ddl.addSlot(new DatedDoubleSlot(availFrom, availTo, availUnits));
				}
			}
		}
		return ddl;
	}



    // Loads standard rates and costs from XML rate and cost entries, and records messages in the import log.

    /**
     * Reads the Rate children of a Rates element into dated slots in list (standard rate) and
     * otRateList (overtime rate). It returns the number of Rate entries kept, which only counts
     * entries whose end is after their start.
     */
    private int loadRates(Node node, SlotLinkedList list, SlotLinkedList otRateList, boolean isResourcePool, double hrsPerDay) {
        double normalRate = 0.0;
        double otRate = 0.0;
        double prevRate = 0.0;
        double prevOTRate = 0.0;

        long fromDate = 28800000;
        long toDate = 4102387200000L;
        long startDate = 0L;
        long startDateOT = 0L;

        FieldCostData cost = null;
        LinkedNodeList rates = new LinkedNodeList();

        int totalCount = 0;

        if (node.getNodeType() == 1) {
            if (node.getNodeName().equalsIgnoreCase("Rates")) {
                for (Node thisnode = node.getFirstChild(); thisnode != null; thisnode = thisnode.getNextSibling()) {
                    if (thisnode.getNodeType() == 1 && thisnode.getNodeName().equals("Rate")) {
                        // fromDate, toDate, normalRate and otRate are not reset between Rate
                        // entries, so a Rate without one of these children reuses the value from
                        // the previous entry, or the initial value for the first entry.
                        for (Node kiddo = thisnode.getFirstChild(); kiddo != null; kiddo = kiddo.getNextSibling()) {
                            if (kiddo.getNodeType() == 1 && kiddo.getNodeName().equals("RatesFrom")) {
                                fromDate = parseDateMillis(kiddo.getFirstChild().getNodeValue());
                            } else if (kiddo.getNodeType() == 1 && kiddo.getNodeName().equals("RatesTo")) {
                                // Adding 1000 ms pushes the end one second past the parsed date. A
                                // Rate whose RatesTo equals its RatesFrom therefore still passes
                                // the toDate > fromDate check.
                                toDate = parseDateMillis(kiddo.getFirstChild().getNodeValue()) + 1000;
                            } else if (kiddo.getNodeType() == 1 && kiddo.getNodeName().equals("StandardRate")) {
                                cost = new FieldCostData(sandbox);
                                cost.parseValue(kiddo.getFirstChild().getNodeValue(), StaticContainer.getCurrentContainer().altCostFormat);
                                normalRate = cost.getValue();
                            } else if (kiddo.getNodeType() == 1 && kiddo.getNodeName().equals("StandardRateFormat")) {
                            } else if (kiddo.getNodeType() == 1 && kiddo.getNodeName().equals("CostPerUse")) {
                                cost = new FieldCostData(sandbox);
                                cost.parseValue(kiddo.getFirstChild().getNodeValue(), StaticContainer.getCurrentContainer().costFormat);
                                // The overtime rate comes from CostPerUse and is parsed with
                                // costFormat, not altCostFormat. Unlike the standard rate, it is
                                // stored without dividing by a time scale.
                                otRate = cost.getValue();
                            }
                        }
                        // Entries with an end at or before their start are dropped and not
                        // counted.
                        if (toDate > fromDate) {
                            XML.XMLRateItem r = new XML.XMLRateItem(fromDate, toDate, normalRate, otRate);
                            rates.add(r);
                            totalCount++;
                        }
                    }
                }
            }
        }
        XML.XMLRateItem realBigRate = null;

        // A single entry yields one slot that starts at 0, whatever its RatesFrom was.
        if (rates.size() == 1) {
            realBigRate = (XML.XMLRateItem) rates.get(0);
            long nowDate = 0L;
            double rate = realBigRate.rate;
            if (isResourcePool) {
                // Pool rates are divided by hrsPerDay, other rates by the sandbox hour scale
                // factor. For example, 80 with hrsPerDay 8 gives 10.
                rate /= hrsPerDay;
            } else {
                rate /= sandbox.getScaleFactor(TimeScale.hour);
            }

            list.addSlot(new DatedDoubleSlot(nowDate, realBigRate.endDate, rate));
            otRateList.addSlot(new DatedDoubleSlot(nowDate, realBigRate.endDate, realBigRate.overtimeRate));
        } else {
            for (int i = 0; i < rates.size(); i++) {
                XML.XMLRateItem item = (XML.XMLRateItem) rates.get(i);
                realBigRate = item;
                normalRate = item.rate;
                otRate = item.overtimeRate;
                long startTime = item.startDate;
                // The first slot always starts at 0, so the earliest entry's rate covers all time
                // before it.
                if (i == 0) {
                    prevRate = normalRate;
                    prevOTRate = otRate;
                    startDate = 0L;
                    startDateOT = 0L;
                } else {
                    // Consecutive entries with the same rate merge into one slot. A slot is closed
                    // at the start of the first entry whose rate differs, so gaps between entries
                    // are filled by the earlier rate.
                    if (normalRate != prevRate) {
                        double rate = prevRate;
                        if (isResourcePool) {
                            rate /= hrsPerDay;
                        } else {
                            rate /= sandbox.getScaleFactor(TimeScale.hour);
                        }
                        list.addSlot(new DatedDoubleSlot(startDate, startTime, rate));
                        startDate = startTime;
                        prevRate = normalRate;
                    }
                    if (otRate != prevOTRate) {
                        // Overtime slots change independently of standard slots and may split at
                        // different dates.
                        otRateList.addSlot(new DatedDoubleSlot(startDateOT, startTime, prevOTRate));
                        startDateOT = startTime;
                        prevOTRate = otRate;
                    }
                }
            }
            // The last slot uses the final entry's rate and runs to that entry's end date.
            double rate = realBigRate.rate;
            if (isResourcePool) {
                rate /= hrsPerDay;
            } else {
                rate /= sandbox.getScaleFactor(TimeScale.hour);
            }
            list.addSlot(new DatedDoubleSlot(startDate, realBigRate.endDate, rate));
            otRateList.addSlot(new DatedDoubleSlot(startDateOT, realBigRate.endDate, prevOTRate));
        }
        return totalCount;
    }

    /**
     * Same scheme as loadRates for Cost children of a Costs element, with a single standard cost
     * list. Every cost is divided by the hour scale factor; there is no resource-pool case.
     */
    private int loadCosts(Node node, SlotLinkedList list) {
        double normalRate = 0.0;
        double prevRate = 0.0;

        long fromDate = 28800000;
        long toDate = 4102387200000L;
        long startDate = 0L;

        FieldCostData cost = null;
        LinkedNodeList rates = new LinkedNodeList();

        int totalCount = 0;

        if (node.getNodeType() == 1) {
            if (node.getNodeName().equalsIgnoreCase("Costs")) {
                for (Node thisnode = node.getFirstChild(); thisnode != null; thisnode = thisnode.getNextSibling()) {
                    if (thisnode.getNodeType() == 1 && thisnode.getNodeName().equals("Cost")) {
                        for (Node kiddo = thisnode.getFirstChild(); kiddo != null; kiddo = kiddo.getNextSibling()) {
                            if (kiddo.getNodeType() == 1 && kiddo.getNodeName().equals("CostFrom")) {
                                fromDate = parseDateMillis(kiddo.getFirstChild().getNodeValue());
                            } else if (kiddo.getNodeType() == 1 && kiddo.getNodeName().equals("CostTo")) {
                                // As in loadRates, the one-second extension keeps a same-date
                                // CostTo/CostFrom pair from being dropped.
                                toDate = parseDateMillis(kiddo.getFirstChild().getNodeValue()) + 1000;
                            } else if (kiddo.getNodeType() == 1 && kiddo.getNodeName().equals("StandardCost")) {
                                cost = new FieldCostData(sandbox);
                                cost.parseValue(kiddo.getFirstChild().getNodeValue(), StaticContainer.getCurrentContainer().altCostFormat);
                                normalRate = cost.getValue();
                            } else if (kiddo.getNodeType() == 1 && kiddo.getNodeName().equals("CostFormat")) {
                            }
                        }
                        if (toDate > fromDate) {
                            XML.XMLRateItem r = new XML.XMLRateItem(fromDate, toDate, normalRate, 0.0);
                            rates.add(r);
                            totalCount++;
                        }
                    }
                }
            }
        }
        XML.XMLRateItem realBigRate = null;

        if (rates.size() == 1) {
            realBigRate = (XML.XMLRateItem) rates.get(0);
            long nowDate = 0L;
            double rate = realBigRate.rate;
            rate /= sandbox.getScaleFactor(TimeScale.hour);

            list.addSlot(new DatedDoubleSlot(nowDate, realBigRate.endDate, rate));
        } else {
            for (int i = 0; i < rates.size(); i++) {
                XML.XMLRateItem item = (XML.XMLRateItem) rates.get(i);
                realBigRate = item;
                normalRate = item.rate;
                long startTime = item.startDate;
                // The first slot starts at 0, and equal consecutive costs merge into one slot.
                if (i == 0) {
                    prevRate = normalRate;
                    startDate = 0L;
                } else {
                    if (normalRate != prevRate) {
                        double rate = prevRate;
                        rate /= sandbox.getScaleFactor(TimeScale.hour);
                        list.addSlot(new DatedDoubleSlot(startDate, startTime, rate));
                        startDate = startTime;
                        prevRate = normalRate;
                    }
                }
            }
            double rate = realBigRate.rate;
            rate /= sandbox.getScaleFactor(TimeScale.hour);
            list.addSlot(new DatedDoubleSlot(startDate, realBigRate.endDate, rate));
        }
        return totalCount;
    }

    /**
     * Records a message, then may ask the user whether to continue. Logging and prompting are
     * independent: a message can be prompted without being logged when allowDefaults is false.
     */
    private void reportError(String message) {
        if (allowDefaults) {
            // dataValueCount counts every message logged while allowDefaults is set.
            // extendedAttributeCount counts only those left out of the buffer once it reached
            // 100000 characters.
            this.dataValueCount++;
            // Once the log is large, further messages are only counted
            if (logBuffer.length() < 100000) {
                logBuffer.append(message);
                logBuffer.append('\n');
            } else {
                this.extendedAttributeCount++;
            }
        }
        // The dialog appears only in interactive mode with ignoreErrors set and
        // criticalPathDeferred clear. Choosing Cancel throws UserCancelException, which ends the
        // current import step. Choosing OK or closing the dialog continues.
        if ((Util.isInteractive() && this.ignoreErrors && (!this.criticalPathDeferred) && (JOptionPane.showOptionDialog(null, message,
                messages.getString("PSNext_Import_Error"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE,
                null, null, null) == JOptionPane.CANCEL_OPTION))) {
            throw new UserCancelException("");
        }
    }


}
