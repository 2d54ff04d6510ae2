package com.selsaza.psnext.api;

import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * WrappedACL extends java.util.ArrayList for permissions management in
 * com.selsaza.psnext.api.  It wraps an AccessControlList holding
 * project, workpackage or organization permissions.<p>
 * 
 * It maintains synchronization between its own contents
 * and the associated AccessControlList.  Any changes made to a WrappedACL
 * will result in an immediate change to the associated AccessControlList.
 */
public class WrappedACL extends ArrayList
{
	/**
	 * Message bundle shared by every instance. It supplies the localized texts for the exceptions
	 * thrown when adding or removing items.
	 */
	public static ResourceBundle res = ExtResourceBundle.forBaseName(
		"api.WrappedACL");

	// These constants define the type of item this list contains
	public static final int PROJECT = 0;
	public static final int WORKPACKAGE = 1;
	public static final int ORGANIZATION_PERMISSIONS = 2;
	public static final int ORGANIZATION_RESOURCES = 3;
	public static final int ORGANIZATION_COST_ITEMS = 4;
	public static final int ORGANIZATION_COLLABORATION = 7;
	public static final int ORGANIZATION_DOCS = 6;
	public static final int ORGANIZATION_ISSUES = 7;
    
	/**
	 * The backing list that every add, remove and set here is mirrored into. The ACL keeps its own
	 * sorted order, so an index into this list is not a position in acl.
	 */
	private AccessControlList acl;

	/** The Project, Task, or Organization to whom this list belongs */
	public long containingObjsInternalID;

	/**
	 * The type of permissions this list represents, one of the constants
	 * defined in this class.
	 */
	public int listType;

    /**
     * Constructor for use with project permissions.
     * @param acl  The AccessControlList that this WrappedACL will wrap.
     * @param proj Project with which this permission list is associated.
     */
	public WrappedACL(AccessControlList acl, com.selsaza.psnext.projectplanner.Project proj)
	{
		// Items already present in acl are wrapped through super.add. Going through add() would
		// run addIt, whose duplicate check finds each item already in acl and throws.
		super(acl.size());
        Iterator it = acl.iterator();
        while (it.hasNext()) {
            super.add(new ProjectPermissionItem((AccessItem) it.next(), proj));
		}
		this.listType = PROJECT;
		this.acl = acl;
		containingObjsInternalID = proj.getInternalId();
	}

    /**
     * Constructor for use with workpackage permissions.
     * @param acl  AccessControlList that this WrappedACL will wrap.
     * @param task Task with which this permission list is associated.
     */
	public WrappedACL(AccessControlList acl, com.selsaza.psnext.projectplanner.Task task)
	{
		// Uses super.add for the same reason as the project constructor: the items already exist
		// in acl.
		super(acl.size());
        Iterator it = acl.iterator();
        while (it.hasNext()) {
            super.add(new WorkpackagePermissionItem((AccessItem) it.next(), task));
		}
		this.listType = WORKPACKAGE;
		this.acl = acl;
		containingObjsInternalID = task.getInternalId();
	}

    /**
     * Constructor for use with organization permissions.
     * @param acl  AccessControlList that this WrappedACL will wrap.
     * @param newOrg Organization with which this permission list is associated.
     * @param listTyp ORGANIZATION_* constant indicating which type of
     * organization permission list is being wrapped.
     */
	public WrappedACL(AccessControlList acl, Organization newOrg, int listTyp)
	{
		// Uses super.add for the same reason as the project constructor. listTyp is passed to each
		// item before this.listType is set, and nothing in the loop reads this.listType.
		super(acl.size());
        Iterator it = acl.iterator();
        while (it.hasNext()) {
            super.add(new OrganizationPermissionItem((AccessItem) it.next(),
                                                     newOrg, listTyp));
		}
		this.listType = listTyp;
		this.acl = acl;
		containingObjsInternalID = newOrg.getOrganization().getInternalId();
	}

    /**
     * Adds the specified PermissionItem to the index location in the list.
     *
     * @param index int: location in the list for the PermissionItem.
     * @param object Object: The PermissionItem to add to the list.
     */
	public void add(int index, Object object)
	{
		// addIt validates and inserts into acl before this list changes. An invalid item therefore
		// throws and leaves this list untouched. The index only places the item here; acl keeps
		// its own sorted position.
		addIt(object);
		super.add(index, object);
		// Runs only after the item is in both lists, because it may grant matching entries in the
		// organization's other permission lists.
		postAdd(object);
	}

