package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.fieldengine.ComparingField;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.framework.HCProcessor;
import com.selsaza.psnext.framework.HierarchicalCategory;
import com.selsaza.psnext.framework.ProjectHash;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.importexport.XMLFieldItem;
import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.projectplanner.LaborAssignment;
import com.selsaza.psnext.projectplanner.ResourceProfile;
import com.selsaza.psnext.projectplanner.SkillInTask;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.UsedInTask;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IconProvider;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.NamedDataFlavor;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.framework.NewIDProcessor;
import com.selsaza.psnext.framework.SessionData;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.Icon;

/**
 * Skill class, one of the base classes. It extends HierarchicalCategory.
 *
 * @see HierarchicalCategory
 */
public class Skill extends HierarchicalCategory implements IconProvider, ProjectHash.HashProvider {
    /**
     * The resource profile is filled lazily by getResourceProfile and cleared by reset. isTemp
     * reports true while it is set.
     */
    private transient ResourceProfile resourceProfile = null;
    /**
     * On the server side getHash returns this instance. On the client side it is not used, and the
     * sandbox's skillHashFinder is used instead.
     */
    private transient ProjectHash projectHash = new ProjectHash();
    
    public static final long serialVersionUID = 6501123269006235614L;
    public static final XMLFieldItem uidItem2 = new XMLFieldItem("UID", true, false); //$NON-NLS-1$
    public static final XMLFieldItem fullNameItem = new XMLFieldItem("FullName"); //$NON-NLS-1$
    public static final XMLFieldItem parentIdItem = new XMLFieldItem("ParentId", true, false); //$NON-NLS-1$
    public static final XMLFieldItem rankItem = new XMLFieldItem("Rank"); //$NON-NLS-1$
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("resourcemgr.Skill"); //$NON-NLS-1$

    /** @return the data flavor for skills, created on first use */
    public static DataFlavor getSkillDataFlavor() {
        // The flavor is created once per current StaticContainer and then reused. A different
        // container builds its own flavor.
        if (StaticContainer.getCurrentContainer().pasteDataFlavor == null) {
            StaticContainer.getCurrentContainer().pasteDataFlavor = new NamedDataFlavor(Skill.class.getName(), byte[].class,
                    "Skill"); //$NON-NLS-1$
        }
        return StaticContainer.getCurrentContainer().pasteDataFlavor;
    }
        
    public static boolean loadChangedSince(Skill oldRoot, long generationNum, boolean preLock) throws Throwable {
        boolean result = false;

        // Only rows whose generation number is strictly greater than generationNum count as
        // changed. For example, generationNum 41 selects rows with generation 42 and above.
        String qualifier = " WHERE " +SkillTable.generationCol.getFullName(Client.getSessionData().getDatabaseType()) //$NON-NLS-1$
                + " > " + Long.toString(generationNum); //$NON-NLS-1$
        
        // determine if there were any records changed
        int changes = PersistentObject.getCount(Client.getSessionData(), Client.getDBReqHeader(), oldRoot, qualifier);
        // The tree is loaded from the server only when at least one row has changed. Otherwise,
        // when preLock is set, only the root is saved.
        if (changes > 0) {
            // if so, tell the server to load the skill tree
            ServletConnection conn = PersistentObject.beginRemoteSelect(Client.getSessionData(), Client.getDBReqHeader(), "com.selsaza.psnext.resourcemgr.Skill", null, preLock, null); //$NON-NLS-1$
            try {
                result = loadTree(conn, oldRoot, preLock, null);
            } finally {
                PersistentObject.endRemoteSelect(conn);
            }
        } else {
            if (preLock) {
                oldRoot.saveAndGetId();
            }
        }
        // The whole tree is marked unmodified on both paths, so the reload or the lock save is not
        // later taken for a user edit.
        oldRoot.setModifiedRecursive(false);

        return result;
    }

