package com.selsaza.psnext.api;

import com.selsaza.psnext.util.CaseInsensitiveHashMap;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Keeps three structures alongside this list. The parallel backing list is indexed the same as
 * this list. map holds wrappers by ID, ignoring case. softAssignmentList holds wrappers whose ID
 * is null.
 */
public abstract class WrappedList extends ArrayList
{
	public static ResourceBundle res = ExtResourceBundle.forBaseName(
		"api.WrappedList");

    private static Log log = Log.getLoggerFor(WrappedList.class);
    
	public List list;

    public CaseInsensitiveHashMap map = new CaseInsensitiveHashMap();

    /** List to hold com.selsaza.psnext.api.Wrapper objects that have no objectID (they can exist in the API but do not yet have an ID in the database) */
    public List softAssignmentList;
    
	/** The type of object this list contains.  It may be either a Resource, a User, or an OrgResource*/
	public int listType;

    /**  The Organization, Task, or Project with which this list is associated */
    public String containingObjsID;

    /**
     * Public constructor, initializes wrappedList list member.
     *
     * @param list
     */
    public WrappedList(List list, String containingObjsID)
    {
    	this.list = list;
        this.containingObjsID = containingObjsID;
        softAssignmentList = new ArrayList();
    }

    /**
     * Returns a string representing the type of object this WrappedList may
     * contain.  It is most often written into exception/error messages when
     * attempting to add an object to the wrong type of list. 
     *
     * @return A string representing the type of object this WrappedList may contain
     */
    public abstract String getTypeName();

    /**
     * Method attempts to determine the type of object being added to the list for validation.  
     * 
	 * If this does not correspond to a wrapper object permissible as specified by the member listType
     * in this class, it returns null (including if the object submitted is not a Wrapper at all). 
	 * If the type matches but the object does not have a user ID yet, it returns the empty string.  
     *
     * If the returned string is not null, it will typically be the ID of the Organization, Project or Task 
     * that contains the object added.  However, in the case of a Resource with a containing task,  the 
     * project internal ID will used.  In this case, it must be checked for equality with the containingTaskID
     * field of the Resource. 
     *
     * @param object Object: Object, which should be a Wrapper, being added.
     * @return String containing the type of Wrapper validate object add to the list for validation.
     */
    public abstract String checkTypeAndGetContainerId(Object object);


	/**
	 * This method removes the object, (either resource, orgResource, or user) from the database in the actual PSNext database
	 * by using an Organization or WorkPack reference appropriately.
	 *
	 * @param index int: Index of a Resource, OrgResource, or User in the list.  This index is in WrappedResourceList, not in PSNext's ResourceList.
	 */
	public abstract void removeFromPSNextList(int index);

	

    /**
     * Adds only to this list and the map or soft list, never to the backing list. It also skips
     * validation.
     */
    public void addIt(String id, Object object)
    {
    	super.add(object);
		// a null id puts the object into the soft assignment list
		putToMap(id, object);
    }
    

    /**
     * Validates Object added to list for type and container.
     * 
     * @param Object: Object being added to the WrappedList.
     *
     * @throwsInvalidTypeException attempting to add invalid Wrapper type - type mismatch or
     * the Resource type Wrapper's containing OBS node does not match containing Organization.
     */ 
    private void validateObject(Object object)
    {
        // null means a wrong type. Otherwise the value must match containingObjsID, ignoring case.
        String containerId = checkTypeAndGetContainerId(object);
        if(containerId == null) {
            String msg = MessageFormat.format(res
                                              .getString("The_object_being_added_or"), new Object [] {
                                                  object.getClass().getName(), getTypeName()
                                              });

            throw new InvalidTypeException(msg);
        } else if(containerId.compareToIgnoreCase(containingObjsID) != 0) {
            throw new InvalidTypeException(res.
										   getString("The_object_being_added_or1"));
        } 
        
        String objectID = ((Wrapper) object).getID();
        if(objectID != null) {
        	// The map lookup ignores case, so IDs that differ only in case count as duplicates.
        	if(map.containsKey(objectID)) {
        		String msg = MessageFormat.format(
						res.getString("There_is_already_a_0_object"), 
						new Object[] { getTypeName() });
        		throw new InvalidParameterException(msg);
        	} else if(map.containsValue(object)) {
        		String msg = MessageFormat.format(
						res.getString("There_is_already_a_0_object1"), 
						new Object[] { getTypeName() });
        		throw new InvalidParameterException(msg);
        	}
        } else {//apparently, the object does not have an ID yet, so this may be a duplicate object
        	//check whether this object is in the softAssignmentList already
        	Iterator i= softAssignmentList.iterator();
        	while(i.hasNext()) {
        		Object o = i.next();
        		// Objects without an ID are compared by identity. Two distinct objects without IDs
        		// are both accepted.
        		if(o == object) {
        			String msg = MessageFormat.format(
							res.getString("There_is_already_a_0_object1"), 
							new Object[] { getTypeName() });
							throw new InvalidParameterException(msg);
        		}
        	}
        }
    }