    /**
     * Adds the specified PermissionItem to the list.
     *
     * @param object Object: The PermissionItem to add to the list.
     */
	public boolean add(Object object)
	{
		addIt(object);
		boolean ret = super.add(object);
		postAdd(object);
		return ret;
	}

    /**
     * Adds the specified Collection of PermissionItem objects to the list.
     *
     * @param collection Collection: Collection of PermissionItem objects to be added.
     * @return true if the collection was added; false otherwise.
     */
	public boolean addAll(Collection collection)
	{
		// Every element is validated and inserted into acl before any is added here. If one fails
		// part way, the earlier elements are taken back out of acl before the exception is rethrown.
		Iterator i = collection.iterator();
		int done = 0;
		try {
			while(i.hasNext()) {
				Object o = i.next();
				addIt(o);
				done++;
			}
		} catch (RuntimeException e) {
			Iterator j = collection.iterator();
			for (int k = 0; k < done; k++) {
				acl.removeItem(((PermissionItem) j.next()).getWrappedAccessItem());
			}
			throw e;
		}

		boolean added = super.addAll(collection);

		// The second pass runs postAdd only once the whole collection is in this list.
		i = collection.iterator();
		while(i.hasNext()) {
			Object o = i.next();
			postAdd(o);
		}

		return added;
	}
	
    /**
     * Adds the specified Collection of PermissionItem objects to the list
     * beginning with the index specified.
     *
     * @param index int: Point in the list at which the collection of PermissionItems is to be added.
     * @param collection Collection: Collection of PermissionItem objects to be added.
     * @return true if the collection was added; false otherwise.
     */
	public boolean addAll(int index, Collection collection)
	{
		// Same two-pass order as addAll(Collection): validate and insert into acl, add the block
		// at index, then run postAdd for each element.
		Iterator i = collection.iterator();
		int done = 0;
		try {
			while(i.hasNext()) {
				Object o = i.next();
				addIt(o);
				done++;
			}
		} catch (RuntimeException e) {
			Iterator j = collection.iterator();
			for (int k = 0; k < done; k++) {
				acl.removeItem(((PermissionItem) j.next()).getWrappedAccessItem());
			}
			throw e;
		}

		boolean added = super.addAll(index, collection);

		i = collection.iterator();
		while(i.hasNext()) {
			Object o = i.next();
			postAdd(o);
		}
		
		return added;
	}

    /**
     * Removes all PermissionItems from the list.
     *
     * @param organization Organization: Reference to the Organization object
     * with which the list to be cleared is associated.
     */
	public void clear(Organization organization) throws PSException
	{
        // A copy is iterated, because removeAll removes from this list while it walks.
        removeAll(organization, new ArrayList(this));
	}

    /**
     * Removes all items in the list. <p>
     * Not supported for organization permission lists; use
     * clear(Organization) instead.
     */
	public void clear()
	{
		// Organization lists must go through clear(Organization), which applies the per-item
		// removal checks.
		if(listType == ORGANIZATION_RESOURCES || 
				listType == ORGANIZATION_COST_ITEMS || 
				listType == ORGANIZATION_COLLABORATION ||
                listType == ORGANIZATION_DOCS ||
                listType == ORGANIZATION_ISSUES ||
				listType == ORGANIZATION_PERMISSIONS) {
			String s =
				"OrganizationPermissionItems cannot be removed with this method.  Please use clear(Organization) instead.";
			throw new UnsupportedOperationException(s);
		} else {
			// Removes from the end so the remaining indexes stay valid while acl shrinks.
			for(int i = acl.size() - 1; i >= 0; i--) {
				acl.remove(i);
			}
			super.clear();
		}
	}

    /**
     * Removes from the list the element at the position indicated.  <p>
     * Not supported for organization permission lists; use
     * remove(Organization, int) instead.
     * @param index int: Index of the PermissionItem to be removed from the list.
     *
     */
	public Object remove(int index)
	{
		if(listType == ORGANIZATION_RESOURCES || 
				listType == ORGANIZATION_COST_ITEMS || 
				listType == ORGANIZATION_COLLABORATION ||
                listType == ORGANIZATION_DOCS ||
                listType == ORGANIZATION_ISSUES ||
				listType == ORGANIZATION_PERMISSIONS) {
			String s =
				"OrganizationPermissionItems cannot be removed with this method.  Please use remove(Organization,int) instead.";
			throw new UnsupportedOperationException(s);
		} else {
			// Removes from acl by AccessItem rather than by index, because acl order differs from
			// this list's order.
			PermissionItem item = (PermissionItem)get(index);
			AccessItem accessItem = ((PermissionItem)item).getWrappedAccessItem();
			acl.removeItem(accessItem);
			return super.remove(index);
		}
	}

