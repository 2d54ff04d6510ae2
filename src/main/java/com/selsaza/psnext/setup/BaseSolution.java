/*
 * Holds one solution, a named and versioned set of configuration items, and manages it across its
 * lifetime. Members are collected from a checked item tree or added one at a time, then resolved
 * against a sandbox. On uninstall, items no other bundle shares are removed from the sandbox's
 * collections. A salted digest guards the solution, and the object round-trips through Java
 * externalization. Changes to member items are queued by type in a transient map and later
 * reconciled with the changed-item records in the database. Those writes use the sandbox last set
 * by init, attach or the copy constructor.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.costmgr.CostCategory;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ViewDefinition;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.framework.ClientObjectLoader;
import com.selsaza.psnext.framework.ConfigItemDataProvider;
import com.selsaza.psnext.framework.CorporatePreferenceSet;
import com.selsaza.psnext.framework.CustomEmail;
import com.selsaza.psnext.framework.DefaultUnitGroup;
import com.selsaza.psnext.framework.EmailNamedItem;
import com.selsaza.psnext.framework.EmailNamedItemList;
import com.selsaza.psnext.framework.FieldUpdater;
import com.selsaza.psnext.framework.FiscalTimeScale;
import com.selsaza.psnext.framework.InterLink;
import com.selsaza.psnext.framework.LogPreference;
import com.selsaza.psnext.framework.MatrixLookup;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SettableType;
import com.selsaza.psnext.framework.StyleSheet;
import com.selsaza.psnext.framework.UserRoleObject;
import com.selsaza.psnext.framework.Version;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.framework.customize.CustomCommandEventInfo;
import com.selsaza.psnext.framework.customize.ExternalCommandInfo;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.importexport.ExportScenario;
import com.selsaza.psnext.projectplanner.Portfolio;
import com.selsaza.psnext.projectplanner.ProjectValidationRule;
import com.selsaza.psnext.reports.CannedReportObject;
import com.selsaza.psnext.reports.CannedReportObject.CFG;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.reports.MasterReport.ReportCategory;
import com.selsaza.psnext.servlet.ServletJobDefinition;
import com.selsaza.psnext.setup.TemplateSetup.TemplateMasterReport;
import com.selsaza.psnext.util.DefaultPreferenceItem;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.InternalIdProvider;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.LocalizableNamedItem;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MutableInternalIdProvider;
import com.selsaza.psnext.util.MutableNamedItem;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.NamedItemCollection;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.PreferenceList;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.ScalarArrayList;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.ServletJobNamedItemList;
import com.selsaza.psnext.util.SolutionItem;
import com.selsaza.psnext.util.UnresolvableMode;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.workflow.WorkFlowItem;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.codec.binary.Base64;

/**
 * A solution's member set, version numbers, flags and digest are persisted through writeExternal.
 * The changed-item set and the pending change queue are transient and rebuilt by every constructor
 * and by init.
 */
public class BaseSolution implements java.io.Externalizable, SolutionItem {
    public static final long serialVersionUID = 1L;

    /**
     * -1 means no id has been assigned yet; init and getInternalId replace it with a new id, and
     * init turns any other negative id positive.
     */
    private long internalId = -1L;
    public LocalizableString localizedName = new LocalizableString();
    private int major;
    private int minor;
    private int revision;
    /**
     * Stored and serialized as given; no code here reads individual bits of it.
     */
    private long flags;
    private String code;
    private String note = "";
    private boolean exportable;
    private boolean modifiable;
    private boolean modified;
    /**
     * Base64 text of a 12-byte salt followed by the MD5 hash, written by encodeDigest; an empty
     * value together with empty plaintext passes verifyDigest.
     */
    public java.lang.String digest = "";
    /**
     * Null stands for "no members": removeReference resets it to null once the set empties, and
     * the read methods test for null before using it.
     */
    private SolutionItemSet members;

    /**
     * -1 means not cached, so getEffectiveMajor and getEffectiveMinor fall back to major and minor
     * on first use; readExternal and init set both caches directly.
     */
    private transient int cachedMajor = -1;
    private transient int cachedMinor = -1;

    private Version version;
    private List<ExpressionField> expressionFields;

    private Sandbox sandbox;

    /**
     * Changed items of this solution as loaded from the database.
     */
    private transient SolutionItemSet changedItems;

    /**
     * Changes not yet written to the database, indexed by item type. The inner
     * map holds the changed items; a value of true means the changed-item
     * record is to be deleted, false means it is to be written if the item is
     * a member of this solution.
     */
    private transient HashMap<Class, HashMap<SerializableReferenceProvider, Boolean>> pendingChanges;

    /**
     * Externalization creates instances through this public no-arg constructor, so the transient
     * change tracking must be built here; readExternal does not restore it.
     */
    public BaseSolution() {
        changedItems = new SolutionItemSet();
        pendingChanges = new HashMap<Class, HashMap<SerializableReferenceProvider, Boolean>>();
    }

    /**
     * Used to create the default BaseSolution which will contain all of the
     * items NOT in embedded solutions.
     * 
     * @param name
     * @param code
     */
    public BaseSolution(String name, String code, Sandbox sandbox) {
        // Passing a null tree leaves members null, and the version starts at 0.0 with the solution
        // exportable and modifiable.
        init(null, name, code, 0, 0, true, true, null, sandbox);
    }

    /**
     * Copy Constructor
     * 
     * @param precursor
     */
    public BaseSolution(BaseSolution precursor) {
        // cachedMajor and cachedMinor are not copied, so the copy starts at -1 and picks up major
        // and minor on first use.
        this.localizedName = new LocalizableString(precursor.localizedName);
        this.code = precursor.code;
        this.major = precursor.major;
        this.minor = precursor.minor;
        this.exportable = precursor.exportable;
        this.modifiable = precursor.modifiable;
        this.internalId = precursor.internalId;
        this.flags = precursor.flags;
        this.code = precursor.code;
        this.revision = precursor.revision;
        this.digest = precursor.digest;
        this.version = precursor.version;
        this.note = precursor.note;
        this.sandbox = precursor.sandbox;

        // The copy begins with empty change tracking; queued changes of the precursor are not
        // carried over.
        this.changedItems = new SolutionItemSet();
        this.pendingChanges = new HashMap<Class, HashMap<SerializableReferenceProvider, Boolean>>();

        // The copy gets its own member set, so adding or removing references on the copy leaves
        // the precursor unchanged, although the item objects themselves are shared.
        if (precursor.members == null) {
            this.members = null;
        } else {
            this.members = new SolutionItemSet();
            this.members.addAll(precursor.members);
        }

        // The copy always gets a non-null list, even when the precursor had none.
        expressionFields = new ArrayList<ExpressionField>();
        if (precursor.expressionFields != null) {
            expressionFields.addAll(precursor.expressionFields);
        }
    }

    /**
     * Initializes the solution; its members are taken from the checked items
     * of the given tree.
     */
    public void init(ConfigItemsTree tree, String name, String code, int major, int minor, boolean exportable, boolean modifiable, List<ExpressionField> fields, Sandbox sb) {
        // Collect the checked items of the tree
        if (tree != null) {
            // Preorder walk of the whole tree from the root, so checked nodes at every depth
            // become members, not just top-level ones.
            for (Enumeration enum1 = ((DefaultMutableTreeNode) tree.getModel().getRoot()).preorderEnumeration(); enum1.hasMoreElements();) {
                ConfigItemsTree.NodeData data = (ConfigItemsTree.NodeData) ((DefaultMutableTreeNode) enum1.nextElement()).getUserObject();
                if (data.isChecked()) {
                    Object item = data.getObject();

                    // Checked nodes holding other kinds of objects are skipped silently; members
                    // only ever holds SerializableReferenceProvider items.
                    if (item instanceof SerializableReferenceProvider) {
                        if (members == null) {
                            members = new SolutionItemSet();
                        }

                        members.add((SerializableReferenceProvider) item);
                    }
                }
            }
        }

        // A null name replaces the localized string with a fresh one rather than clearing the
        // existing one.
        if (name != null) {
            localizedName.setValue(name);
        } else {
            localizedName = new LocalizableString();
            localizedName.setValue(name);
        }
        this.code = code;
        this.major = major;
        this.minor = minor;
        // The caches are reset here so that getEffectiveMajor and getEffectiveMinor report the
        // version just set rather than an older cached one.
        this.cachedMajor = major;
        this.cachedMinor = minor;
        this.exportable = exportable;
        this.modifiable = modifiable;
        sandbox = sb;

        // Both -1 and 0 count as unassigned and get a fresh id; any other negative id is mirrored,
        // so -42 becomes 42.
        if (internalId == -1 || internalId == 0) {
            internalId = Client.nextInternalId();
        } else if (internalId < 0) {
            internalId = -1 * internalId;
        }

        // A null list keeps whatever expression fields were already present instead of clearing
        // them.
        if (fields != null) {
            expressionFields = new ArrayList<ExpressionField>();
            expressionFields.addAll(fields);
        }

        // Re-initialising drops any loaded changed items and any queued changes.
        changedItems = new SolutionItemSet();
        pendingChanges = new HashMap<Class, HashMap<SerializableReferenceProvider, Boolean>>();
    }

