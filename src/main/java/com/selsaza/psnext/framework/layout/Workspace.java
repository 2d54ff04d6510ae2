/*
 * Holds one workspace: a named, localizable view tab tied to a layout item, with a set of allowed
 * item keys whose meaning is switched by bits in a flag set, plus a command list that runs when
 * the workspace is shown. Rights-driven code (applyRights, addSandboxItems,
 * addItemsFromCollection) fills the keys and sets the flags. Criteria objects and filterIterator
 * then test items against those keys, using toKey so that stored keys and tested items reduce to
 * the same form. resolveCommands and process(map) must run in that order when references are
 * remapped, because resolveCommands records previousId and process consumes it. The static
 * buildWorkspaces turns role/preference-set pairs into deduplicated workspaces, menu labels and
 * toolbar entries for each role.
 */
package com.selsaza.psnext.framework.layout;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldSetList;
import com.selsaza.psnext.fieldengine.MemoryManagedFieldDataProvider;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.CargoProvider;
import com.selsaza.psnext.framework.CorporatePreferenceSet;
import com.selsaza.psnext.framework.NewIDProcessor;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.UserRoleObject;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.images.CustomOrBuiltinIcon;
import com.selsaza.psnext.reports.CannedReportObject;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.setup.LocalizableProvider;
import com.selsaza.psnext.util.CFGMapObjectProcessor;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.IconProvider;
import com.selsaza.psnext.util.ImageReflector;
import com.selsaza.psnext.util.InternalIdProvider;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.UnresolvableMode;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.workflow.ParamDlg;
import com.selsaza.psnext.workflow.WFActionCmdInfo;

import java.awt.image.BufferedImage;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import unnamed.SandboxCommand;

