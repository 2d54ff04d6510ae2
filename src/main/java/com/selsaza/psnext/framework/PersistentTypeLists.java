/*
 * Keeps the configured types as one TypeList per numeric type id, each stored in the setup item
 * list under its id as a decimal string. getTypeList finds or lazily creates a list, and
 * iterateTypes walks it through a filter built from a sandbox's workspace permissions and each
 * type's filter expression. resetVolatileData gives fresh internal ids to types that lack a valid
 * one and appends modified types to pendingTypes, which disposePending later drains by saving
 * their field data. Each TypeList also owns a TypeACLList of shared access control lists, which
 * resolveAcls reconciles with the lists its types carry, renaming clashing ones.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.IssueType;
import com.selsaza.psnext.fieldengine.FieldACL;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.projectplanner.ProjectType;
import com.selsaza.psnext.setup.CFGLoadInfo;
import com.selsaza.psnext.setup.TypePlugin;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.EditableNamedItemList;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MutableNamedItem;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.NamedItemCollection;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.ResourceBundle;

/**
 * The list of defined types.  Contains a set of Lists, one per type id<p>
 */
public class PersistentTypeLists extends PersistentSetupList
{

	/**
	* class constructor
	**/
	public PersistentTypeLists()
	{
	}
	
	/**
	 * Supplies the sample type names here and the ACL name and dialog strings used by TypeACLList.
	 */
	public static ResourceBundle resourceBundle = ExtResourceBundle.load("framework.PersistentTypeLists"); // NOI18N

	/**
	 * When isSampleInstance is true, seeds type id 17 with a "Standard" issue type (id 0) and a
	 * "Topic" issue type (id 1) that is a simple topic with hidden details, then sets the internal
	 * version to 0.
	 */
	public PersistentTypeLists(boolean isSampleInstance)
	{
		this();
		
		if (isSampleInstance)
		{
			TypeList typeList;
			IssueType type;
			
			
			typeList = getTypeList(17);
			typeList.add(new IssueType(resourceBundle.getString("Standard"), 0)); // NOI18N
			type = new IssueType(resourceBundle.getString("Topic"), 1); // NOI18N
			type.setSimpleTopic(true);
			type.setHideDetails(true);
			typeList.add(type);
			
			setInternalVersion(0);
		}
		
	}
	
	
	private static final long serialVersionUID = 1L;

	/**
	 * Holds the SettableType entries of one type id; getName returns that id as text, which is the
	 * key getTypeList searches by.
	 */
	public static class TypeList extends NamedItemList implements NamedItem
	{
		private static final long serialVersionUID = 4004519617031402320L;

		public int typeId;
		public TypeACLList acls;// list of shared acls for this type id

		/**
		 * Leaves typeId at 0 and acls null; readExternal fills both in when the list is
		 * deserialized.
		 */
		public TypeList()
		{
		}
		
		public TypeList(int typeId)
		{
			this.typeId = typeId;
			acls = new TypeACLList(typeId);
		}

		@Override
		public String getName()
		{
			return Long.toString(typeId);
		}
		
		@Override
		public String toString()
		{
			return getName();
		}

		
		/**
		 * Matches on internal id alone and returns the first hit, or null.
		 */
		public SettableType findSameId(SettableType type)
		{
			Iterator i;
			SettableType at;


			for (i = iterator() ; i.hasNext() ; )
			{
				at = (SettableType) i.next();


				if (at.getInternalId() == type.getInternalId())
					return at;
			}
			return null;
		}
		
		
		/**
		* Assigns a new id to a type, based on the existing ids of this
		*	list of types.
		*
		*	@param type		The type to which assign a new id.
		*/
		public void assignNewId(SettableType type)
		{
			Iterator i;
			SettableType at;
			long internalId;


			// The candidate starts at -1 and drops to one below any id at or under it, so it ends
			// negative and below every existing id. With ids -1, 5, -3 it goes -1 to -2, skips 5,
			// then goes to -4.
			for (i = iterator(), type.setInternalId(-1) ; i.hasNext() ; )
			{
				at = (SettableType) i.next();


				if ((internalId = at.getInternalId()) <= type.getInternalId())
					type.setInternalId(internalId - 1);
			}
		}
		
		
		/**
		* Finds a SettableType with the supplied name in the
		*	list.  Returns null if no such SettableType found.
		*
		*	@param name		The name.
		*
		*	@return The SettableType or null if it is not found.
		*/
		public SettableType findByName(String name)
		{
			Iterator i;
			SettableType at;


			for (i = iterator() ; i.hasNext() ; )
			{
				at = (SettableType) i.next();


				// Exact, case-sensitive match; the first type with that name wins.
				if (at.getName().equals(name))
					return at;
			}
			return null;
		}
		
		
		/**
		* Finds a SettableType with the supplied id in the
		*	list.  Returns null if no such SettableType found.
		*
		*	@param id		The id.
		*
		*	@return The SettableType or null if it is not found.
		*/
		public SettableType findById(long id)
		{
			Iterator i;
			SettableType at;


			for (i = iterator() ; i.hasNext() ; )
			{
				at = (SettableType) i.next();


				if (at.getInternalId() == id)
					return at;
			}
			return null;
		}
		

