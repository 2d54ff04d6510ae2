package com.selsaza.psnext.api;

import com.selsaza.psnext.fieldengine.BasicPickList;
import com.selsaza.psnext.fieldengine.BasicPickListEntry;
import com.selsaza.psnext.fieldengine.EditablePickListEntry;
import com.selsaza.psnext.fieldengine.NamedPickList;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

/**
 * The SharedPickList class represents a list of picklist values for a shared
 * field.
 */
public class SharedPickList {
    public static ResourceBundle res = ExtResourceBundle.forBaseName("api.FieldDefinition");
    private BasicPickList basicPickList = null;
    private ArrayList aliasNames = null;

    /******************************************************************************
     *
     *    CONSTRUCTORS
     *
     *****************************************************************************/

    /**
     * Constructs a SharedPickList wrapping the given picklist.
     */
    public SharedPickList(BasicPickList picklist) {
	basicPickList = picklist;
	if(picklist instanceof NamedPickList) {
	    // Alias maps are loaded only for named picklists, so aliasNames stays null for any other
	    // kind of picklist.
	    aliasNames = ((NamedPickList)basicPickList).loadAliasMaps(Util.getContext());
	}
    }

    /**
     * Returns the name of the shared picklist
     */
    public String getName() {
	return basicPickList.getName();
    }

    /**
     * Sets the name of the shared picklist
     */
    public void setName(String name) {
	basicPickList.setName(name);
    }

    public List getPickListItems() {
	return buildWrappedPickList(false,basicPickList);
    }

    public void setPickListItems(List pickListValues) throws InvalidDataException {
	// This cast fails with ClassCastException when the wrapped picklist is not a NamedPickList.
	NamedPickList pl = (NamedPickList)basicPickList;
	// The list is cleared before any item is checked, so an invalid item part-way through leaves
	// the picklist with only the items added before it.
	pl.clear();
	if (pickListValues != null) {
	    for(Object o : pickListValues) {
		if(o instanceof PickListItem) {
		    PickListItem item = (PickListItem)o;
		    // An id of -1 marks an item not yet in a picklist; it is added as a copy under its
		    // parent name, while existing entries are added directly.
		    if(item.getId() == -1) {
			pl.addCopyOf(item.getParentName(),(EditablePickListEntry)item.getWrappedItem());
		    } else {
			pl.add(item.getWrappedItem());
		    }
		} else {
		    throw new InvalidTypeException(MessageFormat.format(res.getString("One_or_more_of_the_items_being"),"PickListItem"));
		}
	    }
	}

	// relink the entries to their parents and rebuild the alias values
	pl.clearChildLists();
	if(!pl.relinkParents()) {
	    throw new InvalidDataException(null,res.getString("The_picklist_are_not_in_depth"));
	}

	// Alias values are rebuilt from the alias names loaded at construction time, which are null
	// for a picklist that is not named.
	pl.aliasValues = pl.rebuildValues(aliasNames);
    }

    /***********************************************************************************
     *
     *    PUBLIC methods
     *
     ***********************************************************************************/

    public String toString() {
	return getName();
    }

    /***********************************************************************************
     *
     *    INTERNAL methods
     *
     ***********************************************************************************/

    /**
     * Returns the List of {@link PickListItem} wrapped objects used in the PickList,
     * or of the entry paths as Strings if asNames is true.
     */
    public static List buildWrappedPickList(boolean asNames, BasicPickList picklist) {
	// A null picklist yields an empty list, not null.
	ArrayList davList = new ArrayList();
	if (picklist != null) {
	    ExtIterator pickListIterator;
	    BasicPickListEntry item;

	    pickListIterator = picklist.iterator2();

	    // reset starts iteration from the first entry even if this iterator was already advanced.
	    pickListIterator.reset();
	    while (pickListIterator.hasNext()) {
		item = (BasicPickListEntry) pickListIterator.next();
		if (asNames) {
		    davList.add(new String(item.getPath()));
		} else {
		    if(item instanceof EditablePickListEntry) {
			davList.add(new PickListItem((EditablePickListEntry)item));
		    } else {
			davList.add(new PickListItem(item));
		    }
		}
	    }
	}
	return davList;
    }

    public BasicPickList getBasicPickList() {
	return basicPickList;
    }

}