    /**
     * Removes from the list the element at the position indicated.
     * 
     * @param organization Organization: PermissionItem removed from this
     * Organization.
     * @param index int: Index of the PermissionItem to be removed from the list.
     */
	public Object remove(Organization organization, int index) throws PSException
	{
		// The AccessItem is read before removal, since it is used to look up the matching entry in
		// the organization permission list.
		PermissionItem item = (PermissionItem)get(index);
		AccessItem accessItem = item.getWrappedAccessItem();
		if (item instanceof OrganizationPermissionItem) {
			OrganizationPermissionItem orgItem = 
				(OrganizationPermissionItem)item; 
			Organization orgObject = orgItem.getOrg();
			AccessItem orgPermissionItem =
				orgObject.getOrganization().getPermissionList().findItem(accessItem);
			// Removal is refused while the organization permission list holds a matching entry
			// with the flag tested for this list type. Those flags are 0 for resources, 1 for cost
			// items, 3 for docs and 2 for issues.
			if ((listType == ORGANIZATION_RESOURCES) 
					&& orgPermissionItem != null 
					&& orgPermissionItem.isFlagSet(0)) {
				String grantee = orgItem.getGranteeString();
				String msg = MessageFormat.format(res.getString("Resource_permissions_cannot"), grantee); 
				throw new PSException(orgItem.getOrg(), msg);
			}
			if ((listType == ORGANIZATION_COST_ITEMS) 
					&& orgPermissionItem != null 
					&& orgPermissionItem.isFlagSet(1)) {
				String grantee = orgItem.getGranteeString();
				String msg = MessageFormat.format(res.getString("Cost_Item_permissions_cannot"), grantee); 
				throw new PSException(orgItem.getOrg(), msg);
			}
			// The docs and issues checks both use the "Collaboration_permissions" message key.
			if ((listType == ORGANIZATION_DOCS) 
					&& orgPermissionItem != null 
					&& orgPermissionItem.isFlagSet(3)) {
				String grantee = orgItem.getGranteeString();
				String msg = MessageFormat.format(res.getString("Collaboration_permissions"), grantee); 
				throw new PSException(orgItem.getOrg(), msg);
			}
            if ((listType == ORGANIZATION_ISSUES) 
                && orgPermissionItem != null 
                && orgPermissionItem.isFlagSet(2)) {
                String grantee = orgItem.getGranteeString();
                String msg = MessageFormat.format(res
                                                  .getString("Collaboration_permissions"), grantee); 
                throw new PSException(orgItem.getOrg(), msg);
            }
		}

		// acl is updated before this list, as in the other removal paths.
		acl.removeItem(accessItem);
		return super.remove(index);
	}

    /**
     * Removes the first occurrence in the list of the specified element. <p>
     * Not supported for organization permission lists; use
     * remove(Organization, Object) instead.
     *     
     * @param object Object: Object to be removed from the list.
     */

	public boolean remove(Object object)
	{
		if(listType == ORGANIZATION_RESOURCES 
				|| listType == ORGANIZATION_COST_ITEMS 
				|| listType == ORGANIZATION_COLLABORATION
                || listType == ORGANIZATION_DOCS 
                || listType == ORGANIZATION_ISSUES
				|| listType == ORGANIZATION_PERMISSIONS) {
			String s =
				"OrganizationPermissionItems cannot be removed with this method.  Please use remove(Organization,Object) instead.";
			throw new UnsupportedOperationException(s);
		} else {
			int i = indexOf(object);
			if (i >= 0) {
				remove(i);
				return true;
			}
			return false;
		}
	}

    /**
     * Removes the first occurrence in the list of the specified element.
     * 
     * @param organization Organization: PermissionItem removed from this
     * Organization.
     * @param object Object: Object to be removed from the list.
     */ 
	public boolean remove(Organization organization, Object object) throws PSException
	{
		// indexOf matches by equals. Only the first match is removed.
		int i = indexOf(object);
		if (i >= 0) {
			remove(organization,i);
			return true;
		} else {
			return false;
		}
	}