    /**
     * Method called in order to perform updates which are required only of soft 
     * assignments just before a soft assignment is added.  
     *
     * @param object Resource, or OrgResource, or User, being added to the list. 
     */
    public void preProcForAddingToPSNextList(Object object) {}

    /**
     * @see com.selsaza.psnext.api.WrappedList#validateObject(Object) for validation.
     *
     * Adds object at a particular position in the WrappedList.  Calls methods for 
     * validation of the type and container if the object being added.  add(int, Object)
     * calls preProcForAddingToPSNextList where preprocessing necessary for com.selsaza.psnext.api.Wrapper 
     * specifics occurs before the object is added to the list; or, returns immediately.  
     * Otherwise adds the object to the parallel PSNext list, if applicable (Resource 
     * objects do not have a parallel list), and finally adds the object to this list.
     *
     * @param index Integer specifying the index at which the object being added 
     * should be placed in this list (and the PSNext list, if applicable).
     * @param object Object: object to be added to the list.
     */
    public void add(int index, Object object)
    {
        validateObject(object);
        preProcForAddingToPSNextList(object);
        super.add(index, object);
        // The same index is used in the backing list, so the two lists must stay aligned position
        // by position.
        list.add(index, ((Wrapper) object).getWrappedObject());
        putToMap(((Wrapper) object).getID(), object);
    }

    /**
     * @see com.selsaza.psnext.api.WrappedList#validateObject(Object) for validation.
     *
     * Adds object to the WrappedList.  Calls methods for validation of the type and 
     * container if the object being added.  add(Object) calls preProcForAddingToPSNextList 
     * where preprocessing necessary for com.selsaza.psnext.api.Wrapper specifics occurs before the object 
     * is added to the list; or, returns immediately.  Otherwise adds the object to the 
     * parallel PSNext list, if applicable (Resource objects do not have a parallel list), 
     * and finally adds the object to this list.
     *.
     * @param object Object being added to the list.
     * @return boolean value- true if added successfully; false otherwise.  
     */
    public boolean add(Object object)
    {
        validateObject(object);
        preProcForAddingToPSNextList(object);
        // Here the backing list and map are updated before this list. In add(int, Object), this
        // list is updated first.
        list.add(((Wrapper) object).getWrappedObject());
        putToMap(((Wrapper) object).getID(), object);
		return super.add(object);
    }

    /**
     * @see com.selsaza.psnext.api.WrappedList#validateObject(Object) for validation.
     *
     * Adds all the objects in the specified Collection to this WrappedList.  Calls methods for validation of the type and 
     * container if each object being added.  For each object, add(Object) calls preProcForAddingToPSNextList 
     * where preprocessing necessary for com.selsaza.psnext.api.Wrapper specifics occurs before the object is added to the 
     * list; or, returns immediately.  Otherwise adds the object to the parallel PSNext list, if applicable 
     * (Resource objects do not have a parallel list), and finally adds the object to this list.
     *
     * @param collection The collection of objects to be added
     * @return boolean value- true if added successfully; false otherwise.
     */
    public boolean addAll(Collection collection)
    {
		// Each element is validated and added to the backing list, the map and this list in turn.
		Iterator i = collection.iterator();
		while(i.hasNext()) {
            Object object = i.next();
            validateObject(object);
            preProcForAddingToPSNextList(object);
            list.add(((Wrapper) object).getWrappedObject());
            putToMap(((Wrapper) object).getID(), object);            
            super.add(object);
        }

        return !collection.isEmpty();
    }

    /**
     * @see com.selsaza.psnext.api.WrappedList#validateObject(Object) for validation.
     *
     * Adds all the objects in the specified Collection to the Wrapped List
	 * beginning at the point specified by the integer index.  Calls methods for 
	 * validation of the type and container if the object being added.  For each 
	 * object, addAll(int, Collection) calls preProcForAddingToPSNextList 
     * where preprocessing necessary for com.selsaza.psnext.api.Wrapper specifics occurs before the 
	 * object is added to the list; or, returns immediately.  Otherwise adds the 
	 * object to the parallel PSNext list, if applicable 
     * (Resource objects do not have a parallel list), and finally adds the object 
	 * to this list.
     *
     * @param index Point in the list at which the Collection of objects should be added.
     * @param collection Collection of objects to be added.
     * @return boolean value- true if added successfully; false otherwise.
     */
    public boolean addAll(int index, Collection collection)
    {
		Iterator i = collection.iterator();
		// index advances so the backing list and this list keep the collection's order.

        while(i.hasNext()) {
            Object object = i.next();
            validateObject(object);
            preProcForAddingToPSNextList(object);
            list.add(index, ((Wrapper) object).getWrappedObject());
            putToMap(((Wrapper) object).getID(), object);            
            super.add(index, object);
            index++;
        }

        return !collection.isEmpty();
    }