    /**
     * @param precursor the solution to copy, may be null
     * @return a copy of the solution, or null if precursor is null
     */
    public static BaseSolution copyOf(BaseSolution precursor) {
        if (precursor == null) {
            return null;
        }
        return new BaseSolution(precursor);
    }

    @Override
    public Object clone() {
        // Returns a copy made by the copy constructor, with the same sharing and caching
        // behaviour.
        return new BaseSolution(this);
    }

    // ====================== Basic data ===============================

    @Override
    public void setName(String name) {
        // Guards against a null localized string, which the other accessors such as getName do not
        // do.
        if (localizedName == null) {
            localizedName = new LocalizableString();
        }
        localizedName.setValue(name);
    }

    @Override
    public String getName() {
        return localizedName.getLocalized();
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * @param major the major to set
     */
    public void setMajor(int major) {
        this.major = major;
    }

    /**
     * @return the major
     */
    public int getMajor() {
        return major;
    }

    /**
     * @param minor the minor to set
     */
    public void setMinor(int minor) {
        this.minor = minor;
    }

    /**
     * @return the minor
     */
    public int getMinor() {
        return minor;
    }

    /**
     * @return the cachedMajor
     */
    public int getEffectiveMajor() {
        // Lazily falls back to the stored major once, then keeps returning the cached value until
        // setCachedMajor changes it.
        if (cachedMajor < 0) {
            cachedMajor = major;
        }
        return cachedMajor;
    }

    public void setCachedMajor(int cachedMajor) {
        this.cachedMajor = cachedMajor;
    }

    /**
     * @return the cachedMinor
     */
    public int getEffectiveMinor() {
        // Same lazy fallback as getEffectiveMajor, using minor.
        if (cachedMinor < 0) {
            cachedMinor = minor;
        }
        return cachedMinor;
    }

    /**
     * @param cachedMinor the cachedMinor to set
     */
    public void setCachedMinor(int cachedMinor) {
        this.cachedMinor = cachedMinor;
    }

    /**
     * @return The full version string
     */
    public String getVersionString() {
        // The minor part is zero-padded to two digits, e.g. major 5, minor 3, revision 7 gives
        // "5.03-7", while minor 12 gives "5.12-7".
        return "" + getMajor() + "." + ((getMinor() + "").length() < 2 ? "0" : "") + getMinor() + "-" + getRevision();
    }

    public void setModifiable(boolean value) {
        modifiable = value;
    }

    public boolean isModifiable() {
        return modifiable;
    }

    /**
     * Enabled state is the exportable flag; there is no separate enabled field.
     */
    public boolean isEnabled() {
        return exportable;
    }

    public void setExportable(boolean value) {
        exportable = value;
    }

    /**
     * Checks to see if this solution bundle references the given item
     * 
     * @param item The item to check against
     * @return true if the bundle references the item, otherwise false
     */
    @Override
    public boolean referencesItem(Object item) {
        // Membership is tested with the set's contains, so the match depends on how
        // SolutionItemSet compares items.
        if (members != null) {
            return members.contains(item);
        }

        return false;
    }

    /**
     * Checks for equivalent items that already exists in this solution, compare
     * for Field by name, MasterReport by name and TemplateSetup.
     * TemplateMasterReport by name + internal id
     * 
     * @param item The item to check against
     * @return true if equivalent item is found, otherwise false
     */
    public boolean containsEquivalent(Object item) {
        // Only MasterReport and Field items can have an equivalent; anything else returns false
        // without scanning.
        if (!(item instanceof MasterReport || item instanceof Field)) {
            return false;
        }

        if (members != null) {
            for (Object member : members) {
                // The template pair is tested first, so two TemplateMasterReport objects match
                // only when both name and template type agree. If only one of the pair is a
                // template, the plain MasterReport and Field name checks are tried next.
                if ((item instanceof TemplateMasterReport) && (member instanceof TemplateMasterReport)) {
                    if (((TemplateMasterReport) member).getName().equals(((TemplateMasterReport) item).getName()) && (((TemplateMasterReport) member).getTemplateType() == ((TemplateMasterReport) item).getTemplateType())) {
                        return true;
                    }
                } else if ((item instanceof MasterReport) && (member instanceof MasterReport)) {
                    if (((MasterReport) member).getName().equals(((MasterReport) item).getName())) {
                        return true;
                    }
                } else if ((item instanceof Field) && (member instanceof Field)) {
                    if (((Field) member).getName().equals(((Field) item).getName())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /****************************************************************************
     * CFG Item reference (and removal) code.
     */
    public boolean addReference(Object item) {
        // Null and non-SerializableReferenceProvider items are rejected with false, and the member
        // set is created on the first accepted item.
        if (item == null) {
            return false;
        }

        // The return value is whatever the set's add reports for this item.
        if (item instanceof SerializableReferenceProvider) {
            if (members == null) {
                members = new SolutionItemSet();
            }
            return members.add((SerializableReferenceProvider) item);
        }

        return false;
    }

    /**
     * @param item the item to remove from this bundle's list
     * @return true if an item was removed from this bundle's list, else returns
     *         false
     */
    public boolean removeReference(Object item) {
        boolean found = false;

        // Nothing happens when members is already null, including no removal from
        // expressionFields.
        if ((item != null) && (members != null)) {
            found = members.remove(item);

            // kill the reference list if no more configuration items
            if (members.isEmpty()) {
                members = null;
            }

            // An expression field is also dropped from the stored expression field list, so it is
            // not written back with the bundle.
            if (item instanceof ExpressionField) {
                if (expressionFields != null) {
                    expressionFields.remove(item);
                }
            }
        }

        return found;
    }

    /**
     * Removes from this bundle the items that other bundles also reference,
     * except for those contained in exceptItems.
     * 
     * @param sb
     * @param exceptItems
     * @return true as soon as an item is found that no other bundle
     *         references, otherwise false
     */
    public boolean pruneSharedItems(Sandbox sb, SolutionItemSet exceptItems) {
        // Works on members in place: each item, other than those in exceptItems, that some other
        // bundle also references is removed.
        if (members != null) {
            for (Iterator itr = members.iterator(); itr.hasNext();) {
                SerializableReferenceProvider item = (SerializableReferenceProvider) itr.next();

                if ((exceptItems == null) || !exceptItems.contains(item)) {
                    // Bundle references the item. Iterate over bundles
                    // to find other referencing bundles.
                    boolean sharedWith = false;
                    // Other bundles are identified by name, so a bundle with the same name as this
                    // solution is never treated as a sharer.
                    for (SolutionBundle sb1 : (Iterable<SolutionBundle>) sb.getSolutionBundles()) {
                        if (!sb1.getName().equals(getName())) {
                            // Not the same bundle.
                            if (sb1.referencesItem(item)) {
                                // Shares it. Flag and break.
                                sharedWith = true;
                                // The item is removed through the iterator so the scan of members
                                // can continue safely.
                                itr.remove();
                                break;
                            }
                        }
                    }

                    // The scan stops at the first unshared item, so shared items that come after
                    // it are not pruned on this call.
                    if (!sharedWith) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Deletes all items referenced by this bundle except those that are also
     * referenced by other solutions.
     * 
     * @param data the load data used to delete the items
     * @param exceptItems if non-null, then the items referenced by the
     *            provided SolutionItemSet will not be deleted.
     * @return the load flags of the load data, combined with those of the
     *         lists loaded here
     */
    public long uninstallItems(CFGLoadInfo data, SolutionItemSet exceptItems) throws Throwable {
        // The sandbox, scalar check list and lock mask come from the load data. The check list
        // records which collections were already locked or loaded, so each lock is taken once per
        // load even across several solutions. Each lock result is ORed into the running mask that
        // is returned.
        final Sandbox sb = data.sandbox;
        final ScalarArrayList checkList = data.scalars;
        long internalIdCnavas = data.internalId;

        // Export scenarios are tracked with this local flag instead of the check list, so they are
        // reloaded once per call.
        boolean doneExportInit = false;
        // Prompting, warnings and dialogs are turned off for the whole removal, and the saved
        // settings are restored in the finally block even on failure.
        final boolean promptingEnabled = Util.isPromptingEnabled();
        final boolean warningsEnabled = Util.isWarningsEnabled();
        Util.setPromptingEnabled(false);
        Util.setWarningsEnabled(false);
        MessageDialog.suppressDialogs();
        try {
            // Disconnect the solution's config items from the solution.
            if (members == null) {
                // With no members nothing is locked, and the mask is returned unchanged.
                return internalIdCnavas; // done
            }

            for (Iterator itr = members.iterator(); itr.hasNext();) {
                SerializableReferenceProvider pObj = (SerializableReferenceProvider) itr.next();

                // Excepted items stay both in members and in the sandbox.
                if ((exceptItems != null) && exceptItems.contains(pObj)) {
                    continue;
                }

                // Check to see if this item is used by other solutions.
                boolean isShared = false;
                // A shared item is dropped from this solution but left in the sandbox for the
                // other bundle.
                for (SolutionBundle sb1 : (Iterable<SolutionBundle>) sb.getSolutionBundles()) {
                    if (!sb1.getName().equals(getName())) {
                        // Not the same bundle.
                        if (sb1.referencesItem(pObj)) {
                            // Shares it. Flag and break.
                            isShared = true;
                            itr.remove();
                            break;
                        }
                    }
                }

                if (isShared) {
                    continue; // ignore
                }

                // Holds the sandbox copy resolved from the member reference; most branches remove
                // that resolved object rather than the reference itself.
                SerializableReferenceProvider tObj = null;

                // Otherwise will consider this a valid reference, so remove it.
                if (pObj instanceof CannedReportObject.CFG) {
                    // Without a named item list the canned report cannot be handled, so it is
                    // skipped and stays a member.
                    if (data.namedItems == null) {
                        continue; // ignore
                    }

                    // An empty list means the canned report configurations were never loaded, so
                    // all of them are loaded once and marked in the check list.
                    if (data.namedItems.isEmpty()) {
                        // Reports have not been loaded.
                        ArrayList items = CannedReportObject.loadAllConfigs(sb);
                        data.namedItems.addAll(items);
                        checkList.addValue(42L);
                    }

                    // The loaded configuration is found by name and given a DB state instead of
                    // being removed from the list, leaving the actual delete to the later save.
                    CannedReportObject cfg = (CannedReportObject) data.namedItems.getByName(((NamedItem) pObj).getName());

                    if (cfg != null) {
                        cfg.setDBstate(4);
                    }
                } else if (pObj instanceof CorporatePreferenceSet) {
                    // The remote corporate preferences are loaded only the first time, then merged
                    // into the current view preferences so the removal works on a complete set.
                    ViewPreferences prefs = sb.getPreferences().getViewPreferences();
                    ViewPreferences loadedPrefs = null;
                    if (!checkList.containsValue(33L)) {
                        loadedPrefs = ViewPreferences.loadCorporateRemote(true);
                    }

                    tObj = pObj.resolve(sb);

                    if (loadedPrefs != null) {
                        prefs.mergeFrom(sb, loadedPrefs, loadedPrefs.getCorporateSets().createAllSetItemIdSet());
                        sb.setViewPreferences(prefs);
                    }

                    // The resolved preference set is removed from the sandbox's corporate
                    // preference sets.
                    sb.getCorporatePreferenceSets().removeItem((CorporatePreferenceSet) tObj);

                    checkList.addValue(33L);
                } else if (pObj instanceof CostCategory) {
                    // This is actually in the default unit list
                    if (!checkList.containsValue(17L)) {
                        // Cost categories and default unit groups use the same check value and
                        // lock mask, so whichever comes first takes the single lock for both.
                        internalIdCnavas |= sb.lock(2L, internalIdCnavas);
                    }

                    tObj = pObj.resolve(sb);
                    if (tObj != null) {
                        sb.getCostCategory(((CostCategory) tObj).getInternalId()).setDBstate(4);
                    }

                    checkList.addValue(17L);
                } else if (pObj instanceof CustomCommandEventInfo) {
                    // Custom command events and external commands share one check value and lock
                    // and are removed from the same external command list.
                    if (!checkList.containsValue(26L)) {
                        internalIdCnavas |= sb.lock(2147483648L, internalIdCnavas);
                    }

                    tObj = pObj.resolve(sb);

                    sb.getExternalCommands().remove(tObj);

                    checkList.addValue(26L);
                } else if (pObj instanceof ExternalCommandInfo) {
                    if (!checkList.containsValue(26L)) {
                        internalIdCnavas |= sb.lock(2147483648L, internalIdCnavas);
                    }

                    tObj = pObj.resolve(sb);

                    sb.getExternalCommands().remove(tObj);

                    checkList.addValue(26L);
                } else if (pObj instanceof CustomEmail) {
                    if (!checkList.containsValue(19L)) {
                        internalIdCnavas |= sb.lock(17179869184L, internalIdCnavas);
                    }

                    // Batch and custom emails live in separate lists; the flag of the member picks
                    // the list to search.
                    Vector customEmails = ((CustomEmail) pObj).isBatch() ? sb.getEmailManager().getBatchList() : sb.getEmailManager().getCustomList();

                    for (Iterator citr = customEmails.iterator(); citr.hasNext();) {
                        CustomEmail customEmail = (CustomEmail) citr.next();

                        // A match needs both the same name and the same internal id; only the
                        // first match is removed, and the localized copies are removed whether or
                        // not a match was found.
                        if (customEmail.getName().equals(((CustomEmail) pObj).getName()) && (customEmail.getInternalId() == ((CustomEmail) pObj).getInternalId())) {
                            customEmails.remove(customEmail);
                            break;
                        }
                    }

                    sb.getEmailManager().removeLocalizedEmails((CustomEmail) pObj);
                    checkList.addValue(19L);
                } else if (pObj instanceof DefaultPreferenceItem) {
                    // Every preference list is scanned until the first item with the same internal
                    // id is found. No lock or check value is used for these items.
                    Object item = null;

                    ViewPreferences prefs = sb.getPreferences().getViewPreferences();

                    for (Iterator listItr = prefs.iterateAllLists(); listItr.hasNext() && item == null;) {
                        PreferenceList list = (PreferenceList) listItr.next();

                        for (Iterator refItr = list.iterator(); refItr.hasNext() && item == null;) {
                            DefaultPreferenceItem setupItem = (DefaultPreferenceItem) refItr.next();

                            if (setupItem.getInternalId() == ((DefaultPreferenceItem) pObj).getInternalId()) {
                                list.removeItem((DefaultPreferenceItem) pObj);
                                item = setupItem;
                            }
                        }
                    }
                } else if (pObj instanceof DefaultUnitGroup) {
                    // Shares the check value and lock mask with cost categories.
                    if (!checkList.containsValue(17L)) {
                        internalIdCnavas |= sb.lock(2L, internalIdCnavas);
                    }

                    tObj = pObj.resolve(sb);

                    if (tObj != null) {
                        ((PersistentObject) sb.getUnitGroup(((DefaultUnitGroup) tObj).getInternalId())).setDBstate(4);
                    }

                    checkList.addValue(17L);
                } else if (pObj instanceof EmailNamedItem) {
                    if (!checkList.containsValue(19L)) {
                        internalIdCnavas |= sb.lock(17179869184L, internalIdCnavas);
                    }

                    // FDP templates are grouped by email type, and the first template with the
                    // same name in that group is removed.
                    int emailtype = ((EmailNamedItem) pObj).getType();
                    EmailNamedItemList emailTemplates = sb.getEmailManager().getFdpTemplateList(emailtype);
                    for (Iterator citr = emailTemplates.iterator(); citr.hasNext();) {
                        EmailNamedItem fdpEmailTemplate = (EmailNamedItem) citr.next();

                        if (fdpEmailTemplate.getName().equals(((EmailNamedItem) pObj).getName())) {
                            emailTemplates.remove(fdpEmailTemplate);
                            break;
                        }
                    }
                    sb.getEmailManager().removeLocalizedEmails((EmailNamedItem) pObj);
                    checkList.addValue(19L);
                } else if (pObj instanceof ExportScenario) {
                    // All export scenarios are loaded before the first one is resolved, so later
                    // resolves in this call find loaded data.
                    if (!doneExportInit) {
                        sb.loadExportScenarios(true, true);
                        doneExportInit = true;
                    }

                    tObj = pObj.resolve(sb);

                    if (tObj != null) {
                        sb.getExportScenarios().remove(sb.getExportScenarios().getByName(((ExportScenario) tObj).getName()));
                    }

                    // Marked in the check list without a lock; the check value is not consulted
                    // here.
                    checkList.addValue(41L);
                } else if (pObj instanceof Field) {
                    // View definitions use the same check value and lock mask in uninstall, so the
                    // lock is taken once for both.
                    if (!checkList.containsValue(20L)) {
                        internalIdCnavas |= sb.lock(262144L, internalIdCnavas);
                    }

                    tObj = pObj.resolve(sb);
                    // Only user fields are taken out of the field provider and the field registry;
                    // other fields are just dropped from this solution.
                    if ((tObj != null) && ((Field) tObj).isUserField()) {
                        sb.getFieldProvider(((Field) tObj).getProviderId()).removeField((Field) tObj);
                        sb.getFieldRegistry().removeField((Field) tObj);

                        // A field that still has columns under a real provider (id above -1)
                        // aborts the whole removal with an exception after it has been
                        // unregistered.
                        if ((((DefaultField) tObj).getColumns() != null) && (((Field) tObj).getProviderId() > -1)) {
                            throw new ExtException("Need to remove field columns.");
                        }

                        checkList.addValue(20L);
                    }
                } else if (pObj instanceof FieldUpdater) {
                    // Only dropped from the solution
                } else if (pObj instanceof FiscalTimeScale) {
                    if (!checkList.containsValue(21L)) {
                        internalIdCnavas |= sb.lock(4L, internalIdCnavas);
                    }

                    tObj = pObj.resolve(sb);

                    sb.getFiscalTimeScales().remove(tObj);

                    checkList.addValue(21L);
                } else if (pObj instanceof InterLink.Map) {
                    // Inter-link maps are removed by their resolved object from the sandbox list.
                    if (!checkList.containsValue(44L)) {
                        internalIdCnavas |= sb.lock(134217728L, internalIdCnavas);
                    }

                    tObj = pObj.resolve(sb);

                    sb.getInterLinkMaps().remove(tObj);

                    checkList.addValue(44L);
                } else if (pObj instanceof LogPreference) {
                    if (!checkList.containsValue(39L)) {
                        internalIdCnavas |= sb.lock(16777216L, internalIdCnavas);
                    }

                    tObj = pObj.resolve(sb);

                    sb.getLogPreferences().remove(tObj);

                    checkList.addValue(39L);

                } else if (pObj instanceof MatrixLookup) {
                    if (!checkList.containsValue(37L)) {
                        internalIdCnavas |= sb.lock(4194304L, internalIdCnavas);
                    }

                    tObj = pObj.resolve(sb);

                    sb.getMatrixLookups().remove(tObj);

                    // After a matrix lookup is removed, the lookup cache is rebuilt so it no
                    // longer serves the removed entry.
                    sb.getMatrixLookupCache().rebuild(sb);

                    checkList.addValue(37L);
                } else if (pObj instanceof NonProjectItem) {
                    // Only dropped from the solution
                } else if (pObj instanceof Portfolio) {
                    if (!checkList.containsValue(24L)) {
                        internalIdCnavas |= sb.lock(32768L, internalIdCnavas);
                    }

                    tObj = pObj.resolve(sb);

                    sb.getPortfolios().remove(tObj);

                    checkList.addValue(24L);
                } else if (pObj instanceof ProjectValidationRule) {
                    if (!checkList.containsValue(10L)) {
                        internalIdCnavas |= sb.lock(281474976710656L, internalIdCnavas);
                    }

                    tObj = pObj.resolve(sb);

                    sb.getValidationRules().remove(tObj);

                    checkList.addValue(10L);
                } else if (pObj instanceof PermRolesSetupItem.RoleItem) {
                    // Roles are loaded once per load data and reused by later role items.
                    if (data.permRoles == null) {
                        // Roles have not been loaded.
                        data.permRoles = PermRolesSetupItem.loadRemote(true);
                    }

                    // Roles are grouped under a combined id; within that group the first role with
                    // the same name is removed.
                    int id = ((PermRolesSetupItem.RoleItem) pObj).combinedIds();
                    PermRolesSetupItem.RoleItem item = null;

                    List roleList = data.permRoles.getItemsAt(id);
                    if (roleList != null) {
                        for (Iterator roleItr = roleList.iterator(); roleItr.hasNext();) {
                            item = (PermRolesSetupItem.RoleItem) roleItr.next();

                            if (item.getName().equals(((PermRolesSetupItem.RoleItem) pObj).getName())) {
                                roleList.remove(item);
                                break;
                            }
                        }
                    }

                    checkList.addValue(34L);
                } else if (pObj instanceof ServletJobDefinition) {
                    // A null list is only created here and not filled, so the loop below finds no
                    // jobs to mark on this first call.
                    if (data.servletJobs == null) {
                        data.servletJobs = new ServletJobNamedItemList();
                    } else if (!data.servletJobs.getSuppressDuplicatePrompt()) {
                        // Load all the servlet jobs into the list.
                        ArrayList jobs = new ArrayList();

                        data.servletJobs.setTitle(ServletJobSetup.helpKey);

                        // All servlet job definitions are read from the database into a temporary
                        // list before being filtered.
                        PersistentObject.selectFromDB(sb, jobs, null, ServletJobDefinition.class.getName());

                        for (Iterator jItr = jobs.iterator(); jItr.hasNext();) {
                            ServletJobDefinition jobDef = (ServletJobDefinition) jItr.next();

                            // Only jobs with a non-negative id are kept, and jobs of type 2 only
                            // when the server settings enable view definitions; each kept job is
                            // validated and given a DB state.
                            if ((jobDef.internalId >= 0) && ((jobDef.jobType != 2) || ((jobDef.jobType == 2) && Client.getServerSettings().enableViewDefinitions()))) {
                                jobDef.validate(sb);
                                jobDef.setDBstate(1);
                                data.servletJobs.add(jobDef);
                            }
                        }

                        // Setting this flag prevents the job list from being reloaded for the next
                        // job in the same load.
                        data.servletJobs.setSuppressDuplicatePrompt(true);
                    }

                    // Alter the named item list so that all the named items
                    // removed by this method will be removed during apply
                    for (Iterator<ServletJobDefinition> sItr = data.servletJobs.iterator(); sItr.hasNext();) {
                        ServletJobDefinition se = sItr.next();

                        // Jobs are matched by internal id and given a DB state, which the apply
                        // step later reads.
                        if (((ServletJobDefinition) pObj).internalId == se.internalId) {
                            se.setDBstate(4);
                        }
                    }
                    checkList.addValue(43L);
                } else if (pObj instanceof SettableType) {
                    // Settable types are grouped by provider id, so the resolved type is removed
                    // from its own provider's list.
                    if (!checkList.containsValue(8L)) {
                        internalIdCnavas |= sb.lock(140737488355328L, internalIdCnavas);
                    }

                    tObj = pObj.resolve(sb);

                    if (tObj != null) {
                        sb.getSettableTypes(((SettableType) tObj).getProviderId()).remove(tObj);
                    }

                    checkList.addValue(8L);
                } else if (pObj instanceof TemplateMasterReport) {
                    // Template master reports are handed to the sandbox without a lock or check
                    // value.
                    sb.removeTemplateMasterReport((TemplateMasterReport) pObj);
                } else if (pObj instanceof MasterReport) {
                    // Master reports and report categories share one check value and lock, and the
                    // reports are loaded together with the lock, once.
                    if (!checkList.containsValue(11L)) {
                        internalIdCnavas |= sb.lock(4503599627370496L, internalIdCnavas);
                        sb.getReportManager().loadReports(sb);
                        checkList.addValue(11L);
                    }

                    tObj = pObj.resolve(sb);
                    if (tObj != null) {
                        // The report is recorded as removed before it leaves the report list.
                        sb.getReportManager().getRemovedReports().add(tObj);
                        sb.getReportManager().getReports().remove(tObj);
                    }
                } else if (pObj instanceof ReportCategory) {

                    if (!checkList.containsValue(11L)) {
                        internalIdCnavas |= sb.lock(4503599627370496L, internalIdCnavas);
                        sb.getReportManager().loadReports(sb);
                        checkList.addValue(11L);
                    }

                    tObj = pObj.resolve(sb);

                    // resize the category list so the entry for tObj is
                    // removed.
                    Object categoryList[] = sb.getReportManager().getCategories();
                    // The copy is one slot shorter and skips the resolved category by identity;
                    // for [A, B, C] with B resolved, the new list is [A, C].
                    Object newList[] = new Object[categoryList.length - 1];

                    boolean found = false;

                    for (int i = 0, j = 0; i < categoryList.length; i++) {
                        if (categoryList[i] == tObj) {
                            found = true;
                        } else if (j < newList.length) {
                            newList[j++] = categoryList[i];
                        }
                    }

                    // If the category was not found, the shortened copy is thrown away and the
                    // original list stays.
                    if (found) {
                        sb.getReportManager().setCategories(newList);
                    }

                } else if (pObj instanceof StyleSheet) {
                    if (!checkList.containsValue(65L)) {
                        internalIdCnavas |= sb.lock(562949953421312L, internalIdCnavas);
                    }

                    tObj = pObj.resolve(sb);

                    sb.getStyleSheets().remove(tObj);

                    checkList.addValue(65L);
                } else if (pObj instanceof TimeRuleItem) {
                    // Only dropped from the solution
                } else if (pObj instanceof TimeRuleSetItem) {
                    // Only dropped from the solution
                } else if (pObj instanceof ViewDefinition) {
                    // View definitions stay in the solution; uninstall()
                    // removes them
                    continue;
                } else if (pObj instanceof WorkFlowItem) {
                    // Workflow items are grouped by kind, so the resolved item is removed from the
                    // list for its own kind.
                    if (!checkList.containsValue(32L)) {
                        internalIdCnavas |= sb.lock(1048576L, internalIdCnavas);
                    }

                    tObj = pObj.resolve(sb);

                    if (tObj != null) {
                        sb.getWorkFlowItems(((WorkFlowItem) tObj).getKind()).remove(tObj);
                    }

                    checkList.addValue(32L);
                } else if (pObj instanceof WorkSchedule) {
                    if (!checkList.containsValue(15L)) {
                        internalIdCnavas |= sb.lock(1024L, internalIdCnavas);
                    }

                    tObj = pObj.resolve(sb);

                    // The active work schedule is kept.
                    if (tObj != sb.getWorkSchedules().getDefaultSchedule()) {
                        // The default schedule stays in the sandbox, but it is still dropped from
                        // this solution at the end of the loop.
                        sb.getWorkSchedules().remove(tObj);
                    }

                    checkList.addValue(15L);

                } else if (pObj instanceof Workspace) {
                    // Workspaces are removed from the item list of the sandbox's workspaces.
                    if (!checkList.containsValue(71L)) {
                        internalIdCnavas |= sb.lock(36028797018963968L, internalIdCnavas);
                    }

                    tObj = pObj.resolve(sb);
                    if (tObj != null) {
                        sb.getWorkspaces().getItemList().removeItem((NamedItem) tObj);
                    }
                    checkList.addValue(71L);
                } else if (pObj instanceof UserRoleObject) {
                    // User role objects are removed by resolved item from the sandbox list.
                    if (!checkList.containsValue(70L)) {
                        internalIdCnavas |= sb.lock(34359738368L, internalIdCnavas);
                    }

                    tObj = pObj.resolve(sb);

                    if (tObj != null) {
                        sb.getUserRoleObjects().removeItem((NamedItem) tObj);
                    }
                    checkList.addValue(70L);
                }

                // Every handled member is dropped from this solution here; view definitions and
                // skipped canned reports bypass this with continue and remain members.
                itr.remove();
            }
        } catch (Throwable ex) {
            // The locks taken before the failure are stored back into the load data so the caller
            // can still release them.
            data.internalId = internalIdCnavas;
            throw ex;
        } finally {
            MessageDialog.resumeDialogs();
            Util.setPromptingEnabled(promptingEnabled);
            Util.setWarningsEnabled(warningsEnabled);
        }

        // The returned mask includes the lock passed in plus every lock taken in this call.
        return internalIdCnavas;
    }

    /**
     * Deletes all items referenced by this bundle except those that are also
     * referenced by other solutions.
     * 
     * @param sb The sandbox
     * @return internalIdCanvas as passed in
     */

    public long uninstall(Sandbox sb, SolutionSetup.UninstallOptions options, long internalIdCanvas) {
        // Mimic a CFG data load to use the code to delete the items.
        ScalarArrayList scalars = new ScalarArrayList();
        // Builds a fresh load context (new check list, servlet job list, no roles) so the item
        // removal code can run outside a normal configuration load.
        ServletJobNamedItemList servletJobs = new ServletJobNamedItemList();
        PermRolesSetupItem permRoles = null;
        // This list accepts canned report configurations only, since every path casts the item to
        // CannedReportObject.
        NamedItemList namedItems = new NamedItemList() {
            @Override
            public int addItem(NamedItem item, Boolean batch, CFGLoadInfo loadInfo) {
                // Items are matched by name against those already in the list.
                NamedItem tObj = getByName(item.getName());

                if (tObj != null) {
                    // A protected existing item cannot be renamed; a null load info counts as not
                    // protected.
                    boolean cantRename = (loadInfo != null) && loadInfo.sandbox.isProtectedItem(tObj);

                    // Replacement path: the new item takes the existing item's id. A protected
                    // item is registered as replaced, and the existing entry is removed before the
                    // new one is inserted.
                    if (batch || !cantRename) {
                        if (tObj instanceof InternalIdProvider && item instanceof MutableInternalIdProvider) {
                            ((MutableInternalIdProvider) item).setInternalId((((InternalIdProvider) tObj).getInternalId()));
                        }
                        if (cantRename && tObj instanceof SerializableReferenceProvider) {
                            loadInfo.sandbox.registerReplacedItem((SerializableReferenceProvider) tObj);
                        }

                        ((CannedReportObject) item).setDBstate(3);
                        this.removeItem(tObj);
                    } else if (loadInfo.importOptions.getValue(1001) == 2) {
                        if (item instanceof MutableInternalIdProvider) {
                            ((MutableInternalIdProvider) item).setInternalId(Client.nextInternalId());
                        }

                        if (item instanceof MutableNamedItem) {
                            ((MutableNamedItem) item).setName(NamedItemCollection.Utilities.makeUniqueName(this, item.getName()));
                        } else {
                            // Can't rename it.
                            return -1;
                        }
                        ((CannedReportObject) item).setDBstate(2);
                    } else {
                        return -1;
                    }
                } else {
                    ((CannedReportObject) item).setInternalId(0L);
                    ((CannedReportObject) item).setDBstate(2);
                }

                // Localizable items register their strings with the list before insertion.
                if (item instanceof LocalizableNamedItem) {
                    NamedItemCollection.Utilities.registerLocalizableString(this, (LocalizableNamedItem) item);
                }

                // Returns the position from the sorted insert.
                return insertSorted(item);
            }

            @Override
            public String toString() {
                return CannedReportPanel.helpName;
            }
        };
        // The returned lock mask is collected in data.internalId, and the finally block unlocks
        // with this data.
        final CFGLoadInfo data = new CFGLoadInfo(sb, scalars, internalIdCanvas, permRoles, servletJobs, namedItems);

        try {

            // Make sure that the roles are loaded and that fields are only
            // removed when asked for.
            if (members != null) {
                // A first pass over members loads roles once if any role item exists and, unless
                // the options ask for removal, drops fields so they stay installed.
                for (Iterator itmItr = members.iterator(); itmItr.hasNext();) {
                    SerializableReferenceProvider pObj = (SerializableReferenceProvider) itmItr.next();

                    if (pObj instanceof PermRolesSetupItem.RoleItem) {
                        if (data.permRoles == null) {
                            // Roles have not been loaded.
                            data.permRoles = PermRolesSetupItem.loadRemote(true);
                            data.scalars.addValue(34L);
                        }
                    } else if (pObj instanceof Field) {
                        if (!options.removeUdfs) {
                            itmItr.remove();
                        }
                    }
                }

            }

            // Otherwise members referenced from configuration outside this solution, directly or
            // through other members, are dropped from members so uninstallItems leaves them in the
            // sandbox.
            if (!options.removeReferenced) {
                // Keep the items referenced by configuration items outside
                // this solution, and the items those reference in turn.
                ConfigItems shared = new ConfigItems();

                HashSet toCheck = new HashSet();

                // Breadth-first walk over the full configuration tree; only item referencers
                // outside this solution and its own bundle are considered.
                for (Enumeration refs = ((DefaultMutableTreeNode) shared.getTree().getModel().getRoot()).breadthFirstEnumeration(); refs.hasMoreElements();) {
                    ConfigItemsTree.NodeData data2 = (ConfigItemsTree.NodeData) ((DefaultMutableTreeNode) refs.nextElement()).getUserObject();

                    Object tObj = data2.getObject();

                    if (!(tObj instanceof ItemReferencer)) {
                        continue; // Ignore
                    }

                    // Ignore the items of this solution.
                    if (referencesItem(tObj)) {
                        continue;
                    }

                    // Ignore the bundle of this solution.
                    if ((tObj instanceof SolutionBundle) && (((SolutionBundle) tObj).getSolution() == this)) {
                        continue;
                    }

                    // With no members there is nothing to protect, so the remaining nodes are
                    // skipped.
                    if (members == null) {
                        continue;
                    }

                    for (Iterator itr = members.iterator(); itr.hasNext();) {
                        SerializableReferenceProvider pObj = (SerializableReferenceProvider) itr.next();

                        if (((tObj instanceof ItemReferencer) && ((ItemReferencer) tObj).referencesItem(pObj))) {
                            toCheck.add(pObj);
                        }
                    }
                }

                // Iterate until no more references.
                while (!toCheck.isEmpty()) {
                    // Each round finds the members referenced by the items found in the previous
                    // round, removes those items, and continues until a round finds none. For
                    // example, if an outside report uses field F and F references list L, the
                    // first round removes F and the second removes L.
                    HashSet fromCheck = new HashSet();

                    for (Iterator cItmItr = members.iterator(); cItmItr.hasNext();) {
                        Object pObj = cItmItr.next();
                        for (Iterator cItr = toCheck.iterator(); cItr.hasNext();) {
                            Object tObj = cItr.next();

                            if (((tObj instanceof ItemReferencer) && ((ItemReferencer) tObj).referencesItem(pObj))) {
                                fromCheck.add(pObj);
                            }
                        }
                    }

                    // The items just checked leave members before the next round, so each item is
                    // checked in one round only.
                    members.removeAll(toCheck);
                    toCheck.clear();
                    toCheck.addAll(fromCheck);
                    fromCheck.clear();
                }
            }

            // View definitions survive uninstallItems as members so they can be handled below.
            data.internalId = uninstallItems(data, null);

            if (members != null) {
                for (Iterator itr = members.iterator(); itr.hasNext();) {
                    SerializableReferenceProvider tObj = (SerializableReferenceProvider) itr.next();

                    if (tObj instanceof ViewDefinition) {
                        SerializableReferenceProvider pObj = tObj;

                        // Shares the check value and lock mask used for fields, so a lock already
                        // taken for fields is not taken again.
                        if (!data.scalars.containsValue(20L)) {
                            data.internalId |= sb.lock(262144L, data.internalId);
                            data.scalars.addValue(20L);
                        }

                        // Issue a staged drop of the view tables.
                        if (!data.scalars.containsValue(57L)) {
                            // The staged drop of view tables is issued once per uninstall, and a
                            // fixed bit is ORed into the mask to record it.
                            sb.stageViewTableDrop();
                            data.internalId |= 0x20000000L;
                        }

                        tObj = pObj.resolve(sb);

                        if (tObj != null) {
                            // Builds a drop list holding the table name and comment of the view,
                            // with an empty create list.
                            List dropList = new ArrayList();
                            List createList = new ArrayList();
                            dropList.add(((ViewDefinition) tObj).getTableName());
                            dropList.add(((ViewDefinition) tObj).getComment());
                            sb.getViewDefinitions().remove(tObj);
                            ViewDefinition.createTables(dropList, createList);
                        }

                        data.scalars.addValue(57L);
                    }
                }
            }

            // Writes all changes collected in the load data.
            ConfigItems.saveItems(data);

        } catch (Throwable ex) {
            // Any failure is reported rather than thrown, so callers only see the returned value.
            ErrorProcessing.report(ex);
        } finally {
            // Locks recorded in the load data are released even after a failure.
            ConfigItems.unlockItems(data);
        }
        // Returns the mask as it was passed in, not the locks collected in data.
        return internalIdCanvas;
    }

    /**
     * @return false if the solution is both exportable and modifiable,
     *         otherwise true
     */
    public boolean isFlagged() {
        return !(exportable && modifiable);
    }

    /**
     * Return solution name to display inside panels
     */
    @Override
    public String toString() {
        return localizedName.getLocalized();
    }

    /**
     * A fresh 12-byte random salt is prepended to the UTF-8 plaintext before MD5 hashing, so equal
     * passwords give different digests.
     */
    public void encodeDigest(String plaintext) {

        SecureRandom prng = new SecureRandom();
        byte[] salt = new byte[12];
        prng.nextBytes(salt);

        MessageDigest md = null;

        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e1) {
            ErrorProcessing.report(e1);
        }
        md.reset();
        md.update(salt);
        try {
            md.update(plaintext.getBytes("UTF8"));
        } catch (UnsupportedEncodingException e) {
            ErrorProcessing.report(e);
        }
        // MD5 yields 16 bytes, so the stored value is 28 bytes before Base64 encoding.
        byte raw[] = md.digest();

        // The salt followed by the digest.
        byte digest[] = new byte[salt.length + raw.length];
        System.arraycopy(salt, 0, digest, 0, salt.length);
        System.arraycopy(raw, 0, digest, salt.length, raw.length);

        // The field is replaced by the encoded salt and hash.
        this.digest = Base64.encodeBase64String(digest);
    }

    public boolean verifyDigest(String plaintext) {

        // An empty or null plaintext matches only when no digest is stored.
        if ((plaintext == null || plaintext.length() == 0) && (digest == null || digest.length() == 0)) {
            return true;
        }

        boolean passwordMatches = false;
        MessageDigest md = null;

        byte[] digest = Base64.decodeBase64(this.digest);
        // A decoded value shorter than the 12-byte salt cannot be valid and is rejected, as is
        // null plaintext.
        if (plaintext == null || digest == null || digest.length < 12) {
            return false;
        }

        // Put the salt into it's array
        byte[] salt = new byte[12];
        // The salt is read back from the first 12 bytes, matching the layout written by
        // encodeDigest.
        System.arraycopy(digest, 0, salt, 0, 12);

        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e1) {
            ErrorProcessing.report(e1);
        }

        // Digest the input string, first salted, then as a string
        md.reset();
        md.update(salt);
        try {
            md.update(plaintext.getBytes("UTF8"));
        } catch (UnsupportedEncodingException e) {
            ErrorProcessing.report(e);
        }
        // The input is hashed exactly as encodeDigest did, with the salt first and the UTF-8 text
        // second.
        byte inputDigest[] = md.digest();

        // This array does NOT include the salt
        byte[] raw = new byte[digest.length - 12];
        // The remaining bytes after the salt are the stored hash.
        System.arraycopy(digest, 12, raw, 0, digest.length - 12);

        // A match requires equal length and equal bytes.
        passwordMatches = Arrays.equals(inputDigest, raw);

        return passwordMatches;
    }

    /**
     * @param ref the item to check
     * @return true if this solution references the item
     */
    public boolean isReferenced(Object ref) {
        return referencesItem(ref);
    }

    /**
     * Returns true if at least one item in the solution is a role item.
     * 
     * @return true/false
     */
    public boolean hasRoleItems() {
        if (members != null) {
            for (SerializableReferenceProvider member : members) {
                if (member instanceof PermRolesSetupItem.RoleItem) {
                    return true;
                }
            }
        }
        return false;
    }

    // "Externalizable" interface
    @Override
    public void readExternal(java.io.ObjectInput in) throws java.io.IOException,
            ClassNotFoundException {
        // The format number comes first so that fields added in later formats are read only when
        // present.
        int formatVersion = in.readInt();
        internalId = in.readLong();
        localizedName = (LocalizableString) in.readObject();
        code = (String) in.readObject();
        flags = in.readLong();

        major = in.readInt();
        minor = in.readInt();
        revision = in.readInt();
        exportable = in.readBoolean();
        modifiable = in.readBoolean();
        digest = (String) in.readObject();
        this.version = (Version) in.readObject();

        // The note exists only from format 3 on; earlier streams keep the default empty note.
        if (formatVersion > 2) {
            note = (String) in.readObject();
        }

        // Members arrive as any Set; a non-SolutionItemSet set is copied into a new one and is
        // accepted only from formats below 2.
        Set tmpMembers = (Set) in.readObject();
        if (tmpMembers instanceof SolutionItemSet) {
            members = (SolutionItemSet) tmpMembers;
        } else if (tmpMembers != null) {
            Verify.isTrue(formatVersion < 2);

            members = new SolutionItemSet();
            members.addAll(tmpMembers);
        }

        // format version 0 did not write this field.
        if (formatVersion > 0) {
            // Format 0 streams leave expressionFields as it was.
            expressionFields = (List) in.readObject();
        }

        // The caches are synced to the freshly read version, replacing any values set earlier.
        cachedMajor = major;
        cachedMinor = minor;
    }

    @Override
    public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
        // Writes format 3; the write order must match the read order in readExternal.
        out.writeInt(3);
        out.writeLong(internalId);
        out.writeObject(localizedName);
        out.writeObject(code);
        out.writeLong(flags);
        out.writeInt(major);
        out.writeInt(minor);
        out.writeInt(revision);
        out.writeBoolean(exportable);
        out.writeBoolean(modifiable);
        out.writeObject(digest);
        out.writeObject(version);
        out.writeObject(note);

        // A null member set is written as null, and readExternal keeps members null in that case.
        out.writeObject(members);
        out.writeObject(expressionFields);
    }

    /**
     * Remaps the ids of the template master reports and canned report
     * configurations of this solution.
     * 
     * @param rptTmplSetup maps the template key of a TemplateMasterReport to
     *            the original TemplateMasterReport, whose internal id is then
     *            set on the member.
     * @param cannedRptIds maps the internal id of a canned report
     *            configuration to a list whose first element holds the new
     *            internal id.
     */
    public void remapInternalIds(Sandbox sb, Map rptTmplSetup, HashMap cannedRptIds) {
        // Both maps may be null, and then that kind of member is left untouched.
        if (members != null) {
            for (Iterator itr = members.iterator(); itr.hasNext();) {
                SerializableReferenceProvider item = (SerializableReferenceProvider) itr.next();

                if (item instanceof TemplateMasterReport) {
                    if (rptTmplSetup != null) {
                        // Template reports are looked up by report id; on a hit the member takes
                        // the internal id of the mapped report.
                        Object origRptTmpl = rptTmplSetup.get(((TemplateMasterReport) item).getReportId());
                        if (origRptTmpl != null) {
                            ((TemplateMasterReport) item).setId(((TemplateMasterReport) origRptTmpl).getInternalId());
                        }
                    }
                }

                if (item instanceof CFG) {
                    if (cannedRptIds != null) {
                        Object cannedReportObjs = cannedRptIds.get(((CFG) item).getInternalId());
                        if (cannedReportObjs != null) {
                            // Report id is the first one in ids array.
                            Object cannedReportObject = ((ArrayList) cannedReportObjs).get(0);
                            // The canned report configuration takes the new id from the first list
                            // element and is given a DB state.
                            if (cannedReportObject instanceof CFG) {
                                ((CFG) item).setInternalId(((CFG) cannedReportObject).getInternalId());
                                ((CFG) item).setDBstate(5);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces each stored expression field by its resolved sandbox object and removes nulls and
     * unresolvable entries.
     */
    private void resolveExpressionFields(Sandbox sb) {
        if (expressionFields != null && !expressionFields.isEmpty()) {
            // Iterates from the end so removing by index does not shift entries still to be
            // visited.
            for (int i = expressionFields.size() - 1; i >= 0; i--) {
                ExpressionField ef = expressionFields.get(i);

                if (ef == null) {
                    expressionFields.remove(i);
                    continue;
                }

                ef = (ExpressionField) ef.resolve(sb);
                if (ef == null) {
                    expressionFields.remove(i);
                    continue;
                }

                expressionFields.set(i, ef);
            }
        }

    }

    /**
     * Attaches the objects directly referenced by this bundle, no embedded refs
     * are resolved.
     * 
     * @param sb the sandbox to resolve against.
     */
    public void attach(Sandbox sb) {
        // Remembers the sandbox for later change tracking before resolving the members in place.
        sandbox = sb;

        if (members != null) {
            members.resolveItems(sb);
        }

        resolveExpressionFields(sb);
    }

    /**
     * Resolves only members of the given classes; expression fields are resolved only when their
     * class is listed.
     */
    public void attachForTypes(Sandbox sb, HashSet<Class> types) {
        sandbox = sb;

        if (members != null) {
            members.resolveItemsOfClasses(sb, types);
        }

        if (types.contains(ExpressionField.class)) {
            resolveExpressionFields(sb);
        }
    }

    /**
     * No members means no types contained.
     */
    public boolean containsTypes(HashSet<Class> types) {
        if (members != null) {
            return members.hasItemsOfClasses(types);
        }

        return false;
    }

    /**
     * SolutionItem interface
     */
    @Override
    public SerializableReferenceProvider getSerializableReference() {
        // The reference carries only the localized name and internal id, sharing the same
        // LocalizableString object, and is enough for resolve to look up the solution.
        SerializableReferenceProvider ref = new BaseSolution();
        ((BaseSolution) ref).localizedName = localizedName;
        ((BaseSolution) ref).internalId = internalId;
        return ref;
    }

    @Override
    public SerializableReferenceProvider resolve(Sandbox sb) {
        SolutionBundle sBundle = null;

        // The sandbox's resolve mode decides whether the solution is found by localized name or by
        // internal id.
        if (sb.getResolveMode() == ResolveMode.BY_NAME) {
            sBundle = sb.findSolutionByName(localizedName.getLocalized());
        } else {
            sBundle = sb.findSolutionById(internalId);
        }

        BaseSolution result = sBundle != null ? sBundle.getSolution() : null;

        if ((sb.getUnresolvableMode() != UnresolvableMode.DROP) && (result == null)) {
            result = this;
        }

        return result;
    }

    @Override
    public LocalizableString getLocalizableString() {
        return localizedName;
    }

    /** LocalizableItem Interface */
    @Override
    public void getLocalizableItems(Object client, long uniqueId, String rootPath, List<LocalizableItem> items) {
        // The name is published under rootPath plus ".Name".
        items.add(new LocalizableItem(this, uniqueId, rootPath + ".Name", getLocalizableString()));
    }

    public int getRevision() {
        return revision;
    }

    /**
     * Adds 1 to the revision shown at the end of the version string.
     */
    public void incrementRevision() {
        revision = revision + 1;
    }

    public void resetRevision() {
        revision = 0;
    }

    /**
     * @param flags the flags of the solution
     */
    public void setFlags(long flags) {
        this.flags = flags;
    }

    public long getFlags() {
        return flags;
    }

    public void setModified(boolean bool) {
        modified = bool;
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * Builds a new map of resolved keys with the same values; keys that resolve to null are
     * dropped, and a null map gives null.
     */
    static public HashMap<SerializableReferenceProvider, Boolean> resolveMap(Sandbox sb,
            HashMap<SerializableReferenceProvider, Boolean> map) {

        HashMap<SerializableReferenceProvider, Boolean> result = null;

        if (map != null) {
            result = new HashMap<SerializableReferenceProvider, Boolean>();

            for (Iterator itr = map.entrySet().iterator(); itr.hasNext();) {
                Map.Entry<SerializableReferenceProvider, Boolean> entry = (Map.Entry) itr.next();

                if (entry != null) {
                    // Each key is resolved against the sandbox passed in, so the result holds
                    // sandbox objects rather than the stored references.
                    SerializableReferenceProvider item = entry.getKey().resolve(sb);

                    if (item != null) {
                        result.put(item, entry.getValue());
                    }
                }

                // The input map is emptied while it is read.
                itr.remove();
            }
        }

        return result;
    }

    /**
     * Updates the changed-item records of this solution in the database.
     * 
     * @param type the class of the items to update; if null, the records of
     *            all types are checked and those whose items are no longer
     *            referenced are deleted.
     * @param refs Items mapped to true have their records deleted; items
     *            mapped to false are written if this solution references
     *            them. THIS VALUE MAY BE NULL.
     */
    public void saveChanges(Class type, HashMap<SerializableReferenceProvider, Boolean> refs) {
        // The type is normalised first so that the query and the later checks use the same item
        // type that recordChange used.
        if (type != null) {
            type = ChangedSolutionItem.itemTypeOf(type);
        }

        ChangedSolutionItem tObj = new ChangedSolutionItem();

        try {
            // Enumerate all relevant entries in the DB
            ArrayList<ChangedSolutionItem> deleteList = new ArrayList<ChangedSolutionItem>();

            // Holds both kinds of pending changes: entries that are true are deleted, entries that
            // are false are inserted.
            HashMap<SerializableReferenceProvider, Boolean> toDelete = new HashMap<SerializableReferenceProvider, Boolean>();
            if (refs != null) {
                toDelete.putAll(refs);
            }

            // Only calls for one type may pass changes; a null type means a cleanup pass over all
            // types.
            Verify.isTrue(type != null || toDelete.isEmpty());

            DBMetaData md = Client.getDatabase().getMetaData();

            // Load from DB, then look at each entry.
            String clause = " WHERE " + ChangedSolutionItem.TableDef.solutionIdCol.getFullName(md) + " = " + this.getInternalId();
            // With a type, only that type's records are loaded, using the type's index.
            if (type != null) {
                clause += " AND " + ChangedSolutionItem.TableDef.typeCol.getFullName(md) + " = " + ChangedSolutionItem.indexOfItemType(type);
            }

            ClientObjectLoader loader = new ClientObjectLoader(Util.getCurrent(), tObj.getClass().getName(), clause, false);

            loader.connect();
            for (ChangedSolutionItem item = (ChangedSolutionItem) loader.loadObject(); item != null; item = (ChangedSolutionItem) loader.loadObject()) {
                // Records are resolved against the sandbox last set on this solution.
                SerializableReferenceProvider hydrated = item.resolve(sandbox);
                // In a cleanup pass, records whose items are no longer members are queued for
                // deletion.
                if (hydrated != null && type == null && !isReferenced(hydrated)) {
                    // No longer referenced, so the record is deleted.
                    hydrated = null;
                }

                if (hydrated != null) {
                    // A record that already exists needs no new write.
                    Boolean mode = toDelete.get(hydrated);
                    // A pending write for an item that already has a record is dropped. For
                    // example, records A and B with changes {A:false, C:false, D:true} leave
                    // {C:false, D:true} to process.
                    if ((mode != null) && !mode) {
                        toDelete.remove(hydrated);
                    }
                } else {
                    deleteList.add(item);
                }
            }
            loader.disconnect();

            // Returns early so that no remote save session is opened when there is nothing to do.
            if (toDelete.isEmpty() && deleteList.isEmpty()) {
                // Nothing to write
                return;
            }

            // All inserts and deletes run in one remote save session.
            PersistentObject.RemoteSaveSession session = tObj.beginRemoteSave(Client.getSessionData(), Client.getDBReqHeader(), false, false, null);

            for (Iterator eItr = toDelete.entrySet().iterator(); eItr.hasNext();) {
                Map.Entry<SerializableReferenceProvider, Boolean> entry = (Map.Entry) eItr.next();

                SerializableReferenceProvider ref = entry.getKey();

                // Double check to make sure we're not introducing a bad value.
                Verify.isTrue(type.isAssignableFrom(ref.getClass()));

                // The single helper object is reused for each entry, with its solution id and item
                // reset before every call.
                tObj.setSolutionItem(internalId, ref);

                // A false entry is written only if the item is still a member of this solution.
                if (entry.getValue()) {
                    tObj.remoteDelete(session, false);
                } else if (isReferenced(ref)) {
                    tObj.remoteInsert(session, null);
                }
            }

            // Records that no longer resolve, or in a cleanup pass are no longer referenced, are
            // deleted.
            for (Iterator eItr = deleteList.iterator(); eItr.hasNext();) {
                ChangedSolutionItem item = (ChangedSolutionItem) eItr.next();
                item.remoteDelete(session, false);
            }

            // Errors from the session are raised as one exception and then caught and reported
            // below, so callers never see them.
            ArrayList errMsgs = tObj.endRemoteSave(session);
            if (errMsgs.isEmpty()) {
                return;
            } else {
                throw new ExtException(ServletError.errListToString(errMsgs, true, true));
            }
        } catch (Exception e) {
            ErrorProcessing.reportWithContext(e, "Error while loading/removing items in the ChangedItemSet.");
        }
    }

    /**
     * Records a change of an item of this solution; the change is written by
     * flushChanges.
     * 
     * @param item an item that was altered.
     */
    public void recordChange(SerializableReferenceProvider item) {
        // Only member items are recorded, grouped under their normalised item type.
        if (isReferenced(item)) {
            Class type = ChangedSolutionItem.itemTypeOf(item.getClass());

            HashMap<SerializableReferenceProvider, Boolean> changeSet = pendingChanges.get(type);
            if (changeSet == null) {
                changeSet = new HashMap<SerializableReferenceProvider, Boolean>();
                pendingChanges.put(type, changeSet);
            }
            // A repeated change to the same item just overwrites its entry with false.
            changeSet.put(item, false);
        }
    }

    /**
     * Save changes of the specified type (or of any type if null) to the
     * database, and delete the references from the pending change map.
     * 
     * @param type the class of items to flush, null for all.
     */
    public void flushChanges(Class type) {
        // With no type, every queued type is saved and removed from the queue, through the
        // iterator.
        if (type == null) {
            for (Iterator itr = pendingChanges.entrySet().iterator(); itr.hasNext();) {
                Map.Entry<Class, HashMap<SerializableReferenceProvider, Boolean>> pair = (Map.Entry) itr.next();

                saveChanges(pair.getKey(), resolveMap(sandbox, pair.getValue()));
                itr.remove(); // the mark has been cleared.
            }
        } else {
            Class queryType = ChangedSolutionItem.itemTypeOf(type);

            // Types that do not normalise are ignored. A type with nothing queued still runs
            // saveChanges with null, which only deletes that type's unresolvable records.
            if (queryType != null) {
                saveChanges(queryType, resolveMap(sandbox, pendingChanges.remove(queryType)));
            }
        }
    }

    /**
     * Discard all changes of a given type. Does not change the database.
     * 
     * @param type the type to discard
     */
    public void discardChanges(Class type) {
        // Only the in-memory queue for the normalised type is cleared.
        type = ChangedSolutionItem.itemTypeOf(type);

        if (type != null) {
            pendingChanges.remove(type);
        }
    }

    /**
     * Deletes the changed item list for this solution.
     */
    public void deleteChangedItems() {

        // Loads every changed-item record of this solution and deletes them all in one session;
        // failures are reported, not thrown.
        try {
            ChangedSolutionItem tObj = new ChangedSolutionItem();

            ArrayList<ChangedSolutionItem> deleteList = new ArrayList<ChangedSolutionItem>();

            DBMetaData md = Client.getDatabase().getMetaData();

            // Load from DB, then look at each entry.
            String clause = " WHERE " + ChangedSolutionItem.TableDef.solutionIdCol.getFullName(md) + " = " + this.getInternalId();

            ClientObjectLoader loader = new ClientObjectLoader(Util.getCurrent(), tObj.getClass().getName(), clause, false);

            loader.connect();
            for (ChangedSolutionItem item = (ChangedSolutionItem) loader.loadObject(); item != null; item = (ChangedSolutionItem) loader.loadObject()) {
                deleteList.add(item);
            }
            loader.disconnect();

            if (!deleteList.isEmpty()) {
                PersistentObject.RemoteSaveSession session = tObj.beginRemoteSave(Client.getSessionData(), Client.getDBReqHeader(), false, false, null);

                for (Iterator<ChangedSolutionItem> eItr = deleteList.iterator(); eItr.hasNext();) {
                    ChangedSolutionItem item = eItr.next();
                    item.remoteDelete(session);
                }

                tObj.endRemoteSave(session);
            }
        } catch (Exception e) {
            ErrorProcessing.reportWithContext(e, "Error while deleting items in the ChangedItemSet.");
        }
    }

    /**
     * 
     * @param ref The item to check
     * @return true if the item is in the list of changed items for this
     *         solution, else returns false
     */
    public boolean isChangedItem(SerializableReferenceProvider ref) {
        // Lazily creates the set so the check works before any load.
        if (changedItems == null) {
            changedItems = new SolutionItemSet();
        }

        return changedItems.contains(ref);
    }

    /**
     * Loads the changed items for this solution from the database.
     */
    public void loadChangedItems() {
        ChangedSolutionItem tObj = new ChangedSolutionItem();

        DBMetaData md = Client.getDatabase().getMetaData();

        // Existing entries are cleared before reloading.
        if (changedItems != null) {
            changedItems.clear();
        }

        String clause = " WHERE " + ChangedSolutionItem.TableDef.solutionIdCol.getFullName(md) + " = " + this.getInternalId();

        ClientObjectLoader loader = new ClientObjectLoader(Util.getCurrent(), tObj.getClass().getName(), clause, false);
        try {
            loader.connect();
            for (ChangedSolutionItem item = (ChangedSolutionItem) loader.loadObject(); item != null; item = (ChangedSolutionItem) loader.loadObject()) {
                // Each record is resolved against the stored sandbox before being added.
                changedItems.add(item.resolve(sandbox));
            }
            loader.disconnect();

        } catch (Exception e) {
            ErrorProcessing.reportWithContext(e, "Error while loading/deleteing items in the ChangedItemSet.");
        }
    }

    /**
     * 
     * @return true if changed items are loaded for this solution, otherwise
     *         false.
     */
    public boolean hasPendingChanges() {
        // Reports the loaded changed items, not the queued changes in pendingChanges.
        return (changedItems != null) && !changedItems.isEmpty();
    }

    /**
     * @return the internalId
     */
    @Override
    public long getInternalId() {
        // An unassigned id is filled in lazily, but only on the client side.
        if ((internalId == -1) && Util.isClient()) {
            internalId = Client.nextInternalId();
        }
        return internalId;
    }

    /**
     * @param internalId the internalId to set
     */
    @Override
    public void setInternalId(long internalId) {
        this.internalId = internalId;
    }

    public void setVersion(Version newVersion) {
        version = newVersion;
    }

    /**
     * @return expression fields that were part of a solution bundle when stored
     *         in the CFG database. It is possible that fields have been
     *         deleted since the solution was stored, so it is up to the caller
     *         to do a sanity check before trying to resolve them.
     */
    public List<ExpressionField> getExpressionFields() {
        return expressionFields;
    }

    /**
     * @param fields the list of fields references that should be saved with the
     *            bundle.
     * 
     *            Note: This list will hold references that can no longer be
     *            resolved. Make sure to give it a list of resolved references
     *            only.
     */
    public void setExpressionFields(List<ExpressionField> fields) {
        // The list is copied, so later changes to the caller's list do not affect this solution; a
        // null argument is not accepted.
        expressionFields = new ArrayList<ExpressionField>();
        expressionFields.addAll(fields);
    }

    /**
     * This method checks the solution membership for expression fields.
     * 
     * @return The expression fields referenced by this solution.
     */
    public List<ExpressionField> collectExpressionFields() {
        // Scans the current members, unlike getExpressionFields, which returns the stored list.
        List<ExpressionField> collected = new ArrayList<ExpressionField>();

        if (members != null) {
            for (SerializableReferenceProvider item : members) {
                if (item instanceof ExpressionField) {
                    collected.add((ExpressionField) item);
                }
            }
        }

        return collected;
    }

    public ArrayList<ConfigItemDataProvider> getConfigItemData() {
        ArrayList<ConfigItemDataProvider> itemList = new ArrayList<ConfigItemDataProvider>();
        // Null members give an empty list.
        if (members == null) {
            return itemList;
        }
        for (Object item : members) {
            itemList.add(new ConfigItemDataProvider(item));
        }

        // A member set that exists but is empty gives null rather than an empty list.
        if (itemList.size() > 0) {
            return itemList;
        } else {
            return null;
        }
    }

    public SolutionItemSet getMembers() {
        // Creates the set on demand, so callers always get a live set that changes this solution's
        // members.
        if (members == null) {
            members = new SolutionItemSet();
        }

        return members;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

}
