/*
 * Exposes an absolute slot list's work to the field engine. getData returns either the total work
 * or the work inside a given range as an effort value. A WorkScheduleList is serialized after the
 * list's own state and restored in the same position.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldEffortData;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.UserData;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.framework.WorkScheduleList;
import com.selsaza.psnext.util.Slot;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * UserData backed by an AbsoluteDateSlotList; reports work in hours.
 */
public class AbsoluteUserData extends AbsoluteDateSlotList implements
        UserData, Externalizable {

    public static final long serialVersionUID = 1L;

    private WorkScheduleList workSchedules = new WorkScheduleList();

    /*
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Writes a version marker, then the list's state, then the schedules; readExternal
        // consumes them in the same order.
        out.writeInt(0);
        super.writeExternal(out);
        workSchedules.writeExternal(out);        
    }

    /*
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        in.readInt();
        super.readExternal(in);
        workSchedules.readExternal(in);
    }    
    
    @Override
    public boolean isEmpty() {
        // Empty means no slots, whatever their work amounts.
        return  count()==0;
    }

    @Override
    public FieldData getData(FieldSandbox source, Slot range) {
        double value;
        // A null range stands for the whole list.
        if (range==null)
            value= getTotalWork();
        else {
            value= getWorkBetween(range.getStart(),range.getEnd());
        }
        return new FieldEffortData(source, value, TimeScale.hour); 
    }

    @Override
    public Slot getSlot(FieldSandbox source) {
        // No range is reported, and putData and isCompatible always return false, so this data is
        // read-only through UserData.
        return null;
    }

    @Override
    public boolean putData(FieldSandbox target, FieldData newValue, Slot range) throws FieldPutDataException {
        return false;
    }
    
    /** true when there is work between the two dates */
    @Override
    public boolean hasDataInRange(long start, long finish) {
        // Zero or negative work counts as no data.
        return getWorkBetween(start, finish) > 0;
    }

    @Override
    public boolean isCompatible(FieldSandbox context, FieldDataProvider value, Field f) {
       return false;
   }

    /**
     * Nothing is checked; the requirements object is left untouched.
     */
    @Override
    public void validate(FieldSandbox context, ValidateRequirements vr) {

    }

}