		/**
		 * Strips trailing digits and counts up from 1 until findByName finds no clash. "Bug12"
		 * becomes base "Bug" and tries "Bug1"; "Bug" gets a space and tries "Bug 1". An all-digit
		 * name, an empty name, or one like "A1" whose only non-digit is at index 0 keeps its text
		 * and gets a space, as in "A1 1".
		 */
		@Override
		public String makeUniqueName(String base)
		{
			int rAt, i;
			String name;


			// strip a trailing number, or append a separator
			for (rAt = base.length() - 1 ; rAt >= 0 ; rAt--)
				if  (!Character.isDigit(base.charAt(rAt)))
					break;

			if  (rAt != base.length() - 1 && rAt > 0)
				base = base.substring(0, rAt + 1);
			else
				base = base + " ";

			for (i = 1 ; ; i++)
				if (findByName(name = base + i) == null)
					return name;
		}


		/**
		* Collect the types added during this exchange.
		*	Types without a valid id get a new internal id.
		*
		*	@param dest			List that is appended
		*		with the new types added yet to be resolved.
		*/
		public void collectTypes(List dest)
		{
			Iterator i;
			SettableType type;


			for (i = iterator() ; i.hasNext() ; )
			{
				type = (SettableType) i.next();
				
				// A non-negative id counts as already assigned, except id 0 on provider 1. Only
				// those assigned types that are modified are collected; every other type just
				// receives Client.nextInternalId().
				if (type.getInternalId() >= 0 && (type.getProviderId() != 1 ||
					type.getInternalId() != 0))
				{
					if (type.isModified())
						dest.add(type);
				}
				else
					type.setInternalId(Client.nextInternalId());
			}
		}


		@Override
		public void sortItems()
		{
			Collections.sort(this);
		}


		@Override
		public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException
		{
			super.readExternal(in);


			// A positive value is the old format, where this int was the type id itself and no ACL
			// list was stored, so an empty one is built. Zero or less is a version marker followed
			// by the id and the ACL list.
			int version = in.readInt();


			if (version > 0)
			{
				typeId = version;
				acls = new TypeACLList(typeId);
			}
			else
			{
				typeId = in.readInt();
				acls = (TypeACLList) in.readObject();
				// TypeACLList does not serialize its own typeId, so it is restored from the
				// enclosing list here.
				acls.typeId = typeId;
			}

			// In streams older than version -2, each entry of type id 1 is replaced in place by a
			// ProjectType copy that keeps the old internal id.
			if (typeId == 1 && version > -2)
			{
				for (ListIterator i = listIterator() ; i.hasNext() ; )
				{
					SettableType type = (SettableType) i.next();
					ProjectType pt = new ProjectType(type);
					pt.setInternalId(type.getInternalId());
					i.set(pt);
				}
			}
		}
		

		@Override
		public void writeExternal(ObjectOutput out) throws IOException
		{
			super.writeExternal(out);


			// The marker must stay zero or below so readExternal takes the new-format branch, and
			// at -2 so project types are not wrapped a second time.
			out.writeInt(-2);
			out.writeInt(typeId);
			out.writeObject(acls);
		}
		