    /**
     * Removes from the list all the elements that are contained in the specified collection. <p>
     * Not supported for organization permission lists; use
     * removeAll(Organization, Collection) instead.
     * @param collection Collection: Objects to be removed from the list.
     */
	public boolean removeAll(Collection collection)
	{
		if(listType == ORGANIZATION_RESOURCES 
				|| listType == ORGANIZATION_COST_ITEMS 
				|| listType == ORGANIZATION_COLLABORATION
                || listType == ORGANIZATION_DOCS
                || listType == ORGANIZATION_ISSUES
				|| listType == ORGANIZATION_PERMISSIONS) {
			String s =
				"OrganizationPermissionItems cannot be removed with this method.  Please use remove(Organization,Collection) instead.";
			throw new UnsupportedOperationException(s);
		} else {
			boolean modified = false;
			for (int i = size() - 1; i >= 0; i--) {
				if (collection.contains(get(i))) {
					remove(i);
					modified = true;
				}
			}
			return modified;
		}
	}

    /**
     * Removes from the list all the elements that are contained in the specified collection.
     * 
     * @param organization Organization: PermissionItem removed from this
     * Organization.
     * @param collection Collection: Objects to be removed from the list.
     */
	public boolean removeAll(Organization organization, Collection collection) throws PSException
	{
		// An empty collection returns false without touching either list.
		if (collection.isEmpty()) return false;

		boolean modified = false;

		Iterator i = collection.iterator();
		while (i.hasNext()) {
			// Each element goes through remove(Organization, Object), so the flag checks apply and
			// one refusal stops the loop. Elements already removed stay removed.
			modified |= remove(organization, i.next());
		}
		return modified;
	}

    /**
     * Removes from the list all the elements whose index is between 
     * fromIndex, inclusive and toIndex, exclusive.<p>
     *
     * @param fromIndex int: fromIndex index of the first element to be removed.
     * @param toIndex int: Index after the last element to be removed.
     */
	public void removeRange(int fromIndex, int toIndex)
	{
		// Each removal shifts later elements down, so fromIndex is removed toIndex-fromIndex
		// times. For example, removeRange(2,5) removes index 2 three times. It uses remove(int),
		// which throws for organization lists.
		for(int i = fromIndex; i < toIndex; i++) {
			remove(fromIndex);
		}
	}

    /**
     * Removes from the list all the elements that are not in the specified collection. <p>
     * Not supported for organization permission lists; use
     * retainAll(Organization, Collection) instead.
     * 
     * @param collection Collection: Objects not to be removed from the list.
     */

	public boolean retainAll(Collection collection)
	{
		if(listType == ORGANIZATION_RESOURCES 
				|| listType == ORGANIZATION_COST_ITEMS 
				|| listType == ORGANIZATION_COLLABORATION 
				|| listType == ORGANIZATION_DOCS
                || listType == ORGANIZATION_ISSUES
				|| listType == ORGANIZATION_PERMISSIONS) {
			String s =
				"OrganizationPermissionItems cannot be removed with this method.  Please use remove(Organization,Collection) instead.";
			throw new UnsupportedOperationException(s);
		} else {
			boolean modified = false;
			for (int i = size() - 1; i >= 0; i--) {
				if (!collection.contains(get(i))) {
					remove(i);
					modified = true;
				}
			}
			return modified;
		}
	}

    /**
     * Removes from the list all the elements that are not in the specified collection.
     * 
     * @param organization Organization: PermissionItem removed from this
     * Organization.
     * @param collection Collection: Objects not to be removed from the list.
     */
	public boolean retainAll(Organization organization, Collection collection) throws PSException
	{
		// Elements to drop are gathered first, so this list is not modified while it is being
		// iterated.
		ArrayList origin = new ArrayList();
		Iterator i = iterator();
		while (i.hasNext()) {
			Object o = i.next();
			if (!collection.contains(o)) origin.add(o);
		}

        return removeAll(organization, origin);
	}

    /**
     * Replaces the element at the position indicated in the list.<p>
     *
     * @param index int: index of the PermissionItem to be replaced.
     * @param object Object: The PermissionItem to replace on the list.
     */ 

