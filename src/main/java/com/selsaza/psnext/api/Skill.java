package com.selsaza.psnext.api;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.HierarchicalCategory;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * Represents hierarchical categories associated with a resource. Skills form a
 * hierarchy of any depth below a root skill.<br>
 * <br>
 * Methods that return or cause changes in values may throw a PSException.
 */
public class Skill extends FieldAccessor implements SystemData {
	public static ResourceBundle res = ExtResourceBundle.forBaseName("api.Skill");

	public static final int CATEGORY_ID = 9;

	private com.selsaza.psnext.resourcemgr.Skill skill;
	private ArrayList children = null;
	private Skill parent = null;
	private boolean isRoot = false;
	private LinkedNodeList deleteList;

	/**
	 * Constructor for the Skill class.
	 * This constructor creates a new Skill object with no children attached.
	 */
	public Skill() throws PSException
	{
		super(Util.getContext());

		try{
			com.selsaza.psnext.resourcemgr.Skill s = new com.selsaza.psnext.resourcemgr.Skill(Util.getContext(), Client.nextId());
			// DB state 2 marks a skill that is new and not yet stored; save accepts such skills
			// without a lock.
			s.setDBstate(2);
			setSkill(s);
		}catch(Throwable ex){
			throw PSException.wrap(this,ex);
		}
	}

	/**
	 * Constructor for Skill objects wrapping an existing skill and its children.
	 */
	public Skill(com.selsaza.psnext.resourcemgr.Skill s,boolean isRoot) throws InvalidDataException {
		super(Util.getContext());

		setSkill(s);
		this.isRoot = isRoot;
		if (s.hasChildren()) {
			Iterator children = s.getChildIterator();
			while (children.hasNext()) {
				com.selsaza.psnext.resourcemgr.Skill child = (com.selsaza.psnext.resourcemgr.Skill) children.next();
				// The wrapped skill already holds these children, so the linked form only builds
				// the API-side tree and does not add them to the hierarchy a second time.
				addChild(new Skill(child,false),true);
			}
		}
	}

	public boolean isRoot() {
		return isRoot;
	}

	public com.selsaza.psnext.resourcemgr.Skill getSkill() {
		return skill;
	}

	/**
	 * Sets the skill
	 */
	public void setSkill(com.selsaza.psnext.resourcemgr.Skill s) {
		skill = s;
	}

	@Override
	public FieldDataProvider getFieldDataProvider() {
		return skill;
	}

	/**
	 * Returns the category name associated with a skill object.
	 */
	@Override
	public String getCategoryName() {
		return res.getString("Skill");
	}

	/**
	 * Returns the category associated with a skill.
	 */
	@Override
	public int getCategory()
	{
		return CATEGORY_ID;
	}

	/**
	 * Returns the name of the skill.
	 */
	@Override
	public String toString() {
		return skill.getSkillName();
	}

	@Override
	public boolean changesCriticalPath() {return false;}

	/**
	 * Returns a list of children of this Skill object.
	 * These children are Skill objects, which themselves can have children.
	 * @return ArrayList A list of children of this Skill object
	 */
	public ArrayList getChildren() {
		return children;
	}

	/**
	 * Sets the list of children associated with this Skill object.
	 * @param c A list of children of this Skill object
	 */
	private void setChildren(ArrayList c) {
		children = c;
	}