		/**
		* Removes the types that cannot be resolved to the sandbox.
		*
		*	@param sandbox	The sandbox to use.
		*
		*	@return 	always true.
		*/
		public boolean filterBySandbox(FieldSandbox sandbox)
		{
			Iterator i;


			// Drops each type whose resolveReferences returns false, removing it through the
			// iterator while it walks the list.
			for (i = iterator() ; i.hasNext() ; )
				if (((SettableType) i.next()).resolveReferences((Sandbox) sandbox) == false)
					i.remove();
			return true;
		}


		@Override
		public int addItem(NamedItem item, Boolean replace, CFGLoadInfo cfgLoadInfo)
		{
			// Converts the incoming type with asProjectType before the conflict-resolving add.
			return NamedItemCollection.Utilities.addItemResolvingConflicts(this,
				((SettableType) item).asProjectType(), replace, cfgLoadInfo);
		}


		/**
		 * For each type with an ACL, the shared list is searched under that ACL's name. If no
		 * shared ACL has the name, the type's ACL is added to the shared list. If one exists and
		 * covers it, the type is pointed at the shared one. If it clashes, numbered names are
		 * tried until one is free, and the type's ACL is renamed to it and added, or until one
		 * covers it and is reused. Example: "Team" clashes; "Team 1" does not cover it and "Team
		 * 2" is free, so it becomes "Team 2".
		 */
		public void resolveAcls()
		{
			SettableType type;
			Iterator i;
			AccessControlList acl;
			String prefix, name;
			int rAt, index;


			for (i = iterator() ; i.hasNext() ; )
				if ((type = (SettableType) i.next()).getAccessControlList() != null)
				{
					// "Covers" means containsAllItems on the type's ACL; a shared ACL with the
					// same name but fewer entries counts as a clash.
					if ((acl = (AccessControlList) acls.getByName(type.getAccessControlList().toString())) != null &&
						!acl.containsAllItems(type.getAccessControlList()))
					{
						prefix = type.getAccessControlList().toString();

						for (rAt = prefix.length() - 1 ; rAt >= 0 ; rAt--)
							if  (!Character.isDigit(prefix.charAt(rAt)))
								break;

						if  (rAt != prefix.length() - 1 && rAt > 0)
							prefix = prefix.substring(0, rAt + 1);
						else
							prefix = prefix + " ";

						for (index = 1 ; ; index++)
						{
							name = prefix + index;

							if ((acl = (AccessControlList) acls.getByName(name)) == null)
							{
								((MutableNamedItem) type.getAccessControlList()).setName(name);
								break;
							}
							else if (acl.containsAllItems(type.getAccessControlList()))
								break;
						}
					}

					if (acl == null)
						acls.add(type.getAccessControlList());
					else
						type.setAccessControlList(acl);
				}
		}


		/**
		 * Editable list of the shared ACLs for one type id; typeId is kept only in memory and is
		 * not written by writeExternal.
		 */
		public static class TypeACLList extends EditableNamedItemList
		{
			public static final long serialVersionUID = 1L;

			public int typeId;

			public TypeACLList()
			{
			}


			public TypeACLList(int typeId)
			{
				this.typeId = typeId;
			}


			public TypeACLList(TypeACLList source)
			{
				this.typeId = source.typeId;
				copyFrom(source);
			}


			public void copyFrom(TypeACLList source)
			{
				FieldACL acl;
				ExtIterator i;


				// Clears first, so copying over a filled list replaces its contents; each source
				// ACL is cloned and inserted in sorted order.
				clear();

				for (i = source.extIterator(), i.reset() ; i.hasNext() ; )
				{
					acl = (FieldACL) ((FieldACL) i.next()).clone();
					insertSorted(acl);
				}
			}

			@Override
			public Object clone()
			{
				return new TypeACLList(this); // copy, but not robust if subclassed
			}


			@Override
			public void writeExternal(ObjectOutput out) throws IOException
			{
				// Writes version 0 ahead of the list data; readExternal reads it back and ignores
				// it.
				out.writeInt(0);
				super.writeExternal(out);
			}
	

			@Override
			public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException
			{
				in.readInt(); // version

				super.readExternal(in);
			}


