package com.selsaza.psnext.importexport;

import com.selsaza.psnext.api.XMLFatalException;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.ProgressStatusBar;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldIntegerData;
import com.selsaza.psnext.fieldengine.FieldListData;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.Version;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MessageNotifier;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.WorkerThreadManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;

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
    private char savedListSeparator = FieldListData.listSeparator;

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
            FieldListData.listSeparator = savedListSeparator;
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
        ExtIterator ei = Util.getSession().getOrganizations().getIterator();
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
        // The three worker arguments are cast to the types importParsedDocument expects. Other
        // types cause a ClassCastException.
        importParsedDocument((String) a, (DocumentBuilder) b, (Document) path);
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
            this.enabledSections = AccessItem.applyFlag(options, 10);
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
                        sandbox.addItem(4L, project);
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


}