	/**
	 * Adds a Skill object to the list of children.  This method adds the ref Skill object
	 * to the list of children for this Skill object and then sets the parent and children
	 * references.
	 * @param c A Skill object to be added to this Skill object's children.
	 */
	public void addChild(Skill c) throws InvalidDataException {

		//	get rootskill
		Skill rootSkill = getRoot(); //if this skill is a root, then itself, otherwise its root, otherwise null

		// Duplicate checks and lock propagation apply only when this skill belongs to a tree with
		// a root; a detached subtree accepts any child.
		if (rootSkill != null) {
			// collect the skills being inserted
			LinkedNodeList skillsToInsert = new LinkedNodeList();
			// The whole incoming subtree is collected, so a duplicate anywhere under c is
			// rejected, not only c itself.
			HierarchicalCategory.collectNodes(c.getSkill(), skillsToInsert);

			//check if I already have any of those
			Iterator iterator = skillsToInsert.iterator();
			while (iterator.hasNext()) {
				HierarchicalCategory nc = (HierarchicalCategory) iterator.next();
				// Nothing has been changed yet when this throws, so a rejected insert leaves both
				// trees as they were.
				if (rootSkill.getSkill().getChildById(nc.getInternalId(),false) != null) {
					throw new InvalidDataException(new Skill((com.selsaza.psnext.resourcemgr.Skill)nc,false), res.getString("The_same_skill_may"));
				}
			}

			// take everything inserted back off the delete list
			for(Object oneObj:skillsToInsert){
				if (rootSkill.getDeleteList().contains(oneObj)) {
					rootSkill.getDeleteList().remove(oneObj);
				}
			}

			// make sure we don't overwrite other peoples skills
			c.getSkill().setInternalLock(getSkill().getInternalLock());
			c.getSkill().setSessionID(getSkill().getSessionID());
		}

		if (getChildren() == null) {
			setChildren(new ArrayList());
		}
		getChildren().add(c);
		getSkill().addChildSkill(c.getSkill());
		c.setParent(this);
	}

	/**
	 * Adds a Skill object to the list of children.  If the boolean is true, the skill
	 * has already been added to the underlying hierarchy.  If the boolean is false,
	 * the skill is added through {@link #addChild(Skill)} first.
	 * @param c A Skill object to be added to this Skill object's children.
	 * @param linked true if the skill c has already been added to the underlying hierarchy
	 */
	private void addChild(Skill c, boolean linked) throws InvalidDataException {
		if (!linked) {
			// This call already adds c to the children and sets its parent; the lines below then
			// add c a second time.
			addChild(c);
		}

		if (getChildren() == null) {
			setChildren(new ArrayList());
		}
		getChildren().add(c);
		c.setParent(this);
	}

	/**
	 * Adds a child Skill to the list of children in this skill and return the new child Skill object.
	 * @return Skill The new child Skill object added to the list of children.
	 */
	public Skill addChild() throws PSException {
		try{
			if (getChildren() == null) {
				setChildren(new ArrayList());
			}
			Skill c = new Skill();
			getChildren().add(c);
			c.setParent(this);

			// make sure we don't overwrite other peoples skills
			c.getSkill().setInternalLock(getSkill().getInternalLock());
			c.getSkill().setSessionID(getSkill().getSessionID());

			// The new child is linked into the underlying hierarchy after its lock and session id
			// are set.
			getSkill().addChildSkill(c.getSkill());
			return c;
		}catch (PSException ex) {
			throw ex;
		}
	}

	/**
	 * Returns a reference to the parent Skill object for this Skill object.
	 */
	public Skill getParent() {
		return parent;
	}

	/**
	 * Sets the parent for this Skill object.
	 */
	public void setParent(Skill p) {
		parent = p;
	}

	/**
	 * returns the root skill of which this skill is part of, or null
	 */
	private Skill getRoot() {
		Skill root = null;
		if (isRoot) {
			return this;
		}

		Skill s = getParent();
		// The climb stops at the first skill marked as root; a chain that has no root gives null.
		while ((s != null)&&(!s.isRoot)) {
			s = s.getParent();
		}

		if ((s != null)&&(s.isRoot)) {
			root = s;
		}

		return root;
	}

	/**
	 * Recursively adds the children to the root delete list and the passed in objects deleteList.
	 * Does not add the children of the objects passed in.
	 * @param root a skill to add children to its deletelist
	 * @param deleted an object to delete from
	 */
	private void addChildrenToDeleteLists(Skill root, Skill deleted) {
		if (getChildren() == null) {
			return;
		}
		for(Skill aChild:(ArrayList<Skill>)getChildren()){
			root.getDeleteList().add(aChild.getSkill());
			if (deleted != null && (root != deleted)) {
				deleted.getDeleteList().add(aChild.getSkill());
			}
			aChild.addChildrenToDeleteLists(root,deleted);
		}
	}

