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
import com.selsaza.psnext.projectplanner.ProjectAccess;
import com.selsaza.psnext.projectplanner.ProjectValidationRuleList;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskView;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.InternalIdProvider;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.NewIdProvider;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.UnresolvableMode;
import com.selsaza.psnext.approval.ApprovalPerson;
import com.selsaza.psnext.approval.ApprovalSummaryPrefItem;
import com.selsaza.psnext.approval.SampleSummaryPerson;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.ClientFrame;
import com.selsaza.psnext.client.ClientSession;
import com.selsaza.psnext.client.InstanceManager;
import com.selsaza.psnext.client.PersistentClientSession;
import com.selsaza.psnext.client.SandboxSynchronizer;
import com.selsaza.psnext.collaboration.CollaborationDataCache;
import com.selsaza.psnext.collaboration.CollaborationFieldDefinitions;
import com.selsaza.psnext.collaboration.CollaborationState;
import com.selsaza.psnext.collaboration.ForumThreadHash;
import com.selsaza.psnext.collaboration.PostHash;
import com.selsaza.psnext.collaboration.SampleForumFile;
import com.selsaza.psnext.collaboration.SampleForumPost;
import com.selsaza.psnext.collaboration.SampleIssue;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.costmgr.CostCategory;
import com.selsaza.psnext.costmgr.CostList;
import com.selsaza.psnext.costmgr.CostProcessor;
import com.selsaza.psnext.costmgr.CostTable;
import com.selsaza.psnext.costmgr.SampleCost;
import com.selsaza.psnext.costmgr.SampleCostCategory;
import com.selsaza.psnext.costmgr.SampleXMLCost;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.docking.Port;
import com.selsaza.psnext.fieldengine.AliasMapList;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.FieldACLList;
import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.fieldengine.FieldCostPerUnitData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDependencySolver;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldListProviderList;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.fieldengine.FieldSetList;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.fieldengine.FilterList;
import com.selsaza.psnext.fieldengine.PickListCollection;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.fieldengine.StatusIconMapList;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.fieldengine.ViewBasedDatedField;
import com.selsaza.psnext.fieldengine.ViewBasedListField;
import com.selsaza.psnext.fieldengine.ViewBasedNormalField;
import com.selsaza.psnext.fieldengine.WorkspaceFieldListProvider;
import com.selsaza.psnext.framework.customize.CustomCommandEventInfo;
import com.selsaza.psnext.framework.customize.ExternalCommandInfo;
import com.selsaza.psnext.framework.customize.UICommandInfo;
import com.selsaza.psnext.framework.layout.LayoutItem;
import com.selsaza.psnext.framework.layout.LayoutPreferenceList;
import com.selsaza.psnext.framework.layout.PersistentWorkspaceList;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.importexport.ExportScenario;
import com.selsaza.psnext.mail.EmailExceptionManager;
import com.selsaza.psnext.mail.SampleBatchAsgnSum;
import com.selsaza.psnext.mail.SampleBatchIssueSum;
import com.selsaza.psnext.mywork.MyTaskInputsHash;
import com.selsaza.psnext.mywork.MyWorkTaskPreference;
import com.selsaza.psnext.mywork.SampleCalendarInputs;
import com.selsaza.psnext.mywork.SampleMyWorkTaskFieldProvider;
import com.selsaza.psnext.mywork.SampleTimesheet;
import com.selsaza.psnext.mywork.TimesheetAssignment;
import com.selsaza.psnext.mywork.TimesheetPersistentOptionData;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolderTable;
import com.selsaza.psnext.portfoliocontrol.SamplePortfolioFolder;
import com.selsaza.psnext.portfoliocontrol.SandboxRankingData;
import com.selsaza.psnext.projectplanner.AssignmentOptions;
import com.selsaza.psnext.projectplanner.BasicProjectInfoProvider;
import com.selsaza.psnext.projectplanner.DeluxeProjectList;
import com.selsaza.psnext.projectplanner.ProjectList;
import com.selsaza.psnext.projectplanner.DistrViewPreference;
import com.selsaza.psnext.projectplanner.ProjectProcessor;
import com.selsaza.psnext.projectplanner.ResourceRequest;
import com.selsaza.psnext.projectplanner.ResourceRequestMap;
import com.selsaza.psnext.projectplanner.SampleAsgnSummary;
import com.selsaza.psnext.projectplanner.SampleLaborAssignment;
import com.selsaza.psnext.projectplanner.SampleNonLaborAssignment;
import com.selsaza.psnext.projectplanner.SampleProject;
import com.selsaza.psnext.projectplanner.SampleResourceRequest;
import com.selsaza.psnext.projectplanner.SampleTask;
import com.selsaza.psnext.projectplanner.SampleTaskLink;
import com.selsaza.psnext.projectplanner.SampleTaskStep;
import com.selsaza.psnext.projectplanner.UpdateQueue;
import com.selsaza.psnext.reports.CannedReportObject;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.reports.MasterReportList;
import com.selsaza.psnext.reports.RefreshScheduler;
import com.selsaza.psnext.reports.ReportStateChange;
import com.selsaza.psnext.resourcemgr.BaseLaborResource;
import com.selsaza.psnext.resourcemgr.BaseLaborResourceTable;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.LaborResourceList;
import com.selsaza.psnext.resourcemgr.RbsFormat;
import com.selsaza.psnext.resourcemgr.ResourceCommitment;
import com.selsaza.psnext.resourcemgr.ResourceProcessor;
import com.selsaza.psnext.resourcemgr.ResourceRequestList;
import com.selsaza.psnext.resourcemgr.SampleJobClassification;
import com.selsaza.psnext.resourcemgr.SampleResource;
import com.selsaza.psnext.resourcemgr.SampleResourceCommitment;
import com.selsaza.psnext.resourcemgr.SampleSkill;
import com.selsaza.psnext.resourcemgr.Skill;
import com.selsaza.psnext.servlet.ServletJobDefinition;
import com.selsaza.psnext.setup.CacheManager;
import com.selsaza.psnext.setup.ConfigImportManager;
import com.selsaza.psnext.setup.CurrencySetup;
import com.selsaza.psnext.setup.DefineFieldsPanel;
import com.selsaza.psnext.setup.EmailPanel;
import com.selsaza.psnext.setup.EmailSetupObject;
import com.selsaza.psnext.setup.GlobalFlag;
import com.selsaza.psnext.setup.IssueTypeObject;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.setup.LocalizableProvider;
import com.selsaza.psnext.setup.MatrixLookupRegistry;
import com.selsaza.psnext.setup.MenuExclusions;
import com.selsaza.psnext.setup.PersistentInterLinkMapList;
import com.selsaza.psnext.setup.PersistentPortfolioList;
import com.selsaza.psnext.setup.SecurityObject;
import com.selsaza.psnext.setup.SolutionBundle;
import com.selsaza.psnext.setup.TemplateSetup;
import com.selsaza.psnext.setup.TimeTrackingObject;
import com.selsaza.psnext.setup.WorkFlowSetupObject;
import com.selsaza.psnext.spreadsheet.GridRowModel;
import com.selsaza.psnext.sysadmin.SampleUser;
import com.selsaza.psnext.sysadmin.SampleXMLUser;
import com.selsaza.psnext.sysadmin.UserGridDataModel;
import com.selsaza.psnext.sysadmin.UserList;
import com.selsaza.psnext.sysadmin.UserOrganizerStatics;
import com.selsaza.psnext.sysadmin.UserProcessor;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.EditableNamedItemList;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.HCSlot;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.MessageNotifier;
import com.selsaza.psnext.util.MutableNamedItem;
import com.selsaza.psnext.util.NamedItemCollection;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.PlainTimeZone;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.ServletJobNamedItemList;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.TabIdProvider;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.ViewDefNamedItemList;
import com.selsaza.psnext.workflow.WorkFlowACLList;
import com.selsaza.psnext.workflow.WorkFlowItem;
import com.selsaza.psnext.workflow.WorkFlowItemList;
import com.selsaza.psnext.workflow.WorkFlowList;
import com.selsaza.psnext.workflow.WorkFlowNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.awt.Component;
import java.net.URL;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.log4j.Logger;
import javax.swing.tree.TreeNode;
import unnamed.DataProviderEvent;
import unnamed.WorkflowActionListener;

/**
 * The store of the objects a client or a server session has loaded: projects, resources, users, organizations,
 * setup lists, preferences and views, with the message bus that tells the views of their changes and the undo
 * manager of the edits made to them.
 * <p>
 * Objects are registered by their class and key (internal id, else name) and found again by class and key; the
 * setup lists are loaded from the database by the sandbox's server loaders. The sandbox's parts (lists, managers,
 * settings) are created on first use and can be replaced through their setters.
 */
public class Sandbox implements SandboxProvider, FieldSandbox {

    public static final Logger logger = Logger.getLogger(Sandbox.class);

    /** Message code fired on the sandbox's message bus when its content changes. */
    public static final int SANDBOX_CHANGED = 7000;

    /** Listeners of the changes announced through the static notifications (Sandbox.notifyChanged ...). */
    private static final SandboxMessenger staticEvents = new SandboxMessenger(null);

    /** The loaders of the setup lists this sandbox loads from the database or the server. */
    protected final List<ServerLoader> serverLoaders = new ArrayList<ServerLoader>();

    private Hashtable aclAccessMappings;
    private Slot activationPeriod = new Slot();
    private Component activeComponentComponent;
    private long activeTab;
    private boolean alValue;
    private boolean allowsMissingUsersValue;
    private Slot approvalWindow = new Slot();
    private AssignableSource assignableSource;
    private Vector assignmentProvider;
    private Object assignmentUpdateFieldList;
    private Set auditLogPreferences;
    private SampleAsgnSummary asgnSummaryFields;
    private SampleBatchAsgnSum batchAsgnFields;
    private SampleBatchIssueSum batchIssueFields;
    private SampleCalendarInputs calendarFields;
    private Object cache;
    private CacheManager cacheManager;
    private Object cachedTimeTracking;
    private Map calendarInputsCache;
    private Object checkModifiableValue;
    private ClientFrame clientFrame;
    private Object clientSession;
    private CollaborationDataCache collaborationDataCache;
    private CollaborationState collaborationState;
    private Map combinedProjects;
    private WorkflowActionListener commandExecutor;
    private SamplePortfolioFolder portfolioFolderFields;
    private SampleXMLUser xmlUserFields;
    private SampleXMLCost xmlCostFields;
    private URL connectionContext;
    private WorkSchedule.Context context2;
    private ContextManager contextManager;
    private FieldCostData.costFormat costFormat;
    private CostList costList;
    private Set costResources;
    private Object cpValue;
    private AliasMapList.AliasMap currentAliasMap;
    private long currentDateMillis;
    private HashSet currentRoles;
    private DataSet dataSet;
    private Database database;
    private int defaultCostFormatIndex;
    private Object defaultFieldList;
    private LockSet definitionLocks;
    private FieldDependencySolver dependencySolver;
    private boolean dirty;
    private SampleForumFile documentFieldList;
    private boolean editMode;
    private EditSupport editSupport;
    private EditableNamedItemList editableNamedItemList;
    private boolean editing;
    private EmailSetupObject emailSetupObject;
    private EmailExceptionManager exceptionMgr;
    private Set externalCommands;
    private FieldFormat fieldFormat;
    private Object fieldGeneration;
    private PersistentFieldGroupSetup fieldGroupSetup;
    private FieldSandboxUtilities fieldSandboxUtilities;
    private boolean fieldsEditing;
    private CollaborationFieldDefinitions fileFieldDefinitions;
    private ProjectFilterEngine filterEngine;
    private FilterField filterField;
    private Organization firstHierarchy;
    private SortContext firstSortContext;
    private FiscalPeriodList fiscalPeriodList;
    private Object fiscalPeriods;
    private PortfolioFolder folderHierarchy;
    private boolean formulasChanged;
    private boolean formulasPending;
    private ForumFileHash forumFileHash;
    private SampleForumPost forumPostFields;
    private ForumThreadHash forumThreads;
    private Object framework;
    private Set fromSolutionFlags;
    private boolean futureApprovalEnabled;
    private Object generalFieldList;
    private Global global;
    private Object globalData;
    private Object groupTree;
    private SampleCostCategory groupingFields;
    private HierarchicalCategory hierarchicalCategory;
    private IdGenerator idGenerator;
    private Hashtable idMap;
    private boolean importMode;
    private ImportTracker importTracker = new ImportTracker();
    private LaborResourceList importedResources;
    private boolean importing;
    private InstanceState instanceState;
    private InterLinkMapList interLinkMapList;
    private InternalFields internalFields;
    private CollaborationFieldDefinitions issueFieldDefinitions;
    private IssueHash issueHash;
    private IssueTypeObject issueTypeObject;
    private LockSet itemLocks;
    private Object items;
    private Hashtable jobClassHashtable;
    private Hashtable jobClassMappings;
    private JobClassification jobClassification;
    private Object laborAssignmentFields;
    private LaborResourceList laborResourceList;
    private String languageCode;
    private String launcherKey;
    private LayoutPreferenceList layoutPreferenceList;
    private LayoutSelection layoutSelection;
    private LinkedNodeList linkedNodeList;
    private boolean loadInactiveResources;
    /** The kinds of data (loader flag bits) this sandbox has loaded. */
    private long loadedMask;
    private boolean lockFailed;
    private SandboxLock lockablePO;
    /** The current object of each category (setCurrentObject). */
    private final Map<Integer, Object> currentObjects = new HashMap<Integer, Object>();
    /** The undo manager of each tab, by tab flag. */
    private final Map<Long, ExtUndoManager> tabUndoManagers = new HashMap<Long, ExtUndoManager>();
    /** True when the sandbox works on local data only (offline, nothing sent to a server). */
    public boolean localOnly;
    private Locker locker;
    private LogPreferenceList logPreferenceList;
    private boolean logPreferencesEditing;
    private MatrixLookupRegistry lookupRegistry;
    private MasterReportList masterReportList;
    private boolean matrixLookupsEditing;
    private MenuExclusions menuExclusions;
    private MessageNotifier messageNotifier;
    private long minimumDate;
    private MissingTaskSet missingTasks;
    private SerializableReferenceProvider modified;
    private MyTaskInputsHash myTaskInputsHash;
    private NamedItemList genericItems;
    private NamedItemList namedItemList;
    private boolean needsFieldListSaveValue;
    private SampleNonLaborAssignment nonLaborAssignmentFields;
    private Object objectCache;
    private int openMode;
    private Set openProjects2;
    private Object optionsState;
    private Hashtable orgMappings;
    private Organization organization;
    private Object pageSetupList;
    private Slot period = new Slot();
    private PersistentClientSession persistentClientSession;
    private Organization inactiveOrgRoot;
    private PersistentTypeLists persistentTypeLists;
    private PersistentWorkspaceList persistentWorkspaceList;
    private TemplateSetup.TemplateEditInfoList templateEditInfoList;
    private boolean plannerMode;
    private PortfolioFolder portfolioFolder;
    private Object preferencesHolder;
    private Object primaryFields;
    private Project project;
    private ProjectCache projectCache;
    private DeluxeProjectList projectList;
    private ProjectValidationRuleList projectValidationRuleList;
    private boolean protectedValue;
    private TaskHash queryEngine;
    private SampleNonLaborAssignment rateFields;
    private RbsFormat rbsFormat;
    private ReOrganization reOrganization;
    private LaborResource referenceResource;
    /** The resources linked to each organization, job classification and skill (by the object). */
    private final Map<Object, List<LaborResource>> resourceLinks = new HashMap<Object, List<LaborResource>>();
    private RefreshScheduler refreshScheduler;
    private ReportLayoutManager reportLayoutManager;
    private ReportStateChange reportStateChange;
    private MasterReportList repository;
    private ResourceCommitmentHash resourceCommitmentHash;
    private ResourceContext resourceContext;
    private Object resourceDataPool;
    private JobClassification resourceHierarchy;
    private ResourceRequestHash resourceRequestHash;
    private ResourceRequestList resourceRequestList;
    private ResourceRequestMap resourceRequestMap;
    private EmailPermissions rolePermissions;
    private Object root;
    private RowModelNotifier rowModelNotifier;
    private SampleCost sampleCost;
    private SampleCostCategory sampleCostCategory;
    private SampleIssue sampleIssue;
    private SampleJobClassification sampleJobClassification;
    private SampleLaborAssignment sampleLaborAssignment;
    private SampleOrganization sampleOrganization;
    private SampleProject sampleProject;
    private SampleReOrganization sampleReOrganization;
    private SampleResource sampleResource;
    private SampleSkill sampleSkill;
    private SampleTask sampleTask;
    private SampleTaskLink sampleTaskLink;
    private SampleTimesheet sampleTimesheet;
    private SampleUser sampleUser;
    private SandboxEditSupport sandboxEditSupport;
    private SandboxMessenger sandboxMessenger;
    private SandboxRankingData sandboxRankingData;
    private boolean saved;
    private GanttLabelDefaults scheduledLabelDefaults;
    private ToolTipScheduler scheduler;
    private ScratchTables scratchTables;
    private SortContext secondSortContext;
    private Object secondaryFields;
    private SecurityObject securityObject;
    private LockSet sessionLocks;
    private boolean setupActive;
    private Object setupData;
    private boolean setupMode;
    private Skill skill;
    private Hashtable skillIdMap;
    private Hashtable skillMappings;
    private boolean snapshotHeader;
    private boolean snapshotSuppressed;
    private Object softAssignmentStatus;
    private int sortOption;
    private StateHolder stateHolder;
    private Skill staticHierarchy;
    private Object styleList;
    private SandboxSynchronizer synchronizer;
    private Task task;
    private TasksheetAssignmentHash tasksheetAssignmentHash;
    private TasksheetTaskHash tasksheetTaskHash;
    private TemplateSetup templateSetupTemplateSetup;
    private SortContext thirdSortContext;
    private TimeTrackingObject timeTrackingObject;
    private TimeZone timeZone;
    private boolean timesheetApprovalEnabled;
    private TimesheetHash timesheetHash;
    private TimesheetPeriods timesheetPeriods;
    private boolean tracking;
    private int transactionMode;
    private TreeNode treeNode;
    private GanttLabelDefaults unscheduledLabelDefaults;
    private UpdateQueue updateQueue;
    private User user;
    private UserGridDataModel userGridDataModel;
    private UserList userList;
    private UserList.AlwaysFindsUserList userListAlwaysFindsUserList;
    private UserOptions userOptions;
    private UserOptionsListener userOptionsListener;
    private UserOptionsOverride userOptionsOverride;
    private EmailPermissions userPermissions;
    private UserRoleList userRoleList;
    private boolean usesPersonUserJoinValue;
    private boolean validationRulesEditing;
    private int version;
    private ViewController viewController;
    private ViewDefNamedItemList viewDefNamedItemList;
    private boolean viewDefinitionsEditing;
    private boolean viewDefinitionsModified;
    private ViewManager viewManager;
    private Object viewPreferenceRecord;
    private ViewPreferences viewPreferences;
    private WorkFlowSetupObject workFlowSetupObject;
    private WorkSchedule workSchedule;
    private WorkScheduleList workScheduleList;
    private CostList workingCostList;
    private LaborResourceList workingLaborResourceList;
    private Workspace workspace;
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
        serverLoaders.add(new PersistentWorkspaceList());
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
        serverLoaders.add(new PersistentInterLinkMapList());
        serverLoaders.add(new PersistentPortfolioList());
        serverLoaders.add(new PersistentStyleSheetList());
        serverLoaders.add(new PersistentTypeLists());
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
        this.workFlowSetupObject = other.workFlowSetupObject;
        this.projectValidationRuleList = other.projectValidationRuleList;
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
        // the server's data sets and formulas refer to them as the client's do
        addPredefinedFormulas();
        WorkFlowSetupObject workFlows = WorkFlowSetupObject.loadFromDatabase(db);
        if (workFlows != null)
            setWorkFlowSetupObject(workFlows);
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

