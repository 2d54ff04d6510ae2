package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.DocumentType;
import com.selsaza.psnext.collaboration.IssueType;
import com.selsaza.psnext.costmgr.CostCategory;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ViewDefinition;
import com.selsaza.psnext.fieldengine.AliasMapList;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldACL;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldListData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.fieldengine.FieldSetList;
import com.selsaza.psnext.fieldengine.NamedPickList;
import com.selsaza.psnext.fieldengine.RangedStatusIconMap;
import com.selsaza.psnext.fieldengine.UserData;
import com.selsaza.psnext.fieldengine.UserField;
import com.selsaza.psnext.fieldengine.ViewFieldListProvider;
import com.selsaza.psnext.framework.CorporatePreferenceSet;
import com.selsaza.psnext.framework.CorporatePreferenceSetList;
import com.selsaza.psnext.framework.CustomEmail;
import com.selsaza.psnext.framework.DefaultUnitGroup;
import com.selsaza.psnext.framework.EmailNamedItem;
import com.selsaza.psnext.framework.EmailPropertiesNamedItem;
import com.selsaza.psnext.framework.FiscalTimeScale;
import com.selsaza.psnext.framework.InterLink;
import com.selsaza.psnext.framework.IssuesField;
import com.selsaza.psnext.framework.LockException;
import com.selsaza.psnext.framework.LogPreference;
import com.selsaza.psnext.framework.MatrixLookup;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SettableType;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.StyleSheet;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.TimeScalePersistentObject;
import com.selsaza.psnext.framework.UnitGroup;
import com.selsaza.psnext.framework.UserRoleObject;
import com.selsaza.psnext.framework.Version;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.framework.customize.CustomCommandEventInfo;
import com.selsaza.psnext.framework.customize.ExternalCommandInfo;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.importexport.ExportScenario;
import com.selsaza.psnext.projectplanner.OverAllocationSearchDialog;
import com.selsaza.psnext.projectplanner.Portfolio;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectType;
import com.selsaza.psnext.projectplanner.ProjectValidationRule;
import com.selsaza.psnext.projectplanner.ResourceLevel;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.reports.CannedReportObject;
import com.selsaza.psnext.reports.FormsHolder;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.resourcemgr.RbsFormat;
import com.selsaza.psnext.servlet.ServletJobDefinition;
import com.selsaza.psnext.util.ConfigImportDialog;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IdentityHashSet;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MutableInternalIdProvider;
import com.selsaza.psnext.util.MutableNamedItem;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.NamedItemCollection;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.ScalarArrayList;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.ServletJobNamedItemList;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.util.ViewDefNamedItemList;
import com.selsaza.psnext.workflow.WorkFlowACL;
import com.selsaza.psnext.workflow.WorkFlowItem;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Holds one configuration import session: the sandbox it loads into, the tree of items the user
 * picked, and the bookkeeping used to remap ids after loading.
 */
public class ConfigItems {
  /** ConfigItems resource bundle */
  public static ResourceBundle resources = ExtResourceBundle.getBundle("setup.ConfigItems");

  /** log for this class */
  private static Log log = Log.getLog(ConfigItems.class);

  /** bit flags for each data item */
  public static final BitSet flagsAll = new BitSet(148);
  public static final BitSet flagsA;
  public static final BitSet flagsB;
  public static final BitSet flagsC;

  /** the internal sandbox for this config items */
  public Sandbox sandbox = Util.getSandbox();

  private ViewPreferences viewPrefs = Client.getClient().getViewPreferences();

  /** list of servlet jobs */
  private ServletJobNamedItemList servletJobs = new ServletJobNamedItemList();

  /** tree of config items */
  private ConfigItemsTree configTree;

  private String name = "";

  private boolean modified = false;

  private String label = "";

  private boolean ready = false;

  /** table names by table id */
  private Map<Long, String> tableNames = null;

  private FieldSetList fieldSets = null;

  private Map fieldSetMap = null;

  private String[] names = null;

  public HashMap pending = new HashMap<>();

  public boolean unmanaged = false;

  public CfgLoadedMap loadedMap = new CfgLoadedMap();

  public CfgLoadedList loadedList = new CfgLoadedList();
  public ConfigImportDialog.ConfigImportOptions importOptions;

  /**
   * Implemented by loaded items whose field references are remapped after loading.
   */
  public static interface NeedsFieldRemap {
    void remapFields(Sandbox sandbox, Map remaps);
  }

  /** Tag with its value and version */
  public static class TagInfo extends Tag {
    public static final long serialVersionUID = -3750338666410379977L;
    private Object value;

    private int index;

    public boolean editable = false;

    public Version version;

    public TagInfo(int tag, Object value, Version version, int index, boolean editable) {
      super(tag);
      this.value = value;
      this.index = index;
      this.editable = editable;
      this.version = version;
    }

    public Object value() {
      return this.value;
    }

    public Version version() {
      return this.version;
    }

    public int index() {
      return this.index;
    }

    @Override
    public String toString() {
      return value() != null ? value().toString() : "NULL";
    }
  }