	public Object set(int index, Object object)
	{
		// The new item is validated against acl while the old entry is still present. A
		// replacement whose AccessItem matches the replaced one is therefore rejected as a
		// duplicate.
		addIt(object);
		PermissionItem item = (PermissionItem)get(index);
		AccessItem accessItem = ((PermissionItem)item).getWrappedAccessItem();
		acl.removeItem(accessItem);
		Object result = super.set(index, object);
		postAdd(object);
		return result;
	}

	/**
	 * Only ORGANIZATION_PERMISSIONS lists act here. A WRITE_*_PERMISSIONS bit on the new item
	 * either sets all flags (0xFFFF) on the grantee's entry in the matching organization list, or
	 * adds a new entry with the corresponding write/administer permission.
	 */
	private void postAdd(Object object)
	{
		PermissionItem item = (PermissionItem)object;

		try {
			if (listType == ORGANIZATION_PERMISSIONS) {
				if ((item.getPermission() & OrganizationPermissionItem.WRITE_RESOURCE_PERMISSIONS) != 0) {
					AccessItem newAccessItem = 
						((OrganizationPermissionItem) item).getOrg().getOrganization().getResourcePermissionList().findItem(item.getWrappedAccessItem());
					if (newAccessItem != null) {
						newAccessItem.setFlags(0xFFFF);
					} else {
						OrganizationPermissionItem newpItem = new OrganizationPermissionItem(item.getType(), item.getGranteeString(), ((OrganizationPermissionItem) item).getOrg());
						newpItem.setPermission(OrganizationPermissionItem.WRITE_RESOURCES);
						((OrganizationPermissionItem) item).getOrg().getResourcePermissions().add(newpItem);
					}
				}
				if ((item.getPermission() & OrganizationPermissionItem.WRITE_COSTITEM_PERMISSIONS) != 0) {
					AccessItem newAccessItem = 
						((OrganizationPermissionItem) item).getOrg().getOrganization().getCostItemPermissionList().findItem(item.getWrappedAccessItem());
					if (newAccessItem != null) {
						newAccessItem.setFlags(0xFFFF);
					} else {
						OrganizationPermissionItem newpItem = new OrganizationPermissionItem(item.getType(), item.getGranteeString(), ((OrganizationPermissionItem) item).getOrg());
						newpItem.setPermission(OrganizationPermissionItem.WRITE_COSTITEMS);
						((OrganizationPermissionItem) item).getOrg().getCostItemPermissions().add(newpItem);
					}
				}
                if ((item.getPermission() & OrganizationPermissionItem.WRITE_DOC_PERMISSIONS) != 0) {
                    AccessItem newAccessItem = 
                        ((OrganizationPermissionItem) item).getOrg().getOrganization().getDocumentPermissionList().findItem(item.getWrappedAccessItem());
                    if (newAccessItem != null) {
                        newAccessItem.setFlags(0xFFFF);
                    } else {
                        OrganizationPermissionItem newpItem = new OrganizationPermissionItem(item.getType(), item.getGranteeString(), ((OrganizationPermissionItem) item).getOrg());
                        newpItem.setPermission(OrganizationPermissionItem.ADMINISTER_DOC);
                        ((OrganizationPermissionItem) item).getOrg().getDocumentPermissions().add(newpItem);
                    }
                }
                if ((item.getPermission() & OrganizationPermissionItem.WRITE_ISSUE_PERMISSIONS) != 0) {
                    AccessItem newAccessItem = 
                        ((OrganizationPermissionItem) item).getOrg().getOrganization().getIssuePermissionList().findItem(item.getWrappedAccessItem());
                    if (newAccessItem != null) {
                        newAccessItem.setFlags(0xFFFF);
                    } else {
                        OrganizationPermissionItem newpItem = new OrganizationPermissionItem(item.getType(), item.getGranteeString(), ((OrganizationPermissionItem) item).getOrg());
                        newpItem.setPermission(OrganizationPermissionItem.ADMINISTER_ISSUE);
                        ((OrganizationPermissionItem) item).getOrg().getIssuePermissions().add(newpItem);
                    }
                }
			}
		} catch (PSException e) {
			// List methods cannot declare checked exceptions, so PSException is rethrown
			// unchecked.
			throw new InvalidParameterException(e.getLocalizedMessage());
		}
	}