			@Override
			public MutableNamedItem createItem(Sandbox sandbox, Object context)
			{
				FieldACL acl;
				AccessControlList at;
				
			
				// The new ACL gets a unique name based on the "ACL" string. If Client.findAcl
				// returns an ACL for the sandbox, its contents replace the defaults.
				acl = new FieldACL(makeUniqueName(resourceBundle.getString("ACL")));
				
				if ((at = Client.findAcl(sandbox, "AccessTypesBundle")) != null)
				{
					acl.clear();
					acl.mergeFrom(at);
				}

				return acl;
			}


			@Override
			public boolean storeItem(Sandbox sandbox, MutableNamedItem item, boolean isNew)
			{
				FieldACL acl = (FieldACL) item;
				
				AccessControlManager manager = AccessControlManager.getInstance();

				manager.setDialogId("dlgPermissions");

				// The item counts as stored only when the editor returns 1.
				int result = manager.showEditor(acl, 
				               resourceBundle.getString("Edit_ACL"), isNew, false, 1, true, false, null, -1 ,this); // NOI18N
	
				return result == 1;
			}


			@Override
			public int saveItem(Sandbox sandbox, MutableNamedItem item)
			{
				LinkedNodeList toClear = new LinkedNodeList();
				Iterator i;
				SettableType type;
				int result;


				// Matches by reference, so only types holding this very ACL object are counted.
				for (i = sandbox.getTypes(typeId).iterator() ; i.hasNext() ; )
					if ((type = (SettableType) i.next()).getAccessControlList() == item)
						toClear.add(type);

				if (!toClear.isEmpty())
				{
					// A confirm result of 0 clears the ACL from every user and returns how many
					// were cleared; any other result returns -1 and changes nothing. With no users
					// the result is 0. Example: three types use the ACL and the user confirms, so
					// the result is 3.
					if (MessageDialog.showConfirm(MessageFormat.format(resourceBundle.getString("ACL_0_is_used_by_1_"),
						item, new Integer(toClear.size()))) == 0)
						for (i = toClear.iterator(), result = 0 ; i.hasNext() ; result++)
							((SettableType) i.next()).setAccessControlList((AccessControlList) null);
					else
						result = -1;
				}
				else
					result = 0;

				return result;
			}
		}
	}

	public boolean shouldMerge()
	{
		return false;
	}

	/**
	 * Builds a tree for display: one sorted child list per TypeList, named by Global.getViewName
	 * for its type id, under a root named from TypePlugin.helpName, with the children then sorted
	 * too.
	 */
	public NamedItemList buildNamedLists()
	{
		NamedItemList toBuild = new NamedItemList();
		TypeList typeList;
		ExtIterator i;
		NamedItemList list;


		toBuild.setName4(TypePlugin.helpName);

		for (i = getItemList().extIterator(), i.reset() ; i.hasNext() ; )
		{
			list = new NamedItemList(typeList = (TypeList) i.next());
			list.sortItems(); 
			list.setName4(Global.getViewName(Util.getInstance(), typeList.typeId));
			toBuild.add(list);
		}

		toBuild.sortItems();

		return toBuild;
	}

	
	@Override
	public String getType()
	{
		return "TypeLists";										 // NOI18N
	}

	
	/**
	* Returns a new, empty setup list of the same class.
	*/ 
	@Override
	public Object clone()
	{
		return new PersistentTypeLists();
	}


	@Override
	public String getName()
	{
		return getType();
	}

	@Override
	public boolean apply(Sandbox sandbox, Sandbox.Tandem tandem)
	{
		return applyTandem(sandbox, tandem);
	}

	@Override
	public NamedItemList createItemList()
	{
		return new NamedItemList();
	}
	
