/*
 * Adds two approval flags to the user timesheet options and serializes them after the superclass
 * state. A leading int comes before that state, so readExternal must read the fields in the exact
 * order writeExternal writes them.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.mywork.TimesheetUserOptions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Timesheet options for planner approval.
 */
public class PlannerApprovalTimesheetOptions extends TimesheetUserOptions {
    public static final long serialVersionUID = -2347676537888888889L;

    private boolean approvalRequired = false;

    private boolean approvalLocked = false;

    @Override
    public void writeExternal(ObjectOutput stream) throws IOException {
        // The leading 0 is read back and discarded by readExternal without being checked.
        stream.writeInt(0);
        super.writeExternal(stream);

        stream.writeBoolean(approvalRequired);
        stream.writeBoolean(approvalLocked);
    }

    @Override
    public void readExternal(ObjectInput stream) throws IOException, ClassNotFoundException {
        stream.readInt();
        super.readExternal(stream);

        approvalRequired = stream.readBoolean();
        approvalLocked = stream.readBoolean();
    }
}
