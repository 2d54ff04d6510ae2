/*
 * Models one state of a workflow diagram, with its outgoing actions, two access lists, attached
 * forms and display style, and moves its persistent fields through a versioned Externalizable
 * stream. Links and actions are kept paired: addLink creates a WorkFlowAction for each new target,
 * and the remove methods take away the action whose node is that target. At run time
 * resolveNextStateId compares the counts recorded for each action against its rule and picks the
 * next state. bindToSandbox must run before the ACLs, forms and action commands are usable; it
 * swaps named ACLs for the sandbox's shared instances and resolves form references. Two copy paths
 * exist: copyFrom shares most parts with the source, while copyFromWithMap copies them.
 */
package com.selsaza.psnext.workflow;

import com.selsaza.psnext.collaboration.ResponsiblePeopleProvider;
import com.selsaza.psnext.fieldengine.FieldACL;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.nodechart.DefaultNode;
import com.selsaza.psnext.nodechart.Node;
import com.selsaza.psnext.projectplanner.Access;
import com.selsaza.psnext.reports.FormsHolder;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.setup.ConfigItems;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.setup.LocalizableProvider;
import com.selsaza.psnext.setup.WorkFlowSetupObject;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.UnresolvableMode;
import com.selsaza.psnext.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WorkFlowNode extends DefaultNode implements Externalizable, FieldDataProviderProvider, FieldDataProvider, Cloneable, FormsHolder, LocalizableProvider, ItemReferencer,
		ConfigItems.NeedsFieldRemap {
	public static final long serialVersionUID = 1873116807010817454L;

	/**
	 * Number of this state; it is shown in getLabel and is returned by resolveNextStateId when an
	 * action leads here.
	 */
	private long stateId = 0;
	/**
	 * Next action id to hand out; it is serialized, so ids keep growing after a reload.
	 */
	private int idCounter = 1;
	/**
	 * Stored terminal flag; isTerminal ignores it and reports true while the node has no actions.
	 */
	private boolean terminal = true;
	private LocalizableString name;
	private String description = "";
	/**
	 * Main and second access lists; an ACL with a non-empty name is treated as a shared instance,
	 * and one with an empty name as owned by this node.
	 */
	private FieldACL acl;
	private FieldACL secondAcl;
	/**
	 * Outgoing WorkFlowAction objects, at most one per link target when added through addLink.
	 */
	private LinkedNodeList actions = new LinkedNodeList();
	private List<WFFormData> forms = new ArrayList();
	private WFNodeStyleData style = null;

	/**
	 * Transient state is rebuilt after deserializing; flagged and visited can only be switched on,
	 * and index stays -1 until the constructor or bindToSandbox sets it.
	 */
	private transient List<MasterReport> reports = null;
	private transient boolean loaded = false;
	private transient boolean modified = false;
	private transient boolean flagged = false;
	private transient boolean visited = false;
	private transient int index = -1;

	public WorkFlowNode() {
		this("", 0, 0, 0, -1);
	}

	public WorkFlowNode(String name, int x, int y, long stateId, int index) {
		super(x, y);
		this.stateId = stateId;
		// name is still null here, so setName9 creates the LocalizableString.
		setName9(name);
		this.acl = null;
		this.terminal = true;
		this.index = index;
	}

	public WorkFlowNode(WorkFlowNode wf1) {
		super(wf1);
		copyFrom(wf1);
	}

	public WorkFlowNode(WorkFlowNode wf1, HashMap hash) {
		super(wf1);
		copyFromWithMap(wf1, hash);
	}

	/**
	 * Serialize the diagram element
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Version 9 layout; every write must match the reads in readExternal in the same order,
		// and readExternal branches on this number for older streams.
		out.writeInt(9); // VERSION
		out.writeObject(this.name);
		out.writeObject(this.acl);
		out.writeObject(this.actions);
		out.writeInt(getPosX());
		out.writeInt(getPosY());
		out.writeObject(getLinks());
		out.writeLong(this.stateId);
		out.writeInt(this.idCounter);
		out.writeBoolean(this.terminal);
		out.writeObject(this.description);
		out.writeObject(this.secondAcl); // VERSION >= 6
		out.writeObject(this.forms);
		// A constant false is written; readExternal reads this boolean and discards it.
		out.writeBoolean(false); // VERSION >= 6
		out.writeObject(this.style); // VERSION >= 6
	}

	/**
	 * Deserialize the node
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		int ver = in.readInt();
		// Streams may hold the name as a plain String or as a LocalizableString; both are
		// accepted.
		Object o = in.readObject();
		if (o instanceof String)
			setName9((String) o);
		else
			this.name = (LocalizableString) o;

		MasterReport reportImportNodeFormValue = null;
		if (ver < 6) {

			// Versions 4 and 5 carry one report, which is turned into a form entry once the
			// remaining fields are read.
			if (ver >= 4) {
				// READ THE REPORT THEN ADD INTO THE FORM LIST
				reportImportNodeFormValue = (MasterReport) in.readObject();
			} else {

				// Versions below 4 store a String here; it is read only to keep the following
				// reads aligned.
				String str = (String) in.readObject(); // get string
			}
		}

		// Kept in a local because pre-6 streams store one combined ACL that is split further down.
		FieldACL localAcl = (FieldACL) in.readObject();
		this.actions = (LinkedNodeList) in.readObject();
		this.setPosition(in.readInt(), in.readInt());
		this.setLinks((LinkedNodeList) in.readObject());
		if (ver >= 1)
			this.stateId = in.readLong();
		if (ver >= 2)
			this.idCounter = in.readInt();
		if (ver >= 3)
			this.terminal = in.readBoolean();
		if (ver >= 5)
			this.description = (String) in.readObject();

		if (ver >= 6) {

			this.acl = localAcl;
			this.secondAcl = (FieldACL) in.readObject();
			this.forms = (List) in.readObject();

			// Only version 6 streams carry this extra list; it is read so the following boolean
			// and style line up.
			if (ver == 6) {
				List<String> li = new ArrayList();
				List<String> li2 = (List<String>) in.readObject();
			}
			in.readBoolean();
			this.style = (WFNodeStyleData) in.readObject();
		}

		// after other state data are resolved:
		if (ver < 6) {

			if (reportImportNodeFormValue != null) {
				this.forms = new ArrayList<>();
				// The legacy report becomes the node's only form, with type -1; bindToSandbox
				// later replaces that type with the sandbox index.
				this.forms.add(new WFFormData(-1, reportImportNodeFormValue.getId(), reportImportNodeFormValue.toString(), true));
			}

			if (localAcl != null && localAcl.size() > 0) {
				// The case count passed to WorkFlowACL is 17 for an IssueWorkFlowACL source and 22
				// otherwise.
				int forCases = 22;
				if (localAcl instanceof IssueWorkFlowACL) {
					forCases = 17;
				}
				this.acl = new WorkFlowACL(localAcl.getName(), forCases);
				this.secondAcl = new WorkFlowACL(localAcl.getName(), forCases, 1);// put empty one
				// splitAcl divides the combined legacy entries between the new main and second
				// ACLs, and the second ACL starts empty before the split.
				WorkFlowSetupObject.splitAcl(localAcl, this.acl, this.secondAcl, -1);
			}
		}

		// Streams older than 9 need the legacy access flags upgraded, but only in WorkFlowACLs whose
		// object type is 1.
		if (ver < 9) {
			if (this.acl instanceof WorkFlowACL && ((WorkFlowACL) this.acl).getObjectType() == 1)
				Access.upgradeLegacyList(this.acl);
		}

	}

	@Override
	public String toString() {
		return this.getDisplayName();
	}

	public void setFlagged() {
		this.flagged = true;
	}

	public boolean isFlagged() {
		return this.flagged;
	}

	public void setVisited() {
		this.visited = true;
	}

	public boolean isVisited() {
		return this.visited;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public WFNodeStyleData getStyle() {
		return this.style;
	}

	public void setStyle(WFNodeStyleData style) {
		this.style = style;
	}

	public boolean isTerminal() {
		// Without actions nothing can leave this state, so the stored flag is overridden.
		if (this.actions == null || this.actions.size() == 0)
			return true;
		return this.terminal;
	}

	public boolean isLeaf() {
		if (this.actions == null || this.actions.size() == 0) {
			return true;
		}
		return false;
	}

	public void setTerminal(boolean value) {
		this.terminal = value;
	}

	public void setLoaded(boolean value) {
		this.loaded = value;
	}

	public void setModified(boolean value) {
		this.modified = value;
	}

	public boolean isLoaded() {
		return this.loaded;
	}

	public boolean isModified() {
		return this.modified;
	}

	public long getStateId() {
		return this.stateId;
	}

	public int allocateActionId() {
		// Post-increment: with the counter at 1 this returns 1 and leaves 2.
		return this.idCounter++;
	}

	public void setName9(String newName) {

		// The LocalizableString is created lazily and then reused; only its value is replaced.
		if (this.name == null) {
			this.name = new LocalizableString();
		}
		this.name.setValue(newName);
	}

	public String getName() {
		return this.name.getLocalized();
	}

	public LocalizableString getLocalizedName() {
		return this.name;
	}

	public String getDisplayName() {
		return this.getName();
	}

	public String getLabel() {
		// For example, stateId 3 and name "Open" give "[3] Open".
		return "[" + this.stateId + "] " + this.getName();
	}

	public List<WFFormData> getForms() {
		return this.forms;
	}

	/**
	 * Matches on the report id, not on the form type, and returns the first hit; null when forms
	 * is null or nothing matches.
	 */
	public WFFormData findFormById(long formId) {
		if (this.forms != null) {
			for (WFFormData form : this.forms) {
				if (formId == form.getReportId()) {
					return form;
				}
			}
		}
		return null;
	}

	/**
	 * Appends to the current forms list, so forms must not be null when the argument has entries.
	 */
	public void addForms(List forms2) {
		if (forms2 != null && forms2.size() > 0) {
			for (Iterator iter = forms2.iterator(); iter.hasNext();) {
				this.forms.add((WFFormData) iter.next());
			}
		}
	}

	public void setForms(List<WFFormData> forms2) {
		this.forms = forms2;
	}

	public LinkedNodeList getActions() {
		return this.actions;
	}

	/**
	 * Actions are checked in list order and the first one that matches gives the next state. An
	 * action with assigneeType above zero needs at least that many recorded uses of its action
	 * index: assigneeType 2 and a count of 2 under key "5" for action index 5 match. An action
	 * with assigneeType zero or less needs an entry for every responsible person, so an empty list
	 * of people matches at once.
	 */
	public long resolveNextStateId(WorkFlowState.WorkFlowNodeState wfNS, ResponsiblePeopleProvider port) {
		HashMap<String, Integer> counters = wfNS.getActionTypeCounts();
		for (Iterator iter = this.actions.iterator(); iter.hasNext();) {
			WorkFlowAction action = (WorkFlowAction) iter.next();
			if (action.getAssigneeType() > 0) {
				// this is "N of M" action
				Integer value = counters.get(Integer.toString(action.getActionIndex()));
				if (value != null && value.intValue() >= action.getAssigneeType()) {
					// here is a match
					return action.getNode().getStateId();
				}
			} else {
				// this is "with specified persons" action

				HashMap actionMap = wfNS.getActionsOfType(action.getActionIndex());

				boolean matches = true;
				// Each login from the responsible-people list is looked up in the map of recorded
				// actions of this type; one missing login rejects the action.
				for (String loginName : (List<String>) port.listResponsiblePeople(Util.getCurrentSandbox())) {
					if (actionMap.get(loginName) == null) {
						matches = false;
						break;
					}
				}

				if (matches) {
					return action.getNode().getStateId();
				}
			}

		}

		// if not found then no modify
		return this.getStateId();
	}

	public FieldACL getAcl() {
		return this.acl;
	}

	public void setAcl(FieldACL acl) {
		this.acl = acl;
	}

	public FieldACL getSecondAcl() {
		return this.secondAcl;
	}

	public void setSecondAcl(FieldACL acl) {
		this.secondAcl = acl;
	}

	public int getIndex() {
		return this.index;
	}

	// ---------- Field data provider support

	@Override
	public FieldDataProvider getFieldDataProvider() {
		// The node acts as its own field data provider, and the overrides below return -1, 0, null
		// or false.
		return this;
	}

	@Override
	public int getFieldDataProviderId() {
		return -1;
	}

	@Override
	public FieldListProvider getFieldListProvider(FieldSandbox s) {
		return null;
	}

	@Override
	public long getInternalId() {
		return 0;
	}

	@Override
	public ExtIterator getSummaryIterator() {
		return null;
	}

	@Override
	public UserDataBlock getUserDataBlock() {
		return null;
	}

	@Override
	public boolean isUndoable() {
		return false;
	}

	@Override
	public boolean addLink(Node target) {
		// Only a target that is not yet linked gets a new link and a new action, so no target gets
		// a second action this way.
		if (!getLinks().contains(target)) {
			super.addLink(target);
			WorkFlowAction action = new WorkFlowAction((WorkFlowNode) target, allocateActionId());
			// Commands are prepared against the current sandbox with the target's index, so the
			// target should already be bound.
			action.prepareCommands(Util.getCurrentSandbox(), ((WorkFlowNode) target).getIndex(), new HashSet(), null);
			this.actions.add(action);
			if (this.actions.size() > 0) {
				this.terminal = false;
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean removeLink(Node target) {
		// When the last action is gone, isTerminal is true and the stored flag is set to true to
		// match it.
		boolean res = this.removeTarget(target);
		if (this.isTerminal()) {
			this.setTerminal(true);
		}
		return res;
	}

	// this method doesn't set "terminal" flag
	public boolean removeTarget(Node target) {
		// Removes the link first, then the first action pointing to the same target object
		// (compared by identity).
		super.removeLink(target);
		for (int i = 0; i < this.actions.size(); i++) {
			WorkFlowAction action = (WorkFlowAction) this.actions.get(i);
			if (action.getNode() == (WorkFlowNode) target) {
				return this.actions.remove(action);
			}
		}
		// Reached when no action points to the target; the remove is tried with the target object
		// itself.
		return this.actions.remove(target);
	}

	/**
	 * Uses identity comparison on the action's node, like findAction and removeTarget.
	 */
	public boolean hasTarget(Node target) {
		for (int i = 0; i < this.actions.size(); i++) {
			WorkFlowAction action = (WorkFlowAction) this.actions.get(i);
			if (action.getNode() == (WorkFlowNode) target) {
				return true;
			}
		}
		return false;
	}

	public WorkFlowAction findAction(Node target) {
		for (int i = 0; i < this.actions.size(); i++) {
			WorkFlowAction action = (WorkFlowAction) this.actions.get(i);
			if (action.getNode() == (WorkFlowNode) target) {
				return action;
			}
		}

		return null;
	}

	/**
	 * Returns null for a null ACL. A named ACL is swapped for the sandbox's shared ACL of that
	 * name; if none exists, a copy with its name cleared becomes this node's private ACL. Private
	 * ACLs are bound and resolved in place.
	 */
	private static FieldACL resolveAcl(Sandbox sb, FieldACL ctrl, WorkFlowACLList lst) {
		if (ctrl != null) {
			if (ctrl.getName() != null && ctrl.getName().length() > 0) {
				// refers to a shared acl
				FieldACL found = (FieldACL) lst.getByName(ctrl.getName());
				if (found != null) {
					return found;
				}
				ctrl = (FieldACL) ctrl.clone();
				ctrl.setName("");
			}

			ctrl.bindSandbox(sb);
			ctrl.resolve(null, sb);
		}
		return ctrl;
	}

	/**
	 * Binds the ACLs, forms and actions of this node to the given sandbox.
	 */
	public boolean bindToSandbox(Sandbox sb, int index, HashSet al) {

		this.index = index;
		// The ACL lists are picked by the same index that is stored on the node.
		this.acl = resolveAcl(sb, this.acl, sb.getAclList(index));
		this.secondAcl = resolveAcl(sb, this.secondAcl, sb.getSecondAclList(index));

		if (this.forms != null && Util.isFormResolutionEnabled()) {
			// Walks backwards so that removing entry i leaves the indexes still to visit
			// unchanged.
			for (int i = this.forms.size() - 1; i >= 0; i--) {
				WFFormData formDes = this.forms.get(i);
				// Forms built from legacy streams have type -1 and take the sandbox index here.
				if (formDes.getType() == -1)
					formDes.setType(index);

				// With skipFormResolution set, each form counts as found and clearReport is not
				// called.
				boolean formFound = sb.skipFormResolution;
				if (!formFound) {
					formFound = formDes.clearReport(sb, al);
				}
				if (!formFound) {
					// Unresolved forms are removed only in DROP mode; in any other mode they stay
					// attached.
					if (sb.getUnresolvableMode() == UnresolvableMode.DROP)
						this.forms.remove(i);
				}
			}
		}

		for (int i = 0; i < this.actions.size(); i++) {
			WorkFlowAction action = (WorkFlowAction) this.actions.get(i);
			action.prepareCommands(sb, index, al, null);
		}

		// No branch returns false, so callers always get true.
		return true;
	}

	/**
	 * Checks if the ACLs, forms or actions reference the specified item.
	 */
	@Override
	public boolean referencesItem(Object fi) {

		// A private ACL is searched for the item; a shared ACL counts only when it is the item
		// itself.
		if (this.acl != null) {
			if (this.acl.getName() == null || this.acl.getName().length() == 0) {
				// private acl
				if (this.acl.referencesItem(fi))
					return true;
			} else
				// shared acl
				if (this.acl == fi)
					return true;
		}

		if (this.secondAcl != null) {
			if (this.secondAcl.getName() == null || this.secondAcl.getName().length() == 0) {
				// private acl
				if (this.secondAcl.referencesItem(fi))
					return true;
			} else
				// shared acl
				if (this.secondAcl == fi)
					return true;
		}

		// Forms and then actions are checked; the first reference found ends the search.
		if (this.forms != null) {
			for (WFFormData form : this.forms) {
				if (form.referencesItem(fi)) {
					return true;
				}
			}
		}

		for (int i = 0; i < this.actions.size(); i++) {
			WorkFlowAction action = (WorkFlowAction) this.actions.get(i);
			if (action.referencesItem(fi))
				return true;
		}

		return false;
	}

	/**
	 * Standard clone method
	 */
	@Override
	public Object clone() {
		// Goes through copyFrom, so the clone shares its ACLs, forms, style and action objects
		// with this node.
		return new WorkFlowNode(this);
	}

	/**
	 * Shallow copy of another node's data into this one.
	 */
	public void copyFrom(WorkFlowNode wf1) {

		// New link and action lists are created, but the ACLs, forms list, style and action
		// objects stay shared with wf1, so editing one of them shows in both nodes.
		this.setPosition(wf1.getPosX(), wf1.getPosY());
		this.setLinks(new LinkedNodeList(wf1.getLinks()));
		// name is cloned
		this.setName9(wf1.getName());
		this.acl = wf1.acl;
		this.actions = new LinkedNodeList();

		if (wf1.actions != null) {
			wf1.actions.iterator();
			for (int i = 0; i < wf1.actions.size(); i++) {
				WorkFlowAction wfa1 = (WorkFlowAction) wf1.actions.get(i);
				this.actions.add(wfa1);// no clone here
			}
		}

		this.stateId = wf1.stateId;
		this.idCounter = wf1.idCounter;
		this.terminal = wf1.terminal;
		this.description = wf1.description;
		this.secondAcl = wf1.secondAcl;
		this.forms = wf1.forms;
		this.style = wf1.style;
	}

	/**
	 * Create a deep copy of the node, while remapping the actions indexes.
	 */
	public WorkFlowNode copyWithMap(HashMap map) {
		// The map is handed to WorkFlowAction.copyWithMap for each action.
		return new WorkFlowNode(this, map);
	}

	/**
	 * Copy a diagram element into this one.
	 */
	public void copyDeep(WorkFlowNode wf1) {
		// Uses an empty map, so the actions are copied with no entries to remap.
		copyFromWithMap(wf1, new HashMap());
	}

	/**
	 * Deep copies all the attributes of another node into this one.
	 */
	public void copyFromWithMap(WorkFlowNode wf1, HashMap map) {
		// Unlike copyFrom, the name, private ACLs, actions, forms and style are copied, and named
		// ACLs stay shared. When wf1 has no acl, secondAcl or style, the value already in this
		// node is kept, which matters when copying into an existing node.
		this.setPosition(wf1.getPosX(), wf1.getPosY());
		this.setLinks(new LinkedNodeList(wf1.getLinks()));
		// name is cloned
		this.name = new LocalizableString(wf1.name);
		if (wf1.acl != null) {
			if (wf1.acl.getName() == null || wf1.acl.getName().isEmpty())
				this.acl = new FieldACL(wf1.acl); // clone
			else
				this.acl = wf1.acl;
		}
		if (wf1.secondAcl != null) {
			if (wf1.secondAcl.getName() == null || wf1.secondAcl.getName().isEmpty())
				this.secondAcl = new FieldACL(wf1.secondAcl);
			else
				this.secondAcl = wf1.secondAcl;
		}
		this.actions = new LinkedNodeList();
		if (wf1.actions != null) {
			for (int i = 0; i < wf1.actions.size(); i++) {
				WorkFlowAction wfa1 = (WorkFlowAction) wf1.actions.get(i);
				this.actions.add(wfa1.copyWithMap(map));
			}
		}
		this.stateId = wf1.stateId;
		this.idCounter = wf1.idCounter;
		this.terminal = wf1.terminal;
		this.description = wf1.description;
		this.forms = new ArrayList<>();
		if (wf1.forms != null) {
			for (int i = 0; i < wf1.forms.size(); i++) {
				WFFormData graphForm = wf1.forms.get(i);
				this.forms.add(new WFFormData(graphForm));
			}
		}

		if (wf1.style != null) {
			this.style = new WFNodeStyleData(wf1.style);
		}
	}

	/**
	 * Re-resolves the form references with the given report map, dropping the forms that cannot be resolved.
	 */
	@Override
	public void remapForms(Sandbox pSandbox, Map pMappedReports) {
		// Uses the iterator's remove so entries can be dropped while looping; a form is dropped
		// when resolveReport returns false.
		if (forms != null) {
			for (Iterator lIter = forms.listIterator(); lIter.hasNext();) {
				WFFormData lForm = (WFFormData) lIter.next();
				if (!lForm.resolveReport(pSandbox, pMappedReports)) {
					lIter.remove();
				}
			}
		}
	}

	@Override
	public void getLocalizableItems(Object pContext, long objectId, String pathTo, List<LocalizableItem> itemList) {
		// Each state adds its own path segment: pathTo "Flow" and stateId 4 give "Flow.State4".
		// Only the actions add items; the node's name does not.
		String newPathTo = pathTo + ".State" + this.stateId;
		for (int i = 0; i < this.actions.size(); i++) {
			WorkFlowAction action = (WorkFlowAction) this.actions.get(i);
			action.getLocalizableItems(pContext, objectId, newPathTo, itemList);
		}
	}

	@Override
	public void remap(Sandbox s1, Map map1) {
		// remap the access items of both ACLs
		if (this.acl != null) {
			// Only elements that are AccessItems get their fields remapped; other elements, the
			// forms and the actions are left as they are.
			for (Object obj : this.acl) {
				if (obj instanceof AccessItem)
					((AccessItem) obj).remapFields(s1, map1);
			}
		}
		if (this.secondAcl != null) {
			for (Object obj : this.secondAcl) {
				if (obj instanceof AccessItem)
					((AccessItem) obj).remapFields(s1, map1);
			}
		}
	}

}
