package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.GenerateView;
import com.selsaza.psnext.dbinterface.TableColumnProcessor;
import com.selsaza.psnext.dbinterface.TableIndexProcessor;
import com.selsaza.psnext.dbinterface.ViewDefinition;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.framework.POSaver;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.projectplanner.GenerateProjectDataJob;
import com.selsaza.psnext.reports.CannedReportObject;
import com.selsaza.psnext.resourcemgr.RbsFormat;
import com.selsaza.psnext.servlet.ServletJobDefinition;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.PreferenceList;
import com.selsaza.psnext.util.ScalarArrayList;
import com.selsaza.psnext.util.ServletJobNamedItemList;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.ViewDefNamedItemList;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.ResourceBundle;

@SuppressWarnings(value = {"rawtypes", "unchecked"})
public class ConfigItems {

    public static ResourceBundle messages = ExtResourceBundle.getBundle("setup.ConfigItems");

    private static Log log = Log.getLog(ConfigItems.class);

    public static final BitSet allTags = new BitSet(148);

    public static final BitSet linkedTagSet;

    public static final BitSet fieldTagSet;

    public static final BitSet allTagSet;

    public Sandbox sandbox = Util.getSandbox();

    // Workspace component elements
    private ViewPreferences viewPreferences = Client.getWorkspace().getViewPreferences();

    private ServletJobNamedItemList servletJobs = new ServletJobNamedItemList();

    private ConfigItemsTree tree;
    private boolean modified = false;
    private String description = "";

    private Map<Long, String> names = null;
    private Map cache = null;
    private Map extraMapTwo = null;

    public boolean changed = false;

    public CfgLoadedList itemsToSave = new CfgLoadedList();