	/**
	 * Never returns null; the first request for an id creates and stores its list, and later
	 * requests get that same instance.
	 */
	public TypeList getTypeList(int type)
	{
		TypeList existing;
		
		
		if ((existing = (TypeList) getItemList().getByName(Long.toString(type))) == null)
			getItemList().add(existing = new TypeList(type));
		return existing;
	}
	
	
	/**
	* Returns all types corresponding to the type id and optional filter used.
	*
	*	@param typeId		The type id.
    *	@param sandbox		Optional sandbox used to filter
	*		out types that are not listed when creating
	*		a new type for the the type id supplied.
	*
	*	@return A Criteria iterator for the types selected
	*		from the currently stored types for the supplied typeId.
	*/
	public ExtIterator iterateTypes(int typeId, Sandbox sandbox)
	{
		ExtIterator i;
	
		
		// Creating the list for typeId is a side effect of iterating; the iterator is reset so it
		// is ready to use.
		i = new CriteriaExtIterator(new CollectionExtIterator(getTypeList(typeId)),
			new TypeFilterCriteria(sandbox));
		i.reset();
		return i;
	}

	
	/**
	 * Accepts only SettableType items, and every one of them when there is no sandbox. With a
	 * sandbox it rejects a type when an enabled workspace, whose tab maps to the type's field data
	 * provider, denies permission 3 for it. Otherwise it accepts unless the type's filter
	 * expression yields boolean false; any non-boolean result is accepted.
	 */
	class TypeFilterCriteria implements Criteria
	{
		public Sandbox sandbox;


		public TypeFilterCriteria(Sandbox sandbox)
		{
			this.sandbox = sandbox;
			
			if (sandbox == null)
				Util.getInstance();
		}
		
			
		@Override
		public boolean accepts(Object item)
		{
			if (item instanceof SettableType == false)
				return false;
			else
			{
				SettableType type = (SettableType) item;


					if (sandbox != null)
					{
						Workspace workspace = sandbox.getWorkspace();


						if (workspace != null && workspace.isEnabled() &&
							Client.toDataProviderType(workspace.getTabId()) == type.fieldDataProviderId &&
							!workspace.isAllowed(3, Workspace.toKey(item)))
							return false;

						if (type.getFilterExpression() != null)
						{
							FieldData data = type.getFilterExpression().fetchData((FieldSandbox) sandbox,
								(FieldDataProvider) sandbox.getDataProvider(), (Slot) null);


							return data instanceof FieldBooleanData ?
								((FieldBooleanData) data).getValue() : true;
						}
					}
					return true;
			}
		}
		

		@Override
		public Object clone()
		{
			// Returns itself rather than a copy, so every clone shares the same sandbox.
			return this;
		}
	}




	@Override
	public long getFlag()
	{
		return 140737488355328L;
	}

	

	// types collected by prepareSave, still to be resolved

	public List pendingTypes = new LinkedNodeList();

	@Override
	public void resetVolatileData()
	{
		TypeList typeList;
		ExtIterator i;
		
		
		// Skipped when the item list is missing or empty; pendingTypes is not cleared here, so
		// entries build up until disposePending drains them.
		if (getItemList() != null && !getItemList().isEmpty())
		{
			// find the types to be resolved, collecting them as we go

			for (i = getItemList().extIterator(), i.reset() ; i.hasNext() ; )
			{
				(typeList = (TypeList) i.next()).collectTypes(pendingTypes);
				// Sorting comes after collectTypes, so types that just received ids are placed by
				// the new order.
				typeList.sortItems(); 
			}
		}

	}

	public void disposePending(Sandbox sandbox)
	{
		// Saves each pending type's field data into the sandbox and removes it, leaving
		// pendingTypes empty.
		for (Iterator i = pendingTypes.iterator() ; i.hasNext() ; )
		{
			((SettableType) i.next()).saveFieldData(sandbox);
			i.remove();
		}
	}



	/**
	 * Returns true when the item list is missing or empty, and false only if some TypeList reports
	 * false.
	 */
	public boolean filterBySandbox(FieldSandbox sandbox)
	{
		ExtIterator i;
		boolean result = true;


		if (getItemList() != null && !getItemList().isEmpty())
			for (i = getItemList().extIterator(), i.reset() ; i.hasNext() ; )
				if (((TypeList) i.next()).filterBySandbox(sandbox) == false)
					result = false;

		return result;
	}


	public void resolveAllAcls()
	{
		ExtIterator i;
		
		
		// Does nothing when the item list is missing or empty; otherwise each TypeList reconciles
		// its own shared ACLs.
		if (getItemList() != null && !getItemList().isEmpty())
			for (i = getItemList().extIterator(), i.reset() ; i.hasNext() ; )
				((TypeList) i.next()).resolveAcls();
	}
}