public class Workspace implements Externalizable, LayoutActionItem,
	WFActionCmdInfo.CommandListProvider, NamedItem, CFGMapObjectProcessor,
	InternalIdProvider, LocalizableProvider, IconProvider,
	MemoryManagedFieldDataProvider, FieldDataProviderProvider {
    private static final long serialVersionUID = -6211455606423021196L;

    /**
     * Either a resolved layout item or a serializable reference to one; getLayoutItem swaps a
     * client-side reference for the resolved item, and resolveCommands puts the serializable form
     * back before writing.
     */
    private LayoutActionItem layoutItem;
    public WFActionCmdInfo.CommandInfoList commandList;
    /**
     * Keys as produced by toKey (ids, paths, strings or PairKey); whether a category of items is
     * checked against them is decided by the matching bit in flags.
     */
    public Set/* <Object> */itemKeys;
    /**
     * Lazily built lookup used by referencesItem for the default tab; set back to null by
     * resolveCommands so it is rebuilt from the current keys.
     */
    public Set/* <Object> */referenceKeys;

    /**
     * Lazily filled by FieldWorkspaceCriteria with the sandbox field sets whose keys are in
     * itemKeys; only the constructors set it back to null.
     */
    public List/* <FieldSet> */fieldSets;

    public long internalId;

    /**
     * Bits 0 to 2 are the base flags; bit 0 is the one set when the workspace is not restricted,
     * bit 5 turns on filterIterator and bit 7 turns on field-set filtering.
     */
    public BitSet flags;

    /**
     * Makes idx the only base flag, e.g. setSingleFlag(2) on bits {0,1,5} leaves {2,5}; bits from
     * 3 upward are untouched.
     */
    public void setSingleFlag(int idx) {
	flags.clear(0, 3);
	flags.set(idx);
    }

    public boolean hasFlag(int idx) {
	return flags.get(idx);
    }

    /** The user a personal workspace belongs to; null for a shared workspace that roles get. */
    private transient Object owner;

    public Object getOwner() {
	return owner;
    }

    public void setOwner(Object owner) {
	this.owner = owner;
    }

    /** True while the current sandbox holds changes not yet saved to the server. */
    public boolean hasUnsavedChanges() {
	Sandbox sb = Util.getSandbox();
	return sb != null && sb.hasPendingChanges();
    }

    private CustomOrBuiltinIcon customIcon;
    private boolean reflectIcon;
    private Icon icon;
    private LocalizableString description;
    private LocalizableString nameText;
    private LocalizableString tag;
    public long tabId;

    @Override
    public String toString() {
	return getName();
    }

    /**
     * No-argument form needed for Externalizable; nameText, description and commandList stay null
     * until setName, setDescription or readExternal fill them.
     */
    public Workspace() {
	itemKeys = new HashSet/* <Object> */();
	referenceKeys = null;
	fieldSets = null;
	customIcon = null;
	reflectIcon = true;
	flags = new BitSet();
    }

    public Workspace(String name) {
	this(name, 128L);

    }

    /**
     * Builds the one-entry command list of type 2 whose component item points at this tab with
     * internal id -1; the name must be set first because that item copies getName().
     */
    public Workspace(String name, long tabId) {
	this();
	setName(name);
	this.tabId = tabId;
	setDescription("");
	commandList = new WFActionCmdInfo.CommandInfoList();
	ParamDlg.SetComponentItem item = new ParamDlg.SetComponentItem(tabId,
		getName(), -1L, true);
	item.setWorkspace(this); // its "use default" command names this workspace, as resolveCommands binds it
	WFActionCmdInfo info = new WFActionCmdInfo(2, item, null);
	commandList.add(info);
	setLayoutItem(LayoutItem.fromTabId(tabId, true));
    }

    public LocalizableString getLocalizedName() {
	return nameText;
    }

    /**
     * Resolves a serialized layout reference when running in the client.
     */
    public LayoutActionItem getLayoutItem() {
	// Resolution only happens in the client and only while the field still holds a
	// SerializableResolver; once replaced, later calls return the stored item directly.
	if (Util.isClient() && layoutItem instanceof LayoutItem.SerializableResolver) {
	    Sandbox sb = Util.getSandbox();
	    if (getTabId() == 128L) {
		LayoutActionItem li;
		// The reference id -129 is turned straight into a built-in item through fromTabId, without
		// the registry.
		if (layoutItem.getInternalId() == -129L) {
		    li = LayoutItem.fromTabId(layoutItem
			    .getInternalId(), false);
		} else {
		    // The layout registry is loaded on first use, with a wait cursor pushed and always
		    // popped even if loading throws.
		    if (sb.getLayoutRegistry().getItems().isEmpty()) {
			try {
			    CursorMgr.pushWaitCursor();
			    sb.getLayoutRegistry().load(sb);
			} finally {
			    CursorMgr.popCursor();
			}
		    }
		    li = sb.getLayoutRegistry()
			    .findItem(layoutItem.getInternalId(),
				    "");
		}
		// If the lookup gives nothing usable, the unresolved reference stays and the next call
		// tries again.
		if (li instanceof LayoutActionItem) {
		    setLayoutItem(li);
		}
	    } else {
		SerializableReferenceProvider resolvedItem = layoutItem
			.resolve(sb);
		if (resolvedItem instanceof LayoutActionItem) {
		    setLayoutItem((LayoutActionItem) resolvedItem);
		}
	    }
	}
	return layoutItem;
    }

    public void setLayoutItem(LayoutActionItem layoutItem) {
	this.layoutItem = layoutItem;
    }

    public boolean matchesSpecialItem(CorporatePreferenceSet.SpecialLayoutItem item) {
	return getLayoutItem() instanceof CorporatePreferenceSet.SpecialLayoutItem
		&& ((CorporatePreferenceSet.SpecialLayoutItem) getLayoutItem()).getSpecialId() == item
			.getSpecialId();
    }

    /**
     * toIndex is exclusive, so isFlagRangeClear(0, 3) checks bits 0, 1 and 2, the same test as
     * hasNoBaseFlags.
     */
    public boolean isFlagRangeClear(int fromIndex, int toIndex) {
	BitSet tmp = flags.get(fromIndex, toIndex);
	return tmp.isEmpty();
    }

    /**
     * @return true if none of the base flags (bits 0 to 2) is set.
     */
    public boolean hasNoBaseFlags() {
	return flags.get(0, 3).isEmpty();
    }

    /**
     * Clears the base flags (bits 0 to 2).
     * 
     * @param restricted
     *            if false, flag 0 is set afterwards.
     */
    public void setRestricted(boolean restricted) {
	flags.clear(0, 3);
	if (!restricted) {
	    flags.set(0);
	}
    }

    /**
     * Clears [fromIndex, toIndex) and then sets bit unless it is -1; setFlagRange(0, 3, 2) on bits
     * {0,7} gives {2,7}.
     */
    public void setFlagRange(int fromIndex, int toIndex, int bit) {
	flags.clear(fromIndex, toIndex);
	if (bit != -1) {
	    flags.set(bit);
	}
    }

    public boolean isEnabled() {
	return true;
    }

    /**
     * Equal sizes plus every key of this found in that is the same as set equality;
     * buildWorkspaces uses it to reuse an existing workspace.
     */
    public boolean hasSameKeys(Workspace that) {
	if (that.itemKeys.size() != itemKeys.size()) {
	    return false;
	}
	Object key;
	for (Iterator thisItr = itemKeys.iterator(); thisItr.hasNext();) {
	    key = thisItr.next();
	    if (!that.itemKeys.contains(key)) {
		return false;
	    }
	}
	return true;
    }

    /**
     * Takes icon, secondary icon and reflect setting from the item's cargo when it has one,
     * otherwise keeps the defaults (no icon, reflect on).
     */
    public Workspace(LayoutItem item) {
	itemKeys = new HashSet/* <Object> */();

	referenceKeys = null;
	fieldSets = null;
	customIcon = null;
	reflectIcon = true;
	flags = new BitSet();
	CargoLayoutItem cargoLayoutItem = item.getCargoItem();
	if (cargoLayoutItem != null) {
	    this.icon = cargoLayoutItem.getIcon();
	    customIcon = cargoLayoutItem.getSecondaryIcon();
	    reflectIcon = cargoLayoutItem.isVisible();
	}
	setDescription(item.getDescription());
	setName(item.getName());
	tabId = item.getTabId();
	setLayoutItem(item);
	commandList = new WFActionCmdInfo.CommandInfoList();
	ParamDlg.SetComponentItem cmdItem = new ParamDlg.SetComponentItem(
		tabId, getName(), -1L, true);
	cmdItem.setWorkspace(this);
	WFActionCmdInfo info = new WFActionCmdInfo(2, cmdItem, null);
	commandList.add(info);
    }

    /**
     * Keys, flags and localizable strings are copied into new objects while icons are shared;
     * owner and previousId are not copied, and reading ws.getLayoutItem() can resolve the source's
     * reference in the client.
     */
    public Workspace(Workspace ws) {
	setLayoutItem(ws.getLayoutItem());
	commandList = new WFActionCmdInfo.CommandInfoList(ws.commandList);
	itemKeys = new HashSet/* <Object> */();
	itemKeys.addAll(ws.itemKeys);
	referenceKeys = null;
	fieldSets = null;
	flags = new BitSet();
	flags.clear();
	flags.or(ws.flags);

	icon = ws.icon;
	tabId = ws.tabId;
	description = new LocalizableString(ws.description);
	if (ws.tag != null)
	    tag = new LocalizableString(ws.tag);
	customIcon = ws.customIcon;
	reflectIcon = ws.reflectIcon;
	nameText = new LocalizableString(ws.nameText);
	internalId = ws.internalId;
    }

    @Override
    public String getName() {
	return nameText.getLocalized();
    }

    public String translate(String locale) {
	return nameText.getForLocale(locale);
    }

    /**
     * Keeps the same LocalizableString object when one exists, so its uid and other locale values
     * survive a rename.
     */
    public void setName(String name) {
	if (nameText == null)
	    nameText = new LocalizableString();
	nameText.setValue(name);
    }
    public String getDescription() {
	if (description != null) {
	    return description.getLocalized();
	} else {
	    return ""; //$NON-NLS-1$
	}
    }

    public void setDescription(String description) {
	if (this.description == null) {
	    this.description = new LocalizableString();
	}
	this.description.setValue(description);
    }

    /**
     * An explicit tag wins; otherwise the title of the client tab with this tabId, or an empty
     * string when there is no such tab.
     */
    public String getTag() {
	if (tag != null) {
	    return tag.getLocalized();
	}
	Client.Tab tab = Client.getTab(tabId);
	if (tab != null)
	    return tab.title;
	return ""; //$NON-NLS-1$
    }

    public void setTag(String tag) {
	if (this.tag == null)
	    this.tag = new LocalizableString();
	this.tag.setValue(tag);
    }

    /**
     * Adds the default view keys for the given tab id and the sandbox items for that tab; each
     * case that adds keys clears the restriction through addSandboxItems. Afterwards, unless the
     * tab was 128 or 256, items of sandbox type 0 are added when any base flag is set.
     */
    public void applyRights(Sandbox s, long tab, Rights rights) {
	boolean initBaseFlagsView = true;
	switch ((int) tab) {
	case 1:
	    // Views are granted when rights exist and either a base flag is already set or the role
	    // lacks the checked right; otherwise keys are cleared and the base flags emptied.
	    if ((rights != null)
		    && (!hasNoBaseFlags() || !rights
			    .hasRight(Rights.rightBit64Set))) {
		if (rights.hasRight(Rights.rightBit64Set)) {
		    addKey("REORGTREE_VIEW"); //$NON-NLS-1$
		}
		addKey("RESDEFINITION_VIEW"); //$NON-NLS-1$
		addKey("RAC_VIEW"); //$NON-NLS-1$
		addKey("RESUTIL_VIEW"); //$NON-NLS-1$
		addKey("SKILLTREE_VIEW"); //$NON-NLS-1$
		addKey("JOBCLASSTREE_VIEW"); //$NON-NLS-1$
		addKey("ORGTREE_VIEW"); //$NON-NLS-1$
		addSandboxItems(s, 6, tab);
	    } else {
		itemKeys.clear();
		setRestricted(true);
	    }
	    break;
	case 2:
	    setRestricted(false);
	    addKey("PROJLIST_VIEW"); //$NON-NLS-1$
	    addKey("PLANNER_PROJECTTREE_VIEW"); //$NON-NLS-1$
	    addSandboxItems(s, 1, tab);
	    break;
	case 32768:
	    setRestricted(false);
	    addKey("PORTFOLDER_VIEW"); //$NON-NLS-1$
	    addKey("PORTFOLIORANK_VIEW"); //$NON-NLS-1$
	    addKey("PORTFOLIOPROJLIST_VIEW"); //$NON-NLS-1$
	    addKey("PORTFOLIOGANTT_VIEW"); //$NON-NLS-1$
	    addSandboxItems(s, 19, tab);
	    // falls through to add the planning views as well
	case 4:
	    setRestricted(false);
	    addKey("PROJLIST_VIEW"); //$NON-NLS-1$
	    addKey("TASKGANTT_VIEW"); //$NON-NLS-1$
	    addKey("TASKUTIL_VIEW"); //$NON-NLS-1$
	    addKey("GRAPH_VIEW"); //$NON-NLS-1$
	    addKey("PLANNER_PROJECTTREE_VIEW"); //$NON-NLS-1$
	    addKey("ORGTREE_VIEW"); //$NON-NLS-1$
	    addKey("JOBCLASSTREE_VIEW"); //$NON-NLS-1$
	    addKey("SKILLTREE_VIEW"); //$NON-NLS-1$
	    addKey("LABORASSIGN_VIEW"); //$NON-NLS-1$
	    addKey("COSTASSIGN_VIEW"); //$NON-NLS-1$
	    addKey("LINKS_VIEW"); //$NON-NLS-1$
	    addKey("TASKSTEP_VIEW"); //$NON-NLS-1$
	    // For tab 4 the extra views are added and tab becomes 4096, which the two lookups below
	    // and the final type-0 lookup then use instead of 4.
	    if (tab == 4L) {
		addKey("TASKGANTT_VIEW"); //$NON-NLS-1$
		addKey("OUTLINE_VIEW"); //$NON-NLS-1$
		addKey("NETWORK_VIEW"); //$NON-NLS-1$
		addKey("RESUTIL_VIEW"); //$NON-NLS-1$
		addKey("COSTUTIL_VIEW"); //$NON-NLS-1$
		tab = 4096L;
	    }
	    addSandboxItems(s, 2, tab);
	    addSandboxItems(s, 1, tab);
	    break;
	case 8:
	    if ((rights != null)
		    && (!hasNoBaseFlags() || !rights
			    .hasRight(Rights.rightBit64Set))) {
		if (rights.hasRight(Rights.rightBit64Set)) {
		    addKey("REORGTREE_VIEW"); //$NON-NLS-1$
		}
		addKey("COSTITEMDEFINITION_VIEW"); //$NON-NLS-1$
		addKey("COSTUTIL_VIEW"); //$NON-NLS-1$
		addKey("ORGTREE_VIEW"); //$NON-NLS-1$
		addSandboxItems(s, 11, tab);
	    } else {
		itemKeys.clear();
		setRestricted(true);
	    }
	    break;
	case 16:
	    if (!hasNoBaseFlags()) {
		addKey("APPROVALSUMMARY_VIEW"); //$NON-NLS-1$
		addKey("APPROVALTIMESHEET_VIEW"); //$NON-NLS-1$
		addKey("CALENDAR_VIEW"); //$NON-NLS-1$
		addSandboxItems(s, 14, tab);
	    }
	    break;
	case 32:
	    if ((rights != null)
		    && (!hasNoBaseFlags() || !rights
			    .hasRight(Rights.rightBit5Set))) {
		if (rights.hasSubRight(Rights.rightBit51Set)) {
		    addKey("OVERVIEW_VIEW"); //$NON-NLS-1$
		}
		if (rights.hasSubRight(Rights.rightBit52Set)) {
		    addKey("TIMESHEET_VIEW"); //$NON-NLS-1$
		}
		if (rights.hasSubRight(Rights.rightBit53Set)) {
		    addKey("TASKSHEET_VIEW"); //$NON-NLS-1$
		}
		if (rights.hasSubRight(Rights.rightBit54Set)) {
		    addKey("CALENDAR_VIEW"); //$NON-NLS-1$
		}
		if (rights.hasSubRight(Rights.rightBit56Set)) {
		    addKey("MYGANTT_VIEW"); //$NON-NLS-1$
		}
		addSandboxItems(s, 14, tab);
	    } else {
		itemKeys.clear();
		setRestricted(true);
	    }
	    break;
	case 64:
	    if (!hasNoBaseFlags()) {
		addKey("COLLABISSUES_VIEW"); //$NON-NLS-1$
		addKey("COLLABDETAILS_VIEW"); //$NON-NLS-1$
		addKey("COLLAB_ORGTREE_VIEW"); //$NON-NLS-1$
		addKey("COLLABTREE_VIEW"); //$NON-NLS-1$
		addKey("COLLABPOSTS_VIEW"); //$NON-NLS-1$
		addSandboxItems(s, 17, tab);
	    }
	    break;
	case 128:
	    initBaseFlagsView = false;
	    break;
	case 256:
	    {
		initBaseFlagsView = false;
		boolean restricted = true;
		// Each rights node of group 8 that the role holds, or whose index is 66, 70 or 71, is
		// added as a key; a single node outside those clears restricted. With null rights, or when
		// every node was added, keys are cleared and the base flags left empty.
		if (rights != null)
		    for (Iterator itr = Rights.getNodes(8)
			    .iterator(); itr
			    .hasNext();) {
			Rights.RightsNode node = (Rights.RightsNode) itr.next();
			if ((rights.hasRight(node.index))
				|| (node.index == 66)
				|| (node.index == 70)
				|| (node.index == 71)) {
			    addKey(node);
			} else {
			    restricted = false;
			}
		    }
		if (restricted) {
		    itemKeys.clear();
		    setRestricted(true);
		} else {
		    setRestricted(false);
		}
	    }
	    break;
	case 512:
	    if ((rights != null)
		    && (!hasNoBaseFlags() || !rights
			    .hasRight(Rights.rightBit64Set))) {
		if (rights.hasRight(Rights.rightBit64Set)) {
		    addKey("REORGTREE_VIEW"); //$NON-NLS-1$
		}
		addKey("USERDEFINITION_VIEW"); //$NON-NLS-1$
		addKey("ORGTREE_VIEW"); //$NON-NLS-1$
		addSandboxItems(s, 10, tab);
	    } else {
		itemKeys.clear();
		setRestricted(true);
	    }
	    break;
	case 131072:
	    if (!hasNoBaseFlags()) {
		addKey("COLLABDOCUMENTS_VIEW"); //$NON-NLS-1$
		addKey("COLLABDETAILS_VIEW"); //$NON-NLS-1$
		addKey("COLLAB_ORGTREE_VIEW"); //$NON-NLS-1$
		addKey("COLLABTREE_VIEW"); //$NON-NLS-1$
		addKey("COLLABPOSTS_VIEW"); //$NON-NLS-1$
		addSandboxItems(s, 22, tab);
	    }
	    break;
	default:
	    break;
	}

	// Tabs 128 and 256 turn this off, so their type-0 items are never added here.
	if (initBaseFlagsView && !hasNoBaseFlags()) {
	    addSandboxItems(s, 0, tab);
	}
    }

    /**
     * Flag 0 is set even when the iterator yields nothing; each item is stored through toKey.
     */
    public void addSandboxItems(Sandbox s, int type, long tabId) {
	setRestricted(false);
	for (Iterator itr = s.iterateItems(type, tabId); itr
		.hasNext();) {
	    addKey(itr.next());
	}
    }

    /**
     * Only items that provide an internal id are added, and only if allowed is null or contains
     * them; the raw id is stored, matching what toKey gives for such items.
     */
    public void addItemsFromCollection(Collection coll,
	    CorporatePreferenceSet.PreferenceItemIdSet allowed) {
	setRestricted(false);
	Object item;
	for (Iterator itr = coll.iterator(); itr.hasNext();) {
	    item = itr.next();
	    if (item instanceof InternalIdProvider) {
		if (allowed == null
			|| allowed.containsId((InternalIdProvider) item)) {
		    itemKeys
			    .add(((InternalIdProvider) item).getInternalId());
		}
	    }
	}
    }

    public void addItemsFromSet(CorporatePreferenceSet.PreferenceItemIdSet allowed) {
	if (allowed == null) {
	    return;
	}
	for (Iterator itr = allowed.getIds().iterator(); itr
		.hasNext();) {
	    itemKeys.add(itr.next());
	}
	// Flag 0 is set only when the key set ends up non-empty, counting keys that were already
	// there.
	if (itemKeys.size() > 0) {
	    setRestricted(false);
	}
    }

    /**
     * All key insertions should pass through toKey so that isAllowed and referencesItem, which
     * also use toKey, find them.
     */
    public void addKey(Object item) {
	Object key = toKey(item);
	itemKeys.add(key);
    }

    public void addAllKeys(Set/* <Object> */coll) {
	for (Iterator iter = coll.iterator(); iter.hasNext();) {
	    itemKeys.add(iter.next());
	}
    }

    @Override
    public Icon getIcon() {
	// The layout item's icon is used only when no icon was set on the workspace itself.
	if (icon == null && getLayoutItem() != null)
	    return getLayoutItem().getIcon();
	return icon;
    }

    /** The type name: the layout item's. */
    @Override
    public String getTypeName() {
	return getLayoutItem() != null ? getLayoutItem().getTypeName() : "";
    }

    /** The small icon: the layout item's. */
    @Override
    public Icon getSmallIcon() {
	return getLayoutItem() != null ? getLayoutItem().getSmallIcon() : null;
    }

    @Override
    public long getTabId() {
	return tabId;
    }

    /** The workspace's id: its tab flag. */
    public long getWorkspaceId() {
	return tabId;
    }

    /**
     * The primary right a role must hold to get this workspace: tab flag 2^n is governed by the
     * primary right of bit n (see Rights' tab labels).
     */
    public long getRequiredRight() {
	// Index of the lowest set bit: tab 128 gives 7 and tab 32768 gives 15; a tabId of 0 gives 64.
	return Long.numberOfTrailingZeros(tabId);
    }
    /**
     * The reflect setting is passed as the selection state, so with reflect on a custom ImageIcon
     * is shown mirrored.
     */
    public Icon getDisplayIcon() {
	return getSelectedIcon(reflectIcon);
    }

    /**
     * {@inheritDoc}
     */
    public Icon getSelectedIcon(boolean isSelected) {
	// The local icon hides the field of the same name; this method looks only at the custom icon
	// and the layout item.
	Icon icon = getCustomIcon() == null ? null : getCustomIcon().getIcon();
	if (icon == null && getLayoutItem() != null) {
	    icon = getLayoutItem().getSelectedIcon(isSelected);
	    // A non-null icon from the layout item is returned as is, so only a custom icon reaches
	    // the reflection step.
	    if (icon != null) {
		return icon;
	    }
	}
	// The reflected copy is built anew on every call, with a description prefixed by "Refl: " and
	// the source image left unchanged.
	if (icon instanceof ImageIcon && isSelected) {
	    final BufferedImage img = new ImageReflector(true, true, 0.65f,
		    1, 0.3f, 1f, 0f, 0, 0)
		    .reflect(((ImageIcon) icon).getImage(), null);
	    ImageIcon i2 = new ImageIcon();
	    i2.setDescription("Refl: " + ((ImageIcon) icon).getDescription()); //$NON-NLS-1$
	    i2.setImage(img);
	    return i2;
	}
	return icon;
    }

    @Override
    public CargoLayoutItem getCargoItem() {
	LayoutActionItem li = getLayoutItem();
	if (li != null) {
	    return li.getCargoItem();
	}
	return null;
    }

    public CustomOrBuiltinIcon getCustomIcon() {
	return customIcon;
    }

    public void setCustomIcon(CustomOrBuiltinIcon customIcon) {
	this.customIcon = customIcon;
    }

    public void setReflectIcon(boolean flag) {
	reflectIcon = flag;
    }

    public boolean isReflectIcon() {
	return reflectIcon;
    }

    public void setIcon3(Icon newIcon) {
	icon = newIcon;
    }

    public boolean runCommandList(Sandbox sandbox, boolean forward, boolean och) {
	// A null or empty command list sends nothing to the executor.
	if (commandList == null || commandList.size() <= 0) {
	    return false;
	}
	try {
	    int cmd;
	    // Command code by flags: forward with och gives 43, forward alone 45, och alone 44,
	    // neither 46.
	    if (forward) {
		cmd = och ? 43 : 45;
	    } else {
		cmd = och ? 44 : 46;
	    }
	    sandbox.getCommandExecutor().handle(
		    new SandboxCommand(cmd, sandbox, sandbox.getGlobal(),
			    this, 128L, null));
	} catch (ExtException e) {
	}
	return false;
    }

    @Override
    public WFActionCmdInfo.CommandInfoList getCommandList() {
	return commandList;
    }

    @Override
    public void setCommandList(WFActionCmdInfo.CommandInfoList commandList) {
	this.commandList = commandList;
    }

    @Override
    public int getCount() {
	return 0;
    }

    @Override
    public int getMode() {
	return 0;
    }

    @Override
    public void remapForms(Sandbox sb, Map oldToNew) {
	if (commandList != null) {
	    commandList.remapForms5(sb, oldToNew);
	}
    }

    @Override
    public Object clone() {
	return new Workspace(this);
    }

    /**
     * Binds this workspace's "use default" command, refreshes cached keys and turns the layout
     * item back into its serializable form; previousId set here is read later by process.
     */
    public boolean resolveCommands(Sandbox sandbox, HashSet keeper) {
	if (commandList != null) {
	    commandList.validateAll(sandbox, getMode(), keeper);
	    WFActionCmdInfo commandDefaultInCurrentWS = null;
	    for (Iterator iter = commandList.iterator(); iter.hasNext();) {
		WFActionCmdInfo cInfo = (WFActionCmdInfo) iter.next();
		if (cInfo.getCommandProvider() instanceof ParamDlg.SetComponentItem) {
		    ParamDlg.SetComponentItem sc = (ParamDlg.SetComponentItem) cInfo
			    .getCommandProvider();
		    // Only component items aimed at this tab take part; those for other tabs are left
		    // alone.
		    if (sc.getWorkspaceId() == getTabId()) {
			// The first default item found is bound to this workspace, every later default item in
			// the list loses its default mark, and no fallback is applied.
			if (sc.isDefault()) {
			    sc.setWorkspace(this);
			    commandDefaultInCurrentWS = null;
			    for (; iter.hasNext();) {
				cInfo = (WFActionCmdInfo) iter.next();
				if (cInfo.getCommandProvider() instanceof ParamDlg.SetComponentItem) {
				    sc = (ParamDlg.SetComponentItem) cInfo
					    .getCommandProvider();
				    if (sc.isDefault()) { // clear any other instances
					// of "use default"
					sc.clearUseDefault();
				    }
				}
			    }
			    break;
			} else {
			    // Without a default, the first item for this tab is the fallback, replaced by a
			    // later one only if that later item names this workspace.
			    if (commandDefaultInCurrentWS == null) {
				commandDefaultInCurrentWS = cInfo;
			    } else {
				if (sc.getWorkspaceName() != null
					&& sc.getWorkspaceName().equals(
						getName())) {
				    commandDefaultInCurrentWS = cInfo;
				}
			    }
			}
		    }
		}
	    }
	    // The fallback gets fresh parameters marked default and carrying this workspace's real
	    // internal id instead of -1.
	    if (commandDefaultInCurrentWS != null) {
		commandDefaultInCurrentWS
			.setParams(new ParamDlg.SetComponentItem(tabId,
				getName(), getInternalId(), true));
	    }
	}

	referenceKeys = null;

	// In by-name mode the layout item is looked up again; when its id changes, the old id is kept
	// in previousId so process(map) can remap it.
	if (layoutItem != null
		&& Util.getSandbox().getResolveMode() == ResolveMode.BY_NAME) {
	    long savedId = layoutItem.getInternalId();
	    LayoutActionItem tmp = (LayoutActionItem) layoutItem
		    .resolve(Util.getSandbox());
	    if (tmp != null) {
		layoutItem = tmp;
	    }
	    if (layoutItem.getInternalId() != savedId) {
		previousId = savedId;
	    }
	}
	// Leaves the field in the form writeExternal writes, so getLayoutItem in the client has to
	// resolve it again.
	layoutItem = (LayoutActionItem) getSerializableLayoutItem();
	return true;
    }

    /**
     * -1 means no pending layout remap; set by resolveCommands and consumed and reset by process.
     */
    public transient long previousId = -1;

    @Override
    public boolean referencesItem(Object item) {
	if (commandList != null && commandList.referencesItem(item)) {
	    return true;
	}

	// Keys count only when some flag is set; with no flags at all only the command list and the
	// layout item are checked.
	if (itemKeys != null && !flags.isEmpty()) {
	    // For the default tab 128, a PairKey key counts as a reference to both of its ids, e.g.
	    // PairKey(4,9) matches items whose key is 4 or 9.
	    if (this.tabId == 128L) {
		if (referenceKeys == null) {
		    Set set = new HashSet();
		    boolean sawPair = false;
		    for (Iterator iter = itemKeys.iterator(); iter.hasNext();) {

			Object next = iter.next();
			// a pair key contributes both of its ids
			if (next instanceof PairKey) {
			    PairKey p = (PairKey) next;
			    set.add(p.getFirst());
			    set.add(p.getSecond());
			    sawPair = true;
			} else {
			    set.add(next);
			}
		    }
		    if (sawPair) {
			referenceKeys = set;
		    } else {
			// Without pairs the cache is the key set itself, so later additions are seen without a
			// rebuild.
			referenceKeys = itemKeys;
		    }

		}
		if (referenceKeys.contains(toKey(item))) {
		    return true;
		}

	    } else if (itemKeys.contains(toKey(item))) {
		return true;
	    }
	}

	// Finally the layout item matches by identity or by its own reference check.
	if (getLayoutItem() != null) {
	    if (getLayoutItem() == item) {
		return true;
	    }
	    return getLayoutItem().referencesItem(item);
	}

	return false;

    }

    /**
     * A resolver is already serializable; anything else is asked for its reference form, and null
     * stays null.
     */
    public Object getSerializableLayoutItem() {
	if (layoutItem instanceof LayoutItem.SerializableResolver) {
	    return layoutItem;
	}
	if (layoutItem != null)
	    return layoutItem.getSerializableReference();
	return null;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
	// Field order here must match readExternal; version 5 writes flags and tag but no separate
	// restricted boolean.
	out.writeInt(5); // version 5
	out.writeLong(internalId);
	out.writeObject(getSerializableLayoutItem());
	out.writeObject(commandList);
	out.writeObject(itemKeys);
	out.writeObject(icon);
	out.writeLong(tabId);
	out.writeObject(description);
	out.writeObject(customIcon);
	out.writeBoolean(reflectIcon);
	out.writeObject(nameText);
	out.writeObject(flags);
	out.writeObject(tag);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException,
	    ClassNotFoundException {
	// Version 0 has no internal id, so internalId stays at its default.
	int version = in.readInt();
	if (version > 0)
	    internalId = in.readLong();
	setLayoutItem((LayoutActionItem) in.readObject());
	commandList = (WFActionCmdInfo.CommandInfoList) in.readObject();
	itemKeys = (Set/* <Object> */) in.readObject();
	icon = (Icon) in.readObject();
	tabId = in.readLong();
	// Versions 0 and 1 stored description and name as plain strings, wrapped here in
	// LocalizableString.
	if (version > 1) {
	    description = (LocalizableString) in.readObject();
	} else {
	    description = new LocalizableString((String) in.readObject());
	}
	customIcon = (CustomOrBuiltinIcon) in.readObject();
	reflectIcon = in.readBoolean();
	// Before version 4 a restricted boolean sits between reflectIcon and the name; applying it
	// sets or clears flag 0.
	if (version < 4) {
	    setRestricted(in.readBoolean());
	}
	if (version > 1) {
	    nameText = (LocalizableString) in.readObject();
	} else {
	    nameText = new LocalizableString((String) in.readObject());
	}
	// Version 3 adds an int picking one base flag: 1 sets bit 0, 2 sets bit 2, 3 sets bit 1, any
	// other value leaves the flags as the boolean left them.
	if (version == 3) {
	    int x = in.readInt();
	    if (x == 1) {
		setSingleFlag(0);
	    } else if (x == 2) {
		setSingleFlag(2);
	    } else if (x == 3) {
		setSingleFlag(1);
	    }
	}
	// From version 4 the stored BitSet replaces whatever the older fields produced.
	if (version > 3) {
	    flags = (BitSet) in.readObject();
	}
	if (version > 4) {
	    tag = (LocalizableString) in.readObject();
	}
    }

    @Override
    public long getInternalId() {
	return internalId;
    }

    public void assignIds(Database db, SessionData cs) throws ExtException {
	// Ids are assigned only once, when internalId is below 1; name, description and, if present,
	// tag each get a new uid.
	if (internalId < 1) {
	    setInternalId(NewIDProcessor.getNewIdFromDb(db, cs, 1, "generic"));
	    nameText.setUid(Util.newUid(db, cs));
	    description.setUid(Util.newUid(db, cs));
	    if (tag != null) {
		tag.setUid(Util.newUid(db, cs));
	    }
	} else {
	    Verify.check(false, "Internal IDs already initialized"); //$NON-NLS-1$
	}
    }

    public void setInternalId(long internalId) {
	this.internalId = internalId;
    }

    @Override
    public SerializableReferenceProvider getSerializableReference() {
	return this;
    }

    @Override
    public SerializableReferenceProvider resolve(Sandbox sandbox) {
	// An empty workspace list in the sandbox leaves this object as its own resolution.
	if (sandbox.getWorkspaceList().getItemList().isEmpty()) {
	    return this;
	}
	UnresolvableMode behaviour = sandbox.getUnresolvableMode();
	ResolveMode mode = sandbox.getResolveMode();
	Workspace ws = null;
	// By id first when the id is non-zero, then by name; a name match adopts the found workspace's
	// id into this object.
	if (mode == ResolveMode.BY_ID) {
	    if (internalId != 0) {
		ws = (Workspace) sandbox.getWorkspaceList().getItemList().findByInternalId(internalId);
	    }
	    if (ws == null && getName() != null && !getName().isEmpty()) {
		ws = (Workspace) sandbox.getWorkspaceList().getItemList().getByName(
			getName());
		if (ws != null) {
		    Verify
			    .check(
				    internalId < 0,
				    "Found a workspace of the same name, but IDs did not match. /name=" + getName() + "/oldid=" + internalId + "/newid=" + ws.getInternalId()); //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
		    internalId = ws.getInternalId();
		}
	    }
	} else if (mode == ResolveMode.BY_NAME) {
	    ws = (Workspace) sandbox.getWorkspaceList().getItemList().getByName(
		    getName());
	} else {
	    ws = (Workspace) sandbox.getWorkspaceList().getItemList().findByInternalId(
		    internalId);
	}
	// When nothing is found, DROP gives null and KEEP gives this; any other mode also gives null.
	if (ws == null) {
	    if (behaviour == UnresolvableMode.DROP) {
		return null;
	    } else if (behaviour == UnresolvableMode.KEEP) {
		return this;
	    }
	}
	return ws;
    }

    @Override
    public void getLocalizableItems(Object domain, long groupId, String tagBase,
	    List<LocalizableItem> items) {
	items.add(new LocalizableItem(this, groupId, tagBase + ".Name",
		nameText));
	items.add(new LocalizableItem(this, groupId, tagBase + ".Description",
		description, false));
	if (tag != null) {
	    items.add(new LocalizableItem(this, groupId, tagBase + ".Tag",
		    tag, false));
	}
    }

    public void resetLocalizables() {
	if (nameText != null)
	    nameText.reset();
	if (description != null)
	    description.reset();
	if (tag != null)
	    tag.reset();
    }

    public boolean syncPreferences(ViewPreferences viewPrefs,
	    CorporatePreferenceSet globalPrefs) {
	boolean changeOccured = false;
	// Only when flag 0 is set: each view-preference item of this tab whose key is held here and
	// that the corporate set lacks is added to it; items must provide an internal id.
	if (flags.get(0)) {
	    for (Object item : viewPrefs.collectItems(getTabId())) {
		if (itemKeys.contains(toKey(item))
			&& !globalPrefs.getItemIds()
				.containsId((InternalIdProvider) item)) {
		    globalPrefs.getItemIds().addId(
			    (InternalIdProvider) item);
		    changeOccured = true;
		}
	    }
	}
	return changeOccured;
    }

    /**
     * Check order matters: an object that is both a CargoProvider and an InternalIdProvider is
     * keyed by its cargo id. Long and Integer are kept as they are, so Integer 5 and Long 5 are
     * different keys; other objects become their toString text, and null becomes a fixed sentinel
     * string.
     */
    public static Object toKey(Object item) {
	if (item instanceof CargoProvider) {
	    return ((CargoProvider) item).getId();
	} else if (item instanceof WorkspaceViewPrefPanel.CargoWrapper) {
	    return ((WorkspaceViewPrefPanel.CargoWrapper) item).provider.getId();
	} else if (item instanceof InternalIdProvider) {
	    return ((InternalIdProvider) item).getInternalId();
	} else if (item instanceof CannedReportObject.ReportFolder) {
	    return ((CannedReportObject.ReportFolder) item).getPath();
	} else if (item instanceof Rights.RightsNode) {
	    return ((Rights.RightsNode) item).index;
	} else if (item instanceof Long) {
	    return item;
	} else if (item instanceof Integer) {
	    return item;
	} else if (item != null) {
	    return item.toString();
	} else {
	    return "__NULLKEY__";
	}
    }

    /**
     * Returns null when flag 7 is clear, meaning no field filtering.
     */
    public Criteria createFieldCriteria() {
	if (flags.get(7)) {
	    return new FieldWorkspaceCriteria();
	}
	return null;
    }

    public class FieldWorkspaceCriteria implements Criteria {
	@Override
	public String toString() {
	    return FieldSetList.bundle.getString("Workspace");
	}

	@Override
	public boolean accepts(Object object) {
	    if (flags.get(7)) {
		// The matching field sets are gathered once from the sandbox on first use and reused by
		// every later call.
		if (fieldSets == null) {
		    fieldSets = new LinkedNodeList();
		    for (FieldSetList.FieldSet set : (Iterable<FieldSetList.FieldSet>) Util
			    .getSandbox().getFieldSets()) {
			if (itemKeys.contains(toKey(set))) {
			    fieldSets.add(set);
			}
		    }
		}
		// An empty selection accepts everything; otherwise an object passes if any selected field
		// set accepts it.
		if (!fieldSets.isEmpty()) {
		    for (Iterator itr = fieldSets.iterator(); itr
			    .hasNext();) {
			FieldSetList.FieldSet set = (FieldSetList.FieldSet) itr.next();
			if (set.accepts(object)) {
			    return true;
			}
		    }
		    return false;
		}
	    }
	    return true;
	}

	@Override
	public Object clone() {
	    return this;
	}

    }

    class AllowedCriteria implements Criteria {
	@Override
	public boolean accepts(Object object) {
	    if (object instanceof PreferenceItem) {
		PreferenceItem item = (PreferenceItem) object;
		// items outside the corporate preference set are always accepted
		if (!Client.getInstance().getCorporatePreferenceItemIdSet().containsId(
			item)) {
		    return true;
		}
	    }
	    // Every other object is checked against category 0, which lets everything through when
	    // flag 0 is clear.
	    return isAllowed(0, toKey(object));
	}

	@Override
	public Object clone() {
	    return this;
	}
    }

    class SimpleAllowedCriteria implements Criteria {
	public int category;

	public SimpleAllowedCriteria(int category) {
	    this.category = category;
	}

	/**
	 * @return true if the object's key is allowed in the category.
	 */
	@Override
	public boolean accepts(Object object) {
	    return isAllowed(category, toKey(object));
	}

	@Override
	public Object clone() {
	    return this;
	}
    }

    /**
     * Wraps the iterator only when flag 5 is set; otherwise the caller's iterator is returned
     * unchanged.
     */
    public ExtIterator filterIterator(Sandbox sb, ExtIterator ei) {
	if (!flags.get(5)) {
	    return ei;
	}
	return new CriteriaExtIterator(ei, new SimpleAllowedCriteria(5));
    }

    /**
     * Gives all keys when the category's flag is set and an empty iterator otherwise; keys are not
     * split by category.
     */
    public Iterator/* <Object> */getKeyIterator(int category) {
	if (flags.get(category)) {
	    return itemKeys.iterator();
	}
	return new LinkedNodeList.EmptyListItr();
    }

    public Set/* <Object> */getKeys() {
	return itemKeys;
    }

    /**
     * A clear category flag means no restriction: isAllowed(5, k) is true for any k unless bit 5
     * is set, and then only for held keys.
     */
    public boolean isAllowed(int category, Object key) {
	if (!flags.get(category)) {
	    return true;
	} else if (itemKeys.contains(key)) {
	    return true;
	}
	return false;
    }

    public Criteria createAllowedCriteria() {
	if (!hasNoBaseFlags()) {
	    return new AllowedCriteria();
	}
	return null;
    }

    /**
     * Remaps id keys through map, whose values are lists of replacement objects, then replaces the
     * layout item recorded by resolveCommands.
     */
    @Override
    public void process(Map map) {
	Set/* <Object> */keys = new HashSet();
	for (Iterator iter = itemKeys.iterator(); iter.hasNext();) {
	    Object element = iter.next();
	    if (element instanceof Long) {
		Object mapped = map.get(element);
		// A Long key becomes the id of the first InternalIdProvider in its mapped list; a Long
		// with no such entry is dropped from the keys.
		if (mapped instanceof ArrayList) {
		    for (Iterator l2 = ((ArrayList) mapped).iterator(); l2
			    .hasNext();) {
			Object q = l2.next();
			if (q instanceof InternalIdProvider) {
			    keys.add(((InternalIdProvider) q).getInternalId());
			    break;
			}
		    }
		}
	    } else {
		// Keys that are not Long (paths, strings, PairKey) are carried over unchanged.
		keys.add(element);
	    }
	}
	itemKeys.clear();
	itemKeys.addAll(keys);

	// Nothing more to do unless resolveCommands recorded an id change for a non-null layout item.
	if (layoutItem == null || previousId == -1) {
	    return;
	}

	Object mapped = map.get(previousId);
	if (mapped instanceof ArrayList) {
	    Object q;
	    // The loop does not stop at a match, so the last usable entry in the mapped list ends up
	    // as the layout item.
	    for (Iterator qItr = ((ArrayList) mapped).iterator(); qItr.hasNext();) {
		q = qItr.next();
		if (q instanceof MasterReport) {
		    layoutItem = (LayoutActionItem) ((MasterReport) q)
			    .resolve(Util.getSandbox());
		} else if (q instanceof SerializableReferenceProvider) {
		    layoutItem = (LayoutActionItem) ((SerializableReferenceProvider) q)
			    .getSerializableReference();
		} else {
		    Verify
			    .check(
				    false,
				    "q isn't what we expect... it is " + q + " of type: " + q.getClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	    }
	}
	// Reset so a second call with the same map does not remap the layout again.
	previousId = -1;
    }

    /**
     * Walks roles in map order, each keyed by a pair whose second id picks a corporate preference
     * set, and fills each role with workspaces, menu labels and toolbar entries. Returns the
     * distinct workspaces made for each layout item.
     */
    public static HashMap/* <Object, List<Workspace>> */buildWorkspaces(
	    Sandbox sb, Map/* <LongPair, UserRoleObject> */roleMap,
	    ViewPreferences viewPrefs,
	    NamedItemList wsList, NamedItemList universalWSList)
	    throws ExtException {
	HashMap wsMap = new HashMap();
	Iterator itr = roleMap.entrySet().iterator();
	boolean lastGrouped = false;
	String potentialName;
	if (itr.hasNext()) {
	    Map.Entry entry = (Map.Entry) itr.next();
	    LongPair nextPair = (LongPair) entry.getKey();
	    UserRoleObject nextRole = (UserRoleObject) entry.getValue();
	    boolean firstTimeStartingGroup = true;
	    while (true) {
		LongPair lp = nextPair;
		UserRoleObject uro = nextRole;

		CorporatePreferenceSet prefs = viewPrefs.getCorporateSets()
			.findById(lp.second);
		String name = uro.getName();
		// Inside a group of consecutive roles with the same first id, a role whose name differs
		// from the set's is renamed "set/role", e.g. role "Lead" with set "Eng" becomes
		// "Eng/Lead"; an empty role name gets a unique form of the set name.
		if (lastGrouped && prefs != null) {
		    if (!name.equals(prefs.getName())) {
			if (name.isEmpty()) {
			    potentialName = wsList.makeUniqueName(prefs.getName());
			} else {
			    potentialName = MessageFormat.format("{1}/{0}", name,
				    prefs.getName()); //$NON-NLS-1$
			}
			uro.setName(potentialName);
		    }
		} else {
		    // Outside a group only unnamed roles are renamed: to the set name (made unique if
		    // wsList already has it) or to a unique default role name.
		    if (uro.getName().isEmpty()) {
			if (prefs != null) {
			    if (wsList.getByName(prefs.getName()) != null) {
				potentialName = wsList.makeUniqueName(prefs
					.getName());
			    } else {
				potentialName = prefs.getName();
			    }
			} else {
			    potentialName = wsList
				    .makeUniqueName(UserRoleObject.messages
					    .getString("DefaultRoleName")); //$NON-NLS-1$
			}
			uro.setName(potentialName);
		    }
		}
		// A role without a preference set gets every special-layout workspace from the universal
		// list whose tab its rights allow, on both menu and toolbar.
		if (prefs == null) {
		    Workspace swsflt;
		    for (Iterator swsfItr = universalWSList.iterator(); swsfItr
			    .hasNext();) {
			swsflt = (Workspace) swsfItr.next();
			if (swsflt.getLayoutItem() instanceof CorporatePreferenceSet.SpecialLayoutItem
				&& uro.getEffectiveRights().allowsTab(
					(int) swsflt.getTabId())) {
			    uro.addWorkspace(swsflt, -1);
			    uro.insertToolbarWorkspace(swsflt, -1);
			}
		    }
		} else {
		    String origMenuLabel = null;
		    boolean lastWasWorkspace = false;

		    for (Iterator lItr = prefs.getLayoutItems().iterator(); lItr
			    .hasNext();) {
			Object x = lItr.next();
			// look up the actual layout item behind a resolver
			if (x instanceof LayoutItem.SerializableResolver) {
			    long id = ((LayoutItem.SerializableResolver) x).getInternalId();
			    ExtIterator lpsItr = viewPrefs.iteratorFor(14);
			    lpsItr.reset();
			    while (lpsItr.hasNext()) {
				LayoutPreferenceList lps = (LayoutPreferenceList) lpsItr.next();
				LayoutItem li = null;
				for (Iterator lpsItr2 = lps
					.iterator(); lpsItr2.hasNext();) {
				    li = (LayoutItem) lpsItr2.next();
				    if (li.getInternalId() == id) {
					x = li;
					break;
				    }
				}
				if (x == li) {
				    break;
				}
			    }
			}

			if (x instanceof CargoLayoutItem
				|| x instanceof CorporatePreferenceSet.SpecialLayoutItem) {
			    LayoutItem item = (LayoutItem) x;
			    lastWasWorkspace = true;
			    int subjectRight;
			    // Special items are checked against rights by their special id, other layout items
			    // by their tab id.
			    if (item instanceof CorporatePreferenceSet.SpecialLayoutItem) {
				subjectRight = (int) ((CorporatePreferenceSet.SpecialLayoutItem) item)
					.getSpecialId();
			    } else {
				subjectRight = (int) item.getTabId();
			    }
			    if (uro.getEffectiveRights().allowsTab(
				    subjectRight)) {
				// A pending label is emitted just before the first allowed workspace that follows
				// it, so labels over entirely disallowed entries do not appear.
				if (origMenuLabel != null) {
				    uro
					    .addMenuLabel(origMenuLabel, -1)
					    .setUid(
						    Util
							    .newSandboxUid(sb));
				    origMenuLabel = null;
				}
				List wsItemList = (List) wsMap.get(x);
				Workspace ws = viewPrefs.createWorkspace(sb, item, prefs, uro
					.getEffectiveRights());
				// A workspace is reused when one already made for the same layout item has equal
				// keys; the newly made copy is then left unused.
				boolean notInListYet = true;
				// based on set comparison
				if (wsItemList != null) {
				    for (Iterator wsItr = wsItemList.iterator(); wsItr
					    .hasNext();) {
					Workspace existing = (Workspace) wsItr.next();
					if (existing.hasSameKeys(ws)) {
					    ws = existing;
					    notInListYet = false;
					    break;
					}
				    }
				}

				// Only new workspaces get a unique name in the universal list, an id from the
				// client session or, on the server, fresh ids from the database.
				if (notInListYet) {
				    if (universalWSList
					    .getByName(ws.getName()) != null) {
					ws.setName(universalWSList.makeUniqueName(ws
						.getName()));
				    }
				    universalWSList.add(ws);

				    if (Util.isClient()) {
					ws.setInternalId(NewIDProcessor.getNewId(
						Client.getSessionData(), Client.getDatabase(),
						1));
				    } else if (sb.getDatabase() != null) {
					ws.assignIds(sb.getDatabase(), new SessionData(0L));
				    }
				    if (wsItemList == null) {
					wsItemList = new LinkedNodeList();
				    }
				    wsItemList.add(ws);
				    wsMap.put(x, wsItemList);
				}
				uro.addWorkspace(ws, -1);
				// The toolbar gets only those workspaces whose layout item is listed in the set's
				// id collection.
				if (prefs.getLayoutItemIds().containsId(item)) {
				    uro.insertToolbarWorkspace(ws, -1);
				}
			    }
			} else {
			    // entries that are not layout items become menu labels
			    if (origMenuLabel != null && !lastWasWorkspace) {
				uro
					.addMenuLabel(origMenuLabel, -1).setUid(
						Util.newSandboxUid(sb));
			    }
			    origMenuLabel = x.toString();
			    lastWasWorkspace = false;
			}
		    }
		}

		// The next entry is read here so the current role can be renamed when it starts a group
		// with the same first id.
		if (!itr.hasNext()) {
		    return wsMap;
		}
		entry = (Map.Entry) itr.next();
		nextPair = (LongPair) entry.getKey();
		nextRole = (UserRoleObject) entry.getValue();
		// Grouping needs the same first id and a preference set for the current role; the first
		// role of a group is renamed once, as later roles are handled at the top of the loop.
		if (lp.first == nextPair.first && prefs != null) {
		    lastGrouped = true;
		    if (firstTimeStartingGroup
			    && !uro.getName().equals(prefs.getName())) {
			String origName = uro.getName();
			if (origName.isEmpty()) {
			    potentialName = wsList.makeUniqueName(prefs.getName());
			} else {
			    potentialName = MessageFormat.format("{1}/{0}", origName,
				    prefs.getName()); //$NON-NLS-1$
			}
			uro.setName(potentialName);
		    }
		    firstTimeStartingGroup = false;
		} else {
		    lastGrouped = false;
		    firstTimeStartingGroup = true;
		}
	    }
	}
	return wsMap;
    }

    /**
     * Map key pairing two ids; equals and hashCode use both values, so pairs act as map keys by
     * value.
     */
    public static class LongPair implements Comparable {
	public LongPair(long l, long m) {
	    first = l;
	    second = m;
	}

	public long first;
	public long second;

	@Override
	public int hashCode() {
	    // Both longs are folded with XOR, so swapped pairs such as (1,2) and (2,1) hash alike
	    // while equals still tells them apart.
	    return (int) ((first ^ (first >>> 32)) ^ (second ^ (second >>> 32)));
	}

	@Override
	public boolean equals(Object obj) {
	    if (obj instanceof LongPair) {
		LongPair lp = (LongPair) obj;
		return (first == lp.first) && (second == lp.second);
	    }
	    return false;
	}

	/**
	 * Orders by first id with negatives before non-negatives, negatives from nearest zero down and
	 * non-negatives upward, e.g. -1, -5, 0, 3; ties go by second id ascending. A non-LongPair
	 * always compares as smaller.
	 */
	@Override
	public int compareTo(Object o) {
	    if (o instanceof LongPair) {
		LongPair lp = (LongPair) o;
		if (first < lp.first) {
		    if (lp.first < 0) {
			return 1;
		    }
		    return -1;
		} else if (first > lp.first) {
		    if (first < 0) {
			return -1;
		    }
		    return 1;
		} else if (second < lp.second) {
		    return -1;
		} else if (second > lp.second) {
		    return 1;
		}
		return 0;
	    }
	    return -1;
	}
    }

    /**
     * 33 is the same provider id that getFieldListProvider passes to the sandbox.
     */
    @Override
    public int getFieldDataProviderId() {
	return 33;
    }

    @Override
    public UserDataBlock getUserDataBlock() {
	return null;
    }

    @Override
    public FieldListProvider getFieldListProvider(FieldSandbox sandbox) {
	return ((Sandbox) sandbox).getFieldListProvider(33);
    }

    @Override
    public ExtIterator getSummaryIterator() {
	return null;
    }

    @Override
    public boolean isUndoable() {
	return false;
    }

    @Override
    public FieldDataProviderProvider getFDPHolder(Sandbox sandbox) {
	return this;
    }

    @Override
    public FieldDataProvider getFieldDataProvider() {
	return this;
    }

    /**
     * Key for pairs of ids held in itemKeys; referencesItem counts it as both ids.
     */
    public static class PairKey implements Externalizable {
	private static final long serialVersionUID = 1L;
	public long first;
	public long second;

	/**
	 * Public and empty because Externalizable creates the object this way before readExternal
	 * fills both fields.
	 */
	public PairKey() {
	}

	public PairKey(long one, long two) {
	    this.first = one;
	    this.second = two;
	}

	@Override
	public boolean equals(Object o) {
	    if (o instanceof PairKey) {
		PairKey p = (PairKey) o;
		return p.first == first && p.second == second;
	    }
	    return false;
	}

	@Override
	public int hashCode() {
	    return (int) ((first ^ (first >>> 32)) ^ (second ^ (second >>> 32)));
	}

	public Long getFirst() {
	    return first;
	}

	public Long getSecond() {
	    return second;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
	    out.writeLong(first);
	    out.writeLong(second);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
		ClassNotFoundException {
	    first = in.readLong();
	    second = in.readLong();
	}

	@Override
	public String toString() {
	    return MessageFormat.format(
		    "PairKey({0};{1})", Long.valueOf(first), Long.valueOf(second)); //$NON-NLS-1$
	}
    }

}
