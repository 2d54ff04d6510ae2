package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.projectplanner.ToolBarPreferenceItem;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Toolbar preference Item 
 */    
public class ResourceToolBarPreferenceItem extends ToolBarPreferenceItem {   

	public static final long serialVersionUID = 3112347684120169103L;	
	
	/**
	 *  Constructor
	 */
	public ResourceToolBarPreferenceItem () {
		// An empty title and no default bars give a blank item. This form is needed for
		// externalization.
		this(false,"");
	}
	
	
	public ResourceToolBarPreferenceItem (boolean setDefault,String title) {
		// The 1L passed to the parent is kept unchanged; only this class's own fields are
		// described here.
		super(title,1L);
		if (setDefault) {
			// MainToolbar Default Setup
			getMainBar().setActionIds(new Integer[]{
				ExtActionIDs.SAVE,
				ExtActionIDs.SEPARATOR,
				ExtActionIDs.NEW_RESOURCE,
				ExtActionIDs.DELETE_RESOURCE,
				ExtActionIDs.INDENT,
				ExtActionIDs.OUTDENT,
				ExtActionIDs.SEPARATOR,
				ExtActionIDs.UNDO,
				ExtActionIDs.REDO,
				ExtActionIDs.SEPARATOR,
				ExtActionIDs.CUT,
				ExtActionIDs.COPY,
				ExtActionIDs.PASTE,
				ExtActionIDs.SEPARATOR,
				ExtActionIDs.FIND,
				ExtActionIDs.SORT,
				ExtActionIDs.FILTER,
				ExtActionIDs.SEPARATOR,
				ExtActionIDs.PRINT,
				ExtActionIDs.PRINT_PREVIEW,
				ExtActionIDs.HELP
				});

			
			// Navigation Toolbar Default Setup
			getNavBar().setActionIds(new Integer[]{ 
				ExtActionIDs.ACTIVE_RESOURCE,
				ExtActionIDs.PREVIOUS_RESOURCE,
				ExtActionIDs.NEXT_RESOURCE,
				ExtActionIDs.SET_RESOURCE_FILTER,
				ExtActionIDs.EXPAND_ALL,
				ExtActionIDs.COLLAPSE_ALL,
				ExtActionIDs.RESOURCE_FILTER_OFF
				});

		}
	}

	/**
	 * Cloning Constructor
	 */
	public ResourceToolBarPreferenceItem(ResourceToolBarPreferenceItem copy) {
		super(copy);
	}
	
	
	/** 
	 * Override clone().
	 * Return a copy of the given object, not the same reference
	 */
	@Override
	public Object clone() {
		return new ResourceToolBarPreferenceItem(this);
	}



	/** 
	 * Write class values externally
	 * @param oo output stream
	 * @throws IOException when the externalization fails because of IO errors
	 */	
	@Override
	public void writeExternal(ObjectOutput oo) throws IOException {	
		// A leading int is written before the parent data. readExternal consumes it first, so both
		// methods must keep the same layout.
		oo.writeInt(0);
		super.writeExternal(oo);
	}
	

	/** 
	 * Read class values externally
	 * @param io input stream
	 * @throws IOException when the externalization fails because of IO errors
	 * @throws ClassNotFoundException when there is a problem serializing this object
	 */			
	@Override
	public void readExternal(ObjectInput io) throws IOException, ClassNotFoundException {
		// The value is read only to stay in step with writeExternal; it is not checked.
		io.readInt(); // version
		super.readExternal(io);
	}



}
