/*
 * User options for entering and distributing assignment effort, shown in the options dialog
 * through a plugin and saved as a versioned stream. Each field is a plain setting with a getter
 * and setter, and copyFrom copies the settings from another instance. writeExternal always writes
 * version 5. readExternal accepts whatever version the stream carries; for older streams, fields
 * added in later versions keep their current values. toLumpEffortOpts and
 * toActEffortDistributionOptions collect subsets of the settings into new option objects for the
 * assignment code.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.UserOptionItem;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.util.Verify;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class AssignmentOptions extends UserOptionItem implements Externalizable {
    public static final long serialVersionUID = 2121324985060527967L;

    /**
     * Defaults to 1; getDefaultDistribution and setDefaultDistribution read and write this same
     * field.
     */
    private int effortDistributionType = 1;
    private boolean lumpActEffortEnabled = false;
    private boolean showLaborAssignments = true;
    private boolean showNonLaborAssignments = true;
    private boolean distributeActEffort = true;
    private boolean distributeBaseEffort = true;
    /**
     * isOptionEnabledFor picks between this flag and nonLaborAssignmentOption according to the
     * assignment kind.
     */
    private boolean laborAssignmentOption = true;
    private boolean nonLaborAssignmentOption = true;
    private boolean autoDistribute = false;
    private boolean autoLump = false;
    private boolean propagateChanges = false;
    // effort entry options of the assignment options panel (stream version 5)
    private boolean recalcPercentComplete;
    private boolean adjustRemUnitsLump;
    private boolean clearRemDuraLump;
    private boolean adjustRemUnitsDistr;
    private boolean clearRemDuraDistr;
    private boolean autoAccrueLaborActuals;
    private boolean autoAccrueCostItemActuals;
    private boolean adjustActualStart;
    private boolean clearReqLabor;
    private boolean keepActualsWithinBounds;
    /**
     * Passed on through toActEffortDistributionOptions.
     */
    private int distributionInterval = 0;

    /**
     * Copies each setting listed below from o into this object; o must not be null.
     */
    public void copyFrom(AssignmentOptions o) {
        effortDistributionType = o.effortDistributionType;
        lumpActEffortEnabled = o.lumpActEffortEnabled;
        showLaborAssignments = o.showLaborAssignments;
        showNonLaborAssignments = o.showNonLaborAssignments;
        distributeActEffort = o.distributeActEffort;
        distributeBaseEffort = o.distributeBaseEffort;
        laborAssignmentOption = o.laborAssignmentOption;
        nonLaborAssignmentOption = o.nonLaborAssignmentOption;
        autoDistribute = o.autoDistribute;
        autoLump = o.autoLump;
        propagateChanges = o.propagateChanges;
        recalcPercentComplete = o.recalcPercentComplete;
        adjustRemUnitsLump = o.adjustRemUnitsLump;
        clearRemDuraLump = o.clearRemDuraLump;
        adjustRemUnitsDistr = o.adjustRemUnitsDistr;
        clearRemDuraDistr = o.clearRemDuraDistr;
        autoAccrueLaborActuals = o.autoAccrueLaborActuals;
        autoAccrueCostItemActuals = o.autoAccrueCostItemActuals;
        adjustActualStart = o.adjustActualStart;
        clearReqLabor = o.clearReqLabor;
        keepActualsWithinBounds = o.keepActualsWithinBounds;
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // The write order must match readExternal exactly. Fields appear in the order their
        // versions added them, which is why showNonLaborAssignments and distributeBaseEffort come
        // after propagateChanges.
        output.writeInt(5);     // version
        output.writeInt(effortDistributionType);
        output.writeBoolean(lumpActEffortEnabled);
        output.writeBoolean(showLaborAssignments);
        output.writeBoolean(distributeActEffort);
        output.writeBoolean(laborAssignmentOption);
        output.writeBoolean(nonLaborAssignmentOption);
        output.writeBoolean(autoDistribute);
        output.writeBoolean(autoLump);
        output.writeBoolean(propagateChanges);
        output.writeBoolean(showNonLaborAssignments);
        output.writeBoolean(distributeBaseEffort);
        // Start of the version 5 block: ten effort entry flags that are read back only when the
        // stream version is 5 or higher.
        output.writeBoolean(recalcPercentComplete);
        output.writeBoolean(adjustRemUnitsLump);
        output.writeBoolean(clearRemDuraLump);
        output.writeBoolean(adjustRemUnitsDistr);
        output.writeBoolean(clearRemDuraDistr);
        output.writeBoolean(autoAccrueLaborActuals);
        output.writeBoolean(autoAccrueCostItemActuals);
        output.writeBoolean(adjustActualStart);
        output.writeBoolean(clearReqLabor);
        output.writeBoolean(keepActualsWithinBounds);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // Example: a version 2 stream supplies type, lump, showLabor and distributeAct, then one
        // labor flag that is copied to non-labor, then autoDistribute, autoLump and
        // propagateChanges. showNonLabor, distributeBaseEffort and the version 5 flags keep their
        // current values.
        int version = input.readInt();
        effortDistributionType = input.readInt();
        lumpActEffortEnabled = input.readBoolean();
        showLaborAssignments = input.readBoolean();
        distributeActEffort = input.readBoolean();
        // Both branches read one boolean at this position; only versions 4 and up carry a second,
        // separate non-labor flag.
        if(version >= 4) {
            laborAssignmentOption = input.readBoolean();
            nonLaborAssignmentOption = input.readBoolean();
        } else {
            laborAssignmentOption = input.readBoolean();
            nonLaborAssignmentOption = laborAssignmentOption;
        }
        // Each later block is read only if the stream is new enough; a stream with a version above
        // 5 is read as version 5.
        if(version >= 1) {
            autoDistribute = input.readBoolean();
            autoLump = input.readBoolean();
        }
        if(version >= 2) {
            propagateChanges = input.readBoolean();
        }
        if(version >= 3) {
            showNonLaborAssignments = input.readBoolean();
            distributeBaseEffort = input.readBoolean();
        }
        if(version >= 5) {
            recalcPercentComplete = input.readBoolean();
            adjustRemUnitsLump = input.readBoolean();
            clearRemDuraLump = input.readBoolean();
            adjustRemUnitsDistr = input.readBoolean();
            clearRemDuraDistr = input.readBoolean();
            autoAccrueLaborActuals = input.readBoolean();
            autoAccrueCostItemActuals = input.readBoolean();
            adjustActualStart = input.readBoolean();
            clearReqLabor = input.readBoolean();
            keepActualsWithinBounds = input.readBoolean();
        }
    }

    @Override
    public UserOptionsDialogPlugin getDialogPlugin() {
        // Each call returns a new plugin instance.
        return new AssignmentOptionsPlugin();
    }

    public int getEffortDistributionType() {
        return effortDistributionType;
    }

    public boolean getDistributeActEffort() {
        return distributeActEffort;
    }

    public boolean getShowLaborAssignments() {
        return showLaborAssignments;
    }
	
    public boolean getShowNonLaborAssignments() {
        return showNonLaborAssignments;
    }

    public boolean getDistributeBaseEffort() {
        return distributeBaseEffort;
    }

    public boolean getLumpActEffortEnabled() {
        return lumpActEffortEnabled;
    }

    public void setEffortDistributionType(int effortDistributionType) {
        this.effortDistributionType = effortDistributionType;
    }

    public void setDistributeActEffort(boolean distributeActEffort) {
        this.distributeActEffort = distributeActEffort;
    }

    public void setShowLaborAssignments(boolean showLaborAssignments) {
        this.showLaborAssignments = showLaborAssignments;
    }

    public void setShowNonLaborAssignments(boolean showNonLaborAssignments) {
        this.showNonLaborAssignments = showNonLaborAssignments;
    }

    public void setDistributeBaseEffort(boolean distributeBaseEffort) {
        this.distributeBaseEffort = distributeBaseEffort;
    }

    public void setLumpActEffortEnabled(boolean lumpActEffortEnabled) {
        this.lumpActEffortEnabled = lumpActEffortEnabled;
    }

    public boolean getLaborAssignmentOption() {
        return this.laborAssignmentOption;
    }

    public void setLaborAssignmentOption(boolean laborAssignmentOption) {
        this.laborAssignmentOption = laborAssignmentOption;
    }

    public boolean getNonLaborAssignmentOption() {
        return nonLaborAssignmentOption;
    }

    public void setNonLaborAssignmentOption(boolean nonLaborAssignmentOption) {
        this.nonLaborAssignmentOption = nonLaborAssignmentOption;
    }

    /**
     * Chooses the option by runtime type; an assignment that is neither labor nor non-labor fails
     * Verify.check and yields false.
     */
    public boolean isOptionEnabledFor(Assignment assignment) {
        if(assignment instanceof LaborAssignment) {
            return laborAssignmentOption;
        } else if(assignment instanceof NonLaborAssignment) {
            return nonLaborAssignmentOption;
        } else {
            Verify.check(false);
            return false;
        }
    }

    public void setAutoDistribute(boolean autoDistribute) {
        this.autoDistribute = autoDistribute;
    }

    public void setAutoLump(boolean autoLump) {
        this.autoLump = autoLump;
    }

    public boolean getAutoDistribute() {
        return this.autoDistribute;
    }

    public boolean getAutoLump() {
        return this.autoLump;
    }

    public boolean getPropagateChanges() {
        return this.propagateChanges;
    }

    public void setPropagateChanges(boolean propagateChanges) {
        this.propagateChanges = propagateChanges;
    }

    public int getDistributionInterval() {
        return this.distributionInterval;
    }

    public void setDistributionInterval(int distributionInterval) {
        this.distributionInterval = distributionInterval;
    }

    /**
     * Builds a new snapshot on each call, so later changes to these options do not reach an object
     * already returned.
     */
    public Assignment.LumpActEffortOpts toLumpEffortOpts() {
        Assignment.LumpActEffortOpts o = new Assignment.LumpActEffortOpts();
        o.laborOption = laborAssignmentOption;
        o.nonLaborOption = nonLaborAssignmentOption;
        o.showLabor = showLaborAssignments;
        o.showNonLabor = showNonLaborAssignments;
        o.lumpEnabled = lumpActEffortEnabled;
        return o;
    }

    /**
     * Same snapshot approach for distribution settings; it includes distributionInterval and
     * autoDistribute but none of the effort entry flags.
     */
    public ActEffortDistributionOptions toActEffortDistributionOptions() {
        ActEffortDistributionOptions o = new ActEffortDistributionOptions();
        o.laborOption = laborAssignmentOption;
        o.nonLaborOption = nonLaborAssignmentOption;
        o.distributeActuals = distributeActEffort;
        o.distributeBaseline = distributeBaseEffort;
        o.distributionInterval = distributionInterval;
        o.autoDistribute = autoDistribute;
        return o;
    }

    public boolean isRecalcPercentComplete() {
        return recalcPercentComplete;
    }

    public void setRecalcPercentComplete(boolean v) {
        recalcPercentComplete = v;
    }

    public boolean isAdjustRemUnitsLump() {
        return adjustRemUnitsLump;
    }

    public void setAdjustRemUnitsLump(boolean v) {
        adjustRemUnitsLump = v;
    }

    public boolean isClearRemDuraLump() {
        return clearRemDuraLump;
    }

    public void setClearRemDuraLump(boolean v) {
        clearRemDuraLump = v;
    }

    public boolean isAdjustRemUnitsDistr() {
        return adjustRemUnitsDistr;
    }

    public void setAdjustRemUnitsDistr(boolean v) {
        adjustRemUnitsDistr = v;
    }

    public boolean isClearRemDuraDistr() {
        return clearRemDuraDistr;
    }

    public void setClearRemDuraDistr(boolean v) {
        clearRemDuraDistr = v;
    }

    public boolean isAutoAccrueLaborActuals() {
        return autoAccrueLaborActuals;
    }

    public void setAutoAccrueLaborActuals(boolean v) {
        autoAccrueLaborActuals = v;
    }

    public boolean isAutoAccrueCostItemActuals() {
        return autoAccrueCostItemActuals;
    }

    public void setAutoAccrueCostItemActuals(boolean v) {
        autoAccrueCostItemActuals = v;
    }

    public boolean isAdjustActualStart() {
        return adjustActualStart;
    }

    public void setAdjustActualStart(boolean v) {
        adjustActualStart = v;
    }

    public boolean isClearReqLabor() {
        return clearReqLabor;
    }

    public void setClearReqLabor(boolean v) {
        clearReqLabor = v;
    }

    public boolean isKeepActualsWithinBounds() {
        return keepActualsWithinBounds;
    }

    public void setKeepActualsWithinBounds(boolean v) {
        keepActualsWithinBounds = v;
    }

    /**
     * Whether entered actuals are adjusted to stay within the assignment's bounds while a map is
     * applied (distribution mode 1, "within bounds").
     */
    public boolean isAdjustingActuals() {
        return keepActualsWithinBounds;
    }

    /** the default distribution is the effort distribution type */
    public int getDefaultDistribution() {
        // Alias of the effort distribution type; both names read the same field.
        return getEffortDistributionType();
    }

    public void setDefaultDistribution(int type) {
        setEffortDistributionType(type);
    }

}