	/**
	 * Validates, tags organization items with this list type, then inserts into acl in sorted
	 * order. insertSorted returning -1 means nothing was inserted, and that is reported as an
	 * error.
	 */
	private void addIt(Object o)
	{
		PermissionItem item = null;
		try {
			item = validateObject(o);
			if (item instanceof OrganizationPermissionItem) {
				((OrganizationPermissionItem) item).setOwningListType(listType);
			}
		} catch (PSException e) {
			throw new InvalidParameterException(e.getLocalizedMessage());
		}
		
		// A null item is also rejected.
		if (item != null) {
			int added = acl.insertSorted(item.getWrappedAccessItem());
			if (added != -1) {
			} else {
				String msg =
					res.getString("The_item_was_not_added_possibly");
				throw new InvalidParameterException(msg);
			}
		} else {
			String msg = res.getString("The_item_was_not_added_The");
			throw new InvalidParameterException(msg);
		}
	}

	/**
	 * Returns the empty string for any listType not covered by the cases below.
	 */
	private String getTypeName()
	{
		String name = "";
		switch (listType) {
		case PROJECT:
			name = ProjectPermissionItem.class.getName();
			break;
		case WORKPACKAGE:
			name = WorkpackagePermissionItem.class.getName();
			break;
		case ORGANIZATION_PERMISSIONS:
		case ORGANIZATION_RESOURCES:
		case ORGANIZATION_COST_ITEMS:
		case ORGANIZATION_DOCS:
        case ORGANIZATION_ISSUES:
			name = OrganizationPermissionItem.class.getName();
			break;
		}
		return name;
	}

	/**
	 * Checks three things in order. The item's class must match listType. Its container ID must
	 * equal containingObjsInternalID. It must have no equal entry already in acl.
	 */
	private PermissionItem validateObject(Object o) 
	throws PSException
	{
		boolean badType	= false;

		switch (listType) {
		case PROJECT :
			if (!(o instanceof ProjectPermissionItem)) {
				badType	=true;
			}
			break;
		case WORKPACKAGE :
			if (!(o instanceof WorkpackagePermissionItem)) {
				badType	=true;
			}
			break;
		case ORGANIZATION_PERMISSIONS :
		case ORGANIZATION_RESOURCES:
		case ORGANIZATION_COST_ITEMS:
		case ORGANIZATION_DOCS:
        case ORGANIZATION_ISSUES:
			if (!(o instanceof OrganizationPermissionItem)) {
				badType	=true;
			}
		}

		if (badType) {
			final String msg =
				MessageFormat.format(res.
					getString("The_object_being_added_or"),
					new Object [] { o.getClass().getName(), getTypeName() });
			throw new InvalidTypeException(msg);
		}

		PermissionItem item = (PermissionItem) o;
		long containingObjsInternalID = item.getContainingObjsInternalID();
		if (containingObjsInternalID != this.containingObjsInternalID) {
			String msg = res.getString("The_object_being_added_or1");
			throw new InvalidTypeException(msg);
		}
		AccessItem itemFound = acl.findItem(item.getWrappedAccessItem());
		if (itemFound != null) {
			String msg = MessageFormat.format(res.getString("There_is_already_a_0_object"), 
					new Object[] { getTypeName() });
			throw new InvalidParameterException(msg);
		}
		return item;
	}

    /**
     * Finds a Permission Item with the specified type and grantee.  
     * The method searches the PermissionItem list to identify the first PermissionItem that matches.<p>
     * @param granteeType int: type of item.  See the AccessItem constants 
     * for possible types.  For the types -99 and 1 the first item of that
     * type is returned, whatever the grantee name.
     * 
     * @param granteeName  String: Name of the grantee corresponding to the granteeType
     * @return PermissionItem: The PermissionItem found in this list with the specified granteeType and granteeName.
     * Null if no items can be found for the granteeType and granteeName pair.
     */

	public PermissionItem find(int granteeType, String granteeName)
	throws PSException
	{
		Iterator i = iterator();
		while (i.hasNext()) {
			PermissionItem item = (PermissionItem) i.next();
			// For grantee types -99 and 1, the first item of that type matches regardless of name.
			// For any other type, granteeName must be non-null and is compared ignoring case.
			if (granteeType == -99 && item.getType() == -99)
				return item;
			if (granteeType == 1 && item.getType() == 1)
				return item;

			if (granteeType == item.getType() && granteeName.compareToIgnoreCase(item.getGranteeString()) == 0)
				return item;
		}
		return null; 
	}
}