    /** Whether the sandbox holds the object; a preference item: whether one of its view preferences' lists holds it. */
    public boolean isRegistered(Object o) {
        if (o == null)
            return false;
        if (o instanceof PreferenceItem) {
            for (Object list : getViewPreferences().getAllLists())
                if (list instanceof PreferenceList && ((PreferenceList) list).containsItem((PreferenceItem) o))
                    return true;
            return false;
        }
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

    /** Tells the listeners of the sandbox's message bus that something changed. */
    protected void fireChange(String what, Object... args) {
        getMessenger().fire(args.length > 0 && args[0] != null ? args[0] : this, SANDBOX_CHANGED);
    }

    /** The tasks found missing, by project id, task id and version, so they are not looked up again. */
    public static class MissingTaskSet {
        private final Set<List<Long>> keys = new HashSet<List<Long>>();

        private static List<Long> key(long projectId, long taskId, int version) {
            return Arrays.asList(projectId, taskId, (long) version);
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

    private SampleTaskStep sampleTaskStep;

    /** The fields of a person's inputs for a task (provider 16). */
    private SampleMyWorkTaskFieldProvider.Tasks myTaskFields;

    /** The fields of a person's inputs for an assignment (provider 18). */
    private SampleMyWorkTaskFieldProvider.Assignments myAssignmentFields;

    /** The options of the user logged in on the client session of this sandbox, else the sandbox's own. */

    private ViewPreferences getDefaultViewPreferences() {
        if (viewPreferences == null) {
            viewPreferences = new ViewPreferences(this);
            register(viewPreferences);
        }
        return viewPreferences;
    }

    /** The field list of a field data provider id (TemplateSetup's categories): the sandbox's own list, else one read with the field definitions. */
    public DefaultFieldListProvider getProviderFieldList(int providerId) {
        DefaultFieldListProvider list = builtInFieldList(providerId);
        return list != null ? list : getFieldListProvider(providerId);
    }

    /** The sandbox's own field list of a built-in kind (provider id), null for the other ids. */
    private DefaultFieldListProvider builtInFieldList(int providerId) {
        switch (providerId) {
            case 0: return getGlobal();
            case 1: return getSampleProject();
            case 2: return getSampleTask();
            case 3: return getSampleTaskLink();
            case 4: return getFieldContext();
            case 5: return getSampleLaborAssignment();
            case 6: return getSampleResource();
            case 7: return getSampleOrganization();
            case 8: return getSampleJobClassification();
            case 9: return getSampleSkill();
            case 10: return getPersonFieldProvider();
            case 11: return getSampleCost();
            case 12: return getNonLaborAssignmentFields();
            case 13: return getSampleReOrganization();
            case 14: return getSampleTimesheet();
            case 15: return getCostCategoryFields();
            case 16: return getMyTaskFields();
            case 17: return getIssueFieldList();
            case 18: return getMyAssignmentFields();
            case 19: return getPortfolioFolderFields();
            case 20: return getResourceRequestProvider();
            case 21: return getCommitmentFieldList();
            case 22: return getDocumentFieldList();
            case 23: return loadFieldList(new SampleSummaryPerson());
            case 24: return getCalendarFields();
            case 25: return getAsgnSummaryFields();
            case 26: return getBatchAsgnFields();
            case 27: return getBatchIssueFields();
            case 29: return getForumPostFields();
            case 33: return loadFieldList(new WorkspaceFieldListProvider());
        }
        return null;
    }

    /** The field lists made by loadFieldList, by provider id. */
    private final Map<Integer, DefaultFieldListProvider> loadedFieldLists = new HashMap<Integer, DefaultFieldListProvider>();

    /** The sandbox's field list of the new list's provider id, else the new list, initialized and kept. */
    private DefaultFieldListProvider loadFieldList(DefaultFieldListProvider list) {
        DefaultFieldListProvider known = loadedFieldLists.get(Integer.valueOf(list.getFieldDataProviderId()));
        if (known != null)
            return known;
        list.initialize(this);
        loadedFieldLists.put(Integer.valueOf(list.getFieldDataProviderId()), list);
        return list;
    }

    public UnresolvableMode getOwnUnresolvableMode() {
        return unresolvableMode;
    }

    /** Registers the forms setup in forms mode (null when it is left): getTemplateSetup answers it. */
    public void registerFormsSetup(TemplateSetup pageSetup) {
        setTemplateSetup(pageSetup);
        fireChange("a", pageSetup);
    }

    public SampleCost getSampleCost()  {
        if (sampleCost == null) {
            sampleCost = new SampleCost();
            sampleCost.initialize(this);
            sampleCost.setupAllocatedPercent(this);
            register(sampleCost);
        }
        return sampleCost;
    }

    public long accessMode;

    public long accessRights;

    /**
     * Takes the sandbox's hold for an edit of the Solutions page (a solution's formula): the setup lists of
     * the mask (the field definitions) are locked for this session and read again; releaseLock ends it.
     */
    public void acquireLock(long id) {
        try {
            lock(id, true);
        } catch (LockException e) {
            throw new IllegalStateException(e);
        }
        getLock().setMyLock(true);
        fireChange("acquireLock", id);
    }

    public static long activeComponent;

    public long activeComponentId;

    public HashSet activeFilters = new HashSet();

    public long activeInstanceId;

    public FieldIteratorProvider activeIteratorProvider;

    public Object activeModule;

    public long activeModuleFlags;

    public Object activeProvider;

    public long activeScope;

    /** The id of the active workspace tab (set by setActiveTab). */
    public long activeTabId;

    public void addAllRequirements(ValidateRequirements validateRequirements) {
        register(validateRequirements);
        fireChange("addAllRequirements");
    }

    public void addCategory(CostCategory costCategory, boolean flag) {
        if (!costCategories.contains(costCategory))
            costCategories.add(costCategory);
        fireChange("addCategory");
    }

    /** Puts a labor resource (a new one too) among the working resources the Resources tab edits, and in the cache. */
    public void addResource(LaborResource resource) {
        getWorkingResources().add(resource);
        register(resource);
        fireChange("addResource", resource);
    }

    public void addSkill(Skill skill) {
        register(skill);
        fireChange("addSkill", skill);
    }

    public void addPortfolioFolder(PortfolioFolder portfolioFolder) {
        register(portfolioFolder);
        fireChange("addPortfolioFolder", portfolioFolder);
    }

    /** Adds the user to the sandbox's users (as an import reads it; saveUsers saves it). */
    public void addUser(User user, boolean flag) {
        register(user);
        getUsers().addUser(user);
        fireChange("addUser", user);
    }

    /** Replaces the cost category of the same internal id by this one (adds it when there is none). */
    public void updateCostCategory(CostCategory costCategory) {
        CostCategory known = getCostCategory(costCategory.getInternalId());
        if (known != null)
            costCategories.set(costCategories.indexOf(known), costCategory);
        else
            costCategories.add(costCategory);
        fireChange("updateCostCategory", costCategory);
    }

    /** Files a person again under its new id, dropping the entry of its old id. */
    public void replacePersonId(long oldId, Person person) {
        persons.remove(Long.valueOf(oldId));
        persons.put(Long.valueOf(person.getInternalId()), person);
        fireChange("replacePersonId", person);
    }

    /** Puts a cost item (a new one too) among the working cost items the Cost Items tab edits, and in the cache. */
    public void addCost(Cost cost) {
        getWorkingCosts().add(cost);
        register(cost);
        fireChange("addCost");
    }

    public void addItem(int index, Task task) {
        register(task);
        fireChange("addItem");
    }

    /** Keeps a project loaded for this sandbox's objects (not opened in a tab) in the project cache, for findProject. */
    public void addLoadedProject(Project project) {
        register(project);
        getProjectCache().add(project);
        fireChange("addLoadedProject");
    }

    /** The persons the sandbox holds, by internal id. */
    private final Map<Long, Person> persons = new LinkedHashMap<Long, Person>();

    public void addPerson(Person person, boolean flag) {
        persons.put(Long.valueOf(person.getInternalId()), person);
        fireChange("addPerson");
    }

    public void addProject(Project project) {
        register(project);
        getProjectCache().add(project);
        fireChange("addProject");
    }

    /** Files a new project (of the tab or dialog ownerId) in the project list the tabs show, as the current one of that owner. */
    public void addProject(long ownerId, Project project) {
        if (!getProjectList().nodes.contains(project)) {
            getProjectList().nodes.addLast2(project);
            getProjectList().addToCache(project);
        }
        register(project);
        mapProject(ownerId, project);
        fireChange("addProject");
    }

    public void addProjectToContext(long ownerId, Project project) {
        addProject(ownerId, project);
        getContextManager().add(ownerId, project);
        fireChange("addProjectToContext");
    }

    /**
     * Adds a published cost item (read from the server or a snapshot) to the published cost items,
     * its work schedule bound to this sandbox's calendars.
     */
    public void addPublishedCost(Cost cost) {
        if (cost.getMergeWorkSchedule() != null)
            cost.getMergeWorkSchedule().resolveFromSandbox(this);
        getPublishedCosts().addOrReplace(cost);
        register(cost);
        fireChange("addPublishedCost");
    }

    public void addReference(SerializableReferenceProvider serializableReferenceProvider) {
        register(serializableReferenceProvider);
        fireChange("addReference");
    }

    public void addSkeletonProject(Project project) {
        register(project);
        getProjectCache().add(project);
        fireChange("addSkeletonProject");
    }

    public void addTask(Collection items, Task task) {
        if (items != null && !items.contains(task))
            items.add(task);
        register(task);
        fireChange("addTask");
    }

    public void addToCache(User user, boolean flag) {
        register(user);
        fireChange("addToCache");
    }

    public void addToOrganization(Organization organization, OrganizedPO organizedPO) {
        register(organizedPO);
        fireChange("addToOrganization");
    }

    public void addUnitGroup(DefaultUnitGroup defaultUnitGroup, boolean flag) {
        if (!unitGroups.contains(defaultUnitGroup))
            unitGroups.add(defaultUnitGroup);
        fireChange("addUnitGroup");
    }

    /** Adds a published resource (read from the server or a snapshot) to the published resources. */
    public void addPublishedResource(LaborResource resource) {
        getPublishedResources().add(resource);
    }

    /** Adds the working copy of a resource to the working resources. */
    public void addWorkingResource(LaborResource resource) {
        getWorkingResources().add(resource);
    }

    /**
     * Makes sure a labor resource knows its other version (getOtherMe()): the working copy of a
     * published resource or the published one of a working copy, taken from the sandbox's lists,
     * else made from the resource as the snapshot load makes working copies; the two are linked.
     */
    public void loadOtherVersion(LaborResource resource) {
        if (resource == null || resource.getOtherMe() != null)
            return;
        boolean published = resource.isPublished();
        LaborResourceList others = published ? getWorkingResources() : getPublishedResources();
        LaborResource other = others.findById(resource.getPersonInternalId());
        if (other == null || other == resource) {
            other = new LaborResource(resource, false);
            // a counterpart not stored yet is written by the resource's save, unlocked
            other.getBaseResource().setDBstate(2);
            other.getBaseResource().setInternalLock(0);
            others.add(other);
        }
        resource.setOtherMe(other);
        other.setOtherMe(resource);
    }

    /** Adds the working copy of a cost item, its work schedule bound as above, to the working cost items. */
    public void addWorkingCost(Cost cost) {
        if (cost.getMergeWorkSchedule() != null)
            cost.getMergeWorkSchedule().resolveFromSandbox(this);
        getWorkingCosts().addOrReplace(cost);
        register(cost);
        fireChange("addWorkingCost");
    }

    /** The jobs (view generations) the event (trigger id) runs. */
    public Collection getTriggeredJobs(int eventId) {
        ArrayList triggers = new ArrayList();
        for (Iterator it = getServletJobs().iterator(); it.hasNext();) {
            ServletJobDefinition job = (ServletJobDefinition) it.next();
            if (job.hasTrigger(eventId))
                triggers.add(job);
        }
        return triggers;
    }

    public boolean al() {
        return alValue;
    }

    /** The hash providers of the labor assignments of an organization and those below it: their labor resources. */
    public ExtIterator allAssignmentHashes(Organization organization) {
        return allResources(organization);
    }

    /** The hash providers of the cost assignments of an organization and those below it: their cost items. */
    public ExtIterator allCostHashes(Organization organization) {
        return allCosts(organization);
    }

    /** The cost items of an organization and of all the organizations below it. */
    public ExtIterator allCosts(Organization organization) {
        return costsOf(organization, true);
    }

    /** The cost items whose organization is the given one (with all, or one below it). */
    private ExtIterator costsOf(Organization org, boolean all) {
        ArrayList list = new ArrayList();
        ExtIterator it = getCosts().iterator();
        for (it.reset(); it.hasNext();) {
            Cost c = (Cost) it.next();
            if (isFiledUnder(c.getOrganization(), org, all))
                list.add(c);
        }
        return new CollectionExtIterator(list);
    }

    /** The labor resources of an organization and of all the organizations below it. */
    public ExtIterator allResources(Organization organization) {
        return resourcesOf(organization, true);
    }

    /** The labor resources having the skill or a skill below it. */
    public ExtIterator allResources(Skill skill) {
        return resourcesOf(skill, true);
    }

    /** The labor resources of the job classification and of those below it. */
    public ExtIterator allResources(JobClassification jobClassification) {
        return resourcesOf(jobClassification, true);
    }

    /**
     * The labor resources filed under a category: under their organization, their job classification or
     * one of their skills, as the category is one of these; with all, also those filed under a category
     * below it.
     */
    private ExtIterator resourcesOf(BasicHierarchicalCategory category, boolean all) {
        return new CollectionExtIterator(resourceListOf(category, all));
    }

    private LinkedNodeList resourceListOf(BasicHierarchicalCategory category, boolean all) {
        LinkedNodeList list = new LinkedNodeList();
        ExtIterator it = getLaborResources().items();
        for (it.reset(); it.hasNext();) {
            LaborResource r = (LaborResource) it.next();
            if (category instanceof Skill) {
                if (r.getSkills() != null)
                    for (Object skill : r.getSkills())
                        if (isFiledUnder((BasicHierarchicalCategory) skill, category, all)) {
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
    private static boolean isFiledUnder(BasicHierarchicalCategory own,
            BasicHierarchicalCategory category, boolean all) {
        if (own == null || category == null)
            return false;
        return all ? own.isDescendantOrSelf(category) : own.getInternalId() == category.getInternalId();
    }

    public ExtIterator allResourcesOf(Organization organization) {
        return allResources(organization);
    }

    /** The flags of all the client's tabs (components 1 to 131072, see Rights.rightBitsForComponent). */
    public static long allTabFlags() {
        return 0x3FFFFL;
    }

    public boolean allowsMissingUsers() {
        return allowsMissingUsersValue;
    }

    /** The undo manager of the active tab, else the container's active one. */
    public ExtUndoManager getActiveUndoManager() {
        ExtUndoManager manager = getUndoManager(activeInstanceId);
        return manager != null ? manager : ExtUndoManager.getActiveManager();
    }

    public long applicationType;

    public void applyChanges(Class type, HashMap map) {
        recordSolutionChanges(type, map);
        fireChange("applyChanges", type, map);
    }

    /** Each solution bundle records a setup page's changed (false) and deleted (true) items of a type (SolutionBundle.resolveReferences). */
    private void recordSolutionChanges(Class type, HashMap map) {
        if (map != null && !map.isEmpty())
            for (Object bundle : getSolutionBundles())
                ((SolutionBundle) bundle).resolveReferences(type, map);
    }

    /**
     * Writes the e-mail setup edited on the e-mail page to the server; release (the edit ends) lets its
     * lock go with the write, Save keeps it.
     */
    public void applyChanges(boolean release) {
        getEmailSetup().saveNoSync(this, release);
        fireChange("applyChanges", release);
    }

    public void applyConfigChanges(Class type, HashMap map) {
        recordSolutionChanges(type, map);
        fireChange("applyConfigChanges", type, map);
    }

    public void applyItemChanges(Class type, HashMap map) {
        recordSolutionChanges(type, map);
        fireChange("applyItemChanges", type, map);
    }

    public void assignUser(Organization organization, BasicUser basicUser) {
        register(basicUser);
        fireChange("assignUser");
    }

    public Set assignedWorkPackages = new HashSet();

    /** The hash providers of an organization's own labor assignments: its labor resources. */
    public ExtIterator assignmentHashes(Organization organization) {
        return directResources(organization);
    }

    public void attachWorkTables() {
        fireChange("attachWorkTables");
    }

    public void b(Object value) {
        fireChange("b", value);
    }

    public SampleMyWorkTaskFieldProvider.Tasks getMyTaskFields()  {
        if (myTaskFields == null) {
            myTaskFields = new SampleMyWorkTaskFieldProvider.Tasks();
            myTaskFields.initialize(this);
            register(myTaskFields);
        }
        return myTaskFields;
    }

    public SampleMyWorkTaskFieldProvider.Assignments getMyAssignmentFields()  {
        if (myAssignmentFields == null) {
            myAssignmentFields = new SampleMyWorkTaskFieldProvider.Assignments();
            myAssignmentFields.initialize(this);
            register(myAssignmentFields);
        }
        return myAssignmentFields;
    }

    public void bindProject(Project project) {
        fireChange("bindProject", project);
    }

    public void bindTask(Task task) {
        fireChange("bindTask", task);
    }

    /** The unit groups of the sandbox. */
    public List c_() {
        return getUnitGroups();
    }

    /** Whether the reports may take the project into a selection: it is shown (isProjectVisible). */
    public boolean canView(BasicProjectInfoProvider basicProjectInfoProvider) {
        return isProjectVisible(basicProjectInfoProvider);
    }

    public boolean canViewVersion(int index, boolean flag) {
        return isVersionVisible(index, flag);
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

    public void clearReferences(WorkFlowItem workFlowItem) {
        fireChange("clearReferences", workFlowItem);
    }

    public void clearReferences(SerializableReferenceProvider serializableReferenceProvider) {
        fireChange("clearReferences", serializableReferenceProvider);
    }

    public void clearTransientData() {
        registries.clear();
        fireChange("clearTransientData");
    }

    /** 128 in the server's sandbox that generates the canned reports (CannedReportObject). */
    public long clientMode;

    public void closeEditing() {
        fireChange("closeEditing");
    }

    /** Leaves the edit of the calendars: a lock still held on them is released. */
    public void closeWorkSchedules(boolean flag) {
        PersistentWorkScheduleList list = getLoader(PersistentWorkScheduleList.class);
        try {
            if (list.isLockedByCurrentUser())
                list.setMyLock(false);
        } catch (ExtException e) {
            throw new IllegalStateException(e);
        }
        fireChange("closeWorkSchedules", flag);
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
            } else if (load && list.getDBstate() == PersistentObject.DB_CREATE) {
                PersistentObject.RemoteSaveSession rss = list.beginRemoteSave(
                        Client.getSessionData(), Client.getDBReqHeader(), false, true, null);
                list.remoteStateUpdate(rss, null);
                List errors = list.endRemoteSave(rss);
                if (errors != null && !errors.isEmpty())
                    throw new ExtException(String.valueOf(errors.get(0)));
            } else if (list.isLockedByCurrentUser()) {
                if (load) {
                    list.saveRemote(true);
                } else {
                    PersistentObject.RemoteSaveSession rss = list.beginRemoteSave(
                            Client.getSessionData(), Client.getDBReqHeader(), false, true, null);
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
    public void commitChanges(Class type, HashMap map) {
        // a new unit group is added to the sandbox (addUnitGroup), not to the page's map: it is written too
        for (Object o : unitGroups)
            if (type.isInstance(o) && ((PersistentObject) o).getDBstate() == 2 && !map.containsKey(o))
                map.put(o, false);
        for (Object o : map.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            PersistentObject item = (PersistentObject) entry.getKey();
            if (Boolean.TRUE.equals(entry.getValue()))
                item.setDBstate(4);
            if (item instanceof CostCategory)
                ((CostCategory) item).updateIds();
            // a role's row is written on its first save (the built-in and new roles have none yet)
            if (item instanceof UserRoleObject && item.getDBstate() != 4)
                item.setDBstate(5);
            if (item.getDBstate() != 1)
                new POSaver(item).save();
            if (Boolean.TRUE.equals(entry.getValue())) {
                costCategories.remove(item);
                unitGroups.remove(item);
            }
        }
        fireChange("commitChanges", type, map);
    }

    /** Writes the field definitions edited with the types (see save(boolean)) and releases their lock; nothing is written when the edit is discarded. */
    public void commitFields(boolean write) {
        if (write)
            save(true);
        fireChange("commitFields", write);
    }

    /** Writes the portfolio definitions edited on the portfolios page to the server; unlock releases their lock with the write. */
    public void commitPortfolios(boolean unlock) {
        try {
            // a new portfolio is given its id here: the project-in-portfolio rows name it by its id
            getPortfolioListRecord().getItemList().assignInternalIds(new NewIdProvider() {
                public long nextId() {
                    return Client.getNewIds(1);
                }
            });
            saveSetupList(getPortfolioListRecord(), unlock);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        fireChange("commitPortfolios", unlock);
    }

    /** Ends the edit of the security settings once they are written (SecurityObject.endEdit): the lock this session holds on them is released. */
    public void commitSecuritySettings() {
        try {
            if (getSecuritySettings().isLockedByCurrentUser())
                getSecuritySettings().setMyLock(false);
        } catch (ExtException e) {
            throw new IllegalStateException(e);
        }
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

    /** Writes the types (the types setup record, locked by the types page) to the server, releasing its lock when unlock. */
    public void commitTypes(boolean unlock) {
        try {
            getPersistentTypeLists().saveRemote(unlock);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        fireChange("commitTypes", unlock);
    }

    /**
     * Writes the view definitions edited in this sandbox to the server (the setup page's save keeps the
     * lock for further edits; unlock, when the page is left, releases it with the write).
     */
    public void commitViewDefinitions(boolean unlock) {
        PersistentViewDefinitionList record = getViewDefinitionList();
        record.getDefinitions().assign(getViewDefinitions(), false);
        try {
            saveSetupList(record, unlock);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        fireChange("commitViewDefinitions", unlock);
    }

    public void completeImport() {
        fireChange("completeImport");
    }

    public void completeUninstall(long id) {
        fireChange("completeUninstall", id);
    }

    public long componentFlags;

    public Object connection;

    public boolean contains(NamedItem namedItem) {
        return isRegistered(namedItem);
    }

    public boolean contains(Object value) {
        return isRegistered(value);
    }

    public static boolean containsDuplicate(WorkFlowItemList workFlowItemList, LocalizableItem localizableItem, String name, String name2) {
        return hasDuplicate(workFlowItemList.iterator(), localizableItem, name, name2);
    }

    public static boolean containsDuplicate(LinkedNodeList linkedNodeList, LocalizableItem localizableItem, String name, String name2) {
        return hasDuplicate(linkedNodeList.iterator(), localizableItem, name, name2);
    }

    public static boolean containsDuplicate(WorkFlowACLList workFlowACLList, LocalizableItem localizableItem, String name, String name2) {
        return hasDuplicate(workFlowACLList.iterator(), localizableItem, name, name2);
    }

    public static boolean containsDuplicate(NamedItemList namedItemList, LocalizableItem localizableItem, String name, String name2) {
        return hasDuplicate(namedItemList.iterator(), localizableItem, name, name2);
    }

    /**
     * Whether another of the items (another uid) has that name in that language. An item's name is
     * a work flow's or state's localized name, else the first string the item offers for localization.
     */
    private static boolean hasDuplicate(Iterator items, LocalizableItem localizableItem, String name, String language) {
        while (items.hasNext()) {
            Object o = items.next();
            List<LocalizableItem> offered = new ArrayList<LocalizableItem>();
            if (o instanceof WorkFlowItem || o instanceof WorkFlowNode)
                offered.add(new LocalizableItem(o, 0, "", o instanceof WorkFlowItem ? ((WorkFlowItem) o).getLocalizedName() : ((WorkFlowNode) o).getLocalizedName()));
            else if (o instanceof LocalizableProvider)
                ((LocalizableProvider) o).getLocalizableItems(o, 0, "", offered);
            LocalizableString s = offered.isEmpty() ? null : offered.get(0).getLocalizableString();
            if (s != null && !Util.stringsEqual(s.getUid(), localizableItem.getLocalizableString().getUid())
                    && Util.stringsEqual(s.getForLocale(language), name))
                return true;
        }
        return false;
    }

    public boolean containsItem(Object item) {
        return isRegistered(item);
    }

    public boolean containsObject(Object value) {
        return isRegistered(value);
    }

    public Object context;

    public long contextId;

    public ExtIterator costCategoryIterator() {
        return getCostCategories();
    }

    public Object costFilter;

    public ProjectHash.HashFinder costFinder = new ProjectHash.SourceFinder(this, false);

    /** The hash providers of an organization's own cost assignments: its cost items. */
    public ExtIterator costHashes(Organization organization) {
        return directCosts(organization);
    }

    public ProjectHash.HashFinder costIndex;

    public SandboxEditSupport getSandboxEditSupport()  {
        if (sandboxEditSupport == null) {
            sandboxEditSupport = new SandboxEditSupport(this);
            register(sandboxEditSupport);
        }
        return sandboxEditSupport;
    }

    /**
     * The provider's filter of that name; for a provider that has none a filter of that name that
     * passes every item is made (once): the "No Filter" the views' default styles start from.
     */
    public FilterField createFilterField(int providerId, String name) {
        FilterField filter = findFilter(providerId, name);
        if (filter == null && getFieldListProvider(providerId) != null) {
            String key = providerId + ":" + name;
            filter = (FilterField) madeFilters.get(key);
            if (filter == null) {
                filter = new FilterField(this, providerId, -1, 4,
                        FieldDataOperator.getParentOperator());
                filter.parseFilterText(this, getFieldListProvider(providerId), "1=1");
                filter.setFilterName(name);
                madeFilters.put(key, filter);
            }
        }
        return filter;
    }

    /** The filters createFilterField made, by provider id and name. */
    private final Map madeFilters = new HashMap();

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

    public FieldIteratorProvider currentProviders;

    public Object currentSelection;

    public long currentTime() {
        return System.currentTimeMillis();
    }

    public long currentView;

    public long currentViewId;

    public long currentWorkspaceId;

    private final NamedItemList costCategories = new NamedItemList();

    /** A list of registered objects: removing one from it removes it from the sandbox. */
    private class RegisteredList extends ArrayList<Object> {
        private static final long serialVersionUID = 1L;

        RegisteredList(Collection<?> items) {
            super(items);
        }

        @Override
        public boolean remove(Object o) {
            unregister(o);
            return super.remove(o);
        }
    }

    /** Reads the stored copy of the cost item (its published or working version, as this one is) again from the server into it. */
    public OrganizedPO readStoredCost(Cost cost) throws Throwable {
        String where = "WHERE " + CostTable.colInternalId.getFullName(Client.getRequestHeader().getMetaData())
                + " = " + cost.getInternalId();
        ServletConnection connection = PersistentObject.beginRemoteBlobSelect(Client.getSessionData(),
                Client.getRequestHeader(), CostTable.colCostObj, where);
        Cost stored;
        while ((stored = (Cost) PersistentObject.getNextRemoteBlobRecord(connection)) != null) {
            if (stored.isPublished() == cost.isPublished()) {
                // the stored copy names its work schedule, organizations and category by ID: it takes
                // in this sandbox's, as the cost items of a snapshot do
                if (stored.getMergeWorkSchedule() != null)
                    stored.getMergeWorkSchedule().resolveFromSandbox(this);
                resolveCostOrganizations(stored);
                cost.copyFrom(stored);
                cost.setDBstate(PersistentObject.DB_CURRENT);
            }
        }
        PersistentObject.endRemoteBlobSelect(connection);
        return cost;
    }

    public void d(FieldDataProvider fieldDataProvider) {
        fireChange("d", fieldDataProvider);
    }

    public Object d4;

    public SandboxMessenger getSandboxMessenger()  {
        if (sandboxMessenger == null)
            sandboxMessenger = new SandboxMessenger(this);
        return sandboxMessenger;
    }

    public long dataContext;

    public Object dbContext;

    public long dbFlags;

    public DBReqHeader dbReqHeader;

    public long defaultContextId;

    public FieldIteratorProvider defaultIteratorProvider;

    public void deleteSnapshots() {
        fireChange("deleteSnapshots");
    }

    public Object desktopContext;

    /** The cost items whose own organization is the given one. */
    public ExtIterator directCosts(Organization organization) {
        return costsOf(organization, false);
    }

    public ExtIterator directCostsOf(Organization organization) {
        return directCosts(organization);
    }

    public void directResources(BasicHierarchicalCategory basicHierarchicalCategory) {
        fireChange("directResources", basicHierarchicalCategory);
    }

    /** The labor resources whose own organization is the given one (not those of its sub-organizations). */
    public ExtIterator directResources(Organization organization) {
        ArrayList list = new ArrayList();
        ExtIterator it = getLaborResources().items();
        it.reset();
        while (it.hasNext()) {
            LaborResource r = (LaborResource) it.next();
            if (r.getOrganization() == organization)
                list.add(r);
        }
        return new CollectionExtIterator(list);
    }

    /** The labor resources having the skill itself. */
    public ExtIterator directResources(Skill skill) {
        return resourcesOf(skill, false);
    }

    /** The labor resources of the job classification itself. */
    public ExtIterator directResources(JobClassification jobClassification) {
        return resourcesOf(jobClassification, false);
    }

    /** The labor resources filed directly under an organization, job classification or skill. */
    public ExtIterator directResourcesOf(BasicHierarchicalCategory category) {
        return category instanceof Organization ? directResources((Organization) category) : resourcesOf(category, false);
    }

    public ExtIterator directResourcesOf(Organization organization) {
        return directResources(organization);
    }

    public void directUsers(BasicHierarchicalCategory basicHierarchicalCategory) {
        fireChange("directUsers", basicHierarchicalCategory);
    }

    /** The users filed directly under a category: an organization's users, else the users of the category's own labor resources. */
    public ExtIterator directUsersOf(BasicHierarchicalCategory category) {
        ArrayList users = new ArrayList();
        if (category instanceof Organization) {
            ExtIterator it = getUsers().users();
            for (it.reset(); it.hasNext();) {
                BasicUser user = (BasicUser) it.next();
                if (user.getOrgID() == category.getInternalId())
                    users.add(user);
            }
        } else {
            for (Object r : resourceListOf(category, false)) {
                BasicUser user = getUsers().getByResourceId(((LaborResource) r).getInternalId());
                if (user != null)
                    users.add(user);
            }
        }
        return new CollectionExtIterator(users);
    }

    public void disposeViews() {
        fireChange("disposeViews");
    }

    public Iterator documentTypeIterator() {
        return getTypes(22).iterator();
    }

    /** Edits the shared field lists (field sets, pick lists, alias maps, icon maps, ACLs) in their dialog; true on OK. */
    public boolean editFieldProperties() {
        return getSharedFieldLists().editSharedFieldLists();
    }

    /** The field list providers of the field definitions, which hold the shared field lists (pick lists, alias maps, ...). */
    public FieldListProviderList getSharedFieldLists() {
        PersistentFieldDefinitions definitions = getTagSetup();
        if (definitions.providerList == null)
            definitions.rebuild(this);
        return definitions.providerList;
    }

    public void enableInactiveResourceLoading() {
        loadInactiveResources = true;
        fireChange("enableInactiveResourceLoading");
    }

    /** Writes the style sheets as edited to the server; done (the edit ends) releases the lock, Save keeps it. */
    public void endEdit(boolean done) {
        try {
            saveSetupList(getLoader(PersistentStyleSheetList.class), done);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        fireChange("endEdit", done);
    }

    /** Writes the InterLink maps as edited to the server; done (the edit ends) releases the lock, Save keeps it. */
    public void endInterLinkMapEdit(boolean done) {
        PersistentInterLinkMapList record = getInterLinkMapListRecord();
        record.getItems().assign(getInterLinkMaps(), false);
        try {
            saveSetupList(record, done);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        fireChange("endInterLinkMapEdit", done);
    }

    /** Ends the edit of the issue types record (the setup page writes its copy): done releases the lock this session holds on it, Save keeps it. */
    public void endIssueTypesEdit(boolean done) {
        if (done)
            unlockIssueTypes(false);
        fireChange("endIssueTypesEdit", done);
    }

    /**
     * Writes the log preferences as edited to the server, one list per type in the "Parsers" record
     * (getParsers(type)); done (the edit ends) releases the lock, Save keeps it.
     */
    public void endLogPreferenceChanges(boolean done) {
        PersistentParserLists record = getFieldTagSetup();
        for (int type = 0; type < PersistentParserLists.KIND_COUNT; type++)
            record.getParsers(type).assign(getLogPreferences(type), false);
        try {
            saveSetupList(record, done);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        fireChange("endLogPreferenceChanges", done);
    }

    /** Writes the matrix lookups as edited to the server; done (the edit ends) releases the lock, Save keeps it. */
    public void endMatrixLookupChanges(boolean done) {
        try {
            saveSetupList(getMatrixLookupList(), done);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        // the field definitions, locked with the lookups when their edit began (lock mask 4456448)
        if (done)
            releaseSetupList(getTagSetup());
        fireChange("endMatrixLookupChanges", done);
    }

    /** Writes the solution bundles as edited to the server; done (the edit ends) releases the lock, Save keeps it. */
    public void endSolutionEdit(boolean done) {
        try {
            saveSetupList(getParticipantSetup(), done);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        fireChange("endSolutionEdit", done);
    }

    /** Writes the custom commands as edited to the server; commit (the edit ends) releases the lock, Save keeps it. */
    public void endTransaction(boolean commit) {
        try {
            // a new command is given its id here: the menus find their commands by it
            getCustomCommands().getCommands().assignInternalIds();
            saveSetupList(getCustomCommands(), commit);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        fireChange("endTransaction", commit);
    }

    /** Writes the work flows as edited to the server; done (the edit ends) releases the lock, Save keeps it. */
    public void endWorkFlowsEdit(boolean done) {
        getWorkFlowSetup().save(done);
        fireChange("endWorkFlowsEdit", done);
    }

    /** Writes the calendars as edited to the server; done (the edit ends) releases the lock, Save keeps it. */
    public void endWorkScheduleEdit(boolean done) {
        try {
            // a new calendar is given its id here: resources keep their calendar by its id
            getWorkScheduleList().assignInternalIds(new NewIdProvider() {
                public long nextId() {
                    return Client.getNewIds(1);
                }
            });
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
    public ExtIterator exposedFieldIterator() {
        ArrayList lists = new ArrayList();
        for (DefaultFieldListProvider list : builtInFieldLists())
            if (list.getTableDef() != null && list.getMappableFields() != null && !list.getMappableFields().isEmpty())
                lists.add(list);
        return new CollectionExtIterator(lists);
    }

    public void f2() {
        fireChange("f2");
    }

    public FieldIteratorProvider fieldIteratorProvider;

    public DefaultFieldListProvider fieldListFor(int providerId) {
        return getProviderFieldList(providerId);
    }

    public ExtIterator fieldListProviderIterator() {
        return getFieldListProviders();
    }

    public ExtIterator fieldListProviders() {
        return getFieldListProviders();
    }

    /** Reads what the requirements name and this sandbox lacks from the database (see loadRequirements). */
    public void fillRequirements(Database db, ValidateRequirements requirements, boolean fullAccessReset) {
        loadRequirements(db, requirements, fullAccessReset);
    }

    /** The project whose assignments a view of that (tab) id shows when it does not show all projects: the tab's project. */
    public Project filterFor(long tabId) {
        return getProject(tabId);
    }

    public void findById(long costId) {
        fireChange("findById", costId);
    }

    public CorporatePreferenceSet findCorporatePreferenceSetById(long internalId) {
        return getCorporatePreferenceSets().findById(internalId);
    }

    public CorporatePreferenceSet findCorporatePreferenceSetByName(String name) {
        return (CorporatePreferenceSet) getCorporatePreferenceSets().getByName(name);
    }

    /** The currency format of the sandbox with that currency code (the first one for an empty code). */
    public FieldCostData.costFormat findCostFormat(String currencyCode, String symbol) {
        return FieldCostData.findFormatByCode(this, currencyCode);
    }

    public FieldDataProvider findCurrent(int category, long tabFlag) {
        return getGlobalProvider(category, tabFlag);
    }

    public Field findField(int providerId, int fieldId) {
        return getField(providerId, fieldId);
    }

    public FilterField findField(int index, String name) {
        return findFilter(index, name);
    }

    /** The field of that name in the first of the sandbox's field lists that has one; null if none has. */
    public Field findField(String name) {
        for (FieldListProvider list : allFieldLists()) {
            Field field = list.getFieldByName(name);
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
    public FieldListProvider findFieldListProvider(String name) {
        for (FieldListProvider list : allFieldLists())
            if (name.equals(Global.getViewName(this, list.getFieldDataProviderId())))
                return list;
        return null;
    }

    /** The filter of that name among the filters (fields of type 4) of the provider's field list, or null. */
    public FilterField findFilter(int index, String name) {
        DefaultFieldListProvider list = getFieldListProvider(index);
        if (list == null || name == null)
            return null;
        for (ExtIterator i = list.getFields(4); i.hasNext();) {
            Object field = i.next();
            if (field instanceof FilterField
                    && name.equals(((FilterField) field).getName()))
                return (FilterField) field;
        }
        return null;
    }

    public FiscalTimeScale findFiscalTimeScaleById(long internalId) {
        return itemById(getFiscalTimeScales(), FiscalTimeScale.class, internalId);
    }

    public FiscalTimeScale findFiscalTimeScaleByName(String name) {
        return itemByName(getFiscalTimeScales(), FiscalTimeScale.class, name);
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
    public JobClassification findJobClassification(String path) {
        return (JobClassification) categoryByPath(getJobClassificationRoot(), path);
    }

    public JobClassification findJobClassification(long internalId) {
        return (JobClassification) categoryById(getJobClassificationRoot(), internalId);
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

    public static boolean findLocalizable(List list, LocalizableItem localizableItem, String name, String name2) {
        return hasDuplicate(list.iterator(), localizableItem, name, name2);
    }

    /** The InterLink map with that internal id among the sandbox's InterLink maps. */
    public InterLink.Map findMapById(long internalId) {
        return itemById(getInterLinkMaps(), InterLink.Map.class, internalId);
    }

    /** The InterLink map with that name among the sandbox's InterLink maps. */
    public InterLink.Map findMapByName(String name) {
        return itemByName(getInterLinkMaps(), InterLink.Map.class, name);
    }

    /** The organization of the loaded organization tree with that internal id. */
    public Organization findOrganization(long internalId) {
        return (Organization) categoryById(getRootOrganization(), internalId);
    }

    public Organization findOrganization(long id, boolean lock) {
        return (Organization) loadOrganization(id, lock);
    }

    /** The organization of the loaded tree with that full path ("Root.Sales.East"), else that name. */
    public Organization findOrganization(String path) {
        return (Organization) categoryByPath(getRootOrganization(), path);
    }

    /** The organization with that full path on that date (the tree's history), else the one with that path or name. */
    public Organization findOrganization(String path, long when) {
        Object found = getRootOrganization() == null || path == null ? null : getRootOrganization().findByFullName(path, when);
        return found instanceof Organization ? (Organization) found : findOrganization(path);
    }

    public Organization findOrganizationById(long internalId) {
        return findOrganization(internalId);
    }

    public Organization findOrganizationByPath(String path) {
        return findOrganization(path);
    }

    /** True when the tab of that flag (2 planner, 4, 32768 ...) has a project to work on. */
    public boolean findOwner(long tabId) {
        return getProjectList().getProject(tabId) != null;
    }

    /** The person of that internal id among the persons the sandbox holds, else a labor resource's (a resource shares its person's id). */
    public Person findPerson(long personId) {
        Person person = persons.get(Long.valueOf(personId));
        if (person != null)
            return person;
        LaborResource resource = getLaborResource(personId);
        return resource == null ? null : resource.getPerson();
    }

    public PortfolioFolder findPortfolioFolder(long folderId) {
        return getPortfolioFolderById(folderId);
    }

    /** The portfolio folder with that full path (ParentName.Name), searched under the root folder. */
    public PortfolioFolder findPortfolioFolder(String fullFolderName) {
        PortfolioFolder root = getRootPortfolioFolder();
        if (root == null || fullFolderName == null)
            return null;
        return (PortfolioFolder) root.findByPath(fullFolderName);
    }

    /** The project of that internal id and version loaded in this sandbox (contextFlags: the caller's context). */
    public Project findProject(long projectId, int version, long contextFlags) {
        return findProject(projectId, version);
    }

    /** The project with that ID (its code) and version, loaded in this sandbox (contextFlags: the caller's context). */
    public Project findProject(String projectId, int version, long contextFlags) {
        if (projectId == null)
            return null;
        Project p = getProjectList().findProject(projectId, version);
        if (p != null)
            return p;
        return getProjectCache().findProject(projectId, version);
    }

    /** The project of that internal id and version open in this sandbox (its project list), else one it loaded (the project cache). */
    public Project findProject(long projectId, int version) {
        return getProjectCache().getOpenProject(projectId, version);
    }

    /** The published resource of a person (a resource shares its person's internal id). */
    public LaborResource findPublishedResource(long personId) {
        return getPublishedResources().findByPersonId(personId);
    }

    /** The organization of the pending reorganization with that full path, else that name. */
    public ReOrganization findReOrganization(String path) {
        Object found = categoryByPath(getRootReOrganization(), path);
        return found instanceof ReOrganization ? (ReOrganization) found : null;
    }

    /** The form of a template type with that report id and name (see TemplateEditInfoList.findForm). */
    public MasterReport findReport(int formType, long reportId, String name) {
        return getTemplateEditInfos().findForm(this, formType, name, reportId);
    }

    /** The report category of the report list with that name, or null. */
    public MasterReport.ReportCategory findReportCategory(String name) {
        return itemByName(getReportManager().getCategoryItems(), MasterReport.ReportCategory.class, name);
    }

    public Project findSkeletonProject(long projectId, int version) {
        return findProject(projectId, version);
    }

    /** The skill of the loaded tree with that full path, else that name. */
    public Skill findSkill(String path) {
        return (Skill) categoryByPath(getSkillRoot(), path);
    }

    public Skill findSkill(long internalId) {
        return (Skill) categoryById(getSkillRoot(), internalId);
    }

    public SolutionBundle findSolutionBundle(String name) {
        return findSolutionByName(name);
    }

    public SolutionBundle findSolutionById(long internalId) {
        return itemById(getSolutionBundles(), SolutionBundle.class, internalId);
    }

    public SolutionBundle findSolutionByName(String name) {
        return itemByName(getSolutionBundles(), SolutionBundle.class, name);
    }

    /** The style sheet of the sandbox with the internal id of the given one, else with its name. */
    public StyleSheet findStyleSheet(StyleSheet sheet) {
        StyleSheet found = getStyleSheet(sheet.getInternalId());
        return found != null ? found : itemByName(getStyleSheets(), StyleSheet.class, sheet.getName());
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

    /** The template form with that id among the forms of every template type (the by-id twin of findTemplateMasterReport(String,int,boolean)). */
    public TemplateSetup.TemplateMasterReport findTemplateMasterReport(long internalId) {
        for (Object info : getTemplateEditInfos()) {
            TemplateSetup.TemplateEditInfo editInfo = (TemplateSetup.TemplateEditInfo) info;
            editInfo.ensureLoaded(this);
            for (Iterator<?> it = editInfo.getFormsIterator(); it.hasNext();) {
                TemplateSetup.TemplateMasterReport report = (TemplateSetup.TemplateMasterReport) it.next();
                if (report.getId() == internalId)
                    return report;
            }
        }
        return null;
    }

    /** The template form of that type with that name. */
    public TemplateSetup.TemplateMasterReport findTemplateMasterReport(String name, int templateType, boolean alternate) {
        return getTemplateEditInfos().findForm(this, templateType, name, -1L);
    }

    /** The type of a kind (provider id) with the given name, null if there is none. */
    public SettableType findType(int index, String name) {
        return ((PersistentTypeLists.TypeList) getTypes(index)).findByName(name);
    }

    /** The external command of the custom commands with that internal id. */
    public ExternalCommandInfo findUICommandById(long internalId) {
        Object command = getCustomCommands().getCommands().findByInternalId(internalId);
        return command instanceof ExternalCommandInfo ? (ExternalCommandInfo) command : null;
    }

    public ExternalCommandInfo findUICommandByName(String name) {
        Object command = getCustomCommands().getCommands().findByName(name);
        return command instanceof ExternalCommandInfo ? (ExternalCommandInfo) command : null;
    }

    public DefaultUnitGroup findUnitGroupById(long internalId) {
        UnitGroup group = getUnitGroup(internalId);
        return group instanceof DefaultUnitGroup ? (DefaultUnitGroup) group : null;
    }

    public DefaultUnitGroup findUnitGroup(String name) {
        return findUnitGroupByName(name);
    }

    public DefaultUnitGroup findUnitGroupByName(String name) {
        for (ExtIterator it = getUnitGroupIterator(); it.hasNext();) {
            UnitGroup group = (UnitGroup) it.next();
            if (group instanceof DefaultUnitGroup && group.getName() != null && group.getName().equals(name))
                return (DefaultUnitGroup) group;
        }
        return null;
    }

    /** The user role of that internal id among the sandbox's user roles, null if none. */
    public UserRoleObject findUserRole(long internalId) {
        return UserRoleObject.findById(getUserRoleList(), internalId);
    }

    /** The user role of that name among the sandbox's user roles, null if none. */
    public UserRoleObject findUserRole(String internalId) {
        return UserRoleObject.findByName(getUserRoleList(), internalId);
    }

    public UserRoleObject findUserRoleById(long id) {
        return findUserRole(id);
    }

    public UserRoleObject findUserRoleByName(String name) {
        return findUserRole(name);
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
        ViewFieldListProvider provider = tableName != null ? findViewProvider(tableName) : null;
        return provider != null ? provider.getFieldDataProviderId() : importedId;
    }

    /** The work flow of a kind (provider id: 1 projects, 17 issues, 22 documents) with that internal id. */
    public WorkFlowItem findWorkFlowById(long internalId, int kind) {
        return getWorkFlowItemList(kind).findByInternalId(internalId);
    }

    public WorkFlowItem findWorkFlowByName(String name, int kind) {
        return itemByName(getWorkFlowItemList(kind), WorkFlowItem.class, name);
    }

    /** The workspace of that name on the tab of that id, else the one with that internal id. */
    public Workspace findWorkspace(long internalId, String name, long tabId) {
        Workspace found = getWorkspaces().findByNameAndTab(name, tabId);
        return found != null ? found : itemById(getWorkspaces().getItemList(), Workspace.class, internalId);
    }

    /** Writes the fiscal periods as edited to the server; done (the edit ends) releases the lock, Save keeps it. */
    public void finishEditing(boolean done) {
        try {
            saveSetupList(getFiscalCalendar(), done);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        fireChange("finishEditing", done);
    }

    public void finishSave() {
        fireChange("finishSave");
    }

    /** Leaves the edit of the solution bundles without writing them: the lock this session holds on their record is released. */
    public void finishSolutionEdit(boolean flag) {
        releaseSetupList(getParticipantSetup());
        fireChange("finishSolutionEdit", flag);
    }

    public void fireDataChanged() {
        fireChange("fireDataChanged");
    }

    public void fireEvent(long id, int index, int index2, boolean flag) {
        fireChange("fireEvent", id, index, index2, flag);
    }

    public void fireJobClassificationsChanged() {
        fireChange("fireJobClassificationsChanged");
    }

    public static void fireListChanged(String name) {
        staticEvents.fire(name, 1806);
    }

    public void fireRefresh(boolean flag) {
        fireChange("fireRefresh", flag);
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

    public void flush(boolean flag) {
        fireChange("flush", flag);
    }

    public void flushCache() {
        registries.clear();
        fireChange("flushCache");
    }

    public void flushChanges(boolean flag) {
        fireChange("flushChanges", flag);
    }

    /** Writes the edit still open in a grid to its object, so that an export reads the values shown. */
    public void flushEdits() {
        Util.commitPendingEdits();
        fireChange("flushEdits");
    }

    public void flushSharedData() {
        registries.clear();
        fireChange("flushSharedData");
    }

    public void forceTruncation(SerializableReferenceProvider serializableReferenceProvider) {
        register(serializableReferenceProvider);
        fireChange("forceTruncation", serializableReferenceProvider);
    }

    public void fulfillRequirements(ValidateRequirements validateRequirements, boolean flag) {
        validate(validateRequirements, flag);
    }

    public SandboxMessenger getAccessController() {
        return getSandboxMessenger();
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

    public Hashtable getAclAccessMappings()  {
        if (aclAccessMappings == null)
            aclAccessMappings = new Hashtable();
        return aclAccessMappings;
    }

    /** The permission ACLs a work flow state of the kind (provider id) may use (see getSecondAclList). */
    public WorkFlowACLList getAclList(int listType) {
        return getWorkFlowSetup().getPermissionList(listType);
    }

    public ACLList getAclList()  {
        // The named ACLs are the items of the access setup record that loads them.
        return loaded(getAccessSetup()).getAcls();
    }

    public SandboxEditSupport getActionManager() {
        return getSandboxEditSupport();
    }

    public Slot getActivationPeriod() {
        return activationPeriod;
    }

    /** The selected workspace component (see getActiveDockable). */
    public DockableComponent getActiveComponent() {
        return getActiveDockable();
    }

    public FieldCostData.costFormat getActiveCostFormat() {
        return costFormat;
    }

    /** The tab selected in the client, when it is a dockable component. */
    public DockableComponent getActiveDockable() {
        Client client = Util.getClient();
        Component c = client == null || client.getInstanceManager() == null ? null : client.getInstanceManager().getSelectedComponent();
        if (c == null)
            c = activeComponentComponent;
        return c instanceof DockableComponent ? (DockableComponent) c : null;
    }

    public SandboxEditSupport getActiveEditor() {
        return getSandboxEditSupport();
    }

    /** The document filters the user made (field id -1, kept in the user options), registered at log-in. */
    public FilterList getActiveFieldTracker() {
        return activeDocumentFilters;
    }

    private final FilterList activeDocumentFilters = new FilterList();

    public InstanceState getActiveInstanceState() {
        return getInstanceState();
    }

    public List getActiveItemPreferenceListProviders() {
        return activeItemPreferenceListProviders;
    }

    /** The views showing preference list items now (they add themselves while displayable). */
    private final List activeItemPreferenceListProviders = new ArrayList();

    public SandboxMessenger getActiveProject() {
        return getSandboxMessenger();
    }

    /** The current project of a context (see setActiveProject): the project list's. */
    public Project getActiveProject(long id) {
        return getProjectList().getProject(id);
    }

    public LaborResource getActiveResource() {
        return getCurrentLaborResource();
    }

    public Task getActiveTask(long tabId) {
        return getCurrentTask(tabId);
    }

    public Workspace getActiveWorkspace() {
        return getWorkspace();
    }

    public SampleLaborAssignment getAdditionalFieldListProvider() {
        return getSampleLaborAssignment();
    }

    /** The field lists of the kinds that belong to the kind (provider id) directly: its tasks, assignments... (see FieldListProvider.PARENTS). */
    public List getAdditionalFieldListProviders(int index) {
        List<FieldListProvider> lists = new ArrayList<FieldListProvider>();
        for (DefaultFieldListProvider list : builtInFieldLists()) {
            int id = list.getFieldDataProviderId();
            if (id >= 0 && id < FieldListProvider.PROVIDER_COUNT)
                for (int parent : FieldListProvider.PARENTS[id])
                    if (parent == index && !lists.contains(list))
                        lists.add(list);
        }
        return lists;
    }

    public AliasMapList getAliasMapList() {
        return getSharedFieldLists().getAliasMaps();
    }

    public AliasMapList getAliasMaps() {
        return getAliasMapList();
    }

    /**
     * The e-mail properties group of the setup items: a list titled as the e-mail setup page, holding
     * the sandbox's e-mail settings as their named item (as the setup item tree shows them).
     */
    public NamedItemList getAllEmails() {
        NamedItemList emails = new NamedItemList();
        emails.setTitle(EmailPanel.helpName);
        emails.add(new EmailPropertiesNamedItem(getEmailSetup()));
        return emails;
    }

    public LogPreferenceList getAllLogPreferences()  {
        if (logPreferenceList == null) {
            logPreferenceList = new LogPreferenceList();
            register(logPreferenceList);
        }
        return logPreferenceList;
    }

    /** The resources linked to an organization, job classification or skill and to every category below it. */
    public ExtIterator getAllResources(FieldDataProvider category) {
        List<LaborResource> all = new ArrayList<LaborResource>();
        for (ExtIterator it = ((BasicHierarchicalCategory) category).getSubtreeIterator(); it.hasNext();)
            for (LaborResource res : getLinkedResources(it.next()))
                if (!all.contains(res))
                    all.add(res);
        return new CollectionExtIterator(all);
    }

    /** The date the allocation comments are read and written at: the sandbox's current date. */
    public long getAllocAtDate() {
        return getCurrentDate(true);
    }

    public SampleNonLaborAssignment getAllocationFieldList() {
        return getNonLaborAssignmentFields();
    }

    public SampleTask getAlternateFieldListProvider() {
        return getSampleTask();
    }

    public Slot getApprovalWindow() {
        return approvalWindow;
    }

    /** The progress date a progress update starts from: the sandbox's current date. */
    public long getAsOfDate() {
        return getCurrentDate(true);
    }

    public SampleAsgnSummary getAsgnSummaryFields() {
        if (asgnSummaryFields == null) {
            asgnSummaryFields = new SampleAsgnSummary();
            asgnSummaryFields.initialize(this);
            register(asgnSummaryFields);
        }
        return asgnSummaryFields;
    }

    public AssignableSource getAssignableSource() {
        if (assignableSource == null) {
            assignableSource = new AssignableSource(this);
            register(assignableSource);
        }
        return assignableSource;
    }

    public SampleLaborAssignment getAssignmentFieldList() {
        return getSampleLaborAssignment();
    }

    public SampleLaborAssignment getAssignmentFieldListProvider() {
        return getSampleLaborAssignment();
    }

    public SampleLaborAssignment getAssignmentFields() {
        return getSampleLaborAssignment();
    }

    /** The index of the assignment inputs (my work) posted for assignments. */
    public TasksheetAssignmentHash getAssignmentInputsIndex() {
        return getTasksheetAssignmentHash();
    }

    /** The field list provider of all assignments (data provider 12), which also finds them by id. */
    public SampleNonLaborAssignment getAssignmentProvider() {
        return getNonLaborAssignmentFields();
    }

    /** The UI commands (config item 75): the custom commands of the setup record. */
    public NamedItemList getAssignmentScopeList() {
        return getCustomCommands().getCommands();
    }

    public SampleLaborAssignment getAssignmentUpdateFieldList() {
        return getSampleLaborAssignment();
    }

    public Set getAuditLogPreferences()  {
        if (auditLogPreferences == null)
            auditLogPreferences = new HashSet();
        return auditLogPreferences;
    }

    public SampleTaskLink getAuxiliaryFieldListProvider() {
        return getSampleTaskLink();
    }

    public FieldCostData.costFormat getBaseCostFormat() {
        return costFormat;
    }

    /** The time a project save stamps as its last modification. */
    public long getBaseTime() {
        return getCurrentTime();
    }

    public WorkSchedule getBaseWorkSchedule() {
        return getDefaultSchedule();
    }

    public SampleBatchAsgnSum getBatchAsgnFields() {
        if (batchAsgnFields == null) {
            batchAsgnFields = new SampleBatchAsgnSum();
            batchAsgnFields.initialize(this);
            register(batchAsgnFields);
        }
        return batchAsgnFields;
    }

    /** The field list of users as XML import/export writes them (provider 10). */
    public SampleXMLUser getXMLUserFields() {
        if (xmlUserFields == null) {
            xmlUserFields = new SampleXMLUser();
            xmlUserFields.initialize(this);
            register(xmlUserFields);
        }
        return xmlUserFields;
    }

    /** The field list of cost items as XML import/export writes them (provider 11). */
    public SampleXMLCost getXMLCostFields() {
        if (xmlCostFields == null) {
            xmlCostFields = new SampleXMLCost();
            xmlCostFields.initialize(this);
            register(xmlCostFields);
        }
        return xmlCostFields;
    }

    public SampleBatchIssueSum getBatchIssueFields() {
        if (batchIssueFields == null) {
            batchIssueFields = new SampleBatchIssueSum();
            batchIssueFields.initialize(this);
            register(batchIssueFields);
        }
        return batchIssueFields;
    }

    /** The objects a report block of the provider id iterates (FieldIteratorProvider.getIterator), from the report's field iterator. */
    public LinkedNodeList getBlockList(int index) {
        LinkedNodeList list = new LinkedNodeList();
        Object provider = fieldIteratorProvider != null ? fieldIteratorProvider : currentFieldIterator;
        if (provider instanceof FieldIteratorProvider) {
            ExtIterator it = ((FieldIteratorProvider) provider).getIterator(index);
            while (it != null && it.hasNext())
                list.add(it.next());
        }
        return list;
    }

    public SandboxMessenger getBroadcaster() {
        return getSandboxMessenger();
    }

    /** The sandbox's caches of server data (the cache manager). */
    public CacheManager getCache() {
        return getCacheManager();
    }

    public CacheManager getCacheManager() {
        if (cacheManager == null) {
            cacheManager = new CacheManager();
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

    public TimeZone getCalendar() {
        return getTimeZone();
    }

    public TimeZone getCalendarContext() {
        return getTimeZone();
    }

    public SampleCalendarInputs getCalendarFields() {
        if (calendarFields == null) {
            calendarFields = new SampleCalendarInputs();
            calendarFields.initialize(this);
            register(calendarFields);
        }
        return calendarFields;
    }

    public WorkSchedule getCalendarInfo() {
        return getDefaultSchedule();
    }

    public Map getCalendarInputsCache()  {
        if (calendarInputsCache == null)
            calendarInputsCache = new HashMap();
        return calendarInputsCache;
    }

    /** The lock on the calendars (the work schedules, lock mask 1024). */
    public SetupLock getCalendarLock() {
        return new SetupLock(1024L);
    }

    public TimeTrackingObject getCalendarRules() {
        return getTimeTrackingObject();
    }

    public TimeZone getCalendarSettings() {
        return getTimeZone();
    }

    public WorkScheduleList getCalendars() {
        return getWorkScheduleList();
    }

    /** The setup record of the inter-link maps (config item 51), as a new database gets it. */
    public PersistentInterLinkMapList getCapacityPlanFieldSetup() {
        return getInterLinkMapListRecord();
    }

    public BasicHierarchicalCategory getCategory(int row) {
        return getCategoryRoot(row);
    }

    /**
     * The category tree the sandbox keeps cached (the organizations): the reports' save invalidates it
     * before it writes the flagged report categories, so their access is read back fresh.
     */
    public HierarchicalCategory getCategoryCache() {
        return getRootOrganization();
    }

    public List getCategoryProviders(int index) {
        return getFieldListProviders(index);
    }

    /**
     * The root of the categories of a kind (provider id): 7 the organizations, 8 the job classifications,
     * 9 the skills, 13 the pending organizations, 19 the portfolio folders; null for any other kind.
     */
    public BasicHierarchicalCategory getCategoryRoot(int index) {
        switch (index) {
            case 7: return getOrganizationRoot();
            case 8: return getJobClassificationRoot();
            case 9: return getSkillRoot();
            case 13: return getPendingOrgRoot();
            case 19: return getPortfolioFolders();
        }
        return null;
    }

    /** The setup record of the settable types (configuration tag 117, TypePlugin). */
    public PersistentTypeLists getCertificationFieldGroup() {
        return getPersistentTypeLists();
    }

    /** The setup record of the project validation rules (config item 118), as a new database gets it. */
    public PersistentProjectValidationRuleList getCertificationSetup() {
        PersistentProjectValidationRuleList list = getLoader(PersistentProjectValidationRuleList.class);
        if (list == null)
            serverLoaders.add(list = new PersistentProjectValidationRuleList());
        return list;
    }

    public SandboxMessenger getChangeBroadcaster() {
        return getSandboxMessenger();
    }

    public SandboxMessenger getChangeDispatcher() {
        return getSandboxMessenger();
    }

    public SandboxEditSupport getChangeList() {
        return getSandboxEditSupport();
    }

    public SandboxEditSupport getChangeManager() {
        return getSandboxEditSupport();
    }

    public SandboxMessenger getChangeNotifier() {
        return getSandboxMessenger();
    }

    /** The client this sandbox's session runs in (none on a server). */
    public Client getClient() {
        return Client.getClient();
    }

    /** The client id of the sandbox's session. */
    public long getClientId() {
        return sessionData != null ? sessionData.getClientID() : 0L;
    }

    public Object getClientSession() {
        return clientSession != null ? clientSession : getSession();
    }

    public SandboxMessenger getClientUndoController() {
        return getSandboxMessenger();
    }

    public CollaborationDataCache getCollaborationCache() {
        return getCollaborationDataCache();
    }

    public CollaborationDataCache getCollaborationDataCache()  {
        if (collaborationDataCache == null) {
            collaborationDataCache = new CollaborationDataCache(this);
            register(collaborationDataCache);
        }
        return collaborationDataCache;
    }

    public CollaborationState getCollaborationState() {
        if (collaborationState == null) {
            collaborationState = new CollaborationState();
            register(collaborationState);
        }
        return collaborationState;
    }

    /** The status icon maps (config item 88) of the field definitions, as the configuration items list them. */
    public NamedItemCollection getColorings() {
        return getStatusIconMaps();
    }

    public Map getCombinedProjects()  {
        if (combinedProjects == null)
            combinedProjects = new HashMap();
        return combinedProjects;
    }

    /** The command event of the custom commands with that name. */
    public CustomCommandEventInfo getCommandByName(String name) {
        Object command = getCustomCommands().getCommands().findByName(name);
        return command instanceof CustomCommandEventInfo ? (CustomCommandEventInfo) command : null;
    }

    public SandboxMessenger getCommandDispatcher() {
        return getSandboxMessenger();
    }

    /** The executor that runs the commands a workflow action event collected. */
    public WorkflowActionListener getCommandExecutor() {
        if (commandExecutor == null) {
            commandExecutor = new WorkflowActionListener();
            register(commandExecutor);
        }
        return commandExecutor;
    }

    public void getCommandItems() {
        fireChange("getCommandItems");
    }

    private SampleResourceCommitment commitmentFields;

    /** The sample field list of resource commitments (created and registered on first use). */
    public SampleResourceCommitment getCommitmentFieldList() {
        if (commitmentFields == null) {
            commitmentFields = new SampleResourceCommitment();
            commitmentFields.initialize(this);
            register(commitmentFields);
        }
        return commitmentFields;
    }

    public SampleResourceCommitment getCommitmentFields() {
        return getCommitmentFieldList();
    }

    public void getCommitmentProvider() {
        fireChange("getCommitmentProvider");
    }

    /** The resources the org tree compares under each organization, shown by their name field. */
    public TreeFieldSet getComparingFieldSet() {
        SampleResource resources = getResourceFieldListProvider();
        return new TreeFieldSet(resources, resources.nameField);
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
    public ConfigImportManager getConfigManager() {
        if (configImportManager == null) {
            configImportManager = new ConfigImportManager(this);
            register(configImportManager);
        }
        return configImportManager;
    }

    private ConfigImportManager configImportManager;

    public TimeTrackingObject getConfiguration() {
        return getTimeTrackingObject();
    }

    public Database getConnection() {
        return database;
    }

    /** The server's web application URL, that relative custom command jar URLs are resolved against: the client session's base URL. */
    public URL getConnectionContext() {
        if (connectionContext == null) {
            ClientSession session = Util.getClientSession();
            if (session != null)
                connectionContext = session.getBaseURL();
        }
        return connectionContext;
    }

    public DBReqHeader getContext() {
        return getDBReqHeader();
    }

    /** The projects a view of the tab works on. */
    public List getContext(long tabFlags) {
        ArrayList projects = new ArrayList();
        ExtIterator it = projectsFor(tabFlags);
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
    public ExtIterator getContextProjects(long id) {
        return getProjectCache().iterateProjects(id);
    }

    /** The global record (provider 0): the data provider of formulas evaluated with no object of their own. */
    public FieldDataProvider getContextProvider() {
        return getGlobal();
    }

    /** The corporate (default) ACL of a kind (bundle key) of the access setup, null when none is stored. */
    public AccessControlList getCorporateAccessControlList(String key) {
        return getAclList().getAccessControlList(key);
    }

    public Organization getCorporateOrganization() {
        return organization;
    }

    /** The corporate preference sets, kept in the view preferences. */
    public CorporatePreferenceSetList getCorporatePreferenceSets() {
        return getViewPreferences().getCorporateSets();
    }

    public SampleCost getCosFields() {
        return getSampleCost();
    }

    public NamedItemList getCostActualsList() {
        return getFieldACLList();
    }

    public CostList getCostCache() {
        return getCostList();
    }

    public CostCategoryIterator getCostCategories() {
        return new CostCategoryIterator(costCategories);
    }

    /** The cost category of the sandbox with that internal id. */
    public CostCategory getCostCategory(long internalId) {
        for (ExtIterator it = getCostCategories(); it.hasNext();) {
            CostCategory category = (CostCategory) it.next();
            if (category.getInternalId() == internalId)
                return category;
        }
        return null;
    }

    public CostCategory getCostCategoryById(long internalId) {
        return getCostCategory(internalId);
    }

    public CostCategory getCostCategoryByName(String name) {
        for (ExtIterator it = getCostCategories(); it.hasNext();) {
            CostCategory category = (CostCategory) it.next();
            if (category.getName() != null && category.getName().equals(name))
                return category;
        }
        return null;
    }

    public SampleCostCategory getCostCategoryFields()  {
        if (sampleCostCategory == null) {
            sampleCostCategory = new SampleCostCategory();
            sampleCostCategory.initialize(this);
            register(sampleCostCategory);
        }
        return sampleCostCategory;
    }

    public Object getCostCategoryIterator() {
        return getCostCategories();
    }

    public SampleFieldListProvider getCostCategoryUserFields() {
        return getCostCategoryFields();
    }

    /** The format costs are shown in: the user's currency format unless another is set. */
    public FieldFormat getCostDisplayFormat() {
        return fieldFormat != null ? fieldFormat : getCostFormat();
    }

    public SampleCost getCostFieldDefinitions() {
        return getSampleCost();
    }

    public SampleCost getCostFieldList() {
        return getSampleCost();
    }

    public SampleFieldListProvider getCostFieldListProvider() {
        return getCostFieldList();
    }

    public SampleCost getCostFields() {
        return getSampleCost();
    }

    /** The currency format of the sandbox for that currency code, in the place of the given (input) format. */
    public FieldCostData.costFormat getCostFormat(FieldCostData.costFormat format, String currencyCode) {
        return findCostFormat(currencyCode, null);
    }

    public FieldCostData.costFormat getCostFormat(String currencyCode, String symbol) {
        return findCostFormat(currencyCode, symbol);
    }

    /** The currency format the user chose (Options, Default Currency Format), else the default one. */
    public FieldCostData.costFormat getCostFormat() {
        String code = getUserOptions().getGlobalUserOptions().getCostFormatName();
        FieldCostData.costFormat format = code == null ? null : findCostFormat(code, null);
        return format != null ? format : getDefaultCostFormat();
    }

    /** The sandbox's cost formats (currencies) whose code (style) is code, as cost-per-unit formats. */
    public LinkedNodeList formatsForCode(int code) {
        LinkedNodeList result = new LinkedNodeList();
        for (Object format : getCostFormats())
            if (((FieldCostData.costFormat) format).getStyle() == code)
                result.add(new FieldCostPerUnitData.costPerUnitFormat((FieldCostData.costFormat) format, false));
        return result;
    }

    /** The currency formats; a sandbox starts with the preset ones (a new domain stores those). */
    public LinkedNodeList getCostFormats()  {
        if (linkedNodeList == null) {
            linkedNodeList = new LinkedNodeList();
            FieldCostData.loadPresetFormats(linkedNodeList);
        }
        return linkedNodeList;
    }

    public CostList getCostHash() {
        return getCostList();
    }

    public CostList getCostItemCache() {
        return getCostList();
    }

    public NamedItemList getCostItemCategories() {
        return costCategories;
    }

    public SampleCost getCostItemFieldProvider() {
        return getSampleCost();
    }

    public CostList getCostItemList() {
        return getCostList();
    }

    public CostList getCostItems() {
        return getCostList();
    }

    public CostList getCostList()  {
        if (costList == null) {
            costList = new CostList(this, 0);
            register(costList);
        }
        return costList;
    }

    public CostList getCostManager() {
        return getCostList();
    }

    public CostList getCostPool() {
        return getCostList();
    }

    public Set getCostResources()  {
        if (costResources == null)
            costResources = new HashSet();
        return costResources;
    }

    public CostList getCostSource() {
        return getCostList();
    }

    public NamedItemList getCostUnitGroups() {
        return getUnitGroups();
    }

    public SampleFieldListProvider getCostUserFields() {
        return getCostFields();
    }

    public CostList getCosts() {
        return getCostList();
    }

    public LinkedNodeList getCurrencies() {
        return getCostFormats();
    }

    public LinkedNodeList getCurrencyFormats() {
        return getCostFormats();
    }

    /** The project types, effort categories and score card criteria and categories by id, as the snapshot keeps them. */
    private Hashtable projectTypes = new Hashtable();
    private Hashtable effortCategories = new Hashtable();
    private Hashtable scoreCardCriteria = new Hashtable();
    private Hashtable scoreCardCategories = new Hashtable();

    public Hashtable getProjectTypes() {
        return projectTypes;
    }

    public void setProjectTypes(Hashtable types) {
        projectTypes = types != null ? types : new Hashtable();
        fireChange("setProjectTypes", projectTypes);
    }

    public Hashtable getEffortCategories() {
        return effortCategories;
    }

    public void setEffortCategories(Hashtable categories) {
        effortCategories = categories != null ? categories : new Hashtable();
        fireChange("setEffortCategories", effortCategories);
    }

    public Hashtable getScoreCardCriteria() {
        return scoreCardCriteria;
    }

    public void setScoreCardCriteria(Hashtable criteria) {
        scoreCardCriteria = criteria != null ? criteria : new Hashtable();
        fireChange("setScoreCardCriteria", scoreCardCriteria);
    }

    public Hashtable getScoreCardCategories() {
        return scoreCardCategories;
    }

    public void setScoreCardCategories(Hashtable categories) {
        scoreCardCategories = categories != null ? categories : new Hashtable();
        fireChange("setScoreCardCategories", scoreCardCategories);
    }

    private CurrencySetup.CurrencyList currencyList;

    /** The setup record of the currency formats (CurrencySetup.CurrencyList) holding getCurrencyFormats(). */
    public CurrencySetup.CurrencyList getCurrencyList() {
        if (currencyList == null)
            currencyList = new CurrencySetup.CurrencyList(getCurrencyFormats());
        return currencyList;
    }

    /** Makes the given currency formats the sandbox's own (getCurrencyFormats()) and the one flagged preset the default. */
    public void applyCurrencyFormats(LinkedNodeList formats) {
        LinkedNodeList current = getCurrencyFormats();
        if (formats != current) {
            current.clear();
            if (formats != null)
                current.addAll(formats);
        }
        // the default is the format the currency page flagged preset (CurrencySetup.populateFormats)
        for (int index = 0; index < current.size(); index++)
            if (((FieldCostData.costFormat) current.get(index)).preset) {
                setDefaultCostFormatIndex(index);
                break;
            }
        fireChange("applyCurrencyFormats", formats);
    }

    /** The current object of a category (set by setCurrent/setCurrentObject) when it is a field data provider. */
    public FieldDataProvider getCurrent(int id) {
        Object current = getCurrentObject(id, 0L);
        return current instanceof FieldDataProvider
                ? (FieldDataProvider) current : null;
    }

    /** The current cost item (category 11 of setCurrent). */
    public Cost getCurrentCost() {
        Object current = currentObjects.get(Integer.valueOf(11));
        return current instanceof Cost ? (Cost) current : null;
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

    /** Marks the sandbox's data as waiting (or, once reloaded, no longer waiting) for a refresh. */
    public void setRefreshPending(boolean pending) {
        refreshPending = pending;
    }

    /** The global record (provider 0): the data provider of formulas evaluated with no object of their own. */
    public FieldDataProvider getCurrentFieldDataProvider() {
        return getGlobal();
    }

    /** The portfolio folder made current in the scope (a tab or report, see setCurrentFolder), null if none. */
    public PortfolioFolder getCurrentFolder(long scope) {
        return currentFolders.get(Long.valueOf(scope));
    }

    public Organization getCurrentForType(int category, long tabFlag) {
        return getCurrentWithPermission(category, tabFlag);
    }

    public LaborResource getCurrentLaborResource() {
        Object current = getCurrentResource();
        return current instanceof LaborResource ? (LaborResource) current : null;
    }

    public Task getCurrentObject(long tabId) {
        return getCurrentTask(tabId);
    }

    public Organization getCurrentOrganization() {
        return organization;
    }

    public Project getCurrentProject(long id) {
        return getActiveProject(id);
    }

    /** The global record (provider 0): the data provider of formulas evaluated with no object of their own. */
    public FieldDataProvider getCurrentProvider() {
        return getGlobal();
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

    public User getCurrentUser() {
        return user;
    }

    /** The current organization of the category (as the tab of that flag's tree selected it), null if none. */
    public Organization getCurrentWithPermission(int index, long tabFlag) {
        Object current = getCurrentObject(index, tabFlag);
        return current instanceof Organization ? (Organization) current : null;
    }

    public Workspace getCurrentWorkspace() {
        return getWorkspace();
    }

    /** The custom commands (client commands and events). */
    public Collection getCustomCommandList() {
        return getCustomCommands().getCommands();
    }

    public CustomCommandList getCustomCommandRegistry()  {
        return getCustomCommands().getCommands();
    }

    public EmailSetupObject getCustomEmailLists() {
        return getEmailSetupObject();
    }

    public FiscalPeriodList getCustomTimeScales() {
        return getFiscalPeriodList();
    }

    public CustomCommandList getCustomization() {
        return getCustomCommandRegistry();
    }

    public Database getDBConnection() {
        return database;
    }

    public DBMetaData getDBMetaData() {
        return getDatabaseInfo();
    }

    /** The request header of the sandbox's database: on the client, that of its login session. */
    public DBReqHeader getDBReqHeader() {
        PersistentClientSession session = dbReqHeader == null ? getSession() : null;
        return session != null ? session.getDBReqHeader() : dbReqHeader;
    }

    /** No setup items of this kind are kept: an empty list for the configuration items. */
    public NamedItemCollection getDashboards() {
        return new NamedItemList();
    }

    public SandboxMessenger getDataManager() {
        return getSandboxMessenger();
    }

    /** The current object of a category (provider id) when its internal id is internalId, else null. */
    public FieldDataProvider getDataProvider(int category, long internalId) {
        FieldDataProvider current = getCurrent(category);
        return current != null && current.getInternalId() == internalId ? current : null;
    }

    /** The global record (provider 0): the data provider of formulas evaluated with no object of their own. */
    public FieldDataProvider getDataProvider() {
        return getGlobal();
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

    public NamedItemList getDataViews() {
        return getNamedItemList();
    }

    public Database getDatabase() {
        return database;
    }

    /** The metadata of the domain's database: the server's own, else that of the client's connection. */
    public DBMetaData getDatabaseInfo() {
        if (getDatabase() != null)
            return getDatabase().getMetaData();
        DBReqHeader header = Util.getDBReqHeader();
        return header != null ? header.getMetaData() : null;
    }

    public TimeZone getDateContext() {
        return getTimeZone();
    }

    public Global getDateFieldProvider() {
        return getGlobal();
    }

    public TimeZone getDateFormat() {
        return getTimeZone();
    }

    public Database getDbConnection() {
        return database;
    }

    public DBMetaData getDbMetaData() {
        return getDatabaseInfo();
    }

    public void getDbSchema() {
        fireChange("getDbSchema");
    }

    public WorkSchedule getDefaultCalendar() {
        return getDefaultSchedule();
    }

    /** The cost format chosen as default (setDefaultCostFormatIndex) among getCostFormats(); without any, the locale's currency. */
    public FieldCostData.costFormat getDefaultCostFormat() {
        LinkedNodeList formats = getCostFormats();
        if (defaultCostFormatIndex >= 0 && defaultCostFormatIndex < formats.size()
                && formats.get(defaultCostFormatIndex) instanceof FieldCostData.costFormat)
            return (FieldCostData.costFormat) formats.get(defaultCostFormatIndex);
        if (costFormat == null)
            costFormat = new FieldCostData.costFormat();
        return costFormat;
    }

    /** The field list organized items are grouped by when a view names no other: the organization fields. */
    public SampleOrganization getDefaultFieldList() {
        return getSampleOrganization();
    }

    /** The project fields (the task fields are the alternate provider). */
    public DefaultFieldListProvider getDefaultFieldListProvider() {
        return getSampleProject();
    }

    public JobClassification getDefaultJobClassification() {
        return jobClassification;
    }

    /** The options a project made in this sandbox starts with: the user's options. */
    public UserOptions getDefaultOptions() {
        return getUserOptions();
    }

    public Organization getDefaultOrganization() {
        return organization;
    }

    /** The default permissions (config item 46): the named ACLs of the access setup. */
    public NamedItemList getDefaultPermissions() {
        return getAclList();
    }

    /** The fields of the resource views' default primary sort (job classes, by name). */
    public SampleJobClassification getDefaultPrimarySort() {
        return getSampleJobClassification();
    }

    public Global getDefaultProvider() {
        return getGlobal();
    }

    /** The default calendar: the default of the work schedule list. */
    public WorkSchedule getDefaultSchedule() {
        return getWorkScheduleList().getDefaultSchedule();
    }

    /** The fields of the resource views' default secondary sort (skills, by name). */
    public SampleSkill getDefaultSecondarySort() {
        return getSampleSkill();
    }

    /** The time stamp a server save writes as the last update of the records it changes: now. */
    public Date getDefaultTimeId() {
        return new Date(getCurrentTime());
    }

    public WorkSchedule getDefaultWorkSchedule() {
        return getDefaultSchedule();
    }

    public LockSet getDefinitionLocks() {
        if (definitionLocks == null) {
            definitionLocks = new LockSet(this);
            register(definitionLocks);
        }
        return definitionLocks;
    }

    public SampleTaskLink getDependencyFields() {
        return getSampleTaskLink();
    }

    public void getDependencyProvider() {
        fireChange("getDependencyProvider");
    }

    public FieldDependencySolver getDependencySolver() {
        if (dependencySolver == null) {
            dependencySolver = new FieldDependencySolver();
            register(dependencySolver);
        }
        return dependencySolver;
    }

    /** The client's workspace tabs (null without a client, as on the server). */
    public InstanceManager getDesktop() {
        Client client = Client.getClient();
        return client != null ? client.getInstanceManager() : null;
    }

    public SandboxMessenger getDesktopNotifier() {
        return getSandboxMessenger();
    }

    public UserOptions getDialogOptions() {
        return getUserOptions();
    }

    /** The resources linked to an organization, job classification or skill itself (not to those below it). */
    public ExtIterator getDirectResources(FieldDataProvider category) {
        return new CollectionExtIterator(getLinkedResources(category));
    }

    public SandboxMessenger getDispatcher() {
        return getSandboxMessenger();
    }

    public SampleLaborAssignment getDistributedFieldListProvider() {
        return getSampleLaborAssignment();
    }

    public SandboxMessenger getDockEventSupport() {
        return getSandboxMessenger();
    }

    public DockableComponent getDockableComponent() {
        return getActiveDockable();
    }

    public SampleForumFile getDocumentFieldList() {
        if (documentFieldList == null) {
            documentFieldList = new SampleForumFile();
            documentFieldList.initialize(this);
            documentFieldList.validateAll(this, null);
            register(documentFieldList);
        }
        return documentFieldList;
    }

    public SampleFieldListProvider getDocumentFieldListProvider() {
        return getDocumentFieldList();
    }

    /** The field list the collaboration documents' filters are built on (provider 22). */
    public DefaultFieldListProvider getDocumentFilterFields() {
        return getFieldListProvider(22);
    }

    /** The document types new documents are made from. */
    public Iterator getDocumentTemplates() {
        return documentTypeIterator();
    }

    public Iterator getDocumentTypeIterator() {
        return documentTypeIterator();
    }

    /** The cost items being edited (the working cost items). */
    public OrganizedPOList getEditCosts() {
        return getWorkingCosts();
    }

    /** The date edits without a period take effect from: the sandbox's current date. */
    public long getEditDate() {
        return getCurrentDate(true);
    }

    public SandboxEditSupport getEditHistory() {
        return getSandboxEditSupport();
    }

    public SandboxEditSupport getEditManager() {
        return getSandboxEditSupport();
    }

    public SandboxEditSupport getEditRecorder() {
        return getSandboxEditSupport();
    }

    public EditSupport getEditSupport() {
        if (editSupport == null) {
            editSupport = new EditSupport(this);
            register(editSupport);
        }
        return editSupport;
    }

    public SandboxEditSupport getEditor() {
        return getSandboxEditSupport();
    }

    public SampleLaborAssignment getEffortFields() {
        return getSampleLaborAssignment();
    }

    /** The e-mail templates of a kind (provider id) in the e-mail setup. */
    public EmailNamedItemList getEmailItemList(int type) {
        return getEmailSetupObject().getFdpTemplateList(type);
    }

    /** The email items of the sandbox: its email setup (templates, custom and batch emails). */
    public EmailSetupObject getEmailItems() {
        return getEmailSetup();
    }

    public EmailNamedItemList getEmailList(int index) {
        return getEmailItemList(index);
    }

    public EmailSetupObject getEmailManager() {
        return getEmailSetupObject();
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
        EmailSetupObject setup = getEmailSetup();
        emailSettings.add(new EmailPropertiesNamedItem(setup));
        emailSettings.addAll(setup.getBatchList());
        emailSettings.addAll(setup.getCustomList());
        for (Object templates : setup.getTemplateHash().values())
            emailSettings.addAll((Collection) templates);
        return emailSettings;
    }

    public EmailSetupObject getEmailSetup() {
        return getEmailSetupObject();
    }

    public EmailSetupObject getEmailSetupObject()  {
        if (emailSetupObject == null) {
            // a server sandbox reads the stored e-mail setup (SetUp table) from its database
            if (getDatabase() != null) {
                try {
                    emailSetupObject = EmailSetupObject.serverLoad(getDatabase());
                } catch (ExtException e) {
                    Logger.getLogger(Sandbox.class).warn("Could not read the e-mail setup", e);
                }
            }
            if (emailSetupObject == null) {
                emailSetupObject = new EmailSetupObject();
                // a client's sandbox reads it from the server (as the e-mail page's loadItem does)
                if (Util.isClient())
                    try {
                        EmailSetupObject.loadEmailSetup(emailSetupObject, false);
                    } catch (Throwable e) {
                        Logger.getLogger(Sandbox.class).warn("Could not read the e-mail setup", e);
                    }
            }
            register(emailSetupObject);
        }
        return emailSetupObject;
    }

    public ExtIterator getEntity(long tabFlags) {
        return projectsFor(tabFlags);
    }

    /** The enumeration pick lists are rebuilt by their listeners on the message type sent through it. */
    public SandboxMessenger getEnumLists() {
        return getSandboxMessenger();
    }

    /** The kinds of data (flags) the current sandbox has loaded, so a reload (an MPX import) brings the same back. */
    public static long getEnvironmentFlags() {
        Sandbox sandbox = Util.getSandbox();
        return sandbox != null ? sandbox.loadedMask : 0L;
    }

    /** The global record (provider 0): the data provider of formulas evaluated with no object of their own. */
    public FieldDataProvider getEvaluationContext() {
        return getGlobal();
    }

    public SandboxMessenger getEventBroadcaster() {
        return getSandboxMessenger();
    }

    public SandboxMessenger getEventBus() {
        return getSandboxMessenger();
    }

    public SandboxMessenger getEventDispatcher() {
        return getSandboxMessenger();
    }

    public SandboxMessenger getEventHandlerList() {
        return getSandboxMessenger();
    }

    public SandboxMessenger getEventManager() {
        return getSandboxMessenger();
    }

    public SandboxMessenger getEventQueue() {
        return getSandboxMessenger();
    }

    public SandboxMessenger getEventRecorder() {
        return getSandboxMessenger();
    }

    public SandboxMessenger getEventService() {
        return getSandboxMessenger();
    }

    public SandboxMessenger getEventSupport() {
        return getSandboxMessenger();
    }

    public EmailExceptionManager getExceptionMgr() {
        if (exceptionMgr == null) {
            exceptionMgr = new EmailExceptionManager();
            register(exceptionMgr);
        }
        return exceptionMgr;
    }

    public ExportScenario getExportScenarioById(long internalId) {
        return itemById(getExportScenarios(), ExportScenario.class, internalId);
    }

    public ExportScenario getExportScenarioByName(String name) {
        return itemByName(getExportScenarios(), ExportScenario.class, name);
    }

    /** The XML export scenarios: the items of their setup record. */
    public NamedItemList getExportScenarios() {
        return getExportScenarioSetup().getItems();
    }

    /** The setup record of the XML export scenarios (config item 40), as commit(boolean, boolean) locks and saves it. */
    public PersistentExportScenarioList getExportScenarioSetup() {
        PersistentExportScenarioList list = getLoader(PersistentExportScenarioList.class);
        if (list == null)
            serverLoaders.add(list = new PersistentExportScenarioList());
        return list;
    }

    public Global getExpressionContext() {
        return getGlobal();
    }

    /** The issue fields (provider 17): the list that marks which fields, and so which filters, reference the project. */
    public SampleIssue getExpressionFields() {
        return getIssueFieldList();
    }

    public SampleNonLaborAssignment getExtendedFieldListProvider() {
        return getNonLaborAssignmentFields();
    }

    public Set getExternalCommands()  {
        if (externalCommands == null)
            externalCommands = new HashSet();
        return externalCommands;
    }

    public SampleMyWorkTaskFieldProvider.Tasks getExtraSourceFields() {
        return getMyTaskFields();
    }

    /** The field with that field id in the field list of a provider id (a kind or a view), or null. */
    public Field getField(int providerId, int fieldId) {
        FieldListProvider list = getFieldListProvider2(providerId);
        return list != null ? list.getFieldById(fieldId) : null;
    }

    public FieldACLList getFieldACLList() {
        return getSharedFieldLists().getFieldACLs();
    }

    public FieldACLList getFieldACLs() {
        return getFieldACLList();
    }

    public Field getFieldById(int providerId, int fieldId) {
        return getField(providerId, fieldId);
    }

    public Field getFieldByName(int providerId, String name) {
        return findFieldByName(providerId, name);
    }

    public SampleTaskStep getFieldContext()  {
        if (sampleTaskStep == null) {
            sampleTaskStep = new SampleTaskStep();
            sampleTaskStep.initialize(this);
            register(sampleTaskStep);
        }
        return sampleTaskStep;
    }

    private transient LinkedNodeList fieldDataTypes;

    /** A prototype of each selectable data type: the literals a formula can hold. */
    public ExtIterator getFieldDataTypes() {
        if (fieldDataTypes == null)
            fieldDataTypes = FieldData.createTypeList(this);
        return fieldDataTypes.extIterator();
    }

    /** The fields of the cost categories (provider 15), as the cost setup grid shows them. */
    public DefaultFieldListProvider getFieldDefinitions() {
        return getCostCategoryFields();
    }

    public SampleLaborAssignment getFieldEngine() {
        return getSampleLaborAssignment();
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

    public SampleLaborAssignment getFieldList() {
        return getSampleLaborAssignment();
    }

    /** The fields of a kind (provider id), as the field access rights offer them. */
    public LinkedNodeList getFieldList(int action) {
        return new LinkedNodeList(getProviderFieldList(action).getFields(false));
    }

    public DefaultFieldListProvider getFieldListProvider(int categoryType) {
        // 99, a report's root loop level, is the globals (see Report.getGlobalLabel)
        return fieldListProviderFor(DefaultFieldListProvider.class, categoryType == 99 ? 0 : categoryType);
    }

    /** The field list whose field data provider id is id: one read with the field definitions, else the sandbox's own or a view's. */
    private <T extends FieldListProvider> T fieldListProviderFor(Class<T> type, int id) {
        List<Object> lists = new ArrayList<Object>();
        if (getFieldGeneration().providerList != null)
            lists.addAll(getFieldGeneration().providerList);
        lists.add(builtInFieldList(id));
        if (id < 0)
            lists.addAll(definedViewFieldLists());
        for (Object list : lists)
            if (type.isInstance(list) && ((FieldListProvider) list).getFieldDataProviderId() == id)
                return type.cast(list);
        return null;
    }

    /** The field lists of the built-in kinds and of the view definitions. */
    private List<FieldListProvider> allFieldLists() {
        List<FieldListProvider> all = new ArrayList<FieldListProvider>(builtInFieldLists());
        all.addAll(definedViewFieldLists());
        return all;
    }

    /** The sandbox's primary field list: the project fields (provider 1), as the project open grid lists them. */
    public DefaultFieldListProvider getFieldListProvider() {
        return getSampleProject();
    }

    /** The field list of a field data provider id: a registered one, else the sandbox's own list of the id. */
    public FieldListProvider getFieldListProvider2(int providerId) {
        FieldListProvider list = fieldListProviderFor(FieldListProvider.class, providerId);
        return list != null ? list : providerId < 0 ? getViewFieldListProvider(providerId) : getProviderFieldList(providerId);
    }

    public FieldListProvider getFieldListProviderById(int id) {
        return fieldListProviderFor(FieldListProvider.class, id);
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
    public ExtIterator getFieldListProviders() {
        return new CollectionExtIterator(builtInFieldLists());
    }

    /** The field lists of the built-in kinds (provider ids 0 to 33) the sandbox keeps, see getProviderFieldList(int). */
    private List<DefaultFieldListProvider> builtInFieldLists() {
        List<DefaultFieldListProvider> lists = new ArrayList<DefaultFieldListProvider>();
        for (int id = 0; id < FieldListProvider.PROVIDER_COUNT; id++) {
            DefaultFieldListProvider list = getProviderFieldList(id);
            if (list != null && !lists.contains(list))
                lists.add(list);
        }
        return lists;
    }

    /** The field lists whose fields a value of the kind (provider id, or a view id) reaches as one value: its own, its parents', the globals. */
    public List getFieldListProviders(int action) {
        List<FieldListProvider> lists = new ArrayList<FieldListProvider>();
        FieldListProvider source = action >= 0 ? getProviderFieldList(action) : getViewFieldListProvider(action);
        if (source == null)
            return lists;
        List<FieldListProvider> all = new ArrayList<FieldListProvider>(builtInFieldLists());
        all.addAll(definedViewFieldLists());
        for (FieldListProvider list : all)
            if (source.getRelation(this, list.getFieldDataProviderId()) == 1)
                lists.add(list);
        return lists;
    }

    /** The same list as {@link #getFieldListProvider()} (its fields and its default field). */
    public DefaultFieldListProvider getFieldManager() {
        return getFieldListProvider();
    }

    public Global getFieldProvider() {
        return getGlobal();
    }

    public FieldListProvider getFieldProvider(int providerId) {
        return getFieldListProvider2(providerId);
    }

    /** The fields of the my work tasks (provider 16), as the my work task grid shows them. */
    public DefaultFieldListProvider getFieldRegistry() {
        return getMyTaskFields();
    }

    /** The field sandbox of the field data made here: the sandbox itself. */
    public FieldSandbox getFieldSandbox() {
        return this;
    }

    public SampleTask getFieldSet() {
        return getSampleTask();
    }

    public FieldSetList getFieldSetList() {
        return getSharedFieldLists().getFieldSets();
    }

    public FieldSetList getFieldSets() {
        return getFieldSetList();
    }

    /** The field and time tracking setup record (locked, merged and unlocked as one object by imports). */
    public TimeTrackingObject getFieldSetup() {
        return getTimeTrackingObject();
    }

    /** The global fields, which map each change-message code to the field it changes (getFieldByCode). */
    public Global getFieldTable() {
        return getGlobal();
    }

    /** The setup record of the parsers (config items 41 to 44), as a new database gets it. */
    public PersistentParserLists getFieldTagSetup() {
        PersistentParserLists lists = getLoader(PersistentParserLists.class);
        if (lists == null)
            serverLoaders.add(lists = new PersistentParserLists());
        return lists;
    }

    public SampleProject getFields() {
        return getSampleProject();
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

    public CollaborationFieldDefinitions getFileFieldDefinitions() {
        if (fileFieldDefinitions == null) {
            fileFieldDefinitions = new CollaborationFieldDefinitions(getDocumentFieldList());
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

    public FilterField getFilterField(int index, String name) {
        return createFilterField(index, name);
    }

    /** The document fields (provider 22): the list that marks which fields, and so which filters, reference the project. */
    public SampleForumFile getFilterFields() {
        return getDocumentFieldList();
    }

    public UserOptions getFilterSettings() {
        return getUserOptions();
    }

    /** The portfolio filters (config item 26), as the configuration items list them. */
    public NamedItemCollection getFilters() {
        return getPortfolioFilters();
    }

    /** The first category hierarchy shown with resources and users: the organization tree. */
    public Organization getFirstHierarchy() {
        // the current root each time: a reload replaces it
        firstHierarchy = getOrganizationHierarchy();
        return firstHierarchy;
    }

    public Organization getFirstOrganization() {
        return organization;
    }

    public SortContext getFirstSortContext() {
        if (firstSortContext == null)
            firstSortContext = new SortContext(this);
        return firstSortContext;
    }

    /** The setup list the fiscal periods are versioned with. */
    public PersistentFiscalPeriodList getFiscalCalendar() {
        return getLoader(PersistentFiscalPeriodList.class);
    }

    public FiscalPeriodList getFiscalPeriodList()  {
        // The fiscal periods are the items of the persistent setup list that loads them.
        PersistentFiscalPeriodList persistent = getLoader(PersistentFiscalPeriodList.class);
        if (persistent != null)
            return persistent.getList();
        if (fiscalPeriodList == null) {
            fiscalPeriodList = new FiscalPeriodList();
            register(fiscalPeriodList);
        }
        return fiscalPeriodList;
    }

    /** The sandbox's fiscal periods. */
    public FiscalPeriodList getFiscalPeriods() {
        return getFiscalPeriodList();
    }

    /** The fiscal time scales (the fiscal periods): the sandbox's fiscal period list. */
    public FiscalPeriodList getFiscalTimeScales() {
        return getFiscalPeriodList();
    }

    /** The portfolio folder of that internal id in the folder tree, else the one made current in that scope; null if none. */
    public PortfolioFolder getFolder(long key) {
        PortfolioFolder folder = getPortfolioFolderById(key);
        return folder != null ? folder : getCurrentFolder(key);
    }

    /** The portfolio folder tree (projects and work packages are hung onto its folders while a tree is built). */
    public PortfolioFolder getFolderHierarchy() {
        // the current root each time: a reload replaces it; a domain without folders has an empty root
        if (getRootPortfolioFolder() == null) {
            PortfolioFolder root = new PortfolioFolder();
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
    public NamedItemCollection getForms() {
        return loaded(getFormSetup()).getItemList();
    }

    /** The form categories of a kind (provider id) a work flow state may show. */
    public Iterator getFormsIterator(int index) {
        ArrayList forms = new ArrayList();
        for (Object info : new TemplateSetup.TemplateEditInfoList())
            if (((TemplateSetup.TemplateEditInfo) info).getCategoryId() == index)
                forms.add(info);
        return forms.iterator();
    }

    public Global getFormulaContext() {
        return getGlobal();
    }

    /** The alias maps (config item 92), as the configuration items list them. */
    public NamedItemCollection getFormulas() {
        return getAliasMaps();
    }

    public ForumFileHash getForumFileHash()  {
        if (forumFileHash == null) {
            forumFileHash = new ForumFileHash(this);
            register(forumFileHash);
        }
        return forumFileHash;
    }

    public SampleForumPost getForumPostFields() {
        if (forumPostFields == null) {
            forumPostFields = new SampleForumPost();
            forumPostFields.initialize(this);
            register(forumPostFields);
        }
        return forumPostFields;
    }

    /** The posts of the forum files read in this sandbox. */
    public PostHash getForumPostHash() {
        if (forumPostHash == null)
            forumPostHash = new PostHash();
        return forumPostHash;
    }

    private PostHash forumPostHash;
    private PostHash issuePostHash;

    public ForumThreadHash getForumThreads() {
        if (forumThreads == null) {
            forumThreads = new ForumThreadHash();
            register(forumThreads);
        }
        return forumThreads;
    }

    /** The framework of the session's views: the session itself holds it (getViewManager()), as getState(). */
    public Sandbox getFramework() {
        return this;
    }

    public NamedItemList getGateViews() {
        return getNamedItemList();
    }

    public SampleTask getGeneralFieldList() {
        return getSampleTask();
    }

    /** The setup record of the view definitions (config item 52), as a new database gets it. */
    public PersistentViewDefinitionList getGeneralSetup() {
        PersistentViewDefinitionList list = getLoader(PersistentViewDefinitionList.class);
        if (list == null)
            serverLoaders.add(list = new PersistentViewDefinitionList());
        return list;
    }

    /** The items of the simple config item kinds (fields, formulas, filters, formats) an import takes in. */
    public NamedItemCollection getGenericItems() {
        if (genericItems == null)
            genericItems = new NamedItemList();
        return genericItems;
    }

    public Global getGlobal()  {
        if (global == null) {
            global = new Global();
            global.initialize(this);
            register(global);
        }
        return global;
    }

    /** The global data: the sandbox's Global, the provider of the global fields' values. */
    public Global getGlobalData() {
        return getGlobal();
    }

    public Global getGlobalFieldList() {
        return getGlobal();
    }

    /** The global record (provider 0): the data provider of formulas evaluated with no object of their own. */
    public FieldDataProvider getGlobalFieldListProvider() {
        return getGlobal();
    }

    private final Map<Integer, GlobalFlag> globalFlags = new HashMap<Integer, GlobalFlag>();

    /** The system-wide flag of that id (made, off, when first asked for). */
    public GlobalFlag getGlobalFlag(int flagId) {
        GlobalFlag flag = globalFlags.get(Integer.valueOf(flagId));
        if (flag == null)
            globalFlags.put(Integer.valueOf(flagId), flag = new GlobalFlag(flagId));
        return flag;
    }

    /** The system-wide e-mail settings (whether e-mail is enabled, whether they override the user options). */
    public EmailSetupObject getGlobalOptions() {
        return getEmailSetupObject();
    }

    /** The provider of the global fields (provider id 0): the sandbox's Global. */
    public Global getGlobalProvider() {
        return getGlobal();
    }

    /** The current object of a category (provider id) for the tab (scope) of that flag, when it is a field data provider. */
    public FieldDataProvider getGlobalProvider(int category, long tabFlag) {
        Object current = getCurrentObject(category, tabFlag);
        return current instanceof FieldDataProvider ? (FieldDataProvider) current : null;
    }

    public Global getGlobals() {
        return getGlobal();
    }

    /** The tree of report categories and their reports (config item 11), held by the report manager. */
    public MasterReportList getGroupTree() {
        return getReportManager();
    }

    /** The fields of the grouping level above the cost items in reports: the cost categories' fields. */
    public SampleCostCategory getGroupingFields() {
        if (groupingFields == null)
            groupingFields = getCostCategoryFields();
        return groupingFields;
    }

    /** No setup items of this kind are kept: an empty list for the configuration items. */
    public NamedItemCollection getGroupings() {
        return new NamedItemList();
    }

    /** What the exposed ids of persons are checked against: the id setup record of the database. */
    public Object getIDValidator() {
        return getIdSetup();
    }

    public NamedItemList getIconMaps() {
        return getNamedItemList();
    }

    public IdGenerator getIdGenerator() {
        if (idGenerator == null)
            idGenerator = new IdGenerator(getIdSetup().getItemList());
        return idGenerator;
    }

    public Hashtable getIdMap()  {
        if (idMap == null)
            idMap = new Hashtable();
        return idMap;
    }

    /** The users the requirements' ids one are looked up in. */
    public UserList getIdOneList() {
        return getUsers();
    }

    public PersistentIdSetup getIdSetup() {
        PersistentIdSetup setup = getLoader(PersistentIdSetup.class);
        if (setup == null)
            serverLoaders.add(setup = new PersistentIdSetup());
        return setup;
    }

    public CostList getIdThreeList() {
        return getCostList();
    }

    public void getIdTranslator() {
        fireChange("getIdTranslator");
    }

    /** The labor resources the requirements' ids two (person ids) are looked up in. */
    public LaborResourceList getIdTwoList() {
        return getResources();
    }

    /** The sandbox objects detached from a view are linked to: this one. */
    public Sandbox getImmutableCopy() {
        return this;
    }

    public ImportTracker getImportTracker() {
        return importTracker;
    }

    /**
     * The labor resources made in this sandbox by importing users (the resource manager's import
     * users); the report tree marks them. Kept apart from the resource list, so not registered.
     */
    public LaborResourceList getImportedResources() {
        if (importedResources == null)
            importedResources = new LaborResourceList(this, 0);
        return importedResources;
    }

    /** The root the organizations left out of the organization tree (inactive ones) are filed under. */
    public BasicHierarchicalCategory getInactiveOrgRoot() {
        if (inactiveOrgRoot == null)
            inactiveOrgRoot = new Organization(this, -99999L);
        return inactiveOrgRoot;
    }

    /** The status icon maps of the setup (config items 88). */
    public NamedItemList getIndexes() {
        return getStatusIconMapList();
    }

    /** The view state of the selected tab. */
    public InstanceState getInstanceState() {
        DockableComponent tab = getActiveDockable();
        return tab != null ? tab.getInstanceState() : instanceState;
    }

    /** The setup record the inter-link maps are versioned with (made on first use). */
    public PersistentInterLinkMapList getInterLinkMapListRecord() {
        PersistentInterLinkMapList list = getLoader(PersistentInterLinkMapList.class);
        if (list == null)
            serverLoaders.add(list = new PersistentInterLinkMapList());
        return list;
    }

    public InterLinkMapList getInterLinkMaps()  {
        if (interLinkMapList == null) {
            interLinkMapList = new InterLinkMapList();
            register(interLinkMapList);
        }
        return interLinkMapList;
    }

    public NamedItemList getInterlinkMaps() {
        return getNamedItemList();
    }

    public InternalFields getInternalFields() {
        if (internalFields == null)
            internalFields = new InternalFields(this);
        return internalFields;
    }

    public FiscalPeriodList getIntervals() {
        return getFiscalPeriodList();
    }

    public NamedItemList getIssueAlertEmails() {
        return getNamedItemList();
    }

    public IssueHash getIssueCache() {
        return getIssueHash();
    }

    public CollaborationFieldDefinitions getIssueFieldDefinitions() {
        if (issueFieldDefinitions == null) {
            issueFieldDefinitions = new CollaborationFieldDefinitions(getIssueFieldList());
            register(issueFieldDefinitions);
        }
        return issueFieldDefinitions;
    }

    public SampleIssue getIssueFieldList()  {
        if (sampleIssue == null) {
            sampleIssue = new SampleIssue();
            sampleIssue.initialize(this);
            // validated as the field definitions are: onFieldValidated marks the fields a forum grid, sort or filter may use (1048576)
            sampleIssue.validateAll(this, null);
            register(sampleIssue);
        }
        return sampleIssue;
    }

    public SampleFieldListProvider getIssueFieldListProvider() {
        return getIssueFields();
    }

    public SampleIssue getIssueFields() {
        return getIssueFieldList();
    }

    /** The field list the collaboration issues' filters are built on (provider 17). */
    public DefaultFieldListProvider getIssueFilterFields() {
        return getFieldListProvider(17);
    }

    public IssueHash getIssueHash()  {
        if (issueHash == null) {
            issueHash = new IssueHash(this);
            register(issueHash);
        }
        return issueHash;
    }

    /** The posts of the issues read in this sandbox. */
    public PostHash getIssuePostHash() {
        if (issuePostHash == null)
            issuePostHash = new PostHash();
        return issuePostHash;
    }

    public IssueTypeObject getIssueType() {
        return getIssueTypeObject();
    }

    public IssueTypeObject getIssueTypeObject()  {
        if (issueTypeObject == null) {
            // a server's sandbox reads the stored record (with the documents options: Solr and its
            // address); a client's is read from the server when it is prepared (initialize)
            try {
                issueTypeObject = isServerSide() ? IssueTypeObject.loadFromDatabase(getDatabase()) : new IssueTypeObject();
            } catch (ExtException e) {
                throw new IllegalStateException(e);
            }
            register(issueTypeObject);
        }
        // the type lists are taken from the sandbox's types once it holds them
        if (issueTypeObject.issueTypes == null || issueTypeObject.issueTypes.isEmpty())
            issueTypeObject.loadLists(this);
        return issueTypeObject;
    }

    public Iterator getIssueTypes() {
        return getTypes(17).iterator();
    }

    /** The issue types record (versioned and locked as one object). */
    public IssueTypeObject getIssueTypesNode() {
        return getIssueTypeObject();
    }

    public LockSet getItemLocks() {
        if (itemLocks == null) {
            itemLocks = new LockSet(this);
            register(itemLocks);
        }
        return itemLocks;
    }

    public static void getItemTypeName(long itemId) {
        staticEvents.fire(null, 1800);
    }

    public Object getItems() {
        return items;
    }

    /** The loaded projects shown for those file types (tab flags), as the project list iterates them. */
    public Collection getItems(long fileTypes) {
        List<Object> result = new ArrayList<Object>();
        ExtIterator i = getProjectList().iteratorFor(fileTypes);
        for (i.reset(); i.hasNext();)
            result.add(i.next());
        return result;
    }

    public ExtIterator getIterator(long tabFlags) {
        return projectsFor(tabFlags);
    }

    public FieldIteratorProvider getIteratorProvider() {
        return fieldIteratorProvider;
    }

    public SampleJobClassification getJobClassFieldList() {
        return getSampleJobClassification();
    }

    public DefaultFieldListProvider getJobClassFields() {
        return getJobClassificationFields();
    }

    public Hashtable getJobClassHashtable()  {
        if (jobClassHashtable == null)
            jobClassHashtable = new Hashtable();
        return jobClassHashtable;
    }

    public Hashtable getJobClassMappings()  {
        if (jobClassMappings == null)
            jobClassMappings = new Hashtable();
        return jobClassMappings;
    }

    public HierarchicalCategory getJobClassRoot() {
        return hierarchicalCategory != null ? hierarchicalCategory : getJobClassifications();
    }

    public TreeNode getJobClassTree() {
        return getJobClassificationTree();
    }

    public SampleFieldListProvider getJobClassUserFields() {
        return getJobClassificationFields();
    }

    public JobClassification getJobClasses() {
        return jobClassification;
    }

    /** The job classification of the given internal id in the sandbox's tree, or null. */
    public JobClassification getJobClassification(long id) {
        JobClassification root = getJobClassificationRoot();
        return root == null ? null : (JobClassification) root.getChildById(id, true);
    }

    public JobClassification getJobClassification() {
        return jobClassification;
    }

    public JobClassification getJobClassificationByName(String name) {
        return findJobClassification(name);
    }

    public DefaultFieldListProvider getJobClassificationFieldProvider() {
        return getSampleJobClassification();
    }

    public SampleJobClassification getJobClassificationFields() {
        return getSampleJobClassification();
    }

    public JobClassification getJobClassificationRoot() {
        return jobClassification;
    }

    public TreeNode getJobClassificationTree() {
        return treeNode != null ? treeNode : getJobClassifications();
    }

    public JobClassification getJobClassifications() {
        return jobClassification;
    }

    public SampleJobClassification getJobFieldList() {
        return getSampleJobClassification();
    }

    public SampleLaborAssignment getLaborAssignmentFields() {
        return getSampleLaborAssignment();
    }

    public SampleLaborAssignment getLaborAssignmentList() {
        return getSampleLaborAssignment();
    }

    public void getLaborAssignmentProvider() {
        fireChange("getLaborAssignmentProvider");
    }

    public SampleFieldListProvider getLaborAssignmentUserFields() {
        return getLaborAssignmentFields();
    }

    /** The labor resource of that internal id: the published one, else the working one. */
    public LaborResource getLaborResource(long internalId) {
        LaborResource resource = getPublishedResources().findById(internalId);
        return resource != null ? resource : getWorkingResources().findById(internalId);
    }

    public LaborResourceList getLaborResourceCache() {
        return getLaborResourceList();
    }

    public SampleResource getLaborResourceFields() {
        return getSampleResource();
    }

    public LaborResourceList getLaborResourceList()  {
        if (laborResourceList == null) {
            laborResourceList = new LaborResourceList(this, 0);
            register(laborResourceList);
        }
        return laborResourceList;
    }

    public LaborResourceList getLaborResources() {
        return getLaborResourceList();
    }

    /** The loaded setup lists of the kinds (loader flags) a client asks for, each with its version; a list the client holds in the same version (by name in map) is sent as unchanged (version -99, no data). */
    public HashMap getLatestItems(Database db, long id, Map map, long id2) {
        HashMap items = new HashMap();
        for (ServerLoader loader : serverLoaders) {
            if ((loader.getFlag() & id) == 0)
                continue;
            Object known = map != null ? map.get(loader.getName()) : null;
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

    public LayoutPreferenceList getLayoutRegistry()  {
        if (layoutPreferenceList == null) {
            layoutPreferenceList = new LayoutPreferenceList();
            register(layoutPreferenceList);
        }
        return layoutPreferenceList;
    }

    /** The layout currently chosen in each tab. */
    public LayoutSelection getLayoutSelection() {
        if (layoutSelection == null)
            layoutSelection = new LayoutSelection();
        return layoutSelection;
    }

    /** The layout currently chosen in each tab, by tab id. */
    public static class LayoutSelection {
        private final Map<Long, LayoutItem> current =
                new HashMap<Long, LayoutItem>();

        public void setCurrentLayout(long tabId, LayoutItem item) {
            current.put(tabId, item);
        }

        public LayoutItem getCurrentLayout(long tabId) {
            return current.get(tabId);
        }
    }

    /** No setup items of this kind are kept: an empty list for the configuration items. */
    public NamedItemCollection getLayouts() {
        return new NamedItemList();
    }

    public LinkedNodeList getLinkedNodes() {
        return getCostFormats();
    }

    /** The project versions (mask, as setVersionFilter sets it; 0 all) whose assignments are loaded: 1, version 0 only, is the planner's load. */
    public int getLoadMode() {
        return version;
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
    public void updateTimesheetApproval(TimesheetAssignment row, boolean statusChanged,
            DataProviderEvent refreshEvent, DataProviderEvent notifyEvent) throws ExtException {
        if (!statusChanged || row == null)
            return;
        DataProviderEvent[] events = { refreshEvent, notifyEvent };
        for (DataProviderEvent event : events) {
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
    public Calendar getLocaleSettings() {
        return new PlainDate(getDateContext());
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

    public Locker getLockManager() {
        return locker;
    }

    public LogPreference getLogPreferenceById(long internalId) {
        return itemById(getLogPreferences(), LogPreference.class, internalId);
    }

    public LogPreference getLogPreferenceByName(String name) {
        return itemByName(getLogPreferences(), LogPreference.class, name);
    }

    public LogPreferenceList getLogPreferenceList(int index) {
        return getLogPreferences(index);
    }

    /** All the log preferences of the sandbox. */
    public LogPreferenceList getLogPreferences() {
        return getAllLogPreferences();
    }

    /** The log preferences of a type (1: projects). */
    public LogPreferenceList getLogPreferences(int index) {
        LogPreferenceList preferences = new LogPreferenceList();
        for (Object preference : getLogPreferences())
            if (((LogPreference) preference).getType() == index)
                preferences.add(preference);
        return preferences;
    }

    /** The log parsers of a kind (config items 41 to 44), as getParsers. */
    public NamedItemCollection getLogs(int kind) {
        return getParsers(kind);
    }

    public NamedItemList getLogs() {
        return getNamedItemList();
    }

    /** The index of the matrix lookups by name and id (rebuilt after the lookup list changes). */
    public MatrixLookupRegistry getLookupRegistry() {
        if (lookupRegistry == null) {
            lookupRegistry = new MatrixLookupRegistry();
            register(lookupRegistry);
        }
        return lookupRegistry;
    }

    /** The pick lists (config item 91), as the configuration items list them. */
    public NamedItemCollection getLookupTables() {
        return getPickLists();
    }

    public void getLoopProvider(int index) {
        fireChange("getLoopProvider", index);
    }

    public SandboxMessenger getMailClientProcessor() {
        return getSandboxMessenger();
    }

    public EmailSetupObject getMailSettings() {
        return getEmailSetupObject();
    }

    /** The component layouts are shown in: the selected workspace component. */
    public Component getMainComponent() {
        return getActiveDockable();
    }

    public ClientFrame getMainFrame() {
        return clientFrame != null ? clientFrame : ClientFrame.getInstance();
    }

    public PortfolioFolder getMainProvider() {
        return portfolioFolder;
    }

    /** The project fields the main (project) sort is made over; its default is the project name. */
    /** The fields of the planner's main sort (the Gantt's Sort sorts tasks): the task fields. */
    public SampleTask getMainSortContext() {
        return getTaskFieldList();
    }

    public MasterReportList getMasterReportList()  {
        if (masterReportList == null) {
            masterReportList = new MasterReportList();
            register(masterReportList);
        }
        return masterReportList;
    }

    /** The forms of the template type (a field data provider id) shown in the workspace of the tab flag. */
    public Iterator getMasterReports(int type, long tabId) {
        return getTemplateEditInfos().getActiveForms(this, type, tabId, false);
    }

    public MatrixLookup getMatrixLookup(String name) {
        return itemByName(getMatrixLookups(), MatrixLookup.class, name);
    }

    public MatrixLookup getMatrixLookupById(long internalId) {
        return itemById(getMatrixLookups(), MatrixLookup.class, internalId);
    }

    /** The index of the matrix lookups by name and id: the lookup registry. */
    public MatrixLookupRegistry getMatrixLookupCache() {
        return getLookupRegistry();
    }

    /** The matrix lookups: the items of the matrix lookup setup list. */
    public NamedItemList getMatrixLookups() {
        return getMatrixLookupList().getItemList();
    }

    public MenuExclusions getMenuExclusions() {
        if (menuExclusions == null) {
            menuExclusions = new MenuExclusions(this);
            register(menuExclusions);
        }
        return menuExclusions;
    }

    public SandboxMessenger getMessageBroker() {
        return getSandboxMessenger();
    }

    public SandboxMessenger getMessageBus() {
        return getSandboxMessenger();
    }

    public SandboxMessenger getMessageCenter() {
        return getSandboxMessenger();
    }

    public SandboxMessenger getMessageDispatcher() {
        return getSandboxMessenger();
    }

    public SandboxMessenger getMessageDistributor() {
        return getSandboxMessenger();
    }

    public SandboxMessenger getMessageHandler() {
        return getSandboxMessenger();
    }

    public SandboxMessenger getMessageListener() {
        return getSandboxMessenger();
    }

    public SandboxMessenger getMessageManager() {
        return getSandboxMessenger();
    }

    public MessageNotifier getMessageNotifier() {
        return getSandboxMessenger();
    }

    public SandboxMessenger getMessageNotify() {
        return getSandboxMessenger();
    }

    public SandboxMessenger getMessageQueue() {
        return getSandboxMessenger();
    }

    public SandboxMessenger getMessenger() {
        return getSandboxMessenger();
    }

    public void getMetaClass(long id) {
        fireChange("getMetaClass", id);
    }

    public DBMetaData getMetaData() {
        return getDatabaseInfo();
    }

    public FieldListProvider getMetaData(int providerId) {
        return getFieldListProvider2(providerId);
    }

    public NamedItemList getMilestoneViews() {
        return getNamedItemList();
    }

    public long getMinimumDate() {
        return minimumDate;
    }

    public MissingTaskSet getMissingTasks()  {
        if (missingTasks == null)
            missingTasks = new MissingTaskSet();
        return missingTasks;
    }

    public UserGridDataModel getModelManager() {
        return userGridDataModel;
    }

    public void setModelManager(UserGridDataModel model) {
        userGridDataModel = model;
    }

    public SandboxMessenger getModelNotifier() {
        return getSandboxMessenger();
    }

    public SampleMyWorkTaskFieldProvider.Tasks getMyTaskFieldList() {
        return getMyTaskFields();
    }

    public MyTaskInputsHash getMyTaskInputsHash() {
        if (myTaskInputsHash == null) {
            myTaskInputsHash = new MyTaskInputsHash(this);
            register(myTaskInputsHash);
        }
        return myTaskInputsHash;
    }

    public SampleMyWorkTaskFieldProvider.Tasks getMyWorkTaskFields() {
        return getMyTaskFields();
    }

    public ACLList getNamedACLs() {
        return getAclList();
    }

    public NamedItemList getNamedItemList()  {
        if (namedItemList == null)
            namedItemList = new NamedItemList();
        return namedItemList;
    }

    public SampleNonLaborAssignment getNonLaborAssignmentFields() {
        if (nonLaborAssignmentFields == null) {
            nonLaborAssignmentFields = new SampleNonLaborAssignment();
            nonLaborAssignmentFields.initialize(this);
            nonLaborAssignmentFields.initData(this);
            register(nonLaborAssignmentFields);
        }
        return nonLaborAssignmentFields;
    }

    public void getNonLaborAssignmentProvider() {
        fireChange("getNonLaborAssignmentProvider");
    }

    public SampleFieldListProvider getNonLaborAssignmentUserFields() {
        return getNonLaborAssignmentFields();
    }

    public SampleNonLaborAssignment getNonLaborFieldList() {
        return getNonLaborAssignmentFields();
    }

    /** The criteria accepting the non-work ranges of a work schedule (those with a non-work id). */
    public Criteria getNonWorkCriteria() {
        return new WorkSchedule.NonWorkCriteria();
    }

    public SandboxMessenger getNotifier() {
        return getSandboxMessenger();
    }

    public long getNow() {
        return System.currentTimeMillis();
    }

    /** The object a planner (its instance id) works on when no grid gives the rows: its current task. */
    public Object getObjectById(long ownerId) {
        return getCurrentTask(ownerId);
    }

    /** The objects the sandbox caches (what addToCache/register put in), by class and key. */
    public Map<Class<?>, Map<Object, Object>> getObjectCache() {
        return registries;
    }

    public ExtIterator getObjectIterator(long tabFlags) {
        return projectsFor(tabFlags);
    }

    public ExtIterator getObjects(long tabFlags) {
        return getProjectList().iteratorFor(tabFlags);
    }

    public int getOpenMode() {
        return openMode;
    }

    public Set getOpenProjects()  {
        if (openProjects2 == null)
            openProjects2 = new HashSet();
        return openProjects2;
    }

    public UserOptions getOptions() {
        return getUserOptions();
    }

    /** The state of the options of this session: the session itself holds it (isReadOnly()), as getState(). */
    public Sandbox getOptionsState() {
        return this;
    }

    public SampleOrganization getOrgFieldList() {
        return getSampleOrganization();
    }

    public Hashtable getOrgMappings()  {
        if (orgMappings == null)
            orgMappings = new Hashtable();
        return orgMappings;
    }

    public Organization getOrgRoot() {
        return organization;
    }

    public Organization getOrganization(long id, boolean lock) {
        return (Organization) loadOrganization(id, lock);
    }

    public Organization getOrganization(long key) {
        return findOrganization(key);
    }

    public Organization getOrganization() {
        return organization;
    }

    public Organization getOrganizationById(long key) {
        return findOrganization(key);
    }

    public Organization getOrganizationById(long internalId, boolean searchSandbox, boolean lock) {
        return findOrganization(internalId);
    }

    public Organization getOrganizationByName(String path) {
        return findOrganization(path);
    }

    public SampleOrganization getOrganizationFieldList() {
        return getSampleOrganization();
    }

    public SampleOrganization getOrganizationFieldProvider() {
        return getSampleOrganization();
    }

    public SampleOrganization getOrganizationFields() {
        return getSampleOrganization();
    }

    public Organization getOrganizationHierarchy() {
        return organization;
    }

    /** The list that files the requests saved with their projects (the Resource Contract view's). */
    public ResourceRequestList getOrganizationIndex() {
        return getResourceRequestList();
    }

    public SampleOrganization getOrganizationManager() {
        return getSampleOrganization();
    }

    public SampleOrganization getOrganizationProvider() {
        return getSampleOrganization();
    }

    public Organization getOrganizationRoot() {
        return organization;
    }

    /** The organization with all the organizations below it. */
    public Set<Organization> getOrganizationScope(Organization organization) {
        Set<Organization> scope = new LinkedHashSet<Organization>();
        scope.add(organization);
        for (ExtIterator it = organization.subOrganizationIterator(); it.hasNext();)
            scope.add((Organization) it.next());
        return scope;
    }

    public Organization getOrganizationTree() {
        return organization;
    }

    public SampleFieldListProvider getOrganizationUserFields() {
        return getOrganizationFields();
    }

    public Organization getOrganizations() {
        return organization;
    }

    /**
     * The organizations the resources of a tab's project come from: its performing organizations when the
     * project is restricted to them, else the whole organization tree.
     */
    public Object getOrganizations(long tabId) {
        Project project = getProjectList().getProject(tabId);
        if (project != null && project.restrictsToPerformingOrgs() && project.getPerformingOrgs() != null)
            return project.getPerformingOrgs();
        return getOrganizations();
    }

    /** The issue filters the user made (field id -1, kept in the user options), registered at log-in. */
    public FilterList getOtherActiveFieldTracker() {
        return activeIssueFilters;
    }

    private final FilterList activeIssueFilters = new FilterList();

    public NamedItemList getOtherEmails() {
        return getNamedItemList();
    }

    public Organization getOtherOrganizations() {
        return organization;
    }

    /** The field list a contract view sorts by last: the organization fields. */
    public SampleOrganization getPageSetupList() {
        return getSampleOrganization();
    }

    /** The import/export parsers of a kind (0 to 3). */
    /** The parsers of one kind (0 to 3): the lists of the parsers' setup record. */
    public NamedItemList getParsers(int kind) {
        return getFieldTagSetup().getParsers(kind);
    }

    /** The setup record of the solution bundles (config item 139), as a new database gets it. */
    public PersistentSolutionList getParticipantSetup() {
        PersistentSolutionList list = getLoader(PersistentSolutionList.class);
        if (list == null)
            serverLoaders.add(list = new PersistentSolutionList());
        return list;
    }

    /** The fields of the pending organizations (provider 13). */
    public DefaultFieldListProvider getPendingOrgFieldList() {
        return getSampleReOrganization();
    }

    public ReOrganization getPendingOrgRoot() {
        return reOrganization;
    }

    public ReOrganization getPendingOrganizations() {
        return reOrganization;
    }

    public Slot getPeriod() {
        return period;
    }

    public TimeTrackingObject getPeriodSetup() {
        return getTimeTrackingObject();
    }

    public WorkFlowACLList getPermissionsList(int index) {
        return getAclList(index);
    }

    /** The working cost item the sandbox holds for the cost (the one addCost put there). */
    public PersistentObject getPersistentCost(Cost cost) {
        return getWorkingCosts().findById(cost.getInternalId());
    }

    /** The working resource the sandbox holds for the resource (the one addResource put there), as getPersistentCost for a cost. */
    public PersistentObject getPersistentResource(LaborResource resource) {
        return getWorkingResources().findById(resource.getInternalId());
    }

    /** The user's time sheet options (the projects pinned to my work). */
    public TimesheetPersistentOptionData getPersistentOptionData() {
        return getUserOptions().getTimesheetOptionData();
    }

    public Sandbox getPersistentSandbox() {
        return this;
    }

    public PersistentTypeLists getPersistentTypeLists()  {
        if (persistentTypeLists == null) {
            persistentTypeLists = getLoader(PersistentTypeLists.class);
            register(persistentTypeLists);
        }
        return persistentTypeLists;
    }

    public Person getPerson(long personId) {
        return findPerson(personId);
    }

    /** The fields of persons: the user list's (user fields are backed by the Person data). */
    public SampleUser getPersonFieldProvider()  {
        if (sampleUser == null) {
            sampleUser = new SampleUser();
            sampleUser.initialize(this);
            register(sampleUser);
        }
        return sampleUser;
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
    public ApprovalPerson getPersonRecord(long personId) {
        Person person = findPerson(personId);
        return person == null ? null : new ApprovalPerson(person);
    }

    public PickListCollection getPickListCollection() {
        return getSharedFieldLists().getPickLists();
    }

    public PickListCollection getPickLists() {
        return getPickListCollection();
    }

    /** The second field list of the planner's log preferences: the task fields (provider 2), applied to each task of a project. */
    public FieldListProvider getPlannerExtraFieldProvider() {
        return getTaskFields();
    }

    /** The field list of the planner's log preferences: the project fields (provider 1). */
    public FieldListProvider getPlannerFieldProvider() {
        return getProjectFields();
    }

    /** The matrix lookups as config import tag 35 holds them (locked with the matrix lookup list's flag). */
    public NamedItemList getPlansMap() {
        return getMatrixLookups();
    }

    public SandboxMessenger getPluginRegistry() {
        return getSandboxMessenger();
    }

    /** The portfolio definition (see getPortfolioDefinitions) of that internal id, or null. */
    public Portfolio getPortfolioById(long portfolioId) {
        return (Portfolio) getPortfolioDefinitions().findByInternalId(portfolioId);
    }

    public Portfolio getPortfolioByName(String name) {
        return (Portfolio) getPortfolioDefinitions().getByName(name);
    }

    /** The portfolio definitions (config item 26): the items of the portfolios setup record. */
    public NamedItemList getPortfolioDefinitions() {
        return loaded(getPortfolioListRecord()).getItemList();
    }

    public NamedItemList getPortfolioFilters() {
        return getPortfolioDefinitions();
    }

    public PortfolioFolder getPortfolioFolder() {
        return portfolioFolder;
    }

    /**
     * The portfolio folder of the ID in the folder tree; for a scope (a tab or project) the folder
     * made current in it (setCurrentFolder), else the root folder: the whole tree.
     */
    public PortfolioFolder getPortfolioFolder(long key) {
        PortfolioFolder root = getRootPortfolioFolder();
        BasicHierarchicalCategory folder = root != null ? root.getChildById(key, false) : null;
        if (folder == null)
            folder = currentFolders.get(Long.valueOf(key));
        return (PortfolioFolder) (folder != null ? folder : root);
    }

    /** The folders made current in the scopes (see getPortfolioFolder). */
    private final Map<Long, PortfolioFolder> currentFolders = new HashMap<Long, PortfolioFolder>();

    /** The portfolio folder of that internal id in the folder tree (the root folder included), or null. */
    public PortfolioFolder getPortfolioFolderById(long folderId) {
        PortfolioFolder root = getRootPortfolioFolder();
        if (root == null)
            return null;
        return root.getInternalId() == folderId ? root : root.getFolderById(folderId);
    }

    /** The portfolio folder tree the folder setup edits: the root portfolio folder. */
    public BasicHierarchicalCategory getPortfolioFolderCatalog() {
        return getPortfolioFolders();
    }

    public DefaultFieldListProvider getPortfolioFolderFieldList() {
        return getPortfolioFolderFields();
    }

    public SamplePortfolioFolder getPortfolioFolderFields() {
        if (portfolioFolderFields == null) {
            portfolioFolderFields = new SamplePortfolioFolder();
            portfolioFolderFields.initialize(this);
            register(portfolioFolderFields);
        }
        return portfolioFolderFields;
    }

    public PortfolioFolder getPortfolioFolderList() {
        return portfolioFolder;
    }

    public TreeNode getPortfolioFolderTree() {
        return treeNode != null ? treeNode : getPortfolioFolders();
    }

    public SampleFieldListProvider getPortfolioFolderUserFields() {
        return getPortfolioFolderFields();
    }

    public PortfolioFolder getPortfolioFolders() {
        return portfolioFolder;
    }

    /** The setup record the portfolio definitions are versioned with (made on first use). */
    public PersistentPortfolioList getPortfolioListRecord() {
        PersistentPortfolioList list = getLoader(PersistentPortfolioList.class);
        if (list == null)
            serverLoaders.add(list = new PersistentPortfolioList());
        return list;
    }

    public PortfolioFolder getPortfolioRoot() {
        return portfolioFolder;
    }

    public PortfolioFolder getPortfolioRootFolder() {
        return portfolioFolder;
    }

    /** The portfolio definitions. */
    public Collection getPortfolios() {
        return loaded(getPortfolioListRecord()).getItemList();
    }

    /** No setup items of this kind are kept: an empty list for the configuration items. */
    public NamedItemCollection getPortlets() {
        return new NamedItemList();
    }

    public SampleCostCategory getPreferenceLists() {
        return getCostCategoryFields();
    }

    public UserOptions getPreferences() {
        return getUserOptions();
    }

    /** The user options holding this sandbox's preferences (its view preferences among them). */
    public UserOptions getPreferencesHolder() {
        return getUserOptions();
    }

    public SampleProject getPrimaryFieldListProvider() {
        return getSampleProject();
    }

    /** The organizations: the first level of the resource org tree, shown by their name field. */
    public TreeFieldSet getPrimaryFieldSet() {
        SampleOrganization organizations = getOrganizationFieldList();
        return new TreeFieldSet(organizations, organizations.nameField);
    }

    /** The fields of the primary rows of the project lists: the project fields. */
    public SampleProject getPrimaryFields() {
        return getSampleProject();
    }

    /** The project versions (mask) the reports show, as setVersion sets it. */
    public int getPrimaryReportSetting() {
        return version;
    }

    public SampleMyWorkTaskFieldProvider.Assignments getPrimarySourceFields() {
        return getMyAssignmentFields();
    }

    public SampleLaborAssignment getPrimaryTargetFields() {
        return getSampleLaborAssignment();
    }

    /** The field list of the prime (labor) assignments, data provider 5. */
    public SampleLaborAssignment getPrimeAssignmentProvider() {
        return getSampleLaborAssignment();
    }

    /** The pick lists of the setup (config items 91). */
    public NamedItemList getProcedures() {
        return getPickListCollection();
    }

    /** The current project of the (tab) id the project list maps, else the project list's first project. */
    public Project getProject(long tabId) {
        return getProjectList().getProject(tabId);
    }

    public Project getProject(long projectId, int version) {
        return findProject(projectId, version);
    }

    public NamedItemList getProjectApprovalTaskList() {
        return getPickListCollection();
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

    public ProjectCache getProjectCache()  {
        if (projectCache == null) {
            projectCache = new ProjectCache(this);
            register(projectCache);
        }
        return projectCache;
    }

    public SampleProject getProjectCategory() {
        return getSampleProject();
    }

    public NamedItemList getProjectCostForecastList() {
        return getAliasMapList();
    }

    public SampleProject getProjectFieldList() {
        return getSampleProject();
    }

    public SampleProject getProjectFieldListProvider() {
        return getSampleProject();
    }

    public SampleProject getProjectFieldProvider() {
        return getSampleProject();
    }

    public SampleProject getProjectFieldSet() {
        return getProjectFields();
    }

    /** The setup record of the portfolio definitions (config item 26), as a new database gets it. */
    public PersistentPortfolioList getProjectFieldSetup() {
        return getPortfolioListRecord();
    }

    public SampleProject getProjectFields() {
        return getSampleProject();
    }

    public FilterField getProjectFilter() {
        return filterField;
    }

    /** The project a report of that scope (a tab id) shows: the tab's project. */
    public Project getProjectFor(long scope) {
        return getProject(scope);
    }

    public Project getProjectForClient(long clientMode) {
        return getProject(clientMode);
    }

    public ExtIterator getProjectIterator(long tabId) {
        return getProjectList().getProjectIterator(tabId);
    }

    /** The projects of a tab, the inactive ones too when flag is set. */
    public ExtIterator getProjectIterator(long tabFlags, boolean flag) {
        if (flag)
            return projectsFor(tabFlags);
        ArrayList active = new ArrayList();
        ExtIterator it = projectsFor(tabFlags);
        for (it.reset(); it.hasNext();) {
            Object project = it.next();
            if (((Project) project).isActive())
                active.add(project);
        }
        return new CollectionExtIterator(active);
    }

    public DeluxeProjectList getProjectList()  {
        if (projectList == null) {
            projectList = new DeluxeProjectList();
            register(projectList);
        }
        return projectList;
    }

    public ProjectCache getProjectManager() {
        return getProjectCache();
    }

    public SampleProject getProjectProvider() {
        return getSampleProject();
    }

    public ProjectCache getProjectRegistry() {
        return getProjectCache();
    }

    /** The setup record of the fiscal periods (config item 45), as a new database gets it. */
    public PersistentFiscalPeriodList getProjectResourceFieldSetup() {
        PersistentFiscalPeriodList list = getLoader(PersistentFiscalPeriodList.class);
        if (list == null)
            serverLoaders.add(list = new PersistentFiscalPeriodList());
        return list;
    }

    public Project getProjectSetup() {
        return project;
    }

    public SampleFieldListProvider getProjectUserFields() {
        return getProjectFields();
    }

    public ProjectValidationRuleList getProjectValidationRules()  {
        if (projectValidationRuleList == null) {
            projectValidationRuleList = new ProjectValidationRuleList();
            register(projectValidationRuleList);
        }
        return projectValidationRuleList;
    }

    public int getProjectVersionMask() {
        return version;
    }

    /** The projects the sandbox holds. */
    public ExtIterator getProjects() {
        return new CollectionExtIterator(loadedProjects());
    }

    /** The projects the sandbox holds: those of its project list, then the open and the other loaded ones, each once. */
    private List<Object> loadedProjects() {
        List<Object> projects = new ArrayList<Object>();
        ExtIterator it = getProjectList().iterator();
        for (it.reset(); it.hasNext();)
            projects.add(it.next());
        List<Object> others = new ArrayList<Object>(getOpenProjects());
        others.addAll(getProjectCache().allProjects());
        for (Object project : others)
            if (!projects.contains(project))
                projects.add(project);
        return projects;
    }

    /** The projects of a tab as the project list files them (ProjectList.iteratorFor); 164033 (all tabs): all the projects held. */
    private ExtIterator projectsFor(long tabFlags) {
        return tabFlags == 164033L ? getProjects() : getProjectList().iteratorFor(tabFlags);
    }

    /**
     * The projects of a tab (see projectsFor); critical chain asks with its snapshot time, which is
     * 0 (none set): then every project of the project list.
     */
    public ExtIterator getProjects(long id) {
        return id == 0 ? getProjectList().iterator() : projectsFor(id);
    }

    public FieldListProvider getProvider(int providerId) {
        return getFieldListProvider2(providerId);
    }

    public void getProviderAt(int index) {
        fireChange("getProviderAt", index);
    }

    /** The field list provider (kind definition) registered for the provider id. */
    public FieldListProvider getProviderDefinition(int providerId) {
        return getFieldListProvider2(providerId);
    }

    public FieldListProvider getProviderField(int providerId) {
        return getFieldListProvider2(providerId);
    }

    /** The field list of a kind whose fields are stored in the table of that name, or null. */
    public DefaultFieldListProvider getProviderForTable(String tableName) {
        for (DefaultFieldListProvider list : builtInFieldLists())
            if (tableName != null && tableName.equalsIgnoreCase(list.getTableName()))
                return list;
        return null;
    }

    public ExtIterator getProviderIterator() {
        return getFieldListProviders();
    }

    /**
     * How the data of one provider kind reaches another: 1 when a value of the first has one related value
     * of the second (the kind itself, its parents, the globals), -1 when it has many (its children), 0 when
     * they are not related. A custom view (id below -1) answers through its joins.
     */
    public int getProviderRelation(int from, int to) {
        if (from < -1) {
            ViewFieldListProvider view = getViewFieldListProvider(from);
            return view != null ? view.resolveJoin(this, to) : 0;
        }
        if (to < -1) {
            ViewFieldListProvider view = getViewFieldListProvider(to);
            return view != null ? view.getRelation(from) : 0;
        }
        if (from < 0 || to < 0 || from >= FieldListProvider.PROVIDER_COUNT
                || to >= FieldListProvider.PROVIDER_COUNT)
            return from == to ? 1 : 0;
        int relation = FieldListProvider.relations[from][to];
        return relation == 2 ? -1 : relation;
    }

    public FieldListProvider getProviderType(int providerId) {
        return getFieldListProvider2(providerId);
    }

    public ExtIterator getProviders() {
        return getFieldListProviders();
    }

    public CostList getPublishedCosts() {
        return getCostList();
    }

    public LaborResourceList getPublishedLaborResources() {
        return getLaborResourceList();
    }

    public LaborResourceList getPublishedResources() {
        return getLaborResourceList();
    }

    /**
     * The sandbox's messenger, as the commitment caches reach it: a query that read objects tells the
     * views under its message (19, a project's commitments with their requests read).
     */
    public SandboxMessenger getQueryDepot() {
        return getSandboxMessenger();
    }

    public TaskHash getQueryEngine() {
        if (queryEngine == null) {
            queryEngine = new TaskHash(this);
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
        public void applyFilter(ExtIterator projects, String sqlWhereClause) {
            if (sqlWhereClause == null)
                return;
            Set<Long> ids = new HashSet<Long>();
            try {
                ServletConnection conn = PersistentObject.beginRemoteSelect(
                        Client.getSessionData(), Client.getDBReqHeader(),
                        "com.selsaza.psnext.projectplanner.ProjectProcessor$SimpleProject", "WHERE " + sqlWhereClause, null);
                PersistentObject record;
                while ((record = PersistentObject.getNextRemoteRecord(conn)) != null)
                    ids.add(ProjectProcessor.SimpleProject.getProjectId(
                            (ProjectProcessor.SimpleProject) record));
                PersistentObject.endRemoteSelect(conn);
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
    public ResourceCommitment getRangeCommitment() {
        return (ResourceCommitment) getCurrent(11);
    }

    /** The end of the sandbox's date range (its period). */
    public long getRangeEnd() {
        return getPeriod().getEnd();
    }

    /** The resource a global equality filter on resources names: the current resource. */
    public LaborResource getRangeResource() {
        return getCurrentLaborResource();
    }

    /** The start of the sandbox's date range (its period). */
    public long getRangeStart() {
        return getPeriod().getStart();
    }

    /** The portfolio ranking data and their fields (provider 28). */
    public SandboxRankingData getRankingData() {
        if (sandboxRankingData == null) {
            sandboxRankingData = new SandboxRankingData();
            sandboxRankingData.initialize(this);
            register(sandboxRankingData);
        }
        return sandboxRankingData;
    }

    public SandboxRankingData getRankingDataProvider() {
        return getRankingData();
    }

    public SandboxMessenger getRankingNotifier() {
        return getSandboxMessenger();
    }

    /** The context resource rates are given in: the sandbox's currency formats. */
    public CurrencySetup.CurrencyList getRateContext() {
        return getCurrencyList();
    }

    /** The fields of the rate level of reports (provider 12, the non-labor assignments charged at rates). */
    public SampleNonLaborAssignment getRateFields() {
        if (rateFields == null)
            rateFields = getNonLaborAssignmentFields();
        return rateFields;
    }

    /** The type lists setup record (config import item 8: locked with the type lists' flag, saved and unlocked). */
    public PersistentTypeLists getRates() {
        return getPersistentTypeLists();
    }

    public RbsFormat getRbsFormat() {
        return rbsFormat;
    }

    public ReOrganization getReOrganization() {
        return reOrganization;
    }

    public ReOrganization getReOrganizationByName(String path) {
        return findReOrganization(path);
    }

    public SampleReOrganization getReOrganizationProvider() {
        return getSampleReOrganization();
    }

    /** The root of the reorganization tree. */
    public ReOrganization getReOrganizationTree() {
        return reOrganization;
    }

    public ReOrganization getReOrganizations() {
        return reOrganization;
    }

    /** Reschedules and recalculates the sandbox's open projects (refreshAll). */
    public ProjectCache getRecalculator() {
        return getProjectCache();
    }

    /** Loads the assignments of a hash provider (e.g. a resource) at the sandbox's load level and returns it. */
    public ProjectHash.HashProvider loadHashProvider(ProjectHash.HashProvider provider)
            throws LoadInterruptedException {
        ProjectHash.loadProvider(this, provider, getLoadMode() == 1, false);
        return provider;
    }

    /** Loads the assignments of the given labor resources at the sandbox's load level. */
    public void loadLaborResources(ExtIterator resources)
            throws LoadInterruptedException {
        ProjectHash.loadAssignmentsFor(this, resources, getLoadMode() == 1);
    }

    /** Reschedules and recalculates one project after its data changed (changeFlags: what changed, e.g. 4 after an import). */
    public void recalculateProject(long changeFlags, Project project) {
        if (project != null)
            project.reschedule();
    }

    /** The resource the sandbox refers to (the one the user works as or on), null if none. */
    public LaborResource getReferenceResource() {
        return referenceResource;
    }

    /** Drops the sandbox's reference of that kind (6: the reference resource) to a removed resource. */
    public void clearReference(int kind, LaborResource res) {
        if (kind == 6 && referenceResource != null && (res == null || referenceResource == res
                || referenceResource.getInternalId() == res.getInternalId() && referenceResource.getVersion() == res.getVersion())) {
            referenceResource = null;
            fireChange("clearReference", res);
        }
    }

    private void linkResource(Object owner, LaborResource res) {
        List<LaborResource> list = resourceLinks.get(owner);
        if (list == null)
            resourceLinks.put(owner, list = new ArrayList<LaborResource>());
        if (!list.contains(res))
            list.add(res);
    }

    /** Links a resource to its organization. */
    public void link(Organization org, LaborResource res) {
        linkResource(org, res);
    }

    /** Links a resource to its job classification. */
    public void link(JobClassification jc, LaborResource res) {
        linkResource(jc, res);
    }

    /** Links a resource to one of its skills. */
    public void link(Skill skill, LaborResource res) {
        linkResource(skill, res);
    }

    /** The resources linked to an organization, job classification or skill. */
    public List<LaborResource> getLinkedResources(Object owner) {
        List<LaborResource> list = resourceLinks.get(owner);
        return list == null ? new ArrayList<LaborResource>() : new ArrayList<LaborResource>(list);
    }

    public RefreshScheduler getRefreshScheduler() {
        if (refreshScheduler == null) {
            refreshScheduler = new RefreshScheduler();
            register(refreshScheduler);
        }
        return refreshScheduler;
    }

    /** Holds the organizations taken out of the organization tree (made on first use). */
    private Organization reorganizationRoot;

    /** The root of the organizations taken out of the organization tree (the inactive organizations). */
    public Organization getReorganizationRoot() {
        if (reorganizationRoot == null) {
            reorganizationRoot = new Organization();
            reorganizationRoot.setSandbox(this);
        }
        return reorganizationRoot;
    }

    /** The global record (provider 0): the data provider of formulas evaluated with no object of their own. */
    public FieldDataProvider getReportContext() {
        return getGlobal();
    }

    public MasterReportList getReportData() {
        return getMasterReportList();
    }

    public ReportLayoutManager getReportLayoutManager() {
        if (reportLayoutManager == null) {
            reportLayoutManager = new ReportLayoutManager();
            register(reportLayoutManager);
        }
        return reportLayoutManager;
    }

    /** The master reports, read from the server when they are not held yet (the canned report dialog lists them). */
    public MasterReportList getReportLibrary() {
        MasterReportList library = getMasterReportList();
        library.loadIfNeeded(this);
        return library;
    }

    public MasterReportList getReportList() {
        return getMasterReportList();
    }

    public MasterReportList getReportManager() {
        return getMasterReportList();
    }

    public MasterReportList getReportSet() {
        return getMasterReportList();
    }

    /** Every form of the template type. */
    public Iterator getReports(int type) {
        return getTemplateEditInfos().getForms(this, type);
    }

    public Iterator getReports(int type, long tabId) {
        return getMasterReports(type, tabId);
    }

    /** The store of the report categories and reports: the sandbox's report list. */
    public MasterReportList getRepository() {
        if (repository == null)
            repository = getMasterReportList();
        return repository;
    }

    public SampleFieldListProvider getRequestFieldProvider() {
        return getResourceRequestProvider();
    }

    public DBReqHeader getRequestHeader() {
        return getDBReqHeader();
    }

    public void getRequestInfo() {
        fireChange("getRequestInfo");
    }

    public ResourceRequestMap getRequestManager()  {
        if (resourceRequestMap == null) {
            resourceRequestMap = new ResourceRequestMap();
            register(resourceRequestMap);
        }
        return resourceRequestMap;
    }

    public ResourceRequestMap getRequestMap() {
        return getRequestManager();
    }

    public ResourceRequestHash getRequestProvider() {
        return getResourceRequestHash();
    }

    /** The field list of the requested commitments, data provider 21. */
    public SampleResourceCommitment getRequestedCommitmentProvider() {
        return getCommitmentFieldList();
    }

    public LaborResourceList getResourceArchive() {
        return getLaborResourceList();
    }

    public LaborResourceList getResourceCache() {
        return getLaborResourceList();
    }

    public ResourceCommitmentHash getResourceCommitmentHash()  {
        if (resourceCommitmentHash == null) {
            resourceCommitmentHash = new ResourceCommitmentHash(this);
            register(resourceCommitmentHash);
        }
        return resourceCommitmentHash;
    }

    public ResourceContext getResourceContext() {
        if (resourceContext == null) {
            resourceContext = new ResourceContext(this);
            register(resourceContext);
        }
        return resourceContext;
    }

    public SandboxEditSupport getResourceDataList() {
        return getSandboxEditSupport();
    }

    /** The labor resources this session works on, whose changed data is saved before the pool. */
    public LaborResourceList getResourceDataPool() {
        return getLaborResourceList();
    }

    public SampleFieldListProvider getResourceFieldList() {
        return getResourceFields();
    }

    public SampleResource getResourceFieldListProvider() {
        return getSampleResource();
    }

    public DefaultFieldListProvider getResourceFieldProvider() {
        return getSampleResource();
    }

    public SampleResource getResourceFieldSet() {
        return getSampleResource();
    }

    /** The setup record of the default permissions (config item 46: the named ACLs), as a new database gets it. */
    public PersistentAccessSetup getResourceFieldSetup() {
        return getAccessSetup();
    }

    public SampleResource getResourceFields() {
        return getSampleResource();
    }

    /** The fields resource filters are built from: the resource field list. */
    public SampleResource getResourceFilterProvider() {
        return getSampleResource();
    }

    public LaborResourceList getResourceFinder() {
        return getLaborResourceList();
    }

    /** The category hierarchy the resources are classified in: the job classification tree. */
    public JobClassification getResourceHierarchy() {
        // the current root each time: a reload replaces it
        resourceHierarchy = getRootJobClassification();
        return resourceHierarchy;
    }

    public LaborResourceList getResourceList() {
        return getLaborResourceList();
    }

    public LaborResourceList getResourceManager() {
        return getLaborResourceList();
    }

    public LaborResourceList getResourcePool() {
        return getLaborResourceList();
    }

    public LaborResourceList getResourceProvider() {
        return getLaborResourceList();
    }

    public SampleFieldListProvider getResourceRequestFieldListProvider() {
        return getResourceRequestProvider();
    }

    public ResourceRequestHash getResourceRequestHash()  {
        if (resourceRequestHash == null) {
            resourceRequestHash = new ResourceRequestHash(this);
            register(resourceRequestHash);
        }
        return resourceRequestHash;
    }

    public ResourceRequestList getResourceRequestList()  {
        if (resourceRequestList == null) {
            resourceRequestList = new ResourceRequestList(this);
            register(resourceRequestList);
        }
        return resourceRequestList;
    }

    private SampleResourceRequest resourceRequestFields;

    /** The field list of the resource requests, data provider 20 (created and registered on first use). */
    public SampleResourceRequest getResourceRequestProvider() {
        if (resourceRequestFields == null) {
            resourceRequestFields = new SampleResourceRequest();
            resourceRequestFields.initialize(this);
            register(resourceRequestFields);
        }
        return resourceRequestFields;
    }

    public OrganizedPOList getResourceRequests() {
        return getResourceRequestList();
    }

    public LaborResourceList getResourceRoot() {
        return getLaborResourceList();
    }

    public ResourceRequestList getResourceScheduler() {
        return getResourceRequestList();
    }

    public LaborResourceList getResourceSource() {
        return getLaborResourceList();
    }

    public SampleFieldListProvider getResourceUserFields() {
        return getResourceFields();
    }

    public NamedItemList getResourceUtilizationList() {
        return getFieldSetList();
    }

    /** The setup record of the calendars (config item 140: the work schedules), as a new database gets it. */
    public PersistentWorkScheduleList getResourceViewSetup() {
        PersistentWorkScheduleList list = getLoader(PersistentWorkScheduleList.class);
        if (list == null)
            serverLoaders.add(list = new PersistentWorkScheduleList());
        return list;
    }

    public void getResources(BasicHierarchicalCategory basicHierarchicalCategory) {
        fireChange("getResources", basicHierarchicalCategory);
    }

    public LaborResourceList getResources() {
        return getLaborResourceList();
    }

    /** The labor resources of the job classification itself (not of those below it). */
    public ExtListIterator getResources(JobClassification jobClassification) {
        return resourceListOf(jobClassification, false).extListIterator();
    }

    /** The fields of the ranking responses (provider 28), as e-mail filters on their status use them. */
    public SandboxRankingData getResponseFields() {
        return getRankingData();
    }

    public WorkFlowACLList getResponsibleList(int index) {
        return getSecondAclList(index);
    }

    public SampleTaskStep getRiskFields() {
        return getFieldContext();
    }

    /** The e-mail edit rights of the user fields as such (asked anew: the rights may change). */
    public EmailPermissions getRolePermissions() {
        rolePermissions = EmailPermissions.forUser(this, null);
        return rolePermissions;
    }

    public Object getRoot() {
        return root;
    }

    /** The root data of the sandbox: the globals (provider category 0). */
    public Global getRootData() {
        return getGlobal();
    }

    /** The global record (provider 0): the data provider of formulas evaluated with no object of their own. */
    public FieldDataProvider getRootDataProvider() {
        return getGlobal();
    }

    public JobClassification getRootJobClassification() {
        return jobClassification;
    }

    /** The global record (provider 0): the data provider of formulas evaluated with no object of their own. */
    public FieldDataProvider getRootObject() {
        return getGlobal();
    }

    public Organization getRootOrganization() {
        return organization;
    }

    public PortfolioFolder getRootPortfolioFolder() {
        return portfolioFolder;
    }

    /** The root of the field providers: the sandbox's Global (global fields and their values). */
    public Global getRootProvider() {
        return getGlobal();
    }

    public ReOrganization getRootReOrganization() {
        return reOrganization;
    }

    public Skill getRootSkill() {
        return skill;
    }

    public SampleResource getRowFieldList() {
        return getSampleResource();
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
    public static class RowModelNotifier extends MessageNotifier {
        private static final long serialVersionUID = 1L;

        public void rowModelChanged(GridRowModel rowModel, int rowIndex) {
            fire(rowModel, rowIndex);
        }
    }

    /** The default label and sub-label fields of the scheduled and unscheduled Gantt bars. */
    public static class GanttLabelDefaults {
        public Field scheduledLabel;
        public Field scheduledSubLabel;
        public Field unscheduledLabel;
        public Field unscheduledSubLabel;
    }

    /** The field list of the time sheet assignments (provider id 14). */
    public SampleTimesheet getSample(int providerId) {
        Object fields = getProviderFieldList(providerId);
        return fields instanceof SampleTimesheet ? (SampleTimesheet) fields : getSampleTimesheet();
    }

    /** The cost item fields (as the cost definition view lists them). */
    public SampleFieldListProvider getSampleFieldList() {
        return getCostFieldList();
    }

    public SampleJobClassification getSampleJobClassification()  {
        if (sampleJobClassification == null) {
            sampleJobClassification = new SampleJobClassification();
            sampleJobClassification.initialize(this);
            register(sampleJobClassification);
        }
        return sampleJobClassification;
    }

    public SampleLaborAssignment getSampleLaborAssignment()  {
        if (sampleLaborAssignment == null) {
            sampleLaborAssignment = new SampleLaborAssignment();
            sampleLaborAssignment.initialize(this);
            register(sampleLaborAssignment);
        }
        return sampleLaborAssignment;
    }

    public SampleOrganization getSampleOrganization()  {
        if (sampleOrganization == null) {
            sampleOrganization = new SampleOrganization();
            sampleOrganization.initialize(this);
            register(sampleOrganization);
        }
        return sampleOrganization;
    }

    public SampleProject getSampleProject()  {
        if (sampleProject == null) {
            sampleProject = new SampleProject();
            sampleProject.initialize(this);
            register(sampleProject);
        }
        return sampleProject;
    }

    public SampleReOrganization getSampleReOrganization()  {
        if (sampleReOrganization == null) {
            sampleReOrganization = new SampleReOrganization();
            sampleReOrganization.initialize(this);
            register(sampleReOrganization);
        }
        return sampleReOrganization;
    }

    public SampleResource getSampleResource()  {
        if (sampleResource == null) {
            sampleResource = new SampleResource();
            sampleResource.initialize(this);
            sampleResource.initAllocatedPercentField(this);
            register(sampleResource);
        }
        return sampleResource;
    }

    public SampleSkill getSampleSkill()  {
        if (sampleSkill == null) {
            sampleSkill = new SampleSkill();
            sampleSkill.initialize(this);
            register(sampleSkill);
        }
        return sampleSkill;
    }

    public SampleTask getSampleTask()  {
        if (sampleTask == null) {
            sampleTask = new SampleTask();
            sampleTask.initialize(this);
            register(sampleTask);
        }
        return sampleTask;
    }

    public SampleTaskLink getSampleTaskLink()  {
        if (sampleTaskLink == null) {
            sampleTaskLink = new SampleTaskLink();
            sampleTaskLink.initialize(this);
            register(sampleTaskLink);
        }
        return sampleTaskLink;
    }

    public SampleTimesheet getSampleTimesheet()  {
        if (sampleTimesheet == null) {
            sampleTimesheet = new SampleTimesheet();
            sampleTimesheet.initialize(this);
            register(sampleTimesheet);
        }
        return sampleTimesheet;
    }

    public SandboxMessenger getSandboxEventSupport() {
        return getSandboxMessenger();
    }

    public Global getSandboxFields() {
        return getGlobal();
    }

    /** The provider of category 0: the globals (see FieldIteratorProvider.resolveFieldDataProvider). */
    public Global getSandboxObject() {
        return getGlobal();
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
    public NamedItemCollection getScheduledReports() {
        return getEmailSettings();
    }

    public ToolTipScheduler getScheduler() {
        if (scheduler == null) {
            scheduler = new ToolTipScheduler();
            register(scheduler);
        }
        return scheduler;
    }

    public TimeTrackingObject getSchedulingOptions() {
        return getTimeTrackingObject();
    }

    public ScratchTables getScratchTables() {
        if (scratchTables == null) {
            scratchTables = new ScratchTables();
        }
        return scratchTables;
    }

    /** No setup items of this kind are kept: an empty list for the configuration items. */
    public NamedItemCollection getScreens() {
        return new NamedItemList();
    }

    /** The responsible ACLs a work flow state of the kind (provider id) may use. */
    public WorkFlowACLList getSecondAclList(int listType) {
        return getWorkFlowSetup().getTypeOneAclList(listType);
    }

    public SortContext getSecondSortContext() {
        if (secondSortContext == null)
            secondSortContext = getFirstSortContext();
        return secondSortContext;
    }

    public SampleTask getSecondaryFieldListProvider() {
        return getSampleTask();
    }

    /** The job classification fields: the resource views' second level (job class tree), sorted by its name field. */
    public SampleJobClassification getSecondaryFieldSet() {
        return getSampleJobClassification();
    }

    /** The fields of the secondary rows of the project lists (work packages, shown by their task): the task fields. */
    public SampleTask getSecondaryFields() {
        return getSampleTask();
    }

    /** The project status the reports show (ReportsUserOptions.projectStatusNames index), as setVersion sets it. */
    public int getSecondaryReportSetting() {
        return sortOption;
    }

    public SampleTimesheet getSecondarySourceFields() {
        return getSampleTimesheet();
    }

    public SampleTask getSecondaryTargetFields() {
        return getSampleTask();
    }

    public SecurityObject getSecurity() {
        return getSecurityObject();
    }

    public SecurityObject getSecurityObject()  {
        if (securityObject == null) {
            securityObject = new SecurityObject();
            register(securityObject);
        }
        return securityObject;
    }

    public SecurityObject getSecuritySettings() {
        return getSecurityObject();
    }

    public SecurityObject getSecuritySetup() {
        return getSecurityObject();
    }

    /** The current object of the category (2: the task) for the tab of that id, when it is a task; null otherwise. */
    public Task getSelected(int category, long tabId) {
        Object current = getCurrentObject(category, tabId);
        return current instanceof Task ? (Task) current : null;
    }

    public Cost getSelectedCost() {
        return getCurrentCost();
    }

    public SandboxMessenger getSelectionBroadcaster() {
        return getSandboxMessenger();
    }

    /** The field sets of the setup (config items 90). */
    public NamedItemList getSequences() {
        return getFieldSetList();
    }

    /** The server's setup data when this sandbox lives in the server; null in a client. */
    public Object getServerContext() {
        return serverSide ? serverData : null;
    }

    public Database getServerDatabase() {
        return database;
    }

    public TimeZone getServerTimeZone() {
        return getTimeZone();
    }

    public NamedItemList getServiceRequestAssignmentList() {
        return getStatusIconMapList();
    }

    /**
     * The scheduled server jobs of the database (config item 55), read from it: the stored ones, without the
     * view jobs when view definitions are not enabled.
     */
    public NamedItemCollection getServletJobs() {
        ServletJobNamedItemList jobs = new ServletJobNamedItemList();
        ArrayList stored = new ArrayList();
        PersistentObject.selectFromDB(this, stored, null, ServletJobDefinition.class.getName());
        for (Object o : stored) {
            ServletJobDefinition job = (ServletJobDefinition) o;
            if (job.internalId >= 0L && (job.jobType != 2 || Client.getServerSettings().enableViewDefinitions())) {
                job.validate(this);
                job.setDBstate(1);
                jobs.add(job);
            }
        }
        jobs.setLoaded(true);
        return jobs;
    }

    /** The client's login session (null outside the client). */
    public PersistentClientSession getSession() {
        Client client = Util.getClient();
        return persistentClientSession != null || client == null ? persistentClientSession : client.session;
    }

    /** The session data the sandbox's requests go with: on the client, those of its login session. */
    public SessionData getSessionData() {
        PersistentClientSession session = sessionData == null ? getSession() : null;
        return session != null ? session.getSessionData() : sessionData;
    }

    public List getSessionListeners() {
        return sessionListeners;
    }

    /** The listeners of the client session's events, let go when the client closes. */
    private final List sessionListeners = new ArrayList();

    public LockSet getSessionLocks() {
        if (sessionLocks == null) {
            sessionLocks = new LockSet(this);
            register(sessionLocks);
        }
        return sessionLocks;
    }

    public Database getSessionState() {
        return database;
    }

    /** The types (project, issue, document types, ...) of the field data provider id. */
    public PersistentTypeLists.TypeList getSettableTypes(int providerId) {
        return getPersistentTypeLists().getTypeList(providerId);
    }

    /** The time tracking settings (time sheet scale, periods, end of month and lock dates). */
    public TimeTrackingObject getSettings() {
        return getTimeTrackingObject();
    }

    public TimeTrackingObject getSetup() {
        return getTimeTrackingObject();
    }

    /** The setup record of the field definitions (fields and their ACLs), as the 2.0 rights conversion saves it. */
    public PersistentFieldDefinitions getSetupData() {
        return getTagSetup();
    }

    /** The workspaces (provider 33) of the setup. */
    public Collection getSetupGlobals() {
        return getWorkspaces().getItemList();
    }

    public NamedItemCollection getSetupList(int kind) {
        return getParsers(kind);
    }

    public SandboxMessenger getSetupNotifier() {
        return getSandboxMessenger();
    }

    /** The sandbox's setup row (its lock record); updating it moves the setup version on. */
    public SandboxLock getSetupSettings() {
        return getLock();
    }

    public SampleTask getSharedFieldListProvider() {
        return getSampleTask();
    }

    public Skill getSkill() {
        return skill;
    }

    public Skill getSkillByName(String name) {
        return findSkill(name);
    }

    public SampleSkill getSkillFieldList() {
        return getSampleSkill();
    }

    public SampleSkill getSkillFieldListProvider() {
        return getSampleSkill();
    }

    public SampleSkill getSkillFields() {
        return getSampleSkill();
    }

    public Hashtable getSkillIdMap()  {
        if (skillIdMap == null)
            skillIdMap = new Hashtable();
        return skillIdMap;
    }

    public void getSkillIndex() {
        fireChange("getSkillIndex");
    }

    public Hashtable getSkillMappings()  {
        if (skillMappings == null)
            skillMappings = new Hashtable();
        return skillMappings;
    }

    public Skill getSkillRoot() {
        return skill;
    }

    /** The setup record of the system assignment options (config item 47), as a new database gets it. */
    public PersistentAssignmentOptions getSkillSetup() {
        PersistentAssignmentOptions options = getLoader(PersistentAssignmentOptions.class);
        if (options == null)
            serverLoaders.add(options = new PersistentAssignmentOptions());
        return options;
    }

    public TreeNode getSkillTree() {
        return treeNode != null ? treeNode : getSkills();
    }

    public SampleFieldListProvider getSkillUserFields() {
        return getSkillFields();
    }

    /** The root of the skills tree; a sandbox that has loaded none (an import's) starts with an empty root. */
    public Skill getSkills() {
        if (skill == null) {
            Skill root = new Skill();
            root.setSandbox(this);
            skill = root;
        }
        return skill;
    }

    /** The field list a formula written for the provider (context) id is read against. */
    public FieldListProvider getSlotContext(int providerId) {
        return getFieldListProvider2(providerId);
    }

    public Object getSoftAssignmentStatus() {
        return softAssignmentStatus;
    }

    public SolutionBundle getSolutionBundle(String name) {
        return findSolutionByName(name);
    }

    /** The solution bundles of the sandbox: the items of its solutions setup record. */
    public NamedItemList getSolutionBundles() {
        return getParticipantSetup().getItemList();
    }

    /**
     * The solution bundles holding the item, at most max of them (all when max is not positive).
     */
    public SolutionBundle[] getSolutionBundles(Object item, int max) {
        List<SolutionBundle> found = new ArrayList<SolutionBundle>();
        for (Object o : getSolutionBundles()) {
            SolutionBundle bundle = (SolutionBundle) o;
            if (bundle.containsItem(item)) {
                found.add(bundle);
                if (max > 0 && found.size() >= max)
                    break;
            }
        }
        return found.toArray(new SolutionBundle[found.size()]);
    }

    public SolutionBundle[] getSolutionBundles(AccessItem item, int max) {
        return getSolutionBundles((Object) item, max);
    }

    /** The solution bundles (see getSolutionBundles). */
    public Iterable getSolutionObjects() {
        return getSolutionBundles();
    }

    public int getSortOption() {
        return sortOption;
    }

    /** No setup items of this kind are kept: an empty list for the configuration items. */
    public NamedItemCollection getSorts() {
        return new NamedItemList();
    }

    /** The standard (built-in) labor assignment fields, e.g. the actual effort adjustment an import writes negative actuals to. */
    public SampleLaborAssignment getStandardFields() {
        return getAssignmentFields();
    }

    public long getStartTime() {
        return getCurrentTime();
    }

    /** The state of this session: the session itself holds it (e.g. isReadOnly()). */
    public Sandbox getState() {
        return this;
    }

    public SandboxMessenger getStateEventSupport() {
        return getSandboxMessenger();
    }

    public StateHolder getStateHolder() {
        if (stateHolder == null) {
            stateHolder = new StateHolder();
            register(stateHolder);
        }
        return stateHolder;
    }

    /** The fixed (static) category hierarchy of the resources: the skill tree. */
    public Skill getStaticHierarchy() {
        // the current root each time: a reload replaces it
        staticHierarchy = getRootSkill();
        return staticHierarchy;
    }

    /** The setup record of the export scenarios, whose database state the scenario page sets when it cannot lock it. */
    public PersistentExportScenarioList getStatus() {
        return getExportScenarioSetup();
    }

    public SandboxMessenger getStatusBar() {
        return getSandboxMessenger();
    }

    public StatusIconMapList getStatusIconMapList() {
        return getSharedFieldLists().getStatusIconMaps();
    }

    public StatusIconMapList getStatusIconMaps() {
        return getSharedFieldLists().getStatusIconMaps();
    }

    /** The field list a contract view sorts the commitments by: the resource commitment fields. */
    public SampleResourceCommitment getStyleList() {
        return getCommitmentFieldList();
    }

    public StyleSheet getStyleSheet(long internalId) {
        return itemById(getStyleSheets(), StyleSheet.class, internalId);
    }

    /** The milliseconds in one unit of the scale, the factor between per-millisecond and per-unit values. */
    public double getScaleFactor(TimeScale scale) {
        return scale.getTickLength();
    }

    /** The style sheets of the sandbox: the items of its style sheets setup record. */
    public NamedItemList getStyleSheets() {
        return getLoader(PersistentStyleSheetList.class).getItemList();
    }

    /** The field list of the successor links (the task link fields). */
    public SampleTaskLink getSuccessorProvider() {
        return getSampleTaskLink();
    }

    public SampleTaskStep getSupplementalFieldListProvider() {
        return getFieldContext();
    }

    public SandboxSynchronizer getSynchronizer() {
        if (synchronizer == null) {
            synchronizer = new SandboxSynchronizer();
            register(synchronizer);
        }
        return synchronizer;
    }

    /** The field ACLs (config item 89), as the configuration items list them. */
    public NamedItemCollection getSystemFields() {
        return getFieldACLs();
    }

    public Collection getSystemInterLinkMaps() {
        return getInterLinkMaps();
    }

    public NamedItemList getSystemMaps() {
        return getNamedItemList();
    }

    /** The system time tracking options (a lockable setup object saved with save(boolean)). */
    public TimeTrackingObject getSystemOptions() {
        return getTimeTrackingObject();
    }

    public TimeTrackingObject getSystemSettings() {
        return getTimeTrackingObject();
    }

    /** The preference items (menu bars, toolbars, views, layouts) shown on a tab. */
    public ExtIterator getTabItems(long pageFlag) {
        return new CollectionExtIterator(getViewPreferences().collectItems(pageFlag));
    }

    /** The lock on the table lookups (the matrix lookup list, lock mask 0x400000). */
    public SetupLock getTableLookupCategory() {
        return new SetupLock(0x400000L);
    }

    public NamedItemList getTableLookupDefs() {
        return getNamedItemList();
    }

    /** The matrix lookups of the database (the items of getMatrixLookupList()). */
    public NamedItemList getTableLookups() {
        return getMatrixLookupList().getItems();
    }

    /** The table name of a provider id: a standard kind's table, else the name of the view definition with that id. */
    public String getTableName(int dataType) {
        if (dataType >= 0 && dataType < FieldListProvider.TABLE_NAMES.length)
            return FieldListProvider.TABLE_NAMES[dataType];
        ViewDefinition def = getViewDefinition((long) dataType);
        return def != null ? def.getName() : String.valueOf(dataType);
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

    public NamedItemList getTaskAlertEmails() {
        return getNamedItemList();
    }

    public Task getTaskById(long tabId) {
        return getCurrentTask(tabId);
    }

    public SampleTask getTaskCategory() {
        return getSampleTask();
    }

    public SampleTask getTaskFieldList() {
        return getSampleTask();
    }

    public SampleTask getTaskFieldListProvider() {
        return getSampleTask();
    }

    public SampleTask getTaskFieldProvider() {
        return getSampleTask();
    }

    public SampleTask getTaskFields() {
        return getSampleTask();
    }

    public DefaultFieldListProvider getTaskFilters() {
        return getSampleTask();
    }

    /** The setup record of the workspaces (config item 145), as a new database gets it. */
    public PersistentWorkspaceList getTaskGroupFieldSetup()  {
        if (persistentWorkspaceList == null) {
            persistentWorkspaceList = new PersistentWorkspaceList();
            register(persistentWorkspaceList);
        }
        return persistentWorkspaceList;
    }

    public SampleMyWorkTaskFieldProvider.Tasks getTaskInputFieldList() {
        return getMyTaskFields();
    }

    /** The index of the task inputs (my work) posted for tasks. */
    public TasksheetTaskHash getTaskInputsIndex() {
        return getTasksheetTaskHash();
    }

    public SampleTaskLink getTaskLinkFields() {
        return getSampleTaskLink();
    }

    public SampleFieldListProvider getTaskLinkUserFields() {
        return getTaskLinkFields();
    }

    /** The task list of a project of this sandbox (its tasks in outline order). */
    public Collection getTaskList(Project project) {
        return project.getTaskList();
    }

    public SampleTask getTaskProvider() {
        return getSampleTask();
    }

    /** The task query engine (the same as {@link #getQueryEngine()}). */
    public TaskHash getTaskQuery() {
        return getQueryEngine();
    }

    public ExtIterator getTaskSource(long tabFlags) {
        return projectsFor(tabFlags);
    }

    public DefaultFieldListProvider getTaskStepFieldList() {
        return getFieldContext();
    }

    public SampleTaskStep getTaskStepFieldListProvider() {
        return getFieldContext();
    }

    public SampleFieldListProvider getTaskStepUserFields() {
        return getFieldContext();
    }

    public SampleFieldListProvider getTaskUserFields() {
        return getTaskFields();
    }

    /** The view of the current task of the tab of that id, which its step grid commits and refreshes through. */
    public TaskView getTaskView(long tabId) {
        return new TaskView(this, tabId);
    }

    public TasksheetAssignmentHash getTasksheetAssignmentHash()  {
        if (tasksheetAssignmentHash == null) {
            tasksheetAssignmentHash = new TasksheetAssignmentHash(this);
            register(tasksheetAssignmentHash);
        }
        return tasksheetAssignmentHash;
    }

    public TasksheetTaskHash getTasksheetTaskHash()  {
        if (tasksheetTaskHash == null) {
            tasksheetTaskHash = new TasksheetTaskHash(this);
            register(tasksheetTaskHash);
        }
        return tasksheetTaskHash;
    }

    /** The forms of each template type (TemplateSetup's categories), each type loaded on first use. */
    public TemplateSetup.TemplateEditInfoList getTemplateEditInfos() {
        if (templateEditInfoList == null) {
            templateEditInfoList = new TemplateSetup.TemplateEditInfoList();
            // a form type saved in System > Forms (message 35, its def) is read anew on its next use
            getSandboxMessenger().addListener(new MessageListener() {
                public void onMessage(Object source, int type) {
                    if (type == 35 && source instanceof TemplateSetup.TemplateSetupDef)
                        templateEditInfoList.clear();
                }
            });
        }
        return templateEditInfoList;
    }

    public TemplateSetup getTemplateSetup() {
        return templateSetupTemplateSetup;
    }

    /** The skill fields: the resource views' third level (skill tree), sorted by its name field. */
    public SampleSkill getTertiaryFieldSet() {
        return getSampleSkill();
    }

    public SortContext getThirdSortContext() {
        if (thirdSortContext == null)
            thirdSortContext = getFirstSortContext();
        return thirdSortContext;
    }

    /** The milliseconds in one unit of the time scale: a per-unit value divided by it gives the per-millisecond value. */
    public long getTimeScaleKey(TimeScale scale) {
        return scale.getTickLength();
    }

    public FiscalPeriodList getTimeScales() {
        return getFiscalPeriodList();
    }

    public TimeTrackingObject getTimeTracking() {
        return getTimeTrackingObject();
    }

    public TimeTrackingObject getTimeTrackingObject()  {
        if (timeTrackingObject == null) {
            timeTrackingObject = new TimeTrackingObject();
            register(timeTrackingObject);
        }
        return timeTrackingObject;
    }

    public TimeTrackingObject getTimeTrackingSetup() {
        return getTimeTrackingObject();
    }

    public TimeZone getTimeZone()  {
        if (timeZone == null)
            timeZone = TimeZone.getDefault();
        return timeZone;
    }

    public SampleTimesheet getTimesheetAssignmentFieldListProvider() {
        return getSampleTimesheet();
    }

    public SampleTimesheet getTimesheetFieldList() {
        return getSampleTimesheet();
    }

    public DefaultFieldListProvider getTimesheetFieldListProvider() {
        return getSampleTimesheet();
    }

    public SampleTimesheet getTimesheetFields() {
        return getSampleTimesheet();
    }

    public TimesheetHash getTimesheetHash()  {
        if (timesheetHash == null) {
            timesheetHash = new TimesheetHash(this);
            register(timesheetHash);
        }
        return timesheetHash;
    }

    public TimesheetPersistentOptionData getTimesheetOptions() {
        return getPersistentOptionData();
    }

    public TimesheetPeriods getTimesheetPeriods() {
        if (timesheetPeriods == null) {
            timesheetPeriods = new TimesheetPeriods(this);
            register(timesheetPeriods);
        }
        return timesheetPeriods;
    }

    public TimeTrackingObject getTimesheetSettings() {
        return getTimeTrackingObject();
    }

    public long getToday() {
        return System.currentTimeMillis();
    }

    public Organization getTopOrganization() {
        return organization;
    }

    public SandboxEditSupport getTransaction() {
        return getSandboxEditSupport();
    }

    public SandboxEditSupport getTransactionManager() {
        return getSandboxEditSupport();
    }

    public int getTransactionMode() {
        return transactionMode;
    }

    public SandboxEditSupport getTransactor() {
        return getSandboxEditSupport();
    }

    public SandboxMessenger getTriggerManager() {
        return getSandboxMessenger();
    }

    /** The field ACLs of the setup (config items 89). */
    public NamedItemList getTriggers() {
        return getFieldACLList();
    }

    /** The active custom e-mails the event (trigger id) sends. */
    public Collection getTriggers(int id) {
        ArrayList triggers = new ArrayList();
        Vector emails = getEmailSetupObject().getCustomList();
        if (emails != null)
            for (Object email : emails)
                if (((CustomEmail) email).isActive() && ((CustomEmail) email).hasRecipient(id))
                    triggers.add(email);
        return triggers;
    }

    public FieldListProvider getTypeDescriptor(int providerId) {
        return getFieldListProvider2(providerId);
    }

    public PersistentTypeLists.TypeList getTypeList(int typeId) {
        return (PersistentTypeLists.TypeList) getTypes(typeId);
    }

    /** The types of a kind (provider id: 17 issue types, 22 document types...). */
    public Collection getTypes(int type) {
        return loaded(getPersistentTypeLists()).getTypeList(type);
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

    public CustomCommandList getUICommandInfoList()  {
        return getUICommands();
    }

    public CustomCommandList getUICommands() {
        return getCustomCommandRegistry();
    }

    public SandboxEditSupport getUndoController() {
        return getSandboxEditSupport();
    }

    public SandboxEditSupport getUndoManager() {
        return getSandboxEditSupport();
    }

    /** The undo manager of a tab, null if the tab has none. */
    public ExtUndoManager getUndoManager(long tabId) {
        return tabUndoManagers.get(Long.valueOf(tabId));
    }

    public SandboxEditSupport getUndoSupport() {
        return getSandboxEditSupport();
    }

    /** The unit group of the sandbox with that internal id. */
    public UnitGroup getUnitGroup(long internalId) {
        for (ExtIterator it = getUnitGroupIterator(); it.hasNext();) {
            UnitGroup group = (UnitGroup) it.next();
            if (group.getInternalId() == internalId)
                return group;
        }
        return null;
    }

    public ExtIterator getUnitGroupIterator() {
        return new CollectionExtIterator(unitGroups);
    }

    private final NamedItemList unitGroups = new NamedItemList();

    public NamedItemList getUnitGroups() {
        return unitGroups;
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

    public SandboxMessenger getUpdateDispatcher() {
        return getSandboxMessenger();
    }

    public SandboxMessenger getUpdateManager() {
        return getSandboxMessenger();
    }

    public SandboxMessenger getUpdateNotifier() {
        return getSandboxMessenger();
    }

    public UpdateQueue getUpdateQueue() {
        if (updateQueue == null) {
            updateQueue = new UpdateQueue(this);
            register(updateQueue);
        }
        return updateQueue;
    }

    public UserOptions getUser() {
        return getUserOptions();
    }

    public UserList getUserCache() {
        return getUserList();
    }

    public UserOptions getUserContext() {
        return getUserOptions();
    }

    /** The user data of the sandbox: the block its user data holder keeps. */
    public UserDataBlock getUserDataBlock() {
        FieldDataProvider holder = getUserDataHolder();
        return holder == null ? null : holder.getUserDataBlock();
    }

    /** The holder of the sandbox's user data block (its delta and archive): the sandbox's Global. */
    public Global getUserDataHolder() {
        return getGlobal();
    }

    public Global getUserDataProvider() {
        return getUserDataHolder();
    }

    /** The global record (provider 0): the data provider of formulas evaluated with no object of their own. */
    public FieldDataProvider getUserDataStore() {
        return getGlobal();
    }

    public UserList getUserDirectory() {
        return getUserList();
    }

    public SampleUser getUserFieldListProvider() {
        return getPersonFieldProvider();
    }

    public SampleUser getUserFieldProvider() {
        return getPersonFieldProvider();
    }

    public SampleUser getUserFieldSet() {
        return getPersonFieldProvider();
    }

    public SampleUser getUserFields() {
        return getPersonFieldProvider();
    }

    public UserList getUserFinder() {
        return getUserList();
    }

    /** The user roles (config item 147), as the configuration items list them. */
    public NamedItemCollection getUserGroups() {
        return loaded(getUserRoles()).getItemList();
    }

    public UserList getUserHash() {
        return getUserList();
    }

    public UserOptions getUserInfo() {
        return getUserOptions();
    }

    public UserList getUserList()  {
        if (userList == null) {
            userList = new UserList(this);
            register(userList);
        }
        return userList;
    }

    public UserList getUserManager() {
        return getUserList();
    }

    /** The display name of the user with that id, null if there is no such user. */
    public String getUserName(long userId) {
        BasicUser user = getUserList().getUserById(userId);
        return user == null ? null : user.getName();
    }

    public UserOptions getUserOptions()  {
        PersistentClientSession session = getSession();
        if (session != null && session.sandbox == this && session.user != null && session.user.getUserOptions() != null)
            return session.user.getUserOptions();
        if (userOptions == null) {
            userOptions = new UserOptions(this);
            register(userOptions);
        }
        return userOptions;
    }

    public UserOptionsListener getUserOptionsListener() {
        if (userOptionsListener == null) {
            userOptionsListener = new UserOptionsListener();
            register(userOptionsListener);
        }
        return userOptionsListener;
    }

    /** The system overrides of the user options. */
    public UserOptionsOverride getUserOptionsOverride() {
        if (userOptionsOverride == null) {
            userOptionsOverride = new UserOptionsOverride();
            userOptionsOverride.initialize(this);
        }
        return userOptionsOverride;
    }

    /** The current user's e-mail edit rights on its own record (asked anew: the rights may change). */
    public EmailPermissions getUserPermissions() {
        userPermissions = EmailPermissions.forUser(this, getCurrentUser());
        return userPermissions;
    }

    public UserOptions getUserPreferences() {
        return getUserOptions();
    }

    public UserRoleObject getUserRoleById(long internalId) {
        return findUserRole(internalId);
    }

    /** The user role of that name in the user role list, null when there is none. */
    public UserRoleObject getUserRoleByName(String name) {
        return (UserRoleObject) getUserRoleList().getByName(name);
    }

    public UserRoleList getUserRoleList()  {
        // The user roles are the items of the persistent setup list that loads them.
        PersistentUserRoleList persistent = getUserRoles();
        if (persistent != null) {
            return (UserRoleList) persistent.getItemList();
        }
        if (userRoleList == null) {
            userRoleList = new UserRoleList();
            register(userRoleList);
        }
        return userRoleList;
    }

    /** The user role objects: the items of the user roles setup list. */
    public NamedItemList getUserRoleObjects() {
        return getUserRoles().getItemList();
    }

    public UserOptions getUserSettings() {
        return getUserOptions();
    }

    public SampleFieldListProvider getUserUserFields() {
        return getUserFields();
    }

    public UserList getUsers() {
        return getUserList();
    }

    /** A new, empty set of requirements for the objects to be read from the database. */
    public ValidateRequirements getValidateRequirements(Database db) {
        return new ValidateRequirements();
    }

    /** The setup list the project validation rules are versioned with. */
    public PersistentProjectValidationRuleList getValidationRuleContainer() {
        return getLoader(PersistentProjectValidationRuleList.class);
    }

    public ProjectValidationRuleList getValidationRules() {
        return getProjectValidationRules();
    }

    /** The global record (provider 0): the data provider of formulas evaluated with no object of their own. */
    public FieldDataProvider getValueProvider() {
        return getGlobal();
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

    public ViewController getViewController() {
        if (viewController == null) {
            viewController = new ViewController(this);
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

    public ViewDefNamedItemList getViewDefinitions()  {
        if (viewDefNamedItemList == null)
            viewDefNamedItemList = new ViewDefNamedItemList();
        return viewDefNamedItemList;
    }

    public ViewDefNamedItemList getViewDefs() {
        return getViewDefinitions();
    }

    /** The field list of the view of that name, or null. */
    public ViewFieldListProvider getViewFieldList(String name) {
        for (ViewFieldListProvider list : definedViewFieldLists())
            if (name != null && name.equals(list.getViewName()))
                return list;
        return null;
    }

    /** The field list of the view definition whose field data provider id (a negative id) is providerId. */
    public ViewFieldListProvider getViewFieldListProvider(int providerId) {
        for (ViewFieldListProvider list : definedViewFieldLists())
            if (list.getFieldDataProviderId() == providerId)
                return list;
        return null;
    }

    public SampleTask getViewFieldListProvider() {
        return getSampleTask();
    }

    /** The field lists of the view definitions (the custom views). */
    public Iterator getViewFieldListProviders() {
        return definedViewFieldLists().iterator();
    }

    /** The field list of each view definition, made the first time it is asked for. */
    private final Map<Object, ViewFieldListProvider> definedViewLists = new IdentityHashMap<Object, ViewFieldListProvider>();

    private List<ViewFieldListProvider> definedViewFieldLists() {
        List<ViewFieldListProvider> lists = new ArrayList<ViewFieldListProvider>();
        PersistentViewDefinitionList definitions = getViewDefinitionList();
        if (definitions == null)
            return lists;
        for (Object definition : definitions.getDefinitions()) {
            ViewFieldListProvider list = definedViewLists.get(definition);
            if (list == null) {
                list = new ViewFieldListProvider((ViewDefinition) definition);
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
    private final Map<ViewFieldListProvider, ViewHash> viewHashes = new IdentityHashMap<ViewFieldListProvider, ViewHash>();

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

    public SandboxMessenger getViewNotifier() {
        return getSandboxMessenger();
    }

    /** Keeps the codes (object types, modes) whose data was changed in this sandbox since the last reset. */
    public static class ChangeTracker {
        private final HashSet<Long> changed = new HashSet<Long>();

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
    public ViewPreferences getViewPreferenceRecord() {
        return getViewPreferences();
    }

    public ViewPreferences getViewPreferences() {
        // the view preferences are held by the user options (see getPreferencesHolder)
        ViewPreferences held = getUserOptions().getViewPreferences();
        return held != null ? held : getDefaultViewPreferences();
    }

    public ViewFieldListProvider getViewProvider(int providerId) {
        return getViewFieldListProvider(providerId);
    }

    public Iterator getViewProviders() {
        return getViewFieldListProviders();
    }

    public SandboxMessenger getViewRegistry() {
        return getSandboxMessenger();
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

    public SampleLaborAssignment getWorkFieldList() {
        return getSampleLaborAssignment();
    }

    /** The work flows of a kind (provider id: 1 projects, 17 issues, 22 documents, or a view). */
    public WorkFlowItemList getWorkFlowItemList(int kind) {
        return getWorkFlowSetup().getItemList(kind);
    }

    /** The work flows of every kind the work flow setup edits (projects, issues, documents and the views), as one list. */
    public NamedItemCollection getWorkFlowItems() {
        NamedItemList items = new NamedItemList();
        for (int kind : new int[] { 1, 17, 22 })
            items.addAll(getWorkFlowItemList(kind));
        for (Object view : WorkFlowSetupObject.getViewFieldChoices(this))
            items.addAll(getWorkFlowItemList(((WorkFlowSetupObject.FDPNameAndID) view).getId()));
        return items;
    }

    public WorkFlowItemList getWorkFlowItems(int index) {
        return getWorkFlowItemList(index);
    }

    public NamedItemList getWorkFlowList() {
        return getNamedItemList();
    }

    public NamedItemList getWorkFlowNodes(int index) {
        return getWorkFlowItemList(index);
    }

    public WorkFlowSetupObject getWorkFlowSetup()  {
        if (workFlowSetupObject == null) {
            workFlowSetupObject = new WorkFlowSetupObject();
            register(workFlowSetupObject);
        }
        return workFlowSetupObject;
    }

    /** The work flows, their permission and responsible ACLs: one list per kind, as the configuration export shows them. */
    public NamedItemCollection getWorkFlows() {
        return getWorkFlowSetup().getNamedItemList(false);
    }

    /** The setup list the work flows are versioned and locked with. */
    public PersistentWorkFlowLists getWorkFlowsNode() {
        return getLoader(PersistentWorkFlowLists.class);
    }

    public WorkSchedule getWorkSchedule() {
        return getDefaultSchedule();
    }

    public WorkScheduleList getWorkScheduleList()  {
        // The work schedules are the items of the persistent setup list that loads and snapshots them.
        PersistentWorkScheduleList persistent = getLoader(PersistentWorkScheduleList.class);
        if (persistent != null) {
            return persistent.getList();
        }
        if (workScheduleList == null) {
            workScheduleList = new WorkScheduleList();
            register(workScheduleList);
        }
        return workScheduleList;
    }

    public WorkScheduleList getWorkScheduleManager() {
        return getWorkScheduleList();
    }

    public WorkScheduleList getWorkSchedules() {
        return getWorkScheduleList();
    }

    public WorkFlowSetupObject getWorkflowSetup() {
        return getWorkFlowSetup();
    }

    /** The work flows with their ACLs, one list per kind (WorkFlowSetupObject.getNamedItemList), e.g. to collect their localizable names. */
    public NamedItemList getWorkflows(boolean flag) {
        return getWorkFlowSetup().getNamedItemList(flag);
    }

    public CostList getWorkingCosts()  {
        if (workingCostList == null) {
            workingCostList = new CostList(this, 1);
            register(workingCostList);
        }
        return workingCostList;
    }

    public LaborResourceList getWorkingLaborResources()  {
        if (workingLaborResourceList == null) {
            workingLaborResourceList = new LaborResourceList(this, 1);
            register(workingLaborResourceList);
        }
        return workingLaborResourceList;
    }

    /** The working (unpublished) labor resources. */
    public LaborResourceList getWorkingList() {
        return getWorkingResources();
    }

    public LaborResourceList getWorkingResources() {
        return getWorkingLaborResources();
    }

    /** The workspace of the selected tab. */
    public Workspace getWorkspace() {
        DockableComponent tab = getActiveDockable();
        return tab != null ? tab.getWorkspace() : workspace;
    }

    /** The workspace of the tab (from the workspace list, by the tab's id). */
    public Workspace getWorkspace(TabIdProvider tab) {
        return getWorkspace(tab.getTabId());
    }

    public Workspace getWorkspace(long tabId) {
        return getWorkspaceList().findById(tabId);
    }

    public void getWorkspaceByName(String name, long id) {
        fireChange("getWorkspaceByName", name, id);
    }

    public PersistentWorkspaceList getWorkspaceList() {
        return getLoader(PersistentWorkspaceList.class);
    }

    public PersistentWorkspaceList getWorkspaceSet() {
        return getLoader(PersistentWorkspaceList.class);
    }

    public PersistentWorkspaceList getWorkspaces() {
        return getLoader(PersistentWorkspaceList.class);
    }

    /** The workspaces of a tab (-1: of all tabs). */
    public ExtIterator getWorkspaces(long id) {
        ArrayList workspaces = new ArrayList();
        for (Object workspace : getWorkspaces().getItemList())
            if (id == -1L || ((Workspace) workspace).getTabId() == id)
                workspaces.add(workspace);
        return new CollectionExtIterator(workspaces);
    }

    public NamedItemList getXMLExportScenarios() {
        return getExportScenarios();
    }

    public Object groupToken;

    public long groupType;

    /**
     * True when the status filter mode (the index of ReportsUserOptions.resourceStatusNames: 0 active,
     * 1 inactive, 2 planned, 3 all) lets an item of this status (LaborResource.STATUS_ACTIVE,
     * STATUS_INACTIVE, STATUS_TEMPORARY) through.
     */
    public static boolean hasBit(int mode, int status) {
        return mode == 3 || status == mode + 1;
    }

    public boolean hasDependents(ExpressionField expressionField) {
        return isRegistered(expressionField);
    }

    public boolean hasDuplicateFormName(LocalizableItem localizableItem, String name, String name2) {
        return hasDuplicate(getForms().iterator(), localizableItem, name, name2);
    }

    /** Whether another item of the setup list holding the item's object has that name in that language. */
    public boolean hasDuplicateName(LocalizableItem localizableItem, String name, String name2) {
        for (ServerLoader loader : serverLoaders)
            if (loader instanceof PersistentSetupList && ((PersistentSetupList) loader).getItemList().contains(localizableItem.getValue()))
                return hasDuplicate(((PersistentSetupList) loader).getItemList().iterator(), localizableItem, name, name2);
        return false;
    }

    public boolean hasItem(Object value) {
        return isRegistered(value);
    }

    /** True while the sandbox holds changes not yet saved (setDirty) or a project it holds is modified. */
    public boolean hasPendingChanges() {
        if (dirty)
            return true;
        for (ExtIterator projects = getProjects(); projects.hasNext();) {
            Object project = projects.next();
            if (project instanceof Project && ((Project) project).isModified())
                return true;
        }
        return false;
    }

    /** Whether the snapshot being preloaded fits this user (see checkSnapshotHeader). */
    public boolean hasSnapshotHeader() {
        return snapshotHeader || checkSnapshotHeader();
    }

    public long infoMask;

    /**
     * Reads the setup lists the database already holds into this sandbox, over the defaults it was
     * given (a list the database has no record of keeps its defaults).
     */
    public void initFromDatabase(Database db)
            throws DBInterfaceException {
        try {
            load(db);
        } catch (DBInterfaceException e) {
            throw e;
        } catch (ExtException e) {
            throw DBInterfaceException.wrap(e, null, "Failed to read the setup lists");
        }
    }

    /**
     * Prepares the client's sandbox after the log-in: the setup records of their own that the setup pages
     * show are read from the server (the security settings, the issue types record with the documents options).
     */
    public void initialize() {
        try {
            SecurityObject security = SecurityObject.loadCurrent(false);
            if (security != null)
                setSecurity(security);
            IssueTypeObject.refreshFrom(getIssueTypeObject(), this, false, false);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        fireChange("initialize");
    }

    /**
     * Inserts the setup record of the style sheets (config item 127) into a new database, with the style
     * sheets this sandbox holds; the number of rows inserted (0 when the record exists).
     */
    public int insertCustomOrgs(Database database, SessionData sessionData)
            throws DBInterfaceException {
        PersistentStyleSheetList list = new PersistentStyleSheetList();
        list.initialize(this);
        return list.insertIfNew(database, sessionData, false);
    }

    public Object insertIdBase;

    /**
     * Inserts the setup record of the matrix lookups (config item 35) into a new database, with the
     * lookups this sandbox holds; the number of rows inserted (0 when the record exists).
     */
    public int insertJobClassifications(Database database, SessionData sessionData)
            throws DBInterfaceException {
        PersistentMatrixLookupList list = getMatrixLookupList();
        list.initialize(this);
        return list.insertIfNew(database, sessionData, false);
    }

    /**
     * Inserts the setup record of the XML export scenarios (config item 40) into a new database, with the
     * scenarios this sandbox holds; the number of rows inserted (0 when the record exists).
     */
    public int insertLocations(Database database, SessionData sessionData)
            throws DBInterfaceException {
        return getExportScenarioSetup().insertIfNew(database, sessionData, false);
    }

    public void invalidate(Class sandbox) {
        fireChange("invalidate", sandbox);
    }

    public void invalidate(long id, int index, int index2, boolean flag) {
        fireChange("invalidate", id, index, index2, flag);
    }

    public static void invalidateCache(String name) {
        staticEvents.fire(name, 1132);
    }

    /** Whether rows may be added to the view: its definition is known and all its keys are bound to a source. */
    public boolean isAddAllowed(int id) {
        ViewDefinition def = getViewDefinition((long) id);
        return def != null && def.allPrimaryKeysBound();
    }

    public void isBundled(Object value) {
        fireChange("isBundled", value);
    }

    public boolean isFromSolution(WorkSchedule workSchedule) {
        return isFromSolution((Object) workSchedule);
    }

    /** True when the item came in with a solution: a solution bundle holds it. */
    public boolean isFromSolution(Object value) {
        return isSolutionObject(value);
    }

    public void isFromSolutionBundle(AccessItem accessItem) {
        fireChange("isFromSolutionBundle", accessItem);
    }

    public boolean isFutureApprovalEnabled() {
        return futureApprovalEnabled;
    }

    /** Whether the project is one of the planner's: its project list holds it and it is no objective (as PlannerProjectsReferenceField). */
    public boolean isInPortfolio(BasicProjectInfoProvider basicProjectInfoProvider) {
        return getProjectList().nodes.contains(basicProjectInfoProvider) && new ProjectList.StandardCriteria().accepts(basicProjectInfoProvider);
    }

    public boolean isInSolution(Object value) {
        return isReferencedBySolution(value);
    }

    /** Whether a field (a formula, an alias) or a view of the sandbox refers to the field. */
    public boolean isInUse(Field field) {
        return field != null && DefineFieldsPanel.getFieldReferences(this, field) != null;
    }

    /** Whether a report (a form) is in use: a setup list of the sandbox or one of its items refers to it (see isReferenced). */
    public boolean isInUse(MasterReport masterReport) {
        return isReferenced((Object) masterReport);
    }

    /** True when the sandbox holds projects loaded before. */
    public boolean isLoaded() {
        return !loadedProjects().isEmpty();
    }

    /** True unless inactive resources are loaded too (setLoadInactiveResources, enableInactiveResourceLoading). */
    public boolean isLoadingActiveResourcesOnly() {
        return !loadInactiveResources;
    }

    /** Whether the item is held by the sandbox (a preference: one of the user's preference lists), as contains. */
    public boolean isPersistent(Object value) {
        return isRegistered(value);
    }

    public boolean isPlannerMode() {
        return plannerMode;
    }

    /** Whether the reports show the project: its version and status pass the version filter. */
    public boolean isProjectVisible(BasicProjectInfoProvider basicProjectInfoProvider) {
        return isVersionVisible(basicProjectInfoProvider.getVersion(), basicProjectInfoProvider.isActive());
    }

    /** Whether the import meets an item the sandbox holds (as containsItem, which the canned reports' import asks). */
    public boolean isProtectedItem(NamedItem namedItem) {
        return containsItem(namedItem);
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Whether the item is in use: a setup list of the sandbox, one of its items or a solution bundle
     * refers to it, or a cost item has it as its category or unit group.
     */
    public boolean isReferenced(Object hydrated) {
        for (ServerLoader loader : serverLoaders) {
            if (loader != hydrated && loader instanceof ItemReferencer && ((ItemReferencer) loader).referencesItem(hydrated))
                return true;
            if (loader instanceof PersistentSetupList)
                for (Object item : ((PersistentSetupList) loader).getItemList())
                    if (item != hydrated && item instanceof ItemReferencer && ((ItemReferencer) item).referencesItem(hydrated))
                        return true;
        }
        for (Object o : getWorkingCosts().getAll()) {
            Cost cost = (Cost) o;
            if (cost.getCostCategory() == hydrated || cost.getUnitGroup() == hydrated)
                return true;
        }
        return isReferencedBySolution(hydrated);
    }

    public boolean isReferenced(MutableNamedItem item) {
        return isReferenced((Object) item);
    }

    public boolean isReferenced(UICommandInfo uicommandInfo) {
        return isReferenced((Object) uicommandInfo);
    }

    public boolean isReferenced(CannedReportObject cannedReportObject) {
        return isReferenced((Object) cannedReportObject);
    }

    public boolean isReferenced(UnitGroup unitGroup) {
        return isReferenced((Object) unitGroup);
    }

    public boolean isReferenced(Map map) {
        return isReferenced((Object) map);
    }

    public boolean isReferenced(UserRoleObject userRoleObject) {
        return isReferenced((Object) userRoleObject);
    }

    public boolean isReferenced(NamedItem item) {
        return isReferenced((Object) item);
    }

    public boolean isReferencedBySolution(MasterReport masterReport) {
        return isReferencedBySolution((Object) masterReport);
    }

    /** Whether a solution bundle of the sandbox refers to the item. */
    public boolean isReferencedBySolution(Object value) {
        for (Object bundle : getSolutionBundles())
            if (((SolutionBundle) bundle).referencesItem(value))
                return true;
        return false;
    }

    public boolean isReferencedBySolution(LogPreference logPreference) {
        return isReferencedBySolution((Object) logPreference);
    }

    public boolean isReferencedBySolution(MatrixLookup matrixLookup) {
        return isReferencedBySolution((Object) matrixLookup);
    }

    public boolean isRegistered(DistrViewPreference distrViewPreference) {
        return isRegistered((Object) distrViewPreference);
    }

    /** Whether the import meets an item the sandbox holds (as containsItem, which the canned reports' import asks). */
    public boolean isRestored(NamedItem namedItem) {
        return containsItem(namedItem);
    }

    public boolean isSnapshotSuppressed() {
        return snapshotSuppressed;
    }

    public boolean isSolutionItem(Object value) {
        return isReferencedBySolution(value);
    }

    public boolean isSolutionManaged(CustomEmail customEmail) {
        return isReferencedBySolution((Object) customEmail);
    }

    public boolean isSolutionManaged(EmailNamedItem emailNamedItem) {
        return isReferencedBySolution((Object) emailNamedItem);
    }

    /** True when a solution bundle holds the object. */
    public boolean isSolutionObject(Object item) {
        return getSolutionBundles(item, 1).length > 0;
    }

    /** Whether the sandbox holds the preference edited (as contains, which the organization tree's options ask). */
    public boolean isStored(Object value) {
        return contains(value);
    }

    public boolean isTimesheetApprovalEnabled() {
        return timesheetApprovalEnabled;
    }

    /** Whether the sandbox holds the preference edited (as contains, which the organization tree's options ask). */
    public boolean isTracked(Object value) {
        return contains(value);
    }

    /**
     * Whether the reports show a project version of that status: the version is in the version
     * mask and the status matches the project status (0 active, 1 inactive, 2 all) of setVersionFilter.
     */
    public boolean isVersionVisible(int index, boolean flag) {
        if (index < 0 || index > 30 || (version & (1 << index)) == 0)
            return false;
        return sortOption == 2 || flag == (sortOption == 0);
    }

    /**
     * Whether another view definition of the list uses the view: it is associated with it (a view to
     * view reference field) or one of its fields reads the view's provider.
     */
    public boolean isViewDefinitionInUse(long id) {
        ViewDefinition definition = findViewDefinitionById(id);
        for (Object o : getViewDefinitions()) {
            ViewDefinition other = (ViewDefinition) o;
            if (definition == null || other.getInternalId() == id)
                continue;
            if (other.referencesItem(definition))
                return true;
            for (Iterator it = other.iterateOtherFields(); it.hasNext();) {
                Object field = it.next();
                if (field instanceof ViewFieldListProvider.ViewToViewReferenceField && ((ViewFieldListProvider.ViewToViewReferenceField) field).viewId == id)
                    return true;
            }
        }
        return false;
    }

    public boolean isWritable() {
        return writable || !isReadOnly();
    }

    public Iterator issueTypeIterator() {
        return getIssueTypes();
    }

    public void itemChanged(Object value) {
        fireChange("itemChanged", value);
    }

    /** The projects of a tab (tab flags; 164033: all the projects the sandbox holds). */
    public ExtIterator iterateByType(long tabFlags) {
        return projectsFor(tabFlags);
    }

    /** The items of a kind (provider id) a workspace of the tab may show: the reports. */
    public Iterator iterateItems(int type, long tabId) {
        return getMasterReports(type, tabId);
    }

    public Iterator iterateObjects(long tabFlags) {
        return projectsFor(tabFlags);
    }

    public Iterator iterateViewFieldListProviders() {
        return getViewFieldListProviders();
    }

    public long iteratorContext;

    public FieldIteratorProvider iteratorProvider;

    public ProjectHash.HashFinder jobClassHashFinder = new ProjectHash.CategoryFinder(this, false);

    public Object jobClassSummaries;

    public Object jobClassSummaryModel;

    public JobClassification jobClassificationCache;

    public boolean keepUnresolved;

    public ProjectHash.HashFinder laborFinder = new ProjectHash.SourceFinder(this, true);

    public Object laborHashProvider;

    public ProjectHash.HashFinder laborIndex;

    public long lastGeneration = -1L;

    public int licenseMode;

    /** The cost formats a cost per unit value may take (see getCostFormats). */
    public LinkedNodeList listFormats(boolean flag) {
        return getCostFormats();
    }

    /** Fetches the setup lists of the flags again from the server. */
    public void load(long flags, int index, int index2, boolean flag, boolean flag2, boolean flag3) {
        reloadSetupLists(flags, true);
        fireChange("load", flags, index, index2, flag, flag2, flag3);
    }

    public void loadAccessSetup(Database db) throws ExtException {
        getAccessSetup().load(db);
        fireChange("loadAccessSetup", db);
    }

    public void loadAuxiliarySetup(Database db) {
        fireChange("loadAuxiliarySetup", db);
    }

    /**
     * Loads the users with their person rows and e-mail addresses into the user list (a null database
     * loads them through the client's server session); false when the load fails.
     */
    public boolean loadBasicEmailUsers(Database db, String condition) {
        try {
            LinkedNodeList users = new LinkedNodeList();
            BasicEmailUser.loadBasicEmailUsers(db, this, users, condition);
            getUsers().addUsers(users);
            return true;
        } catch (Throwable t) {
            logger.error("loadBasicEmailUsers failed", t);
            return false;
        }
    }

    /**
     * Loads the users for the batch e-mail job run as the given user: with their e-mail addresses
     * and work schedules (see loadBatchEmailUsers), as the batch e-mail processors read them.
     */
    public boolean loadBasicUsers(User user, String condition) {
        return loadBatchEmailUsers(getDatabase(), condition);
    }

    /**
     * Loads the users a server mail is sent to (MailServerProcessor): with their e-mail addresses
     * from their person rows (see loadBasicEmailUsers); the condition, if any, is appended with AND.
     * False when the load fails.
     */
    public boolean loadBasicUsers(Database db, String condition) {
        return loadBasicEmailUsers(db, condition);
    }

    /**
     * Loads the users with their e-mail addresses and personal resource data (their work schedules)
     * into the user list, for the batch e-mails; false when the load fails.
     */
    public boolean loadBatchEmailUsers(Database db, String condition) {
        try {
            LinkedNodeList users = new LinkedNodeList();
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
    public void loadCategories(long loadMask, long lockMask, int index, boolean flag) {
        loadSetupLists(loadMask, lockMask);
        fireChange("loadCategories", loadMask, lockMask, index, flag);
    }

    public void loadCategories(long loadMask, int lockMask, int index, boolean flag) {
        loadCategories(loadMask, (long) lockMask, index, flag);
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
     * security settings (0x400000000000) and the work flows (0x100000); those of the lock mask are locked for this user.
     */
    private void loadSetupObjects(long loadMask, long lockMask) throws Throwable {
        if ((loadMask & 0x100000L) != 0L) {
            WorkFlowSetupObject workFlows = isServerSide()
                    ? WorkFlowSetupObject.loadFromDatabase(getDatabase())
                    : WorkFlowSetupObject.loadCurrent((lockMask & 0x100000L) != 0L);
            if (workFlows != null) {
                // the stored fields (updaters, formulas, filters) come as names; they are bound to this sandbox's fields
                workFlows.filterBySandbox(this, new HashSet());
                setWorkFlowSetupObject(workFlows);
            }
        }
        if ((loadMask & 0x100L) != 0L) {
            TimeTrackingObject.loadTimeTrackingSetup(getTimeTracking(), (lockMask & 0x100L) != 0L);
            // The time scale comes in its dummy form; it is bound to this sandbox's scales here.
            getTimeTracking().getContents().normalizeTimeScale();
            // the approval triggers' stored fields are bound to this sandbox's fields
            getTimeTracking().validateReferences(this, new HashSet());
        }
        if ((loadMask & 0x400000000L) != 0L)
            EmailSetupObject.loadEmailSetup(getEmailSetup(), (lockMask & 0x400000000L) != 0L);
        if ((loadMask & 0x400000000000L) != 0L) {
            SecurityObject security = !Util.isClient()
                    ? SecurityObject.loadFromDatabase(getDatabase())
                    : SecurityObject.loadFromRemote(Client.getSessionData(),
                            Client.getRequestHeader(), (lockMask & 0x400000000000L) != 0L);
            if (security != null)
                setSecurity(security);
        }
    }

    /**
     * Reads the cost items of the where clause (all when null) from the database: the published ones
     * and the working copies, each linked to its other version (as the sandbox snapshot loads them).
     */
    public void loadCosts(Database db, String where) {
        List<Object> costs = new ArrayList<Object>();
        PersistentObject.selectBlobFromDB(db, costs, where,
                CostTable.DATA, false);
        for (Object o : costs) {
            Cost cost = (Cost) o;
            cost.setDBstate(1);
            cost.setSandbox(this);
            if (cost.isPublished()) {
                addPublishedCost(cost);
                continue;
            }
            Cost published = getPublishedCosts().findById(cost.getInternalId());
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
        CurrencySetup.CurrencyList list = getCurrencyList();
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
    public void loadFieldData(Database db) {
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

    /** Reads the setup of the database a conversion works on. */
    public void loadForConversion(Database db) {
        loadSetup(db);
        fireChange("loadForConversion", db);
    }

    public void loadFormSetup(Database db) throws ExtException {
        getFormSetup().load(db);
        fireChange("loadFormSetup", db);
    }

    public void loadIdSetup(Database db) throws ExtException {
        getIdSetup().load(db);
        fireChange("loadIdSetup", db);
    }

    public Object loadInterrupted;

    /** Reads the types (issue types among them, see getTypes) from the database. */
    public void loadIssueTypes(Database db) throws ExtException {
        getPersistentTypeLists().load(db);
        getPersistentTypeLists().markLoaded(this);
        fireChange("loadIssueTypes", db);
    }

    /**
     * Reads the setup items of the flags again from the server; forEdit locks them for this user (a
     * LockException when another holds them), else the lock of an ended edit of the e-mail setup is let go.
     */
    public void loadItem(long flags, boolean forEdit) throws Throwable {
        if (!forEdit && (flags & 0x400000000L) != 0L && getEmailSetup().isLockedByCurrentUser())
            getEmailSetup().setMyLock(false);
        try {
            loadSetupLists(flags, forEdit ? flags : 0L);
        } catch (IllegalStateException e) {
            throw e.getCause();
        }
        fireChange("loadItem", flags, forEdit);
    }

    public Object loadMonitor;

    /** Reads the users of the condition (as BasicUserList asks for one it has not loaded) into the user list. */
    public void loadObjects(Database db, String where) {
        loadUsers(db, where);
    }

    /** Reads the setup lists of the load flags again from the server, locking those of the lock mask. */
    public void loadObjects(long loadFlags, long lockMask, int index, boolean flag) {
        loadSetupLists(loadFlags, lockMask);
        fireChange("loadObjects", loadFlags, lockMask, index, flag);
    }

    /** Reads the setup lists of the flags again from the server, locked for this user when lock. */
    public void loadObjects(long flags, boolean lock) {
        loadFlagged(flags, lock);
        // read locked: the lock (copied with it) is this session's
        if ((flags & 0x100L) != 0L && lock && Util.isClient())
            getTimeTracking().setSessionID(Client.getSessionData().getSessionID());
    }

    /** The organization of that internal id in the sandbox's tree (with lock loaded when not there), null if none. */
    public BasicHierarchicalCategory loadOrganization(long id, boolean lock) {
        Organization root = getOrganizations();
        return root == null ? null : root.getChildById(id, lock);
    }

    /** Reads what the requirements name and this sandbox has not loaded yet (see loadRequirements). */
    public void loadPendingRequirements(Database db, ValidateRequirements requirements, boolean fullAccessReset) {
        loadRequirements(db, requirements, fullAccessReset);
    }

    /**
     * Reads the portfolio folders from the database into the folder tree (as HCProcessor builds the
     * organization tree) and the portfolio definitions.
     */
    public void loadPortfolios(Database db) {
        LinkedNodeList folders = new LinkedNodeList();
        PersistentObject.selectBlobFromDB(db, folders, null,
                PortfolioFolderTable.folderObjCol, false);
        for (Object folder : folders)
            ((PortfolioFolder) folder).setSandbox(this);
        Collections.sort(folders, Util.hierarchyComparator);
        if (getRootPortfolioFolder() == null) {
            PortfolioFolder root = new PortfolioFolder();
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
    public void loadPreferences(Database db) {
        try {
            ViewPreferences preferences = ViewPreferences.loadCorporateFromDb(db);
            if (preferences != null)
                setViewPreferences(preferences);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        fireChange("loadPreferences", db);
    }

    /** Reads the whole project (its tasks) when only its skeleton is loaded yet. */
    public void loadProject(Project project) {
        if (project.needsLoading())
            project.openFullAnywhere();
        fireChange("loadProject", project);
    }

    /**
     * Fills projectSet with the published and working projects the user may read (with their work
     * packages) of a project status (ReportsUserOptions.projectStatusNames index: 0 active, 1 inactive, 2 all).
     */
    public void loadProjects(int statusIndex) {
        String activeCondition = statusIndex == 0 ? " = '1'" : statusIndex == 1 ? " = '0'" : null;
        projectSet.clear();
        for (int version : new int[] { ProjectAccess.TableDef.PUBLISHED, ProjectAccess.TableDef.WORKING })
            projectSet.addAll(Client.getProjectLoader().loadProjects(version, null, activeCondition,
                    BasicProject.class.getName(), true, true));
        fireChange("loadProjects", statusIndex);
    }

    /** Reads the projects the rankings rank (refreshCombinedProjects) when the sandbox has not read them yet. */
    public void loadRankingData() {
        if (getCombinedProjects().isEmpty())
            refreshCombinedProjects();
    }

    /**
     * Reads from the database what the requirements name and this sandbox has not loaded: the users of
     * the ids one, the labor resources (published and working) of the ids two, which are person ids, and
     * the cost items of the ids three; the ids go in lists of the requirements' size (buildSqlList).
     */
    public void loadRequirements(Database db, ValidateRequirements requirements, boolean fullAccessReset) {
        DBMetaData meta = db.getMetaData();
        for (Iterator ids = missingIds(requirements.idOneIterator(), getUsers()).iterator(); ids.hasNext();)
            loadUsers(db, UserTable.personIdColumn.getFullName(meta) + " IN (" + requirements.buildSqlList(ids) + ")");
        try {
            for (Iterator ids = missingIds(requirements.idTwoIterator(), getPublishedResources(), getWorkingResources()).iterator(); ids.hasNext();)
                ResourceProcessor.loadResources(db, this,
                        BaseLaborResourceTable.idColumn.getFullName(meta) + " IN (" + requirements.buildSqlList(ids) + ")");
        } catch (ExtException e) {
            throw new IllegalStateException(e);
        }
        for (Iterator ids = missingIds(requirements.idThreeIterator(), getPublishedCosts(), getWorkingCosts()).iterator(); ids.hasNext();)
            loadCosts(db, "WHERE " + CostTable.ID.getFullName(meta) + " IN (" + requirements.buildSqlList(ids) + ")");
        // the users' rights are those of their roles
        for (ExtIterator users = getUsers().iterator(); users.hasNext();)
            ((BasicUser) users.next()).loadUserRole(this);
        fireChange("loadRequirements", db, requirements, fullAccessReset);
    }

    public void loadRequirements(Database db, ValidateRequirements requirements) {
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
                    ResourceProcessor.loadResources(getDatabase(), this, null);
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

    public void loadSecurityObjects(Class type) {
        fireChange("loadSecurityObjects", type);
    }

    /** Reads the settings (the time tracking record, see getSettings) from the database. */
    public void loadSettings(Database db) {
        try {
            TimeTrackingObject settings = TimeTrackingObject.load(db);
            if (settings != null)
                setTimeTrackingObject(settings);
        } catch (ExtException e) {
            throw new IllegalStateException(e);
        }
        fireChange("loadSettings", db);
    }

    /** Loads the setup lists of this sandbox from the database (see load(Database)). */
    public void loadSetup(Database db) {
        try {
            load(db);
        } catch (ExtException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Loads the setup lists of this sandbox from the database (see load(Database)). */
    public void loadSetupData(Database db) {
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
        setTimeTrackingObject((TimeTrackingObject) cached);
        fireChange("loadTimeTracking", cached);
    }

    /** The full user (person and user records, read from the domain's tables) of a user known by its id; the user itself when it is full. */
    public BasicUser loadUser(BasicUser basicUser) {
        if (basicUser == null || basicUser instanceof User)
            return basicUser;
        LinkedNodeList users = new LinkedNodeList();
        try {
            DBMetaData meta = getDatabase() != null ? getDatabase().getMetaData() : Client.getDBReqHeader().getMetaData();
            UserOrganizerStatics.loadUsers(getDatabase(), this, users,
                    PersonTable.internalId.getFullName(meta) + " = " + basicUser.getPersonID());
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        return users.isEmpty() ? basicUser : (BasicUser) users.get(0);
    }

    /**
     * Reads the users (joined with their persons) of the condition, all when null, into the user list:
     * from the database, else (db null) through the server.
     */
    public void loadUsers(Database db, String where) {
        LinkedNodeList users = new LinkedNodeList();
        try {
            UserOrganizerStatics.loadUsers(db, this, users, where);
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
    public void loadWorkflows(Database db) throws ExtException {
        PersistentWorkFlowLists list = getLoader(PersistentWorkFlowLists.class);
        list.load(db);
        list.markLoaded(this);
        fireChange("loadWorkflows", db);
    }

    public void lock(long id) throws LockException {
        lock(id, 0L);
    }

    /**
     * Begins the edit of a setup page: the setup lists of the lock mask (their loader flags) are locked on the
     * server and read again (see lockItems); a LockException when another user holds one.
     */
    public void lock(long id, long id2, int index, boolean flag) throws LockException {
        lock(id, id2);
        try {
            lockItems(id);
            lockSetupObjects(id);
        } catch (LockException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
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
        // the security settings (config import item 2) are read again and locked for this user, unless another holds them
        if ((locked & 0x400000000000L) != 0L && !isServerSide()) {
            try {
                loadSetupObjects(0x400000000000L, 0L);
                if (getSecurity().getInternalLock() == 0L)
                    getSecurity().setMyLock(true);
            } catch (Throwable e) {
                throw new IllegalStateException(e);
            }
        }
        // the time tracking (config import item 31) is read again locked for this user
        if ((locked & 0x100L) != 0L && !isServerSide())
            loadObjects(0x100L, true);
        fireChange("lock", mask);
        return locked;
    }

    /** Commits the changes of the setup items of a lock mask and releases their locks. */
    public void commit(long lockMask) {
        fireChange("commit", lockMask);
        lockedSetupMask &= ~lockMask;
    }

    /** Locks the setup lists of a mask for this session (read again when load), as the style sheets page's edit does. */
    public void lock(long id, boolean load) throws LockException {
        lockedSetupMask |= id;
        getSessionLocks().add(id);
        if (load) {
            try {
                lockItems(id);
            } catch (LockException e) {
                throw e;
            } catch (Throwable e) {
                throw new IllegalStateException(e);
            }
        }
        fireChange("lock", id, load);
    }

    /**
     * Locks the setup records of their own in a lock mask for this user, reading them again: the work flows
     * (0x100000) and the issue types record (0x2000000000, the documents page's options).
     */
    private void lockSetupObjects(long mask) throws Throwable {
        if ((mask & 0x100000L) != 0L)
            loadSetupObjects(0x100000L, 0x100000L);
        if ((mask & 0x2000000000L) != 0L) {
            IssueTypeObject.refreshFrom(getIssueTypeObject(), true, true);
            // read locked: the lock (copied with it) is this session's
            getIssueTypeObject().setSessionID(Client.getSessionData().getSessionID());
        }
    }

    /** Locks the calendars on the server, reading them again (true), or releases that lock (false). */
    public void lockCalendars(boolean flag) {
        PersistentWorkScheduleList list = getLoader(PersistentWorkScheduleList.class);
        try {
            if (flag) {
                list.loadRemote(true, true);
            } else if (list.isLockedByCurrentUser()) {
                PersistentObject.RemoteSaveSession rss = list.beginRemoteSave(
                        Client.getSessionData(), Client.getDBReqHeader(), false, true, null);
                list.remoteUnlock(rss);
                list.endRemoteSave(rss);
            }
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        fireChange("lockCalendars", flag);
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
                PersistentObject.RemoteSaveSession rss = setup.beginRemoteSave(
                        Client.getSessionData(), Client.getDBReqHeader(), false, true, null);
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

    /**
     * Reads the solution bundles' record again before a configuration import merges into it (item 66),
     * locked for this user when lock; the import's save (savePermissionRoles) or release (unlockPermissionRoles) ends it.
     */
    public void lockSolutionBundles(boolean lock, boolean force) {
        PersistentSolutionList record = getParticipantSetup();
        try {
            if (record.loadRemote(lock, force) && record.getItemList() != getSolutionBundles())
                getSolutionBundles().assign(record.getItemList(), false);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        fireChange("lockSolutionBundles", lock, force);
    }

    public MatrixLookup lookupCache;

    public FieldListProvider lookupFieldListProvider(int providerId) {
        return getFieldListProvider2(providerId);
    }

    /** The organization's own labor resources. */
    public ExtIterator lookupIterator(Organization organization) {
        return directResources(organization);
    }

    public Task lookupTaskByIds(long projectId, long taskId, int version) {
        return findTask(projectId, taskId, version);
    }

    /** Maps the project to the (tab) id in the project list, for getProject(id). */
    public void mapProject(long ownerId, Project project) {
        getProjectList().putProject(ownerId, project);
        fireChange("mapProject", ownerId, project);
    }

    public void markChanged(Object value) {
        fireChange("markChanged", value);
    }

    public void markEntry(String name, boolean flag) {
        fireChange("markEntry", name, flag);
    }

    public void markItemChanged(Object value) {
        fireChange("markItemChanged", value);
    }

    public static void markModified(Object value) {
        staticEvents.fire(value, 1378);
    }

    public static void markModified(Database db, SessionData sessionData, String name) {
        staticEvents.fire(db, 1378);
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
    public ExtIterator masterReportIterator(int type, long tabFlag, boolean forEdit) {
        return getTemplateEditInfos().getActiveForms(this, type, tabFlag, forEdit);
    }

    /** The id of the active workspace tab (set by setActiveTab). */
    public long mode;

    public boolean needsFieldListSave() {
        return needsFieldListSaveValue;
    }

    /** A new record of a view (provider id), keyed to the sandbox's current object of the view's kind; null for no view. */
    public FieldDataProvider newProvider(int providerId) {
        ViewFieldListProvider view = getViewFieldListProvider(providerId);
        return view != null ? ViewFieldDataProvider.create(this, view, getCurrent(view.getViewType()), true) : null;
    }

    /** The empty list whose settings (undo, unique, indexed) node lists built for the sandbox's views copy. */
    public LinkedNodeList nodeListOwner = new LinkedNodeList();

    public Object nonLaborHashProvider;

    public void noteUnloaded(Project project) {
        fireChange("noteUnloaded", project);
    }

    public void notifyChange(int index, Task task) {
        fireChange("notifyChange", index, task);
    }

    public static void notifyChanged(String name) {
        staticEvents.fire(name, 1572);
    }

    public static void notifyChanged() {
        staticEvents.fire(null, 1572);
    }

    public void notifyChanges(Class type, HashMap map) {
        recordSolutionChanges(type, map);
        fireChange("notifyChanges", type, map);
    }

    public void notifyItemChanged(ProjectTreePanel.PrefItem prefItem) {
        fireChange("notifyItemChanged", prefItem);
    }

    public void notifyItemsChanged(Class type, HashMap map) {
        recordSolutionChanges(type, map);
        fireChange("notifyItemsChanged", type, map);
    }

    public void notifyModified(Class type, HashMap map) {
        fireChange("notifyModified", type, map);
    }

    public void notifyPreferenceChanging(ApprovalSummaryPrefItem approvalSummaryPrefItem) {
        fireChange("notifyPreferenceChanging", approvalSummaryPrefItem);
    }

    public void notifySetupChanged() {
        fireChange("notifySetupChanged");
    }

    public void notifySolutionsSaved() {
        fireChange("notifySolutionsSaved");
    }

    public HashSet openProjects = new HashSet();

    public ArrayList orgFilter;

    public Object organizationIndex;

    /** Internal id of the user this sandbox works for: the owner of the lists it creates (0 = none). */
    public long ownerId;

    public HashSet pendingIds = new HashSet();

    /** The persons the sandbox holds. */
    public Iterator personIterator() {
        return persons.values().iterator();
    }

    public FieldIteratorProvider portfolioContext;

    public Object portfolioFolders;

    public Port portfolios;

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

    public void prepareProjects(ExtIterator extIterator) {
        fireChange("prepareProjects", extIterator);
    }

    public void prepareTotals() {
        fireChange("prepareTotals");
    }

    public NamedItemList primaryCache;

    public long privilegeMask;

    public long privileges;

    public void processItemChanges(Class type, HashMap map) {
        recordSolutionChanges(type, map);
        fireChange("processItemChanges", type, map);
    }

    public void processRequirements(Database db, ValidateRequirements validateRequirements, boolean flag) {
        loadRequirements(db, validateRequirements, flag);
    }

    public ExtIterator projectIterator(long tabFlags) {
        return projectsFor(tabFlags);
    }

    /** The projects of a tab (all), else only its current project. */
    public ExtIterator projectIterator(long internalId, boolean filterStr) {
        if (filterStr)
            return projectsFor(internalId);
        Project project = getProject(internalId);
        return new CollectionExtIterator(project != null ? Collections.singletonList(project) : Collections.emptyList());
    }

    public void projectRemoved(Project project) {
        unregister(project);
        fireChange("projectRemoved", project);
    }

    public void projectRemoving(Project project) {
        fireChange("projectRemoving", project);
    }

    public Set projectSet = new HashSet();

    public Object projectView;

    public Collection projects;

    public long providerRegistry;

    public FieldIteratorProvider providerStack;

    /**
     * Applies the setup's changes of the map (commitChanges): on leaving the setup (saved) and on
     * its Save button (SetupComponent's save calls the plugin's onDiscard, the setup staying locked).
     */
    public void publishChanges(Class type, HashMap map) {
        commitChanges(type, map);
        fireChange("publishChanges", type, map);
    }

    public void purgeDeleted(Class type, HashMap map) {
        recordSolutionChanges(type, map);
        fireChange("purgeDeleted", type, map);
    }

    public void putCache(Class type, HashMap map) {
        register(map);
        fireChange("putCache");
    }

    /** Reads the setup (field definitions, view definitions, ...) of the database a backup is restored from. */
    public void readFromBackup(Database db) {
        loadSetup(db);
        fireChange("readFromBackup", db);
    }

    /** Reads the setup (field definitions, view definitions, ...) of the database being backed up. */
    public void readFromDatabase(Database db) {
        loadSetup(db);
        fireChange("readFromDatabase", db);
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

    public void recordChanges(Class type, HashMap map) {
        register(map);
        recordSolutionChanges(type, map);
        fireChange("recordChanges");
    }

    public ReferenceResolver referenceResolver;

    /**
     * Takes in the newer server versions of the setup lists of the data flags and, when fromServer,
     * of the data the tabs show (see refreshData()), then tells the tabs.
     */
    public void refresh(long tabs, long id, long flags, boolean flag, boolean fromServer, boolean flag3) {
        reloadSetupLists(flags, false);
        if (fromServer)
            refreshData();
        // the job classifications (0x8) are read anew from the server, not from the log-in's snapshot
        if ((flags & 0x8L) != 0L && getJobClassificationRoot() != null) {
            try {
                JobClassification.loadRecords(getJobClassificationRoot(), -1L, false, null);
            } catch (Throwable e) {
                throw new IllegalStateException(e);
            }
        }
        fireChange("refresh", tabs, id, flags, flag, fromServer, flag3);
    }

    /** Takes in the setup lists the server holds a newer version of. */
    public void refresh(boolean flag, boolean flag2) {
        reloadSetupLists(-1L, false);
        fireChange("refresh", flag, flag2);
    }

    public void refreshAliases() {
        fireChange("refreshAliases");
    }

    /**
     * Reads the projects (all versions, -5000) the session's person may read in the planner, as the
     * open dialog lists them, into the combined projects the portfolio rankings read, by internal id.
     */
    public void refreshCombinedProjects() {
        ProjectHierarchyManager projects = Client.getHierarchyManager();
        Map combined = getCombinedProjects();
        combined.clear();
        for (Object project : projects.findProjects(this, projects.getDefaultOptions().accessColumn.getUnquotedName(), -5000, 1,
                null, false, false))
            combined.put(Long.valueOf(((BasicProject) project).getInternalId()), project);
        fireChange("refreshCombinedProjects");
    }

    /** Takes in the setup lists the server holds a newer version of. */
    public void refreshData() {
        refreshData(false);
    }

    /**
     * Reads the setup lists of this sandbox again from the server: every one when full, else
     * only those the server holds a newer version of (as load(Database) does, the "WorkFlows" record is left to loadWorkflows);
     * then the persons and users (mask 0x200), the labor resources (0x4040), the cost items
     * (0x2001) and the submitted resource requests (0x100000000) the Resources and Cost Items tabs
     * show, from the server's sandbox snapshot, and the
     * organization tree (mask 0x80000), the reorganizations, job classifications, skills and portfolio
     * folders on a full refresh or when they are not loaded yet.
     */
    public void refreshData(boolean full) {
        reloadSetupLists(-1L, full);
        try {
            loadedMask |= fetchSnapshot(0x200L | 0x4040L | 0x2001L | 0x100000000L, loadedMask, null);
            if (full || (loadedMask & 0x80000L) == 0L) {
                loadOrganizationTree();
                loadedMask |= 0x80000L;
            }
            if (full || (loadedMask & 0x2000000a8L) != 0x2000000a8L) {
                loadCategoryTrees();
                loadedMask |= 0x2000000a8L;
            }
            // the resources, cost items and requests of the snapshot take in their organizations
            // (and the resources their work schedules, job classifications and skills)
            getWorkingResources().validateAll(this, null);
            getPublishedResources().validateAll(this, null);
            resolveCostOrganizations(getWorkingCosts());
            resolveCostOrganizations(getPublishedCosts());
            getResourceRequestList().refreshRequests(this);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }

        // the user's view preferences take in the corporate ones of the user's set
        if (!isServerSide())
            loadCorporatePreferences();
        // what the users refer to (organization, user role, corporate preference set) is resolved in this sandbox
        getUsers().resolveAllReferences(this, true, System.currentTimeMillis());
        addPredefinedFormulas();
        fireChange("refreshData", full);
    }

    /** Adds the predefined formulas of the tasks and projects (efforts, costs, durations) once, after the work schedules are read. */
    private void addPredefinedFormulas() {
        if (getSampleTask().actualLaborEffort == null) {
            getSampleTask().addExpressionFields(this);
            getSampleProject().addExpressionFields(this);
            // the defined formulas, read before them, take them in (as the record's markLoaded resolves)
            for (Object item : getTagSetup().getItemList())
                if (item instanceof Field)
                    ((Field) item).validate(this);
        }
    }

    /**
     * Points the organization history of each cost item of the list at the organizations of the tree,
     * and its category at the cost category of its stored ID (as Cost.resolveReferences does).
     */
    private void resolveCostOrganizations(CostList costs) {
        for (Object o : costs.getAll())
            resolveCostOrganizations((Cost) o);
    }

    private void resolveCostOrganizations(Cost cost) {
        for (ExtIterator it = cost.orgSlots().iterator(); it.hasNext();)
            ((HCSlot) it.next()).resolveCategory(this, getRootOrganization());
        cost.setCategory(getCostCategory(cost.categoryId()));
    }

    /** Reads the organizations of the server under the root organization (made when there is none). */
    private void loadOrganizationTree() throws Throwable {
        if (getRootOrganization() == null) {
            Organization root = new Organization();
            root.setSandbox(this);
            setRootOrganization(root);
        }
        Organization.selectOrganizationBlobs(getRootOrganization(), -1L, true, null,
                Util.getCurrentTime());
    }

    /**
     * Reads the pending reorganization (mask 0x20, an empty one when the server has none), and the job
     * classifications (0x8), the skills (0x80) and the portfolio folders (0x200000000) of the server under
     * their roots (made when there are none).
     */
    private void loadCategoryTrees() throws Throwable {
        if (getReOrganization() == null) {
            ReOrganization root = new ReOrganization();
            String pending = "WHERE " + ReOrganizationTable.parentReOrgIdColumn.getFullName(
                    Client.getRequestHeader().getMetaData()) + " = -1";
            if (PersistentObject.getCount(Client.getSessionData(),
                    Client.getRequestHeader(), root, pending) > 0)
                root = ReOrganization.loadPendingRecord();
            root.setSandbox(this);
            setRootReOrganization(root);
        }
        if (getJobClassificationRoot() == null) {
            JobClassification root = new JobClassification();
            root.setSandbox(this);
            setRootJobClassification(root);
        }
        JobClassification.loadRecords(getJobClassificationRoot(), -1L, false, null);
        if (getSkillRoot() == null) {
            Skill root = new Skill();
            root.setSandbox(this);
            setRootSkill(root);
        }
        Skill.loadChangedSince(getSkillRoot(), -1L, false);
        refreshPortfolioFolders(false);
        loadCostCategories();
    }

    /** Reads the cost categories of the server, each linked to its organization, and its unit groups. */
    private void loadCostCategories() throws Throwable {
        costCategories.clear();
        unitGroups.clear();
        ServletConnection groups = PersistentObject.beginRemoteBlobSelect(Client.getSessionData(),
                Client.getDBReqHeader(), UnitGroupTable.unitGroupObjColumn, null);
        DefaultUnitGroup group;
        while ((group = (DefaultUnitGroup) PersistentObject.getNextRemoteBlobRecord(groups)) != null)
            unitGroups.add(group);
        PersistentObject.endRemoteBlobSelect(groups);
        ServletConnection sc = PersistentObject.beginRemoteSelect(
                Client.getSessionData(), Client.getDBReqHeader(),
                CostCategory.class.getName(), "", null);
        CostCategory category;
        while ((category = (CostCategory) PersistentObject.getNextRemoteRecord(sc)) != null) {
            category.setSandbox(this);
            category.linkToSandbox();
            costCategories.add(category);
        }
        PersistentObject.endRemoteSelect(sc);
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
            if ((mask & 0x100000L) != 0L)
                loadObjects(0x100000L, false);
            if ((mask & 0x200000L) != 0L)
                loadCurrencies();
            if ((mask & 0x1000000000L) != 0L)
                TimeScale.reload(false);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Takes the corporate view preferences into the user's (as the corporate preferences page reads
     * them outside edit mode): their sets, and the items of the user's own set.
     */
    private void loadCorporatePreferences() {
        try {
            User user = Client.getUser();
            if (user == null || user.getUserOptions() == null || Util.getSandbox() != this)
                return;
            ViewPreferences corporate = ViewPreferences.loadCorporateRemote(false);
            if (corporate == null)
                return;
            ViewPreferences preferences = getViewPreferences();
            preferences.removeItemsIn(corporate.getCorporateSets().createAllSetItemIdSet());
            // the user's set (or its organization's, looked up by id in this sandbox) is one of the loaded sets
            preferences.loadCorporateSets(corporate.getCorporateSets().getItems());
            preferences.mergeFromSet(this, corporate, user.getCorporatePreferenceSet(false));
            preferences.refreshAll(this, true);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    /** Takes in the portfolio definitions the server holds a newer version of, the portfolio folders and the projects they rank. */
    public void refreshPortfolio() {
        reloadSetupLists(0x8000L, false);
        refreshPortfolioFolders(false);
        refreshCombinedProjects();
        fireChange("refreshPortfolio");
    }

    /** Reads the portfolio folders again from the server into the folder tree (a root is made when there is none). */
    public void refreshPortfolioFolders(boolean reloadOpen) {
        if (getRootPortfolioFolder() == null) {
            PortfolioFolder root = new PortfolioFolder();
            root.setSandbox(this);
            setRootPortfolioFolder(root);
        }
        try {
            PortfolioFolder.loadBlobsAfter(getRootPortfolioFolder(), -1L, false);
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
    public void refreshResources(ExtIterator resources) {
        for (resources.reset(); resources.hasNext();) {
            LaborResource resource = (LaborResource) resources.next();
            if (resource.isPublished())
                getPublishedResources().addOrReplace(resource);
            else
                getWorkingResources().addOrReplace(resource);
        }
        fireChange("refreshResources", resources);
    }

    public void refreshSharedData(boolean flag, boolean flag2) {
        fireChange("refreshSharedData", flag, flag2);
    }

    public void refreshSharedLists(boolean flag, boolean flag2) {
        fireChange("refreshSharedLists", flag, flag2);
    }

    /** Ends a hold acquireLock took that is still held when the Solutions page's edit ends (see releaseLock). */
    public void refreshSolutionLock(boolean write) {
        releaseLock(write);
        fireChange("refreshSolutionLock", write);
    }

    /** The task's assignments go (again) into the hashes of their sources, under its project's version. */
    public void refreshTask(Task task, int index) {
        int version = task.getProject() != null ? task.getProject().getVersion() : 0;
        laborFinder.addTask(task, version);
        costFinder.addTask(task, version);
        jobClassHashFinder.addTask(task, version);
        skillHashFinder.addTask(task, version);
        fireChange("refreshTask", task, index);
    }

    /** Reads again the projects the portfolio rankings rank (refreshCombinedProjects), after their plans changed. */
    public void refreshTaskPlans() {
        refreshCombinedProjects();
        fireChange("refreshTaskPlans");
    }

    public OrganizedPO refreshUser(User user) throws Throwable {
        return reloadUser(user);
    }

    /** Reads again the projects the portfolio rankings rank (refreshCombinedProjects), after a work plan changed. */
    public void refreshWorkplan() {
        refreshCombinedProjects();
        fireChange("refreshWorkplan");
    }

    /** Binds a cost item to this sandbox and lists it with the published or the working cost items. */
    public void registerCost(Cost cost) {
        cost.setSandbox(this);
        if (cost.isPublished())
            addPublishedCost(cost);
        else
            addWorkingCost(cost);
    }

    public void registerProject(Project project) {
        register(project);
        fireChange("registerProject");
    }

    public void registerProvider(int index, TimesheetAssignment timesheetAssignment) {
        register(timesheetAssignment);
        fireChange("registerProvider");
    }

    public void registerReferences(Class type, HashMap map) {
        register(map);
        fireChange("registerReferences");
    }

    public void registerReplacedItem(SerializableReferenceProvider serializableReferenceProvider) {
        register(serializableReferenceProvider);
        fireChange("registerReplacedItem");
    }

    /** Adds a user made in the Users grid to the sandbox's users (see addUser). */
    public void registerUser(User user, boolean flag) {
        addUser(user, flag);
    }

    public void registerUserData(UserDataBlock userDataBlock, ViewBasedNormalField viewBasedNormalField) {
        register(viewBasedNormalField);
        fireChange("registerUserData");
    }

    public void registerUserData(UserDataBlock userDataBlock, ViewBasedListField viewBasedListField) {
        register(viewBasedListField);
        fireChange("registerUserData");
    }

    public void registerUserData(UserDataBlock userDataBlock, ViewBasedDatedField viewBasedDatedField) {
        register(viewBasedDatedField);
        fireChange("registerUserData");
    }

    public void registerValidator(Database db, ValidateRequirements validateRequirements, boolean flag) {
        register(validateRequirements);
        fireChange("registerValidator");
    }

    public void registerViewPreferences(ViewPreferences viewPreferences) {
        register(viewPreferences);
        fireChange("registerViewPreferences");
    }

    public void release(boolean flag) {
        fireChange("release", flag);
    }

    public void releaseAll(Class type) {
        fireChange("releaseAll", type);
    }

    public void releaseCaches() {
        fireChange("releaseCaches");
    }

    /** Ends the edit of the field definitions the table lookups are locked with: their lock is released and they are read again. */
    public void releaseCategories(boolean flag) {
        unlock(0x40000L);
        fireChange("releaseCategories", flag);
    }

    public void releaseDatabase() {
        fireChange("releaseDatabase");
    }

    public void releaseFormsLock() {
        lockForms(false);
    }

    public void releaseFromSolution(CustomEmail customEmail) {
        fireChange("releaseFromSolution", customEmail);
    }

    public void releaseFromSolution(EmailNamedItem emailNamedItem) {
        fireChange("releaseFromSolution", emailNamedItem);
    }

    /**
     * Ends the hold acquireLock took for the Solutions page's formula edits: write keeps them (the field
     * definitions are written), else they are read again; their lock is released either way.
     */
    public void releaseLock(boolean write) {
        if (write)
            save(true);
        else
            unlock(0x40000L);
        getLock().setMyLock(false);
        fireChange("releaseLock", write);
    }

    public void releasePortfolioFolderCatalog() {
        fireChange("releasePortfolioFolderCatalog");
    }

    /** Releases the lock this session holds on the portfolio definitions. */
    public void releasePortfolios(boolean flag) {
        PersistentPortfolioList record = getPortfolioListRecord();
        try {
            if (record.isLockedByCurrentUser())
                record.setMyLock(false);
        } catch (ExtException e) {
            throw new IllegalStateException(e);
        }
        fireChange("releasePortfolios", flag);
    }

    public void releaseReference(SerializableReferenceProvider serializableReferenceProvider) {
        fireChange("releaseReference", serializableReferenceProvider);
    }

    public void releaseResources() {
        fireChange("releaseResources");
    }

    /** Drops the lock marks of the skill tree before it is written back unlocked. */
    public void releaseSkills() {
        getSkills().clearLocksRecursive();
        fireChange("releaseSkills");
    }

    public void releaseSolutionItem(SerializableReferenceProvider serializableReferenceProvider) {
        fireChange("releaseSolutionItem", serializableReferenceProvider);
    }

    /** Ends the edit of the table lookups (the matrix lookup list): their lock is released and they are read again. */
    public void releaseTableLookups(boolean flag) {
        unlock(0x400000L);
        fireChange("releaseTableLookups", flag);
    }

    /** Gives back the lock this session holds on the view definitions; write first writes them as edited. */
    public void releaseViewDefinitions(boolean write) {
        if (write)
            commitViewDefinitions(true);
        else
            releaseSetupList(getViewDefinitionList());
        fireChange("releaseViewDefinitions", write);
    }

    /** Drops the unsaved changes of the setup lists: reads them all again from the server. */
    public void reload() {
        reloadSetupLists(-1L, true);
        fireChange("reload");
    }

    /** Reads the setup lists of the flags again from the server, over unsaved changes. */
    public void reload(long dataFlags) {
        reloadSetupLists(dataFlags, true);
        fireChange("reload", dataFlags);
    }

    public void reloadArchitecture() {
        fireChange("reloadArchitecture");
    }

    /** Reads the solution bundles again from the server. */
    public void reloadBundles() {
        loadSolutionBundles(false, true);
    }

    public static void reloadCategory(String name) {
        staticEvents.fire(name, 1009);
    }

    public OrganizedPO reloadCost(Cost cost) throws Throwable {
        return readStoredCost(cost);
    }

    public boolean reloadCosts;

    public void reloadData(long dataFlags, long tabDataFlags, int extraFlags, boolean normalTabOnly) {
        reloadSetupLists(dataFlags, true);
        fireChange("reloadData", dataFlags, tabDataFlags, extraFlags, normalTabOnly);
    }

    public void reloadExportScenarios() {
        loadExportScenarios();
    }

    public void reloadItems(long mask) {
        reloadSetupLists(mask, true);
        fireChange("reloadItems", mask);
    }

    /** Reads the portfolio definitions, the portfolio folders and the projects they rank again from the server. */
    public void reloadPortfolio() {
        reloadSetupLists(0x8000L, true);
        refreshPortfolioFolders(true);
        refreshCombinedProjects();
        fireChange("reloadPortfolio");
    }

    public void reloadRenderers(Class type, HashMap map) {
        fireChange("reloadRenderers", type, map);
    }

    /** Reads the resource request again from the server, locked for this user, into it. */
    public OrganizedPO reloadRequest(ResourceRequest resourceRequest) throws Throwable {
        ServletConnection connection = new ServletConnection(Client.getSessionData(), "lockResourceRequests");
        connection.getRequestStream().writeObject(Client.getRequestHeader());
        connection.getRequestStream().writeLong(resourceRequest.getInternalId());
        connection.getRequestStream().writeLong(-1L);
        connection.closeRequest();
        connection.getResponseReader();
        LinkedNodeList stored = (LinkedNodeList) connection.getResponseStream().readObject();
        connection.closeResponse();
        if (stored != null && !stored.isEmpty() && stored.get(0) != null) {
            resourceRequest.copyFrom((ResourceRequest) stored.get(0));
            resourceRequest.setDBstate(PersistentObject.DB_CURRENT);
        }
        return resourceRequest;
    }

    public boolean reloadResources;

    /** Reads the resource again from the server (locked for editing) and returns it. */
    public OrganizedPO reloadResource(LaborResource laborResource) throws Throwable {
        return laborResource == null ? null : laborResource.reloadMe(this);
    }

    /** Drops the unsaved edits of a published resource: takes over the server's copy and releases its lock. */
    public void discard(LaborResource laborResource) throws Throwable {
        laborResource.reloadMe(this);
        ResourceProcessor.unlockLaborResource(Client.getDBInterface(),
                Client.getSessionData(), laborResource.getPersonInternalId());
        laborResource.setInternalLock(0);
    }

    public void reloadSecurity() {
        fireChange("reloadSecurity");
    }

    /** Reads the style sheets record again from the server. */
    public void reloadStyleSheets() {
        reloadSetupLists(0x2000000000000L, true);
        fireChange("reloadStyleSheets");
    }

    /** Reads the user again from the server (locked for editing) into the given one, and returns it. */
    public OrganizedPO reloadUser(User user) throws Throwable {
        User stored = user == null ? null : UserProcessor.lockUser(Client.getRequestHeader(),
                Client.getSessionData(), user);
        if (stored != null)
            user.shallowCopyFrom(stored);
        return stored == null ? null : user;
    }

    /** Reads the view definitions again from the server, locked for this user when lock. */
    public void reloadViewDefinitions(boolean lock) {
        readViewDefinitions(lock);
    }

    /** The style sheet the map (by internal id) puts in the place of the given one, else the given one. */
    public StyleSheet remapStyleSheet(StyleSheet sheet, Map styleSheets) {
        Object mapped = styleSheets == null ? null : styleSheets.get(Long.valueOf(sheet.getInternalId()));
        return mapped instanceof StyleSheet ? (StyleSheet) mapped : sheet;
    }

    public void removeBundles(Set set) {
        unregister(set);
        fireChange("removeBundles");
    }

    public void removeObject(Object project) {
        unregister(project);
        fireChange("removeObject");
    }

    public void removeReference(SerializableReferenceProvider serializableReferenceProvider) {
        unregister(serializableReferenceProvider);
        fireChange("removeReference");
    }

    public void removeTemplateMasterReport(TemplateSetup.TemplateMasterReport templateMasterReport) {
        unregister(templateMasterReport);
        fireChange("removeTemplateMasterReport");
    }

    public long reportSpace;

    public void requestAccess(int index, Task task) {
        fireChange("requestAccess", index, task);
    }

    public void resetAfterImport() {
        registries.clear();
        fireChange("resetAfterImport");
    }

    public void resetData() {
        registries.clear();
        fireChange("resetData");
    }

    public void resetLookupCache(int index) {
        fireChange("resetLookupCache", index);
    }

    public boolean resolveByName;

    public StyleSheet resolveStyleSheet(StyleSheet sheet) {
        return findStyleSheet(sheet);
    }

    public ExtListIterator resourcesForJobClass(JobClassification jobClassification) {
        return getResources(jobClassification);
    }

    /** The UI commands page's Save: the commands of that class it changed (false) and deleted (true) are recorded as the other setup pages record theirs. */
    public void restoreCache(Class type, HashMap cache) {
        recordSolutionChanges(type, cache);
        fireChange("restoreCache", type);
    }

    public void resynchronize() {
        fireChange("resynchronize");
    }

    /** Drops the edits not written: the setup lists this session holds locked are read again from the server. */
    public void revertChanges() {
        reloadSetupLists(lockedSetupMask, true);
        fireChange("revertChanges");
    }

    public void revertJobClassifications() {
        fireChange("revertJobClassifications");
    }

    /** Drops the edit of a user: the lock this session holds on it is released on the server. */
    public void revertUser(User user) {
        try {
            UserProcessor.unlockUser(getDBReqHeader(), getSessionData(), user.getPersonID());
        } catch (ExtException e) {
            throw new IllegalStateException(e);
        }
        fireChange("revertUser", user);
    }

    public long revision;

    public void runProcess(long id, Project project) {
        fireChange("runProcess", id, project);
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

    public void saveAll(Class sandbox, HashMap map) {
        recordSolutionChanges(sandbox, map);
        fireChange("saveAll", sandbox, map);
    }

    public void saveAll(Class type) {
        fireChange("saveAll", type);
    }

    /** Writes the imported InterLink maps (config import item 44); unlock releases their lock with the write. */
    public void saveBpoPreferences(boolean unlock) {
        endInterLinkMapEdit(unlock);
        fireChange("saveBpoPreferences", unlock);
    }

    /** Writes the calendars (locked by lockCalendars) to the server; true also releases the lock. */
    public void saveCalendars(boolean insert) {
        try {
            getLoader(PersistentWorkScheduleList.class).saveRemote(insert);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        fireChange("saveCalendars", insert);
    }

    public void saveCategories(boolean flag) {
        fireChange("saveCategories", flag);
    }

    public void saveChanged(Class type, HashMap map) {
        recordSolutionChanges(type, map);
        fireChange("saveChanged", type, map);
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
    public void saveCosts(boolean all, boolean flag) throws ExtException {
        List<PersistentObject> records = new ArrayList<PersistentObject>();
        for (CostList costs : new CostList[] { getPublishedCosts(), getWorkingCosts() })
            for (Object cost : costs.getOrganizedPOs())
                if (all)
                    records.add((Cost) cost);
                else if (((Cost) cost).isModified())
                    try {
                        CostProcessor.saveCost((Cost) cost);
                    } catch (Throwable e) {
                        throw ExtException.wrap(e, "Sandbox.saveCosts()");
                    }
        writeRecords(records);
        fireChange("saveCosts", all, flag);
    }

    /**
     * Writes the records to the database of the sandbox's session, each inserted or, where its key is
     * there already, updated: one remote save for each kind of record.
     */
    private void writeRecords(List<PersistentObject> records) throws ExtException {
        Map<Class, List<PersistentObject>> byClass = new LinkedHashMap<Class, List<PersistentObject>>();
        for (PersistentObject record : records) {
            if (!byClass.containsKey(record.getClass()))
                byClass.put(record.getClass(), new ArrayList<PersistentObject>());
            byClass.get(record.getClass()).add(record);
        }
        try {
            for (List<PersistentObject> group : byClass.values()) {
                PersistentObject first = group.get(0);
                PersistentObject.RemoteSaveSession rs = first.beginRemoteSave(getSessionData(), getDBReqHeader(), false, false, null);
                for (PersistentObject record : group)
                    record.remoteCreateUpdate(rs, null);
                List errors = first.endRemoteSave(rs);
                if (!errors.isEmpty())
                    throw new ExtException(ServletError.errListToString(errors, true, true));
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
        List<PersistentObject> changed = new ArrayList<PersistentObject>();
        changed.addAll(costCategories);
        for (Object group : getUnitGroups())
            if (group instanceof DefaultUnitGroup)
                changed.add((DefaultUnitGroup) group);
        for (PersistentObject po : changed) {
            if (!po.isModified())
                continue;
            PersistentObject.RemoteSaveSession rs = po.beginRemoteSave(
                    Util.getCurrentSession().getSessionData(), Util.getCurrentSession().getDBReqHeader(), false, false, null);
            po.remoteStateUpdate(rs, null);
            List errors = po.endRemoteSave(rs);
            if (errors != null && !errors.isEmpty())
                throw new ExtException(String.valueOf(errors.get(0)));
        }
        if (unlock)
            unlock(2L);
        fireChange("saveCostSetup", unlock);
    }

    /** Writes the imported e-mail setup (config import item 19); unlock releases its lock with the write. */
    public void saveCurrencySettings(boolean unlock) {
        applyChanges(unlock);
        fireChange("saveCurrencySettings", unlock);
    }

    /** Writes the imported security settings (config import item 2); unlock releases their lock with the write. */
    public void saveDepartments(boolean unlock) {
        getSecuritySettings().saveSecurity(unlock);
        fireChange("saveDepartments", unlock);
    }

    /** Writes the imported style sheets (config import item 65); unlock releases their lock with the write. */
    public void saveDynamicDataFilters(boolean unlock) {
        endEdit(unlock);
        fireChange("saveDynamicDataFilters", unlock);
    }

    public void saveDynamicRates(boolean flag) {
        fireChange("saveDynamicRates", flag);
    }

    /** Writes the imported field definitions (config import item 20); unlock releases their lock with the write. */
    public void saveExposedColumns(boolean unlock) {
        save(unlock);
        fireChange("saveExposedColumns", unlock);
    }

    /** Writes the field definitions, rebuilt from the sandbox's field lists, back to their record in the database. */
    public void saveFieldLists(Database db, SessionData sessionData) {
        PersistentFieldDefinitions definitions = getTagSetup();
        try {
            definitions.rebuild(this);
            definitions.updateRecord(db, sessionData);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        fireChange("saveFieldLists", db, sessionData);
    }

    public void saveFieldSetup(boolean flag, boolean flag2) {
        saveSystemSettings(flag, flag2);
        fireChange("saveFieldSetup", flag, flag2);
    }

    /** Writes the field definitions (see save(boolean)); keepLock keeps their lock for further edits. */
    public void saveFields(boolean keepLock) {
        save(!keepLock);
        fireChange("saveFields", keepLock);
    }

    public void saveObjects(Class type, HashMap map) {
        recordSolutionChanges(type, map);
        fireChange("saveObjects", type, map);
    }

    /**
     * Writes the organizations to the server of the sandbox's session (each by its DB state); the removed
     * ones (null for none) are moved under the inactive organizations (parent -99999).
     */
    public void saveOrganizations(LinkedNodeList organizations, LinkedNodeList removed) {
        try {
            HCProcessor.requestSaveHierarchicalCategories(getDBReqHeader(), getSessionData(), organizations, removed);
        } catch (ExtException e) {
            throw new IllegalStateException(e);
        }
        fireChange("saveOrganizations", organizations, removed);
    }

    /**
     * Saves the sandbox's whole organization tree, with the inactive organizations, each inserted or
     * updated (the given removed nodes, null for none) as the two-list form does; while a
     * synchronization runs, each is a copy of the online one (DB state 5), as saveUsers writes them.
     */
    public void saveOrganizations(boolean flag, LinkedNodeList removed, boolean flag2, boolean flag3) throws ExtException {
        LinkedNodeList organizations = new LinkedNodeList();
        int state = synchronizationDepth > 0 ? 5 : 3;
        if (getRootOrganization() != null) {
            getRootOrganization().setDBStateRecursive(state, true);
            BasicHierarchicalCategory.collectNodes(getRootOrganization(), organizations);
        }
        for (ExtIterator it = getInactiveOrgRoot().getChildren(); it != null && it.hasNext();) {
            BasicHierarchicalCategory inactive = (BasicHierarchicalCategory) it.next();
            inactive.setDBStateRecursive(state, true);
            BasicHierarchicalCategory.collectNodes(inactive, organizations);
        }
        saveOrganizations(organizations, removed);
    }

    /** Writes the imported custom commands (config import item 26); unlock releases their lock with the write. */
    public void savePeriodicities(boolean unlock) {
        try {
            saveSetupList(getCustomCommands(), unlock);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        fireChange("savePeriodicities", unlock);
    }

    /** Writes the imported solution bundles (config import item 66); unlock releases their lock with the write. */
    public void savePermissionRoles(boolean unlock) {
        endSolutionEdit(unlock);
        fireChange("savePermissionRoles", unlock);
    }

    /** Writes the imported default permissions (config import item 38); unlock releases their lock with the write. */
    public void savePlanningRoleUsers(boolean unlock) {
        try {
            saveSetupList(getAccessSetup(), unlock);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        fireChange("savePlanningRoleUsers", unlock);
    }

    /** Writes the user options (the timesheet's and the views' preferences are kept there) to the server. */
    public void savePreferences() {
        if (getSession() != null) {
            try {
                getSession().saveUserOptions();
            } catch (ExtException e) {
                throw new IllegalStateException(e);
            }
        }
        fireChange("savePreferences");
    }

    /** Writes the imported work flows (config import item 32); unlock releases their lock with the write. */
    public void saveReportSettings(boolean unlock) {
        endWorkFlowsEdit(unlock);
        fireChange("saveReportSettings", unlock);
    }

    /** Writes the imported matrix lookups (config import item 37); unlock releases their lock with the write. */
    public void saveResourceRoles(boolean unlock) {
        endMatrixLookupChanges(unlock);
        fireChange("saveResourceRoles", unlock);
    }

    /**
     * Saves the labor resources to the database of the sandbox's session: those new or changed as
     * the Resources tab saves them (their records by their DB states); when all is set the others
     * too, each record inserted or updated where it is there already, as the offline database is
     * filled from the online data.
     */
    public void saveResources(boolean all, boolean flag) throws ExtException {
        List<PersistentObject> records = new ArrayList<PersistentObject>();
        LinkedNodeList changed = new LinkedNodeList();
        for (LaborResourceList resources : new LaborResourceList[] { getPublishedResources(), getWorkingResources() })
            for (Object o : resources.getOrganizedPOs()) {
                LaborResource resource = (LaborResource) o;
                if (resource.isModified())
                    changed.add(resource);
                else if (all) {
                    records.add(resource.getPerson());
                    records.add(resource.getPersonalResData());
                    records.add(resource.getBaseResource());
                }
            }
        writeRecords(records);
        if (!changed.isEmpty())
            ResourceProcessor.saveLaborResources(getDBReqHeader(), getSessionData(), changed);
        fireChange("saveResources", all, flag);
    }

    /** Writes the imported export scenarios (config import item 41), releasing their lock. */
    public void saveRoleAuthorizations(boolean unlock) {
        commit(false, true);
        fireChange("saveRoleAuthorizations", unlock);
    }

    /** Writes the imported log preferences (config import item 39); unlock releases their lock with the write. */
    public void saveSchedules(boolean unlock) {
        endLogPreferenceChanges(unlock);
        fireChange("saveSchedules", unlock);
    }

    public void saveSetup(Database db, SessionData sessionData, Object value) {
        fireChange("saveSetup", db, sessionData, value);
    }

    /** Writes the imported calendars (config import item 15); unlock releases their lock with the write. */
    public void saveStatuses(boolean unlock) {
        endWorkScheduleEdit(unlock);
        fireChange("saveStatuses", unlock);
    }

    /** Writes the imported project validation rules (config import item 10); unlock releases their lock with the write. */
    public void saveStepNames(boolean unlock) {
        getCertificationSetup().getItemList().assign(getProjectValidationRules(), false);
        try {
            saveSetupList(getCertificationSetup(), unlock);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        fireChange("saveStepNames", unlock);
    }

    /** Writes the imported cost categories (config import item 17); unlock releases the cost setup lock with the write. */
    public void saveStepTemplates(boolean unlock) {
        try {
            saveCostSetup(unlock);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        fireChange("saveStepTemplates", unlock);
    }

    /** Writes the table lookups (the matrix lookup list) to the server; keepLock keeps their lock for further edits. */
    public void saveTableLookups(boolean keepLock) {
        try {
            saveSetupList(getMatrixLookupList(), !keepLock);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        fireChange("saveTableLookups", keepLock);
    }

    /** Writes the imported fiscal periods (config import item 21); unlock releases their lock with the write. */
    public void saveTabs(boolean unlock) {
        finishEditing(unlock);
        fireChange("saveTabs", unlock);
    }

    /**
     * Saves the users to the database of the sandbox's session: while the offline database is
     * synchronized with the online one, all of them (their person and user records inserted, or updated
     * where they are there already); else those changed.
     */
    public void saveUsers() {
        List<PersistentObject> records = new ArrayList<PersistentObject>();
        LinkedNodeList changed = new LinkedNodeList();
        for (ExtIterator it = getUsers().userIterator(); it.hasNext();) {
            Object user = it.next();
            if (!(user instanceof User))
                continue;
            User full = (User) user;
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
                UserProcessor.saveUsers(getDBReqHeader(), getSessionData(), changed);
        } catch (ExtException e) {
            throw new IllegalStateException(e);
        }
        fireChange("saveUsers");
    }

    /** Writes the project validation rules' record (storeValidationRules) to the server and releases its lock. */
    public void saveValidationRules() {
        try {
            saveSetupList(getCertificationSetup(), true);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        fireChange("saveValidationRules");
    }

    /** Writes the sandbox's view definitions back to their record in the database. */
    public void saveViewDefinitions(Database db, SessionData sessionData, Object value) {
        PersistentViewDefinitionList record = getViewDefinitionList();
        record.getDefinitions().assign(getViewDefinitions(), false);
        try {
            record.updateRecord(db, sessionData);
        } catch (ExtException e) {
            throw new IllegalStateException(e);
        }
        fireChange("saveViewDefinitions", db, sessionData, value);
    }

    /** Writes the imported view definitions (config import item 57); unlock releases their lock with the write. */
    public void saveViewDefinitions(boolean unlock) {
        commitViewDefinitions(unlock);
        fireChange("saveViewDefinitions", unlock);
    }

    /** Writes the imported portfolio definitions (config import item 24); unlock releases their lock with the write. */
    public void saveWbsElements(boolean unlock) {
        commitPortfolios(unlock);
        fireChange("saveWbsElements", unlock);
    }

    /** Writes the work flow lists back to their record in the database (see saveWorkflows). */
    public void saveWorkflowSetup(Database db, SessionData sessionData, Object value) {
        try {
            saveWorkflows(db, sessionData, value);
        } catch (ExtException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the work flow lists back to their record in the database. */
    public void saveWorkflows(Database db, SessionData session, Object value) throws ExtException {
        getLoader(PersistentWorkFlowLists.class).updateRecord(db, session);
        fireChange("saveWorkflows", db, session, value);
    }

    public long scope;

    public NamedItemList secondaryCache;

    public void select(int index, FieldDataProvider fieldDataProvider) {
        setCurrentObject(index, (Object) fieldDataProvider);
    }

    public void selectItem(int index, Task task) {
        setCurrentObject(index, (Object) task);
    }

    public long selectedId;

    public long selectedProjectId;

    public Map serverData = new HashMap();

    public long serverType;

    public SessionData sessionData;

    public long sessionMode;

    public void setActive(int index, User user) {
        setCurrentObject(index, (Object) user);
    }

    public void setActiveComponent(Component activeComponent) {
        this.activeComponentComponent = activeComponent;
    }

    public void setActiveObject(int index, Cost cost) {
        setCurrentObject(index, (Object) cost);
    }

    public void setActiveProject(long id, Project project) {
        mapProject(id, project);
    }

    public void setActiveProvider(int index, FieldDataProvider fieldDataProvider) {
        setCurrentObject(index, (Object) fieldDataProvider);
    }

    /** The active workspace tab; the sandbox then serves that kind of workspace (sandboxType). */
    public void setActiveTab(long id) {
        this.activeTab = id;
        this.activeInstanceId = id;
        this.activeTabId = id;
        this.activeScope = id;
        this.sandboxType = id;
        this.currentModule = id;
        this.currentProjectId = id;
        this.currentView = id;
        this.currentViewId = id;
        this.currentWorkspaceId = id;
        this.accessMode = id;
        this.accessRights = id;
        this.mode = id;
        this.viewDefinitions = id;
    }

    public void setContextProject(long id, Project project) {
        mapProject(id, project);
    }

    public void setCurrencies(LinkedNodeList currencies) {
        this.linkedNodeList = currencies;
    }

    public void setCurrent(int index, Cost cost) {
        setCurrentObject(index, (Object) cost);
    }

    /** Makes the provider the current object of the category; returns the one it replaces. */
    public Object setCurrent(int index, FieldDataProvider fieldDataProvider) {
        Object previous = currentObjects.get(Integer.valueOf(index));
        setCurrentObject(index, (Object) fieldDataProvider);
        return previous;
    }

    public void setCurrentAliasMap(AliasMapList.AliasMap aliasMap) {
        this.currentAliasMap = aliasMap;
    }

    /**
     * Makes the object of a kind (provider id: 1 project, 2 task, 6 resource ...) with that internal id the
     * current one of its kind; false when the sandbox holds no such object.
     */
    public boolean setCurrentById(int kind, long id, int displayType) {
        Object found = getObjectOfKind(kind, id);
        if (found == null)
            return false;
        setCurrentObject(kind, found);
        return true;
    }

    /** The object of a kind (1 project, 2 task, 6 resource, 7 organization, 8 job class, 9 skill, 10 person, 11 cost item) with that internal id, or null. */
    private Object getObjectOfKind(int kind, long id) {
        switch (kind) {
            case 1:
            case 2:
                ExtIterator it = getProjectList().iterator();
                for (it.reset(); it.hasNext();) {
                    Project project = (Project) it.next();
                    Object found = kind == 1 ? (project.getInternalId() == id ? project : null) : project.findTask(id);
                    if (found != null)
                        return found;
                }
                return null;
            case 6: return getLaborResource(id);
            case 7: return findOrganization(id);
            case 8: return findJobClassification(id);
            case 9: return findSkill(id);
            case 10: return findPerson(id);
            case 11:
                Cost cost = getPublishedCosts().findById(id);
                return cost != null ? cost : getWorkingCosts().findById(id);
        }
        return null;
    }

    public void setCurrentFolder(long scope, PortfolioFolder folder) {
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

    public void setCurrentObject(int category, FieldDataProvider current) {
        setCurrentObject(category, (Object) current);
    }

    /**
     * The current object of a category (set by setCurrentObject), for the tab of that flag; null if none.
     * Until an organization is chosen, the current one (7) is the root organization.
     */
    public Object getCurrentObject(int category, long tabFlag) {
        Object current = currentObjects.get(Integer.valueOf(category));
        return current == null && category == 7 ? organization : current;
    }

    public void setCurrentProject(long id, Project project) {
        mapProject(id, project);
    }

    public void setCurrentProvider(int index, FieldDataProvider fieldDataProvider) {
        setCurrentObject(index, (Object) fieldDataProvider);
    }

    public void setCurrentRoles(HashSet hashSet) {
        this.currentRoles = hashSet;
    }

    public void setCurrentTask(int index, Task task) {
        setCurrentObject(index, (Object) task);
    }

    public void setDatabase(Object db) {
        this.database = (Database) db;
    }

    public void setDatabase(Database db) {
        this.database = db;
    }

    public void setDefaultCostFormatIndex(int index) {
        this.defaultCostFormatIndex = index;
    }

    public void setDirty(boolean flag) {
        this.dirty = flag;
    }

    public void setEditMode(boolean flag) {
        this.editMode = flag;
    }

    public void setEditing(boolean keepEditing) {
        this.editing = keepEditing;
    }

    public void setFieldsEditing(boolean flag) {
        this.fieldsEditing = flag;
    }

    public void setFlags(long id) {
        this.flags = id;
    }

    public void setFormulasChanged(boolean flag) {
        this.formulasChanged = flag;
    }

    public void setFormulasPending(boolean flag) {
        this.formulasPending = flag;
    }

    public void setImportMode(boolean flag) {
        this.importMode = flag;
    }

    public void setImporting(boolean flag) {
        this.importing = flag;
    }

    /**
     * The localize dialog's locks of the setup items of a mask: locked when an item is edited (flag), else
     * released and read again, so that the edits the dialog's Cancel drops are dropped here too (see updateLocks).
     */
    public void setItemLocks(long id, boolean flag) {
        try {
            if (flag)
                lock(id);
            else
                unlock(id);
        } catch (LockException e) {
            throw new IllegalStateException(e);
        }
        fireChange("setItemLocks", id, flag);
    }

    public void setLanguageCode(String name) {
        this.languageCode = name;
    }

    public void setLoadInactiveResources(boolean flag) {
        this.loadInactiveResources = flag;
    }

    public void setLockFailed(boolean flag) {
        this.lockFailed = flag;
    }

    /** Marks the log preferences as in edit; the end of the edit (false) releases their record's lock when this session holds it. */
    public void setLogPreferencesEditing(boolean flag) {
        this.logPreferencesEditing = flag;
        if (!flag)
            releaseSetupList(getFieldTagSetup());
    }

    public void setMatrixLookupsEditing(boolean flag) {
        this.matrixLookupsEditing = flag;
    }

    public void setModified(SerializableReferenceProvider serializableReferenceProvider) {
        this.modified = serializableReferenceProvider;
    }

    public void setPortfolioFolder(long id, PortfolioFolder portfolioFolder) {
        currentFolders.put(Long.valueOf(id), portfolioFolder);
        fireChange("setPortfolioFolder", id, portfolioFolder);
    }

    public void setProject(long id, Project project) {
        mapProject(id, project);
    }

    /** Sets the filter the reports choose their projects by (see getProjectFilter); true when it changed. */
    public boolean setProjectFilter(FilterField filter) {
        if (filter == null ? filterField == null : filter.equals(filterField))
            return false;
        filterField = filter;
        return true;
    }

    public void setProtected(boolean flag) {
        this.protectedValue = flag;
    }

    public void setTimeTrackingObject(TimeTrackingObject timeTrackingObject2) {
        this.timeTrackingObject = timeTrackingObject2;
    }

    public void setSecurity(SecurityObject security) {
        this.securityObject = security;
    }

    /** Takes the issue types by id, as the snapshot keeps them: they replace the issue types (getTypes(17)). */
    public void setIssueTypes(Hashtable types) {
        Collection issueTypes = getTypes(17);
        issueTypes.clear();
        if (types != null)
            issueTypes.addAll(types.values());
        fireChange("setIssueTypes", types);
    }

    public void setIssueTypes(IssueTypeObject issueTypes) {
        this.issueTypeObject = issueTypes;
    }

    public void setRbsFormat(RbsFormat rbsFormat2) {
        this.rbsFormat = rbsFormat2;
    }

    public void setRootJobClassification(JobClassification rootJobClassification) {
        this.jobClassification = rootJobClassification;
    }

    public void setRootOrganization(Organization rootOrganization) {
        this.organization = rootOrganization;
    }

    public void setRootSkill(Skill rootSkill) {
        this.skill = rootSkill;
    }

    public void setRootReOrganization(ReOrganization root) {
        this.reOrganization = root;
    }

    public void setRootPortfolioFolder(PortfolioFolder root) {
        this.portfolioFolder = root;
    }

    public void setSaved(boolean flag) {
        this.saved = flag;
    }

    public void setSelected(int index, FieldDataProvider fieldDataProvider) {
        setCurrentObject(index, (Object) fieldDataProvider);
    }

    public void setSelectedObject(int index, Object value) {
        setCurrentObject(index, value);
    }

    public void setSetupActive(boolean flag) {
        this.setupActive = flag;
    }

    public void setSetupMode(boolean flag) {
        this.setupMode = flag;
    }

    public void setSetupObject(EmailSetupObject setupObject) {
        this.emailSetupObject = setupObject;
    }

    /** The objects held in the numbered slots (1: the open project, 2: its first task). */
    private final Map<Integer, Object> slots = new HashMap<Integer, Object>();

    public void setSlot(int index, Project project) {
        slots.put(Integer.valueOf(index), project);
        fireChange("setSlot", index, project);
    }

    public void setSlot(int index, Task task) {
        slots.put(Integer.valueOf(index), task);
        fireChange("setSlot", index, task);
    }

    /** @return the object last put in the numbered slot (see setSlot), or null */
    public Object getSlot(int slot) {
        return slots.get(Integer.valueOf(slot));
    }

    public void setTemplateSetup(TemplateSetup templateSetup) {
        this.templateSetupTemplateSetup = templateSetup;
    }

    /**
     * Writes the default permissions (the named ACLs of the access setup) edited on their page, on its Save
     * (keepEditing) and when it is left: the page takes no lock when its edit begins, so the write gives back
     * the lock it takes.
     */
    public void setTracking(boolean keepEditing) {
        this.tracking = keepEditing;
        try {
            saveSetupList(getAccessSetup(), true);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets the undo manager of a tab (null: the tab has none). */
    public void setUndoManager(ExtUndoManager manager, long tabId) {
        if (manager == null)
            tabUndoManagers.remove(Long.valueOf(tabId));
        else
            tabUndoManagers.put(Long.valueOf(tabId), manager);
    }

    public void setUserList(UserList.AlwaysFindsUserList userList) {
        this.userListAlwaysFindsUserList = userList;
    }

    /** Marks the project validation rules as in edit; the end of the edit (false) releases their record's lock when this session holds it. */
    public void setValidationRulesEditing(boolean flag) {
        this.validationRulesEditing = flag;
        if (!flag)
            releaseSetupList(getCertificationSetup());
    }

    /** Sets the project versions (mask) and the project status (sort option) the reports show. */
    public void setVersion(int index, int index2) {
        version = index;
        sortOption = index2;
        fireChange("setVersion", index, index2);
    }

    public void setVersionFilter(int index, int index2) {
        version = index;
        sortOption = index2;
        fireChange("setVersionFilter", index, index2);
    }

    /** Marks the view definitions as edited on their setup page; the end of the edit releases the lock this session holds on them. */
    public void setViewDefinitionsEditing(boolean flag) {
        this.viewDefinitionsEditing = flag;
        PersistentViewDefinitionList record = getViewDefinitionList();
        try {
            if (!flag && record.isLockedByCurrentUser())
                record.setMyLock(false);
        } catch (ExtException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setViewDefinitionsModified(boolean flag) {
        this.viewDefinitionsModified = flag;
    }

    public void setViewPreferences(ViewPreferences preferences) {
        this.viewPreferences = preferences;
        getUserOptions().setViewPreferences(preferences);
    }

    public void setWorkFlowSetupObject(WorkFlowSetupObject workFlowSetupObject2) {
        this.workFlowSetupObject = workFlowSetupObject2;
    }

    /** Shows what the sandbox reads now in the client's status bar. */
    public void showProgress(String name) {
        Client.showStatus(name);
    }

    public void shutdown() {
        fireChange("shutdown");
    }

    /** The labor resources of the organization and of those below it. */
    public ExtIterator singletonIterator(Organization organization) {
        return allResources(organization);
    }

    public ProjectHash.HashFinder skillHashFinder = new ProjectHash.CategoryFinder(this, true);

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

    public void storeSelections(Class type, HashMap map) {
        register(map);
        fireChange("storeSelections");
    }

    /**
     * Takes the project validation rules as edited on the setup page into their record; the page's Save
     * (done false) writes it to the server keeping the lock, the end of the edit writes it with saveValidationRules.
     */
    public void storeValidationRules(boolean done) {
        PersistentProjectValidationRuleList record = getCertificationSetup();
        record.getItemList().assign(getProjectValidationRules(), false);
        if (!done) {
            try {
                saveSetupList(record, false);
            } catch (Throwable e) {
                throw new IllegalStateException(e);
            }
        }
        fireChange("storeValidationRules");
    }

    public void storeViewDefinitions(boolean flag) {
        register(flag);
        fireChange("storeViewDefinitions");
    }

    public StyleSheet substituteStyleSheet(StyleSheet sheet, Map styleSheets) {
        return remapStyleSheet(sheet, styleSheets);
    }

    public void synchronizeTab(long tabID, long id, long id2, boolean normalTab) {
        fireChange("synchronizeTab", tabID, id, id2, normalTab);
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
    public void purgeObsoleteData(ValidateRequirements requirements) throws ExtException {
        LinkedNodeList resources = new LinkedNodeList();
        for (Object o : selectRecords(BaseLaborResource.class)) {
            Long id = Long.valueOf(((BaseLaborResource) o).getUserId());
            if (id.longValue() > 0L && !resources.contains(id) && !requirements.containsIdTwo(id)
                    && getPublishedResources().findById(id.longValue()) == null && getWorkingResources().findById(id.longValue()) == null)
                resources.add(id);
        }
        LinkedNodeList costs = new LinkedNodeList();
        for (Object o : selectRecords(Cost.class)) {
            Long id = Long.valueOf(((Cost) o).getInternalID());
            if (id.longValue() > 0L && !costs.contains(id) && !requirements.containsIdThree(id)
                    && getPublishedCosts().findById(id.longValue()) == null && getWorkingCosts().findById(id.longValue()) == null)
                costs.add(id);
        }
        Set<Long> requiredPersons = new HashSet<Long>();
        for (Iterator it = requirements.idOneIterator(); it.hasNext();)
            requiredPersons.add((Long) it.next());
        LinkedNodeList users = new LinkedNodeList();
        for (Object o : selectRecords(BaseUser.class)) {
            Long id = Long.valueOf(((BaseUser) o).getPersonId());
            if (id.longValue() > 0L && !users.contains(id) && !requiredPersons.contains(id) && getUsers().getCachedUserById(id.longValue()) == null)
                users.add(id);
        }
        if (!resources.isEmpty())
            ResourceProcessor.purgeLaborResources(getDBReqHeader(), getSessionData(), resources);
        if (!costs.isEmpty())
            CostProcessor.purgeCosts(getDBReqHeader(), getSessionData(), costs);
        if (!users.isEmpty())
            UserProcessor.purgeUsers(getDBReqHeader(), getSessionData(), users);
        fireChange("purgeObsoleteData", requirements);
    }

    /** The records of a kind that the database of the sandbox's session holds (their columns, no blobs). */
    private List selectRecords(Class recordClass) throws ExtException {
        try {
            ServletConnection conn = PersistentObject.beginRemoteSelect(
                    getSessionData(), getDBReqHeader(), recordClass.getName(), "", null);
            List records = PersistentObject.getRemoteSelectList(conn);
            PersistentObject.endRemoteSelect(conn);
            return records;
        } catch (Throwable e) {
            throw ExtException.wrap(e, "Sandbox.selectRecords()");
        }
    }

    public ExtIterator typeIterator(int index) {
        return ((PersistentTypeLists.TypeList) getTypes(index)).extIterator();
    }

    /** The names of the types of a kind, by type id, in the list order. */
    public Map typeMap(int index) {
        Map map = new LinkedHashMap();
        for (Object type : getTypes(index))
            map.put(Long.valueOf(((SettableType) type).getInternalId()), type.toString());
        return map;
    }

    public ExtIterator unitGroupIterator() {
        return getUnitGroupIterator();
    }

    /** Ends the edit of the field definitions without writing them: their lock is released and they are read again. */
    public void unlock(boolean flag) {
        unlock(0x40000L);
        fireChange("unlock", flag);
    }

    /**
     * Ends the edit of the setup lists of a mask (their loader flags): the locks this session holds on them
     * are released, and they are read again from the server, so edits not written are dropped.
     */
    public void unlock(long id) {
        lockedSetupMask &= ~id;
        if (!isServerSide()) {
            for (ServerLoader loader : new ArrayList<ServerLoader>(serverLoaders))
                if ((loader.getFlag() & id) != 0L && loader instanceof PersistentSetupList && !(loader instanceof PersistentWorkFlowLists)) {
                    PersistentSetupList list = (PersistentSetupList) loader;
                    releaseSetupList(list);
                    try {
                        if (list.loadRemote(false, true)) {
                            int version = list.getInternalVersion();
                            list.markLoaded(this);
                            list.setInternalVersion(version);
                        }
                    } catch (Throwable e) {
                        throw new IllegalStateException(e);
                    }
                }
            if ((id & 0x100000L) != 0L)
                unlockWorkFlows(true);
            if ((id & 0x2000000000L) != 0L)
                unlockIssueTypes(true);
        }
        fireChange("unlock", id);
    }

    /** Releases the lock this session holds on a setup list's record, without writing it. */
    void releaseSetupList(PersistentSetupList list) {
        try {
            if (list.isLockedByCurrentUser()) {
                PersistentObject.RemoteSaveSession rss = list.beginRemoteSave(
                        Client.getSessionData(), Client.getDBReqHeader(), false, true, null);
                list.remoteUnlock(rss);
                list.endRemoteSave(rss);
            }
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    /** Releases the lock on the InterLink maps (config import item 44) without writing them. */
    public void unlockBpoPreferences(boolean flag) {
        releaseSetupList(getInterLinkMapListRecord());
        fireChange("unlockBpoPreferences", flag);
    }

    /** Releases the lock this session holds on the calendars without writing them (the API list's unlock); the stored ones are read again. */
    public void unlockCalendars(boolean flag) {
        unlock(0x400L);
        fireChange("unlockCalendars", flag);
    }

    public void unlockCurrencies(boolean flag, boolean flag2) {
        fireChange("unlockCurrencies", flag, flag2);
    }

    /** Releases the lock on the e-mail setup (config import item 19) without writing it. */
    public void unlockCurrencySettings(boolean flag) throws ExtException {
        if (getEmailSetup().isLockedByCurrentUser())
            getEmailSetup().setMyLock(false);
        fireChange("unlockCurrencySettings", flag);
    }

    public void unlockDynamicRates(boolean flag) {
        fireChange("unlockDynamicRates", flag);
    }

    /** Releases the lock on the field definitions (config import item 20) without writing them. */
    public void unlockExposedColumns(boolean flag) {
        releaseSetupList(getTagSetup());
        fireChange("unlockExposedColumns", flag);
    }

    /** Releases the lock this session holds on the issue types record; reload reads the record again (edits not saved are dropped). */
    public void unlockIssueTypes(boolean reload) {
        try {
            if (getIssueTypeObject().isLockedByCurrentUser())
                getIssueTypeObject().setMyLock(false);
            if (reload)
                IssueTypeObject.refreshFrom(getIssueTypeObject(), false, false);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        fireChange("unlockIssueTypes", reload);
    }

    /** Drops the edit of a cost item: the lock this session holds on it is released on the server. */
    public void unlockItem(Cost cost) {
        try {
            cost.setMyLock(false);
        } catch (ExtException e) {
            throw new IllegalStateException(e);
        }
        fireChange("unlockItem", cost);
    }

    /**
     * Ends the localize dialog's edit of the setup items of an item id: they are written to the server with
     * their lock released, as their setup pages save them (the dialog's ids of the user roles and the UI
     * commands are not their lists' flags; the work flows are a record of their own, the e-mail setup is
     * saved as the configuration import saves it, the cost data as the cost page writes it).
     */
    public void unlockItems(long id) {
        try {
            if (id == 0x100000L)
                endWorkFlowsEdit(true);
            if (id == 0x400000000L)
                saveCurrencySettings(true);
            if (id == 2L) {
                // the cost data is locked as a whole, not item by item: each category and unit group is written
                HashMap<Object, Boolean> costData = new HashMap<Object, Boolean>();
                List<Object> items = new ArrayList<Object>(costCategories);
                items.addAll(unitGroups);
                for (Object item : items)
                    if (item instanceof PersistentObject && !(item instanceof GenericUnitGroup)) {
                        if (((PersistentObject) item).getDBstate() < PersistentObject.DB_CREATE)
                            ((PersistentObject) item).setDBstate(PersistentObject.DB_UPDATE);
                        costData.put(item, Boolean.FALSE);
                    }
                commitChanges(CostCategory.class, costData);
            }
            long flag = id == 0x800000000L ? getUserRoles().getFlag() : id == 0x80000000L ? getCustomCommands().getFlag() : id;
            for (ServerLoader loader : new ArrayList<ServerLoader>(serverLoaders))
                if ((loader.getFlag() & flag) != 0L && loader instanceof PersistentSetupList && !(loader instanceof PersistentWorkFlowLists))
                    saveSetupList((PersistentSetupList) loader, true);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        fireChange("unlockItems", id);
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
    public void savePortfolioFolders(LinkedNodeList deletedTree) throws Throwable {
        PortfolioFolder.writeFolders(getPortfolioFolders(), deletedTree);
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
        TimeTrackingObject.loadTimeTrackingSetup(getSystemSettings(), false);
        if (notify)
            fireChange("reloadSystemSettings", getSystemSettings());
    }

    /** Releases the lock on the custom commands (config import item 26) without writing them. */
    public void unlockPeriodicities(boolean flag) {
        releaseSetupList(getCustomCommands());
        fireChange("unlockPeriodicities", flag);
    }

    /** Releases the lock on the solution bundles (config import item 66) without writing them. */
    public void unlockPermissionRoles(boolean flag) {
        finishSolutionEdit(flag);
        fireChange("unlockPermissionRoles", flag);
    }

    /** Releases the lock on the default permissions (config import item 38) without writing them. */
    public void unlockPlanningRoleUsers(boolean flag) {
        releaseSetupList(getAccessSetup());
        fireChange("unlockPlanningRoleUsers", flag);
    }

    /** Releases the lock on the work flows (config import item 32) without writing them. */
    public void unlockReportSettings(boolean flag) {
        unlockWorkFlows(false);
        fireChange("unlockReportSettings", flag);
    }

    /** Releases the lock on the matrix lookups (config import item 37) without writing them. */
    public void unlockResourceRoles(boolean flag) {
        releaseSetupList(getMatrixLookupList());
        fireChange("unlockResourceRoles", flag);
    }

    /** Releases the lock on the export scenarios (config import item 41) without writing them. */
    public void unlockRoleAuthorizations(boolean flag) {
        commit(false, false);
        fireChange("unlockRoleAuthorizations", flag);
    }

    /** Releases the lock on the log preferences (config import item 39) without writing them. */
    public void unlockSchedules(boolean flag) {
        releaseSetupList(getFieldTagSetup());
        fireChange("unlockSchedules", flag);
    }

    /** Releases the lock on the calendars (config import item 15) without writing them. */
    public void unlockStatuses(boolean flag) {
        lockCalendars(false);
        fireChange("unlockStatuses", flag);
    }

    /** Releases the lock on the project validation rules (config import item 10) without writing them. */
    public void unlockStepNames(boolean flag) throws ExtException {
        releaseSetupList(getCertificationSetup());
        fireChange("unlockStepNames", flag);
    }

    /** Releases the lock on the fiscal periods (config import item 21) without writing them. */
    public void unlockTabs(boolean flag) {
        releaseSetupList(getFiscalCalendar());
        fireChange("unlockTabs", flag);
    }

    /** Releases the lock on the view definitions (config import item 57) without writing them. */
    public void unlockViewDefinitions(boolean flag) throws ExtException {
        releaseSetupList(getViewDefinitionList());
        fireChange("unlockViewDefinitions", flag);
    }

    /** Releases the lock on the portfolio definitions (config import item 24) without writing them. */
    public void unlockWbsElements(boolean flag) {
        releaseSetupList(getPortfolioListRecord());
        fireChange("unlockWbsElements", flag);
    }

    /** Releases the lock this session holds on the work flows record; reload reads them again (edits not saved are dropped). */
    public void unlockWorkFlows(boolean reload) {
        try {
            if (getWorkFlowSetup().isLockedByCurrentUser())
                getWorkFlowSetup().setMyLock(false);
            if (reload)
                loadSetupObjects(0x100000L, 0L);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        fireChange("unlockWorkFlows", reload);
    }

    public void updateApprovalStatus(LinkedNodeList linkedNodeList, int index) {
        fireChange("updateApprovalStatus", linkedNodeList, index);
    }

    public void updateCache(Class type, HashMap map) {
        recordSolutionChanges(type, map);
        fireChange("updateCache", type, map);
    }

    public void updateCategories(List list) {
        fireChange("updateCategories", list);
    }

    public void updateCategory(PortfolioFolder portfolioFolder) {
        fireChange("updateCategory", portfolioFolder);
    }

    /** Writes the export scenarios as edited to the server; done (the edit ends) releases the lock with the write (commit(false, true)), Save keeps it. */
    public void updateExportScenarios(boolean done) {
        PersistentExportScenarioList list = getExportScenarioSetup();
        try {
            if (done)
                commit(false, true);
            else if (list.isLockedByCurrentUser())
                list.saveRemote(false);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        fireChange("updateExportScenarios", done);
    }

    public void updateItemStates(Class type, HashMap map) {
        recordSolutionChanges(type, map);
        fireChange("updateItemStates", type, map);
    }

    public void updateItems(Class type, HashMap map) {
        recordSolutionChanges(type, map);
        fireChange("updateItems", type, map);
    }

    public void updateKeys() {
        fireChange("updateKeys");
    }

    /**
     * The localize dialog's locks: the setup items of the mask outside the lock and held masks are released
     * and read again from the server (the dialog's snapshot), those of the lock mask not yet held are locked.
     */
    public void updateLocks(long id, long id2, long id3, boolean flag) {
        try {
            lock(id2, id3);
        } catch (LockException e) {
            throw new IllegalStateException(e);
        }
        unlock(id & ~id2 & ~id3);
        fireChange("updateLocks", id, id2, id3, flag);
    }

    /**
     * Marks the edited preference changed: the options dialog notifies its observers (the view
     * showing it) once every page has applied its changes.
     */
    public void updateObject(MyWorkTaskPreference myWorkTaskPreference) {
        myWorkTaskPreference.markChanged();
        fireChange("updateObject", myWorkTaskPreference);
    }

    /** Saves the edited portfolio folders and the removed ones on the server, as saveOrganizations does. */
    public void updatePortfolioFolders(LinkedNodeList folders, LinkedNodeList removed) {
        try {
            HCProcessor.requestSaveHierarchicalCategories(getDBReqHeader(), getSessionData(), folders, removed);
        } catch (ExtException e) {
            throw new IllegalStateException(e);
        }
        fireChange("updatePortfolioFolders", folders, removed);
    }

    public void updateUserRoles() {
        fireChange("updateUserRoles");
    }

    public long upperGeneration = Long.MAX_VALUE;

    public Object userToken;

    public boolean usesPersonUserJoin() {
        return usesPersonUserJoinValue;
    }

    public void markChanged() {
        fireChange("v");
    }

    /**
     * Makes sure the sandbox holds the users, labor resources and cost items the requirements name:
     * read from its database (loadRequirements); a client's sandbox, which has none, reads its data
     * again from the server when one of them is missing.
     */
    public void validate(ValidateRequirements validateRequirements, boolean reqs) {
        if (getDatabase() != null)
            loadRequirements(getDatabase(), validateRequirements, reqs);
        else if (!missingIds(validateRequirements.idOneIterator(), getUsers()).isEmpty()
                || !missingIds(validateRequirements.idTwoIterator(), getPublishedResources(), getWorkingResources()).isEmpty()
                || !missingIds(validateRequirements.idThreeIterator(), getPublishedCosts(), getWorkingCosts()).isEmpty())
            refreshData(false);
    }

    public void validate(Database db, ValidateRequirements validateRequirements, boolean ignored) {
        loadRequirements(db, validateRequirements, false);
    }

    public void validateInDatabase(Database db, ValidateRequirements validateRequirements, boolean flag) {
        loadRequirements(db, validateRequirements, flag);
    }

    public void validateLocal(ValidateRequirements validateRequirements, boolean flag) {
        validate(validateRequirements, flag);
    }

    public void validateRequirements(ValidateRequirements validateRequirements, boolean flag) {
        validate(validateRequirements, flag);
    }

    public void validateWith(Database db, ProjectHash.HashFinderReq hashFinderReq, boolean flag) {
        loadRequirements(db, hashFinderReq, flag);
    }

    /** The id of the active workspace tab (set by setActiveTab). */
    public long viewDefinitions;

    public ViewFieldListProvider viewFieldListFor(int providerId) {
        return getViewFieldListProvider(providerId);
    }

    public Iterator viewFieldListProviders() {
        return getViewFieldListProviders();
    }

    public Iterator viewFieldLists() {
        return getViewFieldListProviders();
    }

    public Iterator viewFieldProviders() {
        return getViewFieldListProviders();
    }

    public Iterator viewProviderIterator() {
        return getViewFieldListProviders();
    }

    public Set workPackageSet = new HashSet();

    public Set workPackages = new HashSet();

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
        public void addDefinition(ViewDefinition definition) {
            getDefinitions().insertSorted(definition);
        }

        @Override
        protected NamedItemList sandboxItems(Sandbox sandbox) {
            return sandbox.getViewDefinitions();
        }

        /** The definitions read become the sandbox's view definitions (the ones the setup page edits). */
        @Override
        public void markLoaded(Sandbox sandbox) {
            super.markLoaded(sandbox);
            sandbox.getViewDefinitions().assign(getDefinitions(), false);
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

        /** True when custom commands were disabled because their jar could not be reached (the log-in tells of it). */
        public boolean isEnabled() {
            return getCommands().hasDisabledEntries();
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
            super("Calendars", 0x400L);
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
        public void initialize(DBReqHeader context, Database database, SessionData session)
                throws DBInterfaceException {
            try {
                loadWithSession(database, session, null);
            } catch (ExtException e) {
                throw DBInterfaceException.wrap(e, this, "Failed to read the stored calendars");
            }
            if (getList().isEmpty())
                getList().add(new WorkSchedule(new PlainTimeZone(), "default"));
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
        public WorkFlowList getWorkFlowList() {
            return (WorkFlowList) entryOf(WorkFlowList.class, 0);
        }

        /** Old record layout: its first work flow ACL list (project kind), null if none. */
        public WorkFlowACLList getFirstAclList() {
            return (WorkFlowACLList) entryOf(WorkFlowACLList.class, 0);
        }

        /** Old record layout: its second work flow ACL list, null if none. */
        public WorkFlowACLList getSecondAclList() {
            return (WorkFlowACLList) entryOf(WorkFlowACLList.class, 1);
        }

        /** Old record layout: its first work flow item list (project kind), null if none. */
        public WorkFlowItemList getFirstItemList() {
            return (WorkFlowItemList) entryOf(WorkFlowItemList.class, 0);
        }

        /** Old record layout: its second work flow item list, null if none. */
        public WorkFlowItemList getSecondItemList() {
            return (WorkFlowItemList) entryOf(WorkFlowItemList.class, 1);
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
            super("Project Validation Rules", 0x1000000000000L);
        }

        @Override
        public NamedItemList createItemList() {
            return new ProjectValidationRuleList();
        }

        @Override
        protected NamedItemList sandboxItems(Sandbox sandbox) {
            return sandbox.getProjectValidationRules();
        }

        /**
         * The rules read become the sandbox's project validation rules (the ones the setup page edits),
         * their stored filters bound to the sandbox's fields.
         */
        @Override
        public void markLoaded(Sandbox sandbox) {
            super.markLoaded(sandbox);
            sandbox.getProjectValidationRules().assign(getItemList(), false);
            sandbox.getProjectValidationRules().retainAccessible(sandbox, new HashSet());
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
        public AssignmentOptions getAssignmentOptions() {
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
            public AssignmentOptions options =
                    new AssignmentOptions();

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
            super("ACL", 0x2000000L);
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
        public Project first;
        public InternalIdProvider second;
        public Object third;

        public ObjectTriple(Project first, InternalIdProvider second, Object third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }
    }
}