    /**
     * Removes all the objects from the Wrapped List and the parallel PSNext list, 
     * if applicable (Resource objects do not have a parallel list) .</p>
     */
    public void clear()
    {
       // Goes through removeRange so each element passes through remove(int) and leaves the map
       // and backing list too.
       removeRange(0, size());
    }


    /** 
     * Method overrides WrappedList.remove(int).  Handles removing user, resource, 
     * and orgResource from both the wrapped list, and psnext list.
     *
     * @param index Index of user/resource/orgResource to be removed from list.
     */
    public Object remove(int index)
    {
        log.debug("Starting WrappedList.remove(int)");

		// The wrapper is read before removal. removeFromPSNextList must run while index still
		// points at it, before super.remove shifts later elements.
		Wrapper wrapper = (Wrapper) get(index);
		removeFromMap(wrapper.getID(), wrapper);
        removeFromPSNextList(index);
        return super.remove(index);		            
    }

	/**
	 * This method removes objects in the range from fromIndex to toIndex from
	 * this list and the actual PSNext list so that removeFromPSNextList does
	 * not have to be overridden.
	 *
	 * @param fromIndex Index (in this list) of the first object to be removed from the list.
	 * @param toIndex Index (in this list), exclusive, of the last object to be removed from the list.  
	 */
    public void removeRange(int fromIndex, int toIndex)
    {
			for(int i = fromIndex; i < toIndex; i++) {
				// Each removal shifts later elements down, so fromIndex is removed
				// toIndex-fromIndex times.
				this.remove(fromIndex);
			}
    }

    /** 
     * Sets the wrapper object at index.  Checks first to make sure that wrapper 
     * object matches the list type and resides in the current organization.
	 * Calls preProcForAddingToPSNextList for soft assignments to perform 
	 * processing required only for the soft assignment object instances.
     *
     * @param index Index of wrapped object to be set.
     * @param object Wrapper object replacing original.
     */
    public Object set(int index, Object object)
    {
        validateObject(object);
        preProcForAddingToPSNextList(object); 
        // The replaced wrapper's ID key is dropped before the new wrapper's ID is registered.
        removeFromMap(((Wrapper) this.get(index)).getID(), this.get(index));
        putToMap(((Wrapper) object).getID(), object);
        list.set(index, ((Wrapper) object).getWrappedObject());
        return super.set(index, object);
	}

	public CaseInsensitiveHashMap getMap() {return map;}

    /**
     * Removes first occurrence of object.  If object is removed, remove calls 
     * WrappedList.remove(int index) to remove the object from both the wrapped
     * list and the psnext list.
     *
     * @param o Object to be removed.
     */ 
	public boolean remove(Object o)
	{
        // Removes only the first match: by == for null, otherwise by equals.
        Iterator i = iterator();
        if(o == null) {
            while(i.hasNext()) {
                if(i.next() == null) {
                    i.remove();
                    return true;
                }
            }
        } 
        else {
            while(i.hasNext()) {
                if(o.equals(i.next())) {
                    i.remove();
                    return true;
                }
            }
        }
		
        return false;		
	}

    /** 
     * Removes the elements of the collection passed in from this list, each
     * through WrappedList.remove(int index).
     *
     * @param c Collection of objects to be removed.
     */
	public boolean removeAll(Collection c)
	{
        boolean modified = false;
        Iterator it = iterator();

        while (it.hasNext()) {
            if (c.contains(it.next())) {
                it.remove();
                modified = true;
            }
        }

        return modified;
    }

    
	
    /** 
     * Retain only the elements in this collection that are contained in the specified collection c. 
	 * In other words, all elements that are not in c will be removed from both this list and the 
	 * list to which it wraps. If this list is unmodified as a result of this call then return false.
	 * 
     * @param c collection that defines which elements this collection will retain.
     * @return true if this collection changed as a result of this call
     */
		
	public boolean retainAll(Collection c)
	{
        // Removes every element not contained in c. It returns true if at least one was removed.
        boolean modified = false;
        Iterator it = iterator();
               
        while (it.hasNext()) {
            if (!c.contains(it.next())) {
                it.remove();
                modified = true;
            }
        }
        
        return modified;
    }

	
    /**
	 * Returns a view of a portion of the list from <code>fromIndex</code>,
	 * inclusive, to <code>toIndex</code>, exclusive.  This invokes
	 * ArrayList.subList(int.int) to find sub list based on inidecs given.
	 *
	 * @param fromIndex index of starting element in sublist
	 * @param toIndex index (exclusive) that ends sublist
	 * @return subList of wrapped list
	 */
	public List subList(int fromIndex, int toIndex)
	{
		return super.subList(fromIndex, toIndex);
	}



	public void putToMap(String id, Object object) 
	{
		// A null ID sends the object to softAssignmentList instead of the map.
		if(id != null) {
			map.put(id, object);
		} else {
			softAssignmentList.add(object);
		}
	}

	public void removeFromMap(String id, Object object) 
	{
		if(id != null) {
			map.remove(id);
		} else {
			softAssignmentList.remove(object);
		}
	}



}