  public void importConfig() throws Throwable {
    if (importOptions == null) {
      importOptions = ConfigImportDialog.ConfigImportOptions.getDefaults();
    }
    long lockMask = 0L;
    boolean forceReloadMetaData = false;
    boolean prefsChanged = false;
    boolean reportsSkipped = false;
    int clientGUIOverride = -2;
    boolean loadIssueTypes = false;
    boolean specialIssues = false;
    boolean loadSecurity = false;
    ScalarArrayList itemsToLock = new ScalarArrayList();
    List toBePostLoaded = new ArrayList<>();
    EmailSetupObject emailObject = null;
    HashMap templateLists = new HashMap<>();
    this.sandbox.getMetaData().beginImport();
    Tag tag = new Tag(0);
    long hierDragType = -99L;
    int hierDragCount = 0;
    CFGLoadInfo loadInfo = new CFGLoadInfo(this.sandbox, importOptions, itemsToLock, lockMask, null,
      this.servletJobs, this.list_of_canned_reports, null, new ArrayList(), new ArrayList(), null,
      new HashSet(), this.pending);
    this.sandbox.setResolveMode(ResolveMode.BY_NAME);
    SolutionItemSet usedObjects = new SolutionItemSet();

    // collect the objects referenced by the selected solution bundles
    Enumeration bundleNodes = configTree.bundlesNode.children();
    while (bundleNodes.hasMoreElements()) {
      ConfigItemsTree.NodeData nd = (ConfigItemsTree.NodeData) ((DefaultMutableTreeNode) bundleNodes.nextElement())
        .getUserObject();
      if (!(nd.getData() instanceof SolutionBundle) || !nd.isSelected()) {
        continue;
      }
      for (SerializableReferenceProvider referenced : ((SolutionBundle) nd.getData()).getReferences()) {
        SerializableReferenceProvider tempUsedObj = referenced.resolve(this.sandbox);
        if (tempUsedObj != null) {
          usedObjects.add(tempUsedObj);
        }
      }
    }

    boolean alreadyMappedAllConflicts = false;
    Enumeration selectedBundleNodes = configTree.bundlesNode.children();
    while (selectedBundleNodes.hasMoreElements()) {
      ConfigItemsTree.NodeData nd = (ConfigItemsTree.NodeData) ((DefaultMutableTreeNode) selectedBundleNodes.nextElement())
        .getUserObject();
      if (!(nd.getData() instanceof SolutionBundle) || !nd.isSelected()) {
        continue;
      }
      if (loadInfo.permRoles == null && ((SolutionBundle) nd.getData()).usesPermRoles()) {
        loadInfo.permRoles = PermRolesSetupItem.load(true);
        itemsToLock.addValue(34L);
      }
      // Solution bundles are locked once for the whole import, the first time a selected bundle is
      // processed.
      if (!itemsToLock.containsValue(66L)) {
        this.sandbox.lockSolutionBundles(true, false);
        itemsToLock.addValue(66L);
      }
      SolutionBundle bundle = (SolutionBundle) nd.getData();
      for (SolutionBundle existingBundle : (Iterable<SolutionBundle>) this.sandbox.getSolutionBundles()) {
        if (existingBundle.getName().equals(bundle.getName()) && existingBundle.conflictsWith(this.sandbox, usedObjects)) {
          // Option 1002 value 8 maps the items of every sandbox bundle into a fresh tree once;
          // items toggled into the tree are added to that bundle.
          if (!alreadyMappedAllConflicts && importOptions.getOption(1002) == 8) {
            ConfigItemsTree tree = new ConfigItemsTree(this.sandbox);
            tree.setMode(1);
            tree.build();
            for (SolutionBundle sourceBundle : (Iterable<SolutionBundle>) this.sandbox.getSolutionBundles()) {
              PropertyChangeListener propChangeListener = new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                  if (evt.getPropertyName().equals("configTreeLeafToggled")) {
                    ConfigItemsTree.NodeData userObj = (ConfigItemsTree.NodeData) ((DefaultMutableTreeNode) evt.getNewValue())
                      .getUserObject();
                    if (userObj.isSelected()) {
                      sourceBundle.addItem(userObj.getData());
                    }
                  }
                }
              };
              tree.addPropertyChangeListener(propChangeListener);
              SolutionBundle.mapItems(sourceBundle, tree, null, true);
              tree.removePropertyChangeListener(propChangeListener);
            }
            alreadyMappedAllConflicts = true;
          }
          lockMask |= existingBundle.lock(loadInfo, usedObjects);
        }
      }
    }

    if (itemsToLock.containsValue(11L)) {
      forceReloadMetaData = true;
    }
    if (itemsToLock.containsValue(19L)) {
      emailObject = this.sandbox.getEmailSetup();
      switch (importOptions.getOption(25)) {
        case 1:
          emailObject.dupPrompt = 1;
          break;
        case 2:
          emailObject.dupPrompt = 0;
          break;
        case 3:
          emailObject.dupPrompt = 2;
          break;
        default:
          break;
      }
    }

    Enumeration allNodes = ((DefaultMutableTreeNode) configTree.getModel().getRoot()).preorderEnumeration();
    try {
      this.sandbox.setResolveMode(ResolveMode.BY_NAME);

      while (allNodes.hasMoreElements()) {
        ConfigItemsTree.NodeData nd = (ConfigItemsTree.NodeData) ((DefaultMutableTreeNode) allNodes.nextElement())
          .getUserObject();
        if (nd == null) {
          continue;
        }
        if (nd.isTag()) {
          hierDragType = -99L;
          tag = (Tag) nd.getData();
          if (tag.isObjectTag() && nd.isSelected()) {
            ObjectTag objectTag = (ObjectTag) tag;
            boolean versionOK = ((TagInfo) StaticContainer.getInstance().tagInfos.get(((Tag) objectTag).id)).editable;
            int dupAction = importOptions.getOption(((Tag) objectTag).id);
            if (versionOK || dupAction != 3) {
              switch (((Tag) objectTag).id) {
                case 4:
                case 5:
                case 6:
                  Verify.warn(false, "Encountered old style Forms nodes -- not processed");
                  break;
                case 21:
                  try {
                    if (loadInfo.permRoles == null) {
                      loadInfo.permRoles = PermRolesSetupItem.load(true);
                    }
                    loadInfo.permRoles = (PermRolesSetupItem) objectTag.getObject();
                    itemsToLock.addValue(34L);
                    break;
                  } catch (LockException e) {
                    hierDragType = e.getLockOwner();
                    break;
                  }
                case 22:
                  {
                    if (isLockingEnabled()) {
                      lockMask |= this.sandbox.lock(256L, lockMask & ~0x100L);
                    }
                    TimeTrackingObject options = this.sandbox.getTimeTracking();
                    if (options.isLockedByCurrentUser()) {
                      options.mergeFrom((TimeTrackingObject) objectTag.getObject());
                      itemsToLock.addValue(31L);
                      break;
                    }
                    hierDragType = options.getInternalLock();
                    break;
                  }
                case 24:
                  {
                    CurrencySetup.CurrencyList currencyList = new CurrencySetup.CurrencyList(null);
                    try {
                      currencyList.remoteGet(true);
                      if (currencyList.currencyList != null) {
                        this.sandbox.setCurrencies(currencyList.currencyList);
                      }
                      this.sandbox.setCurrencies((LinkedNodeList) objectTag.getObject());
                      itemsToLock.addValue(18L);
                      break;
                    } catch (LockException le) {
                      hierDragType = le.getLockOwner();
                      break;
                    }
                  }
                case 25:
                  try {
                    lockMask |= this.sandbox.lock(17179869184L, lockMask);
                    emailObject = this.sandbox.getEmailSetup();
                    switch (importOptions.getOption(25)) {
                      case 1:
                        emailObject.dupPrompt = 1;
                        break;
                      case 2:
                        emailObject.dupPrompt = 0;
                        break;
                      case 3:
                        emailObject.dupPrompt = 2;
                        break;
                      default:
                        break;
                    }
                    emailObject.addReplaceOrSkipItems(this.sandbox, (EmailSetupObject) objectTag.getObject());
                    itemsToLock.addValue(19L);
                    break;
                  } catch (LockException e) {
                    hierDragType = e.getLockOwner();
                    break;
                  }
                case 27:
                  try {
                    if (isLockingEnabled()) {
                      lockMask |= this.sandbox.lock(16L, lockMask);
                    }
                    RbsFormat expenseBreakDownStructureFormat = this.sandbox.getRbsFormat();
                    int mystate = expenseBreakDownStructureFormat.getDBstate();
                    expenseBreakDownStructureFormat.copyFrom((RbsFormat) objectTag.getObject());
                    // Any state other than 2 becomes 3 after copying, so the existing format is
                    // saved as an update, not an insert.
                    if (mystate != 2) {
                      mystate = 3;
                    }
                    expenseBreakDownStructureFormat.setDBstate(mystate);
                    expenseBreakDownStructureFormat.setInternalLock(0L);
                    itemsToLock.addValue(27L);
                    break;
                  } catch (LockException e) {
                    hierDragType = e.getLockOwner();
                    break;
                  }
                case 29:
                  // Metadata is locked only once per import. It may already have been locked here
                  // or by tag 143.
                  if (!itemsToLock.containsValue(11L)) {
                    this.sandbox.getMetaData().lock(this.sandbox);
                    itemsToLock.addValue(11L);
                  }
                  // With option 0 a failed clear skips loading and marks reports skipped; a
                  // successful clear falls through into the load done for option 1.
                  switch (importOptions.getOption(29)) {
                    case 0:
                      if (!this.sandbox.getMetaData().clear(this.sandbox)) {
                        reportsSkipped = true;
                        break;
                      }
                    case 1:
                      {
                        Object[] selectedCalendars = (Object[]) objectTag.getObject();
                        this.sandbox.getMetaData().load(this.sandbox, selectedCalendars);
                        forceReloadMetaData = true;
                        break;
                      }
                    default:
                      break;
                  }
                  if (reportsSkipped) {
                    this.loadedList.discardReports();
                  }
                  break;
                case 33:
                  loadInfo.issueTypes = IssueTypeObject.load(true, false);
                  if (loadInfo.issueTypes.isLockedByCurrentUser()) {
                    itemsToLock.addValue(16L);
                    IssueTypeObject itso = (IssueTypeObject) objectTag.getObject();
                    loadInfo.issueTypes.mergeFrom(itso);
                    loadIssueTypes = true;
                    break;
                  }
                  hierDragType = loadInfo.issueTypes.getInternalLock();
                  break;
                case 34:
                  {
                    TimeScalePersistentObject tspo = TimeScale.getSettings(true);
                    if (tspo.isLockedByCurrentUser()) {
                      TimeScale.applySettings((TimeScalePersistentObject) objectTag.getObject());
                      itemsToLock.addValue(30L);
                      break;
                    }
                    hierDragType = tspo.getInternalLock();
                    break;
                  }
                case 47:
                  try {
                    if (isLockingEnabled()) {
                      lockMask |= this.sandbox.lock(67108864L, lockMask);
                    }
                    Sandbox.PersistentAssignmentOptions persistentAssignmentOptionsHolder = this.sandbox.getAssignmentOptions();
                    Sandbox.PersistentAssignmentOptions assignmentOptions =
                      (Sandbox.PersistentAssignmentOptions) objectTag.getObject();
                    // Lock, session and version come from the live holder, so copyFrom keeps the
                    // current persistence identity while taking the imported settings.
                    assignmentOptions.setInternalLock(persistentAssignmentOptionsHolder.getInternalLock());
                    assignmentOptions.setSessionID(persistentAssignmentOptionsHolder.getSessionID());
                    assignmentOptions.setInternalVersion(persistentAssignmentOptionsHolder.getInternalVersion());
                    persistentAssignmentOptionsHolder.copyFrom(assignmentOptions);
                    itemsToLock.addValue(40L);
                    break;
                  } catch (LockException e) {
                    hierDragType = e.getLockOwner();
                    break;
                  }
                case 72:
                  // -2 means not yet decided. Interactive sessions take the user's option; batch
                  // sessions use 0 when tag 148 is selected and 2 otherwise.
                  if (clientGUIOverride == -2) {
                    if (Util.isInteractive()) {
                      clientGUIOverride = importOptions.getOption(72);
                    } else if (configTree.selectedTags.get(148)) {
                      clientGUIOverride = 0;
                    } else {
                      clientGUIOverride = 2;
                    }
                  }
                  try {
                    addTemplateList(objectTag, templateLists, clientGUIOverride);
                    break;
                  } catch (LockException e) {
                    hierDragType = e.getLockOwner();
                    clientGUIOverride = 3;
                    break;
                  }
                case 73:
                  Client.getClient().getResourceLevelSettings().setPreference((ResourceLevel.Preference) objectTag.getObject());
                  break;
                case 85:
                  Client.getClient().getOverAllocationSettings()
                    .setOptions((OverAllocationSearchDialog.OptionsList) objectTag.getObject());
                  break;
                case 116:
                  {
                    if (isLockingEnabled()) {
                      lockMask |= this.sandbox.lock(70368744177664L, lockMask & ~0x400000000000L);
                    }
                    SecurityObject securityObject = this.sandbox.getSecurity();
                    if (securityObject.isLockedByCurrentUser()) {
                      securityObject.mergeFrom((SecurityObject) objectTag.getObject());
                      itemsToLock.addValue(2L);
                      break;
                    }
                    hierDragType = securityObject.getInternalLock();
                    break;
                  }
                default:
                  break;
              }
            }
          }
        } else if (nd.isLeaf() && nd.isSelected()) {
          if (nd.isField()) {
            // Fields share one lock, number 20. It is taken only on the first selected field and
            // only when no lock failure is pending for the current tag.
            if (!itemsToLock.containsValue(20L) && hierDragType == -99L) {
              try {
                lockMask |= this.sandbox.lock(262144L, lockMask);
                itemsToLock.addValue(20L);
              } catch (LockException ce) {
                hierDragType = ce.getLockOwner();
              }
              this.sandbox.getImportTracker().track(this.sandbox, new Class[]{Field.class});
            }
            DefaultField newField = (DefaultField) nd.getData();
            DefaultFieldListProvider flp = this.sandbox.getFieldListProvider(newField.getProviderId());
            Object fieldValue = null;
            boolean newLoadedField = false;
            if (newField.hasFlag(1)) {
              // built-in field: update the existing one in place
              Field existingField = FieldSandboxUtilities.findField(flp, newField.getFieldId());
              if (existingField == null && newField instanceof IssuesField) {
                newLoadedField = true;
                if (newField instanceof Project.SpecialIssuesField) {
                  Project.SpecialIssuesField special_newField = (Project.SpecialIssuesField) newField;
                  special_newField.linkedId = -1L;
                  specialIssues = true;
                  Iterator it2 = Util.getSandbox().getProjectFields().fieldIterator();
                  while (it2.hasNext()) {
                    Field defaultExistingField = (Field) it2.next();
                    if (defaultExistingField instanceof Project.SpecialIssuesField
                      && defaultExistingField.getInternalName().compareToIgnoreCase(special_newField.getInternalName()) == 0) {
                      existingField = defaultExistingField;
                      newLoadedField = false;
                      break;
                    }
                  }
                } else if (newField instanceof Task.SpecialIssuesField) {
                  Task.SpecialIssuesField special_newField = (Task.SpecialIssuesField) newField;
                  special_newField.linkedId = -1L;
                  specialIssues = true;
                  Iterator it2 = Util.getSandbox().getTaskFields().fieldIterator();
                  while (it2.hasNext()) {
                    Field defaultExistingField = (Field) it2.next();
                    if (defaultExistingField instanceof Task.SpecialIssuesField
                      && defaultExistingField.getInternalName().compareToIgnoreCase(special_newField.getInternalName()) == 0) {
                      existingField = defaultExistingField;
                      newLoadedField = false;
                      break;
                    }
                  }
                } else {
                  Verify.check(true,
                    "The built-in field '" + newField.getName()
                     + "' must have been deleted from the system.");
                }
              }
              if (existingField != null && existingField.hasFlag(1)) {
                if (newField.getAlias() != null && newField.getAlias().length() > 0) {
                  if (flp.isAliasUsed(newField.getAlias(), existingField)) {
                    Object[] args = {newField.getAlias(), existingField.getInternalName()};
                    MessageDialog.showFormatted(resources, "There_is_already_a_field_called", args);
                  } else {
                    existingField.setAlias(newField.getAlias());
                    AliasMapList.AliasMap map = this.sandbox.getAliasMaps().getCurrent();
                    if (map != null) {
                      map.put(existingField, newField.getAlias());
                    }
                  }
                }
                if (existingField.getDataType() == newField.getDataType()) {
                  existingField.setDescription(newField.getDescription());
                  existingField.setDisplayFormat(newField.getDisplayFormat());
                  if (!newField.usesBuiltinDefault()) {
                    existingField.setDefaultValue(newField.getDefaultValue());
                  }
                } else {
                  Verify.check(true, "The datatype of the built-in field must have changed.");
                }
                if (existingField instanceof DefaultField) {
                  DefaultField newDefaultField = (DefaultField) existingField;
                  newDefaultField.setAccess(newField.getAccess());
                  if (newField.getExposedColumn() != null) {
                    if (newDefaultField.getExposedColumn() != null) {
                      if (newDefaultField.getExposedColumn().getUnquotedName()
                        .compareToIgnoreCase(newField.getExposedColumn().getUnquotedName()) != 0) {
                        Object[] args = {flp.getTable().getLabel(), newDefaultField.getInternalName(),
                          newDefaultField.getExposedColumn().getUnquotedName(),
                          newField.getExposedColumn().getUnquotedName()};
                        MessageDialog.showFormatted(resources, "Existing_Exposed_Field", args);
                      }
                    } else {
                      // 0 means the exposed column is created
                      int createColumn = 1;
                      if (importOptions.getOption(87) != 1 && !configTree.isMarkedReplace(newField)) {
                        if (importOptions.getOption(87) == 4 && Util.isInteractive()) {
                          Object[] args = {newField.getExposedColumn().getUnquotedName(), flp.getTable().getLabel(),
                            newDefaultField.getInternalName()};
                          String message = MessageFormat.format(resources.getString("Create_Exposed_Col_Builtin"),
                            args) + "\n";
                          createColumn = JOptionPane.showOptionDialog(Client.getFrame(), message,
                            resources.getString("Create_Exposed_Col_Title"), JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE, null, null, null);
                        }
                      } else {
                        createColumn = 0;
                      }
                      if (createColumn == 0) {
                        if (DefaultField.toColumnName(flp, newField.getExposedColumn().getUnquotedName())
                          .compareToIgnoreCase(newField.getExposedColumn().getUnquotedName()) == 0) {
                          newDefaultField.setExposedColumn(newField.getExposedColumn());
                          loadInfo.exposedColumns.add(newDefaultField.getExposedColumn());
                          if (newDefaultField.getExposedColumn().isIndexed()) {
                            loadInfo.indexedColumns.add(newDefaultField.getExposedColumn());
                          }
                        } else {
                          Object[] args = {newField.getExposedColumn().getUnquotedName(), flp.getTable().getLabel(),
                            newDefaultField.getInternalName()};
                          MessageDialog.showFormatted(resources, "Invalid_Exposed_Col_Name", args);
                        }
                      }
                    }
                  }
                }
                assignFieldId(existingField, existingField.getFieldId());
                if (log.isDebugEnabled()) {}
              }
            } else {
              Field existingField = flp.findField(newField.getInternalName());
              boolean overrideFlag = configTree.shouldOverride(newField, null);
              boolean inUse = this.sandbox.isInUse(existingField);
              newLoadedField = true;
              boolean checkColumn = true;
              Object copiedValue = null;
              if (existingField == null) {
                if (flp.nameExists(this.sandbox, newField.getInternalName(), null)) {
                  newField.rename(flp.uniqueName(this.sandbox, newField.getInternalName() + resources.getString("Copy")));
                }
                assignFieldId(newField, flp.nextFieldId());
                if (log.isDebugEnabled()) {
                  log.debug("adding new field " + flp.toString() + "." + newField);
                }
              } else if ((newField.getFlags() & existingField.getFlags() & 0x203f) != 0
                && existingField.getDataType() == newField.getDataType()
                && (!inUse || overrideFlag)) {
                assignFieldId(newField, existingField.getFieldId());
                // An expression field with dependents is kept as is, so its dependents are left
                // intact.
                if (existingField instanceof ExpressionField && this.sandbox.hasDependents((ExpressionField) existingField)) {
                  checkColumn = false;
                  newLoadedField = false;
                } else {
                  flp.removeField(existingField);
                  if (existingField instanceof DefaultField) {
                    ColDef existingColumn = ((DefaultField) existingField).getExposedColumn();
                    if (existingColumn != null) {
                      ColDef newColumn = newField.getExposedColumn();
                      // The existing exposed column is kept, so the import never creates a second
                      // column for the same field.
                      if (newColumn != null && newColumn.getUnquotedName().equals(existingColumn.getUnquotedName())) {
                        checkColumn = false;
                        if (newColumn.isIndexed() != existingColumn.isIndexed()) {
                          newField.setExposedColumn(existingColumn);
                        }
                      } else {
                        newField.setExposedColumn(existingColumn);
                        checkColumn = false;
                      }
                    }
                  }
                  if (log.isDebugEnabled()) {
                    log.debug("replacing field " + flp.toString() + "." + newField
                      + " /ID=" + newField.getFieldId());
                  }
                }
              } else if (inUse && !overrideFlag && importOptions.getOption(1001) == 3) {
                checkColumn = false;
                newLoadedField = false;
              } else {
                assignFieldId(newField, flp.nextFieldId());
                newField.rename(flp.uniqueName(this.sandbox, newField.getName() + resources.getString("Copy")));
                if (log.isDebugEnabled()) {
                  log.debug("adding new field with modified name " + flp.toString() + "." + newField);
                }
              }
              if (checkColumn && newField.getExposedColumn() != null) {
                // 0 means the exposed column is created
                int createColumn = 1;
                if (importOptions.getOption(87) != 1 && !overrideFlag) {
                  if (importOptions.getOption(87) == 4 && Util.isInteractive()) {
                    Object[] args = {newField.getExposedColumn().getUnquotedName(), flp.getTable().getLabel(),
                      newField.getInternalName()};
                    String message = MessageFormat.format(resources.getString("Create_Exposed_Col"), args) + "\n";
                    createColumn = JOptionPane.showOptionDialog(Client.getFrame(), message,
                      resources.getString("Create_Exposed_Col_Title"), JOptionPane.YES_NO_OPTION,
                      JOptionPane.QUESTION_MESSAGE, null, null, null);
                  }
                } else {
                  createColumn = 0;
                }
                if (createColumn == 0) {
                  if (DefaultField.toColumnName(flp, newField.getExposedColumn().getUnquotedName())
                    .compareToIgnoreCase(newField.getExposedColumn().getUnquotedName()) == 0) {
                    loadInfo.exposedColumns.add(newField.getExposedColumn());
                    if (newField.getExposedColumn().isIndexed()) {
                      loadInfo.indexedColumns.add(newField.getExposedColumn());
                    }
                  } else {
                    Object[] args = {newField.getExposedColumn().getUnquotedName(),
                      newField.getExposedColumn().getUnquotedTableName(), newField.getInternalName()};
                    MessageDialog.showFormatted(resources, "Invalid_Exposed_Col_Name", args);
                    newField.setExposedColumn((ColDef) null);
                  }
                } else {
                  newField.setExposedColumn((ColDef) null);
                }
              }
            }
            if (newLoadedField) {
              // Field ids of 100000000 and above, on non-negative providers, are tracked for later
              // remapping, but only when table names exist or views are being loaded.
              if ((tableNames != null || itemsToLock.containsValue(57L)) && newField.getProviderId() >= 0
                && newField.getFieldId() >= 100000000) {
                this.loadedList.add(newField);
              }
              DefaultField preloadedField = newField;
              if (flp.getFieldDataProviderId() == 0 && newField.isUserDefined()
                && newField instanceof ConfigItemsTree.GlobalCFGField) {
                ConfigItemsTree.GlobalCFGField cfgField = (ConfigItemsTree.GlobalCFGField) newField;
                FieldData fd = cfgField.getFieldData();
                int listIndex = cfgField.listIndex;
                // Kind 12 is a list, so the user field is built from its item data with no list
                // index.
                if (fd.getKind() == 12) {
                  fd = ((FieldListData) fd).getItemData();
                  listIndex = -1;
                }
                preloadedField = UserField.create(cfgField.getProviderId(), -1, cfgField.getFlags(), fd, listIndex,
                  cfgField.getDescription());
                cfgField.setUserField((UserField) preloadedField);
                preloadedField.setFieldId(cfgField.getFieldId());
                UserData ud = cfgField.getUserData((FieldDataProvider) null);
                if (ud != null) {
                  ((UserField) preloadedField).setUserData(this.sandbox.getUserDataStore(), ud);
                }
              }
              flp.addField(preloadedField);
              flp.reserveFieldId(preloadedField.getFieldId());
            }
          } else if (nd.isNamedItem()) {
            if (!itemsToLock.containsValue((long) lockItemForTag(tag.id)) && hierDragType == -99L) {
              try {
                switch (tag.id) {
                  case 23:
                    {
                      lockMask |= this.sandbox.lock(1048576L, lockMask);
                      this.sandbox.getWorkFlowSetup().reload();
                      itemsToLock.addValue(32L);
                      break;
                    }
                  case 25:
                    {
                      lockMask |= this.sandbox.lock(17179869184L, lockMask);
                      emailObject = this.sandbox.getEmailSetup();
                      switch (importOptions.getOption(25)) {
                        case 1:
                          emailObject.dupPrompt = 1;
                          break;
                        case 2:
                          emailObject.dupPrompt = 0;
                          break;
                        case 3:
                          emailObject.dupPrompt = 2;
                          break;
                        default:
                          break;
                      }
                      itemsToLock.addValue(19L);
                      this.sandbox.getImportTracker().track(this.sandbox,
                        new Class[]{CustomEmail.class, EmailNamedItem.class});
                      break;
                    }
                  case 26:
                    {
                      lockMask |= this.sandbox.lock(32768L, lockMask);
                      itemsToLock.addValue(24L);
                      this.sandbox.getImportTracker().track(this.sandbox, new Class[]{Portfolio.class});
                      break;
                    }
                  case 35:
                    {
                      lockMask |= this.sandbox.lock(4194304L, lockMask);
                      loadedPlansMap.clear();
                      loadedPlansMap.addAll(this.sandbox.getPlansMap());
                      itemsToLock.addValue(37L);
                      this.sandbox.getImportTracker().track(this.sandbox, new Class[]{MatrixLookup.class});
                      break;
                    }
                  case 40:
                    {
                      this.sandbox.lockExportScenarios(true, true);
                      itemsToLock.addValue(41L);
                      this.sandbox.getImportTracker().track(this.sandbox, new Class[]{ExportScenario.class});
                      break;
                    }
                  case 41:
                  case 42:
                  case 43:
                  case 44:
                    {
                      lockMask |= this.sandbox.lock(16777216L, lockMask);
                      itemsToLock.addValue(39L);
                      this.sandbox.getImportTracker().track(this.sandbox, new Class[]{LogPreference.class});
                      break;
                    }
                  case 45:
                    {
                      lockMask |= this.sandbox.lock(4L, lockMask);
                      itemsToLock.addValue(21L);
                      this.sandbox.getImportTracker().track(this.sandbox, new Class[]{FiscalTimeScale.class});
                      break;
                    }
                  case 46:
                    {
                      lockMask |= this.sandbox.lock(33554432L, lockMask);
                      itemsToLock.addValue(38L);
                      loadSecurity = true;
                      break;
                    }
                  case 50:
                    {
                      if (this.list_of_canned_reports.isEmpty()) {
                        ArrayList results = CannedReportObject.loadAll(this.sandbox);
                        this.list_of_canned_reports.clear();
                        this.list_of_canned_reports.addAll(results);
                      }
                      itemsToLock.addValue(42L);
                      break;
                    }
                  case 51:
                    {
                      lockMask |= this.sandbox.lock(134217728L, lockMask);
                      itemsToLock.addValue(44L);
                      this.sandbox.getImportTracker().track(this.sandbox, new Class[]{InterLink.Map.class});
                      break;
                    }
                  case 52:
                    {
                      if (!itemsToLock.containsValue(20L) && hierDragType == -99L) {
                        try {
                          lockMask |= this.sandbox.lock(262144L, lockMask);
                          itemsToLock.addValue(20L);
                        } catch (LockException ce) {
                          hierDragType = ce.getLockOwner();
                        }
                      }
                      this.sandbox.loadViewDefinitions();
                      lockMask |= 0x20000000L;
                      itemsToLock.addValue(57L);
                      ViewDefNamedItemList viewDefinitions = (ViewDefNamedItemList) this.sandbox.getViewDefinitions();
                      switch (importOptions.getOption(52)) {
                        case 1:
                          viewDefinitions.setDupAction(1);
                          break;
                        case 2:
                          viewDefinitions.setDupAction(0);
                          break;
                        case 3:
                          viewDefinitions.setDupAction(3);
                          break;
                        case 8:
                          viewDefinitions.setDupAction(2);
                          break;
                        default:
                          break;
                      }
                      this.sandbox.getImportTracker().track(this.sandbox, new Class[]{ViewDefinition.class, Field.class});
                      break;
                    }
                  case 55:
                    {
                      if (!servletJobs.isLoaded()) {
                        ArrayList jobsDatabase = new ArrayList<>();
                        servletJobs.setNextId(ServletJobSetup.FAKE_DATABASE_ID_FOR_NEW_JOBS);
                        PersistentObject.selectFromDB(this.sandbox, jobsDatabase, null,
                          ServletJobDefinition.class.getName());
                        for (ServletJobDefinition job : (ArrayList<ServletJobDefinition>) jobsDatabase) {
                          if (job.internalId >= 0L && (job.jobType != 2
                            || job.jobType == 2 && Client.getServerInfo().enableViewDefinitions())) {
                            job.validate(this.sandbox);
                            job.setDBstate(1);
                            servletJobs.add(job);
                          }
                        }
                        servletJobs.setLoaded(true);
                      }
                      switch (importOptions.getOption(55)) {
                        case 1:
                          servletJobs.dupAction = 1;
                          break;
                        case 2:
                          servletJobs.dupAction = 0;
                          break;
                        case 3:
                          servletJobs.dupAction = 2;
                          break;
                        default:
                          break;
                      }
                      itemsToLock.addValue(43L);
                      break;
                    }
                  case 75:
                    {
                      lockMask |= this.sandbox.lock(2147483648L, lockMask);
                      itemsToLock.addValue(26L);
                      this.sandbox.getImportTracker().track(this.sandbox,
                        new Class[]{CustomCommandEventInfo.class, ExternalCommandInfo.class});
                      break;
                    }
                  case 88:
                  case 89:
                  case 90:
                  case 91:
                  case 92:
                    if (!itemsToLock.containsValue(20L) && hierDragType == -99L) {
                      try {
                        lockMask |= this.sandbox.lock(262144L, lockMask);
                        itemsToLock.addValue(20L);
                        this.sandbox.getImportTracker().track(this.sandbox,
                          new Class[]{AliasMapList.AliasMap.class,
                            FieldSetList.FieldSet.class, RangedStatusIconMap.class,
                            FieldACL.class, NamedPickList.class});
                      } catch (LockException ce) {
                        hierDragType = ce.getLockOwner();
                      }
                    }
                    this.sandbox.getFieldSetList().idMap = fieldSetMap;
                    break;
                  case 117:
                    if (!itemsToLock.containsValue(20L) && hierDragType == -99L) {
                      try {
                        lockMask |= this.sandbox.lock(262144L, lockMask);
                        itemsToLock.addValue(20L);
                      } catch (LockException ce) {
                        hierDragType = ce.getLockOwner();
                      }
                    }
                    if (!this.sandbox.getTypeSettings().isLockedByCurrentUser()) {
                      lockMask |= this.sandbox.lock(140737488355328L, lockMask);
                      itemsToLock.addValue(8L);
                    }
                    this.sandbox.getImportTracker().track(this.sandbox,
                      new Class[]{ProjectType.class, DocumentType.class, IssueType.class});
                    break;
                  case 118:
                    {
                      lockMask |= this.sandbox.lock(281474976710656L, lockMask);
                      itemsToLock.addValue(10L);
                      this.sandbox.getImportTracker().track(this.sandbox, new Class[]{ProjectValidationRule.class});
                      break;
                    }
                  case 127:
                    if (!itemsToLock.containsValue(65L)) {
                      lockMask |= this.sandbox.lock(562949953421312L, lockMask);
                      loadedStyleSheets.clear();
                      loadedStyleSheets.addAll(this.sandbox.getStyleSheets());
                      itemsToLock.addValue(65L);
                      this.sandbox.getImportTracker().track(this.sandbox, new Class[]{StyleSheet.class});
                    }
                    break;
                  case 128:
                    if (!itemsToLock.containsValue(33L) && hierDragType == -99L) {
                      try {
                        ViewPreferences myViewPreferences = ViewPreferences.lock(true);
                        if (myViewPreferences != null) {
                          this.viewPrefs.merge(this.sandbox, myViewPreferences,
                            myViewPreferences.getCorporateSets().getDefaultSet());
                          this.sandbox.setViewPreferences(this.viewPrefs);
                        }
                        itemsToLock.addValue(33L);
                        this.sandbox.getImportTracker().track(this.sandbox, new Class[]{CorporatePreferenceSet.class});
                      } catch (LockException ce) {
                        hierDragType = ce.getLockOwner();
                      }
                    }
                    break;
                  case 139:
                    {
                      lockMask |= this.sandbox.lock(18014398509481984L, lockMask);
                      itemsToLock.addValue(66L);
                      this.sandbox.getImportTracker().track(this.sandbox, new Class[]{BaseSolution.class});
                      break;
                    }
                  case 140:
                    {
                      lockMask |= this.sandbox.lock(1024L, lockMask);
                      itemsToLock.addValue(15L);
                      this.sandbox.getImportTracker().track(this.sandbox, new Class[]{WorkSchedule.class});
                      break;
                    }
                  case 141:
                    lockMask |= this.sandbox.lock(2L, lockMask);
                    if (!itemsToLock.containsValue(17L)) {
                      itemsToLock.addValue(17L);
                    }
                    this.sandbox.getImportTracker().track(this.sandbox, new Class[]{CostCategory.class});
                    break;
                  case 142:
                    lockMask |= this.sandbox.lock(2L, lockMask);
                    if (!itemsToLock.containsValue(17L)) {
                      itemsToLock.addValue(17L);
                    }
                    this.sandbox.getImportTracker().track(this.sandbox, new Class[]{DefaultUnitGroup.class});
                    break;
                  case 143:
                    if (!itemsToLock.containsValue(11L)) {
                      this.sandbox.getMetaData().lock(this.sandbox);
                      itemsToLock.addValue(11L);
                    }
                    if (importOptions.getOption(143) == 0) {
                      this.sandbox.getMetaData().clear(this.sandbox);
                    }
                    forceReloadMetaData = true;
                    this.sandbox.getImportTracker().track(this.sandbox, new Class[]{MasterReport.ReportCategory.class});
                    break;
                  case 144:
                    try {
                      if (loadInfo.permRoles == null) {
                        loadInfo.permRoles = PermRolesSetupItem.load(true);
                      }
                      if (!itemsToLock.containsValue(34L)) {
                        itemsToLock.addValue(34L);
                      }
                      break;
                    } catch (LockException ce) {
                      hierDragType = ce.getLockOwner();
                      break;
                    }
                  case 145:
                    lockMask |= this.sandbox.lock(36028797018963968L, lockMask);
                    if (!itemsToLock.containsValue(71L)) {
                      itemsToLock.addValue(71L);
                    }
                    this.sandbox.getImportTracker().track(this.sandbox, new Class[]{Workspace.class});
                    break;
                  case 147:
                    if (!itemsToLock.containsValue(70L)) {
                      itemsToLock.addValue(70L);
                      lockMask |= this.sandbox.lock(34359738368L, lockMask);
                      this.sandbox.getImportTracker().track(this.sandbox, new Class[]{UserRoleObject.class});
                    }
                    break;
                  default:
                    Verify.check(false, "You added a new tag, but did not add code to load and lock the data.");
                    break;
                }
              } catch (LockException ce) {
                hierDragType = ce.getLockOwner();
              }
            }
            NamedItemCollection tmpCol = null;
            if (tag.isGeneric()) {
              tmpCol = this.sandbox.getGenericItems();
            } else if (tag.id == 117) {
              NamedItem typeItem = (NamedItem) nd.getData();
              if (typeItem instanceof SettableType) {
                SettableType settable = (SettableType) typeItem;
                tmpCol = this.sandbox.getTypeCollection(settable.getTypeId());
                // Registered under the saved id so that later references to it can be remapped.
                this.loadedMap.register(new Long(settable.getInternalId()), typeItem);
              }
            } else if (tag.id == 118) {
              tmpCol = this.sandbox.getValidationRules();
            } else if (tag.id == 23) {
              NamedItem wfitem = (NamedItem) nd.getData();
              if (wfitem instanceof WorkFlowItem) {
                toBePostLoaded.add(wfitem);
                this.loadedMap.register(Long.valueOf(((WorkFlowItem) wfitem).getInternalId()), wfitem);
              } else if (wfitem instanceof WorkFlowACL) {
                toBePostLoaded.add(wfitem);
              }
            } else if (tag.id == 25) {
              NamedItem wfitem = (NamedItem) nd.getData();
              if (wfitem instanceof EmailPropertiesNamedItem) {
                emailObject.copyPropsFrom((EmailSetupObject) wfitem);
              } else if (wfitem instanceof CustomEmail) {
                CustomEmail mynamedWF = (CustomEmail) wfitem;
                CustomEmail myloadedCopy = new CustomEmail(mynamedWF);
                myloadedCopy.setInternalId(Client.nextInternalId());
                if (mynamedWF.getKind() == 0) {
                  emailObject.cfgLoadBatchEmail(this.sandbox, myloadedCopy, configTree.shouldOverride(myloadedCopy, null));
                } else if (mynamedWF.getKind() == 1) {
                  emailObject.cfgLoadCustomEmail(this.sandbox, myloadedCopy, configTree.shouldOverride(myloadedCopy, null));
                }
              } else if (wfitem instanceof EmailNamedItem) {
                toBePostLoaded.add(wfitem);
              } else if (wfitem instanceof EmailSetupObject.CfgEmail) {
                emailObject.cfgLoadEmail((EmailSetupObject.CfgEmail) wfitem, loadInfo,
                  configTree.shouldOverride(((EmailSetupObject.CfgEmail) wfitem).getItem(), null));
              }
            } else if (tag.id == 128) {
              toBePostLoaded.add(nd.getData());
            } else if (tag.id != 139 && tag.id != 143) {
              if (tag.id == 92) {
                toBePostLoaded.add(nd.getData());
              } else if (tag.id == 142) {
                DefaultUnitGroup group = (DefaultUnitGroup) nd.getData();
                boolean accepted = true;
                UnitGroup existingGroup = (UnitGroup) this.sandbox.getUnitGroups().find(group.getName());
                if (existingGroup != null) {
                  boolean referenced = loadInfo != null && loadInfo.references.contains(existingGroup);
                  if (!configTree.shouldOverride(group, null) && referenced) {
                    if (loadInfo.options.getOption(1001) == 2) {
                      if (group instanceof MutableInternalIdProvider) {
                        group.setInternalId(Client.nextInternalId());
                      }
                      if (group instanceof MutableNamedItem) {
                        group.setName(NamedItemCollection.Utilities.uniqueName(this.sandbox.getUnitGroups(), group.getName()));
                      } else {
                        accepted = false;
                      }
                    } else {
                      accepted = false;
                    }
                  } else {
                    group.setInternalId(existingGroup.getInternalId());
                    if (referenced && existingGroup instanceof SerializableReferenceProvider) {
                      loadInfo.references.add((SerializableReferenceProvider) existingGroup);
                    }
                    group.setDBstate(3);
                    this.sandbox.getUnitGroups().remove((NamedItem) existingGroup);
                  }
                } else {
                  group.setInternalId(Client.nextInternalId());
                }
                if (accepted) {
                  this.sandbox.addUnitGroup(group, true);
                  if (group.getDBstate() != 3) {
                    group.setDBstate(2);
                  }
                }
              } else if (tag.id == 144) {
                PermRolesSetupItem.RoleItem roleItem = (PermRolesSetupItem.RoleItem) nd.getData();
                roleItem.setInternalId(-1L);
                boolean accepted = true;
                List roles = loadInfo.permRoles.getRoles(roleItem.getCategory());
                Iterator roleIterator = roles.iterator();
                // Finds the existing role with the same name in the same category. It is either
                // replaced (its id reused and the old entry removed) or, when it is referenced and
                // not overridden, the import is renamed or dropped depending on option 1001.
                roleLoop: while (roleIterator.hasNext()) {
                  PermRolesSetupItem.RoleItem existingRole = (PermRolesSetupItem.RoleItem) roleIterator.next();
                  if (!existingRole.getName().equals(roleItem.getName())) {
                    continue;
                  }
                  boolean referenced = loadInfo != null && loadInfo.references.contains(existingRole);
                  if (!configTree.shouldOverride(roleItem, null) && referenced) {
                    if (loadInfo.options.getOption(1001) == 2) {
                      if (roleItem instanceof MutableInternalIdProvider) {
                        roleItem.setInternalId(Client.nextInternalId());
                      }
                      if (roleItem instanceof MutableNamedItem) {
                        // strip a trailing number and append the first free counter
                        String baseName = roleItem.getName();
                        int pos;
                        for (pos = baseName.length() - 1; pos >= 0
                          && Character.isDigit(baseName.charAt(pos)); pos--) {}
                        // pos > 0 keeps an all-digit name from being stripped down to an empty
                        // base.
                        if (pos != baseName.length() - 1 && pos > 0) {
                          baseName = baseName.substring(0, pos + 1);
                        } else if (!baseName.endsWith(" ")) {
                          baseName = baseName + " ";
                        }
                        int counter = 1;
                        while (true) {
                          String candidate = baseName + counter;
                          PermRolesSetupItem.RoleItem sameNamed = null;
                          for (PermRolesSetupItem.RoleItem role : (List<PermRolesSetupItem.RoleItem>) roles) {
                            if (candidate.equals(role.getName())) {
                              sameNamed = role;
                            }
                          }
                          if (sameNamed == null) {
                            roleItem.setName(candidate);
                            continue roleLoop;
                          }
                          counter++;
                        }
                      }
                      accepted = false;
                      continue;
                    }
                    accepted = false;
                    continue;
                  }
                  roleItem.setInternalId(existingRole.getInternalId());
                  if (referenced && existingRole instanceof SerializableReferenceProvider) {
                    loadInfo.references.add(existingRole);
                  }
                  roleIterator.remove();
                  break;
                }
                if (accepted) {
                  if (roleItem.getInternalId() == -1L) {
                    roleItem.setInternalId(Client.nextInternalId());
                  }
                  roles.add(roleItem);
                }
              } else if (tag.id == 145) {
                Workspace workspace = (Workspace) nd.getData();
                boolean accepted = true;
                NamedItemList workspaces = this.sandbox.getWorkspaces();
                long old_saved_id = workspace.getInternalId();
                Workspace existingWorkspace = null;
                for (Workspace candidate : (Iterable<Workspace>) workspaces) {
                  if (candidate.getName().equalsIgnoreCase(workspace.getName())
                    && candidate.getScope() == workspace.getScope()) {
                    existingWorkspace = candidate;
                    break;
                  }
                }
                if (existingWorkspace != null) {
                  boolean referenced = loadInfo != null && loadInfo.references.contains(existingWorkspace);
                  if (!configTree.shouldOverride(workspace, null) && referenced) {
                    if (loadInfo.options.getOption(1001) == 2) {
                      workspace.setId(Client.nextInternalId());
                      workspace.setTitle(NamedItemCollection.Utilities.uniqueName(workspaces, workspace.getName()));
                    } else {
                      accepted = false;
                    }
                  } else {
                    workspace.setId(existingWorkspace.getInternalId());
                    if (referenced) {
                      loadInfo.references.add((SerializableReferenceProvider) existingWorkspace);
                    }
                    this.loadedList.addReplacement(workspace, existingWorkspace.getLayout());
                    workspaces.remove(existingWorkspace);
                  }
                } else {
                  workspace.setId(Client.nextInternalId());
                }
                if (accepted) {
                  workspaces.add(workspace);
                }
                this.loadedMap.register(Long.valueOf(old_saved_id), workspace);
              } else {
                tmpCol = (NamedItemCollection) ((TagInfo) StaticContainer.getInstance().tagInfos.get(tag.id)).value();
              }
            }
            NamedItem loadableItem = (NamedItem) nd.getData();
            boolean overrideFlag = configTree.shouldOverride(loadableItem, null);
            if (tmpCol != null) {
              if (loadableItem instanceof CannedReportObject.CFG) {
                // The id is captured before loadItem because loading may reset it to 0. A reset id
                // is then treated as new: it gets state 2 and a fresh id, and the saved id is
                // mapped to the loaded object.
                long old_saved_id = ((CannedReportObject.CFG) loadableItem).getInternalId();
                tmpCol.loadItem(loadableItem, Boolean.valueOf(overrideFlag), loadInfo);
                if (((CannedReportObject) loadableItem).getInternalId() == 0L) {
                  ((CannedReportObject) loadableItem).setDBstate(2);
                  ((CannedReportObject) loadableItem).setInternalId(Client.nextInternalId());
                }
                this.loadedMap.register(Long.valueOf(old_saved_id), loadableItem);
              } else if (tmpCol instanceof ViewDefNamedItemList) {
                // An override temporarily forces duplicate action 1 for this single item. The
                // list's configured action is restored right after, so other view definitions keep
                // the user's choice.
                int originalDupAction = ((ViewDefNamedItemList) tmpCol).getDupAction();
                if (overrideFlag) {
                  ((ViewDefNamedItemList) tmpCol).setDupAction(1);
                }
                tmpCol.loadItem(loadableItem, Boolean.valueOf(overrideFlag), loadInfo);
                ((ViewDefNamedItemList) tmpCol).setDupAction(originalDupAction);
              } else if (tag.id == 141) {
                tmpCol.loadItem(loadableItem, Boolean.valueOf(overrideFlag), loadInfo);
                if (loadableItem instanceof PersistentObject) {
                  ((PersistentObject) loadableItem).setDBstate(5);
                }
                ((CostCategory) loadableItem).attach(this.sandbox);
              } else if (tag.id == 90) {
                this.sandbox.getFieldSetList().idMap = fieldSetMap;
                this.loadedMap.register(Long.valueOf(((FieldSetList.FieldSet) loadableItem).getInternalId()), loadableItem);
                tmpCol.loadItem(loadableItem, Boolean.valueOf(overrideFlag), loadInfo);
              } else {
                tmpCol.loadItem(loadableItem, Boolean.valueOf(overrideFlag), loadInfo);
              }
            }
            // These item types hold references that are resolved or remapped by loadedList after
            // all items have loaded.
            if (loadableItem instanceof NeedsFieldRemap
              || loadableItem instanceof StyleSheet.StyleSheetProvider
              || loadableItem instanceof FormsHolder
              || loadableItem instanceof SolutionBundle
              || loadableItem instanceof WorkSchedule
              || loadableItem instanceof MasterReport.ReportCategory
              || loadableItem instanceof UserRoleObject) {
              this.loadedList.add(loadableItem);
            }
          } else if (nd.isMasterReport()) {
            if (!reportsSkipped) {
              this.loadedList.add(nd.getData());
              forceReloadMetaData = true;
              this.loadedMap.register(Long.valueOf(((MasterReport) nd.getData()).getInternalId()), nd.getData());
            }
          } else if (nd.isTemplate()) {
            if (clientGUIOverride == -2) {
              if (Util.isInteractive()) {
                clientGUIOverride = importOptions.getOption(72);
              } else {
                clientGUIOverride = 2;
              }
            }
            if (clientGUIOverride != 3) {
              List l = (List) templateLists.get(tag);
              if (l == null) {
                try {
                  // The template list is created and locked on first use for each tag. If the lock
                  // fails, clientGUIOverride is set to 3 so the rest of the templates are skipped.
                  l = addTemplateList((ObjectTag) tag, templateLists, clientGUIOverride);
                } catch (LockException ce) {
                  hierDragType = ce.getLockOwner();
                  clientGUIOverride = 3;
                }
              }
              if (l != null) {
                l.add(nd.getData());
              }
            }
          } else {
            TagInfo tagInfo = (TagInfo) StaticContainer.getInstance().tagInfos.get(tag.id);
            PreferenceList prefs = this.sandbox.getPreferences().getLists()
              .getList(tagInfo.getPreferenceCategory(), tagInfo.getPreferenceKey(false));
            PreferenceItem prefItem = (PreferenceItem) nd.getData();
            // An owner id of 0 marks a shared preference, which means view preferences are saved
            // after commit.
            if (prefItem.getOwnerId() == 0L) {
              prefsChanged = true;
            }
            boolean accepted = true;
            long objectID = prefItem.getInternalId();
            PreferenceItem existingItem = prefs.findItem(prefItem.getName());
            if (existingItem != null) {
              boolean igualTo = loadInfo != null && loadInfo.references.contains(existingItem);
              if (!configTree.shouldOverride(prefItem, null) && igualTo) {
                if (loadInfo.options.getOption(1001) == 2) {
                  prefItem.setInternalId(-1L);
                  prefItem.getInternalId();
                  prefItem.setName(NamedItemCollection.Utilities.uniqueName(prefs, prefItem.getName()));
                } else {
                  accepted = false;
                }
              } else {
                prefItem.setInternalId(existingItem.getInternalId());
                if (igualTo && existingItem instanceof SerializableReferenceProvider) {
                  loadInfo.references.add((SerializableReferenceProvider) existingItem);
                }
                prefs.removeItem(existingItem);
              }
            } else {
              prefItem.setInternalId(Client.nextInternalId());
            }
            if (accepted) {
              prefs.addItem(prefItem);
              this.loadedMap.register(new Long(objectID), prefItem);
              this.loadedList.add(prefItem);
              if (prefItem.getOwnerId() != 0L || importOptions.getPreferenceSet() != null) {
                if (!itemsToLock.containsValue(33L) && hierDragType == -99L) {
                  try {
                    ViewPreferences myViewPreferences = ViewPreferences.lock(true);
                    if (myViewPreferences != null) {
                      this.viewPrefs.merge(this.sandbox, myViewPreferences,
                        myViewPreferences.getCorporateSets().getDefaultSet());
                    }
                    itemsToLock.addValue(33L);
                  } catch (LockException ce) {
                    hierDragType = ce.getLockOwner();
                  }
                }
                if (prefItem.getOwnerId() != 0L) {
                  attachToViewPreferences(prefItem);
                }
              }
            }
          }
        } else if (nd.isLeaf() && nd.isField() && !nd.isSelected()) {
          unmanaged = true;
        }
        // -99: nothing locked; -98: already reported
        if (hierDragType != -99L && hierDragType != -98L) {
          MessageDialog.showMessage(MessageFormat.format(resources.getString("_0_is_currently_locked_by"),
            tagName(tag.id), Util.getSandbox().getUserName(hierDragType)));
          hierDragType = -98L;
        }
      }
      // Both bits are set by lock calls earlier in this method; if either area was locked,
      // metadata is refreshed before views and reports are remapped against it.
      if ((lockMask & 0x80000000000000L) != 0L || (lockMask & 0x100000L) != 0L) {
        this.sandbox.getMetaData().refresh(this.sandbox);
      }
      if (loadIssueTypes || specialIssues) {
        if (loadInfo.issueTypes == null) {
          loadInfo.issueTypes = IssueTypeObject.load(false, false);
        }
        IssueType.refresh(this.sandbox);
      }
      ViewDefNamedItemList viewDefinitions = (ViewDefNamedItemList) this.sandbox.getViewDefinitions();
      if (tableNames != null) {
        viewDefinitions.setTableNames(tableNames);
      }
      IdentityHashSet set_view_ids = null;
      if (itemsToLock.containsValue(57L)) {
        set_view_ids = new IdentityHashSet<>();
        for (ViewDefinition definition : (List<ViewDefinition>) viewDefinitions.definitions) {
          definition.remap(viewDefinitions.idMap, set_view_ids);
        }
        this.sandbox.rebuildViewIndex();
      }
      this.loadedList.preload();
      this.loadedList.remapViews(viewDefinitions, set_view_ids);
      if (loadSecurity) {
        this.sandbox.reloadSecurity();
      }
      // Workflow items, ACLs and email templates with negative table ids are resolved to real
      // tables by name here, after views are loaded. Items whose view is missing or does not
      // support workflows are skipped.
      for (Object element : toBePostLoaded) {
        boolean ignore = false;
        if (element instanceof WorkFlowItem) {
          WorkFlowItem abstractWFAction = (WorkFlowItem) element;
          if (abstractWFAction.getTableId() < 0 && tableNames != null) {
            String tableName = tableNames.get(new Long(abstractWFAction.getTableId()));
            int id = this.sandbox.resolveTableId(tableName, abstractWFAction.getTableId());
            ViewFieldListProvider flp = this.sandbox.getViewProvider(id);
            if (flp != null && flp.supportsWorkflows()) {
              abstractWFAction.setTableId(((FieldListProvider.LoopOn) flp).loopTableId);
            } else {
              ignore = true;
              System.out.println("View not found or does not support workflows for WF Item import, tablename: "
                + tableName);
            }
          }
          if (!ignore) {
            WorkFlowSetupObject workflowManager = this.sandbox.getWorkFlowSetup();
            switch (importOptions.getOption(23)) {
              case 1:
                workflowManager.dupAction = 1;
                break;
              case 2:
                workflowManager.dupAction = 0;
                break;
              case 3:
                workflowManager.dupAction = 2;
                break;
              default:
                break;
            }
            workflowManager.addItem(this.sandbox, abstractWFAction, configTree.shouldOverride(abstractWFAction, null));
          }
          continue;
        }
        if (element instanceof WorkFlowACL) {
          WorkFlowACL acl = (WorkFlowACL) element;
          if (acl.getTableId() < 0 && tableNames != null) {
            String tableName = tableNames.get(new Long(acl.getTableId()));
            int id = this.sandbox.resolveTableId(tableName, acl.getTableId());
            ViewFieldListProvider flp = this.sandbox.getViewProvider(id);
            if (flp != null && flp.supportsWorkflows()) {
              acl.setTableId(((FieldListProvider.LoopOn) flp).loopTableId);
            } else {
              ignore = true;
              System.out.println("View not found or does not support workflows for WF ACL import, tablename: "
                + tableName);
            }
          }
          if (!ignore) {
            this.loadedList.add(element);
            this.sandbox.getWorkFlowSetup().addAcl(this.sandbox, acl, configTree.shouldOverride(acl, null));
          }
          continue;
        }
        if (element instanceof EmailNamedItem) {
          EmailNamedItem emailNamedItem = (EmailNamedItem) element;
          if (emailNamedItem.getTableId() < 0 && tableNames != null) {
            String tableName = tableNames.get(new Long(emailNamedItem.getTableId()));
            int id = this.sandbox.resolveTableId(tableName, emailNamedItem.getTableId());
            ViewFieldListProvider flp = this.sandbox.getViewProvider(id);
            if (flp != null && flp.supportsWorkflows()) {
              emailNamedItem.setTableId(((FieldListProvider.LoopOn) flp).loopTableId);
            } else {
              ignore = true;
              System.out.println("View not found or does not support workflows for WF Email import, tablename: "
                + tableName);
            }
          }
          if (!ignore) {
            emailObject.cfgLoadTemplateItem(this.sandbox, emailNamedItem.getTableId(), emailNamedItem,
              configTree.shouldOverride(emailNamedItem, null));
          }
          continue;
        }
        if (element instanceof CorporatePreferenceSet) {
          CorporatePreferenceSet rset = (CorporatePreferenceSet) element;
          boolean accepted = true;
          CorporatePreferenceSetList existing = this.viewPrefs.getCorporateSets();
          CorporatePreferenceSet theConflict = (CorporatePreferenceSet) existing.findByKey(rset.getLocalizableString());
          if (theConflict != null) {
            boolean igualTo = loadInfo != null && loadInfo.references.contains(theConflict);
            if (!configTree.shouldOverride(rset, null) && igualTo) {
              if (loadInfo.options.getOption(1001) == 2) {
                rset.setInternalId(-1L);
                rset.getInternalId();
                rset.setName(NamedItemCollection.Utilities.uniqueName(existing, rset.getName()));
              } else {
                accepted = false;
              }
            } else {
              rset.setInternalId(theConflict.getInternalId());
              if (igualTo && theConflict instanceof SerializableReferenceProvider) {
                loadInfo.references.add(theConflict);
              }
              existing.removeSet(theConflict);
              this.loadedList.addReplacement(rset, theConflict);
            }
          } else {
            rset.setInternalId(-1L);
            rset.getInternalId();
          }
          if (accepted) {
            NamedItemCollection.Utilities.makeUnique(existing, rset);
            existing.addSet(rset);
          }
          this.loadedList.add(rset);
          continue;
        }
        if (element instanceof AliasMapList.AliasMap) {
          ((NamedItemCollection) ((TagInfo) StaticContainer.getInstance().tagInfos.get(92)).value())
            .loadItem((NamedItem) element, Boolean.valueOf(configTree.shouldOverride(element, null)), loadInfo);
        }
      }
      this.loadedList.resolveDependencies();
      this.loadedList.remapFieldReferences();
      if (itemsToLock.containsValue(65L)) {
        this.sandbox.getStyleSheets().clear();
        this.sandbox.getStyleSheets().addAll(loadedStyleSheets);
      }
      if (itemsToLock.containsValue(33L)) {
        this.sandbox.setViewPreferences(this.viewPrefs);
      }
      if (itemsToLock.containsValue(37L)) {
        this.sandbox.getPlansMap().clear();
        this.sandbox.getPlansMap().addAll(loadedPlansMap);
      }
      // replace existing solution bundles by the imported ones
      Iterator importedBundles = this.loadedList.solutionBundles();
      while (importedBundles.hasNext()) {
        SolutionBundle importedBundle = (SolutionBundle) importedBundles.next();
        Iterator it2 = this.sandbox.getSolutionBundles().iterator();
        while (it2.hasNext()) {
          SolutionBundle existingBundle = (SolutionBundle) it2.next();
          if (importedBundle.getName().equals(existingBundle.getName())) {
            it2.remove();
          }
        }
        importedBundle.setSourceName(importOptions.getSourceName());
        this.sandbox.getSolutionBundles().add(importedBundle);
      }
      this.loadedList.setReloadReports(forceReloadMetaData);
      // The importing flag is always cleared, even if loading or commit throws.
      try {
        this.sandbox.setImporting(true);
        this.sandbox.updateKeys();
        this.loadedList.loadAll();
        if (forceReloadMetaData) {
          this.loadedList.loadReports(forceReloadMetaData, loadInfo);
        }
        this.sandbox.commit(lockMask);
        if (prefsChanged) {
          this.viewPrefs.save(this.sandbox, true);
        }
        Map tempberriesMap = new HashMap<>();
        if (!templateLists.isEmpty()) {
          for (List templateList : (Collection<List>) templateLists.values()) {
            // the template list itself comes first, then its reports
            Iterator it2 = templateList.iterator();
            // The first element of each template list is always the TemplateList itself; the
            // remaining elements are the reports collected for it.
            TemplateSetup.TemplateList existingTemplateList = (TemplateSetup.TemplateList) it2.next();
            if (it2.hasNext()) {
              while (it2.hasNext()) {
                Object report = it2.next();
                this.loadedMap.register(new Long(((MasterReport) report).getInternalId()), report);
                if (report instanceof TemplateSetup.TemplateMasterReport) {
                  ((TemplateSetup.TemplateMasterReport) report).prepare();
                }
                boolean handled = false;
                conflictCheck: {
                  if (clientGUIOverride != 0) {
                    Iterator it3 = existingTemplateList.getFormsIterator();
                    MasterReport masterSorceReport;
                    // Looks for an existing form with the same display string. If none is found,
                    // the report is added as new below.
                    do {
                      if (!it3.hasNext()) {
                        break conflictCheck;
                      }
                      masterSorceReport = (MasterReport) it3.next();
                    } while (!masterSorceReport.toString().equals(report.toString()));
                    // Override mode is changed per report for replace-marked or in-use forms and
                    // is restored afterwards, so one report's conflict does not change how the
                    // following ones are handled.
                    int prevClientGUIOverride = clientGUIOverride;
                    if (configTree.isMarkedReplace(report)) {
                      clientGUIOverride = 1;
                    } else if (this.sandbox.isInUse(masterSorceReport)) {
                      if (importOptions.getOption(1001) == 2) {
                        if (report instanceof TemplateSetup.TemplateMasterReport) {
                          ((TemplateSetup.TemplateMasterReport) report)
                            .rename(TemplateSetup.TemplateList.getUniqueName(existingTemplateList,
                              ((TemplateSetup.TemplateMasterReport) report).getName()));
                        }
                        handled = false;
                        break conflictCheck;
                      }
                      clientGUIOverride = 3;
                    }
                    if (clientGUIOverride == 1) {
                      masterSorceReport.copyFrom((MasterReport) report);
                      tempberriesMap.put(((MasterReport) report).getReportId(), report);
                      ((MasterReport) report).setReportId(masterSorceReport.getReportId());
                      handled = true;
                    } else if (clientGUIOverride == 3) {
                      handled = true;
                    } else {
                      String docName = masterSorceReport.toString();
                      int suf = 2;
                      boolean existingName = true;
                      String tentativeName = null;
                      while (existingName) {
                        // Picks the first free "name (n)" title, starting at n = 2, e.g. "Budget
                        // (2)" and then "Budget (3)".
                        tentativeName = MessageFormat.format("{0} ({1})", docName, Integer.toString(suf++));
                        existingName = false;
                        Iterator it3a = existingTemplateList.getFormsIterator();
                        while (it3a.hasNext()) {
                          if (it3a.next().toString().equals(tentativeName)) {
                            existingName = true;
                            break;
                          }
                        }
                      }
                      ((MasterReport) report).setTitle(tentativeName);
                    }
                    clientGUIOverride = prevClientGUIOverride;
                  }
                }
                if (report instanceof MasterReport) {
                  Map remapMap = this.loadedMap.getRemapMap();
                  if (remapMap != null) {
                    ((MasterReport) report).remap(this.sandbox, remapMap);
                  }
                  ((MasterReport) report).resolveContext(this.sandbox, new MasterReport.ContextProvider());
                }
                // Unhandled reports get a fresh id. The old id is kept in tempberriesMap so that
                // references elsewhere can be remapped by remapReports and postLoad.
                if (!handled) {
                  existingTemplateList.addForm(report);
                  long oldID = ((MasterReport) report).getReportId();
                  ((MasterReport) report).setReportId(Client.nextInternalId());
                  tempberriesMap.put(oldID, report);
                }
              }
            }
          }
          for (List templateList : (Collection<List>) templateLists.values()) {
            TemplateSetup.TemplateList templateDir = (TemplateSetup.TemplateList) templateList.iterator().next();
            templateDir.remapForms(this.sandbox, tempberriesMap);
            templateDir.save(true);
          }
        }
        this.loadedList.remapReports(tempberriesMap);
        this.sandbox.updateKeys();
        this.loadedList.postLoad(tempberriesMap);
        this.loadedList.applyPreferenceSet(importOptions.getPreferenceSet());
        if (forceReloadMetaData) {
          itemsToLock.addValue(11L);
          forceReloadMetaData = false;
        }
      } finally {
        this.sandbox.setImporting(false);
      }
      this.loadedList.complete();
      this.loadedList.save();
      this.loadedList.release();
      loadInfo.viewPreferences = this.viewPrefs;
      applyLoadInfo(loadInfo);
      if (itemsToLock.containsValue(33L)) {
        this.sandbox.getEventDispatcher().post(this, 109);
      }
      this.sandbox.getImportTracker().finish(this.sandbox);
      this.sandbox.completeImport();
    } finally {
      this.sandbox.getMetaData().importItems = null;
      this.sandbox.getFieldSetList().idMap = null;
      if (this.sandbox.getViewDefinitions() != null) {
        ((ViewDefNamedItemList) this.sandbox.getViewDefinitions()).reset();
      }
      this.sandbox.getEmailSetup().resetDupPrompt();
      boolean destroySession = false;
      if (templateLists != null && !templateLists.isEmpty()) {
        try {
          destroySession = true;
          for (List templateList : (Collection<List>) templateLists.values()) {
            ((TemplateSetup.TemplateList) templateList.get(0)).setMyLock(false);
          }
        } catch (Throwable t) {}
      }
      if (forceReloadMetaData) {
        try {
          destroySession = true;
          this.sandbox.getMetaData().reload();
        } catch (Throwable t) {}
      }
      releaseLoadInfo(loadInfo);
      // Name resolution, set during import, goes back to by-id mode.
      this.sandbox.setResolveMode(ResolveMode.BY_ID);
    }
  }
}