    /**
     * Save the items in the loaded list.
     */
    @SuppressWarnings("null")
    public static void saveItems(CFGLoadInfo info) {
        Sandbox sandbox = info.sandbox;
        ScalarArrayList itemsToSave = info.items;
        PermRolesSetupItem permItem = info.permRolesItem;
        ServletJobNamedItemList servletJobs = info.servletJobs;
        NamedItemList builtinJobs = info.cannedReports;
        ViewPreferences viewPreferences = info.viewPreferences;
        IssueTypeObject itemObj = info.issueTypes;
        HashSet currentRoles = info.roles;
        try {
            for (Iterator i = itemsToSave.iterator(); i.hasNext();) {
                // Each id selects one configuration area to persist; an id matching no branch is
                // still removed from the list below without being saved.
                long itemId = (Long) i.next();
                if (itemId == 37L) {
                    sandbox.saveResourceRoles(true);
                } else if (itemId == 41L) {
                    sandbox.saveRoleAuthorizations(true);
                }

                else if (itemId == 57L) {
                    boolean lock = Client.getLicense().enableViewDefinitions();
                    if (lock) {
                        // only if view definitions are enabled
                        sandbox.saveViewDefinitions(true);
                        ViewDefNamedItemList vdefs = (ViewDefNamedItemList) sandbox.getViewDefinitions();
                        // The added and removed keys are read from the list before the reset
                        // further down clears them, so this call has to stay ahead of that reset.
                        if (!ViewDefinition.createTables(vdefs.removedKeys, vdefs.addedItems)) {
                        }
                    }
                    ((ViewDefNamedItemList) sandbox.getViewDefinitions()).reset();
                }

                else if (itemId == 43L) {
                    boolean updateCodeParts = false;
                    boolean hasActive = false;
                    for (Iterator j = servletJobs.iterator(); j.hasNext();) {
                        ServletJobDefinition servletJobToSave = (ServletJobDefinition) j.next();
                        if (servletJobToSave.getDBstate() == 1) {
                            continue;
                        }
                        // View generation jobs keep their own view definition objects; each is
                        // swapped for the sandbox's current one so the job saves against the
                        // definition that was just stored.
                        if (servletJobToSave.jobType == 2 && Client.getLicense().enableViewDefinitions()) {
                            for (ListIterator<GenerateView.ViewDefItem> k = ((GenerateView.Params) servletJobToSave.parameters).items.listIterator(); k
                                    .hasNext();) {
                                GenerateView.ViewDefItem item = k.next();
                                ViewDefinition tempDef = item.definition;
                                // A definition added in this session is looked up first by table
                                // name, then the sandbox's stored one; a name found in neither is
                                // dropped from the job's items.
                                ViewDefinition def = (ViewDefinition) ((ViewDefNamedItemList) sandbox.getViewDefinitions()).addedByName
                                        .get(tempDef.getTableName());
                                if (def == null) {
                                    def = sandbox.findViewDefinition(tempDef.getTableName());
                                }
                                if (def == null) {
                                    // Removing through the ListIterator is what allows deletion
                                    // while the items list is being walked.
                                    k.remove(); // remove null view definitions
                                } else {
                                    item.definition = def; // update reference
                                }
                            }
                        }

                        // skip validation while saving
                        sandbox.skipValidation = true;
                        servletJobToSave.validate(sandbox);
                        // turn off skip validation flag
                        sandbox.skipValidation = false;

                        if (servletJobToSave.save()) {
                            updateCodeParts = true;
                        }
                        if (servletJobToSave.active) {
                            hasActive = true;
                        }
                    }
                    // Jobs are rescanned only when at least one save reported a change, and the no
                    // job server warning appears only if one of the jobs is also active.
                    if (updateCodeParts) {
                        if (hasActive) {
                            if (Client.getJobServerCount() == 0) {
                                MessageDialog.showMessage(ConfigItems.messages.getString("Jobs_will_not_run"), 2);
                            }
                        }
                        ServletJobDefinition.rescanServletJobs(0L);
                    }
                    servletJobs.resetDuplicateAction();
                } else if (itemId == 42L) {
                    for (Iterator j = builtinJobs.iterator(); j.hasNext();) {
                        CannedReportObject canned = (CannedReportObject) j.next();
                        if (canned.getDBstate() == 1) {
                            continue;
                        }
                        canned.setGroupTree(sandbox.getGroupTree());
                        canned.save();
                    }
                } else if (itemId == 39L) {
                    sandbox.saveSchedules(true);
                } else if (itemId == 21L) {
                    sandbox.saveTabs(true);
                } else if (itemId == 44L) {
                    sandbox.saveBpoPreferences(true);
                } else if (itemId == 38L) {
                    sandbox.savePlanningRoleUsers(true);

                } else if (itemId == 24L) {
                    sandbox.saveWbsElements(true);
                    GenerateProjectDataJob.activateWithConfirmation(sandbox,
                            64,
                            ConfigItems.messages.getString("Porfolio_changes_have_been"),
                            ConfigItems.messages.getString("The_Generate_Project_Data"));
                } else if (itemId == 32L) {
                    sandbox.saveReportSettings(true);
                } else if (itemId == 33L) {
                    // A corporate copy of the view preferences is saved, keyed by the current
                    // criteria key, and its lock is cleared before the remote save.
                    ViewPreferences local = new ViewPreferences(viewPreferences, new PreferenceList.CorpCriteria(viewPreferences.getCriteria()
                            .getKey()), true, true);
                    local.resetTaskGanttIds();
                    local.refreshAll(sandbox, false);
                    local.setInternalLock(0L);
                    local.saveRemote(false);
                } else if (itemId == 20L) {
                    List colErrors = new ArrayList();
                    if (info.exposedColumns != null && info.exposedColumns.size() > 0) {
                        colErrors = TableColumnProcessor.alterTableColumns(Util.getConnection(), Util.getDatabaseType(), info.exposedColumns,
                                null);
                        if (colErrors != null && !colErrors.isEmpty()) {
                            StringBuilder buf = new StringBuilder(ConfigItems.messages.getString("Exposed_Col_Errors"));
                            for (Iterator iter = colErrors.iterator(); iter.hasNext();) {
                                ColDef def = (ColDef) iter.next();
                                String tabName = def.getUnquotedTableName();
                                String colName = def.getUnquotedName();
                                Object[] args = new Object[] { colName, tabName };

                                // Error code 1 means the column already exists; codes 1 to 4 have
                                // their own messages and any other code gets the generic one.
                                switch (def.getErrorCode()) {
                                    case 1:
                                        buf.append(MessageFormat.format(ConfigItems.messages.getString("ALTER_ERROR_INSERT_COL_EXISTS"), args)).append("\n");
                                        break;
                                    case 2:
                                        buf.append(MessageFormat.format(ConfigItems.messages.getString("ALTER_ERROR_INSERT_COL_TYPE_MISMATCH"), args)).append("\n");
                                        break;
                                    case 3:
                                        buf.append(MessageFormat.format(ConfigItems.messages.getString("ALTER_ERROR_INSERT_EXCEPTION"), args)).append("\n");
                                        break;
                                    case 4:
                                        buf.append(MessageFormat.format(ConfigItems.messages.getString("ALTER_ERROR_INSERT_INVALID_TABLE"), args)).append("\n");
                                        break;
                                    default:
                                        buf.append(MessageFormat.format(ConfigItems.messages.getString("ALTER_ERROR_UNKOWN"), args)).append("\n");
                                        break;
                                }
                                // keep the setup when the column already exists
                                if (def.getErrorCode() != 1) {
                                    // This removes from the index list the same ColDef that was
                                    // reported, so index creation runs only on columns whose alter
                                    // succeeded or already existed.
                                    info.indexColumns.remove(def);
                                    DefaultField field = sandbox.getTable(def.getUnquotedTableName()).getField(def.getUnquotedName());
                                    if (field != null) {
                                        field.setColDef((ColDef) null);
                                    }
                                }
                            }
                            log.debug(buf.toString());
                            MessageDialog.showError(buf.toString());
                        }
                    }
                    // Indexes are built after the alter step so the error handling above has
                    // already pruned failed columns.
                    if (info.indexColumns != null && info.indexColumns.size() > 0) {
                        TableIndexProcessor.createTableIndexes(Util.getConnection(), Util.getDatabaseType(), info.indexColumns, null);

                    }
                    sandbox.saveExposedColumns(true);
                } else if (itemId == 34L) {
                    permItem.saveItems(true);
                } else if (itemId == 71L) {
                    sandbox.getChangeManagement().save(true);
                }

                else if (itemId == 31L) {
                    sandbox.saveFieldSetup(true, true);
                } else if (itemId == 2L) {
                    sandbox.saveDepartments(true);
                } else if (itemId == 18L) {
                    (new CurrencySetup.CurrencyList(sandbox.getCurrencies())).save(true);
                } else if (itemId == 19L) {
                    sandbox.saveCurrencySettings(true);
                } else if (itemId == 27L) {
                    RbsFormat rbsFormat = sandbox.getRbsFormat();
                    new POSaver(rbsFormat).save();
                } else if (itemId == 16L) {
                    itemObj.save(true);

                } else if (itemId == 8L) {
                    // Rates are prepared, saved, then refreshed from the sandbox, so the in-memory
                    // rates match what was stored.
                    sandbox.getRates().prepareSave();
                    sandbox.getRates().save(true);
                    sandbox.getRates().refresh(sandbox);
                } else if (itemId == 10L) {
                    sandbox.saveStepNames(true);
                } else if (itemId == 30L) {
                    TimeScale.save(0L, false);
                } else if (itemId == 40L) {
                    sandbox.getRoleRelations().save(true);
                } else if (itemId == 26L) {
                    sandbox.savePeriodicities(true);
                } else if (itemId == 65L) {
                    sandbox.saveDynamicDataFilters(true);
                } else if (itemId == 66L) {
                    // Security objects are reloaded before the permission roles are saved, and the
                    // caller's role set is restored afterwards.
                    sandbox.loadSecurityObjects((Class) null);
                    sandbox.savePermissionRoles(true);
                    sandbox.setCurrentRoles(currentRoles);
                } else if (itemId == 15L) {
                    sandbox.saveStatuses(true);
                } else if (itemId == 17L) {
                    sandbox.saveStepTemplates(true);
                } else if (itemId == 11L) {
                    // do the save.
                    sandbox.getGroupTree().save(sandbox);
                    // For group type 128 the tree is saved without a recalculation or change
                    // notification.
                    if (sandbox.groupType != 128L) {
                        (sandbox.getGroupTree()).recalculate(sandbox, true);
                        sandbox.getNotifier().notifyChange(sandbox, 37);
                    }
                } else if (itemId == 70L) {
                    sandbox.saveDynamicRates(true);
                }
                // Removal happens only after the item's branch returns, so when an exception
                // aborts the loop the failed id and every id after it stay in the list, while ids
                // already saved are gone.
                i.remove();
            }
        } catch (Throwable e) {
            ErrorProcessing.report(e);
        }
    }