    public static Skill loadDefaultSkill() throws Throwable {
        Skill sl = null;

        // tell the server to load the skill that has no parent
        String qualifier = "WHERE " + SkillTable.parentIdCol.getFullName(Client.getSessionData().getDatabaseType()) + " = " + Long.toString(-1L); //$NON-NLS-1$ //$NON-NLS-2$
        ServletConnection conn = PersistentObject.beginRemoteSelect(Client.getSessionData(), Client.getDBReqHeader(), "com.selsaza.psnext.resourcemgr.Skill", qualifier, false, null); //$NON-NLS-1$
        try {
            sl = (Skill) PersistentObject.getNextRemoteRecord(conn);
        } finally {
            PersistentObject.endRemoteSelect(conn);
        }
        // If no row matches, sl is null and this line throws a NullPointerException.
        sl.setDBstate(1);

        return sl;
    }

    /** @return the id of the skill category */
    public int getFieldDataProviderId() {
        return 9;
    }

    public Hashtable getIdMapping() {
        return getSandbox().getSkillIdMap();
    }

    /**
     * Loads the skill with the given internal id from the server.
     * @return the skill, or null if loading failed
     */
    @Override
    public BasicHierarchicalCategory loadRemote(long internalId) {
        try {
            // Any failure is reported and turned into a null return, so callers must handle null.
            return HCProcessor.requestSkillBranch(Client.getDBReqHeader(), Client.getSessionData(), internalId, getSandbox());
        } catch (Throwable thr) {
            ErrorProcessing.report(thr);
            return null;
        }
    }

    /** default constructor. */
    public Skill() {
        // The no-arg constructor serves deserialization, and the object must not start out marked
        // as modified.
        setModified(false);
    }

    /**
     * normal constructor.
     * @param sandbox the sandbox where this skill lives
     */
    public Skill(FieldSandbox sandbox, long parentId) {
        super(sandbox, parentId);
    }

    /**
     * normal constructor.
     * @param sandbox the sandbox where this skill lives
     * @param parentId the internal id of the parent
     * @param name name of category
     */
    public Skill(FieldSandbox sandbox, long parentId, String name) {
        super(sandbox, parentId, name);
    }

    /**
     * internal constructor.
     * @param oos internal serialization output stream
     * @param parentId the parent's internal skill id
     */
    public Skill(java.io.ObjectOutput oos, long parentId) {
        super(oos, parentId);
    }

    /**
     * This class is the "dummy" version of the skill class. It is instantiated
     * and returned by toDummy() and only serializes the internal id.
     *
     * @see com.selsaza.psnext.resourcemgr.Skill#toDummy()
     */
    private static class DummySkill extends Skill {
        public static final long serialVersionUID = -2404239530061273144L;

        /**
         * For serialization only.
         */
        public DummySkill() {
            // The second argument reaches the internal constructor as parentId, even though the
            // javadoc describes it as the parent's id. Here -1 is passed.
            super((ObjectOutput) null, -1L);
        }

        private DummySkill(long internalId) {
            // internalId goes into the constructor's parentId slot. The id that gets serialized is
            // set by readExternal.
            super((ObjectOutput) null, internalId);
        }

        public void writeExternal(ObjectOutput oos) throws IOException {
            // The version is written first, so readExternal can tell version 1 (id only) apart
            // from version 0.
            oos.writeInt(1); // serialization version of DummySkill
            oos.writeLong(getInternalId());
        }

        public void readExternal(ObjectInput ois) throws ClassNotFoundException, IOException {
            int vers = ois.readInt();
            setInternalId(ois.readLong()); // single field is internal id
            // Version 0 streams carry six extra values after the id. They must be read and
            // discarded so the stream stays aligned.
            if (vers == 0) {
                // old version requires a lot more reading
                ois.readLong();
                ois.readObject();
                ois.readObject();
                ois.readLong();
                ois.readLong();
                ois.readObject();
            }
        }
    }

    /** @return a dummy copy of this object */
    public Skill toDummy() {
        return new DummySkill(getInternalId());
    }

    /** writes this skill to the serialization output stream */
    public void writeExternal(ObjectOutput oos) throws IOException {
        // The version int comes before the superclass data. readExternal consumes it in the same
        // order but does not check its value.
        oos.writeInt(1); // serialization version
        super.writeExternal(oos);
    }

