package com.selsaza.psnext.mywork;

import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.projectplanner.ToolBarPreferenceItem;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Toolbar preference for the My Work module, optionally filled with a default main and navigation
 * bar.
 */
public class MyWorkToolBarPreferenceItem
	extends ToolBarPreferenceItem {
	public static final long serialVersionUID = 3112347684120169103L;
	public MyWorkToolBarPreferenceItem() {
        // An empty name and no default actions, the state expected before readExternal fills the
        // item.
        this(false,""); //$NON-NLS-1$
    }

	public MyWorkToolBarPreferenceItem(boolean createDefault, String name) {
        // Module type 32, the same value MyWorkTaskPreference.getTabId returns.
        super(name,32L);

        if (createDefault) {
    		// Default main bar order: refresh; save and submit the timesheet (the File menu's
    		// actions); add assignments, show tasks, evaluate time rules (the Tools menu's).
    		getMainBar().setActionIds(new Integer[]{
        		ExtActionIDs.REFRESH,
        		ExtActionIDs.separator,
        		ExtActionIDs.SAVE_AS_WORKING,
	        	ExtActionIDs.SUBMIT,
        		ExtActionIDs.separator,
        		ExtActionIDs.ADD_ASSIGNMENTS,
        		ExtActionIDs.SHOW_TASKS,
        		ExtActionIDs.EVAL_TIME_RULES
        	});
    		// The views, in the View menu's order.
    		getNavBar().setActionIds(new Integer[]{
            		ExtActionIDs.MY_WORK_OVERVIEW,
            		ExtActionIDs.MY_WORK_TIMESHEET,
            		ExtActionIDs.MY_WORK_TASKS,
            		ExtActionIDs.MY_WORK_CALENDAR,
            		ExtActionIDs.MY_WORK_GANTT});
        }
    }

    public MyWorkToolBarPreferenceItem(MyWorkToolBarPreferenceItem source) {
        super(source);
    }

    @Override
    public Object clone() {
        return new MyWorkToolBarPreferenceItem(this);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Format version 0, read back and ignored by readExternal.
        out.writeInt(0);
        super.writeExternal(out);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readInt();
        super.readExternal(in);
    }
}
