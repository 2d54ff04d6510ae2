/*
 * Holds three optional icons, one each for closed, open and overdue issues, with plain accessors,
 * a deep copy and an externalized form. copyFrom builds a new CustomOrBuiltinIcon for each
 * non-null source icon. A null source field leaves the target's field as it was rather than
 * clearing it. The serialized order is an int written as 0, then the closed, open and overdue
 * icons, and readExternal reads them back in that order.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.images.CustomOrBuiltinIcon;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class IssueIcons implements Externalizable {
	public static final long serialVersionUID = 1202558132262013143L;
	public CustomOrBuiltinIcon closedIcon = null;
	public CustomOrBuiltinIcon openIcon = null;
	public CustomOrBuiltinIcon overdueIcon = null;
	
	public IssueIcons () {}
	
    /**
     * All fields start as null, so any icon that is null in the source stays null in the copy.
     */
    public IssueIcons (IssueIcons copyFrom) {
		copyFrom (copyFrom);
	}

	/**
	 * Merging into an existing object replaces only the icons the source has. For example, a
	 * source with only an open icon leaves this object's closed and overdue icons untouched.
	 */
	public void copyFrom(IssueIcons copyFrom) {
		if (copyFrom.closedIcon != null) {
			closedIcon = new CustomOrBuiltinIcon (copyFrom.closedIcon);
		}
		if (copyFrom.openIcon != null) {
			openIcon = new CustomOrBuiltinIcon (copyFrom.openIcon);
		}
		if (copyFrom.overdueIcon != null) {
			overdueIcon = new CustomOrBuiltinIcon (copyFrom.overdueIcon);
		}
	}

	public CustomOrBuiltinIcon getOverdueIcon() {
		return overdueIcon;
	}

	public void setOverdueIcon(CustomOrBuiltinIcon overdueIcon) {
		this.overdueIcon = overdueIcon;
	}

	public CustomOrBuiltinIcon getClosedIcon() {
		return closedIcon;
	}

	public void setClosedIcon(CustomOrBuiltinIcon closedIcon) {
		this.closedIcon = closedIcon;
	}

	public CustomOrBuiltinIcon getOpenIcon() {
		return openIcon;
	}

	public void setOpenIcon(CustomOrBuiltinIcon openIcon) {
		this.openIcon = openIcon;
	}
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The leading 0 comes before the icons, and readExternal skips it before reading the three
		// objects.
		out.writeInt (0);
		out.writeObject (closedIcon);
		out.writeObject (openIcon);
		out.writeObject (overdueIcon);
	}
	
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readInt ();
		closedIcon = (CustomOrBuiltinIcon) in.readObject ();
		openIcon = (CustomOrBuiltinIcon) in.readObject ();
		overdueIcon = (CustomOrBuiltinIcon) in.readObject ();
    }
}