    /** reads this object from the serialization input stream */
    public void readExternal(ObjectInput ois) throws IOException, ClassNotFoundException {
        ois.readInt(); // serialization version
        super.readExternal(ois);
        // Reading a skill from a stream must not make it look like a local edit.
        setModified(false);
    }

    /** @return the data flavor used to store skills in the clipboard */
    public DataFlavor getDataFlavor() {
        return getSkillDataFlavor();
    }

    /** Whether writeSkill sends this skill's whole subtree (the default) or the skill alone. */
    private transient boolean includeChildren = true;

    public void setIncludeChildren(boolean includeChildren) {
        this.includeChildren = includeChildren;
    }

    public static void writeSkill(Skill root, LinkedNodeList deleteList) throws Throwable {
        if (root == null) {
        	// A null root is ignored and nothing is sent to the server.
        	return;
        }
        // write to the server
        try {
            LinkedNodeList nodes = new LinkedNodeList();
            // The whole tree under root is flattened into one list, so every node is sent in a
            // single save request; a root that excludes its children is sent alone.
            if (root.includeChildren)
                HierarchicalCategory.collectNodes((HierarchicalCategory)root, nodes);
            else
                nodes.addLast2(root);
            writeSkillTree(nodes, deleteList);
        } catch (Throwable thr) {
            throw ExtException.wrap(thr, "Skill.writeSkillsToServer()"); //$NON-NLS-1$
        }
    }
    
    /** Saves this skill alone to the server and returns its internal id. */
    public long saveAndGetId() throws Throwable {
        LinkedNodeList one = new LinkedNodeList();
        one.addLast2(this);
        HCProcessor.requestSaveHierarchicalCategories(Client.getDBReqHeader(), Client.getSessionData(), one, null);
        return getInternalId();
    }

    /**
     * Saves the given skills on the server and deletes the skills of the delete list.
     *
     * @param roots a list of <code>Skill</code> objects to be saved
     * @param deletes a list of <code>Skill</code> objects to be deleted
     * @throws Throwable Any error which occurred on the server.
     */
    public static void writeSkillTree(LinkedNodeList roots, LinkedNodeList deletes) throws Throwable {
        try {
            HCProcessor.requestSaveHierarchicalCategories(Client.getDBReqHeader(), Client.getSessionData(), roots, deletes);
            // After a successful save the skill category is reloaded, so the sandbox reflects what
            // the server stored.
            Sandbox.reloadCategory("Skill"); //$NON-NLS-1$
        } catch (Throwable thr) {
            throw ExtException.wrap(thr, "Skill.writeSkillsToServer()"); //$NON-NLS-1$
        }
    }

    /** 
     * Returns a list iterator containing all the skills in the given tree.
     * @param root the root of the skill tree
     * @return a list iterator containing all the skills in the given tree
     */
    public static ExtIterator iterateSkillTree(Skill root) {
        LinkedNodeList nodes = new LinkedNodeList();
        root.collectNodes(root, nodes);
        return nodes.extIterator();
    }

    /**
     * XML field aliased "UID" which is used to import/export the
     * skill internal id. 
     */
    public static class XMLUIDField extends DefaultField {
        public static final long serialVersionUID = 4212692123779814474L;

        public XMLUIDField() {
            super();
        }

        public XMLUIDField(Sandbox sbx) {
            super(9, 1000, 1, null, "XMLUIDField", uidItem2, new FieldStringData(sbx), FieldDataOperator.getParentOperator()); //$NON-NLS-1$
        }

        public FieldData fetchData(FieldSandbox sbx, FieldDataProvider fdp, Slot slot) {
            // The cast to int truncates ids above Integer.MAX_VALUE. For example, 4294967297L is
            // written as "1".
            int internalId = (int)((Skill)fdp).getInternalId();
            return new FieldStringData(sbx, Integer.toString(internalId));
        }
    }

    /**
     * XML field used to import/export the skill full name
     * (parent name + skill name). 
     */
    public static class XMLFullNameField extends DefaultField {
        public static final long serialVersionUID = 4241692123779814474L;

        public XMLFullNameField() {
            super();
        }