	/**
	 * If recursive is true, this skill and it's children are removed from the parent skill and added to the parent's delete list.
	 * If recursive if false, only this skill is removed.  If this skill has no parent, nothing is removed and null is returned.
	 * @param recursive whether the children are removed too
	 * @return the former parent skill
	 */
	public Skill remove(boolean recursive) throws PSException {
		try{
			// The root cannot be removed; a skill without a parent returns null and changes
			// nothing.
			if (isRoot) {
				throw new InvalidDataException(this, res.getString("The_root_skill_may"));
			}

			Skill parentSkill = getParent();

			if(parentSkill == null) return null;

			parentSkill.getChildren().remove(this);
			// The removed skill goes on the parent's delete list, and also on the root's list
			// unless the parent is the root itself, so that it is not added there twice.
			parentSkill.getDeleteList().add(getSkill());

			Skill rootSkill = getRoot();

			if (( rootSkill != null) && !parentSkill.isRoot()) {
				rootSkill.getDeleteList().add(getSkill());
			}

			if (recursive){
				// Descendants go on both the parent's and the root's delete lists; save purges
				// only skills found in both.
				addChildrenToDeleteLists(parentSkill,rootSkill);
			} else if (getChildren() != null) {
				for(Skill aChild:(ArrayList<Skill>)getChildren()){
					parentSkill.addChild(aChild,true);
				}
				getChildren().clear();
			}

			getSkill().setExpanded(recursive);
			getSkill().removeAndReparent();

			setParent(null);
			return parentSkill;
		}catch (PSException ex) {
			throw ex;
		}
	}

	/**
	 * Copies an existing Skill object. NOTE: If the Skill is copied, this new copy is not added to the root Skill.
	 * @param recursive boolean Whether or not the copy is recursive.  If false, only this skill is copied.  If true, this skill
	 * its children are copied.
	 */
	public Skill copy(boolean recursive) throws PSException {

		com.selsaza.psnext.resourcemgr.Skill realSkill;

		try{
			realSkill = new com.selsaza.psnext.resourcemgr.Skill(Util.getContext(), Client.nextId());

			// The fresh identity is kept because copyFrom overwrites it; without restoring it, the
			// copy would share the id of the original.
			long iid = realSkill.getInternalId();
			long sessionId = realSkill.getSessionID();
			long cid = realSkill.getUserVersion();

			realSkill.copyFieldsFrom(getSkill());

			realSkill.setInternalId(iid);
			realSkill.setUserVersion(cid);
			realSkill.setSessionID(sessionId);
			realSkill.setDBstate(2);
		}catch (RuntimeException ex) {
			throw ex;
		}

		if (!recursive){
			return new Skill(realSkill,false);
		}

		ArrayList newChildren = getChildren();

		Skill newSkill = new Skill(realSkill,false);

		if (newChildren != null){
			for(Skill child:(ArrayList<Skill>)newChildren){
				// Each child copy goes through the public addChild. The new skill has no root, so
				// no duplicate check or lock propagation takes place.
				newSkill.addChild(child.copy(recursive));
			}
		}
		return newSkill;
	}

	/**
	 * Locks this Skill object.
	 */
	@Override
	public void lock() throws PSException {
		if (!Client.getRights().hasRight(12)) {
			throw new AccessException(this,res.getString("You_do_not_have_access_to") ,null);
		}
		try{
			getSkill().lockTreeWithProgress();
		}catch(Throwable ex){
			throw PSException.wrap(this, ex);
		}
	}


