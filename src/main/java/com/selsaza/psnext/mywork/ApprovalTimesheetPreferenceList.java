package com.selsaza.psnext.mywork;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.PreferenceList;

import java.io.Externalizable;
import java.util.Iterator;

/**
 * List of timesheet preferences used by the approval options dialog. filter and readExternal keep
 * this subclass type and behaviour.
 */
public class ApprovalTimesheetPreferenceList extends TimesheetPreferenceList implements Externalizable
{
	public static final long serialVersionUID = -3744441320973020791L;
	
	/**
	 *  Construct an empty list
	 */
	public ApprovalTimesheetPreferenceList()
	{		
	}

	public ApprovalTimesheetPreferenceList(Sandbox s)
	{
		// Passes 1 to the superclass together with the sandbox.
		super(1, s);
	}
	
	/**
	 *  Constructs a copy of <code>srcList</code> filtered by <code>criteria</code>.
	 *  
	 *  @param srcList - the source list to copy
	 *  @param criteria - the filter criteria
	 *  @param optional - passed on to the superclass copy constructor
	 * 
	 */
	public ApprovalTimesheetPreferenceList(ApprovalTimesheetPreferenceList srcList, Criteria criteria, boolean optional)
	{
		super(srcList, criteria, optional);
	}

	@Override
	public PreferenceList copyFiltered(Criteria criteria, boolean optional)
	{
		// Builds this subclass rather than the parent type, so filtered copies keep the approval
		// dialog key and the view-type switch on read.
		return new ApprovalTimesheetPreferenceList(this, criteria, optional);
	}
	@Override
	public String getItemListKey(UserOptionsMasterDialog opm, UserOptionsTreeNode selectedNode)
	{
		return "dlgOptions.cmpApproval.modTimesheet.ItemList"; 
	}
	
    /**
     * Writes this list to the stream, preceded by an int.
     *
     * @param stream - the stream to write the object to
     *
     * @see java.io.Externalizable
     *
     */
    @Override
    public void writeExternal(java.io.ObjectOutput stream) throws java.io.IOException
    {
        // readExternal reads and discards this leading int, so both methods must change together
        // or the stream layout breaks.
        stream.writeInt(0);
        super.writeExternal(stream);
    }

    /**
     * Reads back a list written by <code>writeExternal</code>.
     *
     * @param stream - the stream the list is read from
     *
     * @exception java.io.IOException
     * @exception java.lang.ClassNotFoundException
     *
     * @see java.io.Externalizable
     *
     */
    @Override
    public void readExternal(java.io.ObjectInput stream) throws java.io.IOException, java.lang.ClassNotFoundException
    {
        // the leading int is read and ignored
        stream.readInt();

        // The superclass data follows the leading int; the read order must match writeExternal.
        super.readExternal(stream);

        // Switch preferences of view type 0 to view type 1.
    	for (Iterator it = iterator(); it.hasNext();)
    	{
    		TimesheetPreference tp = (TimesheetPreference) it.next();
    		// After a read, the list holds no entry with view type 0; every such entry becomes
    		// view type 1.
    		if (tp.getViewType() == 0)
    			tp.setViewType(1);
    	}
    }    
}