        public void storeData(FieldSandbox sbx, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            String fullString = ((FieldStringData)data).getValue();
            String s = fullString;
            // Only the text after the last '.' becomes the name. For example, "Eng.Java" sets the
            // name "Java", and text with no dot is used whole. Parent placement is not changed.
            int index = fullString.lastIndexOf('.');
            if (index >= 0) {
                s = fullString.substring(index + 1);
            }
            ((Skill)fdp).setName(s);
        }

        public FieldData fetchData(FieldSandbox sbx, FieldDataProvider fdp, Slot slot) {
            return new FieldStringData(sbx, ((Skill)fdp).getFullPath());
        }
    }

    /**
     * XML field aliased "ParentId" which is used to export the
     * full path of the skill's parent. 
     */
    public static class XMLParentNameField extends DefaultField {
        public static final long serialVersionUID = 4212692123779814474L;

        public XMLParentNameField() {
            super();
        }

        public XMLParentNameField(Sandbox sbx) {
            super(9, 1002, 1, null, "XMLParentNameField", parentIdItem, new FieldStringData(sbx), FieldDataOperator.getParentOperator());  //$NON-NLS-1$
        }

        public FieldData fetchData(FieldSandbox sbx, FieldDataProvider fdp, Slot slot) {
            if (((Skill)fdp).getParentCategory() != null) {
                return new FieldStringData(sbx, ((Skill)fdp).getParentCategory().getFullPath());
            }
            // The root skill has no parent, so it exports an empty parent name.
            return new FieldStringData(sbx, ""); //$NON-NLS-1$
        }
    }

    // IconProvider Implementation
    /**
     * Method used to return the icon of the skill
     */
    public Icon getIcon() {
        // Skills that have children get the parent icon, and leaf skills get the plain icon.
        if (hasChildren()) { // if this skill has children
            return ImageUtil.loadIcon("skillparent.png"); //$NON-NLS-1$
        } 
        return ImageUtil.loadIcon("skill.png");         //$NON-NLS-1$
    }

    public ProjectHash getHash(Sandbox sandbox) {
        ProjectHash hash;
        // On the server side the hash is the object's own hash. On the client side it is looked up
        // by internal id.
        if (Util.isServerSide()) {
            hash = projectHash;
        } else {
            hash = sandbox.skillHashFinder.findHash(getInternalId());
        }
        return hash;
    }

    public void reset() {
        resourceProfile = null;
    }

    public ResourceProfile getResourceProfile(Sandbox sandbox) {
        if (resourceProfile == null) {
            resourceProfile = ProjectHash.ResourceProfileObject.getProfile(sandbox, getInternalId());
        }
        return resourceProfile;
    }
    
    public boolean isResource() {
        return false;
    }

    public boolean isTemp() {
        return (resourceProfile != null);
    }

    public void setResourceProfile(ResourceProfile resourceProfile) {
        this.resourceProfile = resourceProfile;
    }

    public boolean matchesAssignment(Assignment asgn) {
        if (asgn instanceof LaborAssignment) {
            LaborAssignment la = (LaborAssignment) asgn;
            // Only labor assignments can carry skills. Every other assignment type never matches.
            return la.getSkills().contains(this);
        }
        return false;
    }    
    
    public boolean matchesTask(Task task) {
        // A skill matches every task. The filtering is done in matchesAssignment.
        return true;
    }    
    
    public UsedInTask.TableDef getTableDef2() {
        return SkillInTask.tableDef;
    }

    public String getFilter() {
        return SkillInTask.class.getName();
    }
    
    public long getInternalId2() {
        return getInternalId();
    }    

    @Override
    public ProjectHash.HashFinder getFinder(Sandbox sandbox) {
        return sandbox.skillHashFinder;
    }
    
    public BasicHierarchicalCategory createInstance(FieldSandbox sbx, long parentId) {
        return new Skill(sbx, parentId);
    }    

