/*
 * Holds one workflow definition: a named, kind-tagged list of WorkFlowNode states with a start
 * node, a form node carrying the new-item form list and ACLs, a default action, and a history of
 * visited states. Nodes are found by name or state id, and a WorkFlowState's latest node id drives
 * lookups of actions, target nodes and the effective ACL. There are two copy depths: copyFrom
 * clones the node list but shares the form node and default action, while copyFrom with a map
 * copies each node and redirects action targets through the map. Externalization writes a version
 * int first, and readExternal migrates streams below version 6 into form lists, split ACLs and
 * email commands.
 */
package com.selsaza.psnext.workflow;

import com.selsaza.psnext.fieldengine.FieldACL;
import com.selsaza.psnext.framework.EmailNamedItem;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.reports.FormsHolder;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.setup.ConfigItems;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.setup.WorkFlowSetupObject;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.SolutionItem;
import com.selsaza.psnext.util.UnresolvableMode;
import com.selsaza.psnext.util.Util;

import java.awt.Color;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class WorkFlowItem extends TrivialPickListEntry implements Externalizable, FormsHolder, SolutionItem, ConfigItems.NeedsFieldRemap{
    /**
     * Shared by all instances; getFormattedDate reads its Mod_date_format pattern from here.
     */
    public static ResourceBundle bundle = ExtResourceBundle.forBaseName("workflow.WorkFlowItem");
    public static final long serialVersionUID = 2956424654321899627L;
    
    /**
     * Records one visited state by its state id and name, plus who modified it and when; a
     * modifierId of -1 marks an entry with no modifier yet, which removePendingHistory relies on.
     */
    public static class HistoryItem implements Externalizable {
	public static final long serialVersionUID = 1234500000000000005L;

	public HistoryItem() {
	}
	/**
	 * Timestamps the entry at construction; the modifier stays unset (-1, null) until setModifier
	 * or parseModifier assigns one.
	 */
	public HistoryItem(long id, String name) {
	    this.itemId = id;
	    this.name = name;
	    modifiedDate = new PlainDate(Util.getCurrentTime());
	}
	public HistoryItem(HistoryItem i) {
	    this.copyFrom(i);
	}
	/**
	 * Copies field by field; modifiedDate ends up as the same PlainDate reference as the source's.
	 */
	public void copyFrom(HistoryItem i) {
	    itemId = i.itemId;
	    name = i.name;
	    modifierId = i.modifierId;
	    modifierName = i.modifierName;
	    modifiedDate = i.modifiedDate;
	}

	private long itemId = -1;
	private String name;
	private long modifierId = -1;
	private String modifierName;
	public PlainDate modifiedDate;
	
	public long getItemId() {
	    return itemId;
	}
	
	/**
	 * Formats as "[id] name", e.g. state 7 named Open gives "[7] Open"; parseModifier reads the
	 * same bracket shape back for modifiers.
	 */
	public String getLabel() {
	    return ("[" + itemId + "] " + name);
	}
	
	public long getModifierId() {
	    return modifierId;
	}
	
	public String getModifierName() {
	    return modifierName;
	}
	
	/**
	 * Returns null unless the id is positive and the name non-empty, so an unassigned entry (id
	 * -1) or id 0 has no label.
	 */
	public String getModifierLabel() {
	    if (modifierId > 0 && modifierName != null && modifierName.length()>0)
		return ("[" + modifierId + "] " + modifierName);
	    else
		return null;
	}
	
	/**
	 * Builds a new formatter on each call from the bundle pattern; modifiedDate must be set.
	 */
	public String getFormattedDate() {
	    SimpleDateFormat formatter = new SimpleDateFormat(bundle.getString("Mod_date_format"));
	    return formatter.format(new Date(modifiedDate.getMillis()));
	}
	
	/**
	 * Parses the getModifierLabel shape: for "[12] admin" the id is the digits between the first
	 * '[' and the first ']' (12) and the name is the trimmed rest ("admin"). A blank string resets
	 * the modifier to unset, input without brackets makes substring or parseLong throw, and in the
	 * other cases the date is refreshed.
	 */
	public void parseModifier(String s) {
	    s = s.trim();
	    if (s != null && s.length()!=0) {
		int istart = s.indexOf('[');
		int iend = s.indexOf(']');
		modifierId = Long.parseLong(s.substring(istart+1,iend));
		modifierName = s.substring(iend+1);
		modifierName = modifierName.trim();
	    }
	    
	    else {
		modifierId = -1;
		modifierName = null;
	    }
	    
	    modifiedDate = new PlainDate(Util.getCurrentTime());
	}
	
	/**
	 * Also refreshes the modification date, like parseModifier.
	 */
	public void setModifier(long id, String name) {
	    modifierId = id;
	    modifierName = name;
	    modifiedDate = new PlainDate(Util.getCurrentTime());
	}
	
	public Object clone() {
	    return new HistoryItem(this);
	}
	
	/**
	 * Writes a leading format int 0 that readExternal reads and ignores; field order here must
	 * match readExternal exactly.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
	    out.writeInt(0);
	    out.writeLong(itemId);
	    out.writeObject(name);
	    out.writeLong(modifierId);
	    out.writeObject(modifierName);
	    out.writeObject(modifiedDate);
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
	    in.readInt();
	    itemId = in.readLong();
	    name = (String) in.readObject();
	    modifierId = in.readLong();
	    modifierName = (String) in.readObject();
	    modifiedDate = (PlainDate) in.readObject();
	}
	
	/**
	 * Static accessors used by removePendingHistory and findHistoryItem to read an entry's ids.
	 */
	static public long getModifierIdOf(HistoryItem i) {
	    return i.modifierId;
	}
	
	static public long getItemIdOf(HistoryItem i) {
	    return i.itemId;
	}
    }
    
    /**
     * Goes through the private three-argument constructor, so kind stays 0 and enabled keeps its
     * field default of true.
     */
    public WorkFlowItem() {
        this(-1,"",new LinkedNodeList());
    }
    
    /**
     * Creates an unsaved workflow with internalId -1; WorkFlowItemList.assignMissingIds later
     * replaces negative ids.
     */
    public WorkFlowItem(String itemName, int actual) {
        this(-1,itemName,actual, new LinkedNodeList());
    }

    /**
     * Kind 1 starts disabled; readExternal applies the same rule to streams below version 7.
     */
    private WorkFlowItem(long id,String itemName, int actual, LinkedNodeList nodes) {
	setName(itemName);
        this.internalId = id;
        this.kind = actual;
        this.nodes = nodes;
	if (actual == 1)
	    enabled = false;
    }
    
    // This constructor is private, and used only by newEmptyCopy.  Don't
    // add initializations of fields not needed there.
    private WorkFlowItem( long id, String itemName, LinkedNodeList nodes) {
	localizedName = new LocalizableString(itemName);
        this.internalId = id;
        this.nodes = nodes;
    }

    public WorkFlowItem(WorkFlowItem wfi) {
	copyFrom(wfi);
    }

    public WorkFlowItem(WorkFlowItem wfi, HashMap map) {
	copyFrom(wfi, map);
    }

    /**
     * Passed to setIndex on the default action, used alongside the id or name in resolve, and set
     * during migration of streams below version 6.
     */
    public int kind;
    private LocalizableString localizedName;
    public long internalId;
    public LinkedNodeList nodes = new LinkedNodeList();
    /**
     * Counter behind nextId(); copied and serialized so numbering continues after copies and
     * reloads.
     */
    public long nextId = 1;
    public int displayOrder = 3; 
    public Color color;
    private boolean enabled = true;
    /**
     * setStartNode moves the loaded flag from the old start node to the new one, and
     * getOrphanNodes tests that flag.
     */
    public WorkFlowNode startNode = null;
    /**
     * List of HistoryItem; null until the first addHistory or a copy, and clearHistory sets it
     * back to null.
     */
    public List history = null;
    public WorkFlowNode formNode;  // formNode.forms is form list for a document on this workflow
    public WorkFlowAction defaultAction; // command list for e.g. document creation on this workflow

    /**
     * Not serialized; addHistory sets it so callers can see the item changed.
     */
    public transient boolean modified = false;
    
    /**
     * Transient and never written; on deserialization the public no-arg constructor runs this
     * initializer, giving an empty list.
     */
    private transient List<MasterReport> reports = new ArrayList<MasterReport>();
    
    public void setKind( int kind) {
        this.kind = kind;
    }
    
    public int getKind( ) {
        return kind;
     }
    
    /**
     * Post-increment: returns the current value then advances, so the first call on a new item
     * yields 1.
     */
    public long nextId() {
        return nextId++;
    }
    
    /**
     * Appends the smallest positive counter no node name matches, e.g. with State1 and State2
     * present, uniqueName("State") returns "State3"; matching uses Util.namesMatch like
     * findNodeByName.
     */
    public String uniqueName(String actual) {
        int i = 1;
        while (true) {
            String candidate = actual + i;
            WorkFlowNode existing = findNodeByName(candidate, null);
            if (existing==null)
                return candidate;
            i++;
        }
    }

    /**
     * Linear scan; skip lets a caller test a new name for clashes while ignoring the node being
     * renamed. Returns the first match or null.
     */
    public WorkFlowNode findNodeByName(String name, WorkFlowNode skip) {
        int i;
        for (i = 0; i<nodes.size(); i++) {
            WorkFlowNode node = (WorkFlowNode) nodes.get(i);
            if (node == skip)
        	continue;
            if (Util.namesMatch(name, node.getName()))
                return node;
        }
        return null;
    }

    /**
     * Passes the same remap to the form node and then to each state node.
     */
    public void remapForms(Sandbox sb, Map remap) {
	if (formNode!=null)
	    formNode.remapForms(sb, remap);
	for (int i=0; i<nodes.size(); i++) {
	    WorkFlowNode node = (WorkFlowNode)nodes.get(i);
	    node.remapForms(sb, remap);
	}
    }

    /**
     * A String argument is compared with the localized name, so a lookup by name string can match
     * this item; other objects go to the superclass test.
     */
    public boolean equals(Object o) {
	if (o instanceof String)
	    return getName().equals(o);
	else
	    return super.equals(o);
    }

    /**
     * Carries only internalId; the node list is null and every other field keeps its initializer
     * default.
     */
    public WorkFlowItem newEmptyCopy() {
	return new WorkFlowItem(internalId,null,null);
    }

    public String getName() {
        return localizedName.getLocalized();
    }
    
    public LocalizableString getLocalizedName() {
        return localizedName;
    }
    
    /**
     * Creates the LocalizableString on first use, since constructors and readExternal call this
     * before it exists.
     */
    public void setName(String name) {
        if(localizedName == null)localizedName = new LocalizableString();
        localizedName.setValue(name);
    }

    public long getInternalId() {
        return internalId;
    }

    public void setInternalId(long id) {
        this.internalId = id;
    }

    public LinkedNodeList getNodes() {
        return nodes;
    }

    public void setModified(boolean m) {
	this.modified = m;
    }
    
    public List getHistory() {
	return history;
    }
    
    public void clearHistory() {
	history = null;
    }
    
    /**
     * Appends an entry with no modifier for the node's state id and name, creating the list on
     * first use.
     */
    public void addHistory(WorkFlowNode node) {
	modified = true;
	if (history==null)
	    history = new ArrayList();
	history.add(new HistoryItem(node.getStateId(),node.getName()));
    }
    
    /**
     * Removes every entry whose modifier id is still -1 and returns how many went; for modifiers
     * 5, -1, -1 it returns 2. history must be non-null.
     */
    public int removePendingHistory() {
	int count = 0;
	Iterator iterator = history.iterator();
	while (iterator.hasNext()) {
	    HistoryItem item = (HistoryItem)iterator.next();
	    if (HistoryItem.getModifierIdOf(item) == -1) {
		iterator.remove();
		++count;
	    }
	}
	return count;
    }

    /**
     * Labels of nodes not yet visited, in list order; null only when there is no node list.
     */
    public List getNodeTargets() {
	if (nodes != null) {
	    List result = new ArrayList();
	    for (int i = 0; i < nodes.size(); i++) {
		WorkFlowNode node = (WorkFlowNode) nodes.get(i);
		if (!node.isVisited())
		    result.add(node.getLabel());
	    }
	    return result;
	}
	else
	    return null;
    }
    
    /**
     * Returns the first history entry whose state id equals id, or null.
     */
    public HistoryItem findHistoryItem(long id) {
	if (nodes != null) {
	    Iterator iter = history.iterator();
	    while (iter.hasNext()) {
		HistoryItem i = (HistoryItem)iter.next();
		if (HistoryItem.getItemIdOf(i) == id)
		    return i;
	    }
	}
	return null;
    }

    /**
     * Collects the nodes whose isTerminal is true, in iteration order.
     */
    public List getActiveNodes() {
	if (nodes != null) {
	    List result = new ArrayList();
	    Iterator iter = nodes.iterator();
	    while (iter.hasNext()) {
		WorkFlowNode node = (WorkFlowNode) iter.next();
		if (node.isTerminal())
		    result.add(node);
	    }
	    return result;
	}
	else
	    return null;
    }

    /**
     * A node is unreferenced when no node in the list, itself included, reports it as a target.
     */
    public boolean isUnreferenced(WorkFlowNode n) {
	Iterator iter = nodes.iterator();
	while (iter.hasNext()) {
	    WorkFlowNode x = (WorkFlowNode)iter.next();
	    if (x.hasTarget(n))
		return false;
	}
	return true;
    }

    /**
     * Only ever sets the modified flag, on unreferenced nodes; referenced nodes keep whatever flag
     * they had.
     */
    public void markUnreferencedNodes() {
	if (nodes != null) {
	    List result = new ArrayList();
	    Iterator iter = nodes.iterator();
	    while (iter.hasNext()) {
		WorkFlowNode x = (WorkFlowNode)iter.next();
		if (isUnreferenced(x)) {
		    x.setModified(true);
		}
	    }
	}
    }

    /**
     * Each isUnreferenced call rescans all nodes, so the cost grows with the square of the node
     * count.
     */
    public List getUnreferencedNodes() {
	if (nodes != null) {
	    List result = new ArrayList();
	    Iterator iter = nodes.iterator();
	    while (iter.hasNext()) {
		WorkFlowNode x = (WorkFlowNode)iter.next();
		if (isUnreferenced(x))
		    result.add(x);
	    }
	    return result;
	}
	else
	    return null;
    }

    /**
     * Orphans are unreferenced nodes not marked loaded; because setStartNode marks the start node
     * loaded, an unreferenced start node is not reported.
     */
    public List getOrphanNodes() {
	if (nodes != null) {
	    List result = new ArrayList();
	    Iterator iter = nodes.iterator();
	    while (iter.hasNext()) {
		WorkFlowNode x = (WorkFlowNode)iter.next();
		if (isUnreferenced(x) && !x.isLoaded())
		    result.add(x);
	    }
	    return result;
	}
	else
	    return null;
    }

    /**
     * Creates an empty form node on first access, so setFormAcl and readExternal always get a
     * node, whereas the ACL getters return null when none exists.
     */
    public WorkFlowNode getFormNode() {
	if (formNode!=null)
	    return formNode;
	else {
	    formNode = new WorkFlowNode();
	    return formNode;
	}
    }

    /**
     * Creates the action on first use and restamps its index with the current kind on every call,
     * so a kind change shows on the next access.
     */
    public WorkFlowAction getDefaultAction() {
	if (defaultAction==null)
	    defaultAction = new WorkFlowAction();
	defaultAction.setIndex(kind);
	return defaultAction;
    }

    public FieldACL getFormAcl() {
	if (formNode != null)
	    return formNode.getAcl();
	else
	    return null;
    }

    public void setFormAcl(FieldACL acl) {
	getFormNode().setAcl(acl);
    }

    /**
     * The display ACL is the form node's second ACL, which migration in readExternal fills from
     * the old ACL.
     */
    public FieldACL getFormDisplayAcl() {
	if (formNode != null)
	    return formNode.getSecondAcl();
	else
	    return null;
    }

    public WorkFlowNode getStartNode() {
	return startNode;
    }

    /**
     * After moving the loaded flag, sets the new start's modified flag to whether no node targets
     * it.
     */
    public void setStartNode(WorkFlowNode n) {
        if (startNode!=null) // mark old start NOT loaded
            startNode.setLoaded(false);
	startNode = n;
        if (startNode!=null) {// also mark new start loaded
            startNode.setLoaded(true);
            startNode.setModified(isUnreferenced(startNode));
        }
    }

    public String toString() {
	return getName();
    }
    
    public int getDisplayOrder() {
        return displayOrder;
    }
    
    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }
    
    public Color getColor() {
        return color;
    }

    public void setEnabled(boolean b) {
	enabled = b;
    }

    public boolean isEnabled() {
	return enabled;
    }

    public Object clone() {
	return new WorkFlowItem(this);
    }
    /**
     * The node list is cloned, but startNode, formNode, defaultAction and the history entries are
     * the source's own objects; the history list itself is new. setStartNode is called with the
     * source's start node, so its loaded flag is set on that shared object.
     */
    public void copyFrom(WorkFlowItem wfi) {
        setName(wfi.getName());
        internalId = wfi.internalId;
        kind = wfi.kind;
        // Starts empty so a null source list yields an empty list rather than null.
        nodes = new LinkedNodeList();
	if (wfi.nodes!=null)
	    nodes = (LinkedNodeList) wfi.nodes.clone();
        if (wfi.startNode!=null)
            setStartNode(wfi.startNode);
        displayOrder = wfi.displayOrder;
        nextId = wfi.nextId;
        history = new ArrayList();
	if (wfi.history!=null)
	    history.addAll(wfi.history);
	formNode = wfi.formNode;
	defaultAction = wfi.defaultAction;
        color = wfi.color;
	enabled = wfi.enabled;
    }
    
    /**
     * map collects old-to-new node pairs and must be non-null, since copyFrom puts entries into
     * it.
     */
    public Object cloneWithMap(HashMap map) {
	return new WorkFlowItem(this, map);
    }
    
    public void copyFrom(WorkFlowItem wfi, HashMap map) {
        setName(wfi.getName());
        internalId = wfi.internalId;
        kind = wfi.kind;
        nodes = new LinkedNodeList();
	if (wfi.nodes!=null) {
	    Iterator itr = wfi.nodes.iterator();
	    while (itr.hasNext()) {
		WorkFlowNode oldNode = (WorkFlowNode) itr.next();
		// Each node is copied with the map before its own pair is added, so pairs from earlier
		// nodes are already visible to later copies.
		WorkFlowNode newNode = oldNode.copyWithMap(map);
		nodes.add(newNode);
                // This pair lets the target pass below and the start-node repair find each copy.
                map.put(oldNode,newNode);
	    }
	}
	displayOrder = wfi.displayOrder;
	nextId = wfi.nextId;
	// History entries are cloned one by one so modifiers set on the copy leave the source
	// untouched; a null source history stays null.
	history = null;
        if (wfi.history!=null) {
            history = new ArrayList();    
            Iterator hitr = wfi.history.iterator();
            while (hitr.hasNext()) {
                HistoryItem i = (HistoryItem) hitr.next();
                HistoryItem j = (HistoryItem) i.clone();
                history.add(j);
            }
        }
	
	// Action targets are redirected to the copied nodes; a target not found in the map is matched
	// case-insensitively by node name among the copies, and if nothing matches the action is given
	// a null target. The redirected targets become the copied node's links.
	if(nodes != null){
	    Iterator itrNodes = nodes.iterator();
	    while(itrNodes.hasNext()){
		WorkFlowNode currentNode = (WorkFlowNode) itrNodes.next();
		if(currentNode.getActions() != null){
		    LinkedNodeList formsList = new LinkedNodeList();
		    for (int i = 0; i < currentNode.getActions().size(); i++) {
			WorkFlowAction currentAction = (WorkFlowAction)currentNode.getActions().get(i);
			if(currentAction.getNode() != null){
			    // By this point the map holds every old node as a key, so a target from the source
			    // workflow is found here.
			    WorkFlowNode currentFormAction = (WorkFlowNode)map.get(currentAction.getNode());
			    if(currentFormAction == null){
				// The fallback scans all map values, including any the caller added beforehand,
				// and takes the first whose name equals the target's ignoring case; with duplicate
				// names, HashMap iteration order decides.
				Iterator iter = map.values().iterator();
				while(iter.hasNext()){
				    WorkFlowNode keyCandidate = (WorkFlowNode)iter.next();
				    if(currentAction.getNode().getName().equalsIgnoreCase(keyCandidate.getName())){
					currentFormAction = keyCandidate;
					break;
				    }
				}
				
			    }
			    currentAction.setNode(currentFormAction);
			    formsList.add(currentFormAction);
			}
		    }
		    // The node's links are replaced by the redirected targets, one per action that had a
		    // target, in action order.
		    currentNode.setLinks(formsList);
		}
	    }
	}
	// And repair the start node.
	if (map != null) 
	    setStartNode((WorkFlowNode) map.get(wfi.startNode));
	else
	    startNode = wfi.startNode;

	// Form node and default action become new objects filled by copyDeep and copyFieldsFrom,
	// unlike the plain copyFrom, which shares them.
	formNode = null; 
	if (wfi.formNode!=null) { 
	    formNode = new WorkFlowNode();
	    formNode.copyDeep(wfi.formNode);
	}
	defaultAction = null; 
	if (wfi.defaultAction!=null) {
	    defaultAction = new WorkFlowAction();
	    defaultAction.copyFieldsFrom(wfi.defaultAction);
	}
        
	color = wfi.color;
	this.enabled = wfi.enabled;
    }

    /**
     * Writes stream version 8 and then the fields in the order readExternal expects; readExternal
     * tests no threshold above 7, so version 8 streams are read like version 7.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
	out.writeInt(8);
        out.writeObject(localizedName);
        out.writeLong(internalId);
        out.writeObject(nodes);
        out.writeInt(displayOrder);
	out.writeLong(nextId);
	out.writeObject(startNode);
	out.writeObject(history);
	out.writeInt(kind);
	out.writeObject(color);
	out.writeObject(formNode);
	out.writeObject(defaultAction);
	out.writeBoolean(enabled);
    }

    /**
     * Reads by version thresholds: 1 adds nextId, 2 startNode, 5 history, 6 kind, color, form node
     * and default action, 7 the enabled flag. Below 6 the stream also carries an ACL, an email
     * item (from 3) and a report (from 4), read into locals only for migration.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
	int actual = in.readInt();
        // The name may be stored as a String or a LocalizableString; a String goes through
        // setName.
        Object nameOrLocalizableString = in.readObject();
        if(nameOrLocalizableString instanceof String) setName( (String) nameOrLocalizableString);
        else this.localizedName = (LocalizableString)nameOrLocalizableString;
        internalId = in.readLong();
	FieldACL oldAcl = null;
	// Below version 6 an ACL sits between the id and the node list and must be consumed to keep
	// later reads aligned.
	if (actual < 6)
	    oldAcl = (FieldACL) in.readObject();
        nodes = (LinkedNodeList)in.readObject();
        displayOrder = in.readInt();
        if (actual >= 1)
            nextId = in.readLong();
        if (actual >= 2)
            startNode = (WorkFlowNode) in.readObject();
        EmailNamedItem emailNamedItem = null;
        MasterReport rpt = null;
        if (actual >= 3) {
            if (actual < 6)
                emailNamedItem = (EmailNamedItem) in.readObject();
    	}
        if (actual >= 4) {
            if (actual < 6)
                rpt = (MasterReport) in.readObject();
        }
        if (actual >= 5) {
            history = (List)in.readObject();
	}
        if (actual >= 6) {
	    kind = in.readInt();
	    color = (Color)in.readObject();
            formNode = (WorkFlowNode)in.readObject();
            defaultAction = (WorkFlowAction)in.readObject();
        }
	if (actual >= 7)
	    enabled = in.readBoolean();

	// Default the start node to the first node.
	if (startNode == null && nodes != null && nodes.size()>0)
	    startNode = (WorkFlowNode) nodes.get(0);

	// Older versions are migrated to form lists, ACLs and a default action.
	if (actual < 6) {
	    // Streams below version 6 carry no kind, so it is set here by subclass: a DocWorkFlowItem
	    // gets 22 with form id -998 and key New_Document, any other item 17 with -999 and
	    // New_Issue.
	    String whichForm;
	    long whichSid;
	    if (this instanceof DocWorkFlowItem) {
                kind = 22;
                whichSid = -998;
		whichForm = "New_Document";
	    }
	    else{
                kind = 17;
		whichSid = -999;
		whichForm = "New_Issue";
	    }
	    // The form node's list gets the new-item form, plus a form for the old report when one was
	    // read, each with flag 4 set.
	    ArrayList sdfHackList = new ArrayList();
	    String localizedFormName = ExtResourceBundle.forBaseName("setup.TemplateSetup").getString(whichForm);
	    WFFormData dataForForm = new WFFormData(kind,whichSid,localizedFormName,true);
	    dataForForm.setFlag(4, true);
	    sdfHackList.add(dataForForm);

	    if (rpt!=null) {
		dataForForm = new WFFormData(kind,rpt.getId(),rpt.toString(),true);
		dataForForm.setFlag(4, true);
		sdfHackList.add(dataForForm);
	    }
	    getFormNode().setForms(sdfHackList);


            // Flag the start node's forms and put the new-item form first.
            if (startNode!=null && startNode.getForms()!=null && startNode.getForms().size()>0) {
		Iterator formsIter = startNode.getForms().iterator();
		while (formsIter.hasNext()) {
		    WFFormData form = (WFFormData) (formsIter.next());
		    form.setFlag(4, true);
		}
		dataForForm = new WFFormData(kind, whichSid, localizedFormName, true);
		dataForForm.setFlag(4, true);
                // A fresh WFFormData is inserted at index 0 rather than the one given to the form
                // node, so the two lists hold separate objects.
                startNode.getForms().add(0, dataForForm);
	    }
	    
	    // Split the old ACL into the form ACL and the display ACL.
	    if (oldAcl != null && oldAcl.size()>0) {
		// Both ACLs take the old ACL's name and the migrated kind, the second with the extra
		// argument 1; splitAcl fills them from the old ACL. An empty old ACL leaves the form node
		// without ACLs.
		WorkFlowACL acl = new WorkFlowACL(oldAcl.getName(),kind);
		WorkFlowACL acl2 = new WorkFlowACL(oldAcl.getName(),kind,1);
                WorkFlowSetupObject.splitAcl(oldAcl, acl, acl2, kind);
		getFormNode().setAcl(acl);
		getFormNode().setSecondAcl(acl2);
	    }
            
	    // The old email item is copied, given type 22 or 17 by its subclass or left with its
	    // copied type otherwise, and added as an email command on the default action, which
	    // getDefaultAction creates if needed.
	    if (emailNamedItem!=null) {
		EmailNamedItem i = new EmailNamedItem(emailNamedItem);
                if (emailNamedItem instanceof DocWorkFlowEmail)
                    i.setType(22);
                if (emailNamedItem instanceof IssueWorkFlowEmail)
                    i.setType(17);
		getDefaultAction().addEmailCommand(i);
	    }
	}
	// Streams below version 7 carry no enabled flag, so kind 1 is disabled as in the constructor
	// and other kinds keep the default true.
	if (actual < 7) {
	    if (kind == 1)
		enabled = false;
	}
    }

    /**
     * Binds the form node, the default action and each state node to the sandbox, in that order;
     * always returns true, so WorkFlowItemList.pruneItems removes no item on this account.
     */
    public boolean checkReferences(Sandbox sb, int mode, HashSet nsb) {
	if (formNode!=null)
	    formNode.bindToSandbox(sb,mode,nsb);
	if (defaultAction!=null)
	    defaultAction.prepareCommands(sb,mode,nsb,null);
        Iterator itr = nodes.iterator();
        while (itr.hasNext()) {
            WorkFlowNode node = (WorkFlowNode) itr.next();
	    node.bindToSandbox(sb,mode,nsb);
        }
        return true;
    }

    /**
     * Returns on the first reference found, checking the form node, then the default action, then
     * the nodes in order.
     */
    public boolean referencesItem(Object nsItem) {
	if (formNode != null && formNode.referencesItem(nsItem))
	    return true;
	if (defaultAction != null && defaultAction.referencesItem(nsItem))
	    return true;
        Iterator itr = nodes.iterator();
        while (itr.hasNext()) {
            WorkFlowNode node = (WorkFlowNode) itr.next();
	    if (node.referencesItem(nsItem))
		return true;
        }
	return false;
    }

    /**
     * Linear search by state id; first match or null.
     */
    public WorkFlowNode findNodeById(long id) {
        Iterator itr = nodes.iterator();
        while (itr.hasNext()) {
            WorkFlowNode node = (WorkFlowNode) itr.next();
            if (node.getStateId()==id)
                return node;
        }

        return null;
    }

    /**
     * Finds the state's latest node, then the recorded action with the given id in the latest
     * state, then the node's first action whose index equals that recorded action's type, and
     * returns that action's target; null if any step finds nothing.
     */
    public WorkFlowNode findTargetNode(WorkFlowState state, long action) {
	if (state != null) {
	    WorkFlowNode node = findNodeById(state.getLatestNodeId());
	    if (node != null) {
		WorkFlowState.RecordedAction ra = state.getLatestState().findAction(action);
		if (ra != null) {
		    Iterator itr = node.getActions().iterator();
		    while (itr.hasNext()) {
			WorkFlowAction wfa = (WorkFlowAction)(itr.next());
			if (ra.getActionType()==wfa.getActionIndex()) {
			    return wfa.getNode();
			}
		    }
		}
	    }
	}
	return null;
    }

    /**
     * Unlike findTargetNode, compares the given value directly with each action's index, without
     * consulting the recorded actions.
     */
    public WorkFlowAction findActionById(WorkFlowState state, long action) {
	if (state != null) {
	    WorkFlowNode node = findNodeById(state.getLatestNodeId());
	    if (node != null) {
		Iterator itr = node.getActions().iterator();
		while (itr.hasNext()) {
		    WorkFlowAction wfa = (WorkFlowAction)(itr.next());
		    if (wfa.getActionIndex()==action)
			return wfa;
		}
	    }
	}
	return null;
    }

    /**
     * Matches by the target node's state id; every action scanned must have a non-null target
     * because getNode() is dereferenced.
     */
    public WorkFlowAction findActionByTarget(WorkFlowState state, long target) {
	if (state != null) {
	    WorkFlowNode node = findNodeById(state.getLatestNodeId());
	    if (node != null) {
		Iterator itr = node.getActions().iterator();
		while (itr.hasNext()) {
		    WorkFlowAction wfa = (WorkFlowAction)(itr.next());
		    if (wfa.getNode().getStateId()==target)
			return wfa;
		}
	    }
	}
	return null;
    }

    // If state is non-null, returns the acl of the state's current node, if it has one.
    // Otherwise returns the form acl.  With source set, a copy is returned.

    public FieldACL getEffectiveAcl(WorkFlowState state, boolean source) {
	if (state != null) {
	    WorkFlowNode node = findNodeById(state.getLatestNodeId());
	    if (node != null) {
		FieldACL acl = node.getAcl();
		if (acl != null)
		    return source ? (FieldACL)(acl.clone()) : acl;
	    }
	}
	// Reached when there is no state, no matching node, or the node has no ACL; the form ACL is
	// null if no form node exists.
	FieldACL acl = getFormAcl();
	if (acl != null && source)
	    return (FieldACL)(acl.clone());
	return acl;
    }

    public LocalizableString getLocalizableString() {
        return localizedName;
    }

    /**
     * Adds one entry per node name keyed key + ".State" + stateId + ".Name", e.g. key "wf" and
     * state 4 give "wf.State4.Name", then lets each node add its own items under the same key.
     */
    public void getLocalizableItems(Object nsObject, long nsObjectId, String key, List<LocalizableItem> localizableData) {
        Iterator itr = nodes.iterator();
        while (itr.hasNext()) {
            WorkFlowNode node = (WorkFlowNode) itr.next();
            localizableData.add(new LocalizableItem(this, nsObjectId, key + ".State" + node.getStateId() + ".Name", node.getLocalizedName()));
            node.getLocalizableItems(this, nsObjectId, key, localizableData);
        }
    }

    @Override
    public SerializableReferenceProvider getSerializableReference() {
	// Returns a new item carrying only the id, the shared name object and the kind, which is what
	// resolve needs to find the workflow in a sandbox.
	WorkFlowItem wkf = new WorkFlowItem();
	wkf.internalId = this.internalId;
	wkf.localizedName = this.localizedName;
	wkf.kind = this.kind;
	return wkf;
    }

    @Override
    public SerializableReferenceProvider resolve(Sandbox sb) {
	WorkFlowItem res = null;
	if (sb.getResolveMode() == ResolveMode.BY_ID) {
	    res = sb.findWorkFlowById(this.internalId, this.kind);
	} else {
	    res = sb.findWorkFlowByName(this.getName(), this.kind);
	}
	if (sb.getUnresolvableMode() == UnresolvableMode.KEEP && res == null) {
	    res = this;
	}
	return res;
    }

    @Override
    public void remap(Sandbox sb, Map remap) {
        if (nodes != null && !nodes.isEmpty())
            for(Object o : nodes) {
                if(o instanceof WorkFlowNode)  ((WorkFlowNode)o).remap(sb, remap);
            }
        if(formNode != null){
            formNode.remap(sb, remap);
	    
        }
    }
    
}
