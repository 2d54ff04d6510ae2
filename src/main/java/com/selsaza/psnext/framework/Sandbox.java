package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.ViewDefinition;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.ViewFieldDataProvider;
import com.selsaza.psnext.fieldengine.ViewFieldListProvider;
import com.selsaza.psnext.framework.customize.CustomCommandList;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolder;
import com.selsaza.psnext.projectplanner.Portfolio;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectValidationRuleList;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskView;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.InternalIdProvider;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.UnresolvableMode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The store of the objects a client or a server session has loaded: projects, resources, users, organizations,
 * setup lists, preferences and views, with the message bus that tells the views of their changes and the undo
 * manager of the edits made to them.
 * <p>
 * Objects are registered by their class and key (internal id, else name) and found again by class and key; the
 * setup lists are loaded from the database by the sandbox's server loaders. The sandbox's parts (lists, managers,
 * settings) are created on first use and can be replaced through their setters.
 */
public class Sandbox implements SandboxProvider, com.selsaza.psnext.fieldengine.FieldSandbox {

    public static final Logger logger = Logger.getLogger(Sandbox.class);

    /** Message code fired on the sandbox's message bus when its content changes. */
    public static final int SANDBOX_CHANGED = 7000;

    /** Listeners of the changes announced through the static notifications (Sandbox.notifyChanged ...). */
    private static final SandboxMessenger staticEvents = new SandboxMessenger(null);

    /** The loaders of the setup lists this sandbox loads from the database or the server. */
    protected final List<ServerLoader> serverLoaders = new ArrayList<ServerLoader>();

    private java.util.Hashtable aclAccessMappings;
    private com.selsaza.psnext.util.Slot activationPeriod = new com.selsaza.psnext.util.Slot();
    private java.awt.Component activeComponentComponent;
    private long activeTab;
    private boolean alValue;
    private com.selsaza.psnext.fieldengine.AliasMapList aliasMapList;
    private boolean allowsMissingUsersValue;
    private com.selsaza.psnext.util.Slot approvalWindow = new com.selsaza.psnext.util.Slot();
    private com.selsaza.psnext.framework.AssignableSource assignableSource;
    private java.util.Vector assignmentProvider;
    private Object assignmentUpdateFieldList;
    private java.util.Set auditLogPreferences;
    private com.selsaza.psnext.projectplanner.SampleAsgnSummary asgnSummaryFields;
    private com.selsaza.psnext.mail.SampleBatchAsgnSum batchAsgnFields;
    private com.selsaza.psnext.mail.SampleBatchIssueSum batchIssueFields;
    private com.selsaza.psnext.mywork.SampleCalendarInputs calendarFields;
    private Object cache;
    private com.selsaza.psnext.setup.CacheManager cacheManager;
    private Object cachedTimeTracking;
    private java.util.Map calendarInputsCache;
    private Object checkModifiableValue;
    private com.selsaza.psnext.client.ClientFrame clientFrame;
    private Object clientSession;
    private com.selsaza.psnext.collaboration.CollaborationDataCache collaborationDataCache;
    private com.selsaza.psnext.collaboration.CollaborationState collaborationState;
    private java.util.Map combinedProjects;
    private unnamed.WorkflowActionListener commandExecutor;
    private com.selsaza.psnext.util.NamedItemList solutionBundles;
    private com.selsaza.psnext.portfoliocontrol.SamplePortfolioFolder portfolioFolderFields;
    private com.selsaza.psnext.sysadmin.SampleXMLUser xmlUserFields;
    private java.net.URL connectionContext;
    private com.selsaza.psnext.framework.WorkSchedule.Context context2;
    private ContextManager contextManager;
    private com.selsaza.psnext.fieldengine.FieldCostData.costFormat costFormat;
    private com.selsaza.psnext.costmgr.CostList costList;
    private java.util.Set costResources;
    private Object cpValue;
    private com.selsaza.psnext.fieldengine.AliasMapList.AliasMap currentAliasMap;
    private long currentDateMillis;
    private java.util.HashSet currentRoles;
    private com.selsaza.psnext.framework.customize.CustomCommandList customCommandList;
    private DataSet dataSet;
    private com.selsaza.psnext.dbinterface.Database database;
    private int defaultCostFormatIndex;
    private Object defaultFieldList;
    private java.util.Date defaultTimeId;
    private LockSet definitionLocks;
    private com.selsaza.psnext.fieldengine.FieldDependencySolver dependencySolver;
    private boolean dirty;
    private com.selsaza.psnext.collaboration.SampleForumFile documentFieldList;
    private boolean editFieldPropertiesValue;
    private boolean editMode;
    private EditSupport editSupport;
    private com.selsaza.psnext.util.EditableNamedItemList editableNamedItemList;
    private boolean editing;
    private com.selsaza.psnext.setup.EmailSetupObject emailSetupObject;
    private com.selsaza.psnext.mail.EmailExceptionManager exceptionMgr;
    private java.util.Set externalCommands;
    private com.selsaza.psnext.fieldengine.FieldACLList fieldACLList;
    private com.selsaza.psnext.fieldengine.FieldFormat fieldFormat;
    private Object fieldGeneration;
    private PersistentFieldGroupSetup fieldGroupSetup;
    private com.selsaza.psnext.fieldengine.FieldSandboxUtilities fieldSandboxUtilities;
    private com.selsaza.psnext.fieldengine.FieldSetList fieldSetList;
    private boolean fieldsEditing;
    private com.selsaza.psnext.collaboration.CollaborationFieldDefinitions fileFieldDefinitions;
    private ProjectFilterEngine filterEngine;
    private com.selsaza.psnext.fieldengine.FilterField filterField;
    private com.selsaza.psnext.framework.Organization firstHierarchy;
    private com.selsaza.psnext.framework.SortContext firstSortContext;
    private com.selsaza.psnext.framework.FiscalPeriodList fiscalPeriodList;
    private Object fiscalPeriods;
    private com.selsaza.psnext.portfoliocontrol.PortfolioFolder folderHierarchy;
    private boolean formulasChanged;
    private boolean formulasPending;
    private com.selsaza.psnext.framework.ForumFileHash forumFileHash;
    private com.selsaza.psnext.collaboration.SampleForumPost forumPostFields;
    private com.selsaza.psnext.collaboration.ForumThreadHash forumThreads;
    private Object framework;
    private java.util.Set fromSolutionFlags;
    private boolean futureApprovalEnabled;
    private Object generalFieldList;
    private com.selsaza.psnext.framework.Global global;
    private Object globalData;
    private com.selsaza.psnext.graph.GraphField graphField;
    private Object groupTree;
    private com.selsaza.psnext.costmgr.SampleCostCategory groupingFields;
    private com.selsaza.psnext.framework.HierarchicalCategory hierarchicalCategory;
    private IdGenerator idGenerator;
    private java.util.Hashtable idMap;
    private boolean importMode;
    private ImportTracker importTracker = new ImportTracker();
    private com.selsaza.psnext.resourcemgr.LaborResourceList importedResources;
    private boolean importing;
    private java.util.Set inPortfolioFlags;
    private java.util.Set inSolutionFlags;
    private java.util.Set inUseFlags;
    private com.selsaza.psnext.framework.InstanceState instanceState;
    private com.selsaza.psnext.framework.InterLinkMapList interLinkMapList;
    private InternalFields internalFields;
    private com.selsaza.psnext.collaboration.CollaborationFieldDefinitions issueFieldDefinitions;
    private com.selsaza.psnext.framework.IssueHash issueHash;
    private com.selsaza.psnext.setup.IssueTypeObject issueTypeObject;
    private LockSet itemLocks;
    private Object items;
    private java.util.Hashtable jobClassHashtable;
    private java.util.Hashtable jobClassMappings;
    private com.selsaza.psnext.resourcemgr.JobClassification jobClassification;
    private Object laborAssignmentFields;
    private com.selsaza.psnext.resourcemgr.LaborResourceList laborResourceList;
    private String languageCode;
    private String launcherKey;
    private com.selsaza.psnext.framework.layout.LayoutPreferenceList layoutPreferenceList;
    private LayoutSelection layoutSelection;
    private com.selsaza.psnext.util.LinkedNodeList linkedNodeList;
    private boolean loadInactiveResources;
    private int loadMode;
    /** The kinds of data (loader flag bits) this sandbox has loaded. */
    private long loadedMask;
    private boolean lockFailed;
    private SandboxLock lockablePO;
    /** The current object of each category (setCurrentObject). */
    private final Map<Integer, Object> currentObjects = new HashMap<Integer, Object>();
    /** The undo manager of each tab, by tab flag. */
    private final Map<Long, com.selsaza.psnext.undo.ExtUndoManager> tabUndoManagers = new HashMap<Long, com.selsaza.psnext.undo.ExtUndoManager>();
    /** True when the sandbox works on local data only (offline, nothing sent to a server). */
    public boolean localOnly;
    private com.selsaza.psnext.framework.Locker locker;
    private com.selsaza.psnext.framework.LogPreferenceList logPreferenceList;
    private boolean logPreferencesEditing;
    private com.selsaza.psnext.setup.MatrixLookupRegistry lookupRegistry;
    private com.selsaza.psnext.reports.MasterReportList masterReportList;
    private boolean matrixLookupsEditing;
    private com.selsaza.psnext.setup.MenuExclusions menuExclusions;
    private com.selsaza.psnext.util.MessageNotifier messageNotifier;
    private long minimumDate;
    private MissingTaskSet missingTasks;
    private com.selsaza.psnext.util.SerializableReferenceProvider modified;
    private com.selsaza.psnext.mywork.MyTaskInputsHash myTaskInputsHash;
    private NamedItemList genericItems;
    private com.selsaza.psnext.util.NamedItemList namedItemList;
    private boolean needsFieldListSaveValue;
    private com.selsaza.psnext.projectplanner.SampleNonLaborAssignment nonLaborAssignmentFields;
    private Object objectCache;
    private int openMode;
    private java.util.Set openProjects2;
    private Object optionsState;
    private java.util.Hashtable orgMappings;
    private com.selsaza.psnext.framework.Organization organization;
    private com.selsaza.psnext.util.OutlineList outlineList;
    private Object pageSetupList;
    private com.selsaza.psnext.util.Slot period = new com.selsaza.psnext.util.Slot();
    private com.selsaza.psnext.client.PersistentClientSession persistentClientSession;
    private java.util.Set persistentFlags;
    private Organization inactiveOrgRoot;
    private com.selsaza.psnext.framework.PersistentTypeLists persistentTypeLists;
    private com.selsaza.psnext.framework.layout.PersistentWorkspaceList persistentWorkspaceList;
    private com.selsaza.psnext.setup.TemplateSetup.TemplateEditInfoList templateEditInfoList;
    private com.selsaza.psnext.fieldengine.PickListCollection pickListCollection;
    private boolean plannerMode;
    private com.selsaza.psnext.portfoliocontrol.PortfolioFolder portfolioFolder;
    private Object preferencesHolder;
    private Object primaryFields;
    private com.selsaza.psnext.projectplanner.Project project;
    private com.selsaza.psnext.framework.ProjectCache projectCache;
    private com.selsaza.psnext.projectplanner.DeluxeProjectList projectList;
    private com.selsaza.psnext.projectplanner.ProjectValidationRuleList projectValidationRuleList;
    private java.util.Set protectedItemFlags;
    private boolean protectedValue;
    private QueryDepot queryDepot;
    private com.selsaza.psnext.framework.TaskHash queryEngine;
    private com.selsaza.psnext.projectplanner.SampleNonLaborAssignment rateFields;
    private com.selsaza.psnext.resourcemgr.RbsFormat rbsFormat;
    private com.selsaza.psnext.framework.ReOrganization reOrganization;
    private com.selsaza.psnext.resourcemgr.LaborResource referenceResource;
    /** The resources linked to each organization, job classification and skill (by the object). */
    private final Map<Object, List<com.selsaza.psnext.resourcemgr.LaborResource>> resourceLinks = new HashMap<Object, List<com.selsaza.psnext.resourcemgr.LaborResource>>();
    private com.selsaza.psnext.reports.RefreshScheduler refreshScheduler;
    private com.selsaza.psnext.framework.ReportLayoutManager reportLayoutManager;
    private com.selsaza.psnext.reports.ReportStateChange reportStateChange;
    private com.selsaza.psnext.reports.MasterReportList repository;
    private com.selsaza.psnext.framework.ResourceCommitmentHash resourceCommitmentHash;
    private ResourceContext resourceContext;
    private Object resourceDataPool;
    private com.selsaza.psnext.resourcemgr.JobClassification resourceHierarchy;
    private com.selsaza.psnext.framework.ResourceRequestHash resourceRequestHash;
    private com.selsaza.psnext.resourcemgr.ResourceRequestList resourceRequestList;
    private com.selsaza.psnext.projectplanner.ResourceRequestMap resourceRequestMap;
    private java.util.Set restoredFlags;
    private com.selsaza.psnext.framework.EmailPermissions rolePermissions;
    private Object root;
    private RowModelNotifier rowModelNotifier;
    private com.selsaza.psnext.costmgr.SampleCost sampleCost;
    private com.selsaza.psnext.costmgr.SampleCostCategory sampleCostCategory;
    private com.selsaza.psnext.collaboration.SampleIssue sampleIssue;
    private com.selsaza.psnext.resourcemgr.SampleJobClassification sampleJobClassification;
    private com.selsaza.psnext.projectplanner.SampleLaborAssignment sampleLaborAssignment;
    private com.selsaza.psnext.framework.SampleOrganization sampleOrganization;
    private com.selsaza.psnext.projectplanner.SampleProject sampleProject;
    private com.selsaza.psnext.framework.SampleReOrganization sampleReOrganization;
    private com.selsaza.psnext.resourcemgr.SampleResource sampleResource;
    private com.selsaza.psnext.resourcemgr.SampleSkill sampleSkill;
    private com.selsaza.psnext.projectplanner.SampleTask sampleTask;
    private com.selsaza.psnext.projectplanner.SampleTaskLink sampleTaskLink;
    private com.selsaza.psnext.mywork.SampleTimesheet sampleTimesheet;
    private com.selsaza.psnext.sysadmin.SampleUser sampleUser;
    private com.selsaza.psnext.framework.SandboxEditSupport sandboxEditSupport;
    private com.selsaza.psnext.framework.SandboxMessenger sandboxMessenger;
    private com.selsaza.psnext.portfoliocontrol.SandboxRankingData sandboxRankingData;
    private boolean saved;
    private GanttLabelDefaults scheduledLabelDefaults;
    private ToolTipScheduler scheduler;
    private com.selsaza.psnext.framework.ScratchTables scratchTables;
    private com.selsaza.psnext.framework.SortContext secondSortContext;
    private Object secondaryFields;
    private com.selsaza.psnext.setup.SecurityObject securityObject;
    private LockSet sessionLocks;
    private boolean setupActive;
    private Object setupData;
    private boolean setupMode;
    private com.selsaza.psnext.resourcemgr.Skill skill;
    private java.util.Hashtable skillIdMap;
    private java.util.Hashtable skillMappings;
    private boolean snapshotHeader;
    private boolean snapshotSuppressed;
    private Object softAssignmentStatus;
    private java.util.Set solutionItemFlags;
    private java.util.Set solutionManagedFlags;
    private int sortOption;
    private StateHolder stateHolder;
    private com.selsaza.psnext.resourcemgr.Skill staticHierarchy;
    private com.selsaza.psnext.fieldengine.StatusIconMapList statusIconMapList;
    private java.util.Set storedFlags;
    private Object styleList;
    private com.selsaza.psnext.client.SandboxSynchronizer synchronizer;
    private com.selsaza.psnext.projectplanner.Task task;
    private com.selsaza.psnext.framework.TasksheetAssignmentHash tasksheetAssignmentHash;
    private com.selsaza.psnext.framework.TasksheetTaskHash tasksheetTaskHash;
    private com.selsaza.psnext.setup.TemplateSetup templateSetupTemplateSetup;
    private com.selsaza.psnext.framework.SortContext thirdSortContext;
    private com.selsaza.psnext.setup.TimeTrackingObject timeTrackingObject;
    private java.util.TimeZone timeZone;
    private boolean timesheetApprovalEnabled;
    private com.selsaza.psnext.framework.TimesheetHash timesheetHash;
    private TimesheetPeriods timesheetPeriods;
    private java.util.Set trackedFlags;
    private boolean tracking;
    private int transactionMode;
    private javax.swing.tree.TreeNode treeNode;
    private GanttLabelDefaults unscheduledLabelDefaults;
    private com.selsaza.psnext.projectplanner.UpdateQueue updateQueue;
    private com.selsaza.psnext.framework.User user;
    private com.selsaza.psnext.sysadmin.UserGridDataModel userGridDataModel;
    private com.selsaza.psnext.sysadmin.UserList userList;
    private com.selsaza.psnext.sysadmin.UserList.AlwaysFindsUserList userListAlwaysFindsUserList;
    private com.selsaza.psnext.framework.UserOptions userOptions;
    private com.selsaza.psnext.framework.UserOptionsListener userOptionsListener;
    private com.selsaza.psnext.framework.UserOptionsOverride userOptionsOverride;
    private com.selsaza.psnext.framework.EmailPermissions userPermissions;
    private com.selsaza.psnext.framework.UserRoleList userRoleList;
    private boolean usesPersonUserJoinValue;
    private boolean validationRulesEditing;
    private int version;
    private com.selsaza.psnext.framework.ViewController viewController;
    private com.selsaza.psnext.util.ViewDefNamedItemList viewDefNamedItemList;
    private java.util.Set viewDefinitionInUseFlags;
    private boolean viewDefinitionsEditing;
    private boolean viewDefinitionsModified;
    private ViewManager viewManager;
    private Object viewPreferenceRecord;
    private com.selsaza.psnext.framework.ViewPreferences viewPreferences;
    private com.selsaza.psnext.setup.WorkFlowSetupObject workFlowSetupObject;
    private com.selsaza.psnext.framework.WorkSchedule workSchedule;
    private com.selsaza.psnext.framework.WorkScheduleList workScheduleList;
    private com.selsaza.psnext.costmgr.CostList workingCostList;
    private com.selsaza.psnext.resourcemgr.LaborResourceList workingLaborResourceList;
    private com.selsaza.psnext.framework.layout.Workspace workspace;
    private boolean writable;

    private final boolean serverSide;
    private final boolean deluxe;
    /** Registered objects by class, each keyed by internal id (else name, else the object itself). */
    private final Map<Class<?>, Map<Object, Object>> registries = new LinkedHashMap<Class<?>, Map<Object, Object>>();
    private ResolveMode resolveMode = ResolveMode.BY_ID;
    private UnresolvableMode unresolvableMode = UnresolvableMode.KEEP;

    public Sandbox() {
        this(false, false);
    }

    /**
     * @param serverSide true for a sandbox that lives in the server
     * @param deluxe     true for a sandbox that keeps every object it loads
     */
    public Sandbox(boolean serverSide, boolean deluxe) {
        this.serverSide = serverSide;
        this.deluxe = deluxe;
        serverLoaders.add(new PersistentViewDefinitionList());
        serverLoaders.add(new PersistentCustomCommandList());
        // before the user roles: a role's workspaces resolve against this list once it is loaded
        serverLoaders.add(new com.selsaza.psnext.framework.layout.PersistentWorkspaceList());
        serverLoaders.add(new PersistentUserRoleList());
        serverLoaders.add(new PersistentWorkScheduleList());
        serverLoaders.add(new PersistentWorkFlowLists());
        serverLoaders.add(new PersistentProjectValidationRuleList());
        serverLoaders.add(new PersistentAssignmentOptions());
        serverLoaders.add(new PersistentFiscalPeriodList());
        // the setup lists the setup plugins and the API's system lists read by their flags
        serverLoaders.add(new PersistentMatrixLookupList());
        getTagSetup();
        serverLoaders.add(new PersistentAccessSetup());
        serverLoaders.add(new PersistentParserLists());
        serverLoaders.add(new com.selsaza.psnext.setup.PersistentInterLinkMapList());
        serverLoaders.add(new com.selsaza.psnext.setup.PersistentPortfolioList());
    }

    /**
     * A copy of a server sandbox for one request: shares the other's loaded objects and setup lists.
     */
    public Sandbox(Sandbox other, Database database) {
        this(other.serverSide, other.deluxe);
        serverLoaders.clear();
        serverLoaders.addAll(other.serverLoaders);
        for (Map.Entry<Class<?>, Map<Object, Object>> e : other.registries.entrySet())
            registries.put(e.getKey(), new LinkedHashMap<Object, Object>(e.getValue()));
        this.serverData = other.serverData;
        this.resolveMode = other.resolveMode;
        this.unresolvableMode = other.unresolvableMode;
        setDatabase(database);
    }

    @Override
    public Sandbox getSandbox() {
        return this;
    }

    /** Whether the sandbox reads the domain's database itself (a server's); the client's snapshot sandbox does not. */
    public boolean isServerSide() {
        return getDatabase() != null;
    }

    public boolean isDeluxe() {
        return deluxe;
    }

    public ResolveMode getResolveMode() {
        return resolveMode;
    }

    public void setResolveMode(ResolveMode resolveMode) {
        this.resolveMode = resolveMode;
    }

    public UnresolvableMode getUnresolvableMode() {
        return unresolvableMode;
    }

    /** The setup list loader of the given class, or null. */
    public <T extends ServerLoader> T getLoader(Class<T> type) {
        for (ServerLoader loader : serverLoaders)
            if (type.isInstance(loader))
                return type.cast(loader);
        return null;
    }

    public PersistentViewDefinitionList getViewDefinitionList() {
        return getLoader(PersistentViewDefinitionList.class);
    }

    public PersistentUserRoleList getUserRoles() {
        return getLoader(PersistentUserRoleList.class);
    }

    public PersistentCustomCommandList getCustomCommands() {
        return getLoader(PersistentCustomCommandList.class);
    }

    public PersistentAssignmentOptions getAssignmentOptions() {
        return getLoader(PersistentAssignmentOptions.class);
    }

    /**
     * Loads the setup lists of this sandbox from the database.
     */
    public void load(Database db) throws ExtException {
        setDatabase(db);
        for (ServerLoader loader : serverLoaders) {
            // the "WorkFlows" record holds a WorkFlowSetupObject; its old layout is read only by loadWorkflows (conversions)
            if (loader instanceof PersistentSetupList && !(loader instanceof PersistentWorkFlowLists)) {
                PersistentSetupList list = (PersistentSetupList) loader;
                list.load(db);
                list.markLoaded(this);
            }
        }
        fireChange("load");
    }

    /**
     * Loads what a server sandbox holds. On success serverData maps each loader's name to its tandem (the loaded
     * list with its version); on failure it stays null.
     */
    public void loadServerData(Database db) throws ExtException {
        load(db);
        HashMap<String, Tandem> data = new HashMap<String, Tandem>();
        for (ServerLoader loader : serverLoaders)
            data.put(loader.getName(), new Tandem(loader, loader.getInternalVersion()));
        serverData = data;
    }

    /** Prepares an empty sandbox on the database, before the caller fills in its session. */
    public void initialize(Database db) throws ExtException {
        setDatabase(db);
        registries.clear();
    }

    /** Ends the making of a copy: loads what the copy has not got yet. */
    public void finishCopy(Database db) throws ExtException {
        setDatabase(db);
        if (serverData == null)
            loadServerData(db);
    }

    /** True when the sandbox has not been loaded or was loaded from another database. */
    public boolean isStale(Database db) {
        return serverData == null || getDatabase() == null || db != null && getDatabase() != db
                && !String.valueOf(getDatabase().getConnParam()).equals(String.valueOf(db.getConnParam()));
    }

    /** The key an object is registered under: its internal id, else its name, else itself. */
    protected static Object keyOf(Object o) {
        if (o instanceof InternalIdProvider)
            return Long.valueOf(((InternalIdProvider) o).getInternalId());
        if (o instanceof NamedItem)
            return ((NamedItem) o).getName();
        return o;
    }

    private static Object normalize(Object key) {
        return key instanceof Number && !(key instanceof Double || key instanceof Float)
                ? Long.valueOf(((Number) key).longValue()) : key;
    }

    /** Registers an object in this sandbox, replacing the one of the same class and key. */
    public void register(Object o) {
        if (o == null)
            return;
        Map<Object, Object> map = registries.get(o.getClass());
        if (map == null)
            registries.put(o.getClass(), map = new LinkedHashMap<Object, Object>());
        map.put(keyOf(o), o);
    }

    public void unregister(Object o) {
        if (o == null)
            return;
        Map<Object, Object> map = registries.get(o.getClass());
        if (map != null && map.remove(keyOf(o)) == null)
            map.values().remove(o);
    }

    public boolean isRegistered(Object o) {
        if (o == null)
            return false;
        Map<Object, Object> map = registries.get(o.getClass());
        return map != null && (map.get(keyOf(o)) == o || map.containsValue(o));
    }

    /** All the registered objects of a class (and its subclasses). */
    public <T> List<T> findAll(Class<T> type) {
        List<T> result = new ArrayList<T>();
        for (Map.Entry<Class<?>, Map<Object, Object>> e : registries.entrySet())
            if (type.isAssignableFrom(e.getKey()))
                for (Object o : e.getValue().values())
                    result.add(type.cast(o));
        return result;
    }

    /** The registered object of a class whose key (internal id or name) is the first of keys. */
    public <T> T find(Class<T> type, Object... keys) {
        if (keys.length == 0)
            return null;
        Object key = normalize(keys[0]);
        for (Map.Entry<Class<?>, Map<Object, Object>> e : registries.entrySet()) {
            if (!type.isAssignableFrom(e.getKey()))
                continue;
            Object o = e.getValue().get(key);
            if (o != null)
                return type.cast(o);
            if (key instanceof String)
                for (Object v : e.getValue().values())
                    if (v instanceof NamedItem && key.equals(((NamedItem) v).getName()))
                        return type.cast(v);
        }
        return null;
    }

    /** Tells the listeners of the sandbox's message bus that something changed. */
    protected void fireChange(String what, Object... args) {
        getMessenger().fire(args.length > 0 && args[0] != null ? args[0] : this, SANDBOX_CHANGED);
    }

    /** The listeners of the changes announced through the static notifications. */
    public static SandboxMessenger getStaticEvents() {
        return staticEvents;
    }


    private com.selsaza.psnext.framework.ACLList lazy_aCLList() {
        // The named ACLs are the items of the access setup record that loads them.
        return loaded(getAccessSetup()).getAcls();
    }

    private java.util.Hashtable lazy_aclAccessMappings() {
        if (aclAccessMappings == null)
            aclAccessMappings = new java.util.Hashtable();
        return aclAccessMappings;
    }

    private com.selsaza.psnext.fieldengine.AliasMapList lazy_aliasMapList() {
        if (aliasMapList == null) {
            aliasMapList = new com.selsaza.psnext.fieldengine.AliasMapList();
            register(aliasMapList);
        }
        return aliasMapList;
    }

    private java.util.Vector lazy_assignmentProvider() {
        if (assignmentProvider == null)
            assignmentProvider = new java.util.Vector();
        return assignmentProvider;
    }

    private java.util.Set lazy_auditLogPreferences() {
        if (auditLogPreferences == null)
            auditLogPreferences = new java.util.HashSet();
        return auditLogPreferences;
    }

    private java.util.Map lazy_calendarInputsCache() {
        if (calendarInputsCache == null)
            calendarInputsCache = new java.util.HashMap();
        return calendarInputsCache;
    }

    private com.selsaza.psnext.collaboration.CollaborationDataCache lazy_collaborationDataCache() {
        if (collaborationDataCache == null) {
            collaborationDataCache = new com.selsaza.psnext.collaboration.CollaborationDataCache(this);
            register(collaborationDataCache);
        }
        return collaborationDataCache;
    }

    private java.util.Map lazy_combinedProjects() {
        if (combinedProjects == null)
            combinedProjects = new java.util.HashMap();
        return combinedProjects;
    }

    private com.selsaza.psnext.costmgr.CostList lazy_costList() {
        if (costList == null) {
            costList = new com.selsaza.psnext.costmgr.CostList(this, 0);
            register(costList);
        }
        return costList;
    }

    private java.util.Set lazy_costResources() {
        if (costResources == null)
            costResources = new java.util.HashSet();
        return costResources;
    }

    private com.selsaza.psnext.framework.customize.CustomCommandList lazy_customCommandList() {
        if (customCommandList == null) {
            customCommandList = new com.selsaza.psnext.framework.customize.CustomCommandList();
            register(customCommandList);
        }
        return customCommandList;
    }

    private com.selsaza.psnext.setup.EmailSetupObject lazy_emailSetupObject() {
        if (emailSetupObject == null) {
            // a server sandbox reads the stored e-mail setup (SetUp table) from its database
            if (getDatabase() != null) {
                try {
                    emailSetupObject = com.selsaza.psnext.setup.EmailSetupObject.serverLoad(getDatabase());
                } catch (ExtException e) {
                    Logger.getLogger(Sandbox.class).warn("Could not read the e-mail setup", e);
                }
            }
            if (emailSetupObject == null)
                emailSetupObject = new com.selsaza.psnext.setup.EmailSetupObject();
            register(emailSetupObject);
        }
        return emailSetupObject;
    }

    private java.util.Set lazy_externalCommands() {
        if (externalCommands == null)
            externalCommands = new java.util.HashSet();
        return externalCommands;
    }

    private com.selsaza.psnext.fieldengine.FieldACLList lazy_fieldACLList() {
        if (fieldACLList == null) {
            fieldACLList = new com.selsaza.psnext.fieldengine.FieldACLList();
            register(fieldACLList);
        }
        return fieldACLList;
    }

    private com.selsaza.psnext.fieldengine.FieldSetList lazy_fieldSetList() {
        if (fieldSetList == null) {
            fieldSetList = new com.selsaza.psnext.fieldengine.FieldSetList();
            register(fieldSetList);
        }
        return fieldSetList;
    }

    private com.selsaza.psnext.framework.FiscalPeriodList lazy_fiscalPeriodList() {
        // The fiscal periods are the items of the persistent setup list that loads them.
        PersistentFiscalPeriodList persistent = getLoader(PersistentFiscalPeriodList.class);
        if (persistent != null)
            return persistent.getList();
        if (fiscalPeriodList == null) {
            fiscalPeriodList = new com.selsaza.psnext.framework.FiscalPeriodList();
            register(fiscalPeriodList);
        }
        return fiscalPeriodList;
    }

    private com.selsaza.psnext.framework.ForumFileHash lazy_forumFileHash() {
        if (forumFileHash == null) {
            forumFileHash = new com.selsaza.psnext.framework.ForumFileHash(this);
            register(forumFileHash);
        }
        return forumFileHash;
    }

    private java.util.Set lazy_fromSolutionFlags() {
        if (fromSolutionFlags == null)
            fromSolutionFlags = new java.util.HashSet();
        return fromSolutionFlags;
    }

    private com.selsaza.psnext.framework.Global lazy_global() {
        if (global == null) {
            global = new com.selsaza.psnext.framework.Global();
            global.initialize(this);
            register(global);
        }
        return global;
    }

    private java.util.Hashtable lazy_idMap() {
        if (idMap == null)
            idMap = new java.util.Hashtable();
        return idMap;
    }

    private java.util.Set lazy_inPortfolioFlags() {
        if (inPortfolioFlags == null)
            inPortfolioFlags = new java.util.HashSet();
        return inPortfolioFlags;
    }

    private java.util.Set lazy_inSolutionFlags() {
        if (inSolutionFlags == null)
            inSolutionFlags = new java.util.HashSet();
        return inSolutionFlags;
    }

    private java.util.Set lazy_inUseFlags() {
        if (inUseFlags == null)
            inUseFlags = new java.util.HashSet();
        return inUseFlags;
    }

    private com.selsaza.psnext.framework.InterLinkMapList lazy_interLinkMapList() {
        if (interLinkMapList == null) {
            interLinkMapList = new com.selsaza.psnext.framework.InterLinkMapList();
            register(interLinkMapList);
        }
        return interLinkMapList;
    }

    private com.selsaza.psnext.framework.IssueHash lazy_issueHash() {
        if (issueHash == null) {
            issueHash = new com.selsaza.psnext.framework.IssueHash(this);
            register(issueHash);
        }
        return issueHash;
    }

    private com.selsaza.psnext.setup.IssueTypeObject lazy_issueTypeObject() {
        if (issueTypeObject == null) {
            issueTypeObject = new com.selsaza.psnext.setup.IssueTypeObject();
            register(issueTypeObject);
        }
        return issueTypeObject;
    }

    private java.util.Hashtable lazy_jobClassHashtable() {
        if (jobClassHashtable == null)
            jobClassHashtable = new java.util.Hashtable();
        return jobClassHashtable;
    }

    private java.util.Hashtable lazy_jobClassMappings() {
        if (jobClassMappings == null)
            jobClassMappings = new java.util.Hashtable();
        return jobClassMappings;
    }

    private com.selsaza.psnext.resourcemgr.LaborResourceList lazy_laborResourceList() {
        if (laborResourceList == null) {
            laborResourceList = new com.selsaza.psnext.resourcemgr.LaborResourceList(this, 0);
            register(laborResourceList);
        }
        return laborResourceList;
    }

    private com.selsaza.psnext.framework.layout.LayoutPreferenceList lazy_layoutPreferenceList() {
        if (layoutPreferenceList == null) {
            layoutPreferenceList = new com.selsaza.psnext.framework.layout.LayoutPreferenceList();
            register(layoutPreferenceList);
        }
        return layoutPreferenceList;
    }

    private com.selsaza.psnext.util.LinkedNodeList lazy_linkedNodeList() {
        if (linkedNodeList == null)
            linkedNodeList = new com.selsaza.psnext.util.LinkedNodeList();
        return linkedNodeList;
    }

    private com.selsaza.psnext.framework.LogPreferenceList lazy_logPreferenceList() {
        if (logPreferenceList == null) {
            logPreferenceList = new com.selsaza.psnext.framework.LogPreferenceList();
            register(logPreferenceList);
        }
        return logPreferenceList;
    }

    private com.selsaza.psnext.reports.MasterReportList lazy_masterReportList() {
        if (masterReportList == null) {
            masterReportList = new com.selsaza.psnext.reports.MasterReportList();
            register(masterReportList);
        }
        return masterReportList;
    }

    private MissingTaskSet lazy_missingTasks() {
        if (missingTasks == null)
            missingTasks = new MissingTaskSet();
        return missingTasks;
    }

    /** The tasks found missing, by project id, task id and version, so they are not looked up again. */
    public static class MissingTaskSet {
        private final java.util.Set<java.util.List<Long>> keys = new java.util.HashSet<java.util.List<Long>>();

        private static java.util.List<Long> key(long projectId, long taskId, int version) {
            return java.util.Arrays.asList(projectId, taskId, (long) version);
        }

        public boolean contains(long projectId, long taskId, int version) {
            return keys.contains(key(projectId, taskId, version));
        }

        public void add(long projectId, long taskId, int version) {
            keys.add(key(projectId, taskId, version));
        }

        public void clear() {
            keys.clear();
        }
    }

    private com.selsaza.psnext.util.NamedItemList lazy_namedItemList() {
        if (namedItemList == null)
            namedItemList = new com.selsaza.psnext.util.NamedItemList();
        return namedItemList;
    }

    private java.util.Set lazy_openProjects2() {
        if (openProjects2 == null)
            openProjects2 = new java.util.HashSet();
        return openProjects2;
    }

    private java.util.Hashtable lazy_orgMappings() {
        if (orgMappings == null)
            orgMappings = new java.util.Hashtable();
        return orgMappings;
    }

    private com.selsaza.psnext.util.OutlineList lazy_outlineList() {
        if (outlineList == null)
            outlineList = new com.selsaza.psnext.util.OutlineList();
        return outlineList;
    }

    private java.util.Set lazy_persistentFlags() {
        if (persistentFlags == null)
            persistentFlags = new java.util.HashSet();
        return persistentFlags;
    }

    private com.selsaza.psnext.framework.PersistentTypeLists lazy_persistentTypeLists() {
        if (persistentTypeLists == null) {
            persistentTypeLists = new com.selsaza.psnext.framework.PersistentTypeLists();
            register(persistentTypeLists);
        }
        return persistentTypeLists;
    }

    private com.selsaza.psnext.framework.layout.PersistentWorkspaceList lazy_persistentWorkspaceList() {
        if (persistentWorkspaceList == null) {
            persistentWorkspaceList = new com.selsaza.psnext.framework.layout.PersistentWorkspaceList();
            register(persistentWorkspaceList);
        }
        return persistentWorkspaceList;
    }

    private com.selsaza.psnext.fieldengine.PickListCollection lazy_pickListCollection() {
        if (pickListCollection == null) {
            pickListCollection = new com.selsaza.psnext.fieldengine.PickListCollection();
            register(pickListCollection);
        }
        return pickListCollection;
    }

    private com.selsaza.psnext.framework.ProjectCache lazy_projectCache() {
        if (projectCache == null) {
            projectCache = new com.selsaza.psnext.framework.ProjectCache(this);
            register(projectCache);
        }
        return projectCache;
    }

    private com.selsaza.psnext.projectplanner.DeluxeProjectList lazy_projectList() {
        if (projectList == null) {
            projectList = new com.selsaza.psnext.projectplanner.DeluxeProjectList();
            register(projectList);
        }
        return projectList;
    }

    private com.selsaza.psnext.projectplanner.ProjectValidationRuleList lazy_projectValidationRuleList() {
        if (projectValidationRuleList == null) {
            projectValidationRuleList = new com.selsaza.psnext.projectplanner.ProjectValidationRuleList();
            register(projectValidationRuleList);
        }
        return projectValidationRuleList;
    }

    private java.util.Set lazy_protectedItemFlags() {
        if (protectedItemFlags == null)
            protectedItemFlags = new java.util.HashSet();
        return protectedItemFlags;
    }

    private com.selsaza.psnext.framework.ResourceCommitmentHash lazy_resourceCommitmentHash() {
        if (resourceCommitmentHash == null) {
            resourceCommitmentHash = new com.selsaza.psnext.framework.ResourceCommitmentHash(this);
            register(resourceCommitmentHash);
        }
        return resourceCommitmentHash;
    }

    private com.selsaza.psnext.framework.ResourceRequestHash lazy_resourceRequestHash() {
        if (resourceRequestHash == null) {
            resourceRequestHash = new com.selsaza.psnext.framework.ResourceRequestHash(this);
            register(resourceRequestHash);
        }
        return resourceRequestHash;
    }

    private com.selsaza.psnext.resourcemgr.ResourceRequestList lazy_resourceRequestList() {
        if (resourceRequestList == null) {
            resourceRequestList = new com.selsaza.psnext.resourcemgr.ResourceRequestList(this);
            register(resourceRequestList);
        }
        return resourceRequestList;
    }

    private com.selsaza.psnext.projectplanner.ResourceRequestMap lazy_resourceRequestMap() {
        if (resourceRequestMap == null) {
            resourceRequestMap = new com.selsaza.psnext.projectplanner.ResourceRequestMap();
            register(resourceRequestMap);
        }
        return resourceRequestMap;
    }

    private java.util.Set lazy_restoredFlags() {
        if (restoredFlags == null)
            restoredFlags = new java.util.HashSet();
        return restoredFlags;
    }

    private com.selsaza.psnext.costmgr.SampleCost lazy_sampleCost() {
        if (sampleCost == null) {
            sampleCost = new com.selsaza.psnext.costmgr.SampleCost();
            sampleCost.initialize(this);
            register(sampleCost);
        }
        return sampleCost;
    }

    private com.selsaza.psnext.costmgr.SampleCostCategory lazy_sampleCostCategory() {
        if (sampleCostCategory == null) {
            sampleCostCategory = new com.selsaza.psnext.costmgr.SampleCostCategory();
            sampleCostCategory.initialize(this);
            register(sampleCostCategory);
        }
        return sampleCostCategory;
    }

    private com.selsaza.psnext.collaboration.SampleIssue lazy_sampleIssue() {
        if (sampleIssue == null) {
            sampleIssue = new com.selsaza.psnext.collaboration.SampleIssue();
            sampleIssue.initialize(this);
            register(sampleIssue);
        }
        return sampleIssue;
    }

    private com.selsaza.psnext.resourcemgr.SampleJobClassification lazy_sampleJobClassification() {
        if (sampleJobClassification == null) {
            sampleJobClassification = new com.selsaza.psnext.resourcemgr.SampleJobClassification();
            sampleJobClassification.initialize(this);
            register(sampleJobClassification);
        }
        return sampleJobClassification;
    }

    private com.selsaza.psnext.projectplanner.SampleLaborAssignment lazy_sampleLaborAssignment() {
        if (sampleLaborAssignment == null) {
            sampleLaborAssignment = new com.selsaza.psnext.projectplanner.SampleLaborAssignment();
            sampleLaborAssignment.initialize(this);
            register(sampleLaborAssignment);
        }
        return sampleLaborAssignment;
    }

    private com.selsaza.psnext.framework.SampleOrganization lazy_sampleOrganization() {
        if (sampleOrganization == null) {
            sampleOrganization = new com.selsaza.psnext.framework.SampleOrganization();
            sampleOrganization.initialize(this);
            register(sampleOrganization);
        }
        return sampleOrganization;
    }

    private com.selsaza.psnext.projectplanner.SampleProject lazy_sampleProject() {
        if (sampleProject == null) {
            sampleProject = new com.selsaza.psnext.projectplanner.SampleProject();
            sampleProject.initialize(this);
            register(sampleProject);
        }
        return sampleProject;
    }

    private com.selsaza.psnext.framework.SampleReOrganization lazy_sampleReOrganization() {
        if (sampleReOrganization == null) {
            sampleReOrganization = new com.selsaza.psnext.framework.SampleReOrganization();
            sampleReOrganization.initialize(this);
            register(sampleReOrganization);
        }
        return sampleReOrganization;
    }

    private com.selsaza.psnext.resourcemgr.SampleResource lazy_sampleResource() {
        if (sampleResource == null) {
            sampleResource = new com.selsaza.psnext.resourcemgr.SampleResource();
            sampleResource.initialize(this);
            register(sampleResource);
        }
        return sampleResource;
    }

    private com.selsaza.psnext.resourcemgr.SampleSkill lazy_sampleSkill() {
        if (sampleSkill == null) {
            sampleSkill = new com.selsaza.psnext.resourcemgr.SampleSkill();
            sampleSkill.initialize(this);
            register(sampleSkill);
        }
        return sampleSkill;
    }

    private com.selsaza.psnext.projectplanner.SampleTask lazy_sampleTask() {
        if (sampleTask == null) {
            sampleTask = new com.selsaza.psnext.projectplanner.SampleTask();
            sampleTask.initialize(this);
            register(sampleTask);
        }
        return sampleTask;
    }

    private com.selsaza.psnext.projectplanner.SampleTaskLink lazy_sampleTaskLink() {
        if (sampleTaskLink == null) {
            sampleTaskLink = new com.selsaza.psnext.projectplanner.SampleTaskLink();
            sampleTaskLink.initialize(this);
            register(sampleTaskLink);
        }
        return sampleTaskLink;
    }

    private com.selsaza.psnext.projectplanner.SampleTaskStep sampleTaskStep;

    private com.selsaza.psnext.projectplanner.SampleTaskStep lazy_sampleTaskStep() {
        if (sampleTaskStep == null) {
            sampleTaskStep = new com.selsaza.psnext.projectplanner.SampleTaskStep();
            sampleTaskStep.initialize(this);
            register(sampleTaskStep);
        }
        return sampleTaskStep;
    }

    /** The fields of a person's inputs for a task (provider 16). */
    private com.selsaza.psnext.mywork.SampleMyWorkTaskFieldProvider.Tasks myTaskFields;

    private com.selsaza.psnext.mywork.SampleMyWorkTaskFieldProvider.Tasks lazy_myTaskFields() {
        if (myTaskFields == null) {
            myTaskFields = new com.selsaza.psnext.mywork.SampleMyWorkTaskFieldProvider.Tasks();
            myTaskFields.initialize(this);
            register(myTaskFields);
        }
        return myTaskFields;
    }

    /** The fields of a person's inputs for an assignment (provider 18). */
    private com.selsaza.psnext.mywork.SampleMyWorkTaskFieldProvider.Assignments myAssignmentFields;

    private com.selsaza.psnext.mywork.SampleMyWorkTaskFieldProvider.Assignments lazy_myAssignmentFields() {
        if (myAssignmentFields == null) {
            myAssignmentFields = new com.selsaza.psnext.mywork.SampleMyWorkTaskFieldProvider.Assignments();
            myAssignmentFields.initialize(this);
            register(myAssignmentFields);
        }
        return myAssignmentFields;
    }

    private com.selsaza.psnext.mywork.SampleTimesheet lazy_sampleTimesheet() {
        if (sampleTimesheet == null) {
            sampleTimesheet = new com.selsaza.psnext.mywork.SampleTimesheet();
            sampleTimesheet.initialize(this);
            register(sampleTimesheet);
        }
        return sampleTimesheet;
    }

    private com.selsaza.psnext.sysadmin.SampleUser lazy_sampleUser() {
        if (sampleUser == null) {
            sampleUser = new com.selsaza.psnext.sysadmin.SampleUser();
            sampleUser.initialize(this);
            register(sampleUser);
        }
        return sampleUser;
    }

    private com.selsaza.psnext.framework.SandboxEditSupport lazy_sandboxEditSupport() {
        if (sandboxEditSupport == null) {
            sandboxEditSupport = new com.selsaza.psnext.framework.SandboxEditSupport(this);
            register(sandboxEditSupport);
        }
        return sandboxEditSupport;
    }

    private com.selsaza.psnext.framework.SandboxMessenger lazy_sandboxMessenger() {
        if (sandboxMessenger == null)
            sandboxMessenger = new com.selsaza.psnext.framework.SandboxMessenger(this);
        return sandboxMessenger;
    }

    private com.selsaza.psnext.setup.SecurityObject lazy_securityObject() {
        if (securityObject == null) {
            securityObject = new com.selsaza.psnext.setup.SecurityObject();
            register(securityObject);
        }
        return securityObject;
    }

    private java.util.Hashtable lazy_skillIdMap() {
        if (skillIdMap == null)
            skillIdMap = new java.util.Hashtable();
        return skillIdMap;
    }

    private java.util.Hashtable lazy_skillMappings() {
        if (skillMappings == null)
            skillMappings = new java.util.Hashtable();
        return skillMappings;
    }

    private java.util.Set lazy_solutionItemFlags() {
        if (solutionItemFlags == null)
            solutionItemFlags = new java.util.HashSet();
        return solutionItemFlags;
    }

    private java.util.Set lazy_solutionManagedFlags() {
        if (solutionManagedFlags == null)
            solutionManagedFlags = new java.util.HashSet();
        return solutionManagedFlags;
    }

    private com.selsaza.psnext.fieldengine.StatusIconMapList lazy_statusIconMapList() {
        if (statusIconMapList == null) {
            statusIconMapList = new com.selsaza.psnext.fieldengine.StatusIconMapList();
            register(statusIconMapList);
        }
        return statusIconMapList;
    }

    private java.util.Set lazy_storedFlags() {
        if (storedFlags == null)
            storedFlags = new java.util.HashSet();
        return storedFlags;
    }

    private com.selsaza.psnext.framework.TasksheetAssignmentHash lazy_tasksheetAssignmentHash() {
        if (tasksheetAssignmentHash == null) {
            tasksheetAssignmentHash = new com.selsaza.psnext.framework.TasksheetAssignmentHash(this);
            register(tasksheetAssignmentHash);
        }
        return tasksheetAssignmentHash;
    }

    private com.selsaza.psnext.framework.TasksheetTaskHash lazy_tasksheetTaskHash() {
        if (tasksheetTaskHash == null) {
            tasksheetTaskHash = new com.selsaza.psnext.framework.TasksheetTaskHash(this);
            register(tasksheetTaskHash);
        }
        return tasksheetTaskHash;
    }

    private com.selsaza.psnext.setup.TimeTrackingObject lazy_timeTrackingObject() {
        if (timeTrackingObject == null) {
            timeTrackingObject = new com.selsaza.psnext.setup.TimeTrackingObject();
            register(timeTrackingObject);
        }
        return timeTrackingObject;
    }

    private java.util.TimeZone lazy_timeZone() {
        if (timeZone == null)
            timeZone = java.util.TimeZone.getDefault();
        return timeZone;
    }

    private com.selsaza.psnext.framework.TimesheetHash lazy_timesheetHash() {
        if (timesheetHash == null) {
            timesheetHash = new com.selsaza.psnext.framework.TimesheetHash(this);
            register(timesheetHash);
        }
        return timesheetHash;
    }

    private java.util.Set lazy_trackedFlags() {
        if (trackedFlags == null)
            trackedFlags = new java.util.HashSet();
        return trackedFlags;
    }

    private com.selsaza.psnext.sysadmin.UserList lazy_userList() {
        if (userList == null) {
            userList = new com.selsaza.psnext.sysadmin.UserList(this);
            register(userList);
        }
        return userList;
    }

    /** The options of the user logged in on the client session of this sandbox, else the sandbox's own. */
    private com.selsaza.psnext.framework.UserOptions lazy_userOptions() {
        com.selsaza.psnext.client.PersistentClientSession session = getSession();
        if (session != null && session.sandbox == this && session.user != null && session.user.getUserOptions() != null)
            return session.user.getUserOptions();
        if (userOptions == null) {
            userOptions = new com.selsaza.psnext.framework.UserOptions(this);
            register(userOptions);
        }
        return userOptions;
    }

    private com.selsaza.psnext.framework.UserRoleList lazy_userRoleList() {
        // The user roles are the items of the persistent setup list that loads them.
        PersistentUserRoleList persistent = getUserRoles();
        if (persistent != null) {
            return (com.selsaza.psnext.framework.UserRoleList) persistent.getItemList();
        }
        if (userRoleList == null) {
            userRoleList = new com.selsaza.psnext.framework.UserRoleList();
            register(userRoleList);
        }
        return userRoleList;
    }

    private com.selsaza.psnext.util.ViewDefNamedItemList lazy_viewDefNamedItemList() {
        if (viewDefNamedItemList == null)
            viewDefNamedItemList = new com.selsaza.psnext.util.ViewDefNamedItemList();
        return viewDefNamedItemList;
    }

    private java.util.Set lazy_viewDefinitionInUseFlags() {
        if (viewDefinitionInUseFlags == null)
            viewDefinitionInUseFlags = new java.util.HashSet();
        return viewDefinitionInUseFlags;
    }

    private com.selsaza.psnext.framework.ViewPreferences lazy_viewPreferences() {
        if (viewPreferences == null) {
            viewPreferences = new com.selsaza.psnext.framework.ViewPreferences(this);
            register(viewPreferences);
        }
        return viewPreferences;
    }

    private com.selsaza.psnext.setup.WorkFlowSetupObject lazy_workFlowSetupObject() {
        if (workFlowSetupObject == null) {
            workFlowSetupObject = new com.selsaza.psnext.setup.WorkFlowSetupObject();
            register(workFlowSetupObject);
        }
        return workFlowSetupObject;
    }

    private com.selsaza.psnext.framework.WorkScheduleList lazy_workScheduleList() {
        // The work schedules are the items of the persistent setup list that loads and snapshots them.
        PersistentWorkScheduleList persistent = getLoader(PersistentWorkScheduleList.class);
        if (persistent != null) {
            return persistent.getList();
        }
        if (workScheduleList == null) {
            workScheduleList = new com.selsaza.psnext.framework.WorkScheduleList();
            register(workScheduleList);
        }
        return workScheduleList;
    }

    private com.selsaza.psnext.costmgr.CostList lazy_workingCostList() {
        if (workingCostList == null) {
            workingCostList = new com.selsaza.psnext.costmgr.CostList(this, 1);
            register(workingCostList);
        }
        return workingCostList;
    }

    private com.selsaza.psnext.resourcemgr.LaborResourceList lazy_workingLaborResourceList() {
        if (workingLaborResourceList == null) {
            workingLaborResourceList = new com.selsaza.psnext.resourcemgr.LaborResourceList(this, 1);
            register(workingLaborResourceList);
        }
        return workingLaborResourceList;
    }


    /** The field list of a field data provider id (TemplateSetup's categories): the sandbox's own list, else a registered one. */
    public com.selsaza.psnext.fieldengine.DefaultFieldListProvider a(int arg0) {
        switch (arg0) {
            case 0: return lazy_global();
            case 1: return lazy_sampleProject();
            case 2: return lazy_sampleTask();
            case 3: return lazy_sampleTaskLink();
            case 4: return lazy_sampleTaskStep();
            case 5: return lazy_sampleLaborAssignment();
            case 6: return lazy_sampleResource();
            case 7: return lazy_sampleOrganization();
            case 8: return lazy_sampleJobClassification();
            case 9: return lazy_sampleSkill();
            case 10: return lazy_sampleUser();
            case 11: return lazy_sampleCost();
            case 12: return getNonLaborAssignmentFields();
            case 13: return lazy_sampleReOrganization();
            case 14: return lazy_sampleTimesheet();
            case 15: return lazy_sampleCostCategory();
            case 16: return lazy_myTaskFields();
            case 17: return lazy_sampleIssue();
            case 18: return lazy_myAssignmentFields();
            case 19: return getPortfolioFolderFields();
            case 20: return getResourceRequestProvider();
            case 21: return getCommitmentFieldList();
            case 22: return lazy_fieldList(new com.selsaza.psnext.collaboration.SampleForumFile());
            case 23: return lazy_fieldList(new com.selsaza.psnext.approval.SampleSummaryPerson());
            case 24: return getCalendarFields();
            case 25: return getAsgnSummaryFields();
            case 26: return getBatchAsgnFields();
            case 27: return getBatchIssueFields();
            case 29: return getForumPostFields();
            case 33: return lazy_fieldList(new com.selsaza.psnext.fieldengine.WorkspaceFieldListProvider());
        }
        return getFieldListProvider(arg0);
    }

    /** The registered field list of the new list's provider id, else the new list, initialized and registered. */
    private com.selsaza.psnext.fieldengine.DefaultFieldListProvider lazy_fieldList(com.selsaza.psnext.fieldengine.DefaultFieldListProvider list) {
        com.selsaza.psnext.fieldengine.DefaultFieldListProvider known = getFieldListProvider(list.getFieldDataProviderId());
        if (known != null)
            return known;
        list.initialize(this);
        register(list);
        return list;
    }

    public Field a(int providerId, int fieldId) {
        return getField(providerId, fieldId);
    }

    public com.selsaza.psnext.util.UnresolvableMode a() {
        return unresolvableMode;
    }

    public com.selsaza.psnext.setup.TemplateSetup.TemplateMasterReport a(String name, int templateType, boolean alternate) {
        return findTemplateMasterReport(name, templateType, alternate);
    }

    public void a(com.selsaza.psnext.setup.TemplateSetup arg0) {
        fireChange("a", arg0);
    }

    public com.selsaza.psnext.costmgr.SampleCost a3() {
        return lazy_sampleCost();
    }

    public com.selsaza.psnext.mywork.SampleTimesheet a5() {
        return lazy_sampleTimesheet();
    }

    public long accessMode;

    public long accessRights;

    public void acquireLock(long arg0) {
        fireChange("acquireLock", arg0);
    }

    public static long activeComponent;

    public long activeComponentId;

    public java.util.HashSet activeFilters = new java.util.HashSet();

    public long activeInstanceId;

    public com.selsaza.psnext.fieldengine.FieldIteratorProvider activeIteratorProvider;

    public Object activeModule;

    public long activeModuleFlags;

    public Object activeProvider;

    public long activeScope;

    /** The id of the active workspace tab (set by setActiveTab). */
    public long activeTabId;

    public void addAllRequirements(com.selsaza.psnext.framework.ValidateRequirements arg0) {
        register(arg0);
        fireChange("addAllRequirements");
    }

    public void addCategory(com.selsaza.psnext.costmgr.CostCategory arg0, boolean arg1) {
        register(arg0);
        fireChange("addCategory");
    }

    /** Puts a labor resource (a new one too) among the working resources the Resources tab edits, and in the cache. */
    public void addResource(com.selsaza.psnext.resourcemgr.LaborResource resource) {
        getWorkingResources().add(resource);
        register(resource);
        fireChange("addResource", resource);
    }

    public void addSkill(com.selsaza.psnext.resourcemgr.Skill arg0) {
        register(arg0);
        fireChange("addSkill", arg0);
    }

    public void addPortfolioFolder(com.selsaza.psnext.portfoliocontrol.PortfolioFolder arg0) {
        register(arg0);
        fireChange("addPortfolioFolder", arg0);
    }

    /** Adds the user to the sandbox's users (as an import reads it; saveUsers saves it). */
    public void addUser(com.selsaza.psnext.framework.User arg0, boolean arg1) {
        register(arg0);
        getUsers().addUser(arg0);
        fireChange("addUser", arg0);
    }

    /** Replaces the registered cost category of the same key by this one. */
    public void updateCostCategory(com.selsaza.psnext.costmgr.CostCategory arg0) {
        register(arg0);
        fireChange("updateCostCategory", arg0);
    }

    /** Registers a person again under its new id, dropping the entry of its old id. */
    public void replacePersonId(long oldId, com.selsaza.psnext.framework.Person person) {
        Map<Object, Object> map = registries.get(person.getClass());
        if (map != null)
            map.remove(normalize(oldId));
        register(person);
        fireChange("replacePersonId", person);
    }

    /** Puts a cost item (a new one too) among the working cost items the Cost Items tab edits, and in the cache. */
    public void addCost(com.selsaza.psnext.costmgr.Cost cost) {
        getWorkingCosts().add(cost);
        register(cost);
        fireChange("addCost");
    }

    public void addItem(int arg0, com.selsaza.psnext.projectplanner.Task arg1) {
        register(arg1);
        fireChange("addItem");
    }

    /** Keeps a project loaded for this sandbox's objects (not opened in a tab) in the project cache, for findProject. */
    public void addLoadedProject(Project project) {
        register(project);
        getProjectCache().add(project);
        fireChange("addLoadedProject");
    }

    public void addPerson(com.selsaza.psnext.framework.Person arg0, boolean arg1) {
        register(arg0);
        fireChange("addPerson");
    }

    public void addProject(Project project) {
        register(project);
        getProjectCache().add(project);
        fireChange("addProject");
    }

    /** Files a new project (of the tab or dialog ownerId) in the project list the tabs show, as the current one of that owner. */
    public void addProject(long ownerId, com.selsaza.psnext.projectplanner.Project project) {
        if (!getProjectList().nodes.contains(project)) {
            getProjectList().nodes.addLast2(project);
            getProjectList().addToCache(project);
        }
        register(project);
        mapProject(ownerId, project);
        fireChange("addProject");
    }

    public void addProjectToContext(long arg0, com.selsaza.psnext.projectplanner.Project arg1) {
        addProject(arg0, arg1);
        getContextManager().add(arg0, arg1);
        fireChange("addProjectToContext");
    }

    /** Adds a published cost item (read from the server or a snapshot) to the published cost items. */
    public void addPublishedCost(com.selsaza.psnext.costmgr.Cost cost) {
        getPublishedCosts().addOrReplace(cost);
        register(cost);
        fireChange("addPublishedCost");
    }

    public void addReference(com.selsaza.psnext.util.SerializableReferenceProvider arg0) {
        register(arg0);
        fireChange("addReference");
    }

    public void addSkeletonProject(Project project) {
        register(project);
        getProjectCache().add(project);
        fireChange("addSkeletonProject");
    }

    public void addTask(java.util.Collection arg0, com.selsaza.psnext.projectplanner.Task arg1) {
        if (arg0 != null && !arg0.contains(arg1))
            arg0.add(arg1);
        register(arg1);
        fireChange("addTask");
    }

    public void addToCache(com.selsaza.psnext.framework.User arg0, boolean arg1) {
        register(arg0);
        fireChange("addToCache");
    }

    public void addToOrganization(com.selsaza.psnext.framework.Organization arg0, com.selsaza.psnext.framework.OrganizedPO arg1) {
        register(arg1);
        fireChange("addToOrganization");
    }

    public void addUnitGroup(com.selsaza.psnext.framework.DefaultUnitGroup arg0, boolean arg1) {
        register(arg0);
        fireChange("addUnitGroup");
    }

    /** Adds a published resource (read from the server or a snapshot) to the published resources. */
    public void addPublishedResource(com.selsaza.psnext.resourcemgr.LaborResource resource) {
        getPublishedResources().add(resource);
    }

    /** Adds the working copy of a resource to the working resources. */
    public void addWorkingResource(com.selsaza.psnext.resourcemgr.LaborResource resource) {
        getWorkingResources().add(resource);
    }

    /**
     * Makes sure a labor resource knows its other version (getOtherMe()): the working copy of a
     * published resource or the published one of a working copy, taken from the sandbox's lists,
     * else made from the resource as the snapshot load makes working copies; the two are linked.
     */
    public void loadOtherVersion(com.selsaza.psnext.resourcemgr.LaborResource resource) {
        if (resource == null || resource.getOtherMe() != null)
            return;
        boolean published = resource.isPublished();
        com.selsaza.psnext.resourcemgr.LaborResourceList others = published ? getWorkingResources() : getPublishedResources();
        com.selsaza.psnext.resourcemgr.LaborResource other = others.findById(resource.getPersonInternalId());
        if (other == null || other == resource) {
            other = new com.selsaza.psnext.resourcemgr.LaborResource(resource, false);
            others.add(other);
        }
        resource.setOtherMe(other);
        other.setOtherMe(resource);
    }

    /** Adds the working copy of a cost item to the working cost items. */
    public void addWorkingCost(com.selsaza.psnext.costmgr.Cost cost) {
        getWorkingCosts().addOrReplace(cost);
        register(cost);
        fireChange("addWorkingCost");
    }

    /** The jobs (view generations) the event (trigger id) runs. */
    public java.util.Collection ae(int arg0) {
        java.util.ArrayList triggers = new java.util.ArrayList();
        for (com.selsaza.psnext.servlet.ServletJobDefinition job : findAll(com.selsaza.psnext.servlet.ServletJobDefinition.class))
            if (job.hasTrigger(arg0))
                triggers.add(job);
        return triggers;
    }

    public boolean al() {
        return alValue;
    }

    /** The hash providers of the labor assignments of an organization and those below it: their labor resources. */
    public com.selsaza.psnext.util.ExtIterator allAssignmentHashes(com.selsaza.psnext.framework.Organization arg0) {
        return allResources(arg0);
    }

    /** The hash providers of the cost assignments of an organization and those below it: their cost items. */
    public com.selsaza.psnext.util.ExtIterator allCostHashes(com.selsaza.psnext.framework.Organization arg0) {
        return allCosts(arg0);
    }

    /** The cost items of an organization and of all the organizations below it. */
    public com.selsaza.psnext.util.ExtIterator allCosts(com.selsaza.psnext.framework.Organization arg0) {
        return costsOf(arg0, true);
    }

    /** The cost items whose organization is the given one (with all, or one below it). */
    private com.selsaza.psnext.util.ExtIterator costsOf(com.selsaza.psnext.framework.Organization org, boolean all) {
        java.util.ArrayList list = new java.util.ArrayList();
        com.selsaza.psnext.util.ExtIterator it = getCosts().iterator();
        for (it.reset(); it.hasNext();) {
            com.selsaza.psnext.costmgr.Cost c = (com.selsaza.psnext.costmgr.Cost) it.next();
            if (isFiledUnder(c.getOrganization(), org, all))
                list.add(c);
        }
        return new com.selsaza.psnext.util.CollectionExtIterator(list);
    }

    /** The labor resources of an organization and of all the organizations below it. */
    public com.selsaza.psnext.util.ExtIterator allResources(com.selsaza.psnext.framework.Organization arg0) {
        return resourcesOf(arg0, true);
    }

    /** The labor resources having the skill or a skill below it. */
    public com.selsaza.psnext.util.ExtIterator allResources(com.selsaza.psnext.resourcemgr.Skill arg0) {
        return resourcesOf(arg0, true);
    }

    /** The labor resources of the job classification and of those below it. */
    public com.selsaza.psnext.util.ExtIterator allResources(com.selsaza.psnext.resourcemgr.JobClassification arg0) {
        return resourcesOf(arg0, true);
    }

    /**
     * The labor resources filed under a category: under their organization, their job classification or
     * one of their skills, as the category is one of these; with all, also those filed under a category
     * below it.
     */
    private com.selsaza.psnext.util.ExtIterator resourcesOf(com.selsaza.psnext.framework.BasicHierarchicalCategory category, boolean all) {
        return new com.selsaza.psnext.util.CollectionExtIterator(resourceListOf(category, all));
    }

    private com.selsaza.psnext.util.LinkedNodeList resourceListOf(com.selsaza.psnext.framework.BasicHierarchicalCategory category, boolean all) {
        com.selsaza.psnext.util.LinkedNodeList list = new com.selsaza.psnext.util.LinkedNodeList();
        com.selsaza.psnext.util.ExtIterator it = getLaborResources().items();
        for (it.reset(); it.hasNext();) {
            com.selsaza.psnext.resourcemgr.LaborResource r = (com.selsaza.psnext.resourcemgr.LaborResource) it.next();
            if (category instanceof com.selsaza.psnext.resourcemgr.Skill) {
                if (r.getSkills() != null)
                    for (Object skill : r.getSkills())
                        if (isFiledUnder((com.selsaza.psnext.framework.BasicHierarchicalCategory) skill, category, all)) {
                            list.add(r);
                            break;
                        }
            } else if (isFiledUnder(category instanceof Organization ? r.getOrganization() : r.getJobClassification(), category, all)) {
                list.add(r);
            }
        }
        return list;
    }

    /** True when own is the category (by id), or with all, one below it. */
    private static boolean isFiledUnder(com.selsaza.psnext.framework.BasicHierarchicalCategory own,
            com.selsaza.psnext.framework.BasicHierarchicalCategory category, boolean all) {
        if (own == null || category == null)
            return false;
        return all ? own.isDescendantOrSelf(category) : own.getInternalId() == category.getInternalId();
    }

    public com.selsaza.psnext.util.ExtIterator allResourcesOf(com.selsaza.psnext.framework.Organization arg0) {
        return allResources(arg0);
    }

    /** The flags of all the client's tabs (components 1 to 131072, see Rights.rightBitsForComponent). */
    public static long allTabFlags() {
        return 0x3FFFFL;
    }

    public boolean allowsMissingUsers() {
        return allowsMissingUsersValue;
    }

    /** The undo manager of the active tab, else the container's active one. */
    public com.selsaza.psnext.undo.ExtUndoManager am() {
        com.selsaza.psnext.undo.ExtUndoManager manager = getUndoManager(activeInstanceId);
        return manager != null ? manager : com.selsaza.psnext.undo.ExtUndoManager.getActiveManager();
    }

    /** The sandbox's current date (rates and availabilities without a period are changed at it). */
    public long ao() {
        return getCurrentDate(true);
    }

    public long applicationType;

    public void applyChanges(Class arg0, java.util.HashMap arg1) {
        fireChange("applyChanges", arg0, arg1);
    }

    public void applyChanges(boolean arg0) {
        fireChange("applyChanges", arg0);
    }

    public void applyConfigChanges(Class arg0, java.util.HashMap arg1) {
        fireChange("applyConfigChanges", arg0, arg1);
    }

    public void applyItemChanges(Class arg0, java.util.HashMap arg1) {
        fireChange("applyItemChanges", arg0, arg1);
    }

    public com.selsaza.psnext.framework.WorkSchedule ar() {
        return getDefaultSchedule();
    }

    /** The sandbox's own provider: its Global (events put their trigger id on it). */
    public com.selsaza.psnext.framework.Global as() {
        return lazy_global();
    }

    public void assignUser(com.selsaza.psnext.framework.Organization arg0, com.selsaza.psnext.framework.BasicUser arg1) {
        register(arg1);
        fireChange("assignUser");
    }

    public java.util.Set assignedWorkPackages = new java.util.HashSet();

    /** The hash providers of an organization's own labor assignments: its labor resources. */
    public com.selsaza.psnext.util.ExtIterator assignmentHashes(com.selsaza.psnext.framework.Organization arg0) {
        return directResources(arg0);
    }

    public void attachWorkTables() {
        fireChange("attachWorkTables");
    }

    public com.selsaza.psnext.projectplanner.SampleProject aw() {
        return lazy_sampleProject();
    }

    public com.selsaza.psnext.projectplanner.SampleTask ax() {
        return lazy_sampleTask();
    }

    public com.selsaza.psnext.framework.Organization b(String path) {
        return findOrganization(path);
    }

    public void b(Object arg0) {
        fireChange("b", arg0);
    }

    public void b(com.selsaza.psnext.framework.ValidateRequirements arg0, boolean arg1) {
        fireChange("b", arg0, arg1);
    }

    public com.selsaza.psnext.mywork.SampleMyWorkTaskFieldProvider.Tasks be() {
        return lazy_myTaskFields();
    }

    public com.selsaza.psnext.mywork.SampleMyWorkTaskFieldProvider.Assignments bf() {
        return lazy_myAssignmentFields();
    }

    public com.selsaza.psnext.projectplanner.SampleLaborAssignment bi() {
        return lazy_sampleLaborAssignment();
    }

    public void bindProject(com.selsaza.psnext.projectplanner.Project arg0) {
        fireChange("bindProject", arg0);
    }

    public void bindTask(com.selsaza.psnext.projectplanner.Task arg0) {
        fireChange("bindTask", arg0);
    }

    public com.selsaza.psnext.projectplanner.SampleNonLaborAssignment bj() {
        return getNonLaborAssignmentFields();
    }

    public com.selsaza.psnext.projectplanner.SampleResourceRequest bl() {
        return getResourceRequestProvider();
    }

    public com.selsaza.psnext.resourcemgr.SampleResourceCommitment bm() {
        return getCommitmentFieldList();
    }

    /** The unit groups of the sandbox. */
    public java.util.List c_() {
        return findAll(com.selsaza.psnext.framework.UnitGroup.class);
    }

    /** Whether the reports may take the project into a selection: it is shown (isProjectVisible). */
    public boolean canView(com.selsaza.psnext.projectplanner.BasicProjectInfoProvider arg0) {
        return isProjectVisible(arg0);
    }

    public boolean canViewVersion(int arg0, boolean arg1) {
        return isVersionVisible(arg0, arg1);
    }

    public Object checkModifiable() {
        return checkModifiableValue;
    }

    public void cleanUp() {
        fireChange("cleanUp");
    }

    public void clearCaches() {
        registries.clear();
        fireChange("clearCaches");
    }

    public void clearData() {
        registries.clear();
        fireChange("clearData");
    }

    public void clearReferences(com.selsaza.psnext.workflow.WorkFlowItem arg0) {
        fireChange("clearReferences", arg0);
    }

    public void clearReferences(com.selsaza.psnext.util.SerializableReferenceProvider arg0) {
        fireChange("clearReferences", arg0);
    }

    public void clearTransientData() {
        registries.clear();
        fireChange("clearTransientData");
    }

    public long clientMode;

    public void closeEditing() {
        fireChange("closeEditing");
    }

    /** Leaves the edit of the calendars: a lock still held on them is released. */
    public void closeWorkSchedules(boolean arg0) {
        PersistentWorkScheduleList list = getLoader(PersistentWorkScheduleList.class);
        try {
            if (list.isLockedByCurrentUser())
                list.setMyLock(false);
        } catch (ExtException e) {
            throw new IllegalStateException(e);
        }
        fireChange("closeWorkSchedules", arg0);
    }

    public long collaborationView;

    public void commit() {
        fireChange("commit");
    }

    /**
     * Locks the export scenarios on the server for editing, reading them again when load is set (lock
     * true), or writes them back and releases the lock (lock false; without load the lock is released and
     * nothing is written). False when the record could not be locked: another user holds it, the database
     * has none yet (it is then written as a new record, DB state 2) or the server refuses the change.
     */
    public boolean commit(boolean lock, boolean load) {
        PersistentExportScenarioList list = getExportScenarioSetup();
        try {
            if (lock) {
                if (!list.loadRemote(true, load))
                    return false;
            } else if (load && list.getDBstate() == com.selsaza.psnext.dbinterface.PersistentObject.DB_CREATE) {
                com.selsaza.psnext.dbinterface.PersistentObject.RemoteSaveSession rss = list.beginRemoteSave(
                        com.selsaza.psnext.client.Client.getSessionData(), com.selsaza.psnext.client.Client.getDBReqHeader(), false, true, null);
                list.remoteStateUpdate(rss, null);
                List errors = list.endRemoteSave(rss);
                if (errors != null && !errors.isEmpty())
                    throw new ExtException(String.valueOf(errors.get(0)));
            } else if (list.isLockedByCurrentUser()) {
                if (load) {
                    list.saveRemote(true);
                } else {
                    com.selsaza.psnext.dbinterface.PersistentObject.RemoteSaveSession rss = list.beginRemoteSave(
                            com.selsaza.psnext.client.Client.getSessionData(), com.selsaza.psnext.client.Client.getDBReqHeader(), false, true, null);
                    list.remoteUnlock(rss);
                    list.endRemoteSave(rss);
                }
            }
        } catch (LockException e) {
            return false;
        } catch (Throwable e) {
            logger.error("The export scenarios could not be " + (lock ? "locked" : "saved"), e);
            return false;
        }
        fireChange("commit", lock, load);
        return true;
    }

    public void commitArchitecture() {
        fireChange("commitArchitecture");
    }

    /**
     * Writes the setup items of the map to the server: those marked true are deleted, the others
     * inserted or updated by their DB state.
     */
    public void commitChanges(Class arg0, java.util.HashMap arg1) {
        for (Object o : arg1.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            com.selsaza.psnext.dbinterface.PersistentObject item = (com.selsaza.psnext.dbinterface.PersistentObject) entry.getKey();
            if (Boolean.TRUE.equals(entry.getValue()))
                item.setDBstate(4);
            if (item instanceof com.selsaza.psnext.costmgr.CostCategory)
                ((com.selsaza.psnext.costmgr.CostCategory) item).updateIds();
            if (item.getDBstate() != 1)
                new POSaver(item).save();
            if (Boolean.TRUE.equals(entry.getValue()))
                unregister(item);
        }
        fireChange("commitChanges", arg0, arg1);
    }

    public void commitFields(boolean arg0) {
        fireChange("commitFields", arg0);
    }

    public void commitPortfolios(boolean arg0) {
        fireChange("commitPortfolios", arg0);
    }

    public void commitSecuritySettings() {
        fireChange("commitSecuritySettings");
    }

    public void commitSystemOptions() {
        fireChange("commitSystemOptions");
    }

    /** Writes the time tracking setup (the system settings) edited on the time tracking page; release ends the edit's lock. */
    public void commitTimeTracking(boolean release, boolean dataChanged) {
        saveSystemSettings(release, dataChanged);
        fireChange("commitTimeTracking", release, dataChanged);
    }

    public void commitTypes(boolean arg0) {
        fireChange("commitTypes", arg0);
    }

    public void commitViewDefinitions(boolean arg0) {
        fireChange("commitViewDefinitions", arg0);
    }

    public void completeImport() {
        fireChange("completeImport");
    }

    public void completeUninstall(long arg0) {
        fireChange("completeUninstall", arg0);
    }

    public long componentFlags;

    public Object connection;

    public boolean contains(com.selsaza.psnext.util.NamedItem arg0) {
        return isRegistered(arg0);
    }

    public boolean contains(Object arg0) {
        return isRegistered(arg0);
    }

    public static boolean containsDuplicate(com.selsaza.psnext.workflow.WorkFlowItemList arg0, com.selsaza.psnext.setup.LocalizableItem arg1, String arg2, String arg3) {
        return arg0 != null;
    }

    public static boolean containsDuplicate(com.selsaza.psnext.util.LinkedNodeList arg0, com.selsaza.psnext.setup.LocalizableItem arg1, String arg2, String arg3) {
        return arg0 != null;
    }

    public static boolean containsDuplicate(com.selsaza.psnext.workflow.WorkFlowACLList arg0, com.selsaza.psnext.setup.LocalizableItem arg1, String arg2, String arg3) {
        return arg0 != null;
    }

    public static boolean containsDuplicate(com.selsaza.psnext.util.NamedItemList arg0, com.selsaza.psnext.setup.LocalizableItem arg1, String arg2, String arg3) {
        return arg0 != null;
    }

    public boolean containsItem(Object arg0) {
        return isRegistered(arg0);
    }

    public boolean containsObject(Object arg0) {
        return isRegistered(arg0);
    }

    public Object context;

    public long contextId;

    public com.selsaza.psnext.util.ExtIterator costCategoryIterator() {
        return getCostCategories();
    }

    public Object costFilter;

    public com.selsaza.psnext.framework.ProjectHash.HashFinder costFinder = new com.selsaza.psnext.framework.ProjectHash.SourceFinder(this, false);

    /** The hash providers of an organization's own cost assignments: its cost items. */
    public com.selsaza.psnext.util.ExtIterator costHashes(com.selsaza.psnext.framework.Organization arg0) {
        return directCosts(arg0);
    }

    public com.selsaza.psnext.framework.ProjectHash.HashFinder costIndex;

    public com.selsaza.psnext.framework.SandboxEditSupport cp() {
        return lazy_sandboxEditSupport();
    }

    /**
     * The provider's filter of that name; for a provider that has none a filter of that name that
     * passes every item is made (once): the "No Filter" the views' default styles start from.
     */
    public com.selsaza.psnext.fieldengine.FilterField createFilterField(int arg0, String arg1) {
        com.selsaza.psnext.fieldengine.FilterField filter = findFilter(arg0, arg1);
        if (filter == null && getFieldListProvider(arg0) != null) {
            String key = arg0 + ":" + arg1;
            filter = (com.selsaza.psnext.fieldengine.FilterField) madeFilters.get(key);
            if (filter == null) {
                filter = new com.selsaza.psnext.fieldengine.FilterField(this, arg0, -1, 4,
                        com.selsaza.psnext.fieldengine.FieldDataOperator.getParentOperator());
                filter.parseFilterText(this, getFieldListProvider(arg0), "1=1");
                filter.setFilterName(arg1);
                madeFilters.put(key, filter);
            }
        }
        return filter;
    }

    /** The filters createFilterField made, by provider id and name. */
    private final java.util.Map madeFilters = new java.util.HashMap();

    /** A new record of a view (provider id), keyed to the current objects of the iterator provider; null for no view. */
    public FieldDataProvider createLinkedProvider(int providerId, FieldIteratorProvider iteratorProvider) {
        ViewFieldListProvider view = getViewFieldListProvider(providerId);
        return view != null ? view.createProvider(iteratorProvider) : null;
    }

    public Object currentContext;

    public Object currentFieldIterator;

    public Object currentFieldProvider;

    public Object currentIteratorProvider;

    public long currentModule;

    public Object currentProject;

    public long currentProjectId;

    public com.selsaza.psnext.fieldengine.FieldIteratorProvider currentProviders;

    public Object currentSelection;

    public long currentTime() {
        return System.currentTimeMillis();
    }

    public long currentView;

    public long currentViewId;

    public long currentWorkspaceId;

    /** The cost categories of the sandbox; one removed from this list is removed from the sandbox. */
    public List<Object> cy() {
        return new RegisteredList(findAll(com.selsaza.psnext.costmgr.CostCategory.class));
    }

    /** A list of registered objects: removing one from it removes it from the sandbox. */
    private class RegisteredList extends ArrayList<Object> {
        private static final long serialVersionUID = 1L;

        RegisteredList(java.util.Collection<?> items) {
            super(items);
        }

        @Override
        public boolean remove(Object o) {
            unregister(o);
            return super.remove(o);
        }
    }

    public com.selsaza.psnext.framework.UnitGroup d(long internalId) {
        return getUnitGroup(internalId);
    }

    public com.selsaza.psnext.framework.OrganizedPO d(com.selsaza.psnext.costmgr.Cost arg0) {
        return (com.selsaza.psnext.framework.OrganizedPO) find(com.selsaza.psnext.framework.OrganizedPO.class, arg0);
    }

    public void d(com.selsaza.psnext.fieldengine.FieldDataProvider arg0) {
        fireChange("d", arg0);
    }

    public Object d4;

    public com.selsaza.psnext.framework.SandboxMessenger d5() {
        return lazy_sandboxMessenger();
    }

    /** The root of the pending (re)organization tree. */
    public com.selsaza.psnext.framework.ReOrganization da() {
        return reOrganization;
    }

    public long dataContext;

    public Object dbContext;

    public long dbFlags;

    public com.selsaza.psnext.dbinterface.DBReqHeader dbReqHeader;

    public long defaultContextId;

    public com.selsaza.psnext.fieldengine.FieldIteratorProvider defaultIteratorProvider;

    public void deleteSnapshots() {
        fireChange("deleteSnapshots");
    }

    public Object desktopContext;

    /** The cost items whose own organization is the given one. */
    public com.selsaza.psnext.util.ExtIterator directCosts(com.selsaza.psnext.framework.Organization arg0) {
        return costsOf(arg0, false);
    }

    public com.selsaza.psnext.util.ExtIterator directCostsOf(com.selsaza.psnext.framework.Organization arg0) {
        return directCosts(arg0);
    }

    public void directResources(com.selsaza.psnext.framework.BasicHierarchicalCategory arg0) {
        fireChange("directResources", arg0);
    }

    /** The labor resources whose own organization is the given one (not those of its sub-organizations). */
    public com.selsaza.psnext.util.ExtIterator directResources(com.selsaza.psnext.framework.Organization arg0) {
        java.util.ArrayList list = new java.util.ArrayList();
        com.selsaza.psnext.util.ExtIterator it = getLaborResources().items();
        it.reset();
        while (it.hasNext()) {
            com.selsaza.psnext.resourcemgr.LaborResource r = (com.selsaza.psnext.resourcemgr.LaborResource) it.next();
            if (r.getOrganization() == arg0)
                list.add(r);
        }
        return new com.selsaza.psnext.util.CollectionExtIterator(list);
    }

    /** The labor resources having the skill itself. */
    public com.selsaza.psnext.util.ExtIterator directResources(com.selsaza.psnext.resourcemgr.Skill arg0) {
        return resourcesOf(arg0, false);
    }

    /** The labor resources of the job classification itself. */
    public com.selsaza.psnext.util.ExtIterator directResources(com.selsaza.psnext.resourcemgr.JobClassification arg0) {
        return resourcesOf(arg0, false);
    }

    /** The labor resources filed directly under an organization, job classification or skill. */
    public com.selsaza.psnext.util.ExtIterator directResourcesOf(com.selsaza.psnext.framework.BasicHierarchicalCategory arg0) {
        return arg0 instanceof Organization ? directResources((Organization) arg0) : resourcesOf(arg0, false);
    }

    public com.selsaza.psnext.util.ExtIterator directResourcesOf(com.selsaza.psnext.framework.Organization arg0) {
        return directResources(arg0);
    }

    public void directUsers(com.selsaza.psnext.framework.BasicHierarchicalCategory arg0) {
        fireChange("directUsers", arg0);
    }

    /** The users filed directly under a category: an organization's users, else the users of the category's own labor resources. */
    public com.selsaza.psnext.util.ExtIterator directUsersOf(com.selsaza.psnext.framework.BasicHierarchicalCategory arg0) {
        java.util.ArrayList users = new java.util.ArrayList();
        if (arg0 instanceof Organization) {
            com.selsaza.psnext.util.ExtIterator it = getUsers().users();
            for (it.reset(); it.hasNext();) {
                com.selsaza.psnext.framework.BasicUser user = (com.selsaza.psnext.framework.BasicUser) it.next();
                if (user.getOrgID() == arg0.getInternalId())
                    users.add(user);
            }
        } else {
            for (Object r : resourceListOf(arg0, false)) {
                com.selsaza.psnext.framework.BasicUser user = getUsers().getByResourceId(((com.selsaza.psnext.resourcemgr.LaborResource) r).getInternalId());
                if (user != null)
                    users.add(user);
            }
        }
        return new com.selsaza.psnext.util.CollectionExtIterator(users);
    }

    public void disposeViews() {
        fireChange("disposeViews");
    }

    public java.util.Iterator documentTypeIterator() {
        return getTypes(22).iterator();
    }

    /** The sandbox's list of cost items. */
    public com.selsaza.psnext.costmgr.CostList ds() {
        return lazy_costList();
    }

    public boolean editFieldProperties() {
        return editFieldPropertiesValue;
    }

    public void enableInactiveResourceLoading() {
        loadInactiveResources = true;
        fireChange("enableInactiveResourceLoading");
    }

    public void endEdit(boolean arg0) {
        fireChange("endEdit", arg0);
    }

    public void endInterLinkMapEdit(boolean arg0) {
        fireChange("endInterLinkMapEdit", arg0);
    }

    public void endIssueTypesEdit(boolean arg0) {
        fireChange("endIssueTypesEdit", arg0);
    }

    public void endLogPreferenceChanges(boolean arg0) {
        fireChange("endLogPreferenceChanges", arg0);
    }

    public void endMatrixLookupChanges(boolean arg0) {
        fireChange("endMatrixLookupChanges", arg0);
    }

    public void endSolutionEdit(boolean arg0) {
        fireChange("endSolutionEdit", arg0);
    }

    public void endTransaction(boolean arg0) {
        fireChange("endTransaction", arg0);
    }

    public void endWorkFlowsEdit(boolean arg0) {
        fireChange("endWorkFlowsEdit", arg0);
    }

    /** Writes the calendars as edited to the server; done (the edit ends) releases the lock, Save keeps it. */
    public void endWorkScheduleEdit(boolean done) {
        try {
            saveSetupList(getLoader(PersistentWorkScheduleList.class), done);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        fireChange("endWorkScheduleEdit", done);
    }

    /**
     * Writes a setup list edited in this sandbox to the server: its record is locked for this session first
     * when it is not yet (the edited items are kept; a LockException when another user holds it); unlock
     * releases the lock with the write.
     */
    void saveSetupList(PersistentSetupList list, boolean unlock) throws Throwable {
        if (!list.isLockedByCurrentUser()) {
            PersistentSetupList stored = (PersistentSetupList) list.clone();
            stored.loadRemote(true, true);
            list.setInternalLock(stored.getInternalLock());
            list.setSessionID(stored.getSessionID());
        }
        list.saveRemote(unlock);
    }

    /** The field lists whose table holds exposed (mappable) fields. */
    public com.selsaza.psnext.util.ExtIterator exposedFieldIterator() {
        java.util.ArrayList lists = new java.util.ArrayList();
        for (com.selsaza.psnext.fieldengine.DefaultFieldListProvider list : builtInFieldLists())
            if (list.getTableDef() != null && list.getMappableFields() != null && !list.getMappableFields().isEmpty())
                lists.add(list);
        return new com.selsaza.psnext.util.CollectionExtIterator(lists);
    }

    public void f2() {
        fireChange("f2");
    }

    public com.selsaza.psnext.fieldengine.FieldIteratorProvider fieldIteratorProvider;

    public DefaultFieldListProvider fieldListFor(int providerId) {
        return a(providerId);
    }

    public com.selsaza.psnext.util.ExtIterator fieldListProviderIterator() {
        return getFieldListProviders();
    }

    public com.selsaza.psnext.util.ExtIterator fieldListProviders() {
        return getFieldListProviders();
    }

    /** Reads what the requirements name and this sandbox lacks from the database (see loadRequirements). */
    public void fillRequirements(com.selsaza.psnext.dbinterface.Database db, com.selsaza.psnext.framework.ValidateRequirements requirements, boolean fullAccessReset) {
        loadRequirements(db, requirements, fullAccessReset);
    }

    /** The project whose assignments a view of that (tab) id shows when it does not show all projects: the tab's project. */
    public Project filterFor(long tabId) {
        return getProject(tabId);
    }

    public void findById(long arg0) {
        fireChange("findById", arg0);
    }

    public com.selsaza.psnext.framework.CorporatePreferenceSet findCorporatePreferenceSetById(long internalId) {
        return getCorporatePreferenceSets().findById(internalId);
    }

    public com.selsaza.psnext.framework.CorporatePreferenceSet findCorporatePreferenceSetByName(String name) {
        return (com.selsaza.psnext.framework.CorporatePreferenceSet) getCorporatePreferenceSets().getByName(name);
    }

    /** The currency format of the sandbox with that currency code (the first one for an empty code). */
    public com.selsaza.psnext.fieldengine.FieldCostData.costFormat findCostFormat(String currencyCode, String symbol) {
        return com.selsaza.psnext.fieldengine.FieldCostData.findFormatByCode(this, currencyCode);
    }

    public FieldDataProvider findCurrent(int category, long tabFlag) {
        return getGlobalProvider(category, tabFlag);
    }

    public Field findField(int providerId, int fieldId) {
        return getField(providerId, fieldId);
    }

    public com.selsaza.psnext.fieldengine.FilterField findField(int arg0, String arg1) {
        return findFilter(arg0, arg1);
    }

    /** The field of that name in the first of the sandbox's field lists that has one; null if none has. */
    public com.selsaza.psnext.fieldengine.Field findField(String name) {
        for (com.selsaza.psnext.fieldengine.FieldListProvider list : findAll(com.selsaza.psnext.fieldengine.FieldListProvider.class)) {
            com.selsaza.psnext.fieldengine.Field field = list.getFieldByName(name);
            if (field != null)
                return field;
        }
        return null;
    }

    /** The field of that name in the field list of a provider id, or null. */
    public Field findFieldByName(int providerId, String name) {
        FieldListProvider list = getFieldListProvider2(providerId);
        return list != null ? list.getFieldByName(name) : null;
    }

    /** The field list of a kind or custom view by its name (as Global.getViewName gives it); null if none is so named. */
    public com.selsaza.psnext.fieldengine.FieldListProvider findFieldListProvider(String name) {
        for (com.selsaza.psnext.fieldengine.FieldListProvider list : findAll(com.selsaza.psnext.fieldengine.FieldListProvider.class))
            if (name.equals(Global.getViewName(this, list.getFieldDataProviderId())))
                return list;
        return null;
    }

    /** The filter of that name among the filters (fields of type 4) of the provider's field list, or null. */
    public com.selsaza.psnext.fieldengine.FilterField findFilter(int arg0, String arg1) {
        com.selsaza.psnext.fieldengine.DefaultFieldListProvider list = getFieldListProvider(arg0);
        if (list == null || arg1 == null)
            return null;
        for (com.selsaza.psnext.util.ExtIterator i = list.getFields(4); i.hasNext();) {
            Object field = i.next();
            if (field instanceof com.selsaza.psnext.fieldengine.FilterField
                    && arg1.equals(((com.selsaza.psnext.fieldengine.FilterField) field).getName()))
                return (com.selsaza.psnext.fieldengine.FilterField) field;
        }
        return null;
    }

    public com.selsaza.psnext.framework.FiscalTimeScale findFiscalTimeScaleById(long internalId) {
        return itemById(getFiscalTimeScales(), com.selsaza.psnext.framework.FiscalTimeScale.class, internalId);
    }

    public com.selsaza.psnext.framework.FiscalTimeScale findFiscalTimeScaleByName(String name) {
        return itemByName(getFiscalTimeScales(), com.selsaza.psnext.framework.FiscalTimeScale.class, name);
    }

    /** The item of the list of that class with that internal id, or null. */
    private static <T> T itemById(NamedItemList items, Class<T> type, long internalId) {
        Object item = items == null ? null : items.findByInternalId(internalId);
        return type.isInstance(item) ? type.cast(item) : null;
    }

    /** The item of the list of that class with that name, or null. */
    private static <T> T itemByName(NamedItemList items, Class<T> type, String name) {
        Object item = items == null || name == null ? null : items.getByName(name);
        return type.isInstance(item) ? type.cast(item) : null;
    }

    /** The job classification of the loaded tree with that full path ("Root.Engineering.Tester"), else that name. */
    public com.selsaza.psnext.resourcemgr.JobClassification findJobClassification(String path) {
        return (com.selsaza.psnext.resourcemgr.JobClassification) categoryByPath(getJobClassificationRoot(), path);
    }

    public com.selsaza.psnext.resourcemgr.JobClassification findJobClassification(long internalId) {
        return (com.selsaza.psnext.resourcemgr.JobClassification) categoryById(getJobClassificationRoot(), internalId);
    }

    /** The category of the tree under root (root included) with that internal id, or null. */
    private static BasicHierarchicalCategory categoryById(BasicHierarchicalCategory root, long internalId) {
        if (root != null)
            for (ExtIterator it = root.descendantIterator(); it.hasNext();) {
                BasicHierarchicalCategory category = (BasicHierarchicalCategory) it.next();
                if (category.getInternalId() == internalId)
                    return category;
            }
        return null;
    }

    /** The category of the tree under root with that full path (names joined with '.'), else with that name. */
    private static BasicHierarchicalCategory categoryByPath(BasicHierarchicalCategory root, String path) {
        if (root == null || path == null)
            return null;
        Object found = root.findByPath(path);
        return found != null ? (BasicHierarchicalCategory) found : root.findByName(path);
    }

    public Project findLoadedProject(long projectId, int version) {
        return findProject(projectId, version);
    }

    public static boolean findLocalizable(java.util.List arg0, com.selsaza.psnext.setup.LocalizableItem arg1, String arg2, String arg3) {
        return arg0 != null;
    }

    /** The InterLink map with that internal id among the sandbox's InterLink maps. */
    public com.selsaza.psnext.framework.InterLink.Map findMapById(long internalId) {
        return itemById(getInterLinkMaps(), com.selsaza.psnext.framework.InterLink.Map.class, internalId);
    }

    /** The InterLink map with that name among the sandbox's InterLink maps. */
    public com.selsaza.psnext.framework.InterLink.Map findMapByName(String name) {
        return itemByName(getInterLinkMaps(), com.selsaza.psnext.framework.InterLink.Map.class, name);
    }

    /** The organization of the loaded organization tree with that internal id. */
    public com.selsaza.psnext.framework.Organization findOrganization(long internalId) {
        return (com.selsaza.psnext.framework.Organization) categoryById(getRootOrganization(), internalId);
    }

    public com.selsaza.psnext.framework.Organization findOrganization(long id, boolean lock) {
        return (com.selsaza.psnext.framework.Organization) loadOrganization(id, lock);
    }

    /** The organization of the loaded tree with that full path ("Root.Sales.East"), else that name. */
    public com.selsaza.psnext.framework.Organization findOrganization(String path) {
        return (com.selsaza.psnext.framework.Organization) categoryByPath(getRootOrganization(), path);
    }

    /** The organization with that full path on that date (the tree's history), else the one with that path or name. */
    public com.selsaza.psnext.framework.Organization findOrganization(String path, long when) {
        Object found = getRootOrganization() == null || path == null ? null : getRootOrganization().findByFullName(path, when);
        return found instanceof Organization ? (Organization) found : findOrganization(path);
    }

    public com.selsaza.psnext.framework.Organization findOrganizationById(long internalId) {
        return findOrganization(internalId);
    }

    public com.selsaza.psnext.framework.Organization findOrganizationByPath(String path) {
        return findOrganization(path);
    }

    /** True when the tab of that flag (2 planner, 4, 32768 ...) has a project to work on. */
    public boolean findOwner(long tabId) {
        return getProjectList().getProject(tabId) != null;
    }

    /** The person of that internal id among the persons the sandbox holds, else a labor resource's (a resource shares its person's id). */
    public com.selsaza.psnext.framework.Person findPerson(long personId) {
        for (java.util.Iterator it = personIterator(); it.hasNext();) {
            com.selsaza.psnext.framework.Person person = (com.selsaza.psnext.framework.Person) it.next();
            if (person.getInternalId() == personId)
                return person;
        }
        com.selsaza.psnext.resourcemgr.LaborResource resource = getLaborResource(personId);
        return resource == null ? null : resource.getPerson();
    }

    public PortfolioFolder findPortfolioFolder(long folderId) {
        return getPortfolioFolderById(folderId);
    }

    /** The portfolio folder with that full path (ParentName.Name), searched under the root folder. */
    public com.selsaza.psnext.portfoliocontrol.PortfolioFolder findPortfolioFolder(String fullFolderName) {
        com.selsaza.psnext.portfoliocontrol.PortfolioFolder root = getRootPortfolioFolder();
        if (root == null || fullFolderName == null)
            return null;
        return (com.selsaza.psnext.portfoliocontrol.PortfolioFolder) root.findByPath(fullFolderName);
    }

    /** The project of that internal id and version loaded in this sandbox (contextFlags: the caller's context). */
    public Project findProject(long projectId, int version, long contextFlags) {
        return findProject(projectId, version);
    }

    /** The project with that ID (its code) and version, loaded in this sandbox (contextFlags: the caller's context). */
    public com.selsaza.psnext.projectplanner.Project findProject(String projectId, int version, long contextFlags) {
        if (projectId == null)
            return null;
        com.selsaza.psnext.projectplanner.Project p = getProjectList().findProject(projectId, version);
        if (p != null)
            return p;
        return getProjectCache().findProject(projectId, version);
    }

    /** The project of that internal id and version open in this sandbox (its project list), else one it loaded (the project cache). */
    public Project findProject(long projectId, int version) {
        return getProjectCache().getOpenProject(projectId, version);
    }

    /** The published resource of a person (a resource shares its person's internal id). */
    public com.selsaza.psnext.resourcemgr.LaborResource findPublishedResource(long personId) {
        return getPublishedResources().findByPersonId(personId);
    }

    /** The organization of the pending reorganization with that full path, else that name. */
    public com.selsaza.psnext.framework.ReOrganization findReOrganization(String path) {
        Object found = categoryByPath(getRootReOrganization(), path);
        return found instanceof ReOrganization ? (ReOrganization) found : null;
    }

    /** The form of a template type with that report id and name (see TemplateEditInfoList.findForm). */
    public com.selsaza.psnext.reports.MasterReport findReport(int formType, long reportId, String name) {
        return getTemplateEditInfos().findForm(this, formType, name, reportId);
    }

    /** The report category of the report list with that name, or null. */
    public com.selsaza.psnext.reports.MasterReport.ReportCategory findReportCategory(String name) {
        return itemByName(getReportManager().getCategoryItems(), com.selsaza.psnext.reports.MasterReport.ReportCategory.class, name);
    }

    public Project findSkeletonProject(long projectId, int version) {
        return findProject(projectId, version);
    }

    /** The skill of the loaded tree with that full path, else that name. */
    public com.selsaza.psnext.resourcemgr.Skill findSkill(String path) {
        return (com.selsaza.psnext.resourcemgr.Skill) categoryByPath(getSkillRoot(), path);
    }

    public com.selsaza.psnext.resourcemgr.Skill findSkill(long internalId) {
        return (com.selsaza.psnext.resourcemgr.Skill) categoryById(getSkillRoot(), internalId);
    }

    public com.selsaza.psnext.setup.SolutionBundle findSolutionBundle(String name) {
        return findSolutionByName(name);
    }

    public com.selsaza.psnext.setup.SolutionBundle findSolutionById(long internalId) {
        return itemById(getSolutionBundles(), com.selsaza.psnext.setup.SolutionBundle.class, internalId);
    }

    public com.selsaza.psnext.setup.SolutionBundle findSolutionByName(String name) {
        return itemByName(getSolutionBundles(), com.selsaza.psnext.setup.SolutionBundle.class, name);
    }

    /** The style sheet of the sandbox with the internal id of the given one, else with its name. */
    public com.selsaza.psnext.framework.StyleSheet findStyleSheet(com.selsaza.psnext.framework.StyleSheet sheet) {
        com.selsaza.psnext.framework.StyleSheet found = getStyleSheet(sheet.getInternalId());
        return found != null ? found : itemByName(getStyleSheets(), com.selsaza.psnext.framework.StyleSheet.class, sheet.getName());
    }

    /** The task of that internal id in the project of that internal id and version loaded in this sandbox, or null. */
    public Task findTask(long projectId, long taskId, int version) {
        Project project = findProject(projectId, version);
        return project != null ? project.findTask(taskId) : null;
    }

    public Task findTask(long tabId) {
        return getCurrentTask(tabId);
    }

    public Task findTaskByIds(long projectId, long taskId, int version) {
        return findTask(projectId, taskId, version);
    }

    /** The template form with that id among the forms of every template type (the by-id twin of a(String,int,boolean)). */
    public com.selsaza.psnext.setup.TemplateSetup.TemplateMasterReport u(long internalId) {
        for (Object info : getTemplateEditInfos()) {
            com.selsaza.psnext.setup.TemplateSetup.TemplateEditInfo editInfo = (com.selsaza.psnext.setup.TemplateSetup.TemplateEditInfo) info;
            editInfo.ensureLoaded(this);
            for (Iterator<?> it = editInfo.getFormsIterator(); it.hasNext();) {
                com.selsaza.psnext.setup.TemplateSetup.TemplateMasterReport report = (com.selsaza.psnext.setup.TemplateSetup.TemplateMasterReport) it.next();
                if (report.y() == internalId)
                    return report;
            }
        }
        return null;
    }

    /** The template form of that type with that name. */
    public com.selsaza.psnext.setup.TemplateSetup.TemplateMasterReport findTemplateMasterReport(String name, int templateType, boolean alternate) {
        return getTemplateEditInfos().findForm(this, templateType, name, -1L);
    }

    /** The type of a kind (provider id) with the given name, null if there is none. */
    public com.selsaza.psnext.framework.SettableType findType(int arg0, String arg1) {
        return ((com.selsaza.psnext.framework.PersistentTypeLists.TypeList) getTypes(arg0)).findByName(arg1);
    }

    /** The external command of the custom commands with that internal id. */
    public com.selsaza.psnext.framework.customize.ExternalCommandInfo findUICommandById(long internalId) {
        Object command = getCustomCommands().getCommands().findByInternalId(internalId);
        return command instanceof com.selsaza.psnext.framework.customize.ExternalCommandInfo ? (com.selsaza.psnext.framework.customize.ExternalCommandInfo) command : null;
    }

    public com.selsaza.psnext.framework.customize.ExternalCommandInfo findUICommandByName(String name) {
        Object command = getCustomCommands().getCommands().findByName(name);
        return command instanceof com.selsaza.psnext.framework.customize.ExternalCommandInfo ? (com.selsaza.psnext.framework.customize.ExternalCommandInfo) command : null;
    }

    public com.selsaza.psnext.framework.DefaultUnitGroup findUnitGroupById(long internalId) {
        com.selsaza.psnext.framework.UnitGroup group = getUnitGroup(internalId);
        return group instanceof com.selsaza.psnext.framework.DefaultUnitGroup ? (com.selsaza.psnext.framework.DefaultUnitGroup) group : null;
    }

    public com.selsaza.psnext.framework.DefaultUnitGroup findUnitGroup(String name) {
        return findUnitGroupByName(name);
    }

    /** The unit group of the sandbox with that name. */
    public com.selsaza.psnext.framework.DefaultUnitGroup findUnitGroupByName(String name) {
        for (ExtIterator it = getUnitGroupIterator(); it.hasNext();) {
            com.selsaza.psnext.framework.UnitGroup group = (com.selsaza.psnext.framework.UnitGroup) it.next();
            if (group instanceof com.selsaza.psnext.framework.DefaultUnitGroup && group.getName() != null && group.getName().equals(name))
                return (com.selsaza.psnext.framework.DefaultUnitGroup) group;
        }
        return null;
    }

    /** The user role of that internal id among the sandbox's user roles, null if none. */
    public com.selsaza.psnext.framework.UserRoleObject findUserRole(long arg0) {
        return com.selsaza.psnext.framework.UserRoleObject.findById(getUserRoleList(), arg0);
    }

    /** The user role of that name among the sandbox's user roles, null if none. */
    public com.selsaza.psnext.framework.UserRoleObject findUserRole(String arg0) {
        return com.selsaza.psnext.framework.UserRoleObject.findByName(getUserRoleList(), arg0);
    }

    public com.selsaza.psnext.framework.UserRoleObject findUserRoleById(long arg0) {
        return findUserRole(arg0);
    }

    public com.selsaza.psnext.framework.UserRoleObject findUserRoleByName(String arg0) {
        return findUserRole(arg0);
    }

    public ViewDefinition findViewDefinition(long id) {
        return getViewDefinition(id);
    }

    public ViewDefinition findViewDefinitionById(long id) {
        return getViewDefinition(id);
    }

    /** The view definition of that name, or null. */
    public ViewDefinition findViewDefinitionByName(String name) {
        for (ViewDefinition definition : heldViewDefinitions())
            if (name != null && name.equals(definition.getName()))
                return definition;
        return null;
    }

    /** The view definition whose table has that name (case ignored), or null. */
    public ViewDefinition findViewDefinitionByTable(String tableName) {
        for (ViewDefinition definition : heldViewDefinitions())
            if (tableName != null && tableName.equalsIgnoreCase(definition.getTableName()))
                return definition;
        return null;
    }

    public ViewFieldListProvider findViewProvider(int providerId) {
        return getViewFieldListProvider(providerId);
    }

    /** The field list of the view whose name or table name is name, or null. */
    public ViewFieldListProvider findViewProvider(String name) {
        for (ViewFieldListProvider list : definedViewFieldLists())
            if (name != null && (name.equals(list.getViewName()) || name.equalsIgnoreCase(list.tableName)))
                return list;
        return null;
    }

    /**
     * Whether a project of that version and activity passes a project filter: its version's bit is
     * in the version mask (see Project.ProjectVersion.getMask) and it has the chosen status (index
     * of ReportsUserOptions.projectStatusNames: 0 active, 1 inactive, 2 all).
     */
    public static boolean matchesProjectFilter(int versionMask, int statusIndex, int projectVersion, boolean active) {
        if (projectVersion < 0 || projectVersion > 30 || (versionMask & (1 << projectVersion)) == 0)
            return false;
        switch (statusIndex) {
        case 0:
            return active;
        case 1:
            return !active;
        default:
            return true;
        }
    }

    /**
     * The provider id of the view whose table has the given name (an imported item's table id is
     * resolved through it); the given id when no such view is loaded.
     */
    public int resolveTableId(String tableName, int importedId) {
        com.selsaza.psnext.fieldengine.ViewFieldListProvider provider = tableName != null ? findViewProvider(tableName) : null;
        return provider != null ? provider.getFieldDataProviderId() : importedId;
    }

    /** The work flow of a kind (provider id: 1 projects, 17 issues, 22 documents) with that internal id. */
    public com.selsaza.psnext.workflow.WorkFlowItem findWorkFlowById(long internalId, int kind) {
        return getWorkFlowItemList(kind).findByInternalId(internalId);
    }

    public com.selsaza.psnext.workflow.WorkFlowItem findWorkFlowByName(String name, int kind) {
        return itemByName(getWorkFlowItemList(kind), com.selsaza.psnext.workflow.WorkFlowItem.class, name);
    }

    /** The workspace of that name on the tab of that id, else the one with that internal id. */
    public com.selsaza.psnext.framework.layout.Workspace findWorkspace(long internalId, String name, long tabId) {
        com.selsaza.psnext.framework.layout.Workspace found = getWorkspaces().findByNameAndTab(name, tabId);
        return found != null ? found : itemById(getWorkspaces().getItemList(), com.selsaza.psnext.framework.layout.Workspace.class, internalId);
    }

    public void finishEditing(boolean arg0) {
        fireChange("finishEditing", arg0);
    }

    public void finishSave() {
        fireChange("finishSave");
    }

    public void finishSolutionEdit(boolean arg0) {
        fireChange("finishSolutionEdit", arg0);
    }

    public void fireDataChanged() {
        fireChange("fireDataChanged");
    }

    public void fireEvent(long arg0, int arg1, int arg2, boolean arg3) {
        fireChange("fireEvent", arg0, arg1, arg2, arg3);
    }

    public void fireJobClassificationsChanged() {
        fireChange("fireJobClassificationsChanged");
    }

    public static void fireListChanged(String arg0) {
        staticEvents.fire(arg0, 1806);
    }

    public void fireRefresh(boolean arg0) {
        fireChange("fireRefresh", arg0);
    }

    public void fireSandboxChanged() {
        fireChange("fireSandboxChanged");
    }

    public void fireSkillsChanged() {
        fireChange("fireSkillsChanged");
    }

    public void fireViewDefinitionsChanged() {
        fireChange("fireViewDefinitionsChanged");
    }

    public long flags;

    public void flush() {
        registries.clear();
        fireChange("flush");
    }

    public void flush(boolean arg0) {
        fireChange("flush", arg0);
    }

    public void flushCache() {
        registries.clear();
        fireChange("flushCache");
    }

    public void flushChanges(boolean arg0) {
        fireChange("flushChanges", arg0);
    }

    public void flushEdits() {
        registries.clear();
        fireChange("flushEdits");
    }

    public void flushSharedData() {
        registries.clear();
        fireChange("flushSharedData");
    }

    public void forceTruncation(com.selsaza.psnext.util.SerializableReferenceProvider arg0) {
        fireChange("forceTruncation", arg0);
    }

    public void fulfillRequirements(com.selsaza.psnext.framework.ValidateRequirements arg0, boolean arg1) {
        fireChange("fulfillRequirements", arg0, arg1);
    }

    public com.selsaza.psnext.dbinterface.Database ga() {
        return database;
    }

    public com.selsaza.psnext.framework.SandboxMessenger getAccessController() {
        return lazy_sandboxMessenger();
    }

    /** The setup list the matrix lookups are versioned and cached with (made on first use). */
    public PersistentMatrixLookupList getMatrixLookupList() {
        PersistentMatrixLookupList list = getLoader(PersistentMatrixLookupList.class);
        if (list == null)
            serverLoaders.add(list = new PersistentMatrixLookupList());
        return list;
    }

    public PersistentAccessSetup getAccessSetup() {
        PersistentAccessSetup setup = getLoader(PersistentAccessSetup.class);
        if (setup == null)
            serverLoaders.add(setup = new PersistentAccessSetup());
        return setup;
    }

    public java.util.Hashtable getAclAccessMappings() {
        return lazy_aclAccessMappings();
    }

    /** The permission ACLs a work flow state of the kind (provider id) may use (see getSecondAclList). */
    public com.selsaza.psnext.workflow.WorkFlowACLList getAclList(int arg0) {
        return getWorkFlowSetup().getPermissionList(arg0);
    }

    public com.selsaza.psnext.framework.ACLList getAclList() {
        return lazy_aCLList();
    }

    public com.selsaza.psnext.framework.SandboxEditSupport getActionManager() {
        return lazy_sandboxEditSupport();
    }

    public com.selsaza.psnext.util.Slot getActivationPeriod() {
        return activationPeriod;
    }

    /** The selected workspace component (see getActiveDockable). */
    public com.selsaza.psnext.framework.DockableComponent getActiveComponent() {
        return getActiveDockable();
    }

    public com.selsaza.psnext.fieldengine.FieldCostData.costFormat getActiveCostFormat() {
        return costFormat;
    }

    /** The tab selected in the client, when it is a dockable component. */
    public com.selsaza.psnext.framework.DockableComponent getActiveDockable() {
        com.selsaza.psnext.client.Client client = com.selsaza.psnext.util.Util.getClient();
        java.awt.Component c = client == null || client.getInstanceManager() == null ? null : client.getInstanceManager().getSelectedComponent();
        if (c == null)
            c = activeComponentComponent;
        return c instanceof com.selsaza.psnext.framework.DockableComponent ? (com.selsaza.psnext.framework.DockableComponent) c : null;
    }

    public com.selsaza.psnext.framework.SandboxEditSupport getActiveEditor() {
        return lazy_sandboxEditSupport();
    }

    public com.selsaza.psnext.graph.GraphField getActiveFieldTracker() {
        return graphField;
    }

    public com.selsaza.psnext.framework.InstanceState getActiveInstanceState() {
        return getInstanceState();
    }

    public java.util.List getActiveItemPreferenceListProviders() {
        return activeItemPreferenceListProviders;
    }

    /** The views showing preference list items now (they add themselves while displayable). */
    private final java.util.List activeItemPreferenceListProviders = new java.util.ArrayList();

    public com.selsaza.psnext.framework.SandboxMessenger getActiveProject() {
        return lazy_sandboxMessenger();
    }

    /** The current project of a context (see setActiveProject): the project list's. */
    public com.selsaza.psnext.projectplanner.Project getActiveProject(long arg0) {
        return getProjectList().getProject(arg0);
    }

    public com.selsaza.psnext.resourcemgr.LaborResource getActiveResource() {
        return getCurrentLaborResource();
    }

    public Task getActiveTask(long tabId) {
        return getCurrentTask(tabId);
    }

    public com.selsaza.psnext.framework.layout.Workspace getActiveWorkspace() {
        return getWorkspace();
    }

    public com.selsaza.psnext.projectplanner.SampleLaborAssignment getAdditionalFieldListProvider() {
        return lazy_sampleLaborAssignment();
    }

    /** The field lists of the kinds that belong to the kind (provider id) directly: its tasks, assignments... (see FieldListProvider.PARENTS). */
    public java.util.List getAdditionalFieldListProviders(int arg0) {
        List<com.selsaza.psnext.fieldengine.FieldListProvider> lists = new ArrayList<com.selsaza.psnext.fieldengine.FieldListProvider>();
        for (com.selsaza.psnext.fieldengine.DefaultFieldListProvider list : builtInFieldLists()) {
            int id = list.getFieldDataProviderId();
            if (id >= 0 && id < com.selsaza.psnext.fieldengine.FieldListProvider.PROVIDER_COUNT)
                for (int parent : com.selsaza.psnext.fieldengine.FieldListProvider.PARENTS[id])
                    if (parent == arg0 && !lists.contains(list))
                        lists.add(list);
        }
        return lists;
    }

    public com.selsaza.psnext.fieldengine.AliasMapList getAliasMapList() {
        return lazy_aliasMapList();
    }

    /** The alias maps of the sandbox. */
    public com.selsaza.psnext.fieldengine.AliasMapList getAliasMaps() {
        return lazy_aliasMapList();
    }

    /**
     * The e-mail properties group of the setup items: a list titled as the e-mail setup page, holding
     * the sandbox's e-mail settings as their named item (as the setup item tree shows them).
     */
    public NamedItemList getAllEmails() {
        NamedItemList emails = new NamedItemList();
        emails.setTitle(com.selsaza.psnext.setup.EmailPanel.helpName);
        emails.add(new EmailPropertiesNamedItem(getEmailSetup()));
        return emails;
    }

    public com.selsaza.psnext.framework.LogPreferenceList getAllLogPreferences() {
        return lazy_logPreferenceList();
    }

    /** The resources linked to an organization, job classification or skill and to every category below it. */
    public com.selsaza.psnext.util.ExtIterator getAllResources(com.selsaza.psnext.fieldengine.FieldDataProvider category) {
        List<com.selsaza.psnext.resourcemgr.LaborResource> all = new ArrayList<com.selsaza.psnext.resourcemgr.LaborResource>();
        for (com.selsaza.psnext.util.ExtIterator it = ((BasicHierarchicalCategory) category).getSubtreeIterator(); it.hasNext();)
            for (com.selsaza.psnext.resourcemgr.LaborResource res : getLinkedResources(it.next()))
                if (!all.contains(res))
                    all.add(res);
        return new com.selsaza.psnext.util.CollectionExtIterator(all);
    }

    /** The date the allocation comments are read and written at: the sandbox's current date. */
    public long getAllocAtDate() {
        return getCurrentDate(true);
    }

    public com.selsaza.psnext.projectplanner.SampleNonLaborAssignment getAllocationFieldList() {
        return getNonLaborAssignmentFields();
    }

    public com.selsaza.psnext.projectplanner.SampleTask getAlternateFieldListProvider() {
        return lazy_sampleTask();
    }

    public com.selsaza.psnext.util.Slot getApprovalWindow() {
        return approvalWindow;
    }

    /** The progress date a progress update starts from: the sandbox's current date. */
    public long getAsOfDate() {
        return getCurrentDate(true);
    }

    public com.selsaza.psnext.projectplanner.SampleAsgnSummary getAsgnSummaryFields() {
        if (asgnSummaryFields == null) {
            asgnSummaryFields = new com.selsaza.psnext.projectplanner.SampleAsgnSummary();
            asgnSummaryFields.initialize(this);
            register(asgnSummaryFields);
        }
        return asgnSummaryFields;
    }

    public com.selsaza.psnext.framework.AssignableSource getAssignableSource() {
        if (assignableSource == null) {
            assignableSource = new com.selsaza.psnext.framework.AssignableSource(this);
            register(assignableSource);
        }
        return assignableSource;
    }

    public com.selsaza.psnext.projectplanner.SampleLaborAssignment getAssignmentFieldList() {
        return lazy_sampleLaborAssignment();
    }

    public com.selsaza.psnext.projectplanner.SampleLaborAssignment getAssignmentFieldListProvider() {
        return lazy_sampleLaborAssignment();
    }

    public com.selsaza.psnext.projectplanner.SampleLaborAssignment getAssignmentFields() {
        return lazy_sampleLaborAssignment();
    }

    /** The index of the assignment inputs (my work) posted for assignments. */
    public com.selsaza.psnext.framework.TasksheetAssignmentHash getAssignmentInputsIndex() {
        return lazy_tasksheetAssignmentHash();
    }

    /** The field list provider of all assignments (data provider 12), which also finds them by id. */
    public com.selsaza.psnext.projectplanner.SampleNonLaborAssignment getAssignmentProvider() {
        return getNonLaborAssignmentFields();
    }

    /** The UI commands (config item 75): the custom commands of the setup record. */
    public com.selsaza.psnext.util.NamedItemList getAssignmentScopeList() {
        return getCustomCommands().getCommands();
    }

    public com.selsaza.psnext.projectplanner.SampleLaborAssignment getAssignmentUpdateFieldList() {
        return lazy_sampleLaborAssignment();
    }

    public java.util.Set getAuditLogPreferences() {
        return lazy_auditLogPreferences();
    }

    public com.selsaza.psnext.projectplanner.SampleTaskLink getAuxiliaryFieldListProvider() {
        return lazy_sampleTaskLink();
    }

    public com.selsaza.psnext.fieldengine.FieldCostData.costFormat getBaseCostFormat() {
        return costFormat;
    }

    /** The time a project save stamps as its last modification. */
    public long getBaseTime() {
        return getCurrentTime();
    }

    public com.selsaza.psnext.framework.WorkSchedule getBaseWorkSchedule() {
        return getDefaultSchedule();
    }

    public com.selsaza.psnext.mail.SampleBatchAsgnSum getBatchAsgnFields() {
        if (batchAsgnFields == null) {
            batchAsgnFields = new com.selsaza.psnext.mail.SampleBatchAsgnSum();
            batchAsgnFields.initialize(this);
            register(batchAsgnFields);
        }
        return batchAsgnFields;
    }

    /** The field list of users as XML import/export writes them (provider 10). */
    public com.selsaza.psnext.sysadmin.SampleXMLUser getXMLUserFields() {
        if (xmlUserFields == null) {
            xmlUserFields = new com.selsaza.psnext.sysadmin.SampleXMLUser();
            xmlUserFields.initialize(this);
            register(xmlUserFields);
        }
        return xmlUserFields;
    }

    public com.selsaza.psnext.mail.SampleBatchIssueSum getBatchIssueFields() {
        if (batchIssueFields == null) {
            batchIssueFields = new com.selsaza.psnext.mail.SampleBatchIssueSum();
            batchIssueFields.initialize(this);
            register(batchIssueFields);
        }
        return batchIssueFields;
    }

    public com.selsaza.psnext.util.LinkedNodeList getBlockList(int arg0) {
        return (com.selsaza.psnext.util.LinkedNodeList) find(com.selsaza.psnext.util.LinkedNodeList.class, arg0);
    }

    public com.selsaza.psnext.framework.SandboxMessenger getBroadcaster() {
        return lazy_sandboxMessenger();
    }

    /** The sandbox's caches of server data (the cache manager). */
    public com.selsaza.psnext.setup.CacheManager getCache() {
        return getCacheManager();
    }

    public com.selsaza.psnext.setup.CacheManager getCacheManager() {
        if (cacheManager == null) {
            cacheManager = new com.selsaza.psnext.setup.CacheManager();
            register(cacheManager);
        }
        return cacheManager;
    }

    public Task getCachedTask(long projectId, long taskId, int version) {
        return findTask(projectId, taskId, version);
    }

    public Object getCachedTimeTracking() {
        return cachedTimeTracking;
    }

    public java.util.TimeZone getCalendar() {
        return lazy_timeZone();
    }

    public java.util.TimeZone getCalendarContext() {
        return lazy_timeZone();
    }

    public com.selsaza.psnext.mywork.SampleCalendarInputs getCalendarFields() {
        if (calendarFields == null) {
            calendarFields = new com.selsaza.psnext.mywork.SampleCalendarInputs();
            calendarFields.initialize(this);
            register(calendarFields);
        }
        return calendarFields;
    }

    public com.selsaza.psnext.framework.WorkSchedule getCalendarInfo() {
        return getDefaultSchedule();
    }

    public java.util.Map getCalendarInputsCache() {
        return lazy_calendarInputsCache();
    }

    /** The lock on the calendars (the work schedules, lock mask 1024). */
    public SetupLock getCalendarLock() {
        return new SetupLock(1024L);
    }

    public com.selsaza.psnext.setup.TimeTrackingObject getCalendarRules() {
        return lazy_timeTrackingObject();
    }

    public java.util.TimeZone getCalendarSettings() {
        return lazy_timeZone();
    }

    public com.selsaza.psnext.framework.WorkScheduleList getCalendars() {
        return lazy_workScheduleList();
    }

    /** The setup record of the inter-link maps (config item 51), as a new database gets it. */
    public com.selsaza.psnext.setup.PersistentInterLinkMapList getCapacityPlanFieldSetup() {
        return getInterLinkMapListRecord();
    }

    public com.selsaza.psnext.framework.BasicHierarchicalCategory getCategory(int arg0) {
        return getCategoryRoot(arg0);
    }

    public com.selsaza.psnext.framework.HierarchicalCategory getCategoryCache() {
        return hierarchicalCategory;
    }

    public java.util.List getCategoryProviders(int arg0) {
        return getFieldListProviders(arg0);
    }

    /**
     * The root of the categories of a kind (provider id): 7 the organizations, 8 the job classifications,
     * 9 the skills, 13 the pending organizations, 19 the portfolio folders; null for any other kind.
     */
    public com.selsaza.psnext.framework.BasicHierarchicalCategory getCategoryRoot(int arg0) {
        switch (arg0) {
            case 7: return getOrganizationRoot();
            case 8: return getJobClassificationRoot();
            case 9: return getSkillRoot();
            case 13: return getPendingOrgRoot();
            case 19: return getPortfolioFolders();
        }
        return null;
    }

    /** The setup record of the settable types (configuration tag 117, TypePlugin). */
    public com.selsaza.psnext.framework.PersistentTypeLists getCertificationFieldGroup() {
        return getPersistentTypeLists();
    }

    /** The setup record of the project validation rules (config item 118), as a new database gets it. */
    public PersistentProjectValidationRuleList getCertificationSetup() {
        PersistentProjectValidationRuleList list = getLoader(PersistentProjectValidationRuleList.class);
        if (list == null)
            serverLoaders.add(list = new PersistentProjectValidationRuleList());
        return list;
    }

    public com.selsaza.psnext.framework.SandboxMessenger getChangeBroadcaster() {
        return lazy_sandboxMessenger();
    }

    public com.selsaza.psnext.framework.SandboxMessenger getChangeDispatcher() {
        return lazy_sandboxMessenger();
    }

    public com.selsaza.psnext.framework.SandboxEditSupport getChangeList() {
        return lazy_sandboxEditSupport();
    }

    public com.selsaza.psnext.framework.SandboxEditSupport getChangeManager() {
        return lazy_sandboxEditSupport();
    }

    public com.selsaza.psnext.framework.SandboxMessenger getChangeNotifier() {
        return lazy_sandboxMessenger();
    }

    /** The client this sandbox's session runs in (none on a server). */
    public com.selsaza.psnext.client.Client getClient() {
        return com.selsaza.psnext.client.Client.getClient();
    }

    /** The client id of the sandbox's session. */
    public long getClientId() {
        return sessionData != null ? sessionData.getClientID() : 0L;
    }

    public Object getClientSession() {
        return clientSession != null ? clientSession : getSession();
    }

    public com.selsaza.psnext.framework.SandboxMessenger getClientUndoController() {
        return lazy_sandboxMessenger();
    }

    public com.selsaza.psnext.collaboration.CollaborationDataCache getCollaborationCache() {
        return lazy_collaborationDataCache();
    }

    public com.selsaza.psnext.collaboration.CollaborationDataCache getCollaborationDataCache() {
        return lazy_collaborationDataCache();
    }

    public com.selsaza.psnext.collaboration.CollaborationState getCollaborationState() {
        if (collaborationState == null) {
            collaborationState = new com.selsaza.psnext.collaboration.CollaborationState();
            register(collaborationState);
        }
        return collaborationState;
    }

    /** The status icon maps (config item 88) of the field definitions, as the configuration items list them. */
    public com.selsaza.psnext.util.NamedItemCollection getColorings() {
        com.selsaza.psnext.fieldengine.FieldListProviderList providers = getTagSetup().providerList;
        return providers != null ? providers.getStatusIconMaps() : new com.selsaza.psnext.fieldengine.StatusIconMapList();
    }

    public java.util.Map getCombinedProjects() {
        return lazy_combinedProjects();
    }

    /** The command event of the custom commands with that name. */
    public com.selsaza.psnext.framework.customize.CustomCommandEventInfo getCommandByName(String name) {
        Object command = getCustomCommands().getCommands().findByName(name);
        return command instanceof com.selsaza.psnext.framework.customize.CustomCommandEventInfo ? (com.selsaza.psnext.framework.customize.CustomCommandEventInfo) command : null;
    }

    public com.selsaza.psnext.framework.SandboxMessenger getCommandDispatcher() {
        return lazy_sandboxMessenger();
    }

    /** The executor that runs the commands a workflow action event collected. */
    public unnamed.WorkflowActionListener getCommandExecutor() {
        if (commandExecutor == null) {
            commandExecutor = new unnamed.WorkflowActionListener();
            register(commandExecutor);
        }
        return commandExecutor;
    }

    public void getCommandItems() {
        fireChange("getCommandItems");
    }

    private com.selsaza.psnext.resourcemgr.SampleResourceCommitment commitmentFields;

    /** The sample field list of resource commitments (created and registered on first use). */
    public com.selsaza.psnext.resourcemgr.SampleResourceCommitment getCommitmentFieldList() {
        if (commitmentFields == null) {
            commitmentFields = new com.selsaza.psnext.resourcemgr.SampleResourceCommitment();
            commitmentFields.initialize(this);
            register(commitmentFields);
        }
        return commitmentFields;
    }

    public com.selsaza.psnext.framework.SandboxEditSupport getCommitmentFieldProvider() {
        return lazy_sandboxEditSupport();
    }

    public com.selsaza.psnext.resourcemgr.SampleResourceCommitment getCommitmentFields() {
        return getCommitmentFieldList();
    }

    public void getCommitmentProvider() {
        fireChange("getCommitmentProvider");
    }

    /** The resources the org tree compares under each organization, shown by their name field. */
    public com.selsaza.psnext.framework.TreeFieldSet getComparingFieldSet() {
        com.selsaza.psnext.resourcemgr.SampleResource resources = getResourceFieldListProvider();
        return new com.selsaza.psnext.framework.TreeFieldSet(resources, resources.nameField);
    }

    /** The data provider of a component (tab flag, e.g. 128) that a view's project rows are keyed to: its current project. */
    public FieldDataProvider getComponentProvider(long tabFlag) {
        return getGlobalProvider(1, tabFlag);
    }

    public void getComputationProvider() {
        fireChange("getComputationProvider");
    }

    /**
     * The report side of a configuration import: brings imported report categories and reports into the
     * report list (getReportManager()) and keeps the import's old to new report id map.
     */
    public com.selsaza.psnext.setup.ConfigImportManager getConfigManager() {
        if (configImportManager == null) {
            configImportManager = new com.selsaza.psnext.setup.ConfigImportManager(this);
            register(configImportManager);
        }
        return configImportManager;
    }

    private com.selsaza.psnext.setup.ConfigImportManager configImportManager;

    public com.selsaza.psnext.setup.TimeTrackingObject getConfiguration() {
        return lazy_timeTrackingObject();
    }

    public com.selsaza.psnext.dbinterface.Database getConnection() {
        return database;
    }

    /** The server's web application URL, that relative custom command jar URLs are resolved against: the client session's base URL. */
    public java.net.URL getConnectionContext() {
        if (connectionContext == null) {
            com.selsaza.psnext.client.ClientSession session = com.selsaza.psnext.util.Util.getClientSession();
            if (session != null)
                connectionContext = session.getBaseURL();
        }
        return connectionContext;
    }

    public com.selsaza.psnext.dbinterface.DBReqHeader getContext() {
        return dbReqHeader;
    }

    /** The projects a view of the tab works on. */
    public java.util.List getContext(long arg0) {
        java.util.ArrayList projects = new java.util.ArrayList();
        com.selsaza.psnext.util.ExtIterator it = projectsFor(arg0);
        for (it.reset(); it.hasNext();)
            projects.add(it.next());
        return projects;
    }

    public ContextManager getContextManager() {
        if (contextManager == null) {
            contextManager = new ContextManager();
            register(contextManager);
        }
        return contextManager;
    }

    /** The projects open in the context (tab) with this id. */
    public com.selsaza.psnext.util.ExtIterator getContextProjects(long arg0) {
        return getProjectCache().iterateProjects(arg0);
    }

    /** The global record (provider 0): the data provider of formulas evaluated with no object of their own. */
    public com.selsaza.psnext.fieldengine.FieldDataProvider getContextProvider() {
        return lazy_global();
    }

    /** The corporate (default) ACL of a kind (bundle key) of the access setup, its default when none is stored. */
    public com.selsaza.psnext.framework.AccessControlList getCorporateAccessControlList(String arg0) {
        NamedACL acl = getAclList().getNamedAcl(arg0);
        return acl != null ? acl.getAcl() : null;
    }

    public com.selsaza.psnext.framework.Organization getCorporateOrganization() {
        return organization;
    }

    /** The corporate preference sets, kept in the view preferences. */
    public CorporatePreferenceSetList getCorporatePreferenceSets() {
        return getViewPreferences().getCorporateSets();
    }

    public com.selsaza.psnext.costmgr.SampleCost getCosFields() {
        return lazy_sampleCost();
    }

    public com.selsaza.psnext.util.NamedItemList getCostActualsList() {
        return setupList("CostActualsList");
    }

    public com.selsaza.psnext.costmgr.CostList getCostCache() {
        return lazy_costList();
    }

    /** The cost categories of the sandbox. */
    public com.selsaza.psnext.framework.CostCategoryIterator getCostCategories() {
        return new com.selsaza.psnext.framework.CostCategoryIterator(findAll(com.selsaza.psnext.costmgr.CostCategory.class));
    }

    /** The cost category of the sandbox with that internal id. */
    public com.selsaza.psnext.costmgr.CostCategory getCostCategory(long internalId) {
        for (ExtIterator it = getCostCategories(); it.hasNext();) {
            com.selsaza.psnext.costmgr.CostCategory category = (com.selsaza.psnext.costmgr.CostCategory) it.next();
            if (category.getInternalId() == internalId)
                return category;
        }
        return null;
    }

    public com.selsaza.psnext.costmgr.CostCategory getCostCategoryById(long internalId) {
        return getCostCategory(internalId);
    }

    /** The cost category of the sandbox with that name. */
    public com.selsaza.psnext.costmgr.CostCategory getCostCategoryByName(String name) {
        for (ExtIterator it = getCostCategories(); it.hasNext();) {
            com.selsaza.psnext.costmgr.CostCategory category = (com.selsaza.psnext.costmgr.CostCategory) it.next();
            if (category.getName() != null && category.getName().equals(name))
                return category;
        }
        return null;
    }

    public com.selsaza.psnext.costmgr.SampleCostCategory getCostCategoryFields() {
        return lazy_sampleCostCategory();
    }

    public Object getCostCategoryIterator() {
        return getCostCategories();
    }

    public com.selsaza.psnext.fieldengine.SampleFieldListProvider getCostCategoryUserFields() {
        return getCostCategoryFields();
    }

    /** The format costs are shown in: the default cost format unless another is set. */
    public com.selsaza.psnext.fieldengine.FieldFormat getCostDisplayFormat() {
        return fieldFormat != null ? fieldFormat : getDefaultCostFormat();
    }

    public com.selsaza.psnext.costmgr.SampleCost getCostFieldDefinitions() {
        return lazy_sampleCost();
    }

    public com.selsaza.psnext.costmgr.SampleCost getCostFieldList() {
        return lazy_sampleCost();
    }

    public com.selsaza.psnext.fieldengine.SampleFieldListProvider getCostFieldListProvider() {
        return getCostFieldList();
    }

    public com.selsaza.psnext.costmgr.SampleCost getCostFields() {
        return lazy_sampleCost();
    }

    /** The currency format of the sandbox for that currency code, in the place of the given (input) format. */
    public com.selsaza.psnext.fieldengine.FieldCostData.costFormat getCostFormat(com.selsaza.psnext.fieldengine.FieldCostData.costFormat format, String currencyCode) {
        return findCostFormat(currencyCode, null);
    }

    public com.selsaza.psnext.fieldengine.FieldCostData.costFormat getCostFormat(String currencyCode, String symbol) {
        return findCostFormat(currencyCode, symbol);
    }

    public com.selsaza.psnext.fieldengine.FieldCostData.costFormat getCostFormat() {
        return getDefaultCostFormat();
    }

    /** The cost-per-unit formats registered in this sandbox whose code (style) is code. */
    public com.selsaza.psnext.util.LinkedNodeList formatsForCode(int code) {
        com.selsaza.psnext.util.LinkedNodeList result = new com.selsaza.psnext.util.LinkedNodeList();
        for (com.selsaza.psnext.fieldengine.FieldCostPerUnitData.costPerUnitFormat format
                : findAll(com.selsaza.psnext.fieldengine.FieldCostPerUnitData.costPerUnitFormat.class))
            if (format.getStyle() == code)
                result.add(format);
        return result;
    }

    public com.selsaza.psnext.util.LinkedNodeList getCostFormats() {
        return lazy_linkedNodeList();
    }

    public com.selsaza.psnext.costmgr.CostList getCostHash() {
        return lazy_costList();
    }

    public com.selsaza.psnext.costmgr.CostList getCostItemCache() {
        return lazy_costList();
    }

    public com.selsaza.psnext.util.NamedItemList getCostItemCategories() {
        return lazy_namedItemList();
    }

    public com.selsaza.psnext.costmgr.SampleCost getCostItemFieldProvider() {
        return lazy_sampleCost();
    }

    public com.selsaza.psnext.costmgr.CostList getCostItemList() {
        return lazy_costList();
    }

    public com.selsaza.psnext.costmgr.CostList getCostItems() {
        return lazy_costList();
    }

    public com.selsaza.psnext.costmgr.CostList getCostList() {
        return lazy_costList();
    }

    public com.selsaza.psnext.costmgr.CostList getCostManager() {
        return lazy_costList();
    }

    public com.selsaza.psnext.costmgr.CostList getCostPool() {
        return lazy_costList();
    }

    public java.util.Set getCostResources() {
        return lazy_costResources();
    }

    public com.selsaza.psnext.costmgr.CostList getCostSource() {
        return lazy_costList();
    }

    public com.selsaza.psnext.util.NamedItemList getCostUnitGroups() {
        return lazy_namedItemList();
    }

    public com.selsaza.psnext.fieldengine.SampleFieldListProvider getCostUserFields() {
        return getCostFields();
    }

    public com.selsaza.psnext.costmgr.CostList getCosts() {
        return lazy_costList();
    }

    public com.selsaza.psnext.util.LinkedNodeList getCurrencies() {
        return lazy_linkedNodeList();
    }

    public com.selsaza.psnext.util.LinkedNodeList getCurrencyFormats() {
        return lazy_linkedNodeList();
    }

    /** The project types, effort categories and score card criteria and categories by id, as the snapshot keeps them. */
    private java.util.Hashtable projectTypes = new java.util.Hashtable();
    private java.util.Hashtable effortCategories = new java.util.Hashtable();
    private java.util.Hashtable scoreCardCriteria = new java.util.Hashtable();
    private java.util.Hashtable scoreCardCategories = new java.util.Hashtable();

    public java.util.Hashtable getProjectTypes() {
        return projectTypes;
    }

    public void setProjectTypes(java.util.Hashtable types) {
        projectTypes = types != null ? types : new java.util.Hashtable();
        fireChange("setProjectTypes", projectTypes);
    }

    public java.util.Hashtable getEffortCategories() {
        return effortCategories;
    }

    public void setEffortCategories(java.util.Hashtable categories) {
        effortCategories = categories != null ? categories : new java.util.Hashtable();
        fireChange("setEffortCategories", effortCategories);
    }

    public java.util.Hashtable getScoreCardCriteria() {
        return scoreCardCriteria;
    }

    public void setScoreCardCriteria(java.util.Hashtable criteria) {
        scoreCardCriteria = criteria != null ? criteria : new java.util.Hashtable();
        fireChange("setScoreCardCriteria", scoreCardCriteria);
    }

    public java.util.Hashtable getScoreCardCategories() {
        return scoreCardCategories;
    }

    public void setScoreCardCategories(java.util.Hashtable categories) {
        scoreCardCategories = categories != null ? categories : new java.util.Hashtable();
        fireChange("setScoreCardCategories", scoreCardCategories);
    }

    private com.selsaza.psnext.setup.CurrencySetup.CurrencyList currencyList;

    /** The setup record of the currency formats (CurrencySetup.CurrencyList) holding getCurrencyFormats(). */
    public com.selsaza.psnext.setup.CurrencySetup.CurrencyList getCurrencyList() {
        if (currencyList == null)
            currencyList = new com.selsaza.psnext.setup.CurrencySetup.CurrencyList(getCurrencyFormats());
        return currencyList;
    }

    /** Makes the given currency formats the sandbox's own (getCurrencyFormats()). */
    public void applyCurrencyFormats(com.selsaza.psnext.util.LinkedNodeList formats) {
        com.selsaza.psnext.util.LinkedNodeList current = getCurrencyFormats();
        if (formats != current) {
            current.clear();
            if (formats != null)
                current.addAll(formats);
        }
        fireChange("applyCurrencyFormats", formats);
    }

    /** The current object of a category (set by setCurrent/setCurrentObject) when it is a field data provider. */
    public com.selsaza.psnext.fieldengine.FieldDataProvider getCurrent(int arg0) {
        Object current = currentObjects.get(Integer.valueOf(arg0));
        return current instanceof com.selsaza.psnext.fieldengine.FieldDataProvider
                ? (com.selsaza.psnext.fieldengine.FieldDataProvider) current : null;
    }

    /** The current cost item (category 11 of setCurrent). */
    public com.selsaza.psnext.costmgr.Cost getCurrentCost() {
        Object current = currentObjects.get(Integer.valueOf(11));
        return current instanceof com.selsaza.psnext.costmgr.Cost ? (com.selsaza.psnext.costmgr.Cost) current : null;
    }

    public long getCurrentDate() {
        return System.currentTimeMillis();
    }

    /** The current date; with preferSet, the date set for the sandbox when one is set. */
    public long getCurrentDate(boolean preferSet) {
        return preferSet && currentDateMillis != 0L ? currentDateMillis : getCurrentDate();
    }

    public long getCurrentDateMillis() {
        return currentDateMillis;
    }

    /**
     * Fixes the sandbox's data date (see getCurrentDate(boolean)) at the current date, unless one
     * is set already, so a long operation (an import) works against one date throughout.
     */
    public void lockDataDate() {
        if (currentDateMillis == 0L)
            currentDateMillis = getCurrentDate();
    }

    /** Whether the sandbox's data wait for a refresh from the database. */
    private boolean refreshPending;

    public boolean isRefreshPending() {
        return refreshPending;
    }

    /** Marks the sandbox's data as waiting (or, once reloaded, no longer waiting) for a refresh. */
    public void setRefreshPending(boolean pending) {
        refreshPending = pending;
    }

    /** The global record (provider 0): the data provider of formulas evaluated with no object of their own. */
    public com.selsaza.psnext.fieldengine.FieldDataProvider getCurrentFieldDataProvider() {
        return lazy_global();
    }

    /** The portfolio folder made current in the scope (a tab or report, see setCurrentFolder), null if none. */
    public PortfolioFolder getCurrentFolder(long scope) {
        return currentFolders.get(Long.valueOf(scope));
    }

    public com.selsaza.psnext.framework.Organization getCurrentForType(int category, long tabFlag) {
        return getCurrentWithPermission(category, tabFlag);
    }

    public com.selsaza.psnext.resourcemgr.LaborResource getCurrentLaborResource() {
        Object current = getCurrentResource();
        return current instanceof com.selsaza.psnext.resourcemgr.LaborResource ? (com.selsaza.psnext.resourcemgr.LaborResource) current : null;
    }

    public Task getCurrentObject(long tabId) {
        return getCurrentTask(tabId);
    }

    public com.selsaza.psnext.framework.Organization getCurrentOrganization() {
        return organization;
    }

    public com.selsaza.psnext.projectplanner.Project getCurrentProject(long arg0) {
        return getActiveProject(arg0);
    }

    /** The global record (provider 0): the data provider of formulas evaluated with no object of their own. */
    public com.selsaza.psnext.fieldengine.FieldDataProvider getCurrentProvider() {
        return lazy_global();
    }

    /** The current resource (category 6 of setCurrent). */
    public Object getCurrentResource() {
        return currentObjects.get(Integer.valueOf(6));
    }

    /** The current task (category 2, as the views of the tab of that id select it), null if none. */
    public Task getCurrentTask(long tabId) {
        return getSelected(2, tabId);
    }

    public long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public com.selsaza.psnext.framework.User getCurrentUser() {
        return user;
    }

    /** The current organization of the category (as the tab of that flag's tree selected it), null if none. */
    public com.selsaza.psnext.framework.Organization getCurrentWithPermission(int arg0, long arg1) {
        Object current = getCurrentObject(arg0, arg1);
        return current instanceof com.selsaza.psnext.framework.Organization ? (com.selsaza.psnext.framework.Organization) current : null;
    }

    public com.selsaza.psnext.framework.layout.Workspace getCurrentWorkspace() {
        return getWorkspace();
    }

    /** The custom commands (client commands and events). */
    public java.util.Collection getCustomCommandList() {
        return getCustomCommands().getCommands();
    }

    public com.selsaza.psnext.framework.customize.CustomCommandList getCustomCommandRegistry() {
        return lazy_customCommandList();
    }

    public com.selsaza.psnext.setup.EmailSetupObject getCustomEmailLists() {
        return lazy_emailSetupObject();
    }

    public com.selsaza.psnext.framework.FiscalPeriodList getCustomTimeScales() {
        return lazy_fiscalPeriodList();
    }

    public com.selsaza.psnext.framework.customize.CustomCommandList getCustomization() {
        return lazy_customCommandList();
    }

    public com.selsaza.psnext.dbinterface.Database getDBConnection() {
        return database;
    }

    public com.selsaza.psnext.dbinterface.DBMetaData getDBMetaData() {
        return getDatabase() != null ? getDatabase().getMetaData() : null;
    }

    /** The request header of the sandbox's database: on the client, that of its login session. */
    public com.selsaza.psnext.dbinterface.DBReqHeader getDBReqHeader() {
        com.selsaza.psnext.client.PersistentClientSession session = dbReqHeader == null ? getSession() : null;
        return session != null ? session.getDBReqHeader() : dbReqHeader;
    }

    /** No setup items of this kind are kept: an empty list for the configuration items. */
    public com.selsaza.psnext.util.NamedItemCollection getDashboards() {
        return new NamedItemList();
    }

    public com.selsaza.psnext.framework.SandboxMessenger getDataManager() {
        return lazy_sandboxMessenger();
    }

    /** The current object of a category (provider id) when its internal id is internalId, else null. */
    public FieldDataProvider getDataProvider(int category, long internalId) {
        FieldDataProvider current = getCurrent(category);
        return current != null && current.getInternalId() == internalId ? current : null;
    }

    /** The global record (provider 0): the data provider of formulas evaluated with no object of their own. */
    public com.selsaza.psnext.fieldengine.FieldDataProvider getDataProvider() {
        return lazy_global();
    }

    public DataSet getDataSet() {
        if (dataSet == null) {
            dataSet = new DataSet();
            register(dataSet);
        }
        return dataSet;
    }

    public ViewFieldListProvider getDataView(String name) {
        return getViewFieldList(name);
    }

    public com.selsaza.psnext.util.NamedItemList getDataViews() {
        return lazy_namedItemList();
    }

    public com.selsaza.psnext.dbinterface.Database getDatabase() {
        return database;
    }

    /** The metadata of the domain's database: the server's own, else that of the client's connection. */
    public com.selsaza.psnext.dbinterface.DBMetaData getDatabaseInfo() {
        if (getDatabase() != null)
            return getDatabase().getMetaData();
        com.selsaza.psnext.dbinterface.DBReqHeader header = com.selsaza.psnext.util.Util.getDBReqHeader();
        return header != null ? header.getMetaData() : null;
    }

    public java.util.TimeZone getDateContext() {
        return lazy_timeZone();
    }

    public com.selsaza.psnext.framework.Global getDateFieldProvider() {
        return lazy_global();
    }

    public java.util.TimeZone getDateFormat() {
        return lazy_timeZone();
    }

    public com.selsaza.psnext.dbinterface.Database getDbConnection() {
        return database;
    }

    public com.selsaza.psnext.dbinterface.DBMetaData getDbMetaData() {
        return getDatabaseInfo();
    }

    public void getDbSchema() {
        fireChange("getDbSchema");
    }

    public com.selsaza.psnext.framework.WorkSchedule getDefaultCalendar() {
        return getDefaultSchedule();
    }

    /** The cost format chosen as default (setDefaultCostFormatIndex) among getCostFormats(); without any, the locale's currency. */
    public com.selsaza.psnext.fieldengine.FieldCostData.costFormat getDefaultCostFormat() {
        com.selsaza.psnext.util.LinkedNodeList formats = getCostFormats();
        if (defaultCostFormatIndex >= 0 && defaultCostFormatIndex < formats.size()
                && formats.get(defaultCostFormatIndex) instanceof com.selsaza.psnext.fieldengine.FieldCostData.costFormat)
            return (com.selsaza.psnext.fieldengine.FieldCostData.costFormat) formats.get(defaultCostFormatIndex);
        if (costFormat == null)
            costFormat = new com.selsaza.psnext.fieldengine.FieldCostData.costFormat();
        return costFormat;
    }

    /** The field list organized items are grouped by when a view names no other: the organization fields. */
    public com.selsaza.psnext.framework.SampleOrganization getDefaultFieldList() {
        return lazy_sampleOrganization();
    }

    /** The project fields (the task fields are the alternate provider). */
    public com.selsaza.psnext.fieldengine.DefaultFieldListProvider getDefaultFieldListProvider() {
        return lazy_sampleProject();
    }

    public com.selsaza.psnext.resourcemgr.JobClassification getDefaultJobClassification() {
        return jobClassification;
    }

    /** The options a project made in this sandbox starts with: the user's options. */
    public com.selsaza.psnext.framework.UserOptions getDefaultOptions() {
        return getUserOptions();
    }

    public com.selsaza.psnext.framework.Organization getDefaultOrganization() {
        return organization;
    }

    /** The default permissions (config item 46): the named ACLs of the access setup. */
    public com.selsaza.psnext.util.NamedItemList getDefaultPermissions() {
        return getAclList();
    }

    /** The fields of the resource views' default primary sort (job classes, by name). */
    public com.selsaza.psnext.resourcemgr.SampleJobClassification getDefaultPrimarySort() {
        return getSampleJobClassification();
    }

    public com.selsaza.psnext.framework.Global getDefaultProvider() {
        return lazy_global();
    }

    /** The default calendar: the default of the work schedule list. */
    public com.selsaza.psnext.framework.WorkSchedule getDefaultSchedule() {
        return getWorkScheduleList().getDefaultSchedule();
    }

    /** The fields of the resource views' default secondary sort (skills, by name). */
    public com.selsaza.psnext.resourcemgr.SampleSkill getDefaultSecondarySort() {
        return getSampleSkill();
    }

    public java.util.Date getDefaultTimeId() {
        return defaultTimeId;
    }

    public com.selsaza.psnext.framework.WorkSchedule getDefaultWorkSchedule() {
        return getDefaultSchedule();
    }

    public LockSet getDefinitionLocks() {
        if (definitionLocks == null) {
            definitionLocks = new LockSet(this);
            register(definitionLocks);
        }
        return definitionLocks;
    }

    public com.selsaza.psnext.projectplanner.SampleTaskLink getDependencyFields() {
        return lazy_sampleTaskLink();
    }

    public void getDependencyProvider() {
        fireChange("getDependencyProvider");
    }

    public com.selsaza.psnext.fieldengine.FieldDependencySolver getDependencySolver() {
        if (dependencySolver == null) {
            dependencySolver = new com.selsaza.psnext.fieldengine.FieldDependencySolver();
            register(dependencySolver);
        }
        return dependencySolver;
    }

    /** The client's workspace tabs (null without a client, as on the server). */
    public com.selsaza.psnext.client.InstanceManager getDesktop() {
        com.selsaza.psnext.client.Client client = com.selsaza.psnext.client.Client.getClient();
        return client != null ? client.getInstanceManager() : null;
    }

    public com.selsaza.psnext.framework.SandboxMessenger getDesktopNotifier() {
        return lazy_sandboxMessenger();
    }

    public com.selsaza.psnext.framework.UserOptions getDialogOptions() {
        return lazy_userOptions();
    }

    /** The resources linked to an organization, job classification or skill itself (not to those below it). */
    public com.selsaza.psnext.util.ExtIterator getDirectResources(com.selsaza.psnext.fieldengine.FieldDataProvider category) {
        return new com.selsaza.psnext.util.CollectionExtIterator(getLinkedResources(category));
    }

    public com.selsaza.psnext.framework.SandboxMessenger getDispatcher() {
        return lazy_sandboxMessenger();
    }

    public com.selsaza.psnext.projectplanner.SampleLaborAssignment getDistributedFieldListProvider() {
        return lazy_sampleLaborAssignment();
    }

    public com.selsaza.psnext.framework.SandboxMessenger getDockEventSupport() {
        return lazy_sandboxMessenger();
    }

    public com.selsaza.psnext.framework.DockableComponent getDockableComponent() {
        return getActiveDockable();
    }

    public com.selsaza.psnext.collaboration.SampleForumFile getDocumentFieldList() {
        if (documentFieldList == null) {
            documentFieldList = new com.selsaza.psnext.collaboration.SampleForumFile();
            documentFieldList.initialize(this);
            register(documentFieldList);
        }
        return documentFieldList;
    }

    public com.selsaza.psnext.fieldengine.SampleFieldListProvider getDocumentFieldListProvider() {
        return getDocumentFieldList();
    }

    /** The field list the collaboration documents' filters are built on (provider 22). */
    public com.selsaza.psnext.fieldengine.DefaultFieldListProvider getDocumentFilterFields() {
        return getFieldListProvider(22);
    }

    /** The document types new documents are made from. */
    public java.util.Iterator getDocumentTemplates() {
        return documentTypeIterator();
    }

    public java.util.Iterator getDocumentTypeIterator() {
        return documentTypeIterator();
    }

    /** The cost items being edited (the working cost items). */
    public com.selsaza.psnext.framework.OrganizedPOList getEditCosts() {
        return getWorkingCosts();
    }

    /** The date edits without a period take effect from: the sandbox's current date. */
    public long getEditDate() {
        return getCurrentDate(true);
    }

    public com.selsaza.psnext.framework.SandboxEditSupport getEditHistory() {
        return lazy_sandboxEditSupport();
    }

    public com.selsaza.psnext.framework.SandboxEditSupport getEditManager() {
        return lazy_sandboxEditSupport();
    }

    public com.selsaza.psnext.framework.SandboxEditSupport getEditRecorder() {
        return lazy_sandboxEditSupport();
    }

    public EditSupport getEditSupport() {
        if (editSupport == null) {
            editSupport = new EditSupport(this);
            register(editSupport);
        }
        return editSupport;
    }

    public com.selsaza.psnext.framework.SandboxEditSupport getEditor() {
        return lazy_sandboxEditSupport();
    }

    public com.selsaza.psnext.projectplanner.SampleLaborAssignment getEffortFields() {
        return lazy_sampleLaborAssignment();
    }

    public com.selsaza.psnext.util.NamedItemList getEmailAlertTemplates() {
        return setupList("EmailAlertTemplates");
    }

    /** The e-mail templates of a kind (provider id) in the e-mail setup. */
    public com.selsaza.psnext.framework.EmailNamedItemList getEmailItemList(int arg0) {
        return lazy_emailSetupObject().getFdpTemplateList(arg0);
    }

    /** The email items of the sandbox: its email setup (templates, custom and batch emails). */
    public com.selsaza.psnext.setup.EmailSetupObject getEmailItems() {
        return getEmailSetup();
    }

    public com.selsaza.psnext.framework.EmailNamedItemList getEmailList(int arg0) {
        return getEmailItemList(arg0);
    }

    public com.selsaza.psnext.setup.EmailSetupObject getEmailManager() {
        return lazy_emailSetupObject();
    }

    private NamedItemList emailSettings;

    /**
     * The e-mail setup items (one list, titled once by ConfigItems as the e-mail page): the e-mail
     * properties, the batch and triggered e-mails and the templates of the sandbox's e-mail setup,
     * gathered afresh on each call.
     */
    public NamedItemList getEmailSettings() {
        if (emailSettings == null)
            emailSettings = new NamedItemList();
        emailSettings.clear();
        com.selsaza.psnext.setup.EmailSetupObject setup = getEmailSetup();
        emailSettings.add(new EmailPropertiesNamedItem(setup));
        emailSettings.addAll(setup.getBatchList());
        emailSettings.addAll(setup.getCustomList());
        for (Object templates : setup.getTemplateHash().values())
            emailSettings.addAll((java.util.Collection) templates);
        return emailSettings;
    }

    public com.selsaza.psnext.setup.EmailSetupObject getEmailSetup() {
        return lazy_emailSetupObject();
    }

    public com.selsaza.psnext.setup.EmailSetupObject getEmailSetupObject() {
        return lazy_emailSetupObject();
    }

    public com.selsaza.psnext.util.ExtIterator getEntity(long arg0) {
        return projectsFor(arg0);
    }

    /** The enumeration pick lists are rebuilt by their listeners on the message type sent through it. */
    public com.selsaza.psnext.framework.SandboxMessenger getEnumLists() {
        return lazy_sandboxMessenger();
    }

    /** The kinds of data (flags) the current sandbox has loaded, so a reload (an MPX import) brings the same back. */
    public static long getEnvironmentFlags() {
        Sandbox sandbox = com.selsaza.psnext.util.Util.getSandbox();
        return sandbox != null ? sandbox.loadedMask : 0L;
    }

    /** The global record (provider 0): the data provider of formulas evaluated with no object of their own. */
    public com.selsaza.psnext.fieldengine.FieldDataProvider getEvaluationContext() {
        return lazy_global();
    }

    public com.selsaza.psnext.framework.SandboxMessenger getEventBroadcaster() {
        return lazy_sandboxMessenger();
    }

    public com.selsaza.psnext.framework.SandboxMessenger getEventBus() {
        return lazy_sandboxMessenger();
    }

    public com.selsaza.psnext.framework.SandboxMessenger getEventDispatcher() {
        return lazy_sandboxMessenger();
    }

    public com.selsaza.psnext.framework.SandboxMessenger getEventHandlerList() {
        return lazy_sandboxMessenger();
    }

    public com.selsaza.psnext.framework.SandboxMessenger getEventManager() {
        return lazy_sandboxMessenger();
    }

    public com.selsaza.psnext.framework.SandboxMessenger getEventQueue() {
        return lazy_sandboxMessenger();
    }

    public com.selsaza.psnext.framework.SandboxMessenger getEventRecorder() {
        return lazy_sandboxMessenger();
    }

    public com.selsaza.psnext.framework.SandboxMessenger getEventService() {
        return lazy_sandboxMessenger();
    }

    public com.selsaza.psnext.framework.SandboxMessenger getEventSupport() {
        return lazy_sandboxMessenger();
    }

    public com.selsaza.psnext.mail.EmailExceptionManager getExceptionMgr() {
        if (exceptionMgr == null) {
            exceptionMgr = new com.selsaza.psnext.mail.EmailExceptionManager();
            register(exceptionMgr);
        }
        return exceptionMgr;
    }

    public com.selsaza.psnext.importexport.ExportScenario getExportScenarioById(long internalId) {
        return itemById(getExportScenarios(), com.selsaza.psnext.importexport.ExportScenario.class, internalId);
    }

    public com.selsaza.psnext.importexport.ExportScenario getExportScenarioByName(String name) {
        return itemByName(getExportScenarios(), com.selsaza.psnext.importexport.ExportScenario.class, name);
    }

    /** The XML export scenarios: the items of their setup record. */
    public com.selsaza.psnext.util.NamedItemList getExportScenarios() {
        return getExportScenarioSetup().getItems();
    }

    /** The setup record of the XML export scenarios (config item 40), as commit(boolean, boolean) locks and saves it. */
    public PersistentExportScenarioList getExportScenarioSetup() {
        PersistentExportScenarioList list = getLoader(PersistentExportScenarioList.class);
        if (list == null)
            serverLoaders.add(list = new PersistentExportScenarioList());
        return list;
    }

    public com.selsaza.psnext.framework.Global getExpressionContext() {
        return lazy_global();
    }

    /** The issue fields (provider 17): the list that marks which fields, and so which filters, reference the project. */
    public com.selsaza.psnext.collaboration.SampleIssue getExpressionFields() {
        return getIssueFieldList();
    }

    public com.selsaza.psnext.projectplanner.SampleNonLaborAssignment getExtendedFieldListProvider() {
        return getNonLaborAssignmentFields();
    }

    public java.util.Set getExternalCommands() {
        return lazy_externalCommands();
    }

    public com.selsaza.psnext.mywork.SampleMyWorkTaskFieldProvider.Tasks getExtraSourceFields() {
        return lazy_myTaskFields();
    }

    /** The field with that field id in the field list of a provider id (a kind or a view), or null. */
    public Field getField(int providerId, int fieldId) {
        FieldListProvider list = getFieldListProvider2(providerId);
        return list != null ? list.getFieldById(fieldId) : null;
    }

    public com.selsaza.psnext.fieldengine.FieldACLList getFieldACLList() {
        return lazy_fieldACLList();
    }

    public com.selsaza.psnext.fieldengine.FieldACLList getFieldACLs() {
        return lazy_fieldACLList();
    }

    public Field getFieldById(int providerId, int fieldId) {
        return getField(providerId, fieldId);
    }

    public Field getFieldByName(int providerId, String name) {
        return findFieldByName(providerId, name);
    }

    public com.selsaza.psnext.projectplanner.SampleTaskStep getFieldContext() {
        return lazy_sampleTaskStep();
    }

    private transient com.selsaza.psnext.util.LinkedNodeList fieldDataTypes;

    /** A prototype of each selectable data type: the literals a formula can hold. */
    public com.selsaza.psnext.util.ExtIterator getFieldDataTypes() {
        if (fieldDataTypes == null)
            fieldDataTypes = com.selsaza.psnext.fieldengine.FieldData.createTypeList(this);
        return fieldDataTypes.extIterator();
    }

    /** The fields of the cost categories (provider 15), as the cost setup grid shows them. */
    public com.selsaza.psnext.fieldengine.DefaultFieldListProvider getFieldDefinitions() {
        return lazy_sampleCostCategory();
    }

    public com.selsaza.psnext.projectplanner.SampleLaborAssignment getFieldEngine() {
        return lazy_sampleLaborAssignment();
    }

    /** The field definitions record; its internal version is the generation of the field definitions (see getViewGeneration). */
    public PersistentFieldDefinitions getFieldGeneration() {
        return getTagSetup();
    }

    /** The setup record of the field groups (the field sets), as a new database gets it. */
    public PersistentFieldGroupSetup getFieldGroupSetup() {
        PersistentFieldGroupSetup setup = getLoader(PersistentFieldGroupSetup.class);
        if (setup == null)
            serverLoaders.add(setup = new PersistentFieldGroupSetup());
        return fieldGroupSetup = setup;
    }

    public com.selsaza.psnext.projectplanner.SampleLaborAssignment getFieldList() {
        return lazy_sampleLaborAssignment();
    }

    /** The fields of a kind (provider id), as the field access rights offer them. */
    public com.selsaza.psnext.util.LinkedNodeList getFieldList(int arg0) {
        return new com.selsaza.psnext.util.LinkedNodeList(a(arg0).getFields(false));
    }

    public com.selsaza.psnext.fieldengine.DefaultFieldListProvider getFieldListProvider(int arg0) {
        return fieldListProviderFor(com.selsaza.psnext.fieldengine.DefaultFieldListProvider.class, arg0);
    }

    /** The registered field list whose field data provider id is id (field lists are not keyed by it). */
    private <T extends com.selsaza.psnext.fieldengine.FieldListProvider> T fieldListProviderFor(Class<T> type, int id) {
        for (T list : findAll(type))
            if (list.getFieldDataProviderId() == id)
                return list;
        return find(type, id);
    }

    /** The sandbox's primary field list: the project fields (provider 1), as the project open grid lists them. */
    public com.selsaza.psnext.fieldengine.DefaultFieldListProvider getFieldListProvider() {
        return lazy_sampleProject();
    }

    /** The field list of a field data provider id: a registered one, else the sandbox's own list of the id. */
    public com.selsaza.psnext.fieldengine.FieldListProvider getFieldListProvider2(int providerId) {
        com.selsaza.psnext.fieldengine.FieldListProvider list = fieldListProviderFor(com.selsaza.psnext.fieldengine.FieldListProvider.class, providerId);
        return list != null ? list : providerId < 0 ? getViewFieldListProvider(providerId) : a(providerId);
    }

    public com.selsaza.psnext.fieldengine.FieldListProvider getFieldListProviderById(int arg0) {
        return fieldListProviderFor(com.selsaza.psnext.fieldengine.FieldListProvider.class, arg0);
    }

    /** The field list of a kind or view whose name (as the field lists show it, e.g. "Tasks") is name, or null. */
    public FieldListProvider getFieldListProviderByName(String name) {
        List<FieldListProvider> all = new ArrayList<FieldListProvider>(builtInFieldLists());
        all.addAll(definedViewFieldLists());
        for (FieldListProvider list : all)
            if (String.valueOf(list).equals(name))
                return list;
        return null;
    }

    /** The field lists of the built-in kinds the sandbox keeps, in provider id order. */
    public com.selsaza.psnext.util.ExtIterator getFieldListProviders() {
        return new com.selsaza.psnext.util.CollectionExtIterator(builtInFieldLists());
    }

    /** The field lists of the built-in kinds (provider ids 0 to 33) the sandbox keeps, see a(int). */
    private List<com.selsaza.psnext.fieldengine.DefaultFieldListProvider> builtInFieldLists() {
        List<com.selsaza.psnext.fieldengine.DefaultFieldListProvider> lists = new ArrayList<com.selsaza.psnext.fieldengine.DefaultFieldListProvider>();
        for (int id = 0; id < com.selsaza.psnext.fieldengine.FieldListProvider.PROVIDER_COUNT; id++) {
            com.selsaza.psnext.fieldengine.DefaultFieldListProvider list = a(id);
            if (list != null && !lists.contains(list))
                lists.add(list);
        }
        return lists;
    }

    /** The field lists whose fields a value of the kind (provider id, or a view id) reaches as one value: its own, its parents', the globals. */
    public java.util.List getFieldListProviders(int arg0) {
        List<com.selsaza.psnext.fieldengine.FieldListProvider> lists = new ArrayList<com.selsaza.psnext.fieldengine.FieldListProvider>();
        com.selsaza.psnext.fieldengine.FieldListProvider source = arg0 >= 0 ? a(arg0) : getViewFieldListProvider(arg0);
        if (source == null)
            return lists;
        List<com.selsaza.psnext.fieldengine.FieldListProvider> all = new ArrayList<com.selsaza.psnext.fieldengine.FieldListProvider>(builtInFieldLists());
        all.addAll(definedViewFieldLists());
        for (com.selsaza.psnext.fieldengine.FieldListProvider list : all)
            if (source.getRelation(this, list.getFieldDataProviderId()) == 1)
                lists.add(list);
        return lists;
    }

    /** The same list as {@link #getFieldListProvider()} (its fields and its default field). */
    public com.selsaza.psnext.fieldengine.DefaultFieldListProvider getFieldManager() {
        return getFieldListProvider();
    }

    public com.selsaza.psnext.framework.Global getFieldProvider() {
        return lazy_global();
    }

    public FieldListProvider getFieldProvider(int providerId) {
        return getFieldListProvider2(providerId);
    }

    /** The fields of the my work tasks (provider 16), as the my work task grid shows them. */
    public com.selsaza.psnext.fieldengine.DefaultFieldListProvider getFieldRegistry() {
        return lazy_myTaskFields();
    }

    public com.selsaza.psnext.fieldengine.ViewField getFieldRegistry(int arg0) {
        return (com.selsaza.psnext.fieldengine.ViewField) find(com.selsaza.psnext.fieldengine.ViewField.class, arg0);
    }

    /** The field sandbox of the field data made here: the sandbox itself. */
    public com.selsaza.psnext.fieldengine.FieldSandbox getFieldSandbox() {
        return this;
    }

    public com.selsaza.psnext.projectplanner.SampleTask getFieldSet() {
        return lazy_sampleTask();
    }

    public com.selsaza.psnext.fieldengine.FieldSetList getFieldSetList() {
        return lazy_fieldSetList();
    }

    public com.selsaza.psnext.fieldengine.FieldSetList getFieldSets() {
        return lazy_fieldSetList();
    }

    /** The field and time tracking setup record (locked, merged and unlocked as one object by imports). */
    public com.selsaza.psnext.setup.TimeTrackingObject getFieldSetup() {
        return lazy_timeTrackingObject();
    }

    /** The global fields, which map each change-message code to the field it changes (getFieldByCode). */
    public com.selsaza.psnext.framework.Global getFieldTable() {
        return lazy_global();
    }

    /** The setup record of the parsers (config items 41 to 44), as a new database gets it. */
    public PersistentParserLists getFieldTagSetup() {
        PersistentParserLists lists = getLoader(PersistentParserLists.class);
        if (lists == null)
            serverLoaders.add(lists = new PersistentParserLists());
        return lists;
    }

    public com.selsaza.psnext.projectplanner.SampleProject getFields() {
        return lazy_sampleProject();
    }

    /** The lock on the field setup (lock mask 262144, taken with lock(long, long)). */
    public SetupLock getFieldsLock() {
        return new SetupLock(262144L);
    }

    /** The sandbox's hold on the setup items of a lock mask. */
    public class SetupLock {
        private final long mask;

        public SetupLock(long mask) {
            this.mask = mask;
        }

        /** True when this sandbox holds all the items of the mask locked. */
        public boolean isLockedByCurrentUser() {
            return (lockedSetupMask & mask) == mask;
        }
    }

    public com.selsaza.psnext.collaboration.CollaborationFieldDefinitions getFileFieldDefinitions() {
        if (fileFieldDefinitions == null) {
            fileFieldDefinitions = new com.selsaza.psnext.collaboration.CollaborationFieldDefinitions(getDocumentFieldList());
            register(fileFieldDefinitions);
        }
        return fileFieldDefinitions;
    }

    /** Narrows project iterators by the SQL clause of a filter (also getQueryManager()). */
    public ProjectFilterEngine getFilterEngine() {
        if (filterEngine == null)
            filterEngine = new ProjectFilterEngine();
        return filterEngine;
    }

    public com.selsaza.psnext.fieldengine.FilterField getFilterField(int arg0, String arg1) {
        return createFilterField(arg0, arg1);
    }

    /** The document fields (provider 22): the list that marks which fields, and so which filters, reference the project. */
    public com.selsaza.psnext.collaboration.SampleForumFile getFilterFields() {
        return getDocumentFieldList();
    }

    public com.selsaza.psnext.framework.UserOptions getFilterSettings() {
        return lazy_userOptions();
    }

    /** The portfolio filters (config item 26), as the configuration items list them. */
    public com.selsaza.psnext.util.NamedItemCollection getFilters() {
        return getPortfolioFilters();
    }

    /** The first category hierarchy shown with resources and users: the organization tree. */
    public com.selsaza.psnext.framework.Organization getFirstHierarchy() {
        // the current root each time: a reload replaces it
        firstHierarchy = getOrganizationHierarchy();
        return firstHierarchy;
    }

    public com.selsaza.psnext.framework.Organization getFirstOrganization() {
        return organization;
    }

    public com.selsaza.psnext.framework.SortContext getFirstSortContext() {
        if (firstSortContext == null)
            firstSortContext = new com.selsaza.psnext.framework.SortContext(this);
        return firstSortContext;
    }

    /** The setup list the fiscal periods are versioned with. */
    public PersistentFiscalPeriodList getFiscalCalendar() {
        return getLoader(PersistentFiscalPeriodList.class);
    }

    public com.selsaza.psnext.framework.FiscalPeriodList getFiscalPeriodList() {
        return lazy_fiscalPeriodList();
    }

    /** The sandbox's fiscal periods. */
    public com.selsaza.psnext.framework.FiscalPeriodList getFiscalPeriods() {
        return lazy_fiscalPeriodList();
    }

    /** The fiscal time scales (the fiscal periods): the sandbox's fiscal period list. */
    public com.selsaza.psnext.framework.FiscalPeriodList getFiscalTimeScales() {
        return lazy_fiscalPeriodList();
    }

    /** The portfolio folder of that internal id in the folder tree, else the one made current in that scope; null if none. */
    public PortfolioFolder getFolder(long key) {
        PortfolioFolder folder = getPortfolioFolderById(key);
        return folder != null ? folder : getCurrentFolder(key);
    }

    /** The portfolio folder tree (projects and work packages are hung onto its folders while a tree is built). */
    public com.selsaza.psnext.portfoliocontrol.PortfolioFolder getFolderHierarchy() {
        // the current root each time: a reload replaces it; a domain without folders has an empty root
        if (getRootPortfolioFolder() == null) {
            com.selsaza.psnext.portfoliocontrol.PortfolioFolder root = new com.selsaza.psnext.portfoliocontrol.PortfolioFolder();
            root.setSandbox(this);
            setRootPortfolioFolder(root);
        }
        folderHierarchy = getRootPortfolioFolder();
        return folderHierarchy;
    }

    public PersistentFormSetup getFormSetup() {
        PersistentFormSetup setup = getLoader(PersistentFormSetup.class);
        if (setup == null)
            serverLoaders.add(setup = new PersistentFormSetup());
        return setup;
    }

    public void getFormatContext() {
        fireChange("getFormatContext");
    }

    /** The forms of the database (the items of the form setup record). */
    public com.selsaza.psnext.util.NamedItemCollection getForms() {
        return loaded(getFormSetup()).getItemList();
    }

    /** The form categories of a kind (provider id) a work flow state may show. */
    public java.util.Iterator getFormsIterator(int arg0) {
        java.util.ArrayList forms = new java.util.ArrayList();
        for (Object info : new com.selsaza.psnext.setup.TemplateSetup.TemplateEditInfoList())
            if (((com.selsaza.psnext.setup.TemplateSetup.TemplateEditInfo) info).getCategoryId() == arg0)
                forms.add(info);
        return forms.iterator();
    }

    public com.selsaza.psnext.framework.Global getFormulaContext() {
        return lazy_global();
    }

    /** The alias maps (config item 92), as the configuration items list them. */
    public com.selsaza.psnext.util.NamedItemCollection getFormulas() {
        return getAliasMaps();
    }

    public com.selsaza.psnext.framework.ForumFileHash getForumFileHash() {
        return lazy_forumFileHash();
    }

    public com.selsaza.psnext.collaboration.SampleForumPost getForumPostFields() {
        if (forumPostFields == null) {
            forumPostFields = new com.selsaza.psnext.collaboration.SampleForumPost();
            forumPostFields.initialize(this);
            register(forumPostFields);
        }
        return forumPostFields;
    }

    /** The posts of the forum files read in this sandbox. */
    public com.selsaza.psnext.collaboration.PostHash getForumPostHash() {
        if (forumPostHash == null)
            forumPostHash = new com.selsaza.psnext.collaboration.PostHash();
        return forumPostHash;
    }

    private com.selsaza.psnext.collaboration.PostHash forumPostHash;
    private com.selsaza.psnext.collaboration.PostHash issuePostHash;

    public com.selsaza.psnext.collaboration.ForumThreadHash getForumThreads() {
        if (forumThreads == null) {
            forumThreads = new com.selsaza.psnext.collaboration.ForumThreadHash();
            register(forumThreads);
        }
        return forumThreads;
    }

    /** The framework of the session's views: the session itself holds it (getViewManager()), as getState(). */
    public Sandbox getFramework() {
        return this;
    }

    public com.selsaza.psnext.util.NamedItemList getGateViews() {
        return lazy_namedItemList();
    }

    public com.selsaza.psnext.projectplanner.SampleTask getGeneralFieldList() {
        return lazy_sampleTask();
    }

    /** The setup record of the view definitions (config item 52), as a new database gets it. */
    public PersistentViewDefinitionList getGeneralSetup() {
        PersistentViewDefinitionList list = getLoader(PersistentViewDefinitionList.class);
        if (list == null)
            serverLoaders.add(list = new PersistentViewDefinitionList());
        return list;
    }

    /** The items of the simple config item kinds (fields, formulas, filters, formats) an import takes in. */
    public com.selsaza.psnext.util.NamedItemCollection getGenericItems() {
        if (genericItems == null)
            genericItems = new NamedItemList();
        return genericItems;
    }

    public com.selsaza.psnext.framework.Global getGlobal() {
        return lazy_global();
    }

    /** The global data: the sandbox's Global, the provider of the global fields' values. */
    public com.selsaza.psnext.framework.Global getGlobalData() {
        return lazy_global();
    }

    public com.selsaza.psnext.framework.Global getGlobalFieldList() {
        return lazy_global();
    }

    /** The global record (provider 0): the data provider of formulas evaluated with no object of their own. */
    public com.selsaza.psnext.fieldengine.FieldDataProvider getGlobalFieldListProvider() {
        return lazy_global();
    }

    private final Map<Integer, com.selsaza.psnext.setup.GlobalFlag> globalFlags = new HashMap<Integer, com.selsaza.psnext.setup.GlobalFlag>();

    /** The system-wide flag of that id (made, off, when first asked for). */
    public com.selsaza.psnext.setup.GlobalFlag getGlobalFlag(int flagId) {
        com.selsaza.psnext.setup.GlobalFlag flag = globalFlags.get(Integer.valueOf(flagId));
        if (flag == null)
            globalFlags.put(Integer.valueOf(flagId), flag = new com.selsaza.psnext.setup.GlobalFlag(flagId));
        return flag;
    }

    /** The system-wide e-mail settings (whether e-mail is enabled, whether they override the user options). */
    public com.selsaza.psnext.setup.EmailSetupObject getGlobalOptions() {
        return lazy_emailSetupObject();
    }

    /** The provider of the global fields (provider id 0): the sandbox's Global. */
    public com.selsaza.psnext.framework.Global getGlobalProvider() {
        return lazy_global();
    }

    /** The current object of a category (provider id) for the tab (scope) of that flag, when it is a field data provider. */
    public FieldDataProvider getGlobalProvider(int category, long tabFlag) {
        Object current = getCurrentObject(category, tabFlag);
        return current instanceof FieldDataProvider ? (FieldDataProvider) current : null;
    }

    public com.selsaza.psnext.framework.Global getGlobals() {
        return lazy_global();
    }

    /** The tree of report categories and their reports (config item 11), held by the report manager. */
    public com.selsaza.psnext.reports.MasterReportList getGroupTree() {
        return getReportManager();
    }

    /** The fields of the grouping level above the cost items in reports: the cost categories' fields. */
    public com.selsaza.psnext.costmgr.SampleCostCategory getGroupingFields() {
        if (groupingFields == null)
            groupingFields = getCostCategoryFields();
        return groupingFields;
    }

    /** No setup items of this kind are kept: an empty list for the configuration items. */
    public com.selsaza.psnext.util.NamedItemCollection getGroupings() {
        return new NamedItemList();
    }

    /** What the exposed ids of persons are checked against: the id setup record of the database. */
    public Object getIDValidator() {
        return getIdSetup();
    }

    public com.selsaza.psnext.util.NamedItemList getIconMaps() {
        return lazy_namedItemList();
    }

    public IdGenerator getIdGenerator() {
        if (idGenerator == null)
            idGenerator = new IdGenerator(getIdSetup().getItemList());
        return idGenerator;
    }

    public java.util.Hashtable getIdMap() {
        return lazy_idMap();
    }

    /** The users the requirements' ids one are looked up in. */
    public com.selsaza.psnext.sysadmin.UserList getIdOneList() {
        return getUsers();
    }

    public PersistentIdSetup getIdSetup() {
        PersistentIdSetup setup = getLoader(PersistentIdSetup.class);
        if (setup == null)
            serverLoaders.add(setup = new PersistentIdSetup());
        return setup;
    }

    public com.selsaza.psnext.costmgr.CostList getIdThreeList() {
        return lazy_costList();
    }

    public void getIdTranslator() {
        fireChange("getIdTranslator");
    }

    /** The labor resources the requirements' ids two (person ids) are looked up in. */
    public com.selsaza.psnext.resourcemgr.LaborResourceList getIdTwoList() {
        return getResources();
    }

    /** The sandbox objects detached from a view are linked to: this one. */
    public com.selsaza.psnext.framework.Sandbox getImmutableCopy() {
        return this;
    }

    public ImportTracker getImportTracker() {
        return importTracker;
    }

    /**
     * The labor resources made in this sandbox by importing users (the resource manager's import
     * users); the report tree marks them. Kept apart from the resource list, so not registered.
     */
    public com.selsaza.psnext.resourcemgr.LaborResourceList getImportedResources() {
        if (importedResources == null)
            importedResources = new com.selsaza.psnext.resourcemgr.LaborResourceList(this, 0);
        return importedResources;
    }

    /** The root the organizations left out of the organization tree (inactive ones) are filed under. */
    public com.selsaza.psnext.framework.BasicHierarchicalCategory getInactiveOrgRoot() {
        if (inactiveOrgRoot == null)
            inactiveOrgRoot = new Organization(this, -99999L);
        return inactiveOrgRoot;
    }

    /** The database indexes of the setup (config items 88). */
    public com.selsaza.psnext.util.NamedItemList getIndexes() {
        return setupList("Indexes");
    }

    /** The view state of the selected tab. */
    public com.selsaza.psnext.framework.InstanceState getInstanceState() {
        com.selsaza.psnext.framework.DockableComponent tab = getActiveDockable();
        return tab != null ? tab.getInstanceState() : instanceState;
    }

    /** The setup record the inter-link maps are versioned with (made on first use). */
    public com.selsaza.psnext.setup.PersistentInterLinkMapList getInterLinkMapListRecord() {
        com.selsaza.psnext.setup.PersistentInterLinkMapList list = getLoader(com.selsaza.psnext.setup.PersistentInterLinkMapList.class);
        if (list == null)
            serverLoaders.add(list = new com.selsaza.psnext.setup.PersistentInterLinkMapList());
        return list;
    }

    public com.selsaza.psnext.framework.InterLinkMapList getInterLinkMaps() {
        return lazy_interLinkMapList();
    }

    public com.selsaza.psnext.util.NamedItemList getInterlinkMaps() {
        return lazy_namedItemList();
    }

    public InternalFields getInternalFields() {
        if (internalFields == null)
            internalFields = new InternalFields(this);
        return internalFields;
    }

    public com.selsaza.psnext.framework.FiscalPeriodList getIntervals() {
        return lazy_fiscalPeriodList();
    }

    public com.selsaza.psnext.util.NamedItemList getIssueAlertEmails() {
        return lazy_namedItemList();
    }

    public com.selsaza.psnext.framework.IssueHash getIssueCache() {
        return lazy_issueHash();
    }

    public com.selsaza.psnext.collaboration.CollaborationFieldDefinitions getIssueFieldDefinitions() {
        if (issueFieldDefinitions == null) {
            issueFieldDefinitions = new com.selsaza.psnext.collaboration.CollaborationFieldDefinitions(getIssueFieldList());
            register(issueFieldDefinitions);
        }
        return issueFieldDefinitions;
    }

    public com.selsaza.psnext.collaboration.SampleIssue getIssueFieldList() {
        return lazy_sampleIssue();
    }

    public com.selsaza.psnext.fieldengine.SampleFieldListProvider getIssueFieldListProvider() {
        return getIssueFields();
    }

    public com.selsaza.psnext.collaboration.SampleIssue getIssueFields() {
        return lazy_sampleIssue();
    }

    /** The field list the collaboration issues' filters are built on (provider 17). */
    public com.selsaza.psnext.fieldengine.DefaultFieldListProvider getIssueFilterFields() {
        return getFieldListProvider(17);
    }

    public com.selsaza.psnext.framework.IssueHash getIssueHash() {
        return lazy_issueHash();
    }

    /** The posts of the issues read in this sandbox. */
    public com.selsaza.psnext.collaboration.PostHash getIssuePostHash() {
        if (issuePostHash == null)
            issuePostHash = new com.selsaza.psnext.collaboration.PostHash();
        return issuePostHash;
    }

    public com.selsaza.psnext.setup.IssueTypeObject getIssueType() {
        return lazy_issueTypeObject();
    }

    public com.selsaza.psnext.setup.IssueTypeObject getIssueTypeObject() {
        return lazy_issueTypeObject();
    }

    public java.util.Iterator getIssueTypes() {
        return getTypes(17).iterator();
    }

    /** The issue types record (versioned and locked as one object). */
    public com.selsaza.psnext.setup.IssueTypeObject getIssueTypesNode() {
        return lazy_issueTypeObject();
    }

    public LockSet getItemLocks() {
        if (itemLocks == null) {
            itemLocks = new LockSet(this);
            register(itemLocks);
        }
        return itemLocks;
    }

    public static void getItemTypeName(long arg0) {
        staticEvents.fire(null, 1800);
    }

    public Object getItems() {
        return items;
    }

    /** The loaded projects shown for those file types (tab flags), as the project list iterates them. */
    public java.util.Collection getItems(long fileTypes) {
        List<Object> result = new ArrayList<Object>();
        com.selsaza.psnext.util.ExtIterator i = getProjectList().iteratorFor(fileTypes);
        for (i.reset(); i.hasNext();)
            result.add(i.next());
        return result;
    }

    public com.selsaza.psnext.util.ExtIterator getIterator(long arg0) {
        return projectsFor(arg0);
    }

    public com.selsaza.psnext.fieldengine.FieldIteratorProvider getIteratorProvider() {
        return fieldIteratorProvider;
    }

    public com.selsaza.psnext.resourcemgr.SampleJobClassification getJobClassFieldList() {
        return lazy_sampleJobClassification();
    }

    public com.selsaza.psnext.fieldengine.DefaultFieldListProvider getJobClassFields() {
        return getJobClassificationFields();
    }

    public java.util.Hashtable getJobClassHashtable() {
        return lazy_jobClassHashtable();
    }

    public java.util.Hashtable getJobClassMappings() {
        return lazy_jobClassMappings();
    }

    public com.selsaza.psnext.framework.HierarchicalCategory getJobClassRoot() {
        return hierarchicalCategory != null ? hierarchicalCategory : getJobClassifications();
    }

    public javax.swing.tree.TreeNode getJobClassTree() {
        return getJobClassificationTree();
    }

    public com.selsaza.psnext.fieldengine.SampleFieldListProvider getJobClassUserFields() {
        return getJobClassificationFields();
    }

    public com.selsaza.psnext.resourcemgr.JobClassification getJobClasses() {
        return jobClassification;
    }

    /** The job classification of the given internal id in the sandbox's tree, or null. */
    public com.selsaza.psnext.resourcemgr.JobClassification getJobClassification(long id) {
        com.selsaza.psnext.resourcemgr.JobClassification root = getJobClassificationRoot();
        return root == null ? null : (com.selsaza.psnext.resourcemgr.JobClassification) root.getChildById(id, true);
    }

    public com.selsaza.psnext.resourcemgr.JobClassification getJobClassification() {
        return jobClassification;
    }

    public com.selsaza.psnext.resourcemgr.JobClassification getJobClassificationByName(String name) {
        return findJobClassification(name);
    }

    public com.selsaza.psnext.fieldengine.DefaultFieldListProvider getJobClassificationFieldProvider() {
        return lazy_sampleJobClassification();
    }

    public com.selsaza.psnext.resourcemgr.SampleJobClassification getJobClassificationFields() {
        return lazy_sampleJobClassification();
    }

    public com.selsaza.psnext.resourcemgr.JobClassification getJobClassificationRoot() {
        return jobClassification;
    }

    public javax.swing.tree.TreeNode getJobClassificationTree() {
        return treeNode != null ? treeNode : getJobClassifications();
    }

    public com.selsaza.psnext.resourcemgr.JobClassification getJobClassifications() {
        return jobClassification;
    }

    public com.selsaza.psnext.resourcemgr.SampleJobClassification getJobFieldList() {
        return getSampleJobClassification();
    }

    public com.selsaza.psnext.projectplanner.SampleLaborAssignment getLaborAssignmentFields() {
        return lazy_sampleLaborAssignment();
    }

    public com.selsaza.psnext.projectplanner.SampleLaborAssignment getLaborAssignmentList() {
        return lazy_sampleLaborAssignment();
    }

    public void getLaborAssignmentProvider() {
        fireChange("getLaborAssignmentProvider");
    }

    public com.selsaza.psnext.fieldengine.SampleFieldListProvider getLaborAssignmentUserFields() {
        return getLaborAssignmentFields();
    }

    /** The labor resource of that internal id: the published one, else the working one. */
    public com.selsaza.psnext.resourcemgr.LaborResource getLaborResource(long internalId) {
        com.selsaza.psnext.resourcemgr.LaborResource resource = getPublishedResources().findById(internalId);
        return resource != null ? resource : getWorkingResources().findById(internalId);
    }

    public com.selsaza.psnext.resourcemgr.LaborResourceList getLaborResourceCache() {
        return lazy_laborResourceList();
    }

    public com.selsaza.psnext.resourcemgr.SampleResource getLaborResourceFields() {
        return lazy_sampleResource();
    }

    public com.selsaza.psnext.resourcemgr.LaborResourceList getLaborResourceList() {
        return lazy_laborResourceList();
    }

    public com.selsaza.psnext.resourcemgr.LaborResourceList getLaborResources() {
        return lazy_laborResourceList();
    }

    /** The loaded setup lists of the kinds (loader flags) a client asks for, each with its version; a list the client holds in the same version (by name in arg2) is sent as unchanged (version -99, no data). */
    public java.util.HashMap getLatestItems(com.selsaza.psnext.dbinterface.Database arg0, long arg1, java.util.Map arg2, long arg3) {
        java.util.HashMap items = new java.util.HashMap();
        for (ServerLoader loader : serverLoaders) {
            if ((loader.getFlag() & arg1) == 0)
                continue;
            Object known = arg2 != null ? arg2.get(loader.getName()) : null;
            Tandem tandem = serverData != null ? (Tandem) serverData.get(loader.getName()) : null;
            if (known instanceof Number && ((Number) known).intValue() == loader.getInternalVersion())
                items.put(loader.getName(), new Tandem(null, -99));
            else
                items.put(loader.getName(), tandem != null ? tandem : new Tandem(loader, loader.getInternalVersion()));
        }
        return items;
    }

    public String getLauncherKey() {
        return launcherKey;
    }

    public com.selsaza.psnext.framework.layout.LayoutPreferenceList getLayoutRegistry() {
        return lazy_layoutPreferenceList();
    }

    /** The layout currently chosen in each tab. */
    public LayoutSelection getLayoutSelection() {
        if (layoutSelection == null)
            layoutSelection = new LayoutSelection();
        return layoutSelection;
    }

    /** The layout currently chosen in each tab, by tab id. */
    public static class LayoutSelection {
        private final Map<Long, com.selsaza.psnext.framework.layout.LayoutItem> current =
                new HashMap<Long, com.selsaza.psnext.framework.layout.LayoutItem>();

        public void setCurrentLayout(long tabId, com.selsaza.psnext.framework.layout.LayoutItem item) {
            current.put(tabId, item);
        }

        public com.selsaza.psnext.framework.layout.LayoutItem getCurrentLayout(long tabId) {
            return current.get(tabId);
        }
    }

    /** No setup items of this kind are kept: an empty list for the configuration items. */
    public com.selsaza.psnext.util.NamedItemCollection getLayouts() {
        return new NamedItemList();
    }

    public com.selsaza.psnext.util.LinkedNodeList getLinkedNodes() {
        return lazy_linkedNodeList();
    }

    public int getLoadMode() {
        return loadMode;
    }

    public long getLoadedMask() {
        return loadedMask;
    }

    // ---- local snapshot: a plain sandbox keeps none; SandboxSnapshotProcessor overrides these ----

    /** True when this sandbox may load its data from a local snapshot file. */
    public boolean isSnapshotEnabled() {
        return false;
    }

    /** Loads the data of mask jn from the local snapshot; answers the mask of what it loaded (0: nothing). */
    public long loadSnapshot(long jn) {
        return 0L;
    }

    /** False only when the header of the snapshot being read does not match; a plain sandbox reads none. */
    public boolean checkSnapshotHeader() {
        return true;
    }

    /** Writes the data of mask jn to the local snapshot; a plain sandbox keeps none, so there is nothing to write. */
    public void saveSnapshot(long jn) {
    }

    /**
     * Fetches the data of mask jn (previousMask: what was loaded before) from the server's sandbox
     * snapshot; answers the mask of what it loaded. A plain sandbox has no server to ask (0).
     */
    public long fetchSnapshot(long jn, long previousMask, SnapshotInfo info) throws ExtException {
        return 0L;
    }

    /**
     * After a timesheet row was saved with approvals on: when its status changed, the row joins the
     * objects of the refresh event and of the client notification event, and both are sent to the
     * sandbox's listeners.
     */
    public void updateTimesheetApproval(com.selsaza.psnext.mywork.TimesheetAssignment row, boolean statusChanged,
            unnamed.DataProviderEvent refreshEvent, unnamed.DataProviderEvent notifyEvent) throws ExtException {
        if (!statusChanged || row == null)
            return;
        unnamed.DataProviderEvent[] events = { refreshEvent, notifyEvent };
        for (unnamed.DataProviderEvent event : events) {
            if (event == null)
                continue;
            if (event.getCollection() != null && !event.getCollection().contains(row))
                event.getCollection().add(row);
            getMessenger().fire(event);
        }
    }

    public Task getLoadedTask(long projectId, long taskId, int version) {
        return findTask(projectId, taskId, version);
    }

    /** The language the values are localized in, while a script runs with one (see setLanguageCode); null otherwise. */
    public String getLocale() {
        return languageCode;
    }

    /** A calendar in the sandbox's time zone, to format dates with. */
    public java.util.Calendar getLocaleSettings() {
        return new com.selsaza.psnext.util.PlainDate(getDateContext());
    }

    public SandboxLock getLock() {
        if (lockablePO == null)
            lockablePO = new SandboxLock();
        return lockablePO;
    }

    /** The sandbox's setup lock row (who holds the setup lock). */
    public SandboxLock getLockInfo() {
        return getLock();
    }

    public com.selsaza.psnext.framework.Locker getLockManager() {
        return locker;
    }

    public com.selsaza.psnext.framework.LogPreference getLogPreferenceById(long internalId) {
        return itemById(getLogPreferences(), com.selsaza.psnext.framework.LogPreference.class, internalId);
    }

    public com.selsaza.psnext.framework.LogPreference getLogPreferenceByName(String name) {
        return itemByName(getLogPreferences(), com.selsaza.psnext.framework.LogPreference.class, name);
    }

    public com.selsaza.psnext.framework.LogPreferenceList getLogPreferenceList(int arg0) {
        return getLogPreferences(arg0);
    }

    /** All the log preferences of the sandbox. */
    public com.selsaza.psnext.framework.LogPreferenceList getLogPreferences() {
        return lazy_logPreferenceList();
    }

    /** The log preferences of a type (1: projects). */
    public com.selsaza.psnext.framework.LogPreferenceList getLogPreferences(int arg0) {
        com.selsaza.psnext.framework.LogPreferenceList preferences = new com.selsaza.psnext.framework.LogPreferenceList();
        for (Object preference : getLogPreferences())
            if (((com.selsaza.psnext.framework.LogPreference) preference).getType() == arg0)
                preferences.add(preference);
        return preferences;
    }

    /** The log parsers of a kind (config items 41 to 44), as getParsers. */
    public com.selsaza.psnext.util.NamedItemCollection getLogs(int kind) {
        return getParsers(kind);
    }

    public com.selsaza.psnext.util.NamedItemList getLogs() {
        return lazy_namedItemList();
    }

    /** The index of the matrix lookups by name and id (rebuilt after the lookup list changes). */
    public com.selsaza.psnext.setup.MatrixLookupRegistry getLookupRegistry() {
        if (lookupRegistry == null) {
            lookupRegistry = new com.selsaza.psnext.setup.MatrixLookupRegistry();
            register(lookupRegistry);
        }
        return lookupRegistry;
    }

    /** The pick lists (config item 91), as the configuration items list them. */
    public com.selsaza.psnext.util.NamedItemCollection getLookupTables() {
        return getPickLists();
    }

    public void getLoopProvider(int arg0) {
        fireChange("getLoopProvider", arg0);
    }

    public com.selsaza.psnext.framework.SandboxMessenger getMailClientProcessor() {
        return lazy_sandboxMessenger();
    }

    public com.selsaza.psnext.setup.EmailSetupObject getMailSettings() {
        return lazy_emailSetupObject();
    }

    /** The component layouts are shown in: the selected workspace component. */
    public java.awt.Component getMainComponent() {
        return getActiveDockable();
    }

    public com.selsaza.psnext.client.ClientFrame getMainFrame() {
        return clientFrame != null ? clientFrame : com.selsaza.psnext.client.ClientFrame.getInstance();
    }

    public com.selsaza.psnext.portfoliocontrol.PortfolioFolder getMainProvider() {
        return portfolioFolder;
    }

    /** The project fields the main (project) sort is made over; its default is the project name. */
    /** The fields of the planner's main sort (the Gantt's Sort sorts tasks): the task fields. */
    public com.selsaza.psnext.projectplanner.SampleTask getMainSortContext() {
        return getTaskFieldList();
    }

    public com.selsaza.psnext.reports.MasterReportList getMasterReportList() {
        return lazy_masterReportList();
    }

    /** The forms of the template type (a field data provider id) shown in the workspace of the tab flag. */
    public java.util.Iterator getMasterReports(int type, long tabId) {
        return getTemplateEditInfos().getActiveForms(this, type, tabId, false);
    }

    public com.selsaza.psnext.framework.MatrixLookup getMatrixLookup(String name) {
        return itemByName(getMatrixLookups(), com.selsaza.psnext.framework.MatrixLookup.class, name);
    }

    public com.selsaza.psnext.framework.MatrixLookup getMatrixLookupById(long internalId) {
        return itemById(getMatrixLookups(), com.selsaza.psnext.framework.MatrixLookup.class, internalId);
    }

    /** The index of the matrix lookups by name and id: the lookup registry. */
    public com.selsaza.psnext.setup.MatrixLookupRegistry getMatrixLookupCache() {
        return getLookupRegistry();
    }

    /** The matrix lookups: the items of the matrix lookup setup list. */
    public NamedItemList getMatrixLookups() {
        return getMatrixLookupList().getItemList();
    }

    public com.selsaza.psnext.setup.MenuExclusions getMenuExclusions() {
        if (menuExclusions == null) {
            menuExclusions = new com.selsaza.psnext.setup.MenuExclusions(this);
            register(menuExclusions);
        }
        return menuExclusions;
    }

    public com.selsaza.psnext.framework.SandboxMessenger getMessageBroker() {
        return lazy_sandboxMessenger();
    }

    public com.selsaza.psnext.framework.SandboxMessenger getMessageBus() {
        return lazy_sandboxMessenger();
    }

    public com.selsaza.psnext.framework.SandboxMessenger getMessageCenter() {
        return lazy_sandboxMessenger();
    }

    public com.selsaza.psnext.framework.SandboxMessenger getMessageDispatcher() {
        return lazy_sandboxMessenger();
    }

    public com.selsaza.psnext.framework.SandboxMessenger getMessageDistributor() {
        return lazy_sandboxMessenger();
    }

    public com.selsaza.psnext.framework.SandboxMessenger getMessageHandler() {
        return lazy_sandboxMessenger();
    }

    public com.selsaza.psnext.framework.SandboxMessenger getMessageListener() {
        return lazy_sandboxMessenger();
    }

    public com.selsaza.psnext.framework.SandboxMessenger getMessageManager() {
        return lazy_sandboxMessenger();
    }

    public com.selsaza.psnext.util.MessageNotifier getMessageNotifier() {
        return lazy_sandboxMessenger();
    }

    public com.selsaza.psnext.framework.SandboxMessenger getMessageNotify() {
        return lazy_sandboxMessenger();
    }

    public com.selsaza.psnext.framework.SandboxMessenger getMessageQueue() {
        return lazy_sandboxMessenger();
    }

    public com.selsaza.psnext.framework.SandboxMessenger getMessenger() {
        return lazy_sandboxMessenger();
    }

    public void getMetaClass(long arg0) {
        fireChange("getMetaClass", arg0);
    }

    public com.selsaza.psnext.dbinterface.DBMetaData getMetaData() {
        return getDatabase() != null ? getDatabase().getMetaData() : null;
    }

    public FieldListProvider getMetaData(int providerId) {
        return getFieldListProvider2(providerId);
    }

    public com.selsaza.psnext.util.NamedItemList getMilestoneViews() {
        return lazy_namedItemList();
    }

    public long getMinimumDate() {
        return minimumDate;
    }

    public MissingTaskSet getMissingTasks() {
        return lazy_missingTasks();
    }

    public com.selsaza.psnext.sysadmin.UserGridDataModel getModelManager() {
        return userGridDataModel;
    }

    public com.selsaza.psnext.framework.SandboxMessenger getModelNotifier() {
        return lazy_sandboxMessenger();
    }

    public com.selsaza.psnext.mywork.SampleMyWorkTaskFieldProvider.Tasks getMyTaskFieldList() {
        return lazy_myTaskFields();
    }

    public com.selsaza.psnext.mywork.MyTaskInputsHash getMyTaskInputsHash() {
        if (myTaskInputsHash == null) {
            myTaskInputsHash = new com.selsaza.psnext.mywork.MyTaskInputsHash(this);
            register(myTaskInputsHash);
        }
        return myTaskInputsHash;
    }

    public com.selsaza.psnext.mywork.SampleMyWorkTaskFieldProvider.Tasks getMyWorkTaskFields() {
        return lazy_myTaskFields();
    }

    public com.selsaza.psnext.framework.ACLList getNamedACLs() {
        return lazy_aCLList();
    }

    public com.selsaza.psnext.util.NamedItemList getNamedItemList() {
        return lazy_namedItemList();
    }

    public com.selsaza.psnext.projectplanner.SampleNonLaborAssignment getNonLaborAssignmentFields() {
        if (nonLaborAssignmentFields == null) {
            nonLaborAssignmentFields = new com.selsaza.psnext.projectplanner.SampleNonLaborAssignment();
            nonLaborAssignmentFields.initialize(this);
            register(nonLaborAssignmentFields);
        }
        return nonLaborAssignmentFields;
    }

    public void getNonLaborAssignmentProvider() {
        fireChange("getNonLaborAssignmentProvider");
    }

    public com.selsaza.psnext.fieldengine.SampleFieldListProvider getNonLaborAssignmentUserFields() {
        return getNonLaborAssignmentFields();
    }

    public com.selsaza.psnext.projectplanner.SampleNonLaborAssignment getNonLaborFieldList() {
        return getNonLaborAssignmentFields();
    }

    /** The criteria accepting the non-work ranges of a work schedule (those with a non-work id). */
    public com.selsaza.psnext.util.Criteria getNonWorkCriteria() {
        return new com.selsaza.psnext.framework.WorkSchedule.NonWorkCriteria();
    }

    public com.selsaza.psnext.framework.SandboxMessenger getNotifier() {
        return lazy_sandboxMessenger();
    }

    public long getNow() {
        return System.currentTimeMillis();
    }

    /** The object registered in the sandbox under an internal id, or null. */
    public Object getObjectById(long arg0) {
        return find(Object.class, arg0);
    }

    /** The objects the sandbox caches (what addToCache/register put in), by class and key. */
    public Map<Class<?>, Map<Object, Object>> getObjectCache() {
        return registries;
    }

    public com.selsaza.psnext.util.ExtIterator getObjectIterator(long arg0) {
        return projectsFor(arg0);
    }

    public com.selsaza.psnext.util.ExtIterator getObjects(long arg0) {
        return projectsFor(arg0);
    }

    public int getOpenMode() {
        return openMode;
    }

    public java.util.Set getOpenProjects() {
        return lazy_openProjects2();
    }

    public com.selsaza.psnext.framework.UserOptions getOptions() {
        return lazy_userOptions();
    }

    /** The state of the options of this session: the session itself holds it (isReadOnly()), as getState(). */
    public Sandbox getOptionsState() {
        return this;
    }

    public com.selsaza.psnext.framework.SampleOrganization getOrgFieldList() {
        return lazy_sampleOrganization();
    }

    public java.util.Hashtable getOrgMappings() {
        return lazy_orgMappings();
    }

    public com.selsaza.psnext.framework.Organization getOrgRoot() {
        return organization;
    }

    public com.selsaza.psnext.framework.Organization getOrganization(long id, boolean lock) {
        return (com.selsaza.psnext.framework.Organization) loadOrganization(id, lock);
    }

    public com.selsaza.psnext.framework.Organization getOrganization(long arg0) {
        return findOrganization(arg0);
    }

    public com.selsaza.psnext.framework.Organization getOrganization() {
        return organization;
    }

    public com.selsaza.psnext.framework.Organization getOrganizationById(long arg0) {
        return findOrganization(arg0);
    }

    public com.selsaza.psnext.framework.Organization getOrganizationById(long internalId, boolean searchSandbox, boolean lock) {
        return findOrganization(internalId);
    }

    public com.selsaza.psnext.framework.Organization getOrganizationByName(String path) {
        return findOrganization(path);
    }

    public com.selsaza.psnext.framework.SampleOrganization getOrganizationFieldList() {
        return lazy_sampleOrganization();
    }

    public com.selsaza.psnext.framework.SampleOrganization getOrganizationFieldProvider() {
        return lazy_sampleOrganization();
    }

    public com.selsaza.psnext.framework.SampleOrganization getOrganizationFields() {
        return lazy_sampleOrganization();
    }

    public com.selsaza.psnext.framework.Organization getOrganizationHierarchy() {
        return organization;
    }

    /** The organization tree that files organized objects under their organizations. */
    public com.selsaza.psnext.framework.Organization getOrganizationIndex() {
        return getOrganizationHierarchy();
    }

    public com.selsaza.psnext.framework.SampleOrganization getOrganizationManager() {
        return lazy_sampleOrganization();
    }

    public com.selsaza.psnext.framework.SampleOrganization getOrganizationProvider() {
        return lazy_sampleOrganization();
    }

    public com.selsaza.psnext.framework.Organization getOrganizationRoot() {
        return organization;
    }

    /** The organization with all the organizations below it. */
    public java.util.Set<com.selsaza.psnext.framework.Organization> getOrganizationScope(com.selsaza.psnext.framework.Organization arg0) {
        java.util.Set<com.selsaza.psnext.framework.Organization> scope = new java.util.LinkedHashSet<com.selsaza.psnext.framework.Organization>();
        scope.add(arg0);
        for (com.selsaza.psnext.util.ExtIterator it = arg0.subOrganizationIterator(); it.hasNext();)
            scope.add((com.selsaza.psnext.framework.Organization) it.next());
        return scope;
    }

    public com.selsaza.psnext.framework.Organization getOrganizationTree() {
        return organization;
    }

    public com.selsaza.psnext.fieldengine.SampleFieldListProvider getOrganizationUserFields() {
        return getOrganizationFields();
    }

    public com.selsaza.psnext.framework.Organization getOrganizations() {
        return organization;
    }

    /**
     * The organizations the resources of a tab's project come from: its performing organizations when the
     * project is restricted to them, else the whole organization tree.
     */
    public Object getOrganizations(long tabId) {
        com.selsaza.psnext.projectplanner.Project project = getProjectList().getProject(tabId);
        if (project != null && project.restrictsToPerformingOrgs() && project.getPerformingOrgs() != null)
            return project.getPerformingOrgs();
        return getOrganizations();
    }

    public com.selsaza.psnext.graph.GraphField getOtherActiveFieldTracker() {
        return graphField;
    }

    public com.selsaza.psnext.util.NamedItemList getOtherEmails() {
        return lazy_namedItemList();
    }

    public com.selsaza.psnext.framework.Organization getOtherOrganizations() {
        return organization;
    }

    /** The field list a contract view sorts by last: the organization fields. */
    public com.selsaza.psnext.framework.SampleOrganization getPageSetupList() {
        return lazy_sampleOrganization();
    }

    /** The import/export parsers of a kind (0 to 3). */
    /** The parsers of one kind (0 to 3): the lists of the parsers' setup record. */
    public com.selsaza.psnext.util.NamedItemList getParsers(int arg0) {
        return getFieldTagSetup().getParsers(arg0);
    }

    /** The sandbox's setup lists of named items that have no class of their own, by name. */
    private final Map<String, com.selsaza.psnext.util.NamedItemList> setupLists = new HashMap<String, com.selsaza.psnext.util.NamedItemList>();

    /** The setup list kept under a name, made empty on first use. */
    private com.selsaza.psnext.util.NamedItemList setupList(String name) {
        com.selsaza.psnext.util.NamedItemList list = setupLists.get(name);
        if (list == null) {
            list = new com.selsaza.psnext.util.NamedItemList();
            setupLists.put(name, list);
        }
        return list;
    }

    /** The setup record of the solution bundles (config item 139), as a new database gets it. */
    public PersistentSolutionList getParticipantSetup() {
        PersistentSolutionList list = getLoader(PersistentSolutionList.class);
        if (list == null)
            serverLoaders.add(list = new PersistentSolutionList());
        return list;
    }

    /** The fields of the pending organizations (provider 13). */
    public com.selsaza.psnext.fieldengine.DefaultFieldListProvider getPendingOrgFieldList() {
        return lazy_sampleReOrganization();
    }

    public com.selsaza.psnext.framework.ReOrganization getPendingOrgRoot() {
        return reOrganization;
    }

    public com.selsaza.psnext.framework.ReOrganization getPendingOrganizations() {
        return reOrganization;
    }

    public com.selsaza.psnext.util.Slot getPeriod() {
        return period;
    }

    public com.selsaza.psnext.setup.TimeTrackingObject getPeriodSetup() {
        return lazy_timeTrackingObject();
    }

    public com.selsaza.psnext.workflow.WorkFlowACLList getPermissionsList(int arg0) {
        return getAclList(arg0);
    }

    /** The working cost item the sandbox holds for the cost (the one addCost put there). */
    public com.selsaza.psnext.dbinterface.PersistentObject getPersistentCost(com.selsaza.psnext.costmgr.Cost cost) {
        return getWorkingCosts().findById(cost.getInternalId());
    }

    /** The working resource the sandbox holds for the resource (the one addResource put there), as getPersistentCost for a cost. */
    public com.selsaza.psnext.dbinterface.PersistentObject getPersistentResource(com.selsaza.psnext.resourcemgr.LaborResource resource) {
        return getWorkingResources().findById(resource.getInternalId());
    }

    /** The user's time sheet options (the projects pinned to my work). */
    public com.selsaza.psnext.mywork.TimesheetPersistentOptionData getPersistentOptionData() {
        return lazy_userOptions().getTimesheetOptionData();
    }

    public com.selsaza.psnext.framework.Sandbox getPersistentSandbox() {
        return this;
    }

    public com.selsaza.psnext.framework.PersistentTypeLists getPersistentTypeLists() {
        return lazy_persistentTypeLists();
    }

    public com.selsaza.psnext.framework.Person getPerson(long personId) {
        return findPerson(personId);
    }

    /** The fields of persons: the user list's (user fields are backed by the Person data). */
    public com.selsaza.psnext.sysadmin.SampleUser getPersonFieldProvider() {
        return lazy_sampleUser();
    }

    /** The persons of the sandbox: the users it has loaded. */
    public PersonList getPersonList() {
        return new PersonList(this);
    }

    /** The display name of the user of that person id; null when the sandbox has no such user. */
    public String getPersonName(long personId) {
        BasicUser user = getUserList().findByPersonId(personId);
        return user == null ? null : user.getName();
    }

    /** The approval record of the person of that internal id. */
    public com.selsaza.psnext.approval.ApprovalPerson getPersonRecord(long personId) {
        com.selsaza.psnext.framework.Person person = findPerson(personId);
        return person == null ? null : new com.selsaza.psnext.approval.ApprovalPerson(person);
    }

    public com.selsaza.psnext.fieldengine.PickListCollection getPickListCollection() {
        return lazy_pickListCollection();
    }

    public com.selsaza.psnext.fieldengine.PickListCollection getPickLists() {
        return lazy_pickListCollection();
    }

    /** The second field list of the planner's log preferences: the task fields (provider 2), applied to each task of a project. */
    public com.selsaza.psnext.fieldengine.FieldListProvider getPlannerExtraFieldProvider() {
        return getTaskFields();
    }

    /** The field list of the planner's log preferences: the project fields (provider 1). */
    public com.selsaza.psnext.fieldengine.FieldListProvider getPlannerFieldProvider() {
        return getProjectFields();
    }

    /** The matrix lookups as config import tag 35 holds them (locked with the matrix lookup list's flag). */
    public NamedItemList getPlansMap() {
        return getMatrixLookups();
    }

    public com.selsaza.psnext.framework.SandboxMessenger getPluginRegistry() {
        return lazy_sandboxMessenger();
    }

    /** The portfolio definition (see getPortfolioDefinitions) of that internal id, or null. */
    public Portfolio getPortfolioById(long portfolioId) {
        return (Portfolio) getPortfolioDefinitions().findByInternalId(portfolioId);
    }

    public Portfolio getPortfolioByName(String name) {
        return (Portfolio) getPortfolioDefinitions().getByName(name);
    }

    /** The portfolio definitions (config item 26): the items of the portfolios setup record. */
    public com.selsaza.psnext.util.NamedItemList getPortfolioDefinitions() {
        return loaded(getPortfolioListRecord()).getItemList();
    }

    public com.selsaza.psnext.util.NamedItemList getPortfolioFilters() {
        return getPortfolioDefinitions();
    }

    public com.selsaza.psnext.portfoliocontrol.PortfolioFolder getPortfolioFolder() {
        return portfolioFolder;
    }

    /**
     * The portfolio folder of the ID in the folder tree; for a scope (a tab or project) the folder
     * made current in it (setCurrentFolder), else the root folder: the whole tree.
     */
    public com.selsaza.psnext.portfoliocontrol.PortfolioFolder getPortfolioFolder(long key) {
        com.selsaza.psnext.portfoliocontrol.PortfolioFolder root = getRootPortfolioFolder();
        BasicHierarchicalCategory folder = root != null ? root.getChildById(key, false) : null;
        if (folder == null)
            folder = currentFolders.get(Long.valueOf(key));
        return (com.selsaza.psnext.portfoliocontrol.PortfolioFolder) (folder != null ? folder : root);
    }

    /** The folders made current in the scopes (see getPortfolioFolder). */
    private final Map<Long, com.selsaza.psnext.portfoliocontrol.PortfolioFolder> currentFolders = new HashMap<Long, com.selsaza.psnext.portfoliocontrol.PortfolioFolder>();

    /** The portfolio folder of that internal id in the folder tree (the root folder included), or null. */
    public PortfolioFolder getPortfolioFolderById(long folderId) {
        PortfolioFolder root = getRootPortfolioFolder();
        if (root == null)
            return null;
        return root.getInternalId() == folderId ? root : root.getFolderById(folderId);
    }

    /** The portfolio folder tree the folder setup edits: the root portfolio folder. */
    public com.selsaza.psnext.framework.BasicHierarchicalCategory getPortfolioFolderCatalog() {
        return getPortfolioFolders();
    }

    public com.selsaza.psnext.fieldengine.DefaultFieldListProvider getPortfolioFolderFieldList() {
        return getPortfolioFolderFields();
    }

    /** The field list of portfolio folders. */
    public com.selsaza.psnext.portfoliocontrol.SamplePortfolioFolder getPortfolioFolderFields() {
        if (portfolioFolderFields == null) {
            portfolioFolderFields = new com.selsaza.psnext.portfoliocontrol.SamplePortfolioFolder();
            portfolioFolderFields.initialize(this);
            register(portfolioFolderFields);
        }
        return portfolioFolderFields;
    }

    public com.selsaza.psnext.portfoliocontrol.PortfolioFolder getPortfolioFolderList() {
        return portfolioFolder;
    }

    public javax.swing.tree.TreeNode getPortfolioFolderTree() {
        return treeNode != null ? treeNode : getPortfolioFolders();
    }

    public com.selsaza.psnext.fieldengine.SampleFieldListProvider getPortfolioFolderUserFields() {
        return getPortfolioFolderFields();
    }

    public com.selsaza.psnext.portfoliocontrol.PortfolioFolder getPortfolioFolders() {
        return portfolioFolder;
    }

    /** The setup record the portfolio definitions are versioned with (made on first use). */
    public com.selsaza.psnext.setup.PersistentPortfolioList getPortfolioListRecord() {
        com.selsaza.psnext.setup.PersistentPortfolioList list = getLoader(com.selsaza.psnext.setup.PersistentPortfolioList.class);
        if (list == null)
            serverLoaders.add(list = new com.selsaza.psnext.setup.PersistentPortfolioList());
        return list;
    }

    public com.selsaza.psnext.portfoliocontrol.PortfolioFolder getPortfolioRoot() {
        return portfolioFolder;
    }

    public com.selsaza.psnext.portfoliocontrol.PortfolioFolder getPortfolioRootFolder() {
        return portfolioFolder;
    }

    /** The portfolio definitions. */
    public java.util.Collection getPortfolios() {
        return loaded(getPortfolioListRecord()).getItemList();
    }

    /** No setup items of this kind are kept: an empty list for the configuration items. */
    public com.selsaza.psnext.util.NamedItemCollection getPortlets() {
        return new NamedItemList();
    }

    public com.selsaza.psnext.costmgr.SampleCostCategory getPreferenceLists() {
        return lazy_sampleCostCategory();
    }

    public com.selsaza.psnext.framework.UserOptions getPreferences() {
        return lazy_userOptions();
    }

    /** The user options holding this sandbox's preferences (its view preferences among them). */
    public com.selsaza.psnext.framework.UserOptions getPreferencesHolder() {
        return lazy_userOptions();
    }

    public com.selsaza.psnext.projectplanner.SampleProject getPrimaryFieldListProvider() {
        return lazy_sampleProject();
    }

    /** The organizations: the first level of the resource org tree, shown by their name field. */
    public com.selsaza.psnext.framework.TreeFieldSet getPrimaryFieldSet() {
        com.selsaza.psnext.framework.SampleOrganization organizations = getOrganizationFieldList();
        return new com.selsaza.psnext.framework.TreeFieldSet(organizations, organizations.nameField);
    }

    /** The fields of the primary rows of the project lists: the project fields. */
    public com.selsaza.psnext.projectplanner.SampleProject getPrimaryFields() {
        return lazy_sampleProject();
    }

    /** The project versions (mask) the reports show, as setVersion sets it. */
    public int getPrimaryReportSetting() {
        return version;
    }

    public com.selsaza.psnext.mywork.SampleMyWorkTaskFieldProvider.Assignments getPrimarySourceFields() {
        return lazy_myAssignmentFields();
    }

    public com.selsaza.psnext.projectplanner.SampleLaborAssignment getPrimaryTargetFields() {
        return lazy_sampleLaborAssignment();
    }

    /** The field list of the prime (labor) assignments, data provider 5. */
    public com.selsaza.psnext.projectplanner.SampleLaborAssignment getPrimeAssignmentProvider() {
        return lazy_sampleLaborAssignment();
    }

    /** The database procedures of the setup (config items 91). */
    public com.selsaza.psnext.util.NamedItemList getProcedures() {
        return setupList("Procedures");
    }

    /** The current project of the (tab) id the project list maps, else the project list's first project. */
    public Project getProject(long tabId) {
        return getProjectList().getProject(tabId);
    }

    public Project getProject(long projectId, int version) {
        return findProject(projectId, version);
    }

    public com.selsaza.psnext.util.NamedItemList getProjectApprovalTaskList() {
        return setupList("ProjectApprovalTaskList");
    }

    /** The setup record of the user roles (config item 147), as a new database gets it. */
    public PersistentUserRoleList getProjectAssignmentSetup() {
        PersistentUserRoleList list = getLoader(PersistentUserRoleList.class);
        if (list == null)
            serverLoaders.add(list = new PersistentUserRoleList());
        return list;
    }

    public Project getProjectById(long tabId) {
        return getProject(tabId);
    }

    public com.selsaza.psnext.framework.ProjectCache getProjectCache() {
        return lazy_projectCache();
    }

    public com.selsaza.psnext.projectplanner.SampleProject getProjectCategory() {
        return lazy_sampleProject();
    }

    public com.selsaza.psnext.util.NamedItemList getProjectCostForecastList() {
        return setupList("ProjectCostForecastList");
    }

    public com.selsaza.psnext.projectplanner.SampleProject getProjectFieldList() {
        return lazy_sampleProject();
    }

    public com.selsaza.psnext.projectplanner.SampleProject getProjectFieldListProvider() {
        return lazy_sampleProject();
    }

    public com.selsaza.psnext.projectplanner.SampleProject getProjectFieldProvider() {
        return lazy_sampleProject();
    }

    public com.selsaza.psnext.projectplanner.SampleProject getProjectFieldSet() {
        return getProjectFields();
    }

    /** The setup record of the portfolio definitions (config item 26), as a new database gets it. */
    public com.selsaza.psnext.setup.PersistentPortfolioList getProjectFieldSetup() {
        return getPortfolioListRecord();
    }

    public com.selsaza.psnext.projectplanner.SampleProject getProjectFields() {
        return lazy_sampleProject();
    }

    public com.selsaza.psnext.fieldengine.FilterField getProjectFilter() {
        return filterField;
    }

    /** The project a report of that scope (a tab id) shows: the tab's project. */
    public Project getProjectFor(long scope) {
        return getProject(scope);
    }

    public Project getProjectForClient(long clientMode) {
        return getProject(clientMode);
    }

    public com.selsaza.psnext.util.ExtIterator getProjectIterator(long arg0) {
        return getProjectList().getProjectIterator(arg0);
    }

    /** The projects of a tab, the inactive ones too when arg1 is set. */
    public com.selsaza.psnext.util.ExtIterator getProjectIterator(long arg0, boolean arg1) {
        if (arg1)
            return projectsFor(arg0);
        java.util.ArrayList active = new java.util.ArrayList();
        com.selsaza.psnext.util.ExtIterator it = projectsFor(arg0);
        for (it.reset(); it.hasNext();) {
            Object project = it.next();
            if (((com.selsaza.psnext.projectplanner.Project) project).isActive())
                active.add(project);
        }
        return new com.selsaza.psnext.util.CollectionExtIterator(active);
    }

    public com.selsaza.psnext.projectplanner.DeluxeProjectList getProjectList() {
        return lazy_projectList();
    }

    public com.selsaza.psnext.framework.ProjectCache getProjectManager() {
        return lazy_projectCache();
    }

    public com.selsaza.psnext.projectplanner.SampleProject getProjectProvider() {
        return lazy_sampleProject();
    }

    public com.selsaza.psnext.framework.ProjectCache getProjectRegistry() {
        return lazy_projectCache();
    }

    /** The setup record of the fiscal periods (config item 45), as a new database gets it. */
    public PersistentFiscalPeriodList getProjectResourceFieldSetup() {
        PersistentFiscalPeriodList list = getLoader(PersistentFiscalPeriodList.class);
        if (list == null)
            serverLoaders.add(list = new PersistentFiscalPeriodList());
        return list;
    }

    public com.selsaza.psnext.framework.ProjectCache getProjectSet() {
        return lazy_projectCache();
    }

    public com.selsaza.psnext.projectplanner.Project getProjectSetup() {
        return project;
    }

    public com.selsaza.psnext.fieldengine.SampleFieldListProvider getProjectUserFields() {
        return getProjectFields();
    }

    public com.selsaza.psnext.projectplanner.ProjectValidationRuleList getProjectValidationRules() {
        return lazy_projectValidationRuleList();
    }

    public int getProjectVersionMask() {
        return version;
    }

    /** The projects the sandbox holds. */
    public com.selsaza.psnext.util.ExtIterator getProjects() {
        return new com.selsaza.psnext.util.CollectionExtIterator(loadedProjects());
    }

    /** The projects the sandbox holds: those of its project list, then the open and the other loaded ones, each once. */
    private List<Object> loadedProjects() {
        List<Object> projects = new ArrayList<Object>();
        com.selsaza.psnext.util.ExtIterator it = getProjectList().iterator();
        for (it.reset(); it.hasNext();)
            projects.add(it.next());
        List<Object> others = new ArrayList<Object>(getOpenProjects());
        others.addAll(findAll(com.selsaza.psnext.projectplanner.Project.class));
        for (Object project : others)
            if (!projects.contains(project))
                projects.add(project);
        return projects;
    }

    /** The projects of a tab as the project list files them (ProjectList.iteratorFor); 164033 (all tabs): all the projects held. */
    private com.selsaza.psnext.util.ExtIterator projectsFor(long tabFlags) {
        return tabFlags == 164033L ? getProjects() : getProjectList().iteratorFor(tabFlags);
    }

    public com.selsaza.psnext.util.ExtIterator getProjects(long arg0) {
        return projectsFor(arg0);
    }

    public FieldListProvider getProvider(int providerId) {
        return getFieldListProvider2(providerId);
    }

    public void getProviderAt(int arg0) {
        fireChange("getProviderAt", arg0);
    }

    /** The field list provider (kind definition) registered for the provider id. */
    public com.selsaza.psnext.fieldengine.FieldListProvider getProviderDefinition(int arg0) {
        return getFieldListProvider2(arg0);
    }

    public com.selsaza.psnext.fieldengine.FieldListProvider getProviderField(int arg0) {
        return getFieldListProvider2(arg0);
    }

    /** The field list of a kind whose fields are stored in the table of that name, or null. */
    public DefaultFieldListProvider getProviderForTable(String tableName) {
        for (DefaultFieldListProvider list : builtInFieldLists())
            if (tableName != null && tableName.equalsIgnoreCase(list.getTableName()))
                return list;
        return null;
    }

    public com.selsaza.psnext.util.ExtIterator getProviderIterator() {
        return getFieldListProviders();
    }

    /**
     * How the data of one provider kind reaches another: 1 when a value of the first has one related value
     * of the second (the kind itself, its parents, the globals), -1 when it has many (its children), 0 when
     * they are not related. A custom view (id below -1) answers through its joins.
     */
    public int getProviderRelation(int from, int to) {
        if (from < -1) {
            com.selsaza.psnext.fieldengine.ViewFieldListProvider view = getViewFieldListProvider(from);
            return view != null ? view.resolveJoin(this, to) : 0;
        }
        if (to < -1) {
            com.selsaza.psnext.fieldengine.ViewFieldListProvider view = getViewFieldListProvider(to);
            return view != null ? view.getRelation(from) : 0;
        }
        if (from < 0 || to < 0 || from >= com.selsaza.psnext.fieldengine.FieldListProvider.PROVIDER_COUNT
                || to >= com.selsaza.psnext.fieldengine.FieldListProvider.PROVIDER_COUNT)
            return from == to ? 1 : 0;
        int relation = com.selsaza.psnext.fieldengine.FieldListProvider.relations[from][to];
        return relation == 2 ? -1 : relation;
    }

    public FieldListProvider getProviderType(int providerId) {
        return getFieldListProvider2(providerId);
    }

    public com.selsaza.psnext.util.ExtIterator getProviders() {
        return getFieldListProviders();
    }

    public com.selsaza.psnext.costmgr.CostList getPublishedCosts() {
        return lazy_costList();
    }

    public com.selsaza.psnext.resourcemgr.LaborResourceList getPublishedLaborResources() {
        return lazy_laborResourceList();
    }

    public com.selsaza.psnext.resourcemgr.LaborResourceList getPublishedResources() {
        return lazy_laborResourceList();
    }

    public QueryDepot getQueryDepot() {
        if (queryDepot == null) {
            queryDepot = new QueryDepot(this);
            register(queryDepot);
        }
        return queryDepot;
    }

    public com.selsaza.psnext.framework.TaskHash getQueryEngine() {
        if (queryEngine == null) {
            queryEngine = new com.selsaza.psnext.framework.TaskHash(this);
            register(queryEngine);
        }
        return queryEngine;
    }

    public ProjectFilterEngine getQueryManager() {
        return getFilterEngine();
    }

    /** Narrows project iterators to the projects the server finds for a filter's SQL clause. */
    public static class ProjectFilterEngine {

        /**
         * Removes from the iterator the projects that do not meet the SQL clause (FilterField.toSqlClause);
         * a null clause keeps them all.
         */
        public void applyFilter(com.selsaza.psnext.util.ExtIterator projects, String sqlWhereClause) {
            if (sqlWhereClause == null)
                return;
            java.util.Set<Long> ids = new java.util.HashSet<Long>();
            try {
                com.selsaza.psnext.util.ServletConnection conn = com.selsaza.psnext.dbinterface.PersistentObject.beginRemoteSelect(
                        com.selsaza.psnext.client.Client.getSessionData(), com.selsaza.psnext.client.Client.getDBReqHeader(),
                        "com.selsaza.psnext.projectplanner.ProjectProcessor$SimpleProject", "WHERE " + sqlWhereClause, null);
                com.selsaza.psnext.dbinterface.PersistentObject record;
                while ((record = com.selsaza.psnext.dbinterface.PersistentObject.getNextRemoteRecord(conn)) != null)
                    ids.add(com.selsaza.psnext.projectplanner.ProjectProcessor.SimpleProject.getProjectId(
                            (com.selsaza.psnext.projectplanner.ProjectProcessor.SimpleProject) record));
                com.selsaza.psnext.dbinterface.PersistentObject.endRemoteSelect(conn);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            for (projects.reset(); projects.hasNext(); ) {
                Object project = projects.next();
                if (!(project instanceof InternalIdProvider) || !ids.contains(((InternalIdProvider) project).getInternalId()))
                    projects.remove();
            }
        }
    }

    /** The commitment a global equality filter on commitments names: the current commitment. */
    public com.selsaza.psnext.resourcemgr.ResourceCommitment getRangeCommitment() {
        return (com.selsaza.psnext.resourcemgr.ResourceCommitment) getCurrent(11);
    }

    /** The end of the sandbox's date range (its period). */
    public long getRangeEnd() {
        return getPeriod().getEnd();
    }

    /** The resource a global equality filter on resources names: the current resource. */
    public com.selsaza.psnext.resourcemgr.LaborResource getRangeResource() {
        return getCurrentLaborResource();
    }

    /** The start of the sandbox's date range (its period). */
    public long getRangeStart() {
        return getPeriod().getStart();
    }

    /** The portfolio ranking data and their fields (provider 28). */
    public com.selsaza.psnext.portfoliocontrol.SandboxRankingData getRankingData() {
        if (sandboxRankingData == null) {
            sandboxRankingData = new com.selsaza.psnext.portfoliocontrol.SandboxRankingData();
            sandboxRankingData.initialize(this);
            register(sandboxRankingData);
        }
        return sandboxRankingData;
    }

    public com.selsaza.psnext.portfoliocontrol.SandboxRankingData getRankingDataProvider() {
        return getRankingData();
    }

    public com.selsaza.psnext.framework.SandboxMessenger getRankingNotifier() {
        return lazy_sandboxMessenger();
    }

    /** The context resource rates are given in: the sandbox's currency formats. */
    public com.selsaza.psnext.setup.CurrencySetup.CurrencyList getRateContext() {
        return getCurrencyList();
    }

    /** The fields of the rate level of reports (provider 12, the non-labor assignments charged at rates). */
    public com.selsaza.psnext.projectplanner.SampleNonLaborAssignment getRateFields() {
        if (rateFields == null)
            rateFields = getNonLaborAssignmentFields();
        return rateFields;
    }

    /** The type lists setup record (config import item 8: locked with the type lists' flag, saved and unlocked). */
    public com.selsaza.psnext.framework.PersistentTypeLists getRates() {
        return getPersistentTypeLists();
    }

    public com.selsaza.psnext.resourcemgr.RbsFormat getRbsFormat() {
        return rbsFormat;
    }

    public com.selsaza.psnext.framework.ReOrganization getReOrganization() {
        return reOrganization;
    }

    public com.selsaza.psnext.framework.ReOrganization getReOrganizationByName(String path) {
        return findReOrganization(path);
    }

    public com.selsaza.psnext.framework.SampleReOrganization getReOrganizationProvider() {
        return lazy_sampleReOrganization();
    }

    /** The root of the reorganization tree. */
    public com.selsaza.psnext.framework.ReOrganization getReOrganizationTree() {
        return reOrganization;
    }

    public com.selsaza.psnext.framework.ReOrganization getReOrganizations() {
        return reOrganization;
    }

    /** Reschedules and recalculates the sandbox's open projects (refreshAll). */
    public com.selsaza.psnext.framework.ProjectCache getRecalculator() {
        return lazy_projectCache();
    }

    /** Loads the assignments of a hash provider (e.g. a resource) at the sandbox's load level and returns it. */
    public com.selsaza.psnext.framework.ProjectHash.HashProvider loadHashProvider(com.selsaza.psnext.framework.ProjectHash.HashProvider provider)
            throws com.selsaza.psnext.framework.LoadInterruptedException {
        com.selsaza.psnext.framework.ProjectHash.loadProvider(this, provider, getLoadMode() == 1, false);
        return provider;
    }

    /** Loads the assignments of the given labor resources at the sandbox's load level. */
    public void loadLaborResources(com.selsaza.psnext.util.ExtIterator resources)
            throws com.selsaza.psnext.framework.LoadInterruptedException {
        com.selsaza.psnext.framework.ProjectHash.loadAssignmentsFor(this, resources, getLoadMode() == 1);
    }

    /** Reschedules and recalculates one project after its data changed (changeFlags: what changed, e.g. 4 after an import). */
    public void recalculateProject(long changeFlags, com.selsaza.psnext.projectplanner.Project project) {
        if (project != null)
            project.reschedule();
    }

    /** The resource the sandbox refers to (the one the user works as or on), null if none. */
    public com.selsaza.psnext.resourcemgr.LaborResource getReferenceResource() {
        return referenceResource;
    }

    public void setReferenceResource(com.selsaza.psnext.resourcemgr.LaborResource res) {
        referenceResource = res;
    }

    /** Drops the sandbox's reference of that kind (6: the reference resource) to a removed resource. */
    public void clearReference(int kind, com.selsaza.psnext.resourcemgr.LaborResource res) {
        if (kind == 6 && referenceResource != null && (res == null || referenceResource == res
                || referenceResource.getInternalId() == res.getInternalId() && referenceResource.getVersion() == res.getVersion())) {
            referenceResource = null;
            fireChange("clearReference", res);
        }
    }

    private void linkResource(Object owner, com.selsaza.psnext.resourcemgr.LaborResource res) {
        List<com.selsaza.psnext.resourcemgr.LaborResource> list = resourceLinks.get(owner);
        if (list == null)
            resourceLinks.put(owner, list = new ArrayList<com.selsaza.psnext.resourcemgr.LaborResource>());
        if (!list.contains(res))
            list.add(res);
    }

    /** Links a resource to its organization. */
    public void link(Organization org, com.selsaza.psnext.resourcemgr.LaborResource res) {
        linkResource(org, res);
    }

    /** Links a resource to its job classification. */
    public void link(com.selsaza.psnext.resourcemgr.JobClassification jc, com.selsaza.psnext.resourcemgr.LaborResource res) {
        linkResource(jc, res);
    }

    /** Links a resource to one of its skills. */
    public void link(com.selsaza.psnext.resourcemgr.Skill skill, com.selsaza.psnext.resourcemgr.LaborResource res) {
        linkResource(skill, res);
    }

    /** The resources linked to an organization, job classification or skill. */
    public List<com.selsaza.psnext.resourcemgr.LaborResource> getLinkedResources(Object owner) {
        List<com.selsaza.psnext.resourcemgr.LaborResource> list = resourceLinks.get(owner);
        return list == null ? new ArrayList<com.selsaza.psnext.resourcemgr.LaborResource>() : new ArrayList<com.selsaza.psnext.resourcemgr.LaborResource>(list);
    }

    public com.selsaza.psnext.reports.RefreshScheduler getRefreshScheduler() {
        if (refreshScheduler == null) {
            refreshScheduler = new com.selsaza.psnext.reports.RefreshScheduler();
            register(refreshScheduler);
        }
        return refreshScheduler;
    }

    /** Holds the organizations taken out of the organization tree (made on first use). */
    private com.selsaza.psnext.framework.Organization reorganizationRoot;

    /** The root of the organizations taken out of the organization tree (the inactive organizations). */
    public com.selsaza.psnext.framework.Organization getReorganizationRoot() {
        if (reorganizationRoot == null) {
            reorganizationRoot = new com.selsaza.psnext.framework.Organization();
            reorganizationRoot.setSandbox(this);
        }
        return reorganizationRoot;
    }

    /** The global record (provider 0): the data provider of formulas evaluated with no object of their own. */
    public com.selsaza.psnext.fieldengine.FieldDataProvider getReportContext() {
        return lazy_global();
    }

    public com.selsaza.psnext.reports.MasterReportList getReportData() {
        return lazy_masterReportList();
    }

    public com.selsaza.psnext.framework.ReportLayoutManager getReportLayoutManager() {
        if (reportLayoutManager == null) {
            reportLayoutManager = new com.selsaza.psnext.framework.ReportLayoutManager();
            register(reportLayoutManager);
        }
        return reportLayoutManager;
    }

    public com.selsaza.psnext.reports.MasterReportList getReportLibrary() {
        return lazy_masterReportList();
    }

    public com.selsaza.psnext.reports.MasterReportList getReportList() {
        return lazy_masterReportList();
    }

    public com.selsaza.psnext.reports.MasterReportList getReportManager() {
        return lazy_masterReportList();
    }

    public com.selsaza.psnext.reports.MasterReportList getReportSet() {
        return lazy_masterReportList();
    }

    /** Every form of the template type. */
    public java.util.Iterator getReports(int type) {
        return getTemplateEditInfos().getForms(this, type);
    }

    public java.util.Iterator getReports(int type, long tabId) {
        return getMasterReports(type, tabId);
    }

    /** The store of the report categories and reports: the sandbox's report list. */
    public com.selsaza.psnext.reports.MasterReportList getRepository() {
        if (repository == null)
            repository = lazy_masterReportList();
        return repository;
    }

    public com.selsaza.psnext.fieldengine.SampleFieldListProvider getRequestFieldProvider() {
        return getResourceRequestProvider();
    }

    public com.selsaza.psnext.dbinterface.DBReqHeader getRequestHeader() {
        return dbReqHeader;
    }

    public void getRequestInfo() {
        fireChange("getRequestInfo");
    }

    public com.selsaza.psnext.projectplanner.ResourceRequestMap getRequestManager() {
        return lazy_resourceRequestMap();
    }

    public com.selsaza.psnext.projectplanner.ResourceRequestMap getRequestMap() {
        return lazy_resourceRequestMap();
    }

    public com.selsaza.psnext.framework.ResourceRequestHash getRequestProvider() {
        return lazy_resourceRequestHash();
    }

    /** The field list of the requested commitments, data provider 21. */
    public com.selsaza.psnext.resourcemgr.SampleResourceCommitment getRequestedCommitmentProvider() {
        return getCommitmentFieldList();
    }

    public com.selsaza.psnext.resourcemgr.LaborResourceList getResourceArchive() {
        return lazy_laborResourceList();
    }

    public com.selsaza.psnext.resourcemgr.LaborResourceList getResourceCache() {
        return lazy_laborResourceList();
    }

    public com.selsaza.psnext.framework.ResourceCommitmentHash getResourceCommitmentHash() {
        return lazy_resourceCommitmentHash();
    }

    public ResourceContext getResourceContext() {
        if (resourceContext == null) {
            resourceContext = new ResourceContext(this);
            register(resourceContext);
        }
        return resourceContext;
    }

    public com.selsaza.psnext.framework.SandboxEditSupport getResourceDataList() {
        return lazy_sandboxEditSupport();
    }

    /** The labor resources this session works on, whose changed data is saved before the pool. */
    public com.selsaza.psnext.resourcemgr.LaborResourceList getResourceDataPool() {
        return lazy_laborResourceList();
    }

    public com.selsaza.psnext.fieldengine.SampleFieldListProvider getResourceFieldList() {
        return getResourceFields();
    }

    public com.selsaza.psnext.resourcemgr.SampleResource getResourceFieldListProvider() {
        return lazy_sampleResource();
    }

    public com.selsaza.psnext.fieldengine.DefaultFieldListProvider getResourceFieldProvider() {
        return lazy_sampleResource();
    }

    public com.selsaza.psnext.resourcemgr.SampleResource getResourceFieldSet() {
        return lazy_sampleResource();
    }

    /** The setup record of the default permissions (config item 46: the named ACLs), as a new database gets it. */
    public PersistentAccessSetup getResourceFieldSetup() {
        return getAccessSetup();
    }

    public com.selsaza.psnext.resourcemgr.SampleResource getResourceFields() {
        return lazy_sampleResource();
    }

    /** The fields resource filters are built from: the resource field list. */
    public com.selsaza.psnext.resourcemgr.SampleResource getResourceFilterProvider() {
        return lazy_sampleResource();
    }

    public com.selsaza.psnext.resourcemgr.LaborResourceList getResourceFinder() {
        return lazy_laborResourceList();
    }

    /** The category hierarchy the resources are classified in: the job classification tree. */
    public com.selsaza.psnext.resourcemgr.JobClassification getResourceHierarchy() {
        // the current root each time: a reload replaces it
        resourceHierarchy = getRootJobClassification();
        return resourceHierarchy;
    }

    public com.selsaza.psnext.resourcemgr.LaborResourceList getResourceList() {
        return lazy_laborResourceList();
    }

    public com.selsaza.psnext.resourcemgr.LaborResourceList getResourceManager() {
        return lazy_laborResourceList();
    }

    public com.selsaza.psnext.resourcemgr.LaborResourceList getResourcePool() {
        return lazy_laborResourceList();
    }

    public com.selsaza.psnext.resourcemgr.LaborResourceList getResourceProvider() {
        return lazy_laborResourceList();
    }

    public com.selsaza.psnext.fieldengine.SampleFieldListProvider getResourceRequestFieldListProvider() {
        return getResourceRequestProvider();
    }

    public com.selsaza.psnext.framework.ResourceRequestHash getResourceRequestHash() {
        return lazy_resourceRequestHash();
    }

    public com.selsaza.psnext.resourcemgr.ResourceRequestList getResourceRequestList() {
        return lazy_resourceRequestList();
    }

    private com.selsaza.psnext.projectplanner.SampleResourceRequest resourceRequestFields;

    /** The field list of the resource requests, data provider 20 (created and registered on first use). */
    public com.selsaza.psnext.projectplanner.SampleResourceRequest getResourceRequestProvider() {
        if (resourceRequestFields == null) {
            resourceRequestFields = new com.selsaza.psnext.projectplanner.SampleResourceRequest();
            resourceRequestFields.initialize(this);
            register(resourceRequestFields);
        }
        return resourceRequestFields;
    }

    public com.selsaza.psnext.framework.OrganizedPOList getResourceRequests() {
        return lazy_resourceRequestList();
    }

    public com.selsaza.psnext.resourcemgr.LaborResourceList getResourceRoot() {
        return lazy_laborResourceList();
    }

    public com.selsaza.psnext.resourcemgr.ResourceRequestList getResourceScheduler() {
        return lazy_resourceRequestList();
    }

    public com.selsaza.psnext.resourcemgr.LaborResourceList getResourceSource() {
        return lazy_laborResourceList();
    }

    public com.selsaza.psnext.fieldengine.SampleFieldListProvider getResourceUserFields() {
        return getResourceFields();
    }

    public com.selsaza.psnext.util.NamedItemList getResourceUtilizationList() {
        return setupList("ResourceUtilizationList");
    }

    /** The setup record of the calendars (config item 140: the work schedules), as a new database gets it. */
    public PersistentWorkScheduleList getResourceViewSetup() {
        PersistentWorkScheduleList list = getLoader(PersistentWorkScheduleList.class);
        if (list == null)
            serverLoaders.add(list = new PersistentWorkScheduleList());
        return list;
    }

    public void getResources(com.selsaza.psnext.framework.BasicHierarchicalCategory arg0) {
        fireChange("getResources", arg0);
    }

    public com.selsaza.psnext.resourcemgr.LaborResourceList getResources() {
        return lazy_laborResourceList();
    }

    /** The labor resources of the job classification itself (not of those below it). */
    public com.selsaza.psnext.util.ExtListIterator getResources(com.selsaza.psnext.resourcemgr.JobClassification arg0) {
        return resourceListOf(arg0, false).extListIterator();
    }

    /** The fields of the ranking responses (provider 28), as e-mail filters on their status use them. */
    public com.selsaza.psnext.portfoliocontrol.SandboxRankingData getResponseFields() {
        return getRankingData();
    }

    public com.selsaza.psnext.workflow.WorkFlowACLList getResponsibleList(int arg0) {
        return getSecondAclList(arg0);
    }

    public com.selsaza.psnext.projectplanner.SampleTaskStep getRiskFields() {
        return lazy_sampleTaskStep();
    }

    /** The e-mail edit rights of the user fields as such (asked anew: the rights may change). */
    public com.selsaza.psnext.framework.EmailPermissions getRolePermissions() {
        rolePermissions = com.selsaza.psnext.framework.EmailPermissions.forUser(this, null);
        return rolePermissions;
    }

    public Object getRoot() {
        return root;
    }

    /** The root data of the sandbox: the globals (provider category 0). */
    public com.selsaza.psnext.framework.Global getRootData() {
        return lazy_global();
    }

    /** The global record (provider 0): the data provider of formulas evaluated with no object of their own. */
    public com.selsaza.psnext.fieldengine.FieldDataProvider getRootDataProvider() {
        return lazy_global();
    }

    public com.selsaza.psnext.resourcemgr.JobClassification getRootJobClassification() {
        return jobClassification;
    }

    /** The global record (provider 0): the data provider of formulas evaluated with no object of their own. */
    public com.selsaza.psnext.fieldengine.FieldDataProvider getRootObject() {
        return lazy_global();
    }

    public com.selsaza.psnext.framework.Organization getRootOrganization() {
        return organization;
    }

    public com.selsaza.psnext.portfoliocontrol.PortfolioFolder getRootPortfolioFolder() {
        return portfolioFolder;
    }

    /** The root of the field providers: the sandbox's Global (global fields and their values). */
    public com.selsaza.psnext.framework.Global getRootProvider() {
        return lazy_global();
    }

    public com.selsaza.psnext.framework.ReOrganization getRootReOrganization() {
        return reOrganization;
    }

    public com.selsaza.psnext.resourcemgr.Skill getRootSkill() {
        return skill;
    }

    public com.selsaza.psnext.resourcemgr.SampleResource getRowFieldList() {
        return lazy_sampleResource();
    }

    /** Tells the grids sharing a distribution row layout that a row model changed. */
    public RowModelNotifier getRowModelNotifier() {
        if (rowModelNotifier == null)
            rowModelNotifier = new RowModelNotifier();
        return rowModelNotifier;
    }

    /**
     * Notifies its listeners (grids sharing a row layout) of a changed row model: the model is the message
     * source and the row index the message code.
     */
    public static class RowModelNotifier extends com.selsaza.psnext.util.MessageNotifier {
        private static final long serialVersionUID = 1L;

        public void rowModelChanged(com.selsaza.psnext.spreadsheet.GridRowModel rowModel, int rowIndex) {
            fire(rowModel, rowIndex);
        }
    }

    /** The default label and sub-label fields of the scheduled and unscheduled Gantt bars. */
    public static class GanttLabelDefaults {
        public com.selsaza.psnext.fieldengine.Field scheduledLabel;
        public com.selsaza.psnext.fieldengine.Field scheduledSubLabel;
        public com.selsaza.psnext.fieldengine.Field unscheduledLabel;
        public com.selsaza.psnext.fieldengine.Field unscheduledSubLabel;
    }

    /** The field list of the time sheet assignments (provider id 14). */
    public com.selsaza.psnext.mywork.SampleTimesheet getSample(int providerId) {
        Object fields = a(providerId);
        return fields instanceof com.selsaza.psnext.mywork.SampleTimesheet ? (com.selsaza.psnext.mywork.SampleTimesheet) fields : lazy_sampleTimesheet();
    }

    /** The cost item fields (as the cost definition view lists them). */
    public com.selsaza.psnext.fieldengine.SampleFieldListProvider getSampleFieldList() {
        return getCostFieldList();
    }

    public com.selsaza.psnext.resourcemgr.SampleJobClassification getSampleJobClassification() {
        return lazy_sampleJobClassification();
    }

    public com.selsaza.psnext.projectplanner.SampleLaborAssignment getSampleLaborAssignment() {
        return lazy_sampleLaborAssignment();
    }

    public com.selsaza.psnext.framework.SampleOrganization getSampleOrganization() {
        return lazy_sampleOrganization();
    }

    public com.selsaza.psnext.projectplanner.SampleProject getSampleProject() {
        return lazy_sampleProject();
    }

    public com.selsaza.psnext.framework.SampleReOrganization getSampleReOrganization() {
        return lazy_sampleReOrganization();
    }

    public com.selsaza.psnext.resourcemgr.SampleResource getSampleResource() {
        return lazy_sampleResource();
    }

    public com.selsaza.psnext.resourcemgr.SampleSkill getSampleSkill() {
        return lazy_sampleSkill();
    }

    public com.selsaza.psnext.projectplanner.SampleTask getSampleTask() {
        return lazy_sampleTask();
    }

    public com.selsaza.psnext.projectplanner.SampleTaskLink getSampleTaskLink() {
        return lazy_sampleTaskLink();
    }

    public com.selsaza.psnext.mywork.SampleTimesheet getSampleTimesheet() {
        return lazy_sampleTimesheet();
    }

    public com.selsaza.psnext.framework.SandboxMessenger getSandboxEventSupport() {
        return lazy_sandboxMessenger();
    }

    public com.selsaza.psnext.framework.Global getSandboxFields() {
        return lazy_global();
    }

    /** The provider of category 0: the globals (see FieldIteratorProvider.resolveFieldDataProvider). */
    public com.selsaza.psnext.framework.Global getSandboxObject() {
        return lazy_global();
    }

    /** The setup list the work schedules are versioned with. */
    public PersistentWorkScheduleList getScheduleData() {
        return getLoader(PersistentWorkScheduleList.class);
    }

    /** The default labels of scheduled Gantt bars: the task name, with the resource names below. */
    public GanttLabelDefaults getScheduledLabelDefaults() {
        if (scheduledLabelDefaults == null) {
            scheduledLabelDefaults = new GanttLabelDefaults();
            scheduledLabelDefaults.scheduledLabel = getTaskFields().nameField;
            scheduledLabelDefaults.scheduledSubLabel = getTaskFields().resourceNames;
        }
        return scheduledLabelDefaults;
    }

    /** The e-mail setup items (config item 25: batch e-mails send their reports on a schedule). */
    public com.selsaza.psnext.util.NamedItemCollection getScheduledReports() {
        return getEmailSettings();
    }

    public ToolTipScheduler getScheduler() {
        if (scheduler == null) {
            scheduler = new ToolTipScheduler();
            register(scheduler);
        }
        return scheduler;
    }

    public com.selsaza.psnext.setup.TimeTrackingObject getSchedulingOptions() {
        return lazy_timeTrackingObject();
    }

    public com.selsaza.psnext.framework.ScratchTables getScratchTables() {
        if (scratchTables == null) {
            scratchTables = new com.selsaza.psnext.framework.ScratchTables();
        }
        return scratchTables;
    }

    /** No setup items of this kind are kept: an empty list for the configuration items. */
    public com.selsaza.psnext.util.NamedItemCollection getScreens() {
        return new NamedItemList();
    }

    /** The responsible ACLs a work flow state of the kind (provider id) may use. */
    public com.selsaza.psnext.workflow.WorkFlowACLList getSecondAclList(int arg0) {
        return getWorkFlowSetup().getTypeOneAclList(arg0);
    }

    public com.selsaza.psnext.framework.SortContext getSecondSortContext() {
        if (secondSortContext == null)
            secondSortContext = getFirstSortContext();
        return secondSortContext;
    }

    public com.selsaza.psnext.projectplanner.SampleTask getSecondaryFieldListProvider() {
        return lazy_sampleTask();
    }

    /** The job classification fields: the resource views' second level (job class tree), sorted by its name field. */
    public com.selsaza.psnext.resourcemgr.SampleJobClassification getSecondaryFieldSet() {
        return getSampleJobClassification();
    }

    /** The fields of the secondary rows of the project lists (work packages, shown by their task): the task fields. */
    public com.selsaza.psnext.projectplanner.SampleTask getSecondaryFields() {
        return lazy_sampleTask();
    }

    /** The project status the reports show (ReportsUserOptions.projectStatusNames index), as setVersion sets it. */
    public int getSecondaryReportSetting() {
        return sortOption;
    }

    public com.selsaza.psnext.mywork.SampleTimesheet getSecondarySourceFields() {
        return lazy_sampleTimesheet();
    }

    public com.selsaza.psnext.projectplanner.SampleTask getSecondaryTargetFields() {
        return lazy_sampleTask();
    }

    public com.selsaza.psnext.setup.SecurityObject getSecurity() {
        return lazy_securityObject();
    }

    public com.selsaza.psnext.setup.SecurityObject getSecurityObject() {
        return lazy_securityObject();
    }

    public com.selsaza.psnext.setup.SecurityObject getSecuritySettings() {
        return lazy_securityObject();
    }

    public com.selsaza.psnext.setup.SecurityObject getSecuritySetup() {
        return lazy_securityObject();
    }

    /** The current object of the category (2: the task) for the tab of that id, when it is a task; null otherwise. */
    public Task getSelected(int category, long tabId) {
        Object current = getCurrentObject(category, tabId);
        return current instanceof Task ? (Task) current : null;
    }

    public com.selsaza.psnext.costmgr.Cost getSelectedCost() {
        return getCurrentCost();
    }

    public com.selsaza.psnext.framework.SandboxMessenger getSelectionBroadcaster() {
        return lazy_sandboxMessenger();
    }

    /** The database sequences of the setup (config items 90). */
    public com.selsaza.psnext.util.NamedItemList getSequences() {
        return setupList("Sequences");
    }

    /** The server's setup data when this sandbox lives in the server; null in a client. */
    public Object getServerContext() {
        return serverSide ? serverData : null;
    }

    public com.selsaza.psnext.dbinterface.Database getServerDatabase() {
        return database;
    }

    public java.util.TimeZone getServerTimeZone() {
        return lazy_timeZone();
    }

    public com.selsaza.psnext.util.NamedItemList getServiceRequestAssignmentList() {
        return setupList("ServiceRequestAssignmentList");
    }

    /**
     * The scheduled server jobs of the database (config item 55), read from it: the stored ones, without the
     * view jobs when view definitions are not enabled.
     */
    public com.selsaza.psnext.util.NamedItemCollection getServletJobs() {
        com.selsaza.psnext.util.ServletJobNamedItemList jobs = new com.selsaza.psnext.util.ServletJobNamedItemList();
        ArrayList stored = new ArrayList();
        com.selsaza.psnext.dbinterface.PersistentObject.selectFromDB(this, stored, null, com.selsaza.psnext.servlet.ServletJobDefinition.class.getName());
        for (Object o : stored) {
            com.selsaza.psnext.servlet.ServletJobDefinition job = (com.selsaza.psnext.servlet.ServletJobDefinition) o;
            if (job.internalId >= 0L && (job.jobType != 2 || com.selsaza.psnext.client.Client.getServerSettings().enableViewDefinitions())) {
                job.validate(this);
                job.setDBstate(1);
                jobs.add(job);
            }
        }
        jobs.setLoaded(true);
        return jobs;
    }

    /** The client's login session (null outside the client). */
    public com.selsaza.psnext.client.PersistentClientSession getSession() {
        com.selsaza.psnext.client.Client client = com.selsaza.psnext.util.Util.getClient();
        return persistentClientSession != null || client == null ? persistentClientSession : client.session;
    }

    /** The session data the sandbox's requests go with: on the client, those of its login session. */
    public com.selsaza.psnext.framework.SessionData getSessionData() {
        com.selsaza.psnext.client.PersistentClientSession session = sessionData == null ? getSession() : null;
        return session != null ? session.getSessionData() : sessionData;
    }

    public java.util.List getSessionListeners() {
        return sessionListeners;
    }

    /** The listeners of the client session's events, let go when the client closes. */
    private final java.util.List sessionListeners = new java.util.ArrayList();

    public LockSet getSessionLocks() {
        if (sessionLocks == null) {
            sessionLocks = new LockSet(this);
            register(sessionLocks);
        }
        return sessionLocks;
    }

    public com.selsaza.psnext.dbinterface.Database getSessionState() {
        return database;
    }

    /** The types (project, issue, document types, ...) of the field data provider id. */
    public com.selsaza.psnext.framework.PersistentTypeLists.TypeList getSettableTypes(int providerId) {
        return getPersistentTypeLists().getTypeList(providerId);
    }

    /** The time tracking settings (time sheet scale, periods, end of month and lock dates). */
    public com.selsaza.psnext.setup.TimeTrackingObject getSettings() {
        return lazy_timeTrackingObject();
    }

    public com.selsaza.psnext.setup.TimeTrackingObject getSetup() {
        return lazy_timeTrackingObject();
    }

    /** The setup record of the field definitions (fields and their ACLs), as the 2.0 rights conversion saves it. */
    public PersistentFieldDefinitions getSetupData() {
        return getTagSetup();
    }

    /** The workspaces (provider 33) of the setup. */
    public java.util.Collection getSetupGlobals() {
        return getWorkspaces().getItemList();
    }

    public com.selsaza.psnext.util.NamedItemCollection getSetupList(int arg0) {
        return getParsers(arg0);
    }

    public com.selsaza.psnext.framework.SandboxMessenger getSetupNotifier() {
        return lazy_sandboxMessenger();
    }

    /** The sandbox's setup row (its lock record); updating it moves the setup version on. */
    public SandboxLock getSetupSettings() {
        return getLock();
    }

    public com.selsaza.psnext.projectplanner.SampleTask getSharedFieldListProvider() {
        return lazy_sampleTask();
    }

    public com.selsaza.psnext.resourcemgr.Skill getSkill() {
        return skill;
    }

    public com.selsaza.psnext.resourcemgr.Skill getSkillByName(String name) {
        return findSkill(name);
    }

    public com.selsaza.psnext.resourcemgr.SampleSkill getSkillFieldList() {
        return lazy_sampleSkill();
    }

    public com.selsaza.psnext.resourcemgr.SampleSkill getSkillFieldListProvider() {
        return lazy_sampleSkill();
    }

    public com.selsaza.psnext.resourcemgr.SampleSkill getSkillFields() {
        return lazy_sampleSkill();
    }

    public java.util.Hashtable getSkillIdMap() {
        return lazy_skillIdMap();
    }

    public void getSkillIndex() {
        fireChange("getSkillIndex");
    }

    public java.util.Hashtable getSkillMappings() {
        return lazy_skillMappings();
    }

    public com.selsaza.psnext.resourcemgr.Skill getSkillRoot() {
        return skill;
    }

    /** The setup record of the system assignment options (config item 47), as a new database gets it. */
    public PersistentAssignmentOptions getSkillSetup() {
        PersistentAssignmentOptions options = getLoader(PersistentAssignmentOptions.class);
        if (options == null)
            serverLoaders.add(options = new PersistentAssignmentOptions());
        return options;
    }

    public javax.swing.tree.TreeNode getSkillTree() {
        return treeNode != null ? treeNode : getSkills();
    }

    public com.selsaza.psnext.fieldengine.SampleFieldListProvider getSkillUserFields() {
        return getSkillFields();
    }

    public com.selsaza.psnext.resourcemgr.Skill getSkills() {
        return skill;
    }

    /** The field list a formula written for the provider (context) id is read against. */
    public com.selsaza.psnext.fieldengine.FieldListProvider getSlotContext(int arg0) {
        return getFieldListProvider2(arg0);
    }

    public Object getSoftAssignmentStatus() {
        return softAssignmentStatus;
    }

    public com.selsaza.psnext.setup.SolutionBundle getSolutionBundle(String name) {
        return findSolutionByName(name);
    }

    /** The solution bundles of the sandbox (starts from the bundles registered with it). */
    public com.selsaza.psnext.util.NamedItemList getSolutionBundles() {
        if (solutionBundles == null) {
            solutionBundles = new com.selsaza.psnext.util.NamedItemList();
            solutionBundles.addAll(findAll(com.selsaza.psnext.setup.SolutionBundle.class));
            register(solutionBundles);
        }
        return solutionBundles;
    }

    /**
     * The solution bundles holding the item, at most max of them (all when max is not positive).
     */
    public com.selsaza.psnext.setup.SolutionBundle[] getSolutionBundles(Object item, int max) {
        List<com.selsaza.psnext.setup.SolutionBundle> found = new ArrayList<com.selsaza.psnext.setup.SolutionBundle>();
        for (Object o : getSolutionBundles()) {
            com.selsaza.psnext.setup.SolutionBundle bundle = (com.selsaza.psnext.setup.SolutionBundle) o;
            if (bundle.containsItem(item)) {
                found.add(bundle);
                if (max > 0 && found.size() >= max)
                    break;
            }
        }
        return found.toArray(new com.selsaza.psnext.setup.SolutionBundle[found.size()]);
    }

    public com.selsaza.psnext.setup.SolutionBundle[] getSolutionBundles(com.selsaza.psnext.framework.AccessItem arg0, int arg1) {
        return getSolutionBundles((Object) arg0, arg1);
    }

    /** The solution bundles (see getSolutionBundles). */
    public Iterable getSolutionObjects() {
        return getSolutionBundles();
    }

    public int getSortOption() {
        return sortOption;
    }

    /** No setup items of this kind are kept: an empty list for the configuration items. */
    public com.selsaza.psnext.util.NamedItemCollection getSorts() {
        return new NamedItemList();
    }

    /** The standard (built-in) labor assignment fields, e.g. the actual effort adjustment an import writes negative actuals to. */
    public com.selsaza.psnext.projectplanner.SampleLaborAssignment getStandardFields() {
        return getAssignmentFields();
    }

    public long getStartTime() {
        return getCurrentTime();
    }

    /** The state of this session: the session itself holds it (e.g. isReadOnly()). */
    public Sandbox getState() {
        return this;
    }

    public com.selsaza.psnext.framework.SandboxMessenger getStateEventSupport() {
        return lazy_sandboxMessenger();
    }

    public StateHolder getStateHolder() {
        if (stateHolder == null) {
            stateHolder = new StateHolder();
            register(stateHolder);
        }
        return stateHolder;
    }

    /** The fixed (static) category hierarchy of the resources: the skill tree. */
    public com.selsaza.psnext.resourcemgr.Skill getStaticHierarchy() {
        // the current root each time: a reload replaces it
        staticHierarchy = getRootSkill();
        return staticHierarchy;
    }

    /** The setup record of the export scenarios, whose database state the scenario page sets when it cannot lock it. */
    public PersistentExportScenarioList getStatus() {
        return getExportScenarioSetup();
    }

    public com.selsaza.psnext.framework.SandboxMessenger getStatusBar() {
        return lazy_sandboxMessenger();
    }

    public com.selsaza.psnext.fieldengine.StatusIconMapList getStatusIconMapList() {
        return lazy_statusIconMapList();
    }

    public com.selsaza.psnext.costmgr.CostList getStatusIconMaps() {
        return lazy_costList();
    }

    /** The field list a contract view sorts the commitments by: the resource commitment fields. */
    public com.selsaza.psnext.resourcemgr.SampleResourceCommitment getStyleList() {
        return getCommitmentFieldList();
    }

    public com.selsaza.psnext.framework.StyleSheet getStyleSheet(long internalId) {
        return itemById(getStyleSheets(), com.selsaza.psnext.framework.StyleSheet.class, internalId);
    }

    private com.selsaza.psnext.util.NamedItemList styleSheets;

    /** The style sheets of this sandbox (a named item list, created with the registered sheets). */
    /** The milliseconds in one unit of the scale, the factor between per-millisecond and per-unit values. */
    public double getScaleFactor(TimeScale scale) {
        return scale.getTickLength();
    }

    public com.selsaza.psnext.util.NamedItemList getStyleSheets() {
        if (styleSheets == null) {
            styleSheets = new com.selsaza.psnext.util.NamedItemList();
            styleSheets.addAll(findAll(com.selsaza.psnext.framework.StyleSheet.class));
        }
        return styleSheets;
    }

    /** The field list of the successor links (the task link fields). */
    public com.selsaza.psnext.projectplanner.SampleTaskLink getSuccessorProvider() {
        return lazy_sampleTaskLink();
    }

    public com.selsaza.psnext.projectplanner.SampleTaskStep getSupplementalFieldListProvider() {
        return lazy_sampleTaskStep();
    }

    public com.selsaza.psnext.client.SandboxSynchronizer getSynchronizer() {
        if (synchronizer == null) {
            synchronizer = new com.selsaza.psnext.client.SandboxSynchronizer();
            register(synchronizer);
        }
        return synchronizer;
    }

    /** The field ACLs (config item 89), as the configuration items list them. */
    public com.selsaza.psnext.util.NamedItemCollection getSystemFields() {
        return getFieldACLs();
    }

    /** The inter-link field maps of the system. */
    public java.util.Collection getSystemInterLinkMaps() {
        return getInterLinkMaps();
    }

    public com.selsaza.psnext.util.NamedItemList getSystemMaps() {
        return lazy_namedItemList();
    }

    /** The system time tracking options (a lockable setup object saved with save(boolean)). */
    public com.selsaza.psnext.setup.TimeTrackingObject getSystemOptions() {
        return lazy_timeTrackingObject();
    }

    public com.selsaza.psnext.setup.TimeTrackingObject getSystemSettings() {
        return lazy_timeTrackingObject();
    }

    /** The preference items (menu bars, toolbars, views, layouts) shown on a tab. */
    public com.selsaza.psnext.util.ExtIterator getTabItems(long arg0) {
        return new com.selsaza.psnext.util.CollectionExtIterator(getViewPreferences().collectItems(arg0));
    }

    public com.selsaza.psnext.framework.SettableType getTable(String arg0) {
        return (com.selsaza.psnext.framework.SettableType) find(com.selsaza.psnext.framework.SettableType.class, arg0);
    }

    /** The lock on the table lookups (the matrix lookup list, lock mask 0x400000). */
    public SetupLock getTableLookupCategory() {
        return new SetupLock(0x400000L);
    }

    public com.selsaza.psnext.util.NamedItemList getTableLookupDefs() {
        return lazy_namedItemList();
    }

    /** The matrix lookups of the database (the items of getMatrixLookupList()). */
    public com.selsaza.psnext.util.NamedItemList getTableLookups() {
        return getMatrixLookupList().getItems();
    }

    /** The table name of a provider id: a standard kind's table, else the name of the view definition with that id. */
    public String getTableName(int arg0) {
        if (arg0 >= 0 && arg0 < com.selsaza.psnext.fieldengine.FieldListProvider.TABLE_NAMES.length)
            return com.selsaza.psnext.fieldengine.FieldListProvider.TABLE_NAMES[arg0];
        com.selsaza.psnext.dbinterface.ViewDefinition def = getViewDefinition((long) arg0);
        return def != null ? def.getName() : String.valueOf(arg0);
    }

    /** The setup record of the field definitions (the field config items, ConfigItems.allTags), as a new database gets it. */
    public PersistentFieldDefinitions getTagSetup() {
        PersistentFieldDefinitions definitions = getLoader(PersistentFieldDefinitions.class);
        if (definitions == null) {
            serverLoaders.add(definitions = new PersistentFieldDefinitions());
            definitions.bind(this);
        }
        return definitions;
    }

    public Task getTask(long projectId, long taskId, int version) {
        return findTask(projectId, taskId, version);
    }

    public Task getTask(long tabId) {
        return getCurrentTask(tabId);
    }

    public com.selsaza.psnext.util.NamedItemList getTaskAlertEmails() {
        return lazy_namedItemList();
    }

    public Task getTaskById(long tabId) {
        return getCurrentTask(tabId);
    }

    public com.selsaza.psnext.projectplanner.SampleTask getTaskCategory() {
        return lazy_sampleTask();
    }

    public com.selsaza.psnext.projectplanner.SampleTask getTaskFieldList() {
        return lazy_sampleTask();
    }

    public com.selsaza.psnext.projectplanner.SampleTask getTaskFieldListProvider() {
        return lazy_sampleTask();
    }

    public com.selsaza.psnext.projectplanner.SampleTask getTaskFieldProvider() {
        return lazy_sampleTask();
    }

    public com.selsaza.psnext.projectplanner.SampleTask getTaskFields() {
        return lazy_sampleTask();
    }

    public com.selsaza.psnext.fieldengine.DefaultFieldListProvider getTaskFilters() {
        return lazy_sampleTask();
    }

    /** The setup record of the workspaces (config item 145), as a new database gets it. */
    public com.selsaza.psnext.framework.layout.PersistentWorkspaceList getTaskGroupFieldSetup() {
        return lazy_persistentWorkspaceList();
    }

    public com.selsaza.psnext.mywork.SampleMyWorkTaskFieldProvider.Tasks getTaskInputFieldList() {
        return lazy_myTaskFields();
    }

    /** The index of the task inputs (my work) posted for tasks. */
    public com.selsaza.psnext.framework.TasksheetTaskHash getTaskInputsIndex() {
        return lazy_tasksheetTaskHash();
    }

    public com.selsaza.psnext.projectplanner.SampleTaskLink getTaskLinkFields() {
        return lazy_sampleTaskLink();
    }

    public com.selsaza.psnext.fieldengine.SampleFieldListProvider getTaskLinkUserFields() {
        return getTaskLinkFields();
    }

    /** The task list of a project of this sandbox (its tasks in outline order). */
    public java.util.Collection getTaskList(com.selsaza.psnext.projectplanner.Project project) {
        return project.getTaskList();
    }

    public com.selsaza.psnext.projectplanner.SampleTask getTaskProvider() {
        return lazy_sampleTask();
    }

    /** The task query engine (the same as {@link #getQueryEngine()}). */
    public com.selsaza.psnext.framework.TaskHash getTaskQuery() {
        return getQueryEngine();
    }

    public com.selsaza.psnext.util.ExtIterator getTaskSource(long arg0) {
        return projectsFor(arg0);
    }

    public com.selsaza.psnext.fieldengine.DefaultFieldListProvider getTaskStepFieldList() {
        return lazy_sampleTaskStep();
    }

    public com.selsaza.psnext.projectplanner.SampleTaskStep getTaskStepFieldListProvider() {
        return lazy_sampleTaskStep();
    }

    public com.selsaza.psnext.fieldengine.SampleFieldListProvider getTaskStepUserFields() {
        return lazy_sampleTaskStep();
    }

    /** The store of the sandbox's tasks: its open projects. */
    public com.selsaza.psnext.framework.ProjectCache getTaskStore() {
        return lazy_projectCache();
    }

    public com.selsaza.psnext.fieldengine.SampleFieldListProvider getTaskUserFields() {
        return getTaskFields();
    }

    /** The view of the current task of the tab of that id, which its step grid commits and refreshes through. */
    public TaskView getTaskView(long tabId) {
        return new TaskView(this, tabId);
    }

    public com.selsaza.psnext.framework.TasksheetAssignmentHash getTasksheetAssignmentHash() {
        return lazy_tasksheetAssignmentHash();
    }

    public com.selsaza.psnext.framework.TasksheetTaskHash getTasksheetTaskHash() {
        return lazy_tasksheetTaskHash();
    }

    /** The forms of each template type (TemplateSetup's categories), each type loaded on first use. */
    public com.selsaza.psnext.setup.TemplateSetup.TemplateEditInfoList getTemplateEditInfos() {
        if (templateEditInfoList == null)
            templateEditInfoList = new com.selsaza.psnext.setup.TemplateSetup.TemplateEditInfoList();
        return templateEditInfoList;
    }

    public com.selsaza.psnext.setup.TemplateSetup getTemplateSetup() {
        return templateSetupTemplateSetup;
    }

    /** The skill fields: the resource views' third level (skill tree), sorted by its name field. */
    public com.selsaza.psnext.resourcemgr.SampleSkill getTertiaryFieldSet() {
        return getSampleSkill();
    }

    public com.selsaza.psnext.framework.SortContext getThirdSortContext() {
        if (thirdSortContext == null)
            thirdSortContext = getFirstSortContext();
        return thirdSortContext;
    }

    /** The milliseconds in one unit of the time scale: a per-unit value divided by it gives the per-millisecond value. */
    public long getTimeScaleKey(com.selsaza.psnext.framework.TimeScale scale) {
        return scale.getTickLength();
    }

    public com.selsaza.psnext.framework.FiscalPeriodList getTimeScales() {
        return lazy_fiscalPeriodList();
    }

    public com.selsaza.psnext.setup.TimeTrackingObject getTimeTracking() {
        return lazy_timeTrackingObject();
    }

    public com.selsaza.psnext.setup.TimeTrackingObject getTimeTrackingObject() {
        return lazy_timeTrackingObject();
    }

    public com.selsaza.psnext.setup.TimeTrackingObject getTimeTrackingSetup() {
        return lazy_timeTrackingObject();
    }

    public java.util.TimeZone getTimeZone() {
        return lazy_timeZone();
    }

    public com.selsaza.psnext.mywork.SampleTimesheet getTimesheetAssignmentFieldListProvider() {
        return lazy_sampleTimesheet();
    }

    public com.selsaza.psnext.mywork.SampleTimesheet getTimesheetFieldList() {
        return lazy_sampleTimesheet();
    }

    public com.selsaza.psnext.fieldengine.DefaultFieldListProvider getTimesheetFieldListProvider() {
        return lazy_sampleTimesheet();
    }

    public com.selsaza.psnext.mywork.SampleTimesheet getTimesheetFields() {
        return lazy_sampleTimesheet();
    }

    public com.selsaza.psnext.framework.TimesheetHash getTimesheetHash() {
        return lazy_timesheetHash();
    }

    public com.selsaza.psnext.mywork.TimesheetPersistentOptionData getTimesheetOptions() {
        return getPersistentOptionData();
    }

    public TimesheetPeriods getTimesheetPeriods() {
        if (timesheetPeriods == null) {
            timesheetPeriods = new TimesheetPeriods(this);
            register(timesheetPeriods);
        }
        return timesheetPeriods;
    }

    public com.selsaza.psnext.setup.TimeTrackingObject getTimesheetSettings() {
        return lazy_timeTrackingObject();
    }

    public long getToday() {
        return System.currentTimeMillis();
    }

    public com.selsaza.psnext.framework.Organization getTopOrganization() {
        return organization;
    }

    public com.selsaza.psnext.framework.SandboxEditSupport getTransaction() {
        return lazy_sandboxEditSupport();
    }

    public com.selsaza.psnext.framework.SandboxEditSupport getTransactionManager() {
        return lazy_sandboxEditSupport();
    }

    public int getTransactionMode() {
        return transactionMode;
    }

    public com.selsaza.psnext.framework.SandboxEditSupport getTransactor() {
        return lazy_sandboxEditSupport();
    }

    public com.selsaza.psnext.framework.SandboxMessenger getTriggerManager() {
        return lazy_sandboxMessenger();
    }

    /** The database triggers of the setup (config items 89). */
    public com.selsaza.psnext.util.NamedItemList getTriggers() {
        return setupList("Triggers");
    }

    /** The active custom e-mails the event (trigger id) sends. */
    public java.util.Collection getTriggers(int arg0) {
        java.util.ArrayList triggers = new java.util.ArrayList();
        java.util.Vector emails = lazy_emailSetupObject().getCustomList();
        if (emails != null)
            for (Object email : emails)
                if (((com.selsaza.psnext.framework.CustomEmail) email).isActive() && ((com.selsaza.psnext.framework.CustomEmail) email).hasRecipient(arg0))
                    triggers.add(email);
        return triggers;
    }

    public FieldListProvider getTypeDescriptor(int providerId) {
        return getFieldListProvider2(providerId);
    }

    public com.selsaza.psnext.framework.PersistentTypeLists.TypeList getTypeList(int arg0) {
        return (com.selsaza.psnext.framework.PersistentTypeLists.TypeList) getTypes(arg0);
    }

    /** The types of a kind (provider id: 17 issue types, 22 document types...). */
    public java.util.Collection getTypes(int arg0) {
        return loaded(getPersistentTypeLists()).getTypeList(arg0);
    }

    /** A setup list of the sandbox, read from the sandbox's database first when it was never loaded (a server sandbox). */
    private <T extends PersistentSetupList> T loaded(T list) {
        if (list.getInternalVersion() == -1 && getDatabase() != null) {
            try {
                list.load(getDatabase());
                list.markLoaded(this);
            } catch (ExtException e) {
                logger.warn("Could not read the setup list " + list.getType(), e);
            }
        }
        return list;
    }

    /** The types of the sandbox: one named list per type id, built from the type lists. */
    public NamedItemList getTypes() {
        return getPersistentTypeLists().buildNamedLists();
    }

    public com.selsaza.psnext.util.OutlineList getUICommandInfoList() {
        return lazy_outlineList();
    }

    public com.selsaza.psnext.framework.customize.CustomCommandList getUICommands() {
        return lazy_customCommandList();
    }

    public com.selsaza.psnext.framework.SandboxEditSupport getUndoController() {
        return lazy_sandboxEditSupport();
    }

    public com.selsaza.psnext.framework.SandboxEditSupport getUndoManager() {
        return lazy_sandboxEditSupport();
    }

    /** The undo manager of a tab, null if the tab has none. */
    public com.selsaza.psnext.undo.ExtUndoManager getUndoManager(long tabId) {
        return tabUndoManagers.get(Long.valueOf(tabId));
    }

    public com.selsaza.psnext.framework.SandboxEditSupport getUndoSupport() {
        return lazy_sandboxEditSupport();
    }

    /** The unit group of the sandbox with that internal id. */
    public com.selsaza.psnext.framework.UnitGroup getUnitGroup(long internalId) {
        for (ExtIterator it = getUnitGroupIterator(); it.hasNext();) {
            com.selsaza.psnext.framework.UnitGroup group = (com.selsaza.psnext.framework.UnitGroup) it.next();
            if (group.getInternalId() == internalId)
                return group;
        }
        return null;
    }

    /** The unit groups of the sandbox. */
    public com.selsaza.psnext.util.ExtIterator getUnitGroupIterator() {
        return new com.selsaza.psnext.util.CollectionExtIterator(findAll(com.selsaza.psnext.framework.UnitGroup.class));
    }

    public com.selsaza.psnext.fieldengine.FieldACLList getUnitGroups() {
        return lazy_fieldACLList();
    }

    /** The default labels of unscheduled Gantt bars: the task name, with the resource names below. */
    public GanttLabelDefaults getUnscheduledLabelDefaults() {
        if (unscheduledLabelDefaults == null) {
            unscheduledLabelDefaults = new GanttLabelDefaults();
            unscheduledLabelDefaults.unscheduledLabel = getTaskFields().nameField;
            unscheduledLabelDefaults.unscheduledSubLabel = getTaskFields().resourceNames;
        }
        return unscheduledLabelDefaults;
    }

    public com.selsaza.psnext.framework.SandboxMessenger getUpdateDispatcher() {
        return lazy_sandboxMessenger();
    }

    public com.selsaza.psnext.framework.SandboxMessenger getUpdateManager() {
        return lazy_sandboxMessenger();
    }

    public com.selsaza.psnext.framework.SandboxMessenger getUpdateNotifier() {
        return lazy_sandboxMessenger();
    }

    public com.selsaza.psnext.projectplanner.UpdateQueue getUpdateQueue() {
        if (updateQueue == null) {
            updateQueue = new com.selsaza.psnext.projectplanner.UpdateQueue(this);
            register(updateQueue);
        }
        return updateQueue;
    }

    public com.selsaza.psnext.framework.UserOptions getUser() {
        return lazy_userOptions();
    }

    public com.selsaza.psnext.sysadmin.UserList getUserCache() {
        return lazy_userList();
    }

    public com.selsaza.psnext.framework.UserOptions getUserContext() {
        return lazy_userOptions();
    }

    /** The user data of the sandbox: the block its user data holder keeps. */
    public com.selsaza.psnext.fieldengine.UserDataBlock getUserDataBlock() {
        com.selsaza.psnext.fieldengine.FieldDataProvider holder = getUserDataHolder();
        return holder == null ? null : holder.getUserDataBlock();
    }

    /** The holder of the sandbox's user data block (its delta and archive): the sandbox's Global. */
    public com.selsaza.psnext.framework.Global getUserDataHolder() {
        return getGlobal();
    }

    public com.selsaza.psnext.framework.Global getUserDataProvider() {
        return getUserDataHolder();
    }

    /** The global record (provider 0): the data provider of formulas evaluated with no object of their own. */
    public com.selsaza.psnext.fieldengine.FieldDataProvider getUserDataStore() {
        return lazy_global();
    }

    public com.selsaza.psnext.sysadmin.UserList getUserDirectory() {
        return lazy_userList();
    }

    public com.selsaza.psnext.sysadmin.SampleUser getUserFieldListProvider() {
        return lazy_sampleUser();
    }

    public com.selsaza.psnext.sysadmin.SampleUser getUserFieldProvider() {
        return lazy_sampleUser();
    }

    public com.selsaza.psnext.sysadmin.SampleUser getUserFieldSet() {
        return lazy_sampleUser();
    }

    public com.selsaza.psnext.sysadmin.SampleUser getUserFields() {
        return lazy_sampleUser();
    }

    public com.selsaza.psnext.sysadmin.UserList getUserFinder() {
        return lazy_userList();
    }

    /** The user roles (config item 147), as the configuration items list them. */
    public com.selsaza.psnext.util.NamedItemCollection getUserGroups() {
        return loaded(getUserRoles()).getItemList();
    }

    public com.selsaza.psnext.sysadmin.UserList getUserHash() {
        return lazy_userList();
    }

    public com.selsaza.psnext.framework.UserOptions getUserInfo() {
        return lazy_userOptions();
    }

    public com.selsaza.psnext.sysadmin.UserList getUserList() {
        return lazy_userList();
    }

    public com.selsaza.psnext.sysadmin.UserList getUserManager() {
        return lazy_userList();
    }

    /** The display name of the user with that id, null if there is no such user. */
    public String getUserName(long userId) {
        com.selsaza.psnext.framework.BasicUser user = getUserList().getUserById(userId);
        return user == null ? null : user.getName();
    }

    public com.selsaza.psnext.framework.UserOptions getUserOptions() {
        return lazy_userOptions();
    }

    public com.selsaza.psnext.framework.UserOptionsListener getUserOptionsListener() {
        if (userOptionsListener == null) {
            userOptionsListener = new com.selsaza.psnext.framework.UserOptionsListener();
            register(userOptionsListener);
        }
        return userOptionsListener;
    }

    /** The system overrides of the user options. */
    public com.selsaza.psnext.framework.UserOptionsOverride getUserOptionsOverride() {
        if (userOptionsOverride == null) {
            userOptionsOverride = new com.selsaza.psnext.framework.UserOptionsOverride();
            userOptionsOverride.initialize(this);
        }
        return userOptionsOverride;
    }

    /** The current user's e-mail edit rights on its own record (asked anew: the rights may change). */
    public com.selsaza.psnext.framework.EmailPermissions getUserPermissions() {
        userPermissions = com.selsaza.psnext.framework.EmailPermissions.forUser(this, getCurrentUser());
        return userPermissions;
    }

    public com.selsaza.psnext.framework.UserOptions getUserPreferences() {
        return lazy_userOptions();
    }

    public com.selsaza.psnext.framework.UserRoleObject getUserRoleById(long internalId) {
        return findUserRole(internalId);
    }

    /** The user role of that name in the user role list, null when there is none. */
    public com.selsaza.psnext.framework.UserRoleObject getUserRoleByName(String name) {
        return (com.selsaza.psnext.framework.UserRoleObject) getUserRoleList().getByName(name);
    }

    public com.selsaza.psnext.framework.UserRoleList getUserRoleList() {
        return lazy_userRoleList();
    }

    /** The user role objects: the items of the user roles setup list. */
    public NamedItemList getUserRoleObjects() {
        return getUserRoles().getItemList();
    }

    public com.selsaza.psnext.framework.UserOptions getUserSettings() {
        return lazy_userOptions();
    }

    public com.selsaza.psnext.fieldengine.SampleFieldListProvider getUserUserFields() {
        return getUserFields();
    }

    public com.selsaza.psnext.sysadmin.UserList getUsers() {
        return lazy_userList();
    }

    /** A new, empty set of requirements for the objects to be read from the database. */
    public com.selsaza.psnext.framework.ValidateRequirements getValidateRequirements(com.selsaza.psnext.dbinterface.Database db) {
        return new com.selsaza.psnext.framework.ValidateRequirements();
    }

    /** The setup list the project validation rules are versioned with. */
    public PersistentProjectValidationRuleList getValidationRuleContainer() {
        return getLoader(PersistentProjectValidationRuleList.class);
    }

    public com.selsaza.psnext.projectplanner.ProjectValidationRuleList getValidationRules() {
        return lazy_projectValidationRuleList();
    }

    /** The global record (provider 0): the data provider of formulas evaluated with no object of their own. */
    public com.selsaza.psnext.fieldengine.FieldDataProvider getValueProvider() {
        return lazy_global();
    }

    public int getVersion() {
        return version;
    }

    /** The sandbox's setup version: its setup lock row, whose internal version moves on each setup save. */
    public SandboxLock getVersionInfo() {
        return getLock();
    }

    public ViewFieldListProvider getView(int providerId) {
        return getViewFieldListProvider(providerId);
    }

    /** True when the sandbox has the custom view of that name. */
    public boolean getView(String name) {
        return getViewFieldList(name) != null;
    }

    public ViewFieldListProvider getViewByName(String name) {
        return getViewFieldList(name);
    }

    public com.selsaza.psnext.framework.ViewController getViewController() {
        if (viewController == null) {
            viewController = new com.selsaza.psnext.framework.ViewController(this);
            register(viewController);
        }
        return viewController;
    }

    /** The date values without a period are shown at: the sandbox's current date. */
    public long getViewDate() {
        return getCurrentDate(true);
    }

    /** The view definition of that internal id (a view's provider id), or null. */
    public ViewDefinition getViewDefinition(long id) {
        for (ViewDefinition definition : heldViewDefinitions())
            if (definition.getInternalId() == id)
                return definition;
        return null;
    }

    /** The sandbox's view definitions and those of its definitions record (a new one is in either until the next load). */
    private List<ViewDefinition> heldViewDefinitions() {
        List<ViewDefinition> definitions = new ArrayList<ViewDefinition>();
        for (Object definition : getViewDefinitions())
            definitions.add((ViewDefinition) definition);
        PersistentViewDefinitionList record = getViewDefinitionList();
        if (record != null)
            for (Object definition : record.getDefinitions())
                if (!definitions.contains(definition))
                    definitions.add((ViewDefinition) definition);
        return definitions;
    }

    public ViewDefinition getViewDefinition(int providerId) {
        return getViewDefinition((long) providerId);
    }

    public com.selsaza.psnext.util.ViewDefNamedItemList getViewDefinitions() {
        return lazy_viewDefNamedItemList();
    }

    public com.selsaza.psnext.util.ViewDefNamedItemList getViewDefs() {
        return lazy_viewDefNamedItemList();
    }

    /** The field list of the view of that name, or null. */
    public ViewFieldListProvider getViewFieldList(String name) {
        for (ViewFieldListProvider list : definedViewFieldLists())
            if (name != null && name.equals(list.getViewName()))
                return list;
        return null;
    }

    /** The field list of the view definition whose field data provider id (a negative id) is providerId. */
    public com.selsaza.psnext.fieldengine.ViewFieldListProvider getViewFieldListProvider(int providerId) {
        for (ViewFieldListProvider list : definedViewFieldLists())
            if (list.getFieldDataProviderId() == providerId)
                return list;
        return null;
    }

    public com.selsaza.psnext.projectplanner.SampleTask getViewFieldListProvider() {
        return lazy_sampleTask();
    }

    /** The field lists of the view definitions (the custom views). */
    public java.util.Iterator getViewFieldListProviders() {
        return definedViewFieldLists().iterator();
    }

    /** The field list of each view definition, made the first time it is asked for. */
    private final Map<Object, com.selsaza.psnext.fieldengine.ViewFieldListProvider> definedViewLists = new java.util.IdentityHashMap<Object, com.selsaza.psnext.fieldengine.ViewFieldListProvider>();

    private List<com.selsaza.psnext.fieldengine.ViewFieldListProvider> definedViewFieldLists() {
        List<com.selsaza.psnext.fieldengine.ViewFieldListProvider> lists = new ArrayList<com.selsaza.psnext.fieldengine.ViewFieldListProvider>();
        PersistentViewDefinitionList definitions = getViewDefinitionList();
        if (definitions == null)
            return lists;
        for (Object definition : definitions.getDefinitions()) {
            com.selsaza.psnext.fieldengine.ViewFieldListProvider list = definedViewLists.get(definition);
            if (list == null) {
                list = new com.selsaza.psnext.fieldengine.ViewFieldListProvider((com.selsaza.psnext.dbinterface.ViewDefinition) definition);
                definedViewLists.put(definition, list);
                register(list);
            }
            lists.add(list);
        }
        return lists;
    }

    /** The view definitions, whose internal version changes with each saved change of the views. */
    public PersistentViewDefinitionList getViewGeneration() {
        return getViewDefinitionList();
    }

    /** The row cache of a view (provider id), made the first time it is asked for; null when there is no such view. */
    public ViewHash getViewHash(int providerId) {
        ViewFieldListProvider list = getViewFieldListProvider(providerId);
        if (list == null)
            return null;
        ViewHash hash = viewHashes.get(list);
        if (hash == null)
            viewHashes.put(list, hash = new ViewHash(this, list));
        return hash;
    }

    /** The row caches of the views' field lists (see getViewHash). */
    private final Map<ViewFieldListProvider, ViewHash> viewHashes = new java.util.IdentityHashMap<ViewFieldListProvider, ViewHash>();

    public ViewFieldListProvider getViewListProvider(int providerId) {
        return getViewFieldListProvider(providerId);
    }

    public ViewManager getViewManager() {
        if (viewManager == null) {
            viewManager = new ViewManager(this);
            register(viewManager);
        }
        return viewManager;
    }

    public com.selsaza.psnext.framework.SandboxMessenger getViewNotifier() {
        return lazy_sandboxMessenger();
    }

    /** Keeps the codes (object types, modes) whose data was changed in this sandbox since the last reset. */
    public static class ChangeTracker {
        private final java.util.HashSet<Long> changed = new java.util.HashSet<Long>();

        public void markChanged(long code) {
            changed.add(code);
        }

        public boolean isChanged(long code) {
            return changed.contains(code);
        }

        public boolean hasChanges() {
            return !changed.isEmpty();
        }

        public void reset() {
            changed.clear();
        }
    }

    private final ChangeTracker changeTracker = new ChangeTracker();

    public ChangeTracker getChangeTracker() {
        return changeTracker;
    }

    /** The persistent record of this user's view preferences. */
    public com.selsaza.psnext.framework.ViewPreferences getViewPreferenceRecord() {
        return getViewPreferences();
    }

    public com.selsaza.psnext.framework.ViewPreferences getViewPreferences() {
        // the view preferences are held by the user options (see getPreferencesHolder)
        com.selsaza.psnext.framework.ViewPreferences held = lazy_userOptions().getViewPreferences();
        return held != null ? held : lazy_viewPreferences();
    }

    public ViewFieldListProvider getViewProvider(int providerId) {
        return getViewFieldListProvider(providerId);
    }

    public java.util.Iterator getViewProviders() {
        return getViewFieldListProviders();
    }

    public com.selsaza.psnext.framework.SandboxMessenger getViewRegistry() {
        return lazy_sandboxMessenger();
    }

    private ViewList views;

    /** The custom views of this sandbox. */
    public ViewList getViews() {
        if (views == null)
            views = new ViewList(this);
        return views;
    }

    public void getWindowManager() {
        fireChange("getWindowManager");
    }

    public com.selsaza.psnext.projectplanner.SampleLaborAssignment getWorkFieldList() {
        return lazy_sampleLaborAssignment();
    }

    /** The work flows of a kind (provider id: 1 projects, 17 issues, 22 documents, or a view). */
    public com.selsaza.psnext.workflow.WorkFlowItemList getWorkFlowItemList(int arg0) {
        return getWorkFlowSetup().getItemList(arg0);
    }

    /** The work flows of every kind the work flow setup edits (projects, issues, documents and the views), as one list. */
    public com.selsaza.psnext.util.NamedItemCollection getWorkFlowItems() {
        NamedItemList items = new NamedItemList();
        for (int kind : new int[] { 1, 17, 22 })
            items.addAll(getWorkFlowItemList(kind));
        for (Object view : com.selsaza.psnext.setup.WorkFlowSetupObject.getViewFieldChoices(this))
            items.addAll(getWorkFlowItemList(((com.selsaza.psnext.setup.WorkFlowSetupObject.FDPNameAndID) view).getId()));
        return items;
    }

    public com.selsaza.psnext.workflow.WorkFlowItemList getWorkFlowItems(int arg0) {
        return getWorkFlowItemList(arg0);
    }

    public com.selsaza.psnext.util.NamedItemList getWorkFlowList() {
        return lazy_namedItemList();
    }

    public com.selsaza.psnext.util.NamedItemList getWorkFlowNodes(int arg0) {
        return getWorkFlowItemList(arg0);
    }

    public com.selsaza.psnext.setup.WorkFlowSetupObject getWorkFlowSetup() {
        return lazy_workFlowSetupObject();
    }

    /** The work flows, their permission and responsible ACLs: one list per kind, as the configuration export shows them. */
    public com.selsaza.psnext.util.NamedItemCollection getWorkFlows() {
        return getWorkFlowSetup().getNamedItemList(false);
    }

    /** The setup list the work flows are versioned and locked with. */
    public PersistentWorkFlowLists getWorkFlowsNode() {
        return getLoader(PersistentWorkFlowLists.class);
    }

    public com.selsaza.psnext.framework.WorkSchedule getWorkSchedule() {
        return getDefaultSchedule();
    }

    public com.selsaza.psnext.framework.WorkScheduleList getWorkScheduleList() {
        return lazy_workScheduleList();
    }

    public com.selsaza.psnext.framework.WorkScheduleList getWorkScheduleManager() {
        return lazy_workScheduleList();
    }

    public com.selsaza.psnext.framework.WorkSchedule getWorkScheduleTable() {
        return getDefaultSchedule();
    }

    public com.selsaza.psnext.framework.WorkScheduleList getWorkSchedules() {
        return lazy_workScheduleList();
    }

    public com.selsaza.psnext.setup.WorkFlowSetupObject getWorkflowSetup() {
        return lazy_workFlowSetupObject();
    }

    /** The work flows of the setup record (getWorkFlowsNode), e.g. to collect their localizable names. */
    public NamedItemList getWorkflows(boolean arg0) {
        return getWorkFlowsNode().getItemList();
    }

    public com.selsaza.psnext.costmgr.CostList getWorkingCosts() {
        return lazy_workingCostList();
    }

    public com.selsaza.psnext.resourcemgr.LaborResourceList getWorkingLaborResources() {
        return lazy_workingLaborResourceList();
    }

    /** The working (unpublished) labor resources. */
    public com.selsaza.psnext.resourcemgr.LaborResourceList getWorkingList() {
        return getWorkingResources();
    }

    public com.selsaza.psnext.resourcemgr.LaborResourceList getWorkingResources() {
        return lazy_workingLaborResourceList();
    }

    /** The workspace of the selected tab. */
    public com.selsaza.psnext.framework.layout.Workspace getWorkspace() {
        com.selsaza.psnext.framework.DockableComponent tab = getActiveDockable();
        return tab != null ? tab.getWorkspace() : workspace;
    }

    /** The workspace of the tab (from the workspace list, by the tab's id). */
    public com.selsaza.psnext.framework.layout.Workspace getWorkspace(com.selsaza.psnext.util.TabIdProvider tab) {
        return getWorkspace(tab.getTabId());
    }

    public com.selsaza.psnext.framework.layout.Workspace getWorkspace(long tabId) {
        return getWorkspaceList().findById(tabId);
    }

    public void getWorkspaceByName(String arg0, long arg1) {
        fireChange("getWorkspaceByName", arg0, arg1);
    }

    public com.selsaza.psnext.util.NamedItemList getWorkspaceCategories() {
        return setupList("WorkspaceCategories");
    }

    public com.selsaza.psnext.util.NamedItemList getWorkspaceCustomPages() {
        return setupList("WorkspaceCustomPages");
    }

    public com.selsaza.psnext.framework.layout.PersistentWorkspaceList getWorkspaceList() {
        return getLoader(com.selsaza.psnext.framework.layout.PersistentWorkspaceList.class);
    }

    public com.selsaza.psnext.framework.layout.PersistentWorkspaceList getWorkspaceSet() {
        return getLoader(com.selsaza.psnext.framework.layout.PersistentWorkspaceList.class);
    }

    public com.selsaza.psnext.framework.layout.PersistentWorkspaceList getWorkspaces() {
        return getLoader(com.selsaza.psnext.framework.layout.PersistentWorkspaceList.class);
    }

    /** The workspaces of a tab (-1: of all tabs). */
    public com.selsaza.psnext.util.ExtIterator getWorkspaces(long arg0) {
        java.util.ArrayList workspaces = new java.util.ArrayList();
        for (Object workspace : getWorkspaces().getItemList())
            if (arg0 == -1L || ((com.selsaza.psnext.framework.layout.Workspace) workspace).getTabId() == arg0)
                workspaces.add(workspace);
        return new com.selsaza.psnext.util.CollectionExtIterator(workspaces);
    }

    public com.selsaza.psnext.util.NamedItemList getXMLExportScenarios() {
        return getExportScenarios();
    }

    public Object groupToken;

    public long groupType;

    public com.selsaza.psnext.framework.Organization h() {
        return organization;
    }

    /** True when bit arg1 of arg0 is set (see BaseAccessItem.hasBit). */
    public static boolean hasBit(int arg0, int arg1) {
        return BaseAccessItem.hasBit(arg0, arg1);
    }

    public boolean hasDependents(com.selsaza.psnext.fieldengine.ExpressionField arg0) {
        return isRegistered(arg0);
    }

    public boolean hasDuplicateFormName(com.selsaza.psnext.setup.LocalizableItem arg0, String arg1, String arg2) {
        return isRegistered(arg0);
    }

    public boolean hasDuplicateName(com.selsaza.psnext.setup.LocalizableItem arg0, String arg1, String arg2) {
        return isRegistered(arg0);
    }

    public boolean hasItem(Object arg0) {
        return isRegistered(arg0);
    }

    /** True while the sandbox holds changes not yet saved (setDirty). */
    public boolean hasPendingChanges() {
        return dirty;
    }

    /** Whether the snapshot being preloaded fits this user (see checkSnapshotHeader). */
    public boolean hasSnapshotHeader() {
        return snapshotHeader || checkSnapshotHeader();
    }

    public com.selsaza.psnext.framework.ReOrganization i(String path) {
        return findReOrganization(path);
    }

    public long infoMask;

    /**
     * Reads the setup lists the database already holds into this sandbox, over the defaults it was
     * given (a list the database has no record of keeps its defaults).
     */
    public void initFromDatabase(com.selsaza.psnext.dbinterface.Database arg0)
            throws com.selsaza.psnext.dbinterface.DBInterfaceException {
        try {
            load(arg0);
        } catch (com.selsaza.psnext.dbinterface.DBInterfaceException e) {
            throw e;
        } catch (ExtException e) {
            throw com.selsaza.psnext.dbinterface.DBInterfaceException.wrap(e, null, "Failed to read the setup lists");
        }
    }

    public void initialize() {
        fireChange("initialize");
    }

    /**
     * Inserts the setup record of the style sheets (config item 127) into a new database, with the style
     * sheets this sandbox holds; the number of rows inserted (0 when the record exists).
     */
    public int insertCustomOrgs(com.selsaza.psnext.dbinterface.Database arg0, com.selsaza.psnext.framework.SessionData arg1)
            throws com.selsaza.psnext.dbinterface.DBInterfaceException {
        PersistentStyleSheetList list = new PersistentStyleSheetList();
        list.initialize(this);
        return list.insertIfNew(arg0, arg1, false);
    }

    public Object insertIdBase;

    /**
     * Inserts the setup record of the matrix lookups (config item 35) into a new database, with the
     * lookups this sandbox holds; the number of rows inserted (0 when the record exists).
     */
    public int insertJobClassifications(com.selsaza.psnext.dbinterface.Database arg0, com.selsaza.psnext.framework.SessionData arg1)
            throws com.selsaza.psnext.dbinterface.DBInterfaceException {
        PersistentMatrixLookupList list = getMatrixLookupList();
        list.initialize(this);
        return list.insertIfNew(arg0, arg1, false);
    }

    /**
     * Inserts the setup record of the XML export scenarios (config item 40) into a new database, with the
     * scenarios this sandbox holds; the number of rows inserted (0 when the record exists).
     */
    public int insertLocations(com.selsaza.psnext.dbinterface.Database arg0, com.selsaza.psnext.framework.SessionData arg1)
            throws com.selsaza.psnext.dbinterface.DBInterfaceException {
        return getExportScenarioSetup().insertIfNew(arg0, arg1, false);
    }

    public void invalidate(Class arg0) {
        fireChange("invalidate", arg0);
    }

    public void invalidate(long arg0, int arg1, int arg2, boolean arg3) {
        fireChange("invalidate", arg0, arg1, arg2, arg3);
    }

    public static void invalidateCache(String arg0) {
        staticEvents.fire(arg0, 1132);
    }

    /** Whether rows may be added to the view: its definition is known and all its keys are bound to a source. */
    public boolean isAddAllowed(int arg0) {
        com.selsaza.psnext.dbinterface.ViewDefinition def = getViewDefinition((long) arg0);
        return def != null && def.allPrimaryKeysBound();
    }

    public void isBundled(Object arg0) {
        fireChange("isBundled", arg0);
    }

    public boolean isFromSolution(com.selsaza.psnext.framework.WorkSchedule arg0) {
        return isFromSolution((Object) arg0);
    }

    /** True when the item came in with a solution: a solution bundle holds it. */
    public boolean isFromSolution(Object arg0) {
        return isSolutionObject(arg0);
    }

    public void isFromSolutionBundle(com.selsaza.psnext.framework.AccessItem arg0) {
        fireChange("isFromSolutionBundle", arg0);
    }

    public boolean isFutureApprovalEnabled() {
        return futureApprovalEnabled;
    }

    public boolean isInPortfolio(com.selsaza.psnext.projectplanner.BasicProjectInfoProvider arg0) {
        return lazy_inPortfolioFlags().contains(java.util.Arrays.asList(new Object[] {arg0}));
    }

    public boolean isInSolution(Object arg0) {
        return lazy_inSolutionFlags().contains(java.util.Arrays.asList(new Object[] {arg0}));
    }

    public boolean isInUse(com.selsaza.psnext.fieldengine.Field arg0) {
        return lazy_inUseFlags().contains(java.util.Arrays.asList(new Object[] {arg0}));
    }

    public boolean isInUse(com.selsaza.psnext.reports.MasterReport arg0) {
        return lazy_inUseFlags().contains(java.util.Arrays.asList(new Object[] {arg0}));
    }

    /** True when the sandbox holds projects loaded before. */
    public boolean isLoaded() {
        return !loadedProjects().isEmpty();
    }

    /** True unless inactive resources are loaded too (setLoadInactiveResources, enableInactiveResourceLoading). */
    public boolean isLoadingActiveResourcesOnly() {
        return !loadInactiveResources;
    }

    public boolean isPersistent(Object arg0) {
        return lazy_persistentFlags().contains(java.util.Arrays.asList(new Object[] {arg0}));
    }

    public boolean isPlannerMode() {
        return plannerMode;
    }

    /** Whether the reports show the project: its version and status pass the version filter. */
    public boolean isProjectVisible(com.selsaza.psnext.projectplanner.BasicProjectInfoProvider arg0) {
        return isVersionVisible(arg0.getVersion(), arg0.isActive());
    }

    public boolean isProtectedItem(com.selsaza.psnext.util.NamedItem arg0) {
        return lazy_protectedItemFlags().contains(java.util.Arrays.asList(new Object[] {arg0}));
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isReferenced(Object arg0) {
        return isRegistered(arg0);
    }

    public boolean isReferenced(com.selsaza.psnext.util.MutableNamedItem arg0) {
        return isRegistered(arg0);
    }

    public boolean isReferenced(com.selsaza.psnext.framework.customize.UICommandInfo arg0) {
        return isRegistered(arg0);
    }

    public boolean isReferenced(com.selsaza.psnext.reports.CannedReportObject arg0) {
        return isRegistered(arg0);
    }

    public boolean isReferenced(com.selsaza.psnext.framework.UnitGroup arg0) {
        return isRegistered(arg0);
    }

    public boolean isReferenced(java.util.Map arg0) {
        return isRegistered(arg0);
    }

    public boolean isReferenced(com.selsaza.psnext.framework.UserRoleObject arg0) {
        return isRegistered(arg0);
    }

    public boolean isReferenced(com.selsaza.psnext.util.NamedItem arg0) {
        return isRegistered(arg0);
    }

    public boolean isReferencedBySolution(com.selsaza.psnext.reports.MasterReport arg0) {
        return isRegistered(arg0);
    }

    public boolean isReferencedBySolution(Object arg0) {
        return isRegistered(arg0);
    }

    public boolean isReferencedBySolution(com.selsaza.psnext.framework.LogPreference arg0) {
        return isRegistered(arg0);
    }

    public boolean isReferencedBySolution(com.selsaza.psnext.framework.MatrixLookup arg0) {
        return isRegistered(arg0);
    }

    public boolean isRegistered(com.selsaza.psnext.projectplanner.DistrViewPreference arg0) {
        return isRegistered(arg0);
    }

    public boolean isRestored(com.selsaza.psnext.util.NamedItem arg0) {
        return lazy_restoredFlags().contains(java.util.Arrays.asList(new Object[] {arg0}));
    }

    public boolean isSnapshotSuppressed() {
        return snapshotSuppressed;
    }

    public boolean isSolutionItem(Object arg0) {
        return lazy_solutionItemFlags().contains(java.util.Arrays.asList(new Object[] {arg0}));
    }

    public boolean isSolutionManaged(com.selsaza.psnext.framework.CustomEmail arg0) {
        return lazy_solutionManagedFlags().contains(java.util.Arrays.asList(new Object[] {arg0}));
    }

    public boolean isSolutionManaged(com.selsaza.psnext.framework.EmailNamedItem arg0) {
        return lazy_solutionManagedFlags().contains(java.util.Arrays.asList(new Object[] {arg0}));
    }

    /** True when a solution bundle holds the object. */
    public boolean isSolutionObject(Object arg0) {
        return getSolutionBundles(arg0, 1).length > 0;
    }

    public boolean isStored(Object arg0) {
        return lazy_storedFlags().contains(java.util.Arrays.asList(new Object[] {arg0}));
    }

    public boolean isTimesheetApprovalEnabled() {
        return timesheetApprovalEnabled;
    }

    public boolean isTracked(Object arg0) {
        return lazy_trackedFlags().contains(java.util.Arrays.asList(new Object[] {arg0}));
    }

    /**
     * Whether the reports show a project version of that status: the version is in the version
     * mask and the status matches the project status (0 active, 1 inactive, 2 all) of setVersionFilter.
     */
    public boolean isVersionVisible(int arg0, boolean arg1) {
        if (arg0 < 0 || arg0 > 30 || (version & (1 << arg0)) == 0)
            return false;
        return sortOption == 2 || arg1 == (sortOption == 0);
    }

    public boolean isViewDefinitionInUse(long arg0) {
        return lazy_viewDefinitionInUseFlags().contains(java.util.Arrays.asList(new Object[] {arg0}));
    }

    public boolean isWritable() {
        return writable || !isReadOnly();
    }

    public java.util.Iterator issueTypeIterator() {
        return getIssueTypes();
    }

    public void itemChanged(Object arg0) {
        fireChange("itemChanged", arg0);
    }

    /** The projects of a tab (tab flags; 164033: all the projects the sandbox holds). */
    public com.selsaza.psnext.util.ExtIterator iterateByType(long arg0) {
        return projectsFor(arg0);
    }

    /** The items of a kind (provider id) a workspace of the tab may show: the reports. */
    public java.util.Iterator iterateItems(int arg0, long arg1) {
        return getMasterReports(arg0, arg1);
    }

    public java.util.Iterator iterateObjects(long arg0) {
        return projectsFor(arg0);
    }

    public java.util.Iterator iterateViewFieldListProviders() {
        return getViewFieldListProviders();
    }

    public long iteratorContext;

    public com.selsaza.psnext.fieldengine.FieldIteratorProvider iteratorProvider;

    /** The current project of the view's (tab) id. */
    public com.selsaza.psnext.projectplanner.Project j(long arg0) {
        return getActiveProject(arg0);
    }

    public com.selsaza.psnext.framework.ProjectHash.HashFinder jobClassHashFinder;

    public Object jobClassSummaries;

    public Object jobClassSummaryModel;

    public com.selsaza.psnext.resourcemgr.JobClassification jobClassificationCache;

    public java.util.TimeZone k() {
        return lazy_timeZone();
    }

    public Task k(long tabId) {
        return getCurrentTask(tabId);
    }

    public boolean keepUnresolved;

    public com.selsaza.psnext.util.ExtIterator l() {
        return getUnitGroupIterator();
    }

    public com.selsaza.psnext.framework.ProjectHash.HashFinder laborFinder = new com.selsaza.psnext.framework.ProjectHash.SourceFinder(this, true);

    public Object laborHashProvider;

    public com.selsaza.psnext.framework.ProjectHash.HashFinder laborIndex;

    public long lastGeneration = -1L;

    public int licenseMode;

    /** The cost formats a cost per unit value may take (see getCostFormats). */
    public com.selsaza.psnext.util.LinkedNodeList listFormats(boolean arg0) {
        return getCostFormats();
    }

    /** Fetches the setup lists of the flags (arg0) again from the server. */
    public void load(long arg0, int arg1, int arg2, boolean arg3, boolean arg4, boolean arg5) {
        reloadSetupLists(arg0, true);
        fireChange("load", arg0, arg1, arg2, arg3, arg4, arg5);
    }

    public void loadAccessSetup(com.selsaza.psnext.dbinterface.Database arg0) throws ExtException {
        getAccessSetup().load(arg0);
        fireChange("loadAccessSetup", arg0);
    }

    public void loadAuxiliarySetup(com.selsaza.psnext.dbinterface.Database arg0) {
        fireChange("loadAuxiliarySetup", arg0);
    }

    /**
     * Loads the users with their person rows and e-mail addresses into the user list (a null database
     * loads them through the client's server session); false when the load fails.
     */
    public boolean loadBasicEmailUsers(com.selsaza.psnext.dbinterface.Database db, String condition) {
        try {
            com.selsaza.psnext.util.LinkedNodeList users = new com.selsaza.psnext.util.LinkedNodeList();
            BasicEmailUser.loadBasicEmailUsers(db, this, users, condition);
            getUsers().addUsers(users);
            return true;
        } catch (Throwable t) {
            logger.error("loadBasicEmailUsers failed", t);
            return false;
        }
    }

    /** Loads the users into the user list from this sandbox's database, as for the given user. */
    public boolean loadBasicUsers(com.selsaza.psnext.framework.User user, String condition) {
        return loadBasicUsers(getDatabase(), condition);
    }

    /**
     * Loads the users joined to their person rows into the user list; the condition, if any, is
     * appended with AND. False when the load fails.
     */
    public boolean loadBasicUsers(com.selsaza.psnext.dbinterface.Database db, String condition) {
        try {
            com.selsaza.psnext.dbinterface.DBMetaData meta = db.getMetaData();
            String where = "WHERE " + UserTable.personIdColumn.getFullName(meta) + " = "
                    + PersonTable.internalId.getFullName(meta);
            if (condition != null)
                where += " AND " + condition;
            java.sql.ResultSet rs = new BasicUser().select(db, where, null);
            try {
                while (rs.next()) {
                    BasicUser user = new BasicUser();
                    user.loadFromResultSet(rs, meta, null);
                    user.attachSandbox(this);
                    getUsers().addUser(user);
                }
            } finally {
                com.selsaza.psnext.dbinterface.PersistentObject.close(rs);
            }
            return true;
        } catch (Throwable t) {
            logger.error("loadBasicUsers failed", t);
            return false;
        }
    }

    /**
     * Loads the users with their e-mail addresses and personal resource data (their work schedules)
     * into the user list, for the batch e-mails; false when the load fails.
     */
    public boolean loadBatchEmailUsers(com.selsaza.psnext.dbinterface.Database db, String condition) {
        try {
            com.selsaza.psnext.util.LinkedNodeList users = new com.selsaza.psnext.util.LinkedNodeList();
            BasicBatchEmailUser.loadUsers(db, this, users, condition);
            getUsers().addUsers(users);
            return true;
        } catch (Throwable t) {
            logger.error("loadBatchEmailUsers failed", t);
            return false;
        }
    }

    /** Reads the solution bundles from the server (see loadSolutionBundles). */
    public void loadBundles() {
        loadSolutionBundles();
    }

    /**
     * Reads the setup lists of the load mask (the flags of their loaders) again from the server; those
     * of the lock mask are locked for this user on the way (a LockException when another user holds one).
     */
    public void loadCategories(long loadMask, long lockMask, int arg2, boolean arg3) {
        loadSetupLists(loadMask, lockMask);
        fireChange("loadCategories", loadMask, lockMask, arg2, arg3);
    }

    public void loadCategories(long loadMask, int lockMask, int arg2, boolean arg3) {
        loadCategories(loadMask, (long) lockMask, arg2, arg3);
    }

    /** Reads the setup lists of the load mask from the server, locking those of the lock mask. */
    private void loadSetupLists(long loadMask, long lockMask) {
        try {
            for (ServerLoader loader : new ArrayList<ServerLoader>(serverLoaders))
                if ((loader.getFlag() & loadMask) != 0L && loader instanceof PersistentSetupList && !(loader instanceof PersistentWorkFlowLists))
                    ((PersistentSetupList) loader).loadRemote((loader.getFlag() & lockMask) != 0L, true);
            loadSetupObjects(loadMask, lockMask);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        lockedSetupMask |= lockMask & loadMask;
    }

    /**
     * Reads the setup objects of the load mask that are records of their own rather than setup lists,
     * each through its own loader: the time tracking (0x100), the e-mail setup (0x400000000) and the
     * security settings (0x400000000000); those of the lock mask are locked for this user.
     */
    private void loadSetupObjects(long loadMask, long lockMask) throws Throwable {
        if ((loadMask & 0x100L) != 0L) {
            com.selsaza.psnext.setup.TimeTrackingObject.loadTimeTrackingSetup(getTimeTracking(), (lockMask & 0x100L) != 0L);
            // The time scale comes in its dummy form; it is bound to this sandbox's scales here.
            getTimeTracking().getContents().normalizeTimeScale();
        }
        if ((loadMask & 0x400000000L) != 0L)
            com.selsaza.psnext.setup.EmailSetupObject.loadEmailSetup(getEmailSetup(), (lockMask & 0x400000000L) != 0L);
        if ((loadMask & 0x400000000000L) != 0L) {
            com.selsaza.psnext.setup.SecurityObject security = !com.selsaza.psnext.util.Util.isClient()
                    ? com.selsaza.psnext.setup.SecurityObject.loadFromDatabase(getDatabase())
                    : com.selsaza.psnext.setup.SecurityObject.loadFromRemote(com.selsaza.psnext.client.Client.getSessionData(),
                            com.selsaza.psnext.client.Client.getRequestHeader(), (lockMask & 0x400000000000L) != 0L);
            if (security != null)
                setSecurity(security);
        }
    }

    /**
     * Reads the cost items of the where clause (all when null) from the database: the published ones
     * and the working copies, each linked to its other version (as the sandbox snapshot loads them).
     */
    public void loadCosts(com.selsaza.psnext.dbinterface.Database db, String where) {
        List<Object> costs = new ArrayList<Object>();
        com.selsaza.psnext.dbinterface.PersistentObject.selectBlobFromDB(db, costs, where,
                com.selsaza.psnext.costmgr.CostTable.DATA, false);
        for (Object o : costs) {
            com.selsaza.psnext.costmgr.Cost cost = (com.selsaza.psnext.costmgr.Cost) o;
            cost.setDBstate(1);
            cost.setSandbox(this);
            if (cost.isPublished()) {
                addPublishedCost(cost);
                continue;
            }
            com.selsaza.psnext.costmgr.Cost published = getPublishedCosts().findById(cost.getInternalId());
            if (published != null) {
                published.setOtherMe(cost);
                cost.setOtherMe(published);
            }
            addWorkingCost(cost);
        }
        fireChange("loadCosts", db, where);
    }

    /** Reads the currency list from the server; its currencies become the sandbox's currency formats. */
    public void loadCurrencies() {
        com.selsaza.psnext.setup.CurrencySetup.CurrencyList list = getCurrencyList();
        try {
            list.remoteGet(false);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        if (list.currencyList != null)
            applyCurrencyFormats(list.currencyList);
        fireChange("loadCurrencies");
    }

    /** Reads the export scenarios from the server, locked for this user when lock (a newer version only unless force). */
    public void loadExportScenarios(boolean lock, boolean force) {
        try {
            getExportScenarioSetup().loadRemote(lock, force);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        fireChange("loadExportScenarios", lock, force);
    }

    /** Reads the export scenarios from the server into the sandbox's list (in place). */
    public void loadExportScenarios() {
        try {
            getExportScenarioSetup().loadRemote(false, true);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        fireChange("loadExportScenarios");
    }

    /** Reads the field definitions record (getSetupData) from the database. */
    public void loadFieldData(com.selsaza.psnext.dbinterface.Database db) {
        try {
            getTagSetup().load(db);
        } catch (ExtException e) {
            throw new IllegalStateException(e);
        }
        fireChange("loadFieldData", db);
    }

    /** Reads the setup lists of the flags again from the server, locked for this user when lock. */
    public void loadFlagged(long flags, boolean lock) {
        loadSetupLists(flags, lock ? flags : 0L);
        fireChange("loadFlagged", flags, lock);
    }

    public Object loadFlags;

    public void loadForConversion(com.selsaza.psnext.dbinterface.Database arg0) {
        fireChange("loadForConversion", arg0);
    }

    public void loadFormSetup(com.selsaza.psnext.dbinterface.Database arg0) throws ExtException {
        getFormSetup().load(arg0);
        fireChange("loadFormSetup", arg0);
    }

    public void loadIdSetup(com.selsaza.psnext.dbinterface.Database arg0) throws ExtException {
        getIdSetup().load(arg0);
        fireChange("loadIdSetup", arg0);
    }

    public Object loadInterrupted;

    /** Reads the types (issue types among them, see getTypes) from the database. */
    public void loadIssueTypes(com.selsaza.psnext.dbinterface.Database arg0) throws ExtException {
        getPersistentTypeLists().load(arg0);
        getPersistentTypeLists().markLoaded(this);
        fireChange("loadIssueTypes", arg0);
    }

    /** Reads the setup items of the flags again from the server. */
    public void loadItem(long flags, boolean forceReload) {
        loadSetupLists(flags, 0L);
        fireChange("loadItem", flags, forceReload);
    }

    public Object loadMonitor;

    /** Reads the users of the condition (as BasicUserList asks for one it has not loaded) into the user list. */
    public void loadObjects(com.selsaza.psnext.dbinterface.Database db, String where) {
        loadUsers(db, where);
    }

    /** Reads the setup lists of the load flags again from the server, locking those of the lock mask. */
    public void loadObjects(long loadFlags, long lockMask, int arg2, boolean arg3) {
        loadSetupLists(loadFlags, lockMask);
        fireChange("loadObjects", loadFlags, lockMask, arg2, arg3);
    }

    /** Reads the setup lists of the flags again from the server, locked for this user when lock. */
    public void loadObjects(long flags, boolean lock) {
        loadFlagged(flags, lock);
        // read locked: the lock (copied with it) is this session's
        if ((flags & 0x100L) != 0L && lock && com.selsaza.psnext.util.Util.isClient())
            getTimeTracking().setSessionID(com.selsaza.psnext.client.Client.getSessionData().getSessionID());
    }

    /** The organization of that internal id in the sandbox's tree (with arg1 loaded when not there), null if none. */
    public com.selsaza.psnext.framework.BasicHierarchicalCategory loadOrganization(long arg0, boolean arg1) {
        com.selsaza.psnext.framework.Organization root = getOrganizations();
        return root == null ? null : root.getChildById(arg0, arg1);
    }

    /** Reads what the requirements name and this sandbox has not loaded yet (see loadRequirements). */
    public void loadPendingRequirements(com.selsaza.psnext.dbinterface.Database db, com.selsaza.psnext.framework.ValidateRequirements requirements, boolean fullAccessReset) {
        loadRequirements(db, requirements, fullAccessReset);
    }

    /**
     * Reads the portfolio folders from the database into the folder tree (as HCProcessor builds the
     * organization tree) and the portfolio definitions.
     */
    public void loadPortfolios(com.selsaza.psnext.dbinterface.Database db) {
        com.selsaza.psnext.util.LinkedNodeList folders = new com.selsaza.psnext.util.LinkedNodeList();
        com.selsaza.psnext.dbinterface.PersistentObject.selectBlobFromDB(db, folders, null,
                com.selsaza.psnext.portfoliocontrol.PortfolioFolderTable.folderObjCol, false);
        for (Object folder : folders)
            ((com.selsaza.psnext.portfoliocontrol.PortfolioFolder) folder).setSandbox(this);
        java.util.Collections.sort(folders, com.selsaza.psnext.util.Util.hierarchyComparator);
        if (getRootPortfolioFolder() == null) {
            com.selsaza.psnext.portfoliocontrol.PortfolioFolder root = new com.selsaza.psnext.portfoliocontrol.PortfolioFolder();
            root.setSandbox(this);
            setRootPortfolioFolder(root);
        }
        BasicHierarchicalCategory.mergeIntoList(folders, getRootPortfolioFolder());
        try {
            getPortfolioListRecord().load(db);
        } catch (ExtException e) {
            throw new IllegalStateException(e);
        }
        fireChange("loadPortfolios", db);
    }

    /** Reads the corporate view preferences from the database into the preferences holder. */
    public void loadPreferences(com.selsaza.psnext.dbinterface.Database db) {
        try {
            com.selsaza.psnext.framework.ViewPreferences preferences = com.selsaza.psnext.framework.ViewPreferences.loadCorporateFromDb(db);
            if (preferences != null)
                setViewPreferences(preferences);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        fireChange("loadPreferences", db);
    }

    public void loadProject(com.selsaza.psnext.projectplanner.Project arg0) {
        fireChange("loadProject", arg0);
    }

    public void loadProjects(int arg0) {
        fireChange("loadProjects", arg0);
    }

    public void loadRankingData() {
        fireChange("loadRankingData");
    }

    /**
     * Reads from the database what the requirements name and this sandbox has not loaded: the users of
     * the ids one, the labor resources (published and working) of the ids two, which are person ids, and
     * the cost items of the ids three; the ids go in lists of the requirements' size (buildSqlList).
     */
    public void loadRequirements(com.selsaza.psnext.dbinterface.Database db, com.selsaza.psnext.framework.ValidateRequirements requirements, boolean fullAccessReset) {
        com.selsaza.psnext.dbinterface.DBMetaData meta = db.getMetaData();
        for (Iterator ids = missingIds(requirements.idOneIterator(), getUsers()).iterator(); ids.hasNext();)
            loadUsers(db, UserTable.personIdColumn.getFullName(meta) + " IN (" + requirements.buildSqlList(ids) + ")");
        try {
            for (Iterator ids = missingIds(requirements.idTwoIterator(), getPublishedResources(), getWorkingResources()).iterator(); ids.hasNext();)
                com.selsaza.psnext.resourcemgr.ResourceProcessor.loadResources(db, this,
                        com.selsaza.psnext.resourcemgr.BaseLaborResourceTable.idColumn.getFullName(meta) + " IN (" + requirements.buildSqlList(ids) + ")");
        } catch (ExtException e) {
            throw new IllegalStateException(e);
        }
        for (Iterator ids = missingIds(requirements.idThreeIterator(), getPublishedCosts(), getWorkingCosts()).iterator(); ids.hasNext();)
            loadCosts(db, "WHERE " + com.selsaza.psnext.costmgr.CostTable.ID.getFullName(meta) + " IN (" + requirements.buildSqlList(ids) + ")");
        // the users' rights are those of their roles
        for (com.selsaza.psnext.util.ExtIterator users = getUsers().iterator(); users.hasNext();)
            ((BasicUser) users.next()).loadUserRole(this);
        fireChange("loadRequirements", db, requirements, fullAccessReset);
    }

    public void loadRequirements(com.selsaza.psnext.dbinterface.Database db, com.selsaza.psnext.framework.ValidateRequirements requirements) {
        loadRequirements(db, requirements, false);
    }

    /** The ids (Long) that none of the lists holds. */
    private static List<Long> missingIds(Iterator ids, OrganizedPOList... lists) {
        List<Long> missing = new ArrayList<Long>();
        while (ids.hasNext()) {
            Long id = (Long) ids.next();
            boolean held = false;
            for (OrganizedPOList list : lists)
                held |= list.getById(id) != null;
            if (!held)
                missing.add(id);
        }
        return missing;
    }

    /**
     * Loads the labor resources (published and working) once: a server sandbox reads them from its
     * database (ResourceProcessor.loadResources), a client's from the server's sandbox snapshot.
     */
    public void loadResources() {
        if ((loadedMask & 0x4040L) != 0x4040L) {
            try {
                if (getDatabase() != null) {
                    com.selsaza.psnext.resourcemgr.ResourceProcessor.loadResources(getDatabase(), this, null);
                    loadedMask |= 0x4040L;
                } else {
                    loadedMask |= fetchSnapshot(0x4040L, loadedMask, null);
                }
            } catch (ExtException e) {
                throw new IllegalStateException(e);
            }
        }
        fireChange("loadResources");
    }

    public void loadSecurityObjects(Class arg0) {
        fireChange("loadSecurityObjects", arg0);
    }

    /** Reads the settings (the time tracking record, see getSettings) from the database. */
    public void loadSettings(com.selsaza.psnext.dbinterface.Database db) {
        try {
            com.selsaza.psnext.setup.TimeTrackingObject settings = com.selsaza.psnext.setup.TimeTrackingObject.load(db);
            if (settings != null)
                setTimeTrackingObject(settings);
        } catch (ExtException e) {
            throw new IllegalStateException(e);
        }
        fireChange("loadSettings", db);
    }

    /** Loads the setup lists of this sandbox from the database (see load(Database)). */
    public void loadSetup(com.selsaza.psnext.dbinterface.Database db) {
        try {
            load(db);
        } catch (ExtException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Loads the setup lists of this sandbox from the database (see load(Database)). */
    public void loadSetupData(com.selsaza.psnext.dbinterface.Database db) {
        loadSetup(db);
    }

    /**
     * Reads the solution bundles record from the server (a newer version only unless force); its
     * bundles become the sandbox's solution bundles.
     */
    public void loadSolutionBundles(boolean ifClean, boolean force) {
        PersistentSolutionList record = getParticipantSetup();
        try {
            if (record.loadRemote(false, force) && record.getItemList() != getSolutionBundles())
                getSolutionBundles().assign(record.getItemList(), false);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        fireChange("loadSolutionBundles", ifClean, force);
    }

    public void loadSolutionBundles() {
        loadSolutionBundles(false, true);
    }

    /** Makes the cached time tracking record (getCachedTimeTracking) the sandbox's time tracking. */
    public void loadTimeTracking(Object cached) {
        setTimeTrackingObject((com.selsaza.psnext.setup.TimeTrackingObject) cached);
        fireChange("loadTimeTracking", cached);
    }

    public com.selsaza.psnext.framework.BasicUser loadUser(com.selsaza.psnext.framework.BasicUser arg0) {
        return (com.selsaza.psnext.framework.BasicUser) find(com.selsaza.psnext.framework.BasicUser.class, arg0);
    }

    /**
     * Reads the users (joined with their persons) of the condition, all when null, into the user list:
     * from the database, else (db null) through the server.
     */
    public void loadUsers(com.selsaza.psnext.dbinterface.Database db, String where) {
        com.selsaza.psnext.util.LinkedNodeList users = new com.selsaza.psnext.util.LinkedNodeList();
        try {
            com.selsaza.psnext.sysadmin.UserOrganizerStatics.loadUsers(db, this, users, where);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        getUsers().addUsers(users);
        fireChange("loadUsers", db, where);
    }

    /** Reads the view definitions from the server, locked for this user to edit them (see reloadViewDefinitions). */
    public void loadViewDefinitions() {
        readViewDefinitions(true);
    }

    /** Reads the view definitions record from the server (locked when lock) into the sandbox's view definitions. */
    private void readViewDefinitions(boolean lock) {
        PersistentViewDefinitionList record = getViewDefinitionList();
        try {
            if (record.loadRemote(lock, true))
                getViewDefinitions().assign(record.getDefinitions(), false);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        fireViewDefinitionsChanged();
    }

    /** Loads the work flow lists from the database. */
    public void loadWorkflows(com.selsaza.psnext.dbinterface.Database db) throws ExtException {
        PersistentWorkFlowLists list = getLoader(PersistentWorkFlowLists.class);
        list.load(db);
        list.markLoaded(this);
        fireChange("loadWorkflows", db);
    }

    public void lock(long arg0) throws LockException {
        lock(arg0, 0L);
    }

    public void lock(long arg0, long arg1, int arg2, boolean arg3) throws LockException {
        lock(arg0, arg1);
    }

    /** The setup items (bit flags of the lock masks) this sandbox holds locked. */
    private long lockedSetupMask;

    /**
     * Locks the setup items of a mask that are not yet in the held mask; answers the items it locked, which
     * the caller adds to its held mask and passes to commit(long) at the end.
     */
    public long lock(long mask, long heldMask) throws LockException {
        long locked = mask & ~heldMask;
        lockedSetupMask |= locked;
        getDefinitionLocks().add(locked);
        fireChange("lock", mask);
        return locked;
    }

    /** Commits the changes of the setup items of a lock mask and releases their locks. */
    public void commit(long lockMask) {
        fireChange("commit", lockMask);
        lockedSetupMask &= ~lockMask;
    }

    public void lock(long arg0, boolean arg1) {
        lockedSetupMask |= arg0;
        getSessionLocks().add(arg0);
        fireChange("lock", arg0, arg1);
    }

    /** Locks the calendars on the server, reading them again (true), or releases that lock (false). */
    public void lockCalendars(boolean arg0) {
        PersistentWorkScheduleList list = getLoader(PersistentWorkScheduleList.class);
        try {
            if (arg0) {
                list.loadRemote(true, true);
            } else if (list.isLockedByCurrentUser()) {
                com.selsaza.psnext.dbinterface.PersistentObject.RemoteSaveSession rss = list.beginRemoteSave(
                        com.selsaza.psnext.client.Client.getSessionData(), com.selsaza.psnext.client.Client.getDBReqHeader(), false, true, null);
                list.remoteUnlock(rss);
                list.endRemoteSave(rss);
            }
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        fireChange("lockCalendars", arg0);
    }

    /** Locks the export scenarios for editing, or saves and releases them (see commit(boolean, boolean)). */
    public void lockExportScenarios(boolean lock, boolean load) {
        commit(lock, load);
    }

    /** Locks the forms on the server, reading them again (true), or releases that lock (false); false when another user holds it. */
    public boolean lockForms(boolean lock) {
        PersistentFormSetup setup = getFormSetup();
        try {
            if (lock) {
                setup.loadRemote(true, true);
            } else if (setup.isLockedByCurrentUser()) {
                com.selsaza.psnext.dbinterface.PersistentObject.RemoteSaveSession rss = setup.beginRemoteSave(
                        com.selsaza.psnext.client.Client.getSessionData(), com.selsaza.psnext.client.Client.getDBReqHeader(), false, true, null);
                setup.remoteUnlock(rss);
                setup.endRemoteSave(rss);
            }
        } catch (LockException e) {
            return false;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        fireChange("lockForms", lock);
        return true;
    }

    /**
     * Locks the setup lists of the mask on the server and reads them again, completed against this sandbox
     * as reloadItems does; a LockException when another user holds one.
     */
    public void lockItems(long mask) throws Throwable {
        for (ServerLoader loader : new ArrayList<ServerLoader>(serverLoaders))
            if ((loader.getFlag() & mask) != 0L && loader instanceof PersistentSetupList) {
                PersistentSetupList list = (PersistentSetupList) loader;
                list.loadRemote(true, true);
                int version = list.getInternalVersion();
                list.markLoaded(this);
                list.setInternalVersion(version);
            }
        lockedSetupMask |= mask;
        getItemLocks().add(mask);
        fireChange("lockItems", mask);
    }

    public void lockSolutionBundles(boolean arg0, boolean arg1) {
        fireChange("lockSolutionBundles", arg0, arg1);
    }

    public com.selsaza.psnext.framework.MatrixLookup lookupCache;

    public FieldListProvider lookupFieldListProvider(int providerId) {
        return getFieldListProvider2(providerId);
    }

    /** The organization's own labor resources. */
    public com.selsaza.psnext.util.ExtIterator lookupIterator(com.selsaza.psnext.framework.Organization arg0) {
        return directResources(arg0);
    }

    public Task lookupTaskByIds(long projectId, long taskId, int version) {
        return findTask(projectId, taskId, version);
    }

    public com.selsaza.psnext.costmgr.CostCategory m(long internalId) {
        return getCostCategory(internalId);
    }

    /** Maps the project to the (tab) id in the project list, for getProject(id). */
    public void mapProject(long arg0, com.selsaza.psnext.projectplanner.Project arg1) {
        getProjectList().putProject(arg0, arg1);
        fireChange("mapProject", arg0, arg1);
    }

    public void markChanged(Object arg0) {
        fireChange("markChanged", arg0);
    }

    public void markEntry(String arg0, boolean arg1) {
        fireChange("markEntry", arg0, arg1);
    }

    public void markItemChanged(Object arg0) {
        fireChange("markItemChanged", arg0);
    }

    public static void markModified(Object arg0) {
        staticEvents.fire(arg0, 1378);
    }

    public static void markModified(com.selsaza.psnext.dbinterface.Database arg0, com.selsaza.psnext.framework.SessionData arg1, String arg2) {
        staticEvents.fire(arg0, 1378);
    }

    /** The bits set in a load mask, in hex, joined by "|" (for the log); "0" for none. */
    public static String maskToString(long mask) {
        if (mask == 0)
            return "0";
        StringBuilder sb = new StringBuilder();
        for (int bit = 0; bit < 64; bit++) {
            if ((mask & (1L << bit)) != 0) {
                if (sb.length() > 0)
                    sb.append('|');
                sb.append("0x").append(Long.toHexString(1L << bit));
            }
        }
        return sb.toString();
    }

    /** The forms of the template type on the tab flag; for editing only the active ones. */
    public com.selsaza.psnext.util.ExtIterator masterReportIterator(int type, long tabFlag, boolean forEdit) {
        return getTemplateEditInfos().getActiveForms(this, type, tabFlag, forEdit);
    }

    public long mode;

    /** The work schedules of the sandbox. */
    public java.util.List n() {
        return getWorkSchedules();
    }

    public boolean needsFieldListSave() {
        return needsFieldListSaveValue;
    }

    /** A new record of a view (provider id), keyed to the sandbox's current object of the view's kind; null for no view. */
    public FieldDataProvider newProvider(int providerId) {
        ViewFieldListProvider view = getViewFieldListProvider(providerId);
        return view != null ? ViewFieldDataProvider.create(this, view, getCurrent(view.getViewType()), true) : null;
    }

    /** The empty list whose settings (undo, unique, indexed) node lists built for the sandbox's views copy. */
    public com.selsaza.psnext.util.LinkedNodeList nodeListOwner = new com.selsaza.psnext.util.LinkedNodeList();

    public Object nonLaborHashProvider;

    public void noteUnloaded(com.selsaza.psnext.projectplanner.Project arg0) {
        fireChange("noteUnloaded", arg0);
    }

    public void notifyChange(int arg0, com.selsaza.psnext.projectplanner.Task arg1) {
        fireChange("notifyChange", arg0, arg1);
    }

    public static void notifyChanged(String arg0) {
        staticEvents.fire(arg0, 1572);
    }

    public static void notifyChanged() {
        staticEvents.fire(null, 1572);
    }

    public void notifyChanges(Class arg0, java.util.HashMap arg1) {
        fireChange("notifyChanges", arg0, arg1);
    }

    public void notifyItemChanged(com.selsaza.psnext.framework.ProjectTreePanel.PrefItem arg0) {
        fireChange("notifyItemChanged", arg0);
    }

    public void notifyItemsChanged(Class arg0, java.util.HashMap arg1) {
        fireChange("notifyItemsChanged", arg0, arg1);
    }

    public void notifyModified(Class arg0, java.util.HashMap arg1) {
        fireChange("notifyModified", arg0, arg1);
    }

    public void notifyPreferenceChanging(com.selsaza.psnext.approval.ApprovalSummaryPrefItem arg0) {
        fireChange("notifyPreferenceChanging", arg0);
    }

    public void notifySetupChanged() {
        fireChange("notifySetupChanged");
    }

    public void notifySolutionsSaved() {
        fireChange("notifySolutionsSaved");
    }

    public com.selsaza.psnext.util.ResolveMode o() {
        return resolveMode;
    }

    public java.util.HashSet openProjects = new java.util.HashSet();

    public java.util.ArrayList orgFilter;

    public Object organizationIndex;

    /** Internal id of the user this sandbox works for: the owner of the lists it creates (0 = none). */
    public long ownerId;

    public java.util.HashSet pendingIds = new java.util.HashSet();

    /** The persons the sandbox holds. */
    public java.util.Iterator personIterator() {
        return findAll(com.selsaza.psnext.framework.Person.class).iterator();
    }

    public com.selsaza.psnext.fieldengine.FieldIteratorProvider portfolioContext;

    public Object portfolioFolders;

    public com.selsaza.psnext.docking.Port portfolios;

    public void prepareCommand() {
        fireChange("prepareCommand");
    }

    public void prepareExport() {
        fireChange("prepareExport");
    }

    public void prepareForEmail() {
        fireChange("prepareForEmail");
    }

    public void prepareForServer() {
        fireChange("prepareForServer");
    }

    public void prepareProjects(com.selsaza.psnext.util.ExtIterator arg0) {
        fireChange("prepareProjects", arg0);
    }

    public void prepareTotals() {
        fireChange("prepareTotals");
    }

    public com.selsaza.psnext.util.NamedItemList primaryCache;

    public long privilegeMask;

    public long privileges;

    public void processItemChanges(Class arg0, java.util.HashMap arg1) {
        fireChange("processItemChanges", arg0, arg1);
    }

    public void processRequirements(com.selsaza.psnext.dbinterface.Database arg0, com.selsaza.psnext.framework.ValidateRequirements arg1, boolean arg2) {
        fireChange("processRequirements", arg0, arg1, arg2);
    }

    public com.selsaza.psnext.util.ExtIterator projectIterator(long arg0) {
        return projectsFor(arg0);
    }

    /** The projects of a tab (all), else only its current project. */
    public com.selsaza.psnext.util.ExtIterator projectIterator(long arg0, boolean arg1) {
        if (arg1)
            return projectsFor(arg0);
        com.selsaza.psnext.projectplanner.Project project = getProject(arg0);
        return new com.selsaza.psnext.util.CollectionExtIterator(project != null ? java.util.Collections.singletonList(project) : java.util.Collections.emptyList());
    }

    public void projectRemoved(com.selsaza.psnext.projectplanner.Project arg0) {
        unregister(arg0);
        fireChange("projectRemoved", arg0);
    }

    public void projectRemoving(com.selsaza.psnext.projectplanner.Project arg0) {
        fireChange("projectRemoving", arg0);
    }

    public java.util.Set projectSet = new java.util.HashSet();

    public Object projectView;

    public java.util.Collection projects;

    public long providerRegistry;

    public com.selsaza.psnext.fieldengine.FieldIteratorProvider providerStack;

    /** Applies the setup's changes of the map (commitChanges) when the setup was saved; a discard keeps them unsaved. */
    public void publishChanges(Class arg0, java.util.HashMap arg1) {
        if (saved)
            commitChanges(arg0, arg1);
        fireChange("publishChanges", arg0, arg1);
    }

    public void purgeDeleted(Class arg0, java.util.HashMap arg1) {
        fireChange("purgeDeleted", arg0, arg1);
    }

    public void putCache(Class arg0, java.util.HashMap arg1) {
        register(arg1);
        fireChange("putCache");
    }

    public void readFromBackup(com.selsaza.psnext.dbinterface.Database arg0) {
        fireChange("readFromBackup", arg0);
    }

    public void readFromDatabase(com.selsaza.psnext.dbinterface.Database arg0) {
        fireChange("readFromDatabase", arg0);
    }

    public boolean readOnly;

    public void rebuildOrgAccess() {
        fireChange("rebuildOrgAccess");
    }

    public void rebuildOrgTree() {
        fireChange("rebuildOrgTree");
    }

    public void rebuildPendingOrgTree() {
        fireChange("rebuildPendingOrgTree");
    }

    public void rebuildViewIndex() {
        fireChange("rebuildViewIndex");
    }

    public void recordChanges(Class arg0, java.util.HashMap arg1) {
        register(arg1);
        fireChange("recordChanges");
    }

    public com.selsaza.psnext.framework.ReferenceResolver referenceResolver;

    /** Takes in the newer server versions of the setup lists of the data flags (arg2), then tells the tabs (arg0). */
    public void refresh(long arg0, long arg1, long arg2, boolean arg3, boolean arg4, boolean arg5) {
        reloadSetupLists(arg2, false);
        fireChange("refresh", arg0, arg1, arg2, arg3, arg4, arg5);
    }

    /** Takes in the setup lists the server holds a newer version of. */
    public void refresh(boolean arg0, boolean arg1) {
        reloadSetupLists(-1L, false);
        fireChange("refresh", arg0, arg1);
    }

    public void refreshAliases() {
        fireChange("refreshAliases");
    }

    public void refreshCombinedProjects() {
        fireChange("refreshCombinedProjects");
    }

    /** Takes in the setup lists the server holds a newer version of. */
    public void refreshData() {
        refreshData(false);
    }

    /**
     * Reads the setup lists of this sandbox again from the server: every one when full (arg0), else
     * only those the server holds a newer version of (as load(Database) does, the "WorkFlows" record is left to loadWorkflows);
     * then the persons and users (mask 0x200), the labor resources (0x4040) and the cost items
     * (0x2001) the Resources and Cost Items tabs show, from the server's sandbox snapshot, and the
     * organization tree (mask 0x80000), the reorganizations, job classifications, skills and portfolio
     * folders on a full refresh or when they are not loaded yet.
     */
    public void refreshData(boolean arg0) {
        reloadSetupLists(-1L, arg0);
        try {
            loadedMask |= fetchSnapshot(0x200L | 0x4040L | 0x2001L, loadedMask, null);
            if (arg0 || (loadedMask & 0x80000L) == 0L) {
                loadOrganizationTree();
                loadedMask |= 0x80000L;
            }
            if (arg0 || (loadedMask & 0x2000000a8L) != 0x2000000a8L) {
                loadCategoryTrees();
                loadedMask |= 0x2000000a8L;
            }
            // the resources and cost items of the snapshot take in their organizations (and the
            // resources their work schedules, job classifications and skills)
            getWorkingResources().validateAll(this, null);
            getPublishedResources().validateAll(this, null);
            resolveCostOrganizations(getWorkingCosts());
            resolveCostOrganizations(getPublishedCosts());
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }

        // what the users refer to (organization, user role) is resolved in this sandbox
        getUsers().resolveAllReferences(this, true, System.currentTimeMillis());
        fireChange("refreshData", arg0);
    }

    /**
     * Points the organization history of each cost item of the list at the organizations of the tree,
     * and its category at the cost category of its stored ID (as Cost.resolveReferences does).
     */
    private void resolveCostOrganizations(com.selsaza.psnext.costmgr.CostList costs) {
        for (Object o : costs.getAll()) {
            com.selsaza.psnext.costmgr.Cost cost = (com.selsaza.psnext.costmgr.Cost) o;
            for (com.selsaza.psnext.util.ExtIterator it = cost.orgSlots().iterator(); it.hasNext();)
                ((com.selsaza.psnext.util.HCSlot) it.next()).resolveCategory(this, getRootOrganization());
            cost.setCategory(m(cost.categoryId()));
        }
    }

    /** Reads the organizations of the server under the root organization (made when there is none). */
    private void loadOrganizationTree() throws Throwable {
        if (getRootOrganization() == null) {
            com.selsaza.psnext.framework.Organization root = new com.selsaza.psnext.framework.Organization();
            root.setSandbox(this);
            setRootOrganization(root);
        }
        com.selsaza.psnext.framework.Organization.selectOrganizationBlobs(getRootOrganization(), -1L, true, null,
                com.selsaza.psnext.util.Util.getCurrentTime());
    }

    /**
     * Reads the pending reorganization (mask 0x20, an empty one when the server has none), and the job
     * classifications (0x8), the skills (0x80) and the portfolio folders (0x200000000) of the server under
     * their roots (made when there are none).
     */
    private void loadCategoryTrees() throws Throwable {
        if (getReOrganization() == null) {
            com.selsaza.psnext.framework.ReOrganization root = new com.selsaza.psnext.framework.ReOrganization();
            String pending = "WHERE " + ReOrganizationTable.parentReOrgIdColumn.getFullName(
                    com.selsaza.psnext.client.Client.getRequestHeader().getMetaData()) + " = -1";
            if (com.selsaza.psnext.dbinterface.PersistentObject.getCount(com.selsaza.psnext.client.Client.getSessionData(),
                    com.selsaza.psnext.client.Client.getRequestHeader(), root, pending) > 0)
                root = com.selsaza.psnext.framework.ReOrganization.loadPendingRecord();
            root.setSandbox(this);
            setRootReOrganization(root);
        }
        if (getJobClassificationRoot() == null) {
            com.selsaza.psnext.resourcemgr.JobClassification root = new com.selsaza.psnext.resourcemgr.JobClassification();
            root.setSandbox(this);
            setRootJobClassification(root);
        }
        com.selsaza.psnext.resourcemgr.JobClassification.loadRecords(getJobClassificationRoot(), -1L, false, null);
        if (getSkillRoot() == null) {
            com.selsaza.psnext.resourcemgr.Skill root = new com.selsaza.psnext.resourcemgr.Skill();
            root.setSandbox(this);
            setRootSkill(root);
        }
        com.selsaza.psnext.resourcemgr.Skill.loadChangedSince(getSkillRoot(), -1L, false);
        refreshPortfolioFolders(false);
        loadCostCategories();
    }

    /** Reads the cost categories of the server, each linked to its organization. */
    private void loadCostCategories() throws Throwable {
        for (com.selsaza.psnext.costmgr.CostCategory category : findAll(com.selsaza.psnext.costmgr.CostCategory.class))
            unregister(category);
        com.selsaza.psnext.util.ServletConnection sc = com.selsaza.psnext.dbinterface.PersistentObject.beginRemoteSelect(
                com.selsaza.psnext.client.Client.getSessionData(), com.selsaza.psnext.client.Client.getDBReqHeader(),
                com.selsaza.psnext.costmgr.CostCategory.class.getName(), "", null);
        com.selsaza.psnext.costmgr.CostCategory category;
        while ((category = (com.selsaza.psnext.costmgr.CostCategory) com.selsaza.psnext.dbinterface.PersistentObject.getNextRemoteRecord(sc)) != null) {
            category.setSandbox(this);
            category.linkToSandbox();
            register(category);
        }
        com.selsaza.psnext.dbinterface.PersistentObject.endRemoteSelect(sc);
    }

    /** Reads the setup lists whose flag is in the mask again from the server (all, or only newer versions). */
    private void reloadSetupLists(long mask, boolean all) {
        try {
            for (ServerLoader loader : new ArrayList<ServerLoader>(serverLoaders))
                if ((loader.getFlag() & mask) != 0L && loader instanceof PersistentSetupList && !(loader instanceof PersistentWorkFlowLists)) {
                    PersistentSetupList list = (PersistentSetupList) loader;
                    if (list.loadRemote(false, all)) {
                        // completed against this sandbox as load(Database) does (the built-in workspaces, the
                        // roles' workspaces); the list keeps the server's version
                        int version = list.getInternalVersion();
                        list.markLoaded(this);
                        list.setInternalVersion(version);
                    }
                }
            if ((mask & 0x100L) != 0L)
                loadObjects(0x100L, false);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    /** Takes in the portfolio definitions the server holds a newer version of, and the portfolio folders. */
    public void refreshPortfolio() {
        reloadSetupLists(0x8000L, false);
        refreshPortfolioFolders(false);
        fireChange("refreshPortfolio");
    }

    /** Reads the portfolio folders again from the server into the folder tree (a root is made when there is none). */
    public void refreshPortfolioFolders(boolean reloadOpen) {
        if (getRootPortfolioFolder() == null) {
            com.selsaza.psnext.portfoliocontrol.PortfolioFolder root = new com.selsaza.psnext.portfoliocontrol.PortfolioFolder();
            root.setSandbox(this);
            setRootPortfolioFolder(root);
        }
        try {
            com.selsaza.psnext.portfoliocontrol.PortfolioFolder.loadBlobsAfter(getRootPortfolioFolder(), -1L, false);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        fireChange("refreshPortfolioFolders", reloadOpen);
    }

    public void refreshPortlets() {
        fireChange("refreshPortlets");
    }

    /**
     * Files the saved labor resources in the sandbox's published or working resources in place of
     * the copies held there, so the job classifications and skills show them where they now belong.
     */
    public void refreshResources(com.selsaza.psnext.util.ExtIterator resources) {
        for (resources.reset(); resources.hasNext();) {
            com.selsaza.psnext.resourcemgr.LaborResource resource = (com.selsaza.psnext.resourcemgr.LaborResource) resources.next();
            if (resource.isPublished())
                getPublishedResources().addOrReplace(resource);
            else
                getWorkingResources().addOrReplace(resource);
        }
        fireChange("refreshResources", resources);
    }

    public void refreshSharedData(boolean arg0, boolean arg1) {
        fireChange("refreshSharedData", arg0, arg1);
    }

    public void refreshSharedLists(boolean arg0, boolean arg1) {
        fireChange("refreshSharedLists", arg0, arg1);
    }

    public void refreshSolutionLock(boolean arg0) {
        fireChange("refreshSolutionLock", arg0);
    }

    public void refreshTask(com.selsaza.psnext.projectplanner.Task arg0, int arg1) {
        fireChange("refreshTask", arg0, arg1);
    }

    public void refreshTaskPlans() {
        fireChange("refreshTaskPlans");
    }

    public com.selsaza.psnext.framework.OrganizedPO refreshUser(com.selsaza.psnext.framework.User user) throws Throwable {
        return reloadUser(user);
    }

    public void refreshWorkplan() {
        fireChange("refreshWorkplan");
    }

    public void registerCost(com.selsaza.psnext.costmgr.Cost arg0) {
        register(arg0);
        fireChange("registerCost");
    }

    public void registerProject(com.selsaza.psnext.projectplanner.Project arg0) {
        register(arg0);
        fireChange("registerProject");
    }

    public void registerProvider(int arg0, com.selsaza.psnext.mywork.TimesheetAssignment arg1) {
        register(arg1);
        fireChange("registerProvider");
    }

    public void registerReferences(Class arg0, java.util.HashMap arg1) {
        register(arg1);
        fireChange("registerReferences");
    }

    public void registerReplacedItem(com.selsaza.psnext.util.SerializableReferenceProvider arg0) {
        register(arg0);
        fireChange("registerReplacedItem");
    }

    public void registerUser(com.selsaza.psnext.framework.User arg0, boolean arg1) {
        register(arg0);
        fireChange("registerUser");
    }

    public void registerUserData(com.selsaza.psnext.fieldengine.UserDataBlock arg0, com.selsaza.psnext.fieldengine.ViewBasedNormalField arg1) {
        register(arg1);
        fireChange("registerUserData");
    }

    public void registerUserData(com.selsaza.psnext.fieldengine.UserDataBlock arg0, com.selsaza.psnext.fieldengine.ViewBasedListField arg1) {
        register(arg1);
        fireChange("registerUserData");
    }

    public void registerUserData(com.selsaza.psnext.fieldengine.UserDataBlock arg0, com.selsaza.psnext.fieldengine.ViewBasedDatedField arg1) {
        register(arg1);
        fireChange("registerUserData");
    }

    public void registerValidator(com.selsaza.psnext.dbinterface.Database arg0, com.selsaza.psnext.framework.ValidateRequirements arg1, boolean arg2) {
        register(arg1);
        fireChange("registerValidator");
    }

    public void registerViewPreferences(com.selsaza.psnext.framework.ViewPreferences arg0) {
        register(arg0);
        fireChange("registerViewPreferences");
    }

    public void release(boolean arg0) {
        fireChange("release", arg0);
    }

    public void releaseAll(Class arg0) {
        fireChange("releaseAll", arg0);
    }

    public void releaseCaches() {
        fireChange("releaseCaches");
    }

    public void releaseCategories(boolean arg0) {
        fireChange("releaseCategories", arg0);
    }

    public void releaseDatabase() {
        fireChange("releaseDatabase");
    }

    public void releaseFormsLock() {
        lockForms(false);
    }

    public void releaseFromSolution(com.selsaza.psnext.framework.CustomEmail arg0) {
        fireChange("releaseFromSolution", arg0);
    }

    public void releaseFromSolution(com.selsaza.psnext.framework.EmailNamedItem arg0) {
        fireChange("releaseFromSolution", arg0);
    }

    public void releaseLock(boolean arg0) {
        fireChange("releaseLock", arg0);
    }

    public void releasePortfolioFolderCatalog() {
        fireChange("releasePortfolioFolderCatalog");
    }

    public void releasePortfolios(boolean arg0) {
        fireChange("releasePortfolios", arg0);
    }

    public void releaseReference(com.selsaza.psnext.util.SerializableReferenceProvider arg0) {
        fireChange("releaseReference", arg0);
    }

    public void releaseResources() {
        fireChange("releaseResources");
    }

    /** Drops the lock marks of the skill tree before it is written back unlocked. */
    public void releaseSkills() {
        getSkills().clearLocksRecursive();
        fireChange("releaseSkills");
    }

    public void releaseSolutionItem(com.selsaza.psnext.util.SerializableReferenceProvider arg0) {
        fireChange("releaseSolutionItem", arg0);
    }

    public void releaseTableLookups(boolean arg0) {
        fireChange("releaseTableLookups", arg0);
    }

    public void releaseViewDefinitions(boolean arg0) {
        fireChange("releaseViewDefinitions", arg0);
    }

    /** Drops the unsaved changes of the setup lists: reads them all again from the server. */
    public void reload() {
        reloadSetupLists(-1L, true);
        fireChange("reload");
    }

    /** Reads the setup lists of the flags again from the server, over unsaved changes. */
    public void reload(long arg0) {
        reloadSetupLists(arg0, true);
        fireChange("reload", arg0);
    }

    public void reloadArchitecture() {
        fireChange("reloadArchitecture");
    }

    /** Reads the solution bundles again from the server. */
    public void reloadBundles() {
        loadSolutionBundles(false, true);
    }

    public static void reloadCategory(String arg0) {
        staticEvents.fire(arg0, 1009);
    }

    public com.selsaza.psnext.framework.OrganizedPO reloadCost(com.selsaza.psnext.costmgr.Cost arg0) {
        return (com.selsaza.psnext.framework.OrganizedPO) find(com.selsaza.psnext.framework.OrganizedPO.class, arg0);
    }

    public boolean reloadCosts;

    public void reloadData(long arg0, long arg1, int arg2, boolean arg3) {
        reloadSetupLists(arg0, true);
        fireChange("reloadData", arg0, arg1, arg2, arg3);
    }

    public void reloadExportScenarios() {
        loadExportScenarios();
    }

    public void reloadItems(long arg0) {
        reloadSetupLists(arg0, true);
        fireChange("reloadItems", arg0);
    }

    /** Reads the portfolio definitions and the portfolio folders again from the server. */
    public void reloadPortfolio() {
        reloadSetupLists(0x8000L, true);
        refreshPortfolioFolders(true);
        fireChange("reloadPortfolio");
    }

    public void reloadRenderers(Class arg0, java.util.HashMap arg1) {
        fireChange("reloadRenderers", arg0, arg1);
    }

    public com.selsaza.psnext.framework.OrganizedPO reloadRequest(com.selsaza.psnext.projectplanner.ResourceRequest arg0) {
        return (com.selsaza.psnext.framework.OrganizedPO) find(com.selsaza.psnext.framework.OrganizedPO.class, arg0);
    }

    public boolean reloadResources;

    /** Reads the resource again from the server (locked for editing) and returns it. */
    public com.selsaza.psnext.framework.OrganizedPO reloadResource(com.selsaza.psnext.resourcemgr.LaborResource arg0) throws Throwable {
        return arg0 == null ? null : arg0.reloadMe(this);
    }

    /** Drops the unsaved edits of a published resource: takes over the server's copy and releases its lock. */
    public void discard(com.selsaza.psnext.resourcemgr.LaborResource arg0) throws Throwable {
        arg0.reloadMe(this);
        com.selsaza.psnext.resourcemgr.ResourceProcessor.unlockLaborResource(com.selsaza.psnext.client.Client.getDBInterface(),
                com.selsaza.psnext.client.Client.getSessionData(), arg0.getPersonInternalId());
        arg0.setInternalLock(0);
    }

    public void reloadSecurity() {
        fireChange("reloadSecurity");
    }

    public void reloadStyleSheets() {
        fireChange("reloadStyleSheets");
    }

    /** Reads the user again from the server (locked for editing) and returns it. */
    public com.selsaza.psnext.framework.OrganizedPO reloadUser(com.selsaza.psnext.framework.User user) throws Throwable {
        return user == null ? null : com.selsaza.psnext.sysadmin.UserProcessor.lockUser(com.selsaza.psnext.client.Client.getRequestHeader(),
                com.selsaza.psnext.client.Client.getSessionData(), user);
    }

    /** Reads the view definitions again from the server, locked for this user when lock. */
    public void reloadViewDefinitions(boolean lock) {
        readViewDefinitions(lock);
    }

    /** The style sheet the map (by internal id) puts in the place of the given one, else the given one. */
    public com.selsaza.psnext.framework.StyleSheet remapStyleSheet(com.selsaza.psnext.framework.StyleSheet sheet, java.util.Map styleSheets) {
        Object mapped = styleSheets == null ? null : styleSheets.get(Long.valueOf(sheet.getInternalId()));
        return mapped instanceof com.selsaza.psnext.framework.StyleSheet ? (com.selsaza.psnext.framework.StyleSheet) mapped : sheet;
    }

    public void removeBundles(java.util.Set arg0) {
        unregister(arg0);
        fireChange("removeBundles");
    }

    public void removeObject(Object arg0) {
        unregister(arg0);
        fireChange("removeObject");
    }

    public void removeReference(com.selsaza.psnext.util.SerializableReferenceProvider arg0) {
        unregister(arg0);
        fireChange("removeReference");
    }

    public void removeTemplateMasterReport(com.selsaza.psnext.setup.TemplateSetup.TemplateMasterReport arg0) {
        unregister(arg0);
        fireChange("removeTemplateMasterReport");
    }

    public long reportSpace;

    public void requestAccess(int arg0, com.selsaza.psnext.projectplanner.Task arg1) {
        fireChange("requestAccess", arg0, arg1);
    }

    public void resetAfterImport() {
        registries.clear();
        fireChange("resetAfterImport");
    }

    public void resetData() {
        registries.clear();
        fireChange("resetData");
    }

    public void resetLookupCache(int arg0) {
        fireChange("resetLookupCache", arg0);
    }

    public boolean resolveByName;

    public com.selsaza.psnext.framework.StyleSheet resolveStyleSheet(com.selsaza.psnext.framework.StyleSheet sheet) {
        return findStyleSheet(sheet);
    }

    public com.selsaza.psnext.util.ExtListIterator resourcesForJobClass(com.selsaza.psnext.resourcemgr.JobClassification arg0) {
        return getResources(arg0);
    }

    /** Puts the custom commands of that class that a discarded edit removed (marked true in the cache) back in the sandbox's list. */
    public void restoreCache(Class type, java.util.HashMap cache) {
        if (cache == null)
            return;
        java.util.Collection commands = getCustomCommandList();
        for (Object o : cache.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            if (Boolean.TRUE.equals(entry.getValue()) && type.isInstance(entry.getKey()) && !commands.contains(entry.getKey()))
                commands.add(entry.getKey());
        }
        fireChange("restoreCache", type);
    }

    public void resynchronize() {
        fireChange("resynchronize");
    }

    public void revertChanges() {
        fireChange("revertChanges");
    }

    public void revertJobClassifications() {
        fireChange("revertJobClassifications");
    }

    public void revertUser(com.selsaza.psnext.framework.User arg0) {
        fireChange("revertUser", arg0);
    }

    public long revision;

    public Object rootJobClassification;

    public Object rootOrganization;

    public Object rootSkill;

    public void runProcess(long arg0, com.selsaza.psnext.projectplanner.Project arg1) {
        fireChange("runProcess", arg0, arg1);
    }

    /** The kind of workspace the sandbox serves now: the active tab's id (1 resources, 512 users ...). */
    public long sandboxType;

    /**
     * Saves the field definitions (the formula, filter and user fields of the field lists) to the server, as
     * the fields page does; commit ends the edit and releases the lock, Save keeps it.
     */
    public void save(boolean commit) {
        PersistentFieldDefinitions definitions = getTagSetup();
        try {
            definitions.rebuild(this);
            saveSetupList(definitions, commit);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        fireChange("save", commit);
    }

    public void save() {
        fireChange("save");
    }

    public void saveAll(Class arg0, java.util.HashMap arg1) {
        fireChange("saveAll", arg0, arg1);
    }

    public void saveAll(Class arg0) {
        fireChange("saveAll", arg0);
    }

    public void saveBpoPreferences(boolean arg0) {
        fireChange("saveBpoPreferences", arg0);
    }

    /** Writes the calendars (locked by lockCalendars) to the server; true also releases the lock. */
    public void saveCalendars(boolean arg0) {
        try {
            getLoader(PersistentWorkScheduleList.class).saveRemote(arg0);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        fireChange("saveCalendars", arg0);
    }

    public void saveCategories(boolean arg0) {
        fireChange("saveCategories", arg0);
    }

    public void saveChanged(Class arg0, java.util.HashMap arg1) {
        fireChange("saveChanged", arg0, arg1);
    }

    public void saveChanges() {
        fireChange("saveChanges");
    }

    /**
     * Saves the changed setup items of a mask (bit flags of the lock masks) in one write; unless keepLocks,
     * the items are then committed and their locks released, with those of heldMask.
     */
    public void saveChanges(long mask, boolean keepLocks, Object source, Object monitor, long heldMask) {
        fireChange("saveChanges", source, mask, monitor);
        if (!keepLocks)
            commit(mask | heldMask);
    }

    /**
     * Saves the cost items to the database of the sandbox's session: all of them (inserted, or updated
     * where they are there already) when all is set, as the offline database is filled from the online
     * data; else those changed, as the cost grid saves one.
     */
    public void saveCosts(boolean all, boolean arg1) throws ExtException {
        List<com.selsaza.psnext.dbinterface.PersistentObject> records = new ArrayList<com.selsaza.psnext.dbinterface.PersistentObject>();
        for (com.selsaza.psnext.costmgr.CostList costs : new com.selsaza.psnext.costmgr.CostList[] { getPublishedCosts(), getWorkingCosts() })
            for (Object cost : costs.getOrganizedPOs())
                if (all)
                    records.add((com.selsaza.psnext.costmgr.Cost) cost);
                else if (((com.selsaza.psnext.costmgr.Cost) cost).isModified())
                    try {
                        com.selsaza.psnext.costmgr.CostProcessor.saveCost((com.selsaza.psnext.costmgr.Cost) cost);
                    } catch (Throwable e) {
                        throw ExtException.wrap(e, "Sandbox.saveCosts()");
                    }
        writeRecords(records);
        fireChange("saveCosts", all, arg1);
    }

    /**
     * Writes the records to the database of the sandbox's session, each inserted or, where its key is
     * there already, updated: one remote save for each kind of record.
     */
    private void writeRecords(List<com.selsaza.psnext.dbinterface.PersistentObject> records) throws ExtException {
        Map<Class, List<com.selsaza.psnext.dbinterface.PersistentObject>> byClass = new LinkedHashMap<Class, List<com.selsaza.psnext.dbinterface.PersistentObject>>();
        for (com.selsaza.psnext.dbinterface.PersistentObject record : records) {
            if (!byClass.containsKey(record.getClass()))
                byClass.put(record.getClass(), new ArrayList<com.selsaza.psnext.dbinterface.PersistentObject>());
            byClass.get(record.getClass()).add(record);
        }
        try {
            for (List<com.selsaza.psnext.dbinterface.PersistentObject> group : byClass.values()) {
                com.selsaza.psnext.dbinterface.PersistentObject first = group.get(0);
                com.selsaza.psnext.dbinterface.PersistentObject.RemoteSaveSession rs = first.beginRemoteSave(getSessionData(), getDBReqHeader(), false, false, null);
                for (com.selsaza.psnext.dbinterface.PersistentObject record : group)
                    record.remoteCreateUpdate(rs, null);
                List errors = first.endRemoteSave(rs);
                if (!errors.isEmpty())
                    throw new ExtException(com.selsaza.psnext.util.ServletError.errListToString(errors, true, true));
            }
        } catch (Throwable e) {
            throw ExtException.wrap(e, "Sandbox.writeRecords()");
        }
    }

    /**
     * Saves the cost setup (the cost categories and unit groups the sandbox holds that are new or
     * changed) to the server, then releases the cost setup lock (2, see the cost setup page) when
     * unlock is set.
     */
    public void saveCostSetup(boolean unlock) throws Throwable {
        List<com.selsaza.psnext.dbinterface.PersistentObject> changed = new ArrayList<com.selsaza.psnext.dbinterface.PersistentObject>();
        changed.addAll(findAll(com.selsaza.psnext.costmgr.CostCategory.class));
        changed.addAll(findAll(DefaultUnitGroup.class));
        for (com.selsaza.psnext.dbinterface.PersistentObject po : changed) {
            if (!po.isModified())
                continue;
            com.selsaza.psnext.dbinterface.PersistentObject.RemoteSaveSession rs = po.beginRemoteSave(
                    com.selsaza.psnext.util.Util.getCurrentSession().getSessionData(), com.selsaza.psnext.util.Util.getCurrentSession().getDBReqHeader(), false, false, null);
            po.remoteStateUpdate(rs, null);
            List errors = po.endRemoteSave(rs);
            if (errors != null && !errors.isEmpty())
                throw new ExtException(String.valueOf(errors.get(0)));
        }
        if (unlock)
            unlock(2L);
        fireChange("saveCostSetup", unlock);
    }

    public void saveCurrencySettings(boolean arg0) {
        fireChange("saveCurrencySettings", arg0);
    }

    public void saveDepartments(boolean arg0) {
        fireChange("saveDepartments", arg0);
    }

    public void saveDynamicDataFilters(boolean arg0) {
        fireChange("saveDynamicDataFilters", arg0);
    }

    public void saveDynamicRates(boolean arg0) {
        fireChange("saveDynamicRates", arg0);
    }

    public void saveExposedColumns(boolean arg0) {
        fireChange("saveExposedColumns", arg0);
    }

    public void saveFieldLists(com.selsaza.psnext.dbinterface.Database arg0, com.selsaza.psnext.framework.SessionData arg1) {
        fireChange("saveFieldLists", arg0, arg1);
    }

    public void saveFieldSetup(boolean arg0, boolean arg1) {
        fireChange("saveFieldSetup", arg0, arg1);
    }

    public void saveFields(boolean arg0) {
        fireChange("saveFields", arg0);
    }

    public void saveObjects(Class arg0, java.util.HashMap arg1) {
        fireChange("saveObjects", arg0, arg1);
    }

    /**
     * Writes the organizations to the server of the sandbox's session (each by its DB state); the removed
     * ones (null for none) are moved under the inactive organizations (parent -99999).
     */
    public void saveOrganizations(com.selsaza.psnext.util.LinkedNodeList organizations, com.selsaza.psnext.util.LinkedNodeList removed) {
        try {
            HCProcessor.requestSaveHierarchicalCategories(getDBReqHeader(), getSessionData(), organizations, removed);
        } catch (ExtException e) {
            throw new IllegalStateException(e);
        }
        fireChange("saveOrganizations", organizations, removed);
    }

    /**
     * Saves the sandbox's whole organization tree, with the inactive organizations, each inserted or
     * updated (the given removed nodes, null for none) as the two-list form does.
     */
    public void saveOrganizations(boolean arg0, com.selsaza.psnext.util.LinkedNodeList removed, boolean arg2, boolean arg3) throws ExtException {
        com.selsaza.psnext.util.LinkedNodeList organizations = new com.selsaza.psnext.util.LinkedNodeList();
        if (getRootOrganization() != null) {
            getRootOrganization().setDBStateRecursive(3, true);
            BasicHierarchicalCategory.collectNodes(getRootOrganization(), organizations);
        }
        for (com.selsaza.psnext.util.ExtIterator it = getInactiveOrgRoot().getChildren(); it != null && it.hasNext();) {
            BasicHierarchicalCategory inactive = (BasicHierarchicalCategory) it.next();
            inactive.setDBStateRecursive(3, true);
            BasicHierarchicalCategory.collectNodes(inactive, organizations);
        }
        saveOrganizations(organizations, removed);
    }

    public void savePeriodicities(boolean arg0) {
        fireChange("savePeriodicities", arg0);
    }

    public void savePermissionRoles(boolean arg0) {
        fireChange("savePermissionRoles", arg0);
    }

    public void savePlanningRoleUsers(boolean arg0) {
        fireChange("savePlanningRoleUsers", arg0);
    }

    public void savePreferences() {
        fireChange("savePreferences");
    }

    public void saveReportSettings(boolean arg0) {
        fireChange("saveReportSettings", arg0);
    }

    public void saveResourceRoles(boolean arg0) {
        fireChange("saveResourceRoles", arg0);
    }

    /**
     * Saves the labor resources to the database of the sandbox's session: all of them (each record
     * inserted, or updated where it is there already) when all is set, as the offline database is
     * filled from the online data; else those changed, by the DB states of their records.
     */
    public void saveResources(boolean all, boolean arg1) throws ExtException {
        List<com.selsaza.psnext.dbinterface.PersistentObject> records = new ArrayList<com.selsaza.psnext.dbinterface.PersistentObject>();
        com.selsaza.psnext.util.LinkedNodeList changed = new com.selsaza.psnext.util.LinkedNodeList();
        for (com.selsaza.psnext.resourcemgr.LaborResourceList resources : new com.selsaza.psnext.resourcemgr.LaborResourceList[] { getPublishedResources(), getWorkingResources() })
            for (Object o : resources.getOrganizedPOs()) {
                com.selsaza.psnext.resourcemgr.LaborResource resource = (com.selsaza.psnext.resourcemgr.LaborResource) o;
                if (all) {
                    records.add(resource.getPerson());
                    records.add(resource.getPersonalResData());
                    records.add(resource.getBaseResource());
                } else if (resource.isModified())
                    changed.add(resource);
            }
        writeRecords(records);
        if (!changed.isEmpty())
            com.selsaza.psnext.resourcemgr.ResourceProcessor.saveLaborResources(getDBReqHeader(), getSessionData(), changed);
        fireChange("saveResources", all, arg1);
    }

    public void saveRoleAuthorizations(boolean arg0) {
        fireChange("saveRoleAuthorizations", arg0);
    }

    public void saveSchedules(boolean arg0) {
        fireChange("saveSchedules", arg0);
    }

    public void saveSetup(com.selsaza.psnext.dbinterface.Database arg0, com.selsaza.psnext.framework.SessionData arg1, Object arg2) {
        fireChange("saveSetup", arg0, arg1, arg2);
    }

    public void saveStatuses(boolean arg0) {
        fireChange("saveStatuses", arg0);
    }

    public void saveStepNames(boolean arg0) {
        fireChange("saveStepNames", arg0);
    }

    public void saveStepTemplates(boolean arg0) {
        fireChange("saveStepTemplates", arg0);
    }

    public void saveTableLookups(boolean arg0) {
        fireChange("saveTableLookups", arg0);
    }

    public void saveTabs(boolean arg0) {
        fireChange("saveTabs", arg0);
    }

    /**
     * Saves the users to the database of the sandbox's session: while the offline database is
     * synchronized with the online one, all of them (their person and user records inserted, or updated
     * where they are there already); else those changed.
     */
    public void saveUsers() {
        List<com.selsaza.psnext.dbinterface.PersistentObject> records = new ArrayList<com.selsaza.psnext.dbinterface.PersistentObject>();
        com.selsaza.psnext.util.LinkedNodeList changed = new com.selsaza.psnext.util.LinkedNodeList();
        for (com.selsaza.psnext.util.ExtIterator it = getUsers().userIterator(); it.hasNext();) {
            Object user = it.next();
            if (!(user instanceof com.selsaza.psnext.framework.User))
                continue;
            com.selsaza.psnext.framework.User full = (com.selsaza.psnext.framework.User) user;
            if (synchronizationDepth > 0) {
                records.add(full.getPerson());
                if (full.fullyLoaded())
                    records.add(full.getBaseUser());
            } else if (full.getDBstate() != 1 && full.getDBstate() != 0)
                changed.add(full);
        }
        try {
            writeRecords(records);
            if (!changed.isEmpty())
                com.selsaza.psnext.sysadmin.UserProcessor.saveUsers(getDBReqHeader(), getSessionData(), changed);
        } catch (ExtException e) {
            throw new IllegalStateException(e);
        }
        fireChange("saveUsers");
    }

    public void saveValidationRules() {
        fireChange("saveValidationRules");
    }

    public void saveViewDefinitions(com.selsaza.psnext.dbinterface.Database arg0, com.selsaza.psnext.framework.SessionData arg1, Object arg2) {
        fireChange("saveViewDefinitions", arg0, arg1, arg2);
    }

    public void saveViewDefinitions(boolean arg0) {
        fireChange("saveViewDefinitions", arg0);
    }

    public void saveWbsElements(boolean arg0) {
        fireChange("saveWbsElements", arg0);
    }

    public void saveWorkflowSetup(com.selsaza.psnext.dbinterface.Database arg0, com.selsaza.psnext.framework.SessionData arg1, Object arg2) {
        fireChange("saveWorkflowSetup", arg0, arg1, arg2);
    }

    /** Writes the work flow lists back to their record in the database. */
    public void saveWorkflows(com.selsaza.psnext.dbinterface.Database db, com.selsaza.psnext.framework.SessionData session, Object arg2) throws ExtException {
        getLoader(PersistentWorkFlowLists.class).updateRecord(db, session);
        fireChange("saveWorkflows", db, session, arg2);
    }

    public long scope;

    public com.selsaza.psnext.util.NamedItemList secondaryCache;

    public void select(int arg0, com.selsaza.psnext.fieldengine.FieldDataProvider arg1) {
        setCurrentObject(arg0, (Object) arg1);
    }

    public void selectItem(int arg0, com.selsaza.psnext.projectplanner.Task arg1) {
        setCurrentObject(arg0, (Object) arg1);
    }

    public long selectedId;

    public long selectedProjectId;

    public java.util.Map serverData = new java.util.HashMap();

    public long serverType;

    public com.selsaza.psnext.framework.SessionData sessionData;

    public long sessionMode;

    public void setActive(int arg0, com.selsaza.psnext.framework.User arg1) {
        setCurrentObject(arg0, (Object) arg1);
    }

    public void setActiveComponent(java.awt.Component arg0) {
        this.activeComponentComponent = arg0;
    }

    public void setActiveObject(int arg0, com.selsaza.psnext.costmgr.Cost arg1) {
        setCurrentObject(arg0, (Object) arg1);
    }

    public void setActiveProject(long arg0, com.selsaza.psnext.projectplanner.Project arg1) {
        mapProject(arg0, arg1);
    }

    public void setActiveProvider(int arg0, com.selsaza.psnext.fieldengine.FieldDataProvider arg1) {
        setCurrentObject(arg0, (Object) arg1);
    }

    /** The active workspace tab; the sandbox then serves that kind of workspace (sandboxType). */
    public void setActiveTab(long arg0) {
        this.activeTab = arg0;
        this.activeTabId = arg0;
        this.sandboxType = arg0;
        this.currentModule = arg0;
    }

    public void setContextProject(long arg0, com.selsaza.psnext.projectplanner.Project arg1) {
        mapProject(arg0, arg1);
    }

    public void setCurrencies(com.selsaza.psnext.util.LinkedNodeList arg0) {
        this.linkedNodeList = arg0;
    }

    public void setCurrent(int arg0, com.selsaza.psnext.costmgr.Cost arg1) {
        setCurrentObject(arg0, (Object) arg1);
    }

    /** Makes the provider the current object of the category; returns the one it replaces. */
    public Object setCurrent(int arg0, com.selsaza.psnext.fieldengine.FieldDataProvider arg1) {
        Object previous = currentObjects.get(Integer.valueOf(arg0));
        setCurrentObject(arg0, (Object) arg1);
        return previous;
    }

    public void setCurrentAliasMap(com.selsaza.psnext.fieldengine.AliasMapList.AliasMap arg0) {
        this.currentAliasMap = arg0;
    }

    /**
     * Makes the object of a kind (provider id: 1 project, 2 task, 6 resource ...) with that internal id the
     * current one of its kind; false when the sandbox holds no such object.
     */
    public boolean setCurrentById(int kind, long id, int displayType) {
        for (com.selsaza.psnext.fieldengine.FieldDataProvider fdp : findAll(com.selsaza.psnext.fieldengine.FieldDataProvider.class)) {
            if (fdp.getFieldDataProviderId() == kind && fdp instanceof InternalIdProvider && ((InternalIdProvider) fdp).getInternalId() == id) {
                setCurrentObject(kind, (Object) fdp);
                return true;
            }
        }
        return false;
    }

    public void setCurrentFolder(long scope, com.selsaza.psnext.portfoliocontrol.PortfolioFolder folder) {
        currentFolders.put(Long.valueOf(scope), folder);
        fireChange("setCurrentFolder", scope, folder);
    }

    /** Makes an object the current one of its category (2 task, 6 resource, 7 organization, 8 job class, 9 skill ...); null: none. */
    public void setCurrentObject(int category, Object current) {
        if (current == null)
            currentObjects.remove(Integer.valueOf(category));
        else
            currentObjects.put(Integer.valueOf(category), current);
        fireChange("setCurrentObject", category, current);
    }

    public void setCurrentObject(int category, com.selsaza.psnext.fieldengine.FieldDataProvider current) {
        setCurrentObject(category, (Object) current);
    }

    /** The current object of a category (set by setCurrentObject), for the tab of that flag; null if none. */
    public Object getCurrentObject(int category, long tabFlag) {
        return currentObjects.get(Integer.valueOf(category));
    }

    public void setCurrentProject(long arg0, com.selsaza.psnext.projectplanner.Project arg1) {
        mapProject(arg0, arg1);
    }

    public void setCurrentProvider(int arg0, com.selsaza.psnext.fieldengine.FieldDataProvider arg1) {
        setCurrentObject(arg0, (Object) arg1);
    }

    public void setCurrentRoles(java.util.HashSet arg0) {
        this.currentRoles = arg0;
    }

    public void setCurrentTask(int arg0, com.selsaza.psnext.projectplanner.Task arg1) {
        setCurrentObject(arg0, (Object) arg1);
    }

    public void setDatabase(Object arg0) {
        this.database = (com.selsaza.psnext.dbinterface.Database) arg0;
    }

    public void setDatabase(com.selsaza.psnext.dbinterface.Database arg0) {
        this.database = arg0;
    }

    public void setDefaultCostFormatIndex(int arg0) {
        this.defaultCostFormatIndex = arg0;
    }

    public void setDirty(boolean arg0) {
        this.dirty = arg0;
    }

    public void setEditMode(boolean arg0) {
        this.editMode = arg0;
    }

    public void setEditing(boolean arg0) {
        this.editing = arg0;
    }

    public void setFieldsEditing(boolean arg0) {
        this.fieldsEditing = arg0;
    }

    public void setFlags(long arg0) {
        this.flags = arg0;
    }

    public void setFormulasChanged(boolean arg0) {
        this.formulasChanged = arg0;
    }

    public void setFormulasPending(boolean arg0) {
        this.formulasPending = arg0;
    }

    public void setImportMode(boolean arg0) {
        this.importMode = arg0;
    }

    public void setImporting(boolean arg0) {
        this.importing = arg0;
    }

    public void setItemLocks(long arg0, boolean arg1) {
        fireChange("setItemLocks", arg0, arg1);
    }

    public void setLanguageCode(String arg0) {
        this.languageCode = arg0;
    }

    public void setLoadInactiveResources(boolean arg0) {
        this.loadInactiveResources = arg0;
    }

    public void setLockFailed(boolean arg0) {
        this.lockFailed = arg0;
    }

    public void setLogPreferencesEditing(boolean arg0) {
        this.logPreferencesEditing = arg0;
    }

    public void setMatrixLookupsEditing(boolean arg0) {
        this.matrixLookupsEditing = arg0;
    }

    public void setModified(com.selsaza.psnext.util.SerializableReferenceProvider arg0) {
        this.modified = arg0;
    }

    public void setPortfolioFolder(long arg0, com.selsaza.psnext.portfoliocontrol.PortfolioFolder arg1) {
        fireChange("setPortfolioFolder", arg0, arg1);
    }

    public void setProject(long arg0, com.selsaza.psnext.projectplanner.Project arg1) {
        mapProject(arg0, arg1);
    }

    /** Sets the filter the reports choose their projects by (see getProjectFilter); true when it changed. */
    public boolean setProjectFilter(com.selsaza.psnext.fieldengine.FilterField filter) {
        if (filter == null ? filterField == null : filter.equals(filterField))
            return false;
        filterField = filter;
        return true;
    }

    public void setProtected(boolean arg0) {
        this.protectedValue = arg0;
    }

    public void setTimeTrackingObject(com.selsaza.psnext.setup.TimeTrackingObject arg0) {
        this.timeTrackingObject = arg0;
    }

    public void setSecurity(com.selsaza.psnext.setup.SecurityObject arg0) {
        this.securityObject = arg0;
    }

    /** Takes the issue types by id, as the snapshot keeps them: they replace the issue types (getTypes(17)). */
    public void setIssueTypes(java.util.Hashtable types) {
        java.util.Collection issueTypes = getTypes(17);
        issueTypes.clear();
        if (types != null)
            issueTypes.addAll(types.values());
        fireChange("setIssueTypes", types);
    }

    public void setIssueTypes(com.selsaza.psnext.setup.IssueTypeObject arg0) {
        this.issueTypeObject = arg0;
    }

    public void setRbsFormat(com.selsaza.psnext.resourcemgr.RbsFormat arg0) {
        this.rbsFormat = arg0;
    }

    public void setRootJobClassification(com.selsaza.psnext.resourcemgr.JobClassification arg0) {
        this.jobClassification = arg0;
    }

    public void setRootOrganization(com.selsaza.psnext.framework.Organization arg0) {
        this.organization = arg0;
    }

    public void setRootSkill(com.selsaza.psnext.resourcemgr.Skill arg0) {
        this.skill = arg0;
    }

    public void setRootReOrganization(com.selsaza.psnext.framework.ReOrganization root) {
        this.reOrganization = root;
    }

    public void setRootPortfolioFolder(com.selsaza.psnext.portfoliocontrol.PortfolioFolder root) {
        this.portfolioFolder = root;
    }

    public void setSaved(boolean arg0) {
        this.saved = arg0;
    }

    public void setSelected(int arg0, com.selsaza.psnext.fieldengine.FieldDataProvider arg1) {
        setCurrentObject(arg0, (Object) arg1);
    }

    public void setSelectedObject(int arg0, Object arg1) {
        setCurrentObject(arg0, arg1);
    }

    public void setSetupActive(boolean arg0) {
        this.setupActive = arg0;
    }

    public void setSetupMode(boolean arg0) {
        this.setupMode = arg0;
    }

    public void setSetupObject(com.selsaza.psnext.setup.EmailSetupObject arg0) {
        this.emailSetupObject = arg0;
    }

    /** The objects held in the numbered slots (1: the open project, 2: its first task). */
    private final java.util.Map<Integer, Object> slots = new java.util.HashMap<Integer, Object>();

    public void setSlot(int arg0, com.selsaza.psnext.projectplanner.Project arg1) {
        slots.put(Integer.valueOf(arg0), arg1);
        fireChange("setSlot", arg0, arg1);
    }

    public void setSlot(int arg0, com.selsaza.psnext.projectplanner.Task arg1) {
        slots.put(Integer.valueOf(arg0), arg1);
        fireChange("setSlot", arg0, arg1);
    }

    /** @return the object last put in the numbered slot (see setSlot), or null */
    public Object getSlot(int slot) {
        return slots.get(Integer.valueOf(slot));
    }

    public void setTemplateSetup(com.selsaza.psnext.setup.TemplateSetup arg0) {
        this.templateSetupTemplateSetup = arg0;
    }

    public void setTracking(boolean arg0) {
        this.tracking = arg0;
    }

    /** Sets the undo manager of a tab (null: the tab has none). */
    public void setUndoManager(com.selsaza.psnext.undo.ExtUndoManager manager, long tabId) {
        if (manager == null)
            tabUndoManagers.remove(Long.valueOf(tabId));
        else
            tabUndoManagers.put(Long.valueOf(tabId), manager);
    }

    public void setUserList(com.selsaza.psnext.sysadmin.UserList.AlwaysFindsUserList arg0) {
        this.userListAlwaysFindsUserList = arg0;
    }

    public void setValidationRulesEditing(boolean arg0) {
        this.validationRulesEditing = arg0;
    }

    /** Sets the project versions (mask) and the project status (sort option) the reports show. */
    public void setVersion(int arg0, int arg1) {
        version = arg0;
        sortOption = arg1;
        fireChange("setVersion", arg0, arg1);
    }

    public void setVersionFilter(int arg0, int arg1) {
        version = arg0;
        sortOption = arg1;
        fireChange("setVersionFilter", arg0, arg1);
    }

    public void setViewDefinitionsEditing(boolean arg0) {
        this.viewDefinitionsEditing = arg0;
    }

    public void setViewDefinitionsModified(boolean arg0) {
        this.viewDefinitionsModified = arg0;
    }

    public void setViewPreferences(com.selsaza.psnext.framework.ViewPreferences arg0) {
        this.viewPreferences = arg0;
        lazy_userOptions().setViewPreferences(arg0);
    }

    public void setWorkFlowSetupObject(com.selsaza.psnext.setup.WorkFlowSetupObject arg0) {
        this.workFlowSetupObject = arg0;
    }

    public void showProgress(String arg0) {
        fireChange("showProgress", arg0);
    }

    public void shutdown() {
        fireChange("shutdown");
    }

    /** The labor resources of the organization and of those below it. */
    public com.selsaza.psnext.util.ExtIterator singletonIterator(com.selsaza.psnext.framework.Organization arg0) {
        return allResources(arg0);
    }

    public com.selsaza.psnext.framework.ProjectHash.HashFinder skillHashFinder;

    public Object skillStore;

    public Object skillSummaries;

    public Object skillSummaryModel;

    public boolean skipFormResolution;

    public Object skipValidation;

    public long snapshotTime;

    public void stageViewTableDrop() {
        fireChange("stageViewTableDrop");
    }

    public void startReadP1() {
        fireChange("startReadP1");
    }

    public void storeSelections(Class arg0, java.util.HashMap arg1) {
        register(arg1);
        fireChange("storeSelections");
    }

    public void storeValidationRules(boolean arg0) {
        register(arg0);
        fireChange("storeValidationRules");
    }

    public void storeViewDefinitions(boolean arg0) {
        register(arg0);
        fireChange("storeViewDefinitions");
    }

    public com.selsaza.psnext.framework.StyleSheet substituteStyleSheet(com.selsaza.psnext.framework.StyleSheet sheet, java.util.Map styleSheets) {
        return remapStyleSheet(sheet, styleSheets);
    }

    public void synchronizeTab(long arg0, long arg1, long arg2, boolean arg3) {
        fireChange("synchronizeTab", arg0, arg1, arg2, arg3);
    }

    /** How many synchronizations (offline database with online) are running; paired with endSynchronization. */
    private int synchronizationDepth;

    public void beginSynchronization() {
        synchronizationDepth++;
    }

    /** Ends a synchronization; when the last one ends the listeners learn that the data changed. */
    public void endSynchronization() {
        if (synchronizationDepth > 0 && --synchronizationDepth == 0)
            fireChange("endSynchronization");
    }

    /** Takes the job classification tree the server now holds (after it was written). */
    public void refreshJobClassifications() {
        fireChange("refreshJobClassifications", getJobClassifications());
    }

    /** Takes the skill tree the server now holds (after it was written). */
    public void refreshSkills() {
        fireChange("refreshSkills", getSkills());
    }

    /** Takes the portfolios (of the folder id, 0 for all) the server now holds. */
    public void refreshPortfolios(long folderId, boolean reloadOpen) {
        refreshPortfolioFolders(reloadOpen);
        fireChange("refreshPortfolios", folderId, reloadOpen);
    }

    /**
     * Purges from the database of the sandbox's session the labor resources, cost items and users it
     * holds that this sandbox does not hold (any more) and that the requirements (of the projects that
     * database keeps) do not ask for: what an offline database holds of data gone from the online one.
     */
    public void purgeObsoleteData(com.selsaza.psnext.framework.ValidateRequirements requirements) throws ExtException {
        com.selsaza.psnext.util.LinkedNodeList resources = new com.selsaza.psnext.util.LinkedNodeList();
        for (Object o : selectRecords(com.selsaza.psnext.resourcemgr.BaseLaborResource.class)) {
            Long id = Long.valueOf(((com.selsaza.psnext.resourcemgr.BaseLaborResource) o).getUserId());
            if (id.longValue() > 0L && !resources.contains(id) && !requirements.containsIdTwo(id)
                    && getPublishedResources().findById(id.longValue()) == null && getWorkingResources().findById(id.longValue()) == null)
                resources.add(id);
        }
        com.selsaza.psnext.util.LinkedNodeList costs = new com.selsaza.psnext.util.LinkedNodeList();
        for (Object o : selectRecords(com.selsaza.psnext.costmgr.Cost.class)) {
            Long id = Long.valueOf(((com.selsaza.psnext.costmgr.Cost) o).getInternalID());
            if (id.longValue() > 0L && !costs.contains(id) && !requirements.containsIdThree(id)
                    && getPublishedCosts().findById(id.longValue()) == null && getWorkingCosts().findById(id.longValue()) == null)
                costs.add(id);
        }
        java.util.Set<Long> requiredPersons = new java.util.HashSet<Long>();
        for (Iterator it = requirements.idOneIterator(); it.hasNext();)
            requiredPersons.add((Long) it.next());
        com.selsaza.psnext.util.LinkedNodeList users = new com.selsaza.psnext.util.LinkedNodeList();
        for (Object o : selectRecords(BaseUser.class)) {
            Long id = Long.valueOf(((BaseUser) o).getPersonId());
            if (id.longValue() > 0L && !users.contains(id) && !requiredPersons.contains(id) && getUsers().getCachedUserById(id.longValue()) == null)
                users.add(id);
        }
        if (!resources.isEmpty())
            com.selsaza.psnext.resourcemgr.ResourceProcessor.purgeLaborResources(getDBReqHeader(), getSessionData(), resources);
        if (!costs.isEmpty())
            com.selsaza.psnext.costmgr.CostProcessor.purgeCosts(getDBReqHeader(), getSessionData(), costs);
        if (!users.isEmpty())
            com.selsaza.psnext.sysadmin.UserProcessor.purgeUsers(getDBReqHeader(), getSessionData(), users);
        fireChange("purgeObsoleteData", requirements);
    }

    /** The records of a kind that the database of the sandbox's session holds (their columns, no blobs). */
    private List selectRecords(Class recordClass) throws ExtException {
        try {
            com.selsaza.psnext.util.ServletConnection conn = com.selsaza.psnext.dbinterface.PersistentObject.beginRemoteSelect(
                    getSessionData(), getDBReqHeader(), recordClass.getName(), "", null);
            List records = com.selsaza.psnext.dbinterface.PersistentObject.getRemoteSelectList(conn);
            com.selsaza.psnext.dbinterface.PersistentObject.endRemoteSelect(conn);
            return records;
        } catch (Throwable e) {
            throw ExtException.wrap(e, "Sandbox.selectRecords()");
        }
    }

    public com.selsaza.psnext.util.ExtIterator typeIterator(int arg0) {
        return ((com.selsaza.psnext.framework.PersistentTypeLists.TypeList) getTypes(arg0)).extIterator();
    }

    /** The names of the types of a kind, by type id, in the list order. */
    public java.util.Map typeMap(int arg0) {
        java.util.Map map = new java.util.LinkedHashMap();
        for (Object type : getTypes(arg0))
            map.put(Long.valueOf(((com.selsaza.psnext.framework.SettableType) type).getInternalId()), type.toString());
        return map;
    }

    public com.selsaza.psnext.util.ExtIterator unitGroupIterator() {
        return getUnitGroupIterator();
    }

    public void unlock(boolean arg0) {
        fireChange("unlock", arg0);
    }

    public void unlock(long arg0) {
        lockedSetupMask &= ~arg0;
        fireChange("unlock", arg0);
    }

    public void unlockBpoPreferences(boolean arg0) {
        fireChange("unlockBpoPreferences", arg0);
    }

    public void unlockCalendars(boolean arg0) {
        fireChange("unlockCalendars", arg0);
    }

    public void unlockCurrencies(boolean arg0, boolean arg1) {
        fireChange("unlockCurrencies", arg0, arg1);
    }

    public void unlockCurrencySettings(boolean arg0) throws com.selsaza.psnext.util.ExtException {
        fireChange("unlockCurrencySettings", arg0);
    }

    public void unlockDynamicRates(boolean arg0) {
        fireChange("unlockDynamicRates", arg0);
    }

    public void unlockExposedColumns(boolean arg0) {
        fireChange("unlockExposedColumns", arg0);
    }

    public void unlockIssueTypes(boolean arg0) {
        fireChange("unlockIssueTypes", arg0);
    }

    public void unlockItem(com.selsaza.psnext.costmgr.Cost arg0) {
        fireChange("unlockItem", arg0);
    }

    public void unlockItems(long arg0) {
        fireChange("unlockItems", arg0);
    }

    /** Releases the locks held on the objects of a data mask (256: the time tracking setup, see loadObjects). */
    public void unlockObjects(long mask) {
        try {
            if ((mask & 0x100L) != 0L && getSystemSettings().isLockedByCurrentUser())
                getSystemSettings().setMyLock(false);
        } catch (ExtException e) {
            throw new IllegalStateException(e);
        }
        fireChange("unlockObjects", mask);
    }

    /** Releases the organization tree (and the reorganization tree too when withReorganizations). */
    public void unlockOrganizations(boolean withReorganizations) {
        if (getOrganizations() != null)
            getOrganizations().unlockTreeWithProgress();
        if (withReorganizations && getRootReOrganization() != null)
            getRootReOrganization().unlockTreeWithProgress();
        fireChange("unlockOrganizations", withReorganizations);
    }

    /** Locks the organization tree for the current user: 0 when locked, else the newer revision the server holds. */
    public long lockOrganizations() throws LockException, ExtException {
        return getOrganizations().lockTreeWithProgress();
    }

    /** Locks (true) or releases (false) the organization tree. */
    public void lockOrganizations(boolean lock) throws LockException, ExtException {
        if (!lock)
            unlockOrganizations(false);
        else if (lockOrganizations() != 0)
            throw new LockException(getOrganizations());
    }

    /** Locks the job classification tree: 0 when locked, else the newer revision the server holds. */
    public long lockJobClasses() throws LockException, ExtException {
        return getJobClassifications().lockTreeWithProgress();
    }

    /** Releases the lock on the job classification tree. */
    public void unlockJobClassifications() {
        getJobClassifications().unlockTreeWithProgress();
    }

    /** Drops the lock marks of the job classification tree before it is written back unlocked. */
    public void releaseJobClassifications() {
        getJobClassifications().clearLocksRecursive();
        fireChange("releaseJobClassifications");
    }

    /** Locks the skill tree: 0 when locked, else the newer revision the server holds. */
    public long lockSkills() throws LockException, ExtException {
        return getSkills().lockTreeWithProgress();
    }

    /** Releases the lock on the skill tree. */
    public void unlockSkills() {
        getSkills().unlockTreeWithProgress();
    }

    /** Locks the portfolio folder tree; a LockException when another user holds it. */
    public void lockPortfolios() throws LockException, ExtException {
        if (getPortfolioFolders().lockTreeWithProgress() != 0)
            throw new LockException(getPortfolioFolders());
    }

    /** Releases the lock on the portfolio folder tree. */
    public void unlockPortfolioFolders() {
        getPortfolioFolders().unlockTreeWithProgress();
    }

    /** Writes the portfolio folder tree to the server, with the folders deleted from it. */
    public void savePortfolioFolders(com.selsaza.psnext.util.LinkedNodeList deletedTree) throws Throwable {
        com.selsaza.psnext.portfoliocontrol.PortfolioFolder.writeFolders(getPortfolioFolders(), deletedTree);
        fireChange("savePortfolioFolders", deletedTree);
    }

    /** Locks (true) or releases (false) the user field setup (lock mask 262144, as getFieldsLock()). */
    public void lockUserFields(boolean lock) throws LockException {
        if (lock)
            lock(262144L, lockedSetupMask);
        else
            unlock(262144L);
    }

    /** Saves the system settings (time tracking setup), clearing their lock when clearLock. */
    public void saveSystemSettings(boolean clearLock, boolean doProjectProcessor) {
        getSystemSettings().save(clearLock, doProjectProcessor);
        fireChange("saveSystemSettings", clearLock);
    }

    /** Reads the stored system settings (time tracking setup) back from the server; notify tells the listeners. */
    public void reloadSystemSettings(boolean notify) throws Throwable {
        com.selsaza.psnext.setup.TimeTrackingObject.loadTimeTrackingSetup(getSystemSettings(), false);
        if (notify)
            fireChange("reloadSystemSettings", getSystemSettings());
    }

    public void unlockPeriodicities(boolean arg0) {
        fireChange("unlockPeriodicities", arg0);
    }

    public void unlockPermissionRoles(boolean arg0) {
        fireChange("unlockPermissionRoles", arg0);
    }

    public void unlockPlanningRoleUsers(boolean arg0) {
        fireChange("unlockPlanningRoleUsers", arg0);
    }

    public void unlockReportSettings(boolean arg0) {
        fireChange("unlockReportSettings", arg0);
    }

    public void unlockResourceRoles(boolean arg0) {
        fireChange("unlockResourceRoles", arg0);
    }

    public void unlockRoleAuthorizations(boolean arg0) {
        fireChange("unlockRoleAuthorizations", arg0);
    }

    public void unlockSchedules(boolean arg0) {
        fireChange("unlockSchedules", arg0);
    }

    public void unlockStatuses(boolean arg0) {
        fireChange("unlockStatuses", arg0);
    }

    public void unlockStepNames(boolean arg0) throws com.selsaza.psnext.util.ExtException {
        fireChange("unlockStepNames", arg0);
    }

    public void unlockTabs(boolean arg0) {
        fireChange("unlockTabs", arg0);
    }

    public void unlockViewDefinitions(boolean arg0) throws com.selsaza.psnext.util.ExtException {
        fireChange("unlockViewDefinitions", arg0);
    }

    public void unlockWbsElements(boolean arg0) {
        fireChange("unlockWbsElements", arg0);
    }

    public void unlockWorkFlows(boolean arg0) {
        fireChange("unlockWorkFlows", arg0);
    }

    public void updateApprovalStatus(com.selsaza.psnext.util.LinkedNodeList arg0, int arg1) {
        fireChange("updateApprovalStatus", arg0, arg1);
    }

    public void updateCache(Class arg0, java.util.HashMap arg1) {
        fireChange("updateCache", arg0, arg1);
    }

    public void updateCategories(java.util.List arg0) {
        fireChange("updateCategories", arg0);
    }

    public void updateCategory(com.selsaza.psnext.portfoliocontrol.PortfolioFolder arg0) {
        fireChange("updateCategory", arg0);
    }

    public void updateExportScenarios(boolean arg0) {
        fireChange("updateExportScenarios", arg0);
    }

    public void updateItemStates(Class arg0, java.util.HashMap arg1) {
        fireChange("updateItemStates", arg0, arg1);
    }

    public void updateItems(Class arg0, java.util.HashMap arg1) {
        fireChange("updateItems", arg0, arg1);
    }

    public void updateKeys() {
        fireChange("updateKeys");
    }

    public void updateLocks(long arg0, long arg1, long arg2, boolean arg3) {
        fireChange("updateLocks", arg0, arg1, arg2, arg3);
    }

    public void updateObject(com.selsaza.psnext.mywork.MyWorkTaskPreference arg0) {
        fireChange("updateObject", arg0);
    }

    public void updatePortfolioFolders(com.selsaza.psnext.util.LinkedNodeList arg0, com.selsaza.psnext.util.LinkedNodeList arg1) {
        fireChange("updatePortfolioFolders", arg0, arg1);
    }

    public void updateUserRoles() {
        fireChange("updateUserRoles");
    }

    public long upperGeneration = Long.MAX_VALUE;

    public Object userToken;

    public boolean usesPersonUserJoin() {
        return usesPersonUserJoinValue;
    }

    public void v() {
        fireChange("v");
    }

    public void validate(com.selsaza.psnext.framework.ValidateRequirements arg0, boolean arg1) {
        fireChange("validate", arg0, arg1);
    }

    public void validate(com.selsaza.psnext.dbinterface.Database arg0, com.selsaza.psnext.framework.ValidateRequirements arg1, boolean arg2) {
        fireChange("validate", arg0, arg1, arg2);
    }

    public void validateInDatabase(com.selsaza.psnext.dbinterface.Database arg0, com.selsaza.psnext.framework.ValidateRequirements arg1, boolean arg2) {
        fireChange("validateInDatabase", arg0, arg1, arg2);
    }

    public void validateLocal(com.selsaza.psnext.framework.ValidateRequirements arg0, boolean arg1) {
        fireChange("validateLocal", arg0, arg1);
    }

    public void validateRequirements(com.selsaza.psnext.framework.ValidateRequirements arg0, boolean arg1) {
        fireChange("validateRequirements", arg0, arg1);
    }

    public void validateWith(com.selsaza.psnext.dbinterface.Database arg0, com.selsaza.psnext.framework.ProjectHash.HashFinderReq arg1, boolean arg2) {
        fireChange("validateWith", arg0, arg1, arg2);
    }

    public long viewDefinitions;

    public ViewFieldListProvider viewFieldListFor(int providerId) {
        return getViewFieldListProvider(providerId);
    }

    public java.util.Iterator viewFieldListProviders() {
        return getViewFieldListProviders();
    }

    public java.util.Iterator viewFieldLists() {
        return getViewFieldListProviders();
    }

    public java.util.Iterator viewFieldProviders() {
        return getViewFieldListProviders();
    }

    public java.util.Iterator viewProviderIterator() {
        return getViewFieldListProviders();
    }

    public java.util.Set workPackageSet = new java.util.HashSet();

    public java.util.Set workPackages = new java.util.HashSet();


    /**
     * An object the sandbox loads from the server as one piece, versioned by its internal version.
     */
    public interface ServerLoader {
        String getType();
        String getName();
        long getFlag();
        int getInternalVersion();
        void setInternalVersion(int version);
        boolean apply(Sandbox sandbox, Tandem tandem);
        boolean applyTandem(Sandbox sandbox, Tandem tandem);
        Object getSerializableObject(Database database, long changeNum);
        boolean isResidentOnServer();
        void unload(boolean markDirty);
        void load(Database database) throws ExtException;
    }

    /**
     * A loaded object sent with its version.
     */
    public static class Tandem implements Serializable {
        private static final long serialVersionUID = 1L;
        public int version;
        public Object data;
        public Object object;
        public Object payload;

        public Tandem() {
        }

        public Tandem(Object object, int version) {
            this.object = object;
            this.data = object;
            this.payload = object;
            this.version = version;
        }

        public int getVersion() {
            return version;
        }
    }

    /**
     * Thrown when the local cache had to be cleared while loading.
     */
    public static class HadToClearCacheException extends ExtException {
        private static final long serialVersionUID = 1L;

        public HadToClearCacheException(String message) {
            super(message);
        }
    }

    /**
     * A setup list of the sandbox, kept in one record of the setup table under its type name.
     */
    public abstract static class SandboxSetupList extends PersistentSetupList {
        private static final long serialVersionUID = 1L;
        private final String type;
        private final long flag;

        protected SandboxSetupList(String type, long flag) {
            this.type = type;
            this.flag = flag;
        }

        @Override
        public String getType() {
            return type;
        }

        @Override
        public String getName() {
            return type;
        }

        @Override
        public long getFlag() {
            return flag;
        }

        @Override
        public boolean apply(Sandbox sandbox, Tandem tandem) {
            return applyTandem(sandbox, tandem);
        }

        @Override
        public void resetVolatileData() {
        }

        @Override
        public Object clone() {
            try {
                SandboxSetupList copy = getClass().newInstance();
                copy.copyFrom(this);
                return copy;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /** The items of this list. */
        public NamedItemList getItems() {
            return getItemList();
        }

        /** The items of this list. */
        public NamedItemList getList() {
            return getItemList();
        }

        /**
         * Prepares this list as the default setup record of a new database: the sandbox keeps it as its
         * loader of this kind, and it takes in the items the sandbox holds for the kind (see sandboxItems).
         */
        public void initialize(Sandbox sandbox) {
            if (sandbox.getLoader(getClass()) == null)
                sandbox.serverLoaders.add(this);
            NamedItemList items = sandboxItems(sandbox);
            if (items != null && items != getItemList())
                getItemList().assign(items, false);
        }

        /** The items the sandbox holds apart from this list for its kind; null when it keeps them in this list. */
        protected NamedItemList sandboxItems(Sandbox sandbox) {
            return null;
        }
    }

    /** The view definitions of the database. */
    public static class PersistentViewDefinitionList extends SandboxSetupList {
        private static final long serialVersionUID = 1L;

        public PersistentViewDefinitionList() {
            super("ViewDefinitions", 0x20000000L);
        }

        @Override
        public NamedItemList createItemList() {
            return new NamedItemList();
        }

        public NamedItemList getDefinitions() {
            return getItemList();
        }

        /** Files a newly created view definition in the list, in name order. */
        public void addDefinition(com.selsaza.psnext.dbinterface.ViewDefinition definition) {
            getDefinitions().insertSorted(definition);
        }

        @Override
        protected NamedItemList sandboxItems(Sandbox sandbox) {
            return sandbox.getViewDefinitions();
        }
    }

    /** The custom commands (client commands and events). */
    public static class PersistentCustomCommandList extends SandboxSetupList {
        private static final long serialVersionUID = 1L;

        public PersistentCustomCommandList() {
            super("CustomCommands", 0x80000000000L);
        }

        @Override
        public NamedItemList createItemList() {
            return new CustomCommandList();
        }

        public CustomCommandList getCommands() {
            return (CustomCommandList) getItemList();
        }

        /** The settings of the custom commands: this list. */
        public PersistentCustomCommandList getSettings() {
            return this;
        }

        /** True when custom commands are defined. */
        public boolean isEnabled() {
            return !getItemList().isEmpty();
        }
    }

    /** The user roles. */
    public static class PersistentUserRoleList extends SandboxSetupList {
        private static final long serialVersionUID = 1L;

        public PersistentUserRoleList() {
            super("UserRoles", 0x100000000000L);
        }

        @Override
        public NamedItemList createItemList() {
            return new UserRoleList();
        }

        /** A new database gets the built-in roles (as the 5.0 conversion gives them) and the no-rights role. */
        @Override
        public void initialize(Sandbox sandbox) {
            super.initialize(sandbox);
            if (getItemList().isEmpty())
                for (int i = 0; i < UserRoleObject.builtInRoles.length; ++i)
                    getItemList().add((UserRoleObject) UserRoleObject.builtInRoles[i].clone());
            ((UserRoleList) getItemList()).ensureAdminRole(sandbox);
        }

        /** Once loaded, the roles' workspaces are resolved against the sandbox's workspace list. */
        @Override
        public void markLoaded(Sandbox sandbox) {
            super.markLoaded(sandbox);
            ((UserRoleList) getItemList()).ensureAdminRole(sandbox);
        }
    }

    /** The work schedules. */
    public static class PersistentWorkScheduleList extends SandboxSetupList {
        private static final long serialVersionUID = 1L;

        public PersistentWorkScheduleList() {
            super("WorkSchedules", 0x400L);
        }

        @Override
        public NamedItemList createItemList() {
            return new WorkScheduleList();
        }

        @Override
        public WorkScheduleList getList() {
            return (WorkScheduleList) getItemList();
        }

        /**
         * Prepares the calendars of a new database (the sandbox's calendars are this list): the ones
         * already stored are read straight from the database (the sandbox's request context is not
         * needed for that), and when there is none the default calendar is the standard working week
         * (Monday to Friday, 8:00-12:00 and 13:00-17:00), as a new calendar of the calendar page is.
         */
        public void initialize(com.selsaza.psnext.dbinterface.DBReqHeader context, Database database, SessionData session)
                throws com.selsaza.psnext.dbinterface.DBInterfaceException {
            try {
                loadWithSession(database, session, null);
            } catch (ExtException e) {
                throw com.selsaza.psnext.dbinterface.DBInterfaceException.wrap(e, this, "Failed to read the stored calendars");
            }
            if (getList().isEmpty())
                getList().add(new WorkSchedule(new com.selsaza.psnext.util.PlainTimeZone(), "default"));
            getList().ensureDefaultSchedule();
        }
    }

    /** The work flows, one list per kind. */
    public static class PersistentWorkFlowLists extends SandboxSetupList {
        private static final long serialVersionUID = 1L;

        public PersistentWorkFlowLists() {
            super("WorkFlows", 0x400000000000L);
        }

        @Override
        public NamedItemList createItemList() {
            return new NamedItemList();
        }

        /** Old record layout (entries: the work flow list, then ACL and item lists): its work flow list. */
        public com.selsaza.psnext.workflow.WorkFlowList getWorkFlowList() {
            return (com.selsaza.psnext.workflow.WorkFlowList) entryOf(com.selsaza.psnext.workflow.WorkFlowList.class, 0);
        }

        /** Old record layout: its first work flow ACL list (project kind), null if none. */
        public com.selsaza.psnext.workflow.WorkFlowACLList getFirstAclList() {
            return (com.selsaza.psnext.workflow.WorkFlowACLList) entryOf(com.selsaza.psnext.workflow.WorkFlowACLList.class, 0);
        }

        /** Old record layout: its second work flow ACL list, null if none. */
        public com.selsaza.psnext.workflow.WorkFlowACLList getSecondAclList() {
            return (com.selsaza.psnext.workflow.WorkFlowACLList) entryOf(com.selsaza.psnext.workflow.WorkFlowACLList.class, 1);
        }

        /** Old record layout: its first work flow item list (project kind), null if none. */
        public com.selsaza.psnext.workflow.WorkFlowItemList getFirstItemList() {
            return (com.selsaza.psnext.workflow.WorkFlowItemList) entryOf(com.selsaza.psnext.workflow.WorkFlowItemList.class, 0);
        }

        /** Old record layout: its second work flow item list, null if none. */
        public com.selsaza.psnext.workflow.WorkFlowItemList getSecondItemList() {
            return (com.selsaza.psnext.workflow.WorkFlowItemList) entryOf(com.selsaza.psnext.workflow.WorkFlowItemList.class, 1);
        }

        /** The index-th entry of the record that is of the given class, in entry order; null if there is none. */
        private Object entryOf(Class<?> kind, int index) {
            int seen = 0;
            for (Object entry : getItemList()) {
                if (kind.isInstance(entry) && seen++ == index)
                    return entry;
            }
            return null;
        }
    }

    /** The fiscal periods (fiscal time scales) of the database. */
    public static class PersistentFiscalPeriodList extends SandboxSetupList {
        private static final long serialVersionUID = 1L;

        public PersistentFiscalPeriodList() {
            super("FiscalPeriods", 0x4L);
        }

        @Override
        public NamedItemList createItemList() {
            return new FiscalPeriodList();
        }

        @Override
        public FiscalPeriodList getList() {
            return (FiscalPeriodList) getItemList();
        }
    }

    /** The matrix lookups of the database (setup record "MatrixLookupList", as MatrixLookup.MatrixList). */
    public static class PersistentMatrixLookupList extends SandboxSetupList {
        private static final long serialVersionUID = 1L;

        public PersistentMatrixLookupList() {
            super("MatrixLookupList", 0x400000L);
        }

        @Override
        public NamedItemList createItemList() {
            return new NamedItemList();
        }
    }

    /** The project validation rules. */
    public static class PersistentProjectValidationRuleList extends SandboxSetupList {
        private static final long serialVersionUID = 1L;

        public PersistentProjectValidationRuleList() {
            super("ProjectValidationRules", 0x1000000000000L);
        }

        @Override
        public NamedItemList createItemList() {
            return new ProjectValidationRuleList();
        }

        @Override
        protected NamedItemList sandboxItems(Sandbox sandbox) {
            return sandbox.getProjectValidationRules();
        }
    }

    /** The assignment options of the whole database. */
    public static class PersistentAssignmentOptions extends SandboxSetupList {
        private static final long serialVersionUID = 1L;

        public PersistentAssignmentOptions() {
            super("AssignmentOptions", 0x4000000L);
        }

        @Override
        public NamedItemList createItemList() {
            return new NamedItemList();
        }

        /** The system options item of this record (added with the default options when missing). */
        private SystemAssignmentOptions options() {
            for (Object item : getItemList())
                if (item instanceof SystemAssignmentOptions)
                    return (SystemAssignmentOptions) item;
            SystemAssignmentOptions options = new SystemAssignmentOptions();
            getItemList().add(options);
            return options;
        }

        /** The system-wide assignment options (the setup page edits this object). */
        public com.selsaza.psnext.projectplanner.AssignmentOptions getAssignmentOptions() {
            return options().options;
        }

        /** Whether the users' own assignment options are forced to match the system ones. */
        public boolean isForceUserOptions() {
            return options().forceUserOptions;
        }

        public void setForceUserOptions(boolean force) {
            options().forceUserOptions = force;
        }

        /** A new database gets the default assignment options, not forced on the users. */
        @Override
        public void initialize(Sandbox sandbox) {
            super.initialize(sandbox);
            options();
        }

        /** The system assignment options, stored as the one item of the record. */
        public static class SystemAssignmentOptions implements NamedItem, Serializable {
            private static final long serialVersionUID = 1L;
            public boolean forceUserOptions;
            public com.selsaza.psnext.projectplanner.AssignmentOptions options =
                    new com.selsaza.psnext.projectplanner.AssignmentOptions();

            @Override
            public String getName() {
                return "AssignmentOptions";
            }
        }
    }

    /** The access control lists of the database (one NamedACL per kind of object). */
    public static class PersistentAccessSetup extends SandboxSetupList {
        private static final long serialVersionUID = 1L;

        public PersistentAccessSetup() {
            super("AccessSetup", 0x2000000L);
        }

        @Override
        public NamedItemList createItemList() {
            return new ACLList();
        }

        public ACLList getAcls() {
            return (ACLList) getItemList();
        }

        @Override
        protected NamedItemList sandboxItems(Sandbox sandbox) {
            return sandbox.getNamedACLs();
        }

        /** The kinds whose default ACLs the default permissions page edits. */
        private static final String[] DEFAULT_PERMISSION_KEYS = { "AccessResourceBundle", "AccessCostBundle",
                "AccessUserBundle", "AccessOrgDocBundle", "AccessOrgIssueBundle", "AccessOrgSetupBundle" };

        /** A new database gets the default ACL of each kind the default permissions page edits. */
        @Override
        public void initialize(Sandbox sandbox) {
            super.initialize(sandbox);
            for (String key : DEFAULT_PERMISSION_KEYS)
                getAcls().getNamedAcl(key);
        }

        /** 3.0f: an ACL kind stored more than once keeps its first entry only. */
        public void convertFor30f() {
            getAcls().removeDuplicates();
        }

        /** 5.0: the organization collaboration ACL is split into the document and issue ACLs. */
        public void convertFor50() {
            getAcls().migrateCollaborationBundle();
        }
    }

    /** The id formats of the database. */
    public static class PersistentIdSetup extends SandboxSetupList {
        private static final long serialVersionUID = 1L;

        public PersistentIdSetup() {
            super("IdSetup", 0x4000000000000L);
        }

        @Override
        public NamedItemList createItemList() {
            return new NamedItemList();
        }
    }

    /** The XML export scenarios of the database. */
    public static class PersistentExportScenarioList extends SandboxSetupList {
        private static final long serialVersionUID = 1L;

        public PersistentExportScenarioList() {
            super("ExportScenarios", 0x0004000000000000L);
        }

        @Override
        public NamedItemList createItemList() {
            return new NamedItemList();
        }
    }

    /** The style sheets of the database. */
    public static class PersistentStyleSheetList extends SandboxSetupList {
        private static final long serialVersionUID = 1L;

        public PersistentStyleSheetList() {
            super("StyleSheets", 0x2000000000000L);
        }

        @Override
        public NamedItemList createItemList() {
            return new NamedItemList();
        }

        @Override
        protected NamedItemList sandboxItems(Sandbox sandbox) {
            return sandbox.getStyleSheets();
        }
    }

    /** The forms (templates) of the database. */
    public static class PersistentFormSetup extends SandboxSetupList {
        private static final long serialVersionUID = 1L;

        public PersistentFormSetup() {
            super("FormSetup", 0x8000000000000L);
        }

        @Override
        public NamedItemList createItemList() {
            return new NamedItemList();
        }

        /** 5.0: every form gets an internal id from the database. */
        public void convertFor50(Sandbox sandbox, Database database, SessionData session) throws ExtException {
            getItemList().setInternalIds(database, session);
        }
    }

    /** An object with its two companions, as a referencer passes them on. */
    /** An access update of a project: the project, the item (user, organization ...) it gives access and the ids sent along. */
    public static class ObjectTriple {
        public com.selsaza.psnext.projectplanner.Project first;
        public com.selsaza.psnext.util.InternalIdProvider second;
        public Object third;

        public ObjectTriple(com.selsaza.psnext.projectplanner.Project first, com.selsaza.psnext.util.InternalIdProvider second, Object third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }
    }
}