     /**
      * The key column is the only one processed with true. The column order here must follow the
      * order of the SkillTable columns.
      */
     public void processColumns(ProcessColControl control) throws DBInterfaceException {
        setInternalId(processColumn(control, SkillTable.internalIdCol, getInternalId(), true));
        setInternalLock(processColumn(control, SkillTable.lockCol, getInternalLock(), false));
        setName(processColumn(control, SkillTable.nameCol, getName(), false));
        setDescription(processColumn(control, SkillTable.descriptionCol, getDescription(), false));
        setParentId(processColumn(control, SkillTable.parentIdCol, getParentId(), false));
        setUserVersion(processColumn(control, SkillTable.generationCol, getUserVersion(), false));
        setUserDataBlock((UserDataBlock) processColumn(control, SkillTable.dataBlockCol, getUserDataBlock(), false));
    }    
     
    private final static TableDef skillTable = new SkillTable();
    public TableDef getTableDef() {
        return skillTable;
    }
    
	public Skill resolveIn(Sandbox sbx) {
		if (sbx != null && sbx.getSkillRoot() != null) {
			// With a sandbox that holds a skill tree, the skill is looked up by id in that tree,
			// searching the whole tree, and the result can be null.
			return (Skill) sbx.getSkillRoot().getChildById(getInternalId(), true); 
		} 
		if (this instanceof DummySkill) {
			// With no sandbox, or one without a skill tree (the server's copy), a dummy is replaced
			// by a full Skill. Its internal id is passed in the parentId slot.
			return new Skill(sbx, getInternalId());
		}
		return this;
	}

    public FieldListProvider getFieldListProvider(FieldSandbox sbx) {
        return ((Sandbox)sbx).getSkillFieldListProvider();
    }

    public boolean usesBlobRecords() {
        return false;
    }

    public boolean isLocalOnly() {
        // When no settings are loaded, skills are treated as local only.
        if (Util.getClientContext() == null) {
            return true;
        }
        return Util.getClientContext().localOnly;
    }

    public ComparingField getSortField(Sandbox sbx) {
        return sbx.getSkillFieldListProvider().nameField;
    }
    

    // ----- the hierarchy under the names other callers use

    /** The dotted path of the levels start..end (see substring). */
    public String getMaskedCode(int start, int end) {
        return substring(start, end);
    }

    public String getLabelPart(int start, int end) {
        return substring(start, end);
    }

    /** The full dotted path (outline name) of the node. */
    public String getOutlineName() {
        return getPath();
    }

    public ExtIterator getChildIterator() {
        return getChildren();
    }

    public void addChildSkill(Skill child) {
        addChild(child);
    }

    public String getSkillName() {
        return getName();
    }

    /**
     * Database upgrade: gives every node below this root that has no internal id yet (negative)
     * a new id, taken from the database in one block, points its children at the new id and
     * marks it modified so the next save writes it.
     */
    public void assignInternalIds(Database db,
            SessionData session) throws ExtException {
        assignMissingIds(this, db, session);
    }

    static void assignMissingIds(BasicHierarchicalCategory root, Database db,
            SessionData session) throws ExtException {
        LinkedNodeList missing = new LinkedNodeList();
        for (ExtIterator it = root.getSubtreeIterator(); it.hasNext();) {
            BasicHierarchicalCategory node = (BasicHierarchicalCategory) it.next();
            if (node != root && node.getInternalId() < 0) {
                missing.add(node);
            }
        }
        if (missing.isEmpty()) {
            return;
        }
        long nextId = NewIDProcessor.getNewIdFromDb(db, session, missing.size(), "generic");
        for (ExtIterator it = missing.extIterator(); it.hasNext();) {
            BasicHierarchicalCategory node = (BasicHierarchicalCategory) it.next();
            node.setInternalId(nextId++);
            node.markModified();
        }
        for (ExtIterator it = missing.extIterator(); it.hasNext();) {
            BasicHierarchicalCategory node = (BasicHierarchicalCategory) it.next();
            for (ExtIterator children = node.getChildren(); children.hasNext();) {
                ((BasicHierarchicalCategory) children.next()).setParentId(node.getInternalId());
            }
        }
    }

    /** The objects (users, resources) filed under this skill while a data tree is built. */
    private transient LinkedNodeList members;

    public void addMember(Object member) {
        if (members == null)
            members = new LinkedNodeList();
        members.addLast2(member);
    }

    public void clearMembers() {
        members = null;
    }

    public LinkedNodeList getMembers() {
        return members != null ? members : new LinkedNodeList();
    }
}
