/*
 * Holds the approval summary preference items under a localized title and creates new ones as
 * ApprovalSummaryPrefItem objects bound to the current sandbox. The sandbox field is transient, so
 * after deserialization it stays unset until isValid supplies one, and createItem, reset and
 * fireChanged all rely on it. Reset and fireChanged raise event 132 on the sandbox's event handler
 * list, and insertItem opens the options dialog at the item rather than inserting it directly.
 */
package com.selsaza.psnext.approval;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

public class ApprovalTsSummaryGridPrefs extends ActiveItemPreferenceList {
    public static ResourceBundle bundle = ExtResourceBundle.forBaseName("approval.ApprovalTsSummaryGridPrefs");

    private static final long serialVersionUID = 1L;

    public static final String summaryTitle = bundle.getString("Timesheet_Summary");

    private transient Sandbox sandbox;

    public ApprovalTsSummaryGridPrefs() {
        // for persistence
    }

    public ApprovalTsSummaryGridPrefs(Sandbox sandbox) {
        super(summaryTitle);
        this.sandbox = sandbox;
    }

    public ApprovalTsSummaryGridPrefs(ApprovalTsSummaryGridPrefs src,  Criteria criteria, boolean sharedOnly) {
        super(src, criteria, sharedOnly);
        // Filtered copies keep the source's sandbox, so items created from a copy are still bound
        // to it.
        this.sandbox = src.sandbox;
    }

    @Override
    public PreferenceList copyFiltered(Criteria criteria, boolean sharedOnly) {
        return new ApprovalTsSummaryGridPrefs(this, criteria, sharedOnly);
    }
    
    @Override
    public String getEditorTitle(UserOptionsMasterDialog dialogPlugin, UserOptionsTreeNode treeNode)
	{
		return "dlgOptions.cmpApproval.modTimesheetSummary.ItemList";
	}

    @Override
    public PreferenceItem createItem() {
        return new ApprovalSummaryPrefItem(sandbox, createUniqueName((String) null));
    }

    @Override
    public void reset(){
        sandbox.getEventHandlerList().fireEvent(this, 132);
    }

    public void fireChanged(){
        sandbox.getEventHandlerList().fireEvent(this, 132);
    }

    @Override
    public boolean insertItem(PreferenceItem item) {
        UserOptionsMasterDialog dialog = new UserOptionsMasterDialog();
        dialog.selectNodeByItem(item);
        dialog.restoreWindowState();

        return true;
    }

    @Override
    public boolean isValid(Sandbox sandbox) {
        // The sandbox is stored here before the base check, which restores it for lists that came
        // from a stream.
        this.sandbox = sandbox;
        return super.isValid(sandbox);
        }

    @Override
    public void writeExternal(ObjectOutput out) 
    throws IOException {
        // The version is written first and read back first in readExternal; both sides must change
        // together.
        int version = 0;
        out.writeInt(version);
        
        super.writeExternal(out);
        }

    @Override
    public void readExternal(ObjectInput in) 
    throws IOException, ClassNotFoundException {
        int version = in.readInt();
        super.readExternal(in);
        // The title is set again after reading, so the stored name is replaced by the current
        // localized title.
        setName8(summaryTitle);
        }

    /** Notifies the approval views, as fireChanged does. */
    @Override
    public void refresh() {
        fireChanged();
    }
}
