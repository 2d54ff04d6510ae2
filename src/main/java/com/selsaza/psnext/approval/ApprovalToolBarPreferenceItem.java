/*
 * A toolbar preference item that passes its name and the value 16L to the toolbar preference base
 * and, only when asked for defaults, fills the main bar and the navigation bar with fixed action
 * lists; it copies through the base copy constructor and serializes as a version int followed by
 * the base state.
 */
package com.selsaza.psnext.approval;

import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.projectplanner.ToolBarPreferenceItem;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ApprovalToolBarPreferenceItem extends ToolBarPreferenceItem {
	public static final long serialVersionUID = 3112347684120169103L;

	public ApprovalToolBarPreferenceItem() {
		this(false, "");
	}

	public ApprovalToolBarPreferenceItem(boolean useDefaults, String name) {
		super(name, 16L);
		if (useDefaults) {
			// The File menu's timesheet actions: save, submit, approve, reviewed, rework.
			getMainBar().setActionIds(new Integer[] { ExtActionIDs.SAVE_AS_WORKING, ExtActionIDs.SUBMIT, ExtActionIDs.APPROVE, ExtActionIDs.cmdReview, ExtActionIDs.REWORK });

			// The views: summary, timesheet, calendar.
			getNavBar().setActionIds(new Integer[] { ExtActionIDs.actionId179, ExtActionIDs.actionId178, ExtActionIDs.actionId176 });
		}
	}

	public ApprovalToolBarPreferenceItem(ApprovalToolBarPreferenceItem src) {
		super(src);
	}

	@Override
	public Object clone() {
		return new ApprovalToolBarPreferenceItem(this);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The version int goes out before the base state because readExternal reads it back first;
		// both methods must keep this order or the base fields are read from the wrong position.
		int version = 0;
		out.writeInt(version);
		super.writeExternal(out);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		int version = in.readInt();
		super.readExternal(in);
	}

}