    /**
     * Unlock the items in the loaded list.
     */

    public static void unlockItems(CFGLoadInfo info) {
        ScalarArrayList itemsToSave = info.items;
        Sandbox sandbox = info.sandbox;
        boolean changedViewPrefs = false;
        // The config changed event fires only when the list holds at least one item.
        if (!itemsToSave.isEmpty()) {
            if (itemsToSave.containsValue(41L)) {
                try {
                    sandbox.unlockRoleAuthorizations(false);
                } catch (Throwable th) {
                }
            }

            if (itemsToSave.containsValue(42L)) {
            }

            if (itemsToSave.containsValue(37L)) {
                try {
                    sandbox.unlockResourceRoles(false);
                } catch (Throwable th) {
                }
            }
            if (itemsToSave.containsValue(39L)) {
                try {
                    sandbox.unlockSchedules(false);
                } catch (Throwable th) {
                }
            }

            if (itemsToSave.containsValue(21L)) {
                try {
                    sandbox.unlockTabs(false);
                } catch (Throwable th) {
                }
            }
            if (itemsToSave.containsValue(44L)) {
                try {
                    sandbox.unlockBpoPreferences(false);
                } catch (Throwable th) {
                }
            }
            // Exposed columns are unlocked twice here and again below; both calls run when id 20
            // is present.
            if (itemsToSave.containsValue(20L)) {
                try {
                    sandbox.unlockExposedColumns(false);
                } catch (Throwable th) {
                }
            }

            if (itemsToSave.containsValue(38L)) {
                try {
                    sandbox.unlockPlanningRoleUsers(false);
                } catch (Throwable th) {
                }
            }
            if (itemsToSave.containsValue(24L)) {
                try {
                    sandbox.unlockWbsElements(false);
                } catch (Throwable th) {
                }
            }

            if (itemsToSave.containsValue(32L)) {
                try {
                    sandbox.unlockReportSettings(false);
                } catch (Throwable th) {
                }
            }
            if (itemsToSave.containsValue(33L)) {
                try {
                    ViewPreferences local = new ViewPreferences(info.viewPreferences, new PreferenceList.CorpCriteria(info.viewPreferences.getCriteria().getKey()),
                            true, true);
                    local.setMyLock(false);
                } catch (Throwable th) {
                }
            }
            if (itemsToSave.containsValue(20L)) {
                try {
                    sandbox.unlockExposedColumns(false);
                } catch (Throwable th) {
                }
            }
            if (itemsToSave.containsValue(34L)) {
                try {
                    info.permRolesItem.setMyLock(false);
                } catch (ExtException eee) {

                }
            }
            if (itemsToSave.containsValue(31L)) {
                try {
                    sandbox.getFieldSetup().setMyLock(false);
                } catch (ExtException eee) {

                }

            }
            // After unlocking, the currency list is saved with false, in the same way the other
            // areas are unlocked with false.
            if (itemsToSave.containsValue(18L)) {
                try {
                    sandbox.unlockCurrencies(false, true);

                    (new CurrencySetup.CurrencyList(sandbox.getCurrencies())).save(false);
                } catch (Throwable th) {
                }

            }
            if (itemsToSave.containsValue(19L)) {
                try {
                    sandbox.unlockCurrencySettings(false);
                } catch (ExtException eee) {

                } catch (Throwable th) {
                }
            }
            if (itemsToSave.containsValue(27L)) {
                try {
                    sandbox.getRbsFormat().setMyLock(false);
                } catch (ExtException eee) {

                }
            }
            if (itemsToSave.containsValue(8L)) {
                try {
                    sandbox.getRates().setMyLock(false);
                } catch (ExtException eee) {

                }

            }
            if (itemsToSave.containsValue(10L)) {
                try {
                    sandbox.unlockStepNames(false);
                } catch (ExtException eee) {

                } catch (Throwable th) {
                }
            }
            if (itemsToSave.containsValue(16L)) {
                try {
                    info.issueTypes.setMyLock(false);
                } catch (ExtException eee) {

                }
            }

            // The time scale is reloaded before saving with false, so local edits are discarded
            // instead of written.
            if (itemsToSave.containsValue(30L)) {
                try {
                    TimeScale.reload(false);
                    TimeScale.save(0L, false);
                } catch (Throwable th) {
                }
            }
            if (itemsToSave.containsValue(40L)) {
                try {
                    sandbox.getRoleRelations().setMyLock(false);
                } catch (ExtException eee) {

                }
            }

            if (itemsToSave.containsValue(57L)) {
                try {
                    sandbox.unlockViewDefinitions(false);
                    ((ViewDefNamedItemList) sandbox.getViewDefinitions()).reset();
                } catch (ExtException eee) {

                } catch (Throwable th) {
                }
            }

            if (itemsToSave.containsValue(26L)) {
                try {
                    sandbox.unlockPeriodicities(false);
                } catch (Throwable th) {
                }
            }
            if (itemsToSave.containsValue(70L)) {
                try {
                    sandbox.unlockDynamicRates(false);
                } catch (Throwable th) {
                }
            }
            if (itemsToSave.containsValue(15L)) {
                try {
                    sandbox.unlockStatuses(false);
                } catch (Throwable th) {
                }
            }
            if (itemsToSave.containsValue(66L)) {
                try {
                    sandbox.unlockPermissionRoles(false);
                } catch (Throwable th) {
                }
            }

            // This is reached for any non-empty list, whether or not any unlock succeeded.
            changedViewPrefs = true;
        }
        if (changedViewPrefs) {
            Client.fireConfigChanged(true);
        }
    }