	/**
	 * Saves the Skill object into the database.  The caller must have previously locked the object, unless it is new.
	 * Deletions recorded in both this skill's and the root's delete lists are committed.
	 * @param unlockIt Whether to unlock the object after the save
	 */
	@Override
	public void save(boolean unlockIt) throws PSException {

		// Only new skills, which have DB state 2, may be saved without a lock held by the current
		// user.
		if (!(getSkill().getDBstate() == 2) && !getSkill().isLockedByCurrentUser()){
			throw new UnlockedSaveException(this);
		}

		Skill root = getRoot();
		if(root == null) throw new InvalidDataException(this, res.getString("This_skill_is_not_part_of"));

		LinkedNodeList purgeList = new LinkedNodeList();
		// A deletion is committed only when it appears both in this skill's list and in the root's
		// list; on the root, which checks its own list, every entry qualifies.
		for(com.selsaza.psnext.resourcemgr.Skill aDeleteSkill : (LinkedNodeList<com.selsaza.psnext.resourcemgr.Skill>) getDeleteList()){
			if (root.getDeleteList().contains(aDeleteSkill)) {
				purgeList.add(aDeleteSkill);
				aDeleteSkill.setDBstate(2);
			}
		}

		getSkill().setIncludeChildren(true);
		try{
			if (unlockIt) getSkill().clearLocksRecursive();
			com.selsaza.psnext.resourcemgr.Skill.writeSkill(getSkill(), purgeList);
			//now we remove them
			root.getDeleteList().removeAll(purgeList);
			getDeleteList().clear();
		}catch(Throwable ex){
			throw PSException.wrap(this,ex);
		}
	}

	/**
	 * Returns a reference to the direct child skill with the specified name, compared case sensitively.
	 * @param name
	 * @return Skill A reference to the child skill with the given name, or null
	 */
	public Skill findChild(String name) throws PSException {
		try{
			if (getChildren() == null) return null;
			for(Skill aChild:(ArrayList<Skill>)getChildren()){
				// compareTo throws if name is null, and that failure is wrapped as a PSException.
				if (aChild.getStringField("Name").compareTo(name) == 0){
					return aChild;
				}
			}
			return null;
		}catch(Throwable ex){
			throw PSException.wrap(this, ex);
		}
	}

	/**
	 * Unlocks the object so that others may use it.
	 */
	@Override
	public void unlock() throws PSException {
		getSkill().setIncludeChildren(true);
		try{
			getSkill().releaseLock();
		}catch(Throwable ex){
			throw PSException.wrap(this, ex);
		}
	}

	/**
	 * Reloads the skill hierarchy from the database if this skill has no parent skill.
	 * Any changes made that haven't yet been saved to the database will be lost.
	 */
	@Override
	public void refresh() throws PSException {
		try {
			// Only a skill without a parent reloads; calling refresh on any other skill does
			// nothing.
			if (getSkill().getParentCategory() == null){
				Client.load(128L);
				syncUp(Util.getContext().getRootSkill());
			}
		}catch(Throwable ex){
			throw PSException.wrap(this, ex);
		}
	}

	/**
	 * Replaces the wrapped skill and rebuilds the children from it.
	 */
	private void syncUp(com.selsaza.psnext.resourcemgr.Skill sk) throws InvalidDataException {
		setSkill(sk);
		if (getChildren() != null){
		    		getChildren().clear();
		}
	    		if (sk.hasChildren()) {
	    			Iterator childrenIds = sk.getChildIterator();
	    			while (childrenIds.hasNext()) {
		    			com.selsaza.psnext.resourcemgr.Skill child = (com.selsaza.psnext.resourcemgr.Skill) childrenIds.next();
		    			// A child whose underlying skill has no parent is marked as a root.
		    			addChild(new Skill(child,(child.getParentCategory() == null)),true);
		    		}
	    		}
	}

	private LinkedNodeList getDeleteList() {
		// The delete list is created on first use, so callers never receive null.
		if (deleteList == null) deleteList = new LinkedNodeList();
		return deleteList;
	}

}
