package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UnitGroup;
import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotLinkedList;
import com.selsaza.psnext.util.Verify;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/** 
 * Abstract superclass that implements the {@link UserData} interface and manages DatedFieldDataSlots.
 * 
 */
public abstract class DatedFieldDataSlotList extends SlotLinkedList implements UserData {

    public static final long serialVersionUID = -6522090974960333129L;

    /** 
     * Default constructor.
     */
    public DatedFieldDataSlotList() {
        // Lists start read-only; the same flag is set again after readExternal so deserialized
        // lists match freshly built ones.
        setReadOnly(true);
    }

    /**
     * Creates a new SlotLinkedList object, optionally with one default slot.
     * 
     * @param sandbox
     * @param addDefaultSlot
     */
    public DatedFieldDataSlotList(FieldSandbox sandbox, boolean addDefaultSlot) {
        setReadOnly(true);
        if (addDefaultSlot) {
            addDefaultSlot(sandbox);
        }
    }

    /**
     * Creates a new SlotLinkedList object, with one default slot.
     * 
     * @param sandbox
     */
    public DatedFieldDataSlotList(FieldSandbox sandbox) {
        this(sandbox, true);
    }

    /**
     * Creates a new DatedFieldDataSlotList object using the content of another slot list instance.
     * 
     * @param src
     *            The slot list.
     */
    public DatedFieldDataSlotList(DatedFieldDataSlotList src) {
        super(src);
    }

    /**
     * Creates a default slot. Subclasses have to implement the {@link #createDefaultData(FieldSandbox)} method
     * 
     * @param sandbox
     */
    public void addDefaultSlot(FieldSandbox sandbox) {
        // The default slot spans 0 to Long.MAX_VALUE, so it covers every date until narrower slots
        // are inserted.
        addSlot(new DatedFieldDataSlot(0L, Long.MAX_VALUE, createDefaultData(sandbox)));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // A leading int is written before the superclass data; readExternal reads and discards it,
        // so both sides must keep it in step.
        out.writeInt(0);
        super.writeExternal(out);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readInt();
        super.readExternal(in);
        // Deserialization goes through the superclass, so read-only is set again afterwards.
        setReadOnly(true);
    }

    /**
     * Returns true if the list is empty or holds a single slot with editable data.
     * 
     * @return true if the list is empty or its only slot holds editable data.
     */
    @Override
    public boolean isEmpty() {
        int count = count();
        if (count == 0) {
            return true;
        } else if (count == 1) {
            return ((DatedFieldDataSlot) get(0)).getData().isEditable();
        } else {
            return false;
        }
    }

    /**
     * Returns true if a slot overlapping [start, finish) holds set (non-editable, as in isEmpty)
     * data.
     */
    @Override
    public boolean hasDataInRange(long start, long finish) {
        for (int i = 0, n = count(); i < n; i++) {
            DatedFieldDataSlot slot = (DatedFieldDataSlot) get(i);
            if (slot.getStart() < finish && slot.getEnd() > start && slot.getData() != null
                    && !slot.getData().isEditable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a default data for this slot list. Subclasses have to implement this method.
     * 
     * @param sandbox
     *            current sandbox.
     * @return the new data object.
     */
    public abstract FieldData createDefaultData(FieldSandbox sandbox);

    /**
     * Creates a default slot whose data comes from {@link #createDefaultData(FieldSandbox)}.
     * 
     * @param sandbox
     *            The current sandbox.
     * @return A default slot.
     */
    public DatedFieldDataSlot createSlot(FieldSandbox sandbox) {
        return new DatedFieldDataSlot(0L, Long.MAX_VALUE, createDefaultData(sandbox));
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public FieldData getData(FieldSandbox sandbox, Slot range) {
        if (range == null) {
            // With no range, the lookup uses the sandbox's current date as a zero-length slot; the
            // cast assumes the sandbox is a Sandbox.
            long now = ((Sandbox) sandbox).getCurrentDate();
            range = new Slot(now, now);
        }
        ExtIterator theItr = iteratorAt(range.getStart());
        if (theItr != null) {
            DatedFieldDataSlot theSlot = (DatedFieldDataSlot) theItr.current();
            // The stored data is cloned, so callers cannot change the slot's value through the
            // returned object.
            return (FieldData) theSlot.getData().clone();
        } else {
            // Null means no slot covers the start date.
            return null;
        }
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public Slot getSlot(FieldSandbox sandbox) {
        return null;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public boolean putData(FieldSandbox sandbox, FieldData value, Slot range) throws FieldPutDataException {
        if (range == null) {
            if (sandbox instanceof Sandbox) {
                long myDate = ((Sandbox) sandbox).getCurrentDate();
                // With no range, only the slot covering the current date is overwritten; its
                // bounds stay unchanged.
                ExtIterator myItr = iteratorAt(myDate);
                if (myItr != null) {
                    DatedFieldDataSlot theSlot = (DatedFieldDataSlot) myItr.current();
                    theSlot.setData((FieldData) value.clone());
                    return true;
                } else {
                    return false;
                }
            } else {
                Verify.check(false, "Attempting to set dated data with no date range and a bad (likely null) sandbox."); // $NON-NLS-1$
                throw new FieldPutDataException();
            }
        } else {
            // An explicit range inserts a new slot holding a copy of the value.
            addSlot(new DatedFieldDataSlot(range.getStart(), range.getEnd(), (FieldData) value.clone()));
            return true;
        }
    }

    /**
     * Links a list of slots with this list of slots.
     * 
     * @param root
     * @param slots
     */
    public void linkSlots(FieldDataProvider root, LinkedNodeList slots) {
        ExtListIterator myItr = this.listIterator();
        // The existing slots are discarded before the new ones are linked in.
        myItr.flush();
        ExtIterator theItr = slots.nodeIterator();
        long nextDate = Long.MAX_VALUE;
        // Walking backwards lets each slot end where the following slot starts; the last slot ends
        // at Long.MAX_VALUE. For example, starts 10 and 20 give slots [10,20] and [20,MAX].
        theItr.toLast();
        while (theItr.hasPrevious()) {
            Slot theSlot = (Slot) theItr.previous();
            theSlot.setEnd(nextDate);
            nextDate = theSlot.getStart();
            myItr.insertItem(theSlot);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCompatible(FieldSandbox sandbox, FieldDataProvider root, Field dataField) {
        // Only range kind 2 is prepared here; for other kinds false is returned and nothing is
        // touched.
        if (dataField.getRangeKind() == 2) {
            ExtIterator theItr = this.iterator();
            theItr.toFirst();
            while (theItr.hasNext()) {
                DatedFieldDataSlot theSlot = (DatedFieldDataSlot) theItr.next();
                FieldData theData = theSlot.getData();
                if (theData instanceof UnitGroup.MutableProvider && dataField instanceof UnitGroup.Provider) {
                    UnitGroup theGroup;
                    // A unit group id of -99 on the field falls back to the root's unit group
                    if (((UnitGroup.Provider) dataField).getUnitGroup().getInternalId() == -99L && root instanceof UnitGroup.Provider) {
                        theGroup = ((UnitGroup.Provider) root).getUnitGroup();
                    } else {
                        theGroup = ((UnitGroup.Provider) dataField).getUnitGroup();
                    }
                    ((UnitGroup.MutableProvider) theData).setUnitGroup(theGroup);
                }
                // Every slot is refreshed, including those whose unit group was not set.
                theData.refresh();
            }
            return true;
        } else {
            return false;
        }
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void validate(FieldSandbox sandbox, ValidateRequirements requirements) {
    };
}