    /**
     * Load Templates into a TemplateList and store it for the node.
     * 
     * @param srcNode
     *        contains a template id.
     * @param cachetwo
     *        stores the list holding the TemplateList for the node.
     */
    public List loadTemplates(ObjectTag srcNode, HashMap cachetwo, int doLock) throws Throwable {
        TemplateSetup.TemplateSetupDef TemplateSetupDef = (TemplateSetup.TemplateSetupDef) srcNode.getValue();

        TemplateSetup.TemplateList templateList = TemplateSetup.loadTemplateList(sandbox, TemplateSetupDef.getId(),
                true, false);

        LinkedNodeList associatedTemplates = new LinkedNodeList();
        associatedTemplates.add(templateList);
        // The node itself is the cache key, so loading the same node again replaces its earlier
        // entry.
        cachetwo.put(srcNode, associatedTemplates);
        if (doLock == 0) {
            templateList.clearAll();
        }

        return associatedTemplates;
    }

    // Static access to the instance's tree for callers that hold only the ConfigItems object.
    public static ConfigItemsTree getItemsTree(ConfigItems items) {
        return items.tree;
    }

    // Delegates to the instance's remapField with the field and its new column number.
    public static void applyField(ConfigItems items, Field oldField, int newCol) {
        items.remapField(oldField, newCol);
    }

    public static ViewPreferences getViewPreferences(ConfigItems items) {
        return items.viewPreferences;
    }

}
